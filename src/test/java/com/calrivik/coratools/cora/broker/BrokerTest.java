package com.calrivik.coratools.cora.broker;

import static com.calrivik.coratools.StandIn.await;
import static com.calrivik.coratools.StandIn.logon;
import static org.junit.Assert.assertEquals;

import com.calrivik.coratools.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The broker-level components against the stand-in's stations and statistics broker. */
@RunWith(RobolectricTestRunner.class)
public class BrokerTest {
	StandIn standin;
	/**
	 * Filled from callbacks that run while await pumps the main looper. It is cleared between
	 * queries within a test, and each test instance starts with it empty.
	 */
	final List<String> seen = new ArrayList<String>();

	@Before public void setUp() throws Exception { standin = new StandIn(); }
	/**
	 * Stopping joins the connection threads and idles the looper, so callbacks from this test
	 * cannot land in the next one.
	 */
	@After public void tearDown() { standin.stop(); }

	/**
	 * Table names arrive through on_table_added before on_started, so once "started" is in seen
	 * the names before it are the complete listing. A failure adds a line but never "started", so
	 * await times out.
	 */
	private void listTables(String broker) {
		TablesLister lister = logon(new TablesLister());
		lister.active_broker_name = broker;
		lister.start(new TablesListerClient() {
			public void on_table_added(TablesLister l, String name) { seen.add(name); }
			public void on_table_deleted(TablesLister l, String name) { }
			public void on_started(TablesLister l) { seen.add("started"); }
			public void on_failure(TablesLister l, FailureType f) { seen.add("failure " + f); }
		}, standin.router());
		await(() -> seen.contains("started"));
		lister.finish();
	}

	/**
	 * The statistics broker lists two tables for each station, one ending in _std and one in
	 * _hist.
	 */
	@Test public void tablesOfAStationAndOfTheStatistics() {
		listTables("Weather1");
		assertEquals("[Hourly, Public, Status, DataTableInfo, started]", seen.toString());
		seen.clear();
		listTables("__statistics__");
		assertEquals("[Weather1_std, Weather1_hist, Pump2_std, Pump2_hist, started]", seen.toString());
	}

	private TableDef def;

	private void getDef(String table) {
		TableDefGetter getter = logon(new TableDefGetter());
		getter.active_broker_name = "Weather1";
		getter.table_name = table;
		getter.start((g, outcome, table_def) -> { seen.add(outcome.name()); def = table_def; }, standin.router());
		// Each outcome reaches the lambda once, so the first entry ends the wait. def is set in
		// the same call, so it is ready when await returns.
		await(() -> !seen.isEmpty());
	}

	@Test public void tableDefinitions() {
		getDef("Hourly");
		assertEquals("[outcome_success]", seen.toString());
		assertEquals(3600000000000L, def.interval);
		assertEquals(3, def.num_records);
		StringBuilder cols = new StringBuilder();
		// Each column is written as name, data type code, units, element count, then "scalar" when
		// is_scalar holds. Empty units leave two spaces, as in "Site 11  1".
		for (ColumnDef c : def.columns) cols.append(c.name).append(' ').append(c.data_type).append(' ').append(c.units)
				.append(' ').append(c.get_elements_count()).append(c.is_scalar() ? " scalar;" : ";");
		assertEquals("AirTemp 9 degC 1 scalar;Count 6 counts 1 scalar;Site 11  1 scalar;Alarm 10  1 scalar;LastTip 14  1 scalar;",
				cols.toString());
		seen.clear();
		getDef("Nothing");
		assertEquals("[outcome_failure_invalid_table_name]", seen.toString());
	}

	private DataAdvisor advise(String broker, String table) {
		DataAdvisor advisor = logon(new DataAdvisor());
		advisor.active_broker_name = broker;
		advisor.table_name = table;
		return advisor;
	}

