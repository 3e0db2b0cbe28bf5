package com.miletec.carcloud.fp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.ui.TripPhoneTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old home screen's card chain from the server (cached, or the app's own chain
 * offline), the ranking card, the deals/places/travel cards and lists, the RSS card and list and
 * the single chart of the last trip.
 */
public class HomeCardsTest extends TripPhoneTest {
	/** Two trips of this morning parked near the city hall, the last with its speed record. */
	private void carDrivenToday() throws Exception {
		LocalDateTime end = LocalDateTime.now().withNano(0).minusMinutes(40);
		JSONObject last = trip(end.minusMinutes(20), 20, 12000, 37.5665, 126.978);
		carWithTrips(trip(end.minusMinutes(60), 20, 9000, 37.5126, 127.1024), last);
		JSONArray rows = new JSONArray();
		for (int i = 0; i < 12; i++)
			rows.put(new JSONObject().put("uid", i + 1).put("tsid", last.get("tsid")).put("ddtype", "f").put("ts", i * 100)
					.put("speed", (30 + i * 5) * 1000).put("dist", i * 1000).put("fco", i * 80000000L).put("lati", 37.55 + i * 0.001)
					.put("longi", 126.97).put("createdate", last.get("startdate")));
		recordCloud("put", new JSONObject().put("reqid", "drivingdata").put("params", new JSONObject()).put("drivingdata", rows));
		logInToMainScreen();
		phone.at(37.5665, 126.978);
	}

	private RecyclerView openHome() {
		phone.start(new Intent(phone.app, ScrMainActivity.class));
		return (RecyclerView) phone.find("recyclerView");
	}

