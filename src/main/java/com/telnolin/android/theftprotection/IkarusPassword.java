/*
 * Stores, checks and clears a single password by keeping only its MD5 hex digest in Storage under
 * one key, never the plain text. savePassword and equalsSavedPassword both run the input through
 * the same private hash, so a check succeeds only when the two digests match exactly. The empty
 * string means "no password" throughout: the key defaults to it, clearPassword writes it, and
 * isPasswordSaved tests against it. equalsSavedPassword therefore needs a prior non-empty save, or
 * it throws NoIkarusPasswordAvailableException.
 */
package com.telnolin.android.theftprotection;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.internal.utils.storage.StorageKey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The only purpose of {@link IkarusPassword} is the save/check/clear functionality of the IKARUS password. No technical components make use of this password.
 * <p/>
 * {@link IkarusPassword} only saves an MD5 hash of the password.
 *
 */
public final class IkarusPassword {
    /**
     * Defaults to the empty string, so a key that was never written reads as "no password saved".
     */
    private static final StorageKey STORAGE_KEY = new StorageKey("com.telnolin.android.theftprotection.passwordHash", String.class, "");

    private IkarusPassword() {}

    /**
     * Returns a 32-character lowercase hex digest for non-empty text and the empty string for
     * empty text. Hashing the empty string this way means saving "" has the same effect as
     * clearPassword.
     */
    private static String hash(final String text) {
        assert null != text;
        String hash;

        try {
            if (text.equals("")) {
                hash = "";
            } else {
                MessageDigest md;
                final StringBuffer hexString = new StringBuffer();
                md = MessageDigest.getInstance("MD5");
                md.update(text.getBytes());
                final byte[] byteData = md.digest();
                for (final byte aByteData : byteData) {
                    // Adding 0x100 forces three hex digits, and substring(1) drops the leading '1'
                    // to give a zero-padded pair. For example, byte 0x0A gives 266, "10a", then
                    // "0a". Byte -1 gives 511, "1ff", then "ff".
                    final int i = (0xFF & aByteData) + 0x100;
                    hexString.append(Integer.toString(i, 16).substring(1));
                }
                hash = hexString.toString();
                if (hash.equals("")) {
                    Log.e("Hashing produced empty string");
                }
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("Hashing failed", e);
            // An empty result is later read by isPasswordSaved as no password, so saving after
            // this failure leaves no password stored.
            hash = "";
        }

        return hash;
    }

    /**
     * Saves/updates the IKARUS password in the internal storage. The password will be saved as a hash, so the plain-text value cannot be retrieved
     * from the storage.
     *
     * @param plainPasswordString
     *          The plain-text version of the password. It will be saved as a hash.
     */
    public static void savePassword(final Context context, final String plainPasswordString) {
        if (null == context) { throw new NullPointerException("context cannot be null"); }
        if (null == plainPasswordString) { throw new NullPointerException("plainPasswordString cannot be null"); }

        // The same hash routine as equalsSavedPassword, so both sides of a later comparison are
        // digests in the same format.
        final String hash = hash(plainPasswordString);
        Storage.getInstance().setString(context, STORAGE_KEY, hash);
    }

    /**
     * Checks if {@code plainPasswordString} equals the password saved by {@code savePassword}.
     * <p/>
     * A {@link NoIkarusPasswordAvailableException} will be thrown if no IKARUS-password was saved yet.
     *
     * @param plainPasswordString
     *          The plain-text password to compare to the saved one.
     * @return {@code true} if {@code plainPasswordString} equals the saved password, {@code false} otherwise.
     */
    public static boolean equalsSavedPassword(final Context context, final String plainPasswordString) {
        if (null == context) { throw new NullPointerException("context cannot be null"); }
        if (null == plainPasswordString) { throw new NullPointerException("plainPasswordString cannot be null"); }
        // Checked first, so an unset password raises an exception instead of quietly returning
        // false.
        if (!isPasswordSaved(context)) { throw new NoIkarusPasswordAvailableException(); }

        final String plainPasswordHash = hash(plainPasswordString);
        final String savedPasswordHash = Storage.getInstance().getString(context, STORAGE_KEY);

        // Compares digests only; the plain text is never read back from storage.
        return plainPasswordHash.equals(savedPasswordHash);
    }

    /** Clears the password from the internal storage. */
    public static void clearPassword(final Context context) {
        if (null == context) { throw new NullPointerException("context cannot be null"); }

        // Writes the same empty value the key defaults to, so isPasswordSaved returns false
        // afterwards.
        Storage.getInstance().setString(context, STORAGE_KEY, "");
    }

    /** Checks if the IKARUS password is currently saved in the internal storage. */
    public static boolean isPasswordSaved(final Context context) {
        if (null == context) { throw new NullPointerException("context cannot be null"); }

        return !Storage.getInstance().getString(context, STORAGE_KEY).equals("");
    }
}
