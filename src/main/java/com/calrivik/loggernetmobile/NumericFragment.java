/*
 * Shows the latest values of one logger table as a list of "name*value" rows and lets the user
 * pick the table, fields, units and poll rate. Expanding the station symbol finds the table, and
 * expanding the table builds fieldList. Then either a DataAdvisor watches the table directly, or
 * the table is cloned into a collect area whose settings are set before the advisor starts. While
 * a link is available, each finished CollectAreaPoller run posts the next poll after
 * pollingInterval, and stopCollection on pause or save ends the loop. Choices are kept in
 * SharedPreferences named "server.station".
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.DataAdvisorClient;
import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.broker.ValueBase;
import com.calrivik.coratools.cora.device.CollectAreaPoller;
import com.calrivik.coratools.cora.device.CollectAreaPollerClient;
import com.calrivik.coratools.cora.device.CollectAreaSettingsSetter;
import com.calrivik.coratools.cora.device.CollectAreaSettingsSetterClient;
import com.calrivik.coratools.cora.device.SymbolAreaCloner;
import com.calrivik.coratools.cora.device.SymbolAreaClonerClient;
import com.calrivik.coratools.cora.settings.SettingBool;
import com.calrivik.coratools.cora.settings.SettingUInt4;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolBroker;
import com.calrivik.coratools.cora.symbols.SymbolExpandClient;
import com.calrivik.coratools.cora.symbols.SymbolType;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as client for every broker and device component it starts, so all results come back through
 * the on_* callbacks below on the same instance.
 */
public class NumericFragment extends Fragment implements SymbolAreaClonerClient, DataAdvisorClient, CollectAreaSettingsSetterClient, CollectAreaPollerClient, SymbolExpandClient
{
    /**
     * Watches the table or cloned collect area; while non-null it also keeps the poll loop alive,
     * because pollLogger does nothing once it is null.
     */
    private DataAdvisor advisor;
    /**
     * Clones the table into a collect area; replaced by each cloneTable call and cleared by
     * stopCollection.
     */
    private SymbolAreaCloner areaCloner;
    View rootView;
    NumericDataAdapter dataAdapter;
    ConnectedActivity parentActivity;
    /**
     * Rows bound to the list adapter, each "displayName*value"; getField(int) splits on the first
     * "*" to map a row back to a field.
     */
    List<String> fieldValues = new ArrayList<String>();
    /**
     * Names of the station's tables, filled by the station expansion; selectTable opens nothing
     * while it is empty.
     */
    List<String> tableList = new ArrayList<String>();
    /**
     * One entry per field of the selected table, in table order; on_records walks it in step with
     * the record's values.
     */
    ArrayList<FieldValue> fieldList = new ArrayList<FieldValue>();
    /**
     * Poll interval count in the unit chosen by timeUnitIndex: 0 is seconds, 1 is minutes, 2 is
     * hours, as on_started converts it.
     */
    private int interval=1;
    private int timeUnitIndex=0;
    /**
     * Delay in milliseconds between polls, derived in on_started from interval and timeUnitIndex.
     */
    int pollingInterval;
    boolean showUnits;
    String selectedTableName="";
    String selectedStationName = "";
    String serverName;
    private Handler handler;
    private Runnable runnable;
    final int SELECT_OPT = 1;
    boolean isInlocs;
    /**
     * True until the first monitorTable(SymbolBase) runs, so onResume does not start collecting
     * before the symbol expansions have built fieldList.
     */
    boolean starting;

