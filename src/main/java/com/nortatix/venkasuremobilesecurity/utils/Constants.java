/*
 * Holds the shared preference file name, the preference keys, the license type codes and a day
 * length. Prefs, LicenseManager and other classes use these values so that they all read and write
 * the same SharedPreferences entries.
 */
package com.nortatix.venkasuremobilesecurity.utils;

public final class Constants {
    public final static String PREFERENCE_NAME = "msecure_preferences";

    public final static String PREF_KEY_SHORTCUT_ADDED = "PREF_KEY_SHORTCUT_ADDED";

    public final static String PREF_START_WITH_ALARM = "ALARM";
    public final static String PREFS_UNINSTALL_BLOCK = "uninstall_block";
    public final static String PREF_TRUSTED_NUMBER = "trusted_number";

    public final static String PREFS_PHONE_LOCKED = "phone_locked";

    public final static String SCAN_NOW = "SCAN_NOW";
    public final static String SCAN_NOTIFICATION = "notification";

    public final static String TRUSTED_NUMBER_DIALOG = "trustedDialog";

    public final static String LICENSE_DATE = "license_date";
    public final static String LICENSE_PREF = "license_type";
    public final static String FIRST_LAUNCH = "first_launch";

    /**
     * Format template with eleven %s slots, which String.format fills in order (u, p, dd, cf, cl,
     * cc, cp, ce, cn, cr, co), so callers must pass exactly eleven arguments.
     */
    public static final String LICENSE_REQUEST = "http://license.example/cl.php?u=%s&p=%s&h=comp_name&m=48:5b:39:c6:81:1b&o=ANDROID&pt=37&dd=%s&cf=%s&cl=%s&cc=%s&cp=%s&ce=%s&cn=%s&cr=%s&co=%s";

    /**
     * License type codes stored under LICENSE_PREF; Prefs.getLicenseType returns LICENSE_FREE when
     * nothing is stored.
     */
    public static final int LICENSE_FREE = 0;
    public static final int LICENSE_TRIAL = 1;
    public static final int LICENSE_FULL = 2;
    public final static int LICENSE_YEAR = 3;

    /**
     * Milliseconds in 24 hours (24 × 60 × 60 × 1000); LicenseManager divides elapsed milliseconds
     * by this to get whole days.
     */
    public final static long ONE_DAY = 86400000L;

    public static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
