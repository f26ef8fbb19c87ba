/*
 * Describes one typed preference entry for Storage: its name, its value class, a non-null default
 * of exactly that class, and flag bits. Every constructed key is added to a static registry, so
 * the constructor can assert that no two keys share a name. Equality and hashing use the name
 * alone.
 */
package com.telnolin.android.internal.utils.storage;

import java.util.HashSet;
import java.util.Set;

public final class StorageKey {
	/**
	 * Bit value 4, allowed only on Integer or Long keys; Storage's integer and long setters then
	 * throw on negative values.
	 */
	public final static int MUST_NOT_BE_NEGATIVE = 1 << 2;

	/**
	 * Keys stay here for the life of the process; the registry is read only by the duplicate-name
	 * check.
	 */
	private final static Set<StorageKey> INSTANCES = new HashSet<StorageKey>();

	private final String key;
	private final Class<?> type;
	private final Object defaultValue;
	private final int flags;

	final String getWrappedKey() {
		return key;
	}

	final Class<?> getType() {
		return type;
	}

	final Object getDefaultValue() {
		return defaultValue;
	}

	final boolean mustNotBeNegative() {
		// Masks the single bit: flags 5 gives 5 & 4 == 4, so true; flags 1 gives 0, so false.
		return (flags & MUST_NOT_BE_NEGATIVE) == MUST_NOT_BE_NEGATIVE;
	}

	private static boolean exists(String key) {
		synchronized (INSTANCES) {
			for (StorageKey storageKey : INSTANCES) {
				if (storageKey.key.equals(key)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StorageKey other = (StorageKey) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	public StorageKey(final String key, Class<?> type, Object defaultValue) {
		this(key, type, defaultValue, 0);
	}

	public StorageKey(final String key, Class<?> type, Object defaultValue,
			final int flags) {
		assert key != null;
		// exists scans the registry under its lock, so constructing a second key with a name
		// already used fails this assertion when assertions are enabled.
		assert !exists(key);
		this.key = key;
		assert type != null;
		// Reads as: unless the type is Integer or Long, the non-negative flag must be clear.
		assert type.equals(Integer.class) || type.equals(Long.class)
				|| (flags & MUST_NOT_BE_NEGATIVE) != MUST_NOT_BE_NEGATIVE;
		assert defaultValue != null;
		// Requires an exact class match, so a default of 5 (an Integer) for a Long key fails; such
		// callers must pass 5L.
		assert defaultValue.getClass().equals(type);
		this.type = type;
		this.defaultValue = defaultValue;
		this.flags = flags;

		synchronized (INSTANCES) {
			INSTANCES.add(this);
		}
	}

	@Override
	public String toString() {
		return key;
	}
}
