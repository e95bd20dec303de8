/*
 * Keeps the VPN service in the foreground with an ongoing, low-importance notification, and offers
 * a static helper that starts a service as foreground where the platform allows it. An instance
 * tracks whether it has gone foreground, so startNotification posts only once until
 * stopNotification clears the flag. The service calls startNotification in onCreate and on every
 * start command, and stopNotification on stop and on destroy. Tapping the notification opens
 * MainActivity.
 */
package com.valnevio.turbo.vpn;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.AppUtils;
import com.valnevio.turbo.MainActivity;

public class KernelNotificationManager {
    /**
     * From Android O the notification must name a channel. Creating a channel with an existing id
     * reuses that channel, so this runs safely on every start.
     */
    private static final String CHANNEL_ID = "hicn_turbo_channel";
    private static final String CHANNEL_NAME = "Nimbo加速服务";
    /**
     * Set after a successful startForeground. It makes later startNotification calls return at
     * once, so the text shown stays the one from the first successful call.
     */
    private boolean foregroundStarted = false;

    /**
     * Asks for a foreground start. If Android 12 or later refuses with
     * ForegroundServiceStartNotAllowedException, the intent is delivered with a plain startService
     * instead. Other errors are only logged, so the caller never sees an exception.
     */
    public static void startSafeForegroundService(Context context, Intent intent) {
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Throwable e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
                try {
                    context.startService(intent);
                } catch (Throwable e2) {
                    Log.e("VPN.KernelNotification", e2 + "\n" + Log.getStackTraceString(e2));
                }
            } else {
                Log.e("VPN.KernelNotification", "startForegroundService failed: " + e.getMessage());
            }
        }
    }

    public void startNotification(@NonNull Service service, @NonNull String status) {
        if (foregroundStarted) return;
        try {
            Intent configIntent = new Intent(service, MainActivity.class);
            configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is added from Android 12, where a PendingIntent has to state its
            // mutability.
            int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0, configIntent, pendingFlags);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelSetup.prepare();
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("显示加速服务运行状态");
                channel.setShowBadge(false);
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(AppUtils.getAppName())
                .setContentText(status)
                .setSmallIcon(AppUtils.getAppIconId())
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);
            Notification notification = builder.build();

            // Type stays 0 below Android R. From R on, the system-exempted foreground type is
            // passed.
            int type = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED;
            }

            // Uses the fixed notification id 1, so each post replaces the same notification.
            ServiceCompat.startForeground(service, 1, notification, type);

            foregroundStarted = true;
            Log.d("VPN.KernelNotification", "Foreground service started successfully");

        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
                Log.e("VPN.KernelNotification", "ForegroundServiceStartNotAllowedException: " + e.getMessage());
            } else {
                Log.e("VPN.KernelNotification", "Failed to start foreground notification: " + e.getMessage());
            }
            // Leaving the flag false lets the next call try again.
            foregroundStarted = false;
        }
    }

    /**
     * stopForeground(true) also removes the notification. Clearing the flag lets the next
     * startNotification post it again.
     */
    public void stopNotification(Service service) {
        try {
            service.stopForeground(true);
            foregroundStarted = false;
            Log.d("VPN.KernelNotification", "Foreground service stopped");
        } catch (Exception e) {
            Log.e("VPN.KernelNotification", "Failed to stop foreground service", e);
        }
    }
}
