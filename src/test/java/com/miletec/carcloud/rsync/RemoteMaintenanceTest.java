/*
 * Tests the remote commands the server sends as pushes: a custom message whose params name an
 * rsync command. Results are checked in two places. One is a TCP console that the app dials back
 * to on a local ServerSocket; the other is the reports the server records, filtered by kind.
 * linked() fills session and vehicleid, and push() adds both to every command's params. It must
 * therefore run before any test that needs the vehicle. The third test sets only the session.
 */
package com.miletec.carcloud.rsync;

import android.content.Intent;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.noti.SmartFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Remote maintenance pushed by the server: the console at host:port, the device dump, and the replies to rsync_resp. */
public class RemoteMaintenanceTest extends PhoneTest {
	/**
	 * Set by linked(), or only session in the third test. There vehicleid stays null, and
	 * org.json's put with a null value leaves the key out of the params.
	 */
	private String session, vehicleid;

	/** A logged-in phone whose service holds the user's vehicle and is linked to its dongle. */
	private void linked() throws Exception {
		userWithVehicle();
		session = apiSession(USER, PASSWD);
		JSONObject vehicle = serverVehicle(session);
		// Kept for the push params and for the jnote answer, which must name this same id.
		vehicleid = vehicle.getString("vehicleid");
		serv = bindService();
		// The server's vehicle record is handed to the service unchanged, as the app's own sync
		// would store it.
		serv.setSyncedServerProperties("vehicle", vehicle.toString());
		// Request 1 starts the link. Waiting up to 20 s for polling means the console and dump
		// commands find a linked dongle.
		serv.requestService(1, null);
		assertTrue(phone.waitFor(this::polling, 20000));
	}

	/** A push as the server sends it: a custom message whose params name the rsync command. */
	private void push(String cmd, JSONObject params) throws Exception {
		// For example, push("upload_dump", {}) sends msgtype=custom and
		// params={"type":"rsync","cmd":"upload_dump","params":{"usersession":S,"vehicleid":V}}.
		// The caller's params object is changed in place, and nothing here waits, so callers poll
		// for the result.
		phone.app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(phone.app, SmartFirebaseMessagingService.class)
				.putExtra("msgtype", "custom").putExtra("params", new JSONObject().put("type", "rsync").put("cmd", cmd)
						.put("params", params.put("usersession", session).put("vehicleid", vehicleid)).toString()));
	}

	/** The server's reports of one kind. */
	private JSONArray reports(String kind) {
		try {
			JSONArray out = new JSONArray();
			JSONArray all = serverRows("reports");
			// Row order is kept, so index 0 is the first report of that kind the server recorded;
			// only each row's data field is returned.
			for (int i = 0; i < all.length(); i++) if (kind.equals(all.getJSONObject(i).getString("kind"))) out.put(all.getJSONObject(i).get("data"));
			return out;
		} catch (Exception e) {
			// Rethrown unchecked so reports() can be used inside the waitFor lambdas.
			throw new IllegalStateException(e);
		}
	}

	/** Sends one console line and reads the answer up to the prompt. */
	private static String ask(Socket console, String line) throws Exception {
		OutputStream out = console.getOutputStream();
		// Each console line ends with CRLF.
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		InputStream in = console.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Reads one byte at a time up to the '>' prompt or the end of the stream. The bytes are
		// decoded as UTF-8 only afterwards, so multibyte characters such as the Korean vehicle
		// name are not split.
		for (int c; (c = in.read()) != '>' && c != -1; ) answer.write(c);
		return answer.toString("UTF-8").trim();
	}

	@Test
	public void consoleAnswersDeviceServiceAndDataCommands() throws Exception {
		linked();
		// Port 0 picks any free port and the backlog is 1. Binding to loopback keeps the console
		// local to this machine.
		try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept() blocks, so it runs on its own thread while this thread pushes the command.
			// isDone turns true once the app has connected.
			FutureTask<Socket> accepted = new FutureTask<>(listen::accept);
			new Thread(accepted).start();
			push("rmcs", new JSONObject().put("host", "127.0.0.1:" + listen.getLocalPort()));
			assertTrue(phone.waitFor(accepted::isDone, 15000));
			try (Socket console = accepted.get()) {
				// The 10 s read timeout makes a missing prompt fail the test instead of hanging
				// it.
				console.setSoTimeout(10000);
				// Success answers start with "+"; the unknown command below gets a "-:103" answer
				// instead.
				assertEquals("+ CZ3000 105", ask(console, "*vid"));
				assertEquals("+:0 ok", ask(console, "setcfg cfg.bt_audio_sid=MY CAR"));
				// setcfg followed by getcfg shows the value round-tripping through the service's
				// config.
				assertEquals("+:0 MY CAR", ask(console, "getcfg cfg.bt_audio_sid"));
				assertEquals("+:0 아반떼 AD", ask(console, "ppvehicle vehiclename"));
				assertTrue(ask(console, "jnote vehicle").contains("\"vehicleid\": \"" + vehicleid + "\""));
				assertTrue(ask(console, "httpget " + API + "/maps/api/geocode/json").contains("INVALID_REQUEST")); // the page's text
				assertEquals("-:103 unknown", ask(console, "reboot"));
				assertEquals("+:0 bye bye", ask(console, "exit"));
			}
		}
		JSONObject reply = reports("rsync_resp").getJSONObject(0);
		// After exit, the server holds the reply to the rmcs command with result code 0.
		assertEquals("rmcs", reply.getString("rescmd"));
		assertEquals(0, reply.getInt("rescode"));
	}

	@Test
	public void deviceDumpIsUploaded() throws Exception {
		linked();
		push("upload_dump", new JSONObject());
		assertTrue(phone.waitFor(() -> reports("psdump").length() == 1, 15000));
		// The dump is stored as a psdump report whose dp0 entry names the device code.
		assertEquals("CZ3000", reports("psdump").getJSONObject(0).getJSONObject("dp0").getString("dname"));
		assertEquals("upload_dump", reports("rsync_resp").getJSONObject(0).getString("rescmd"));
	}

	@Test
	public void httpGetIsReportedAndUnknownCommandRefused() throws Exception {
		// No vehicle or dongle is set up here, so these two commands are answered without a link;
		// serv is left unassigned.
		signUp(USER, PASSWD, "김철수", TEL);
		session = apiSession(USER, PASSWD);
		bindService();
		push("httpget_nobody", new JSONObject().put("url", API + "/v21/lost.jsp"));
		push("reboot", new JSONObject());
		// Both pushes are sent back to back, and the test expects the two replies in push order:
		// the httpget result first, then the refusal.
		assertTrue(phone.waitFor(() -> reports("rsync_resp").length() == 2, 15000));
		JSONArray replies = reports("rsync_resp");
		assertEquals(200, replies.getJSONObject(0).getJSONObject("params").getInt("result"));
		assertEquals("reboot", replies.getJSONObject(1).getString("rescmd"));
		// Pushed as a command, reboot is refused with -1, while the console answered the same word
		// with a "-:103" line.
		assertEquals(-1, replies.getJSONObject(1).getInt("rescode"));
	}
}
