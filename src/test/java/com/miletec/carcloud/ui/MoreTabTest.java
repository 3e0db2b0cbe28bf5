/*
 * Walks the more tab after login: its banner image, the VIN page whose URL carries the session and
 * vehicle, the parts screen, and the exit prompt that back on the main screen raises before the
 * app ends.
 */
package com.miletec.carcloud.ui;

import android.widget.ImageView;

import com.miletec.carcloud.fp.ScrMgmtInstrumentV2Activity;
import com.miletec.carcloud.host.PhoneTest;

import org.junit.Test;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The more tab shows a banner and opens its pages and screens; back on the main screen asks, then exits the app. */
public class MoreTabTest extends PhoneTest {
	@Test
	public void moreTabOpensItsPagesAndBackExitsTheApp() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		// A bound service gives the session and vehicle id the expected VIN URL is built from.
		serv = bindService();
		phone.tap("nav_newmain_more");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("img_banner") instanceof ImageView
				&& ((ImageView) phone.find("img_banner")).getDrawable() != null, 10000));

		phone.tap("차대번호(VIN)");
		ScrMoreContentsViewerActivity page = waitForScreen(ScrMoreContentsViewerActivity.class, 5000);
		assertEquals("https://vms.example/vms/g/queryVin.jsp?dsessionid="
				+ URLEncoder.encode(serv.getSyncedServerStringProperty("user", "usersession"), "UTF-8")
				+ "&vehicleid=" + serv.getSyncedServerStringProperty("vehicle", "vehicleid"), page.getIntent().getStringExtra("url"));
		phone.back();
		waitForScreen(ScrNewMainActivity.class, 5000);
		phone.tap("부품관리");
		waitForScreen(ScrMgmtInstrumentV2Activity.class, 5000);
		phone.back();
		waitForScreen(ScrNewMainActivity.class, 5000);

		phone.back();
		assertNotNull(phone.find("앱을 종료하시겠습니까?"));
		phone.tap("예");
		// Answering yes ends the app, so no activity is current.
		assertTrue(phone.describe(), phone.waitFor(() -> phone.current() == null, 5000));
		assertNull(phone.current());
	}
}
