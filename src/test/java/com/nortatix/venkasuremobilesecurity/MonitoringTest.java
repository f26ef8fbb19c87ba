/*
 * Checks app and file monitoring, and the web filter checkbox, through the screens a user would
 * tap. Notifications are the observable result: infectionNotifications gathers those whose title
 * begins with the infection prefix. install makes a package whose APK holds the demo marker and
 * announces it with PACKAGE_ADDED. Monitoring needs a database on disk before it can be switched
 * on, so the test writes one only after checking the refusal.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.WebFilteringMode;
import com.nortatix.venkasuremobilesecurity.utils.Constants;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 6, monitoring of installed apps and written files, and job 7, the web filter box.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest extends AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Prefs.setSetupState(app, false);
    }

    private List<String> infectionNotifications() {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title or text into the word null instead of failing.
            String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Other notifications the app posts are ignored.
            if (title.startsWith("Infection found")) {
                titles.add(title + " " + text);
            }
        }
        return titles;
    }

    private void install(String packageName) throws Exception {
        File apk = folder.newFile(packageName + ".apk");
        // The marker matches the signature that writeDatabase stores.
        write(apk, "PK demo-trojan-marker");
        installPackage(packageName, apk);
        // installPackage sends no broadcast, so the test sends PACKAGE_ADDED itself.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    @Test
    public void monitoringScansInstalledAppsAndWrittenFilesWhileOn() throws Exception {
        Activity menu = start(MSecureActivity.class);
        menu.findViewById(R.id.mainMenuObservation).findViewById(R.id.label).performClick();
        Activity screen = follow(menu, Monitoring.class);
        CheckBox apps = (CheckBox) screen.findViewById(R.id.apps_monitoring);
        CheckBox files = (CheckBox) screen.findViewById(R.id.files_monitoring);

        // Without a database the click is refused: a dialog appears, the box stays unchecked and
        // monitoring stays off.
        apps.performClick();
        assertEquals("Download a database first!", dialogMessage());
        assertFalse(apps.isChecked());
        assertFalse(IkarusMalwareDetection.isAppMonitoringEnabled());

        writeDatabase();
        // External storage and its Downloads folder are created before file monitoring is switched
        // on.
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        apps.performClick();
        files.performClick();
        assertTrue(IkarusMalwareDetection.isAppMonitoringEnabled());
        assertTrue(IkarusMalwareDetection.isExternalStorageMonitoringEnabled());

        // The antivirus screen, opened and left, stays the scan listener's notifier.
        menu.findViewById(R.id.mainMenuScanNow).performClick();
        follow(menu, AntivirusActivity.class).onBackPressed();
        install("com.example.infected");
        // Scanning runs on other threads, so the test polls for the notification.
        waitFor(() -> infectionNotifications().size() == 1);
        assertTrue(infectionNotifications().get(0).startsWith("Infection found: Demo.Trojan "));
        assertTrue(infectionNotifications().get(0).endsWith("com.example.infected.apk"));

        File written = new File(storage, "written.bin");
        write(written, "demo-trojan-marker");
        // A file written to storage is caught too, and its notification ends with the file's path.
        waitFor(() -> infectionNotifications().stream().anyMatch(n -> n.endsWith(written.getPath())));

        apps.performClick();
        files.performClick();
        int before = infectionNotifications().size();
        install("com.example.later");
        write(new File(storage, "later.bin"), "demo-trojan-marker");
        // Nothing should appear, and an absence cannot be awaited, so the looper runs for a fixed
        // 1.5 seconds before the count is taken.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(before, infectionNotifications().size());

        // The flags persist and the screen shows them again.
        Activity again = start(Monitoring.class);
        assertFalse(((CheckBox) again.findViewById(R.id.apps_monitoring)).isChecked());
    }

    @Test
    public void webFilterBoxSetsTheMode() {
        Prefs.registerLicense(app, System.currentTimeMillis(), Constants.LICENSE_YEAR);
        Activity menu = start(MSecureActivity.class);
        // Here the click goes to the item's icon, and a fresh yearly licence keeps the item
        // unlocked.
        menu.findViewById(R.id.mainMenuWebFilter).findViewById(R.id.icon).performClick();
        Activity screen = follow(menu, URLFilter.class);
        screen.findViewById(R.id.web_filter).performClick();
        assertEquals(WebFilteringMode.MANUAL_BLOCKING, IkarusMalwareDetection.getWebFilteringMode());

        // A new screen reads the stored mode back into the box.
        CheckBox box = (CheckBox) start(URLFilter.class).findViewById(R.id.web_filter);
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals(WebFilteringMode.DISABLED, IkarusMalwareDetection.getWebFilteringMode());
    }
}