	/** Scrolls the home list to the card at position and waits until it shows the text. */
	private View card(RecyclerView cards, int position, String text) {
		cards.scrollToPosition(position);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find(text) != null, 10000));
		return cards.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void serverCardChainIsShownAndCached() throws Exception {
		carDrivenToday();
		RecyclerView cards = openHome();
		// the container's 1 px first card, then the server's 26 cards (its firmware card is shown apart)
		assertTrue(phone.waitFor(() -> cards.getAdapter().getItemCount() == 1 + 26, 10000));
		card(cards, 1, "시동을 걸면 스캐너가 자동으로 연결됩니다.");
		card(cards, 13, "발견된 고장코드가 없습니다.");
		card(cards, 12, "소모품을 추가하세요."); // the parts card has loaded before the user leaves
		// so have the cards' loads on the screen's support thread (the parking card's map, drawn
		// after the screen had gone, would find no activity)
		Looper support = ((HelperHandlerInterface) phone.current()).getSupportHandler().getLooper();
		for (int round = 0; round < 3; round++) {
			shadowOf(support).idle();
			phone.idle();
		}
		phone.back();
		endSession();
		RecyclerView again = openHome();
		assertTrue(phone.waitFor(() -> again.getAdapter().getItemCount() == 1 + 26, 10000));
	}

	@Test
	public void offlineHomeShowsTheAppsOwnChain() throws Exception {
		carDrivenToday();
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE));
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
			net.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		RecyclerView cards = openHome();
		// the container's 1 px first card, then the 7 cards of the app's chain for a car that is off
		assertTrue(phone.waitFor(() -> cards.getAdapter().getItemCount() == 1 + 7, 10000));
		card(cards, 1, "내 차");
	}

	@Test
	public void rankingCardShowsThisWeeksPlace() throws Exception {
		carDrivenToday();
		card(openHome(), 2, "김철수");
		assertEquals("1", text("tv_rank_number"));
		assertEquals("12.5", text("tv_fueleffi_mine"));
		// its bar draws the thumb's text
		View bar = phone.find("rankingbar");
		Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		assertEquals("나", shadowOf(canvas).getDrawnTextEvent(0).text);
	}

	@Test
	public void contentCardsOpenTheirItems() throws Exception {
		carDrivenToday();
		RecyclerView cards = openHome();
		card(cards, 5, "시청앞 주유소");
		phone.tap("시청앞 주유소");
		waitForScreen(ScrHomeDetailActivity.class, 5000);
		see("서울특별시 중구 세종대로 100");
		phone.back();
		card(cards, 7, "타이어 4개 교체 할인");
		assertTrue(phone.describe(), phone.find("15%") != null); // its discount rate, with its unit
		phone.tap("타이어 4개 교체 할인");
		phone.tap("button1");
		assertEquals("https://shop.example/products/tire", phone.lastExternal().getDataString());
		card(cards, 6, "경복궁");
		phone.tap("경복궁");
		waitForScreen(ScrHomeDetailActivity.class, 5000);
		see("서울특별시 종로구 사직로 161");
		// only the address row guides: its choice of navigation apps, the store's page where none is installed
		phone.tap("길 안내");
		phone.tap("네이버 지도");
		assertEquals("market://details?id=com.nhn.android.nmap", phone.lastExternal().getDataString());
		// an item without a position keeps its rows below the description
		phone.back();
		phone.start(new Intent(phone.app, ScrHomeDetailActivity.class).putExtra("fragname", "ScrFragHomeCardTravel2")
				.putExtra("params", new JSONObject().put("itemid", "9").put("name", "북촌").put("addr", "서울특별시 종로구 계동길 37").put("tel", "02-765-4321").toString()));
		see("서울특별시 종로구 계동길 37");
		assertEquals("geo:0.0000,0.0000?q=" + Uri.encode("서울특별시 종로구 계동길 37"), phone.find("navibtn").getTag()); // guided by the address
		// its number calls once the phone permission is granted
		phone.tap("02-765-4321");
		assertEquals("allowed android.permission.CALL_PHONE", phone.answer(true));
		phone.tap("02-765-4321");
		phone.tap("확인");
		assertEquals("tel:02-765-4321", phone.lastExternal().getDataString());
	}

	@Test
	public void travelListShowsTheServersHeader() throws Exception {
		carDrivenToday();
		phone.start(new Intent(phone.app, ScrHomeRecyclerListCommonActivity.class).putExtra("fragname", "ScrFragHomeRecyclerListTravel2").putExtra("params", "{}"));
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("가까운 곳으로 떠나 보세요") != null, 10000));
	}

	@Test
	public void rssCardOpensTheNewsList() throws Exception {
		carDrivenToday();
		card(openHome(), 3, "외 1건 더 보기");
		phone.tap("linear_total");
		waitForScreen(ScrHomeRssPageActivity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("겨울철 배터리 관리 요령") != null, 5000));
		phone.tap("겨울철 배터리 관리 요령");
		assertEquals(Intent.ACTION_VIEW, phone.lastExternal().getAction());
	}

	@Test
	public void fuelCardListsTheRefuelBetweenTwoDrives() throws Exception {
		dongle = userWithVehicle("CZ4000", 260);
		logInToMainScreen();
		RecyclerView cards = openHome();
		assertTrue(phone.waitFor(() -> cards.getAdapter().getItemCount() == 1 + 26, 10000));
		card(cards, 10, "아직 주유 기록이 없습니다.");
		phone.back();
		drive(dongle, 1);
		dongle.refuel();
		// the service reads the full tank before the next drive's first point
		assertTrue(phone.waitFor(() -> "55".equals(vehicleData("ftnk_cur")), 10000));
		drive(dongle, 2);
		RecyclerView again = openHome();
		assertTrue(phone.waitFor(() -> again.getAdapter().getItemCount() == 1 + 26, 10000));
		// the refuel's point stands on today's date on the chart's axis
		LineChart chart = card(again, 10, "약 22.0ℓ 주유").findViewById(com.miletec.carcloud.R.id.chart);
		DataSet<?> line = chart.getData().getSet(0);
		assertEquals(new SimpleDateFormat("MM월dd일").format(new Date()), chart.getXAxis().getFormattedLabel(line.getEntryForIndex(line.getEntryCount() - 1).getX()));
	}

	@Test
	public void everyCardTypeOfTheAppIsServed() throws Exception {
		carDrivenToday();
		drive(dongle, 2); // a drive of this phone, for the tracking card
		RecyclerView cards = openHome();
		assertTrue(phone.waitFor(() -> cards.getAdapter().getItemCount() == 1 + 26, 10000));
		String[] titles = {"일별 주행거리", "현재 위치", "차량 추적", "최근 주행 결과", "지난 주행", "운전 습관", "유류비 확인", "한눈에 보기", "DPF 기록"};
		for (int i = 0; i < titles.length; i++) card(cards, 18 + i, titles[i]);
		// the day-driving chart draws the server's days
		View chart = card(cards, 18, "일별 주행거리").findViewById(com.miletec.carcloud.R.id.chart);
		assertTrue(phone.describe(), phone.waitFor(chart::hasOnClickListeners, 10000));
		// and its tap opens them as a single chart: today's point has the two trips' 21 km (and the drive's metres)
		chart.performClick();
		waitForScreen(ScrHomeSingleChartActivity.class, 5000);
		assertEquals("일별 주행거리", text("textview_title"));
		assertEquals("km", text("textview_unit"));
		assertTrue(phone.describe(), ((LineChart) phone.find("chart")).getData().getSet(0).getEntryForXValue(30).getY() >= 21);
		phone.back();
		// the tracking card draws the drive's track with no cover text over it
		View tracking = card(cards, 20, "차량 추적");
		TextView passed = tracking.findViewById(com.miletec.carcloud.R.id.textview_timepassed);
		assertTrue(phone.describe(), phone.waitFor(() -> passed.getText().toString().endsWith("분 전"), 10000));
		assertEquals("", ((TextView) tracking.findViewById(com.miletec.carcloud.R.id.mapCoverText)).getText().toString());
	}

	@Test
	public void lastTripChartOpensAsASingleChart() throws Exception {
		carDrivenToday();
		View chart = card(openHome(), 15, "최근 주행").findViewById(com.miletec.carcloud.R.id.chart);
		assertTrue(phone.describe(), phone.waitFor(chart::hasOnClickListeners, 10000));
		chart.performClick();
		phone.idle();
		waitForScreen(ScrHomeSingleChartActivity.class, 5000);
		assertEquals("최근 주행", text("textview_title"));
		assertEquals("㎞/h", text("textview_unit"));
	}
}
