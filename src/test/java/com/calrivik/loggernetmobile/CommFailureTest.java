/*
 * Marks Pump2 unreachable in the server's network, opens the logged-on station list and taps
 * Pump2, then waits until the comm_failure dialog fragment appears. The tests then press Show logs
 * and check the server's messages as listed. They also check for a toast when the server is
 * stopped before the request, and that shown messages stay after the list activity is recreated.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A station whose clock check fails: the failure dialog, and the server's messages on "Show logs". */
@RunWith(RobolectricTestRunner.class)
public class CommFailureTest {
	AppTestSupport host;
	/**
	 * Kept so that the list can be recreated; dialog and shown are looked up again afterwards.
	 */
	ActivityController<LoggerListActivity> listController;
	CommFailureDialog dialog;
	Dialog shown;

	/** Opens Pump2, which the stand-in cannot reach, from the station list, up to the failure dialog. */
	@Before public void openUnreachable() throws Exception {
		host = new AppTestSupport();
		synchronized (host.server.net) { host.server.net.station("Pump2").unreachable = true; }
		// As AppTestSupport.loggedOnList, keeping the controller to recreate the list.
		host.savedLogOn(AppTestSupport.USER, AppTestSupport.PASSWORD);
		listController = Robolectric.buildActivity(LoggerListActivity.class, new Intent(host.app, LoggerListActivity.class)).setup();
		LoggerListActivity list = listController.get();
		host.await(() -> AppTestSupport.listed(list));
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("prevent_sleep", false).commit();
		// Finds Pump2's place in the list; the loop has no bound, so Pump2 must be listed.
		int pump2 = 0;
		while (!list.stationList.get(pump2).getStationName().equals("Pump2")) pump2++;
		((ListView) list.findViewById(R.id.list)).performItemClick(null, pump2, pump2);
		// The condition assigns dialog, so it holds the fragment once the wait ends.
		host.await(() -> (dialog = (CommFailureDialog) list.getFragmentManager().findFragmentByTag("comm_failure")) != null);
		shown = dialog.getDialog();
	}

	@After public void stop() { host.stop(); }

	List<String> texts() { return AppTestSupport.texts(shown.getWindow().getDecorView()); }

	@Test public void showLogsListsTheStationsMessages() {
		assertTrue(texts().toString(), texts().contains("Clock check failed: failure_comms"));
		shown.findViewById(R.id.btn_show_logs).performClick();
		// The messages come in later, so the test waits for them before reading the texts.
		host.await(() -> !dialog.LogMessages.isEmpty());

		// The server logged the failed check as a fault.
		List<String> after = texts();
		// In the texts, the fault's message sits two places after the failure line, and the text
		// just before it starts with Failure:.
		assertEquals(after.toString(), "no answer from the logger", after.get(after.indexOf("Clock check failed: failure_comms") + 2));
		assertTrue(after.get(after.indexOf("no answer from the logger") - 1).startsWith("Failure: "));
		assertEquals(View.GONE, shown.findViewById(R.id.btn_show_logs).getVisibility());
	}

	@Test public void failedMessageRequestIsTold() {
		// With the server gone the request fails: the button is still hidden, a toast tells of the
		// failure, and no message is kept.
		host.server.stop();
		shown.findViewById(R.id.btn_show_logs).performClick();
		host.await(() -> shown.findViewById(R.id.btn_show_logs).getVisibility() == View.GONE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.app.getString(R.string.comm_msg_failed)));
		assertTrue(dialog.LogMessages.isEmpty());
	}

	@Test public void shownLogsStayWhenTheListIsRecreated() {
		shown.findViewById(R.id.btn_show_logs).performClick();
		host.await(() -> !dialog.LogMessages.isEmpty());
		List<String> before = texts();

		// recreate builds a new list activity; the dialog is found again by its tag and must show
		// the same texts.
		LoggerListActivity list = listController.recreate().get();
		host.await(() -> list.getFragmentManager().findFragmentByTag("comm_failure") != null);
		dialog = (CommFailureDialog) list.getFragmentManager().findFragmentByTag("comm_failure");
		shown = dialog.getDialog();
		assertEquals(before, texts());
	}
}
