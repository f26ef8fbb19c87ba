package com.telnolin.android.smsblacklist;

/**
 * Data class that represents a phone number (blacklist entry) and some extra information (hit count).
 */
public final class BlacklistItem {
    private final String number;
    private final int hitCount;

    /**
     * Package-private. The number is the form the user entered, and hitCount is never negative.
     */
    BlacklistItem(final String number, final int hitCount) {
        assert number != null;
        assert (hitCount >= 0);

        this.number = number;
        this.hitCount = hitCount;
    }

    /**
     * @return The phone number as stored in the blacklist.
     */
    public String getPhoneNumber() {
        return number;
    }

    /**
     * @return The number of times the phone number was blocked.
     */
    public int getHitCount() {
        return hitCount;
    }
}
