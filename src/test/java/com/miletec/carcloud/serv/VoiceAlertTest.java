package com.miletec.carcloud.serv;

import android.Manifest;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.miletec.carcloud.host.Phone;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine start is announced by voice; a notice due while a call rings is dropped. */
public class VoiceAlertTest extends PhoneTest {
	private static final String START_NOTICE = "시동이 걸렸습니다. 아반떼 AD와 연결되었습니다. 안전 운전 하세요.";
	private final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
	private ShadowTextToSpeech tts;

	/**
	 * The service bound with its vehicle stored and the Korean speech engine ready. It listens to
	 * calls only when phone-state access (which the launcher's gate does not ask for from Android 12)
	 * was allowed before it started: the user allowed it in the system settings.
	 */
	private void ready() throws Exception {
		shadowOf(phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		phone.shutdown();
		phone = new Phone(CarCloudSupportServiceTask.class, CarCloudServiceTask.class);
		serv = bindService();
		serv.registerCallback(new ICruzplusServiceCallback.Stub() {
			@Override
			public void messageCallback(int code, String msg) {
				messages.add(code);
			}
		});
		serv.setSyncedServerProperties("vehicle", new JSONObject().put("vehicleid", "101").put("vehiclename", "아반떼 AD").toString());
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	@Test
	public void engineStartIsAnnounced() throws Exception {
		ready();
		serv.requestService(16, null); // the engine-start event, as the test hub raises it
		assertTrue(phone.waitFor(() -> START_NOTICE.equals(tts.getLastSpokenText()), 5000));
	}

	@Test
	public void noticeDueWhileACallRingsIsDropped() throws Exception {
		ready();
		callState(TelephonyManager.CALL_STATE_RINGING);
		serv.requestService(16, null);
		assertTrue(phone.waitFor(() -> messages.contains(7), 5000));
		callState(TelephonyManager.CALL_STATE_IDLE);
		serv.requestService(26, null); // smart-connect's voice preview
		assertTrue(phone.waitFor(() -> "카클라우드 음성 안내입니다.".equals(tts.getLastSpokenText()), 5000));
		assertEquals(1, tts.getSpokenTextList().size());
	}

	private void callState(int state) {
		shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
	}
}
