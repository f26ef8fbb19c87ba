/*
 * Keeps a device locked behind a full-screen activity that a pluggable frontend drives. lock
 * stores the frontend in a static field under LOCK, enables the activity component and starts it.
 * onCreate reads that field to pick the layout and wire the frontend's handlers. Only the frontend
 * ends the lock, through endLockScreen, which disables the component, clears the field and
 * finishes the activity; the back key is ignored throughout.
 */
package com.telnolin.android.theftprotection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.telnolin.android.internal.theftprotection.LockScreenManifestChecker;
import com.telnolin.android.internal.utils.Log;

/**
 * A full screen that locks the device until its {@link Frontend} ends it. The activity is
 * declared disabled and only enabled while the device is locked, so that it serves as the home
 * screen only then.
 */
public final class IkarusLockScreen extends Activity {

	/**
	 * Guards frontend, which lock, endLockScreen and onCreate reach from different callers.
	 */
	private static final Object LOCK = new Object();
	private static Frontend frontend;

	/**
	 * Decides what the lock screen shows and how it is unlocked.
	 */
	public abstract static class Frontend {

		protected abstract int doGetLayoutId(Context context);

		protected abstract void doSetEventHandlers(IkarusLockScreen lockScreen);

		protected final View findViewInCustomLayout(final IkarusLockScreen lockScreen, final int id) {
			return lockScreen.findViewById(id);
		}

		/**
		 * The component is disabled before the activity finishes, so the screen cannot be started
		 * again once the lock has ended.
		 */
		protected final void endLockScreen(final IkarusLockScreen lockScreen) {
			setEnabled(lockScreen, false);
			synchronized (LOCK) {
				IkarusLockScreen.frontend = null;
			}
			lockScreen.finish();
		}

		protected final void startEmergencyCallActivity(final Context context) {
			final Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A failure is only logged, so a missing dialer leaves the lock screen in place.
			try {
				context.startActivity(intent);
			} catch (final Exception e) {
				Log.e("Cannot start the emergency dialer", e);
			}
		}
	}

	private static void setEnabled(final Context context, final boolean enabled) {
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, IkarusLockScreen.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Locks the device with the given frontend.
	 */
	public static void lock(final Context context, final Frontend frontend) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (frontend == null) {
			throw new NullPointerException("frontend cannot be null");
		}
		LockScreenManifestChecker.checkManifest(context);
		synchronized (LOCK) {
			// The frontend is stored before the activity is started so that onCreate finds it.
			IkarusLockScreen.frontend = frontend;
		}
		setEnabled(context, true);
		final Intent intent = new Intent(context, IkarusLockScreen.class);
		// Needed because the context may be an application or receiver rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Frontend current;
		synchronized (LOCK) {
			current = frontend;
		}
		// Null when lock never ran or the lock has already ended, for instance when the activity
		// is started after endLockScreen.
		if (current == null) {
			// Not locked (any more): nothing to show.
			setEnabled(this, false);
			finish();
			return;
		}
		setContentView(current.doGetLayoutId(this));
		current.doSetEventHandlers(this);
	}

	@Override
	public void onBackPressed() {
		// The device stays locked until the frontend ends the lock screen.
	}
}
