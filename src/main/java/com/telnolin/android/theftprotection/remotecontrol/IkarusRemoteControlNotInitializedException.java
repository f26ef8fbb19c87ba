package com.telnolin.android.theftprotection.remotecontrol;

/**
 * Signals that the remote control module has not been initialized using
 * IkarusRemoteControl.initialize.
 *
 */
public final class IkarusRemoteControlNotInitializedException extends RuntimeException {

	private static final long serialVersionUID = -3663135632147165851L;

	/**
	 * Package-private, so only this package throws it; callers can only catch it.
	 */
	IkarusRemoteControlNotInitializedException() {
		super("IKARUS Remote Control not initialized");
	}
}
