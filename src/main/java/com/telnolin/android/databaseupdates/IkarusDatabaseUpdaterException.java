package com.telnolin.android.databaseupdates;

/**
 * <p>Superclass for exceptions that can be thrown by {@link IkarusDatabaseUpdater}.</p>
 */
public abstract class IkarusDatabaseUpdaterException extends RuntimeException
{
    /**
     * Unchecked, so callers of the updater need not declare or catch its exceptions.
     */
    private static final long serialVersionUID = 189457055947821650L;
    
    IkarusDatabaseUpdaterException(String message)
    {
        super(message);
    }
}
