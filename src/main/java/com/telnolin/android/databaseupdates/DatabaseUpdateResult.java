package com.telnolin.android.databaseupdates;

/**
 * Result code of an update request, delivered to {@link IkarusDatabaseUpdater} listeners.
 */
public enum DatabaseUpdateResult
{
    /**
     * A new IKARUS database has been downloaded.
     */
    DATABASE_UPDATED,
    /**
     * The local IKARUS database was already up to date.
     */
    DATABASE_WAS_UP_TO_DATE,
    /**
     * @see IkarusDatabaseUpdater#cancel()
     */
    CANCELLED,
    /**
     * <p>There has been an error during the communication with the IKARUS update server.</p>
     */
    DOWNLOAD_ERROR,
    /**
     * There has been an error while accessing local files.
     */
    LOCAL_FILE_ERROR,
    /**
     * The update was interrupted by an internal error.
     */
    INTERNAL_ERROR
}
