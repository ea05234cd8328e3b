/*
 * Shows download progress as a notification owned by a started service. Each start passes title,
 * text, cur and max extras. The first start promotes the service to foreground with that
 * notification. Later starts repost it under the same id, so it updates in place. Destroying the
 * service drops foreground state and cancels the notification.
 */
package com.hx.ezshop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import notification.NotificationHelper;

public final class DlService extends Service {
    /**
     * One id is shared by the foreground promotion, the later updates and the cancel in onDestroy,
     * so all three act on a single notification.
     */
    private static final int NOTIF_DL = 4201;

    /**
     * Becomes true only after startForeground returns; it decides whether a start promotes the
     * service or merely updates the notification.
     */
    public boolean foreground;

    @Nullable
    @Override public IBinder onBind(@NonNull Intent intent) {
        // Returning null makes the service start-only, so binding yields no interface.
        return null;
    }

    @Override public void onDestroy() {
        foreground = false;
        // Each teardown step has its own try, so a failure in one still lets the other and
        // super.onDestroy run.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        try {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIF_DL);
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // createChannel runs on every start, before the notification is built and posted.
        NotificationHelper.createChannel(this, nm);

        String title = intent != null ? intent.getStringExtra("title") : null;
        String text = intent != null ? intent.getStringExtra("text") : null;
        title = title != null ? title : "";
        text = text != null ? text : "";
        // A null intent or missing extras gives 0 for both cur and max.
        int cur = intent != null ? intent.getIntExtra("cur", 0) : 0;
        int max = intent != null ? intent.getIntExtra("max", 0) : 0;

        Notification n = NotificationHelper.buildProgress(this, title, text, cur, max);
        if (!foreground) {
            try {
                // From API 34 the foreground service type is passed explicitly as data sync.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIF_DL, n,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(NOTIF_DL, n);
                }
                foreground = true;
            } catch (Throwable t) {
                // Fallback: post the notification without foreground state.
                try { nm.notify(NOTIF_DL, n); } catch (Throwable ignored) {}
            }
        } else {
            try { nm.notify(NOTIF_DL, n); } catch (Throwable ignored) {}
        }
        // START_NOT_STICKY: if the system kills us, don't restart with a null intent.
        return START_NOT_STICKY;
    }
}
