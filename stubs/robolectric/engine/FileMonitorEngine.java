// Stand-in for the native engine's side of FileMonitor (see Engine); a FileObserver's shadow must extend
// Robolectric's ShadowFileObserver, which watches the folder.
package engine;

import com.selmetra.cubasisle3.FileMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

@Implements(FileMonitor.class)
public class FileMonitorEngine extends ShadowFileObserver
{
    @Implementation
    protected static void fileChanged (long cppCallback, String absFilePath)
    {
        Engine.record ("fileChanged", cppCallback, absFilePath);
    }
}
