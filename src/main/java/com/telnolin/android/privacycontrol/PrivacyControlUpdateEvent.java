package com.telnolin.android.privacycontrol;

/**
 * Event about a Privacy Control ratings update, carrying the client's data.
 */
public final class PrivacyControlUpdateEvent {

	/**
	 * Data provided by the client that will be passed through to the listeners.
	 */
	private final Object clientData;

	/**
	 * Stores the caller's reference as given. Null is allowed and comes back unchanged from
	 * getClientData.
	 */
	PrivacyControlUpdateEvent(final Object clientData) {
		this.clientData = clientData;
	}

	/**
	 * Returns data provided by the client to Privacy Control, see {@link IkarusPrivacyControlUpdater}
	 * 
	 * @return Additional data provided by and specific to the client application; may be {@code null}
	 */
	public Object getClientData() {
		return clientData;
	}
}
