/*
 * Drives the library's database updater and malware scanner through their listener callbacks and
 * shows their status. onCreate registers the activity as update and scan listener, and onDestroy
 * unregisters it; in between, the callbacks write into outputUpdate, outputScan and the progress
 * bar. The update and scan buttons start the work, and a scan requires a downloaded database. One
 * checkbox switches app monitoring, external storage monitoring and web filtering together, but
 * only when a database exists.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdaterListener;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.IkarusScanListener;
import com.telnolin.android.malwaredetection.ScanEvent;
import com.telnolin.android.malwaredetection.ScanProgress;
import com.telnolin.android.malwaredetection.ScanScope;
import com.telnolin.android.malwaredetection.WebFilteringMode;

public class MSecureOldActivity extends Activity implements IkarusDatabaseUpdaterListener, IkarusScanListener
{
	/**
	 * Product identifier passed to the updater each time an update is started.
	 */
	private static final String YOUR_UPDATE_PRODUCT_IDENTIFIER = "your_update_product_identifier";
	/**
	 * Scaled to 0–100 in onCreate, so checkForRunningScans writes a percentage into it.
	 */
	private ProgressBar mProgressBar;

	/**
	 * Reads the scan progress from the library, not from an event; null means no scan is running,
	 * and nothing changes.
	 */
	private void checkForRunningScans()
	{
		final ScanProgress scanProgress = IkarusMalwareDetection.getCurrentScanProgress();

		if(scanProgress != null)
		{
			Log.i("SDK Test", scanProgress.getScannedCount()+" / "+scanProgress.getMax()+": "+scanProgress.getFilePath().getAbsolutePath());

			((TextView)findViewById(R.id.outputScan)).setText("Scanning : " + scanProgress.getFilePath().getAbsolutePath());

			// Multiplying before the integer division keeps precision: 37 of 250 files gives 3700
			// / 250 = 14, whereas 37 / 250 * 100 would stay 0 until the end.
			mProgressBar.setProgress(scanProgress.getScannedCount() * 100 / scanProgress.getMax());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//Register event listeners (Activity has to implement the corresponding listener interfaces)
		IkarusDatabaseUpdater.registerListener(this);
		IkarusMalwareDetection.registerScanListener(this);

		// Assigned before checkForRunningScans runs below, because that method writes to it.
		mProgressBar = (ProgressBar) findViewById(R.id.scanProgress);
		mProgressBar.setMax(100);

		//Shows the progress of a scan that is already running
		checkForRunningScans();

		CheckBox binaryCheckBox = (CheckBox) findViewById(R.id.checkBoxSystemProtection);
		binaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// With a database, one flag sets all three protections; for web filtering, true
				// selects MANUAL_BLOCKING and false selects DISABLED.
				if (IkarusMalwareDetection.hasDatabase())
				{
					IkarusMalwareDetection.enableAppMonitoring(isChecked);

					IkarusMalwareDetection.enableExternalStorageMonitoring(isChecked);
					IkarusMalwareDetection.setWebFilteringMode(isChecked ? WebFilteringMode.MANUAL_BLOCKING : WebFilteringMode.DISABLED);
					Toast.makeText(MSecureOldActivity.this, isChecked ? "Protection enabled" : "Protection disabled", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(MSecureOldActivity.this, "Download a database first!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate, so the library stops calling back into this
		// activity once it is destroyed.
		IkarusDatabaseUpdater.unregisterListener(this);
		IkarusMalwareDetection.unregisterScanListener(this);

		super.onDestroy();
	}

	public void onUpdateClicked(View view)
	{
		// Starts a download for the fixed identifier; the third argument is passed as null.
		IkarusDatabaseUpdater.start(this, YOUR_UPDATE_PRODUCT_IDENTIFIER, null);
	}


	/**
	 * IkarusDatabaseUpdaterListener
	 */
	@Override
	public void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event)
	{
		// Re-enables the button that onDatabaseUpdateStarted disabled.
		findViewById(R.id.updateButton).setEnabled(true);
		((TextView)findViewById(R.id.outputUpdate)).setText("Update completed: "+result.toString());

		// Logs the version from the metadata of the database at the default path.
		Log.i("SDK Test", "Database version: "+IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDefaultDatabasePath(this)).getVersion());
	}

	@Override
	public void onDatabaseUpdateProgress(DatabaseUpdateEvent event)
	{
		((TextView)findViewById(R.id.outputUpdate)).setText(
				IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesDownloadSoFar()+" / "+
				IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesToBeDownloaded());
	}

	@Override
	public void onDatabaseUpdateStarted(DatabaseUpdateEvent event)
	{
		// Stays disabled until onDatabaseUpdateCompleted, so this button cannot start a second
		// update meanwhile.
		findViewById(R.id.updateButton).setEnabled(false);
		((TextView)findViewById(R.id.outputUpdate)).setText("Updating...");
	}


	/**
	 * Scanning
	 */
	public void onScanClicked(View view)
	{
		//A database is needed before a scan can be started
		if (IkarusMalwareDetection.hasDatabase())
		{
			// Starts a full-scope scan; progress arrives through onScanProgress.
			IkarusMalwareDetection.startScan(ScanScope.FULL);
		}
		else
		{
			Toast.makeText(this, "Download a database first!", Toast.LENGTH_SHORT).show();
		}
	}

	//Called if an infection was found
	@Override
	public void onInfectionFound(ScanEvent scanEvent) {}

	//Called if an infection was removed
	@Override
	public void onInfectionRemoved(ScanEvent scanEvent) {}

	//Called if an ignore list was modified
	@Override
	public void onIgnoreListModified(ScanEvent scanEvent) {}

	//Called if a scan was started
	@Override
	public void onScanStarted(ScanEvent scanEvent) {}

	//Called if a scan was completed
	@Override
	public void onScanCompleted(ScanEvent scanEvent)
	{
		((TextView)findViewById(R.id.outputScan)).setText("Scan completed");
	}

	//Called when the scan progresses
	@Override
	public void onScanProgress(ScanEvent scanEvent)
	{
		// Reuses the same path as the first check in onCreate, taking the figures from the library
		// instead of from scanEvent.
		checkForRunningScans();
	}
}
