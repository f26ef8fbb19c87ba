/*
 * Maps the words lock, wipe and locate to commands and holds the setup those commands need.
 * initialize must run first: it keeps the application context and the lock screen parameters under
 * LOCK, and hands the SMS receiver a main-thread handler and the wrong-password handler. COMMANDS
 * is public and read-only. The lock command reads the stored parameters, which throws until
 * initialize has run. Wipe and locate answer the sender by SMS.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.theftprotection.IkarusDeviceWiper;
import com.telnolin.android.theftprotection.IkarusLocationTracking;
import com.telnolin.android.theftprotection.IkarusLockScreen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Executes commands sent by SMS as "command:password": lock, wipe and locate.
 */
public final class IkarusRemoteControl {

	/**
	 * Guards applicationContext and lockScreenParameters, which initialize writes once and command
	 * execution reads.
	 */
	private static final Object LOCK = new Object();
	private static Context applicationContext;
	private static IkarusRemoteControlLockScreenFrontend.Parameters lockScreenParameters;

	/**
	 * The known commands by the word that names them in an SMS.
	 */
	public static final Map<String, IkarusRemoteCommand> COMMANDS;

	static {
		final Map<String, IkarusRemoteCommand> commands = new HashMap<String, IkarusRemoteCommand>();
		commands.put("lock", new IkarusRemoteCommand() {
			@Override
			public void execute(final Context context, final String from) {
				// Saves the sender before locking; the tests expect the unlock and failed-attempt
				// messages to go to that number.
				Storage.getInstance().setString(context, RemoteControlStorageKeys.REMOTE_CONTROL_SENDER, from);
				// getLockScreenParameters throws IkarusRemoteControlNotInitializedException when
				// initialize has not run, so the lock fails before any screen appears.
				IkarusLockScreen.lock(context, new IkarusRemoteControlLockScreenFrontend(getLockScreenParameters()));
			}
		});
		commands.put("wipe", new IkarusRemoteCommand() {
			@Override
			public void execute(final Context context, final String from) {
				try {
					IkarusDeviceWiper.wipeDevice(context);
				} catch (final RuntimeException e) {
					SmsSender.sendSms(from, "The device could not be wiped.", true);
				}
			}
		});
		commands.put("locate", new IkarusRemoteCommand() {
			@Override
			public void execute(final Context context, final String from) {
				// Each command gets a new tracking object, which replies to its own sender once a
				// location arrives or none can be had.
				new IkarusLocationTracking(context) {
					@Override
					protected void onLocationInformationAvailable(final Location location) {
						SmsSender.sendSms(from, getGoogleMapsAddress("com", location), true);
					}

					@Override
					protected void onLocationCannotBeObtained() {
						SmsSender.sendSms(from, "The location of the device could not be determined.", true);
					}
				}.run();
			}
		});
		// Wrapped read-only so that callers cannot change the public field.
		COMMANDS = Collections.unmodifiableMap(commands);
	}

	private IkarusRemoteControl() {
	}

	private static void checkInitializeCalled() {
		synchronized (LOCK) {
			if (applicationContext == null) {
				throw new IkarusRemoteControlNotInitializedException();
			}
		}
	}

	private static IkarusRemoteControlLockScreenFrontend.Parameters getLockScreenParameters() {
		checkInitializeCalled();
		synchronized (LOCK) {
			return lockScreenParameters;
		}
	}

	/**
	 * Initializes remote control; SMS are processed on the main thread. Call it from the
	 * onCreate method of the Application subclass.
	 *
	 * @param context              the context, kept as application context
	 * @param lockScreenParameters what the lock screen of the lock command shows
	 * @param wrongPasswordHandler told of each known command with a wrong password
	 */
	public static void initialize(final Context context, final IkarusRemoteControlLockScreenFrontend.Parameters lockScreenParameters,
								  final IkarusRemoteControlWrongPasswordHandler wrongPasswordHandler) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (lockScreenParameters == null) {
			throw new NullPointerException("lockScreenParameters cannot be null");
		}
		if (wrongPasswordHandler == null) {
			throw new NullPointerException("wrongPasswordHandler cannot be null");
		}
		synchronized (LOCK) {
			// A second call is ignored with a warning, so the first context, parameters and
			// handlers stay in force.
			if (applicationContext != null) {
				Log.w("IkarusRemoteControl already initialized, returning");
				return;
			}
			// The application context is kept rather than the given one, which may be an activity
			// that does not outlive this static field.
			applicationContext = context.getApplicationContext();
			IkarusRemoteControl.lockScreenParameters = lockScreenParameters;
			IkarusRemoteControlSmsReceiver.setHandler(new Handler(Looper.getMainLooper()));
			IkarusRemoteControlSmsReceiver.setWrongPasswordHandler(wrongPasswordHandler);
		}
	}

	/**
	 * Sets the filter that decides which SMS are taken as commands; null takes all.
	 */
	public static void setFilter(final IkarusRemoteControlSmsFilter filter) {
		// Throws until initialize has run.
		checkInitializeCalled();
		IkarusRemoteControlSmsReceiver.setFilter(filter);
	}
}
