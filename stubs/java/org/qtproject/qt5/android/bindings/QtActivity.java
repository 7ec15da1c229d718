// Stand-in for Qt's Java binding class of the same name (Qt for Android). The real one loads the native
// engine and hands it the activity's events; here the engine is the Robolectric stand-in in stubs/robolectric.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
