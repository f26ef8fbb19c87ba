package com.telnolin.android.theftprotection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telnolin.android.internal.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for determining the current default-app status for arbitrary actions and providing that
 * information to callers. During this determination the currently set preferred actions are
 * examined.
 */
final class DefaultAppStatus {

	/**
	 * Levels of default status to display in the preferences activity.
	 */
	enum Level {
		/** Basic Ikarus Mobile Security is set as the app that is to be used for the monitored
		 * actions.
		 */
		IKARUS_IS_DEFAULT,

		/** Some app other than Basic Ikarus Mobile Security is set to be used for the monitored
		 * actions.
		 */
		OTHER_APP_IS_DEFAULT,

		/** No app has been set to be used for the monitored actions.
		 */
		NONE_IS_DEFAULT
	}

	/**
	 * Callers subclass this to say which actions are monitored and which activity class counts as
	 * this app's own.
	 */
	static abstract class Criteria {

		/**
		 * Returns whether the given intent represents an action whose default-app status is in
		 * question. Delegates to {@link #isDesiredSystemActionImpl(IntentFilter)}.
		 *
		 * @param intent the intent to examine
		 * @return true if the intent is applicable, false otherwise
		 */
		private boolean isDesiredSystemAction(final IntentFilter intent) {
			assert intent != null;
			return isDesiredSystemActionImpl(intent);
		}

		protected abstract boolean isDesiredSystemActionImpl(final IntentFilter intent);

		/**
		 * Gets the class of the basic activity of Basic Ikarus Mobile Security.
		 *
		 * @return the basic activity class of Basic Ikarus Mobile Security
		 */
		private Class<? extends Activity> getIkarusActivityClass() {
			final Class<? extends Activity> ikarusActivityClass = doGetIkarusActivityClass();
			assert ikarusActivityClass != null;
			return ikarusActivityClass;
		}

		protected abstract Class<? extends Activity> doGetIkarusActivityClass();
	}

	private final Level level;
	private final String nameOfOtherApp;
	private final String otherActivity;

	/**
	 * Returns the label of the installed package, or null when the package is not found. The
	 * caller then falls back to the package name.
	 */
	private static String getOtherAppNameFromPackageName(final Context context, final String packageName) {
		assert context != null;
		assert packageName != null;

		final PackageManager packageManager = context.getApplicationContext().getPackageManager();

		try {
			final ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
			if (appInfo != null) {
				final String applicationName = (String) packageManager.getApplicationLabel(appInfo);
				return applicationName;
			}
		} catch (final PackageManager.NameNotFoundException e) {
			// silently eat
		}
		return null;
	}

	/**
	 * Fills two parallel lists: entry i of intentFilters belongs to entry i of componentNames. The
	 * constructor relies on this pairing.
	 */
	private static void getPreferredActivities(final Context context, final List<IntentFilter> intentFilters,
			final List<ComponentName> componentNames) {
		assert context != null;
		assert intentFilters != null;
		assert componentNames != null;

		// The first call might return the same package multiple times, so the preferred
		// activities are afterwards queried once per distinct package.
		{
			final List<IntentFilter> preferredActivityIntents = new ArrayList<IntentFilter>();
			final List<ComponentName> preferredActivityComponents = new ArrayList<ComponentName>();

			{
				final PackageManager packageManager = context.getApplicationContext().getPackageManager();
				// A null package name asks for the preferred activities of all packages.
				packageManager.getPreferredActivities(preferredActivityIntents, preferredActivityComponents,
						null);
			}

			final Set<String> addedPackageNames = new HashSet<String>();

			// The set makes sure each package is queried only once, so its filters are appended
			// only once even when it appears in several first-pass entries.
			for (int i = 0; i < preferredActivityComponents.size(); ++i) {
				final ComponentName preferredComponentName = preferredActivityComponents.get(i);

				// arbitrarily use the first appearing component for each package
				if (!addedPackageNames.contains(preferredComponentName.getPackageName())) {
					addedPackageNames.add(preferredComponentName.getPackageName());

					final List<IntentFilter> packageSpecificIntentFilters = new ArrayList<IntentFilter>();
					final List<ComponentName> packageSpecificComponentNames = new ArrayList<ComponentName>();

					{
						final PackageManager packageManager = context.getApplicationContext().getPackageManager();
						packageManager.getPreferredActivities(packageSpecificIntentFilters,
								packageSpecificComponentNames, preferredComponentName.getPackageName());
					}

					intentFilters.addAll(packageSpecificIntentFilters);
					componentNames.addAll(packageSpecificComponentNames);
				}
			}
		}
	}

