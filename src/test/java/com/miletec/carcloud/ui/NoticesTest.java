/*
 * Drives the app through the PhoneTest harness to check notifications: the personal message list
 * and the viewer each message opens, the launcher badge the app broadcasts, the notice board, and
 * the notice viewer started on its own. Each test but the last first creates the user with a
 * vehicle and logs in to the main screen. loadedUrl() reads back what a viewer loaded from
 * Robolectric's WebView shadow, so nothing beyond the URL is rendered.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.miletec.carcloud.R;
import com.miletec.carcloud.host.PhoneTest;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** The personal notification list, the notice board, the single notice viewer and the app badge. */
public class NoticesTest extends PhoneTest {
	/**
	 * Only valid while the visible activity has a view with id webview; it gives the last URL the
	 * web view was asked to load.
	 */
	private String loadedUrl() {
		return shadowOf((WebView) phone.current().findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void personalMessageOpensInViewerAndShowsRead() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		phone.tap("btnNoti");
		waitForScreen(ScrNotiListActivity.class, 5000);
		see("가입을 환영합니다, 김철수님");
		assertTrue(phone.find("차량이 등록되었습니다: 아반떼 AD") != null);
		// The title's colour before opening is the unread colour, so the later change to the
		// secondary colour shows the message was marked read by viewing it.
		int unread = phone.app.getColor(R.color.color_text);
		assertEquals(unread, ((TextView) phone.find("가입을 환영합니다, 김철수님")).getCurrentTextColor());

		phone.tap("가입을 환영합니다, 김철수님");
		waitForScreen(ScrMoreContentsViewerActivity.class, 5000);
		// The URL is also the failure message, so a mismatch shows what actually loaded; the
		// message id must be digits after an M.
		assertTrue(loadedUrl(), loadedUrl().matches("https://notice\\.example/vms/g/dmsg\\.jsp\\?msgsid=M\\d+"));
		phone.back();
		waitForScreen(ScrNotiListActivity.class, 5000);
		assertEquals(phone.app.getColor(R.color.color_black_secondary), ((TextView) phone.find("가입을 환영합니다, 김철수님")).getCurrentTextColor());
	}

	/** The last app badge count the app broadcast to the launcher. */
	private int badge() {
		// Walks the broadcasts from newest to oldest so the latest badge update wins; each one
		// found must name the launch activity class, and -1 means no update was sent.
		List<Intent> sent = shadowOf(phone.app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) {
				assertEquals(ScrNewLaunchActivity.class.getName(), sent.get(i).getStringExtra("badge_count_class_name"));
				return sent.get(i).getIntExtra("badge_count", -1);
			}
		}
		return -1;
	}

	@Test
	public void unreadMessagesSetTheBadgeUntilTheirPagesAreRead() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		// Both registration messages start unread, so the badge is 2; waitFor polls because the
		// broadcast may come after the main screen appears.
		assertTrue(phone.waitFor(() -> badge() == 2, 10000));
		assertTrue(phone.find("icon_notiExist") != null);

		phone.tap("btnNoti");
		waitForScreen(ScrNotiListActivity.class, 5000);
		// The loop variable is effectively final, so the waitFor lambda can capture it.
		for (String title : new String[] {"가입을 환영합니다, 김철수님", "차량이 등록되었습니다: 아반떼 AD"}) {
			assertTrue(phone.waitFor(() -> phone.find(title) != null, 10000));
			phone.tap(title);
			// the viewer's page, as the web view loads it
			HttpURLConnection page = (HttpURLConnection) new URL(loadedUrl()).openConnection();
			// A 200 shows the page was served; the badge check below depends on each page having
			// been requested.
			assertEquals(200, page.getResponseCode());
			page.disconnect();
			phone.back();
		}
		// The second back leaves the list, so the badge and the main screen's icon are checked
		// after returning.
		phone.back();
		assertTrue(phone.waitFor(() -> badge() == 0, 10000));
		assertTrue(phone.find("icon_notiExist") == null);
	}

	@Test
	public void serverDownShowsNetworkErrorInsteadOfList() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		// The server stops only after login, so it is the list request that fails.
		server.stop();
		phone.tap("btnNoti");
		// The toast text is null until any toast has been shown, hence the null check before
		// reading it.
		assertTrue(phone.waitFor(() -> getTextOfLatestToast() != null && getTextOfLatestToast().toString().contains("네트워크 문제로"), 15000));
		assertTrue(phone.find("가입을 환영합니다, 김철수님") == null);
	}

	@Test
	public void noticeBoardOpensNoticeWithSession() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		// Read before opening the board because the notice URL must carry this session as
		// dsessionid.
		String session = bindService().getSyncedServerStringProperty("user", "usersession");
		phone.tap("nav_newmain_more");
		phone.tap("btnNotice");
		waitForScreen(ScrBoardNoticeActivity.class, 5000);
		see("서비스 점검 안내");
		assertTrue(phone.find("2024-12-01") != null);
		// The empty-board text must be absent when the board has a notice.
		assertTrue(phone.find("공지사항이 없습니다.") == null);
		phone.tap("서비스 점검 안내");
		waitForScreen(ScrMoreContentsViewerActivity.class, 5000);
		// Board notices use a different host from personal messages, with the session appended to
		// the query.
		assertEquals("https://notice-api.example/vms/g/notice.jsp?noticeid=3&dsessionid=" + session, loadedUrl());
	}

	@Test
	public void noticeViewerLoadsRelativeUriAndOpensLinksOutside() throws Exception {
		// Starts the viewer directly with its params JSON holding a title and a relative web_uri.
		phone.start(new Intent(phone.app, ScrNotiViewerActivity.class)
				.putExtra("params", new JSONObject().put("title", "점검 안내").put("web_uri", "g/notice.jsp?noticeid=3").toString()));
		assertEquals("점검 안내", text("textview_title"));
		// The relative web_uri is resolved against the notice base path.
		assertEquals("https://notice.example/vms/g/notice.jsp?noticeid=3", loadedUrl());
		WebView web = phone.current().findViewById(R.id.webview);
		// True means the web view does not load the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.shop.example/"));
		// Runs the queued main-thread work so the external view intent has been sent before it is
		// read.
		phone.idle();
		Intent out = phone.lastExternal();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://www.shop.example/", out.getDataString());
	}
}
