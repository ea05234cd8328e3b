/*
 * The download-progress notification: its channel, and the ongoing notification that shows a
 * title, a text and cur of max, which DlService and MainActivity's fallback post under one id.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.hexa.ezshop.R;

public final class NotificationHelper {
    public static final String PROGRESS_CHANNEL = "dl_progress";

    private NotificationHelper() {}

    /** Creates the progress channel when absent; before API 26 there are no channels. */
    public static void createChannel(@NonNull Context context, @NonNull NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (nm.getNotificationChannel(PROGRESS_CHANNEL) != null) return;
        // Low importance: progress updates show silently.
        NotificationChannel ch = new NotificationChannel(PROGRESS_CHANNEL, "Downloads",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shows the progress of EZShop downloads");
        nm.createNotificationChannel(ch);
    }

    @NonNull
    public static Notification buildProgress(@NonNull Context context, @NonNull String title,
                                             @NonNull String text, int cur, int max) {
        return new NotificationCompat.Builder(context, PROGRESS_CHANNEL)
                .setSmallIcon(R.drawable.ic_notify_download)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(max, cur, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
