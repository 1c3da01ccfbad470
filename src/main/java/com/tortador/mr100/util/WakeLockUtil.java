/*
 * Holds one static screen-bright wake lock shared by all callers. acquireWakeLock creates it on
 * first use and acquires it; releaseWakeLock releases it and drops the reference, so the next
 * acquire builds a fresh lock.
 */
package com.tortador.mr100.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtil {

    private static PowerManager.WakeLock wakeLock = null;
    
    //Keep the screen fully bright
    public static void acquireWakeLock(Context context) {
    	if (wakeLock == null) {
    		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
    				| PowerManager.ON_AFTER_RELEASE, "WakeLockUtil");
    	}
    	wakeLock.acquire();
    }
    
    //Release the screen wake lock
    public static void releaseWakeLock() {
    	if (wakeLock != null) {
    		wakeLock.release();
    		wakeLock = null;
    	}
	}
}
