/*
 * Works out on a background thread whether the update server offers a newer database than the
 * local file, and reports the answer through a Handler on the calling thread. checkAvailability
 * creates the Handler, starts a thread that runs doCheckAvailability, and posts either
 * handleResult or handleError back. doCheckAvailability answers true without downloading when the
 * file is missing or its version is 0. Otherwise it downloads and parses the main file for the
 * local version and compares the two version numbers. Temporary files are deleted on every exit
 * path.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;

import java.io.File;

final class AvailabilityChecker
{
    private AvailabilityChecker()
    {
    }
    
    /**
     * Implements {@link IkarusDatabaseUpdater#startAvailabilityCheck(Context, String, IkarusDatabaseUpdater.AvailabilityCheckResultHandler)}.
     */
    private static boolean doCheckAvailability(Context context,
                                               String productId,
                                               File database,
                                               int httpDownloadBufferSize) throws
                                                                           UpdateTask.NetworkException,
                                                                           UpdateTask.FileSystemException,
                                                                           MainFileParserException
    {
        // Stays true unless the server reports no higher version than the local one.
        boolean updateAvailable = true;
        
        assert httpDownloadBufferSize > 0;
        
        // The finally block also runs on the early returns and when an exception is thrown, so
        // TempFileCreator cleanup happens after every check.
        try
        {
            if(!database.exists())
            {
                // Needs a download for the first time.
                return true;
            }
            
            Integer localDatabaseVersion;
            {
                if(database.exists())
                {
                    localDatabaseVersion =
                        UpdateTask.getLocalDatabaseVersion(database);
                }
                else
                {
                    localDatabaseVersion = null;
                }
            }
            
            assert localDatabaseVersion == null || localDatabaseVersion >= 0;
            
            // A null or zero local version is treated like a missing file and always reports an
            // update, with no server request.
            if(localDatabaseVersion == null ||
                localDatabaseVersion == 0)
            {
                // Needs a new database download.
                return true;
            }
            else
            {
                {
                    // Network, file system and parser exceptions thrown here are not caught in
                    // this method; they reach checkAvailability, which turns them into
                    // handleError.
                    File downloadedMainFileSource =
                        UpdateTask.downloadMainFile(
                            localDatabaseVersion,
                            context,
                            httpDownloadBufferSize,
                            productId);
                    
                    assert downloadedMainFileSource != null;
                    
                    MainFileParser.Result downloadedMainFile =
                        UpdateTask.checkDownloadedMainFile(downloadedMainFileSource);
                    
                    assert downloadedMainFile != null;
                    
                    // Only a strictly higher remote version keeps the flag. For example, remote 6
                    // and local 5 gives true, while remote 5 and local 5 gives false.
                    if(downloadedMainFile.getRemoteDatabaseVersion()
                        <= localDatabaseVersion)
                    {
                        // Same or newer local version.
                        updateAvailable = false;
                    }
                }
            }
        }
        finally
        {
            TempFileCreator.deleteTemporaryFiles(context);
        }
        
        return updateAvailable;
    }
    
    /**
     * See {@link IkarusDatabaseUpdater#startAvailabilityCheck(Context, String, IkarusDatabaseUpdater.AvailabilityCheckResultHandler)}.
     */
    static
    void
    checkAvailability(final Context context,
                      final String productId,
                      final IkarusDatabaseUpdater.AvailabilityCheckResultHandler resultHandler,
                      final File database,
                      final int httpDownloadBufferSize)
    {
        // The no-argument Handler binds to the Looper of the thread calling checkAvailability, so
        // that thread must have one, and both result callbacks run there rather than on the worker
        // thread.
        final Handler handler = new Handler();
        
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The result is held in a final local so that the posted Runnable can capture
                    // it.
                    final boolean result =
                        doCheckAvailability(
                            context,
                            productId,
                            database,
                            httpDownloadBufferSize);
                    
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            resultHandler.handleResult(result);
                        }
                    });
                }
                catch(final Exception e)
                {
                    // Any Exception, including unchecked ones, ends in handleError, so the result
                    // handler always gets exactly one of its two callbacks unless a non-Exception
                    // Throwable escapes.
                    Log.e("Could not check availability", e);
                    
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            resultHandler.handleError();
                        }
                    });
                }
            }
        }.start();
    }
}
