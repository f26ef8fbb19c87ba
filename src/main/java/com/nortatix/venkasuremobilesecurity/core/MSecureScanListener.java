/*
 * A process-wide singleton that MSecureApplication registers with both malware detection and the
 * database updater. Scan callbacks set scanning and infectionCount, post a notification for each
 * infection, and forward to the one ScanNotifier a screen has set. A completed update stores its
 * time in MSecureDBHelper. setContext must come before any infection or update callback, because
 * both use context. scanCancel and currentScanAction are only stored here for other code to set
 * and read.
 */
package com.nortatix.venkasuremobilesecurity.core;

import android.content.Context;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdaterListener;
import com.telnolin.android.malwaredetection.IkarusScanListener;
import com.telnolin.android.malwaredetection.ScanEvent;
import com.nortatix.venkasuremobilesecurity.database.MSecureDBHelper;
import com.nortatix.venkasuremobilesecurity.utils.DateUtils;

/**
 * The app's one listener of scans and database updates. It keeps the state of the running scan
 * for the screens and hands its events to the screen that listens.
 */
public class MSecureScanListener implements IkarusScanListener, IkarusDatabaseUpdaterListener {

    /**
     * The constant names are the keys of MSecureDBHelper's rows, so renaming one loses the time
     * stored for it.
     */
    public enum Actions {
        DB_UPDATE, FULL_SCAN, APPS_SCAN
    }

    /**
     * Only one notifier is held; setting another replaces it, and null stops the forwarding.
     */
    public interface ScanNotifier {
        void onInfectionFound();

        void onScanUpdate();

        void onScanCompleted();
    }

    private static MSecureScanListener instance;

    private Context context;
    private ScanNotifier scanNotifier;
    private boolean scanning;
    private boolean scanCancel;
    private int infectionCount;
    private Actions currentScanAction = Actions.FULL_SCAN;

    private MSecureScanListener() {
    }

    /**
     * Synchronized so that two threads calling at the same time still get a single instance.
     */
    public static synchronized MSecureScanListener getInstance() {
        if (instance == null) {
            instance = new MSecureScanListener();
        }
        return instance;
    }

    /**
     * Gives the listener the application context that its notifications and dates need.
     */
    public void setContext(Context context) {
        // The application context is kept so that the singleton does not hold a short-lived
        // activity.
        this.context = context.getApplicationContext();
    }

    public void setScanNotifier(ScanNotifier scanNotifier) {
        this.scanNotifier = scanNotifier;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public boolean isScanCancel() {
        return scanCancel;
    }

    public void setScanCancel(boolean scanCancel) {
        this.scanCancel = scanCancel;
    }

    public int getInfectionCount() {
        return infectionCount;
    }

    public Actions getCurrentScanAction() {
        return currentScanAction;
    }

    public void setCurrentScanAction(Actions currentScanAction) {
        this.currentScanAction = currentScanAction;
    }

    @Override
    public void onScanStarted(ScanEvent scanEvent) {
        scanning = true;
        // The count starts again at zero with each scan.
        infectionCount = 0;
    }

    @Override
    public void onScanProgress(ScanEvent scanEvent) {
        if (scanNotifier != null) {
            scanNotifier.onScanUpdate();
        }
    }

    @Override
    public void onInfectionFound(ScanEvent scanEvent) {
        // An infection reported outside a scan still gets a notification and reaches the notifier,
        // but is not counted.
        if (scanning) {
            infectionCount++;
        }
        MSNotificationManager.showInfectionNotification(context, scanEvent.getFile(), scanEvent.getSignatureName());
        if (scanNotifier != null) {
            scanNotifier.onInfectionFound();
        }
    }

    @Override
    public void onInfectionRemoved(ScanEvent scanEvent) {
    }

    @Override
    public void onIgnoreListModified(ScanEvent scanEvent) {
    }

    @Override
    public void onScanCompleted(ScanEvent scanEvent) {
        // The notifier runs before scanning is cleared, so it still sees isScanning() as true.
        if (scanNotifier != null) {
            scanNotifier.onScanCompleted();
        }
        scanning = false;
    }

    @Override
    public void onDatabaseUpdateStarted(DatabaseUpdateEvent event) {
    }

    @Override
    public void onDatabaseUpdateProgress(DatabaseUpdateEvent event) {
    }

    @Override
    public void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event) {
        // Up to date counts as success as well; other results leave the stored time unchanged.
        if (result == DatabaseUpdateResult.DATABASE_UPDATED || result == DatabaseUpdateResult.DATABASE_WAS_UP_TO_DATE) {
            MSecureDBHelper helper = new MSecureDBHelper(context);
            helper.setLastActionDate(Actions.DB_UPDATE, DateUtils.getCurrentDateMillis());
            helper.close();
        }
    }
}
