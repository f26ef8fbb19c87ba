/*
 * Thrown when SIM-change detection is used before initialize has succeeded.
 */
package com.telnolin.android.theftprotection;

public final class IkarusSimChangeDetectorNotInitializedException extends RuntimeException {
    private static final long serialVersionUID = 7651676043323786799L;

    IkarusSimChangeDetectorNotInitializedException() {}
}
