/*
 * Logs on through the server dialog and checks the station list it fills, the log-on values kept
 * in shared preferences, search filtering and the info icon's intent. Failure cases check the
 * toast that each kind of failed log-on shows. The dialog is found by its fragment tag, filled
 * field by field and confirmed with OK. The helpers therefore rely on that tag, the dialog's field
 * names and its positive button.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calrivik.coratools.cora.lgrnet.ViewsListerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job: log on to a server from the server dialog and list its stations, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoggerListTest {
	/**
	 * Server and helpers, made fresh for each test and stopped after it.
	 */
	AppTestSupport host;

	@Before public void setUp() throws Exception { host = new AppTestSupport(); }
	@After public void tearDown() { host.stop(); }

	/** The dialog the list opens, once it is shown; its fields filled as a user would, then OK. */
	SelectServerDialog enterServer(LoggerListActivity list, int port, String user, String password) {
		// The fragment is added before its AlertDialog exists, so both must be present before any
		// field is touched.
		host.await(() -> list.getSupportFragmentManager().findFragmentByTag("loginValues") != null
				&& ((SelectServerDialog) list.getSupportFragmentManager().findFragmentByTag("loginValues")).dialog != null);
		SelectServerDialog d = (SelectServerDialog) list.getSupportFragmentManager().findFragmentByTag("loginValues");
		d.etServer.setText("127.0.0.1");
		d.etPort.setText(Integer.toString(port));
		d.etUserName.setText(user);
		d.etPassword.setText(password);
		d.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return d;
	}

	/**
	 * Station names in adapter order; after a search, these are only the matching rows.
	 */
	static List<String> shown(LoggerListActivity list) {
		ListView lv = list.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((LoggerStatistics) lv.getAdapter().getItem(i)).getStationName());
		return names;
	}

	@Test public void logOnListStationsAndSearch() {
		// Starts from the launcher entry; the splash screen moves on to the station list by
		// itself, so the test waits for the activity it starts next.
		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Activity[] next = { null };
		// The one-element array lets the lambda store the activity it found for use after the
		// wait.
		host.await(() -> (next[0] = host.next(splash)) != null);
		LoggerListActivity list = (LoggerListActivity) next[0];

		enterServer(list, host.server.port(), "alice", "secret7");
		// Waits until both stations are listed and none still shows Updating, so later checks see
		// final rows.
		host.await(() -> list.stationList.size() == 2 && list.stationList.stream().noneMatch(s -> s.getLastDataCollection().equals("Updating")));
		assertEquals("[Weather1, Pump2]", shown(list).toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.tl_subnets).getVisibility()); // the server's views
		assertTrue(AppTestSupport.texts(list.findViewById(R.id.list)).contains(list.getString(R.string.never_collected)));
		// The dialog's values are kept for this server, and it is the one the next start goes to.
		assertEquals(host.server.port(), list.getSharedPreferences("127.0.0.1", 0).getInt("portNumber", 0));
		assertEquals("secret7", list.getSharedPreferences("127.0.0.1", 0).getString("password", ""));
		assertEquals("127.0.0.1", list.getSharedPreferences("lastServer", 0).getString("lastServerName", ""));

		// The query is upper case while the station is Pump2, so the filter matches regardless of
		// case.
		list.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "PUMP"));
		assertEquals("[Pump2]", shown(list).toString());
		// The info icon of the first row shown opens that station's info, not the full list's first.
		ListView lv = list.findViewById(R.id.list);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_logger_overview).performClick();
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals("Pump2", ((LoggerStatistics) info.getParcelableExtra("station")).getStationName());
	}

	@Test public void refusedLogOnAndSilentServerTellTheUser() throws Exception {
		// Saves a wrong password before the list starts, so its start-up log-on uses it without
		// the dialog.
		host.savedLogOn("alice", "wrong");
		LoggerListActivity list = Robolectric.buildActivity(LoggerListActivity.class,
				new Intent(host.app, LoggerListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
		// Expected toast text: the log-on failure message, the server address with a colon, then
		// the failure type.
		String failed = list.getString(R.string.logon_failed) + " 127.0.0.1:";
		String refused = failed + ViewsListerClient.FailureType.failure_logon;
		host.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(list.stationList.isEmpty());

		// The server dialog is open again; a port where no server answers.
		int port = host.server.port();
		// Stopping the server leaves its port with nothing answering, which is reported as a
		// session failure rather than a refused log-on.
		host.server.stop();
		enterServer(list, port, "alice", "secret7");
		String silent = failed + ViewsListerClient.FailureType.failure_session;
		host.await(() -> silent.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(list.stationList.isEmpty());
	}
}
