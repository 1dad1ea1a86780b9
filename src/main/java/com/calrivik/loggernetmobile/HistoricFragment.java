/*
 * Shows the recent history of one table on a logger station, either as a graph of configured
 * series or as a scrolling grid of records. Startup runs as a chain of callbacks: the station
 * symbol is expanded, then its table. After that, either a symbol area cloner is started and its
 * collect area is configured through a settings setter, or a data advisor is started directly.
 * When the advisor starts, traces are matched to record columns and a handler polls the collect
 * area at the configured interval. Records pushed to on_records are kept, plotted and trimmed. The
 * shared HistoricSetup instance supplies series, axis and timing settings, and the setup
 * activity's result rebuilds the whole chain.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calrivik.coratools.CsiVersionNo;
import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.Utils;
import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.DataAdvisorClient;
import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.broker.ValueBase;
import com.calrivik.coratools.cora.broker.ValueDesc;
import com.calrivik.coratools.cora.device.CollectAreaPoller;
import com.calrivik.coratools.cora.device.CollectAreaPollerClient;
import com.calrivik.coratools.cora.device.CollectAreaSettingsSetter;
import com.calrivik.coratools.cora.device.CollectAreaSettingsSetterClient;
import com.calrivik.coratools.cora.device.SymbolAreaCloner;
import com.calrivik.coratools.cora.device.SymbolAreaClonerClient;
import com.calrivik.coratools.cora.lgrnet.NetworkMapperEntry;
import com.calrivik.coratools.cora.settings.SettingBool;
import com.calrivik.coratools.cora.settings.SettingUInt4;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolExpandClient;
import com.calrivik.coratools.cora.symbols.SymbolType;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;
import com.calrivik.coratools.graph.CsiGraphPoint;
import com.calrivik.coratools.graph.CsiGraphSeries;
import com.calrivik.coratools.graph.CsiGraphView;
import com.calrivik.coratools.graph.CsiGraphViewDelegate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class HistoricFragment extends Fragment implements SymbolAreaClonerClient, DataAdvisorClient, CollectAreaPollerClient, SymbolExpandClient, RecordCollectionDelegate,
        CsiGraphViewDelegate, CollectAreaSettingsSetterClient {
    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult.
     */
    public static final int HISTORIC_SETUP = 1;
    public static final int ENTER_SECURITY_CODE = 2;

    // Graph
    private CsiGraphView graph_view;
    /**
     * Collected records in arrival order, oldest first. They are saved to and restored from the
     * instance bundle, trimmed in on_records, and read by both the graph replay and the grid.
     */
    private List<BundleRecord> records;
    /**
     * One trace per configured series. Its value_offset links it to a column of the advisor's
     * records.
     */
    private List<Trace> traces;
    // Data
    ConnectedActivity parentActivity;
    View rootView;
    /**
     * Replaced with a new empty list in onCreateView.
     */
    List<ValueBase> fieldValues = new ArrayList<ValueBase>();

    List<String> tableList = new ArrayList<String>(); // list of tables in the logger.
    /**
     * Grows by one entry per field each time a table symbol is expanded.
     */
    ArrayList<FieldValue> fieldList = new ArrayList<FieldValue>();
    // Polling
    private long interval = 1000;
    /**
     * Set by startPollTimer and cleared by stopPollTimer. While false, on_records drops every
     * batch it receives.
     */
    boolean polling = false;
    /**
     * Set when a poll is started and cleared when the poller reports completion.
     */
    boolean outstandingPoll = false;
    /**
     * Set only when the security code activity returns RESULT_CANCELED; a completed setup clears
     * it again.
     */
    boolean securityCancelled = false;
    boolean resuming = false;
    boolean inSetup = false;
    private boolean graphSelected = true;
    private boolean userOkayedSetup = false;

    /**
     * Set on the first user pan or zoom of the graph. It makes the Reset menu item appear, and
     * graphReset clears it.
     */
    private boolean graphMoved = false;
    /**
     * Set when onStop finishes the advisor or cloner, so that onResume knows to restart the
     * expansion chain.
     */
    private boolean restartOnResume = false;

    private int savedPosition = 0;
    /**
     * Pixel height of one grid row, used to work out how many rows fit on a page.
     */
    private int ROW_HEIGHT = 24;
    private int rowsPerPage = 0;
    private CsiGridView gridView;
    private Boolean currentlyVisible = true;
    /**
     * Set in onCreate on a fresh start with no series: the setup opens once the tab is shown.
     */
    private boolean setupWhenShown = false;

    /**
     * Index in records of the first record inside the current time window. getRowCount sets it and
     * get_record adds it to each row.
     */
    private long recordOffset = 0;

    public HistoricFragment(){
    }

    /**
     * Once the graph has laid out, the grid's seek bar is hidden.
     */
    @Override
    public void on_graph_view_layout_complete(CsiGraphView graph) {
        gridView.verticalSeekBar.setVisibility(View.GONE);
    }

    /**
     * Only the first move after a reset rebuilds the options menu, which adds the Reset item.
     * Later moves do nothing until graphReset clears the flag.
     */
    @Override
    public void on_graph_view_user_moved(CsiGraphView graph) {
        if (!graphMoved) {
            graphMoved=true;
            parentActivity.supportInvalidateOptionsMenu();
        }
    }

    // Catch when the user swipes to this tab.
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        currentlyVisible = isVisibleToUser;
        // The setup is reloaded whenever the tab becomes visible. Polling stops when there are no
        // series, since nothing would be plotted. A tab chosen from the action bar can be shown
        // before its new page is attached; onCreate loads the setup then.
        if (currentlyVisible && isAdded()) {
            HistoricSetup setup=HistoricSetup.getInstance();
            if (setup!=null) {
                setup.loadSetup(getActivity(), selectedStationName, selectedTableName);
                // No series configured, nothing to poll for.
                if (setup.seriesMap.size()==0) {
                    stopPollTimer();
                }
            }
            if (setupWhenShown) {
                setupWhenShown = false;
                showHistoricSetup();
            }
        }
    }

    /**
     * Formats with a %G conversion of the given precision; for example 12.345 with 3 figures gives
     * "12.3".
     */
    public String toSignificantFiguresString(BigDecimal bd, int significantFigures)
    {
        return String.format("%." + significantFigures + "G",bd);
    }

    // ---------------------
    // on_complete (CollectAreaSettingsSetter cass, CollectAreaSettingsSetterClient.OutcomeType outcome)
    @Override
    public void on_complete(CollectAreaSettingsSetter component, CollectAreaSettingsSetterClient.OutcomeType outcome) {
        // Completion with only some errors still counts as good enough. The old advisor is
        // finished before a new one is started, so only one advisor feeds on_records.
        if (outcome==CollectAreaSettingsSetterClient.OutcomeType.outcome_success||outcome==CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_some_errors) {
            if (advisor!=null) {
                advisor.finish();
            }
            start_data_advise();
        }
        else {
            String msg = "Failed to set the settings for " + component.collect_area_name + ": " + outcome.toString();
            Utility.showToast(getActivity(), msg);
        }
    }

    // ---------------------
    // onDestroy()
    @Override
    public void onDestroy() {
        // The graph or grid choice, the setup and the selected table are saved per station, so the
        // next onCreate for this station picks them up again.
        Log.d("HISTORIC FRAGMENT", "onDestroy()");
        HistoricSetup setup = HistoricSetup.getInstance();
        setup.graphSelected = graphSelected;
        setup.saveSetup(getActivity(), selectedStationName);
        SharedPreferences prefs = getActivity().getSharedPreferences("options_" + selectedStationName, 0); //gets shared preferences (USER ADJUSTED)
        prefs.edit().putString("table", selectedTableName).apply();
        super.onDestroy();
        if (advisor != null) {
            advisor.finish();
        }
        if (areaCloner != null) {
            areaCloner.finish();
        }
    }

    // onCreate(Bundle savedInstanceState)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("HISTORIC FRAGMENT", "onCreate()");
        super.onCreate(savedInstanceState);
        // Fresh lists are made on every create; on a restore they are then filled from the bundle.
        records = new ArrayList<BundleRecord>();
        traces = new ArrayList<Trace>();
        parentActivity = (ConnectedActivity) getActivity();

        if (savedInstanceState != null) {
            // restoring
            ArrayList<ValueDesc> descs = new ArrayList<ValueDesc>();
            // A restored table name falls back to "Public" when the bundle has none. The stored
            // preference read below can still override it.
            selectedTableName = savedInstanceState.getString("selectedTableName", "Public");
            selectedStationName = savedInstanceState.getString("selectedStationName");
            graphSelected = savedInstanceState.getBoolean("graph_selected",true);
            savedPosition = savedInstanceState.getInt("saved_position",0);
            userOkayedSetup = savedInstanceState.getBoolean("user_okayed_setup",true);

            // Records and value descriptions are stored under indexed keys "r0", "r1", … and
            // "dc0", "dc1", …, together with their counts, as written by onSaveInstanceState.
            int records_count = savedInstanceState.getInt("records_count", 0);

            // rebuild records.
            int desc_count = savedInstanceState.getInt("desc_count");
            for (int i = 0; i < desc_count; i++) {
                ValueDesc desc = savedInstanceState.getParcelable("dc" + i);
                descs.add(desc);
            }

            for (int i = 0; i < records_count; i++) {
                BundleRecord record = savedInstanceState.getParcelable("r" + i);
                records.add(record);
            }
            if (records_count>0) {
                // newest_stamp is held in milliseconds. For example, an elapsed time of
                // 5,000,000,000 in the last record gives 5000.
                newest_stamp = records.get(records_count-1).time_stamp.get_elapsed()/1000000l;
            }
        }
        else {
            selectedStationName = parentActivity.stationName;

            // The default table depends on the station type: "Inlocs" when the type has no public
            // table, otherwise "Public".
            if (!Utility.hasPublicTable(parentActivity.stationType)) {
                selectedTableName = "Inlocs";
            } else {
                selectedTableName = "Public";
            }
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("options_" + selectedStationName, 0); //get shared preferences (USER ADJUSTED)
        // The table the user last chose for this station wins over both the restored and the
        // default name.
        selectedTableName = prefs.getString("table", selectedTableName); //gets the selected table
        HistoricSetup setup=HistoricSetup.getInstance();
        setup.loadSetup(getActivity(), selectedStationName, selectedTableName);
        // Setup opens automatically only on a fresh start with no series, and only once the tab is
        // shown; a page made beside the one shown waits for setUserVisibleHint. A restore keeps
        // whatever the user had.
        setupWhenShown = (setup.seriesMap.size()==0)&&(savedInstanceState==null);
        if (setupWhenShown && currentlyVisible) {
            setupWhenShown = false;
            showHistoricSetup();
        }
        rootView = null;
    }

    /**
     * Item ids for the options menu built in onCreateOptionsMenu and handled in
     * onOptionsItemSelected.
     */
    final int SELECT_OPT = 1;
    final int GRAPH = 2;
    final int TABLE = 3;
    final int RESET = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("HISTORIC FRAGMENT", "onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // A page made beside the tab shown leaves the title to that tab (see ConnectedActivity).
        if (getUserVisibleHint()) {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle(selectedStationName+"."+selectedTableName);
        }
        rootView = inflater.inflate(R.layout.historic, container, false);
        tableList = new ArrayList<String>();
        fieldValues = new ArrayList<ValueBase>();
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.historic, container, false);

        graph_view = (CsiGraphView) rootView.findViewById(R.id.graph_view);
        graph_view.delegate = this;
        graph_view.bottom_axis.time_format = "";
        // This must run before initializeView, which shows or hides gridView and its seek bar.
        loadGridView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            graph_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (savedInstanceState!=null) {
            // On a restore the bundle value is used; otherwise the value saved in the shared setup
            // is used.
            graphSelected = savedInstanceState.getBoolean("graph_selected",true);
        }
        else {
            HistoricSetup setup = HistoricSetup.getInstance();
            graphSelected = setup.graphSelected;
        }
        initializeView();
        // With no records, the expansion chain starts here. onResume starts it instead when
        // records were restored or onStop finished the components.
        if (records.size()==0) {
            restartOnResume = false;
            ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName,this);
        }

        return rootView;
    }

    private void loadGridView() {
        Log.d("HISTORIC FRAGMENT", "loadGridView()");
        HistoricSetup settings=HistoricSetup.getInstance();
        // Traces are rebuilt here from the setup's series, so getRowCount and the grid see the
        // current column set.
        interval = settings.getPollIntervalMs();
        traces.clear();
        for (HistoricSetup.Series trace_settings : settings.seriesMap.values()) {
            Trace trace = new Trace(trace_settings);
            traces.add(trace);
        }
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.historicalLayout);
        gridView = new CsiGridView(rootView.getContext());
        gridView.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT));

        gridView.verticalSeekBar =(VerticalSeekBar) rootView.findViewById(R.id.historicVerticalSeekBar);

        gridView.direction = 2;

        linearLayout.addView(gridView);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int height;
        int width;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            height = size.y;
            width = size.x;
            // The area not available for drawing is the screen height minus the seek bar height.
            // That leaves the seek bar height for rows: a 480 px bar gives 480 / 24 = 20 rows per
            // page.
            gridView.nonDrawablePortion = height - gridView.verticalSeekBar.getHeight();
            rowsPerPage = (height - gridView.nonDrawablePortion) / ROW_HEIGHT;
        }
        else {
            height = display.getHeight();
            width = display.getWidth();
            gridView.nonDrawablePortion = height - gridView.verticalSeekBar.getHeight();
            rowsPerPage = (height-gridView.nonDrawablePortion)/ROW_HEIGHT;
        }
        gridView.rowsPerPage = rowsPerPage;
        gridView.actionBarHeight = gridView.nonDrawablePortion;
        gridView.screenHeight=height;
        gridView.parentWidth=width;
        gridView.screenWidth=width;
        long NUM_ROWS = getRowCount();

        // The seek bar range is the number of first-row positions: 50 rows at 20 per page gives a
        // maximum of 31.
        gridView.verticalSeekBar.setMax((int)(NUM_ROWS)-rowsPerPage+1);
        gridView.verticalSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Every record is written to the bundle, along with the value descriptions of the first
     * record's fields, so onCreate can rebuild the list.
     */
    public void onSaveInstanceState (Bundle bundle) {
        Log.d("HISTORIC FRAGMENT", "onSaveInstanceState");
        super.onSaveInstanceState(bundle);
        bundle.putString("selectedTableName", selectedTableName); // Save the user's current state
        bundle.putString("selectedStationName", selectedStationName);
        bundle.putBoolean("graph_selected",graphSelected);
        bundle.putInt("saved_position",savedPosition);
        bundle.putBoolean("user_okayed_setup",userOkayedSetup);

        bundle.putInt("records_count", records.size());

        if (records.size() > 0) {
            BundleRecord first = records.get(0);
            bundle.putInt("desc_count", first.fields.size());
            for (int i = 0; i < first.fields.size(); i++) {
                ValueBase value = first.fields.get(i);
                bundle.putParcelable("dc" + i, value.desc);
            }
        }
        // put records in the bundle
        for (int i = 0; i < records.size(); i++) {
            BundleRecord record = records.get(i);
            bundle.putParcelable("r" + i, record);
        }
    }

    // ----------------------------
    // setup_graph_view()
    private void setup_graph_view() {
        Log.d("HISTORIC FRAGMENT", "setup_graph_view()");
        HistoricSetup settings = HistoricSetup.getInstance();
        // Traces are rebuilt from the setup and the stored records are replayed into them, so the
        // graph matches the current settings without waiting for new data.
        graph_view.remove_all_traces();
        traces.clear();
        graph_view.title = settings.currTable;

        graph_view.bottom_axis.time_format = "";
        graph_view.show_legend = settings.showLegend;

        interval = settings.getPollIntervalMs();
        List<Trace> orderedTraces = new ArrayList<Trace>();
        // Each field position of the first stored record is mapped to the trace whose column name
        // equals the field's formatted name. Positions with no matching trace stay null, so their
        // values are skipped.
        if (records.size()!=0) {
            BundleRecord first = records.get(0);
            for (HistoricSetup.Series trace_settings : settings.seriesMap.values()) {
                Trace trace = new Trace(trace_settings);
                traces.add(trace);
                graph_view.add_trace(trace.series);
            }

            for (int i = 0; i < first.fields.size(); i++) {
                ValueBase field = first.fields.get(i);
                // A field without a matching trace maps to null.
                Trace trace = null;
                if (field != null) {
                    String fullName = field.desc.format_name();
                    trace = getTraceByName(fullName);
                }
                orderedTraces.add(trace);
                if (trace != null) {
                    // Series are detached from the graph while the stored points are replayed, and
                    // reattached to graph_view afterwards.
                    trace.series.owner = null;
                }

            }
        }

        for (BundleRecord record : records) {
            // Converts each record's elapsed time to milliseconds. It ends as the newest stamp,
            // which then sets the visible domain.
            newest_stamp = record.time_stamp.get_elapsed()/1000000l;
            for (int i = 0; i < record.fields.size(); i++) {
                Trace trace = orderedTraces.get(i);
                ValueBase value = record.fields.get(i);
                // Values of data types 11 and 29 are not plotted; every other type is turned into
                // a number and becomes a graph point.
                switch (value.get_data_type()) {

                    case 11: {
                        break;
                    }
                    case 29: {
                        break;
                    }
                    default: {
                        CsiGraphPoint point = new CsiGraphPoint(newest_stamp, value.to_number().doubleValue());
                        if (trace != null) {
                            trace.series.on_new_point(point);
                        }
                    }
                }
            }
        }

        for (Trace trace : traces) {
            if (trace!=null) {
                trace.series.owner = graph_view;
            }
        }

        if (newest_stamp!=null) {
            // The domain ends at the newest record and reaches back one data range. For example,
            // newest 10,000,000 ms and a 60,000 ms range show 9,940,000 to 10,000,000.
            graph_view.adjust_domain(newest_stamp - settings.getDataRangeMs(), newest_stamp);
        }

        // Axis limits come from the setup, and the bounds flags make the graph apply them on its
        // next layout.
        graph_view.left_axis.auto_max = settings.leftAxisAutoMinMax;
        graph_view.left_axis.auto_min = settings.leftAxisAutoMinMax;
        graph_view.left_axis.max_value = settings.leftAxisMax;
        graph_view.left_axis.min_value = settings.leftAxisMin;
        graph_view.left_axis.bounds_have_changed = true;

        graph_view.right_axis.auto_min = settings.rightAxisAutoMinMax;
        graph_view.right_axis.auto_max = settings.rightAxisAutoMinMax;
        graph_view.right_axis.max_value = settings.rightAxisMax;
        graph_view.right_axis.min_value = settings.rightAxisMin;
        graph_view.right_axis.bounds_have_changed = true;

        graph_view.positions_invalid = true;
        graph_view.invalidate();
    }




    protected void initializeView() {
        Log.d("HISTORIC FRAGMENT", "initializeView()");
        // Exactly one of the graph and the grid is visible. The grid is given this fragment as its
        // record source only when it is shown.
        if (graphSelected) {
            setup_graph_view();
            graph_view.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            gridView.verticalSeekBar.setVisibility(View.GONE);

            LinearLayout.LayoutParams graph_params =
                    new LinearLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,ActionBar.LayoutParams.FILL_PARENT);
            graph_params.setMargins(1, 1, 1, 1);

        } else {
            gridView.setVisibility(View.VISIBLE);
            graph_view.setVisibility(View.GONE);
            graph_view.bottom_axis.time_domain = true;
            gridView.verticalSeekBar.setVisibility(View.GONE);
            LinearLayout.LayoutParams grid_params =
                    new LinearLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
            grid_params.setMargins(0, 0, 27, 0);
            gridView.setRecordCollection(this);
            gridView.onWindowFocusChanged(true);
        }
    }

    // getRowCount must be called prior.

    @Override
    public List<String> get_record(int row) {
        // The row is relative to the window found by getRowCount. With recordOffset 12, grid row 0
        // reads records[12]. Rows outside the list return null.
        row += (int) recordOffset;
        List<String> rtn = null;
        if (row > -1 && records.size() > 0 && row < records.size()) {
            BundleRecord record = records.get(row);
            rtn = new ArrayList<String>();
            // The first column is always the timestamp; then comes one column per stored field.
            rtn.add(record.time_stamp.format("%Y-%m-%d %H:%M:%S%x"));
            for (ValueBase field : record.fields) {

                switch (field.get_data_type()) {
                    case 11: {
                        rtn.add(field.format("%Y-%m-%d %H:%M:%S%x", true, 1));
                        break;
                    }
                    case 29: {
                        rtn.add(field.format("%Y-%m-%d %H:%M:%S%x", true, 1));
                        break;
                    }
                    default: {
                        rtn.add(Utils.csi_float_to_string(field.to_number().floatValue(),7,false,false));
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * Reads an absolute index, ignoring recordOffset, and formats numbers with toString.
     * graphReset uses it to read the newest timestamp.
     */
    private List<String> int_get_record(int row) {
        List<String> rtn = null;
        if (row > -1 && records.size() > 0 && row < records.size()) {
            BundleRecord record = records.get(row);
            rtn = new ArrayList<String>();
            rtn.add(record.time_stamp.format("%Y-%m-%d %H:%M:%S%x"));
            for (ValueBase field : record.fields) {
                switch (field.get_data_type()) {
                    case 11: {
                        rtn.add(field.format("%Y-%m-%d %H:%M:%S%x", true, 1));
                        break;
                    }
                    case 29: {
                        rtn.add(field.format("%Y-%m-%d %H:%M:%S%x", true, 1));
                        break;
                    }
                    default: {
                        rtn.add(field.toString());
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * Removes in place; the index only moves on when a record is kept, so neighbouring old records
     * are not skipped after a removal.
     */
    public void discardRecordsOlderThan(LoggerDate value) {
        int i = 0;
        while (i < records.size()) {
            BundleRecord record = records.get(i);
            if (record.time_stamp.compareTo(value) < 0) {
                records.remove(i);
            } else {
                i++;
            }
        }
    }

    @Override
    public long getRowCount() {
        // Counts the records whose elapsed time falls in the window that ends at newest_stamp and
        // spans one data range. The first match sets recordOffset. With no newest stamp, every
        // record counts and the offset stays 0.
        recordOffset = 0;
        long nRecs = 0;
        if (newest_stamp==null) {
            nRecs = records.size();
        }
        else {
            HistoricSetup setup = HistoricSetup.getInstance();
            // newest_stamp is in milliseconds, so it is scaled by 1,000,000 to compare against
            // elapsed nanoseconds. For example, 10,000 ms becomes 10,000,000,000.
            long max = (newest_stamp * 1000000l);
            long min = max - (setup.getDataRangeNSec());

            for (int i = 0; i < records.size(); i++) {
                BundleRecord record = records.get(i);
                long elapsed = record.time_stamp.get_elapsed();
                if ((elapsed >= min) && (elapsed <= max)) {
                    nRecs++;
                    if (nRecs == 1) {
                        recordOffset = i; // start at this offset from records
                    }
                }
            }
        }

        return nRecs;
    }

    public int getFieldCount() {
        // One column per trace plus the leading time column, matching getFieldNames.
        return traces.size() + 1;
    }

    /**
     * Uses an absolute row index. Column 0 is the timestamp and column n reads field n-1.
     */
    public String get_element(int row, int col) {

        String rtn = null;
        BundleRecord record = records.get(row);
        if (col == 0) {
            rtn = new LoggerDate(record.time_stamp).format("%Y-%m-%d %H:%M:%S%x");
        } else {
            ValueBase value = record.fields.get(col - 1);
            switch (value.get_data_type()) {
                case 11: {
                    rtn = value.format("%Y-%m-%d %H:%M:%S%x", true, 1);
                    break;
                }
                case 29: {
                    rtn = value.format("%Y-%m-%d %H:%M:%S%x", true, 1);
                    break;
                }
                default: {
                    rtn = value.toString();
                }
            }
        }
        return rtn;
    }

    public List<String> getFieldNames() {
        ArrayList<String> rtn = new ArrayList<String>();

        rtn.add("TIME");
        for (Trace trace : traces) {
            rtn.add(trace.column_name);
        }
        return rtn;
    }

    // onStop
    @Override
    public void onStop() {
        Log.d("HISTORIC FRAGMENT", "onStop()");
        super.onStop();
        // The components are finished and their references dropped, so any late advisor callbacks
        // fail the equals check in on_records. The handler is nulled so on_failure will not
        // schedule a retry, and startPollTimer recreates it when needed.
        if (advisor != null) {
            advisor.finish();
            advisor = null;
            restartOnResume = true;
        }
        if (areaCloner != null) {
            areaCloner.finish();
            areaCloner = null;
            restartOnResume = true;
        }
        if (handler != null) {
            // The poll runnable is removed here. Without this, it would keep rescheduling itself
            // through startPollTimer while the fragment is stopped.
            handler.removeCallbacks(runnable);
            handler = null;
        }
        if (poller != null) {
            poller.finish();
            poller = null;
        }
    }

    /**
     * Restarts the expansion chain. on_failure posts it after an advisor failure that is not a
     * configuration error.
     */
    private Runnable runSelector = new Runnable() {
        public void run() {
            Log.d("HISTORIC FRAGMENT", "runSelector");
            start_expansion();
        }
    };

    private Handler handler = new Handler();
    /**
     * Each run polls once and schedules the next run one interval later, so polling repeats until
     * stopPollTimer clears the handler or onStop drops it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.d("HISTORIC FRAGMENT", "runnable.run");
            pollLogger();
            startPollTimer(false);
        }
    };

    // ---------------------
    // onResume()
    @Override
    public void onResume() {
        Log.d("HISTORIC FRAGMENT", "onResume()");
        super.onResume();
        // Re-expands when restored records exist or onStop finished the components. The empty
        // case of a new view was already started in onCreateView.
        if (records.size()!=0 || restartOnResume) {
            restartOnResume = false;
            ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName, this);
        }
    }

    private void start_expansion() {
        ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName, this);
    }

    // --------------------
    // start_data_advise()
    private Long newest_stamp;
    /**
     * Tracks the newest record time in milliseconds. It is null until records exist and is reset
     * when the advisor restarts with an empty list.
     */
    private void start_data_advise() {

        Log.d("HISTORIC FRAGMENT", "start_data_advise()");
        // A settings setter of an earlier setup may still end after the table changed; it starts
        // no advise for its table, or for the station while the new table is being expanded.
        if (table_symbol != null && table_symbol.get_name().equalsIgnoreCase(selectedTableName)) {
            advisor = new DataAdvisor();
            advisor.active_broker_name = table_symbol.get_parent().get_name();

            // With a cloner running, the advisor reads the cloner's collect area instead of the
            // table itself.
            if (areaCloner != null) {
                advisor.table_name = areaCloner.collect_area_name;
            } else {
                advisor.table_name = table_symbol.get_name();
            }
            advisor.order_option = DataAdvisor.OrderOption.order_collected;

            HistoricSetup settings = HistoricSetup.getInstance();
            // With stored records, advising resumes at the last stored timestamp. Otherwise it
            // starts two data ranges before the newest record: for a 60,000 ms range,
            // -120,000,000,000.
            if (records.size()>0) {
                BundleRecord rec = records.get(records.size()-1);
                advisor.start_option = DataAdvisor.StartOption.start_at_time;
                advisor.start_time = rec.time_stamp;
            }
            else {
                advisor.start_option = DataAdvisor.StartOption.start_relative_to_newest;
                advisor.start_interval = -2 * settings.getDataRangeMs() * 1000000l;
            }
            // If the advisor cannot start, the advisor and the table symbol are dropped and the
            // station is expanded again from the start.
            if (!advisor.start(this, table_symbol.browser, false)) {
                advisor = null;
                table_symbol = null;
                ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName, this);
            }
            // The time axis stops auto-scaling, so its domain is set only by adjust_domain calls.
            graph_view.bottom_axis.auto_min = false;
            graph_view.bottom_axis.auto_max = false;
            graph_view.positions_invalid = true;
        }
    }

    // ---------------------------
    // on_symbol_expanded(SymbolsBrowser component, String symbol_name, SymbolBase symbol)
    @Override
    public void on_symbol_expanded(SymbolsBrowser component, String symbol_name, SymbolBase symbol) {
        Log.d("HISTORIC FRAGMENT", "on_symbol_expanded");
        // Holds whichever symbol was just expanded. start_data_advise checks the name, so a
        // station symbol cannot start an advise.
        table_symbol = symbol;
        if (table_symbol != null) {
            // Expansion runs in two steps: the station first, then "station.table". The second
            // callback arrives with the table symbol.
            if (symbol_name.equalsIgnoreCase(selectedStationName)) { // station expanded, now expand the table
                ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName + "." + selectedTableName, this);
            } else { // requesting a table
                SymbolBase tableSymbol = symbol;
                for (int i = 0; i < table_symbol.get_children().size(); i++) {
                    SymbolBase fieldSymbol = tableSymbol.get_children().get(i);
                    fieldList.add(new FieldValue(fieldSymbol, selectedTableName.equalsIgnoreCase("Inlocs")));
                }

                // A cloner is used only when the activity can connect and the station is not a
                // classic logger, or when the symbol is a classic Inlocs table. Otherwise the
                // table is advised directly.
                if (parentActivity.canConnect && ((!Utility.isClassicLogger(parentActivity.stationType)) || (tableSymbol.get_symbol_type()== SymbolType.symbol_classic_inlocs_table))) {
                    if (areaCloner != null) {
                        areaCloner.finish();
                    }
                    areaCloner = new SymbolAreaCloner();
                    if (areaCloner != null) {
                        HistoricSetup settings = HistoricSetup.getInstance();
                        areaCloner.device_name = selectedStationName;
                        areaCloner.collect_area_name = symbol.get_name();
                        areaCloner.table_symbol = symbol;
                        areaCloner.copy_option = SymbolAreaCloner.CopyOption.copy_relative_to_newest;
                        // A resumed cloner starts from the last stored record; otherwise it starts
                        // two data ranges before the newest record.
                        if (resuming&&records.size()>0) {
                            BundleRecord rec = records.get(records.size()-1);
                            areaCloner.start_nsec = rec.time_stamp.get_elapsed()/1000000l;
                        }
                        else {
                            areaCloner.start_nsec = -2 * settings.getDataRangeMs() * 1000000l;
                        }
                        areaCloner.start(this);
                    } else {
                        start_data_advise();
                    }
                } else {
                    start_data_advise();
                }
            }
        }
    }

    @Override
    public void on_failure(SymbolAreaCloner component, SymbolAreaClonerClient.FailureType failure) {
        Toast.makeText(parentActivity.getApplicationContext(), "SymbolAreaCloner failed: " + failure.toString(), Toast.LENGTH_LONG).show();
        Log.d("HISTORIC FRAGMENT", "SymbolAreaCloner failed: " + failure.toString());
    }

    /**
     * Asks a network mapper entry built only from the station type whether that type supports a
     * date range.
     */
    private boolean isLoggerDateRangeSupported() {
        int stationType = parentActivity.stationType;
        NetworkMapperEntry station = new NetworkMapperEntry();
        station.device_type = stationType;
        return station.get_support_date_range();
    }


    // on_started (SymbolAreaCloner component)
    @Override
    public void on_started(SymbolAreaCloner component) {
        Log.d("HISTORIC FRAGMENT", "on_started (SymbolAreaCloner)");
        CollectAreaSettingsSetter caSetter = new CollectAreaSettingsSetter();
        caSetter.device_name=selectedStationName;
        caSetter.collect_area_name = component.collect_area_name;
        // Configure the collect area before polling it.
        caSetter.settings.add(new SettingUInt4(16,1));
        caSetter.settings.add(new SettingBool(2,false));
        caSetter.settings.add(new SettingBool(25,true));

        CsiVersionNo backfill_version = new CsiVersionNo("1.10.3");
        if (records!=null&&areaCloner!=null) {
            // Extra history is requested only on a first start with no records, when the station
            // type supports date ranges and the server interface is at least the given version.
            if (records.size() == 0 && isLoggerDateRangeSupported() && areaCloner.server_interface_version.compareTo(backfill_version)>=0) {
                HistoricSetup setup = HistoricSetup.getInstance();
                // Request history covering twice the data range.
                caSetter.settings.add(new SettingUInt4(37, 2 * setup.getDataRangeMs()));
                caSetter.settings.add(new SettingUInt4(24, 4));

            }
        }

        caSetter.start(this, parentActivity.getCommLink(), false);
    }

    // on_failure(DataAdvisor component, FailureType failure)
    @Override
    public void on_failure(DataAdvisor component, DataAdvisorClient.FailureType failure) {
        Toast.makeText(parentActivity.getApplicationContext(), "DataAdvisor failed: " + failure.toString(), Toast.LENGTH_LONG).show();
        Log.d("HISTORIC FRAGMENT", "DataAdvisor failed: " + failure.toString());

        // These four failures leave the current setup unusable, so the setup screen opens if the
        // tab is visible. A deleted table also resets the table name to the station default and
        // clears all series.
        if ((failure==DataAdvisorClient.FailureType.failure_invalid_broker_id)||(failure==DataAdvisorClient.FailureType.failure_invalid_column_name)||(failure==DataAdvisorClient.FailureType.failure_invalid_array_address)||(failure==DataAdvisorClient.FailureType.failure_table_deleted)) {
            Log.d("HISTORIC FRAGMENT", "on_failure showHistoricSetup()");
            if (failure==DataAdvisorClient.FailureType.failure_table_deleted) {
                HistoricSetup settings = HistoricSetup.getInstance();
                // reset settings
                if (!Utility.hasPublicTable(parentActivity.stationType)) {
                    selectedTableName = "Inlocs";
                } else {
                    selectedTableName = "Public";
                }
                settings.currTable = selectedTableName;
                settings.seriesMap.clear();
            }
            if ((currentlyVisible)) {
                stopPollTimer();
                showHistoricSetup();
            }
        } else if (handler != null) {
            handler.postDelayed(runSelector, 10);
        }
    }

    /**
     * Matches on the series column name. It returns null when no trace has that name, and the
     * first match when there are duplicates.
     */
    public Trace getTraceByName(String name) {
        for (Trace trace : traces) {
            if (trace.column_name.equals(name)) {
                return trace;
            }
        }
        return null;

    }

    /**
     * Pairs a graph series, styled from one setup series, with the column it plots and that
     * column's position in advised records.
     */
    private class Trace {
        public Trace(HistoricSetup.Series settings) {
            series = new CsiGraphSeries(settings.title);
            // Left-axis series use axis 0; every other value uses axis 1.
            if (settings.axis == HistoricSetup.Series.LEFT_AXIS) {
                series.axis = 0;
            } else {
                series.axis = 1;
            }
            series.data_type = settings.dataType;
            series.set_line_width(settings.lineWidth);
            series.set_line_colour(settings.lineColor);
            series.set_line_style(settings.lineStyle);
            series.set_point_style(settings.pointStyle);
            series.point_size = settings.pointSize;
            series.set_point_colour(settings.pointColor);
            column_name = settings.columnName;
            value_offset = settings.valueOffset;
        }

        CsiGraphSeries series;
        public String column_name;
        /**
         * Position of this trace's column in a record's values. It stays -1 until the advisor
         * reports its columns.
         */
        public int value_offset = -1;
    }



    @Override
    public void on_started(DataAdvisor component, Record record) {
        Log.d("HISTORIC FRAGMENT", "advisor on_started");

        // With no stored records, traces are rebuilt in the advisor's column order, only for
        // columns whose formatted name appears in the setup. The offset is written to both the
        // trace and its setup series.
        if (records.size()==0) {
            Log.d("HISTORIC FRAGMENT", "advisor on_started - recreating traces");
            traces.clear();
            graph_view.remove_all_traces();
            newest_stamp = null; // reset historical time.
            HistoricSetup settings = HistoricSetup.getInstance();
            for (int i = 0; i < record.values.size(); i++) {
                ValueBase value = record.values.get(i);
                HistoricSetup.Series trace_settings = settings.seriesMap.get(value.get_formatted_name());
                if (trace_settings != null) {
                    trace_settings.valueOffset = i;
                    Trace trace = new Trace(trace_settings);
                    trace.value_offset = i;
                    traces.add(trace);
                    graph_view.add_trace(trace.series);
                }
            }
        }
        else {
            HistoricSetup settings = HistoricSetup.getInstance();
            // reuse the existing traces, only update their offsets.

            int j = 0;
            for (int i = 0; i < record.values.size(); i++) {
                ValueBase value = record.values.get(i);
                HistoricSetup.Series trace_settings = settings.seriesMap.get(value.get_formatted_name());
                if (trace_settings != null) {
                    if (j<traces.size()) {
                        trace_settings.valueOffset = i;
                        Trace trace = traces.get(j);
                        trace.value_offset = i;
                        j++;
                    }
                }
            }
        }
        // The first poll runs at once; later ones follow the interval.
        startPollTimer(true);
    }

    /**
     * Checks only the last recordDepth stored records for an equal elapsed time. For example, with
     * 3 records and a depth of 5, all 3 are checked.
     */
    private boolean recordRepresented(int recordDepth,LoggerDate timeStamp) {
        boolean rtn = false;
        int i = records.size() < recordDepth ? records.size() : recordDepth;
        int index = records.size() - i;
        for (int j = index; j < (records.size()); j++) {
            BundleRecord test = records.get(j);
            if (test.time_stamp.get_elapsed() == timeStamp.get_elapsed()) {
                rtn = true;
                break;
            }
        }
        return rtn;
    }


    public Trace getTraceForOffset(int offset) {
        for (Trace trace : traces) {
            // Returns the first trace with this offset. Offset -1 matches traces not yet linked,
            // and callers only pass offsets of 0 or more.
            if (trace.value_offset == offset) {
                return trace;
            }
        }
        return null;
    }

    @Override
    public boolean on_records(DataAdvisor component, List<Record> recs) {
        List<Trace> orderedTraces = new ArrayList<Trace>();
        // Batches that arrive while polling is stopped, or from an advisor that has since been
        // replaced, are dropped. true is still returned.
        if (polling && component.equals(advisor) ) {
            Record first = null;
            int bundleLength = 0;
            if (records.size() > 0 && recs.size() > 0) {
                first = recs.get(0);
            }
            if (recs.size() > 0) {
                first = recs.get(0);
                // Column i of every record in the batch maps to the trace with offset i.
                // bundleLength sums the storage lengths of traced columns only, which sizes each
                // stored record.
                for (int i = 0; i < first.values.size(); i++) {
                    Trace trace = getTraceForOffset(i);
                    orderedTraces.add(trace);
                    if (trace!=null) {
                        bundleLength+=first.values.get(i).get_storage_len();
                    }
                }
            }
            // add values to traces.
            for (Record record : recs) {
                Long record_time = record.time_stamp.get_elapsed() / 1000000l;
                // Records already stored with the same timestamp are skipped, so an advisor
                // restarted at the last stored time does not duplicate it.
                if (!recordRepresented(records.size(), record.time_stamp)) {
                    BundleRecord bundle_record = new BundleRecord(bundleLength);
                    bundle_record.time_stamp=new LoggerDate(record.time_stamp);
                    newest_stamp=record_time;
                    // Only traced columns are stored, in column order, so stored fields line up
                    // with the traces. Numeric values also become graph points, timed in
                    // milliseconds.
                    for (int i = 0; i < record.values.size(); i++) {
                        Trace trace = orderedTraces.get(i);
                        if (trace != null) {
                            ValueBase value = record.values.get(i);
                            switch (value.get_data_type()) {
                                case 11: {
                                    bundle_record.addField(value);
                                    break;
                                }
                                case 29: {
                                    bundle_record.addField(value);
                                    break;
                                }
                                default: {
                                    CsiGraphPoint point = new CsiGraphPoint(record_time, value.to_number().doubleValue());
                                    if (trace != null) {
                                        trace.series.on_new_point(point);
                                    }
                                    bundle_record.addField(value);
                                }
                            }
                        }
                    }
                    records.add(bundle_record);
                }
            }
            if (graphSelected) {
                // add the new points
                if (newest_stamp!=null) {
                    HistoricSetup settings = HistoricSetup.getInstance();
                    // The graph window follows the newest record and keeps one data range in view.
                    graph_view.adjust_domain(newest_stamp - settings.getDataRangeMs(), newest_stamp);
                }
                if (graph_view.positions_invalid) {
                    graph_view.invalidate();
                    Log.d("HISTORIC FRAGMENT", "on_records - graph_view.invalidate()");
                }
                if (gridView.getRecordCollection()==null) {
                    gridView.setRecordCollection(this);
                }
                else {
                    HistoricSetup settings = HistoricSetup.getInstance();
                    if (first!=null) {
                        // Stored records older than the batch's first timestamp, minus twice the
                        // span derived from the data range, are removed so memory stays bounded.
                        LoggerDate dateRange = new LoggerDate(settings.getDataRangeMs());
                        LoggerDate ld = new LoggerDate(
                                Long.valueOf(first.time_stamp.get_elapsed() - ((dateRange.get_elapsed() * 1000000l) * 2))
                        );
                        discardRecordsOlderThan(ld);
                        if (records.size()==0) {
                            Log.d("HISTORIC FRAGMENT", "Records.size() = 0 !!!");
                        }
                    }
                }
            }
            else { // grid selected
                HistoricSetup settings = HistoricSetup.getInstance();
                if (first!=null) {
                    LoggerDate dateRange = new LoggerDate(settings.getDataRangeMs());
                    LoggerDate ld = new LoggerDate(
                            Long.valueOf(first.time_stamp.get_elapsed() - ((dateRange.get_elapsed() * 1000000l) * 2))
                    );
                    discardRecordsOlderThan(ld);
                    if (records.size()==0) {
                        Log.d("HISTORIC FRAGMENT", "Records.size() = 0 !!!");
                    }
                }
                // The grid is told how many records arrived, including any skipped as duplicates.
                gridView.onRecordsAdded(recs.size());
            }
        }
        return true;
    }

    public void startPollTimer(boolean first) {
        polling = true;
        Log.d("HISTORIC FRAGMENT", "startPollTimer()");
        // onStop nulls the handler, so one is created again here when polling resumes.
        if (handler==null) {
            handler=new Handler();
        }
        if (first) { // poll immediately
            handler.postDelayed(runnable, 0);
        }
        else {
            handler.postDelayed(runnable, interval);
        }
    }

    // ----------------------------
    // stopPollTimer()
    public void stopPollTimer() {
        Log.d("HISTORIC FRAGMENT", "stopPollTimer()");
        if (handler != null) {
            // Clears every pending post on the handler, including the poll runnable and any
            // runSelector retry.
            handler.removeCallbacksAndMessages(null);
        }
        if (poller != null) {
            poller.finish();
        }
        polling = false;
    }

    // ----------------------------
    // pollLogger()
    public void pollLogger() {
        Log.d("HISTORIC FRAGMENT", "pollLogger");
        // Polling needs the collect area made by the cloner. In the direct-advise path no poll is
        // sent, and the advisor alone delivers records.
        if (areaCloner != null) {
            // A new poller is made for each tick and replaces the earlier reference.
            poller = new CollectAreaPoller();
            poller.device_name = selectedStationName;
            poller.collect_area_name = areaCloner.collect_area_name;
            poller.start(this, parentActivity.getCommLink(), false);
            outstandingPoll = true;
        }
    }

    @Override
    public void on_progress(CollectAreaPoller component, long values_expected, long values_stored) {
    }

    // ----------------------------
    // on_complete(CollectAreaPoller component, OutcomeType outcome)
    @Override
    public void on_complete(CollectAreaPoller component, CollectAreaPollerClient.OutcomeType outcome) {

        outstandingPoll = false;
        // A failed poll is only logged; the timer keeps running and the next tick tries again.
        if (outcome != CollectAreaPollerClient.OutcomeType.outcome_success) {
            Log.d("HISTORIC FRAGMENT", "on_complete " + outcome.toString());
        }
    }

    // onActivityResult(int requestCode, int resultCode, Intent data)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case HISTORIC_SETUP: {
                // Handled the same way whatever the result code, so backing out of the setup also
                // reloads with the setup's current values.
                userOkayedSetup = true;
                Log.d("HISTORIC FRAGMENT", "onActivityResult HISTORIC_SETUP RESULT_OK");
                // The poll and advise of the earlier setup stop here, so none of their records
                // reach the new one.
                stopPollTimer();
                if (advisor != null) {
                    advisor.finish();
                }
                HistoricSetup setup = HistoricSetup.getInstance();
                graph_view.remove_all_traces();
                traces.clear();
                selectedTableName = setup.currTable;
                // Traces come from the new series, and the stored records are cleared, because
                // their columns may not match the new setup.
                if (setup.seriesMap.values().size() > 0) {
                    for (HistoricSetup.Series trace_settings : setup.seriesMap.values()) {
                        Trace trace = new Trace(trace_settings);
                        traces.add(trace);
                    }
                }
                records.clear();
                Log.d("HISTORIC FRAGMENT", "CLEARING RECORDS");
                SharedPreferences prefs = getActivity().getSharedPreferences("options_" + selectedStationName, 0); //gets shared preferences (USER ADJUSTED)
                prefs.edit().putString("table", selectedTableName).apply();
                initializeView();
                Log.d("HISTORIC FRAGMENT", "ServerConnection attempt to expand_symbol");
                restartOnResume = false;
                // Restarts the chain from the station expansion. restartOnResume is cleared so
                // onResume does not start a second expansion.
                ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName, this);
                interval = setup.getPollIntervalMs();
                ActionBar actionBar = getActivity().getActionBar();
                actionBar.setTitle(selectedStationName+"."+selectedTableName);
                securityCancelled = false;
                inSetup = false;
                break;
            }
            case ENTER_SECURITY_CODE:
                if (resultCode == Activity.RESULT_CANCELED) {
                    securityCancelled = true;
                }
                break;
            default:
                break;
        }
    }

    // onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reset appears only after the graph has been moved in graph mode. The next item switches
        // to whichever view is not showing, and Settings is always present.
        if (graphMoved&&graphSelected) {
            MenuItem resetItem = menu.add(Menu.NONE, RESET, Menu.NONE, getString(R.string.reset));
            resetItem.setIcon(R.drawable.ic_action_refresh_holo_dark);
            resetItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (graphSelected) {
            MenuItem tableItem = menu.add(Menu.NONE, TABLE, Menu.NONE, getString(R.string.table));
            tableItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItem graphItem = menu.add(Menu.NONE, GRAPH, Menu.NONE, getString(R.string.graph));
            graphItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        MenuItem settingsItem = menu.add(Menu.NONE, SELECT_OPT, Menu.NONE, getString(R.string.settings));
        settingsItem.setIcon(R.drawable.ic_action_settings_holo_dark);
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    // ---------------------------
    // showHistoricSetup()
    // open the historic setup page
    private void showHistoricSetup() {
        // inSetup keeps the setup screen from being launched twice. onActivityResult clears it.
        // startActivityForResult needs an attached fragment. A pager's new page is attached and
        // created before the fragment manager counts it as added, so isAdded is still false in
        // onCreate.
        if (!inSetup && getActivity() != null) {
            Intent intent = new Intent(parentActivity, HistoricSetupActivity.class);
            intent.putExtra("stationName", selectedStationName);
            intent.putExtra("selectedTable", selectedTableName);
            intent.putExtra("stationType", parentActivity.stationType);
            inSetup = true;
            startActivityForResult(intent, HISTORIC_SETUP);
        }
    }

    /**
     * Turns auto-scaling on for every axis, then replaces it with the setup's axis settings. The
     * time domain is set to end at the newest stored record and span one data range.
     */
    public void graphReset() {
        graphMoved = false;
        parentActivity.supportInvalidateOptionsMenu();
        graph_view.bottom_axis.auto_min = true;
        graph_view.bottom_axis.auto_max = true;
        graph_view.bottom_axis.bounds_have_changed = true;

        HistoricSetup setup;
        graph_view.left_axis.auto_min = true;
        graph_view.left_axis.auto_max = true;
        graph_view.left_axis.bounds_have_changed = true;
        graph_view.left_axis.minor_ticks_width = 1.0f;

        graph_view.right_axis.auto_min = true;
        graph_view.right_axis.auto_max = true;
        graph_view.right_axis.bounds_have_changed = true;
        graph_view.right_axis.minor_ticks_width = 1.0f;

        graph_view.positions_invalid = true;

        String time_stamp="";
        setup = HistoricSetup.getInstance();
        interval = setup.getPollIntervalMs();

        graph_view.left_axis.auto_min = setup.leftAxisAutoMinMax;
        graph_view.left_axis.auto_max = setup.leftAxisAutoMinMax;
        graph_view.left_axis.min_value = setup.leftAxisMin;
        graph_view.left_axis.max_value = setup.leftAxisMax;
        graph_view.left_axis.bounds_have_changed = true;
        graph_view.right_axis.auto_min = setup.rightAxisAutoMinMax;
        graph_view.right_axis.auto_max = setup.rightAxisAutoMinMax;
        graph_view.right_axis.min_value = setup.rightAxisMin;
        graph_view.right_axis.max_value = setup.rightAxisMax;
        graph_view.right_axis.bounds_have_changed = true;
        // The newest timestamp is read back as formatted text through int_get_record and parsed
        // again into a LoggerDate.
        List<String> row_data = int_get_record(records.size() - 1);
        if (row_data != null) {
            time_stamp = row_data.get(0);
        }
        LoggerDate ts = LoggerDate.fromStr(time_stamp);
        long max = ts.get_elapsed() / 1000000l;
        // Times here are milliseconds: a newest time of 10,000,000 ms with a 60,000 ms range gives
        // a domain of 9,940,000 to 10,000,000.
        long min = max - setup.getDataRangeMs();
        graph_view.bottom_axis.min_value = min;
        graph_view.bottom_axis.max_value = max;
        graph_view.adjust_domain(min,max);
        graph_view.setCustomAdjusted(false);
    }

    // ---------------------------
    // onOptionsItemSelected(MenuItem item)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case TABLE: {
                // Switching to the table saves the choice in the setup, undoes any graph panning,
                // and gives the grid this fragment as its record source before the view switch.
                graphSelected = false;
                HistoricSetup setup = HistoricSetup.getInstance();
                setup.graphSelected = graphSelected;
                if (graphMoved) {
                    graphReset();
                }
                parentActivity.supportInvalidateOptionsMenu();
                gridView.setRecordCollection(this);
                // A count of 0 lets the grid refresh from the existing records without any new
                // data.
                gridView.onRecordsAdded(0);
                initializeView();
                break;
            }
            case RESET: {
                graphReset();
                break;
            }
            case GRAPH: {
                graphSelected = true;
                HistoricSetup setup = HistoricSetup.getInstance();
                setup.graphSelected = graphSelected;
                parentActivity.supportInvalidateOptionsMenu();
                initializeView();
                break;
            }
            case SELECT_OPT: {
                // Polling stops before the setup opens; onActivityResult starts the chain again
                // with the new settings.
                stopPollTimer();
                showHistoricSetup();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * The advisor that currently owns on_records. Records from any other advisor instance are
     * ignored.
     */
    private DataAdvisor advisor;
    /**
     * Its collect area name is used by the poller and, when present, becomes the advised table
     * name.
     */
    private SymbolAreaCloner areaCloner;
    private CollectAreaPoller poller;
    String selectedTableName;
    String selectedStationName;
    /**
     * The last expanded symbol. It is cleared when an advise fails to start.
     */
    private SymbolBase table_symbol;

    boolean showUnits;
}
