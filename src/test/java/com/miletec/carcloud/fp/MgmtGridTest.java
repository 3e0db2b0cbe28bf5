package com.miletec.carcloud.fp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.miletec.carcloud.ui.TripPhoneTest;

import org.junit.Test;

import java.time.LocalDateTime;

import static org.junit.Assert.assertTrue;

/** The management grid of the old main screen opens its screens with the user's car; its tab buttons show the pages they name. */
public class MgmtGridTest extends TripPhoneTest {
	@Test
	public void gridOpensTheTripTimelineOfTheCar() throws Exception {
		carWithTrips(trip(LocalDateTime.now().withNano(0).minusHours(2), 20, 12000, 37.5126, 127.1024));
		logInToMainScreen();
		phone.start(new Intent(phone.app, ScrMainActivity.class));
		// each tab button shows the page it names
		phone.tap("홈");
		assertTrue(phone.describe(), phone.waitFor(() -> onScreen("recyclerView"), 5000)); // the home cards
		phone.tap("차량 관리");
		assertTrue(phone.describe(), phone.waitFor(() -> onScreen("긴급 출동"), 5000));
		phone.tap("주행 기록");
		waitForScreen(ScrMgmtDrivingList2Activity.class, 5000);
		see("서울특별시 송파구 올림픽로 300 (롯데월드타워)");
	}

	/** After a frame (the pager's scroll moves on as the phone draws), the view lies within the screen. */
	private boolean onScreen(String idOrText) {
		phone.current().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		View v = phone.find(idOrText);
		return v != null && v.getGlobalVisibleRect(new Rect());
	}
}
