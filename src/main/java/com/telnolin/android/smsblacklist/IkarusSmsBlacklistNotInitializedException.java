package com.telnolin.android.smsblacklist;

/**
 * Exception that gets thrown if {@code IkarusSmsBlacklist} was used without proper initialization.
 * <p/>
 * Using methods of {@code IkarusSmsBlacklist} without initializing it properly leads to a {@code IkarusSmsBlacklistNotInitializedException}.
 */
public final class IkarusSmsBlacklistNotInitializedException extends RuntimeException {
    private static final long serialVersionUID = 1279768568116081289L;

    /**
     * Package-private. Thrown by IkarusSmsBlacklist methods and by the receiver when either is
     * used before initialize.
     */
    IkarusSmsBlacklistNotInitializedException() {
        super("IKARUS SMS blacklist not initialized");
    }
}
