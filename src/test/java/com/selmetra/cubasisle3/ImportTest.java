package com.selmetra.cubasisle3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import engine.Engine;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J4 to J6: files opened, shared or picked into the app, and the legacy folder import. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest
{
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception
    {
        Engine.clear();
        Docs.root = Files.createTempDirectory ("docs").toFile();
        Robolectric.setupContentProvider (Docs.class, Docs.AUTHORITY);
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private static File write (File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write (file.toPath(), text.getBytes());
        return file;
    }

    private static String read (String path) throws Exception
    {
        return new String (Files.readAllBytes (new File (path).toPath()));
    }

    @Test
    public void viewedAndSharedFilesReachTheEngineOnceLoaded() throws Exception
    {
        File viewed = write (new File (Docs.root, "take.wav"), "take");
        Intent view = new Intent (Intent.ACTION_VIEW, Uri.fromFile (viewed));
        view.setClassName (RuntimeEnvironment.getApplication(), AndroidActivity.class.getName());
        controller = App.start (view);
        AndroidActivity activity = (AndroidActivity) controller.get();
        File staged = new File (activity.getFilesDir(), "take.wav");
        assertEquals ("take", read (staged.getPath()));

        AndroidActivity.appLoaded ("1");
        assertEquals ("take", read (Engine.importPath ("take.wav")));
        assertFalse (staged.exists());

        // Once loaded, a share through onNewIntent lands at the next resume.
        write (new File (Docs.root, "loop.wav"), "loop");
        controller.newIntent (new Intent (Intent.ACTION_SEND).setType ("audio/wav").putExtra (Intent.EXTRA_STREAM, Docs.uri ("loop.wav")));
        assertEquals ("loop", read (new File (activity.getFilesDir(), "loop.wav").getPath()));
        controller.pause().resume();
        assertEquals ("loop", read (Engine.importPath ("loop.wav")));
        assertFalse (new File (activity.getFilesDir(), "loop.wav").exists());

        // A file already in the documents folder is not imported.
        File document = write (new File (activity.getDocumentPath(), "song.wav"), "song");
        controller.newIntent (new Intent (Intent.ACTION_VIEW, Uri.fromFile (document)));
        controller.pause().resume();
        assertEquals (2, Engine.calls ("getImportPath").size());
        assertFalse (new File (activity.getFilesDir(), "song.wav").exists());
        assertTrue (document.exists());
    }

    @Test
    public void pickedFilesAreCopiedIntoTheDocumentsFolder() throws Exception
    {
        controller = App.launch (null);
        AndroidActivity activity = (AndroidActivity) controller.get();
        new File (activity.getDocumentPath()).mkdirs();
        write (new File (Docs.root, "a.wav"), "aaa");
        write (new File (Docs.root, "b.wav"), "bb");

        ReflectionHelpers.callStaticMethod (AndroidActivity.class, "openImportPopup");
        Intent picker = shadowOf (activity).getNextStartedActivityForResult().intent;
        assertEquals (Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue (picker.getBooleanExtra (Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri ("", Docs.uri ("a.wav"));
        clip.addItem (new ClipData.Item (Docs.uri ("b.wav")));
        picked.setClipData (clip);
        shadowOf (activity).receiveResult (picker, Activity.RESULT_OK, picked);
        App.await ("notifyImportEnd", 1);
        assertArrayEquals (new Object[] { 2, false }, Engine.last ("notifyImportEnd"));
        assertEquals (1, Engine.calls ("notifyImportBegin").size());
        assertEquals (2, Engine.calls ("updateImportProgress").size());
        assertEquals (1.0f, Engine.last ("updateImportProgress")[0]);
        assertEquals ("aaa", read (activity.getDocumentPath() + "/a.wav"));
        assertEquals ("bb", read (activity.getDocumentPath() + "/b.wav"));

        // The only picked uri can't be read.
        shadowOf (activity).receiveResult (picker, Activity.RESULT_OK, new Intent().setData (Docs.uri ("gone.wav")));
        App.await ("notifyImportEnd", 2);
        assertArrayEquals (new Object[] { 0, true }, Engine.last ("notifyImportEnd"));
    }

    @Test
    public void legacyFolderIsCopiedIntoTheDocumentsFolder() throws Exception
    {
        controller = App.launch (null);
        AndroidActivity activity = (AndroidActivity) controller.get();
        write (new File (Docs.root, "legacy/Projects/song.cbp/song.xml"), "<new song/>");
        write (new File (Docs.root, "legacy/Audio/take.wav"), "take");
        write (new File (Docs.root, "other/notes.txt"), "notes");
        write (new File (activity.getDocumentPath(), "Projects/song.cbp/song.xml"), "<old/>");

        assertTrue (AndroidActivity.openLegacyImportPopup());
        Intent picker = shadowOf (activity).getNextStartedActivityForResult().intent;
        assertEquals (Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        shadowOf (activity).receiveResult (picker, Activity.RESULT_OK, new Intent().setData (Docs.tree ("other")));
        assertArrayEquals (new Object[] { false }, Engine.last ("notifyLegacyDirSelected"));
        shadowOf (activity).receiveResult (picker, Activity.RESULT_OK, new Intent().setData (Docs.tree ("legacy")));
        assertArrayEquals (new Object[] { true }, Engine.last ("notifyLegacyDirSelected"));

        activity.importLegacyDir();
        App.await ("notifyImportEnd", 1);
        assertArrayEquals (new Object[] { 0 }, Engine.last ("finishLegacyImport"));
        assertArrayEquals (new Object[] { 2, false }, Engine.last ("notifyImportEnd"));
        assertEquals ("take", read (activity.getDocumentPath() + "/Audio/take.wav"));
        assertEquals ("<old/>", read (activity.getDocumentPath() + "/Projects/song.cbp/song.xml"));
        assertEquals ("<new song/>", read (activity.getDocumentPath() + "/Projects/song-1.cbp/song.xml"));
    }
}
