/*
 * Drives ConnectedActivity's Numeric tab against the server through StationTabs, which opens a
 * station at a chosen tab, reads shown rows by field name and works the value dialogs. Tests check
 * that the table follows changes made on the station only while the tab is shown. They check that
 * pages built beside the current tab wait until shown before setting a title or opening a screen.
 * Chosen fields, polling interval and decimals must be kept per server and station. Values the
 * station cannot take must be refused with a toast while the station keeps its values.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.calrivik.coratools.cora.device.ValueSetter;
import com.calrivik.coratools.cora.device.ValueSetterClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NumericTabTest {
	/**
	 * Holds the host and the screen helpers; its host is stopped after each test.
	 */
	StationTabs tabs;

	@Before public void setUp() throws Exception { tabs = new StationTabs(); }
	@After public void tearDown() { tabs.host.stop(); }

	@Test public void showsTheTableAndFollowsTheStation() {
		ConnectedActivity a = tabs.open("Weather1", 44, ConnectedActivity.NUMERIC_TAB);
		NumericFragment f = a.numericFragment;
		// Waits for the first poll; the battery value is shown with its units.
		tabs.host.await(() -> "12.8 V".equals(StationTabs.row(f, "BattV")));
		assertEquals("40", StationTabs.row(f, "SetPoint"));
		assertEquals("auto", StationTabs.row(f, "Mode"));

		// Another client sets the value on the station; the tab follows.
		setElsewhere(41);
		tabs.host.await(() -> "41".equals(StationTabs.row(f, "SetPoint")));

		// Only while the tab shows (ConnectedActivity.onTabShown).
		a.viewPager.setCurrentItem(ConnectedActivity.STATUS_TAB);
		// While the Status tab shows, time passes and the value stays 41, so the hidden tab does
		// not poll.
		setElsewhere(42);
		tabs.pump(1500);
		assertEquals("41", StationTabs.row(f, "SetPoint"));
		a.viewPager.setCurrentItem(ConnectedActivity.NUMERIC_TAB);
		tabs.host.await(() -> "42".equals(StationTabs.row(f, "SetPoint")));
	}

	/** Pages that the pager makes beside the tab shown set no title and open no screen until shown. */
	@Test public void pagesMadeBesideTheTabShownWaitUntilShown() {
		ConnectedActivity a = tabs.open("Weather1", 44, ConnectedActivity.STATUS_TAB);
		// Four tables load while the Numeric page is hidden, yet the title stays the station name.
		tabs.host.await(() -> a.numericFragment.tableList.size() == 4);
		assertEquals("Weather1", a.getActionBar().getTitle());
		a.viewPager.setCurrentItem(ConnectedActivity.NUMERIC_TAB);
		// Showing the Numeric tab has the pager build the Historic page beside it, which must not
		// start its set-up screen yet.
		tabs.host.await(() -> StationTabs.row(a.numericFragment, "BattV") != null && a.historicFragment.isAdded());
		assertEquals("Weather1.Public", a.getActionBar().getTitle());
		assertNull(shadowOf(a).getNextStartedActivityForResult());	// no historic set-up yet
		a.viewPager.setCurrentItem(ConnectedActivity.HISTORIC_TAB);
		// Showing the Historic tab, with nothing set up, starts the historic set-up screen.
		assertEquals(HistoricSetupActivity.class.getName(), started(a));

		// A classic station without an Inlocs table: its table is picked once the Numeric tab shows.
		ConnectedActivity pump = tabs.open("Pump2", 4, ConnectedActivity.STATUS_TAB);
		tabs.host.await(() -> pump.numericFragment.tableList.size() > 0);
		assertNull(shadowOf(pump).getNextStartedActivityForResult());
		pump.viewPager.setCurrentItem(ConnectedActivity.NUMERIC_TAB);
		assertEquals(SelectFieldsActivity.class.getName(), started(pump));
	}

	/**
	 * Waits for, then takes, the next activity started for a result and returns its class name;
	 * the wait only peeks, so the intent is still there to take.
	 */
	private String started(ConnectedActivity a) {
		tabs.host.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	/**
	 * Sets SetPoint in Weather1's Public table through a second ValueSetter on the app's shared
	 * comm link, so the change comes from outside the tab; the setter finishes itself whatever the
	 * outcome.
	 */
	private static void setElsewhere(long value) {
		ValueSetter other = new ValueSetter();
		other.device_name = "Weather1";
		other.table_name = "Public";
		other.value_name = "SetPoint";
		other.set_value_number(Long.valueOf(value));
		other.start(new ValueSetterClient() {
			public void on_complete(ValueSetter s, ValueSetterClient.OutcomeType o) { s.finish(); }
		}, ServerConnection.getInstance().getCommLink(), false);
	}

	@Test public void selectedFieldsIntervalAndDecimalsAreKept() {
		ConnectedActivity a = tabs.open("Weather1", 44, ConnectedActivity.NUMERIC_TAB);
		NumericFragment f = a.numericFragment;
		tabs.host.await(() -> StationTabs.row(f, "BattV") != null);
		// The chooser's intent is peeked, not taken, so the same intent can be handed back with
		// the chooser's result.
		f.onOptionsItemSelected(new RoboMenuItem(f.SELECT_OPT));
		Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
		SelectFieldsActivity select = Robolectric.buildActivity(SelectFieldsActivity.class, asked).setup().get();
		tabs.host.await(() -> select.tableList.size() == 4 && select.fieldList.size() == 4);

		select.onSetIntervalClick(null);
		IntervalPickerDialog picker = (IntervalPickerDialog) tabs.dialog(select, "Interval_Picker");
		((EditText) picker.getDialog().findViewById(R.id.et_interval)).setText("5");
		((Spinner) picker.getDialog().findViewById(R.id.interval_spinner)).setSelection(1);
		// Unit index 1 is minutes, as the kept pollingInterval of 5 * 60 * 1000 ms shows below.
		StationTabs.ok(picker);

		// The first field row is BattV, which the options dialog renames to Battery.
		select.onFieldSettingClick(select.fieldsAdapter.getView(0, null, null).findViewById(R.id.iv_modify_field));
		FieldOptionsDialog options = (FieldOptionsDialog) tabs.dialog(select, "Field_Options");
		((EditText) options.getDialog().findViewById(R.id.et_field_title)).setText("Battery");
		((EditText) options.getDialog().findViewById(R.id.et_field_units)).setText("volts");
		((Spinner) options.getDialog().findViewById(R.id.precision_spinner)).setSelection(3);	// 2 decimals
		StationTabs.ok(options);
		select.fieldList.get(2).selected = false;	// Mode
		select.onOptionsItemSelected(new RoboMenuItem(1001));	// Save
		assertTrue(select.isFinishing());

		// Hands the chooser's result back to the station screen with the intent that started it.
		shadowOf(a).receiveResult(asked, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// Two decimals and the new units turn 12.8 into 12.80 volts, and Mode, unchecked, is gone.
		tabs.host.await(() -> "12.80 volts".equals(StationTabs.row(f, "Battery")));
		assertNull(StationTabs.row(f, "Mode"));
		// The renamed field is set through its row.
		setText(a, f, "Battery", "13.5");
		tabs.host.await(() -> "13.50 volts".equals(StationTabs.row(f, "Battery")));

		// Kept per server and station: a new station screen shows the same choice.
		SharedPreferences prefs = a.getSharedPreferences("127.0.0.1.Weather1", 0);
		// The preferences file is named by server address and station, so each station keeps its
		// own choice.
		assertEquals(5, prefs.getInt("interval", 0));
		assertEquals(1, prefs.getInt("timeUnitIndex", 0));
		// A new screen reads the kept choice, so the renamed field, the hidden Mode and the
		// interval come back.
		NumericFragment again = tabs.open("Weather1", 44, ConnectedActivity.NUMERIC_TAB).numericFragment;
		tabs.host.await(() -> "13.50 volts".equals(StationTabs.row(again, "Battery")));
		assertNull(StationTabs.row(again, "Mode"));
		// 5 minutes is 5 * 60 * 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, again.pollingInterval);
	}

	@Test public void setsANumberAStringAndABoolean() {
		ConnectedActivity a = tabs.open("Weather1", 44, ConnectedActivity.NUMERIC_TAB);
		NumericFragment f = a.numericFragment;
		tabs.host.await(() -> StationTabs.row(f, "Armed") != null);

		setText(a, f, "SetPoint", "55");
		tabs.host.await(() -> "55".equals(StationTabs.row(f, "SetPoint")));
		setText(a, f, "Mode", "manual");
		tabs.host.await(() -> "manual".equals(StationTabs.row(f, "Mode")));

		SetVariableDialog d = tabs.longPress(a, f, "Armed");
		((Switch) d.getDialog().findViewById(R.id.bool_value)).setChecked(true);
		StationTabs.ok(d);
		tabs.host.await(() -> "true".equals(StationTabs.row(f, "Armed")));
	}

	@Test public void refusesWhatItCannotSet() {
		ConnectedActivity a = tabs.open("Weather1", 44, ConnectedActivity.NUMERIC_TAB);
		NumericFragment f = a.numericFragment;
		tabs.host.await(() -> StationTabs.row(f, "Armed") != null);

		setText(a, f, "SetPoint", "4.5");	// not a whole number
		// Refused before anything is set; the toast quotes the text entered.
		assertEquals("\"4.5\" is not a number.", ShadowToast.getTextOfLatestToast());
		SetVariableDialog d = tabs.longPress(a, f, "Mode");
		((EditText) d.getDialog().findViewById(R.id.editValue)).setText("far too long");	// Mode holds 8 bytes
		StationTabs.ok(d);
		assertEquals("Unable to set the value, the length of the text was too long.", ShadowToast.getTextOfLatestToast());
		tabs.pump(1500);	// a poll or two: the station keeps its values
		// Both refused values left the station at the values the table started with.
		assertEquals("40", StationTabs.row(f, "SetPoint"));
		assertEquals("auto", StationTabs.row(f, "Mode"));
	}

	/**
	 * Long-presses the field's row, types into the dialog's text box and presses OK; only fields
	 * whose dialog has that text box can use it.
	 */
	private void setText(ConnectedActivity a, NumericFragment f, String field, String text) {
		SetVariableDialog d = tabs.longPress(a, f, field);
		((EditText) d.getDialog().findViewById(R.id.editValue)).setText(text);
		StationTabs.ok(d);
	}
}
