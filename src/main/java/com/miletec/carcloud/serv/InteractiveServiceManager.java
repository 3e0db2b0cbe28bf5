/*
 * Plays short alarm sounds and spoken notices on one background handler thread, switching audio to
 * the speakerphone or Bluetooth SCO for the duration and restoring it afterwards. create builds
 * the thread, audio manager and TextToSpeech engine, and must run before invokeSoundAlarm or
 * invokeVoiceAlarm, which post to that thread's handler; destroy tears them down. The _engaged
 * flag, set by onEngageStart and onEngageStop, drops alarms both when they are posted and again
 * when the queued task runs. Text-to-speech support and language are written into the service's
 * _staProp store once the engine reports its status.
 */
package com.miletec.carcloud.serv;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.miletec.carcloud.utils.ExRunnable2;
import com.miletec.carcloud.utils.ExRunnable3;

import java.util.Locale;

import org.json.JSONException;

public class InteractiveServiceManager
{
	public String TAG = getClass().getName();
	private static final boolean trace = false;

    /**
     * Bit flags combined in the flag argument, each tested with a mask. For example, 6 requests
     * vibration plus speakerphone.
     */
    public static final int FLAG_BTAUDIO = 1;
    public static final int FLAG_VIBRATION = 2;
    public static final int FLAG_SPEAKERPHONE = 4;
    public static final int FLAG_FORCELY_SPEAKERMODE = 8;
    
    private AudioManager _audioManager;
    
	private TextToSpeech _tts;
	private boolean _tts_support;
	private boolean _tts_support_lang_korean;
	
    private Context _context;
    private CarCloudServiceTask _servInstance;
    private Handler _mainVoiceSpeakingHandler;
    private Looper _mainVoiceSpeakingHandlerLooper;
    int _prevAudioMode;

    /**
     * While true, both invoke methods drop new alarms, and tasks already queued recheck it before
     * touching audio.
     */
    boolean _engaged = false;

    public InteractiveServiceManager( CarCloudServiceTask servClass )
    {
        this._servInstance = servClass;
        this._context = servClass.getBaseContext();
    }

