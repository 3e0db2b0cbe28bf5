package com.miletec.carcloud.fp;

import android.widget.ListView;

import com.miletec.carcloud.R;
import com.miletec.carcloud.ui.TripPhoneTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The legacy diagnosis by part reads the trouble codes of the car's units over the
 * dongle and keeps them, and clears a unit's codes; the OBD browser lists the PIDs the engine unit
 * supports with live values.
 */
public class DiagTest extends TripPhoneTest {
	@Test
	public void diagnosisByPartFindsTheStoredCodes() throws Exception {
		diagnoseByPart();
		// the results' rows come from the list's own load after the header
		see("'P0300','P0101'");
		assertEquals(3, count("select * from diagdata"));
		// the list pulled down past its top edge glows and stays
		phone.swipe("down", "recyclerView");
		see("'P0300','P0101'");
	}

	@Test
	public void clearingThePartsCodesLeavesItWithoutCodes() throws Exception {
		diagnoseByPart();
		// the diagnosis goes on to the units' list; the emission unit's codes open its own screen, which reads them again after the clear
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("배출가스(OBD)") != null, 10000));
		phone.tap("배출가스(OBD)");
		phone.tap("cleartroublecodes");
		phone.tap("buttonPanel/확인");
		assertTrue(phone.describe(), phone.waitFor(() -> count("select * from diagdata where qaddr = '7DF' and cnt = 0") == 1, 30000));
	}

	/** The same on a CZ4000, which the app asks over obdw: the engine's codes with what they mean, and none once cleared. */
	@Test
	public void engineCodesOfACZ4000AreReadAndCleared() throws Exception {
		dongle = userWithVehicle("CZ4000", 260);
		logInToMainScreen();
		carRunning();
		runDiagnosisByPart();
		see("엔진");
		phone.tap("엔진");
		see("'P0300','P0101'");
		see("공기유량센서(MAF) 신호가 정상 범위를 벗어났습니다.");
		see("여러 실린더에서 실화가 감지되었습니다.");
		phone.tap("cleartroublecodes");
		phone.tap("buttonPanel/확인");
		// the part's screen reads the engine again after the clear
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("고장코드가 발견되지 않았습니다.") != null, 30000));
		assertEquals(1, count("select * from diagdata where qaddr = '7E0' and cnt = 0 and resultval = 1"));
	}

	/** Before the first diagnosis by part there is no date of a last one to show. */
	@Test
	public void noDiagnosisDateBeforeTheFirstDiagnosis() throws Exception {
		runningCarOnMainScreen();
		openFragment(ScrFragMgmtDiagTroubleCode1.class, R.layout.default_scr_fragcontainer_activity);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("lastdiagdate") == null, 15000));
	}

	private void diagnoseByPart() throws Exception {
		runningCarOnMainScreen();
		runDiagnosisByPart();
	}

	private void runningCarOnMainScreen() throws Exception {
		carWithTrips();
		logInToMainScreen();
		carRunning();
	}

	/** Opens the diagnosis by part and runs it until its results show. */
	private void runDiagnosisByPart() throws Exception {
		openFragment(ScrFragMgmtDiagTroubleCode1.class, R.layout.default_scr_fragcontainer_activity);
		see("진 단 하 기");
		// until the units to read have come from the server, a tap only asks the user to wait: the user taps again
		assertTrue(phone.describe(), phone.waitFor(() -> {
			if (phone.find("startdiag") == null) return true; // the diagnosis has gone on to its results
			int toasts = ShadowToast.shownToastCount();
			phone.tap("startdiag");
			return ShadowToast.shownToastCount() == toasts;
		}, 15000));
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("diag_str") != null, 30000));
	}

	@Test
	public void obdBrowserListsTheEnginePids() throws Exception {
		runningCarOnMainScreen();
		openFragment(ScrFragMgmtDiagOBD.class, R.layout.default_scr_fragcontainer_activity);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("DTC 개수") != null, 15000));
		ListView list = (ListView) phone.find("list");
		assertEquals(2 + 12, list.getCount() - list.getHeaderViewsCount());
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("2 ") != null, 5000));
	}
}
