/*
 * Serves each accepted connection on its own daemon thread, which reads frames as a four-byte
 * big-endian length of at least 8 followed by the message body. Every message is handled while
 * holding the lock on net, which also guards the connection list and each connection's sessions,
 * advises and transfers, so commands from all connections run one at a time against the shared
 * network. Handlers only queue replies in outgoing. After each command, dispatch gives every
 * advise on every connection a chance to send records it has not yet sent, and then flush writes
 * the queue in order. A malformed message instead drops what was queued and answers 4 {2}. A
 * log-on session is created by message 5, 927 or 124 on an unknown session number; further log-on,
 * broker and device sessions are opened by commands on a logged-on session. When reading a
 * connection fails or its stream ends, each of its sessions is closed, which releases any link it
 * holds and drops its advises and transfers.
 */
package com.calrivik.stub;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.stub.Network.Column;
import com.calrivik.stub.Network.Rec;
import com.calrivik.stub.Network.Setting;
import com.calrivik.stub.Network.Station;
import com.calrivik.stub.Network.Table;
import com.calrivik.stub.Network.View;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A stand-in for the data-logger network server, for tests and tries.  It listens on 127.0.0.1,
 * speaks the client library's message protocol (frames built with CsiMessage) and answers from a
 * small network read from a text file (see stubs/network.txt), changing that network as commands
 * act on it.  It is a test aid, not the server: what it does not support it rejects with 4 {1}.
 *
 * Start it with:
 *   mvn -q -B test-compile && java -cp target/classes:target/test-classes \
 *       com.calrivik.stub.StandInServer 6789 stubs/network.txt
 */
