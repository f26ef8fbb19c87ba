/*
 * Receives the sender number of each blocked SMS and a signal whenever the blacklist changes.
 */
package com.telnolin.android.smsblacklist;

/**
 * Notified on the blacklist's handler when an SMS was blocked and when the blacklist changed.
 */
public interface IkarusSmsBlacklistListener {
    void onSmsBlocked(String phoneNumber);

    void onSmsBlacklistChanged();
}
