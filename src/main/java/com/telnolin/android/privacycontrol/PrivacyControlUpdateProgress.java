package com.telnolin.android.privacycontrol;

/**
 * Information on the progress of an {@link IkarusPrivacyControlUpdater Privacy Control ratings update} in progress.
 */
public final class PrivacyControlUpdateProgress {


	/**
	 * Zero of zero bytes, which satisfies the constructor's invariants.
	 */
	static final PrivacyControlUpdateProgress JUST_STARTED = new PrivacyControlUpdateProgress(0, 0);



	private final long bytesDownloadSoFar;

	private final long bytesToBeDownloaded;

	PrivacyControlUpdateProgress(final long bytesDownloadSoFar, final long bytesToBeDownloaded) {

		// These checks run only with assertions enabled. Without them, any values are stored as
		// given.
		assert 0 <= bytesDownloadSoFar;
		assert 0 <= bytesToBeDownloaded;

		assert bytesDownloadSoFar <= bytesToBeDownloaded;

		this.bytesDownloadSoFar = bytesDownloadSoFar;
		this.bytesToBeDownloaded = bytesToBeDownloaded;
	}

	/**
	 * @return Always smaller or equal to {@link #getBytesToBeDownloaded()}
	 */
	public long getBytesDownloadSoFar() {

		assert 0 <= bytesDownloadSoFar;
		assert bytesDownloadSoFar <= bytesToBeDownloaded;

		return bytesDownloadSoFar;
	}

	/**
	 * @return Always greater than or equal to {@link #getBytesDownloadSoFar()}
	 */
	public long getBytesToBeDownloaded() {

		assert 0 <= bytesToBeDownloaded;
		assert bytesToBeDownloaded >= bytesDownloadSoFar;

		return bytesToBeDownloaded;
	}
}
