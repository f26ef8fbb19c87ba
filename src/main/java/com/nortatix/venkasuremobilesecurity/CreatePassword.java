/*
 * Sets the first password. It shows a warning dialog on create. On continue it saves the entry
 * once it is 6 to 15 characters and matches its repeat, then closes the activity. A checkbox
 * switches both fields between masked and plain text.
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

public class CreatePassword extends Activity {

	private EditText mFirstPassword;
	private EditText mSecondPassword;
	private Button mContinueButton;
	private CheckBox mShowPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_password);
		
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
				} else {
					// Restoring the text class masks the input again.
					mFirstPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mSecondPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		mFirstPassword = (EditText) findViewById(R.id.password_first);
		mSecondPassword = (EditText) findViewById(R.id.password_second);
		
		// Shown on every create, including when the activity is recreated.
		showWarningDialog();
	}
	
	/**
	 * Shows a toast for a length outside 6 to 15 (5 fails, 6 and 15 pass) or for two different
	 * entries. Otherwise it saves the password and finishes at once, with no confirmation.
	 */
	private void checkPassword() {
		if (mFirstPassword.getText().length() < 6 || mFirstPassword.getText().length() > 15) {
			Toast.makeText(this, getString(R.string.password_not_match_length), Toast.LENGTH_SHORT).show();
		} else if (!mFirstPassword.getText().toString().equals(mSecondPassword.getText().toString())) {
			Toast.makeText(this, getString(R.string.password_not_match_length), Toast.LENGTH_SHORT).show();
		} else {
			IkarusPassword.savePassword(this, mFirstPassword.getText().toString());
			finish();
		}
	}
	
	/**
	 * Ok only closes the dialog; the activity stays open.
	 */
	private void showWarningDialog() {
		new AlertDialog.Builder(this)
		.setTitle("Warning")
		.setMessage("Please be sure that you can remember the password as password loss can lead to irreversible consequences.")
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create().show();
	}

}
