package com.selmetra.cubasisle3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

/**
 * @brief
 *
 * Shows the text of the extra NOTEPAD_TEXT for editing. Leaving the screen returns
 * the edited text under the same extra as the activity's result.
 *
 */
public class NotepadActivity extends Activity
{
    public static final String EXTRA_TEXT = "com.selmetra.cubasis3.NOTEPAD_TEXT";

    private EditText textField;

    @Override
    protected void onCreate (Bundle b)
    {
        super.onCreate (b);

        textField = new EditText (this);
        textField.setId (android.R.id.edit);
        textField.setText (getIntent().getStringExtra (EXTRA_TEXT));
        setContentView (textField);
    }

    @Override
    public void onBackPressed()
    {
        Intent result = new Intent();
        result.putExtra (EXTRA_TEXT, textField.getText().toString());
        setResult (RESULT_OK, result);
        super.onBackPressed();
    }
}
