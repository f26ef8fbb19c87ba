package com.telnolin.android.internal.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.telnolin.android.internal.utils.Log;

/**
 * Typed access to one private SharedPreferences file, with each key carrying its type and default.
 */
public final class Storage {
	private static final Storage INSTANCE = new Storage();

	private static String getPreferencesName() {
		return "com.telnolin.android.internal.utils.storage_preferences";
	}

	private Storage() {
		// Singleton
	}

	SharedPreferences getPreferences(Context context) {
		return context.getApplicationContext()
				.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
	}

	public int getInteger(Context context, StorageKey key) {
		assert key != null;

		// A stored value of another type makes getInt throw ClassCastException, which is logged
		// and rethrown.
		assert key.getType().equals(Integer.class);
		try {
			// The key constructor guarantees a non-null default of the key's type, so unboxing
			// cannot fail.
			final Integer defaultValue = (Integer) key.getDefaultValue();
			return getPreferences(context).getInt(key.getWrappedKey(),
					defaultValue);
		} catch (ClassCastException ex) {
			Log.e("Key \"" + key + "\" does not denote an integer preference");
			throw ex;
		}
	}

	/**
	 * Returns true only when a value was written. It returns false when the value matches the
	 * stored one, or the default if none is stored, so writing the default to a fresh key stores
	 * nothing.
	 */
	public boolean setInteger(Context context, StorageKey key,
			final int newValue) {
		assert key != null;
		assert key.getType().equals(Integer.class);

		// This check comes before the comparison, so a negative value throws even if it equals the
		// stored one.
		if (key.mustNotBeNegative() && newValue < 0) {
			throw new IllegalArgumentException("Cannot set entry " + key
					+ " to " + newValue
					+ " because the value must not be negative");
		}

		if (getPreferences(context).contains(key.getWrappedKey())) {
			// If the key is contained, we ensure that the new value is
			// different from the current value. Otherwise, no modifications
			// will be done.
			if (getPreferences(context).getInt(key.getWrappedKey(), 0) == newValue) {
				return false;
			}
		} else {
			// If the key is not contained, we compare with the default value.
			final Integer defaultValue = (Integer) key.getDefaultValue();
			// The Integer is unboxed, so this compares numbers, not references.
			if (defaultValue == newValue) {
				return false;
			}
		}

		Editor editor = getPreferences(context).edit();
		editor.putInt(key.getWrappedKey(), newValue);
		// commit writes synchronously, so the value is persisted once this returns.
		editor.commit();
		return true;
	}

	public long getLong(Context context, StorageKey key) {
		assert key != null;

		assert key.getType().equals(Long.class);
		try {
			final Long defaultValue = (Long) key.getDefaultValue();
			return getPreferences(context).getLong(key.getWrappedKey(),
					defaultValue);
		} catch (ClassCastException ex) {
			Log.e("Key \"" + key + "\" does not denote a long preference");
			throw ex;
		}
	}

	public boolean setLong(Context context, StorageKey key, final long newValue) {
		assert key != null;
		assert key.getType().equals(Long.class);

		if (key.mustNotBeNegative() && newValue < 0) {
			throw new IllegalArgumentException("Cannot set entry " + key
					+ " to " + newValue
					+ " because the value must not be negative");
		}

		if (getPreferences(context).contains(key.getWrappedKey())) {
			// If the key is contained, we ensure that the new value is
			// different from the current value. Otherwise, no modifications
			// will be done.
			if (getPreferences(context).getLong(key.getWrappedKey(), 0) == newValue) {
				return false;
			}
		} else {
			// If the key is not contained, we compare with the default value.
			final Long defaultValue = (Long) key.getDefaultValue();
			// Unboxed comparison, for example a default of 0L and a newValue of 0 return false.
			if (defaultValue == newValue) {
				return false;
			}
		}

		Editor editor = getPreferences(context).edit();
		editor.putLong(key.getWrappedKey(), newValue);
		editor.commit();
		return true;
	}

	public boolean getBoolean(Context context, StorageKey key) {
		assert key != null;

		assert key.getType().equals(Boolean.class);
		try {
			final Boolean defaultValue = (Boolean) key.getDefaultValue();
			return getPreferences(context).getBoolean(
					key.getWrappedKey(), defaultValue);
		} catch (ClassCastException ex) {
			Log.e("Key \"" + key + "\" does not denote a boolean preference");
			throw ex;
		}
	}

	public boolean setBoolean(Context context, StorageKey key,
			final boolean newValue) {
		assert key != null;

		if (getPreferences(context).contains(key.getWrappedKey())) {
			// If the key is contained, we ensure that the new value is
			// different from the current value. Otherwise, no modifications
			// will be done.
			if (getPreferences(context).getBoolean(key.getWrappedKey(), false) == newValue) {
				return false;
			}
		} else {
			// If the key is not contained, we compare with the default value.
			final Boolean defaultValue = (Boolean) key.getDefaultValue();
			// Unboxed comparison, as for the numeric setters.
			if (defaultValue == newValue) {
				return false;
			}
		}

		assert key.getType().equals(Boolean.class);
		Editor editor = getPreferences(context).edit();
		editor.putBoolean(key.getWrappedKey(), newValue);
		editor.commit();
		return true;
	}

	public String getString(Context context, StorageKey key) {
		assert key != null;

		assert key.getType().equals(String.class);
		try {
			final String defaultValue = (String) key.getDefaultValue();
			return getPreferences(context).getString(
					key.getWrappedKey(), defaultValue);
		} catch (ClassCastException ex) {
			Log.e("Key \"" + key + "\" does not denote a string preference");
			throw ex;
		}
	}

	public boolean setString(Context context, StorageKey key,
			final String newValue) {
		assert key != null;
		assert !key.equals("");
		assert newValue != null;

		if (getPreferences(context).contains(key.getWrappedKey())) {
			// If the key is contained, we ensure that the new value is
			// different from the current value. Otherwise, no modifications
			// will be done.
			if (getPreferences(context).getString(key.getWrappedKey(), null)
					.equals(newValue)) {
				return false;
			}
		} else {
			// If the key is not contained, we compare with the default value.
			final String defaultValue = (String) key.getDefaultValue();
			if (defaultValue.equals(newValue)) {
				return false;
			}
		}

		assert key.getType().equals(String.class);
		assert newValue != null;
		Editor editor = getPreferences(context).edit();
		editor.putString(key.getWrappedKey(), newValue);
		editor.commit();
		return true;
	}

	public static Storage getInstance() {
		return INSTANCE;
	}
}
