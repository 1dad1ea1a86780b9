/*
 * Opens a station either from the station list or by building ConnectedActivity directly with the
 * extras the list passes, then checks what its Status tab shows and does. Each test first logs on
 * with a saved user and waits for the stations. host.await pumps the app until a condition holds,
 * so checks wait for the tab's texts to contain given names and then read the text following a
 * name. Results between activities are handed back with returnResult, using the request intent the
 * starter sent.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Opening a station from the station list, and its Status tab: the values, resetting a counter,
 * sending a program and setting the clock, against the stand-in's Weather1 (a CR1000) and Pump2
 * (a CR10X).
 */
@RunWith(RobolectricTestRunner.class)
public class StationStatusTest {
	AppTestSupport host;
	LoggerListActivity list;
	/**
	 * Kept so a test can recreate the list as a turned phone would.
	 */
	ActivityController<LoggerListActivity> listController;

	/**
	 * Only the host is made here, because one test logs on as a different user before the list is
	 * built.
	 */
	@Before public void setUp() throws Exception {
		host = new AppTestSupport();
	}

	/** The station list as the app opens it with this saved log-on (alice's if none), once the stations are in. */
	void logOn() { logOn(AppTestSupport.USER, AppTestSupport.PASSWORD); }

	/**
	 * The list is built and run to resumed with FLAG_ACTIVITY_CLEAR_TOP, after savedLogOn has
	 * stored the user and password the app reads at start.
	 */
	void logOn(String user, String password) {
		host.savedLogOn(user, password);
		Intent intent = new Intent(host.app, LoggerListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		listController = Robolectric.buildActivity(LoggerListActivity.class, intent).setup();
		list = listController.get();
		host.await(() -> AppTestSupport.listed(list));
	}

	@After public void tearDown() { host.stop(); }

	void tap(int row) {
		ListView rows = (ListView) list.findViewById(R.id.list);
		// getView builds the row the adapter would show, so the list's click listener gets a real
		// row view with position and id both equal to the row index.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
	}

	/** Starts the station screen the list opens, once the clock check is done. */
	ConnectedActivity stationScreen() {
		// A one-element array lets the lambda keep what host.next returns; the await retries until
		// the list has started a screen, which it does only once its clock check ends.
		ConnectedActivity[] station = { null };
		host.await(() -> (station[0] = (ConnectedActivity) host.next(list)) != null);
		return station[0];
	}

	/** Taps the station's row with the prevent-sleep question answered before. */
	ConnectedActivity tapStation(int row) {
		// With the key already stored, the list skips the keep-awake question that the first test
		// answers because the key is absent there.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(LoggerListActivity.PREVENT_SLEEP, false).commit();
		tap(row);
		return stationScreen();
	}

	List<String> status(ConnectedActivity station) {
		return AppTestSupport.texts(station.statusFragment.rootView);
	}

	void awaitStatus(ConnectedActivity station, String... shown) {
		// The fragment and its root view are checked first because the tab is built later than the
		// activity; every given name must be shown, in any order.
		host.await(() -> station.statusFragment != null && station.statusFragment.rootView != null
				&& status(station).containsAll(Arrays.asList(shown)));
	}

	/** Weather1's screen once its status shows. */
	ConnectedActivity openWeather1() {
		logOn();
		ConnectedActivity station = tapStation(0);
		awaitStatus(station, "Current", "Skipped Scans");
		return station;
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Returns what the activity the station screen started for a result gave back to it. */
	static void returnResult(Activity to, Intent request, Activity from) {
		// Delivers the result code and intent the finished activity set back to the activity that
		// started it, paired with the request intent it sent.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static long shownTime(ConnectedActivity station, int id) throws ParseException {
		String text = ((TextView) station.statusFragment.rootView.findViewById(id)).getText().toString();
		// Parses with the default locale's short date and medium time format, so it succeeds only
		// while the tab prints times in that same format; otherwise ParseException is thrown.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(text).getTime();
	}

	/** The text next to the given name in a row of the Status tab. */
	static String valueOf(List<String> texts, String name) {
		// For an absent name indexOf gives -1, so this returns the first text instead of failing,
		// which is why callers await the name first; a name in the last place throws.
		return texts.get(texts.indexOf(name) + 1);
	}

	@Test public void opensFromTheListThroughTheClockCheckToTheStatusValues() {
		logOn();
		tap(0);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);	// keep awake: yes
		// The clock check runs behind the wait dialog, then the station screen opens.
		assertTrue(AppTestSupport.texts(list.waitDialog.getWindow().getDecorView()).contains("Weather1"));
		ConnectedActivity station = stationScreen();
		assertEquals("Weather1", station.stationName);
		assertEquals(44, station.stationType);
		// The keep-awake question is gone by the time the station screen is open.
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
		// Answering yes stored PREVENT_SLEEP as true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean(LoggerListActivity.PREVENT_SLEEP, false));
	}

	@Test public void askedOnceAndResultOneFromTheStationReconnects() {
		logOn();
		tap(0);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);	// keep awake: no
		ConnectedActivity station = stationScreen();
		// Kept to compare by identity once the list has reconnected.
		Object link = ServerConnection.getInstance().getCommLink();

		// connectionLost(1) ends the station with a result that, given back to the list, makes it
		// log on again: the await wants a new comm link object, the list connected and the
		// stations filled again.
		station.connectionLost(1);
		returnResult(list, station.getIntent(), station);
		host.await(() -> list.isConnected && ServerConnection.getInstance().getCommLink() != link && !list.stationList.isEmpty());

		// The answer is kept: the next tap goes straight to the clock check.
		tap(0);
		// The latest alert dialog being the wait dialog shows the keep-awake question was not
		// asked again.
		assertSame(list.waitDialog, ShadowAlertDialog.getLatestAlertDialog());
		stationScreen();
	}

