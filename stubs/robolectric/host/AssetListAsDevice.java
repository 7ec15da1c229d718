// Stand-in piece of the host's asset manager: Robolectric's lists every file below a folder with its
// relative path ("drums/kick.smp"), where a device lists the folder's own entries ("drums"). Here each
// name is cut at its first '/' and given once, in the order listed, so a copy walks folders as on a device.
package host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(AssetManager.class)
public class AssetListAsDevice extends ShadowArscAssetManager14
{
    @Implementation
    protected static String[] nativeList (long ptr, String path) throws IOException
    {
        String[] names = ShadowArscAssetManager10.nativeList (ptr, path);
        if (names == null)
            return null;
        Set<String> entries = new LinkedHashSet<>();
        for (String name : names)
        {
            int slash = name.indexOf ('/');
            entries.add (slash < 0 ? name : name.substring (0, slash));
        }
        return entries.toArray (new String[0]);
    }
}
