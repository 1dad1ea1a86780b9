package com.calrivik.coratools.cora.device;

import static com.calrivik.coratools.StandIn.await;
import static com.calrivik.coratools.StandIn.logon;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.calrivik.coratools.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Files and programs on the stations' drives. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	StandIn standin;
	final List<String> seen = new ArrayList<String>();
	final List<Long> progress = new ArrayList<Long>();

	@Before public void setUp() throws Exception { standin = new StandIn(); }
	@After public void tearDown() { standin.stop(); }

	/**
	 * Returns one line holding the outcome and, for each entry, drive plus name, size and any run,
	 * power-up or paused flags.
	 */
	private String list(String station, String pattern) {
		seen.clear();
		FilesLister lister = logon(new FilesLister());
		lister.device_name = station;
		lister.pattern = pattern;
		lister.start((l, outcome, entries) -> {
			// An entry with an empty file name prints as just its drive and size, as in "CPU:
			// 131000".
			StringBuilder b = new StringBuilder(outcome.name());
			for (FilesListerEntry e : entries)
				b.append("; ").append(e.get_device()).append(e.get_file_name()).append(' ').append(e.attr_file_size)
						.append(e.attr_run_now ? " run" : "").append(e.attr_run_power_up ? " power-up" : "")
						.append(e.attr_paused ? " paused" : "");
			seen.add(b.toString());
		}, standin.router());
		await(() -> !seen.isEmpty());
		// Only the first recorded result is returned; the lister is expected to call back once.
		return seen.get(0);
	}

	private byte[] receive(String station, String name) {
		seen.clear();
		progress.clear();
		// Collects every received fragment, so the returned array is the whole file even when it
		// came in pieces.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileReceiver receiver = logon(new FileReceiver());
		receiver.device_name = station;
		receiver.file_name = name;
		receiver.start(new FileReceiverClient() {
			public void on_complete(FileReceiver r, OutcomeType outcome) { seen.add(outcome.name()); }
			// Records the running total after each fragment, not the fragment's own size.
			public void on_fragment(FileReceiver r, long total) { progress.add(total); }
		}, new FileReceiverStreamSink(out), standin.router());
		await(() -> !seen.isEmpty());
		return out.toByteArray();
	}

	private String send(String station, String name, byte[] content) {
		seen.clear();
		progress.clear();
		FileSender sender = logon(new FileSender());
		sender.device_name = station;
		sender.logger_file_name = name;
		sender.start(new FileSenderClient() {
			public void on_complete(FileSender s, OutcomeType outcome) { seen.add(outcome.name()); }
			// Records bytes sent so far, so a 3000-byte send yields 2048 then 3000.
			public void on_fragment_sent(FileSender s, long sent, long total) { progress.add(sent); }
		}, new FileSenderStreamSource(new ByteArrayInputStream(content)), standin.router());
		await(() -> !seen.isEmpty());
		return seen.get(0);
	}

	private String control(FileController.CommandType command, String file1, String file2) {
		seen.clear();
		FileController controller = logon(new FileController());
		// Every control command targets Weather1.
		controller.device_name = "Weather1";
		controller.command = command;
		controller.file1 = file1;
		controller.file2 = file2;
		controller.start((c, outcome) -> seen.add(outcome.name()), standin.router());
		await(() -> !seen.isEmpty());
		return seen.get(0);
	}

	/**
	 * Filled by the stats callback and returned once the outcome has arrived; it keeps the last
	 * value between calls.
	 */
	private ProgramStats stats;

	private ProgramStats stats(String station) {
		seen.clear();
		ProgramStatsGetter getter = logon(new ProgramStatsGetter());
		getter.device_name = station;
		getter.start((g, outcome, stats_) -> { seen.add(outcome.name()); stats = stats_; }, standin.router());
		await(() -> !seen.isEmpty());
		return stats;
	}

	@Test public void listFilesWithTheirAttributes() {
		assertEquals("outcome_success; CPU: 131000; CPU:weather.cr1 50 run power-up; CPU:notes.txt 22", list("Weather1", "CPU:*"));
		assertEquals("outcome_success; USR:big.dat 5000", list("Weather1", "*.dat"));
		assertEquals("outcome_failure_invalid_device_name", list("Nowhere", "*"));
	}

	@Test public void receiveInFragments() {
		byte[] data = receive("Weather1", "USR:big.dat");
		assertEquals("[outcome_success]", seen.toString());
		// The file comes in fragments of up to 2048 bytes: 2048, 4096, then the 904-byte rest
		// reaching 5000.
		assertEquals("[2048, 4096, 5000]", progress.toString());
		// Each byte must equal its index mod 251, read unsigned, e.g. index 251 holds 0 and 260
		// holds 9.
		for (int i = 0; i < data.length; ++i) assertEquals(i % 251, data[i] & 0xFF);
		assertEquals(5000, data.length);

		receive("Weather1", "CPU:missing.txt");
		// Only a failure is required here, not any particular failure type.
		assertNotEquals("[outcome_success]", seen.toString());
	}

	@Test public void sendThenListAndReadBack() {
		byte[] content = new byte[3000];
		// Byte i is the low eight bits of i*7, so the content is not one repeated value and
		// misordering would show.
		for (int i = 0; i < content.length; ++i) content[i] = (byte)(i * 7);
		assertEquals("outcome_success", send("Pump2", "USR:sent.bin", content));
		assertEquals("[2048, 3000]", progress.toString());
		assertEquals("outcome_success; USR:sent.bin 3000", list("Pump2", "USR:*"));
		assertArrayEquals(content, receive("Pump2", "USR:sent.bin"));
		// A name with no drive prefix is refused as an invalid file name.
		assertEquals("outcome_failure_invalid_file_name", send("Pump2", "no drive", content));
	}

	@Test public void fileControlActsOnFilesAndProgram() {
		assertEquals("outcome_success", control(FileController.CommandType.command_copy, "CPU:notes.txt", "USR:notes2.txt"));
		assertEquals("outcome_success", control(FileController.CommandType.command_delete, "CPU:notes.txt", ""));
		// The second delete fails because the first already removed the file.
		assertEquals("outcome_failure_invalid_file_name", control(FileController.CommandType.command_delete, "CPU:notes.txt", ""));
		// The copy keeps the 22 bytes of the original.
		assertEquals("outcome_success; USR: 60514; USR:big.dat 5000; USR:notes2.txt 22", list("Weather1", "USR:*"));
		assertEquals("outcome_success", control(FileController.CommandType.command_pause, "", ""));
		assertEquals(ProgramStats.ProgramStateType.state_program_paused, stats("Weather1").program_state);
		// The pause clears the run flag and sets paused, and the CPU drive entry grows by the
		// deleted file's 22 bytes, from 131000 to 131022.
		assertEquals("outcome_success; CPU: 131022; CPU:weather.cr1 50 power-up paused", list("Weather1", "CPU:*"));
		assertEquals("outcome_success", control(FileController.CommandType.command_stop_program, "", ""));
		assertEquals(ProgramStats.ProgramStateType.state_no_program, stats("Weather1").program_state);
	}

	@Test public void programIsSentRunsAndReadsBack() {
		ProgramStats before = stats("Pump2");
		assertEquals("CPU:pump.dld", before.program_name);
		assertEquals(ProgramStats.ProgramStateType.state_running, before.program_state);

		byte[] program = "BeginProg\r\n  Scan(1,Sec,0,0)\r\n  NextScan\r\nEndProg\r\n".getBytes(StandardCharsets.UTF_8);
		seen.clear();
		ProgramFileSender sender = logon(new ProgramFileSender());
		sender.device_name = "Pump2";
		sender.logger_program_name = "CPU:new.cr1";
		sender.start(new ProgramFileSenderClient() {
			public void on_complete(ProgramFileSender s, OutcomeType outcome) { seen.add(outcome.name()); }
			public void on_getting_tables(ProgramFileSender s) { }
			public void on_fragment_sent(ProgramFileSender s, long sent, long total) { }
			public void on_last_fragment_sent(ProgramFileSender s) { }
		}, new FileSenderStreamSource(new ByteArrayInputStream(program)), standin.router());
		await(() -> !seen.isEmpty());
		assertEquals("[outcome_success]", seen.toString());
		ProgramStats after = stats("Pump2");
		assertEquals("CPU:new.cr1", after.program_name);
		assertEquals(ProgramStats.ProgramStateType.state_running, after.program_state);
		// A new program must bring a different signature, not just a new name.
		assertNotEquals(before.program_sig, after.program_sig);

		seen.clear();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ProgramFileReceiver receiver = logon(new ProgramFileReceiver());
		receiver.device_name = "Pump2";
		// No file name is set: the receiver fetches the running program, which must match the
		// bytes just sent.
		receiver.start(new ProgramFileReceiverClient() {
			public void on_complete(ProgramFileReceiver r, OutcomeType outcome) { seen.add(outcome.name()); }
			public void on_fragment(ProgramFileReceiver r, long total) { }
		}, new FileReceiverStreamSink(out), standin.router());
		await(() -> !seen.isEmpty());
		assertEquals("[outcome_success]", seen.toString());
		assertArrayEquals(program, out.toByteArray());
	}
}
