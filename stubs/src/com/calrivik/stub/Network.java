package com.calrivik.stub;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.messaging.CsiMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's network: users, views and stations with their settings, tables, files,
 * program and clock, read from a plain text file (the format is described at the top of
 * stubs/network.txt).  StandInServer reads and changes it under its lock.
 */
public class Network {

	public String server_name = "StandIn";
	public final Map<String, String> users = new LinkedHashMap<String, String>();
	public final Map<String, Integer> access = new LinkedHashMap<String, Integer>();	// announced access levels
	public final List<View> views = new ArrayList<View>();
	public final List<Station> stations = new ArrayList<Station>();

	public static class View {
		int id;
		String name;
		List<String> stations = new ArrayList<String>();
	}

	public static class Setting {
		int id;
		String kind;	// u1, u2, u4, bool, str, wstr
		String value;

		Setting(int id_, String kind_, String value_) { id = id_; kind = kind_; value = value_; }

		void write(CsiMessage m) {
			switch (kind) {
			case "u1": m.add_uint1(Integer.parseInt(value)); break;
			case "u2": m.add_uint2(Integer.parseInt(value)); break;
			case "u4": m.add_uint4(Long.parseLong(value)); break;
			case "bool": m.add_bool(Boolean.parseBoolean(value)); break;
			case "wstr": m.add_wstr(value); break;
			default: m.add_str(value); break;
			}
		}

		/** Reads a value of this setting's kind from m into value. */
		void read(CsiMessage m) throws CsiMessage.MessageException {
			switch (kind) {
			case "u1": value = Integer.toString(m.read_uint1()); break;
			case "u2": value = Integer.toString(m.read_uint2()); break;
			case "u4": value = Long.toString(m.read_uint4()); break;
			case "bool": value = Boolean.toString(m.read_bool()); break;
			case "wstr": value = m.read_wstr(); break;
			default: value = m.read_str(); break;
			}
		}

		int length() {
			CsiMessage m = new CsiMessage(0, 0);
			write(m);
			return m.get_body_len();
		}
	}

	public static class Column {
		String name, units, process;
		int type;	// 9 ieee4, 6 int4, 11 ascii, 10 bool, 14 nsec, 29 time
		int len = 1;	// bytes of an ascii column
		int dim, sub;	// an array column's size and this element's subscript; 0 for a scalar

		String full_name() { return dim == 0 ? name : name + "(" + sub + ")"; }

		int size() {
			switch (type) {
			case 11: return len;
			case 10: return 1;
			case 14: case 29: return 8;
			default: return 4;
			}
		}

		Object parse(String text) {
			text = text.trim();
			switch (type) {
			case 9: return Float.parseFloat(text);
			case 6: return Integer.parseInt(text);
			case 10: return text.equalsIgnoreCase("true") || text.equals("-1") || text.equals("1");
			case 14: case 29: return LoggerDate.fromStr(text).get_elapsed();
			default: return text;
			}
		}

		void encode(Object value, ByteBuffer out) {
			switch (type) {
			case 9: out.putFloat((Float)value); break;
			case 6: out.putInt((Integer)value); break;
			case 10: out.put((byte)((Boolean)value ? 0xFF : 0)); break;
			case 29: out.putLong((Long)value); break;
			case 14: {
				long nsec = (Long)value;
				out.putInt((int)Math.floorDiv(nsec, LoggerDate.nsec_per_sec));
				out.putInt((int)Math.floorMod(nsec, LoggerDate.nsec_per_sec));
				break;
			}
			default: {
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				for (int i = 0; i < len; ++i) out.put(i < bytes.length ? bytes[i] : 0);
			}
			}
		}

		/** The value as a TOA5 data file shows it. */
		String format(Object value) {
			switch (type) {
			case 11: return "\"" + value + "\"";
			case 14: case 29: return "\"" + new LoggerDate((Long)value).format("%Y-%m-%d %H:%M:%S%x") + "\"";
			case 10: return (Boolean)value ? "-1" : "0";
			case 9: {
				float f = (Float)value;
				return f == Math.rint(f) ? Integer.toString((int)f) : Float.toString(f);
			}
			default: return value.toString();
			}
		}
	}

	public static class Rec {
		long no;
		long stamp;
		Object[] values;
	}

	public static class Table {
		String name;
		long interval_nsec;
		final List<Column> columns = new ArrayList<Column>();
		final List<Rec> records = new ArrayList<Rec>();
		long next_no = 1;
		boolean settable;	// its values can be set (a table of the station with interval 0)
		boolean temporary;	// made by a query

		Table(String name_, long interval_sec) { name = name_; interval_nsec = interval_sec * LoggerDate.nsec_per_sec; }

		Column column(String name) { return column(name, 0); }

		/** The column, or the element of an array column, of that name and subscript (0 = the first). */
		Column column(String name, int sub) {
			for (Column c : columns) if (c.name.equalsIgnoreCase(name) && (sub == 0 || c.sub == sub)) return c;
			return null;
		}

