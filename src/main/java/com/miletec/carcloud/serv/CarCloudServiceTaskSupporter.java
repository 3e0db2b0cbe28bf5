/*
 * Static helpers for a long-running background service. They build default device-status and
 * configuration JSON, repair a stored configuration after an app upgrade, and persist several
 * groups of the task's JSON property objects to one shared preferences file under fixed keys. Each
 * load reads a stored string, defaulting to "{}", parses it and copies it into the task's existing
 * object. Each save serializes the object back under the same key, so load and save keys must stay
 * paired. Other helpers arm or cancel a repeating restart alarm, run a foreground notification,
 * play sound or speech while blocking the calling thread, compute the zone offset and
 * reverse-geocode a position.
 */
package com.miletec.carcloud.serv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExRunnable2;
import com.miletec.carcloud.utils.JSONHelper;

import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CarCloudServiceTaskSupporter {

	/**
	 * Log tag used by the geocoder error message and by printCallStack.
	 */
	private static final String TAG = CarCloudServiceTaskSupporter.class.getName();
	//for debug
	private static final boolean trace = false;
	
	public final static String PKGNAME_CARCLOUD = "com.miletec.carcloud";
	
	private static String second_priority_packagename = "com.miletec.cruzplus";
	private static String top_priority_packagename = PKGNAME_CARCLOUD;

	public static final String service_action_name = "com.miletec.cruzplus.serv.ICruzplusService";
	
	/**
	 * Single preferences file shared by every load and save below; the keys inside it keep the
	 * groups apart.
	 */
	private static final String PREFRENCENAME = "preferences";
	
	/**
	 * Notification id passed to startForeground, so a later call replaces the earlier notification
	 * instead of adding a second one.
	 */
	private final static int NOTI_ID_SERVICE = 1234;
	/**
	 * Doubles as the notification channel id: createVehicleStatusNotiChannel registers it and
	 * startForegroundWithNotification posts to it, so on Android 8+ the channel must exist first.
	 */
	private static final String NOTI_VEHICLE_STATUS_NOTI_ID = "carcloud";

	public static final String DEVCODE_INSENTIVE = "CZ4000";
	public static final String DEVCODE_FIRST = "CZ3000";

	private Notification _notification;

	/**
	 * Builds a PendingIntent equal to the one in registerRestartAlarm (same receiver, same action,
	 * request code 0). The alarm manager needs that match to find and cancel the repeating alarm;
	 * changing the action or code on either side would leave the alarm running.
	 */
	public static void unregisterRestartAlarm(Context context) {
		Intent intent = new Intent(context, IntentBroadcastReceiver.class);
		intent.setAction("ACTION.Restart.PersistentService");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	public static void registerRestartAlarm(Context context) {

		// Ten seconds, used both as the delay before the first firing and as the repeat period.
		final long ALARMINTERVAL = 1000 * 10;
		Intent intent = new Intent(context, IntentBroadcastReceiver.class);
		intent.setAction("ACTION.Restart.PersistentService");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		// elapsedRealtime counts from boot and includes deep sleep, so wall-clock changes do not
		// shift the alarm.
		long firsttime = SystemClock.elapsedRealtime() + ALARMINTERVAL;

		// 10초후에 alarm 설정
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP wakes the device. With firsttime = now + 10000, the broadcast
		// fires at about 10 s, 20 s, 30 s and so on, until unregisterRestartAlarm cancels it.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firsttime, ALARMINTERVAL, sender);

	}

    /** default status property 를 만들기 위함.
     */
    public static void buildDefaultStatusProperties(Context context, JSONObject props) {
    	// props is filled in place. A JSONException ends the block early and is ignored, which
    	// leaves whatever keys were already put.
    	try {
	    	props.put("sys.manufacturer", Build.MANUFACTURER);
	    	props.put("sys.model", Build.MODEL);
	    	props.put("sys.product", Build.PRODUCT);
	    	props.put("sys.cpu_abi", Build.CPU_ABI);
	    	
	    	props.put("sys.device", Build.DEVICE);
	    	props.put("sys.board", Build.BOARD);
	    	
	    	props.put("sys.ver.codename", Build.VERSION.CODENAME);
	    	props.put("sys.ver.sdk", Build.VERSION.SDK_INT);
	    	props.put("sys.ver.incremental", Build.VERSION.INCREMENTAL);
	    	props.put("sys.ver.release", Build.VERSION.RELEASE);
	    	{
		    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		    	Display display = wm.getDefaultDisplay();
		    	@SuppressWarnings("deprecation")
				int width = display.getWidth();
		    	@SuppressWarnings("deprecation")
				int height = display.getHeight();
		    	
		    	// Width and height are in pixels, as the default display reports them at call
		    	// time.
		    	props.put("display.width", width);
		    	props.put("display.height", height);
	    	}
    	} catch (JSONException e) {
		}
    }

   	
    /** default config property 를 만들기 위함.
     */
    public static void buildDefaultConfigProperties(Context context, JSONObject props) {
        // Falls back to "100" when the app's own package info can't be read, so cfg.cfgver always
        // gets a value.
        String ver;
    	try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ver = "100";
			e.printStackTrace();
		}
    	
        try {
            props.put("cfg.interval_syncdata", 300);
            props.put("cfg.interval_syncdata_onstop", 1000);
            // reviseCfgprop compares this stored version with the running one to detect an
            // upgrade.
            props.put("cfg.cfgver", ver);
        	
        	props.put("cfg.autoconnect", 1);
        	props.put("cfg.interval_locdata", 10000);

        	props.put("cfg.voice.enable", 1);
        	props.put("cfg.voice.type", 1);
        	props.put("cfg.voice.timing.startup", 0);
        	props.put("cfg.voice.out", 0);

        	/* 엔진시동관련설정 : 엔진시동, 엔진시동시 앱알림, 엔진시동시 자동실행초기화
        	 */
        	props.put("cfg.adiag", 1);
        	props.put("cfg.engstart.voice_notice.enable", 1);
        	props.put("cfg.engstart.voice_notice.parts", 0);
        	props.put("cfg.engstart.apps_alwayson.enable", 1); 
        	
        	/* 엔진정지관련설정 : 엔진정지시 음성알림, 현재비용 안내, 스피커폰 출력
        	 */
        	props.put("cfg.engstop.voice_notice.enable", 1);
        	props.put("cfg.engstop.voice_notice.current_cost", 1);
        	props.put("cfg.engstop.voice_notice.byspeakerphone", 1);

        	/* DPF */
        	props.put("cfg.drvevent.dpf_notice.enable", 1);
        	props.put("cfg.drvevent.dpf_notice.temperature", 550);
        	props.put("cfg.drvevent.dpf_notice.by_temperature", 1);
        	
        	
        	props.put("cfg.query_addr", "api.carcloudvms.com:9443");
            props.put("cfg.posting_addr", "api.carcloudvms.com:9443");

            props.put("cfg.snd.type", 4);
	        props.put("cfg.snd.disconnected", 1);
	        props.put("cfg.snd.connected", 1);
	        props.put("cfg.snd.test", 0);

            // BT_autoconnect 기본값을 true 로 설정
	        props.put("cfg.bt_autoconnect", 1);
	        // BT_audio 기본값을 false 로 설정
	        props.put("cfg.bt_audio_enable", 0);
	        
	        // 연료차단시 Sound 조정
	        props.put("cfg.fuelcutsnd.type", 0 );
	        
	        props.put("cfg.voice_esp.val", 1 );
	        
	        // 푸시주기 용 파라메터
	        props.put("cfg.messaging.interval", 60 * 1000 );
	
	        // popup 사용여부
	        props.put("cfg.popup.enable", 1);
	
	        // 로그인 인증 방법 선택
	        props.put("cfg.authtype", "email");

	        // 유가 관련 설정값
			props.put("cfg.fuelprice.manual_update", 0);
			props.put("cfg.fuelprice.user", 1200);
			
			// GPS 설정값
			props.put("cfg.gps.enable", 1);
			props.put("cfg.gps.type", 0);
    	}
    	catch(Exception ex) {
    		// Catches any exception, so a failure partway leaves only the keys put before it.
    		ex.printStackTrace();
    	}
    }

    /**
     * local 에서 저장된 config 를 비교하여 비정상이면 교체하기 위함
     */
    public static void reviseCfgprop(Context context, JSONObject cfgprop) {
        String ver;
    	try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// This is the same fallback as buildDefaultConfigProperties, so both agree on
			// cfg.cfgver when the lookup fails and the version test below stays quiet.
			ver = "100";
			e.printStackTrace();
		}

		// Added only when absent, so a stored value is never overwritten.
		if ( !cfgprop.has("cfg.drvevent.dpf_notice.use")) {
			// DPF 알람 관련 정보가 없으면 추가
			JSONHelper.silentPut(
				cfgprop,
				"cfg.drvevent.dpf_notice.use",
				1);

		}
    	
    	// 저장된 설정 버전이 현재 버전과 다르면 버전을 갱신하고 음성안내를 켠다.
		if (	(cfgprop.has("cfg.cfgver") == false) || 
				(ver.equals(cfgprop.optString("cfg.cfgver")) == false) ) {
	    	// Example: a stored "1.2" with "1.3" installed rewrites cfg.cfgver to "1.3" and forces
	    	// voice on once. On the next call the versions match, so a user who turns voice off
	    	// again keeps it off.
	    	JSONHelper.silentPut(cfgprop, "cfg.cfgver", ver);
	    	JSONHelper.silentPut(cfgprop, "cfg.voice.enable", 1 );
		}
    	
    	// Older saved configs may lack this key; it then defaults to enabled, as in
    	// buildDefaultConfigProperties.
    	if (cfgprop.has("cfg.popup.enable") == false) {
	        try {
				cfgprop.put("cfg.popup.enable", 1);
			} catch (Exception e) {
			}
		}
    	
    }

    public static void loadCfgProp(CarCloudServiceTask task) {
        // MODE_MULTI_PROCESS makes the framework reload the file if another process has changed
        // it.
        SharedPreferences sp = task.getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
        try { 
            // A missing key yields "{}", which copies nothing. A corrupt string throws in the
            // JSONObject constructor and is only printed, leaving _cfgProp unchanged; the field
            // itself is never reassigned.
            String jsonSave1 = sp.getString("cfg", "{}");
        	JSONHelper.softCopy(task._cfgProp, new JSONObject(jsonSave1));
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    public static void saveCfgProp(CarCloudServiceTask task) {
        SharedPreferences sp = task.getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        // commit writes to disk synchronously on the calling thread; its boolean result is
        // ignored.
        editor.putString("cfg", task._cfgProp.toString());
        editor.commit();
    }

    public static void loadStaProp(CarCloudServiceTask task) {
        SharedPreferences sp = task.getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
        try { 
            // Same pattern as loadCfgProp, for the status object stored under "sta".
            String jsonSave1 = sp.getString("sta", "{}");
        	JSONHelper.softCopy(task._staProp, new JSONObject(jsonSave1));
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    public static void saveStaProp(CarCloudServiceTask task) {
        SharedPreferences sp = task.getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sta", task._staProp.toString());
        editor.commit();
        editor.apply();
    }

    
    /*서버에서 전송된 정보 저장용(user, vehicle, oilprice, servspec)
     */
    public static void saveServerSyncedProps(CarCloudServiceTask task) {
    	// Posting to the task's handler moves serialization and the disk write onto that handler's
    	// thread. The four objects become strings when the runnable runs, not when this method is
    	// called, so changes made in between are included.
    	task._ownerHandler.post(new ExRunnable<CarCloudServiceTask>(task) { public void run() {
	    		CarCloudServiceTask task = getParam();

	    		SharedPreferences sp = task.getApplicationContext().getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
		        SharedPreferences.Editor editor = sp.edit();
		        editor.putString("s_user", task._serverUserProp.toString());
		        editor.putString("s_vehicle", task._serverVehicleProp.toString());
		        
		        editor.putString("s_oilprice", task._serverOilPriceProp.toString());
		        editor.putString("s_servspec", task._serverServSpecProp.toString());
		        editor.commit();
		} });
    }    
    
    public static void saveServerSyncedProps(CarCloudServiceTask task, String propName) {
    	// Same deferred write as above, but for one group; the name is captured in the runnable.
    	task._ownerHandler.post(new ExRunnable2<CarCloudServiceTask, String>(task, propName) { public void run() {
	    		CarCloudServiceTask task = getParam();
	    		String propName = getParam2();
	    		
	    		SharedPreferences sp = task.getApplicationContext().getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
		        SharedPreferences.Editor editor = sp.edit();
		        switch(propName) {
			        case "user":
				        editor.putString("s_user", task._serverUserProp.toString());
			        	break;
			        case "vehicle":
				        editor.putString("s_vehicle", task._serverVehicleProp.toString());
			        	break;
			        case "oilprice":
				        editor.putString("s_oilprice", task._serverOilPriceProp.toString());
			        	break;
			        case "servspec":
				        editor.putString("s_servspec", task._serverServSpecProp.toString());
			        	break;
			        // An unrecognised name returns before commit, so nothing is written; "users",
			        // for instance, saves nothing.
			        default:
			        	return;
		        }
		        editor.commit();
		} });
    }
    public static void loadServerSyncedProps(CarCloudServiceTask task) {
	        // Runs on the calling thread, unlike the saves. Each string is parsed just before its
	        // copy. If s_oilprice is corrupt, user and vehicle are already copied, while oilprice
	        // and servspec keep their old contents.
	        SharedPreferences sp = task.getApplicationContext().getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
	        try { 
	            String jsonSave1 = sp.getString("s_user", "{}");
	            String jsonSave2 = sp.getString("s_vehicle", "{}");
	            String jsonSave3 = sp.getString("s_oilprice", "{}");
	            String jsonSave4 = sp.getString("s_servspec", "{}");
	            
	            JSONHelper.softCopy(task._serverUserProp, new JSONObject(jsonSave1));
	            JSONHelper.softCopy(task._serverVehicleProp, new JSONObject(jsonSave2));
	            JSONHelper.softCopy(task._serverOilPriceProp, new JSONObject(jsonSave3));
	            JSONHelper.softCopy(task._serverServSpecProp, new JSONObject(jsonSave4));
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
			}
    }

    public static void clearServerSyncedProps(CarCloudServiceTask task) {
        // Clears only the in-memory objects; the stored copies remain until saveServerSyncedProps
        // runs again.
        JSONHelper.clear(task._serverUserProp);
        JSONHelper.clear(task._serverVehicleProp);
        JSONHelper.clear(task._serverOilPriceProp);
        JSONHelper.clear(task._serverServSpecProp);
    }

    public static void clearDeviceVehicleProps(CarCloudServiceTask task) {
        // Clears the eight device and vehicle objects in memory only; the stored copies stay until
        // saveDeviceVehicleProps runs.
        JSONHelper.clear(task._dataTripGlobalProp);
        JSONHelper.clear(task._dataTripIgnitionProp);
        JSONHelper.clear(task._dataTripTodayProp);
        JSONHelper.clear(task._dataLocationProp);
        JSONHelper.clear(task._dataVehicleTroubleProp);
        JSONHelper.clear(task._dataVehicleProp);
        JSONHelper.clear(task._dataVehicleProfileProp);
        JSONHelper.clear(task._dataVehicleRawData);
    }
    
    public static void saveDeviceVehicleProps(CarCloudServiceTask task) {
        // Writes synchronously on the calling thread; these eight keys must match the ones read in
        // loadDeviceVehicleProps.
        SharedPreferences sp = task.getApplicationContext().getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("trip0", task._dataTripGlobalProp.toString());
        editor.putString("trip1", task._dataTripIgnitionProp.toString());
        editor.putString("trip2", task._dataTripTodayProp.toString());
        editor.putString("loc", task._dataLocationProp.toString());
        editor.putString("vd", task._dataVehicleProp.toString());
        editor.putString("vp", task._dataVehicleProfileProp.toString());
        editor.putString("raw", task._dataVehicleRawData.toString());
        editor.putString("trouble", task._dataVehicleTroubleProp.toString());
        editor.commit();
    }

    public static void loadDeviceVehicleProps(CarCloudServiceTask task) {
        SharedPreferences sp = task.getApplicationContext().getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
        try { 
            String jsonSave0 = sp.getString("trip0", "{}");
            String jsonSave1 = sp.getString("trip1", "{}");
            String jsonSave2 = sp.getString("trip2", "{}");
            String jsonSave3 = sp.getString("loc", "{}");
            String jsonSave4 = sp.getString("vd", "{}");
            String jsonSave5 = sp.getString("vp", "{}");
            String jsonSave6 = sp.getString("raw", "{}");
            String jsonSave7 = sp.getString("trouble", "{}");
            
            // Parsing and copying go in this order, so a corrupt entry stops the chain: every
            // earlier object is already filled and every later one keeps its old contents.
            JSONHelper.softCopy(task._dataTripGlobalProp, new JSONObject(jsonSave0));
            JSONHelper.softCopy(task._dataTripIgnitionProp, new JSONObject(jsonSave1));
            JSONHelper.softCopy(task._dataTripTodayProp, new JSONObject(jsonSave2));
            JSONHelper.softCopy(task._dataLocationProp, new JSONObject(jsonSave3));
            JSONHelper.softCopy(task._dataVehicleProp, new JSONObject(jsonSave4));
            JSONHelper.softCopy(task._dataVehicleProfileProp, new JSONObject(jsonSave5));
            JSONHelper.softCopy(task._dataVehicleRawData, new JSONObject(jsonSave6));
            JSONHelper.softCopy(task._dataVehicleTroubleProp, new JSONObject(jsonSave7));
        }
        catch (Exception e) {
        	e.printStackTrace();
		}
    }


	/**
	 * Cache for getGMTOffset: the offset in hours, and whether it has been computed in this
	 * process.
	 */
	private static double _gmtOffset;
	static boolean _gmtOffsetTaken;


	/**
	 * Blocks the calling thread until speech ends, polling every 100 ms for at most 1000 rounds
	 * (about 100 s). QUEUE_FLUSH drops anything still queued on tts.
	 */
	public static void speakByLocalTTS(Context context, TextToSpeech tts, String text, boolean speakerPhone) {
	    int count = 0;
	    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	
		try {
			while ( count < 1000 ) {
				// Checked before anything else, so if the engine has not started speaking yet, the
				// loop ends at once and speakerphone is never set.
				if (tts.isSpeaking()==false) {
					break;
				}

				if (speakerPhone && (count % 10) == 0) { //1초당 1번씩 스피커폰으로 전환
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					audioManager.setSpeakerphoneOn(true);
				}
	
				Thread.sleep(100);
				count++;
			} //while
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Plays a raw resource and blocks for up to 200 × 100 ms (about 20 s); the stop in finally
	 * cuts off a longer sound. MediaPlayer.create returns null when the resource can't be opened,
	 * and the resulting exception is caught and printed.
	 */
	public static void playSound(Context context, int rawid) {
        Boolean bResult = false;
		MediaPlayer mp = null;
		try {
            mp = MediaPlayer.create(context, rawid);
            mp.start();

            int count = 0;
			while ( mp.isPlaying() ) {
                if (count >= 200) break;
                Thread.sleep(100l);
                count++;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
        	// Runs on every path, so the player is released after a timeout, an interrupt or an
        	// error.
        	if (mp != null) {
        		try { mp.stop(); } catch (Exception e2) {};
        		mp.release();
        	}
        }

    }
	
    /**
     * Streams speech for sz from a remote text-to-speech URL, with the text URL-encoded as UTF-8.
     * prepare() blocks on the network, then playback is awaited for up to 300 × 100 ms (about 30
     * s).
     */
    public static void speakByGoogleTTS(Context context, String sz) {
        MediaPlayer player = new MediaPlayer();
        
        // download and play in an off-UI thread
        try {
            player.setDataSource(context, Uri.parse("http://translate.google.com/translate_tts?ie=UTF-8&tl=ko&client=miletec&q=" + URLEncoder.encode(sz, "UTF-8")));
            player.prepare();
            player.start();

            int count = 0;
            while (count < 300) {
                if (player.isPlaying() == false) break;
                Thread.sleep(100l);
                count++;
            }
        } 
        catch (Exception e) {
        	e.printStackTrace();
        } 
        finally {
        	// The player is created before the try, so it is always released; a stop that throws
        	// because prepare failed is ignored.
        	try { player.stop(); } catch (Exception e) {};
            player.release();
        }
    }
	
    /**
     * Same as speakByGoogleTTS, except that MediaPlayer.create does the prepare. It returns null
     * on failure, hence the null check before release.
     */
    public static void speakByGoogleTTS2(Context context, String sz) {
        MediaPlayer player = null;
        
        // download and play in an off-UI thread
        try {
            player = MediaPlayer.create(context, Uri.parse("http://translate.google.com/translate_tts?ie=UTF-8&tl=ko&client=t&q=" + URLEncoder.encode(sz, "UTF-8")));
            player.start();

            int count = 0;
            while (count < 300) {
                if (player.isPlaying() == false) break;
                Thread.sleep(100l);
                count++;
            }
        } 
        catch (Exception e) {
        	e.printStackTrace();
        } 
        finally {
        	if (player != null) {
        		try { player.stop(); } catch (Exception e) {};
        		player.release();
        	}
        }
    }
	
    /**
     * Passing true also removes the notification shown by startForegroundWithNotification.
     */
    public static void stopForeground(Service context) {
		/* Foregraound Service 를 멈춤
		 */
		context.stopForeground(true);

    }

    /**
     * Needed only on Android 8 (API 26) and later. Calling it again with the same id does not add
     * a duplicate channel. IMPORTANCE_LOW shows notifications without sound.
     */
    public static void createVehicleStatusNotiChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			String channelId = NOTI_VEHICLE_STATUS_NOTI_ID;
			String channelName = "차량커넥티드서비스";
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}

	}

	/**
	 * On Android 8+ this needs the channel from createVehicleStatusNotiChannel. Tapping opens the
	 * launch activity in this package; SINGLE_TOP together with CLEAR_TOP reuses an existing
	 * instance instead of stacking a new one.
	 */
	public static void startForegroundWithNotification( Service context, int iResID_Small, String statusBar, String contentTitle, String contentText ) {
		/* Foregraound Service 를 시작함.
		 */
		final String CHANNEL_ID = NOTI_VEHICLE_STATUS_NOTI_ID;

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID);

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context.getPackageName(), "com.miletec.carcloud.ui.ScrNewLaunchActivity"));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_IMMUTABLE is required when targeting Android 12+. The same intent with request code
		// 0 means repeated calls reuse and update one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		notification
				.setContentIntent(contentIntent)
				.setSmallIcon(iResID_Small)
				.setAutoCancel(true)
				.setOnlyAlertOnce(true)
				.setVibrate(null)
				.setWhen(System.currentTimeMillis());

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		// In the expanded view, contentTitle becomes the only inbox line, statusBar the big title
		// and contentText the summary.
		inboxStyle.addLine(contentTitle)
				.setBigContentTitle(statusBar)
				.setSummaryText(contentText);

		notification.setStyle(inboxStyle);
		// Uses the fixed NOTI_ID_SERVICE, so calling again replaces the running foreground
		// service's notification.
		context.startForeground(NOTI_ID_SERVICE, notification.build());

	}


	/**
	 * Computed once and then cached, so later time zone changes are not seen. getRawOffset
	 * excludes daylight saving. Example: 32400000 ms gives 32400 s, then 540 min, then 9.0 h;
	 * 19800000 ms gives 5.5 h.
	 */
	public static double getGMTOffset() {
		if (_gmtOffsetTaken == false) {
			_gmtOffsetTaken = true;
			
    		int nOffsetSec = new GregorianCalendar().getTimeZone().getRawOffset() / 1000;
    		_gmtOffset = (nOffsetSec / 60.0d) / 60.0d;
		}

		return _gmtOffset;
	}

	/**
	 * Returns null when no geocoder is present, no result comes back or the lookup fails. Up to 2
	 * results are requested but only the first is used.
	 */
	public static String getGeoTextAddress(Context context, double latitude, double longitude, Locale locale) {
		String sz = null;
		Geocoder gc = new Geocoder(context, locale);
		try {
	        if(Geocoder.isPresent()){
	            // getFromLocation blocks while the lookup runs, so this method belongs off the UI
	            // thread.
	            List<Address> list = gc.getFromLocation(latitude, longitude, 2);
	            if (list.size() > 0) {
	            	Address addr = list.get(0);
	            	sz = addr.getAddressLine(0);
	            	// 주소 앞에 국가명이 붙어 있으면 제거한다.
	            	String countryName = addr.getCountryName();
	            	// Example: with country "Korea" and line "Korea Seoul ...", the result is
	            	// "Seoul ...". A null address line makes startsWith throw, which is caught,
	            	// and null is returned.
	            	if (countryName != null && sz.startsWith(countryName)) {
		                sz = sz.substring(countryName.length()).trim();
		            }

	            }
	        }
		} catch (Exception e) {
        	Log.e(TAG, "getGetoTextAddress fail :" + e.getMessage());
		}
		
		return sz;
	}

	public static void printCallStack() {
		//with Thread
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		// Starts at index 1 to skip the first frame, then logs each remaining frame at error level
		// in the usual "at class.method(file:line)" form.
		for (int i=1 ; i<stackTraceElements.length ; i++) {
			StackTraceElement el = stackTraceElements[i];
			Log.e(TAG, "\tat " + el.getClassName() + "." + el.getMethodName() + "(" + el.getFileName() + ":" + el.getLineNumber() + ")");
		}

	}

	/**
	 * Variant that creates its own channel on Android 8+ and uses the channel-less builder below
	 * that. It keeps the built notification in _notification before starting the foreground
	 * service.
	 */
	private  void OLDstartForegroundWithNotificationICON(Service context, String statusBar, String contentTitle) {
		/* Foregraound Service 를 시작함.
		 */
    	Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.miletec.carcloud", "com.miletec.carcloud.fp.ScrStartupActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	PendingIntent contentIntent = PendingIntent.getActivity(     	    
    			context, 
    			0,            // requestCode
    			intent,
    			0 // flag
    	);
    	
		NotificationCompat.Builder notification;

		final String CHANNEL_ID = NOTI_VEHICLE_STATUS_NOTI_ID;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			String channelId = NOTI_VEHICLE_STATUS_NOTI_ID;
			String channelName = "carcloud";
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);

			notification = new NotificationCompat.Builder(context, CHANNEL_ID);

		}
		else{
			notification = new NotificationCompat.Builder(context);
		}

		_notification = notification
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notification_connecting)
				.setTicker(statusBar)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setOnlyAlertOnce(true)
				.setContentTitle(contentTitle)
				.build();

		context.startForeground(NOTI_ID_SERVICE, _notification);
	}
	
    /**
     * Completion listener that carries one value of type T. onCompletion does nothing here, so a
     * subclass overrides it and reads the value through getParam.
     */
    protected static class OnSoundCompletionListener<T> implements MediaPlayer.OnCompletionListener {
        protected T _param;

        public OnSoundCompletionListener(T param) {
            _param = param;
        }
        public void onCompletion(MediaPlayer mp) {
        }

        public T getParam() {
            return _param;
        }
    }
}
