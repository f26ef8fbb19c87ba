/*
 * Pluggable log sink; the default implementation maps i, w and e to Android's Log.
 */
package com.telnolin.android.utils;

public interface IkarusLogImplementation {
	void i(String message);

	void w(String message);

	void e(String message);
}
