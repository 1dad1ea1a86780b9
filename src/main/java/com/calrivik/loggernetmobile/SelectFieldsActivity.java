/*
 * Lets the user choose a station's table, the fields to keep from it, a polling interval and
 * whether to show units, then hands the choice back to the calling activity. Starting values come
 * from the launching intent or from saved state, and the result stays canceled unless Save is
 * chosen. Table names and field lists arrive asynchronously: expanding the station name yields its
 * tables and expanding station.table yields its fields, both through on_symbol_expanded. fieldList
 * is the one list shared with SelectFieldAdapter, so after onCreate it is changed in place and the
 * adapter notified.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolClassicInlocField;
import com.calrivik.coratools.cora.symbols.SymbolExpandClient;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;

import java.util.ArrayList;
import java.util.List;

public class SelectFieldsActivity extends FragmentActivity implements SymbolExpandClient, 
	IntervalPickerDialog.IntervalPickerDialogListener, FieldOptionsDialog.FieldOptionsDialogListener {

	String stationName;
	int stationType;
	String selectedTable;
	int pollingInterval;
	int timeUnitIndex = 0;
	ArrayList<FieldValue> fieldList = new ArrayList<FieldValue>();
	SelectFieldAdapter fieldsAdapter;
	List<String> tableList = new ArrayList<String>();
	ArrayAdapter<String> tableAdapter;
	Spinner spinnerTables;
	boolean showUnits;
	boolean canConnect;
	
	@Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.select_fields);
		
        // Cancel, the home button and back all finish without a further setResult, so they return
        // this canceled result.
        setResult(Activity.RESULT_CANCELED);
        this.tableList = new ArrayList<String>();
        this.fieldList =  new ArrayList<FieldValue>();
        
		if (inState != null) {
			stationName = inState.getString("stationName", "");
			stationType = inState.getInt("stationType");
			selectedTable = inState.getString("selectedTable", "");
			showUnits = inState.getBoolean("showUnits", false);
			pollingInterval = inState.getInt("pollingInterval", 1000);
			timeUnitIndex = inState.getInt("timeUnitIndex",0);
			canConnect = inState.getBoolean("canConnect", true);
			
			// Restoring the saved list keeps the user's selections; onCreate only expands the
			// station, not its table, so they are not reloaded over.
			fieldList = inState.getParcelableArrayList("fields");
		}
		else {
		
			stationName = getIntent().getStringExtra("stationName");
			stationType = getIntent().getIntExtra("stationType", 0);
			selectedTable = getIntent().getStringExtra("selectedTable");
			showUnits = getIntent().getBooleanExtra("showUnits",false);
			pollingInterval = getIntent().getIntExtra("pollingInterval", 1000);
			timeUnitIndex = getIntent().getIntExtra("timeUnitIndex", timeUnitIndex);
			canConnect = getIntent().getBooleanExtra("canConnect", true);
			
			fieldList = getIntent().getParcelableArrayListExtra("fields");
			
		}
		
		CheckBox cb = (CheckBox) findViewById(R.id.cbShowUnits);
		cb.setChecked(showUnits);
		
		DisplayInterval();
		
		// Runs before the adapter exists, using only fieldList and the select-all box; an empty
		// list leaves select-all checked, since no field is unselected.
		CheckSelection();
        
        ListView lvFields = (ListView) findViewById(R.id.lv_fields);
        
        // The adapter holds this exact list object, so later clear, add and set calls on fieldList
        // show up after notifyDataSetChanged.
        fieldsAdapter = new SelectFieldAdapter(this, fieldList);
        
        lvFields.setAdapter(fieldsAdapter);
       
        // The reply with the station's table names arrives in on_symbol_expanded.
        ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(stationName, this );
        
        spinnerTables = (Spinner)findViewById(R.id.spinnerTable);
        
        tableAdapter = new ArrayAdapter<String>(this, R.layout.simple_string, this.tableList);
        spinnerTables.setAdapter(tableAdapter);
        spinnerTables.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            	String newTable = (String) spinnerTables.getSelectedItem();
                // Reloading only on a real change keeps the restored fields when the spinner is
                // pointed back at the current table after the table list arrives.
                if (!selectedTable.equalsIgnoreCase(newTable)) {
	            	selectedTable = newTable;
	            	loadColumns();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	
		outState.putString("stationName", stationName);
		outState.putInt("stationType", stationType);
		outState.putString("selectedTable", selectedTable);
		outState.putBoolean("showUnits", showUnits);
		outState.putInt("pollingInterval", pollingInterval);
		outState.putInt("timeUnitIndex", timeUnitIndex);
		outState.putBoolean("canConnect", canConnect);
		
		outState.putParcelableArrayList("fields", fieldList);
	}
	
	private void DisplayInterval() {
		if (canConnect)
		{
			// Display Polling Interval
			String intervalUnits[] = getResources().getStringArray(R.array.interval_values);
			// The units text is the interval_values entry at timeUnitIndex; for an interval of 1
			// its last character is dropped.
			String intervalStr = intervalUnits[timeUnitIndex];
			if (this.pollingInterval == 1) {
			    intervalStr = intervalStr.substring(0,intervalStr.length() - 1);
			}
			//Handle wrap around when checking for max polling interval (10000000)
			long intervalMs = this.pollingInterval;
			// The check is done in milliseconds. Index 1 scales by 60 and index 2 by 3600. For
			// example, 3 at index 2 gives 10,800,000, which is over 10,000,000, so the interval
			// becomes 1. The product is kept in a long, so large intervals cannot wrap around.
			intervalMs *= 1000;
	        if (this.timeUnitIndex == 1) {
	            intervalMs *= 60;
	        }
	        if (this.timeUnitIndex == 2) {
	            intervalMs *= 3600;
	        }
			if (intervalMs < 0 || intervalMs > 10000000) {
				  this.pollingInterval = 1;
			}    
			TextView tv = (TextView) findViewById(R.id.tv_polling_interval);
			tv.setText(getText(R.string.polling_interval) + " " + Integer.toString(this.pollingInterval) + " " + intervalStr);
		}
		else {
			// Without a connection the station is shown as passive and the interval icon is
			// hidden, leaving pollingInterval untouched.
			ImageView ivInterval = (ImageView) findViewById(R.id.iv_interval);
			ivInterval.setVisibility(View.INVISIBLE);
			TextView tv = (TextView) findViewById(R.id.tv_polling_interval);
			tv.setText(getString(R.string.passive));
		}
	}
	
	public void onSetIntervalClick(View v) {
		IntervalPickerDialog pickerDialog = new IntervalPickerDialog();
		// The dialog starts from the current values; onIntervalOkClick reads the chosen ones back
		// and redisplays them, which applies the same limit check.
		pickerDialog.SetInterval(pollingInterval, timeUnitIndex);
		pickerDialog.show(getSupportFragmentManager(), "Interval_Picker");
	}
	
	@Override
	public void onIntervalOkClick(DialogFragment dialog) {
		 IntervalPickerDialog pickerDialog = (IntervalPickerDialog) dialog;
	     this.pollingInterval = pickerDialog.GetInterval();
	     this.timeUnitIndex = pickerDialog.GetIndex();
	     DisplayInterval();
	}
	
	/**
	 * Nothing here changes before an OK handler runs, so cancel leaves the state as it was.
	 */
	@Override
	public void onCancelClick(DialogFragment dialog) {
		// do nothing		
	}
	

	@Override
	public void on_symbol_expanded(SymbolsBrowser component, String symbol_name,
			SymbolBase symbol) {
		// Two replies are handled: the station itself, whose children are table names, and
		// station.table, whose children are its fields; null symbols and any other name are
		// ignored.
		if (symbol_name.equalsIgnoreCase(stationName)) {
			if (symbol != null) {
				this.tableList.clear();
				int selectedTableIndex = -1;
				for (int i=0; i<symbol.get_children().size();i++)
				{
					String tableName = symbol.get_children().get(i).get_name();
					// Matching is case-insensitive; when the current table is found its index is
					// kept so the spinner can be pointed at it after the list refreshes.
					if (tableName.equalsIgnoreCase(selectedTable)) {
						selectedTableIndex = i;
						this.fieldsAdapter.notifyDataSetChanged();
					}
					this.tableList.add(tableName);
				}
			
				tableAdapter.notifyDataSetChanged();
				// select table
				if (selectedTableIndex > -1) {
					spinnerTables.setSelection(selectedTableIndex);
				}
			}
		}
		else {
			if ((symbol != null) && (symbol_name.equalsIgnoreCase(stationName + "." + selectedTable))) {
				this.fieldList.clear();
				// For the Inlocs table of a classic logger every child is cast to
				// SymbolClassicInlocField, so the expansion must return only that type there.
				if (Utility.isClassicLogger(this.stationType) && selectedTable.equalsIgnoreCase("Inlocs")) {
					for (int i=0;i<symbol.get_children().size();i++)
					{
						SymbolClassicInlocField field = (SymbolClassicInlocField) symbol.get_children().get(i);
						fieldList.add(new FieldValue(field, selectedTable.equalsIgnoreCase("Inlocs")));
					}
				}
				else {
					for (int i=0;i<symbol.get_children().size();i++)
					{
						SymbolBase field = symbol.get_children().get(i);
						fieldList.add(new FieldValue(field, selectedTable.equalsIgnoreCase("Inlocs")));
					}
				}
				this.fieldsAdapter.notifyDataSetChanged();
				// Invalidating the menu re-runs onPrepareOptionsMenu so Save's enabled state
				// matches the new list.
				this.invalidateOptionsMenu();
			}
		}
	}
	
	private void loadColumns() {
		// Clearing first keeps the old table's fields off screen while the new expansion is
		// pending; its reply refills the list in on_symbol_expanded.
		this.fieldList.clear();
		this.fieldsAdapter.notifyDataSetChanged();  
		ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(stationName + "." + selectedTable, this );
	}
	
	public void OnSelectAllClick(View view) {
		// Is the view now checked?
    	boolean checked = ((CheckBox) view).isChecked();
    	for (int i=0; i<this.fieldList.size(); i++) {
    		// Every field takes the select-all box's new state, and the menu is rebuilt so Save
    		// turns on or off with it.
    		this.fieldList.get(i).selected = checked;
    	}
    	this.fieldsAdapter.notifyDataSetChanged();
    	this.invalidateOptionsMenu();
    }
	
	/**
	 * Called by the adapter after each field checkbox changes, so the select-all box stays checked
	 * only while every field is selected.
	 */
	public void CheckSelection() {
		boolean allSelected = true;
    	for (int i=0; i<this.fieldList.size(); i++) {
    		if (!this.fieldList.get(i).selected) {
    			allSelected = false;
    			break;
    		}
    	}
    	CheckBox cb = (CheckBox) findViewById(R.id.cbSelectAll);
    	cb.setChecked(allSelected);
    	invalidateOptionsMenu();
	}
	
	public void onFieldSettingClick(View v) {
		// The icon's tag is the row position set by SelectFieldAdapter.
		int index = (Integer)v.getTag();
		FieldValue field = this.fieldList.get(index);
		if (field != null) {
			FieldOptionsDialog dialog = new FieldOptionsDialog();
			Bundle bundle = new Bundle();
			// The field and its index travel in the dialog's arguments; onOkClick puts the edited
			// field back at that index.
			bundle.putParcelable("fieldValue",field);
			bundle.putInt("fieldIndex", index);
			dialog.setArguments(bundle);
			dialog.show(getSupportFragmentManager(), "Field_Options");
		}
	}

	@Override
	public void onOkClick(DialogFragment dialog) {
		FieldOptionsDialog dlg = (FieldOptionsDialog) dialog;
		// Replacing the element rather than the list keeps the adapter bound to fieldList.
		this.fieldList.set(dlg.fieldIndex,dlg.getField());
    	this.fieldsAdapter.notifyDataSetChanged();
	}
	
	private final int SAVE = 1001;
	private final int CANCEL = 1002;
	
	private Intent saveConfiguration()
	{
		// Save the configuration back to the calling activity
		CheckBox cb = (CheckBox) findViewById(R.id.cbShowUnits);
			
		Intent myIntent = new Intent();
		myIntent.putExtra("selectedTable", selectedTable);
		// Units come from the checkbox's current state; the showUnits field is only set when the
		// screen opens.
		myIntent.putExtra("showUnits", cb.isChecked());
		myIntent.putExtra("pollingInterval", this.pollingInterval);
		myIntent.putExtra("timeUnitIndex", this.timeUnitIndex);
		// Station name, type and connection flag are not returned; the caller gets the table,
		// display options, interval and the whole field list with each field's selected flag.
		myIntent.putParcelableArrayListExtra("fields", this.fieldList);
		
		return myIntent;
	}
	
	@Override 
	public boolean onPrepareOptionsMenu (Menu menu) {
		// check for saving fields
		boolean hasSelection = false;
		for (int i=0; i<this.fieldList.size(); i++) {
    		if (this.fieldList.get(i).selected) {
    			hasSelection = true;
    			break;
    		}
    	}
		// The menu is rebuilt on every invalidation, so clearing it avoids duplicate items; Save
		// is enabled only when at least one field is selected.
		menu.clear();
		
		final MenuItem menuItem_Save = menu.add(Menu.NONE, SAVE, Menu.NONE, getString(R.string.save));
		menuItem_Save.setEnabled(hasSelection);
		menuItem_Save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		final MenuItem menuItem_Cancel= menu.add(Menu.NONE, CANCEL, Menu.NONE, getString(R.string.cancel));
		menuItem_Cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu);
		
		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected (MenuItem item) {
		// Items the superclass handles are left to it; for Save the result is set to OK with the
		// configuration before finishing.
		if (!super.onOptionsItemSelected(item)) {
			switch(item.getItemId()) {
				case SAVE:
				{
					Intent intent = saveConfiguration();
					setResult(Activity.RESULT_OK, intent);
					finish();
					break;
				}
				case CANCEL:
				{
					// Finishing here keeps the canceled result set in onCreate.
					finish();
					return true;
				}
				case android.R.id.home: 
				{
	                onBackPressed();
	                return true;             
	            }
			}
		}

		return false;
	}	
}
