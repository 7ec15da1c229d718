// Stand-in for the native engine's side of LE's AndroidActivity (see Engine).
package engine;

import android.content.res.AssetManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each native method of AndroidActivity returns at once after recording its call, so calls such as
 * quitApp, saveProject and audioSleep change nothing in the app's state here. The only results are
 * the two paths that getSafePath and getImportPath compute from the host's files.
 */
@Implements(com.selmetra.cubasisle3.AndroidActivity.class)
public class ActivityEngine extends ShadowActivity
{
    @Implementation protected static void audioWakeup() { Engine.record ("audioWakeup"); }
    @Implementation protected static void audioSleep() { Engine.record ("audioSleep"); }
    @Implementation protected static void saveProject() { Engine.record ("saveProject"); }
    @Implementation protected static void quitApp() { Engine.record ("quitApp"); }
    @Implementation protected static void lowMemoryWarning() { Engine.record ("lowMemoryWarning"); }
    @Implementation protected static void notifyImportBegin() { Engine.record ("notifyImportBegin"); }

    @Implementation
    protected static String getSafePath (String path)
    {
        Engine.record ("getSafePath", path);
        return Engine.safePath (path);
    }

    @Implementation
    protected static String getImportPath (String filename)
    {
        Engine.record ("getImportPath", filename);
        return Engine.importPath (filename);
    }

    @Implementation protected static void setAssetManager (AssetManager am) { Engine.record ("setAssetManager", am); }
    @Implementation protected static void setExclusiveCores (int[] cores) { Engine.record ("setExclusiveCores", cores); }
    @Implementation protected static void setNotepadText (String text) { Engine.record ("setNotepadText", text); }
    @Implementation protected static void setLaunchAction (String key) { Engine.record ("setLaunchAction", key); }
    @Implementation protected static void updateImportProgress (float progress) { Engine.record ("updateImportProgress", progress); }
    @Implementation protected static void notifyLegacyDirSelected (boolean found) { Engine.record ("notifyLegacyDirSelected", found); }
    @Implementation protected static void finishLegacyImport (int status) { Engine.record ("finishLegacyImport", status); }
    @Implementation protected static void notifyImportEnd (int count, boolean error) { Engine.record ("notifyImportEnd", count, error); }

    @Implementation
    protected static void updateOutputHardwareConnected (int[] ids, int[] types, String[] names, boolean external)
    {
        Engine.record ("updateOutputHardwareConnected", ids, types, names, external);
    }

    @Implementation
    protected static void updateInputHardwareConnected (int[] ids, int[] types, String[] names)
    {
        Engine.record ("updateInputHardwareConnected", ids, types, names);
    }

    @Implementation protected void receiveMidi (byte[] data, int count, int timeElapsed) { Engine.record ("receiveMidi", data, count, timeElapsed); }
    @Implementation protected void internetConnectivityChanged (boolean connected) { Engine.record ("internetConnectivityChanged", connected); }
    @Implementation protected void shopReceivedPrices (List<String> keys, List<String> prices) { Engine.record ("shopReceivedPrices", keys, prices); }
    @Implementation protected void shopPurchasedProducts (List<String> skus, boolean restore) { Engine.record ("shopPurchasedProducts", skus, restore); }
    @Implementation protected void shopPurchasePending (List<String> skus) { Engine.record ("shopPurchasePending", skus); }
    @Implementation protected void shopPurchaseErrorOccurred() { Engine.record ("shopPurchaseErrorOccurred"); }
    @Implementation protected void shopAcknowledgeErrorOccurred (String details) { Engine.record ("shopAcknowledgeErrorOccurred", details); }
}
