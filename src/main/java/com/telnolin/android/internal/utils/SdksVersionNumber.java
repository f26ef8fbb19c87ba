/*
 * Reports the SDK version as a fixed string literal.
 */
package com.telnolin.android.internal.utils;

public final class SdksVersionNumber {

	private SdksVersionNumber() {
		// Don't construct
	}

	public static String get() {
		return "0.9.23";
	}
}
