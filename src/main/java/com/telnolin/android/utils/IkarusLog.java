package com.telnolin.android.utils;

import android.util.Log;

/**
 * Static entry point for choosing where SDK log messages go. It cannot be instantiated.
 */
public final class IkarusLog {
	/**
	 * The default log implementation, that is used.
	 */
	public static final IkarusLogImplementation DEFAULT_IMPLEMENTATION = new IkarusLogImplementation() {
		// All three levels log under this one tag.
		private static final String TAG = "IKARUS";

		@Override
		public void i(String message) {
			Log.i(TAG, message);
		}

		@Override
		public void w(String message) {
			Log.w(TAG, message);
		}

		@Override
		public void e(String message) {
			Log.e(TAG, message);
		}
	};

	private IkarusLog() {
	}

	/**
	 * Set an implementation for logging.
	 * 
	 * @param implementation
	 *            Implementation of the {@link IkarusLogImplementation}
	 */
	public static void setImplementation(IkarusLogImplementation implementation) {
		// Nothing is stored here; the implementation is handed to the internal Log class.
		com.telnolin.android.internal.utils.Log.setImplementation(implementation);
	}
}
