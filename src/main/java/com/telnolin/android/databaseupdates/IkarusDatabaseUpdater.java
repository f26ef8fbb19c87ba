package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.Imei;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.PermissionChecker;
import com.telnolin.android.internal.utils.ProductIdentifierChecker;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.utils.MalformedIkarusProductIdentifierException;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.io.File;

/**
 * <p>Downloads an IKARUS database from the IKARUS update server to the device.</p>
 * 
 * @see IkarusDatabaseUpdaterListener
 */
public final class IkarusDatabaseUpdater
{
    /**
     * Guards currentUpdateProgress, isDeviceIdSet and the start sequence.
     */
    private static final Object LOCK = new Object();
    /**
     * The device id is passed to the native part at most once per process.
     */
    private static boolean isDeviceIdSet = false;
    
    private static native boolean setUniqueDeviceIdImpl(String uniqueDeviceId);
    private static native IkarusDatabaseMetaData getDatabaseMetaDataImpl(String path);
    
    /**
     * Non-null exactly while an update runs, and serves as the busy flag that makes start() ignore
     * a second request.
     */
    private DatabaseUpdateProgress currentUpdateProgress;
    
    private final SafeListenerCollection<IkarusDatabaseUpdaterListener>
        listeners = SafeListenerCollection.newInstance();
    
    /**
     * The default download buffer size, used in {@link #start(android.content.Context, String, Object)}.
     *
     * @see #start(android.content.Context, String, Object, File, int, Handler)
     */
    private static final int DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE = 1024;
    
    /**
     * This is the singleton instance.
     */
    private static final IkarusDatabaseUpdater INSTANCE = new IkarusDatabaseUpdater();
    
    /**
     * The currently executed task, or <code>null</code> if none has been started yet.
     */
    private UpdateTask task = null;

    /**
     * To make sure there is only one instance of {@link IkarusDatabaseUpdater}, the constructor is <code>private</code>.
     * It loads the native library.
     */
    private IkarusDatabaseUpdater()
    {
        System.loadLibrary("ikarus_android_databaseupdates");
    }

    /**
     * Sets the unique device id in the native part.
     *
     * @param uniqueDeviceId The unique device id to be set.
     * @return Whether the unique device id has been set successfully.
     */
    private static boolean setUniqueDeviceId(String uniqueDeviceId)
    {
        assert uniqueDeviceId != null;
        
        return setUniqueDeviceIdImpl(uniqueDeviceId);
    }
    
    /**
     * Marks the running update as finished, so that a new one can be started.
     */
    static void endUpdate()
    {
        // Must be called once per started update. A second call fails the assertion, because
        // progress is already null.
        synchronized(LOCK)
        {
            assert INSTANCE.currentUpdateProgress != null;
            
            INSTANCE.currentUpdateProgress = null;
        }
        
        Log.i("Ended");
    }
    
    /**
     * Notifies the listeners that an update has started.
     */
    static void onUpdateStarted(final DatabaseUpdateEvent event)
    {
        // Unlike onUpdateProgress(), listeners here run without holding LOCK.
        INSTANCE.listeners.iterate(new SafeListenerCollection.ListenerTask<IkarusDatabaseUpdaterListener>()
        {
            @Override
            protected void doRun(IkarusDatabaseUpdaterListener l)
            {
                l.onDatabaseUpdateStarted(event);
            }
        });
    }
    
    /**
     * Stores the new progress and notifies the listeners.
     *
     * @param currentUpdateProgress Must not be <code>null</code>.
     */
    static void onUpdateProgress(DatabaseUpdateProgress currentUpdateProgress, final DatabaseUpdateEvent event)
    {
        // Listeners run while LOCK is held, so start() and getCurrentUpdateProgress() on other
        // threads wait until every listener returns.
        synchronized(LOCK)
        {
            assert currentUpdateProgress != null;
            
            INSTANCE.currentUpdateProgress = currentUpdateProgress;
            
            INSTANCE.listeners.iterate(new SafeListenerCollection.ListenerTask<IkarusDatabaseUpdaterListener>()
            {
                @Override
                protected void doRun(IkarusDatabaseUpdaterListener l)
                {
                    l.onDatabaseUpdateProgress(event);
                }
            });
        }
    }
    
