package com.telnolin.android.privacycontrol;

/**
 * Thrown when a download of Privacy Control ratings was started with an illegal buffer size for HTTP download (at most 0).
 */
public final class IllegalPrivacyControlDownloadBufferSizeException extends RuntimeException {


	private static final long serialVersionUID = 3899350604488637877L;

	IllegalPrivacyControlDownloadBufferSizeException(final int bufferSize) {
		// The message carries the rejected value, e.g. "... is -1". The exception is unchecked, so
		// callers need not declare it.
		super("HTTP download buffer size must be greater than 0, is " + bufferSize); //$NON-NLS-1$
	}
}
