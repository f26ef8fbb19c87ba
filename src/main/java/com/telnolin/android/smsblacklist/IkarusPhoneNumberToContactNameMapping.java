package com.telnolin.android.smsblacklist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public final class IkarusPhoneNumberToContactNameMapping {
    private IkarusPhoneNumberToContactNameMapping() {
        super();
    }

    /**
     * Tries to map a phone number to the name of the corresponding contact in Android's address book.
     *
     * @param context     The application context. Cannot be null.
     * @param phoneNumber The phone number. Cannot be null.
     * @return The corresponding contact name. If no contact can be found, null is returned.
     */
    public static String getContactName(final Context context, final String phoneNumber) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber cannot be null");
        }

        String contactName = null;
        Cursor cursor = null;

        try {
            // Format phone number as URI
            final Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(
                    PhoneNumberCleaner.getCleanedPhoneNumber(phoneNumber)));
            final ContentResolver resolver = context.getApplicationContext().getContentResolver();

            // Only the display name is requested. If several contacts match, the first row wins.
            cursor = resolver.query(lookupUri,
                    new String[]{PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            // The cursor is closed even when reading the row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactName;
    }
}
