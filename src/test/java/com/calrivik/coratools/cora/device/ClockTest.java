package com.calrivik.coratools.cora.device;

import static com.calrivik.coratools.StandIn.await;
import static com.calrivik.coratools.StandIn.logon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** ClockSetter and TimeEstimator on a station whose clock is 30 s behind the server's. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
	StandIn standin;
	final List<String> seen = new ArrayList<String>();
	long diff;
	/**
	 * Nanoseconds in one second, since the reported differences and elapsed times are in
	 * nanoseconds; each tolerance below is one of these.
	 */
	static final long sec = LoggerDate.nsec_per_sec;

	@Before public void setUp() throws Exception { standin = new StandIn(); }
	@After public void tearDown() { standin.stop(); }

	private void clock(String station, boolean set) {
		// Cleared so the caller's assertions see only this call's outcome, not one left from an
		// earlier call.
		seen.clear();
		ClockSetter setter = logon(new ClockSetter());
		setter.device_name = station;
		setter.should_set_clock = set;
		// A time to set is supplied only when setting; a plain check leaves server_time untouched.
		if (set) setter.server_time = LoggerDate.system();
		setter.start((s, outcome, logger_time, nsec_diff) -> { seen.add(outcome.name()); diff = nsec_diff; }, standin.router());
		await(() -> !seen.isEmpty());
	}

	@Test public void checkSetAndCheckAgain() {
		clock("Weather1", false);
		assertEquals("[outcome_clock_checked]", seen.toString());
		// The check must report about -30 s: a diff of -30.2e9 ns gives |-0.2e9| < 1e9 and passes.
		assertTrue("diff " + diff, Math.abs(diff + 30 * sec) < sec);
		clock("Weather1", true);
		assertEquals("[outcome_clock_set]", seen.toString());
		clock("Weather1", false);
		// After the set, the same check must show the drift gone to under one second.
		assertTrue("diff after set " + diff, Math.abs(diff) < sec);
	}

	@Test public void unknownStation() {
		clock("Nowhere", false);
		assertEquals("[outcome_failure_invalid_device_name]", seen.toString());
	}

	@Test public void timeEstimate() {
		TimeEstimator estimator = logon(new TimeEstimator());
		estimator.device_name = "Pump2";
		estimator.minimum_refresh_interval = 60000;
		estimator.start(new TimeEstimatorClient() {
			public void on_clock_checked(TimeEstimator e) { seen.add("checked"); }
			public void on_failure(TimeEstimator e, FailureType f) { seen.add("failure " + f); }
		}, standin.router());
		await(() -> !seen.isEmpty());
		assertEquals("[checked]", seen.toString());
		long ahead = estimator.get_estimate().get_elapsed() - LoggerDate.system().get_elapsed();
		// The estimate must run 45 s ahead of the local clock, give or take one second.
		assertTrue("ahead " + ahead, Math.abs(ahead - 45 * sec) < sec);
	}
}
