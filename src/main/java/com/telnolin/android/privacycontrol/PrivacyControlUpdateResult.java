/*
 * Lists the possible outcomes of a Privacy Control ratings update.
 */
package com.telnolin.android.privacycontrol;

public enum PrivacyControlUpdateResult {
	UPDATED, WAS_UP_TO_DATE, CANCELLED, DOWNLOAD_ERROR, INTERNAL_ERROR;
}
