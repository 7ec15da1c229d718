/*
 * Launches the app as the launcher would and follows one activity through its whole lifecycle,
 * checking each call the engine receives on the way. Audio sleep and wakeup begin only after
 * appLoaded, which also sets the Bugsnag user id. Stopping saves the project and destroying quits
 * the app. A second test shows that launching with null sends no setLaunchAction.
 */
package com.selmetra.cubasisle3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;

import com.bugsnag.android.Bugsnag;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 to J3: the app starts as the manifest joins it, and its lifecycle reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startsFromTheLauncherAndReportsItsLifecycleToTheEngine() throws Exception
    {
        Engine.clear();
        ActivityController<? extends Activity> controller = App.launch ("demo");
        Activity activity = controller.get();

        assertTrue (RuntimeEnvironment.getApplication() instanceof AndroidApplication);
        assertTrue (activity instanceof AndroidActivity);
        assertTrue (Bugsnag.isStarted());
        // Until appLoaded the Bugsnag user id is "0"; appLoaded replaces it with the id it is
        // given, as checked further down.
        assertEquals ("0", Bugsnag.getUser().getId());
        assertNotNull (Engine.last ("setAssetManager")[0]);
        assertEquals ("demo", Engine.last ("setLaunchAction")[0]);
        assertNotNull (Engine.last ("updateOutputHardwareConnected"));
        assertNotNull (Engine.last ("updateInputHardwareConnected"));
        assertNotNull (Engine.last ("setExclusiveCores"));
        // Both permissions are requested at start, in this order.
        assertArrayEquals (new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO },
            shadowOf (activity).getLastRequestedPermission().requestedPermissions);

        // Before the engine says it is loaded, a pause doesn't put the audio to sleep.
        controller.pause().resume();
        assertNull (Engine.last ("audioSleep"));
        assertNull (Engine.last ("audioWakeup"));

        AndroidActivity.appLoaded ("7");
        assertEquals ("7", Bugsnag.getUser().getId());

        controller.pause();
        // After loading, one pause sends exactly one audioSleep and the matching resume one
        // audioWakeup.
        assertEquals (1, Engine.calls ("audioSleep").size());
        controller.resume();
        assertEquals (1, Engine.calls ("audioWakeup").size());
        controller.pause().stop();
        assertEquals (1, Engine.calls ("saveProject").size());

        activity.onTrimMemory (ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory (ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // The warning is awaited rather than read at once; the two trim calls together must give
        // exactly one lowMemoryWarning, as counted after destroy.
        App.await ("lowMemoryWarning", 1);

        controller.destroy();
        assertEquals (1, Engine.calls ("quitApp").size());
        assertEquals (1, Engine.calls ("lowMemoryWarning").size());
        // Once destroyed, the activity no longer follows the devices.
        int reports = Engine.calls ("updateOutputHardwareConnected").size();
        // The count is taken just before plugging in, so any report caused by the headset would
        // raise it.
        App.plugInHeadset();
        assertEquals (reports, Engine.calls ("updateOutputHardwareConnected").size());
    }

    @Test
    public void aLaunchWithoutAContentKeySetsNoLaunchAction() throws Exception
    {
        Engine.clear();
        App.launch (null).pause().stop().destroy();
        assertNull (Engine.last ("setLaunchAction"));
    }
}
