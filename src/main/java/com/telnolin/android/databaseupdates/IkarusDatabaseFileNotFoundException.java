package com.telnolin.android.databaseupdates;

/**
 * <p>Thrown by {@link IkarusDatabaseUpdater#getDatabaseMetaData(java.io.File)}
 * if the IKARUS database file can not be found.</p>
 */
public final class IkarusDatabaseFileNotFoundException extends IkarusDatabaseUpdaterException
{
    /**
     * Fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = -1632940567991101259L;
    
    IkarusDatabaseFileNotFoundException()
    {
        super("IKARUS database file not found");
    }
}
