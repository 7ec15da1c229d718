package com.selmetra.cubasis3;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;

import org.qtproject.qt5.android.bindings.QtApplication;

public class AndroidApplication extends QtApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set initial user ID, real user ID will be set when the app is loaded (see Activity)
		Configuration config = Configuration.load(this);
		config.setUser("0", "", "Initial User");
		Bugsnag.start(this, config);
	}
}