    /**
     * Notifies the listeners that an update has finished.
     *
     * @param result Must not be <code>null</code>.
     * @param event The event passed to the listeners.
     */
    static void onUpdateCompleted(final DatabaseUpdateResult result, final DatabaseUpdateEvent event)
    {
        assert result != null;
        
        INSTANCE.listeners.iterate(new SafeListenerCollection.ListenerTask<IkarusDatabaseUpdaterListener>()
        {
            @Override
            protected void doRun(IkarusDatabaseUpdaterListener l)
            {
                l.onDatabaseUpdateCompleted(result, event);
            }
        });
    }
    
    /**
     * <p>Starts a database update with the default database path and download buffer size. Listeners are called on the main thread.</p>
     * 
     * @param context Must not be <code>null</code>.
     * @param productId The IKARUS product identifier string.
     * @param clientData Can be used to identify the source of the database update request among the various {@link IkarusDatabaseUpdaterListener}s.
     * @throws ManifestRequirementsNotMetException if a necessary permission is not declared in the manifest.
     * 
     * @see #start(android.content.Context, String, Object, File, int, Handler)
     */
    public static void start(Context context, String productId, Object clientData)
    {
        // Listeners always run on the main thread, whichever thread calls this method.
        start(context, productId, clientData, getDefaultDatabasePath(context), DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE, new Handler(Looper.getMainLooper()));
    }
    
    /**
     * <p>Starts downloading an IKARUS database file from the IKARUS update server.</p>
     * 
     * <p>This method is non blocking. Listeners have to be registered to get the progress of the download operation.</p>
     * 
     * <p>If another update is already running, nothing is done.</p>
     * 
     * <p>The permissions {@link android.Manifest.permission#INTERNET} and {@link android.Manifest.permission#READ_PHONE_STATE}
     * are required in the manifest.</p>
     * 
     * @param context Must not be <code>null</code>.
     * @param productId The IKARUS product identifier string.
     * @param clientData Can be used to identify the source of the database update request among the various {@link IkarusDatabaseUpdaterListener}s.
     * @param database The local database to store the new data into.
     * @param httpDownloadBufferSize Download step size of the HTTP stream reading operation. It must be greater than 0.
     * @param handler This {@link Handler} is used for calling the listeners of this class.
     * @throws ManifestRequirementsNotMetException if a necessary permission is not declared in the manifest.
     */
    public static void start(Context context, String productId, Object clientData, File database, int httpDownloadBufferSize, Handler handler)
    {
        // Predictable state for empty arguments.
        {
            // All arguments, permissions and the product id are validated before LOCK is taken, so
            // an invalid call throws without affecting a running update.
            if(context == null)
            {
                throw new NullPointerException("context cannot be null");
            }
            
            if(productId == null)
            {
                throw new NullPointerException("productId cannot be null");
            }
            
            if(database == null)
            {
                throw new NullPointerException("database cannot be null");
            }
            
            if(httpDownloadBufferSize <= 0)
            {
                // Covers 0 as well as negative sizes.
                throw new IllegalDatabaseDownloadBufferSizeException(httpDownloadBufferSize);
            }
            
            if(handler == null)
            {
                throw new NullPointerException("handlerForListeners cannot be null");
            }
        }
        
        // Indicate missing manifest entries via exception.
        {
            // Check permissions.
            {
                if(!PermissionChecker.hasOwnAppPermission(context, "android.permission.INTERNET"))
                {
                    throw new ManifestRequirementsNotMetException(
                        "android.permission.INTERNET");
                }
                
                if(!PermissionChecker.hasOwnAppPermission(context, "android.permission.READ_PHONE_STATE"))
                {
                    throw new ManifestRequirementsNotMetException(
                        "android.permission.READ_PHONE_STATE");
                }
            }
        }
        
        // Throw exception on invalid product identifier.
        if(!ProductIdentifierChecker.isValid(productId))
        {
            throw new MalformedIkarusProductIdentifierException(productId);
        }
        
        synchronized (LOCK)
        {
            // A second request is only logged. No listener is called, and its clientData is
            // dropped.
            if (INSTANCE.currentUpdateProgress != null)
            {
                Log.i("Not started because another update is already running");
            }
            else
            {
                // The flag is set even when setUniqueDeviceId() returns false, so the id is not
                // sent again later.
                if(!isDeviceIdSet)
                {
                    setUniqueDeviceId(Imei.get(context));
                    
                    isDeviceIdSet = true;
                }
                
                // Remember state.
                INSTANCE.currentUpdateProgress = DatabaseUpdateProgress.JUST_STARTED;
                
                Log.i("Started");

                try
                {
                    INSTANCE.task = new UpdateTask(context, handler, productId, clientData, database);
                }
                catch(Exception e)
                {
                    Log.e("Could not create task", e);
                    
                    // Resets to idle so the next start() can run. Listeners are not told about
                    // this failure.
                    INSTANCE.task = null;
                    
                    endUpdate();
                    
                    return;
                }

                try
                {
                    INSTANCE.task.execute(httpDownloadBufferSize);
                }
                catch(Exception e)
                {
                    Log.e("Could not execute task", e);

                    // A failed cancel is only logged, and the update state is reset regardless.
                    try
                    {
                        INSTANCE.task.cancel();
                    }
                    catch(Exception cancellationException)
                    {
                        Log.e("Could not cancel task", cancellationException);
                    }

                    INSTANCE.task = null;

                    endUpdate();
                }
            }
        }
    }
    
