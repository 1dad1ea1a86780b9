package com.calrivik.coratools.cora.device;

import static com.calrivik.coratools.StandIn.await;
import static com.calrivik.coratools.StandIn.logon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrivik.coratools.StandIn;
import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.cora.settings.SettingUInt4;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;
import com.calrivik.coratools.cora.symbols.SymbolsBrowserClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Polling, collect area and device settings, the comm link and table definitions. */
@RunWith(RobolectricTestRunner.class)
public class PollTest {
	StandIn standin;
	final List<String> seen = new ArrayList<String>();

	@Before public void setUp() throws Exception { standin = new StandIn(); }
	@After public void tearDown() { standin.stop(); }

	private void poll(String station, String area) {
		seen.clear();
		CollectAreaPoller poller = logon(new CollectAreaPoller());
		poller.device_name = station;
		poller.collect_area_name = area;
		poller.start(new CollectAreaPollerClient() {
			// Records stored against expected, so "15/15" means 15 records expected and 15 stored.
			public void on_progress(CollectAreaPoller p, long expected, long stored) { seen.add(stored + "/" + expected); }
			public void on_complete(CollectAreaPoller p, OutcomeType outcome) { seen.add(outcome.name()); }
		}, standin.router());
		// Progress may come several times before completion, so the wait ends only on an entry
		// that starts with "outcome", which the complete callback adds last.
		await(() -> seen.size() > 0 && seen.get(seen.size() - 1).startsWith("outcome"));
	}

	@Test public void collectAreaPollCollectsWhatIsNew() {
		poll("Weather1", "Hourly");
		assertEquals("[15/15, 15/15, outcome_success]", seen.toString());
		poll("Weather1", "Hourly");
		// The second poll finds nothing new: the first already collected every record.
		assertEquals("[0/0, 0/0, outcome_success]", seen.toString());
		poll("Weather1", "Nothing");
		assertEquals("[outcome_failure_invalid_collect_area_name]", seen.toString());
	}

	@Test public void manualPollThenResetTableDefinitions() {
		ManualPoller poller = logon(new ManualPoller());
		poller.device_name = "Weather1";
		poller.start(new ManualPollerClient() {
			public void on_complete(ManualPoller p, OutcomeType outcome) { seen.add(outcome.name()); }
			public void on_status(ManualPoller p, long expected, long collected) { seen.add(collected + "/" + expected); }
		}, standin.router());
		await(() -> seen.contains("outcome_success"));
		// Manual poll reports status before completing; only one status is expected here.
		assertEquals("[52/52, outcome_success]", seen.toString());

		seen.clear();
		TableDefsGetter getter = logon(new TableDefsGetter());
		getter.device_name = "Weather1";
		getter.action = TableDefsGetter.action_type.action_reset;
		getter.start((g, outcome) -> seen.add(outcome.name()), standin.router());
		await(() -> !seen.isEmpty());
		assertEquals("[outcome_success]", seen.toString());
		// Unlike the other helpers, poll is left to clear seen itself.
		poll("Weather1", "Public");	// collected again after the reset
		assertEquals("[4/4, 4/4, outcome_success]", seen.toString());
	}

	private void areaSettings(String area) {
		CollectAreaSettingsEnumerator settings = logon(new CollectAreaSettingsEnumerator());
		settings.device_name = "Weather1";
		settings.collect_area_name = area;
		settings.start(new CollectAreaSettingsEnumeratorClient() {
			public void on_setting_changed(CollectAreaSettingsEnumerator e, SettingBase s) { seen.add(s.get_identifier() + "=" + s.format()); }
			public void on_started(CollectAreaSettingsEnumerator e) { seen.add("started"); }
			public void on_failure(CollectAreaSettingsEnumerator e, FailureType f) { seen.add(f.name()); }
		}, standin.router());
		// Ends on the started notice or on a lone failure; && binds before ||, so the size check
		// only guards the failure case.
		await(() -> seen.contains("started") || seen.size() == 1 && seen.get(0).startsWith("failure"));
		// The enumerator is finished before returning so it stops reporting changes into seen.
		settings.finish();
	}

	@Test public void collectAreaSettingsAreReadAndSet() {
		areaSettings("Hourly");
		// Each setting reports identifier=value before the started notice.
		assertEquals("[2=true, 3=0, 17=Hourly, started]", seen.toString());

		seen.clear();
		CollectAreaSettingsSetter setter = logon(new CollectAreaSettingsSetter());
		setter.device_name = "Weather1";
		setter.collect_area_name = "Hourly";
		// Identifier 3 exists on the area; 99 does not, so one succeeds and one fails.
		setter.settings.add(new SettingUInt4(3, 42));
		setter.settings.add(new SettingUInt4(99, 1));
		setter.start((s, outcome) -> seen.add(outcome.name()), standin.router());
		await(() -> !seen.isEmpty());
		// One setting failing makes the overall outcome some_errors, while each setting keeps its
		// own result below.
		assertEquals("[outcome_failure_some_errors]", seen.toString());
		assertEquals(SettingBase.SetOutcome.outcome_set, setter.settings.get(0).get_set_outcome());
		assertEquals(SettingBase.SetOutcome.outcome_unsupported, setter.settings.get(1).get_set_outcome());

		seen.clear();
		areaSettings("Hourly");
		// The stored 42 shows up on a fresh read.
		assertEquals("[2=true, 3=42, 17=Hourly, started]", seen.toString());
		seen.clear();
		areaSettings("Nothing");
		assertEquals("[failure_invalid_collect_area]", seen.toString());
	}

