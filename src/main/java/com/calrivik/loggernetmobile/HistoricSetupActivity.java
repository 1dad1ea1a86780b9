/*
 * Lets the user edit a working copy of one station's historic graph setup: legend, data range,
 * polling interval and left/right axis limits. onCreate copies the shared HistoricSetup singleton
 * (or restores it from saved state), fills the widgets and asks the symbols browser to expand the
 * station. The on_symbol_expanded callback then records the station's table names, loads one setup
 * per table into tempSetupsMap once, and expands the selected table to collect its fields.
 * screenToHistoricSetup and historicSetupToScreen move values between widgets and tempSetup; data
 * and series editing run in child activities that receive and return the setup through intent
 * extras. Save persists the cached per-table setups and the singleton, while cancel persists only
 * the cached per-table setups.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrivik.coratools.cora.broker.TablesLister;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolExpandClient;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;
import com.calrivik.loggernetmobile.HistoricSetup.Series;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements SymbolExpandClient so that each expand_symbol request made with this activity as
 * client is answered through on_symbol_expanded.
 */
public class HistoricSetupActivity extends Activity implements SymbolExpandClient {
    
	/**
	 * Request codes for startActivityForResult; HISTORIC_SERIES is also sent as the Display_Type
	 * extra when the data chooser is opened.
	 */
	public static final int HISTORIC_DATA = 1;
	public static final int HISTORIC_SERIES = 2;
	/**
	 * Options menu item ids, matched against item ids in onOptionsItemSelected.
	 */
	private final int SAVE = Menu.FIRST;
	private final int CANCEL = Menu.FIRST + 1;
    /**
     * Set to true once SAVE has passed validation, so configureData and seriesClicked stop
     * starting child activities while the screen is finishing.
     */
    private boolean closing; 
    ArrayAdapter<CharSequence> timeUnitsAdapter;
    String selectedStationName;
    int selectedStationType;
    String selectedTableName;
    TablesLister tables_lister;
    /**
     * Working copy edited by this screen; nothing reaches the HistoricSetup singleton until
     * saveHistoricSetup copies it across.
     */
    HistoricSetup tempSetup;
    boolean showUnits;
	/** HashMap to cache temporary HistoricSetup objects **/
	HashMap<String, HistoricSetup> tempSetupsMap;
	View rootView;
	private int interval = 1000;
	/**
	 * Table names of the selected station, filled when the station symbol is expanded; while it is
	 * empty, configureData shows a no-tables toast instead of opening the chooser.
	 */
	List<String> tableList;
	/**
	 * Rebuilt by monitorTable each time the selected table's symbol is expanded.
	 */
	ArrayList<FieldValue> fieldList;

