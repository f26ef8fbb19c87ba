package com.telnolin.android.databaseupdates;

/**
 * Listener for the progress of database updates.
 * 
 * @see IkarusDatabaseUpdater#registerListener(IkarusDatabaseUpdaterListener)
 * @see IkarusDatabaseUpdater
 */
public interface IkarusDatabaseUpdaterListener
{
    /**
     * Called if a database update has started.
     * 
     * @param event The event of the update.
     * 
     * @see #onDatabaseUpdateProgress(DatabaseUpdateEvent)
     */
    void onDatabaseUpdateStarted(final DatabaseUpdateEvent event);
    
    /**
     * Called if a database update has new progress to show to the user.
     * 
     * @param event The event of the update.
     */
    void onDatabaseUpdateProgress(final DatabaseUpdateEvent event);
    
    /**
     * Called if a database update has finished.
     * 
     * @param result Must not be <code>null</code>.
     * @param event The event of the update.
     * 
     * @see DatabaseUpdateEvent
     * @see DatabaseUpdateResult
     */
    void onDatabaseUpdateCompleted(final DatabaseUpdateResult result, final DatabaseUpdateEvent event);
}
