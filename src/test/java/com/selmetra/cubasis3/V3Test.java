package com.selmetra.cubasis3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.midi.MidiManager;
import android.net.Uri;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.Store;
import com.bugsnag.android.Bugsnag;
import com.selmetra.cubasisle3.App;
import com.selmetra.cubasisle3.Docs;
import com.selmetra.cubasisle3.Keys;

import engine.Engine;
import host.ServiceManagerWithMidi;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** J24: the other version's application and activity, started the way Android starts that app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class V3Test
{
    private ActivityController<AndroidActivity> controller;
    private AndroidActivity activity;

    @Before
    public void setUp()
    {
        Engine.clear();
        Store.reset();
        ServiceManagerWithMidi.reset();
    }

    @After
    public void tearDown()
    {
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    private void start (Intent intent)
    {
        controller = Robolectric.buildActivity (AndroidActivity.class, intent).setup();
        activity = controller.get();
        while (shadowOf (activity).getNextStartedActivity() != null);
    }

    @Test
    public void startsAndFollowsTheLifecycle()
    {
        start (new Intent().putExtra ("XAPK_PATH", "/obb/main.xapk"));
        assertEquals ("/obb/main.xapk", AndroidActivity.getObbFilename());
        assertTrue (Bugsnag.isStarted());
        assertArrayEquals (new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO },
            shadowOf (activity).getLastRequestedPermission().requestedPermissions);
        assertNotNull (Engine.last ("updateOutputHardwareConnected"));
        assertNotNull (Engine.last ("updateInputHardwareConnected"));

        AndroidActivity.appLoaded ("3");
        assertEquals ("3", Bugsnag.getUser().getId());
        controller.pause().resume();
        assertEquals (1, Engine.calls ("audioSleep").size());
        assertEquals (1, Engine.calls ("audioWakeup").size());
        controller.pause().stop();
        assertEquals (1, Engine.calls ("saveProject").size());
        controller.destroy();
        assertEquals (1, Engine.calls ("quitApp").size());
        // Once destroyed, the activity no longer follows the devices.
        int reports = Engine.calls ("updateOutputHardwareConnected").size();
        App.plugInHeadset();
        assertEquals (reports, Engine.calls ("updateOutputHardwareConnected").size());
    }

    @Test
    public void viewedFileIsImportedUnlessInsideTheAppData() throws Exception
    {
        File viewed = Files.createTempDirectory ("shared").resolve ("take.wav").toFile();
        Files.write (viewed.toPath(), "take".getBytes());
        start (new Intent (Intent.ACTION_VIEW, Uri.fromFile (viewed)));
        AndroidActivity.appLoaded ("1");
        assertEquals ("take", new String (Files.readAllBytes (new File (Engine.importPath ("take.wav")).toPath())));
        assertFalse (viewed.exists());

        File inside = new File (activity.getFilesDir(), "own.wav");
        Files.write (inside.toPath(), "own".getBytes());
        controller.newIntent (new Intent (Intent.ACTION_VIEW, Uri.fromFile (inside)));
        controller.pause().resume();
        assertEquals (1, Engine.calls ("getImportPath").size());
        assertTrue (inside.exists());

        // A file that another app hands over as a content link
        Docs.root = viewed.getParentFile();
        Robolectric.setupContentProvider (Docs.class, Docs.AUTHORITY);
        Files.write (new File (Docs.root, "loop.wav").toPath(), "loop".getBytes());
        controller.newIntent (new Intent (Intent.ACTION_VIEW, Docs.uri ("loop.wav")));
        controller.pause().resume();
        assertEquals ("loop", new String (Files.readAllBytes (new File (Engine.importPath ("loop.wav")).toPath())));
    }

    @Test
    public void midiReachesADevicePluggedInLater() throws Exception
    {
        MidiManager mm = (MidiManager) RuntimeEnvironment.getApplication().getSystemService (Context.MIDI_SERVICE);
        byte[] noteOn = { (byte) 0x90, 48, 80 };
        Keys minilogue = new Keys (mm, "Minilogue");
        start (new Intent());
        activity.sendMidi (noteOn, 3, 0);
        assertEquals (Arrays.asList ("[-112, 48, 80]"), minilogue.received);

        Keys drumPad = new Keys (mm, "Drum Pad");
        activity.sendMidi (noteOn, 3, 0);
        assertEquals (Arrays.asList ("[-112, 48, 80]"), drumPad.received);
        minilogue.server.getOutputPortReceivers()[0].send (noteOn, 0, 3);
        assertEquals (1, Engine.calls ("receiveMidi").size());
    }

    @Test
    public void deviceIdWebsiteAndSharing() throws Exception
    {
        start (new Intent());
        Settings.Secure.putString (activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c");
        assertEquals (UUID.nameUUIDFromBytes ("1f2e3d4c".getBytes()).toString(), AndroidActivity.getDeviceId_2());

        AndroidActivity.openWebsiteLE();
        assertEquals ("https://www.vendor.example/compare-editions", shadowOf (activity).getNextStartedActivity().getDataString());

        File song = new File (activity.getExternalFilesDir (null), "song.m4a");
        Files.write (song.toPath(), new byte[] { 1 });
        // FileProvider keeps its folders per authority for the JVM: forget an earlier test's.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField (androidx.core.content.FileProvider.class, "sCache")).clear();
        assertTrue (AndroidActivity.openSharePopup (song.getPath(), "audio/mp4"));
        Intent send = shadowOf (activity).getNextStartedActivity().getParcelableExtra (Intent.EXTRA_INTENT);
        assertEquals ("song", send.getStringExtra (Intent.EXTRA_TEXT));
        assertEquals ("content", ((Uri) send.getParcelableExtra (Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void shopOnTheSkuApi()
    {
        start (new Intent());
        AndroidActivity.appLoaded ("1");
        Store.addProduct ("pro", "9,99 €");
        activity.queryShopProducts (new String[] { "pro" });
        assertArrayEquals (new Object[] { Arrays.asList ("pro"), Arrays.asList ("9,99 €") }, Engine.last ("shopReceivedPrices"));

        Store.setNextFlowResult (BillingResponseCode.OK, PurchaseState.PURCHASED);
        activity.purchaseProduct ("pro");
        assertArrayEquals (new Object[] { Arrays.asList ("pro"), false }, Engine.last ("shopPurchasedProducts"));
        assertEquals (1, Store.acknowledgedTokens().size());

        activity.restoreShopPurchases();
        assertArrayEquals (new Object[] { Arrays.asList ("pro"), true }, Engine.last ("shopPurchasedProducts"));

        Store.addPurchase ("fx", PurchaseState.PURCHASED);
        Store.setNextAcknowledgeResult (BillingResponseCode.ERROR, "store error");
        controller.pause().resume();
        assertArrayEquals (new Object[] { "store error" }, Engine.last ("shopAcknowledgeErrorOccurred"));
    }
}
