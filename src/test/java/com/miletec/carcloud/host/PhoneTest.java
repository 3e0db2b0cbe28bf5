package com.miletec.carcloud.host;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;

import com.miletec.carcloud.serv.CarCloudServiceTask;
import com.miletec.carcloud.serv.CarCloudSupportServiceTask;
import com.miletec.carcloud.ui.ScrNewLaunchActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.device.EmulatedDongle;
import standin.server.Server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh server stand-in (its own data folder) and a phone whose user has
 * granted what the launcher's gates ask for, with the app's services ready to be bound.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	protected static final String API = "https://backend.example:9443";
	protected Server server;
	/** The server stand-in's data folder: one JSON file per collection (accounts, reports, ...). */
	protected File serverData;
	protected Phone phone;

	@Before
	public void startPhone() throws Exception {
		server = Server.start(serverData = Files.createTempDirectory("standin").toFile(), new File(System.getProperty("standin.keystore")));
		phone = new Phone(CarCloudSupportServiceTask.class, CarCloudServiceTask.class);
		shadowOf(phone.app).grantPermissions(ScrNewLaunchActivity.mandatoryPermissions());
		shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
		shadowOf((PowerManager) phone.app.getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(phone.app.getPackageName(), true);
	}

	@After
	public void stopPhone() {
		try {
			if (phone != null) phone.shutdown();
		} finally {
			if (server != null) server.stop();
		}
	}

	/** Posts a JSON request to the server stand-in as another client would, and returns its reply. */
	protected static JSONObject post(String url, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** An account registered on the server, as another phone would have made it. */
	protected static void signUp(String id, String passwd, String name, String tel) throws Exception {
		post(API + "/v21/account.json.jsp", new JSONObject().put("reqid", "reguser").put("params", new JSONObject()
				.put("userid", id).put("userpasswd", passwd).put("useremail", id).put("username", name)
				.put("usertel", tel).put("code", "82")));
	}

	protected static final String USER = "kim@example.com", PASSWD = "pw1234", TEL = "01012345678";
	protected static final String DONGLE_MAC = "00:13:EF:01:02:03";

	/** Logs in on the server stand-in as another client would; returns the API session. */
	protected static String apiSession(String id, String passwd) throws Exception {
		JSONObject res = post(API + "/v21/login.json.jsp", new JSONObject().put("reqid", "login,oilprice,servcfg,servspec")
				.put("params", new JSONObject().put("id", id).put("passwd", passwd)));
		return res.getJSONObject("userstatus").getString("usersession");
	}

	/**
	 * A user whose car already carries a registered dongle (set up earlier on another phone): the
	 * account and the vehicle are on the server and the dongle is in range. Returns the dongle.
	 */
	protected EmulatedDongle userWithVehicle() throws Exception {
		return userWithVehicle(105);
	}

	/** userWithVehicle() with a dongle of firmware version ver. */
	protected EmulatedDongle userWithVehicle(int ver) throws Exception {
		EmulatedDongle dongle = EmulatedDongle.putInRange("cruzplus-3000", DONGLE_MAC, ver);
		signUp(USER, PASSWD, "김철수", TEL);
		post(API + "/v21/vehicle.json.jsp", new JSONObject().put("reqid", "regvehicle").put("params", new JSONObject()
				.put("usersession", apiSession(USER, PASSWD)).put("vpcode", "HD_AVANTE_AD").put("vehiclename", "아반떼 AD")
				.put("devname", "cruzplus-3000").put("devtype", "cruzplus").put("devaddr", DONGLE_MAC)
				.put("devserial", "CZ010203").put("dver", ver).put("dname", "CZ3000").put("accessid", "*0000")
				.put("mileage", 41230000)));
		return dongle;
	}

	/** Logs the user of userWithVehicle() in through the app and waits for the main screen after the first sync. */
	protected void logInToMainScreen() {
		logInThroughApp(USER, PASSWD);
		waitForScreen(com.miletec.carcloud.ui.ScrNewMainActivity.class, 60000);
	}

	/** The service's interface, bound by its action as the screens bind it. */
	protected ICruzplusService bindService() {
		ICruzplusService[] bound = new ICruzplusService[1];
		phone.app.bindService(AppHelper.findServiceIntent(phone.app, "com.miletec.cruzplus.serv.ICruzplusService",
				phone.app.getPackageName()), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ICruzplusService.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		phone.idle();
		return bound[0];
	}

	/** The rows the server stand-in keeps in one collection, as stored in its data folder. */
	protected JSONArray serverRows(String collection) throws Exception {
		File f = new File(serverData, collection + ".json");
		return new JSONArray(f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "[]");
	}

	/** Waits until the current screen is of the given class. */
	protected <T extends Activity> T waitForScreen(Class<T> cls, long ms) {
		boolean reached = phone.waitFor(() -> cls.isInstance(phone.current()), ms);
		assertTrue("expected " + cls.getSimpleName() + " but see\n" + phone.describe(), reached);
		return cls.cast(phone.current());
	}

	/** Launches the app and logs in through the login box, as a user would. */
	protected void logInThroughApp(String id, String passwd) {
		phone.launch();
		waitForScreen(com.miletec.carcloud.ui.ScrNewLoginActivity.class, 15000);
		phone.waitFor(() -> phone.find("btn_login") != null, 5000);
		phone.type("editview_email", id);
		phone.type("editview_password", passwd);
		phone.tap("btn_login");
	}
}
