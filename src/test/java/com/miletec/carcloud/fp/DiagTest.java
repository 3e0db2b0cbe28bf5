package com.miletec.carcloud.fp;

import android.widget.ListView;

import com.miletec.carcloud.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 55 and 56: the legacy diagnosis by part reads the trouble codes of the car's units over the
 * dongle and keeps them; the OBD browser lists the PIDs the engine unit supports with live values.
 */
public class DiagTest extends DrivenCarTest {
	@Test
	public void diagnosisByPartFindsTheStoredCodes() throws Exception {
		carWithTrips();
		logInToMainScreen();
		carRunning();
		openFragment(ScrFragMgmtDiagTroubleCode1.class, R.layout.default_scr_fragcontainer_activity);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("진 단 하 기") != null, 10000));
		phone.tap("startdiag");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("diag_str") != null, 30000));
		assertNotNull(phone.describe(), phone.find("'P0300','P0101'"));
		assertEquals(3, localRows("select * from diagdata"));
	}

	@Test
	public void obdBrowserListsTheEnginePids() throws Exception {
		carWithTrips();
		logInToMainScreen();
		carRunning();
		openFragment(ScrFragMgmtDiagOBD.class, R.layout.default_scr_fragcontainer_activity);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("DTC 개수") != null, 15000));
		ListView list = (ListView) phone.find("list");
		assertEquals(2 + 12, list.getCount() - list.getHeaderViewsCount());
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("2 ") != null, 5000));
	}
}