    public void create()
    {
        // One thread serialises all alarms, so a voice alarm's 600 ms Bluetooth wait also delays
        // any alarms queued behind it. As a daemon thread it does not keep the process alive.
        HandlerThread handlerthread = new  HandlerThread("speaking thread ", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerthread.setDaemon(true);
        handlerthread.start();

        _mainVoiceSpeakingHandlerLooper = handlerthread.getLooper();
        _mainVoiceSpeakingHandler = new Handler(_mainVoiceSpeakingHandlerLooper);

        _sndPlayer = new MediaPlayer();

        _audioManager = (AudioManager)_context.getSystemService( Context.AUDIO_SERVICE );

		// Both flags stay false until the asynchronous onInit callback arrives, so text spoken
		// before then takes the fallback path in rawSayTTS.
		_tts_support = false;
		_tts_support_lang_korean = false;
        
		_tts = new TextToSpeech( _context, new TextToSpeech.OnInitListener()
        {

            @Override
            public void onInit( int status )
            {
            	try
            	{
            		int r = 0;
	                if( status == TextToSpeech.SUCCESS)
	                {
	                	_servInstance._staProp.put( "tts.supported",  "true" );
	                	_tts_support = true;
	                	
	                	// Tries Locale.KOREAN first and, if the engine reports missing data or no
	                	// support, retries with Locale.KOREA. The last result decides the Korean
	                	// flag.
	                	r = _tts.setLanguage( Locale.KOREAN );
	                    if(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
	                        r = _tts.setLanguage(Locale.KOREA);
	                    
	                	if( r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
	                    {
	                    	Log.d(TAG, "kor lang not avaiable");
	                    	
	                    	_servInstance._staProp.put( "tts.lang",  "default" );
		                	_tts_support_lang_korean = false;
	                    }
	                	else
	                	{
	                    	Log.d(TAG, "success to init tts");
	                    	
	                    	_servInstance._staProp.put( "tts.lang",  "korean" );
	                    	_tts_support_lang_korean = true;
	                	}
	                }
	                else
	                {
	                	_servInstance._staProp.put( "tts.supported",  "false" );
	                	_tts_support_lang_korean = false;		
	                	_tts_support = false;

	                	Log.d(TAG, "can't init tts");
	                }
            	}
            	catch( JSONException jsonexception )
            	{
            	}
            }
        });
    }

    /**
     * Quitting the looper stops queued tasks from running. Nulling _context and _audioManager
     * makes any task that reads them afterwards return at its null check.
     */
    public void destroy()
    {
        if(_mainVoiceSpeakingHandlerLooper != null)
        {
            try
            {
                _mainVoiceSpeakingHandlerLooper.quit();
            }catch(Exception e)
            {

            }finally{
                _mainVoiceSpeakingHandlerLooper = null;
            }
        }

        try
		{
        	if( _tts != null)
        		_tts.shutdown();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		_tts = null;
        _audioManager = null;
		
        try
        {
            _sndPlayer.release();
        }catch(Exception e)
        {

        }
        _sndPlayer = null;
        _audioManager = null;
        _context = null;
    }

    public final void onEngageStart()
    {
        _engaged = true;
    }

    public final void onEngageStop()
    {
        _engaged = false;
    }

    private MediaPlayer _sndPlayer = null;

    /**
     * Plays the raw resource resid on the speaking thread. With FLAG_SPEAKERPHONE set and no music
     * active, it switches to communication mode with the speakerphone on; other flag bits have no
     * effect here.
     */
    public void invokeSoundAlarm(int resid, int flag)
    {
    	if( _engaged )
    		return;
    	
        _mainVoiceSpeakingHandler.post(new ExRunnable2<Integer, Integer>(resid, flag){
            @Override
            public void run()
            {
            	int __resid = getParam().intValue();

            	boolean __useSpeakerPhone = (getParam2().intValue() & FLAG_SPEAKERPHONE) > 0;

            	final AudioManager audioManager = _audioManager;
            	if( audioManager == null )
            		return;
            	int mode = audioManager.getMode();
            	boolean prevPlayPhone = audioManager.isSpeakerphoneOn();
            	boolean isMusicActive = audioManager.isMusicActive();

    	    	// Rechecked on the speaking thread because engagement may have started after the
    	    	// task was posted.
    	    	if( _engaged )
    	    		return;
            	
                // Outside MODE_NORMAL, for example during a call, the alarm is dropped instead of
                // changing the current audio mode.
                if(mode != AudioManager.MODE_NORMAL)
                	return;

                boolean isWorkingByplaySpeakerPhone = false;
                
                try
                {
                	// When music is already playing, the audio route is not changed.
                	boolean useSpeaker = !isMusicActive && __useSpeakerPhone;

                	if( useSpeaker )
                	{
                		audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
                		audioManager.setSpeakerphoneOn( true );

                		isWorkingByplaySpeakerPhone = true;
                	}

                	CarCloudServiceTaskSupporter.playSound( _servInstance,  __resid );
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
                finally
                {
                    // Restores only what this task changed, and only where the current value
                    // differs from the mode and speakerphone state captured before the switch.
                    if(isWorkingByplaySpeakerPhone)
                    {
                        if( mode != audioManager.getMode() )
                        	audioManager.setMode( mode );

                        if( prevPlayPhone != audioManager.isSpeakerphoneOn() )
                        	audioManager.setSpeakerphoneOn( prevPlayPhone );
                    }
                }
            }
        });
    }

    /**
     * Plays an optional tone chosen by soundType, then speaks ttsText if it is non-null; flag bits
     * select vibration, speakerphone, Bluetooth SCO, or forced speaker for local TTS. The
     * "interactive.voice.noti" status is set true here before posting. The speaking thread sets it
     * false when the task is skipped for engagement or mode, or when the task finishes.
     */
    public void invokeVoiceAlarm(int soundType, String ttsText, int flag)
    {
    	if( _engaged )
    		return;
    	
    	try
		{
			_servInstance._staProp.put( "interactive.voice.noti", true );
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
    	
        _mainVoiceSpeakingHandler.post( new ExRunnable3<Integer, String, Integer>( soundType, ttsText, flag )
        {
            @Override
            public void run()
            {
                int __soundType = getParam().intValue();

                // Example: flag 9 makes __useBtAudio and __forceSpeakerMode true, and vibration
                // and speakerphone false.
                boolean __useForceVibration = (getParam3().intValue() & FLAG_VIBRATION) > 0;
                boolean __useBtAudio = (getParam3().intValue() & FLAG_BTAUDIO) > 0;
                boolean __useSpeakerPhone = (getParam3().intValue() & FLAG_SPEAKERPHONE) > 0;
                boolean __forceSpeakerMode = (getParam3().intValue() & FLAG_FORCELY_SPEAKERMODE) > 0;

                final Context context = _context;
                final AudioManager audioManager = _audioManager;
                if( context == null || audioManager == null )
                	return;

                // The 200 ms vibration runs before the engagement and mode check, so it still
                // fires when the spoken part is then skipped.
                if( __useForceVibration)
                	((Vibrator) context.getSystemService( Context.VIBRATOR_SERVICE)).vibrate( 200);

                int mode = audioManager.getMode();
                boolean prevPlayPhone = audioManager.isSpeakerphoneOn();

                boolean isMusicActive = audioManager.isMusicActive();
                
                if( _engaged || mode != AudioManager.MODE_NORMAL )
                {
                	try
                	{
                		_servInstance._staProp.put( "interactive.voice.noti", false );
                	} catch (JSONException e)
                	{
                		e.printStackTrace();
                	}
                	return;
                }

                boolean isWorkingByplaySpeakerPhone = false;
        		boolean isWorkingByBtAudio = false;
        		
        		if( isMusicActive )
        		{
        			//이미 뮤직이 구동되고 있으면 오디오 경로를 바꾸지 않고 그대로 출력
        			isMusicActive = true;
        		}
        		else 
        		{
        			// Speakerphone wins when both it and FLAG_BTAUDIO are set. SCO is only started
        			// when it is not already on, so an existing SCO link is left running
        			// afterwards.
        			if( __useSpeakerPhone )
        			{
                		audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
                		audioManager.setSpeakerphoneOn( true );
                		
                		isWorkingByplaySpeakerPhone = true;
        			}
        			else if( __useBtAudio && !audioManager.isBluetoothScoOn() )
        			{
                		audioManager.setBluetoothScoOn( true );
        				audioManager.startBluetoothSco(); //일정시간 걸릴 수 있기에 잠시후 wav playing!
        				
        				try
        				{
        					// A fixed wait on the speaking thread; any alarms queued behind this
        					// one are delayed by it too.
        					Thread.sleep( 600 );
        				} catch (Exception e1)
        				{
        				}
        				
        				isWorkingByBtAudio = true;
        			}
        		}
        		
                try
                {
                	// Only 0 and 1 play a tone; any other soundType skips the tone but still
                	// speaks the text.
                	switch(__soundType)
                	{
                	case 0:
                		CarCloudServiceTaskSupporter.playSound( _servInstance,   R.raw.ding2_40 ); //기본
                		break;
                		
                	case 1:
                		CarCloudServiceTaskSupporter.playSound( _servInstance,   R.raw.ding );
                		break;
                	}
                	
                	String tts = getParam2();
                    // forceSpeakerMode is passed as false whenever music was active at the start
                    // of the task, whatever the flag says.
                    if(tts != null)
                    	rawSayTTS(context, tts,  isMusicActive ? false : __forceSpeakerMode );
                }
                finally
                {
                	if( isWorkingByplaySpeakerPhone )
                	{
                        if( mode != audioManager.getMode() )
                        	audioManager.setMode( mode );

                        if( prevPlayPhone != audioManager.isSpeakerphoneOn() )
                        	audioManager.setSpeakerphoneOn( prevPlayPhone );
                	}
                	
                	// Stops SCO only when this task started it.
                	if( isWorkingByBtAudio)
                	{
                		audioManager.stopBluetoothSco();
                		audioManager.setBluetoothScoOn( false );
                	}
                	
                	try
            		{
            			_servInstance._staProp.put( "interactive.voice.noti", false );
            		} catch (JSONException e)
            		{
            			e.printStackTrace();
            		}
                }
            }
        });
    }

	/**
	 * Uses the on-device engine only when initialisation succeeded and a Korean locale was
	 * accepted. Otherwise, including before onInit has run, it calls speakByGoogleTTS, which does
	 * not receive forceSpeakerMode.
	 */
	private void rawSayTTS( Context context, String ttsText,  boolean forceSpeakerMode  )
	{
		if( _tts_support && _tts_support_lang_korean)
		{
			CarCloudServiceTaskSupporter.speakByLocalTTS( context,  _tts,  ttsText,  forceSpeakerMode  );
		}
		else
			CarCloudServiceTaskSupporter.speakByGoogleTTS( context,  ttsText  );
	}
}
