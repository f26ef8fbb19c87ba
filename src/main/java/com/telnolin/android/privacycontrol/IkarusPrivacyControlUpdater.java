package com.telnolin.android.privacycontrol;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.PermissionChecker;
import com.telnolin.android.internal.utils.ProductIdentifierChecker;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.utils.MalformedIkarusProductIdentifierException;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

/**
 * Methods for updating the Privacy Control ratings needed to calculate privacy ratings.
 */
public final class IkarusPrivacyControlUpdater {

	/**
	 * Callback for an availability check. The package-private handleResult and handleError are the
	 * only entry points, so only this package can deliver results. Subclasses implement the do*
	 * hooks.
	 */
	public abstract static class AvailabilityCheckResultHandler {
		protected abstract void doHandleResult(boolean updateAvailable);
		
		protected abstract void doHandleError();

		void handleResult(final boolean updateAvailable) {
			doHandleResult(updateAvailable);
		}
		void handleError() {
			doHandleError();
		}
	}

	/**
	 * Buffer size in bytes, used by the overloads that take none.
	 */
	private static final int DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE = 1024; // 1KB.



	/**
	 * 
	 * @param context Application or activity context; must not be {@code null}
	 * @param productId The product to update the ratings data for; must not be {@code null}
	 * @param clientData Data provided by the client that will be passed through to the listeners; may be {@code null}
	 */
	public static void start(final Context context, final String productId, final Object clientData) {
		// Listeners run on the main looper unless the longer overload is given another Handler.
		start(context, productId, clientData, DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE, new Handler(Looper.getMainLooper()));
	}


	/**
	 * @param context Application or activity context; must not be {@code null}
	 * @param productId The product to update the ratings data for; must not be {@code null}
	 * @param clientData Data provided by the client that will be passed through to the listeners; may be {@code null}
	 * @param bufferSize Size of the download buffer; must be > 0
	 * @param handlerForListeners The {@link Handler} on which to execute listeners; must not be {@code null}
	 */
	public static void start(final Context context, final String productId, final Object clientData, final int bufferSize, final Handler handlerForListeners) {


		// The checks run in a fixed order: nulls, buffer size, handler, own manifest permissions,
		// then product id format. With several bad arguments, the first failing check decides the
		// exception.
		if (null == context) {
			throw new NullPointerException("context cannot be null"); //$NON-NLS-1$
		}
		if (null == productId) {
			throw new NullPointerException("productId cannot be null"); //$NON-NLS-1$
		}

		if (bufferSize <= 0) {
			throw new IllegalPrivacyControlDownloadBufferSizeException(bufferSize);
		}

		if (null == handlerForListeners) {
			throw new NullPointerException("handlerForListeners cannot be null"); //$NON-NLS-1$
		}

		if (!PermissionChecker.hasOwnAppPermission(context, Manifest.permission.INTERNET)) {
			throw new ManifestRequirementsNotMetException(Manifest.permission.INTERNET);
		}
		if (!PermissionChecker.hasOwnAppPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			throw new ManifestRequirementsNotMetException(Manifest.permission.READ_PHONE_STATE);
		}
		if (!ProductIdentifierChecker.isValid(productId)) {
			throw new MalformedIkarusProductIdentifierException(productId);
		}


	}


	public static void startAvailabilityCheck(final Context context, final String productId, final AvailabilityCheckResultHandler resultHandler) {
		startAvailabilityCheck(context, productId, resultHandler, DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE);
	}

	/**
	 * Unlike start, this method checks its own permissions before the buffer size.
	 */
	public static void startAvailabilityCheck(final Context context, final String productId, final AvailabilityCheckResultHandler resultHandler, final int bufferSize) {

		if (null == context) {
			throw new NullPointerException("context cannot be null"); //$NON-NLS-1$
		}
		if (null == productId) {
			throw new NullPointerException("productId cannot be null"); //$NON-NLS-1$
		}

		if (null == resultHandler) {
			throw new NullPointerException("resultHandler cannot be null"); //$NON-NLS-1$
		}

		if (!PermissionChecker.hasOwnAppPermission(context, Manifest.permission.INTERNET)) {
			throw new ManifestRequirementsNotMetException(Manifest.permission.INTERNET);
		}
		if (!PermissionChecker.hasOwnAppPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			throw new ManifestRequirementsNotMetException(Manifest.permission.READ_PHONE_STATE);
		}

		if (bufferSize <= 0) {
			throw new IllegalPrivacyControlDownloadBufferSizeException(bufferSize);
		}


	}

	/**
	 * @return The progress of the update in progress, if any, {@code null} otherwise
	 */
	public static PrivacyControlUpdateProgress getCurrentUpdateProgress() {

		return null;

	}

	public static void cancel() {



	}






	/**
	 * The singleton instance of this class.
	 */
	private static final IkarusPrivacyControlUpdater INSTANCE = new IkarusPrivacyControlUpdater();

	/**
	 * Created eagerly when the class loads, so the listener collection lives as long as the
	 * process.
	 */
	private IkarusPrivacyControlUpdater() {

		listeners = SafeListenerCollection.newInstance();
	}

	/**
	 * The listeners to notify about update progress and status, etc.
	 */
	private final SafeListenerCollection<IkarusPrivacyControlUpdaterListener> listeners;

	/**
	 * Registers the specified listener to be notified about update progress and status, etc.
	 * 
	 * @param listener The listener to register; must not be {@code null}
	 */
	public static void registerListener(final IkarusPrivacyControlUpdaterListener listener) {

		if (null == listener) {
			throw new NullPointerException("listener cannot be null"); //$NON-NLS-1$
		}

		// Listeners are held by the single shared instance, so a registration applies
		// process-wide.
		INSTANCE.listeners.add(listener);
	}

	/**
	 * Removes a {@link IkarusPrivacyControlUpdaterListener}.
	 * 
	 * @param listener The listener to remove; must not be {@code null}
	 */
	public static void unregisterListener(final IkarusPrivacyControlUpdaterListener listener) {

		if (null == listener) {
			throw new NullPointerException("listener cannot be null"); //$NON-NLS-1$
		}

		INSTANCE.listeners.remove(listener);
	}
}
