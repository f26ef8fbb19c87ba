/*
 * Starts a malware database download and shows its progress and result. It also shows the database
 * file's version and creation date and the time of the last update. The button disables itself
 * through the started callback and enables again on completion. After every completed update
 * showDatabaseInfo re-reads the file and the last-update record.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnolin.android.databaseupdates.CorruptIkarusDatabaseFileException;
import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;
import com.telnolin.android.databaseupdates.DatabaseUpdateProgress;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;
import com.telnolin.android.databaseupdates.IkarusDatabaseMetaData;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdaterListener;
import com.nortatix.venkasuremobilesecurity.core.MSecureScanListener;
import com.nortatix.venkasuremobilesecurity.database.MSecureDBHelper;
import com.nortatix.venkasuremobilesecurity.utils.DateUtils;

import java.io.File;

/**
 * Downloads the malware database and shows its version and date and the last update.
 */
public class Update extends Activity implements IkarusDatabaseUpdaterListener, View.OnClickListener {
    private ProgressBar mProgress;
    private TextView mStatus;
    private View mStartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        mProgress = (ProgressBar) findViewById(R.id.update_progress);
        mStatus = (TextView) findViewById(R.id.update_status);
        mStartButton = findViewById(R.id.start_update);
        mStartButton.setOnClickListener(this);
        // Registered before the first showDatabaseInfo and unregistered in onDestroy, so callbacks
        // reach only a live screen.
        IkarusDatabaseUpdater.registerListener(this);
        showDatabaseInfo();
    }

    @Override
    protected void onDestroy() {
        IkarusDatabaseUpdater.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Passes AntivirusActivity.P_ID and null; the button state is left to the updater's
        // callbacks.
        IkarusDatabaseUpdater.start(this, AntivirusActivity.P_ID, null);
    }

    private void showDatabaseInfo() {
        File database = IkarusDatabaseUpdater.getDefaultDatabasePath(this);
        TextView version = (TextView) findViewById(R.id.database_version);
        // Three outcomes: a missing file shows no_database, metadata that cannot be read shows
        // corrupt_database, and otherwise the version and formatted creation date are shown.
        if (!database.exists()) {
            version.setText(R.string.no_database);
        } else {
            try {
                IkarusDatabaseMetaData metaData = IkarusDatabaseUpdater.getDatabaseMetaData(database);
                version.setText(getString(R.string.database_version, metaData.getVersion(),
                        DateUtils.getFormattedDateForFooter(metaData.getCreationDate().getTime())));
            } catch (CorruptIkarusDatabaseFileException e) {
                version.setText(R.string.corrupt_database);
            }
        }
        // The last-update text comes from the record that MSecureScanListener writes on a
        // successful or up-to-date update, and is "-" when there is none.
        MSecureDBHelper helper = new MSecureDBHelper(this);
        ((TextView) findViewById(R.id.last_update)).setText(helper.getLastActionDate(MSecureScanListener.Actions.DB_UPDATE));
        helper.close();
    }

    @Override
    public void onDatabaseUpdateStarted(DatabaseUpdateEvent event) {
        mStartButton.setEnabled(false);
        mStatus.setText(R.string.updating);
    }

    @Override
    public void onDatabaseUpdateProgress(DatabaseUpdateEvent event) {
        DatabaseUpdateProgress progress = IkarusDatabaseUpdater.getCurrentUpdateProgress();
        // Zero or unknown size is skipped to avoid dividing by zero. Multiplying before dividing
        // keeps integer precision: 300 of 1200 bytes gives 300 * 100 / 1200 = 25.
        if (progress != null && progress.getBytesToBeDownloaded() > 0) {
            mProgress.setProgress((int) (progress.getBytesDownloadSoFar() * 100 / progress.getBytesToBeDownloaded()));
        }
    }

    @Override
    public void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event) {
        mStartButton.setEnabled(true);
        // Only DATABASE_UPDATED fills the bar. Every other result, up to date included, resets it
        // to 0.
        mProgress.setProgress(result == DatabaseUpdateResult.DATABASE_UPDATED ? 100 : 0);
        mStatus.setText(getString(R.string.update_result, result.toString()));
        showDatabaseInfo();
    }
}