		Column add_column(String name, int type, String units, String process) {
			Column c = new Column();
			c.name = name; c.type = type; c.units = units; c.process = process;
			columns.add(c);
			return c;
		}

		Rec append(long stamp, Object[] values) {
			Rec r = new Rec();
			r.no = next_no++;
			r.stamp = stamp;
			r.values = values;
			records.add(r);
			return r;
		}

		Rec newest() { return records.isEmpty() ? null : records.get(records.size() - 1); }
	}

	/** A collect area: a table (or some of its columns) and how far it has been collected. */
	public static class Area {
		String name;
		Table table;
		int collected;	// records of table collected so far
		final Map<Integer, Setting> settings = new LinkedHashMap<Integer, Setting>();

		Area(String name_, Table table_) { name = name_; table = table_; }

		/** Collects what is new; returns the count of values collected. */
		long collect() {
			long values = (long)(table.records.size() - collected) * table.columns.size();
			collected = table.records.size();
			return values;
		}
	}

	public static class Station {
		String name, model, serial;
		int type;
		long clock_offset_nsec;
		String program, power_up;
		int program_state = 1;	// 0 no program, 1 running, 2 compile error, 3 paused
		long compile_time = now();
		final Map<Integer, Setting> settings = new LinkedHashMap<Integer, Setting>();
		final List<Area> areas = new ArrayList<Area>();
		final List<Table> tables = new ArrayList<Table>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		final Map<String, Long> drives = new LinkedHashMap<String, Long>();	// a drive ("CPU:") and its size in bytes
		final List<Object[]> messages = new ArrayList<Object[]>();	// stamp, severity, text
		Table std, hist;
		// statistics
		long last_collect, last_attempt;
		int attempts, failures;
		long link_until;	// the link is held until this server time; 0 = no link
		public boolean unreachable;	// the logger gives no answer ("unreachable" line): its clock check and manual poll fail

		Table table(String name) {
			for (Table t : tables) if (t.name.equalsIgnoreCase(name)) return t;
			return null;
		}

		Area area(String name) {
			for (Area a : areas) if (a.name.equalsIgnoreCase(name)) return a;
			return null;
		}

		String file_name(String name) {
			for (String f : files.keySet()) if (f.equalsIgnoreCase(name)) return f;
			return null;
		}

		long clock() { return now() + clock_offset_nsec; }

		/** A drive's free bytes: its size less the sizes of its files. */
		long free(String drive) {
			long free = drives.get(drive);
			for (String f : files.keySet()) if (f.regionMatches(true, 0, drive, 0, drive.length())) free -= files.get(f).length;
			return free;
		}

		/** A classic logger's status in its "_std" table, from the network file's "classic" line: memory code, overruns, watchdog resets, lithium battery, low 12 V stops. */
		final Object[] classic_std = { 0, 0, 0, 0f, 0 };

		/** Appends a record of the station's state to its "_std" table. */
		void post_std() {
			long now = now();
			int line_state = link_until > now ? 3 : 2;
			int link_left = link_until > now ? (int)((link_until - now) / LoggerDate.nsec_per_msec) : 0;
			Object[] values = java.util.Arrays.copyOf(new Object[] { line_state, 1, last_collect,
					last_collect + 3600 * LoggerDate.nsec_per_sec, last_attempt, 0, link_left }, std.columns.size());
			System.arraycopy(classic_std, 0, values, 7, values.length - 7);
			std.append(now, values);
		}

		void post_hist() {
			hist.append(now(), new Object[] { attempts, 0, failures });
		}
	}

	public static long now() { return LoggerDate.system().get_elapsed(); }

	public Station station(String name) {
		for (Station s : stations) if (s.name.equalsIgnoreCase(name)) return s;
		return null;
	}

	/** Appends a record, written as the network file's "record" line writes it, to a station's table. */
	public synchronized void add_record(String station_name, String table_name, String record) {
		Table table = station(station_name).table(table_name);
		String[] items = record.split(";");
		Object[] values = new Object[table.columns.size()];
		for (int i = 0; i < values.length; ++i) values[i] = table.columns.get(i).parse(items[i + 1]);
		table.append(LoggerDate.fromStr(items[0]).get_elapsed(), values);
	}

	/** The "<station>_std" and "<station>_hist" tables of the "__statistics__" broker. */
	public List<Table> statistics_tables() {
		List<Table> rtn = new ArrayList<Table>();
		for (Station s : stations) { rtn.add(s.std); rtn.add(s.hist); }
		return rtn;
	}

	private static int type_code(String name) {
		switch (name) {
		case "ieee4": return 9;
		case "int4": return 6;
		case "bool": return 10;
		case "nsec": return 14;
		case "time": return 29;
		default: return 11;
		}
	}

	private static String word(String w) { return w.equals("\"\"") ? "" : w; }

