package com.selmetra.cubasisle3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;


import engine.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: start the app the way the launcher does, wait for the engine, plug in a headset. */
public final class App
{
    private App() {}

    /** Resolves the launcher activity from the manifest and drives it to resumed. */
    static ActivityController<? extends Activity> launch (String contentKey) throws Exception
    {
        Intent intent = new Intent (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_LAUNCHER)
            .setPackage (RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity (intent, 0);
        intent.setClassName (info.activityInfo.packageName, info.activityInfo.name);
        if (contentKey != null)
            intent.putExtra ("content_key", contentKey);
        return start (intent);
    }

    static ActivityController<? extends Activity> start (Intent intent) throws Exception
    {
        Class<? extends Activity> activityClass = Class.forName (intent.getComponent().getClassName()).asSubclass (Activity.class);
        return Robolectric.buildActivity (activityClass, intent).setup();
    }

    /** Waits (up to 10 s) until the engine has received at least count calls of that name. */
    static void await (String name, int count) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (Engine.calls (name).size() < count && System.currentTimeMillis() < end)
            Thread.sleep (10);
        assertTrue (name + " not received", Engine.calls (name).size() >= count);
    }

    /** Plugs a headset into this machine; the audio device callbacks hear of it. */
    public static void plugInHeadset()
    {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService (Context.AUDIO_SERVICE);
        shadowOf (am).addOutputDevice (AudioDeviceInfoBuilder.newBuilder().setType (AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        ShadowLooper.idleMainLooper();
    }
}
