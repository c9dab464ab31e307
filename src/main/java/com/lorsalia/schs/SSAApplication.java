package com.lorsalia.schs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * Application class to initialize any application settings
 */
public class SSAApplication extends Application {
    private static SSAApplication instance = null;
    
    private static boolean isDebug = false;
    
    private static String appVersionName;
    private static byte[] deviceId = new byte[8];
    
    private static final String TAG = SSAApplication.class.getSimpleName();
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // instance is set first, so getInstance() returns this object to anything that runs later
        // in onCreate. It is null until onCreate runs.
        instance = this;
        
        // check if running debug
        isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        
        // determine version
        try {
            // If the package lookup throws, the exception is dropped and appVersionName stays
            // null.
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        
        // pull in the android id and use its first bytes as device id
        String id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // At most the first 8 bytes of the id's default-charset encoding are copied; a missing or
        // shorter id leaves the rest zero. deviceId stays the same 8-byte array for the whole process.
        byte[] idBytes = (id == null) ? new byte[0] : id.getBytes();
        System.arraycopy(idBytes, 0, deviceId, 0, Math.min(8, idBytes.length));
        
        File cacheDir = new File(getCacheDir(),"lorsalia/scout/");
        if (!cacheDir.exists())
        	cacheDir.mkdirs();
    }

    public static final SSAApplication getInstance() {
        return instance;
    }
    
    public static final boolean isDebug() {
        return isDebug;
    }
    
    public static final String getAppVersionName() {
        return appVersionName;
    }
    
    /**
     * Returns the shared array itself, so a caller that writes into it changes the id every later
     * caller sees.
     */
    public static final byte[] getDeviceId_2() {
    	return deviceId;
    }
    
    /*
     * Required for Android 6.0 (M) and later
     */
    public static final void checkLocationServiceEnabled(Context cxt) {
    	try {
        	// A LOCATION_MODE of 0 means location is off. A missing setting, or a context that
        	// cannot show a dialog, throws into the catch below and only produces a debug log.
        	int mode = Settings.Secure.getInt(cxt.getContentResolver(), Settings.Secure.LOCATION_MODE);
        	if (mode == Settings.Secure.LOCATION_MODE_OFF) {
            	new AlertDialog.Builder(cxt)
        	      .setTitle("Unable To Scan")
        	      .setMessage("New to Android 6.0: Bluetooth LE requires the Location service be turned on.")
        	      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	          public void onClick(DialogInterface dialog, int which) { 
        	          }
        	       }).show();
        	}
    	} catch (Exception exception) {
    		Log.d(TAG, "Error Checking Location Setting", exception);
    	}
    }
    
}
