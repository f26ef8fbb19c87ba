/*
 * Keeps one process-wide set of FileObservers on the public Downloads directory and on each path
 * from ExternalMounts.get(), and passes every named file event to the registered
 * FileObserverImplementation callbacks. The first addObserver call runs init, which registers a
 * broadcast receiver for media mount, removal and eject on the application context and then starts
 * the observers. Each such broadcast stops all observers and rebuilds them for the current mounts.
 * Events arrive on FileObserver's own thread, are turned into absolute paths and are passed to
 * each callback in registration order.
 */
package com.telnolin.android.internal.utils.fileobservation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.FileObserver;

import com.telnolin.android.internal.utils.ExternalMounts;
import com.telnolin.android.internal.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileObservation {
	private static final FileObservation INSTANCE = new FileObservation();
	/**
	 * Guarded by the class lock in init and set only after registration and start have both run,
	 * so later addObserver calls skip them.
	 */
	private static boolean isInitialized = false;

	/**
	 * Resolved once when the class loads; mount paths are compared against this exact string.
	 */
	private static final String DOWNLOAD_DIRECTORY = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			.getAbsolutePath();

	private final List<FileObserver> observers = new ArrayList<FileObserver>();
	/**
	 * Copy-on-write lets notifyObservers iterate under the instance lock while addObserver appends
	 * under the class lock, which is a different monitor.
	 */
	private final List<FileObserverImplementation> observerImplementations = new CopyOnWriteArrayList<FileObserverImplementation>();
	private final List<String> mounts = new ArrayList<String>();

	private final BroadcastReceiver externalStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Receiving intent for URI " + intent.getData());
			try {
				restart();
			} catch (Exception e) {
				Log.e("onReceive failed", e);
			}
		}
	};

	private FileObservation() {
		// Singleton
	}

	private void registerReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);

		// Media broadcasts carry a file URI for the mount point, and a filter without a data
		// scheme matches only intents that have no data, so these intents would be missed without
		// it.
		intentFilter.addDataScheme("file");
		try {
			context.getApplicationContext().registerReceiver(
					FileObservation.INSTANCE.externalStorageReceiver,
					intentFilter);
		} catch (IllegalArgumentException e) {
			Log.e("registerReceiver failed", e);
		}
	}

	/**
	 * Old observers are stopped before start rebuilds the mount list, so a removed volume stops
	 * being watched. The receiver calls this on the main thread.
	 */
	private synchronized void restart() {
		for (FileObserver observer : observers) {
			observer.stopWatching();
		}
		observers.clear();

		start();
	}

	private synchronized void start() {
		mounts.clear();
		mounts.addAll(ExternalMounts.get());

		// An overlap only produces a warning; createAndStartObservers still gives that path a
		// second observer.
		if (mounts.contains(DOWNLOAD_DIRECTORY)) {
			Log.w("Download directory is also mounted directory");
		}

		createAndStartObservers();
	}

	private synchronized void notifyObservers(int event, String filename) {
		for (FileObserverImplementation observerImplementation : observerImplementations) {
			observerImplementation.execute(event, filename);
		}
	}

	private synchronized void handleSystemEvent(int event,
			String directoryBeingObserved, String filename) {
		assert directoryBeingObserved != null;

		// Events without a file name are ignored
		if (filename == null)
			return;

		// For example, leaf name "a.pdf" from the observer on /storage/x becomes
		// "/storage/x/a.pdf". Only direct children are reported, because FileObserver is not
		// recursive.
		String absoluteFileName = directoryBeingObserved + File.separatorChar
				+ filename;
		notifyObservers(event, absoluteFileName);
	}

	private void createAndStartObserver(final String pathOfDirectoryToBeObserved) {
		assert pathOfDirectoryToBeObserved != null;

		// The directory path is captured so each callback knows which watched directory its leaf
		// name belongs to.
		FileObserver observer = new FileObserver(pathOfDirectoryToBeObserved) {
			@Override
			public void onEvent(int event, String leafName) {
				handleSystemEvent(event, pathOfDirectoryToBeObserved, leafName);
			}
		};

		observer.startWatching();
		// Kept so restart can stop it. A FileObserver stops sending events once it is garbage
		// collected, so this reference also keeps it alive.
		observers.add(observer);
	}

	private synchronized void createAndStartObservers() {
		createAndStartObserver(DOWNLOAD_DIRECTORY);
		for (String mount : mounts) {
			createAndStartObserver(mount);
		}
	}

	static synchronized void init(Context context) {
		if (!isInitialized) {
			INSTANCE.registerReceiver(context);
			INSTANCE.start();
			isInitialized = true;
		}
	}

	public static synchronized void addObserver(Context context,
			FileObserverImplementation observer) {
		assert context != null;
		assert observer != null;

		// Runs under the class lock, so two concurrent first callers cannot both register the
		// receiver.
		init(context);

		INSTANCE.observerImplementations.add(observer);
	}

	public static synchronized List<String> getObservedDirectories() {
		List<String> observedDirectories = new ArrayList<String>();
		observedDirectories.add(DOWNLOAD_DIRECTORY);
		// start() rebuilds the list under the instance lock, which the class lock does not hold.
		synchronized (INSTANCE) {
			observedDirectories.addAll(INSTANCE.mounts);
		}
		// A fresh list with Downloads first and then the mounts; changing it does not affect what
		// is observed.
		return observedDirectories;
	}
}
