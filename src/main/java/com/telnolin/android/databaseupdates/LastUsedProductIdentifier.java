package com.telnolin.android.databaseupdates;

import android.content.Context;

import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.internal.utils.storage.StorageKey;

/**
 * Persists the last used product identifier.
 */
final class LastUsedProductIdentifier
{
    /**
     * The key is prefixed with the package name to keep it apart from other stored values. An
     * empty string is the value when nothing is stored.
     */
    private static final StorageKey LAST_USED_PRODUCT_IDENTIFIER = new StorageKey(getFullKey("lastUsedProductIdentifier"), String.class, "");
    
    private LastUsedProductIdentifier()
    {
    }
    
    private static String getFullKey(String key)
    {
        // For example, "lastUsedProductIdentifier" becomes
        // "com.telnolin.android.databaseupdates.lastUsedProductIdentifier".
        return "com.telnolin.android.databaseupdates." + key;
    }

    /**
     * Stores the last used product identifier.
     *
     * @param context Must not be <code>null</code>.
     * @param value Must not be <code>null</code>.
     */
    static void set(Context context, String value)
    {
        assert context != null;
        assert value != null;
        
        // Overwrites any previously stored identifier.
        Storage.getInstance().setString(context, LAST_USED_PRODUCT_IDENTIFIER, value);
    }
    
    /**
     * Returns the stored product identifier, an empty string if none has been stored.
     *
     * @param context Must not be <code>null</code>.
     */
    static String get(Context context)
    {
        assert context != null;
        
        return Storage.getInstance().getString(context, LAST_USED_PRODUCT_IDENTIFIER);
    }
}
