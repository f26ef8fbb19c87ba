/*
 * Listener set shared across threads, kept in insertion order without duplicates. add and remove
 * lock the set and log which listener is registered for which caller. iterate copies the set under
 * the lock and runs the task on each listener outside it, so listeners may add or remove others
 * during iteration, and a listener that throws is logged without stopping the rest.
 */
package com.telnolin.android.internal.utils;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SafeListenerCollection<Listener> {

	public abstract static class ListenerTask<Listener> {

		/**
		 * Private, yet iterate can call it because an outer class may reach private members of its
		 * nested classes; subclasses supply only doRun.
		 */
		private void run(final Listener listener) {
			assert listener != null;
			doRun(listener);
		}

		protected abstract void doRun(Listener listener);
	}

	private final Set<Listener> listeners = new LinkedHashSet<Listener>();

	private SafeListenerCollection() {
		// Don't construct
	}

	private static String getCallingClassName() {
		String className;
		try {
			// Index 4 aims at the frame that called add or remove; if Class.forName cannot load
			// that class, the placeholder name is used.
			className = Class.forName(
					Thread.currentThread().getStackTrace()[4].getClassName())
					.getSimpleName();
		} catch (final Exception e) {
			Log.e("Cannot retrieve caller class name", e);
			className = "<unknown class>";
		}
		return className;
	}

	private String getArgumentClassName(final Listener listener) {
		String className;
		try {
			final Class<?> clazz = listener.getClass();
			if (!clazz.isAnonymousClass()) {
				className = clazz.getSimpleName();
			} else {
				final Class<?> enclosingClass = clazz.getEnclosingClass();
				assert enclosingClass != null;
				className = "anonymous class enclosed by "
						+ enclosingClass.getSimpleName();
			}
		} catch (final Exception e) {
			Log.e("Cannot retrieve argument class name", e);
			className = "<unknown class>";
		}
		return className;
	}

	public static <Listener> SafeListenerCollection<Listener> newInstance() {
		return new SafeListenerCollection<Listener>();
	}

	public void add(final Listener listener) {
		assert listener != null;
		Log.i("Adding " + getArgumentClassName(listener)
				+ " as a listener for " + getCallingClassName());
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void remove(final Listener listener) {
		assert listener != null;
		Log.i("Removing " + getArgumentClassName(listener)
				+ " as a listener for " + getCallingClassName());
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void iterate(final ListenerTask<Listener> listenerTask) {
		assert listenerTask != null;
		Set<Listener> listenersClone;
		synchronized (listeners) {
			// Tasks run on this copy without the lock held; a listener removed after the copy is
			// taken may still be called once.
			listenersClone = new LinkedHashSet<Listener>(listeners);
		}
		for (final Listener listener : listenersClone) {
			try {
				listenerTask.run(listener);
			} catch (final Exception e) {
				Log.e("Listener " + getArgumentClassName(listener) + " failed",
						e);
			}
		}
	}
}
