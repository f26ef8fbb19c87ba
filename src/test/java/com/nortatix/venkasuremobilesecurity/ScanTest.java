/*
 * Runs the antivirus scans end to end under Robolectric. Before the test, makeFiles writes three
 * files to external storage and installs two packages built from temporary APKs, and the marker
 * string makes three of these five items infected. The single test runs in a fixed order: first a
 * click with no database, then a full scan, then an apps-only scan, then a full scan that is
 * cancelled while it blocks on reading its database. After each scan it reads the scan listener
 * singleton, whose infection count holds only the latest scan: 3, then 1, then 0.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.nortatix.venkasuremobilesecurity.core.MSecureScanListener;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Job 4: full and apps-only scans from the antivirus screen over files and packages the test made.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTestCase {
    /**
     * JUnit deletes the folder after the test, so the APK files live only for this run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The same instance that the scans report to, so its counters and flags can be read after a
     * scan has finished.
     */
    private final MSecureScanListener listener = MSecureScanListener.getInstance();

    @Before
    public void makeFiles() throws Exception {
        Prefs.setSetupState(app, false);
        // These files are under external storage, which the full scan covers and the apps scan
        // does not, as the two sets of counts show.
        File storage = Environment.getExternalStorageDirectory();
        write(new File(storage, "docs/clean.txt"), "nothing to see");
        // This file and large.bin both hold the 18-character marker. In large.bin it starts at
        // offset 65531, so 5 characters fall before the 65536 boundary and 13 after it, and the
        // full scan still counts it.
        write(new File(storage, "docs/infected.bin"), "xx demo-trojan-marker xx");
        // Files are read 64 KiB at a time: this signature lies across the first boundary.
        write(new File(storage, "docs/large.bin"), "x".repeat(64 * 1024 - 5)
                + "demo-trojan-marker" + "x".repeat(100));
        File cleanApk = folder.newFile("clean.apk");
        write(cleanApk, "PK clean");
        // The clean package goes in first so that the order comment below holds.
        installPackage("com.example.clean", cleanApk);
        // Installed last, so the apps scan ends with an infected file.
        File apk = folder.newFile("infected.apk");
        write(apk, "PK demo-trojan-marker");
        installPackage("com.example.infected", apk);
    }

    /**
     * One flow, as the SDK keeps the first Application of the JVM: without a database first.
     */
    @Test
    public void scans() throws Exception {
        MSecureActivity menu = start(MSecureActivity.class);
        menu.findViewById(R.id.mainMenuScanNow).performClick();
        // With no database the button shows only a dialog, and the null next activity shows that
        // no screen opened.
        assertEquals("Download a database first!", dialogMessage());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());

        // Once the database exists, the same click opens the antivirus screen, and that screen
        // starts a full scan by itself.
        writeDatabase();
        menu.findViewById(R.id.mainMenuScanNow).performClick();
        AntivirusActivity screen = follow(menu, AntivirusActivity.class);
        // The "Last Full scan" label is filled only when the scan ends, so polling for it waits
        // out the background scan.
        waitFor(() -> text(screen, R.id.last_scanned_all).startsWith("Last Full scan: "));
        // The three infections are infected.bin, large.bin and infected.apk, while clean.txt and
        // clean.apk add none.
        assertEquals(3, listener.getInfectionCount());
        assertEquals("Scanned: 6, Infections: 3", text(screen, R.id.scanned_count) + ", " + text(screen, R.id.infections_count));
        assertFalse(listener.isScanning());
        assertEquals("Scan has been completed.", dialogMessage());
        // Coming back to the screen opened by "Scan now" starts no scan of its own.
        screen.onResume();
        assertEquals(app.getString(R.string.scan_all), text(screen, R.id.scanAll));
        assertEquals("-", text(screen, R.id.last_scanned_apps));
        // A newly started menu no longer shows "-" as its version once a database has been
        // written.
        assertFalse(text(start(MSecureActivity.class), R.id.version).equals("-"));

        screen.findViewById(R.id.scanApps).performClick();
        // The full-scan button is hidden while the apps scan runs and comes back when it ends, as
        // checked below.
        assertEquals(View.GONE, screen.findViewById(R.id.scanAll).getVisibility());
        waitFor(() -> text(screen, R.id.last_scanned_apps).startsWith("Last Apps scan: "));
        assertEquals(1, listener.getInfectionCount());
        assertEquals("Scanned: 3, Infections: 1", text(screen, R.id.scanned_count) + ", " + text(screen, R.id.infections_count));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scanAll).getVisibility());

        // The next scan waits for its database, a pipe here, while the user cancels it.
        String lastFullScan = text(screen, R.id.last_scanned_all);
        File database = IkarusDatabaseUpdater.getDefaultDatabasePath(app);
        // The signatures are kept so the same content can be written back through the pipe later.
        String signatures = read(database);
        assertTrue(database.delete());
        // Opening a FIFO for reading blocks until a writer opens it, so the scan stays in its
        // scanning state. This needs the mkfifo command, and exit code 0 confirms the pipe was
        // made.
        assertEquals(0, new ProcessBuilder("mkfifo", database.getPath()).start().waitFor());
        screen.findViewById(R.id.scanAll).performClick();
        waitFor(listener::isScanning);
        // A second click while a scan is running asks for confirmation instead of starting another
        // scan.
        screen.findViewById(R.id.scanAll).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to cancel scanning?", dialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Cancelling clears the scanning flag and sets the cancel flag at once, even though the
        // worker is still blocked on the pipe.
        assertFalse(listener.isScanning());
        assertTrue(listener.isScanCancel());
        // Writing to the pipe releases the blocked reader, so the cancelled scan can run to its
        // end.
        write(database, signatures);
        // Waiting for a dialog other than the confirmation catches the completion dialog shown
        // after the worker unblocks.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("Scan has been completed.", dialogMessage());
        assertEquals(0, listener.getInfectionCount());
        // A cancelled scan finds 0 infections and leaves the last full-scan time unchanged.
        assertEquals(lastFullScan, text(screen, R.id.last_scanned_all));
        assertEquals(app.getString(R.string.scan_all), text(screen, R.id.scanAll));
    }
}
