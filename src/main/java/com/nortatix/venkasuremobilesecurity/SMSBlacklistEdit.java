/*
 * Edits the SDK's SMS blacklist without ever changing the shown list directly. Add and remove go
 * to IkarusSmsBlacklist, which calls back onSmsBlacklistChanged, or onSmsBlocked when a message
 * hits the list. Each callback runs refresh, which reloads the adapter from getItems. The activity
 * registers as listener in onCreate and unregisters in onDestroy, so a closed screen gets no
 * callbacks.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolin.android.smsblacklist.BlacklistItem;
import com.telnolin.android.smsblacklist.IkarusPhoneNumberToContactNameMapping;
import com.telnolin.android.smsblacklist.IkarusReceivedSmsPhoneNumberRetriever;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklistListener;
import com.nortatix.venkasuremobilesecurity.utils.Utils;

import java.util.List;

/**
 * Edits the SMS blacklist: shows each number with its contact name and hit count, adds a typed
 * number or a recent sender, removes a number.
 */
public class SMSBlacklistEdit extends Activity implements IkarusSmsBlacklistListener, View.OnClickListener {
    /**
     * At most this many recent SMS senders are offered in the add-recent dialog.
     */
    private static final int RECENT_SENDERS = 10;

    private EditText mPhoneNumber;
    private ArrayAdapter<BlacklistItem> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_blacklist_edit);
        mPhoneNumber = (EditText) findViewById(R.id.phone_number);
        findViewById(R.id.add_number).setOnClickListener(this);
        findViewById(R.id.add_recent).setOnClickListener(this);
        // Rows are inflated from blacklist_item by the base adapter, then getView overwrites the
        // default text in R.id.entry.
        mAdapter = new ArrayAdapter<BlacklistItem>(this, R.layout.blacklist_item, R.id.entry) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final BlacklistItem item = getItem(position);
                // The contact name is looked up each time a row is bound. With no match the row
                // shows only the number. With a match it shows "name (number)". Either form is put
                // into blacklist_entry together with the hit count.
                String name = IkarusPhoneNumberToContactNameMapping.getContactName(SMSBlacklistEdit.this, item.getPhoneNumber());
                ((TextView) row.findViewById(R.id.entry)).setText(getString(R.string.blacklist_entry,
                        name == null ? item.getPhoneNumber() : name + " (" + item.getPhoneNumber() + ")", item.getHitCount()));
                // The remove listener is set again on every bind. A recycled row would otherwise
                // still remove the item it showed before.
                row.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IkarusSmsBlacklist.removePhoneNumber(item.getPhoneNumber());
                    }
                });
                return row;
            }
        };
        ((ListView) findViewById(R.id.blacklist)).setAdapter(mAdapter);
        IkarusSmsBlacklist.registerListener(this);
        // Fills the list once at start; every later fill comes from the SDK callbacks.
        refresh();
    }

    @Override
    protected void onDestroy() {
        IkarusSmsBlacklist.unregisterListener(this);
        super.onDestroy();
    }

    private void refresh() {
        // Clearing first and then adding all items makes the adapter mirror the SDK list exactly,
        // with no duplicates left from the last fill.
        mAdapter.clear();
        mAdapter.addAll(IkarusSmsBlacklist.getItems());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_number:
                // The input is trimmed, so a number of only spaces counts as empty and shows a
                // dialog instead.
                String number = mPhoneNumber.getText().toString().trim();
                if (number.length() == 0) {
                    Utils.showNeutralDialog(this, getString(R.string.enter_number));
                } else {
                    IkarusSmsBlacklist.addPhoneNumber(number);
                    // The field is cleared only once a number has been handed to the blacklist.
                    mPhoneNumber.setText("");
                }
                break;
            case R.id.add_recent:
                // Final, because the dialog's click reads this list later. The which index matches
                // the list order, since the items array was built from the same list.
                final List<String> senders = IkarusReceivedSmsPhoneNumberRetriever.getRecentPhoneNumbers(this, RECENT_SENDERS);
                if (senders.isEmpty()) {
                    Utils.showNeutralDialog(this, getString(R.string.no_recent_senders));
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.add_recent)
                            .setItems(senders.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    IkarusSmsBlacklist.addPhoneNumber(senders.get(which));
                                }
                            })
                            .create().show();
                }
                break;
        }
    }

    @Override
    public void onSmsBlocked(String phoneNumber) {
        // A blocked message raises a hit count, so the rows are reloaded to show it.
        refresh();
    }

    @Override
    public void onSmsBlacklistChanged() {
        refresh();
    }
}
