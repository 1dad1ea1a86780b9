/*
 * Checks the server-level calls (network map, views, brokers, server time) and how logon and
 * connection failures are reported. Tests share the seen list, filled by each client's callbacks
 * and cleared between steps, and each blocks until a first result appears. The Mapper client
 * records the whole map on every change, so the expected lists show every entry at that moment.
 */
package com.calrivik.coratools.cora.lgrnet;

import static com.calrivik.coratools.StandIn.await;
import static com.calrivik.coratools.StandIn.logon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrivik.coratools.CsiVersionNo;
import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.StandIn;
import com.calrivik.coratools.messaging.CsiRouter;
import com.calrivik.coratools.messaging.CsiTcpConn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Log-on and the server-level components against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LgrnetTest {
	StandIn standin;
	final List<String> seen = new ArrayList<String>();

	@Before public void setUp() throws Exception { standin = new StandIn(); }
	@After public void tearDown() { standin.stop(); }

	class Mapper implements NetworkMapperClient {
		public void on_networkmap_failure(NetworkMapper m, FailureType reason) { seen.add("failure " + reason); }
		public void on_networkmap_change(NetworkMapper m, ChangeReasonType reason) {
			// Lists all of the map's entries on each change, not only the ones that changed.
			for (NetworkMapperEntry e : m.map) seen.add(e.name + " " + e.device_type + " " + e.level + " " + e.is_logger());
		}
	}

	@Test public void networkMapAndViewMap() {
		NetworkMapper mapper = logon(new NetworkMapper());
		mapper.start(new Mapper(), standin.router());
		await(() -> !seen.isEmpty());
		// On the full map the stations sit one level below the IP port, and only the stations are
		// loggers.
		assertEquals("[IPPort 23 0 false, Weather1 44 1 true, Pump2 4 1 true]", seen.toString());
		mapper.finish();

		seen.clear();
		NetworkMapper view = logon(new NetworkMapper());
		view.view_id = 1;
		view.view_type = NetworkMapper.ViewType.view_stations_only;
		view.start(new Mapper(), standin.router());
		await(() -> !seen.isEmpty());
		// In the stations-only view the port is left out and the stations move up to level 0.
		assertEquals("[Weather1 44 0 true, Pump2 4 0 true]", seen.toString());
	}

	@Test public void wrongPasswordIsRefused() {
		NetworkMapper mapper = logon(new NetworkMapper());
		mapper.logon_password = "wrong";
		mapper.start(new Mapper(), standin.router());
		await(() -> !seen.isEmpty());
		// A bad password must fail as a logon failure, not a session failure.
		assertEquals("[failure " + NetworkMapperClient.FailureType.failure_logon + "]", seen.toString());
	}

	@Test public void refusedConnection() throws Exception {
		// Binds a free port on loopback and closes it at once, so a connection to that port is
		// expected to be refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		NetworkMapper mapper = logon(new NetworkMapper());
		mapper.start(new Mapper(), new CsiRouter(new CsiTcpConn("127.0.0.1", port)));
		await(() -> !seen.isEmpty());
		assertEquals("[failure " + NetworkMapperClient.FailureType.failure_session + "]", seen.toString());
	}

	@Test public void viewsAndBrokers() {
		ViewsLister views = logon(new ViewsLister());
		views.start(new ViewsListerClient() {
			public void on_viewslister_failure(ViewsLister v, FailureType f) { seen.add("failure " + f); }
			public void on_viewslister_change(ViewsLister v, ChangeType c) { seen.add(v.views.toString()); }
		}, standin.router());
		await(() -> !seen.isEmpty());
		assertEquals("[[Field]]", seen.toString());

		seen.clear();
		BrokerLister brokers = logon(new BrokerLister());
		brokers.start(new BrokerListerClient() {
			public void on_started(BrokerLister b) { seen.add("started"); }
			public void on_failure(BrokerLister b, FailureType f) { seen.add("failure " + f); }
			public void on_broker_added(BrokerLister b, BrokerListerEntry e) { seen.add(e.name + " " + e.broker_type); }
			public void on_broker_deleted(BrokerLister b, BrokerListerEntry e) { }
			public void on_broker_renamed(BrokerLister b, BrokerListerEntry e, String old) { }
		}, standin.router());
		await(() -> seen.contains("started"));
		// Each broker is reported by type before started; the statistics broker comes first.
		assertEquals("[__statistics__ type_statistics, Weather1 type_active, Pump2 type_active, started]", seen.toString());
	}

	/** The logon picks its form by the server's interface version: one with fewer parts is older. */
	@Test public void aVersionWithFewerPartsIsOlder() {
		assertTrue(new CsiVersionNo("1.3").compareTo(new CsiVersionNo("1.3.13")) < 0);
		assertTrue(new CsiVersionNo("1.3.13.1").compareTo(new CsiVersionNo("1.3.13")) > 0);
	}

	@Test public void serverTime() {
		ServerTimeEstimator estimator = logon(new ServerTimeEstimator());
		estimator.start(new ServerTimeEstimatorClient() {
			public void on_failure(ServerTimeEstimator e, FailureType f) { seen.add("failure " + f); }
			public void on_started(ServerTimeEstimator e) { seen.add("started"); }
		}, standin.router());
		await(() -> !seen.isEmpty());
		assertEquals("[started]", seen.toString());
		long diff = estimator.get_server_time().get_elapsed() - LoggerDate.system().get_elapsed();
		// The estimate must be within two seconds of the local clock.
		assertTrue("server time off by " + diff, Math.abs(diff) < 2 * LoggerDate.nsec_per_sec);
	}
}
