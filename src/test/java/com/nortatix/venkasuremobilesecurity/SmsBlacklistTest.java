/*
 * Drives the SMS filter in one flow. The test turns the filter on, adds one number by hand and one
 * from the phone's inbox, served by Inbox once it is registered under the authority "sms". It then
 * delivers three SMS and checks the hit counts, removes a row, and turns the filter off. The
 * helpers row and rows read the blacklist ListView through its adapter, and because the order of
 * rows is not fixed, the asserts look rows up by their number prefix.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.nortatix.venkasuremobilesecurity.utils.Constants;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 8: the SMS filter screen, editing the blacklist and blocking incoming SMS. One flow, as the
 * SDK keeps the first Application of its JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBlacklistTest extends AppTestCase {
    private static final String LISTED = "+436601112223";
    /**
     * This number only reaches the list through the inbox row that Inbox returns.
     */
    private static final String RECENT = "+436609998887";

    /** The phone's SMS inbox, holding one SMS. */
    public static class Inbox extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri, projection and selection are ignored, so every query gets the same single
            // row with address and date columns.
            MatrixCursor inbox = new MatrixCursor(new String[]{"address", "date"});
            inbox.addRow(new Object[]{RECENT, "1765000000000"});
            return inbox;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        /**
         * Only query is used, and type, insert, delete and update do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static String row(Activity edit, int position) {
        ListView list = (ListView) edit.findViewById(R.id.blacklist);
        // A new row view is built with no view to reuse, and its entry text has the form "number,
        // blocked: n".
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.entry)).getText().toString();
    }

    private static int rows(Activity edit) {
        return ((ListView) edit.findViewById(R.id.blacklist)).getAdapter().getCount();
    }

    @Test
    public void blacklistBlocksListedSendersWhileOn() {
        Prefs.setSetupState(app, false);
        Prefs.registerLicense(app, System.currentTimeMillis(), Constants.LICENSE_YEAR);
        Activity menu = start(MSecureActivity.class);
        menu.findViewById(R.id.mainMenuSmsFilter).findViewById(R.id.label).performClick();
        Activity filter = follow(menu, SMSBlacklist.class);
        CheckBox reject = (CheckBox) filter.findViewById(R.id.reject_messages);
        // The filter starts off.
        assertFalse(reject.isChecked());
        reject.performClick();
        assertTrue(IkarusSmsBlacklist.isEnabled());

        filter.findViewById(R.id.edit_blacklist).performClick();
        Activity edit = follow(filter, SMSBlacklistEdit.class);
        edit.findViewById(R.id.add_number).performClick();
        // With an empty number field, a dialog appears and no row is added.
        assertEquals("Enter a phone number first.", dialogMessage());
        assertEquals(0, rows(edit));
        ((EditText) edit.findViewById(R.id.phone_number)).setText(LISTED);
        edit.findViewById(R.id.add_number).performClick();
        // idle() lets the list refresh on the main looper before it is read.
        idle();
        assertEquals(LISTED + ", blocked: 0", row(edit, 0));

        // This must run before the "add recent" click, so that its query reaches Inbox.
        Robolectric.buildContentProvider(Inbox.class).create("sms");
        edit.findViewById(R.id.add_recent).performClick();
        // Item 0 of the picker is the inbox's only sender, RECENT.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(2, rows(edit));

        receiveSms(LISTED, "hello");
        receiveSms("+436605550000", "hello");
        // The same number in national form is the same sender: its last seven digits match.
        receiveSms("06601112223", "hello");
        // The count is 2 because the international form and the national form share the last seven
        // digits 1112223. The number ending 5550000 matches no entry, so the total is also 2.
        assertEquals(2, IkarusSmsBlacklist.getHitCount(LISTED));
        assertEquals(2, IkarusSmsBlacklist.getHitCountTotal());
        // Either row may hold LISTED, since the order is not fixed.
        assertTrue(row(edit, 0).endsWith("blocked: 2") || row(edit, 1).endsWith("blocked: 2"));

        ListView list = (ListView) edit.findViewById(R.id.blacklist);
        int recentRow = row(edit, 0).startsWith(RECENT) ? 0 : 1;
        // The remove button is clicked in a newly built row view, and it acts on the row it was
        // built for.
        list.getAdapter().getView(recentRow, null, list).findViewById(R.id.remove).performClick();
        idle();
        assertEquals(1, rows(edit));
        assertTrue(row(edit, 0).startsWith(LISTED));

        // A newly started screen reads the saved state, so its checkbox is already checked.
        CheckBox again = (CheckBox) start(SMSBlacklist.class).findViewById(R.id.reject_messages);
        assertTrue(again.isChecked());
        again.performClick();
        assertFalse(IkarusSmsBlacklist.isEnabled());
        receiveSms(LISTED, "hello");
        // While the filter is off, an SMS from a listed sender adds no hit.
        assertEquals(2, IkarusSmsBlacklist.getHitCount(LISTED));
    }
}
