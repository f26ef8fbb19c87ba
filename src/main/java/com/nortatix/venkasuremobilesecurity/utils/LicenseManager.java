/*
 * Restores a purchased full_license in-app item through the IabHelper billing wrapper. start shows
 * a progress dialog, sets up billing and queries the inventory. A purchase at most 365 days old is
 * recorded in Prefs as LICENSE_YEAR, and a success dialog then calls back the listener. An older
 * purchase is consumed instead. quietStart runs the same age check from a new thread without any
 * progress or success UI and only consumes expired purchases. Each call replaces the shared
 * mHelper and context fields.
 */
package com.nortatix.venkasuremobilesecurity.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.nortatix.venkasuremobilesecurity.R;
import com.nortatix.venkasuremobilesecurity.billing.IabHelper;
import com.nortatix.venkasuremobilesecurity.billing.IabResult;
import com.nortatix.venkasuremobilesecurity.billing.Inventory;
import com.nortatix.venkasuremobilesecurity.billing.Purchase;

import java.util.Calendar;

public class LicenseManager {
	private IabHelper mHelper;
	private ProgressDialog dialog;
	private Context context;
	private OnLicenseRestoreListener listener;
	private final String SKU_FULL_LICENSE = "full_license";
	private final int RC_REQUEST = 10001;
	
	public static interface OnLicenseRestoreListener{
		void onLicenseRestored();
	}
	
	/**
	 * Shows a ProgressDialog at once, so the context must be able to host dialogs; the dialog is
	 * closed later from one of the inventory or consume callbacks.
	 */
	public void start(Context context, OnLicenseRestoreListener listener){
		this.context = context;
		this.listener = listener;
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.licence_restore_dialog));
		dialog.show();
		String base64EncodedPublicKey = Constants.PUBLIC_KEY;
		
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }        

                if (mHelper == null) return;

                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}
	
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {

            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            Purchase full_license = inventory.getPurchase(SKU_FULL_LICENSE);

            if ( full_license != null ){
	            Calendar calendar = Calendar.getInstance();
	            long currentTime = calendar.getTimeInMillis();
	            long purchaseTime = full_license.getPurchaseTime();
				// Whole days since purchase, truncated by integer division: a purchase 365 days
				// and 23 hours old gives 365 and still counts as valid, while one 366 days old
				// does not.
				long timePeriod = (currentTime - purchaseTime) / Constants.ONE_DAY;
				
				if (timePeriod <= 365){
					hideDialog();
					// Stores the original purchase time rather than now, so getLicenseEndString
					// reports purchase time plus one year as the end.
					Prefs.registerLicense(context, full_license.getPurchaseTime(), Constants.LICENSE_YEAR);
		            showNeutralDialog();
				}else{
					// Consumes the expired purchase so the item is no longer owned; the progress
					// dialog is closed in onConsumeFinishedListener, not here.
					mHelper.consumeAsync(full_license, onConsumeFinishedListener);
				}
            }else{
            	// No purchase found means nothing is registered and no dialog beyond closing the
            	// progress one.
            	hideDialog();
            }
        }
    };
    
    private IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Shared by start and quietStart, so a failed consume shows the failure dialog even on
			// the quiet path.
			hideDialog();
			if (result.isFailure()){
				Utils.showNeutralDialog(context, context.getString(R.string.licence_restore_fail));
			}
		}
	};
	
	private void showNeutralDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.licence_restore_success))
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The listener runs only after the user taps OK, not when the license is stored.
				if (listener != null)
					listener.onLicenseRestored();
			}
		}).create().show();
	}
	
	private void hideDialog(){
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	/**
	 * Uses the same age rule as mGotInventoryListener, but a purchase within 365 days is left
	 * untouched and Prefs are not changed.
	 */
	private IabHelper.QueryInventoryFinishedListener mInventoryListenerQuiet = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {

            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            Purchase full_license = inventory.getPurchase(SKU_FULL_LICENSE);

            if (full_license != null) {
                Calendar calendar = Calendar.getInstance();
	            long currentTime = calendar.getTimeInMillis();
	            long purchaseTime = full_license.getPurchaseTime();
				long timePeriod = (currentTime - purchaseTime) / Constants.ONE_DAY;
				
				if (timePeriod > 365){
					mHelper.consumeAsync(full_license, onConsumeFinishedListener);
				}
            }
        }
    };
    
    /**
     * Does not touch the progress dialog or the listener, so only a failed consume produces
     * visible output.
     */
    public void quietStart(Context context){
    	this.context = context;
    	Handler handler = new Handler();
    	Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				String base64EncodedPublicKey = Constants.PUBLIC_KEY;
		        
		        mHelper = new IabHelper(context, base64EncodedPublicKey);
		        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		            public void onIabSetupFinished(IabResult result) {
		                if (!result.isSuccess()) return;      

		                if (mHelper == null) return;

		                mHelper.queryInventoryAsync(mInventoryListenerQuiet);
		            }
		        });
			}
		};
		
		// The billing setup is started from this new thread rather than from the caller's thread.
		Thread thread = new Thread(runnable);
		thread.start();
    }
	
}
