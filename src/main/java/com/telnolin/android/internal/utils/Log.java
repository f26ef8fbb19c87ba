/*
 * Static logging facade that forwards to a pluggable implementation set through setImplementation;
 * while none is set, every call is dropped. Each message is prefixed with the class and method of
 * the caller, found from the current stack trace, and the exception variants append the
 * exception's stack trace text.
 */
package com.telnolin.android.internal.utils;

import com.telnolin.android.utils.IkarusLogImplementation;

public final class Log {

	/**
	 * Volatile so an implementation set on one thread is seen by others; each method copies it
	 * into a local, so a concurrent reset to null between the check and the call cannot cause a
	 * NullPointerException.
	 */
	private volatile static IkarusLogImplementation implementation = null;

	private Log() {
		// Don't construct
	}

	private static String getCallingMethodName() {
		try {
			// Index 4 skips the stack-trace frames and this class's own two frames to reach the
			// code that called Log, which holds only while every public method calls this helper
			// directly.
			final StackTraceElement element = Thread.currentThread()
					.getStackTrace()[4];
			return element.getClassName() + "." + element.getMethodName();
		} catch (final Exception e) {
			// If the index is out of range, the message carries the failure's stack trace instead
			// of a name.
			return "Unknown IKARUS class or method:\n"
					+ android.util.Log.getStackTraceString(e);
		}
	}

	public static void setImplementation(
			final IkarusLogImplementation implementation) {
		Log.implementation = implementation;
	}

	public static void w(final String text, final Exception exception) {
		assert text != null;
		assert exception != null;
		final IkarusLogImplementation implementation = Log.implementation;
		if (implementation != null) {
			implementation.w(getCallingMethodName() + ": " + text + "\n"
					+ android.util.Log.getStackTraceString(exception));
		}
	}

	public static void e(final String text, final Exception exception) {
		assert text != null;
		assert exception != null;
		final IkarusLogImplementation implementation = Log.implementation;
		if (implementation != null) {
			implementation.e(getCallingMethodName() + ": " + text + "\n"
					+ android.util.Log.getStackTraceString(exception));
		}
	}

	public static void i(final String text) {
		assert text != null;
		final IkarusLogImplementation implementation = Log.implementation;
		if (implementation != null) {
			implementation.i(getCallingMethodName() + ": " + text);
		}
	}

	public static void w(final String text) {
		assert text != null;
		final IkarusLogImplementation implementation = Log.implementation;
		if (implementation != null) {
			implementation.w(getCallingMethodName() + ": " + text);
		}
	}

	public static void e(final String text) {
		assert text != null;
		final IkarusLogImplementation implementation = Log.implementation;
		if (implementation != null) {
			implementation.e(getCallingMethodName() + ": " + text);
		}
	}
}
