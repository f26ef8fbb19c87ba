/*
 * Base for file-event callbacks: FileObservation calls the package-private execute, which logs the
 * subclass name and event before handing off to doExecute.
 */
package com.telnolin.android.internal.utils.fileobservation;

import com.telnolin.android.internal.utils.Log;

public abstract class FileObserverImplementation {
	protected abstract void doExecute(int event, String filename);

	final void execute(int event, String filename) {
		assert filename != null;
		Log.i(getClass().getSimpleName() + " processing event " + event
				+ " for " + filename);
		doExecute(event, filename);
	}
}
