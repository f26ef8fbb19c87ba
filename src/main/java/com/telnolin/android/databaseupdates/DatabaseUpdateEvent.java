package com.telnolin.android.databaseupdates;

/**
 * <p>An event of a database update, passed to the {@link IkarusDatabaseUpdaterListener} methods.</p>
 * 
 * @see IkarusDatabaseUpdaterListener
 */
public final class DatabaseUpdateEvent
{
    /**
     * Stored as given, may be null, and handed back unchanged to every listener of this update.
     */
    private final Object clientData;
    
    /**
     * @param clientData Not used for equality checks, otherwise unconstrained.
     */
    DatabaseUpdateEvent(Object clientData)
    {
        this.clientData = clientData;
    }
    
    /**
     * Returns the client object that was passed when the update was started.
     * 
     * <p>Can be used to identify database update requests that have been started by a specific class.</p>
     * 
     * @return Any object.
     */
    public Object getClientData()
    {
        return clientData;
    }
}
