package com.miletec.carcloud.host;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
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

	/** Logs in on the server stand-in as another client would; returns its reply (userstatus, servspec, or a rescode). */
	protected static JSONObject apiLogin(String id, String passwd) throws Exception {
		return post(API + "/v21/login.json.jsp", new JSONObject().put("reqid", "login,oilprice,servcfg,servspec")
				.put("params", new JSONObject().put("id", id).put("passwd", passwd)));
	}

	/** Logs in on the server stand-in as another client would; returns the API session. */
	protected static String apiSession(String id, String passwd) throws Exception {
		return apiLogin(id, passwd).getJSONObject("userstatus").getString("usersession");
	}

	/** The first vehicle of the session's user, as the server lists it to another client. */
	protected static JSONObject serverVehicle(String session) throws Exception {
		return post(API + "/v21/login.json.jsp", new JSONObject().put("reqid", "accessible,vehicles")
				.put("params", new JSONObject().put("usersession", session))).getJSONArray("vehicles").getJSONObject(0);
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
		return userWithVehicle("CZ3000", ver);
	}

	/** userWithVehicle() with a dongle of device code devcode ("CZ3000", "CZ4000"), registered under that code as the app registers it. */
	protected EmulatedDongle userWithVehicle(String devcode, int ver) throws Exception {
		EmulatedDongle dongle = EmulatedDongle.putInRange("cruzplus-" + devcode.substring(2), DONGLE_MAC, devcode, ver);
		signUp(USER, PASSWD, "김철수", TEL);
		post(API + "/v21/vehicle.json.jsp", new JSONObject().put("reqid", "regvehicle").put("params", new JSONObject()
				.put("usersession", apiSession(USER, PASSWD)).put("vpcode", "HD_AVANTE_AD").put("vehiclename", "아반떼 AD")
				.put("devname", devcode).put("devtype", "cruzplus").put("devaddr", DONGLE_MAC)
				.put("devserial", "CZ010203").put("dver", ver).put("dname", devcode).put("accessid", "*0000")
				.put("mileage", 41230000)));
		return dongle;
	}

	/** Logs the user of userWithVehicle() in through the app and waits for the main screen after the first sync. */
	protected void logInToMainScreen() {
		logInThroughApp(USER, PASSWD);
		waitForScreen(com.miletec.carcloud.ui.ScrNewMainActivity.class, 60000);
	}

	/** The user of userWithVehicle() on the main screen, the service (bound as serv) polling the dongle; returns the dongle. */
	protected EmulatedDongle linkedOnMainScreen() throws Exception {
		return linkedOnMainScreen(userWithVehicle());
	}

	/** linkedOnMainScreen() with the dongle of a userWithVehicle(...). */
	protected EmulatedDongle linkedOnMainScreen(EmulatedDongle dongle) {
		logInToMainScreen();
		serv = bindService();
		assertTrue(phone.waitFor(this::polling, 30000));
		return dongle;
	}

	/** A user without a vehicle signs up, logs in through the app and reaches the device setup screen. */
	protected void logInToDeviceSetup() throws Exception {
		signUp(USER, PASSWD, "김철수", TEL);
		logInThroughApp(USER, PASSWD);
		waitForScreen(com.miletec.carcloud.ui.ScrDSyncFirstActivity.class, 30000);
	}

	/** The service as bindService() last bound it. */
	protected ICruzplusService serv;

	/** The service's interface, bound by its action as the screens bind it (also kept in serv). */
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
		return serv = bound[0];
	}

	/** Rows the local store (czlocaldata.db) gives for the query, through the service as the screens ask it; -1 while it can't answer. */
	protected int count(String sql) {
		try {
			if (serv == null) bindService();
			JSONArray rows = CarCloudAppSupporter.runSQLQuery(serv, sql, null);
			return rows == null ? 0 : rows.length();
		} catch (Exception e) {
			return -1;
		}
	}

	/** The service is linked to the dongle. */
	protected boolean dongleLinked() {
		try {
			return serv.getStaIntProperty("comm_linked") == 1;
		} catch (Exception e) {
			return false;
		}
	}

	/** Linked, synced and polling the dongle. */
	protected boolean polling() {
		try {
			return serv.getLastReceivedVehicleSyncData() != null;
		} catch (Exception e) {
			return false;
		}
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

	/** The text of the visible view with this id name, or null. */
	protected String text(String id) {
		View v = phone.find(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	/** Waits until the text (or a view of that id name) is on the screen. */
	protected void see(String text) {
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find(text) != null, 10000));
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
