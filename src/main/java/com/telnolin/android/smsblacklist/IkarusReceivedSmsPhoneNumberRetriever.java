package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.PermissionChecker;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IkarusReceivedSmsPhoneNumberRetriever {
    private IkarusReceivedSmsPhoneNumberRetriever() {
        super();
    }

    /**
     * Pairs an inbox address with its date column value so the list can be sorted before the dates
     * are dropped; ordering is String.compareTo on the date text.
     */
    private static final class HistoryEntry implements Comparable<HistoryEntry> {
        private final String number;
        private final String datetime;

        private HistoryEntry(final String number, final String datetime) {
            this.number = number;
            this.datetime = datetime;
        }

        private String getNumber() {
            return number;
        }

        @Override
        public int compareTo(final HistoryEntry another) {
            return datetime.compareTo(another.datetime);
        }
    }

    private static List<HistoryEntry> getHistoryEntries(final Context context, final int maxSize) {
        assert context != null;
        assert maxSize >= 0;

        final List<HistoryEntry> smsInboxNumbers = getSmsInboxNumbers(context, maxSize);
        assert smsInboxNumbers != null;

        // Caps the result at maxSize entries; subList returns a view backed by the original list,
        // which the caller then sorts in place.
        return smsInboxNumbers.size() > maxSize ? smsInboxNumbers.subList(0, maxSize) : smsInboxNumbers;
    }

    private static List<HistoryEntry> getSmsInboxNumbers(final Context context,
                                                         final int maxSize) {
        final List<HistoryEntry> entries = new ArrayList<HistoryEntry>();

        final Uri uri = Uri.parse("content://sms/inbox");
        Cursor cur = null;
        try {
            // No projection, selection or sort order is given, so rows arrive in the provider's
            // default order and the maxSize cap keeps the first matching rows in that order.
            cur = context.getContentResolver().query(uri, null, null, null, null);

            boolean b = cur.moveToFirst();

            // Stops at the end of the cursor or once maxSize matching entries are kept; with
            // maxSize 0 no row is read.
            while (b && entries.size() < maxSize) {
                final String number =
                        cur.getString(cur.getColumnIndex("address"));
                if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                    final String datetime =
                            cur.getString(cur.getColumnIndex("date"));
                    entries.add(new HistoryEntry(number, datetime));
                }
                b = cur.moveToNext();
            }
        } catch (Exception e) {
            // Any exception while querying or reading, including one from a null cursor, is
            // logged, and the entries gathered so far are still returned.
            Log.e("getSmsInboxNumbers failed", e);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return entries;
    }

    private static List<String> getPhoneNumbers(final Context context, final int maxSize) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (maxSize < 0) {
            throw new IllegalArgumentException("maxSize < 0");
        }
        // Throws before any query is made when the app lacks READ_SMS.
        if (!PermissionChecker.hasOwnAppPermission(context, "android.permission.READ_SMS")) {
            throw new ManifestRequirementsNotMetException("android.permission.READ_SMS");
        }

        final List<String> phoneNumbers = new ArrayList<String>();
        final List<HistoryEntry> historyEntries = getHistoryEntries(context, maxSize);
        // Sorts ascending by the date text, so the entry with the smallest date string comes
        // first.
        Collections.sort(historyEntries);

        for (HistoryEntry historyEntry : historyEntries) {
            phoneNumbers.add(historyEntry.getNumber());
        }

        assert phoneNumbers != null && !phoneNumbers.contains(null);
        return phoneNumbers;
    }

    public static List<String> getRecentPhoneNumbers(final Context context, final int maxSize) {
        return getPhoneNumbers(context, maxSize);
    }

    public static List<String> getAllPhoneNumbers(final Context context) {
        // With Integer.MAX_VALUE the size check in the read loop never stops it, so every matching
        // inbox row is read.
        return getPhoneNumbers(context, Integer.MAX_VALUE);
    }
}
