/*
 * Writes small VW files into the station folder with OfflineTestFiles.vw. It then checks the
 * viewer's per-record lists and graph buttons, the spectra and samples graphs they start, and
 * VWFileReader on cut files. Shared offline state is reset before each test.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calrivik.coratools.graph.CsiGraphSeries;
import com.calrivik.coratools.graph.CsiGraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** VW files: the records viewer, the spectra and samples graphs, and the reader on cut files. */
@RunWith(RobolectricTestRunner.class)
public class VWFileTest {
	File dir;

	@Before
	public void setUp() {
		// Clears the file index and graph setup singletons and mounts storage, so nothing from
		// another test is seen.
		OfflineTestFiles.reset();
		dir = OfflineTestFiles.stationDir();
	}

	private static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		// setup runs the activity through create, start and resume, so its views are built when it
		// is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void showsEachRecordAndGraphsItsSpectraAndSamples() throws Exception {
		File file = OfflineTestFiles.vw(dir, "wave.vw", 2, 8);
		// As OfflineFileBrowserActivity opens it.
		VWFileViewerActivity viewer = start(VWFileViewerActivity.class,
				new Intent().putExtra("filename", file.getName()).putExtra("filepath", file.getParent()));
		LinearLayout lists = viewer.findViewById(R.id.ll_lists);
		assertEquals(2 * 3, lists.getChildCount()); // per record: its fields, two graph buttons
		// Each record adds three children, so child 3 is the second record's list.
		ListView second = (ListView) lists.getChildAt(3);
		assertEquals("Rep 2", ((FieldValue) second.getAdapter().getItem(0)).getName());
		// The second record has r = 1, so its begin frequency is 400 + 1.
		assertEquals("401", value(second, 2));     // begin frequency
		assertEquals("12", value(second, 4));      // excitation code 1
		// 812.5 + 1 shown with two decimals.
		assertEquals("813.50", value(second, 5));  // peak frequency
		assertEquals("21.5", value(second, 10));   // thermistor

		lists.getChildAt(4).performClick(); // rep 2's frequency graph
		Intent spectra = shadowOf(viewer).getNextStartedActivity();
		assertEquals(1, spectra.getIntExtra("graph_type", -1));
		// vw_rep is zero-based, so 1 is the second record.
		assertEquals(1, spectra.getIntExtra("vw_rep", -1));
		CsiGraphSeries s = trace(start(VWGraphActivity.class, spectra));
		// 8 samples give 8 / 2 = 4 spectra values, and the last one written is 3 * 2f = 6.
		assertEquals(4, s.data.size());
		assertEquals(6.0, s.data.getLast().y.doubleValue(), 1e-6);

		lists.getChildAt(5).performClick(); // rep 2's time series
		Intent samples = shadowOf(viewer).getNextStartedActivity();
		assertEquals(0, samples.getIntExtra("graph_type", -1));
		s = trace(start(VWGraphActivity.class, samples));
		assertEquals(8, s.data.size());
		assertEquals(3.5, s.data.getLast().y.doubleValue(), 1e-6);   // 7 * lsb 0.5
		assertEquals(7 / 64.0, s.data.getLast().x.doubleValue(), 1e-6); // at 64 samples a second
	}

	@Test
	public void aCutFileKeepsWhatItHas() throws Exception {
		File file = OfflineTestFiles.vw(dir, "cut.vw", 1, 8);
		byte[] whole = java.nio.file.Files.readAllBytes(file.toPath());
		// The first record loses its spectra and half its samples.
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(whole, 0, 52 + 4 * 4); }
		VWFileReader reader = new VWFileReader(dir.getPath(), "cut.vw");
		// rep_count is 0 here and 1 below, where dataList has two entries, so it holds the last
		// record's index.
		assertEquals(0, reader.rep_count);
		reader.setCurrentRep(0);
		// Sample 3 reads 3 * lsb 0.5 = 1.5; the samples cut off read as 0.
		assertEquals(1.5f, reader.current_data.samples[3], 0f);
		assertEquals(0f, reader.current_data.samples[4], 0f);

		// A whole record followed by a stray piece of a second one.
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(whole); out.write(whole, 0, 10); }
		reader = new VWFileReader(dir.getPath(), "cut.vw");
		assertEquals(1, reader.rep_count);
		// The ten stray bytes hold the version, the whole time stamp 100 and half the count, so
		// the stamp reads as 100 s * 10^9 ns and the cut count gives 0 samples.
		assertEquals(100_000_000_000L, reader.dataList.get(1).time_stamp);
		assertEquals(0, reader.dataList.get(1).sample_count);
	}

	private static String value(ListView list, int row) {
		// Reads the value field of the FieldValue in that row of a record's list.
		return ((FieldValue) list.getAdapter().getItem(row)).value;
	}

	private static CsiGraphSeries trace(VWGraphActivity graph) {
		CsiGraphView view = graph.findViewById(R.id.vw_graph_view);
		// Each graph must show exactly one trace, which is returned.
		assertEquals(1, view.traces.size());
		return view.traces.get(0);
	}
}
