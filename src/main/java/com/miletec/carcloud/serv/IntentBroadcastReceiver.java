/*
 * Starts the car service after boot and on the custom restart action, passing "cmd"="config" to
 * CarCloudServiceTask. The two power broadcasts are matched but do nothing.
 */
package com.miletec.carcloud.serv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class IntentBroadcastReceiver extends BroadcastReceiver
{

	public static final String ACTION_RESTART_PERSISTENTSERVICE = "ACTION.Restart.PersistentService";

	public static final Class SERVICE_CLASS = CarCloudServiceTask.class;
	public static final Class RESTART_CLASS = CarCloudRestartService.class;


	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();

		if( action.equals( Intent.ACTION_BOOT_COMPLETED ) )
		{
			// From API 26, a boot start goes to CarCloudRestartService as a foreground service.
			// Older devices start CarCloudServiceTask directly.
			if(android.os.Build.VERSION.SDK_INT >= 26)
				context.startForegroundService(new Intent(context, RESTART_CLASS));
			else
			{
				Intent i = new Intent( context, SERVICE_CLASS );
				i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				i.putExtra( "cmd", "config" );
				context.startService( i );
			}
		}
		else if( action.equals( "ACTION.Restart.PersistentService" ) )
		{
			// startService can throw IllegalStateException on newer Android when the app is not
			// allowed to start background services. The exception is only logged here.
			try
			{
				Intent i = new Intent( context, SERVICE_CLASS );
				i.putExtra( "cmd", "config" );
				context.startService( i );
			}
			catch( IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
		else if( action.equals( "android.intent.action.ACTION_POWER_CONNECTED" ) )
		{		
		}
		else if( action.equals( "android.intent.action.ACTION_POWER_DISCONNECTED" ) )
		{
		}
	}
}
