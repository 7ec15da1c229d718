// Stand-in for Qt's Java binding class of the same name (Qt for Android): a plain Application.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application
{
}
