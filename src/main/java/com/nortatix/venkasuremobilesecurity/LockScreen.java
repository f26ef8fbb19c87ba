/*
 * Asks for the saved password before opening the app. When the stored lock flag is off, it starts
 * the main activity in a fresh task and finishes. A correct password opens the antivirus screen
 * when launched with a notification extra, otherwise the main activity. Both paths clear the task,
 * so back does not return here. The activity also records whether back was pressed here, creates
 * the shortcut icon and, after the first launch, shows the persistent notification.
 */
package com.nortatix.venkasuremobilesecurity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telnolin.android.theftprotection.IkarusPassword;
import com.nortatix.venkasuremobilesecurity.core.MSNotificationManager;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;
import com.nortatix.venkasuremobilesecurity.utils.Utils;

@SuppressLint("NewApi")
public class LockScreen extends Activity implements View.OnClickListener {
	
	private EditText mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared on each create; onBackPressed sets it.
		Prefs.setBackPressedOnLockScreen(this, false);
		if (!Prefs.isLocked(this)) {
			Intent intent = new Intent(this, MSecureActivity.class);
			// NEW_TASK together with CLEAR_TASK removes this activity and any others from the
			// task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_screen_app);
		findViewById(R.id.unlock).setOnClickListener(this);
		mPassword = (EditText) findViewById(R.id.password);
		Utils.createShortcutIcon(this);
		if (!Prefs.isFirstLaunch(this)) {
			MSNotificationManager.showPersistentNotification(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.unlock) {
			// A wrong password only shows a dialog; the field keeps its text for another try.
			if (!IkarusPassword.equalsSavedPassword(this, mPassword.getText().toString())) {
				Utils.showNeutralDialog(this, "Entered password is wrong. Please fill password once again");
			} else {
				// Only the presence of the notification extra matters, not its value.
				if (getIntent().hasExtra("notification")) {
					Intent intent = new Intent(this, AntivirusActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(this, MSecureActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}	
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Recorded before the default back handling finishes the activity.
		Prefs.setBackPressedOnLockScreen(this, true);
		super.onBackPressed();
	}
}
