package com.telnolin.android.databaseupdates;

/**
 * <p>This exception can be thrown if the <code>httpDownloadBufferSize</code> argument is 0 or a smaller value.</p>
 */
public final class IllegalDatabaseDownloadBufferSizeException extends IkarusDatabaseUpdaterException
{
    private static final long serialVersionUID = 3899350604488637877L;
    
    /**
     * The message includes the rejected value, for example "... is 0".
     */
    IllegalDatabaseDownloadBufferSizeException(int bufferSize)
    {
        super("HTTP download buffer size must be greater than 0, is " + bufferSize);
    }
}
