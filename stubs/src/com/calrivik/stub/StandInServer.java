package com.calrivik.stub;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.stub.Network.Column;
import com.calrivik.stub.Network.Rec;
import com.calrivik.stub.Network.Setting;
import com.calrivik.stub.Network.Station;
import com.calrivik.stub.Network.Table;
import com.calrivik.stub.Network.View;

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
					byte[] buff = new byte[len];
					in.readFully(buff);
					CsiMessage m = new CsiMessage(buff, 0, len);
					synchronized (net) {
						try {
							dispatch(this, m);
						} catch (CsiMessage.MessageException e) {
							reply(this, m.session_no, 4).add_uint4(2);
							flush();
						}
					}
				}
			} catch (IOException e) {
				synchronized (net) { close(); }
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
		flush();
	}

	private void close_session(Conn c, int no) {
		c.sessions.remove(no);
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
			logon_ack(c, s, 930, tran, ok);
			return;
		}
		if (type == 124) {
			int tran = m.read_int4();
			String user = m.read_wstr();
			String password = m.read_wstr();
			logon_ack(c, s, 125, tran, password.equals(net.users.get(user)));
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

	private void logon_ack(Conn c, Session s, int type, int tran, boolean ok) {
		s.logged_on = ok;
		CsiMessage r = reply(c, s.no, type);
		r.add_int4(tran);
		r.add_bool(ok);
		r.add_bool(ok);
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
			for (Table t : tables_of(s)) if (temporaries || !t.name.startsWith("__")) tables.add(t);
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
		r.add_int4(t.columns.size());
		for (Column col : t.columns) {
			r.add_wstr(col.name);
			r.add_wstr("");	// description
			r.add_int4(col.type);
			r.add_int4(col.type == 11 || t.name.startsWith("__") ? 0 : 1);	// settable
			r.add_wstr(col.units);
			r.add_wstr(col.process);
			if (col.type == 11) {
				r.add_int4(1);
				r.add_int4(col.len);
				r.add_int4(1);	// one piece: the whole string
				r.add_int4(col.len);
				r.add_int4(1);
				r.add_int4(1);
			} else {
				r.add_int4(0);
				r.add_int4(1);
				r.add_int4(1);
				r.add_int4(0);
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
			m.move_past(4 * subs);
			if (a.table != null) {
				Column col = a.table.column(name);
				if (col == null) resp = 3;
				else cols.add(a.table.columns.indexOf(col));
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
			long from = recs.isEmpty() ? 0 : a.table.newest().stamp - time_or_interval;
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
				r.add_int4(0);
				r.add_wstr(col.units);
				r.add_wstr(col.process);
				r.add_wstr("");
				if (col.type == 11) {
					r.add_int4(1);
					r.add_int4(col.len);
					r.add_int4(col.len);
				} else {
					r.add_int4(0);
					r.add_int4(1);
				}
				r.add_int4(1);	// piece offset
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
			names.add(col.name);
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

	/** A table has new records: send them to every advise that is waiting on it. */
	void table_changed(Table t) {
		for (Conn c : conns)
			for (Advise a : c.advises)
				if (a.table == t) send_records(a);
	}

	// ---------------------------------------------------------------------------------------
	// device sessions
	// ---------------------------------------------------------------------------------------

	private void on_device(Conn c, Session s, CsiMessage m) throws CsiMessage.MessageException {
		Station st = s.station;
		switch (m.message_type) {
		case 304: {
			CsiMessage r = reply(c, s.no, 305);
			r.add_int4(m.read_int4());
			r.add_int4(st.settings.size());
			for (Setting set : st.settings.values()) {
				r.add_int4(set.id);
				r.add_int4(set.length());
				set.write(r);
			}
			break;
		}
		default: reply(c, s.no, 4).add_uint4(1);
		}
	}
}
