/*
 * A started, unbound service that shows an ongoing notification and then starts
 * CarCloudServiceTask with the config command. It holds no state of its own between starts.
 */
package com.miletec.carcloud.serv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

public class CarCloudRestartService extends Service {
    protected final static String TAG = "CarCloudRestartService";
    private static final boolean trace = false;
    private static int NOTI_ID_SERVICE = 102;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Foreground comes first, then the task service receives cmd=config; START_NOT_STICKY means
     * the system does not recreate this service after killing it.
     */
    @Override
    public int onStartCommand(Intent i, int flag, int startId) {
        _startForegroundWithNoti(null, getString(R.string.app_name));
        Intent svc = new Intent(this, CarCloudServiceTask.class);
        svc.putExtra("cmd", "config");
        startService(svc);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent i) {
        return super.onUnbind(i);
    }

    private void _stopForeground() {
        stopForeground(true);
    }

    /**
     * Acts only on Android O and later. If a notification of this channel is already active, it
     * returns without calling startForeground. Otherwise it creates a minimum-importance channel
     * without badge or sound and goes foreground with id 102. Below O nothing is shown.
     */
    private void _startForegroundWithNoti(String contenttext, String title) {

        String CHANNEL_ID = "carcloudService";
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_sync)
                .setContentTitle(title)
                .setAutoCancel(false)
                .setOngoing(true);

        NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatusBarNotification[] bars = mNotificationManager.getActiveNotifications();  // 지금 띄워진 notification 가져옴.
            for (int i = 0; i < bars.length; i++) {
                if (bars[i].getNotification().getChannelId().equals(CHANNEL_ID))
                    return;
            }

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);


            mNotificationManager.createNotificationChannel(notificationChannel);

            startForeground(NOTI_ID_SERVICE, b.build());
        }
    }

}