	/**
	 * Allocates the collections up front so they are non-null before onCreate possibly swaps the
	 * map for a restored one.
	 */
	public HistoricSetupActivity() {
		super();
		tempSetupsMap = new HashMap<String, HistoricSetup>();
		tableList = new ArrayList<String>();
		fieldList = new ArrayList<FieldValue>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

        selectedStationName = getIntent().getStringExtra("stationName");
        selectedTableName = getIntent().getStringExtra("selectedTable");
        selectedStationType = getIntent().getIntExtra("stationType", 0);
        
		closing = false;   	
        // Default result; only the SAVE path changes it to RESULT_OK, so back, home and cancel all
        // report cancellation.
        setResult(RESULT_CANCELED);
       
        // A fresh start copies the singleton; a restart takes both objects written by
        // onSaveInstanceState instead.
        if (savedInstanceState == null) {
        	tempSetup = new HistoricSetup(HistoricSetup.getInstance());
        }
        else {
        	tempSetup = (HistoricSetup) savedInstanceState.getSerializable("HistoricSetup");
        	tempSetupsMap = (HashMap) savedInstanceState.getSerializable("tempSetupsMap");        	
        }
                
        // Runs before the layout is set because historicSetupToScreen later copies these values
        // into the widgets; it resets fields only when currTable is the empty string.
        setupHistoricSetupDefaults();

        setContentView(R.layout.historic_setup);
        
        Button buttonData = (Button) findViewById(R.id.ButtonSeriesData);
        buttonData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	configureData();
            }
        }); 
        
        // The answer arrives asynchronously in on_symbol_expanded; until then tableList stays
        // empty.
        ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName, this);
        
		Spinner spinnerTimeUnits = (Spinner) findViewById(R.id.spinnerDataRangeUnit);
		Spinner spinnerPollingInterval = (Spinner) findViewById(R.id.historicIntervalSpinner);
        
		// One adapter serves both unit spinners, so both list the same five labels in the same
		// order and positions are found by label text.
		timeUnitsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_string_item);
				
		timeUnitsAdapter.add(getString(R.string.seconds));
		timeUnitsAdapter.add(getString(R.string.minutes));
		timeUnitsAdapter.add(getString(R.string.hours));
		timeUnitsAdapter.add(getString(R.string.days));
		timeUnitsAdapter.add(getString(R.string.weeks));
			
		spinnerTimeUnits.setAdapter(timeUnitsAdapter);
		spinnerPollingInterval.setAdapter(timeUnitsAdapter);
	
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
 
      // Both axis checkboxes write straight into tempSetup and redraw the axis sections, so a
      // toggle shows or hides the min/max fields at once.
      CheckBox autoLeftAxisMinMaxcb = (CheckBox)findViewById(R.id.cb_left_axis_auto_minmax);
      autoLeftAxisMinMaxcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	HistoricSetupActivity.this.tempSetup.leftAxisAutoMinMax = isChecked;
            	updateMinMaxVisibility();
            }
      });

      CheckBox autoRightAxisMinMaxcb = (CheckBox)findViewById(R.id.cb_right_axis_auto_minmax);
      autoRightAxisMinMaxcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	HistoricSetupActivity.this.tempSetup.rightAxisAutoMinMax = isChecked;
            	updateMinMaxVisibility();
            }
      });

        // Called last, once the content view, listeners and adapter all exist.
        historicSetupToScreen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);                
    	// Captures unsaved edits before serialising; its result is ignored, so fields read before
    	// a parse failure are saved while later fields keep older values.
    	screenToHistoricSetup();
        outState.putSerializable("HistoricSetup", tempSetup);
        outState.putSerializable("tempSetupsMap", tempSetupsMap);
    }

    /**
     * Order: read the screen, store the current table name in the station's preferences, save
     * every cached per-table setup, then copy tempSetup into the singleton and save that.
     */
    protected void saveHistoricSetup() {
       	screenToHistoricSetup();
    	SharedPreferences prefs = getSharedPreferences("options_" + selectedStationName, MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("table", tempSetup.currTable);
	    editor.commit();	    
	    saveTempSetups();
	    HistoricSetup.getInstance().copyFrom(tempSetup);
	    HistoricSetup.getInstance().saveSetup(this, selectedStationName);
	}

	/**
	 * Writes every cached setup for the selected station; used by both save and cancel.
	 */
	private void saveTempSetups() {
		Iterator<Map.Entry<String, HistoricSetup>> iterator = tempSetupsMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, HistoricSetup> setupEntry = iterator.next();
			setupEntry.getValue().saveSetup(this, selectedStationName);
		}
	
	}
    
    /**
     * Resets series, legend, data range and both axes to defaults (axis range 0 to 100 with auto
     * min/max) when no table has been chosen yet.
     */
    private void setupHistoricSetupDefaults() {
    	
		if (tempSetup.currTable.equals("")) {
			tempSetup.seriesMap.clear();
			tempSetup.showLegend = true;
			tempSetup.dataRange = 0;
			tempSetup.dataRangeUnits = HistoricSetup.StringToTimeUnit(this, "");
			
			tempSetup.leftAxisAutoMinMax = true;
			tempSetup.leftAxisMin= 0;
			tempSetup.leftAxisMax = 100;
 
			tempSetup.rightAxisAutoMinMax = true;
			tempSetup.rightAxisMin= 0;
			tempSetup.rightAxisMax = 100;
        }
    }

    protected void configureData() {
    	// The screen is validated and cached before leaving, so the chooser receives the latest
    	// values; a parse error stops here with a toast.
    	if (screenToHistoricSetup()) {
    		if (tableList.size() > 0) {
    			if (!closing) {
    				Intent intent = new Intent(this, HistoricDataActivity.class);   				
    				// Station name and type are stamped into the setup so the data chooser knows
    				// which station it serves.
    				tempSetup.currStation =  selectedStationName;
    				tempSetup.stationType = selectedStationType;
    				intent.putExtra("HistoricSetup", tempSetup);
    				intent.putExtra("tempSetupsMap", tempSetupsMap);
    				intent.putExtra("Display_Type", HISTORIC_SERIES);
    				startActivityForResult(intent, HISTORIC_DATA);
    			}
    		}
    		else
    			Utility.showToast(this, R.string.no_tables);
    	}
    }
    
    /**
     * Opens the series editor for one series once the screen values parse; the edited series comes
     * back under HISTORIC_SERIES.
     */
    protected void seriesClicked(Series series) {
    	if (screenToHistoricSetup()) {
	        if (!closing) {
	            Intent intent = new Intent(this, HistoricSeriesActivity.class);
	            intent.putExtra("Series", series);
	            startActivityForResult(intent, HISTORIC_SERIES);
	        }
    	}
    }
    
    /**
     * True when at least one series has been chosen for the graph.
     */
    public boolean seriesSelected() {    	
    	return tempSetup.seriesMap.size() > 0 ;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		

        switch (requestCode) {
	        // tempSetup is replaced only on RESULT_OK, but the map is taken from the returned
	        // intent whatever the result code, so the chooser is expected to send it back either
	        // way.
	        case HISTORIC_DATA : {
	        	if (resultCode == RESULT_OK) {
	        		tempSetup = (HistoricSetup) data.getSerializableExtra("HistoricSetup");
	        	}

	        	tempSetupsMap = (HashMap) data.getSerializableExtra("tempSetupsMap");
	        	historicSetupToScreen();
	        }
	        break;
	        case HISTORIC_SERIES : {
	            if (resultCode == Activity.RESULT_OK) {
	            	
	            	Series series = (Series) data.getSerializableExtra("Series");
	            	// Keyed by column name, so an edited series replaces the entry with the same
	            	// column name; the setup is then re-cached and redrawn.
	            	tempSetup.seriesMap.put(series.columnName, series);
	            	cacheTempSetup();
	            	historicSetupToScreen();
	            }
	        }
	        break;
        }
    }

	/**
	 * True when any series is plotted on the left axis; an empty series map gives false.
	 */
	private Boolean leftAxisUsed() {
		
		Boolean rval = false;
		
		if (tempSetup.seriesMap.size() > 0) {
			Iterator<Series> seriesIter = tempSetup.seriesMap.values().iterator();
			while (seriesIter.hasNext()) {
				Series series = seriesIter.next();
				if (series.axis == Series.LEFT_AXIS) {
					rval = true;
					break;
				}
			}
		}
		
		return rval;
	}
	
	/**
	 * Same scan as leftAxisUsed, for series plotted on the right axis.
	 */
	private Boolean rightAxisUsed() {
		
		Boolean rval = false;
		
		if (tempSetup.seriesMap.size() > 0) {
			Iterator<Series> seriesIter = tempSetup.seriesMap.values().iterator();
			while (seriesIter.hasNext()) {
				Series series = seriesIter.next();
				if (series.axis == Series.RIGHT_AXIS) {
					rval = true;
					break;
				}
			}
		}
		
		return rval;
	}	
    
    /**
     * Copies tempSetup into the widgets, rebuilding the series list from scratch and then fixing
     * which axis fields are visible.
     */
    private void historicSetupToScreen() {
    	// set the table button
    	Button buttonData = (Button) findViewById(R.id.ButtonSeriesData);
        if (tempSetup.currTable != null && !tempSetup.currTable.equals(""))
        	buttonData.setText(tempSetup.currTable);
        else
        	buttonData.setText(R.string.select);
                
        LinearLayout seriesLayout = (LinearLayout)findViewById(R.id.TableLayoutSeries);
        // Cleared first so repeated calls do not duplicate series rows.
        seriesLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        
        // update the series buttons
        if (tempSetup.seriesMap.size() > 0) {
        	// Separators go only between rows: with count 3, i becomes 1, 2, 3 and a separator
        	// follows the first two rows but not the last.
        	int i = 0;
        	int count = tempSetup.seriesMap.values().size();	        
        	Iterator<Series> iterator = tempSetup.seriesMap.values().iterator();
        	while (iterator.hasNext()) {
        		TextView seriesView = (TextView)inflater.inflate(R.layout.historic_series_item, seriesLayout, false);
        		Series series = iterator.next();
        		seriesView.setText(series.columnName);
        		// The Series is stored as the view's tag so the shared click handler can recover
        		// which series was tapped.
        		seriesView.setTag(series);
        		seriesView.setOnClickListener(new View.OnClickListener() {

        			@Override
        			public void onClick(View v) {
        				Series series = (Series) v.getTag();
        				seriesClicked(series);
        			}
        		});
        		seriesLayout.addView(seriesView);
        		i += 1;
        		if (i<count) 
        			seriesLayout.addView(Utility.createSeparator(this));
        	}
        }
        else {
    		// With no series chosen, a single bold row without its drawables tells the user no
    		// fields are selected.
    		TextView seriesView = (TextView)inflater.inflate(R.layout.historic_series_item, seriesLayout, false);
    		seriesView.setText(getString(R.string.table_fields_not_selected));
    		seriesView.setTypeface(null, Typeface.BOLD);
    		seriesView.setCompoundDrawables(null, null, null, null);
    		seriesLayout.addView(seriesView);
        }

        // display the configuration settings
        ((CheckBox)findViewById(R.id.cb_show_legend)).setChecked(tempSetup.showLegend);
        Spinner spinner = (Spinner) findViewById(R.id.historicIntervalSpinner);
		EditText et = (EditText) findViewById(R.id.et_polling_interval );
		et.setText(Integer.toString(tempSetup.pollInterval));

		// Unit spinners are positioned by converting the stored unit to its label and looking that
		// label up in the shared adapter.
		int aTimeUnitPosition = timeUnitsAdapter.getPosition(HistoricSetup.timeUnitToString(this, tempSetup.pollTimeUnits));
		spinner.setSelection(aTimeUnitPosition);
		
        EditText aEditText = (EditText)findViewById(R.id.editTextDataRange);
        // A range of 0 shows as an empty field; screenToHistoricSetup reads empty back as 1, so
        // the default 0 becomes 1 after one round trip.
        if (tempSetup.dataRange > 0)
        	aEditText.setText(String.valueOf(tempSetup.dataRange));
		else
			aEditText.setText("");
		
		Spinner spinnerTimeUnits = (Spinner) findViewById(R.id.spinnerDataRangeUnit);
		int timeUnitPosition = timeUnitsAdapter.getPosition(HistoricSetup.timeUnitToString(this, tempSetup.dataRangeUnits));
		spinnerTimeUnits.setSelection(timeUnitPosition);
		
        CheckBox autoLeftAxisMinMaxcb = (CheckBox)findViewById(R.id.cb_left_axis_auto_minmax);
        autoLeftAxisMinMaxcb.setChecked(tempSetup.leftAxisAutoMinMax);
		
        EditText aLeftAxisMinEdit = (EditText)findViewById(R.id.EditTextLeftAxisMinValue);
        EditText aLeftAxisMaxEdit = (EditText)findViewById(R.id.EditTextLeftAxisMaxValue);
    	aLeftAxisMinEdit.setText(Float.toString(tempSetup.leftAxisMin));
    	aLeftAxisMaxEdit.setText(Float.toString(tempSetup.leftAxisMax));
    	
        CheckBox autoRightAxisMinMaxcb = (CheckBox)findViewById(R.id.cb_right_axis_auto_minmax);
        autoRightAxisMinMaxcb.setChecked(tempSetup.rightAxisAutoMinMax);
		
        EditText aRightAxisMinEdit = (EditText)findViewById(R.id.EditTextRightAxisMinValue);
        EditText aRightAxisMaxEdit = (EditText)findViewById(R.id.EditTextRightAxisMaxValue);
    	aRightAxisMinEdit.setText(Float.toString(tempSetup.rightAxisMin));
    	aRightAxisMaxEdit.setText(Float.toString(tempSetup.rightAxisMax));
        
        updateMinMaxVisibility();
    }

	/**
	 * An axis section is shown only when some series uses that axis, and its min/max fields only
	 * when auto min/max is unchecked; the checkbox widget's state is read, not tempSetup.
	 */
	private void updateMinMaxVisibility() {

		TextView textViewLeftAxisOptions = (TextView) findViewById(R.id.textViewLeftAxisOptions);
		TextView textViewLeftAxisAutoMinMax = (TextView) findViewById(R.id.textViewLeftAxisAutoMinMax);
        CheckBox autoLeftAxisMinMaxcb = (CheckBox)findViewById(R.id.cb_left_axis_auto_minmax);
		
        EditText aLeftAxisMinEdit = (EditText)findViewById(R.id.EditTextLeftAxisMinValue);
        EditText aLeftAxisMaxEdit = (EditText)findViewById(R.id.EditTextLeftAxisMaxValue);
		
        TextView aLeftAxisMinTextView = (TextView)findViewById(R.id.textViewLeftAxisMinValue);
        TextView aLeftAxisMaxTextView = (TextView)findViewById(R.id.textViewLeftAxisMaxValue);
        
        if (leftAxisUsed()) {
        	textViewLeftAxisOptions.setVisibility(View.VISIBLE);
        	textViewLeftAxisAutoMinMax.setVisibility(View.VISIBLE);
        	autoLeftAxisMinMaxcb.setVisibility(View.VISIBLE);
        	
        	if (autoLeftAxisMinMaxcb.isChecked()){
        		aLeftAxisMinTextView.setVisibility(View.GONE);
        		aLeftAxisMinEdit.setVisibility(View.GONE);
        		aLeftAxisMaxTextView.setVisibility(View.GONE);
        		aLeftAxisMaxEdit.setVisibility(View.GONE);
        	}
        	else {
        		aLeftAxisMinTextView.setVisibility(View.VISIBLE);
        		aLeftAxisMinEdit.setVisibility(View.VISIBLE);
        		aLeftAxisMaxTextView.setVisibility(View.VISIBLE);
        		aLeftAxisMaxEdit.setVisibility(View.VISIBLE);	
        	}
        }
        else {
        	textViewLeftAxisOptions.setVisibility(View.GONE);
        	textViewLeftAxisAutoMinMax.setVisibility(View.GONE);
        	autoLeftAxisMinMaxcb.setVisibility(View.GONE);
        	
    		aLeftAxisMinTextView.setVisibility(View.GONE);
    		aLeftAxisMinEdit.setVisibility(View.GONE);
    		aLeftAxisMaxTextView.setVisibility(View.GONE);
    		aLeftAxisMaxEdit.setVisibility(View.GONE);
        }

		TextView textViewRightAxisOptions = (TextView) findViewById(R.id.textViewRightAxisOptions);
		TextView textViewRightAxisAutoMinMax = (TextView) findViewById(R.id.textViewRightAxisAutoMinMax);
        CheckBox autoRightAxisMinMaxcb = (CheckBox)findViewById(R.id.cb_right_axis_auto_minmax);
		
        EditText aRightAxisMinEdit = (EditText)findViewById(R.id.EditTextRightAxisMinValue);
        EditText aRightAxisMaxEdit = (EditText)findViewById(R.id.EditTextRightAxisMaxValue);
		
        TextView aRightAxisMinTextView = (TextView)findViewById(R.id.textViewRightAxisMinValue);
        TextView aRightAxisMaxTextView = (TextView)findViewById(R.id.textViewRightAxisMaxValue);
        
        if (rightAxisUsed()) {
        	textViewRightAxisOptions.setVisibility(View.VISIBLE);
        	textViewRightAxisAutoMinMax.setVisibility(View.VISIBLE);
        	autoRightAxisMinMaxcb.setVisibility(View.VISIBLE);
        	
        	if (autoRightAxisMinMaxcb.isChecked()){
        		aRightAxisMinTextView.setVisibility(View.GONE);
        		aRightAxisMinEdit.setVisibility(View.GONE);
        		aRightAxisMaxTextView.setVisibility(View.GONE);
        		aRightAxisMaxEdit.setVisibility(View.GONE);
        	}
        	else {
        		aRightAxisMinTextView.setVisibility(View.VISIBLE);
        		aRightAxisMinEdit.setVisibility(View.VISIBLE);
        		aRightAxisMaxTextView.setVisibility(View.VISIBLE);
        		aRightAxisMaxEdit.setVisibility(View.VISIBLE);	
        	}
        }
        else {
        	textViewRightAxisOptions.setVisibility(View.GONE);
        	textViewRightAxisAutoMinMax.setVisibility(View.GONE);
        	autoRightAxisMinMaxcb.setVisibility(View.GONE);
        	
    		aRightAxisMinTextView.setVisibility(View.GONE);
    		aRightAxisMinEdit.setVisibility(View.GONE);
    		aRightAxisMaxTextView.setVisibility(View.GONE);
    		aRightAxisMaxEdit.setVisibility(View.GONE);
        }
	}
	    
    /**
     * Reads the widgets into tempSetup, returning false with a toast at the first value that will
     * not parse; values read before that point are already written.
     */
    private boolean screenToHistoricSetup() {
    	
            try {
            	CheckBox cb = (CheckBox)findViewById(R.id.cb_show_legend);
            	tempSetup.showLegend = cb.isChecked();
            	
    			EditText aEditText = (EditText)findViewById(R.id.editTextDataRange);
				
    			String stringValue = aEditText.getText().toString();
    			
    			// An empty data range field is stored as 1.
    			int val = 1;
    			
    			if (!stringValue.equals(""))
    	    		val = Integer.parseInt(stringValue);

    			tempSetup.dataRange = val;
                
    	        CheckBox autoLeftAxisMinMaxcb = (CheckBox)findViewById(R.id.cb_left_axis_auto_minmax);
    			tempSetup.leftAxisAutoMinMax = autoLeftAxisMinMaxcb.isChecked();

    	        EditText aLeftAxisMinEdit = (EditText)findViewById(R.id.EditTextLeftAxisMinValue);
    	        EditText aLeftAxisMaxEdit = (EditText)findViewById(R.id.EditTextLeftAxisMaxValue);
    			// All four axis limits are parsed even when hidden; empty or non-numeric text
    			// throws and sends control to the catch below.
    			tempSetup.leftAxisMin = Float.parseFloat(aLeftAxisMinEdit.getText().toString());
    			tempSetup.leftAxisMax = Float.parseFloat(aLeftAxisMaxEdit.getText().toString());
    			
    	        CheckBox autoRightAxisMinMaxcb = (CheckBox)findViewById(R.id.cb_right_axis_auto_minmax);
    			tempSetup.rightAxisAutoMinMax = autoRightAxisMinMaxcb.isChecked();

    	        EditText aRightAxisMinEdit = (EditText)findViewById(R.id.EditTextRightAxisMinValue);
    	        EditText aRightAxisMaxEdit = (EditText)findViewById(R.id.EditTextRightAxisMaxValue);
    			tempSetup.rightAxisMin = Float.parseFloat(aRightAxisMinEdit.getText().toString());
    			tempSetup.rightAxisMax = Float.parseFloat(aRightAxisMaxEdit.getText().toString());
                
            } catch (Exception e) {
                Toast.makeText(this, R.string.data_range_error, Toast.LENGTH_LONG).show();
                return false;
            }
            
    		Spinner spinner = (Spinner) findViewById(R.id.historicIntervalSpinner);
    		EditText et = (EditText) findViewById(R.id.et_polling_interval );

    		String pollValue = et.getText().toString();

    		// An empty polling field leaves the previous pollInterval unchanged, unlike the data
    		// range, which becomes 1.
    		if (!pollValue.equals("")) {
    			try {
    				tempSetup.pollInterval = Integer.parseInt(pollValue);
    			} catch (NumberFormatException e) {
    				Toast.makeText(this, R.string.data_range_error, Toast.LENGTH_LONG).show();
    				return false;
    			}
    		}

    		// Unit labels are turned back into unit values by HistoricSetup.StringToTimeUnit, the
    		// inverse of the lookup in historicSetupToScreen.
    		String timeUnitString = spinner.getSelectedItem().toString();
    		tempSetup.pollTimeUnits = HistoricSetup.StringToTimeUnit(this, timeUnitString);
            
            Spinner aSpinner = (Spinner) findViewById(R.id.spinnerDataRangeUnit);
			
    		String stringValue = aSpinner.getSelectedItem().toString();
    		tempSetup.dataRangeUnits = HistoricSetup.StringToTimeUnit(this, stringValue);

    		// Reached only when every value parsed, so only a fully read setup is cached.
    		cacheTempSetup();
            
            return true;
    }

    /**
     * Stores the same object, not a copy, under its current table, so later edits to tempSetup
     * also show through the map entry; the null check covers a map taken from an intent extra.
     */
    private void cacheTempSetup() {
    	if (tempSetupsMap != null) {
    		tempSetupsMap.put(tempSetup.currTable, tempSetup);
    	}
    }
 
	/**
	 * Builds one setup per station table, seeded from the singleton and then loaded from storage;
	 * each is keyed by its currTable after loading, not by the loop's table name.
	 */
	private void loadTempSetups() {
		Iterator<String> iterator = tableList.iterator();
		while (iterator.hasNext()) {
			String tableName = iterator.next();
			HistoricSetup setup = new HistoricSetup(HistoricSetup.getInstance());
			setup.loadSetup(this, selectedStationName, tableName);
			tempSetupsMap.put(setup.currTable, setup);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are shown in the action bar when there is room, with their text.
		MenuItem menuItem = menu.add(Menu.NONE, SAVE, Menu.NONE, "save");
	    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    MenuItem actionItem = menu.add(Menu.NONE, CANCEL, Menu.NONE, getString(R.string.cancel));
	    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu);	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rval = false;

		// Items handled by the superclass are skipped; the SAVE case leaves rval false even when
		// it finishes the activity.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case SAVE:
					if (screenToHistoricSetup()) {
	        			closing = true;
						saveHistoricSetup();
	                    setResult(RESULT_OK);
						finish();
					}
					break;
				case CANCEL:
					// Cancel still persists the cached per-table setups but leaves the singleton
					// alone, and the result stays RESULT_CANCELED.
					saveTempSetups();
					finish();
					rval = true;
					break;
				// The action bar's up arrow behaves like back, so the result stays cancelled and
				// nothing is saved here.
				case android.R.id.home:
					onBackPressed();
					rval =  true;
					break;
				default:
					break;
			}
		}
		return rval;
	}
    
	/**
	 * Replaces fieldList with one FieldValue per child of the table symbol, flagging each as
	 * Inlocs when the table is named Inlocs in any letter case.
	 */
	public void monitorTable(SymbolBase symbol) {
    	
		boolean isInlocs = symbol.get_name().equalsIgnoreCase("Inlocs");
		fieldList.clear();
		
		for (int i=0; i < symbol.get_children().size(); i++) {
			
			SymbolBase fieldSymbol = symbol.get_children().get(i);
			fieldList.add(new FieldValue(fieldSymbol, isInlocs));
    	}
    }

	/**
	 * Routes by name, ignoring case: for station S1 and table T, "S1" lists tables and then
	 * requests "S1.T"; "S1.T" gathers fields, or opens the data chooser when no symbol came back;
	 * any other name except Inlocs opens the data chooser.
	 */
	@Override
	public void on_symbol_expanded(SymbolsBrowser component, String symbol_name, SymbolBase symbol) {
	
		if (symbol_name.equalsIgnoreCase(selectedStationName)) {
			tableList.clear();
			for (int i=0; i < symbol.get_children().size(); i++) {
				tableList.add((symbol.get_children().get(i)).get_name());
	       	}

			// Loads from storage only when nothing is cached, so a map restored from state or
			// returned by the chooser is not overwritten.
			if (tempSetupsMap.size() == 0) 
				loadTempSetups();
			
			// Chained here so the table is expanded only after the table list is known.
			ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedStationName + "." + selectedTableName, this);
		}
		
		else if (symbol_name.equalsIgnoreCase(selectedStationName + "." + selectedTableName)) {
			if (symbol != null) {
				monitorTable(symbol);
			}
			else { 
				configureData();
			}
		}
		
		else if (!symbol_name.equalsIgnoreCase("Inlocs")) {
			configureData();
		}
	}
}