	@Test public void opensAStationStraightAfterComingBackFromAnother() {
		logOn();
		ConnectedActivity first = tapStation(0);
		first.finish();	// Back
		returnResult(list, first.getIntent(), first);	// the list maps the network again
		// Row 1 is Pump2; the tap is made straight after the list began mapping the network again,
		// and must still open that station.
		tap(1);
		assertEquals("Pump2", stationScreen().stationName);
	}

	@Test public void aScreenOpenedOverTheStationAtOnceLeavesItsStatusShowingOnReturn() {
		logOn();
		// Built directly with the list's extras, so no clock check runs before the station screen
		// starts.
		Intent intent = new Intent(list, ConnectedActivity.class).putExtra("stnName", "Weather1")
				.putExtra("stnType", 44).putExtra("canConnect", true);
		ActivityController<ConnectedActivity> c = Robolectric.buildActivity(ConnectedActivity.class, intent).setup();
		ConnectedActivity station = c.get();
		// The tables have not arrived right after setup, so the stop below happens before they do.
		assertFalse(station.statusTablesReady);
		c.pause().saveInstanceState(new Bundle()).stop();	// e.g. CollectingActivity over it
		// The tables arrive while the screen is stopped; after restart and resume the tab must
		// still show them.
		host.await(() -> station.statusTablesReady);
		c.restart().resume();
		awaitStatus(station, "Current", "Skipped Scans");
	}

	@Test public void resetsCountersOfTheStatusAndDataTableInfoTables() {
		ConnectedActivity station = openWeather1();
		awaitStatus(station, "Skipped records Public");
		for (String counter : new String[] { "Skipped Scans", "Skipped records Public" }) {
			TableLayout errors = (TableLayout) station.statusFragment.rootView.findViewById(R.id.tl_errors);
			// Each row of the errors table is scanned for a name view matching the counter, and
			// rows without one are passed over; the match's reset button is clicked.
			for (int i = 0; i < errors.getChildCount(); i++) {
				TextView name = (TextView) errors.getChildAt(i).findViewById(R.id.tv_error_name);
				if (name != null && name.getText().toString().equals(counter))
					errors.getChildAt(i).findViewById(R.id.btn_reset_error).performClick();
			}
			// The counter's row is gone once its reset is done, and Hourly must still be there, so
			// only the chosen counters were reset.
			host.await(() -> !status(station).contains(counter));
		}
		assertTrue(status(station).contains("Skipped records Hourly"));
	}

