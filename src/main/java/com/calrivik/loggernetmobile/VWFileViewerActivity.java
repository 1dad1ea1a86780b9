/*
 * Builds a scrollable summary of a file read by VWFileReader. Each rep gets its own fixed-height
 * ListView holding a header and ten measured values, followed by two buttons that open
 * VWGraphActivity for that rep. onCreate takes the file name and path from the launching Intent
 * and calls openFile, which builds the views for every rep up front. A failed open shows a dialog
 * that closes the activity. Button ids encode both the rep and the graph kind, and onClick decodes
 * them before showGraph passes the file, graph type and rep as Intent extras.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrivik.coratools.LoggerDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VWFileViewerActivity extends ListActivity implements View.OnClickListener {



    View rootView = null;
    ListView list = null;
    /**
     * Rows of the rep currently being built. addNewField appends here, so openFile must assign a
     * fresh list before adding any fields.
     */
    List<FieldValue> fieldList = null;
    /**
     * One row list per rep, in read order, so index i holds rep i.
     */
    List<List<FieldValue>> fieldLists = new ArrayList<List<FieldValue>>();
    private LinearLayout llLists = null;
    VWFileReader vwFileReader = null;
    String fileName;
    private String file_name;
    private String file_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vwfile_viewer);
        rootView = findViewById(R.id.vw_graph_view);
        llLists = (LinearLayout) findViewById(R.id.ll_lists);

        file_name = this.getIntent().getStringExtra("filename");
        file_path = this.getIntent().getStringExtra("filepath");

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(file_name);

        TextView tv = (TextView)findViewById(R.id.tv_filename_value);
        tv.setText(file_name);

        // When files cannot be read, openFile is never tried and no dialog appears, leaving only
        // the file name on screen.
        if(FileHelper.canReadFiles() == true) {
            if(openFile(file_name, file_path) == false) {
                // The dialog cannot be cancelled by back or an outside touch; its only button
                // finishes the activity.
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.view_file));
                alertDialog.setMessage(getString(R.string.file_not_supported));
                alertDialog.setCancelable(false);
                alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()  {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        return;
                    }
                });
                alertDialog.show();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow is handled only when the base class has not consumed the item, and
        // it acts like the back button; every other item returns false.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
        }

        return false;
    }

    /**
     * graphType 1 requests the frequency (spectra) graph and 0 the time series; rep is the
     * zero-based index that VWGraphActivity passes to setCurrentRep.
     */
    public void showGraph(int graphType, int rep) {
        Intent intent = new Intent(this, VWGraphActivity.class);
        intent.putExtra("filename", file_name);
        intent.putExtra("filepath", file_path);
        intent.putExtra("graph_type", graphType);
        intent.putExtra("vw_rep", rep);

        this.startActivity(intent);
    }

    /**
     * Returning the FieldValue lets the caller set its value after the row is already in the list,
     * which is how openFile fills in formatted readings.
     */
    public FieldValue addNewField(String name, String valueText) {
        FieldValue fieldvalue = new FieldValue(name);
        fieldvalue.value = valueText;
        fieldList.add(fieldvalue);
        return fieldvalue;
    }

    /**
     * Sums the unconstrained measured heights of the first items adapter views, each created with
     * no recycled view. items must not exceed the adapter's count.
     */
    public static int getItemHeightofListView(ListView listView, int items) {

        ListAdapter mAdapter = listView.getAdapter();

        int listViewElementsHeight = 0;

        for(int i = 0; i < items; i++) {
            View childView = mAdapter.getView(i, null, listView);
            childView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            listViewElementsHeight += childView.getMeasuredHeight();
        }
        return listViewElementsHeight;
    }

    public boolean openFile(String filename, String filepath) {

        boolean result;

        if(FileHelper.canReadFiles()) {
            try {
                vwFileReader= new VWFileReader(filepath, filename);
                // The bound is inclusive, so a reader with rep_count 2 produces three reps, 0
                // through 2.
                for(int i = 0; i <= vwFileReader.rep_count; i++) {
                    // The rep is selected first so that the current_data reads below describe it.
                    vwFileReader.setCurrentRep(i);
                    fieldList = new ArrayList<FieldValue>();
                    fieldLists.add(fieldList);
                    // The header shows the rep one-based, so rep index 0 is labelled Rep 1.
                    addNewField("Rep " + Integer.toString(i+1), "");
                    FieldValue field;
                    field = addNewField("Time Stamp", "");
                    field.value = new LoggerDate(vwFileReader.current_data.time_stamp).format("%c");
                    field = addNewField("Begin Frequency", "");
                    field.value = Integer.toString(vwFileReader.current_data.begin_frequency);
                    field = addNewField("End Frequency", "");
                    field.value = Integer.toString(vwFileReader.current_data.end_frequency);
                    field = addNewField("Excitation", "");
                    field.value = Integer.toString(vwFileReader.current_data.excite_voltage);
                    field = addNewField("Frequency", "");
                    // Frequency and noise frequency use two decimals, signal to noise and decay
                    // use three, and amplitude and thermistor use Float.toString's form.
                    field.value = String.format("%.2f", vwFileReader.current_data.peak_frequency);
                    field = addNewField("Amplitude", "");
                    field.value = Float.toString(vwFileReader.current_data.peak_amplitude);
                    field = addNewField("Signal to Noise Ratio", "");
                    field.value = String.format("%.3f", vwFileReader.current_data.signal_to_noise);
                    field = addNewField("Noise Frequency", "");
                    field.value = String.format("%.2f", vwFileReader.current_data.noise_frequency);
                    field = addNewField("Decay", "");
                    field.value = String.format("%.3f", vwFileReader.current_data.decay);
                    field = addNewField("Thermistor", "");
                    field.value = Float.toString(vwFileReader.current_data.thermistor);

                    ListView lv = new ListView(this);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The height is fixed at 330 pixels rather than wrapping its content, so a
                    // list taller than that scrolls inside its own ListView.
                    params.height = 330;
                    lv.setLayoutParams(params);
                    ArrayAdapter<FieldValue> adapter = new FieldListAdapter(this, fieldList);
                    lv.setAdapter(adapter);
                    llLists.addView(lv);

                    Button frequency_button = new Button(this);
                    frequency_button.setText("Frequency Graph");
                    frequency_button.setPadding(8, 8, 8, 8);
                    // Ids pair up per rep: rep i gets odd id 2i+1 for frequency and even id 2i+2
                    // for time series, so rep 2 gets 5 and 6. onClick relies on this scheme.
                    frequency_button.setId((i+1)*2 -1);
                    frequency_button.setOnClickListener(this);
                    llLists.addView(frequency_button);

                    Button time_series_button = new Button(this);
                    time_series_button.setText("Time Series Graph");
                    time_series_button.setPadding(8, 8, 8, 8);
                    time_series_button.setId((i+1)*2);
                    time_series_button.setOnClickListener(this);
                    llLists.addView(time_series_button);
                }

            } catch (IOException e) {
                // Views for reps built before the exception stay in llLists. Returning false makes
                // onCreate show the unsupported-file dialog.
                e.printStackTrace();
                return false;
            }
            result = true;
        } else {
            result = false;
        }
        return result;

    }

    private boolean isOdd(int val)
    {
        return (val & 0x01) != 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int rep;
        // No graph is opened unless openFile has created a reader.
        if(vwFileReader != null)
        {
            // odd ids are frequency graph buttons, even ids are time series buttons
            if (isOdd(id))
            {
                // Odd id 5 gives rep (5-1)/2 = 2 with graph type 1; even id 6 gives rep 6/2-1 = 2
                // with type 0. This inverts the ids assigned in openFile.
                rep = (id - 1) / 2;
                showGraph(1, rep);
            }
            else
            {
                rep = (id / 2) - 1;
                showGraph(0, rep);
            }
        }
    }
}
