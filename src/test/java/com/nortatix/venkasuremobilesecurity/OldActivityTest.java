/*
 * Runs the older screen end to end against a local update server. Switching protection on is
 * refused until a database exists. An update fetches one from the served folder, and a scan then
 * finishes. Enabling protection turns on app monitoring, storage monitoring and manual web
 * blocking together.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.CheckBox;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.WebFilteringMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Job 12: the older single screen updates, scans and switches the protection.
 */
@RunWith(RobolectricTestRunner.class)
public class OldActivityTest extends AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updateScanAndProtection() throws Exception {
        File data = folder.newFolder();
        // The served folder holds one database file with the same demo entry as writeDatabase.
        write(new File(data, "androidvdbudb000000001.vdb"), "VDB 1 2026-12-01\nDemo.Trojan\t" + TROJAN + "\n");
        startUpdateServer(data);
        // An infected file on storage gives the scan something to find.
        write(new File(Environment.getExternalStorageDirectory(), "infected.bin"), "demo-trojan-marker");
        MSecureOldActivity screen = start(MSecureOldActivity.class);

        screen.findViewById(R.id.checkBoxSystemProtection).performClick();
        assertEquals("Download a database first!", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.updateButton).performClick();
        waitFor(() -> text(screen, R.id.outputUpdate).equals("Update completed: DATABASE_UPDATED"));
        // The update button is enabled again once the update completes.
        assertTrue(screen.findViewById(R.id.updateButton).isEnabled());

        screen.findViewById(R.id.scanButton).performClick();
        waitFor(() -> text(screen, R.id.outputScan).equals("Scan completed"));

        screen.findViewById(R.id.checkBoxSystemProtection).performClick();
        screen.findViewById(R.id.checkBoxSystemProtection).performClick();
        assertEquals("Protection enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(IkarusMalwareDetection.isAppMonitoringEnabled());
        assertTrue(IkarusMalwareDetection.isExternalStorageMonitoringEnabled());
        assertEquals(WebFilteringMode.MANUAL_BLOCKING, IkarusMalwareDetection.getWebFilteringMode());
        // The web filter screen reads the same mode, so its box shows as checked.
        assertTrue(((CheckBox) start(URLFilter.class).findViewById(R.id.web_filter)).isChecked());
    }
}
