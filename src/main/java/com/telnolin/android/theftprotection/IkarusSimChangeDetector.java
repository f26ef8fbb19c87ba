/*
 * Detects SIM card changes by comparing the current subscriber ID with the one stored in Storage
 * from the last check. IkarusSimReceiver posts each broadcast onto the handler given to
 * initialize, and that handler calls onBroadcastReceiverAction. A shutdown action sets a flag that
 * suppresses all later checks. A SIM_STATE_CHANGED action compares the two IDs, notifies
 * registered listeners if detection is enabled, and then stores the current ID. initialize must
 * succeed first: it records the application context, verifies permission and receiver
 * declarations, hands the handler to the receiver, and on the very first run seeds the stored ID.
 */
package com.telnolin.android.theftprotection;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.PermissionChecker;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.util.List;

/**
 * {@link IkarusSimChangeDetector} detects SIM card changes and notifies registered listeners about them.
 * <p/>
 * On initialization it checks that {@code com.telnolin.android.theftprotection.IkarusSimReceiver} and its intent filters are declared in the manifest.
 */
public final class IkarusSimChangeDetector {
    /**
     * Guards the one-time assignment of applicationContext in initialize and the check in
     * checkInitializeCalled.
     */
    private static final Object LOCK_APPLICATION_CONTEXT = new Object();
    private static final SafeListenerCollection<Listener> LISTENERS = SafeListenerCollection.newInstance();

    /**
     * Stays null until initialize passes checkManifest; a non-null value is what marks the
     * detector as initialized.
     */
    private static Context applicationContext;
    /**
     * Volatile because it is written and read by code on the handler thread. Nothing here resets
     * it, so once a shutdown is seen, SIM checks and ID updates stop for the rest of the process.
     */
    private static volatile boolean deviceIsShuttingDown = false;

    /**
     * {@link IkarusSimChangeDetector} is not supposed to be instantiated.
     */
    private IkarusSimChangeDetector() {}

    /**
     * Returns the manifest entry for IkarusSimReceiver, or null if it is missing or the package
     * declares no receivers. A declared but disabled receiver throws instead of returning null.
     */
    private static ActivityInfo getSimReceiverInfo(final PackageInfo packageInfo) {
        if (null == packageInfo.receivers) { return null; }
        for (final ActivityInfo receiverInfo : packageInfo.receivers) {
            // Only check the name. As we can be sure that the ‘receiver’ tag only contains receivers, no further checks are required.
            if (receiverInfo.name.equals(IkarusSimReceiver.class.getName())) {
                if (receiverInfo.enabled) {
                    return receiverInfo;
                } else {
                    throw new ManifestRequirementsNotMetException(IkarusSimReceiver.class.getName() + " not enabled");
                }
            }
        }

        return null;
    }

    /**
     * Resolves which receivers would handle a broadcast with this action. It returns true only if
     * IkarusSimReceiver is among them, which shows its intent filter is declared for that action.
     */
    private static boolean hasSimReceiverIntent(final String action) {
        // We really need a PackageManager since queryBroadcastReceivers is not available in the Context class, but in PackageManager instead.
        final PackageManager pm = applicationContext.getPackageManager();

        final Intent intent = new Intent(action);
        final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        for (final ResolveInfo receiver : receivers) {
            if ((null != receiver.activityInfo) && receiver.activityInfo.name.equals(IkarusSimReceiver.class.getName())) { return true; }
        }

        return false;
    }

    private static void checkSimReceiverIntent(final String action) {
        if (!hasSimReceiverIntent(action)) {
            throw new ManifestRequirementsNotMetException(action + " intent filter for " + IkarusSimReceiver.class.getName());
        }
    }

    /**
     * The permission is checked before anything else. Each missing requirement throws
     * ManifestRequirementsNotMetException, which initialize uses to undo its setup.
     */
    private static void checkManifest() {
        if (!PermissionChecker.hasOwnAppPermission(applicationContext, permission.READ_PHONE_STATE)) {
            throw new ManifestRequirementsNotMetException(permission.READ_PHONE_STATE);
        }

        // Check packageInfo and receivers.
        final PackageInfo packageInfo = CommonManifestChecker.getOwnPackageInfo(applicationContext);
        // When the package info cannot be obtained, every receiver and intent-filter check below
        // is skipped, and only the permission check has applied.
        if (packageInfo != null) {
            if (!CommonManifestChecker.hasApplicationSubclass(packageInfo)) {
                Log.w("There is no <application> tag in your manifest file. You are encouraged to put your IkarusSimChangeDetector.initialize call into an Application subclass.");
            }

            if (null == getSimReceiverInfo(packageInfo)) {
                throw new ManifestRequirementsNotMetException(IkarusSimReceiver.class.getName() + " declaration");
            }

            checkSimReceiverIntent("android.intent.action.ACTION_SHUTDOWN");
            checkSimReceiverIntent("android.intent.action.QUICKBOOT_POWEROFF");
            checkSimReceiverIntent("android.intent.action.SIM_STATE_CHANGED");
        }
    }

