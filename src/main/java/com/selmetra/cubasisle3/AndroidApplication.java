/*
 * Starts Bugsnag crash reporting once the Qt application setup has run.
 */
package com.selmetra.cubasisle3;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;

import org.qtproject.qt5.android.bindings.QtApplication;

/** 
 * @brief 
 * 
 * Application entry point initializing 3rdparty SDK's.
 *
 */
public class AndroidApplication extends QtApplication
{
    @Override
	public void onCreate() 
	{
		super.onCreate();
		
		Configuration conf = Configuration.load(this);
		// Sets the reported user's id, email and name before Bugsnag starts, so that the first
		// reports carry them.
		conf.setUser("0", "", "Initial User");
		Bugsnag.start(this, conf);
	}
}
