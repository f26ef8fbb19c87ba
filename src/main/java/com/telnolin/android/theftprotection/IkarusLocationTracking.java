/*
 * Obtains a device location through a fallback chain and hands it to a subclass through
 * onLocationInformationAvailable, or reports failure through onLocationCannotBeObtained. run
 * starts GPS updates if that provider is enabled, otherwise network updates, otherwise the last
 * known fix. Each live stage has a one-minute timeout that removes its listener and moves on to
 * the next stage. A TimedLocationListener cancels its own stage's timeout on the first fix,
 * reports the fix and unregisters itself. Static helpers check whether a provider is available and
 * build a map query string from a location.
 */
package com.telnolin.android.theftprotection;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;

/**
 * This class encapsulates the functionality of obtaining the current location using Android's
 * location APIs.
 *
 * To use this functionality, you create an instance of a subclass of this class, implementing the
 * two abstract methods; this instance can be used any number of times, by calling its run()
 * method.
 */
public abstract class IkarusLocationTracking {

	/**
	 * Character cap, sign and decimal point included, applied to each coordinate in the map query.
	 */
	private static final int MAX_COORDINATE_STRING_LENGTH = 10;

	/* One minute until the GPS listener gives up: */
	private static final long GPS_LISTENER_TIMEOUT_MILLISECONDS = 6 * 10 * 1000;

	/* One minute until the network listener gives up: */
	private static final long NETWORK_LISTENER_TIMEOUT_MILLISECONDS = 6 * 10 * 1000;

	/**
	 * First-stage timeout: after removing the GPS listener it falls through to the network stage.
	 */
	private class GpsLocationListenerTimeout extends LocationListenerTimeout {

		@Override
		protected void additionalStep() {
			Log.i("GPS location listener timed out, starting network location listener");
			startNetworkLocationObtaining();
		}

		@Override
		public String toString() {
			return GpsLocationListenerTimeout.class.getSimpleName();
		}
	}

	/**
	 * Second-stage timeout: after removing the network listener it falls back to the last known
	 * position.
	 */
	private class NetworkLocationListenerTimeout extends LocationListenerTimeout {

		@Override
		protected void additionalStep() {
			Log.i("Network location listener timed out, attempting to retrieve last known location");
			tryLastKnownPosition();
		}

		@Override
		public String toString() {
			return NetworkLocationListenerTimeout.class.getSimpleName();
		}
	}

	/**
	 * Posted once per stage; starting the stage clears the flag. If the stage's listener delivers
	 * a location first, cancel sets the flag, so the later run does nothing.
	 */
	private abstract class LocationListenerTimeout implements Runnable {

		/**
		 * The start method of each stage resets this to false before posting, so an instance
		 * canceled on one run can fire again on a later run.
		 */
		private boolean canceled = false;
		/**
		 * Set once by the outer constructor; run asserts that it is present.
		 */
		private LocationListener listenerToBeStopped;

		public void setListenerToBeStopped(final LocationListener listener) {
			assert listener != null;
			this.listenerToBeStopped = listener;
		}

		public final void run() {
			assert listenerToBeStopped != null;
			Log.i("LocationListenerTimeout run() called, canceled == "
					+ (canceled ? "true" : "false"));
			// A canceled timeout still runs when its post comes due but does nothing, so a stage
			// that already delivered a fix neither removes its listener twice nor starts the next
			// stage.
			if (!canceled) {
				stopLocationListener();
				additionalStep();
			}
		}

		private final void cancel() {
			canceled = true;
		}

		private void stopLocationListener() {
			final LocationManager locationManager = (LocationManager) context.getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);
			// If no LocationManager is returned, the listener is left registered but
			// additionalStep still runs.
			if (locationManager != null) {
				Log.i("Timeout reached, stopping " + toString());
				locationManager.removeUpdates(listenerToBeStopped);
			}
		}

