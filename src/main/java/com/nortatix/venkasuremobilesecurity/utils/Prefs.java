/*
 * Static getters and setters over the single msecure_preferences SharedPreferences file. Each call
 * fetches the file from the Context and writes with apply(), so writes return before they reach
 * disk, while later reads in the process already see the new value. Keys are either Constants
 * names or literal strings, and each getter supplies its own default when a key is missing.
 * License state is kept as a start time plus a type code, from which getLicenseEndString derives
 * the expiry shown to the user.
 */
package com.nortatix.venkasuremobilesecurity.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class Prefs {

	public static void setLocked(Context context, boolean isLocked){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		// The literal key lock_app is used by both this setter and isLocked; both must change
		// together if it is renamed.
		editor.putBoolean("lock_app", isLocked);
		editor.apply();
	}
	
	public static boolean isLocked(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return mPrefs.getBoolean("lock_app", false);
	}
	
	public static void setBackPressedOnLockScreen(Context context, boolean back){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		// Stored under the literal key lock_app_info, which isBackPressedOnLockScreen also reads.
		editor.putBoolean("lock_app_info", back);
		editor.apply();
	}
	
	public static boolean isBackPressedOnLockScreen(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return mPrefs.getBoolean("lock_app_info", false);
	}
	
	public static boolean isTrialExpired(Context context){
		// Mode 0 is the value of Context.MODE_PRIVATE, so this opens the same file as the other
		// methods.
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				0);
		return mPrefs.getBoolean("expired", false);
	}
	
	public static void setIsTrialExpired(Context context, boolean expired){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				0);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("expired", expired);
		editor.apply();
	}
	
	public static void setTrustedNumber(Context context, String number){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(Constants.PREF_TRUSTED_NUMBER, number);
		editor.apply();
		// Shows a Toast, which needs a thread with a Looper, normally the UI thread.
		Toast.makeText(context, "Trusted number successfully set", Toast.LENGTH_SHORT).show();
	}
	
	public static String getTrustedNumber(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Returns null when no number has been saved.
		return mPrefs.getString(Constants.PREF_TRUSTED_NUMBER, null);
	}
	
	public static void registerLicense(Context context, long date, int type){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				0);
		SharedPreferences.Editor editor = mPrefs.edit();
		// Date and type go into one editor, so both become visible together; LicenseManager passes
		// the purchase time in epoch milliseconds.
		editor.putLong(Constants.LICENSE_DATE, date);
		editor.putInt(Constants.LICENSE_PREF, type);
		editor.apply();
	}
	
	public static long getLicenseDate(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				0);
		// -1 marks that no license date is stored; getLicenseEndString checks for it.
		return mPrefs.getLong(Constants.LICENSE_DATE, -1);
	}
	
	public static int getLicenseType(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				0);
		return mPrefs.getInt(Constants.LICENSE_PREF, Constants.LICENSE_FREE);
	}
	
	public static boolean isFirstLaunch(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				0);
		// Defaults to true, so a fresh install counts as a first launch until
		// setSetupState(context, false) is called.
		return mPrefs.getBoolean(Constants.FIRST_LAUNCH, true);
	}
	
	public static void setLicenseType(Context context, int type){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				0);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(Constants.LICENSE_PREF, type);
		editor.apply();
	}
	
	public static String getLicenseEndString(Context context){
		// Stays "-" when there is no date, when the type is free, and also for LICENSE_FULL or any
		// other code, because only trial and yearly types have a branch below.
		String licenseEndDate = "-";
		int licenseType = getLicenseType(context);
		if (getLicenseDate(context) != -1 && licenseType != Constants.LICENSE_FREE){
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(getLicenseDate(context));
			if (licenseType == Constants.LICENSE_TRIAL){
				// A trial stored on day D ends on day D plus 30, for example 30 days after the
				// stored start even across month ends; a yearly license ends on the same calendar
				// day a year later, and Calendar moves 29 February to 28 February.
				calendar.add(Calendar.DAY_OF_MONTH, 30);
				licenseEndDate = sdf.format(calendar.getTime());
			}else if (licenseType == Constants.LICENSE_YEAR){
				calendar.add(Calendar.YEAR, 1);
				licenseEndDate = sdf.format(calendar.getTime());
			}
		}
		return licenseEndDate;
	}
	
	public static void setSetupState(Context context, boolean isFirst){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				0);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Constants.FIRST_LAUNCH, isFirst);
		editor.apply();
	}
	
	/**
	 * False until the flag is stored as true, for example through putBoolean with
	 * Constants.TRUSTED_NUMBER_DIALOG.
	 */
	public static boolean showedTrustedDialog(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(Constants.TRUSTED_NUMBER_DIALOG, false);
	}
	
	
	public static boolean startWithAlarm(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(Constants.PREF_START_WITH_ALARM, false);
	}
	
	public static void setAlarmState(Context context, boolean state){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Constants.PREF_START_WITH_ALARM, state);
		editor.apply();
	}
	
	/**
	 * Generic accessors write into the same file as the typed ones, so a key passed here must not
	 * reuse a typed key with a different value type.
	 */
	public static void putBoolean(Context context, String key, boolean value){
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	
	public static boolean getBoolean(Context context, String key, boolean def){
		SharedPreferences mPrefs = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(key, def);
	}
	
	public static boolean isCommandActive(int id, Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(Constants.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Uses the resource entry name of id as the key, so an id declared as @+id/foo reads key
		// foo; an unknown id makes getResourceEntryName throw Resources.NotFoundException.
		return mPrefs.getBoolean(context.getResources().getResourceEntryName(id), false);
	}
}
