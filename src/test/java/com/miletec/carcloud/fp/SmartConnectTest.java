/*
 * Covers the smart-connect settings screen. openSmartConnect logs in a user with a vehicle, binds
 * the service and reaches the screen from the main screen's more menu; it opens in the fragment
 * container. Each test taps a row, picks a value in the picker activity that opens, and is
 * returned to the container. It then checks both the service's config key and the row's shown
 * value through value.
 */
package com.miletec.carcloud.fp;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miletec.carcloud.R;
import com.miletec.carcloud.host.PhoneTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The smart-connect settings and the app, Bluetooth device and value pickers they open. */
@Config(qualifiers = "+h4000dp")
public class SmartConnectTest extends PhoneTest {
	private void openSmartConnect() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		serv = bindService();
		phone.tap("nav_newmain_more");
		phone.tap("btnSmartConnect");
		waitForScreen(ScrFragContainerActivity.class, 5000);
		// The screen has loaded once its app-start toggle row is visible.
		assertTrue(phone.waitFor(() -> phone.find("앱 실행하기") != null, 5000));
	}

	/** The value shown in the picker row with this title. */
	private String value(String title) {
		// The title's parent is taken as the row, and the value is read from that row's own
		// textview_value.
		View row = (View) phone.find(title).getParent();
		return ((TextView) row.findViewById(R.id.textview_value)).getText().toString();
	}

	@Test
	public void appToStartWithTheEngineIsPicked() throws Exception {
		openSmartConnect();
		assertEquals("스마트 연결", text("textview_title"));
		assertTrue(phone.find("김철수") != null && phone.find("아반떼 AD") != null);

		phone.tap("실행할 앱");
		// Tapping the row before the feature is on opens nothing.
		assertTrue("the picker stays closed while starting an app is off", phone.current() instanceof ScrFragContainerActivity);
		phone.tap("앱 실행하기");
		// The toggle writes its state straight to the service config.
		assertEquals(1, serv.getCfgIntProperty("cfg.engstart.run_app.enable"));
		phone.tap("실행할 앱");
		waitForScreen(ScrSupportSelectAppActivity.class, 5000);
		assertTrue(phone.waitFor(() -> phone.find("카클라우드") != null, 5000));
		phone.tap("카클라우드");
		waitForScreen(ScrFragContainerActivity.class, 5000);
		assertEquals("com.miletec.carcloud", serv.getCfgStringProperty("cfg.engstart.run_app.pkgname"));
		assertEquals("카클라우드", value("실행할 앱"));
	}

	@Test
	public void carAudioDeviceIsPickedFromThePairedOnes() throws Exception {
		openSmartConnect();
		// A second bonded device sits beside the dongle, so the list can be shown to exclude the
		// dongle.
		phone.pairCarAudio("MY-CAR-AUDIO");

		phone.tap("연결할 블루투스 기기");
		waitForScreen(ScrSupportSelectBTActivity.class, 5000);
		assertTrue("the dongle itself is not offered", phone.find("cruzplus-3000") == null);
		phone.tap("MY-CAR-AUDIO");
		waitForScreen(ScrFragContainerActivity.class, 5000);
		assertEquals("MY-CAR-AUDIO", serv.getCfgStringProperty("cfg.bt_audio_sid"));
		assertEquals("MY-CAR-AUDIO", value("연결할 블루투스 기기"));
	}

	@Test
	public void dpfTemperatureIsSetWithTheSlider() throws Exception {
		openSmartConnect();
		// The slider range is 300 and 270 reads 620, so the shown value is progress plus 350; the
		// default 550 sits at 200.
		assertEquals("550", value("DPF동작온도"));
		phone.tap("DPF동작온도");
		waitForScreen(ScrSupportSelectValueActivity.class, 5000);
		SeekBar bar = (SeekBar) phone.find("seekbar");
		assertEquals(300, bar.getMax());
		// setProgress from code fires no tracking callbacks, so the stop is sent by hand below.
		bar.setProgress(270);
		assertEquals("620", text("textview_value"));
		// Saving and closing happen on stop-tracking, which is why the container reappears after
		// it.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		phone.idle();
		waitForScreen(ScrFragContainerActivity.class, 5000);
		assertEquals("620", serv.getCfgStringProperty("cfg.drvevent.dpf_notice.temperature"));
		assertEquals("620", value("DPF동작온도"));
	}
}