	@Test public void deviceSettings() {
		SettingsEnumerator settings = logon(new SettingsEnumerator());
		settings.device_name = "Weather1";
		settings.start(new SettingsEnumeratorClient() {
			public void on_failure(SettingsEnumerator e, FailureType f) { seen.add(f.name()); }
			public void on_setting(SettingsEnumerator e, SettingBase s, boolean ignore) { seen.add(s.get_identifier() + "=" + s.format()); }
			public void on_setting_override(SettingsEnumerator e, SettingBase s) { }
			public void on_override_stopped(SettingsEnumerator e) { }
			public void on_started(SettingsEnumerator e) { seen.add("started"); }
		}, standin.router());
		await(() -> seen.contains("started"));
		// Device settings are reported one by one, and started comes after all of them.
		assertEquals("[35=16, 6=AB, 10=true, 16=4, started]", seen.toString());
	}

	@Test public void commLinkAndConnManager() {
		CommResourceManager manager = logon(new CommResourceManager());
		manager.device_name = "Pump2";
		manager.start(new CommResourceManagerClient() {
			public void on_started(CommResourceManager m) { seen.add("started"); }
			public void on_failure(CommResourceManager m, FailureType f) { seen.add(f.name()); }
		}, standin.router());
		await(() -> seen.contains("started"));
		// Needs the manager started first; the call must report success.
		assertTrue(manager.reset_link_time());

		List<Long> remaining = new ArrayList<Long>();
		ConnManager conn = logon(new ConnManager());
		conn.device_name = "Weather1";
		conn.start(new ConnManagerClient() {
			public void on_line_state_change(ConnManager c, LineStateType state, long link_time) {
				seen.add(state.name());
				// The link time reported with each state change, so the last entry is the value
				// when on line.
				remaining.add(link_time);
			}
			public void on_failure(ConnManager c, FailureType f) { seen.add(f.name()); }
		}, standin.router());
		await(() -> seen.contains("line_state_on_line"));
		assertTrue("link time " + remaining, remaining.get(remaining.size() - 1) > 50000);
		conn.finish();	// the link goes down with the last holder
		seen.clear();
		// The watcher only observes Pump2's line, which the manager above still holds.
		ConnManager watch = logon(new ConnManager());
		watch.device_name = "Pump2";
		watch.start(new ConnManagerClient() {
			public void on_line_state_change(ConnManager c, LineStateType state, long link_time) { seen.add(state.name()); }
			public void on_failure(ConnManager c, FailureType f) { seen.add(f.name()); }
		}, standin.router());
		await(() -> seen.contains("line_state_on_line"));
		manager.finish();
		// Finishing the manager is what takes Pump2 off line, and the watcher must see it.
		await(() -> seen.contains("line_state_off_line"));
	}

	@Test public void clonedAreaIsPolledFromTheNewest() {
		SymbolsBrowser browser = logon(new SymbolsBrowser());
		browser.start(new SymbolsBrowserClient() {
			public void on_started(SymbolsBrowser b) { seen.add("started"); }
			public void on_failure(SymbolsBrowser b, FailureType f) { seen.add(f.name()); }
			public void on_symbol_added(SymbolsBrowser b, SymbolBase s) { }
			public void on_symbol_removed(SymbolsBrowser b, SymbolBase s) { }
		}, standin.router());
		await(() -> seen.contains("started"));
		// A one-element array lets the lambda store the symbol, since a local variable it captures
		// cannot be reassigned.
		SymbolBase[] table = new SymbolBase[1];
		browser.expand_symbol("Weather1.Hourly", (b, token, symbol) -> table[0] = symbol);
		await(() -> table[0] != null);

		seen.clear();
		// The cloner comes from the expanded table symbol and needs no router of its own.
		SymbolAreaCloner cloner = table[0].make_cloner();
		cloner.copy_option = SymbolAreaCloner.CopyOption.copy_at_newest;
		cloner.start(new SymbolAreaClonerClient() {
			public void on_started(SymbolAreaCloner c) { seen.add("started"); }
			public void on_failure(SymbolAreaCloner c, FailureType f) { seen.add(f.name()); }
		});
		await(() -> !seen.isEmpty());
		assertEquals("[started]", seen.toString());
		// The clone has its own collect area name, which a normal poll then uses.
		poll("Weather1", cloner.collect_area_name);
		assertEquals("[5/5, 5/5, outcome_success]", seen.toString());
	}
}
