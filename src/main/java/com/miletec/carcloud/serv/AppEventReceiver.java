/*
 * Restarts the app's background work after boot or when ACTION_RESTART_PERSISTENTSERVICE arrives.
 * On Android 8+ both cases start CarCloudRestartService as a foreground service; earlier versions
 * start CarCloudServiceTask with the "config" command. Power connect and disconnect actions are
 * matched but do nothing.
 */
package com.miletec.carcloud.serv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AppEventReceiver extends BroadcastReceiver {

    /**
     * Custom action string matched in onReceive to trigger the restart path.
     */
    public static final String ACTION_RESTART_PERSISTENTSERVICE  = "ACTION.Restart.PersistentService";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent serviceIntent = new Intent(context, CarCloudServiceTask.class); //user service
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            serviceIntent.putExtra("cmd","config");

            // Android 8+ restricts background service starts, so a foreground service is started
            // instead; it must call startForeground soon after starting.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Intent i = new Intent(context, CarCloudRestartService.class);
                context.startForegroundService(i);
            } else {
              context.startService(serviceIntent);
            }

        } else if(action.equals(ACTION_RESTART_PERSISTENTSERVICE)) {
            // Starting a service from the background can throw IllegalStateException, and the
            // foreground-start restriction added in Android 12 uses a subclass of it, so both
            // cases are caught and printed.
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent i = new Intent(context, CarCloudRestartService.class);
                    context.startForegroundService(i);
                } else {
                    Intent serviceIntent = new Intent(context, CarCloudServiceTask.class); //user service
                    serviceIntent.putExtra("cmd","config");
                    context.startService(serviceIntent);
                }
            } catch(IllegalStateException ex) {
                ex.printStackTrace();
            }
        } else if(action.equals(Intent.ACTION_POWER_CONNECTED)) {
        } else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

        }
    }
}
