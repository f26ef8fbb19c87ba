/*
 * Static helpers for a device-security app: they build a license registration query string, derive
 * a device identifier, show simple dialogs, add a lock-screen home shortcut once, check Wi-Fi and
 * location providers, read the stored remote-control sender, and build a full-screen toast. The
 * license check reads dates from Prefs on a worker thread and posts any warning back to a Handler
 * created on the calling thread. That worker then writes the license back as type 0, so a license
 * only expires once. The shortcut flag lives in the "msecure_preferences" file, which
 * TheftProtectionItem also uses.
 */
package com.nortatix.venkasuremobilesecurity.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControlLockScreenFrontend;
import com.nortatix.venkasuremobilesecurity.LockScreen;
import com.nortatix.venkasuremobilesecurity.R;

import java.util.Calendar;
import java.util.UUID;

public abstract class Utils {

    /**
     * Builds the request by appending key prefixes and values, in a fixed order, to the base
     * address. The hardware, MAC, OS and product fields are constants; all other fields come from
     * the arguments. Values go in exactly as given, so a null argument becomes the text "null".
     * The context parameter is not read.
     */
    public static String buildRequest(String paramUsername,
                                      String paramPassword,
                                      String deviceID,
                                      String fname,String lname, String company,	String phone, String email, String note, String country,
                                      String offers,
                                      Context context) {


        String FIRST_PART = "http://license.example/cl.php?";

        // The first key has no leading '&' because it follows the '?' that ends the base address.
        String USER_NAME = "u=";
        String PASSWORD = "&p=";
        String HARDWARE_ID = "&h=";
        String MAC = "&m=";
        String OS = "&o=";
        String PRODUCT_ID = "&pt=";
        String DEVICE_ID = "&dd=";
        String FNAME = "&cf=";
        String LNAME = "&cl=";
        String COMPANY = "&cc=";
        String PHONE = "&cp=";
        String EMAIL = "&ce=";
        String NOTE = "&cn=";
        String COUNTRY = "&cr=";
        String OFFERS = "&co=";

        // The format string has 31 placeholders: one for the base and two for each of the 15
        // key/value pairs. Adding a field means adding both a placeholder pair and a prefix/value
        // pair, or String.format misaligns or throws.
        String BEST_REQUEST = String.format("%s%s%s%s%s%s%s%s%s%s"
                        + "%s%s%s%s%s%s%s%s%s%s"
                        + "%s%s%s%s%s%s%s%s%s%s"
                        + "%s",
                FIRST_PART,
                USER_NAME, paramUsername,
                PASSWORD, paramPassword,
                HARDWARE_ID, "comp_name",
                MAC, "00:00:5e:00:53:01",
                OS, "ANDROID",
                PRODUCT_ID, "37",
                DEVICE_ID, deviceID,
                FNAME, fname, LNAME, lname, COMPANY, company, PHONE, phone,
                EMAIL, email,
                NOTE, note,
                COUNTRY, country,
                OFFERS, offers

        );


        return BEST_REQUEST;
    }

