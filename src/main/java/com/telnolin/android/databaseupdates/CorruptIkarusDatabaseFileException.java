package com.telnolin.android.databaseupdates;

/**
 * <p>Thrown by {@link IkarusDatabaseUpdater#getDatabaseMetaData(java.io.File)}
 * if the IKARUS database file is corrupt.</p>
 */
public final class CorruptIkarusDatabaseFileException extends IkarusDatabaseUpdaterException
{
    /**
     * Fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 7831576797114072004L;
    
    CorruptIkarusDatabaseFileException()
    {
        super("IKARUS database file corrupt");
    }
}
