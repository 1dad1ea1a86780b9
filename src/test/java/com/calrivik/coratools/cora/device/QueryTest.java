package com.calrivik.coratools.cora.device;

import static com.calrivik.coratools.StandIn.await;
import static com.calrivik.coratools.StandIn.logon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrivik.coratools.StandIn;
import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.DataAdvisorClient;
import com.calrivik.coratools.cora.broker.FormattedDataAdvisorRecord;
import com.calrivik.coratools.cora.broker.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Queries of a station's tables, setting values, and warning messages. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {
	StandIn standin;
	final List<String> seen = new ArrayList<String>();

	@Before public void setUp() throws Exception { standin = new StandIn(); }
	@After public void tearDown() { standin.stop(); }

	private void query(String table, LoggerQuery.QueryMode mode) {
		seen.clear();
		LoggerQuery query = logon(new LoggerQuery());
		query.device_name = "Weather1";
		query.table_name = table;
		query.query_mode = mode;
		// Asks for two records; on the first query both statuses below hold that count.
		query.number_of_records = 2;
		query.start(new LoggerQueryClient() {
			public void on_query_status(LoggerQuery q, StatusType status, String temp, long count, long begin, long end) {
				seen.add(status.name() + " " + count + " " + begin + "-" + end);
			}
			public void on_failure(LoggerQuery q, FailureType f) { seen.add(f.name()); }
		}, standin.router());
		// A successful query reports two statuses and a failed one reports one failure; && binds
		// before ||, so the size-one check applies only to the failure.
		await(() -> seen.size() == 2 || seen.size() == 1 && seen.get(0).startsWith("failure"));
		// The query is finished so its temporary table stops reporting into seen before the next
		// query.
		query.finish();
	}

	@Test public void loggerQueryMakesATemporaryTable() {
		query("Hourly", LoggerQuery.QueryMode.query_recent_records);
		// The created status comes with zeros; the final one reports 2 records numbered 2 to 3.
		assertEquals("[status_temporary_table_created 0 0-0, status_all_data_collected 2 2-3]", seen.toString());
		query("Hourly", LoggerQuery.QueryMode.query_all_since_last_poll);
		// Nothing has arrived since the first query, so the count is zero.
		assertEquals("[status_temporary_table_created 0 0-0, status_all_data_collected 0 0-0]", seen.toString());
		query("Nothing", LoggerQuery.QueryMode.query_all);
		assertEquals("[failure_invalid_table_name]", seen.toString());
	}

	@Test public void formattedLoggerQuery() {
		FormattedLoggerQuery query = logon(new FormattedLoggerQuery());
		query.device_name = "Pump2";
		query.set_table_name("Final_Storage");
		query.set_query_most_recent(1);
		query.start(new FormattedLoggerQueryClient() {
			public boolean on_query_data(FormattedLoggerQuery q, String header, String footer, List<FormattedDataAdvisorRecord> records) {
				// Only the header's first line is kept, and only before any record has been
				// recorded.
				if (seen.isEmpty()) seen.add(header.split("\r\n")[0]);
				// Each record's formatted bytes are decoded as UTF-8 and trimmed of the line
				// ending.
				for (FormattedDataAdvisorRecord r : records) seen.add(new String(r.formatted_data, StandardCharsets.UTF_8).trim());
				// Returning true lets the query carry on delivering data.
				return true;
			}
			public void on_query_status(FormattedLoggerQuery q, LoggerQueryClient.StatusType status, long count, long begin, long end) { }
			public void on_complete(FormattedLoggerQuery q, OutcomeType outcome) { seen.add(outcome.name()); }
		}, standin.router());
		// The size check keeps the wait from hanging when success never comes, so the assert below
		// reports what did arrive.
		await(() -> seen.contains("outcome_success") || seen.size() > 3);
		assertEquals("[\"TOA5\",\"Pump2\",\"CR10X\",\"88\",\"CR10X.Std.32\",\"CPU:pump.dld\",\"1234\",\"Final_Storage\", "
				+ "\"2026-12-17 12:00:00\",2,3.75,1.5, outcome_success]", seen.toString());
	}

	private String setValue(String table, String column, Number value) {
		seen.clear();
		ValueSetter setter = logon(new ValueSetter());
		setter.device_name = "Weather1";
		setter.table_name = table;
		setter.value_name = column;
		setter.set_value_number(value);
		// The setter is expected to call back once with its outcome.
		setter.start((s, outcome) -> seen.add(outcome.name()), standin.router());
		await(() -> !seen.isEmpty());
		return seen.get(0);
	}

	@Test public void setValueThenDataAdviseShowsIt() {
		List<String> values = new ArrayList<String>();
		DataAdvisor advisor = logon(new DataAdvisor());
		advisor.active_broker_name = "Weather1";
		advisor.table_name = "Public";
		advisor.selectors.add("SetPoint");
		advisor.start(new DataAdvisorClient() {
			public void on_started(DataAdvisor a, Record sample) { }
			public boolean on_records(DataAdvisor a, List<Record> records) {
				// Records the first selected value of each record as a number.
				for (Record r : records) values.add(r.values.get(0).to_number().toString());
				return true;
			}
			public void on_failure(DataAdvisor a, FailureType f) { values.add(f.name()); }
		}, standin.router());
		// The first record shows the value held before any set.
		await(() -> values.size() == 1);
		assertEquals("outcome_success", setValue("Public", "SetPoint", 55));
		// The set must reach the advisor as a second record.
		await(() -> values.size() == 2);
		assertEquals("[40, 55]", values.toString());

		assertEquals("outcome_failure_read_only", setValue("Hourly", "Count", 1));
		assertEquals("outcome_failure_invalid_column_name", setValue("Public", "Nothing", 1));
		assertEquals("outcome_failure_invalid_table_name", setValue("Nothing", "SetPoint", 1));
	}

	@Test public void warningMessages() {
		List<WfMessagesEntry> got = new ArrayList<WfMessagesEntry>();
		WfMessagesGetter getter = logon(new WfMessagesGetter());
		getter.device_name = "Weather1";
		getter.start((g, outcome, entries) -> { seen.add(outcome.name()); got.addAll(entries); }, standin.router());
		await(() -> !seen.isEmpty());
		assertEquals("[outcome_success]", seen.toString());
		assertEquals(1, got.size());
		assertEquals("Weather1 severity_fault low battery seen at 03:00",
				got.get(0).device_name + " " + got.get(0).severity + " " + got.get(0).text);
		assertTrue(got.get(0).time_stamp.get_elapsed() > 0);
	}
}
