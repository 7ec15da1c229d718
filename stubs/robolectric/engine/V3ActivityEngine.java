// Stand-in for the native engine's side of V3's AndroidActivity (see Engine).
package engine;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * V3's native methods are shadowed like those of ActivityEngine: getImportPath is the only one
 * that gives a result, a path under the app's external files dir. The others only record their
 * call.
 */
@Implements(com.selmetra.cubasis3.AndroidActivity.class)
public class V3ActivityEngine extends ShadowActivity
{
    @Implementation protected static void audioWakeup() { Engine.record ("audioWakeup"); }
    @Implementation protected static void audioSleep() { Engine.record ("audioSleep"); }
    @Implementation protected static void saveProject() { Engine.record ("saveProject"); }
    @Implementation protected static void quitApp() { Engine.record ("quitApp"); }
    @Implementation protected static void setExclusiveCores (int[] cores) { Engine.record ("setExclusiveCores", cores); }

    @Implementation
    protected static String getImportPath (String filename)
    {
        Engine.record ("getImportPath", filename);
        return Engine.importPath (filename);
    }

    @Implementation
    protected static void updateOutputHardwareConnected (int[] ids, int[] types, String[] names, boolean multiClient)
    {
        Engine.record ("updateOutputHardwareConnected", ids, types, names, multiClient);
    }

    @Implementation
    protected static void updateInputHardwareConnected (int[] ids, int[] types, String[] names)
    {
        Engine.record ("updateInputHardwareConnected", ids, types, names);
    }

    @Implementation protected void receiveMidi (byte[] msg, int offset, int count) { Engine.record ("receiveMidi", msg, offset, count); }
    @Implementation protected void shopReceivedPrices (List<String> skus, List<String> prices) { Engine.record ("shopReceivedPrices", skus, prices); }
    @Implementation protected void shopPurchasedProducts (List<String> skus, boolean inQuery) { Engine.record ("shopPurchasedProducts", skus, inQuery); }
    @Implementation protected void shopPurchasePending (List<String> skus) { Engine.record ("shopPurchasePending", skus); }
    @Implementation protected void shopPurchaseErrorOccurred() { Engine.record ("shopPurchaseErrorOccurred"); }
    @Implementation protected void shopAcknowledgeErrorOccurred (String error) { Engine.record ("shopAcknowledgeErrorOccurred", error); }
}
