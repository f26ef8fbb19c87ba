package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.internal.utils.storage.StorageKey;

import java.util.List;

/**
 * Publicly accessible API for the SMS blacklist SDK.
 */
public final class IkarusSmsBlacklist {
    /**
     * Guards applicationContext. A non-null value marks the SDK as initialized.
     */
    private static final Object LOCK = new Object();
    private static Context applicationContext;
    /**
     * Defaults to false, so blocking stays off until enable(true) is called.
     */
    static final StorageKey BLACKLIST_ACTIVE = new StorageKey(
            getFullPreferenceKey("blacklistActive"), Boolean.class, false);

    private IkarusSmsBlacklist() {
        super();
    }

    /**
     * Prefixes keys with the package name so they stay apart from other keys in the same storage.
     */
    private static String getFullPreferenceKey(final String key) {
        return "com.telnolin.android.smsblacklist." + key;
    }

    private static void checkInitializeCalled() {
        synchronized (LOCK) {
            if (applicationContext == null) {
                throw new IkarusSmsBlacklistNotInitializedException();
            }
        }
    }

    /**
     * Initializes all required components of the IKARUS SMS blacklist.
     *
     * @param context The application context. Cannot be null.
     */
    public static void initialize(final Context context) {
        // Listener callbacks are posted to this handler, so by default they run on the main
        // thread.
        initialize(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Initializes all required components of the IKARUS SMS blacklist.
     *
     * @param context The application context. Cannot be null.
     * @param handler The handler. Cannot be null.
     */
    public static void initialize(final Context context, final Handler handler) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }

        synchronized (LOCK) {
            // Later calls are ignored, including the handler they pass. The receiver's handler may
            // only be set once.
            if (applicationContext != null) {
                Log.w("IkarusSmsBlacklist already initialized, returning");
            } else {
                applicationContext = context;

                SmsBlacklistManager.initialize(applicationContext);
                IkarusSmsBlacklistReceiver.setHandler(handler);
            }
        }
    }

    /**
     * (De)activates the blacklist at runtime.
     * <p/>
     * If the blacklist was initialized for the first time, it is disabled by default.
     *
     * @param active If true, the blacklist is enabled. If false, the blacklist is disabled.
     */
    public static void enable(final boolean active) {
        checkInitializeCalled();
        // The receiver reads this flag on every incoming SMS, so a change applies from the next
        // message on.
        Storage.getInstance().setBoolean(applicationContext, BLACKLIST_ACTIVE, active);
    }

    /**
     * @return Returns if the blacklist is enabled or disabled.
     */
    public static boolean isEnabled() {
        checkInitializeCalled();
        return Storage.getInstance().getBoolean(applicationContext, BLACKLIST_ACTIVE);
    }


    /**
     * Fetches all blacklist entries and returns them as a list.
     *
     * @return List with all blacklist entries
     */
    public static List<BlacklistItem> getItems() {
        checkInitializeCalled();

        final List<BlacklistItem> blacklist = SmsBlacklistManager.getBlacklist();

        assert blacklist != null && !blacklist.contains(null);
        return blacklist;
    }


    /**
     * Adds the given phone number to the blacklist.
     *
     * @param phoneNumber The phone number. Cannot be null.
     */
    public static void addPhoneNumber(final String phoneNumber) {
        if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber cannot be null");
        }

        checkInitializeCalled();
        // The number is stored cleaned. Later lookups compare only its last seven characters.
        SmsBlacklistManager.addToBlacklist(PhoneNumberCleaner.getCleanedPhoneNumber(phoneNumber));
    }

    /**
     * Removes the given phone number from the blacklist.
     *
     * @param phoneNumber The phone number. Cannot be null.
     */
    public static void removePhoneNumber(final String phoneNumber) {
        if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber cannot be null");
        }

        checkInitializeCalled();
        // Removes any entry that shares the cleaned number's last seven characters, not only an
        // exact match.
        SmsBlacklistManager.deleteFromBlacklist(PhoneNumberCleaner.getCleanedPhoneNumber(phoneNumber));
    }

    /**
     * Removes all entries from the blacklist.
     */
    public static void clear() {
        checkInitializeCalled();
        SmsBlacklistManager.clearBlacklist();
    }


    /**
     * Returns the number of times a given number was blocked.
     *
     * @param phoneNumber The phone number. Cannot be null.
     * @return The number of times that the phone number was blocked. If the number is not in the
     * blacklist, 0 is returned.
     */
    public static int getHitCount(final String phoneNumber) {
        if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber cannot be null");
        }
        checkInitializeCalled();

        // Returns -1 if the database query fails.
        return SmsBlacklistManager.getBlacklistHitCount(phoneNumber);
    }

    /**
     * Returns the overall number of blocked SMS.
     *
     * @return The overall number of blocked SMS.
     */
    public static int getHitCountTotal() {
        checkInitializeCalled();
        return SmsBlacklistManager.getBlacklistHitCountTotal();
    }


    /**
     * Registers a listener to get notified about blocked messages.
     *
     * @param listener The listener to register. Cannot be null.
     */
    public static void registerListener(final IkarusSmsBlacklistListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }

        checkInitializeCalled();
        IkarusSmsBlacklistReceiver.addListener(listener);
    }

    /**
     * Unregisters a listener that was previously registered with {@link #registerListener(IkarusSmsBlacklistListener)}
     *
     * @param listener The listener to unregister.  Cannot be null.
     */
    public static void unregisterListener(final IkarusSmsBlacklistListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }

        checkInitializeCalled();
        IkarusSmsBlacklistReceiver.removeListener(listener);
    }
}