    /**
     * <p>Checks whether a new database version is available on the IKARUS update server,
     * using the default database path and download buffer size.</p>
     * 
     * @param context Must not be <code>null</code>.
     * @param productId The IKARUS product identifier string.
     * @param resultHandler Called with the check result.
     * 
     * @see #startAvailabilityCheck(Context, String, AvailabilityCheckResultHandler, File, int)  
     */
    public static void startAvailabilityCheck(Context context, String productId, AvailabilityCheckResultHandler resultHandler)
    {
        // getDefaultDatabasePath() throws for a null context before any other argument is checked.
        startAvailabilityCheck(context, productId, resultHandler, getDefaultDatabasePath(context), DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE);
    }
    
    /**
     * <p>Checks whether a new database version is available on the IKARUS update server for the local database.</p>
     * 
     * @param context Must not be <code>null</code>.
     * @param productId The IKARUS product identifier string.
     * @param resultHandler Called with the check result.
     * @param database The local database to compare with.
     * @param httpDownloadBufferSize Must be greater than 0.
     */
    public static void startAvailabilityCheck(Context context, String productId, AvailabilityCheckResultHandler resultHandler, File database,
                                              int httpDownloadBufferSize)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }
        
        if(productId == null)
        {
            throw new NullPointerException("productId cannot be null");
        }
        
        if(resultHandler == null)
        {
            throw new NullPointerException("resultHandler cannot be null");
        }
        
        if(database == null)
        {
            throw new NullPointerException("database cannot be null");
        }
        
        // Check permissions.
        {
            if(!PermissionChecker.hasOwnAppPermission(context, "android.permission.INTERNET"))
            {
                throw new ManifestRequirementsNotMetException(
                    "android.permission.INTERNET");
            }
            
            if(!PermissionChecker.hasOwnAppPermission(context, "android.permission.READ_PHONE_STATE"))
            {
                throw new ManifestRequirementsNotMetException(
                    "android.permission.READ_PHONE_STATE");
            }
        }
        
        // Here the buffer size is checked after the permissions, so a missing permission is
        // reported first.
        if(httpDownloadBufferSize <= 0)
        {
            throw new IllegalDatabaseDownloadBufferSizeException(httpDownloadBufferSize);
        }
        
        if(!ProductIdentifierChecker.isValid(productId))
        {
            throw new MalformedIkarusProductIdentifierException(productId);
        }
        
        // Only the device id setup needs LOCK. The check does not touch currentUpdateProgress, so
        // it can run alongside an update.
        synchronized(LOCK)
        {
            if(!isDeviceIdSet)
            {
                setUniqueDeviceId(Imei.get(context));
                
                isDeviceIdSet = true;
            }
            
            AvailabilityChecker.checkAvailability(context, productId, resultHandler, database, httpDownloadBufferSize);
        }
    }
    
    /**
     * <p>Returns the current download progress information.</p>
     * 
     * @return Returns <code>null</code> if no update is currently running.
     */
    public static DatabaseUpdateProgress getCurrentUpdateProgress()
    {
        synchronized(LOCK)
        {
            return INSTANCE.currentUpdateProgress;
        }
    }
    
    /**
     * Reads the meta data from an IKARUS database file.
     * 
     * @param database The IKARUS database file.
     * @return The meta data of the database.
     * @throws IkarusDatabaseFileNotFoundException if the IKARUS database file cannot be found.
     * @throws CorruptIkarusDatabaseFileException if the IKARUS database file has an invalid format.
     */
    public static IkarusDatabaseMetaData getDatabaseMetaData(File database) throws IkarusDatabaseFileNotFoundException, CorruptIkarusDatabaseFileException
    {
        if(database == null)
        {
            throw new NullPointerException("database cannot be null");
        }
        
        // A missing file and a file the native part cannot parse, signalled by null, throw
        // different exceptions.
        if(!database.exists())
        {
            throw new IkarusDatabaseFileNotFoundException();
        }
        else
        {
            IkarusDatabaseMetaData metaData = getDatabaseMetaDataImpl(database.getAbsolutePath());

            if (metaData == null)
            {
                throw new CorruptIkarusDatabaseFileException();
            }
            else
            {
                return metaData;
            }
        }
    }
    
    /**
     * <p>Cancels the current update task, if there is one.</p>
     */
    public static void cancel()
    {
        // Has no effect until start() has created a task at least once. The field is read once,
        // as a failing start() on another thread may reset it to null.
        final UpdateTask task = INSTANCE.task;
        if(task != null)
        {
            task.cancel();
        }
    }
    
    /**
     * Adds a listener for database update progress information.
     * 
     * @param l Must not be <code>null</code>.
     */
    public static void registerListener(IkarusDatabaseUpdaterListener l)
    {
        if(l == null)
        {
            throw new NullPointerException("listener cannot be null");
        }
        
        INSTANCE.listeners.add(l);
    }
    
    /**
     * Removes a listener for database update progress information again.
     * 
     * @see #registerListener(IkarusDatabaseUpdaterListener)
     * 
     * @param l Any non-<code>null</code> value.
     */
    public static void unregisterListener(IkarusDatabaseUpdaterListener l)
    {
        if(l == null)
        {
            throw new NullPointerException("listener cannot be null");
        }
        
        INSTANCE.listeners.remove(l);
    }
    
    public static File getDefaultDatabasePath(Context context)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }
        
        // Path inside the app's private data directory, for example "<dataDir>/android.vdb".
        return new File(context.getApplicationContext().getApplicationInfo().dataDir + "/android.vdb");
    }
    
    /**
     * <p>Returns the product identifier that was stored as the last used one.</p>
     *
     * @param context Must not be <code>null</code>.
     * @return Is an empty string if none has been stored yet.
     */
    public static String getLastUsedProductIdentifier(Context context)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }
        
        final String result = LastUsedProductIdentifier.get(context);
        
        assert result != null;
        
        return result;
    }
    
    /**
     * Subclasses implement the two do-methods. Exactly one of them is called per check, on the
     * thread of the Handler created by checkAvailability().
     */
    public
    static
    abstract
    class AvailabilityCheckResultHandler
    {
        void handleResult(boolean updateAvailable)
        {
            doHandleResult(updateAvailable);
        }
        
        void handleError()
        {
            doHandleError();
        }
        
        protected abstract void doHandleResult(boolean updateAvailable);
        protected abstract void doHandleError();
    }
}
