/*
 * Lets the user replace the saved password. The old password must match the stored one, and the
 * new one must be 6 to 15 characters and typed the same twice. On success it saves the new
 * password and shows a dialog whose Ok button closes the activity. A checkbox switches the three
 * fields between masked and plain text.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.telnolin.android.theftprotection.IkarusPassword;

public class ChangePassword extends Activity {

	private EditText mOldPassword;
	private EditText mFirstPassword;
	private EditText mSecondPassword;
	private Button mContinueButton;
	private CheckBox mShowPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		
		// Continue runs every check in checkPassword.
		mContinueButton = (Button) findViewById(R.id.btn_continue);
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPassword();			
			}
		}); 
		
		mShowPassword = (CheckBox) findViewById(R.id.show_password);
		mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {
				if (state) {
					// Without an input class the text is shown in plain
					mFirstPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mSecondPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mOldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					// Adding TYPE_CLASS_TEXT back to the password variation masks the input again.
					mOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mFirstPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mSecondPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		// The fields are looked up after the listeners are set; the checkbox listener reads them
		// only when the box changes.
		mOldPassword = (EditText) findViewById(R.id.old_password);
		mFirstPassword = (EditText) findViewById(R.id.password_first);
		mSecondPassword = (EditText) findViewById(R.id.password_second);
	}
	
	/**
	 * Checks run in order and stop at the first failure with a toast: the old password, then the
	 * length, then that both entries match. The length bounds are inclusive: 5 characters fail, 6
	 * and 15 pass, 16 fail.
	 */
	private void checkPassword() {
		if (!IkarusPassword.equalsSavedPassword(this, mOldPassword.getText().toString())) {
			Toast.makeText(this, getString(R.string.wrong_old_password), Toast.LENGTH_SHORT).show();
		} else {
			if (mFirstPassword.getText().length() < 6 || mFirstPassword.getText().length() > 15) {
				Toast.makeText(this, getString(R.string.password_not_match_length), Toast.LENGTH_SHORT).show();
			} else if (!mFirstPassword.getText().toString().equals(mSecondPassword.getText().toString())) {
				Toast.makeText(this, getString(R.string.password_not_match_length), Toast.LENGTH_SHORT).show();
			} else {
				IkarusPassword.savePassword(this, mFirstPassword.getText().toString());
				showConfirmationDialog();
			}
		}
	}
	
	/**
	 * Not cancelable, so the user must press Ok, which closes the dialog and finishes the
	 * activity.
	 */
	private void showConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name)).setMessage("Password successfully changed.").setCancelable(false)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				ChangePassword.this.finish();
			}
		}).create().show();
	}
}
