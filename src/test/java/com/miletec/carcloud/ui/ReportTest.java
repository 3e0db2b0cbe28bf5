/*
 * Checks the report tab with two uploaded trips: 15 km three days ago and 42 km yesterday, each
 * with 21 driving points. Only the newest trip's points are on the phone before the download,
 * which brings the other 21. The sums of a period and category are read from the multi-line text
 * tv_2_1. The deprecated trip page is opened through the fragment container, and the last test
 * stops the server before downloading.
 */
package com.miletec.carcloud.ui;

import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.R;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The report tab downloads the trips' driving data, sums the trips of a period by category, and a chart opens its values by day. */
public class ReportTest extends TripPhoneTest {
	@Test
	public void periodsAndCategoriesSumTheTrips() throws Exception {
		userWithVehicle();
		putTripOnServer(3, 15000);
		putTripOnServer(1, 42000);
		logInToMainScreen();
		phone.tap("nav_newmain_report");
		assertTrue(phone.waitFor(() -> phone.find("주행 데이터를 내려받아 동기화해야 합니다.") != null, 10000));
		// 21 rows are one trip's points, from minute 0 to minute 20.
		assertEquals(21, count("select 1 from drivingdata"));
		phone.tap("btnDownloadCtl");
		// 30 days and trips first: total, daily mean, mean of driving days, longest
		assertTrue(phone.describe(), phone.waitFor(() -> "57.0km\n1.9km\n28.5km\n42.0km".equals(text("tv_2_1")), 20000));
		// The download adds the older trip's 21 points, giving 42.
		assertEquals(42, count("select 1 from drivingdata"));
		assertNull(phone.find("layout_syncdata"));
		phone.tap("tv_yesterday");
		assertTrue(phone.describe(), phone.waitFor(() -> "42.0km\n42.0km\n42.0km\n42.0km".equals(text("tv_2_1")), 5000));
		phone.tap("tv_today");
		assertTrue(phone.describe(), phone.waitFor(() -> "0.0km\n0.0km\n0.0km\n0.0km".equals(text("tv_2_1")), 5000));
		// no trip today, so no worst efficiency either
		phone.tap("btnEnergy");
		assertTrue(phone.describe(), phone.waitFor(() -> "0.0ℓ\n0.0ℓ\n0.0ℓ\n0.0ℓ".equals(text("tv_2_1")), 5000));
		String efficiency = "-ℓ/100㎞\n0.0ℓ/100㎞\n0.0ℓ/100㎞";
		while (phone.find(efficiency) == null && phone.scroll("recyclerView", true)) ;
		assertNotNull(phone.describe(), phone.find(efficiency));
		while (phone.scroll("recyclerView", false)) ;
		phone.tap("tv_7days");
		phone.tap("btnEnergy");
		// At 12 km/L the trips use 1.25 ℓ and 3.5 ℓ: total 4.75 → 4.8, mean over 7 days 0.68 →
		// 0.7, mean over 2 driving days 2.375 → 2.4, largest 3.5.
		assertTrue(phone.describe(), phone.waitFor(() -> "4.8ℓ\n0.7ℓ\n2.4ℓ\n3.5ℓ".equals(text("tv_2_1")), 5000));
		phone.tap("btnMainBattery");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("12V 배터리 충전량") != null, 5000));
		// Every uploaded point carries a bsize of 80.
		assertEquals("80.0%\n80.0%", text("tv_2_1"));
		// the rows change on the main thread: rendered on the support handler, the list keeps its rows until then
		RecyclerView list = (RecyclerView) phone.find("recyclerView");
		int rows = list.getAdapter().getItemCount();
		// performClick runs the click alone, without the main-thread idling a tap may add, so the
		// row count can be seen before the rows change.
		phone.find("btnTrips").performClick();
		CountDownLatch rendered = new CountDownLatch(1);
		((HelperHandlerInterface) phone.current()).getSupportHandler().post(rendered::countDown);
		// The latch runs after the work posted before it on the support handler, so rendering
		// there is done.
		assertTrue(rendered.await(10, TimeUnit.SECONDS));
		assertEquals(rows, list.getAdapter().getItemCount());
		phone.idle();
		assertNotEquals(rows, list.getAdapter().getItemCount());
		phone.tap("btnMainBattery");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("12V 배터리 충전량") != null, 5000));
		phone.tap("chart");
		waitForScreen(ScrTripChartActivity.class, 5000);
		// the chart screen lists the value of each day with trips
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("listview") instanceof ListView
				&& ((ListView) phone.find("listview")).getCount() == 2 && "80.0 %".equals(text("textview_value")), 5000));
	}

	@Test
	public void oldTripPageOpensOnThisMonthUnderItsToolbar() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		openFragment(ScrFragTripPageDeprecated.class, R.layout.default_scr_fragcontainer_activity);
		// No trips were uploaded, so the page settles on zero distance.
		assertTrue(phone.describe(), phone.waitFor(() -> "0.0 km".equals(text("dist_value")), 10000));
		assertEquals(text("tv_thismonth"), String.valueOf(((CollapsingToolbarLayout) phone.find("collapsingToolbar")).getTitle()));
		// each chart is set up by its tag
		assertEquals("linear", ((FragUIChart) FragmentManager.findFragment(phone.find("battery_chart"))).uiData().optString("linetype"));
	}

	@Test
	public void downloadWithoutNetworkFails() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		phone.tap("nav_newmain_report");
		assertTrue(phone.waitFor(() -> phone.find("btnDownloadCtl") != null, 10000));
		// Stopped once the button shows, so only the download fails.
		server.stop();
		phone.tap("btnDownloadCtl");
		assertTrue(phone.waitFor(() -> phone.find("네트워크 또는 통신중의 문제로 데이터 다운로드에 실패 하였습니다.") != null, 30000));
		phone.tap("확인");
		// Nothing was downloaded, so the sync prompt is still shown.
		assertNotNull(phone.find("주행 데이터를 내려받아 동기화해야 합니다."));
	}
}
