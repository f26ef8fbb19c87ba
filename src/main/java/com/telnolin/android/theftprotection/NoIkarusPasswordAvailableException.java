/*
 * Thrown by equalsSavedPassword when no non-empty password hash is currently stored in Storage.
 */
package com.telnolin.android.theftprotection;

public final class NoIkarusPasswordAvailableException extends RuntimeException {
    private static final long serialVersionUID = -1878619444889736140L;

    NoIkarusPasswordAvailableException() {
        super("No IKARUS password was previosly saved");
    }
}
