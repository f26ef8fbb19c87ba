/*
 * Accepts a product identifier only when it is non-empty and unchanged by URL-encoding, meaning it
 * contains only characters URLEncoder keeps as they are: letters, digits, '.', '-', '*' and '_'.
 * For example "abc-1" passes, while "a b" encodes to "a+b" and fails. If UTF-8 is reported as
 * unsupported, the check is skipped and the method returns true.
 */
package com.telnolin.android.internal.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ProductIdentifierChecker {

	private ProductIdentifierChecker() {
		// Don't construct
	}

	public static boolean isValid(final String productIdentifier) {
		assert productIdentifier != null;
		boolean returnValue;
		if (productIdentifier.equals("")) {
			returnValue = false;
		} else {
			try {
				final String encodedIdentifier = URLEncoder.encode(
						productIdentifier, "UTF-8");
				returnValue = encodedIdentifier.equals(productIdentifier);
			} catch (final UnsupportedEncodingException e) {
				Log.w("UTF-8 encoding unsupported, product id not checked", e);
				returnValue = true;
			}
		}
		return returnValue;
	}
}
