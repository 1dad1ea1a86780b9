package com.calrivik.loggernetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The Collect tab: the station's tables collected by DataCollectService into TOA5 data files,
 * checked line for line against the stand-in's records.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
	static final String HEADER = "\"TOA5\",\"Weather1\",\"CR1000\",\"1234\",\"CR1000.Std.32\",\"CPU:weather.cr1\",\"1234\",\"Hourly\"\r\n"
			+ "\"TIMESTAMP\",\"RECORD\",\"AirTemp\",\"Count\",\"Site\",\"Alarm\",\"LastTip\"\r\n"
			+ "\"TS\",\"RN\",\"degC\",\"counts\",\"\",\"\",\"\"\r\n"
			+ "\"\",\"\",\"Avg\",\"Smp\",\"Smp\",\"Smp\",\"Smp\"\r\n";
	// The stand-in's Hourly records (stubs/network.txt) as a data file holds them.
	static final String REC1 = "\"2026-12-17 10:00:00\",1,12.5,7,\"north\",0,\"2026-12-17 09:41:10\"\r\n";
	static final String REC2 = "\"2026-12-17 11:00:00\",2,13.25,9,\"north\",-1,\"2026-12-17 10:55:00\"\r\n";
	static final String REC3 = "\"2026-12-17 12:00:00\",3,11.75,12,\"north ridge\",0,\"2026-12-17 11:02:30\"\r\n";

	AppTestSupport host;
	ActivityController<ConnectedActivity> controller;
	ConnectedActivity station;
	CollectFragment collect;

	/** The station screen of Weather1 as the station list opens it, on its Collect tab with its tables listed. */
	@Before public void setUp() throws Exception {
		host = new AppTestSupport();
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.loggedOnList();
		Intent intent = new Intent(host.app, ConnectedActivity.class)
				.putExtra("stnName", "Weather1").putExtra("stnType", 44).putExtra("canConnect", true);
		controller = Robolectric.buildActivity(ConnectedActivity.class, intent).setup();
		station = controller.get();
		station.viewPager.setCurrentItem(3);
		host.await(() -> station.collectFragment != null && station.collectFragment.symbolsBrowser != null);
		collect = station.collectFragment;
		// The tab lists its tables anew each time one of its two browsers (the shared one and its own,
		// once started) expands the station. An expansion asked for behind each of the tab's ends after it.
		host.await(() -> collect.symbolsBrowser.symbols.stream().anyMatch(s -> s.get_name().equals("Weather1")));
		boolean[] expanded = new boolean[2];
		ServerConnection.getInstance().getSymbolsBrowser().expand_symbol("Weather1", (b, name, s) -> expanded[0] = true);
		collect.symbolsBrowser.expand_symbol("Weather1", (b, name, s) -> expanded[1] = true);
		host.await(() -> expanded[0] && expanded[1]);
		assertTrue(collect.collectSettings.tables.containsKey("Public"));
		check("Hourly");
	}

	@After public void tearDown() { host.stop(); }

	@Test public void collectAllThenNewAppendsOnlyTheNewRecords() throws Exception {
		assertTrue(collectNow(R.id.collectAllRadioButton).contains("3 records collected"));
		assertEquals(HEADER + REC1 + REC2 + REC3, read("Hourly.dat"));

		host.server.net.add_record("Weather1", "Hourly", "2026-12-17 13:00:00;10;15;south;true;2026-12-17 12:40:00");
		collectNow(R.id.collectNewRadioButton);
		assertEquals(HEADER + REC1 + REC2 + REC3
				+ "\"2026-12-17 13:00:00\",4,10,15,\"south\",-1,\"2026-12-17 12:40:00\"\r\n", read("Hourly.dat"));
	}

	@Test public void mostRecentRecordsOverwrites() throws Exception {
		collectNow(R.id.collectAllRadioButton);
		click(R.id.overwriteFileRadioButton);
		click(R.id.mostRecentModeRecords);
		((EditText) collect.rootView.findViewById(R.id.recordsCountEdit)).setText("2");
		collectNow(R.id.collectMostRecentRadioButton);
		assertEquals(HEADER + REC2 + REC3, read("Hourly.dat"));
	}

	/** The span is counted back from the station's clock: one minute takes a record of half a minute ago only. */
	@Test public void mostRecentTimeSpan() throws Exception {
		LoggerDate recent = LoggerDate.system();
		recent.add_nsec(-60 * LoggerDate.nsec_per_sec);	// the station's clock is 30 s behind
		String stamp = recent.format("%Y-%m-%d %H:%M:%S");
		host.server.net.add_record("Weather1", "Hourly", stamp + ";9.5;1;east;false;" + stamp);
		click(R.id.mostRecentModeTime);
		((EditText) collect.rootView.findViewById(R.id.editTimeBackfill)).setText("1");
		((Spinner) collect.rootView.findViewById(R.id.spinnerTimeBackfillUnits)).setSelection(1);	// minutes
		collectNow(R.id.collectMostRecentRadioButton);
		assertEquals(HEADER + "\"" + stamp + "\",4,9.5,1,\"east\",0,\"" + stamp + "\"\r\n", read("Hourly.dat"));
	}

	/** A file whose header is not the table's is kept as Hourly_1.dat, and a new file is begun. */
	@Test public void appendArchivesAFileOfAnotherHeader() throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName("Weather1"));
		String old = HEADER.replace("\"AirTemp\"", "\"PanelTemp\"") + REC1;
		dir.mkdirs();
		Files.write(new File(dir, "Hourly.dat").toPath(), old.getBytes(StandardCharsets.UTF_8));
		collectNow(R.id.collectNewRadioButton);
		assertEquals(old, read("Hourly_1.dat"));
		assertEquals(HEADER + REC1 + REC2 + REC3, read("Hourly.dat"));
	}

	/** The tab's own browser ends with its view, as when the pager leaves the tab, and a new view starts another. */
	@Test public void theTabsBrowserEndsWithItsView() {
		SymbolsBrowser browser = collect.symbolsBrowser;
		station.viewPager.setCurrentItem(ConnectedActivity.STATUS_TAB);
		host.await(() -> browser.symbols.isEmpty());
		station.viewPager.setCurrentItem(ConnectedActivity.COLLECT_TAB);
		host.await(() -> collect.symbolsBrowser != browser && !collect.symbolsBrowser.symbols.isEmpty());
	}

	/** Collect asks for a table, and in most recent mode for at least one record, before it starts. */
	@Test public void collectRefusesWithoutATableOrARecordCount() {
		check("Hourly");	// unticked again
		shadowOf(station).clickMenuItem(Menu.FIRST);
		assertEquals(station.getString(R.string.select_table_to_collect), ShadowToast.getTextOfLatestToast());
		check("Hourly");
		click(R.id.collectMostRecentRadioButton);
		click(R.id.mostRecentModeRecords);
		((EditText) collect.rootView.findViewById(R.id.recordsCountEdit)).setText("0");
		shadowOf(station).clickMenuItem(Menu.FIRST);
		assertEquals(station.getString(R.string.invalid_num_records), ShadowToast.getTextOfLatestToast());
		// Nothing is collected (the Historic page beside this one may have asked for its setup).
		for (Intent next; (next = shadowOf(station).getNextStartedActivity()) != null; )
			assertNotEquals(CollectingActivity.class.getName(), next.getComponent().getClassName());
	}

	void click(int id) { collect.rootView.findViewById(id).performClick(); }

	/** Ticks a table's box in the Collect tab's list. */
	void check(String table) {
		ViewGroup tables = collect.rootView.findViewById(R.id.tablesTableLayout);
		for (int i = 0; i < tables.getChildCount(); i++)
			for (View v : tables.getChildAt(i).getTouchables())
				if (v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(table)) v.performClick();
	}

	/**
	 * Chooses the collect mode, taps Collect and lets CollectingActivity and DataCollectService run to
	 * the end; then goes back to the station screen, as the user does. Returns what CollectingActivity showed.
	 */
	List<String> collectNow(int mode) {
		click(mode);
		shadowOf(station).clickMenuItem(Menu.FIRST);
		controller.pause().stop();
		// The system hands the activity a copy of the settings, as it parcels the intent.
		ActivityController<CollectingActivity> collecting = Robolectric.buildActivity(CollectingActivity.class,
				AppTestSupport.delivered(shadowOf(station).getNextStartedActivity())).setup();
		host.await(() -> host.services.containsKey(DataCollectService.class.getName())
				&& shadowOf(host.services.get(DataCollectService.class.getName())).isStoppedBySelf());
		host.services.remove(DataCollectService.class.getName()).onDestroy();
		List<String> shown = AppTestSupport.texts(collecting.get().getWindow().getDecorView());
		collecting.get().onBackPressed();
		collecting.pause().stop().destroy();
		controller.restart().resume();
		return shown;
	}

	String read(String name) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName("Weather1"));
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}
}
