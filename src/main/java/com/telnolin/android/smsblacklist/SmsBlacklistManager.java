/*
 * Static facade over one shared SmsBlacklistDatabaseClient that stores blacklisted phone numbers
 * and counts blacklist hits. initialize must run once before any other call, because every
 * operation goes through the shared client. Edits and queries are synchronized on the class.
 * Adding a new number or deleting one also calls
 * IkarusSmsBlacklistReceiver.notifyListenersAboutChange. Hit counts come back as -1 on error and
 * are otherwise non-negative.
 */
package com.telnolin.android.smsblacklist;

import android.content.Context;

import java.util.List;

final class SmsBlacklistManager {

	/**
	 * Shared by all static methods and null until initialize runs, so any call made before it
	 * fails with a NullPointerException.
	 */
	private static SmsBlacklistDatabaseClient databaseClient = null;

	private SmsBlacklistManager() {
		// should not be instantiated
	}

	///////////////////////////////////////////////////////////////////////////
	// Methods concerning blacklist edits
	///////////////////////////////////////////////////////////////////////////

	static synchronized void addToBlacklist(String phoneNumber) {
		assert phoneNumber != null;
		// Duplicates are skipped: a number already present causes neither a listener notification
		// nor a database write. The class lock is held here, so the check and the insert cannot
		// interleave with another synchronized call.
		if (!isNumberInBlacklist(phoneNumber)) {
			IkarusSmsBlacklistReceiver.notifyListenersAboutChange();
			databaseClient.addToBlacklist(phoneNumber);
		}
	}

	static synchronized void deleteFromBlacklist(String phoneNumber) {
		assert phoneNumber != null;

		databaseClient.deleteFromBlacklist(phoneNumber);
		IkarusSmsBlacklistReceiver.notifyListenersAboutChange();
	}

	static synchronized List<BlacklistItem> getBlacklist() {
		return databaseClient.getBlacklist();
	}

	static synchronized boolean isNumberInBlacklist(String phoneNumber) {
		assert phoneNumber != null;
		return databaseClient.isNumberInBlacklist(phoneNumber);
	}

	///////////////////////////////////////////////////////////////////////////
	// Methods concerning blacklist logging
	///////////////////////////////////////////////////////////////////////////

	private static synchronized void logBlacklistHit(String phoneNumber) {
		assert phoneNumber != null;
		databaseClient.logBlacklistHit(phoneNumber);
	}

	static synchronized int getBlacklistHitCountTotal() {
		final int count = databaseClient.getBlacklistHitCountTotal();
		// -1 signals an error
		assert count == -1 || count >= 0;
		return count;
	}

	static synchronized int getBlacklistHitCount(String phoneNumber) {
		assert phoneNumber != null;
		final int count = databaseClient.getBlacklistHitCount(phoneNumber);
		// -1 signals an error
		assert count == -1 || count >= 0;
		return count;
	}

	///////////////////////////////////////////////////////////////////////////
	// Convenience methods
	///////////////////////////////////////////////////////////////////////////

	static void blockSms(String phoneNumber) {
		// Blocking only records a hit for the number through logBlacklistHit.
		logBlacklistHit(phoneNumber);
	}

	static void clearBlacklist() {
		// Works on a snapshot from getBlacklist. Each delete takes the class lock separately and
		// notifies listeners once per entry; an empty list does nothing.
		final List<BlacklistItem> blacklist = getBlacklist();

		for (BlacklistItem item : blacklist)
			deleteFromBlacklist(item.getPhoneNumber());
	}

	static void initialize(Context context) {
		assert context != null;
		// With assertions enabled, a second initialization is rejected; with them disabled, a
		// second call replaces the client.
		assert SmsBlacklistManager.databaseClient == null;

		SmsBlacklistManager.databaseClient = new SmsBlacklistDatabaseClient(context);
	}
}
