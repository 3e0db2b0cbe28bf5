package com.miletec.carcloud.fp.test;

import android.content.Intent;
import android.widget.ListView;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The debug hub, opened as `am` would, leads to the service config and the synced vehicle data; its link test gets the dongle's dummy lines. */
public class ScrTestActivityTest extends PhoneTest {
	@Test
	public void hubShowsConfigAndSyncedVehicle() throws Exception {
		ICruzplusService serv = bindService();
		serv.setSyncedServerProperties("vehicle", new JSONObject().put("vehicleid", "101").put("vehiclename", "아반떼 AD").toString());
		phone.start(new Intent(phone.app, ScrTestActivity.class));
		phone.tap("ServConfigs");
		assertTrue(phone.describe(), phone.current() instanceof ScrTestCfgEditActivity);
		assertNotNull(phone.describe(), phone.find("cfg.autoconnect:1"));
		phone.back();
		((ListView) phone.find("list")).setSelection(7); // the user scrolls down to the synced properties
		phone.idle();
		phone.tap("Vehicle");
		assertTrue(phone.describe(), phone.current() instanceof ScrTestSyncedServerDataActivity);
		assertNotNull(phone.describe(), phone.find("vehiclename:아반떼 AD"));
	}

	@Test
	public void linkTestGetsTheDummyLines() throws Exception {
		linkedOnMainScreen();
		phone.start(new Intent(phone.app, ScrTestBTTrxActivity.class));
		phone.tap("btn_dummy100");
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), phone.waitFor(() ->
				String.valueOf(ShadowToast.getTextOfLatestToast()).contains("100개의 더미라인 얻음. 100개 더미라인 서로일치"), 5000));
	}
}
