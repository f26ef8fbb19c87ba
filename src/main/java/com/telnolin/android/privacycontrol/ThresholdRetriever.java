/*
 * Supplies fixed privacy rating thresholds: dangerous above 0.24, safe below 0.13.
 */
package com.telnolin.android.privacycontrol;

final class ThresholdRetriever {

	static double getRatingThresholdDangerous() {


		return 0.24;
	}

	static double getRatingThresholdSafe() {


		return 0.13;
	}
	private ThresholdRetriever() {
	}
}
