/*
 * Draws one graph for a single rep of a file read by VWFileReader, chosen by the graph_type and
 * vw_rep extras sent from the viewer. onCreate sets up the CsiGraphView, reads the extras and
 * calls openFile. openFile selects the rep and item type on the reader, uses the reader as the
 * RecordCollectionDelegate, and resets the graph to one trace through setup_graph_view. It then
 * feeds that trace one point per record. Type 1 plots spectra against frequency in Hz, and type 0
 * plots samples against elapsed seconds on a fixed bottom axis.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.calrivik.coratools.Utils;
import com.calrivik.coratools.graph.CsiGraphPoint;
import com.calrivik.coratools.graph.CsiGraphSeries;
import com.calrivik.coratools.graph.CsiGraphView;
import com.calrivik.coratools.graph.CsiGraphViewDelegate;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 *
 * VW Graph View activity
 *
 * Parent class is Activity, contains a CsiGraphView
 *
 */


public class VWGraphActivity extends Activity implements CsiGraphViewDelegate {

    private CsiGraphView graph_view;
    private String file_name;
    private String file_path;
    private int graph_type;
    private  int vw_rep;
    /**
     * Pairs a graph series with its column name. Each trace is a 1-width solid red line on the
     * left axis with no point markers.
     */
    private class Trace {

        CsiGraphSeries series;
        public String column_name;
        /**
         * -1 means no offset has been assigned; setup_graph_view gives its single trace 0.
         */
        public int value_offset = -1;

        public Trace(String title) {
            series = new CsiGraphSeries(title);
            series.axis = CsiGraphSeries.axis_left;
            series.set_line_width(1);
            series.set_line_style(CsiGraphSeries.line_solid);
            series.set_line_colour(Color.RED);
            series.set_point_style(CsiGraphSeries.point_style_nothing);
            series.point_size = 1.0f;
            series.set_point_colour(Color.RED);
            column_name = title;
        }
    }

