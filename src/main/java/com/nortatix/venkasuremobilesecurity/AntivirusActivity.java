/*
 * Runs the antivirus screen. It starts a full or apps-only scan through the detection library,
 * mirrors progress and results in the layout, and lets the user cancel. Scan state lives in the
 * shared MSecureScanListener instance, and this activity makes itself that instance's notifier in
 * onCreate, so a scan begun by an earlier instance is picked up again on create and resume. The
 * listener calls onScanUpdate to refresh progress. It calls onScanCompleted to reset the buttons,
 * release the wake lock and, unless the scan was cancelled, store the finish date.
 */
package com.nortatix.venkasuremobilesecurity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.ScanProgress;
import com.telnolin.android.malwaredetection.ScanScope;
import com.nortatix.venkasuremobilesecurity.core.MSecureScanListener;
import com.nortatix.venkasuremobilesecurity.database.MSecureDBHelper;
import com.nortatix.venkasuremobilesecurity.utils.DateUtils;
import com.nortatix.venkasuremobilesecurity.utils.Utils;

public class AntivirusActivity extends Activity implements
		MSecureScanListener.ScanNotifier {
	private static final String TAG = AntivirusActivity.class.getSimpleName();
	public static final String P_ID = "dllupdatemsecure_android";

	private MSecureDBHelper DBHelper;
	private MSecureScanListener scanListener;
	/**
	 * Partial wake lock that keeps the CPU running during a scan. It is replaced by each startScan
	 * call and released in onScanCompleted or onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	private ProgressBar mScanProgressBar;
	private TextView mScannedCount;
	private TextView mInfectionsFound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.antivirus);

		// Reads and writes the last-scan dates shown under the two scan buttons, so it must exist
		// before updateLastActionsInfo runs.
		DBHelper = new MSecureDBHelper(this);
		// The listener is one shared instance, so scan state outlives this activity. Pointing its
		// notifier here routes progress and completion callbacks to the current instance.
		scanListener = MSecureScanListener.getInstance();
		scanListener.setScanNotifier(this);

		updateLastActionsInfo();
		// The same listener also receives database-update events.
		IkarusDatabaseUpdater.registerListener(scanListener);

		mScanProgressBar = (ProgressBar) findViewById(R.id.scanProgress);
		// Progress is always set as a whole percentage, so the maximum is 100.
		mScanProgressBar.setMax(100);
		mScannedCount = (TextView) findViewById(R.id.scanned_count);
		mInfectionsFound = (TextView) findViewById(R.id.infections_count);
		
		// A scan still running from before gets its progress views back and both buttons restored.
		// onResume then gives the active button its cancel label.
		if (scanListener.isScanning()) {
			setCurrentScanProgressVisibility(true);
			setEnabled();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkForRunningScans();

		// The SCAN_NOW extra starts a full scan on resume, unless one is already running. It is
		// taken once, so a later resume starts no scan unasked.
		if (getIntent().hasExtra("SCAN_NOW")) {
			getIntent().removeExtra("SCAN_NOW");
			if (!scanListener.isScanning()) {
				onScanClicked(findViewById(R.id.scanAll));
				setCancelButton();
			}
		}

		// Also covers a scan that was already running before this resume.
		if (scanListener.isScanning()) {
			setCancelButton();
		}
	}

	/**
	 * Copies the library's current progress into the path text, percentage label, bar and
	 * counters; when the library returns null nothing changes. The percentage multiplies before
	 * dividing in int arithmetic: 37 of 148 files gives 3700 / 148 = 25, while dividing first
	 * would give 0 for any count below the maximum.
	 */
	private void checkForRunningScans() {
		ScanProgress progress = IkarusMalwareDetection.getCurrentScanProgress();
		if (progress != null) {
			Log.i("SDK Test", progress.getScannedCount() + " / "
					+ progress.getMax() + ": "
					+ progress.getFilePath().getAbsolutePath());
			((TextView) findViewById(R.id.scanData)).setText(progress
					.getFilePath().getAbsolutePath());
			((TextView) findViewById(R.id.scanning)).setText("Scanning… "
					+ progress.getScannedCount() * 100 / progress.getMax() + "%");
			mScanProgressBar.setProgress(progress.getScannedCount() * 100
					/ progress.getMax());
			updateScanCount(progress.getScannedCount());
			// The infection total comes from the listener, not from the progress object.
			updateInfectionsCount(scanListener.getInfectionCount());
		}
	}

	/**
	 * true shows the path, percentage, counters and bar and hides the two scan icons; false does
	 * the opposite.
	 */
	private void setCurrentScanProgressVisibility(Boolean state) {
		int visibility = state ? View.VISIBLE : View.GONE;
		int otherVisibility = state ? View.GONE : View.VISIBLE;
		findViewById(R.id.scanData).setVisibility(visibility);
		findViewById(R.id.scanning).setVisibility(visibility);
		findViewById(R.id.ivAppScan).setVisibility(otherVisibility);
		findViewById(R.id.ivFullScan).setVisibility(otherVisibility);
		mScannedCount.setVisibility(visibility);
		mInfectionsFound.setVisibility(visibility);
		mScanProgressBar.setVisibility(visibility);
	}

	private void updateScanCount(int count) {
		mScannedCount.setText(String.format(
				getString(R.string.scanned_count), String.valueOf(count)));
	}

	private void updateInfectionsCount(int count) {
		mInfectionsFound.setText(String.format(
				getString(R.string.scanned_infections), String.valueOf(count)));
	}

	/**
	 * Shows the stored last full-scan and apps-only-scan dates as the helper returns them.
	 */
	private void updateLastActionsInfo() {
		((TextView) findViewById(R.id.last_scanned_all)).setText(DBHelper
				.getLastScanDate(ScanScope.FULL));
		((TextView) findViewById(R.id.last_scanned_apps)).setText(DBHelper
				.getLastScanDate(ScanScope.APP_ONLY));
	}

	/**
	 * Stores now as the last date for the given action, then redraws both date labels.
	 */
	private void updateLastActionsDate(MSecureScanListener.Actions type) {
		DBHelper.setLastActionDate(type, DateUtils.getCurrentDateMillis());
		updateLastActionsInfo();
	}

	/**
	 * Makes both scan buttons and their date labels visible again and resets the button colours
	 * that a started scan greyed out.
	 */
	private void setEnabled() {
		findViewById(R.id.scanAll).setVisibility(View.VISIBLE);
		findViewById(R.id.last_scanned_all).setVisibility(View.VISIBLE);
		findViewById(R.id.last_scanned_apps).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.scanAll)).setTextColor(getResources()
				.getColor(android.R.color.primary_text_dark));
		findViewById(R.id.scanApps).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.scanApps)).setTextColor(getResources()
				.getColor(android.R.color.primary_text_dark));
	}

	/**
	 * onScanClicked starts nothing unless this returns true; without a database the user is told
	 * to download one.
	 */
	private boolean hasDatabase() {
		boolean res = true;

		if (!IkarusMalwareDetection.hasDatabase()) {
			Utils.showNeutralDialog(this, "Download a database first!");
			res = false;
		}

		return res;
	}

	/**
	 * Click handler of both scan buttons. With a database and no running scan, it starts the scope
	 * of the clicked button, hides and greys the other button and its date, records the action,
	 * relabels the clicked button as cancel and zeroes the counters. Afterwards, if the listener
	 * reports a scan running, the user is asked whether to cancel; otherwise cancelCheck runs,
	 * which acts only on a running scan.
	 */
	public void onScanClicked(View view) {
		if (hasDatabase()) {
			if (!scanListener.isScanning()) {
				switch (view.getId()) {
				case R.id.scanApps:
					startScan(ScanScope.APP_ONLY);
					((Button) findViewById(R.id.scanAll))
							.setTextColor(Color.parseColor("gray"));
					findViewById(R.id.scanAll).setVisibility(View.GONE);
					findViewById(R.id.last_scanned_all)
							.setVisibility(View.GONE);
					scanListener
							.setCurrentScanAction(MSecureScanListener.Actions.APPS_SCAN);
					break;
				case R.id.scanAll:
					startScan(ScanScope.FULL);
					findViewById(R.id.scanApps).setVisibility(View.GONE);
					findViewById(R.id.last_scanned_apps).setVisibility(
							View.GONE);
					((Button) findViewById(R.id.scanApps))
							.setTextColor(Color.parseColor("gray"));
					scanListener
							.setCurrentScanAction(MSecureScanListener.Actions.FULL_SCAN);
					break;
				}
				((Button) view).setText(R.string.cancel);
				// Cleared so that completion of this scan stores its date; cancelCheck sets it
				// again.
				scanListener.setScanCancel(false);
				updateInfectionsCount(0);
				updateScanCount(0);
				setCurrentScanProgressVisibility(true);
			}
		}
		if (scanListener.isScanning()) {
			showConfirmationDialog("Do you want to cancel scanning?");
		} else {
			cancelCheck();
		}
	}

	/**
	 * YES closes the dialog and cancels through cancelCheck; NO only closes it.
	 */
	private void showConfirmationDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.app_name))
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						cancelCheck();
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Takes a fresh partial wake lock before asking the library to scan the given scope.
	 */
	@SuppressLint("InvalidWakeLockTag")
	private void startScan(ScanScope scope) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"AntivirusActivity");
		wakeLock.acquire();

		IkarusMalwareDetection.startScan(scope);
	}

	/**
	 * Re-applies the running-scan layout from the listener's current action. An apps scan hides
	 * the full-scan button and its date and relabels the apps button as cancel; any other action
	 * does the mirror image.
	 */
	private void setCancelButton() {
		if (scanListener.getCurrentScanAction() == MSecureScanListener.Actions.APPS_SCAN) {
			((Button) findViewById(R.id.scanAll)).setTextColor(Color
					.parseColor("gray"));
			findViewById(R.id.scanAll).setVisibility(View.GONE);
			findViewById(R.id.last_scanned_all).setVisibility(View.GONE);
			((Button) findViewById(R.id.scanApps)).setText(R.string.cancel);
		} else {
			((Button) findViewById(R.id.scanApps)).setTextColor(Color
					.parseColor("gray"));
			findViewById(R.id.scanApps).setVisibility(View.GONE);
			findViewById(R.id.last_scanned_apps).setVisibility(View.GONE);
			((Button) findViewById(R.id.scanAll)).setText(R.string.cancel);
		}
	}

	/**
	 * Back opens the main activity and closes this one instead of returning to the previous
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, MSecureActivity.class));
		finish();
	}

	/**
	 * Acts only on a running scan. It hides the progress views, restores both labels and buttons
	 * and cancels in the library. It then marks the listener as not scanning and cancelled, so
	 * onScanCompleted, if it follows, stores no date.
	 */
	private void cancelCheck() {
		if (scanListener.isScanning()) {
			setCurrentScanProgressVisibility(false);
			((Button) findViewById(R.id.scanAll)).setText(R.string.scan_all);
			((Button) findViewById(R.id.scanApps)).setText(R.string.scan_apps);
			IkarusMalwareDetection.cancelScan();
			setEnabled();
			scanListener.setScanning(false);
			scanListener.setScanCancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a lock still held here, so a destroyed instance leaves none held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public void onInfectionFound() {
		
	}

	@Override
	public void onScanUpdate() {
		// Progress callback from the listener; redraws from the library's current progress.
		checkForRunningScans();
	}

	@Override
	public void onScanCompleted() {
		// The scan may have been started by an earlier instance of this activity
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		// A failure to show the dialog is ignored, so the resets below still run.
		try {
			Utils.showNeutralDialog(this,"Scan has been completed.");
		} catch (Exception ex) {
		}
		
		((Button) findViewById(R.id.scanAll)).setText(R.string.scan_all);
		((Button) findViewById(R.id.scanApps)).setText(R.string.scan_apps);
		checkForRunningScans();
		setEnabled();
		setCurrentScanProgressVisibility(false);

		if (!scanListener.isScanCancel())
			updateLastActionsDate(scanListener.getCurrentScanAction());
	}
}
