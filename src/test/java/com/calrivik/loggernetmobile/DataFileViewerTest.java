/*
 * Writes TOA5 files with OfflineTestFiles into a station directory that is reset before each test.
 * It opens FileViewerActivity on them through the filename and filepath extras and waits with
 * StandIn.await until the grid's record collection holds the rows. The tests then check the rows,
 * the Info, Graph and Share menu items, delete and save, and the refusal of files that are not
 * TOA5. The last tests call TOA5FileReader.canAppend, CsiCsvParser and the reader's indexing
 * directly.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrivik.coratools.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The data file viewer: table, info, graph, share, delete and save, and the TOA5 reader's checks. */
@RunWith(RobolectricTestRunner.class)
public class DataFileViewerTest {
	File dir;

	@Before
	public void setUp() {
		// Each test starts from what reset leaves, and dir is the station directory the files go
		// into.
		OfflineTestFiles.reset();
		dir = OfflineTestFiles.stationDir();
	}

	/**
	 * Builds the viewer up to resumed from the file's name and its directory.
	 */
	private FileViewerActivity open(File file) {
		Intent intent = new Intent().putExtra("filename", file.getName()).putExtra("filepath", file.getParent());
		ActivityController<FileViewerActivity> c = Robolectric.buildActivity(FileViewerActivity.class, intent).setup();
		return c.get();
	}

