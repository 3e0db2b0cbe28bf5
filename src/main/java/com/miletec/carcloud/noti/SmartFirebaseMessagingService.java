/*
 * Turns Firebase Cloud Messaging callbacks into local notifications or calls into the app's
 * backend service. onCreate registers a high-importance channel whose id comes from a string
 * resource, so it must run before anything is posted. Data messages become a JSONObject routed by
 * "msgtype": "custom" payloads are parsed from "params" and handed to onGenieCustomRequest, and
 * any other type is URL-decoded into a title and body and shown through sendNotification and
 * createNoti. Token refreshes and "rsync" requests bind to ICruzplusService, make one
 * runBackendAppFun call once connected, then unbind.
 */
package com.miletec.carcloud.noti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SmartFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = this.getClass().getSimpleName();

    private static final boolean trace = false;

    /**
     * Stays null until onCreate reads it from resources.
     */
    private String NOTI_CHANNEL_ID ;

    /**
     * Called when a new token for the default Firebase project is generated.
     *
     * @param token The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // bindService requires an explicit intent, so AppHelper resolves one for the
        // ICruzplusService interface inside the app package.
        Intent explicitIntent = AppHelper.findExplicitServiceIntent(this,
                "com.miletec.cruzplus.serv.ICruzplusService",
                "com.miletec.carcloud"
        );
        // Binding goes through the application context, and the token is pushed asynchronously,
        // after onNewToken has returned, once the connection arrives.
        getApplicationContext().bindService(explicitIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ICruzplusService iservice = ICruzplusService.Stub.asInterface(service);
                try {
                    // A CZFunException is only printed; execution falls through so the binding is
                    // still released.
                    CarCloudAppSupporter.runBackendAppFun(iservice, "update_push_token", 0, token,null);
                } catch(CarCloudAppSupporter.CZFunException ex) {
                    ex.printStackTrace();
                }

                // Unbinding right after the single call makes each token refresh a short-lived
                // binding.
                SmartFirebaseMessagingService.this.getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NOTI_CHANNEL_ID = getResources().getString(R.string.default_noti_channel_id);
        createNotiChannel(NOTI_CHANNEL_ID, "알림채널");
    }

    /**
     * Called if the FCM server deletes pending messages.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Shows the title and body of an FCM notification payload on the default channel.
     */
    public void onGeneralNotiReceive(RemoteMessage.Notification notification) {
        sendNotification(NOTI_CHANNEL_ID, notification.getTitle(), notification.getBody());
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only data payloads are routed; a message carrying just a notification payload produces
        // nothing here.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> attrs = remoteMessage.getData();
            if(attrs == null) return;

            routeDataNotification(new JSONObject(attrs));
        }
    }

    private void routeDataNotification(JSONObject msg) {
        // optString yields "" when the key is missing, so a message without "msgtype" takes the
        // else branch and is shown as a plain notification.
        String notiType = msg.optString("msgtype");
        if(notiType == null) return;

        if(notiType.equals("custom")) { //지니앱 커스텀 요청 처리
            try {
                // "params" must hold JSON text; if it fails to parse, the exception is caught and
                // printed and nothing is shown.
                String cmd = msg.optString("params", null);
                if(cmd != null) {
                    onGenieCustomRequest(new JSONObject(cmd));
                }
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        } else {
            String title = "bad encoded text";
            String body = "bad encoded text";
            try {
                // Fields arrive URL-encoded, for example "Car+alert%21" decodes to "Car alert!"; a
                // missing field decodes to "".
                title = URLDecoder.decode(msg.optString("title", ""), "UTF-8");
                body = URLDecoder.decode(msg.optString("text", ""), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A field that did not decode keeps its placeholder.
                Log.e(TAG, "bad encoded text", e);
            }
            sendNotification(NOTI_CHANNEL_ID,
                    title, body);
        }
    }

    /**
     * Packs day of month, hour, minute and second into digits, e.g. the 25th at 14:03:09 gives
     * 25140309; the maximum of 31235959 fits in an int. Two messages in the same second share an
     * id, so the second replaces the first.
     */
    private int createID(){
        Date now = new Date();
        int id = ( Integer.parseInt( new SimpleDateFormat("ddHHmmss", Locale.US).format(now)));
        return id;
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String channelId, String subject, String messageBody) {
        createNoti(channelId, createID(), subject, messageBody);
    }

    void createNoti(String channelId, int id, String subject, String messageBody) {
        PendingIntent pendingIntent = null;
        // Flags reuse the app's task: CLEAR_TOP and REORDER_TO_FRONT bring an existing activity
        // forward, and NEW_TASK is required when starting an activity from a Service context.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each notification uses its own id as request code, so it gets its own PendingIntent,
        // and FLAG_ONE_SHOT lets it fire only once.
        pendingIntent = PendingIntent.getActivity(this, id,
                launchIntent,
                PendingIntent.FLAG_ONE_SHOT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        // Uses the alarm tone rather than the notification tone; on Android 8+ the channel's
        // settings govern sound, so this applies only on older versions.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // High priority plus a full-screen intent lets the notification appear as a heads-up or
        // launch the app directly on a locked device.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher : R.mipmap.ic_launcher_b_round)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(subject)
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSound(defaultSoundUri)
                        .setFullScreenIntent(pendingIntent, true);

        Log.e(TAG, "show noti");
        // Sets an empty vibration pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setVibrate(new long[0]);

        // notify with an id already on screen replaces that notification instead of adding
        // another.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notificationBuilder.build();

        // Notify the NotificationManager
        notificationManager.notify(id, notification);
    }

    /**
     * On Android 8+ creating a channel whose id already exists only updates its name, so repeated
     * onCreate calls are harmless; older versions have no channels and the builder ignores the id.
     */
    private void createNotiChannel(String id, String channelName) {
        // Create a channel (required for Android 8+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new
                    NotificationChannel(id, channelName,
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    /**
     * Only "rsync" and "voice_noti" bind the backend service. "rsync" forwards the "cmd" string
     * and "params" object to runBackendAppFun, while "voice_noti" binds and unbinds without making
     * any call.
     */
    public void onGenieCustomRequest(JSONObject cmd) {
        if(cmd == null) return;

        // Declared final so the anonymous ServiceConnection can capture it.
        final String cmdType = cmd.optString("type", "");
        if(cmdType.equals("rsync") || cmdType.equals("voice_noti")) {

            Context applicationContext = getApplicationContext();
            Intent explicitIntent = AppHelper.findExplicitServiceIntent(applicationContext,
                    "com.miletec.cruzplus.serv.ICruzplusService",
                    "com.miletec.carcloud"
            );
            applicationContext.bindService(explicitIntent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ICruzplusService iservice = ICruzplusService.Stub.asInterface(service);

                    try {
                        if (cmdType.equals("rsync")) {
                            CarCloudAppSupporter.runBackendAppFun(iservice, "rsync", 0,
                                    cmd.optString("cmd",null), cmd.optJSONObject("params"));
                        } else if(!cmdType.equals("voice_noti")){
                            Log.e(TAG, "unknown cmdtype :" + cmdType);
                        }
                    } catch(CarCloudAppSupporter.CZFunException ex) {
                        ex.printStackTrace();
                    }

                    // Released after the single request so the service is not kept bound.
                    getApplicationContext().unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);

        } else {
            Log.e(TAG, " unknown cmdtype: " + cmdType);
        }
    }


    /**
     * Sends a BADGE_COUNT_UPDATE broadcast naming this package and its launcher activity class,
     * with the shared counter CZApplication.badgeNum and the room id.
     */
    @Deprecated
    private void sendBadgeBroadcast(String roomId, int agentId){
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", className);

        //badge_count 인텐트 개수
        CZApplication.badgeNum++;
        // The counter is incremented before it is sent, so a stored value of 0 is broadcast as 1.
        intent.putExtra("badge_count", CZApplication.badgeNum);
        intent.putExtra("roomid", roomId);
        // An agentId of 0 means none, and the extra is then omitted.
        if(agentId != 0){
            intent.putExtra("agentid", agentId);
        }
        getApplicationContext().sendBroadcast(intent);
    }
}
