/*
 * Exercises database updates from the Update screen against a local update server fed from a
 * temporary folder, plus the process restarter's switch. Each test writes full .vdb files and
 * .diff patches into the folder with put, then opens the screen from the main menu. It presses
 * start and waits for the status text to begin with "Update completed". It then compares the
 * stored database file and the screen's labels. The folder is new for every test, so files written
 * by one test never reach another.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.telnolin.android.continuousexecution.IkarusProcessRestarter;
import com.telnolin.android.databaseupdates.CorruptIkarusDatabaseFileException;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 5: database updates from the Update screen against the update server stand-in, and job 13's
 * process restarter.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestCase {
    /**
     * JUnit deletes this folder after each test, so every test starts with an empty data folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;

    @Before
    public void startServer() throws Exception {
        // startUpdateServer is handed this same folder, and put writes into it, so a test controls
        // what is on offer by writing files here.
        data = folder.newFolder("data");
        startUpdateServer(data);
    }

    private void put(String name, String content) throws Exception {
        write(new File(data, name), content);
    }

    /**
     * Reads the file at the updater's default database path, which is what an update actually
     * stored.
     */
    private String database() throws Exception {
        return read(IkarusDatabaseUpdater.getDefaultDatabasePath(app));
    }

    private Activity openUpdateScreen() {
        Prefs.setSetupState(app, false);
        Activity menu = start(MSecureActivity.class);
        menu.findViewById(R.id.mainMenuUpdate).findViewById(R.id.label).performClick();
        return follow(menu, Update.class);
    }

    /**
     * Returns the whole status line once it carries the "Update completed" prefix, so callers
     * compare the result code after the colon, such as DATABASE_UPDATED or DOWNLOAD_ERROR.
     */
    private String update(Activity screen) {
        screen.findViewById(R.id.start_update).performClick();
        waitFor(() -> text(screen, R.id.update_status).startsWith("Update completed"));
        return text(screen, R.id.update_status);
    }

    @Test
    public void fullDownloadThenUpToDateThenPatchedDiff() throws Exception {
        // The nine digits in the file name are the version, and the content's first line repeats
        // that version together with a date.
        put("androidvdbudb000000001.vdb", "VDB 1 2026-12-01\nDemo.Trojan\t6161\n");
        Activity screen = openUpdateScreen();
        assertEquals("No database yet", text(screen, R.id.database_version));
        assertEquals("-", text(screen, R.id.last_update));

        assertEquals("Update completed: DATABASE_UPDATED", update(screen));
        assertEquals("VDB 1 2026-12-01\nDemo.Trojan\t6161\n", database());
        // The header's date is shown in month/day/year order.
        assertEquals("Database version 1 of 12/01/2026", text(screen, R.id.database_version));
        assertTrue(text(screen, R.id.last_update).startsWith("Last Database update: "));

        assertEquals("Update completed: DATABASE_WAS_UP_TO_DATE", update(screen));

        // The full file differs from the patch result, so the content tells which one was used.
        put("androidvdbudb000000002.vdb", "VDB 2 2026-12-10\nDemo.Trojan\t6161\nFull.Only\t6363\n");
        // The diff name pairs target 2 with base 1, and its header "DIFF 1 2" says the same; a "-"
        // line drops a line of the base and a "+" line adds one.
        put("androidvdbudb000000002-000000001.diff", "DIFF 1 2 2026-12-10\n-Demo.Trojan\t6161\n+Demo.Worm\t6262\n");
        assertEquals("Update completed: DATABASE_UPDATED", update(screen));
        // Worked through: version 1 minus Demo.Trojan plus Demo.Worm, under a version 2 header.
        // Full.Only is absent, so the patch was applied rather than the full file taken.
        assertEquals("VDB 2 2026-12-10\nDemo.Worm\t6262\n", database());
        assertEquals(2, IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDefaultDatabasePath(app)).getVersion());
    }

    @Test
    public void diffForAnotherVersionFallsBackToTheFullFile() throws Exception {
        put("androidvdbudb000000001.vdb", "VDB 1 2026-12-01\nDemo.Trojan\t6161\n");
        Activity screen = openUpdateScreen();
        update(screen);
        put("androidvdbudb000000002.vdb", "VDB 2 2026-12-10\nFull.Only\t6363\n");
        // The diff's header claims base 0 while the local database is version 1. The expected
        // content has Full.Only and no Demo.Worm, which shows that the full version 2 file was
        // used instead.
        put("androidvdbudb000000002-000000001.diff", "DIFF 0 2 2026-12-10\n+Demo.Worm\t6262\n");

        assertEquals("Update completed: DATABASE_UPDATED", update(screen));
        assertEquals("VDB 2 2026-12-10\nFull.Only\t6363\n", database());
    }

    @Test
    public void missingOrTruncatedFileOnTheServerIsADownloadError() throws Exception {
        // The folder is empty, so there is nothing to download: the update fails, no database file
        // appears and the last-update label stays "-".
        Activity screen = openUpdateScreen();
        assertEquals("Update completed: DOWNLOAD_ERROR", update(screen));
        assertFalse(IkarusDatabaseUpdater.getDefaultDatabasePath(app).exists());
        assertEquals("-", text(screen, R.id.last_update));

        // A truncated full file does not become the database.
        put("androidvdbudb000000001.vdb", "VDB 1 2026-1");
        assertEquals("Update completed: DOWNLOAD_ERROR", update(screen));
        assertFalse(IkarusDatabaseUpdater.getDefaultDatabasePath(app).exists());
    }

    @Test
    public void corruptLocalDatabaseIsReplacedByTheFullFile() throws Exception {
        put("androidvdbudb000000001.vdb", "VDB 1 2026-12-01\nDemo.Trojan\t6161\n");
        // Garbage is written before the screen opens. The updater's metadata read must reject it
        // with CorruptIkarusDatabaseFileException before the screen shows the damaged-database
        // text.
        write(IkarusDatabaseUpdater.getDefaultDatabasePath(app), "not a database");
        try {
            IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDefaultDatabasePath(app));
            fail();
        } catch (CorruptIkarusDatabaseFileException expected) {
        }
        Activity screen = openUpdateScreen();
        assertEquals("The database is damaged, update it", text(screen, R.id.database_version));
        assertEquals("Update completed: DATABASE_UPDATED", update(screen));
        assertEquals("VDB 1 2026-12-01\nDemo.Trojan\t6161\n", database());
    }

    @Test
    public void availabilityCheck() throws Exception {
        put("androidvdbudb000000001.vdb", "VDB 1 2026-12-01\nDemo.Trojan\t6161\n");
        update(openUpdateScreen());
        // null marks "no answer yet" for waitFor, so it is reset before each new check. An
        // anonymous class can only capture effectively final locals, so the answer goes through
        // this holder.
        AtomicReference<Boolean> available = new AtomicReference<>();
        IkarusDatabaseUpdater.AvailabilityCheckResultHandler handler = new IkarusDatabaseUpdater.AvailabilityCheckResultHandler() {
            @Override
            protected void doHandleResult(boolean updateAvailable) {
                available.set(updateAvailable);
            }

            @Override
            protected void doHandleError() {
                available.set(null);
            }
        };
        IkarusDatabaseUpdater.startAvailabilityCheck(app, AntivirusActivity.P_ID, handler);
        waitFor(() -> available.get() != null);
        // Local version 1 against server version 1: no update is available.
        assertFalse(available.get());

        // The local database is set to 3, above the server's 1, and the check still gives false,
        // so only a higher version on the server counts.
        write(IkarusDatabaseUpdater.getDefaultDatabasePath(app), "VDB 3 2026-12-12\n");
        available.set(null);
        IkarusDatabaseUpdater.startAvailabilityCheck(app, AntivirusActivity.P_ID, handler);
        waitFor(() -> available.get() != null);
        assertFalse(available.get());

        // The server now holds 4 against local 3, so an update is available.
        put("androidvdbudb000000004.vdb", "VDB 4 2026-12-14\n");
        available.set(null);
        IkarusDatabaseUpdater.startAvailabilityCheck(app, AntivirusActivity.P_ID, handler);
        waitFor(() -> available.get() != null);
        assertTrue(available.get());
    }

    @Test
    public void processRestarterEnablesAndDisables() {
        // enable returns true both when switching on and when switching off, and isEnabled follows
        // the last call.
        assertTrue(IkarusProcessRestarter.enable(app, true));
        assertTrue(IkarusProcessRestarter.isEnabled());
        assertTrue(IkarusProcessRestarter.enable(app, false));
        assertFalse(IkarusProcessRestarter.isEnabled());
    }
}
