package com.calrivik.coratools;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiAndroidEventDispatcher;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.messaging.CsiRouter;
import com.calrivik.coratools.messaging.CsiTcpConn;
import com.calrivik.stub.Network;
import com.calrivik.stub.StandInServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared test start-up: the stand-in server on a free 127.0.0.1 port, routers to it, a looper pump. */
public class StandIn {
	public final StandInServer server;

	public StandIn() throws IOException {
		server = new StandInServer(Network.load(Paths.get("stubs/network.txt")), 0).start();
		CsiEvent.set_dispatcher(new CsiAndroidEventDispatcher());
	}

	public CsiRouter router() {
		return new CsiRouter(new CsiTcpConn("127.0.0.1", server.port()));
	}

	/** Sets the network file's log-on on a client. */
	public static <T extends ClientBase> T logon(T client) {
		client.logon_name = "alice";
		client.logon_password = "secret7";
		return client;
	}

	/** Runs the main looper until cond holds, failing after ten seconds. */
	public static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
			try { Thread.sleep(2); } catch (InterruptedException e) { }
		}
	}

	public void stop() { stop(server); }

	/**
	 * Stops the server and waits for the links to it to end; what they hand the main looper runs
	 * now, not in the next test.
	 */
	public static void stop(StandInServer server) {
		server.stop();
		try {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().startsWith(CsiTcpConn.class.getName())) t.join(5000);
		} catch (InterruptedException e) { }
		shadowOf(Looper.getMainLooper()).idle();
	}
}