    private List<Trace> traces;
    private OfflineGraphSetup tempSetup = OfflineGraphSetup.getInstance();
    List<FieldValue> fieldList = new ArrayList<FieldValue>();
    private RecordCollectionDelegate recordCollection = null;
    VWFileReader vwFileReader = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vwgraph);

        graph_view = (CsiGraphView) findViewById(R.id.vw_graph_view);
        // Makes this activity receive the graph's layout and user-move callbacks, both of which do
        // nothing here.
        graph_view.delegate = this;
        graph_view.bottom_axis.time_format = "";

        traces = new ArrayList<Trace>();

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(file_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software rendering is requested from API level 11 upward, where setLayerType exists.
            graph_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Extras come from the viewer's showGraph. A missing graph_type or vw_rep defaults to 0,
        // which is the time series of the first rep.
        file_name = this.getIntent().getStringExtra("filename");
        file_path = this.getIntent().getStringExtra("filepath");
        graph_type = this.getIntent().getIntExtra("graph_type", 0);
        vw_rep = this.getIntent().getIntExtra("vw_rep", 0);
        actionBar.setTitle(file_name);

        // The result is ignored, so the activity stays open even when the file could not be
        // opened.
        openFile(file_name, file_path);

    }

    /**
     * Requires a whole-string match against DOUBLE_PATTERN, so " 1.5e3f" passes while "1.2.3" does
     * not.
     */
    public static boolean isFloat(String s) {
        return DOUBLE_PATTERN.matcher(s).matches();
    }

    /**
     * Requires recordCollection to be set, which openFile does just before calling it. Leaves
     * exactly one trace with value_offset 0, which openFile later fetches as traces.get(0).
     */
    private void setup_graph_view() {
        graph_view.remove_all_traces();
        traces.clear();
        recordCollection.getFieldNames();
        Trace trace = new Trace("Time Series Graph");
        trace.value_offset = 0;
        traces.add(trace);
        graph_view.add_trace(trace.series);



        graph_view.title = " ";
        graph_view.left_axis.auto_max = true;
        graph_view.left_axis.auto_min = true;
        graph_view.left_axis.title = " ";

        graph_view.right_axis.auto_min = true;
        graph_view.right_axis.auto_max = true;

        graph_view.show_legend = false;

        graph_view.bottom_axis.time_domain = false;

    }

    /**
     * Accepts Java floating-point literal forms: an optional sign and then NaN, Infinity, decimal
     * digits with an optional fraction and exponent, or a hex float with a binary exponent. An
     * optional f/F/d/D suffix may follow, and characters 0x00 to 0x20 may surround the value.
     */
    static private final Pattern DOUBLE_PATTERN = Pattern
            .compile("[\\x00-\\x20]*[+-]?(" + "NaN|"
                    + "Infinity|"
                    + "((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)([eE][+-]?(\\p{Digit}+))?)|"
                    + "(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|"
                    + "(((0[xX](\\p{XDigit}+)(\\.)?)|"
                    + "(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))"
                    + "[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*");

    public boolean openFile(String filename, String filepath) {

        boolean result;
        fieldList.clear();

        if(FileHelper.canReadFiles()) {
            try {
                vwFileReader = new VWFileReader(filepath, filename);
                vwFileReader.setCurrentRep(vw_rep);
                // A graph_type other than 0 or 1 leaves the item type unset and skips both
                // plotting branches below, so only the empty trace is shown.
                switch (graph_type) {
                    case 0:
                        vwFileReader.setItemType(VWFileReader.vwItemType.samples);
                        break;
                    case 1:
                        vwFileReader.setItemType(VWFileReader.vwItemType.spectra);
                        break;
                }

                // The reader itself is the record source. setup_graph_view dereferences
                // recordCollection, so this assignment must come first.
                recordCollection = vwFileReader;
                setup_graph_view();
                if(graph_type == 1)
                {
                    graph_view.title = "Frequency";
                    graph_view.bottom_axis.title = "Hz";
                    graph_view.left_axis.title = "mVolts RMS";
                    Trace trace = traces.get(0);
                    // These checks keep the loop from running on an empty spectrum or a zero
                    // sample rate.
                    if(vwFileReader.current_data.sample_rate > 0 && vwFileReader.current_data.spectra_count > 0)
                    {
                        // Each bin spans sample_rate / (2 * spectra.length) Hz, so with
                        // sample_rate 1000 and 500 bins, bin i sits at i Hz. The loop walks
                        // spectra_count records, not spectra.length.
                        double spectra_weight = vwFileReader.current_data.sample_rate / (vwFileReader.current_data.spectra.length * 2);
                        for(int i = 0; i < vwFileReader.current_data.spectra_count; i++)
                        {
                            List<String> row_data = recordCollection.get_record(i);
                            double frequency = i * spectra_weight;
                            // The long cast drops any fraction, so a bin at 12.5 Hz is plotted at
                            // 12. The y value is the record's first column parsed by
                            // csi_string_to_float.
                            trace.series.on_new_point(new CsiGraphPoint((long) frequency, Utils.csi_string_to_float(row_data.get(0)).doubleValue()));
                        }
                    }
                }
                else if (graph_type == 0)
                {
                    graph_view.title = "Time Series";
                    graph_view.bottom_axis.title = "Seconds (%c)";
                    // The bottom axis is pinned from 0 up to the last sample's time, which is set
                    // after the loop.
                    graph_view.bottom_axis.auto_min = false;
                    graph_view.bottom_axis.min_value = 0;
                    graph_view.bottom_axis.auto_max = false;
                    graph_view.left_axis.title = "mVolts";
                    Trace trace = traces.get(0);
                    if(vwFileReader.current_data.sample_rate > 0 && vwFileReader.current_data.sample_count > 0)
                    {
                        // At sample_rate 100 each step is 0.01 s, so 250 samples span 0 to 2.49 s,
                        // and 2.49 becomes max_value.
                        double time_weight = 1.0f / vwFileReader.current_data.sample_rate;
                        double time = 0;
                        for(int i = 0; i < vwFileReader.current_data.sample_count; i++)
                        {
                            List<String> row_data = recordCollection.get_record(i);
                            time = i * time_weight;
                            trace.series.on_new_point(new CsiGraphPoint(time, Utils.csi_string_to_float(row_data.get(0)).doubleValue()));
                        }
                        graph_view.bottom_axis.max_value = time;
                    }
                }
            } catch (IOException e) {
                // The exception is printed and reported to the user, and the method returns false.
                e.printStackTrace();
                Utility.showToastLong(this, MessageFormat.format(getString(R.string.error_opening_file), filename));
                return false;
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same up-navigation handling as the viewer: home acts as back only when the base class
        // did not consume the item.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
        }

        return false;
    }

    @Override
    public void on_graph_view_layout_complete(CsiGraphView graph) {

    }

    @Override
    public void on_graph_view_user_moved(CsiGraphView graph) {

    }
}
