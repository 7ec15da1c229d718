/*
 * Exercises the main activity's static helpers for rating, sharing, opening outside pages, copying
 * bundled assets and reporting device facts under Robolectric, with the engine's call log cleared
 * first. Every test launches the app in setUp and destroys it in tearDown. Each test reads the
 * activities it started from the shadow's queue through nextStarted. Outside handlers exist only
 * once a test registers them with handle, so a test can see the path with a handler and the path
 * without one.
 */
package com.selmetra.cubasisle3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import engine.Engine;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J8 to J12: rating, sharing, outside pages, bundled assets and device facts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    private ActivityController<? extends Activity> controller;
    private AndroidActivity activity;
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        Engine.clear();
        controller = App.launch (null);
        activity = (AndroidActivity) controller.get();
        // The loop after this line empties the queue of activities started during launch, because
        // getNextStartedActivity removes each intent it returns; later checks then see only what
        // the test itself started.
        app = RuntimeEnvironment.getApplication();
        while (nextStarted() != null);
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private Intent nextStarted()
    {
        // Removes and returns the oldest intent started through the activity, or null when none is
        // left, which lets a test prove that nothing more was started.
        return shadowOf (activity).getNextStartedActivity();
    }

    /** Lets an activity of this machine handle the intents of the filter. */
    private void handle (String name, IntentFilter filter)
    {
        // Registers a component under another package so that implicit intents matching the filter
        // resolve to it.
        ComponentName component = new ComponentName ("other.app", "other.app." + name);
        shadowOf (app.getPackageManager()).addActivityIfNotPresent (component);
        // Implicit intents started with startActivity resolve only to filters in the DEFAULT
        // category, so without this the registered activity would never match.
        filter.addCategory (Intent.CATEGORY_DEFAULT);
        shadowOf (app.getPackageManager()).addIntentFilterForActivity (component, filter);
    }

    private AlertDialog rate()
    {
        AndroidActivity.askForRating();
        // Runs the main looper's queued tasks so the dialog requested above exists and shows
        // before the latest dialog is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue (dialog.isShowing());
        return dialog;
    }

    @Test
    public void ratingFallsBackToTheDialogAndTheStorePage()
    {
        AlertDialog dialog = rate();
        assertEquals (app.getString (R.string.rate_app_title), ((TextView) dialog.findViewById (androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals (app.getString (R.string.rate_app_message), ((TextView) dialog.findViewById (android.R.id.message)).getText().toString());
        assertEquals (app.getString (R.string.rate_button_yes), dialog.getButton (DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals (app.getString (R.string.rate_button_no), dialog.getButton (DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton (DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Without checkActivities, Robolectric records a started intent whether or not anything
        // handles it, so the first accepted rating shows the market-scheme details link for this
        // package.
        assertEquals ("market://details?id=com.selmetra.cubasisle3", nextStarted().getDataString());

        // Without a store app, the store's web page opens.
        shadowOf (app).checkActivities (true);
        // From here on startActivity throws when no activity resolves the intent; only https view
        // intents get a handler, so the market link fails and the helper must fall back to the
        // store's web page.
        IntentFilter web = new IntentFilter (Intent.ACTION_VIEW);
        web.addDataScheme ("https");
        handle ("Browser", web);
        rate().getButton (DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals ("https://play.google.com/store/apps/details?id=com.selmetra.cubasisle3", nextStarted().getDataString());

        AlertDialog declined = rate();
        // Declining only dismisses the dialog; the empty queue checked below shows nothing was
        // started.
        declined.getButton (DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse (declined.isShowing());
        assertNull (nextStarted());
    }

    @Test
    public void sharedFileGoesThroughTheFileProvider() throws Exception
    {
        // The song is placed under the document path, a folder the provider serves, unlike the
        // cache folder used further down.
        File song = new File (activity.getDocumentPath(), "My Song.wav");
        song.getParentFile().mkdirs();
        Files.write (song.toPath(), new byte[] { 1, 2, 3 });

        // FileProvider keeps its folders per authority for the JVM: forget an earlier test's.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField (androidx.core.content.FileProvider.class, "sCache")).clear();
        // openSharePopup returns true once it starts a chooser around a SEND intent; the extras
        // are read back from the intent inside the chooser's EXTRA_INTENT.
        assertTrue (AndroidActivity.openSharePopup (song.getPath(), "audio/wav"));
        Intent chooser = nextStarted();
        assertEquals (Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra (Intent.EXTRA_INTENT);
        assertEquals (Intent.ACTION_SEND, send.getAction());
        assertEquals ("audio/wav", send.getType());
        // The shared text is the file name without its extension: "My Song.wav" gives "My Song".
        assertEquals ("My Song", send.getStringExtra (Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra (Intent.EXTRA_STREAM);
        assertEquals ("content", stream.getScheme());
        assertEquals ("com.selmetra.cubasisle3.provider", stream.getAuthority());
        // Reading the three bytes back through the content resolver proves the URI maps to the
        // written file, not merely that it has the right shape.
        assertEquals (3, app.getContentResolver().openInputStream (stream).readAllBytes().length);

        // A path with no file behind it is refused with false.
        assertFalse (AndroidActivity.openSharePopup (new File (activity.getDocumentPath(), "none.wav").getPath(), "audio/wav"));

        // A file outside the provider's folders can't be shared: the user sees why.
        File outside = new File (activity.getCacheDir(), "x.wav");
        Files.write (outside.toPath(), new byte[] { 1 });
        assertFalse (AndroidActivity.openSharePopup (outside.getPath(), "audio/wav"));
        // The toast is posted, so the looper runs before its text is read; the text must name the
        // folder that holds the refused file.
        ShadowLooper.idleMainLooper();
        assertTrue (ShadowToast.getTextOfLatestToast().contains (outside.getParent()));
    }

    @Test
    public void outsidePagesOpen()
    {
        AndroidActivity.openWebsite ("https://example.com/help");
        assertEquals ("https://example.com/help", nextStarted().getDataString());
        // The store link opened here names a package other than the app's own.
        AndroidActivity.openStorePageCubasis3();
        assertEquals ("market://details?id=com.selmetra.cubasis3", nextStarted().getDataString());

        // No activity handles storage settings yet and checkActivities is off, under which
        // Robolectric would record any started intent; the empty queue below therefore shows these
        // helpers check for a handler themselves and return false rather than start anything.
        assertFalse (AndroidActivity.openStorageSettings());
        // openExportOpenDirPopup is private, so it is reached by reflection and its Boolean result
        // is unboxed for the check.
        assertFalse ((Boolean) ReflectionHelpers.callStaticMethod (AndroidActivity.class, "openExportOpenDirPopup"));
        assertNull (nextStarted());

        // Once a handler for the memory card settings action exists, the same call starts it and
        // returns true.
        handle ("Settings", new IntentFilter (Settings.ACTION_MEMORY_CARD_SETTINGS));
        assertTrue (AndroidActivity.openStorageSettings());
        assertEquals (Settings.ACTION_MEMORY_CARD_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void bundledAssetsAreCopied() throws Exception
    {
        File presets = new File (activity.getFilesDir(), "presets");
        assertTrue (AndroidActivity.copyAssets ("presets", presets.getPath(), false));
        assertEquals ("first preset", new String (Files.readAllBytes (new File (presets, "one.preset").toPath())));
        assertEquals ("second preset", new String (Files.readAllBytes (new File (presets, "two.preset").toPath())));
        // The presets asset folder is copied recursively: a file in its drums subfolder arrives
        // too.
        assertEquals ("drum preset", new String (Files.readAllBytes (new File (presets, "drums/kit.preset").toPath())));

        Files.write (new File (presets, "one.preset").toPath(), "edited".getBytes());
        Files.write (new File (presets, "mine.preset").toPath(), "mine".getBytes());
        // With the last argument false, an existing target is left as it is, edits and extra files
        // included, and the call returns false.
        assertFalse (AndroidActivity.copyAssets ("presets", presets.getPath(), false));
        assertEquals ("edited", new String (Files.readAllBytes (new File (presets, "one.preset").toPath())));

        // With true the target is replaced rather than merged: the edited preset gets its bundled
        // text back and the file only the user added is gone.
        assertTrue (AndroidActivity.copyAssets ("presets", presets.getPath(), true));
        assertEquals ("first preset", new String (Files.readAllBytes (new File (presets, "one.preset").toPath())));
        assertFalse (new File (presets, "mine.preset").exists());

        File notes = new File (activity.getFilesDir(), "notes.txt");
        // An asset name that is a single file copies to the given file path rather than into a
        // folder.
        assertTrue (AndroidActivity.copyAssets ("notes.txt", notes.getPath(), false));
        assertEquals ("bundled notes", new String (Files.readAllBytes (notes.toPath())));
    }

    @Test
    public void deviceFactsForTheEngine()
    {
        assertEquals ("", AndroidActivity.getUniqueDeviceId());
        Settings.Secure.putString (app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // This particular ID is expected to give the same result as no ID at all.
        assertEquals ("", AndroidActivity.getUniqueDeviceId());
        Settings.Secure.putString (app.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c");
        // Any other ID gives the name-based UUID of its bytes, so one ID always maps to the same
        // value.
        assertEquals (UUID.nameUUIDFromBytes ("1f2e3d4c".getBytes()).toString(), AndroidActivity.getUniqueDeviceId());

        // The document path is the external files folder plus "/Workstation"; the legacy path only
        // has to end in that folder name.
        assertEquals (activity.getExternalFilesDir (null).getAbsolutePath() + "/Workstation", activity.getDocumentPath());
        assertTrue (activity.getLegacyDocumentPath().endsWith (File.separator + "Workstation"));

        ShadowEnvironment.setExternalStorageState (Environment.MEDIA_REMOVED);
        assertFalse (activity.checkExternalStorage());
        ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
        assertTrue (activity.checkExternalStorage());

        assertEquals (35, AndroidActivity.getAndroidVersion());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1048576;
        ActivityManager am = (ActivityManager) app.getSystemService (Context.ACTIVITY_SERVICE);
        shadowOf (am).setMemoryInfo (memory);
        // 512 × 1048576 bytes of free memory must come back as 512.0, so getFreeMemory reports in
        // units of 1048576 bytes; it is private and reached by reflection.
        assertEquals (512.0f, (Float) ReflectionHelpers.callInstanceMethod (activity, "getFreeMemory"), 0.001f);
        memory.lowMemory = true;
        shadowOf (am).setMemoryInfo (memory);
        // Once the system flags low memory, the amount reported is exactly zero whatever availMem
        // says.
        assertEquals (0.0f, (Float) ReflectionHelpers.callInstanceMethod (activity, "getFreeMemory"), 0.0f);

        // An extension with no known MIME type gives an empty string; the private static helper is
        // called by reflection with its String parameter type named explicitly.
        assertEquals ("", ReflectionHelpers.callStaticMethod (AndroidActivity.class, "getMimeTypeOfExtension",
            ReflectionHelpers.ClassParameter.from (String.class, "qqz")));
    }
}