		protected abstract void additionalStep();
	}

	private class TimedLocationListener implements LocationListener {

		private final LocationListenerTimeout timeout;

		public TimedLocationListener(final LocationListenerTimeout timeout) {
			assert timeout != null;
			this.timeout = timeout;
		}

		/**
		 * Cancel comes before reporting; the handler post is not removed, so the flag is what
		 * keeps the timeout from starting the next stage.
		 */
		public void onLocationChanged(final Location location) {
			Log.i("Received location, canceling corresponding timeout");
			timeout.cancel();
			onLocationInformationAvailable(location);
			final LocationManager locationManager = (LocationManager) context.getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);
			// Unregistering after the first fix stops further updates from this provider for the
			// current run.
			locationManager.removeUpdates(this);
		}

		/**
		 * Provider state changes are ignored; a provider disabled mid-stage is handled only by the
		 * stage's timeout.
		 */
		public void onProviderDisabled(final String provider) {

		}

		public void onProviderEnabled(final String provider) {

		}

		public void onStatusChanged(final String provider, final int status, final Bundle extras) {

		}
	}

	/**
	 * Separate handlers for the two stages, each bound to the Looper of the constructing thread.
	 */
	private final Handler gpsTimeoutHandler = new Handler();
	private final Handler networkTimeoutHandler = new Handler();
	private final Context context;

	private final LocationListenerTimeout gpsLocationListenerTimeout;
	private final LocationListenerTimeout networkLocationListenerTimeout;
	private final LocationListener gpsLocationListener;
	private final LocationListener networkLocationListener;

	protected abstract void onLocationCannotBeObtained();

	protected abstract void onLocationInformationAvailable(Location location);

	/**
	 * Links each timeout to its listener and each listener to its timeout, so each can stop the
	 * other; all four objects are reused on every run.
	 */
	public IkarusLocationTracking(final Context context) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		this.context = context;
		this.gpsLocationListenerTimeout = new GpsLocationListenerTimeout();
		this.networkLocationListenerTimeout = new NetworkLocationListenerTimeout();
		this.gpsLocationListener = new TimedLocationListener(gpsLocationListenerTimeout);
		this.networkLocationListener = new TimedLocationListener(networkLocationListenerTimeout);
		this.gpsLocationListenerTimeout.setListenerToBeStopped(gpsLocationListener);
		this.networkLocationListenerTimeout.setListenerToBeStopped(networkLocationListener);
	}

	/**
	 * Always begins with the GPS stage; later stages are reached through timeouts or disabled
	 * providers.
	 */
	public final void run() {
		startGpsLocationObtaining();
	}

	private void startGpsLocationObtaining() {
		final LocationManager locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// try getting the location from the GPS, if one exists
				Log.i("Starting GPS location listener");
				// Clearing the flag re-arms a timeout that was canceled on an earlier run.
				gpsLocationListenerTimeout.canceled = false;
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 50.0f,
						gpsLocationListener);

				Log.i("Starting GPS timeout");
				// Removing any pending post first leaves a single timeout, so calling run again
				// restarts the one-minute window.
				gpsTimeoutHandler.removeCallbacks(gpsLocationListenerTimeout);
				gpsTimeoutHandler.postDelayed(gpsLocationListenerTimeout,
						GPS_LISTENER_TIMEOUT_MILLISECONDS);
			} else {
				Log.i("No GPS available");
				startNetworkLocationObtaining();
			}
		} else {
			Log.e("getSystemService(Context.LOCATION_SERVICE)"
					+ " returned null for GPS service!");
			// Without a LocationManager no stage can run, so failure is reported at once.
			onLocationCannotBeObtained();
		}
	}

	private void startNetworkLocationObtaining() {
		final LocationManager locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
				Log.i("Starting network location listener");
				networkLocationListenerTimeout.canceled = false;
				// try getting the location from the network service, if one exists
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000,
						50.0f, networkLocationListener);

				Log.i("Starting network timeout");
				networkTimeoutHandler.removeCallbacks(networkLocationListenerTimeout);
				networkTimeoutHandler.postDelayed(networkLocationListenerTimeout,
						NETWORK_LISTENER_TIMEOUT_MILLISECONDS);
			} else {
				Log.i("No network service available, attempting to retrieve last known location");
				tryLastKnownPosition();
			}
		} else {
			// This branch only logs; neither subclass callback runs.
			Log.e("getSystemService(Context.LOCATION_SERVICE) returned null for network service, "
					+ "cannot do anything else!");
		}
	}

	private void tryLastKnownPosition() {
		final LocationManager locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		// A cached GPS fix is preferred; the network provider's cached fix is used only when GPS
		// has none.
		Location lastKnownLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (lastKnownLocation == null) {
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (lastKnownLocation == null) {
			Log.e("Sending SMS error message because retrieving last known location failed for both"
					+ " GPS and network service type!");
			onLocationCannotBeObtained();
		} else {
			Log.i("Sending last known location SMS");
			onLocationInformationAvailable(lastKnownLocation);
		}
	}

	/**
	 * True if either provider is enabled; false when no LocationManager is returned.
	 */
	public static boolean isAvailable(final Context context) {
		final LocationManager locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);

		return locationManager != null ?
				locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				: false;
	}

	private static String getCoordinateAsString(final double coordinate) {
		final String coordinateString = String.valueOf(coordinate);
		// For example, 48.208174876 (12 characters) becomes 48.2081748, and -16.3738189 (11
		// characters) becomes -16.373818.
		return coordinateString.length() > MAX_COORDINATE_STRING_LENGTH ?
				coordinateString.substring(0, MAX_COORDINATE_STRING_LENGTH) : coordinateString;
	}

	/**
	 * Builds a query for the maps.google host under the given top-level domain, with latitude and
	 * longitude joined by ",+" and each one truncated by getCoordinateAsString.
	 */
	public static String getGoogleMapsAddress(final String topLevelDomain, final Location location) {
		if (topLevelDomain == null) {
			throw new NullPointerException("topLevelDomain cannot be null");
		}
		if (location == null) {
			throw new NullPointerException("location cannot be null");
		}
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();

		return "http://maps.google." + topLevelDomain + "/?q=" + getCoordinateAsString(latitude)
				+ ",+" + getCoordinateAsString(longitude);
	}
}
