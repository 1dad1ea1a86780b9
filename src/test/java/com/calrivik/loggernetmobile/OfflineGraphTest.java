/*
 * Drives the offline graph of a three-record data file through its chain of screens. The graph
 * screen starts setup, setup starts the field chooser and the series editor, and each result is
 * handed back by hand with receiveResult. Tests check the traces CsiGraphView ends up with, that
 * the setup is saved per file and reused on a later open, and that series whose field is gone are
 * dropped. They also check that drawing works with a comma decimal mark and that the field chooser
 * stays open with nothing checked.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.calrivik.coratools.StandIn;
import com.calrivik.coratools.graph.CsiGraphSeries;
import com.calrivik.coratools.graph.CsiGraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Locale;

/** The offline graph of a data file, its setup screens, and the setup kept per file. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGraphTest {
	static final int SAVE = 1; // the setup, field and series screens' Save/Done menu id
	/**
	 * Made again before each test, with three data rows.
	 */
	File file;

	@Before
	public void setUp() throws Exception {
		OfflineTestFiles.reset();
		// The last argument is the row count, matching the three plotted points checked below.
		file = OfflineTestFiles.toa5(OfflineTestFiles.stationDir(), "Table1.dat", 3);
	}

	/** The intent FileViewerActivity.showGraph builds. */
	private OfflineGraphActivity openGraph() {
		// forceSetup false lets a setup saved for this file graph at once instead of opening
		// setup.
		Intent intent = new Intent().putExtra("filename", file.getName()).putExtra("filepath", file.getParent())
				.putExtra("forceSetup", false);
		return Robolectric.buildActivity(OfflineGraphActivity.class, intent).setup().get();
	}

	private static CsiGraphView graphOf(Activity a) {
		return a.findViewById(R.id.offline_graph_view);
	}

	private static void awaitPlotted(Activity graph, int traces) {
		// Plotting can end after setup returns, so tests wait for the trace count.
		StandIn.await(() -> graphOf(graph).traces.size() == traces);
	}

	@Test
	public void setupChoosesFieldsAndStylesThenGraphsThemAndKeepsThemForTheFile() {
		OfflineGraphActivity graph = openGraph();
		// With no saved setup, the graph screen starts its setup screen first.
		Intent setupIntent = shadowOf(graph).getNextStartedActivity();
		assertEquals(OfflineGraphSetupActivity.class.getName(), setupIntent.getComponent().getClassName());
		OfflineGraphSetupActivity setup = Robolectric.buildActivity(OfflineGraphSetupActivity.class, setupIntent).setup().get();

		setup.findViewById(R.id.btnSelectFields).performClick();
		Intent fieldsIntent = shadowOf(setup).getNextStartedActivity();
		OfflineGraphSelectFieldsActivity fields = Robolectric.buildActivity(OfflineGraphSelectFieldsActivity.class, fieldsIntent).setup().get();
		ListView list = fields.findViewById(R.id.listViewColumns);
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount()); // TIMESTAMP and RECORD are not offered
		list.getChildAt(0).findViewById(R.id.cb_select_field).performClick(); // Temp
		fields.onOptionsItemSelected(new RoboMenuItem(SAVE));
		// Passes the chooser's result back to setup with the intent that started it.
		shadowOf(setup).receiveResult(fieldsIntent, Activity.RESULT_OK, shadowOf(fields).getResultIntent());

		LinearLayout seriesRows = setup.findViewById(R.id.TableLayoutSeries);
		// One checked field gives one series row.
		assertEquals(1, seriesRows.getChildCount());
		seriesRows.getChildAt(0).performClick();
		Intent seriesIntent = shadowOf(setup).getNextStartedActivity();
		OfflineGraphSeriesActivity series = Robolectric.buildActivity(OfflineGraphSeriesActivity.class, seriesIntent).setup().get();
		((EditText) series.findViewById(R.id.EditTextSeriesTitle)).setText("Air");
		((RadioButton) series.findViewById(R.id.radio_button_right)).setChecked(true);
		// The right-axis choice becomes axis 1 on the plotted trace.
		series.onOptionsItemSelected(new RoboMenuItem(SAVE));
		shadowOf(setup).receiveResult(seriesIntent, Activity.RESULT_OK, shadowOf(series).getResultIntent());

		setup.onOptionsItemSelected(new RoboMenuItem(SAVE));
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		shadowOf(graph).receiveResult(setupIntent, Activity.RESULT_OK, null);
		awaitPlotted(graph, 1);
		CsiGraphSeries plotted = graphOf(graph).traces.get(0);
		assertEquals("Air", plotted.label);
		assertEquals(1, plotted.axis);
		assertEquals(3, plotted.data.size());
		assertEquals(2.5, plotted.data.getLast().y.doubleValue(), 1e-9);

		// Next time, with the app started afresh, the file's saved setup graphs at once.
		OfflineGraphSetup.instance = null;
		OfflineGraphActivity again = openGraph();
		// No setup screen is started when a saved setup exists.
		assertNull(shadowOf(again).getNextStartedActivity());
		awaitPlotted(again, 1);
		assertEquals("Air", graphOf(again).traces.get(0).label);
	}

	@Test
	public void fieldsNoLongerInTheFileAreDroppedFromTheSavedSetup() {
		// A setup saved by hand for this file, with one series whose field the file lacks.
		OfflineGraphSetup saved = new OfflineGraphSetup();
		saved.currFile = file.getPath();
		saved.addNewSeries("Gone");
		saved.addNewSeries("Batt");
		saved.saveSetup(RuntimeEnvironment.getApplication());

		OfflineGraphActivity graph = openGraph();
		awaitPlotted(graph, 1);
		// Only the series whose field exists is plotted.
		assertEquals("Batt", graphOf(graph).traces.get(0).label);
	}

	@Test
	public void theGraphDrawsWhereACommaIsTheDecimalMark() {
		OfflineGraphSetup saved = new OfflineGraphSetup();
		saved.currFile = file.getPath();
		saved.addNewSeries("Temp");
		saved.saveSetup(RuntimeEnvironment.getApplication());
		Locale before = Locale.getDefault();
		// Germany's locale uses a comma as decimal mark; finally restores the old default so later
		// tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			OfflineGraphActivity graph = openGraph();
			awaitPlotted(graph, 1);
			CsiGraphView view = graphOf(graph);
			// Measuring, laying out and drawing at 800 by 600 runs the axis scale code, whose
			// labels must not come out empty.
			view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 800, 600);
			view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
			assertFalse(view.bottom_axis.scale.labels.isEmpty());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void doneWithNoFieldCheckedKeepsTheFieldScreenOpen() {
		OfflineGraphSetup setup = new OfflineGraphSetup();
		setup.currFile = file.getPath();
		// A setup with no series, passed in the extra the chooser reads.
		Intent intent = new Intent().putExtra("OfflineGraphSetup", setup);
		OfflineGraphSelectFieldsActivity fields = Robolectric.buildActivity(OfflineGraphSelectFieldsActivity.class, intent).setup().get();
		fields.onOptionsItemSelected(new RoboMenuItem(SAVE));
		// Done with nothing checked neither finishes nor sets a result, so the result stays
		// cancelled.
		assertFalse(fields.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fields).getResultCode());
	}
}
