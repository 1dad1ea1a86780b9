package com.calrivik.loggernetmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

import com.calrivik.coratools.StandIn;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;
import com.calrivik.stub.Network;
import com.calrivik.stub.StandInServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part for app tests: the stand-in server on a free 127.0.0.1 port, the device's network
 * switched on, the app's saved log-on, and a main looper pump that also starts the activities and
 * runs the services the app asks for, as Android would.
 */
public class AppTestSupport {
	public static final String USER = "alice", PASSWORD = "secret7";
	public final StandInServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<String, Service>();
	int startId;
	/** The activities that the test opened and that are not destroyed yet, the newest last, and those of them started and resumed. */
	final List<Activity> live = new ArrayList<Activity>();
	final Set<Activity> started = new HashSet<Activity>(), resumed = new HashSet<Activity>();

	public AppTestSupport() throws IOException {
		server = new StandInServer(Network.load(Paths.get("stubs/network.txt")), 0).start();
		// A new app process has no link to a server yet: none is left from an earlier test.
		ServerConnection.getInstance().closeCommLink();
		// The app checks for a data link (LoggerListActivity.checkConnectivity): wifi is on.
		Settings.System.putInt(app.getContentResolver(), "wifi_on", 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) { live.add(a); }
			public void onActivityStarted(Activity a) { started.add(a); }
			public void onActivityResumed(Activity a) { resumed.add(a); }
			public void onActivityPaused(Activity a) { resumed.remove(a); }
			public void onActivityStopped(Activity a) { started.remove(a); }
			public void onActivitySaveInstanceState(Activity a, Bundle state) { }
			public void onActivityDestroyed(Activity a) { live.remove(a); }
		});
	}

	/** Writes what a previous session's SelectServerDialog and log-on leave: the stand-in as last server. */
	public void savedLogOn(String user, String password) {
		String name = "127.0.0.1";
		app.getSharedPreferences("lastServer", 0).edit().putString("lastServerName", name).commit();
		SharedPreferences.Editor e = app.getSharedPreferences(name, 0).edit();
		e.putInt("portNumber", server.port()).putString("userName", user).putString("password", password).commit();
	}

	/** The station list as SplashActivity opens it, logged on with the saved log-on, once the stations are in. */
	public LoggerListActivity loggedOnList() {
		savedLogOn(USER, PASSWORD);
		Intent intent = new Intent(app, LoggerListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LoggerListActivity list = Robolectric.buildActivity(LoggerListActivity.class, intent).setup().get();
		await(() -> listed(list));
		return list;
	}

	/**
	 * The stations are listed, and the shared symbols browser knows them, as it does by the time a
	 * station's clock check ends: a station screen opened sooner finds none of its tables.
	 */
	public static boolean listed(LoggerListActivity list) {
		SymbolsBrowser browser = ServerConnection.getInstance().getSymbolsBrowser();
		return list.isConnected && !list.stationList.isEmpty() && browser != null
				&& list.stationList.stream().allMatch(s -> browser.symbols.stream().anyMatch(b -> b.get_name().equals(s.getStationName())));
	}

	/** Starts the activity the given one asked for last (null if none), up to resumed. */
	public Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, delivered(intent)).setup().get();
		} catch (ClassNotFoundException e) { throw new RuntimeException(e); }
	}

	/** An intent as the system hands it over: a copy made through a Parcel, extras and all. */
	public static Intent delivered(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Runs services started or stopped since the last call, as the system would. */
	public void runServices() {
		Intent intent;
		for (Map.Entry<String, Service> e : new ArrayList<Map.Entry<String, Service>>(services.entrySet())) {
			if (shadowOf(e.getValue()).isStoppedBySelf()) services.remove(e.getKey()).onDestroy();
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			Service s = services.remove(intent.getComponent().getClassName());
			if (s != null) s.onDestroy();
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				Service s = services.get(cls.getName());
				if (s == null) {
					s = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
					services.put(cls.getName(), s);
				}
				s.onStartCommand(delivered(intent), 0, ++startId);
			} catch (ClassNotFoundException e) { throw new RuntimeException(e); }
		}
	}

	/** Runs the main looper and the services until cond holds, failing after ten seconds. */
	public void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
			try { Thread.sleep(2); } catch (InterruptedException e) { }
		}
	}

	/** The texts a user sees in a view tree: every shown TextView, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ListView) {
			// A list's rows as its adapter makes them, whether or not they are laid out yet.
			ListView lv = (ListView) v;
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
				collect(lv.getAdapter().getView(i, null, lv), out);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Text has a height, as on a device (Robolectric's legacy graphics measure none): CsiGridView divides by it. */
	@Implements(Paint.class)
	public static class TextHeight extends ShadowPaint {
		@Implementation
		protected void getTextBounds(String text, int start, int end, Rect bounds) {
			bounds.set(0, -12, 8 * (end - start), 4);
		}
	}

	/** As on a device, a public directory's path is given without making a folder of it (the app asks it for files too). */
	@Implements(Environment.class)
	public static class PublicDirectory extends ShadowEnvironment {
		@Implementation
		protected static File getExternalStoragePublicDirectory(String type) {
			return new File(ShadowEnvironment.getExternalStoragePublicDirectory(null), type);
		}
	}

	/**
	 * Ends the test's work: its activities first, the newest first, taken through to destroyed as the
	 * system does, so that their fragments' handlers, pollers and advisors stop with them; then the
	 * services, and the server with the links to it.
	 */
	public void stop() {
		List<Activity> opened = new ArrayList<Activity>(live);
		Collections.reverse(opened);
		for (Activity a : opened) {
			ActivityReflector lifecycle = reflector(ActivityReflector.class, a);
			if (resumed.contains(a)) lifecycle.performPause();
			if (started.contains(a)) lifecycle.performStop(true, "stop()");
			lifecycle.performDestroy();
		}
		for (Service s : services.values()) s.onDestroy();
		StandIn.stop(server);
	}
}
