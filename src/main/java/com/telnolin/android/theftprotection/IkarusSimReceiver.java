/*
 * Receives the shutdown and SIM-state broadcasts declared in the manifest and forwards each action
 * to IkarusSimChangeDetector. It posts the action onto the handler that initialize supplied, so
 * the detection logic and listener callbacks run on that handler's thread rather than in
 * onReceive. If a broadcast arrives before any handler is set, it logs an error and throws.
 */
package com.telnolin.android.theftprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;

/**
 * This {@link BroadcastReceiver} collects all relevant SIM-change (and shutdown) broadcasts and notifies the {@link IkarusSimChangeDetector} if appropriate.
 */
public final class IkarusSimReceiver extends BroadcastReceiver {
    /**
     * Guards staticHandler, so onReceive sees either no handler or the one fully set by
     * setHandler.
     */
    private static final Object LOCK = new Object();
    private static Handler staticHandler;

    /**
     * Called only from IkarusSimChangeDetector.initialize. It asserts that the handler is set just
     * once.
     */
    static void setHandler(final Handler handler) {
        assert null != handler;

        synchronized (LOCK) {
            assert null == staticHandler;
            staticHandler = handler;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        synchronized (LOCK) {
            if (null == staticHandler) {
                Log.e("No handler set. Guess: did you forget to call IkarusSimChangeDetector.initialize in the onCreate method of your Application subclass?");
                throw new IkarusSimChangeDetectorNotInitializedException();
            } else {
                staticHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The action is read inside the posted Runnable, and an action matching
                        // none of the checked strings is ignored by the detector.
                        IkarusSimChangeDetector.onBroadcastReceiverAction(intent.getAction());
                    }
                });
            }
        }
    }
}
