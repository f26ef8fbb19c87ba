/*
 * Screen for the SMS blacklist. The reject-messages checkbox is saved in "msecure_preferences"
 * under "reject_messages" and forwarded to IkarusSmsBlacklist.enable, and the edit-blacklist
 * button opens SMSBlacklistEdit. All buttons and both checkboxes get this activity as listener,
 * but the handlers act only on the reject box and the edit-blacklist button. setVisibility shows
 * or hides the answer-related views as one group.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;

public class SMSBlacklist extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private CheckBox mRejectMessages, mAutomaticAnswer;
    private TextView mBlacklistAnswer;
    private Button mEditBlacklist, mEditAnswer, mSaveAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_blacklist);

        mRejectMessages = (CheckBox) findViewById(R.id.reject_messages);
        mAutomaticAnswer = (CheckBox) findViewById(R.id.send_answer);
        mEditBlacklist = (Button) findViewById(R.id.edit_blacklist);
        mEditAnswer = (Button) findViewById(R.id.edit_answer);
        mSaveAnswer = (Button) findViewById(R.id.save_answer);
        mBlacklistAnswer = (TextView) findViewById(R.id.blacklist_answer);

        mRejectMessages.setOnCheckedChangeListener(this);
        mAutomaticAnswer.setOnCheckedChangeListener(this);
        mEditBlacklist.setOnClickListener(this);
        mEditAnswer.setOnClickListener(this);
        mSaveAnswer.setOnClickListener(this);

        // The key is the name of R.id.reject_messages, which stays the same across builds. It must
        // match the key written in onCheckedChanged, or the saved state is not found.
        SharedPreferences prefs = getSharedPreferences("msecure_preferences", MODE_PRIVATE);
        // Restoring after the listener is attached means a saved true fires onCheckedChanged,
        // which rewrites the preference and calls IkarusSmsBlacklist.enable(true) on every
        // creation; a saved false matches the unchecked default and fires nothing.
        mRejectMessages.setChecked(prefs.getBoolean("reject_messages", false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // The preference is written before the library is switched; apply() updates the
            // in-memory value at once and writes to disk in the background.
            case R.id.reject_messages:
                SharedPreferences prefs = getSharedPreferences("msecure_preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("reject_messages", isChecked);
                editor.apply();

                IkarusSmsBlacklist.enable(isChecked);
                break;
        }
    }

    /**
     * Switches the answer text, the edit-answer button, the auto-answer box and both dividers
     * together; GONE rather than INVISIBLE means the hidden views take no layout space.
     */
    private void setVisibility(boolean isVisible) {
        int visibility = (isVisible) ? View.VISIBLE : View.GONE;
        mBlacklistAnswer.setVisibility(visibility);
        mEditAnswer.setVisibility(visibility);
        mAutomaticAnswer.setVisibility(visibility);
        findViewById(R.id.divider1).setVisibility(visibility);
        findViewById(R.id.divider2).setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the blacklist editor; clicks on any other registered button fall through and
            // do nothing.
            case R.id.edit_blacklist:
                startActivity(new Intent(this, SMSBlacklistEdit.class));
                break;
        }
    }
}
