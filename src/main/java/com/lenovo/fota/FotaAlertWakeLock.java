/*
 * Keeps at most one static wake lock that wakes the screen when taken. acquire frees any lock
 * still held before taking a new one, so repeated calls never stack locks; release frees it and
 * clears the field, so a second release does nothing.
 */
package com.lenovo.fota;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

class FotaAlertWakeLock {
    private static PowerManager.WakeLock sWakeLock;
   
    static void acquire(Context context) {
        Log.i("fotareminder", "FotaAlertWakeLock 1");
        if (sWakeLock != null) {
            sWakeLock.release();
        }
        
        PowerManager pm =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The full lock wakes the device on acquire, and ON_AFTER_RELEASE keeps the screen on
        // briefly after release.
        sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                PowerManager.ON_AFTER_RELEASE, 
                "FotaAlertWakeLock");
        sWakeLock.acquire();
        
    }

    static void release() {
        Log.i("fotareminder", "FotaAlertWakeLock 4");
        if (sWakeLock != null) {
            sWakeLock.release();
            sWakeLock = null;
        }
    }
}
