package com.calrivik.coratools.cora.symbols;

import static com.calrivik.coratools.StandIn.await;
import static com.calrivik.coratools.StandIn.logon;
import static org.junit.Assert.assertEquals;

import com.calrivik.coratools.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Every test shares the one client, which records only the started and failure notices.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolsBrowserTest {
	StandIn standin;
	final List<String> seen = new ArrayList<String>();
	final SymbolsBrowserClient client = new SymbolsBrowserClient() {
		public void on_started(SymbolsBrowser b) { seen.add("started"); }
		public void on_failure(SymbolsBrowser b, FailureType f) { seen.add("failure " + f); }
		public void on_symbol_added(SymbolsBrowser b, SymbolBase s) { }
		public void on_symbol_removed(SymbolsBrowser b, SymbolBase s) { }
	};

	@Before public void setUp() throws Exception { standin = new StandIn(); }
	@After public void tearDown() { standin.stop(); }

	@Test public void expandsAStationAndATable() {
		SymbolsBrowser browser = logon(new SymbolsBrowser());
		browser.start(client, standin.router());
		await(() -> seen.contains("started"));
		// The top level holds the statistics broker and the two stations, in that order.
		assertEquals("[__statistics__, Weather1, Pump2]", browser.symbols.toString());

		SymbolBase[] found = new SymbolBase[2];
		browser.expand_symbol("Weather1", (b, token, symbol) -> found[0] = symbol);
		await(() -> found[0] != null);
		// Children are read only once expansion has finished, since the symbol can be handed back
		// before its children are complete.
		await(() -> !found[0].is_expanding());
		assertEquals("[Hourly, Public, Status, DataTableInfo]", found[0].get_children().toString());

		browser.expand_symbol("Weather1.Hourly", (b, token, symbol) -> found[1] = symbol);
		await(() -> found[1] != null);
		// Expanding by dotted name reaches a table, whose children are its columns.
		assertEquals("[AirTemp, Count, Site, Alarm, LastTip]", found[1].get_children().toString());
	}

	@Test public void expandsAStationAskedForAtStartAndTheStatisticsBroker() {
		SymbolsBrowser browser = logon(new SymbolsBrowser());
		browser.start(client, standin.router());
		List<SymbolBase> found = new ArrayList<SymbolBase>();
		// Asked for right after start with no wait for started, so the request must be held until
		// the browser can answer it.
		browser.expand_symbol("Weather1", (b, token, symbol) -> found.add(symbol));
		await(() -> found.size() == 1);
		assertEquals("Weather1", found.get(0).get_name());

		// Its settings fail (it is no device) before its tables are listed.
		browser.expand_symbol("__statistics__", (b, token, symbol) -> found.add(symbol));
		await(() -> found.size() == 2);
		// The statistics broker's children include Weather1_std.
		assertEquals(true, found.get(1).get_children().toString().contains("Weather1_std"));
	}
}
