package com.telnolin.android.continuousexecution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

/**
 * <p>An invisible activity that the native part uses to bring the app's process back up. It
 * closes itself as soon as it has been created.</p>
 * 
 * <p>While enabled, a companion {@link Service} is kept started as well.</p>
 */
public final class IkarusProcessRestarter extends Activity
{
    /**
     * Implemented in the native library that start() loads. The package and activity class name
     * tell the native part which activity to launch to bring the process back up.
     */
    private static native boolean enableImpl(String packageName, String activityClassName);
    private static native boolean disableImpl();
    
    /**
     * Guards started and the whole load-and-enable sequence, so concurrent enable() calls cannot
     * start the service or the native part twice.
     */
    private static final Object LOCK = new Object();
    private static boolean started = false;
    private static boolean nativeLibraryLoaded = false;
    
    private static boolean startService(Context context)
    {
        boolean success = true;
        
        // Try start process-protecting service.
        {
            Intent intent = new Intent(context, Service.class);
            
            // startService() returns null when no matching service exists. Otherwise it returns
            // the service's component name.
            if(context.startService(intent) == null)
            {
                // An error occurred.
                Log.e("Could not start service " + Service.class.getName());
                
                success = false;
            }
            else
            {
                // Started service.
                Log.i("startService succeeded");
            }
        }
        
        return success;
    }
    
    private static boolean stopService(Context context)
    {
        boolean success = true;
        
        {
            Intent intent = new Intent(context, Service.class);
            
            // stopService() returns false when no matching service was running. This counts as a
            // failure, so stop() leaves started unchanged.
            if(context.stopService(intent) == false)
            {
                // An error occurred.
                Log.e("Could not stop service " + Service.class.getName());
                
                success = false;
            }
        }
        
        return success;
    }
    
    /**
     * @param context Must not be <code>null</code>.
     */
    private static boolean start(Context context)
    {
        assert context != null;
        
        synchronized(LOCK)
        {
            if(started == false)
            {
                // Must run before enableImpl(), whose native code lives in this library. After a
                // failed start this runs again on the retry, and loading an already loaded library
                // has no further effect.
                System.loadLibrary("ikarus_android_continuousexecution");
                
                // The native part is only enabled if the service could be started.
                started = startService(context)
                    && enableImpl(context.getPackageName(), IkarusProcessRestarter.class.getName());
            }
            
            // Also true when already started, so repeated enable(context, true) calls are
            // idempotent.
            return started;
        }
    }
    
    /**
     * <p>Stops the service and disables the native part, if they have been started.</p>
     * 
     * @param context Must not be <code>null</code>.
     */
    private static boolean stop(Context context)
    {
        boolean success = true;
        
        synchronized(LOCK)
        {
            // When not started, this reports success without touching the service or the native
            // part.
            if(started)
            {
                // Short-circuit: disableImpl() runs only if the service was stopped. If either
                // step fails, started stays true.
                if(stopService(context) && disableImpl())
                {
                    started = false;
                }
                else
                {
                    success = false;
                }
            }
            
            return success;
        }
    }
    
    /**
     * Checks manifest requirements.
     * 
     * @param context Must not be <code>null</code>.
     * @throws ManifestRequirementsNotMetException if a necessary entry in the manifest is missing.
     */
    private static void checkManifest(Context context)
    {
        assert context != null;
        
        PackageInfo ownPackageInfo = CommonManifestChecker.getOwnPackageInfo(context);
        
        // A null activity list is treated the same as no declared activities.
        if(ownPackageInfo.activities != null)
        {
            for(ActivityInfo info : ownPackageInfo.activities)
            {
                // Matches the exact fully qualified class name, so a declaration under another
                // name does not count.
                if(info != null && info.name.equals(IkarusProcessRestarter.class.getName()))
                {
                    return;
                }
            }
        }
        
        throw new ManifestRequirementsNotMetException(IkarusProcessRestarter.class.getName()
            + " not declared");
    }
    
    /**
     * Activity callback. Call internally only.
     * 
     * @param savedInstanceState Unused.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Nothing to show, close immediately.
        finish();
    }
    
    /**
     * Enables or disables the process restarting.
     * 
     * @param context Must not be <code>null</code>.
     * @param enable <code>true</code> to enable the process restarting, <code>false</code> to disable it.
     * @return <code>true</code> if the result is as requested, <code>false</code> if an error occurred.
     * @throws NullPointerException if the <code>context</code> argument was <code>null</code>.
     * @throws ManifestRequirementsNotMetException if a necessary component is not declared in the manifest.
     */
    public
    static
    boolean
    enable(Context context, boolean enable)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }
        
        // The check also runs when disabling, so an undeclared activity throws even for
        // enable(context, false).
        checkManifest(context);
        
        return enable ?
            start(context) :
            stop(context);
    }
    
    /**
     * Checks whether the process restarting is enabled.
     * 
     * @return <code>true</code> if it is enabled.
     */
    public
    static
    boolean
    isEnabled()
    {
        synchronized(LOCK)
        {
            // Read under LOCK so this thread sees the value written by start() or stop() on
            // another thread.
            return started;
        }
    }
    
    /**
     * <p>The service that is kept started while the process restarting is enabled.</p>
     */
    public
    static
    final
    class Service extends android.app.Service
    {
        @Override
        public void onCreate()
        {
            super.onCreate();
            
            Log.i("Process protection service created");
        }
        
        @Override
        public void onDestroy()
        {
            Log.i("Process protection service about to be destroyed");
            
            super.onDestroy();
        }
        
        @Override
        public IBinder onBind(Intent intent)
        {
            // The service can only be started, never bound.
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            // Keeps the default start mode of the base class.
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