	@Test public void sendsAProgramThatThenRuns() throws Exception {
		// Permissions and mounted storage are set up before the screen opens so the program file
		// can be written to public storage and listed there.
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectedActivity station = openWeather1();
		List<String> before = status(station);
		File dir = Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName("Weather1"));
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "pump.CR1"))) { w.write("BeginProg : Scan (1,Sec,0,0) : NextScan : EndProg"); }

		station.statusFragment.rootView.findViewById(R.id.btn_send_program).performClick();
		// The request intent is kept so the browser's result can be returned against it.
		Intent pick = shadowOf(station).peekNextStartedActivityForResult().intent;
		OfflineFileBrowserActivity browser = (OfflineFileBrowserActivity) host.next(station);
		host.await(() -> browser.fileList.size() == 1);
		// populateItems lays out the list's rows so child 0 exists; clicking its checkbox selects
		// the only file.
		shadowOf(browser.getListView()).populateItems();
		browser.getListView().getChildAt(0).findViewById(R.id.cb_filename).performClick();
		browser.onOptionsItemSelected(new RoboMenuItem(7));	// OK
		returnResult(station, pick, browser);

		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);	// send it: yes
		// The tab shows the new program only after the send, the compile and the status refresh
		// are all done.
		host.await(() -> "CPU:pump.CR1".equals(valueOf(status(station), "Current")));
		// The rest of the program's status follows the program now running.
		List<String> shown = status(station);
		assertEquals("CPU:pump.CR1 compiled", valueOf(shown, "Compile Results"));
		for (String name : new String[] { "Start Time", "Run Signature", "Program Signature" })
			assertNotEquals(name, valueOf(before, name), valueOf(shown, name));
		String compiling = station.getString(R.string.compiling_program) + " pump.CR1";
		// The compiling dialog is the last one: the final status brings no transfer bar back.
		assertEquals(compiling, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog)
				.map(d -> shadowOf((ProgressDialog) d).getMessage().toString()).reduce((x, y) -> y).get());
		// No dialog is left open on the Status tab.
		assertNull(station.statusFragment.activityDialog);
	}

	@Test public void setsTheClockToThePhoneTimeOrToAChosenTime() throws Exception {
		ConnectedActivity station = openWeather1();
		host.await(() -> valueOf(status(station), "Logger time:").length() > 0);
		// The stand-in's logger runs 30 s behind.
		assertTrue(shownTime(station, R.id.tv_system_time) - shownTime(station, R.id.tv_logger_time) > 20000);
		// The click goes to the logger time's parent row, which opens the set-clock question with
		// set-clock and set-manually buttons.
		View loggerTimeRow = (View) station.statusFragment.rootView.findViewById(R.id.tv_logger_time).getParent();

		loggerTimeRow.performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);	// set clock
		host.await(() -> {
			// After the clock is set to the phone's time, the two shown times must come within 5
			// s; a ParseException while the text is being replaced counts as not yet.
			try { return Math.abs(shownTime(station, R.id.tv_system_time) - shownTime(station, R.id.tv_logger_time)) < 5000; }
			catch (ParseException e) { return false; }
		});

		loggerTimeRow.performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);	// set manually
		Intent request = shadowOf(station).peekNextStartedActivityForResult().intent;
		SetClockActivity setClock = (SetClockActivity) host.next(station);
		setClock.findViewById(R.id.textViewNewTime).performClick();
		idle();
		// Clicking the new-time text opens the time picker, tagged timePicker; confirming it opens
		// the date picker, tagged datePicker, without another click.
		TimePickerDialog time = (TimePickerDialog) ((DialogFragment) setClock.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
		time.updateTime(8, 30);
		click(time, DialogInterface.BUTTON_POSITIVE);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) setClock.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		// Months count from 0 in both DatePickerDialog and GregorianCalendar, so 5 is June in each
		// and the chosen calendar below means the same moment.
		date.updateDate(2025, 5, 1);
		click(date, DialogInterface.BUTTON_POSITIVE);
		setClock.findViewById(R.id.btn_clockset).performClick();
		// settingClock turns false once the set is done, and only then is the activity finished
		// and its result given back.
		host.await(() -> !setClock.settingClock);
		setClock.finish();
		returnResult(station, request, setClock);

		Calendar chosen = new GregorianCalendar(2025, 5, 1, 8, 30);
		host.await(() -> {
			// Within 60 s of the chosen local time leaves room for the logger clock running on
			// after it was set.
			try { return Math.abs(shownTime(station, R.id.tv_logger_time) - chosen.getTimeInMillis()) < 60000; }
			catch (ParseException e) { return false; }
		});
	}

	@Test public void showsTheCpuTemperatureAndClockBatteryOfAType64Station() {
		logOn();
		// As LoggerListActivity.showConnection opens a station of type 64.
		Intent intent = new Intent(list, ConnectedActivity.class).putExtra("stnName", "Weather1")
				.putExtra("stnType", 64).putExtra("canConnect", true);
		// Type 64 adds CPU Temperature and Clock Battery rows to the same station's status.
		ConnectedActivity station = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
		awaitStatus(station, "CPU Temperature", "Clock Battery");
		// The Clock Battery row can show before its value does, so the await waits for OK.
		host.await(() -> "OK".equals(valueOf(status(station), "Clock Battery")));
		assertEquals("23.25 \u2103", valueOf(status(station), "CPU Temperature"));
	}

	@Test public void aClassicStationShowsItsStatusFromTheStatistics() {
		logOn();
		// Pump2's status comes from its statistics, not from a status table.
		ConnectedActivity station = tapStation(1);	// Pump2, a CR10X
		awaitStatus(station, "Watchdog Errors", "Lithium Battery");
		host.await(() -> "3.25 V".equals(valueOf(status(station), "Lithium Battery")));
		assertEquals("4", valueOf(status(station), "Watchdog Errors"));
		assertEquals("CR10X", valueOf(status(station), "Model"));
	}

	@Test public void aReadOnlyLogOnOpensTheStationWithoutAClockCheck() {
		logOn("carol", "viewer3");
		// recreate rebuilds the list as a configuration change would, and the tap must still work
		// on the new instance.
		list = listController.recreate().get();	// the phone turned
		tap(0);
		ConnectedActivity station = (ConnectedActivity) host.next(list);	// at once: no question, no wait
		// The wait dialog is never made, because no clock check runs for this log-on.
		assertNull(list.waitDialog);
		assertFalse(station.canConnect);
		host.await(() -> station.statusFragment != null && station.statusFragment.getView() != null);
		// The status fragment's view is a single TextView showing the read-only text in place of
		// the status tables.
		assertEquals(station.getString(R.string.read_only), ((TextView) station.statusFragment.getView()).getText().toString());
	}
}