    //**** show modal dialog
    public static void showNeutralDialog(final Context context, String message) {
        // Shows a message with a single OK button that only dismisses it. The context must be able
        // to host a dialog, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    //**** show modal dialog


    //*** generate unique device id - start
    public static String getUDID(Context context) {
        // Derives a stable identifier from three device values, so repeated calls on the same
        // device return the same string.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prefixing with "" turns a null result into the text "null", so hashCode below never sees
        // null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The high 64 bits are the Android ID hash. The low 64 bits put the device ID hash in the
        // upper half and OR the SIM serial hash into them.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return deviceUuid.toString();
    }
    //*** generate unique device id - end

    //**** remote control locking screen
    public static IkarusRemoteControlLockScreenFrontend.Parameters getLockScreenParameters()
    {
        // Maps the views of the lock_screen layout to the fields the remote-control lock frontend
        // reads. These ids must exist in that layout.
        IkarusRemoteControlLockScreenFrontend.Parameters parameters =
                new IkarusRemoteControlLockScreenFrontend.Parameters();

        parameters.layoutId = R.layout.lock_screen;
        parameters.passwordButtonId = R.id.enter_password;
        parameters.emergencyCallButtonId = R.id.emergency_call;
        parameters.passwordTextBoxId = R.id.password_edit_text;

        return parameters;
    }
    //**** remote control locking screen


    //**** create shortcut icon for the lock screen
    public static void createShortcutIcon(Context context) {
        // Sends the install-shortcut broadcast at most once. A preference flag records that it was
        // sent, whether or not the launcher honoured it. Clearing app data resets the flag.
        final String PREF_KEY = "PREF_KEY_SHORTCUT_ADDED";
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE);
        boolean shortCutWasAlreadyAdded =
                sharedPreferences.getBoolean(PREF_KEY, false);

        if (!shortCutWasAlreadyAdded) {
            Intent shortcutIntent = new Intent(context,
                    LockScreen.class);
            // NEW_TASK is needed because the shortcut launches from the home screen. CLEAR_TOP
            // reuses an existing LockScreen instance instead of stacking a new one.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent addIntent = new Intent();
            addIntent
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    context.getText(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context,
                            R.drawable.ic_launcher));
            addIntent
                    .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(addIntent);

            final SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(PREF_KEY, true);
            // apply writes the flag asynchronously. Two calls in quick succession read the same
            // in-memory preferences, so the second call still sees the flag.
            editor.apply();
        }
    }
    //**** create shortcut icon for the lock screen

    //**** check is wifi available
    public static boolean isWifiAvailable(Context context) {
        // Returns whether the Wi-Fi network is connected, not just whether Wi-Fi is switched on.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }
    //**** check is wifi available

    //**** get sender from ikarus
    public static String getSender(Context context) {
        // Reads the sender from the Storage singleton under the remote-control key. It returns ""
        // when nothing is stored.
        Storage storage = Storage.getInstance();
        return storage.getString(context, new StorageKey(
                "com.telnolin.android.theftprotection.remotecontrol.remoteControlSender",
                String.class,
                ""));
    }
    //**** get sender from ikarus

    /*
    **check Trial and Full version
    * if its trial version that older then 30 days
    * it warns users about this
    * and marks the trial as expired
    * if full then expired in 365 days
    * */
    public static void checkLicense(final Context context) {
        // The Handler binds to the calling thread's Looper, so this method must run on a thread
        // that has one, normally the main thread. Dialogs are posted through it because the check
        // itself runs on a background thread.
        final Handler handler = new Handler();

        LicenseManager licenseManager = new LicenseManager();
        licenseManager.quietStart(context);

        Runnable checkLicense = new Runnable() {
            @Override
            public void run() {
                long diff;
                // Type 0 means there is nothing to check. Type 1 is a trial license and type 3 is
                // a full license. A stored date of -1 means no registration date.
                int currentLicense = Prefs.getLicenseType(context);
                if (currentLicense != 0) {
                    long currentDate = Calendar.getInstance().getTimeInMillis();
                    long licenseDate = Prefs.getLicenseDate(context);

                    if (licenseDate != -1) {
                        // trial licence
                        if (currentLicense == 1) {
                            // Integer division by the number of milliseconds in a day gives whole
                            // elapsed days. For example, 31.5 days gives 31, which is over 30 and
                            // expires the trial, while 30.9 days gives 30 and does not.
                            diff = (currentDate - licenseDate) / 86400000L;
                            if (diff > 30) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNeutralDialog(context, context.getString(R.string.trial_licence_expired));
                                        Prefs.setIsTrialExpired(context, true);
                                        // Re-registering with type 0 makes every later check skip,
                                        // so the warning appears only once.
                                        Prefs.registerLicense(context, Calendar.getInstance().getTimeInMillis(), 0);
                                    }
                                });
                            }
                        }
                        // full version licence
                        if (currentLicense == 3) {
                            diff = (currentDate - licenseDate) / 86400000L;

                            // The same whole-day count applies here. A full license expires when
                            // more than 365 days have passed, but the trial-expired flag is not
                            // set.
                            if (diff > 365) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNeutralDialog(context, context.getString(R.string.full_licence_expired));
                                        Prefs.registerLicense(context, Calendar.getInstance().getTimeInMillis(), 0);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        new Thread(checkLicense).start();
    }

    //**** chek is gps available
    public static boolean checkGPS(Context context) {
        // Despite its name, this returns true when any enabled provider matches the coarse,
        // low-requirement criteria, which may not be the GPS provider.
        boolean gpsEnable = false;
        String provider;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria locationCritera = new Criteria();
        locationCritera.setAccuracy(Criteria.ACCURACY_COARSE);
        locationCritera.setAltitudeRequired(false);
        locationCritera.setBearingRequired(false);
        locationCritera.setCostAllowed(true);
        locationCritera.setPowerRequirement(Criteria.NO_REQUIREMENT);
        // With enabledOnly set to true, a null result means no matching provider is enabled, so
        // the method returns false.
        provider = locationManager.getBestProvider(locationCritera, true);

        if (provider != null) {

            boolean gps_enabled = locationManager.isProviderEnabled(provider);

            if (gps_enabled) {
                gpsEnable = true;
            }
        }
        return gpsEnable;
    }
    //**** chek is gps available

    //*** enable gps intent
    public static void showGPSSettings(final Context context) {
        // The OK button opens the system location settings and then dismisses the dialog. The
        // title is a fixed string; the message comes from resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getText(R.string.enable_gps_dialog))
                .setTitle("Enable GPS")
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    //**** enable gps intent


    //**** create full screen toast
    public static Toast createFullScreenToast(Context context) {
        // The caller must call show() on the returned toast.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root means the layout's own root layout parameters are ignored. The toast sizes
        // the view instead.
        View layout = inflater.inflate(R.layout.lock_toast, null);

        Toast mToast = new Toast(context);
        // FILL gravity with zero offsets stretches the toast view across the whole window.
        mToast.setGravity(Gravity.FILL,
                0, 0);
        mToast.setView(layout);
        mToast.setDuration(Toast.LENGTH_LONG);

        return mToast;
    }
    //**** create full screen toast
}
