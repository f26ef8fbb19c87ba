/*
 * Turns epoch-millisecond timestamps into display strings using the device's default time zone and
 * locale. One method labels a scan or update action with its time, one gives a short numeric date
 * for a footer, and one returns the current time.
 */
package com.nortatix.venkasuremobilesecurity.utils;

import android.content.Context;

import com.nortatix.venkasuremobilesecurity.R;
import com.nortatix.venkasuremobilesecurity.core.MSecureScanListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils {
	public static String getFormattedDateFromMillis(Context context, MSecureScanListener.Actions action, long time){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy 'at' HH:mm");
		// Stays empty for any action other than the three listed, so the template then gets an
		// empty action label.
		String actionString = "";
		switch (action) {
		case DB_UPDATE:
			actionString = context.getString(R.string.action_update);
			break;
		case FULL_SCAN:
			actionString = context.getString(R.string.action_full_scan);
			break;
		case APPS_SCAN:
			actionString = context.getString(R.string.action_app_scan);
			break;

		default:
			break;
		}
		
		// The action_template resource must hold two %s slots, filled with the action first and
		// then the date, which has the form month abbreviation, day, year, "at", 24-hour time.
		return String.format(context.getString(R.string.action_template),
				actionString, sdf.format(calendar.getTime()));
	}
	
	public static String getFormattedDateForFooter(long time){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		
		return sdf.format(calendar.getTime());
		
	}
	
	/**
	 * A new Calendar starts at the current instant, so this equals the current system time in
	 * epoch milliseconds.
	 */
	public static long getCurrentDateMillis(){
		Calendar calendar = Calendar.getInstance();
		return calendar.getTimeInMillis();
	}
}
