package com.telnolin.android.privacycontrol;

import com.telnolin.android.internal.utils.Log;

public final class IkarusPrivacyRatingThresholds {

	/**
	 * Only logs. Out-of-range values are still returned unchanged.
	 */
	private static void checkThreshold(final double threshold) {

		if (0.0 > threshold) {
			Log.w(threshold + " < 0.0"); //$NON-NLS-1$
		} else if (1.0 < threshold) {
			Log.w(threshold + " > 1.0");  //$NON-NLS-1$
		} 
	}

	/**
	 * @return The value between 0.0 and max 1.0 above which the privacy rating will be considered 'dangerous'
	 */
	public static double getDangerous() {

		final double threshold = ThresholdRetriever.getRatingThresholdDangerous();

		checkThreshold(threshold);

		// Warns when the thresholds are inverted, with dangerous below safe, but still returns the
		// value.
		if (threshold < ThresholdRetriever.getRatingThresholdSafe()) {
			Log.w(threshold + " < threshold for safe ratings"); //$NON-NLS-1$
		}

		return threshold;
	}

	/**
	 * @return The value between 0.0 and max 1.0 below which the privacy rating will be considered 'safe'
	 */
	public static double getSafe() {

		final double threshold = ThresholdRetriever.getRatingThresholdSafe();

		if (threshold > ThresholdRetriever.getRatingThresholdDangerous()) {
			Log.w(threshold + " > threshold for dangerous ratings"); //$NON-NLS-1$
		}

		return threshold;
	}
	private IkarusPrivacyRatingThresholds() {
	}
}
