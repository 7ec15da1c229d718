// Stand-in piece of the host's media extractor: Robolectric's extractor knows media data by path
// (ShadowMediaExtractor.addTrack), but a file opened through its FileDescriptor has no path there. This one
// finds the file's path from the open descriptor (/proc/self/fd) and serves that path's data.
package host;

import android.media.MediaExtractor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class MediaExtractorWithFiles extends ShadowMediaExtractor
{
    @Implementation
    @Override
    protected void setDataSource (FileDescriptor fd)
    {
        int descriptor = ReflectionHelpers.getField (fd, "fd");
        try
        {
            setDataSource (Files.readSymbolicLink (Paths.get ("/proc/self/fd/" + descriptor)).toString());
        }
        catch (IOException e)
        {
            super.setDataSource (fd);
        }
    }
}
