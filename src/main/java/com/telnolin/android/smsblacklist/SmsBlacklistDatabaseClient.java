/*
 * Wraps SmsBlacklistDatabase with one method per statement, binding each phone number together
 * with NUM_LAST_DIGITS so that entries, lookups and hit counts all work on a number's last seven
 * characters. Query methods close their cursor in finally blocks. The read methods and
 * logBlacklistHit catch and log failures, and the reads then return an empty or partial list,
 * false or -1. addToBlacklist and deleteFromBlacklist have no handler of their own, so exceptions
 * reach the caller.
 */
package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.database.Cursor;

import com.telnolin.android.internal.utils.Log;

import java.util.ArrayList;
import java.util.List;

final class SmsBlacklistDatabaseClient {
    // Within blacklisting and blocked SMS logging, phone numbers are always compared
    // by their last NUM_LAST_DIGITS characters.
    private static final int NUM_LAST_DIGITS = 7;

    private final SmsBlacklistDatabase database;


    SmsBlacklistDatabaseClient(final Context context) {
        assert context != null;
        database = new SmsBlacklistDatabase(context);
    }

    void deleteFromBlacklist(final String phoneNumber) {
        assert phoneNumber != null;
        // Arguments follow the placeholders: length, number, length; the stored Number is already
        // at most seven characters, so its SUBSTR leaves it unchanged.
        database.executeSql(SmsBlacklistDatabase.SQL_DELETE_FROM_BLACKLIST,
                new String[]{
                        String.valueOf(NUM_LAST_DIGITS),
                        phoneNumber.toString(),
                        String.valueOf(NUM_LAST_DIGITS)
                });
    }

    List<BlacklistItem> getBlacklist() {
        final List<BlacklistItem> numbers = new ArrayList<BlacklistItem>();

        Cursor cursor = null;

        try {
            cursor = database.getCursorForSql(SmsBlacklistDatabase.SQL_SELECT_ALL_FROM_BLACKLIST, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The item carries the text the user entered, not the shortened key used for
                    // matching.
                    final int numberColumnIndex = cursor.getColumnIndexOrThrow("NumberAsEnteredByUser");
                    final int hitCountColumnIndex = cursor.getColumnIndexOrThrow("HitCount");

                    numbers.add(new BlacklistItem(cursor.getString(numberColumnIndex),
                            cursor.getInt(hitCountColumnIndex)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On a failure part way through, the items read before it are kept and returned.
            Log.e("getBlacklist failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return numbers;
    }

    boolean isNumberInBlacklist(final String phoneNumber) {
        assert (phoneNumber != null);
        boolean numberInBlacklist = false;

        Cursor cursor = null;

        try {
            cursor = database.getCursorForSql(SmsBlacklistDatabase.SQL_IS_NUMBER_IN_BLACKLIST,
                    new String[]{
                            String.valueOf(NUM_LAST_DIGITS),
                            phoneNumber.toString(),
                            String.valueOf(NUM_LAST_DIGITS)
                    });
            // Any row counts as a match; e.g. an incoming '+431234567890' and a stored '4567890'
            // both reduce to '4567890'.
            if (cursor != null && cursor.moveToFirst()) {
                numberInBlacklist = true;
            }
        } catch (Exception e) {
            Log.e("isNumberInBlacklist failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return numberInBlacklist;
    }

    void logBlacklistHit(final String phoneNumber) {
        assert phoneNumber != null;

        try {
            // A failed insert is only logged, so a blocked message can go uncounted without an
            // error reaching the caller.
            database.executeSql(SmsBlacklistDatabase.SQL_INSERT_INTO_BLACKLIST_HIT,
                    new String[]{
                            phoneNumber.toString(),
                            String.valueOf(NUM_LAST_DIGITS)
                    });
        } catch (Exception e) {
            Log.e("logBlacklistHit failed", e);
        }
    }


    int getBlacklistHitCountTotal() {
        int count = -1;

        Cursor cursor = null;

        try {
            cursor = database.getCursorForSql(SmsBlacklistDatabase.SQL_GET_BLACKLIST_HIT_COUNT_TOTAL, null);

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("Count"));
            } else {
                // An empty result is turned into an exception that the catch below logs, leaving
                // count at -1.
                throw new RuntimeException("SQL query \"" + SmsBlacklistDatabase.SQL_GET_BLACKLIST_HIT_COUNT_TOTAL +
                        "\" failed");
            }
        } catch (Exception e) {
            Log.e("getBlacklistHitCountTotal failed, reason", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        assert (count >= 0);
        return count;
    }

    int getBlacklistHitCount(final String phoneNumber) {
        assert phoneNumber != null;
        // Stays -1 when the query fails or returns no row; a listed number without hits gets 0
        // from COUNT.
        int count = -1;

        Cursor cursor = null;

        try {
            cursor = database.getCursorForSql(SmsBlacklistDatabase.SQL_GET_BLACKLIST_HIT_COUNT,
                    new String[]{
                            String.valueOf(NUM_LAST_DIGITS),
                            phoneNumber.toString(),
                            String.valueOf(NUM_LAST_DIGITS)
                    });

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("Count"));
            }
        } catch (Exception e) {
            Log.e("getBlacklistHitCount failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    void addToBlacklist(final String phoneNumber) {
        assert phoneNumber != null;

        // Five values for the five placeholders: number and length for the stored tail, the full
        // text for NumberAsEnteredByUser, then number and length again for the duplicate check.
        database.executeSql(SmsBlacklistDatabase.SQL_INSERT_INTO_BLACKLIST,
                new String[]{
                        phoneNumber.toString(),
                        String.valueOf(NUM_LAST_DIGITS),
                        phoneNumber.toString(),
                        phoneNumber.toString(),
                        String.valueOf(NUM_LAST_DIGITS)
                });
    }
}
