/*
 * Checks the in-app web viewers: the URL each loads, the JSApp object its page scripts, and how
 * links leave the viewer. js finds that object on the top activity's WebView and calls it by
 * reflection, reaching the same code a page's script does. phone.activities() shows whether a
 * bridge call opened or closed a viewer, and phone.lastExternal() shows intents sent outside the
 * app.
 */
package com.miletec.carcloud.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.miletec.carcloud.R;
import com.miletec.carcloud.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app web viewers and the JSApp bridge their pages call. */
public class ContentsViewerTest extends PhoneTest {
	/**
	 * Always the WebView of the activity on top, so after a bridge call opens a new viewer this
	 * returns the new one.
	 */
	private WebView web() {
		return phone.current().findViewById(R.id.webview);
	}

	/** Calls a JSApp method as the page's script would. */
	private Object js(String method, Object... args) throws Exception {
		// Robolectric's shadow returns the object registered under this name with
		// addJavascriptInterface, or null when the page gets no bridge.
		Object bridge = shadowOf(web()).getJavascriptInterface("JSApp");
		for (Method m : bridge.getClass().getMethods()) {
			// Matches by name and argument count only; for js("call", "close_web", null) the
			// varargs array holds two elements, the second null, so it matches a two-argument
			// call.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				// Lets the call go through even when the bridge's class is not public.
				m.setAccessible(true);
				Object r = m.invoke(bridge, args);
				// Runs what the bridge posted to the main looper, such as starting a screen,
				// before the caller checks.
				phone.idle();
				return r;
			}
		}
		throw new NoSuchMethodException(method);
	}

	@Test
	public void faqPageOpensAndItsScriptDrivesTheApp() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		phone.tap("nav_newmain_more");
		phone.tap("btnFAQ");
		waitForScreen(ScrMoreContentsViewerActivity.class, 5000);
		assertEquals("사용방법", text("textview_title"));
		assertEquals("https://vms.example/vms/g/sesatArticleContentView.jsp?accountsid=com.miletec.genie&articlesid=d61b736a8e3f11ec8214fa163e30e7b7",
				shadowOf(web()).getLastLoadedUrl());
		assertEquals("ScrMoreContentsViewerActivity", js("getClientClassName"));

		js("call", "open_web", new JSONObject().put("title", "더 알아보기").put("url", "https://vms.example/vms/g/more.jsp").toString());
		// The main screen, the FAQ viewer and the viewer open_web started make three.
		assertEquals(3, phone.activities().size());
		assertEquals("https://vms.example/vms/g/more.jsp", shadowOf(web()).getLastLoadedUrl());
		js("call", "alert", new JSONObject().put("message", "저장되었습니다").toString());
		assertTrue(phone.find("저장되었습니다") != null);
		phone.tap("확인");
		// close_web finishes only the top viewer, leaving two.
		js("call", "close_web", null);
		assertEquals(2, phone.activities().size());

		js("call", "new_web", new JSONObject().put("url", "https://www.shop.example/").toString());
		// new_web opens no in-app viewer; it hands the URL to an outside ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, phone.lastExternal().getAction());
		assertEquals("https://www.shop.example/", phone.lastExternal().getDataString());
	}

	@Test
	public void dialingAsksForThePhonePermissionFirst() throws Exception {
		phone.start(new Intent(phone.app, ScrMoreContentsViewerActivity.class).putExtra("title", "긴급출동").putExtra("url", "https://vms.example/vms/g/sos.jsp"));
		String call = new JSONObject().put("phone", "15881234").toString();
		// Without CALL_PHONE granted, the first call only requests the permission and sends no
		// dial intent.
		js("call", "call", call);
		assertTrue(phone.external.stream().noneMatch(i -> Intent.ACTION_DIAL.equals(i.getAction())));
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(phone.current()).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(phone.app).grantPermissions(Manifest.permission.CALL_PHONE);
		// The same payload after the grant dials; the tel: URI carries the phone field as given.
		js("call", "call", call);
		assertEquals(Intent.ACTION_DIAL, phone.lastExternal().getAction());
		assertEquals("tel:15881234", phone.lastExternal().getDataString());
	}

	@Test
	public void linksToOtherAppsLeaveTheViewerOrGoToTheStore() throws Exception {
		phone.start(new Intent(phone.app, ScrMoreContentsViewerActivity.class).putExtra("url", "https://vms.example/vms/g/sos.jsp"));
		WebView web = web();
		// false lets the WebView load a web page itself; true, as for tel:, means the viewer sent
		// the link out as an intent, which idle then delivers.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://vms.example/vms/g/next.jsp"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0212345678"));
		phone.idle();
		assertEquals("tel:0212345678", phone.lastExternal().getDataString());

		// an app that is not installed: its store page opens instead
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.navi"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new android.content.pm.ActivityInfo();
		storeApp.activityInfo.packageName = "com.example.store";
		storeApp.activityInfo.name = "Store";
		shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		// With checkActivities on, Robolectric fails startActivity for an intent nothing resolves;
		// only the store intent has a handler registered, so the viewer's fallback to the market
		// page is what gets started.
		shadowOf(phone.app).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://route?to=home#Intent;scheme=navi;package=com.example.navi;end"));
		phone.idle();
		assertEquals("market://details?id=com.example.navi", phone.lastExternal().getDataString());
	}

	@Test
	public void siteControlledPageHasNoBridgeAndAsksBeforeLeaving() throws Exception {
		phone.start(new Intent(phone.app, ScrMoreContentsViewerActivity.class).putExtra("url", "https://vms.example/vms/g/shop.jsp").putExtra("sitectl", true));
		// A site-controlled page gets no JSApp object at all.
		assertTrue(shadowOf(web()).getJavascriptInterface("JSApp") == null);
		// The first back only warns with a toast and keeps the viewer; the second finishes it,
		// leaving no activity.
		phone.back();
		assertTrue(phone.current() instanceof ScrMoreContentsViewerActivity);
		assertEquals("한번 더 누르면 사이트를 빠져나갑니다.", ShadowToast.getTextOfLatestToast());
		phone.back();
		assertTrue(phone.current() == null);
	}

	@Test
	public void plainWebViewerClosesWhenThereIsNoNetwork() throws Exception {
		String params = new JSONObject().put("title", "이벤트").put("url", "https://vms.example/vms/g/event.jsp").toString();
		phone.start(new Intent(phone.app, WebViewActivity.class).putExtra("params", params));
		assertEquals("https://vms.example/vms/g/event.jsp", shadowOf(web()).getLastLoadedUrl());
		assertEquals("WebViewActivity", js("getClientClassName"));
		// the page has loaded, as on a phone: its loading dialog goes, so the back key reaches the screen
		shadowOf(web()).getWebViewClient().onPageFinished(web(), "https://vms.example/vms/g/event.jsp");
		phone.sleep(1000);
		phone.back();

		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Both network types are marked disconnected, so the viewer's check finds no data
		// connection on either.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		phone.start(new Intent(phone.app, WebViewActivity.class).putExtra("params", params));
		// Without a network the viewer loads nothing and only shows the alert; its positive button
		// finishes the viewer.
		assertTrue(shadowOf(web()).getLastLoadedUrl() == null);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dlg).getMessage().toString().contains("데이터 네트워크가 연결되어 있지 않습니다"));
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.idle();
		assertTrue(phone.current() == null);
	}
}
