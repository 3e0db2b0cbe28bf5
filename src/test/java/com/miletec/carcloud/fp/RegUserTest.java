/*
 * Registers users through the login screen's link. Text fields are set straight on the form
 * through ViewHelper, and the password confirmation dialog is answered through the phone. The
 * result is checked by opening an API session or by the error text shown. The terms and privacy
 * pages are opened from the form and left with back, which shows that the form keeps its input.
 * The find-ID link is checked by the URL its web view loaded and by a live HTTP request to that
 * URL.
 */
package com.miletec.carcloud.fp;

import android.webkit.WebView;
import android.widget.EditText;

import com.miletec.carcloud.R;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.ui.ScrDSyncFirstActivity;
import com.miletec.carcloud.ui.ScrNewLoginActivity;
import com.miletec.carcloud.utils.ViewHelper;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the login box, register a user (with the terms and privacy policy) and find ID/password. */
public class RegUserTest extends PhoneTest {
	private ScrRegUserActivity openRegistration() {
		phone.launch();
		waitForScreen(ScrNewLoginActivity.class, 15000);
		// The link may appear after the login screen itself, so the test waits up to 5 s for it.
		phone.waitFor(() -> phone.find("txtview_reg") != null, 5000);
		phone.tap("txtview_reg");
		return waitForScreen(ScrRegUserActivity.class, 5000);
	}

	private void fill(ScrRegUserActivity reg, String email, String tel) {
		int[] boxes = { R.id.layout_email, R.id.layout_passwd, R.id.layout_name, R.id.layout_tel };
		// Pairs with boxes by index: the password is always pw5678 and the name is fixed; only the
		// email and phone vary.
		String[] values = { email, "pw5678", "이영희", tel };
		for (int i = 0; i < boxes.length; i++) ((EditText) ViewHelper.findViewByID(reg, boxes[i], R.id.edittext)).setText(values[i]);
		// performClick toggles, so calling fill twice on one form would untick the consent boxes
		// again.
		ViewHelper.findViewByID(reg, R.id.layout_use, R.id.checkbox).performClick();
		ViewHelper.findViewByID(reg, R.id.layout_privacy, R.id.checkbox).performClick();
		phone.tap("btn");
	}

	private void confirmPassword(String pw) {
		// Answers the password re-entry dialog that opens after the form is sent.
		phone.type("edittext", pw);
		phone.tap("확인");
	}

	@Test
	public void newUserReadsTheTermsRegistersAndIsLoggedIn() throws Exception {
		ScrRegUserActivity reg = openRegistration();
		phone.type("layout_email/edittext", "lee@example.com");
		ViewHelper.findViewByID(reg, R.id.layout_use, R.id.textview).performClick();
		// Idling hands the started activity on to the phone's stack before the test waits for it.
		phone.idle();
		waitForScreen(ScrConfigTermOfUseActivity.class, 5000);
		see("제1조(목적)");
		phone.back();
		// the form below kept what was typed (its saved instance state)
		assertEquals("lee@example.com", ((EditText) ViewHelper.findViewByID(reg, R.id.layout_email, R.id.edittext)).getText().toString());
		ViewHelper.findViewByID(reg, R.id.layout_privacy, R.id.textview).performClick();
		phone.idle();
		waitForScreen(ScrConfigPrivacyPolicyActivity.class, 5000);
		see("1. 수집 항목");
		phone.back();

		// The registration screen is looked up again after returning from the privacy page.
		fill(waitForScreen(ScrRegUserActivity.class, 5000), "lee@example.com", "01098765432");
		confirmPassword("pw5678");
		// The first-sync screen opens only after the account was created and the user logged in;
		// the test allows up to 30 s.
		waitForScreen(ScrDSyncFirstActivity.class, 30000);
		assertNotNull(apiSession("lee@example.com", "pw5678"));
	}

	@Test
	public void shortPhoneNumberAndTakenEmailAreRefused() throws Exception {
		// The email is registered beforehand, so the second registration must be refused.
		signUp(USER, PASSWD, "김철수", TEL);
		ScrRegUserActivity reg = openRegistration();
		// A 7-digit number fails the phone check before the password dialog opens.
		fill(reg, USER, "0109876");
		see("휴대폰 번호를 입력하세요.");
		phone.tap("확인");
		((EditText) ViewHelper.findViewByID(reg, R.id.layout_tel, R.id.edittext)).setText("01098765432");
		// Only the phone field changed; the consent boxes stay ticked from fill, so the form is
		// sent again as it is.
		phone.tap("btn");
		confirmPassword("pw5678");
		see("이미 등록된 이메일입니다.");
		// A refused email leaves the user on the form.
		assertTrue(phone.current() instanceof ScrRegUserActivity);
	}

	@Test
	public void emailWithCapitalsPassesToThePasswordCheck() {
		fill(openRegistration(), "Lee@Example.com", "01098765432");
		// Capital letters in the email do not stop the form, so the password confirmation dialog
		// appears.
		see("비밀번호 확인");
	}

	@Test
	public void findIdPasswordOpensTheServersPage() throws Exception {
		phone.launch();
		waitForScreen(ScrNewLoginActivity.class, 15000);
		phone.waitFor(() -> phone.find("txt_forgot") != null, 5000);
		phone.tap("txt_forgot");
		ScrFindUserInfoActivity find = waitForScreen(ScrFindUserInfoActivity.class, 5000);
		WebView web = find.findViewById(R.id.webview_find);
		String url = shadowOf(web).getLastLoadedUrl();
		// The host may be any lowercase name, but the port and path are fixed.
		assertTrue(url, url.matches("https://[a-z.-]+:9443/v21/lost.jsp"));
		// A real HTTP request, so this test needs the network.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}
}
