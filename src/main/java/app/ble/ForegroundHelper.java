/*
 * Promotes a Service to a foreground service. It registers a low-importance notification channel,
 * builds an ongoing Bluetooth notification on that channel, and starts the service in the
 * foreground under a fixed notification id.
 */
package app.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

/**
 * Keeps the connection service in the foreground, with an ongoing notification.
 */
public final class ForegroundHelper {
    private static final String CHANNEL_ID = "beacon_connection";
    private static final String TITLE = "Beacon connection";
    private static final int NOTIFICATION_ID = 1001;

    private ForegroundHelper() {
    }

    public static void init(Service service) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // The channel has to exist before a notification can post to it. Creating it again with
        // the same id does not add a second channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, TITLE, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(service, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(TITLE)
                .setOngoing(true)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }
}