	@Test
	public void showsTheFileAsATableAndOpensInfoAndGraph() throws Exception {
		File file = OfflineTestFiles.toa5(dir, "Table1.dat", 3);
		FileViewerActivity viewer = open(file);
		// The wait holds until all three rows are read and the latest dialog is no longer showing.
		StandIn.await(() -> viewer.gridView.getRecordCollection() != null
				&& viewer.gridView.getRecordCollection().getRowCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		RecordCollectionDelegate rows = viewer.gridView.getRecordCollection();
		// Row 1, column 2 is a value of the second record, and column 0 holds its time stamp; the
		// records run one minute apart from 00:00:00.
		assertEquals("1.5", rows.get_element(1, 2));
		assertEquals("2026-01-01 00:01:00", rows.get_element(1, 0));
		assertEquals("2026-01-01 00:02:00", rows.get_record(2).get(0));
		assertNotNull(viewer.findViewById(R.id.verticalSeekBar));

		// Info hands on the file's full path under filePath, not the viewer's two extras.
		viewer.onOptionsItemSelected(new RoboMenuItem(viewer.INFO));
		Intent info = shadowOf(viewer).getNextStartedActivity();
		assertEquals(file.getPath(), info.getStringExtra("filePath"));
		DataFileInfoActivity infoAct = Robolectric.buildActivity(DataFileInfoActivity.class, info).setup().get();
		assertEquals("stn1", text(infoAct, R.id.textViewStationName));
		assertEquals("CR1000", text(infoAct, R.id.textViewModel));
		assertEquals("1234", text(infoAct, R.id.textViewSerialNumber));
		assertEquals("CR1000.Std.32", text(infoAct, R.id.textViewOSVersion));
		assertEquals("CPU:prog.CR1", text(infoAct, R.id.textViewProgramName));
		assertEquals("Table1", text(infoAct, R.id.textViewTableName));
		LinearLayout fields = infoAct.findViewById(R.id.fieldsLayout);
		assertEquals(4 + 3, fields.getChildCount()); // four fields, three separators
		// Children alternate field and separator, so child 4 is the third field, whose units are
		// degC.
		assertEquals("degC", ((TextView) fields.getChildAt(4).findViewById(R.id.tv_column_units)).getText().toString());

		viewer.onOptionsItemSelected(new RoboMenuItem(viewer.GRAPH_SETUP));
		Intent graph = shadowOf(viewer).getNextStartedActivity();
		assertEquals(OfflineGraphActivity.class.getName(), graph.getComponent().getClassName());
		assertEquals("Table1.dat", graph.getStringExtra("filename"));
		assertEquals(dir.getPath(), graph.getStringExtra("filepath"));
		// Graph opens the graph activity on the same file, with its setup forced.
		assertTrue(graph.getBooleanExtra("forceSetup", false));

		viewer.onOptionsItemSelected(new RoboMenuItem(viewer.SHARE));
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		// Share starts a chooser, which carries the ACTION_SEND intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}

	/** Two files whose names share a hash code each show their own rows. */
	@Test
	public void filesWhoseNamesShareAHashCodeKeepTheirOwnRows() throws Exception {
		// "Aa" and "BB" both hash to 2112; the second file, opened after the first is read, must
		// show its own two rows.
		FileViewerActivity first = open(OfflineTestFiles.toa5(dir, "Aa.dat", 3));
		StandIn.await(() -> first.gridView.getRecordCollection() != null && first.gridView.getRecordCollection().getRowCount() == 3);
		FileViewerActivity second = open(OfflineTestFiles.toa5(dir, "BB.dat", 2));
		StandIn.await(() -> second.gridView.getRecordCollection() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, second.gridView.getRecordCollection().getRowCount());
		assertEquals("2026-01-01 00:01:00", second.gridView.getRecordCollection().get_record(1).get(0));
	}

	@Test
	public void eachFileShowsItsOwnRowsWhereAnotherOfItsNameWasShownBefore() throws Exception {
		// A sibling station directory that will hold a file of the same name, Hourly.dat, with a
		// different row count.
		File other = new File(dir.getParentFile(), "stn2");
		other.mkdirs();
		ActivityController<FileViewerActivity> first = Robolectric.buildActivity(FileViewerActivity.class, new Intent()
				.putExtra("filename", "Hourly.dat").putExtra("filepath", OfflineTestFiles.toa5(dir, "Hourly.dat", 6).getParent())).setup();
		StandIn.await(() -> first.get().gridView.getRecordCollection().getRowCount() == 6);
		first.pause().stop().destroy();	// Back

		FileViewerActivity second = open(OfflineTestFiles.toa5(other, "Hourly.dat", 4));
		StandIn.await(() -> second.gridView.getRecordCollection() != null && !ShadowDialog.getLatestDialog().isShowing());
		// Four rows, the second file's own, and not the six of the file shown before.
		assertEquals(4, second.gridView.getRecordCollection().getRowCount());
	}

	@Test
	public void deleteAsksAndRemovesTheFile() throws Exception {
		File file = OfflineTestFiles.toa5(dir, "Table1.dat", 2);
		FileViewerActivity viewer = open(file);
		StandIn.await(() -> viewer.gridView.getRecordCollection().getRowCount() == 2);

		// Pressing the confirm dialog's positive button removes the file and finishes the viewer
		// with RESULT_OK.
		viewer.onOptionsItemSelected(new RoboMenuItem(viewer.DELETE));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.await(viewer::isFinishing);
		assertFalse(file.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
	}

	@Test
	public void saveMovesATempFileToTheStationFolder() throws Exception {
		// Temp lies three levels above the station directory; the stationName extra names the
		// station whose directory the save moves the file into.
		File temp = new File(dir.getParentFile().getParentFile().getParentFile(), "Temp");
		temp.mkdirs();
		File file = OfflineTestFiles.toa5(temp, "Table2.dat", 2);
		Intent intent = new Intent().putExtra("filename", file.getName()).putExtra("filepath", temp.getPath())
				.putExtra("stationName", OfflineTestFiles.STATION);
		FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
		StandIn.await(() -> viewer.gridView.getRecordCollection().getRowCount() == 2);

		// Save moves the file at once: it is gone from Temp and is now in the station directory.
		viewer.onOptionsItemSelected(new RoboMenuItem(viewer.SAVE));
		assertFalse(file.exists());
		assertTrue(new File(dir, "Table2.dat").exists());
	}

	/** A file of another type, or whose first line is short of the eight fields of a TOA5 header, is refused. */
	@Test
	public void aFileThatIsNotTOA5IsRefused() throws Exception {
		// One first line names another type, and the other is TOA5 with only two fields; each is
		// refused with file_not_supported, and OK finishes the viewer.
		for (String first : new String[] { "\"TOB1\",\"stn1\"", "\"TOA5\",\"stn1\"" }) {
			File file = OfflineTestFiles.text(dir, "notes.dat", first + "\r\nxx\r\n");
			FileViewerActivity viewer = open(file);
			AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(viewer.getString(R.string.file_not_supported), shadowOf(alert).getMessage().toString());
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StandIn.await(viewer::isFinishing);
		}
	}

	@Test
	public void canAppendComparesTheHeaders() throws Exception {
		File file = OfflineTestFiles.toa5(dir, "Table1.dat", 1);
		String header = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		// The header is the text up to the first record, which begins with its 2026 time stamp.
		header = header.substring(0, header.indexOf("\"2026"));
		assertTrue(TOA5FileReader.canAppend(file.getPath(), header));
		// Another station is a severe warning, yet appending is still allowed.
		assertTrue(TOA5FileReader.canAppend(file.getPath(), header.replace("\"stn1\"", "\"stn2\"")));
		// A changed field name, another file type, a short header or a missing file each refuse
		// the append.
		assertFalse(TOA5FileReader.canAppend(file.getPath(), header.replace("\"Batt\"", "\"Volts\"")));
		assertFalse(TOA5FileReader.canAppend(file.getPath(), header.replace("\"TOA5\"", "\"TOB1\"")));
		assertFalse(TOA5FileReader.canAppend(file.getPath(), "\"TOA5\",\"stn1\"\r\n"));
		assertFalse(TOA5FileReader.canAppend(new File(dir, "missing.dat").getPath(), header));
	}

	@Test
	public void infoOnAFileThatIsGoneReturnsAnError() {
		// The path given is of a file that does not exist, and the activity finishes at once with
		// result code 1.
		Intent intent = new Intent().putExtra("filePath", new File(dir, "gone.dat").getPath());
		DataFileInfoActivity info = Robolectric.buildActivity(DataFileInfoActivity.class, intent).setup().get();
		assertTrue(info.isFinishing());
		assertEquals(1, shadowOf(info).getResultCode());
	}

	@Test
	public void csvParserSplitsQuotedValuesAndStopsAtTheEnd() throws Exception {
		CsiCsvParser p = new CsiCsvParser();
		// The input holds a full first line, then a second line that ends inside an open quote
		// with no line break.
		java.io.InputStream in = new java.io.ByteArrayInputStream("\"a,b\",7,\"NAN\"\r\n\"say \\\"hi\\\"\",\"open,1".getBytes("UTF-8"));
		p.read(in);
		assertEquals(java.util.Arrays.asList("a,b", "7", "NAN"), p.values);
		// was_quoted tells, by index, which values were in quotes.
		assertTrue(p.was_quoted(0));
		assertFalse(p.was_quoted(1));
		assertTrue(p.was_quoted(2));
		// An escaped quote stays in the value; a quote left open at the end keeps what it has.
		p.read(in);
		assertEquals(java.util.Arrays.asList("say \\\"hi\\\"", "open,1"), p.values);
		// A read past the end of the stream leaves values empty.
		p.read(in);
		assertTrue(p.values.isEmpty());

		// A TOA5 file cut after its first line has no fields.
		File cut = OfflineTestFiles.text(dir, "cut.dat", "\"TOA5\",\"stn1\",\"CR1000\",\"1\",\"OS\",\"prog\",\"2\",\"Table1\"");
		TOA5FileReader reader = new TOA5FileReader(dir.getPath(), cut.getName());
		// The table name still comes from the eighth field of the one line.
		assertEquals("Table1", reader.table_name);
		assertEquals(0, reader.field_count);

		// A file gone before it is indexed still ends the indexing, with no rows.
		File gone = OfflineTestFiles.toa5(dir, "Gone.dat", 2);
		TOA5FileReader goneReader = new TOA5FileReader(dir.getPath(), gone.getName());
		boolean[] completed = { false };
		goneReader.listenToIndexingEvents(new indexingListener() {
			public void onInitialRecordsIndexed() { }
			public void onIndexingCompleted() { completed[0] = true; }
			public void onRecordsAdded(int recordsAdded) { }
		});
		// The file is deleted after the reader is made and before generate_index runs.
		assertTrue(gone.delete());
		goneReader.generate_index(null);
		StandIn.await(() -> completed[0]);
		// Completion still fires and no row is counted; close then ends the reader.
		assertEquals(0, goneReader.getRowCount());
		goneReader.close();
	}

	/**
	 * The text shown in the activity's TextView of that id.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
