/*
 * Shows the stored license end date, the app's version name from the package manager, and a
 * license label chosen by license type.
 */
package com.nortatix.venkasuremobilesecurity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortatix.venkasuremobilesecurity.utils.Prefs;

public class Info extends Activity {

	private TextView validUntil;
	private String versionString;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		validUntil = (TextView) findViewById(R.id.valid_until);
		validUntil.setText(Prefs.getLicenseEndString(Info.this));
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
			// On NameNotFoundException versionString stays null, and that null is what the version
			// view receives.
			versionString = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView licenseText = (TextView) findViewById(R.id.license_text);
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(versionString);
		
		// Runs after validUntil is assigned, because a free license hides it.
		licenseText.setText(getLicenseText());
	}

	private String getLicenseText() {
		String text;
		// Type 1 gives the trial label and 3 the full label. Any other value is treated as free,
		// and the end date is made invisible but keeps its space.
		int licenseType = Prefs.getLicenseType(this);
		if (licenseType == 1) {
			text = "Trial license expires on";
		} else if (licenseType == 3) {
			text = "Full license expires on";
		} else {
			validUntil.setVisibility(View.INVISIBLE);
			text = "Free license";
		}
		return text;
	}
}