    /**
     * Returns true when a subscriber ID can be read or the SIM is reported absent. A SIM that is
     * present but whose ID is still null counts as not ready. This avoids comparing a temporary ""
     * against the stored ID.
     */
    private static boolean isSimCardReady() {
        // An absent SIM card is a known state as well, so that a removal can be detected.
        final TelephonyManager telephonyManager = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        return (null != telephonyManager.getSubscriberId()) || (TelephonyManager.SIM_STATE_ABSENT == telephonyManager.getSimState());
    }

    private static String getCurrentSimCardId() {
        final TelephonyManager telephonyManager = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        // An absent SIM maps to "", the same value as the PREVIOUS_SIM_CARD_ID default. So removal
        // and insertion both show up as changes.
        return null == telephonyManager.getSubscriberId() ? "" : telephonyManager.getSubscriberId();
    }

    private static void checkSimCardChange() {
        Log.i("Checking SIM change");

        if (!deviceIsShuttingDown) {
            if (isSimCardReady()) {
                final String currentSimCardId = getCurrentSimCardId();
                final String previousSimCardId = Storage.getInstance().getString(applicationContext, PreferenceKeys.PREVIOUS_SIM_CARD_ID);

                Log.i("Current: " + currentSimCardId + ", previous: " + previousSimCardId);

                assert null != currentSimCardId;
                assert null != previousSimCardId;

                // For example, if "A" is stored and the SIM is removed, listeners get ("A", "").
                // Reinserting the card then reports ("", "A").
                if (!previousSimCardId.equals(currentSimCardId)) {
                    Log.i("SIM changed");

                    // When detection is disabled, listeners are skipped, but the stored ID below
                    // is still updated. Enabling detection later therefore does not report changes
                    // that happened while it was off.
                    if (Storage.getInstance().getBoolean(applicationContext, PreferenceKeys.SIM_CHANGE_DETECTION_ENABLED)) {
                        LISTENERS.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
                            @Override
                            protected void doRun(final Listener listener) {
                                listener.onSimChanged(previousSimCardId, currentSimCardId);
                            }
                        });
                    }
                } else {
                    Log.i("SIM unchanged");
                }

                // Runs whether or not the ID changed, so the next broadcast compares against the
                // ID seen now.
                setCurrentSimCardIdAsNormal();
            } else {
                Log.w("SIM not ready");
            }
        } else {
            Log.w("Device is shutting down");
        }
    }

    private static void onShutdown() {
        deviceIsShuttingDown = true; // Prevents from counting a SIM removal as SIM change when shutting the device down and then re-inserting the SIM.
    }

    private static void setCurrentSimCardIdAsNormal() {
        if (!deviceIsShuttingDown) {
            final String currentSimCardId = getCurrentSimCardId();
            Log.i("Setting new SIM id: " + currentSimCardId);

            Storage.getInstance().setString(applicationContext, PreferenceKeys.PREVIOUS_SIM_CARD_ID, currentSimCardId);
        } else {
            Log.w("Device is shutting down");
        }
    }

    /**
     * Guards every public method except initialize. It throws
     * IkarusSimChangeDetectorNotInitializedException until initialize has succeeded.
     */
    private static void checkInitializeCalled() {
        synchronized (LOCK_APPLICATION_CONTEXT) {
            if (null == applicationContext) { throw new IkarusSimChangeDetectorNotInitializedException(); }
        }
    }

    /**
     * The stored flag persists across process restarts, so the seeding happens only on the first
     * successful initialize ever. Later starts keep the stored ID and can detect a swap made while
     * the app was not running.
     */
    private static void setCurrentSimAsNormalIfFirstCall() {
        if (!Storage.getInstance().getBoolean(applicationContext, PreferenceKeys.SIM_CHANGE_DETECTION_INITIALIZED)) {
            setCurrentSimCardIdAsNormal();
            Storage.getInstance().setBoolean(applicationContext, PreferenceKeys.SIM_CHANGE_DETECTION_INITIALIZED, true);
        }
    }

    /**
     * Runs on the handler thread, posted by IkarusSimReceiver. Actions other than the three
     * checked here are ignored.
     */
    static void onBroadcastReceiverAction(final String action) {
        assert null != action;

        Log.i(action);

        if (action.equals("android.intent.action.ACTION_SHUTDOWN") || action.equals("android.intent.action.QUICKBOOT_POWEROFF")) {
            onShutdown();
        } else {
            if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                checkSimCardChange();
            }
        }
    }

    /**
     * Initializes SIM-change detection. This should be called from the {@code onCreate()} method of the application class.
     *
     * @param context
     *         The context must be set. Non-application contexts will be stored as an application context.
     */
    public static void initialize(final Context context) {
        // The main-looper handler means SIM checks and listener callbacks run on the main thread.
        initialize(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Initializes SIM-change detection. This should be called from the {@code onCreate()} method of the application class.
     *
     * @param context
     *         The context must be set. Non-application contexts will be stored as an application context.
     * @param handler
     *         The handler on which all method calls to an {@link IkarusSimChangeDetector.Listener} will be executed.
     */
    public static void initialize(final Context context, final Handler handler) {
        if (null == context) { throw new NullPointerException("context cannot be null"); }
        if (null == handler) { throw new NullPointerException("handler cannot be null"); }

        // The lock serialises concurrent initialize calls, so only the first one sets up the
        // detector and later ones just log a warning.
        synchronized (LOCK_APPLICATION_CONTEXT) {
            if (null != applicationContext) {
                Log.w("SIM-change detection already initialized, returning");
            } else {
                // Assigned before checkManifest because the checks read applicationContext.
                applicationContext = context.getApplicationContext();

                try {
                    checkManifest();
                } catch (final RuntimeException e) {
                    // Not initialized, so that a later call checks again.
                    applicationContext = null;
                    throw e;
                }
                // Reached only once per process, since applicationContext stays non-null after
                // success. This matches setHandler's assertion that no handler was set before.
                IkarusSimReceiver.setHandler(handler);
                setCurrentSimAsNormalIfFirstCall();
            }
        }
    }

    /**
     * Enables or disables SIM-change detection.
     *
     * @param enabled
     *         if {@code true}, SIM-change detection will be enabled, otherwise it will be disabled.
     */
    public static void enable(final boolean enabled) {
        checkInitializeCalled();
        // Persisted in Storage, so the setting survives restarts. It is read on every SIM check
        // rather than cached.
        Storage.getInstance().setBoolean(applicationContext, PreferenceKeys.SIM_CHANGE_DETECTION_ENABLED, enabled);
    }

    public static boolean isEnabled() {
        checkInitializeCalled();
        return Storage.getInstance().getBoolean(applicationContext, PreferenceKeys.SIM_CHANGE_DETECTION_ENABLED);
    }

    /** Registers an {@link IkarusSimChangeDetector.Listener} to receive events. */
    public static void registerListener(final IkarusSimChangeDetector.Listener listener) {
        if (null == listener) { throw new NullPointerException("listener cannot be null"); }

        checkInitializeCalled();
        LISTENERS.add(listener);
    }

    /** Unregisters a {@link IkarusSimChangeDetector.Listener}, so this listener does not receive any more events. */
    public static void unregisterListener(final IkarusSimChangeDetector.Listener listener) {
        if (null == listener) { throw new NullPointerException("listener cannot be null"); }

        checkInitializeCalled();
        LISTENERS.remove(listener);
    }

    /**
     * This interface provides callbacks for the SIM-change detection.
     * <p/>
     * The methods of a {@link Listener} will be called from the handler supplied earlier when calling one of the
     * {@link IkarusSimChangeDetector#initialize(android.content.Context, android.os.Handler)} methods.
     * <p/>
     * <b>Only methods of a {@link Listener} that was previously registered using {@link IkarusSimChangeDetector#registerListener(Listener)} will receive events.</b>
     */
    public interface Listener {
        void onSimChanged(final String previousSimCardId, final String currentSimCardId);
    }

    /**
     * Every key is prefixed with the package name. The defaults are disabled detection, an empty
     * previous ID and not yet initialized.
     */
    private static final class PreferenceKeys {
        private static String getFullKey(final String additionalKey) {
            return "com.telnolin.android.theftprotection." + additionalKey;
        }

        private static final StorageKey SIM_CHANGE_DETECTION_ENABLED = new StorageKey(getFullKey("simChangeProtectionEnabled"), Boolean.class, false);
        private static final StorageKey PREVIOUS_SIM_CARD_ID = new StorageKey(getFullKey("previousSimCardId"), String.class, "");
        private static final StorageKey SIM_CHANGE_DETECTION_INITIALIZED = new StorageKey(getFullKey("simChangeDetectionInitialized"), Boolean.class, false);
    }
}
