/*
 * Defines the SQLite schema and the SQL statements of the SMS blacklist, and builds the tables
 * when the Database base class calls onCreate. The blacklist table holds one row per shortened
 * number together with the text the user entered, and blacklist_hit holds one row per blocked
 * message. The statements are package constants run by SmsBlacklistDatabaseClient, which binds the
 * shortening length as a parameter.
 */
package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telnolin.android.internal.utils.database.Database;

final class SmsBlacklistDatabase extends Database {
    private final static int DATABASE_VERSION = 1;
    private final static String DATABASE_NAME = "ikarus_android_smsblacklist.db";

    /**
     * Number is the primary key and holds the shortened form, so two entries with equal tails
     * cannot both exist.
     */
    private static final String SQL_CREATE_TABLE_BLACKLIST =
            "CREATE TABLE blacklist(\n" +
                    "Number VARCHAR(128) PRIMARY KEY,                              \n" +
                    "NumberAsEnteredByUser VARCHAR(128),                           \n" +
                    "InsertionTime TIMESTAMP                                       \n" +
                    ")";

    private static final String SQL_CREATE_TABLE_BLACKLIST_HIT =
            "CREATE TABLE blacklist_hit(\n" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,                                \n" +
                    "Number VARCHAR(128) NOT NULL,                                         \n" +
                    "WhenBlocked DATETIME NOT NULL,                                        \n" +
                    "FOREIGN KEY(Number) REFERENCES blacklist(Number)                      \n" +
                    "ON DELETE CASCADE ON UPDATE CASCADE                                   \n" +
                    ")";

    /**
     * Parameters are number, length, number, number, length. SUBSTR with a negative start keeps
     * the last characters, so with length 7 '+431234567890' is stored as '4567890' beside the full
     * text; NOT EXISTS turns a second insert with the same tail into a no-op instead of a primary
     * key error.
     */
    static final String SQL_INSERT_INTO_BLACKLIST =
            "INSERT INTO blacklist (Number, NumberAsEnteredByUser, InsertionTime) " +
                    "SELECT SUBSTR(?, -?), ?, DATETIME('NOW') " +
                    "WHERE NOT EXISTS (SELECT * FROM blacklist WHERE Number = SUBSTR(?, -?))";

    static final String SQL_DELETE_FROM_BLACKLIST =
            "DELETE FROM blacklist WHERE SUBSTR(Number, -?) = SUBSTR(?, -?)";

    static final String SQL_IS_NUMBER_IN_BLACKLIST =
            "SELECT Number FROM blacklist WHERE SUBSTR(Number, -?) = SUBSTR(?, -?)";

    /**
     * LEFT JOIN keeps entries without hits, and COUNT of the joined column skips their NULLs, so
     * such entries report 0.
     */
    static final String SQL_SELECT_ALL_FROM_BLACKLIST =
            "SELECT blacklist.Number AS Number, NumberAsEnteredByUser, COUNT(blacklist_hit.Number) AS HitCount " +
                    "FROM blacklist " +
                    "LEFT JOIN blacklist_hit " +
                    "ON blacklist.Number = blacklist_hit.Number " +
                    "GROUP BY blacklist.Number " +
                    "ORDER BY InsertionTime, Number";

    /**
     * Parameters are number then length; the hit row stores the shortened number so it joins on
     * blacklist.Number.
     */
    static final String SQL_INSERT_INTO_BLACKLIST_HIT =
            "INSERT INTO blacklist_hit (Number, WhenBlocked) " +
                    "VALUES(SUBSTR(?, -?), DATETIME('NOW'))";

    static final String SQL_GET_BLACKLIST_HIT_COUNT =
            "SELECT COUNT(*) AS Count FROM blacklist_hit WHERE SUBSTR(Number, -?) = SUBSTR(?, -?)";

    static final String SQL_GET_BLACKLIST_HIT_COUNT_TOTAL =
            "SELECT COUNT(*) AS Count FROM blacklist_hit";


    SmsBlacklistDatabase(final Context context) {
        super(context, DATABASE_VERSION, DATABASE_NAME);
    }

    /**
     * blacklist is created first since blacklist_hit declares a foreign key to it.
     */
    @Override
    protected void onCreate(final SQLiteDatabase db) {
        final String[] sql = {
                SQL_CREATE_TABLE_BLACKLIST,
                SQL_CREATE_TABLE_BLACKLIST_HIT
        };

        for (String statement : sql) {
            db.execSQL(statement);
        }
    }
}
