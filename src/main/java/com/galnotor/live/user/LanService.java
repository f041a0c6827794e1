package com.galnotor.live.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.httpd.UserHttpd;

/**
 * Foreground service that keeps the LAN helper server running.
 */
public final class LanService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("lan", "LAN", NotificationManager.IMPORTANCE_MIN));
            startForeground(1, new Notification.Builder(this, "lan")
                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setContentTitle(UserHttpd.baseUrl()).build());
        }
        UserHttpd.start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
