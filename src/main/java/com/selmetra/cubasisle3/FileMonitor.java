/*
 * Watches one path and passes each create, delete, move or completed write of a file whose name
 * does not begin with a dot to native code, along with a stored native pointer. Calling
 * stopWatching sets a volatile flag first, so events that arrive on the observer thread afterwards
 * are dropped.
 */
package com.selmetra.cubasisle3;

import android.os.FileObserver;

import java.io.File;

public class FileMonitor extends FileObserver 
{
	//
	// Constants
	//

	public static final int CHANGES_ONLY = CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE | MOVE_SELF;

	//
	// Attributes
	//
	private volatile boolean	done 		 = false;
	/**
	 * This pointer is handed back unchanged with every event that is forwarded.
	 */
	private long 		cppCallbackPointer;

	//
	// Constructor
	//

	public FileMonitor(long cppCallback, String path) 
	{
		super(path, CHANGES_ONLY);
		cppCallbackPointer = cppCallback;
	}

	//
	// Public Methods
	//

	@Override
	public void onEvent(int event, String path) 
	{
		if (!done && path != null) 
		{
			File affectedFile = new File(path);

			// Hidden files are ignored
			if (!affectedFile.getName().startsWith("."))
			{
				// Events are compared for equality, so MOVE_SELF and any combined mask are never
				// forwarded.
				if (   event == CLOSE_WRITE
					|| event == MOVED_FROM
					|| event == MOVED_TO
					|| event == CREATE
					|| event == DELETE)
					fileChanged(cppCallbackPointer, affectedFile.getPath());
			}
		}
	}

	@Override
	public void stopWatching()
	{
		done = true;
		super.stopWatching();
	}

	//
	// Private Methods
	//

	private static native void fileChanged(long cppCallback, String absFilePath);
}