	public static Network load(Path path) throws IOException {
		Network net = new Network();
		Station station = null;
		Table table = null;
		int line_no = 0;
		for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
			++line_no;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] w = line.split("\\s+");
			String rest = line.substring(w[0].length()).trim();
			try {
				switch (w[0]) {
				case "server": net.server_name = rest; break;
				case "user":
					net.users.put(w[1], w[2]);
					if (w.length > 3) net.access.put(w[1], Integer.parseInt(w[3]));
					break;
				case "view": {
					View v = new View();
					v.id = Integer.parseInt(w[1]);
					v.name = w[2];
					for (String s : w[3].split(";")) v.stations.add(s);
					net.views.add(v);
					break;
				}
				case "station":
					station = new Station();
					station.name = w[1];
					station.type = Integer.parseInt(w[2]);
					station.model = w[3];
					station.serial = w[4];
					station.clock_offset_nsec = Long.parseLong(w[5]) * LoggerDate.nsec_per_sec;
					station.program = station.power_up = w[6];
					station.std = new Table(station.name + "_std", 0);
					station.std.add_column("Line State", 6, "", "Smp");
					station.std.add_column("Collection State", 6, "", "Smp");
					station.std.add_column("Last Data Collection", 14, "", "Smp");
					station.std.add_column("Next Data Collection", 14, "", "Smp");
					station.std.add_column("Last_Collect_Attempt", 14, "", "Smp");
					station.std.add_column("Polling_Active", 6, "", "Smp");
					station.std.add_column("Link Time Remaining", 6, "msec", "Smp");
					if (station.type <= 5 || station.type == 18 || station.type == 20) {	// a classic logger's status
						station.std.add_column("Memory_Size_Code", 6, "", "Smp");
						station.std.add_column("Program_Table_Overruns_Count", 6, "", "Smp");
						station.std.add_column("Watchdog_Timer_Reset Count", 6, "", "Smp");
						station.std.add_column("Lith_Batt_Volt", 9, "V", "Smp");
						station.std.add_column("Low_Volt_Stopped", 6, "", "Smp");
					}
					station.hist = new Table(station.name + "_hist", 0);
					station.hist.add_column("Attempts", 6, "", "Smp");
					station.hist.add_column("Retries", 6, "", "Smp");
					station.hist.add_column("Failures", 6, "", "Smp");
					station.post_std();
					station.post_hist();
					net.stations.add(station);
					table = null;
					break;
				case "setting":
					station.settings.put(Integer.parseInt(w[1]), new Setting(Integer.parseInt(w[1]), w[2],
							line.split("\\s+", 4)[3]));
					break;
				case "areasetting":
					station.areas.get(station.areas.size() - 1).settings.put(Integer.parseInt(w[1]),
							new Setting(Integer.parseInt(w[1]), w[2], line.split("\\s+", 4)[3]));
					break;
				case "file": {
					byte[] content;
					if (w[2].equals("gen")) {
						content = new byte[Integer.parseInt(w[3])];
						for (int i = 0; i < content.length; ++i) content[i] = (byte)(i % 251);
					} else
						content = line.split("\\s+", 4)[3].getBytes(StandardCharsets.UTF_8);
					station.files.put(w[1], content);
					break;
				}
				case "drive":
					station.drives.put(w[1], Long.parseLong(w[2]));
					break;
				case "classic":	// its values in the "_std" record already posted and in those to come
					for (int i = 0; i < station.classic_std.length; ++i) station.classic_std[i] = station.std.columns.get(7 + i).parse(w[i + 1]);
					System.arraycopy(station.classic_std, 0, station.std.newest().values, 7, station.classic_std.length);
					break;
				case "unreachable": station.unreachable = true; break;
				case "message":
					station.messages.add(new Object[] { now(), Integer.parseInt(w[1]), line.split("\\s+", 3)[2] });
					break;
				case "table":
					table = new Table(w[1], Long.parseLong(w[2]));
					table.settable = table.interval_nsec == 0;
					station.tables.add(table);
					station.areas.add(new Area(table.name, table));
					break;
				case "column": {	// an array column <type>[<size>] is one Column per element
					String[] spec = w[2].split("[:\\[\\]]");
					int dim = w[2].contains("[") ? Integer.parseInt(spec[spec.length - 1]) : 0;
					for (int j = 1; j <= Math.max(dim, 1); ++j) {
						Column c = table.add_column(w[1], type_code(spec[0]), word(w[3]), word(w[4]));
						if (c.type == 11) c.len = Integer.parseInt(spec[1]);
						c.dim = dim;
						c.sub = dim == 0 ? 0 : j;
					}
					break;
				}
				case "record": {
					String[] items = rest.split(";");
					Object[] values = new Object[table.columns.size()];
					for (int i = 0; i < values.length; ++i) values[i] = table.columns.get(i).parse(items[i + 1]);
					table.append(LoggerDate.fromStr(items[0]).get_elapsed(), values);
					break;
				}
				default: throw new IllegalArgumentException("unknown item " + w[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException(path + ":" + line_no + ": " + e.getMessage(), e);
			}
		}
		return net;
	}
}