    @Override
    public void onCreate(Bundle inState)
    {
        super.onCreate(inState);
        starting = true;
        parentActivity = ((ConnectedActivity) getActivity());
        serverName = ServerConnection.getInstance().getServerName();
        if (inState != null)
        {
            selectedTableName = inState.getString("selectedTableName","Public");
            selectedStationName = inState.getString("selectedStationName");
            showUnits = inState.getBoolean("showUnits");
            // Only polls if an advisor already exists; a freshly created fragment has none, so
            // collection really starts from the symbol expansion in onCreateView.
            pollLogger();
        }
        else
        {
            selectedStationName = parentActivity.stationName;
            // Per-station preferences are keyed by server and station, so the same station name on
            // two servers keeps separate settings.
            SharedPreferences prefs = getActivity().getSharedPreferences(serverName + "." + selectedStationName, Context.MODE_PRIVATE);
            // Without a saved table name, the default depends on whether this station type has a
            // Public table.
            if (Utility.hasPublicTable(parentActivity.stationType))
                selectedTableName = prefs.getString("tableName","Public");
            else
                selectedTableName = prefs.getString("tableName","Inlocs");
        }
        rootView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState)
    {
        super.onCreateView(inflater, container, inState);
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.numeric, container, false);
        // Fresh lists on each view creation; the adapter holds this fieldValues instance, and
        // on_records fills and notifies that same list.
        tableList = new ArrayList<String>();
        fieldValues = new ArrayList<String>();
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        dataAdapter = new NumericDataAdapter(parentActivity, fieldValues);
        listView.setAdapter(dataAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Long press offers to set the value of the field shown on that row, if it is
                // writable.
                SetVariable(position);
                return true;
            }
        });

        // Starts the chain: the station's expansion arrives in on_symbol_expanded, which then
        // expands the selected table.
        ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName, this);
        // A page made beside the tab shown leaves the title to that tab (see ConnectedActivity).
        if (getUserVisibleHint())
        {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle(selectedStationName + "." + selectedTableName);
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen, including when SelectFieldsActivity opens, stops advisor, cloner and
        // poll timer; onResume or onActivityResult starts them again.
        stopCollection();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts collection after a pause, using the table symbol cached by ServerConnection
        // rather than expanding it again.
        if (!starting)
            monitorTable(ServerConnection.getInstance().getTableSymbol(selectedStationName, selectedTableName));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stops collection before the state is saved, so no callbacks arrive while the fragment is
        // being torn down.
        stopCollection();
        super.onSaveInstanceState(outState);
        outState.putString("selectedTableName", selectedTableName);
        outState.putString("selectedStationName", selectedStationName);
        outState.putBoolean("showUnits", showUnits);
    }

    /**
     * Safe to call repeatedly: each component is finished only if present, then all three
     * references are cleared.
     */
    public void stopCollection()
    {
        if (handler != null)
            handler.removeCallbacks(runnable);
        if (advisor != null)
            advisor.finish();
        if (areaCloner != null)
            areaCloner.finish();
        advisor = null;
        areaCloner = null;
        handler = null;
    }

    @Override
    public void on_symbol_expanded(SymbolsBrowser component, String symbol_name, SymbolBase symbol)
    {
        // Expansions are asynchronous and may finish after the fragment is detached, when
        // getActivity() would no longer be usable.
        if (isAdded()) //Only handle results while attached to an activity.
        {
            // Handles two kinds of result: the station itself (list its tables) and
            // "station.table" (start monitoring that table).
            if (symbol_name.equalsIgnoreCase(selectedStationName))
            {
                if (symbol != null)
                {
                    boolean tableFound=false;
                    tableList.clear();
                    SymbolBroker station = (SymbolBroker) symbol;
                    for (int i = 0; i < station.get_children().size(); i++)
                    {
                        String tableName = station.get_children().get(i).get_name();
                        if (tableName.equalsIgnoreCase(selectedTableName))
                        {
                            // Expanding the chosen table leads back here through the else branch
                            // below, which calls monitorTable.
                            ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName + "." + selectedTableName, this);
                            tableFound=true;
                        }
                        else
                        {
                            // Other tables are expanded only when the station symbol reports the
                            // classic inlocs table type; their results reach the else branch, do
                            // not match the selected name and are ignored.
                            if (symbol.get_symbol_type() == SymbolType.symbol_classic_inlocs_table)
                                ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName + "." + tableName, this);
                        }
                        tableList.add(tableName);
                    }
                    // If the saved table no longer exists on the station, the user is asked to
                    // choose another.
                    if (!tableFound)
                        selectTable();
                }
            }
            else
            {
                // A table result only counts if it is the currently selected one; a null symbol
                // means the expansion failed, so the selector opens.
                if (symbol_name.equalsIgnoreCase(selectedStationName + "." + selectedTableName))
                {
                    if (symbol != null)
                        monitorTable(symbol);
                    else
                        selectTable();
                }
            }
        }
    }

    /**
     * Rebuilds fieldList from the table's children, applies the saved per-field settings, and then
     * picks how to collect. A null symbol skips all of that but still ends the starting phase.
     */
    public void monitorTable(SymbolBase tableSymbol)
    {
        if (tableSymbol != null)
        {
            isInlocs=false;
            if (tableSymbol.get_symbol_type() == SymbolType.symbol_classic_inlocs_table)
                isInlocs=true;
            fieldList.clear();
            for (int i = 0; i < tableSymbol.get_children().size(); i++)
            {
                SymbolBase fieldSymbol = tableSymbol.get_children().get(i);
                if (fieldSymbol != null)
                    fieldList.add(new FieldValue(fieldSymbol,isInlocs));
            }
            // Must run after fieldList is rebuilt, because loadConfiguration looks fields up by
            // name in it.
            loadConfiguration(serverName + "." + selectedStationName);
            // With no link, or for a classic logger's non-inlocs table, the advisor reads the
            // table by name directly; otherwise the table is cloned into a collect area first.
            if (!parentActivity.canConnect || (Utility.isClassicLogger(parentActivity.stationType) && !isInlocs))
                monitorTable(tableSymbol.get_name());
            else
                cloneTable(tableSymbol);
        }
        starting=false;
    }

    /**
     * Applies saved display and poll settings, then per-field overrides stored as indexed keys.
     * Fields are matched by name, so a saved entry whose field has left the table is skipped, and
     * a new field keeps its defaults.
     */
    public void loadConfiguration(String selection)
    {
        SharedPreferences prefs = getActivity().getSharedPreferences(selection, Context.MODE_PRIVATE);
        showUnits = prefs.getBoolean("showUnits",true);
        interval = prefs.getInt("interval",1);
        timeUnitIndex = prefs.getInt("timeUnitIndex", 0);
        int numFields = prefs.getInt("numFields",0);

        for (int i=0; i<numFields; i++)
        {
            FieldValue field = getField(prefs.getString("fieldName_"+i,""));
            if (field != null)
            {
                field.setName(prefs.getString("customName_"+i,""));
                field.setUnits(prefs.getString("customUnits_" + i, ""));
                // A saved precision of -1 is passed on as is when none was stored.
                field.setPrecision(prefs.getInt("precision_"+i, -1));
                field.selected = prefs.getBoolean("selected_"+i, true);
            }
        }
    }

    /**
     * Replaces any earlier cloner so two clones never run for this fragment. Only fields marked
     * selected are copied into the collect area.
     */
    public void cloneTable(SymbolBase symbol)
    {
        if ((symbol != null)&&(parentActivity.canConnect))
        {
            if (areaCloner != null)
                areaCloner.finish();
            areaCloner = new SymbolAreaCloner();
            areaCloner.device_name = selectedStationName;
            areaCloner.table_symbol = symbol;
            areaCloner.copy_option = SymbolAreaCloner.CopyOption.copy_at_newest;
            // Drops a leading "Record Number" field; on_records always adds its own record number
            // row from the record header.
            if ((fieldList.size()>0) && (fieldList.get(0).getName().equalsIgnoreCase("Record Number")))
                fieldList.remove(0);
            for (int i=0; i<fieldList.size(); i++)
            {
                if (fieldList.get(i).selected)
                    areaCloner.selected_children.add(ServerConnection.getInstance().getFieldSymbol(selectedStationName,symbol.get_name(),fieldList.get(i).getReportedName()));
            }
            // The clone's result comes back through on_started or on_failure (SymbolAreaCloner).
            areaCloner.start(this);
        }
        else
            selectTable();
    }

    @Override
    public void on_failure(SymbolAreaCloner component, SymbolAreaClonerClient.FailureType failure)
    {
        if (failure == SymbolAreaClonerClient.FailureType.failure_session)
        {
            // A session failure is reported to the activity as a lost connection; any other
            // failure is only shown as a message.
            parentActivity.connectionLost(1);
        }
        else
            Utility.showMessage(parentActivity.getApplicationContext(),"SymbolAreaCloner failed: "+failure.toString());
        component.finish();
    }

    @Override
    public void on_started(SymbolAreaCloner component)
    {
        // Applies fixed settings to the new collect area before data is read; classic loggers and
        // other loggers use different setting identifiers.
        CollectAreaSettingsSetter caSetter = new CollectAreaSettingsSetter();
        caSetter.device_name = selectedStationName;
        caSetter.collect_area_name = component.collect_area_name;
        if (Utility.isClassicLogger(parentActivity.stationType))
        {
            caSetter.settings.add(new SettingUInt4(10,1));
            caSetter.settings.add(new SettingUInt4(11,1));
            caSetter.settings.add(new SettingUInt4(8,2));
            caSetter.settings.add(new SettingBool(9,false));
        }
        else
        {
            caSetter.settings.add(new SettingUInt4(26,1));
            caSetter.settings.add(new SettingUInt4(27,1));
            caSetter.settings.add(new SettingUInt4(24,3));
            caSetter.settings.add(new SettingBool(25,false));
        }
        // The result arrives in on_complete (CollectAreaSettingsSetter).
        caSetter.start(this, parentActivity.getCommLink(), false);
    }

    @Override
    public void on_complete(CollectAreaSettingsSetter component, CollectAreaSettingsSetterClient.OutcomeType outcome)
    {
        // Partial errors still let monitoring start on the collect area; only other outcomes stop
        // here with a toast.
        if ((outcome == CollectAreaSettingsSetterClient.OutcomeType.outcome_success) || (outcome == CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_some_errors))
        {
            // The advisor reads from the cloned collect area, so pollLogger later polls that area
            // by the same name.
            monitorTable(component.collect_area_name);
        }
        else
        {
            Utility.showToast(getActivity(), "Failed to set the settings for " + component.collect_area_name + ": " + outcome.toString());
        }
        component.finish();
    }

    /**
     * Starts a DataAdvisor on a table or collect area name, finishing any earlier one first. It
     * only starts while the numeric tab is current, since ConnectedActivity asks again when this
     * tab is shown.
     */
    private void monitorTable(String tableName)
    {
        try
        {
            if (advisor != null)
                advisor.finish();
            if (parentActivity.getCurrentTab().equalsIgnoreCase(getString(R.string.numeric)))
            {
                advisor = new DataAdvisor();
                advisor.active_broker_name = selectedStationName;
                advisor.table_name = tableName;
                // Starts at the newest record and delivers records in real-time order, so each
                // on_records batch ends with the latest record.
                advisor.start_option = DataAdvisor.StartOption.start_at_newest;
                advisor.order_option = DataAdvisor.OrderOption.order_real_time;
                for (int i=0; i<fieldList.size(); i++)
                {
                    if (fieldList.get(i).selected)
                        advisor.selectors.add(fieldList.get(i).getReportedName());
                }
                advisor.start(this,parentActivity.getCommLink(),false);
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Session loss and server shutdown go to the activity; a deleted table clears the selection
     * and the list before the message.
     */
    @Override
    public void on_failure(DataAdvisor component, DataAdvisorClient.FailureType failure)
    {
        if ((failure == DataAdvisorClient.FailureType.failure_session) || (failure == DataAdvisorClient.FailureType.failure_shut_down))
            parentActivity.connectionLost(1);
        else
        {
            if (failure == DataAdvisorClient.FailureType.failure_table_deleted)
            {
                selectedTableName = "";
                stopCollection();
                fieldValues.clear();
                dataAdapter.notifyDataSetChanged();
            }
            Utility.showMessage(parentActivity.getApplicationContext(),"DataAdvisor failed: "+failure.toString());
        }
    }

    @Override
    public void on_started(DataAdvisor component, Record record)
    {
        // The poll loop only runs with a link; without one the advisor just reports records as the
        // server stores them.
        if (parentActivity.canConnect)
        {
            // Example: interval 5 with timeUnitIndex 1 gives 5 × 1000 × 60 = 300000 ms. If the int
            // product wraps negative (for example 1000 hours gives 3600000000, which wraps to
            // -694967296), it falls back to 1000 ms.
            pollingInterval = interval * 1000;
            if (timeUnitIndex == 1)
                pollingInterval = pollingInterval * 60;
            if (timeUnitIndex == 2)
                pollingInterval = pollingInterval * 3600;
            if (pollingInterval < 0)
                pollingInterval = 1000;
            pollLogger();
        }
    }

    @Override
    public boolean on_records(DataAdvisor component, java.util.List<Record> records)
    {
        fieldValues.clear();
        // Only the last record of the batch is shown, which is the newest given order_real_time.
        Record record = records.get(records.size() - 1);
        TextView tvTimeStamp = (TextView)rootView.findViewById(R.id.tv_timestamp_value);
        tvTimeStamp.setText(Utility.formatLoggerTime(record.time_stamp.get_elapsed()));

        int index=0;
        FieldValue field=null;
        String recNum = NumberFormat.getInstance().format(record.record_no);
        // The first row always holds the record number, so a field's list row is its value
        // position plus one.
        fieldValues.add("Record Number*" + recNum);
        for (int i = 0; i < record.values.size(); i++)
        {
            ValueBase value = record.values.get(i);
            String dataValue;
            // The search keeps its place between values: it starts from the last matched field and
            // moves forward. Example: fieldList [A,B,C] and values [A,C] match A at index 0, then
            // step past B to C at index 2.
            if (field == null)
                field = fieldList.get(index);
        	while (!field.getReportedName().equalsIgnoreCase(value.get_formatted_name()))
        	{
        		index++;
        		if (index >= fieldList.size())
        		{
        			// No field matches this value: the value is shown under its own name, with its
        			// own units and precision 7, and the next search restarts from the start of
        			// fieldList.
        			field = null;
        			index=0;
        			break;
        		}
        		field = fieldList.get(index);
        		// Each field passed over gets listIndex i + 1, so the field that matches ends up
        		// holding its row in fieldValues.
        		field.listIndex = i + 1;
        	}
            int dataType = value.get_data_type();
            // Boolean types are shown as true/false, time stamps as logger time
            if ((dataType == 10) || (dataType == 30) ||
                    (dataType == 31) || (dataType == 17))
            {
                // For these types, any non-zero number shows as true.
                if (value.to_number().intValue() != 0)
                    dataValue = "true";
                else
                    dataValue = "false";
            }
            else if ((dataType == 29) || (dataType == 28))
                dataValue = Utility.formatLoggerTime(value.to_number().longValue());
            else
            {
            	if (field == null)
            		dataValue = value.format("", true, 7);
            	else
                	dataValue = value.format("", true, field.getPrecision());
            }
        	if (field != null)
        	{
	        	field.value = dataValue;
	        	// The value's storage length is kept on the field, for later use when the field is
	        	// edited.
	        	field.setMaxLength(value.get_storage_len());
        	}
            if (showUnits)
            {
            	String units;
            	if (field == null)
            		units = value.get_units();
            	else
                	units = field.getUnits();
                // Empty or single-space units add nothing to the shown value.
                if (!units.equals("") && !units.equals(" "))
                    dataValue = dataValue + " " + units;
            }
            String valueStr;
            if (field == null)
            	valueStr = value.get_formatted_name()+"*"+dataValue;
            else
            	valueStr = field.getName()+"*"+dataValue;
            fieldValues.add(valueStr);
            if (field == null)
            	index=0;
        }
        dataAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Handler and runnable are created lazily and reused; each call posts a single delayed poll,
     * which re-arms from on_complete (CollectAreaPoller).
     */
    public void startPollTimer()
    {
        if (handler == null)
            handler = new Handler();
        if (runnable == null)
        {
            runnable = new Runnable()
            {
                public void run()
                {
                    pollLogger();
                }
            };
        }
        handler.postDelayed(runnable,pollingInterval);
    }

    public void pollLogger()
    {
        if (advisor != null)
        {
            CollectAreaPoller poller = new CollectAreaPoller();
            poller.device_name = selectedStationName;
            // Polls whatever the advisor is reading, either the table itself or the cloned collect
            // area.
            poller.collect_area_name = advisor.table_name;
            poller.start(this,parentActivity.getCommLink(),false);
        }
    }

    @Override
    public void on_complete(CollectAreaPoller component, com.calrivik.coratools.cora.device.CollectAreaPollerClient.OutcomeType outcome)
    {
        // Every outcome schedules the next poll, so the loop continues until stopCollection clears
        // the advisor.
        startPollTimer();
    }

    @Override
    public void on_progress(CollectAreaPoller component, long values_expected, long values_stored)
    {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        MenuItem menuItem = menu.add(Menu.NONE, SELECT_OPT, Menu.NONE, getString(R.string.settings));
        menuItem.setIcon(R.drawable.ic_action_settings_holo_dark);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case SELECT_OPT:
                selectTable();
                result=true;
                break;
            default:
                result=super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void selectTable()
    {
        // Nothing opens until the station's table list is known, nor while another tab shows
        // (ConnectedActivity asks again when this one is shown).
        if (tableList.size() > 0 && parentActivity.getCurrentTab().equalsIgnoreCase(getString(R.string.numeric)))
        {
            //Remove Record Number. It won't be selected.
            for (int i=0; i<fieldList.size(); i++)
            {
                // Only the first field named "Record Number" is removed; the record number is
                // always shown from the record header instead.
                if (fieldList.get(i).getName().equalsIgnoreCase("Record Number"))
                {
                    fieldList.remove(i);
                    break;
                }
            }
            Intent intent = new Intent(parentActivity, SelectFieldsActivity.class);
            intent.putExtra("stationName",selectedStationName);
            intent.putExtra("stationType",parentActivity.stationType);
            intent.putExtra("selectedTable", selectedTableName);
            intent.putExtra("showUnits", showUnits);
            intent.putExtra("pollingInterval", interval);
            intent.putExtra("timeUnitIndex", timeUnitIndex);
            intent.putExtra("canConnect", parentActivity.canConnect);
            // The field list travels as parcels; the edited copy comes back in onActivityResult.
            intent.putParcelableArrayListExtra("fields", fieldList);

            // The result comes back in onActivityResult with request code 0.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection keeps the old settings; monitoring below still restarts, since
        // opening the selector paused and stopped collection.
        if (resultCode == Activity.RESULT_OK)
        {
            selectedTableName = data.getStringExtra("selectedTable");
            showUnits = data.getBooleanExtra("showUnits",true);
            dataAdapter.showUnits=showUnits;
            interval = data.getIntExtra("pollingInterval", 1);
            timeUnitIndex = data.getIntExtra("timeUnitIndex", 0);
            // The returned list replaces fieldList entirely, including each field's selected flag
            // and custom name, units and precision.
            fieldList = data.getParcelableArrayListExtra("fields");
            // Saving here makes the choice survive restarts; onCreate and loadConfiguration read
            // these keys back.
            saveConfiguration(serverName+"."+selectedStationName);
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle(selectedStationName + "." + selectedTableName);
            // Old values are dropped at once, so rows from the previous table or field set are not
            // shown while the new advisor starts.
            stopCollection();
            fieldValues.clear();
            dataAdapter.notifyDataSetChanged();
        }
        // Uses the cached table symbol; if none is known for the chosen name, monitorTable does
        // nothing with it.
        monitorTable(ServerConnection.getInstance().getTableSymbol(selectedStationName, selectedTableName));
    }

    public void saveConfiguration(String selection)
    {
        SharedPreferences prefs = getActivity().getSharedPreferences(selection, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tableName",selectedTableName);
        editor.putBoolean("showUnits",showUnits);
        editor.putInt("interval",interval);
        editor.putInt("timeUnitIndex", timeUnitIndex);

        editor.putInt("numFields",fieldList.size());
        for (int i=0; i<fieldList.size(); i++)
        {
            FieldValue field = fieldList.get(i);
            editor.putString("fieldName_"+i, field.getReportedName());
            // A custom name equal to the reported name is stored as empty, so only real renames
            // are kept.
            if (field.getReportedName().equalsIgnoreCase(field.getName()))
                editor.putString("customName_" + i,"");
            else
                editor.putString("customName_" + i, field.getName());
            editor.putString("customUnits_"+i, field.getUnits());
            editor.putInt("precision_"+i, field.getPrecision());
            editor.putBoolean("selected_"+i, field.selected);
        }
        // commit writes the preferences synchronously before returning.
        editor.commit();
    }

    public void SetVariable(int index)
    {
        // Maps the long-pressed row back to its field by display name; the record number row finds
        // a field only if fieldList still has one named "Record Number".
        FieldValue field  = getField(index);
        if ((field != null) && (!field.isReadOnly()))
        {
            // The activity needs the table kind together with the field to write the value.
            parentActivity.isInlocs = isInlocs;
            parentActivity.setVariable(field, selectedTableName);
        }
    }

    /**
     * An index past the current rows returns null, for example after a clear.
     */
    private FieldValue getField(int index)
    {
        FieldValue field=null;
        if (index < fieldValues.size())
        {
            String fieldName = fieldValues.get(index).split("[*]")[0];
            field = getField(fieldName);
        }
        return field;
    }

    /**
     * Matches either the reported or the custom name, ignoring case, and returns the first hit;
     * loadConfiguration passes saved reported names and getField(int) passes the displayed name.
     */
    private FieldValue getField(String fieldName)
    {
        FieldValue selectedField=null;
        for (int i=0; i<fieldList.size(); i++)
        {
            FieldValue field = fieldList.get(i);
            if (field.getReportedName().equalsIgnoreCase(fieldName) || field.getName().equalsIgnoreCase(fieldName))
            {
                selectedField=field;
                break;
            }
        }
        return selectedField;
    }
}
