package com.miletec.carcloud.host;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;

import com.miletec.carcloud.noti.SmartFirebaseMessagingService;
import com.miletec.carcloud.serv.CarCloudServiceTask;
import com.miletec.carcloud.serv.CarCloudSupportServiceTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import standin.device.EmulatedDongle;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric from its launcher, with the dongle stand-in in range, and
 * reads one command a line on standard input (see README). It is the phone's part and no more; the
 * server stand-in runs as its own process (./start). Run through main(), not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
public class Shell {
	private static final String HELP = "screen | tap ID|TEXT | type ID TEXT | back | scroll [ID] [up] | swipe left|right|up|down [ID] | wait MS | am ACTIVITY [json-extras]"
			+ " | drive start|tick|stop|refuel | audio on|off | push JSON | broadcast ACTION | notifications on|off | allow | deny | shot FILE.png | quit";

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(Shell.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// the answers go to standard output; what the app itself prints goes to the log file
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		PrintStream log = new PrintStream(new FileOutputStream(System.getProperty("shell.log", "target/app.log"), true), true, "UTF-8");
		System.setOut(log);
		System.setErr(log);
		// two dongles in range; each keeps its whole state between starts, as the device in the car does
		File dir = new File(System.getProperty("shell.data", "target/start-data"));
		File[] states = { new File(dir, "cruzplus-4000.json"), new File(dir, "cruzplus-3000.json") };
		EmulatedDongle[] dongles = { EmulatedDongle.putInRange("cruzplus-4000", "00:13:EF:04:05:06", "CZ4000", 260),
				EmulatedDongle.putInRange("cruzplus-3000", "00:13:EF:01:02:03", 105) };
		for (int i = 0; i < dongles.length; i++) {
			if (states[i].exists()) dongles[i].restore(new JSONObject(new String(Files.readAllBytes(states[i].toPath()), StandardCharsets.UTF_8)));
		}
		EmulatedDongle dongle = dongles[0];
		Phone phone = new Phone(CarCloudSupportServiceTask.class, CarCloudServiceTask.class);
		shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01098765432");
		// the phone's position, which each tick of driving moves east by the metres the car drove
		double lat = 37.5665, lng = 126.978;
		phone.at(lat, lng);
		BluetoothDevice carAudio = phone.pairCarAudio("MY CAR");
		phone.launch();
		phone.sleep(2500);
		out.println("started " + phone.current().getClass().getName() + " (" + HELP + ")");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			try {
				switch (w[0]) {
					case "screen": out.print(phone.describe()); break;
					case "tap": phone.tap(arg); out.println("ok"); break;
					case "type": {
						String[] t = arg.split("\\s+", 2);
						phone.type(t[0], t.length > 1 ? t[1] : "");
						out.println("ok");
						break;
					}
					case "back": phone.back(); out.println("ok"); break;
					case "scroll": {
						// scroll [ID|TEXT] [up]: by most of a screen, down unless up is given
						boolean up = arg.equals("up") || arg.endsWith(" up");
						out.println(phone.scroll(up ? arg.substring(0, Math.max(0, arg.length() - 3)).trim() : arg, !up) ? "ok" : "no more " + (up ? "above" : "below"));
						break;
					}
					case "swipe": {
						String[] s = arg.split("\\s+", 2);
						phone.swipe(s[0], s.length > 1 ? s[1] : "");
						out.println("ok");
						break;
					}
					case "wait": phone.sleep(Long.parseLong(arg)); out.println("ok"); break;
					case "am": am(phone, arg); out.println("ok"); break;
					case "drive":
						// the car that drives is the one the app is linked to, else the CZ4000's
						dongle = dongles[1].linked() && !dongles[0].linked() ? dongles[1] : dongles[0];
						// a tick is the TICK_SEC seconds of driving up to it, for the phone as for the dongle
						if (arg.equals("tick")) phone.sleep(EmulatedDongle.TICK_SEC * 1000 - 1500);
						if (arg.equals("start")) dongle.start();
						else if (arg.equals("tick")) phone.at(lat, lng += dongle.tick() / (111320 * Math.cos(Math.toRadians(lat))));
						else if (arg.equals("stop")) dongle.stop();
						else if (arg.equals("refuel")) dongle.refuel();
						else throw new IllegalArgumentException("drive start|tick|stop|refuel");
						phone.sleep(1500);
						out.println("ok");
						break;
					case "push": {
						Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(phone.app, SmartFirebaseMessagingService.class);
						JSONObject data = new JSONObject(arg);
						for (Iterator<String> k = data.keys(); k.hasNext(); ) {
							String key = k.next();
							push.putExtra(key, data.get(key).toString());
						}
						phone.app.startService(push);
						phone.sleep(1000);
						out.println("ok");
						break;
					}
					case "audio": {
						// the car audio's link as the phone reports it: the ACL link and the headset profile
						if (!arg.matches("on|off")) throw new IllegalArgumentException("audio on|off");
						boolean on = arg.equals("on");
						phone.app.sendBroadcast(new Intent(on ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
								.putExtra(BluetoothDevice.EXTRA_DEVICE, carAudio));
						phone.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, carAudio)
								.putExtra(BluetoothProfile.EXTRA_STATE, on ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
						phone.sleep(1500);
						out.println("ok");
						break;
					}
					case "broadcast":
						phone.app.sendBroadcast(new Intent(arg));
						phone.sleep(1500);
						out.println("ok");
						break;
					case "notifications":
						if (!arg.matches("on|off")) throw new IllegalArgumentException("notifications on|off");
						shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(arg.equals("on"));
						out.println("ok");
						break;
					case "allow": out.println(phone.answer(true)); break;
					case "deny": out.println(phone.answer(false)); break;
					case "shot": out.println(shot(phone, arg)); break;
					case "quit":
						save(dongles, states);
						phone.shutdown();
						out.println("bye");
						return;
					default: out.println("? " + HELP);
				}
			} catch (Exception e) {
				out.println("error " + e);
			} catch (Error e) {
				// the app's main thread ends as on a phone: what was thrown, as its crash log shows it, then the end
				out.println("FATAL EXCEPTION: main");
				e.printStackTrace(out);
				throw e;
			}
		}
		save(dongles, states);
		phone.shutdown();
	}

	/** Keeps each dongle's state for the next start. */
	private static void save(EmulatedDongle[] dongles, File[] states) throws Exception {
		for (int i = 0; i < dongles.length; i++) Files.write(states[i].toPath(), dongles[i].state().toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Opens an activity of the app as adb's am start does; extras from a JSON object. */
	private static void am(Phone phone, String arg) throws Exception {
		String[] a = arg.split("\\s+", 2);
		String cls = a[0].startsWith(".") ? "com.miletec.carcloud" + a[0] : a[0];
		Intent intent = new Intent().setClassName(phone.app, cls);
		if (a.length > 1) {
			JSONObject extras = new JSONObject(a[1]);
			for (Iterator<String> k = extras.keys(); k.hasNext(); ) {
				String key = k.next();
				Object v = extras.get(key);
				if (v instanceof Integer) intent.putExtra(key, (Integer) v);
				else if (v instanceof Long) intent.putExtra(key, (Long) v);
				else if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
				else if (v instanceof Double) intent.putExtra(key, (Double) v);
				else intent.putExtra(key, v.toString());
			}
		}
		phone.start(intent);
	}

	private static String shot(Phone phone, String file) throws Exception {
		if (!ShadowView.useRealGraphics()) {
			return "no screenshot: this machine's Robolectric draws no pixels (legacy graphics)";
		}
		View root = phone.windows().get(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return "saved " + file;
	}
}