public class StandInServer {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: StandInServer <port> <network file>");
			System.exit(2);
		}
		StandInServer server = new StandInServer(Network.load(Paths.get(args[1])), Integer.parseInt(args[0]));
		System.out.println("stand-in server on 127.0.0.1:" + server.port());
		server.run();
	}

	public final Network net;
	private final ServerSocket listener;
	private final List<Conn> conns = new ArrayList<Conn>();
	private final SecureRandom random = new SecureRandom();

	/** Binds 127.0.0.1 at port (0 for a free port). */
	public StandInServer(Network net_, int port) throws IOException {
		net = net_;
		listener = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
	}

	public int port() { return listener.getLocalPort(); }

	/** Accepts connections on a background thread. */
	public StandInServer start() {
		Thread t = new Thread(this::run, "stand-in accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		try { listener.close(); } catch (IOException e) { }
		synchronized (net) {
			for (Conn c : new ArrayList<Conn>(conns)) c.close();
		}
	}

	private void run() {
		try {
			while (true) {
				Socket s = listener.accept();
				Conn c = new Conn(s);
				synchronized (net) { conns.add(c); }
				Thread t = new Thread(c, "stand-in conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	// ---------------------------------------------------------------------------------------
	// connections and sessions
	// ---------------------------------------------------------------------------------------

	private static final int lgrnet = 0, broker = 1, device = 2;

	private class Session {
		int no, kind;
		boolean logged_on;
		String user;
		byte[] token;
		Station station;	// broker or device station; null on the statistics broker
		boolean holds_link;	// a CommResourceManager holds the station's link
	}

	/** A data advise (405) or formatted data advise (433) on a broker session. */
	private class Advise {
		Conn conn;
		Session session;
		int tran;
		Table table;
		int[] cols;
		int next;	// index into table.records of the next record to send
		boolean waiting;	// the client has asked for more
		boolean formatted;
		long toa5_flags;
	}

	private class Conn implements Runnable {
		final Socket socket;
		final DataOutputStream out;
		final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
		final List<Advise> advises = new ArrayList<Advise>();
		final Map<Integer, Object> transfers = new HashMap<Integer, Object>();

		Conn(Socket s) throws IOException {
			socket = s;
			out = new DataOutputStream(s.getOutputStream());
		}

		void close() {
			try { socket.close(); } catch (IOException e) { }
			conns.remove(this);
		}

		synchronized void send(CsiMessage m) {
			byte[] frame = new byte[m.get_length() + 4];
			m.write(frame, 0);
			try { out.write(frame); out.flush(); } catch (IOException e) { }
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int len = in.readInt();
					if (len < 8) throw new IOException("bad frame length");
					byte[] buff = new byte[len];
					in.readFully(buff);
					CsiMessage m = new CsiMessage(buff, 0, len);
					synchronized (net) {
						try {
							dispatch(this, m);
						} catch (CsiMessage.MessageException e) {
							outgoing.clear();
							reply(this, m.session_no, 4).add_uint4(2);	// malformed
							flush();
						}
					}
				}
			} catch (IOException e) {
				synchronized (net) {
					for (int no : new ArrayList<Integer>(sessions.keySet())) close_session(this, no);
					close();
				}
			}
		}
	}

	/** Replies are built here and sent by flush() once the command is handled. */
	private final List<Object[]> outgoing = new ArrayList<Object[]>();

	private CsiMessage reply(Conn c, int session, int type) {
		CsiMessage m = new CsiMessage(session, type);
		outgoing.add(new Object[] { c, m });
		return m;
	}

	private void flush() {
		for (Object[] o : outgoing) ((Conn)o[0]).send((CsiMessage)o[1]);
		outgoing.clear();
	}

	private void dispatch(Conn c, CsiMessage m) throws CsiMessage.MessageException {
		Session s = c.sessions.get(m.session_no);
		if (m.message_type == 2) {
			close_session(c, m.session_no);
		} else if (s == null && (m.message_type == 5 || m.message_type == 927 || m.message_type == 124)) {
			s = new Session();
			s.no = m.session_no;
			s.kind = lgrnet;
			c.sessions.put(s.no, s);
			on_lgrnet(c, s, m);
		} else if (s == null) {
			reply(c, m.session_no, 4).add_uint4(3);	// orphaned session
		} else if (s.kind == lgrnet) {
			on_lgrnet(c, s, m);
		} else if (s.kind == broker) {
			on_broker(c, s, m);
		} else {
			on_device(c, s, m);
		}
		for (Conn conn : conns)
			for (Advise a : conn.advises) send_records(a);
		flush();
	}

	private void close_session(Conn c, int no) {
		Session s = c.sessions.remove(no);
		if (s != null && s.holds_link) {
			s.holds_link = false;
			release_link(s.station);
		}
		c.advises.removeIf(a -> a.session.no == no);
		c.transfers.remove(no);
	}

	private Session open(Conn c, int no, int kind, Station station) {
		Session s = new Session();
		s.no = no;
		s.kind = kind;
		s.logged_on = true;
		s.station = station;
		c.sessions.put(no, s);
		return s;
	}

	// ---------------------------------------------------------------------------------------
	// log-on session
	// ---------------------------------------------------------------------------------------

	private void on_lgrnet(Conn c, Session s, CsiMessage m) throws CsiMessage.MessageException {
		int type = m.message_type;
		if (type == 5) {
			CsiMessage r = reply(c, s.no, 6);
			r.add_wstr(net.server_name);
			r.add_wstr("1.12.6");
			return;
		}
		if (type == 927) {
			int tran = m.read_int4();
			s.user = m.read_wstr();
			s.token = new byte[4];
			random.nextBytes(s.token);
			CsiMessage r = reply(c, s.no, 928);
			r.add_int4(tran);
			r.add_block(s.token, 0, 4);
			r.add_bstr(new byte[0], 0, 0);
			return;
		}
		if (type == 929) {
			int tran = m.read_int4();
			String user = m.read_wstr();
			byte[] client_token = m.read_block(4);
			byte[] digest = m.read_bstr();
			String password = net.users.get(user);
			boolean ok = false;
			if (password != null && s.token != null && user.equals(s.user)) {
				try {
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					md5.update(client_token);
					md5.update(s.token);
					md5.update(password.getBytes(StandardCharsets.UTF_16BE));
					ok = Arrays.equals(md5.digest(), digest);
				} catch (Exception e) {
					ok = false;
				}
			}
			logon_ack(c, s, 930, tran, ok, user);
			return;
		}
		if (type == 124) {
			int tran = m.read_int4();
			String user = m.read_wstr();
			String password = m.read_wstr();
			logon_ack(c, s, 125, tran, password.equals(net.users.get(user)), user);
			return;
		}
		if (!s.logged_on) {
			reply(c, s.no, 4).add_uint4(4);
			return;
		}
		switch (type) {
		case 127: open(c, (int)m.read_uint4(), lgrnet, null).user = s.user; break;
		case 104: network_map(c, s); break;
		case 959: view_map(c, s, m); break;
		case 945: views(c, s, m); break;
		case 146: brokers(c, s, m); break;
		case 148: case 947: break;	// stop enumerating: nothing more is sent anyway
		case 151: open_broker(c, s, m, false); break;
		case 149: open_broker(c, s, m, true); break;
		case 101: {
			CsiMessage r = reply(c, s.no, 102);
			r.add_int4(1);
			r.add_int4(9);	// the server keeps a clock
			r.add_int4(4);
			r.add_int4(0);
			break;
		}
		case 144: {
			CsiMessage r = reply(c, s.no, 145);
			r.add_int4(m.read_int4());
			r.add_int8(Network.now());
			break;
		}
		case 114: {
			String name = m.read_wstr();
			int no = m.read_int4();
			Station st = net.station(name);
			if (st == null) reply(c, no, 4).add_uint4(3);
			else open(c, no, device, st);
			break;
		}
		default: reply(c, s.no, 4).add_uint4(1);
		}
	}

	private void logon_ack(Conn c, Session s, int type, int tran, boolean ok, String user) {
		s.logged_on = ok;
		CsiMessage r = reply(c, s.no, type);
		r.add_int4(tran);
		r.add_bool(ok);
		r.add_bool(ok);
		if (ok && net.access.containsKey(user)) reply(c, s.no, 189).add_int4(net.access.get(user));	// access level
	}

	private void network_map(Conn c, Session s) {
		CsiMessage r = reply(c, s.no, 105);
		r.add_uint4(1);
		r.add_int4(104);	// change_started
		r.add_int4(net.stations.size() + 1);
		r.add_int4(23);	// a TCP comm port at the root, the stations under it
		r.add_int4(1);
		r.add_wstr("IPPort");
		r.add_int4(0);
		for (int i = 0; i < net.stations.size(); ++i) {
			Station st = net.stations.get(i);
			r.add_int4(st.type);
			r.add_int4(i + 2);
			r.add_wstr(st.name);
			r.add_int4(1);
		}
	}

	private void view_map(Conn c, Session s, CsiMessage m) throws CsiMessage.MessageException {
		int tran = m.read_int4();
		int id = m.read_int4();
		for (View v : net.views) {
			if (v.id != id) continue;
			CsiMessage r = reply(c, s.no, 960);
			r.add_int4(tran);
			r.add_int4(v.stations.size());
			for (String name : v.stations) {
				Station st = net.station(name);
				r.add_int4(st.type);
				r.add_int4(net.stations.indexOf(st) + 2);
				r.add_wstr(st.name);
				r.add_int4(0);
			}
			return;
		}
		CsiMessage r = reply(c, s.no, 962);
		r.add_int4(tran);
		r.add_int4(2);	// invalid view id
	}

	private void views(Conn c, Session s, CsiMessage m) throws CsiMessage.MessageException {
		CsiMessage r = reply(c, s.no, 946);
		r.add_int4(m.read_int4());
		r.add_int4(1);	// added
		r.add_int4(net.views.size());
		for (View v : net.views) {
			r.add_int4(v.id);
			r.add_wstr(v.name);
		}
	}

	private void brokers(Conn c, Session s, CsiMessage m) throws CsiMessage.MessageException {
		CsiMessage r = reply(c, s.no, 147);
		r.add_int4(m.read_int4());
		r.add_int4(1);
		r.add_int4(net.stations.size() + 1);
		r.add_int4(1);
		r.add_int4(1);
		r.add_int4(4);	// statistics
		r.add_wstr("__statistics__");
		for (int i = 0; i < net.stations.size(); ++i) {
			r.add_int4(1);
			r.add_int4(i + 2);
			r.add_int4(1);	// active
			r.add_wstr(net.stations.get(i).name);
		}
	}

	private void open_broker(Conn c, Session s, CsiMessage m, boolean by_id) throws CsiMessage.MessageException {
		int tran = m.read_int4();
		String name;
		if (by_id) {
			int id = m.read_int4();
			name = id == 1 ? "__statistics__" : id >= 2 && id - 2 < net.stations.size() ? net.stations.get(id - 2).name : null;
		} else
			name = m.read_wstr();
		int no = m.read_int4();
		Station st = name == null ? null : net.station(name);
		boolean ok = st != null || "__statistics__".equalsIgnoreCase(name);
		if (ok) open(c, no, broker, st);
		CsiMessage r = reply(c, s.no, by_id ? 150 : 152);
		r.add_int4(tran);
		r.add_int4(ok ? 1 : 3);
		if (by_id && ok) r.add_wstr(st == null ? "__statistics__" : st.name);
	}

	// ---------------------------------------------------------------------------------------
	// broker sessions
	// ---------------------------------------------------------------------------------------

	private List<Table> tables_of(Session s) {
		return s.station == null ? net.statistics_tables() : s.station.tables;
	}

	private Table table_of(Session s, String name) {
		for (Table t : tables_of(s)) if (t.name.equalsIgnoreCase(name)) return t;
		// a collect area cloned from a table (1021) is read on the broker under the area's name
		if (s.station != null) for (Network.Area a : s.station.areas) if (a.name.equalsIgnoreCase(name)) return a.table;
		return null;
	}

	private void on_broker(Conn c, Session s, CsiMessage m) throws CsiMessage.MessageException {
		switch (m.message_type) {
		case 400: {
			int tran = m.read_int4();
			boolean temporaries = m.read_bool();
			CsiMessage r = reply(c, s.no, 401);
			r.add_int4(tran);
			r.add_int4(1);
			List<Table> tables = new ArrayList<Table>();
			for (Table t : tables_of(s)) if (temporaries || !t.temporary) tables.add(t);
			r.add_int4(tables.size());
			for (Table t : tables) {
				r.add_wstr(t.name);
				r.add_int4(1);
			}
			break;
		}
		case 430: {
			int tran = m.read_int4();
			Table t = table_of(s, m.read_wstr());
			CsiMessage r = reply(c, s.no, 431);
			r.add_int4(tran);
			r.add_int4(t == null ? 2 : 1);
			if (t != null) write_table_def(r, t);
			break;
		}
		case 413: {
			int tran = m.read_int4();
			Table t = table_of(s, m.read_wstr());
			CsiMessage r = reply(c, s.no, 414);
			r.add_int4(tran);
			r.add_int4(t == null ? 2 : 1);
			if (t != null) {
				r.add_int4(t.records.isEmpty() ? 0 : 1);
				if (!t.records.isEmpty()) {
					r.add_uint4(1);
					r.add_uint4(t.records.get(0).no);
					r.add_uint4(t.newest().no);
					r.add_int8(t.records.get(0).stamp);
					r.add_int8(t.newest().stamp);
				}
			}
			break;
		}
		case 405: start_advise(c, s, m, false); break;
		case 433: start_advise(c, s, m, true); break;
		case 408: case 436: {
			int tran = m.read_int4();
			for (Advise a : c.advises) {
				if (a.session == s && a.tran == tran) {
					a.waiting = true;
					send_records(a);
				}
			}
			break;
		}
		default: reply(c, s.no, 4).add_uint4(1);
		}
	}

	private void write_table_def(CsiMessage r, Table t) {
		r.add_int8(t.interval_nsec);
		r.add_uint4(t.records.size());
		r.add_uint4(t.records.size());
		r.add_int4((int)t.columns.stream().filter(col -> col.sub <= 1).count());
		for (Column col : t.columns) {
			if (col.sub > 1) continue;	// an array column is described once, by its first element
			r.add_wstr(col.name);
			r.add_wstr("");	// description
			r.add_int4(col.type);
			r.add_int4(t.settable ? 276 : 0);	// the command that sets it
			r.add_wstr(col.units);
			r.add_wstr(col.process);
			int arr = col.dim > 0 ? 1 : 0;
			if (col.type == 11) {
				r.add_int4(1 + arr);
				if (arr > 0) r.add_int4(col.dim);
				r.add_int4(col.len);
				r.add_int4(1);	// one piece: the whole string, or the whole array
				r.add_int4(col.len * Math.max(col.dim, 1));
				r.add_int4(1 + arr);
				if (arr > 0) r.add_int4(1);
				r.add_int4(1);
			} else {
				r.add_int4(arr);
				if (arr > 0) r.add_int4(col.dim);
				r.add_int4(1);
				r.add_int4(Math.max(col.dim, 1));
				r.add_int4(arr);
				if (arr > 0) r.add_int4(1);
			}
			r.add_int4(0);	// aliases
		}
	}

	private void start_advise(Conn c, Session s, CsiMessage m, boolean formatted) throws CsiMessage.MessageException {
		Advise a = new Advise();
		a.conn = c;
		a.session = s;
		a.formatted = formatted;
		a.tran = m.read_int4();
		String table_name = m.read_wstr();
		int resp = 1;
		a.table = table_of(s, table_name);
		List<Integer> cols = new ArrayList<Integer>();
		int selectors = m.read_int4();
		for (int i = 0; i < selectors; ++i) {
			String name = m.read_wstr();
			int subs = m.read_int4();
			int sub = subs > 0 ? m.read_int4() : 0;
			m.move_past(4 * Math.max(subs - 1, 0));
			if (a.table != null) {
				Column col = a.table.column(name, sub);
				if (col == null) resp = a.table.column(name) == null ? 3 : 7;	// 7: no such element
				else if (sub == 0 && col.dim > 0) {	// the whole array
					for (Column e : a.table.columns) if (e.name.equals(col.name)) cols.add(a.table.columns.indexOf(e));
				} else cols.add(a.table.columns.indexOf(col));
			}
		}
		if (a.table == null) resp = 2;
		else if (cols.isEmpty())
			for (int i = 0; i < a.table.columns.size(); ++i) cols.add(i);
		a.cols = cols.stream().mapToInt(Integer::intValue).toArray();
		m.read_int4();	// advise options
		int order = m.read_int4();
		if (!formatted) m.read_bool();	// table definition first
		int start = m.read_int4();
		m.read_uint4();	// file mark
		long record_no = m.read_uint4();
		long time_or_interval = m.read_int8();
		long offset = 0;
		String header_station = "", header_table = "";
		if (formatted) {
			if (m.read_int4() != 2) resp = 8;	// TOA5 only
			offset = m.read_uint4();
			String station_name = m.read_wstr();
			String reported_table = m.read_wstr();
			a.toa5_flags = m.read_uint4();
			header_station = station_name.isEmpty() ? broker_name(s) : station_name;
			header_table = reported_table;
		}
		if (order < 1 || order > 4) resp = 4;
		if (start < 1 || start > (formatted ? 6 : 5)) resp = 5;
		if (resp != 1) {
			if (formatted) {
				CsiMessage r = reply(c, s.no, 434);
				r.add_int4(a.tran);
				r.add_int4(resp);
			} else {
				CsiMessage r = reply(c, s.no, 439);
				r.add_int4(a.tran);
				r.add_int4(resp);
			}
			return;
		}
		List<Rec> recs = a.table.records;
		switch (start) {
		case 1: a.next = first_index(recs, r -> r.no >= record_no); break;
		case 2: a.next = first_index(recs, r -> r.stamp >= time_or_interval); break;
		case 3: a.next = Math.max(recs.size() - 1, 0); break;
		case 4: a.next = recs.size(); break;
		case 5: {
			long from = recs.isEmpty() ? 0 : a.table.newest().stamp + time_or_interval;	// an offset from the newest: negative = earlier
			a.next = first_index(recs, r -> r.stamp >= from);
			break;
		}
		default: a.next = (int)Math.max(recs.size() - offset, 0); break;
		}
		if (formatted) {
			CsiMessage r = reply(c, s.no, 434);
			r.add_int4(a.tran);
			r.add_int4(1);
			r.add_str(toa5_header(a, header_station, header_table.isEmpty() ? a.table.name : header_table));
			r.add_str("");
		} else {
			CsiMessage r = reply(c, s.no, 439);
			r.add_int4(a.tran);
			r.add_int4(1);
			r.add_int4(a.cols.length);
			for (int i : a.cols) {
				Column col = a.table.columns.get(i);
				r.add_wstr(col.name);
				r.add_int4(col.type);
				r.add_int4(a.table.settable ? 276 : 0);	// the command that sets it
				r.add_wstr(col.units);
				r.add_wstr(col.process);
				r.add_wstr("");
				if (col.type == 11) {
					r.add_int4(col.dim > 0 ? 2 : 1);
					if (col.dim > 0) r.add_int4(col.dim);
					r.add_int4(col.len);
					r.add_int4(col.len);
				} else {
					r.add_int4(col.dim > 0 ? 1 : 0);
					if (col.dim > 0) r.add_int4(col.dim);
					r.add_int4(1);
				}
				r.add_int4(col.dim > 0 ? (col.sub - 1) * (col.type == 11 ? col.len : 1) + 1 : 1);	// piece offset
			}
		}
		c.advises.add(a);
		a.waiting = true;
		send_records(a);
	}

	private interface RecTest { boolean test(Rec r); }

	private static int first_index(List<Rec> recs, RecTest test) {
		for (int i = 0; i < recs.size(); ++i) if (test.test(recs.get(i))) return i;
		return recs.size();
	}

	private String broker_name(Session s) { return s.station == null ? "__statistics__" : s.station.name; }

	private String toa5_header(Advise a, String station_name, String table_name) {
		Station st = net.station(station_name);
		StringBuilder b = new StringBuilder();
		b.append(csv("TOA5", station_name, st == null ? "" : st.model, st == null ? "" : st.serial,
				st == null ? "" : st.model + ".Std.32", st == null ? "" : st.program, "1234", table_name));
		List<String> names = new ArrayList<String>(), units = new ArrayList<String>(), process = new ArrayList<String>();
		if ((a.toa5_flags & 1) != 0) { names.add("TIMESTAMP"); units.add("TS"); process.add(""); }
		if ((a.toa5_flags & 2) != 0) { names.add("RECORD"); units.add("RN"); process.add(""); }
		for (int i : a.cols) {
			Column col = a.table.columns.get(i);
			names.add(col.full_name());
			units.add(col.units);
			process.add(col.process);
		}
		b.append(csv(names.toArray(new String[0])));
		b.append(csv(units.toArray(new String[0])));
		b.append(csv(process.toArray(new String[0])));
		return b.toString();
	}

	private static String csv(String... items) {
		StringBuilder b = new StringBuilder();
		for (String item : items) {
			if (b.length() > 0) b.append(',');
			b.append('"').append(item).append('"');
		}
		return b.append("\r\n").toString();
	}

	/** Sends the records the advise has not yet sent, if the client is waiting for them. */
	private void send_records(Advise a) {
		List<Rec> recs = a.table.records;
		if (!a.waiting || a.next >= recs.size()) return;
		int n = Math.min(recs.size() - a.next, 100);
		a.waiting = false;
		CsiMessage r = reply(a.conn, a.session.no, a.formatted ? 435 : 407);
		r.add_int4(a.tran);
		if (!a.formatted) r.add_int4(1);
		r.add_int4(n);
		for (int i = 0; i < n; ++i) {
			Rec rec = recs.get(a.next++);
			r.add_uint4(rec.no);
			r.add_uint4(1);	// file mark
			r.add_int8(rec.stamp);
			if (a.formatted) {
				byte[] line = toa5_line(a, rec).getBytes(StandardCharsets.UTF_8);
				r.add_bstr(line, 0, line.length);
			} else {
				int len = 0;
				for (int col : a.cols) len += a.table.columns.get(col).size();
				ByteBuffer block = ByteBuffer.allocate(len);
				for (int col : a.cols) a.table.columns.get(col).encode(rec.values[col], block);
				r.add_int4(len);
				r.add_block(block.array(), 0, len);
			}
		}
	}

	private String toa5_line(Advise a, Rec rec) {
		StringBuilder b = new StringBuilder();
		if ((a.toa5_flags & 1) != 0) {
			LoggerDate stamp = new LoggerDate(rec.stamp);
			String text = stamp.format("%Y-%m-%d %H:%M:%S%x");
			if ((a.toa5_flags & 4) != 0 && text.substring(11, 19).equals("00:00:00")) {
				stamp.add_nsec(-LoggerDate.nsec_per_sec * 86400);
				text = stamp.format("%Y-%m-%d ") + "24:00:00" + text.substring(19);
			}
			b.append('"').append(text).append('"');
		}
		if ((a.toa5_flags & 2) != 0) {
			if (b.length() > 0) b.append(',');
			b.append(rec.no);
		}
		for (int col : a.cols) {
			if (b.length() > 0) b.append(',');
			b.append(a.table.columns.get(col).format(rec.values[col]));
		}
		return b.append("\r\n").toString();
	}

	// ---------------------------------------------------------------------------------------
	// device sessions
	// ---------------------------------------------------------------------------------------

	/** A file or program going to or coming from a station, fragment by fragment. */
	private static class Transfer {
		int tran;
		String name;
		byte[] data;	// what is sent to the client
		int pos, chunk;
		ByteArrayOutputStream in = new ByteArrayOutputStream();	// what the client sends
	}

	private static final Pattern file_name = Pattern.compile("(CPU|USR|CRD):[^:\\\\/*?]+");

	private void on_device(Conn c, Session s, CsiMessage m) throws CsiMessage.MessageException {
		Station st = s.station;
		int type = m.message_type;
		if (type == 297 || type == 237) {	// continue a file or program sent to the client
			int tran = m.read_int4();
			Transfer t = (Transfer)c.transfers.get(s.no);
			if (t != null && t.tran == tran) {
				if (m.read_bool()) c.transfers.remove(s.no);
				else send_fragment(c, s, t, type == 297 ? 296 : 236);
			}
			return;
		}
		int tran = m.read_int4();
		CsiMessage r = reply(c, s.no, reply_type(type));
		r.add_int4(tran);
		switch (type) {
		case 304:	// settings
			r.add_int4(st.settings.size());
			for (Setting set : st.settings.values()) write_setting(r, set);
			break;
		case 206: case 255: {	// clock set and check
			long server = Network.now(), logger = st.clock();
			if (st.unreachable) {	// a communication failure, which the server logs
				r.add_int4(3);
				st.messages.add(new Object[] { server, 2, "no answer from the logger" });
				break;
			}
			if (type == 206) {
				st.clock_offset_nsec = m.whats_left() >= 8 ? m.read_int8() - server : 0;
				st.messages.add(new Object[] { server, 1, "clock set from " + new LoggerDate(logger).format("%Y-%m-%d %H:%M:%S") });
				logger = st.clock();	// the reply tells the clock as the command leaves it
			}
			r.add_int4(type == 206 ? 2 : 1);
			r.add_int8(logger);
			r.add_int8(logger - server);
			break;
		}
		case 332: {	// collect area poll
			Network.Area area = st.area(m.read_wstr());
			if (area == null) {
				r.add_int4(3);
				break;
			}
			long values = area.collect();
			outgoing.remove(outgoing.size() - 1);
			CsiMessage progress = reply(c, s.no, 1008);
			progress.add_int4(tran);
			progress.add_uint4(values);
			progress.add_uint4(values);
			outgoing.add(new Object[] { c, r });
			r.add_int4(1);
			r.add_uint4(values);
			r.add_uint4(values);
			polled(st, true);
			break;
		}
		case 230: {	// manual poll: every area
			if (st.unreachable) {	// a communication failure, as its clock check
				r.add_int4(4);
				st.messages.add(new Object[] { Network.now(), 2, "no answer from the logger" });
				polled(st, false);
				break;
			}
			long values = 0;
			for (Network.Area area : st.areas) values += area.collect();
			outgoing.remove(outgoing.size() - 1);
			CsiMessage progress = reply(c, s.no, 1009);
			progress.add_int4(tran);
			progress.add_uint4(values);
			progress.add_uint4(values);
			outgoing.add(new Object[] { c, r });
			r.add_int4(1);
			polled(st, true);
			break;
		}
		case 319: {	// collect area settings
			Network.Area area = st.area(m.read_wstr());
			if (area == null) {
				r.message_type = 322;
				r.add_int4(3);
				break;
			}
			r.add_int4(area.settings.size());
			for (Setting set : area.settings.values()) write_setting(r, set);
			break;
		}
		case 324: {	// set collect area settings
			Network.Area area = st.area(m.read_wstr());
			if (area == null) {
				r.add_int4(2);
				break;
			}
			int n = (int)m.read_uint4();
			r.add_int4(1);
			r.add_int4(n);
			for (int i = 0; i < n; ++i) {
				int id = (int)m.read_uint4();
				int len = (int)m.read_uint4();
				Setting set = area.settings.get(id);
				r.add_int4(id);
				if (set == null) {
					m.move_past(len);
					r.add_int4(2);	// unsupported
				} else {
					set.read(m);
					r.add_int4(1);
				}
			}
			break;
		}
		case 356:	// hold the link
			m.read_int4();
			s.holds_link = true;
			st.link_until = Network.now() + link_time;
			st.post_std();
			break;
		case 1049:	// keep the link up longer
			st.link_until = Network.now() + link_time;
			st.post_std();
			r.add_int4(1);
			break;
		case 290: {	// list files: each drive's entry (its size is its free bytes), then the drive's files
			Pattern p = glob(m.read_str());
			List<String> names = new ArrayList<String>();
			for (String drive : st.drives.keySet()) {
				names.add(drive);
				for (String name : st.files.keySet()) if (name.regionMatches(true, 0, drive, 0, drive.length())) names.add(name);
			}
			for (String name : st.files.keySet()) if (!names.contains(name)) names.add(name);	// on a drive the network file does not give
			names.removeIf(name -> !p.matcher(name).matches());
			r.add_int4(1);
			r.add_int4(names.size());
			for (String name : names) {
				boolean drive = st.drives.containsKey(name);
				r.add_str(name);
				r.add_int4(drive ? 5 : 6);
				add_attr_bool(r, 1, name.equals(st.program) && st.program_state == 1);
				add_attr_bool(r, 2, name.equals(st.power_up));
				add_attr_bool(r, 3, false);
				r.add_int4(4);
				r.add_int4(4);
				r.add_uint4(drive ? st.free(name) : st.files.get(name).length);
				if (!drive) {
					String updated = new LoggerDate(st.compile_time).format("%Y-%m-%d %H:%M:%S");
					r.add_int4(5);
					r.add_int4(updated.length() + 4);
					r.add_str(updated);
				}
				add_attr_bool(r, 6, name.equals(st.program) && st.program_state == 3);
			}
			break;
		}
		case 295: case 235: {	// send a file or the program to the client
			Transfer t = new Transfer();
			t.tran = tran;
			String name = type == 295 ? st.file_name(m.read_str()) : st.program;
			if (type == 235) m.read_bool();
			t.chunk = (int)(type == 295 ? m.read_uint4() : m.read_int4());
			outgoing.remove(outgoing.size() - 1);
			if (name == null || !st.files.containsKey(name)) {
				CsiMessage fail = reply(c, s.no, type + 1);
				fail.add_int4(tran);
				fail.add_int4(type == 295 ? 6 : 4);	// no such file
				break;
			}
			t.data = st.files.get(name);
			c.transfers.put(s.no, t);
			send_fragment(c, s, t, type + 1);
			break;
		}
		case 292: case 232: {	// a file or a program from the client
			Transfer t = (Transfer)c.transfers.get(s.no);
			boolean program = type == 232, last;
			if (program) last = m.read_bool(); else { m.read_bool(); last = false; }
			byte[] block = m.read_block(m.read_int4());
			if (program) m.read_bool(); else last = m.read_bool();
			if (t == null || t.tran != tran) {
				t = new Transfer();
				t.tran = tran;
				t.name = m.read_str();
				if (program && !t.name.contains(":")) t.name = "CPU:" + t.name;	// a program goes to CPU: by default
				c.transfers.put(s.no, t);
			}
			if (!file_name.matcher(t.name).matches()) {
				c.transfers.remove(s.no);
				r.add_int4(4);	// invalid file name
				break;
			}
			t.in.write(block, 0, block.length);
			r.add_int4(program ? 0 : 1);
			CsiMessage status = reply(c, s.no, type + 2);
			status.add_int4(tran);
			if (!last) {
				if (program) outgoing.remove(status_index());
				else { status.add_int4(2); status.add_uint4(t.in.size()); }
				break;
			}
			c.transfers.remove(s.no);
			if (program) {	// all of it is in: the logger compiles it (385 event 1) before the status
				CsiMessage compiling = new CsiMessage(s.no, 385);
				compiling.add_int4(tran);
				compiling.add_int4(1);
				outgoing.add(outgoing.size() - 1, new Object[] { c, compiling });
			}
			String name = st.file_name(t.name) != null ? st.file_name(t.name) : t.name;
			st.files.put(name, t.in.toByteArray());
			status.add_int4(program ? 0 : 1);
			status.add_uint4(t.in.size());
			if (program) {
				status.add_uint4(t.in.size());
				run_program(st, name);
			}
			break;
		}
		case 386: r.add_int4(file_control(st, m.read_int4(), m.read_str(), m.read_str())); break;
		case 1030: {	// program statistics
			byte[] prog = st.program == null ? null : st.files.get(st.program);
			r.add_int4(1);
			r.add_str(st.model + ".Std.32");
			r.add_uint2(0x1a2b);
			r.add_str(st.serial);
			r.add_str(st.power_up == null ? "" : st.power_up);
			r.add_int4(prog == null ? 0 : st.program_state);
			r.add_str(prog == null ? "" : st.program);
			r.add_uint2(prog == null ? 0 : signature(prog));
			r.add_int8(st.compile_time);
			r.add_str(prog == null ? "" : st.program + " compiled");
			r.add_str(st.name);
			break;
		}
		case 310: logger_query(c, s, m, r, tran); break;
		case 276: r.add_int4(set_value(st, m)); break;
		case 1027:	// warning and fault messages
			r.add_int4(st.messages.size());
			for (Object[] msg : st.messages) {
				r.add_wstr(st.name);
				r.add_int8((Long)msg[0]);
				r.add_int4((Integer)msg[1]);
				r.add_str((String)msg[2]);
			}
			break;
		case 252: {	// table definitions: 1 merge, 2 remove then merge
			if (m.read_uint4() == 2) {
				st.tables.removeIf(t -> t.temporary);
				for (Network.Area a : st.areas) a.collected = 0;
			}
			r.add_int4(1);
			break;
		}
		case 1021: {	// clone a collect area from some of a table's columns
			m.read_wstr();
			Table t = st.table(m.read_wstr());
			m.read_bool();
			int n = m.read_int4();
			for (int i = 0; i < n; ++i) {
				m.read_wstr();
				m.move_past(4 * m.read_int4());
			}
			int option = m.read_int4();
			m.read_uint4();
			long record_no = m.read_uint4();
			long nsec = m.read_int8();
			if (t == null) {
				r.add_int4(3);
				break;
			}
			Network.Area area = new Network.Area(t.name + "_" + (st.areas.size() + 1), t);
			List<Rec> recs = t.records;
			switch (option) {
			case 1: area.collected = first_index(recs, x -> x.no >= record_no); break;
			case 2: area.collected = first_index(recs, x -> x.stamp >= nsec); break;
			case 3: area.collected = Math.max(recs.size() - 1, 0); break;
			case 5: {
				long from = recs.isEmpty() ? 0 : t.newest().stamp + nsec;	// an offset from the newest: negative = earlier
				area.collected = first_index(recs, x -> x.stamp >= from);
				break;
			}
			default: area.collected = recs.size(); break;
			}
			st.areas.add(area);
			r.add_int4(1);
			r.add_wstr(area.name);
			break;
		}
		default:
			outgoing.remove(outgoing.size() - 1);
			reply(c, s.no, 4).add_uint4(1);
		}
	}

	private static int reply_type(int type) {
		switch (type) {
		case 206: return 208;
		case 255: return 256;
		case 332: return 334;
		case 230: return 254;
		case 319: return 320;
		case 1021: return 1022;
		default: return type + 1;
		}
	}

	private int status_index() { return outgoing.size() - 1; }

	/** How long a CommResourceManager keeps the link, from its start or its last reset. */
	private static final long link_time = 60 * LoggerDate.nsec_per_sec;

	private void release_link(Station st) {
		st.link_until = 0;
		st.post_std();
	}

	private void polled(Station st, boolean collected) {
		long now = Network.now();
		st.attempts++;
		if (!collected) st.failures++;
		st.last_attempt = now;
		if (collected) st.last_collect = now;
		st.post_std();
		st.post_hist();
	}

	private static void write_setting(CsiMessage r, Setting set) {
		r.add_int4(set.id);
		r.add_int4(set.length());
		set.write(r);
	}

	private static void add_attr_bool(CsiMessage r, int id, boolean value) {
		r.add_int4(id);
		r.add_int4(1);
		r.add_bool(value);
	}

	private static Pattern glob(String pattern) {
		if (pattern.isEmpty()) pattern = "*";
		StringBuilder b = new StringBuilder("(?i)");
		for (char ch : pattern.toCharArray())
			b.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
		return Pattern.compile(b.toString());
	}

	private static int signature(byte[] data) {
		int sig = 0;
		for (byte b : data) sig = (sig * 31 + (b & 0xFF)) & 0xFFFF;
		return sig;
	}

	private void send_fragment(Conn c, Session s, Transfer t, int type) {
		int len = Math.min(t.chunk, t.data.length - t.pos);
		boolean last = t.pos + len >= t.data.length;
		CsiMessage r = reply(c, s.no, type);
		r.add_int4(t.tran);
		r.add_int4(type == 296 ? (last ? 1 : 2) : (last ? 0 : 1));
		r.add_int4(len);
		r.add_block(t.data, t.pos, len);
		t.pos += len;
		if (last) c.transfers.remove(s.no);
	}

	private void run_program(Station st, String name) {
		st.program = name;
		st.program_state = 1;
		st.compile_time = Network.now();
		Table status = st.table("Status");	// the station's status table tells of the running program
		if (status != null && status.newest() != null) {
			Object[] values = status.newest().values.clone();
			byte[] prog = st.files.get(name);
			long start = st.clock();
			Object[][] program = { { "ProgName", name }, { "StartTime", start }, { "ProgSignature", signature(prog) },
					{ "RunSignature", signature((name + new String(prog, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1)) },
					{ "CompileResults", name + " compiled" } };
			for (Object[] v : program)
				if (status.column((String)v[0]) != null) values[status.columns.indexOf(status.column((String)v[0]))] = v[1];
			status.append(start, values);
		}
	}

	/** FileController's commands; returns the answer's code. */
	private int file_control(Station st, int command, String file1, String file2) {
		String name = st.file_name(file1);
		switch (command) {
		case 1: case 6: case 10: case 13: case 14: case 21:	// compile and run
			if (name == null) return 6;
			run_program(st, name);
			if (command == 1 || command == 6 || command == 13) st.power_up = name;
			if (command == 13 || command == 14) for (Table t : st.tables) t.records.clear();
			if (command == 21) st.program_state = 3;
			return 1;
		case 2:	// run on power up
			if (name == null) return 6;
			st.power_up = name;
			return 1;
		case 3:	// hide
			return name == null ? 6 : 1;
		case 4:	// delete
			if (name == null) return 6;
			st.files.remove(name);
			if (name.equals(st.program)) st.program_state = 0;
			return 1;
		case 5: {	// format a drive
			String drive = file1.endsWith(":") ? file1 : file1 + ":";
			st.files.keySet().removeIf(f -> f.toUpperCase().startsWith(drive.toUpperCase()));
			if (st.program != null && !st.files.containsKey(st.program)) st.program_state = 0;
			return 1;
		}
		case 7: case 8:	// stop the program
			if (command == 8) for (Table t : st.tables) t.records.clear();
			st.program_state = 0;
			return 1;
		case 9:	// memory reset
			st.files.clear();
			st.program_state = 0;
			for (Table t : st.tables) t.records.clear();
			return 1;
		case 11: st.program_state = 3; return 1;	// pause
		case 12: st.program_state = 1; return 1;	// resume
		case 15: case 16: case 17: case 18: case 19: case 20: {	// move or copy
			if (name == null) return 6;
			if (!file_name.matcher(file2).matches()) return 6;
			byte[] content = st.files.get(name);
			if (command <= 17) st.files.remove(name);
			st.files.put(file2, content);
			if (command != 15 && command != 18) run_program(st, file2);
			return 1;
		}
		default: return 8;	// unsupported
		}
	}

	private int query_no = 0;

	/** LoggerQuery: copies a table's records into a temporary table of the station's broker. */
	private void logger_query(Conn c, Session s, CsiMessage m, CsiMessage r, int tran) throws CsiMessage.MessageException {
		Station st = s.station;
		Table t = st.table(m.read_wstr());
		int mode = m.read_int4();
		long begin = m.read_int8(), end = m.read_int8();
		long count = m.read_uint4(), begin_no = m.read_uint4(), end_no = m.read_uint4();
		m.read_bool();
		long backfill = m.read_int8();
		if (t == null || t.temporary) {
			r.message_type = 313;
			r.add_int4(3);	// invalid table name
			return;
		}
		Network.Area area = st.area(t.name);
		List<Rec> recs = t.records;
		int from = 0, to = recs.size();
		switch (mode) {
		case 1: from = first_index(recs, x -> x.stamp >= begin); to = first_index(recs, x -> x.stamp >= end); break;
		case 2: from = (int)Math.max(recs.size() - count, 0); break;
		case 3: from = first_index(recs, x -> x.no >= begin_no); to = first_index(recs, x -> x.no > end_no); break;
		case 4: from = area.collected; break;
		case 6: from = first_index(recs, x -> x.no >= begin_no); break;
		case 7: {
			long since = st.clock() - backfill;
			from = first_index(recs, x -> x.stamp >= since);
			break;
		}
		default: break;
		}
		Table temp = new Table("__" + t.name + "_query" + (++query_no) + "__", 0);
		temp.temporary = true;
		temp.columns.addAll(t.columns);
		for (int i = from; i < Math.max(from, to); ++i) temp.records.add(recs.get(i));
		st.tables.add(temp);
		area.collected = Math.max(area.collected, Math.max(from, to));
		r.add_int4(1);	// temporary table made
		r.add_wstr(temp.name);
		r.add_uint4(0);
		CsiMessage done = reply(c, s.no, 311);
		done.add_int4(tran);
		done.add_int4(3);	// all collected
		done.add_wstr(temp.name);
		done.add_uint4(temp.records.size());
		if (!temp.records.isEmpty()) {
			done.add_uint4(temp.records.get(0).no);
			done.add_uint4(temp.newest().no);
		}
	}

	/** ValueSetter: sets a value of a settable table, which gets a new record; returns the code. */
	private int set_value(Station st, CsiMessage m) throws CsiMessage.MessageException {
		Table t = st.table(m.read_wstr());
		String column = m.read_wstr();
		int type = m.read_int4();
		int subs = m.read_int4();
		int sub = subs > 0 ? m.read_int4() : 0;
		m.move_past(4 * Math.max(subs - 1, 0));
		Object value;
		switch (type) {
		case 2: case 21: value = m.read_uint2(); break;
		case 3: case 22: value = m.read_uint4(); break;
		case 5: case 19: case 30: value = (int)m.read_int2(); break;
		case 8: case 9: value = m.read_float(); break;
		case 10: case 17: value = m.read_bool(); break;
		case 11: value = m.read_str(); break;
		default: value = m.read_int4(); break;
		}
		if (t == null || t.temporary) return 3;
		Column col = t.column(column, sub);
		if (col == null) return 4;
		if (!t.settable) return 2;	// read only
		Object converted;
		if (col.type == 11) converted = value.toString();
		else if (value instanceof String) return 10;	// no conversion from a string
		else if (col.type == 10) converted = value instanceof Boolean ? value : ((Number)value).intValue() != 0;
		else {
			Number n = value instanceof Boolean ? ((Boolean)value ? -1 : 0) : (Number)value;
			converted = col.type == 9 ? (Object)n.floatValue() : col.type == 6 ? (Object)n.intValue() : (Object)n.longValue();
		}
		Rec newest = t.newest();
		Object[] values = newest == null ? new Object[t.columns.size()] : newest.values.clone();
		values[t.columns.indexOf(col)] = converted;
		t.append(st.clock(), values);
		return 1;
	}
}
