/*
 * Drives the account settings screen of a logged-in user and checks the outcome on the server as
 * well as on the phone. Each test opens the screen through openAccount, then reaches rows through
 * tapRow and answers their dialogs. serverUser reads the stored user record with a fresh API
 * session, so a name change is checked where it was saved. Logout is checked by asking the gateway
 * about the session that was read before logging out.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.widget.ListView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.ScrNewLoginActivity;
import com.miletec.vms.utils.VMSInvokeHelper;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Account settings: change name and password, log out (server and local cleanup), delete the account. */
public class ModifyAccountTest extends PhoneTest {
	/** The account screen of a user without a vehicle, opened as the settings hub does. */
	private ScrConfigModifyAccountActivity openAccount() throws Exception {
		logInToDeviceSetup();
		phone.start(new Intent(phone.app, ScrConfigModifyAccountActivity.class));
		// Waiting for the user's ID to show makes sure the list has loaded before the activity is
		// returned.
		see(USER);
		return waitForScreen(ScrConfigModifyAccountActivity.class, 1000);
	}

	private JSONObject serverUser() throws Exception {
		// A fresh session is opened for each call, so the answer reflects what the server holds
		// now and not what the app cached.
		return post(API + "/v21/login.json.jsp", new JSONObject().put("reqid", "accessible,userstatus")
				.put("params", new JSONObject().put("usersession", apiSession(USER, PASSWD)))).getJSONObject("usercfg");
	}

	/** Taps a row of the settings list, scrolled to it as a user would. */
	private void tapRow(String title) {
		ListView list = phone.current().findViewById(android.R.id.list);
		// Every item is checked and there is no break, so when titles repeat the last match is the
		// one scrolled to. An item that is not a FreeJSonFormListAdapter.Item would throw here.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item != null && title.equals(((FreeJSonFormListAdapter.Item) item).getPropObj().optString("title"))) list.setSelection(i);
		}
		// setSelection only scrolls; the row's view exists once the list has laid it out, so this
		// waits up to 2 s for it before tapping.
		phone.waitFor(() -> phone.find(title) != null, 2000);
		phone.tap(title);
	}

	private void changePassword(String old, String newPw) {
		// The dialog takes the current password in edittext1 and the new one in edittext2.
		tapRow("비밀번호 변경");
		phone.type("edittext1", old);
		phone.type("edittext2", newPw);
		phone.tap("확인");
	}

	@Test
	public void nameChangedThenLogout() throws Exception {
		ScrConfigModifyAccountActivity account = openAccount();
		see("김철수");
		phone.tap("이름");
		phone.type("edittext", "김영수");
		phone.tap("확인");
		see("김영수");
		assertEquals("김영수", serverUser().getString("username"));

		// The session is read before logging out, because logout clears it; the gateway is then
		// asked about this old value.
		String vmsSession = account.getIService().getSyncedServerStringProperty("user", "usersession");
		// A non-zero badge count makes its reset to 0 on logout visible.
		CZApplication.badgeNum = 2;
		tapRow("로그아웃");
		see("로그아웃하시겠습니까?");
		phone.tap("확인");
		waitForScreen(ScrNewLoginActivity.class, 20000);
		assertEquals(0, CZApplication.badgeNum);
		JSONObject check = VMSInvokeHelper.invokeJSONFun("https://gateway.example/vms/api/g/checkSession", new JSONObject().put("sessionid", vmsSession));
		assertNotEquals(0, check.optInt("rescode"));
	}

	@Test
	public void passwordChangeChecksTheNewPasswordAndTheServersAnswer() throws Exception {
		openAccount();
		changePassword(PASSWD, "abc");
		// "abc" has 3 characters, so the length check fails before any second dialog or server
		// call.
		see("새 비밀번호는 4자 이상이어야 합니다.");
		phone.tap("확인");
		changePassword("wrong", "newpw1");
		// A valid new password brings a second dialog that asks for it once more.
		phone.type("edittext", "newpw1");
		phone.tap("확인");
		// the server's rescode 4 reaches the screen as the error's message
		see("비밀번호를 변경하지 못했습니다.(wrong password)");
		phone.tap("확인");
		changePassword(PASSWD, "newpw1");
		phone.type("edittext", "newpw1");
		phone.tap("확인");
		see("비밀번호가 변경되었습니다.");
		phone.tap("확인");
		// After a successful change the account screen closes within 5 s.
		assertTrue(phone.waitFor(() -> !(phone.current() instanceof ScrConfigModifyAccountActivity), 5000));
		// The new password is checked by opening an API session with it.
		apiSession(USER, "newpw1");
	}

	@Test
	public void deletedAccountIsGoneAndTheAppRestartsToLogin() throws Exception {
		openAccount();
		tapRow("서비스 탈퇴");
		see("탈퇴하면 모든 주행 기록과 차량 정보가 삭제됩니다.");
		// The first confirm answers the warning; the second answers the dialog that follows it.
		phone.tap("확인");
		phone.tap("확인");
		waitForScreen(ScrNewLoginActivity.class, 20000);
		// Logging in with the deleted account's credentials now answers rescode 4.
		assertEquals(4, apiLogin(USER, PASSWD).getInt("rescode"));
	}
}
