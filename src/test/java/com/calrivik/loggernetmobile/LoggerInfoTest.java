/*
 * Drives LoggerInfoActivity through Robolectric against the server that AppTestSupport runs.
 * Before each test, the code logs on to the station list, taps the first row's overview icon and
 * builds the info screen from the intent that tap starts. Tests then press Collect now or Stop.
 * Because the poll finishes on another thread, they wait on the activity's collecting flag, the
 * station's communication history and the texts on screen. ManualPollService's static interface is
 * checked to be null once a collection ends.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/** A station's statistics and history, opened from its row's icon, and "Collect now" with its stop. */
@RunWith(RobolectricTestRunner.class)
public class LoggerInfoTest {
	/**
	 * Server and helper state, created fresh in open() and stopped in close(), so no test sees
	 * another's server.
	 */
	AppTestSupport host;
	/**
	 * Kept so a test can recreate the activity as a configuration change would; info must be read
	 * again from it afterwards.
	 */
	ActivityController<LoggerInfoActivity> controller;
	LoggerInfoActivity info;

	/**
	 * Order matters: the list must be logged on before its adapter has a row to click, and the
	 * info intent is the one that click started.
	 */
	@Before public void open() throws Exception {
		host = new AppTestSupport();
		LoggerListActivity list = host.loggedOnList();
		ListView rows = (ListView) list.findViewById(R.id.list);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.iv_logger_overview).performClick();
		// setup() runs create, start and resume, so the statistics view can be filled once loading
		// ends.
		controller = Robolectric.buildActivity(LoggerInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		info = controller.get();
		// The stand-in's first "_std" record (off line, normal, never collected) and "_hist" record.
		host.await(() -> info.stat_view != null && texts().contains("Normal"));
	}

	@After public void close() { host.stop(); }

	/**
	 * Reads every string the window shows, so statistics are checked by text rather than by each
	 * view's id.
	 */
	List<String> texts() { return AppTestSupport.texts(info.getWindow().getDecorView()); }

	/**
	 * Reads the graph's private historical_points list by reflection; this breaks if the field is
	 * renamed or stops being a List.
	 */
	int graphPoints() throws Exception {
		Field f = VisualStatusGraph.class.getDeclaredField("historical_points");
		f.setAccessible(true);
		return ((List<?>) f.get(info.stat_view)).size();
	}

	@Test public void collectNowUpdatesStatisticsAndHistory() throws Exception {
		assertEquals("Weather1", info.getActionBar().getTitle());
		assertTrue(texts().contains("Off Line"));
		assertEquals(1, graphPoints());
		// A snapshot of all shown text, so a later wait can tell the screen has redrawn and not
		// only that the poll ended.
		String before = texts().toString();

		info.findViewById(R.id.btn_collect_now).performClick();
		// The stop button shows as soon as the click starts a collection, before any result
		// arrives.
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_stop_collection).getVisibility());
		// Two history records means the poll added one to the single record the screen opened
		// with.
		host.await(() -> !info.collecting && info.station.commHistory.size() == 2);
		host.await(() -> !texts().toString().equals(before));

		// Weather1's areas hold 52 values in all; the statistics now tell of the poll.
		assertTrue(texts().toString(), texts().contains("Collected 52 out of 52 values"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_collect_now).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btn_stop_collection).getVisibility());
		// After a successful poll, the attempt time and the collection time are the same string,
		// and that string is on screen.
		assertEquals(info.station.getLastDataCollection(), info.station.getLastCollectionAttempt());
		assertTrue(texts().contains(info.station.getLastDataCollection()));
		assertEquals(1, info.station.commHistory.get(1).attempts);
		// The graph holds each history record once.
		assertEquals(2, graphPoints());
		assertNull(ManualPollService.manualPollInterface);
	}

	@Test public void collectNowFromAnUnreachableStationCountsAFailedAttempt() {
		// Locks the server's network object before marking the station unreachable, since the
		// server's own threads read it.
		synchronized (host.server.net) { host.server.net.station("Weather1").unreachable = true; }
		info.findViewById(R.id.btn_collect_now).performClick();
		host.await(() -> !info.collecting && info.station.commHistory.size() == 2);
		// The attempt time is set even though nothing is collected, while the data collection time
		// stays empty.
		host.await(() -> !info.station.getLastCollectionAttempt().isEmpty());

		assertEquals(1, info.station.commHistory.get(1).attempts);
		assertEquals(1, info.station.commHistory.get(1).failures);
		assertEquals("", info.station.getLastDataCollection());
		assertTrue(texts().contains("Collected 0 out of 0 values"));
	}

	@Test public void stopEndsTheCollection() {
		info.findViewById(R.id.btn_collect_now).performClick();
		// Runs the pending service start so the poll service is running before Stop is pressed;
		// the second run handles the stop.
		host.runServices();
		info.findViewById(R.id.btn_stop_collection).performClick();
		host.runServices();

		assertFalse(host.services.containsKey(ManualPollService.class.getName()));
		assertFalse(info.collecting);
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_collect_now).getVisibility());
		assertNull(ManualPollService.manualPollInterface);
	}

	@Test public void aCollectionGoesOnReportingAfterTheScreenIsRecreated() {
		info.findViewById(R.id.btn_collect_now).performClick();
		// recreate() destroys and rebuilds the activity; the new instance must take up the
		// collection that is still running.
		info = controller.recreate().get();
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_stop_collection).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.pb_collect_now).getVisibility());

		host.await(() -> !info.collecting);
		assertTrue(texts().contains("Collected 52 out of 52 values"));
		assertEquals(View.GONE, info.findViewById(R.id.btn_stop_collection).getVisibility());
	}
}
