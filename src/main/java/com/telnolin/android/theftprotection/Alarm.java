/*
 * Plays a looping sound resource at maximum music-stream volume for a limited time while holding a
 * full wake lock. init must run first to store the context and create the non-reference-counted
 * wake lock. start then acquires the lock, replaces any previous MediaPlayer, and posts a timeout
 * stop and a once-per-second volume loop on a shared Handler. Both stop and the loop's last run
 * restore the music volume saved before the first raise.
 */
package com.telnolin.android.theftprotection;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.telnolin.android.internal.utils.Log;

final class Alarm {
	/**
	 * Delay before STOP_ALARM_ON_TIMEOUT ends an alarm; a new start cancels the pending timeout
	 * and restarts the full 300000 ms.
	 */
	private static final long TOTAL_ALARM_MILLISECONDS = 300000; // 5 minutes
	private static Context context;
	private static PowerManager.WakeLock wakeLockAlarm;
	private static boolean isAlarmOn = false;
	private static MediaPlayer mediaPlayer;
	/**
	 * Music volume from before the first raise, where -1 means nothing is saved; resetStreamVolume
	 * restores it and sets it back to -1, so a second reset changes nothing.
	 */
	private static int savedVolume = -1;

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, and
	 * both runnables run on that thread.
	 */
	private static final Handler HANDLER = new Handler();

	private static final Runnable MAXIMIZE_VOLUME = new Runnable() {

		public void run() {
			// Re-posts itself every 1000 ms while the alarm is on, so a lowered volume is raised
			// again within a second; once isAlarmOn is false it restores the saved volume and ends
			// the chain.
			if (isAlarmOn) {
				maximizeVolume();
				HANDLER.postDelayed(MAXIMIZE_VOLUME, 1000);
			} else {
				resetStreamVolume();
				HANDLER.removeCallbacks(MAXIMIZE_VOLUME);
			}
		}
	};

	private static final Runnable STOP_ALARM_ON_TIMEOUT = new Runnable() {

		public void run() {
			isAlarmOn = false;
			stop();
			Log.i("Remote Control: Alarm has timed out.");
		}
	};

	private Alarm() {
		// should not be instantiated
	}

	private static void resetStreamVolume() {
		AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		if (savedVolume != -1) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		}
		savedVolume = -1;
	}

	private static void maximizeVolume() {
		AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume;
		int currentVolume;

		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Saving only when nothing is saved keeps the pre-alarm level; later ticks would otherwise
		// store the already maximized value.
		if (savedVolume == -1) {
			savedVolume = currentVolume;
		}

		// Bring up the volume
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
	}

	static synchronized void start(int resourceId) {
		wakeLockAlarm.acquire();
		isAlarmOn = true;
		Log.i("Remote Control: Starting Alarm");
		// Exceptions from here on are logged, not thrown to the caller.
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(context, resourceId);
			synchronized (mediaPlayer) {
				mediaPlayer.start();
				mediaPlayer.setLooping(true);
			}
			// Removing first leaves a single pending timeout, so starting again while an alarm
			// runs resets the 300000 ms window.
			HANDLER.removeCallbacks(STOP_ALARM_ON_TIMEOUT);
			HANDLER.postDelayed(STOP_ALARM_ON_TIMEOUT, TOTAL_ALARM_MILLISECONDS);
			HANDLER.post(MAXIMIZE_VOLUME);
		} catch (Exception e) {
			Log.e("Starting the alarm failed", e);
		}
	}

	static synchronized void stop() {
		try {
			isAlarmOn = false;
			// The lock is not reference counted and may already be released, for example on a
			// second stop or after the timeout.
			if (wakeLockAlarm.isHeld()) {
				wakeLockAlarm.release();
			}
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			resetStreamVolume();
		} catch (Exception e) {
			Log.e("Stopping the alarm failed", e);
		}
	}

	static synchronized void init(Context ctx) {
		assert ctx != null;
		Alarm.context = ctx;

		// to work while being in sleep mode
		PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		Alarm.wakeLockAlarm = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"com.telnolin.android.theftprotection.Alarm");
		// Without reference counting, one release frees the lock however many start calls acquired
		// it.
		Alarm.wakeLockAlarm.setReferenceCounted(false);

		Log.i("Alarm context set");
	}
}
