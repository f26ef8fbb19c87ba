/*
 * Stores one time in milliseconds for each Actions value in the last_actions table, keyed by the
 * constant's name. A write replaces the earlier row. Reads return the time formatted by DateUtils,
 * or "-" when no row exists.
 */
package com.nortatix.venkasuremobilesecurity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnolin.android.malwaredetection.ScanScope;
import com.nortatix.venkasuremobilesecurity.core.MSecureScanListener;
import com.nortatix.venkasuremobilesecurity.utils.DateUtils;

/**
 * Keeps the time of the last scan of each kind and of the last database update.
 */
public class MSecureDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "msecure.db";
    /**
     * onUpgrade does nothing, so raising this number would leave the table as it is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "last_actions";
    private static final String NONE = "-";

    private final Context context;

    public MSecureDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The action is the primary key, so each kind has at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (action TEXT PRIMARY KEY, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setLastActionDate(MSecureScanListener.Actions action, long time) {
        ContentValues values = new ContentValues();
        values.put("action", action.name());
        values.put("time", time);
        // CONFLICT_REPLACE overwrites the row for this action, so only the newest time is kept.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the time of the last action of this kind, or -1 if there was none
     */
    private long getLastActionTime(MSecureScanListener.Actions action) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"time"}, "action = ?",
                new String[]{action.name()}, null, null, null);
        try {
            // No row gives -1; the cursor is closed in every case.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public String getLastActionDate(MSecureScanListener.Actions action) {
        long time = getLastActionTime(action);
        return time == -1 ? NONE : DateUtils.getFormattedDateFromMillis(context, action, time);
    }

    public String getLastScanDate(ScanScope scope) {
        // Any scope other than FULL is read as APPS_SCAN.
        return getLastActionDate(scope == ScanScope.FULL
                ? MSecureScanListener.Actions.FULL_SCAN : MSecureScanListener.Actions.APPS_SCAN);
    }

    public String getLastScanDateFooter() {
        // The later of the two scan times wins, and -1 remains only when both are missing. A full
        // scan at 1000 and no app scan gives 1000.
        long time = Math.max(getLastActionTime(MSecureScanListener.Actions.FULL_SCAN),
                getLastActionTime(MSecureScanListener.Actions.APPS_SCAN));
        return time == -1 ? NONE : DateUtils.getFormattedDateForFooter(time);
    }
}
