/*
 * Checked exception that carries a required message for any failure while parsing the update
 * descriptor.
 */
package com.telnolin.android.databaseupdates;

final class MainFileParserException extends Exception {
	private static final long serialVersionUID = 8902817380383412820L;

	MainFileParserException(String message) {
		super(message);
		assert message != null;
	}
}
