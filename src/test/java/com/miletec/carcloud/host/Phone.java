package com.miletec.carcloud.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's system part under Robolectric, shared by the tests and the start shell: it runs the
 * services the app binds or starts as the OS would, launches what the app starts, finishes and
 * resumes activities with their results, and lets virtual time pass no faster than real time so
 * that the app's background threads and network calls keep step with its timers.
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final List<Screen> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final List<ComponentName> bound = new ArrayList<>();
	/** Intents of other apps and of the system (settings, browser, dialer) that the app started. */
	public final List<Intent> external = new ArrayList<>();
	/** The system settings screen the app opened and the user has not yet answered, over the app's screens. */
	private Screen systemScreen;
	/** The last intent the app started for another app that a look at the screen has not yet named. */
	private Intent otherApp;
	private final List<Object> answeredRequests = new ArrayList<>();

	static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		int requestCode;
	}

	/** Creates the app's bound services, in the order given, and hands their binders to bindService. */
	@SafeVarargs
	public Phone(Class<? extends Service>... boundServices) {
		for (Class<? extends Service> cls : boundServices) {
			ServiceController<? extends Service> sc = service(cls);
			ComponentName name = new ComponentName(app, cls);
			bound.add(name);
			IBinder binder = sc.get().onBind(new Intent().setComponent(name));
			shadowApp.setComponentNameAndServiceForBindService(name, binder);
		}
	}

	private ServiceController<? extends Service> service(Class<? extends Service> cls) {
		ServiceController<? extends Service> sc = services.get(cls.getName());
		if (sc == null) {
			sc = Robolectric.buildService(cls, new Intent(app, cls)).create();
			services.put(cls.getName(), sc);
		}
		return sc;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T getService(Class<T> cls) {
		ServiceController<? extends Service> sc = services.get(cls.getName());
		return sc == null ? null : (T) sc.get();
	}

	/** Starts the app from its launcher entry, as the home screen does. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	public Activity start(Intent intent) {
		open(intent, null, -1);
		idle();
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (Screen s : stack) list.add(s.controller.get());
		return list;
	}

	/** Runs what is due on the main thread and hands on everything the app started, until nothing is left. */
	public void idle() {
		for (int guard = 0; guard < 1000; guard++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!handOn()) return;
		}
	}

	/** Lets ms milliseconds pass, in virtual time that follows real time. */
	public void sleep(long ms) {
		waitFor(() -> false, ms);
	}

	/** Lets time pass until the condition holds or ms have passed; returns the condition. */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.nanoTime() + ms * 1_000_000L;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			idle();
		}
		return true;
	}


	/** The phone's GPS has a fix at (lat, lng), now. */
	public void at(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** A car audio paired with the phone (bonded beside the dongle) under this name. */
	public BluetoothDevice pairCarAudio(String name) {
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** The last intent the app started for another app or the system, or null. */
	public Intent lastExternal() {
		return external.isEmpty() ? null : external.get(external.size() - 1);
	}

	/**
	 * Answers what the system shows the user, as the user would there: the pending permission
	 * request of the current screen, else the settings screen the app opened (app info: the
	 * permissions; notification settings; battery optimisation), then returns to the app.
	 */
	public String answer(boolean allow) {
		if (systemScreen != null) {
			String action = lastExternal().getAction();
			if (allow) {
				if (action.contains("NOTIFICATION")) {
					shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
				} else if (action.contains("BATTERY_OPTIMIZATION")) {
					shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
				} else {
					grantRequestedPermissions();
				}
			}
			Screen s = systemScreen;
			systemScreen = null;
			Screen now = stack.get(stack.size() - 1);
			if (s.caller == now.controller.get() && s.requestCode >= 0) {
				shadowOf(now.controller.get()).receiveResult(new Intent(action), allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			}
			now.controller.restart().start().resume();
			idle();
			return (allow ? "allowed " : "denied ") + action;
		}
		Activity top = current();
		ShadowActivity.PermissionsRequest req = top == null ? null : shadowOf(top).getLastRequestedPermission();
		if (req == null || answeredRequests.contains(req)) return "nothing to answer";
		answeredRequests.add(req);
		int[] results = new int[req.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (allow) shadowOf(app).grantPermissions(req.requestedPermissions);
		// the system's permission dialog covered the screen: the result comes before its resume
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1).controller;
		c.pause();
		top.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
		c.resume();
		idle();
		return (allow ? "allowed " : "denied ") + String.join(",", req.requestedPermissions);
	}

	private void grantRequestedPermissions() {
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(pi.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Destroys the activities and services, as the OS does when the app's process ends. */
	public void shutdown() {
		// the process ends: what the app's pending work throws on the way no longer reaches anyone
		for (int i = stack.size() - 1; i >= 0; i--) quietly(stack.get(i).controller::pause, stack.get(i).controller::stop, stack.get(i).controller::destroy);
		stack.clear();
		for (ServiceController<? extends Service> sc : services.values()) quietly(sc::destroy);
		services.clear();
		quietly(shadowOf(Looper.getMainLooper())::idle);
	}

	private static void quietly(Runnable... steps) {
		for (Runnable step : steps) {
			try {
				step.run();
			} catch (RuntimeException e) {
				System.err.println("after the app's end: " + e);
			}
		}
	}

	public void back() {
		if (systemScreen != null) {
			answer(false);
			return;
		}
		// the focused window takes the key: a popup over the screen (a menu, a drop-down) closes,
		// a showing dialog is cancelled if it can be, else stays and the screen under it gets nothing
		Activity top = current();
		List<View> roots = windows();
		if (roots.size() > (top == null || top.getWindow() == null ? 0 : 1)) {
			roots.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			roots.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			idle();
			return;
		}
		if (top != null) {
			top.onBackPressed();
			idle();
		}
	}

	private boolean handOn() {
		boolean changed = false;
		Intent service;
		while ((service = shadowApp.getNextStartedService()) != null) {
			// Robolectric lists each bindService among the started ones: a bind runs no start command
			if (bound.contains(service.getComponent()) && service.getAction() == null && service.getExtras() == null) continue;
			startService(service);
			changed = true;
		}
		while (true) {
			ShadowActivity.IntentForResult next = nextStartedActivity();
			if (next == null) break;
			shadowApp.getNextStartedActivity();
			Activity caller = current();
			open(next.intent, caller, next.requestCode);
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (s.controller.get().isFinishing()) {
				close(i);
				changed = true;
			}
		}
		return changed;
	}

	/** The next activity the app started, with its request code (-1 for a plain start). */
	private ShadowActivity.IntentForResult nextStartedActivity() {
		try {
			Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
			Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
			next.setAccessible(true);
			return (ShadowActivity.IntentForResult) next.invoke(instrumentation);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void startService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if (ri == null) return;
			cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
			service(cls).withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no service " + cn, e);
		}
	}

	private void open(Intent intent, Activity caller, int requestCode) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri != null && app.getPackageName().equals(ri.activityInfo.packageName)) {
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
		}
		if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
			external.add(intent);
			String action = intent.getAction();
			if (action != null && action.startsWith("android.settings.")) {
				if (!stack.isEmpty()) {
					systemScreen = new Screen();
					systemScreen.caller = caller;
					systemScreen.requestCode = requestCode;
					stack.get(stack.size() - 1).controller.pause().stop().saveInstanceState(new Bundle());
				}
			} else if (action == null || !action.endsWith(".REQUEST_PERMISSIONS")) {
				// another app comes to the front (the system's permission request has its own line)
				otherApp = intent;
			}
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + cn, e);
		}
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).controller.get().finish();
		} else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass() == cls) {
					for (int j = stack.size() - 1; j > i; j--) stack.get(j).controller.get().finish();
					break;
				}
			}
		}
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.controller.get().isFinishing()) below.controller.pause();
		Screen s = new Screen();
		s.caller = caller;
		s.requestCode = requestCode;
		s.controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(s);
		if (below != null && !below.controller.get().isFinishing()) below.controller.stop().saveInstanceState(new Bundle());
	}

	private void close(int index) {
		Screen s = stack.remove(index);
		boolean top = index == stack.size();
		ActivityController<? extends Activity> c = s.controller;
		c.pause().stop().destroy();
		if (top && !stack.isEmpty()) {
			Screen now = stack.get(stack.size() - 1);
			if (s.caller == now.controller.get() && s.requestCode >= 0) {
				ShadowActivity sa = shadowOf(c.get());
				shadowOf(now.controller.get()).receiveResult(c.getIntent(), sa.getResultCode(), sa.getResultIntent());
			}
			now.controller.restart().start().resume();
		}
	}


	/** The windows a user sees, topmost first: the showing popups (menus, drop-downs), dialogs, then the current activity. */
	public List<View> windows() {
		List<View> roots = new ArrayList<>();
		List<View> added = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
		for (int i = added.size() - 1; i >= 0; i--) {
			if (added.get(i).getClass().getName().endsWith("PopupDecorView") && added.get(i).isShown()) roots.add(added.get(i));
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			// a dialog goes with the screen whose context it was built on: once that screen is destroyed, its window is gone
			Context c = d.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
			if (c instanceof Activity && ((Activity) c).isDestroyed()) continue;
			if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
		}
		Activity top = current();
		if (top != null && top.getWindow() != null) roots.add(top.getWindow().getDecorView());
		return roots;
	}

	/** The id name of a view, or "" where it has none of its own. */
	public static String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() <= 0) return "";
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}

	/** The visible views of the topmost window, in drawing order. */
	public List<View> visibleViews() {
		List<View> views = new ArrayList<>();
		List<View> roots = windows();
		if (!roots.isEmpty()) collect(roots.get(0), views);
		return views;
	}

	private static void collect(View v, List<View> out) {
		if (!v.isShown()) return;
		out.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/**
	 * The visible view of the topmost window with this id name, or else with this text; "a/b" is the
	 * view b inside the view a (for ids that repeat, e.g. layout_passwd/edittext).
	 */
	public View find(String idOrText) {
		int slash = idOrText.indexOf('/');
		if (slash > 0) {
			View parent = find(idOrText.substring(0, slash));
			if (parent != null) {
				List<View> inside = new ArrayList<>();
				collect(parent, inside);
				inside.remove(0);
				View v = find(inside, idOrText.substring(slash + 1));
				if (v != null) return v;
			}
		}
		return find(visibleViews(), idOrText);
	}

	private static View find(List<View> views, String idOrText) {
		for (View v : views) if (idOrText.equals(idName(v))) return v;
		for (View v : views) {
			if (v instanceof TextView && idOrText.contentEquals(((TextView) v).getText())) return v;
		}
		for (View v : views) {
			if (v instanceof TextView && ((TextView) v).getText().toString().contains(idOrText)) return v;
		}
		return null;
	}

	/** What the user sees: the current screen, each visible view (id, class, text, state), dialogs and the last toast. */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		Activity top = current();
		sb.append("activity ").append(top == null ? "-" : top.getClass().getName()).append('\n');
		if (systemScreen != null) {
			return sb.append("system screen ").append(lastExternal().getAction()).append(" (allow, deny or back)\n").toString();
		}
		ShadowActivity.PermissionsRequest req = top == null ? null : shadowOf(top).getLastRequestedPermission();
		if (req != null && !answeredRequests.contains(req)) {
			sb.append("permission request ").append(String.join(",", req.requestedPermissions)).append(" (allow or deny)\n");
		}
		List<View> roots = windows();
		if (roots.size() > (top == null ? 0 : 1)) sb.append(roots.get(0).getClass().getName().endsWith("PopupDecorView") ? "popup\n" : "dialog\n");
		for (View v : visibleViews()) {
			String id = idName(v);
			String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
			boolean below = v instanceof ViewGroup && v.canScrollVertically(1), right = v instanceof ViewGroup && v.canScrollHorizontally(1);
			if (id.isEmpty() && text.isEmpty() && !below && !right) continue;
			sb.append("  ").append(id.isEmpty() ? "-" : id).append(' ').append(v.getClass().getSimpleName());
			if (!text.isEmpty()) sb.append(" \"").append(text).append('"');
			if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
			if (v instanceof SeekBar) sb.append(" [").append(((SeekBar) v).getProgress()).append(" of ").append(((SeekBar) v).getMax()).append(']');
			if (!v.isEnabled()) sb.append(" [disabled]");
			if (below) sb.append(" [more below]");
			if (right) sb.append(" [more right]");
			sb.append('\n');
		}
		if (otherApp != null) {
			sb.append("other app ").append(otherApp.getAction());
			if (otherApp.getData() != null) sb.append(' ').append(otherApp.getDataString());
			if (otherApp.getPackage() != null) sb.append(" package ").append(otherApp.getPackage());
			sb.append('\n');
			otherApp = null;
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) sb.append("toast \"").append(toast).append("\"\n");
		// the app's notifications in the status bar, unless the user switched them off
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : nm.areNotificationsEnabled() ? shadowOf(nm).getAllNotifications() : new ArrayList<Notification>()) {
			sb.append("notification");
			for (String key : new String[] { Notification.EXTRA_TITLE, Notification.EXTRA_TITLE_BIG, Notification.EXTRA_TEXT, Notification.EXTRA_TEXT_LINES, Notification.EXTRA_SUMMARY_TEXT }) {
				Object v = n.extras.get(key);
				if (v instanceof CharSequence[]) v = String.join(" ", (CharSequence[]) v);
				if (v != null) sb.append(" \"").append(v.toString().replace('\n', ' ')).append('"');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Taps the view as a finger would: the item of a list, else the nearest clickable view. */
	public void tap(String idOrText) {
		View v = find(idOrText);
		for (int i = 0; v == null && i < 100 && scroll("", true); i++) v = find(idOrText);
		if (v == null) throw new IllegalArgumentException("no view " + idOrText + " on " + current());
		if (!(v instanceof TextView) && !v.isClickable() && !v.hasOnClickListeners() && touch(v, MotionEvent.ACTION_DOWN)) {
			touch(v, MotionEvent.ACTION_UP);
			idle();
			return;
		}
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.getParent() instanceof AdapterView && !c.hasOnClickListeners()) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int position = list.getPositionForView(c);
				list.performItemClick(c, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
			if (c.isClickable() || c.hasOnClickListeners()) {
				c.performClick();
				idle();
				return;
			}
		}
		v.performClick();
		idle();
	}

	/**
	 * Scrolls the view with this id name or text (else the first of the topmost window that can) by
	 * most of its height, down or up, as a finger's slow drag does; false when it can't scroll that way.
	 */
	public boolean scroll(String idOrText, boolean down) {
		int dir = down ? 1 : -1;
		View v = idOrText.isEmpty() ? null : find(idOrText);
		if (v == null && !idOrText.isEmpty()) throw new IllegalArgumentException("no view " + idOrText + " on " + current());
		for (Iterator<View> c = visibleViews().iterator(); v == null && c.hasNext(); ) {
			View next = c.next();
			if (next instanceof ViewGroup && next.canScrollVertically(dir)) v = next;
		}
		if (v == null || !v.canScrollVertically(dir)) return false;
		int by = dir * Math.max(1, v.getHeight() * 4 / 5);
		if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(by);
		else v.scrollBy(0, by);
		idle();
		return true;
	}

	/**
	 * Swipes a finger across the view with this id name or text (else the topmost window) in the
	 * direction given (left, right, up, down), from one edge to the other, through its window.
	 */
	public void swipe(String direction, String idOrText) {
		View root = windows().get(0);
		View v = idOrText.isEmpty() ? root : find(idOrText);
		if (v == null) throw new IllegalArgumentException("no view " + idOrText + " on " + current());
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float w = v.getWidth(), h = v.getHeight(), x = at[0] + w / 2, y = at[1] + h / 2, dx = 0, dy = 0;
		switch (direction) {
			case "left": x = at[0] + w * 0.9f; dx = -w * 0.8f; break;
			case "right": x = at[0] + w * 0.1f; dx = w * 0.8f; break;
			case "up": y = at[1] + h * 0.9f; dy = -h * 0.8f; break;
			case "down": y = at[1] + h * 0.1f; dy = h * 0.8f; break;
			default: throw new IllegalArgumentException("swipe left|right|up|down [ID|TEXT]");
		}
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// the phone draws its frames while the view settles (a pager's scroller moves on as it draws)
		Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			sleep(16);
			root.draw(frame);
		}
		idle();
	}

	/** A finger's touch at the middle of the view; whether the view took it. */
	private static boolean touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		return v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	/** Types text into the visible field with this id name; a SeekBar is dragged to the position given. */
	public void type(String id, String text) {
		View v = find(id);
		if (v instanceof SeekBar) {
			// the finger drags the bar to the position: start, change from the user, stop
			ReflectionHelpers.callInstanceMethod(SeekBar.class, v, "onStartTrackingTouch");
			ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, v, "setProgressInternal",
					ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(text.trim())),
					ReflectionHelpers.ClassParameter.from(boolean.class, true),
					ReflectionHelpers.ClassParameter.from(boolean.class, false));
			ReflectionHelpers.callInstanceMethod(SeekBar.class, v, "onStopTrackingTouch");
			idle();
			return;
		}
		if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + id + " on " + current());
		v.requestFocus();
		((EditText) v).setText(text);
		idle();
	}

	/** The activities the manifest declares, by class name. */
	public List<String> declaredActivities() {
		List<String> names = new ArrayList<>();
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
			for (ActivityInfo ai : pi.activities) names.add(ai.name);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return names;
	}
}
