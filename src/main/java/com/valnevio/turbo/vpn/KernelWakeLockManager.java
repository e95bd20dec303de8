/*
 * Keeps one partial wake lock for the process. acquireLock creates it lazily and returns it for
 * the caller to acquire. releaseLock releases it and drops it, so the next acquireLock builds a
 * new one.
 */
package com.valnevio.turbo.vpn;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;

public class KernelWakeLockManager {
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Returns null if PowerManager is unavailable. The lock is not reference-counted, so one
     * release undoes any number of acquire calls.
     */
    public static synchronized PowerManager.WakeLock acquireLock(@NonNull Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NimboAccel:WakeLock");
                try {
                    wakeLock.setReferenceCounted(false);
                } catch (Exception e) {
                    Log.e("VPN.KernelWakeLock", "Configuring wake lock failed: " + e.getMessage());
                }
            } else {
                Log.e("VPN.KernelWakeLock", "Failed to get POWER_SERVICE");
            }
        }
        return wakeLock;
    }

    /**
     * Releases only while the lock is held, since a timed acquire may already have run out. The
     * field is cleared even if release throws.
     */
    public static synchronized void releaseLock() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    Log.d("VPN.KernelWakeLock", "WakeLock released successfully.");
                }
            } catch (Exception e) {
                Log.e("VPN.KernelWakeLock", "Releasing wake lock failed: " + e.getMessage());
            } finally {
                wakeLock = null;
            }
        }
    }
}
