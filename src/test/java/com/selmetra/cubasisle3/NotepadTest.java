/*
 * Checks one round trip of text between the engine and the notepad screen under Robolectric. The
 * main activity starts the notepad for a result, the notepad shows and edits the text, and the
 * edited text reaches the engine through setNotepadText.
 */
package com.selmetra.cubasisle3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J7: the engine's text is edited in the notepad and comes back to the engine. */
@RunWith(RobolectricTestRunner.class)
public class NotepadTest
{
    @Test
    public void editedTextReturnsToTheEngine() throws Exception
    {
        Engine.clear();
        ActivityController<? extends Activity> controller = App.launch (null);
        Activity main = controller.get();

        AndroidActivity.launchNotepadActivity ("first line");
        ShadowActivity.IntentForResult started = shadowOf (main).getNextStartedActivityForResult();
        assertEquals (NotepadActivity.class.getName(), started.intent.getComponent().getClassName());

        // The notepad is built from the captured intent, so it gets exactly the extras the main
        // activity sent.
        NotepadActivity notepad = Robolectric.buildActivity (NotepadActivity.class, started.intent).setup().get();
        EditText field = notepad.findViewById (android.R.id.edit);
        assertEquals ("first line", field.getText().toString());
        field.setText ("first line\nsecond line");
        notepad.onBackPressed();

        Intent result = shadowOf (notepad).getResultIntent();
        // Robolectric does not pass the result between activities by itself, so the test hands the
        // notepad's result code and intent back to the main activity, which must forward the text
        // to the engine.
        shadowOf (main).receiveResult (started.intent, shadowOf (notepad).getResultCode(), result);
        assertEquals ("first line\nsecond line", Engine.last ("setNotepadText")[0]);
        controller.pause().stop().destroy();
    }
}