	/**
	 * Gets the default app status that was determined at construction time.
	 *
	 * @return the default app status
	 */
	Level getLevel() {
		assert level != null;
		return level;
	}

	/**
	 * Only valid for the default app status {@link Level#OTHER_APP_IS_DEFAULT}. Gets the name of
	 * the other app that is the default for the monitored actions.
	 *
	 * @return the application label of the other app, or its package name if no label was found
	 */
	String getNameOfOtherApp() {
		assert level.equals(Level.OTHER_APP_IS_DEFAULT);
		return nameOfOtherApp;
	}

	/**
	 * Only valid for the default app status {@link Level#OTHER_APP_IS_DEFAULT}. Gets the activity
	 * of the other app that was determined to be the default for the action whose default app
	 * status is in question. The format of the return value is: packageName/className
	 *
	 * @return the direct activity component of the other app
	 */
	String getOtherActivity() {
		assert level.equals(Level.OTHER_APP_IS_DEFAULT);
		return otherActivity;
	}

	/**
	 * The constructor takes actions when the default app status for the monitored is in question.
	 * It examines the current preferred activities to come up with the correct default app status.
	 *
	 * @param context the current context, must not be null
	 * @param criteria describer of the monitored actions, must not be null
	 */
	DefaultAppStatus(final Context context, final Criteria criteria) {
		assert context != null;
		assert criteria != null;

		Log.i("Determining default-app status using " + criteria.getClass().getName());

		final List<IntentFilter> preferredActivityIntents = new ArrayList<IntentFilter>();
		final List<ComponentName> preferredActivityComponents = new ArrayList<ComponentName>();

		getPreferredActivities(context, preferredActivityIntents, preferredActivityComponents);

		// The first entry whose filter matches the criteria decides the level, and later entries
		// are ignored. The order therefore follows the package manager's results, grouped by
		// package.
		for (int i = 0; i < preferredActivityComponents.size(); ++i) {
			final IntentFilter intent = preferredActivityIntents.get(i);
			final ComponentName componentName = preferredActivityComponents.get(i);

			final boolean isDesiredAction = criteria.isDesiredSystemAction(intent);
			final boolean isSelf =
					componentName.getClassName().equals(criteria.getIkarusActivityClass().getName());

			Log.i(i + ": " + componentName.toString() + " "
					+ (isDesiredAction ? " is desired system action" : "is not desired system action") + ", "
					+ (isSelf ? "is self" : "is not self"));

			if (isDesiredAction) {
				if (isSelf) {
					this.level = Level.IKARUS_IS_DEFAULT;
					this.nameOfOtherApp = null;
					this.otherActivity = null;
				} else {
					this.level = Level.OTHER_APP_IS_DEFAULT;

					final String packageName = preferredActivityComponents.get(i).getPackageName();
					// flattenToString gives the packageName/className form documented for
					// getOtherActivity.
					final String otherActivity = preferredActivityComponents.get(i).flattenToString();
					final String applicationName = getOtherAppNameFromPackageName(context, packageName);

					// Uses the package name when no application label could be read.
					this.nameOfOtherApp = applicationName == null ? packageName : applicationName;
					this.otherActivity = otherActivity;
				}
				return;
			}
		}
		// Reached when no preferred activity matches, including when there are none.
		this.level = Level.NONE_IS_DEFAULT;
		this.nameOfOtherApp = null;
		this.otherActivity = null;
	}
}
