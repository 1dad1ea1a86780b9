/*
 * Tests the Historic tab: its graph and its table of records, the setup screens that choose what
 * the graph shows, and setups saved while the tab's first data request is still starting.
 * StationTabs opens a ConnectedActivity on a given tab and owns the host whose await polls for
 * results. The setup screens are built by hand from the intents the tab started, and their results
 * are fed back with receiveResult. setupSavedOnceLogged steps the main looper one task at a time
 * until the fragment logs a given step, so the save lands at that exact moment.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calrivik.coratools.graph.CsiGraphPoint;
import com.calrivik.coratools.graph.CsiGraphSeries;
import com.calrivik.coratools.graph.CsiGraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoricTabTest {
	/**
	 * Built anew in setUp; its host is stopped in tearDown.
	 */
	StationTabs tabs;

	@Before public void setUp() throws Exception { tabs = new StationTabs(); }
	@After public void tearDown() { tabs.host.stop(); }

	@Test public void graphsTheRecordsOrShowsThemAsATable() {
		// What an earlier setup left: the Hourly table, AirTemp and Count over three hours.
		HistoricSetup setup = new HistoricSetup(HistoricSetup.getInstance());
		setup.currTable = "Hourly";
		setup.seriesMap.clear();
		setup.addNewSeries("Weather1", "Hourly", "AirTemp", (byte) 9, -1);
		setup.addNewSeries("Weather1", "Hourly", "Count", (byte) 6, -1);
		setup.dataRange = 3;
		setup.dataRangeUnits = HistoricSetup.TimeUnit.Hours;
		setup.saveSetup(tabs.host.app, "Weather1");
		tabs.host.app.getSharedPreferences("options_Weather1", 0).edit().putString("table", "Hourly").commit();

		ConnectedActivity a = tabs.open("Weather1", 44, ConnectedActivity.HISTORIC_TAB);
		HistoricFragment f = a.historicFragment;
		CsiGraphView graph = (CsiGraphView) f.rootView.findViewById(R.id.graph_view);
		// Waits for two traces, the first with all three hourly points.
		tabs.host.await(() -> graph.traces.size() == 2 && graph.traces.get(0).data.size() == 3);
		assertEquals("[12.5, 13.25, 11.75]", ys(graph.traces.get(0)));
		assertEquals("[7.0, 9.0, 12.0]", ys(graph.traces.get(1)));
		assertEquals(View.VISIBLE, graph.getVisibility());

		// The TABLE item swaps the graph for a grid.
		f.onOptionsItemSelected(new RoboMenuItem(f.TABLE));
		CsiGridView grid = grid(f);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, graph.getVisibility());
		// The grid reads its records from the fragment itself.
		assertSame(f, grid.getRecordCollection());
		assertEquals(3, f.getRowCount());
		assertEquals("[TIME, AirTemp, Count]", f.getFieldNames().toString());
		assertEquals("[2026-12-17 10:00:00, 12.5000000, 7.0000000]", f.get_record(0).toString());
		// Index 3 is past the three rows, so no record comes back.
		assertNull(f.get_record(3));

		// The saved records, as the system writes them out and reads them back, keep their types.
		Bundle saved = new Bundle();
		f.onSaveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Reading with BundleRecord's class loader lets the Parcelable be rebuilt; "r0" holds the
		// first saved record.
		BundleRecord restored = parcel.readBundle(BundleRecord.class.getClassLoader()).getParcelable("r0");
		parcel.recycle();
		// Type 9 is the one AirTemp's series was added with.
		assertEquals(9, restored.fields.get(0).get_data_type());
		assertEquals(12.5, restored.fields.get(0).to_number().doubleValue(), 0);
		assertEquals("Count", restored.fields.get(1).get_name());
	}

	@Test public void setupScreensChangeWhatTheGraphShows() {
		ConnectedActivity a = tabs.open("Weather1", 44, ConnectedActivity.HISTORIC_TAB);
		HistoricFragment f = a.historicFragment;
		// With no series kept, the tab opens its setup at once.
		Intent setupIntent = startedFor(a, HistoricSetupActivity.class);
		HistoricSetupActivity setup = Robolectric.buildActivity(HistoricSetupActivity.class, setupIntent).setup().get();
		// The setup screen lists the station's tables in the background; the wait ends when all
		// four are there.
		tabs.host.await(() -> setup.tableList.size() == 4);

		setup.findViewById(R.id.ButtonSeriesData).performClick();
		Intent dataIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertEquals(HistoricSetupActivity.HISTORIC_SERIES, dataIntent.getIntExtra("Display_Type", -1));
		HistoricDataActivity data = Robolectric.buildActivity(HistoricDataActivity.class, dataIntent).setup().get();
		tabs.host.await(() -> data.tableList.size() == 4);
		data.spinnerTables.setSelection(data.tableList.indexOf("Hourly"));
		tabs.host.await(() -> data.fieldListNames.contains("AirTemp"));
		// Ticks AirTemp among Hourly's fields.
		data.columnAdapter.setChecked(data.fieldListNames.indexOf("AirTemp"), true);
		data.onOptionsItemSelected(new RoboMenuItem(1));	// Save
		shadowOf(setup).receiveResult(dataIntent, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
		// The data button now shows the chosen table.
		assertEquals("Hourly", ((Button) setup.findViewById(R.id.ButtonSeriesData)).getText().toString());

		ViewGroup seriesList = (ViewGroup) setup.findViewById(R.id.TableLayoutSeries);
		assertEquals("[AirTemp]", AppTestSupport.texts(seriesList).toString());
		// Tapping the series row opens that series' own screen.
		seriesList.getChildAt(0).performClick();
		Intent seriesIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
		HistoricSeriesActivity series = Robolectric.buildActivity(HistoricSeriesActivity.class, seriesIntent).setup().get();
		((EditText) series.findViewById(R.id.EditTextSeriesTitle)).setText("Air");
		((RadioButton) series.findViewById(R.id.radio_button_right)).setChecked(true);
		((Spinner) series.findViewById(R.id.spinnerLineColor)).setSelection(2);
		((Spinner) series.findViewById(R.id.spinnerLineStyle)).setSelection(CsiGraphSeries.line_dash);
		((Spinner) series.findViewById(R.id.spinnerSymbolStyle)).setSelection(HistoricSetup.Series.POINT_STYLE_STAR);
		series.onOptionsItemSelected(new RoboMenuItem(1));	// Save
		shadowOf(setup).receiveResult(seriesIntent, shadowOf(series).getResultCode(), shadowOf(series).getResultIntent());

		((EditText) setup.findViewById(R.id.editTextDataRange)).setText("3");
		setup.onOptionsItemSelected(new RoboMenuItem(1));	// Save
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		// The setup's result is passed to the station screen, which redraws the graph from it.
		shadowOf(a).receiveResult(setupIntent, Activity.RESULT_OK, shadowOf(setup).getResultIntent());

		CsiGraphView graph = (CsiGraphView) f.rootView.findViewById(R.id.graph_view);
		tabs.host.await(() -> graph.traces.size() == 1 && graph.traces.get(0).data.size() == 3);
		CsiGraphSeries air = graph.traces.get(0);
		assertEquals("Air", air.label);
		assertEquals(CsiGraphSeries.axis_right, air.axis);
		// Colour index 2 matches the colour spinner's selection above.
		assertEquals(HistoricSetup.graphColors[2], air.line_colour);
		assertEquals(CsiGraphSeries.line_dash, air.line_type);
		assertEquals(CsiGraphSeries.point_code_to_style(HistoricSetup.Series.POINT_STYLE_STAR), air.point_str);
		assertEquals("Weather1.Hourly", a.getActionBar().getTitle());
		assertEquals(1000L, HistoricSetup.getInstance().getPollIntervalMs());	// the default: once a second
	}

	/** A setup saved while the tab's first advise (for Public, where no series was kept) is starting. */
	@Test public void aSetupSavedWhileTheFirstAdviseStartsLeavesNothingOfIt() throws InterruptedException {
		setupSavedOnceLogged("start_data_advise()");
	}

	/** The same while the first collect area's settings are being set: they start no advise of Public. */
	@Test public void aSetupSavedWhileTheFirstSettingsAreSetLeavesNothingOfThem() throws InterruptedException {
		setupSavedOnceLogged("on_started (SymbolAreaCloner)");
	}

	/**
	 * Opens the Historic tab with no series kept, runs it one task at a time until it logs the step
	 * (so that the server's answers to that step wait), then saves a setup of Hourly's AirTemp over
	 * three hours, as the setup screen leaves it: the graph and the table show Hourly alone.
	 */
	private void setupSavedOnceLogged(String step) throws InterruptedException {
		ConnectedActivity a = tabs.open("Weather1", 44, ConnectedActivity.HISTORIC_TAB);
		HistoricFragment f = a.historicFragment;
		Intent setupIntent = startedFor(a, HistoricSetupActivity.class);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Ten seconds of real time bound the stepping loop.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowLog.getLogsForTag("HISTORIC FRAGMENT").stream().noneMatch(l -> l.msg.equals(step))) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else {
				// When no task is due, the clock moves on 1 ms so delayed tasks come due, and a
				// real 1 ms sleep gives background threads time to answer.
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
				Thread.sleep(1);
			}
		}
		// The setup is changed in place on the shared instance, as the setup screen leaves it, and
		// its result carries an empty intent.
		HistoricSetup setup = HistoricSetup.getInstance();
		setup.currTable = "Hourly";
		setup.addNewSeries("Weather1", "Hourly", "AirTemp", (byte) 9, -1);
		setup.dataRange = 3;
		shadowOf(a).receiveResult(setupIntent, Activity.RESULT_OK, new Intent());

		CsiGraphView graph = (CsiGraphView) f.rootView.findViewById(R.id.graph_view);
		tabs.host.await(() -> graph.traces.size() == 1 && graph.traces.get(0).data.size() == 3);
		assertEquals("[12.5, 13.25, 11.75]", ys(graph.traces.get(0)));
		assertEquals(3, f.getRowCount());
		// The record holds only TIME and AirTemp.
		assertEquals("[2026-12-17 10:00:00, 12.5000000]", f.get_record(0).toString());
	}

	/** The intent an activity (or one of its fragments) started for a result to the given class. */
	private static Intent startedFor(Activity a, Class<?> cls) {
		ShadowActivity.IntentForResult started;
		// Each call takes one intent off the queue, so intents for other classes are dropped on
		// the way.
		while ((started = shadowOf(a).getNextStartedActivityForResult()) != null)
			if (started.intent.getComponent().getClassName().equals(cls.getName())) return started.intent;
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	private static CsiGridView grid(HistoricFragment f) {
		// The grid has no id here, so it is found by scanning the layout's children.
		ViewGroup layout = (ViewGroup) f.rootView.findViewById(R.id.historicalLayout);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof CsiGridView) return (CsiGridView) layout.getChildAt(i);
		return null;
	}

	private static String ys(CsiGraphSeries s) {
		List<Double> ys = new ArrayList<Double>();
		// Collects each point's y value in order.
		for (CsiGraphPoint p : s.data) ys.add(p.y.doubleValue());
		return ys.toString();
	}
}