	/**
	 * A failure counts toward expected as well, so a test that expects a single failure passes 1.
	 */
	private void start(DataAdvisor advisor, int expected) {
		advisor.start(new DataAdvisorClient() {
			public void on_started(DataAdvisor a, Record sample) { }
			public boolean on_records(DataAdvisor a, List<Record> records) {
				for (Record r : records) {
					StringBuilder b = new StringBuilder().append(r.record_no).append(' ')
							.append(r.time_stamp.format("%H:%M"));
					for (ValueBase v : r.values) b.append(' ').append(v.get_name()).append('=')
							.append(v.format("%Y-%m-%d %H:%M:%S", false, -1));
					seen.add(b.toString());
				}
				return true;
			}
			public void on_failure(DataAdvisor a, FailureType f) { seen.add("failure " + f); }
		}, standin.router());
		// Records may come in more than one on_records batch; the wait is on the total count in
		// seen.
		await(() -> seen.size() >= expected);
	}

	@Test public void dataAdviseFromARecordAndFromAnOffset() {
		DataAdvisor advisor = advise("Weather1", "Hourly");
		advisor.start_option = DataAdvisor.StartOption.start_at_record;
		advisor.start_record_no = 1;
		start(advisor, 3);
		assertEquals("1 10:00 AirTemp=12.5 Count=7 Site=north Alarm=0 LastTip=2026-12-17 09:41:10", seen.get(0));
		assertEquals("3 12:00 AirTemp=11.75 Count=12 Site=north ridge Alarm=0 LastTip=2026-12-17 11:02:30", seen.get(2));
		advisor.finish();

		seen.clear();
		advisor = advise("Weather1", "Hourly");
		advisor.start_option = DataAdvisor.StartOption.start_at_offset_from_newest;
		// An offset of 2 from the newest of three records starts at record 2, so records 2 and 3
		// arrive. With Count as the only selector, each record holds just that value.
		advisor.start_record_offset = 2;
		advisor.selectors.add("Count");
		start(advisor, 2);
		assertEquals("[2 11:00 Count=9, 3 12:00 Count=12]", seen.toString());
	}

	@Test public void dataAdviseOnABadColumnFails() {
		DataAdvisor advisor = advise("Weather1", "Hourly");
		advisor.selectors.add("Nothing");
		start(advisor, 1);
		// The bad selector yields a single failure entry and no records.
		assertEquals("[failure " + DataAdvisorClient.FailureType.failure_invalid_column_name + "]", seen.toString());
	}

	@Test public void formattedDataAdvise() {
		FormattedDataAdvisor advisor = logon(new FormattedDataAdvisor());
		advisor.active_broker_name = "Weather1";
		advisor.table_name = "Hourly";
		advisor.start_option = FormattedDataAdvisor.StartOption.start_at_record;
		advisor.start_record_no = 2;
		advisor.start(new FormattedDataAdvisorClient() {
			public void on_started(FormattedDataAdvisor a, String header, String footer) { seen.add(header); }
			public void on_failure(FormattedDataAdvisor a, FailureType f) { seen.add("failure " + f); }
			public boolean on_records(FormattedDataAdvisor a, List<FormattedDataAdvisorRecord> records) {
				for (FormattedDataAdvisorRecord r : records) seen.add(new String(r.formatted_data, StandardCharsets.UTF_8));
				return true;
			}
		}, standin.router());
		// The header arrives in on_started, and the two records from record 2 follow, so three
		// entries are expected.
		await(() -> seen.size() >= 3);
		// The header is four CRLF-ended lines: station and table details, column names, units,
		// then processing, with the timestamp and record number columns coming first.
		assertEquals("\"TOA5\",\"Weather1\",\"CR1000\",\"1234\",\"CR1000.Std.32\",\"CPU:weather.cr1\",\"1234\",\"Hourly\"\r\n"
				+ "\"TIMESTAMP\",\"RECORD\",\"AirTemp\",\"Count\",\"Site\",\"Alarm\",\"LastTip\"\r\n"
				+ "\"TS\",\"RN\",\"degC\",\"counts\",\"\",\"\",\"\"\r\n"
				+ "\"\",\"\",\"Avg\",\"Smp\",\"Smp\",\"Smp\",\"Smp\"\r\n", seen.get(0));
		assertEquals("\"2026-12-17 11:00:00\",2,13.25,9,\"north\",-1,\"2026-12-17 10:55:00\"\r\n", seen.get(1));
		assertEquals("\"2026-12-17 12:00:00\",3,11.75,12,\"north ridge\",0,\"2026-12-17 11:02:30\"\r\n", seen.get(2));
	}
}
