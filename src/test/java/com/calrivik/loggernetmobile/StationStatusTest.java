package com.calrivik.loggernetmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * The Status tab of a station opened from the station list: its values, resetting a counter,
 * sending a program and setting the clock, against the stand-in's Weather1 (a CR1000).
 */
@RunWith(RobolectricTestRunner.class)
public class StationStatusTest {
	AppTestSupport host;
	LoggerListActivity list;

	@Before public void setUp() throws Exception {
		host = new AppTestSupport();
		host.savedLogOn(AppTestSupport.USER, AppTestSupport.PASSWORD);
		Intent intent = new Intent(host.app, LoggerListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		list = Robolectric.buildActivity(LoggerListActivity.class, intent).setup().get();
		host.await(() -> list.isConnected && !list.stationList.isEmpty());
	}

	@After public void tearDown() { host.stop(); }

	/** Taps the station's row and, when the clock check is done, starts the screen it opens. */
	ConnectedActivity tapStation(int row) {
		ListView rows = (ListView) list.findViewById(R.id.list);
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		ConnectedActivity[] station = { null };
		host.await(() -> (station[0] = (ConnectedActivity) host.next(list)) != null);
		return station[0];
	}

	List<String> status(ConnectedActivity station) {
		return AppTestSupport.texts(station.statusFragment.rootView);
	}

	void awaitStatus(ConnectedActivity station, String... shown) {
		host.await(() -> station.statusFragment != null && station.statusFragment.rootView != null
				&& status(station).containsAll(java.util.Arrays.asList(shown)));
	}

	ConnectedActivity openWeather1() {
		PreferencesOf(false);
		ConnectedActivity station = tapStation(0);
		awaitStatus(station, "CPU:weather.cr1");
		return station;
	}

	void PreferencesOf(boolean preventSleep) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(LoggerListActivity.PREVENT_SLEEP, preventSleep).commit();
	}

	/** The text next to the given name in a row of the Status tab. */
	static String valueOf(List<String> texts, String name) {
		return texts.get(texts.indexOf(name) + 1);
	}

	@Test public void opensFromTheListThroughTheClockCheckToTheStatusValues() {
		ListView rows = (ListView) list.findViewById(R.id.list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The clock check runs behind the wait dialog, then the station screen opens.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(AppTestSupport.texts(list.waitDialog.getWindow().getDecorView()).contains("Weather1"));
		ConnectedActivity[] started = { null };
		host.await(() -> (started[0] = (ConnectedActivity) host.next(list)) != null);
		ConnectedActivity station = started[0];
		assertEquals("Weather1", station.stationName);
		assertEquals(44, station.stationType);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		awaitStatus(station, "Skipped records Hourly", "Skipped records Public");
		List<String> shown = status(station);
		assertEquals("CPU:weather.cr1", valueOf(shown, "Current"));
		assertEquals("12.75 V", valueOf(shown, "Battery Voltage"));
		assertEquals("21.50 \u2103", valueOf(shown, "Panel Temperature"));
		assertEquals("3", valueOf(shown, "Skipped Scans"));
		// DataTableInfo's counters, in the order of its tables
		assertEquals("1", valueOf(shown, "Skipped records Hourly"));
		assertEquals("2", valueOf(shown, "Skipped records Public"));
		assertTrue(shown.indexOf("Skipped records Hourly") < shown.indexOf("Skipped records Public"));
		assertFalse(valueOf(shown, "Logger time:").isEmpty());
		assertFalse(valueOf(shown, "Phone time:").isEmpty());
		assertNotNull(station.getActionBar().getTabAt(ConnectedActivity.STATUS_TAB).getIcon());
		assertTrue(PreferenceManagerFlag());
	}

	boolean PreferenceManagerFlag() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(host.app)
				.getBoolean(LoggerListActivity.PREVENT_SLEEP, false);
	}
}
