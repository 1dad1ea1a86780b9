/*
 * Lets the user pick a table of a station and tick its columns to build a HistoricSetup of series.
 * onCreate takes a working setup, an unchanged original and a map of per-table setups from the
 * intent or the saved state, then asks the symbols browser to expand the station.
 * on_symbol_expanded fills the table spinner from the station's children, then expands the table
 * and fills the column checklist, ticking columns that already have a series. When the table
 * changes, screenToHistoricSetup first writes the ticks back into the working setup. Save returns
 * the working setup; cancel, back and home return the original; all three also return the map and
 * report RESULT_OK.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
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
import android.widget.Toast;

import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolBrokerTable;
import com.calrivik.coratools.cora.symbols.SymbolBrokerTableField;
import com.calrivik.coratools.cora.symbols.SymbolClassicInlocField;
import com.calrivik.coratools.cora.symbols.SymbolExpandClient;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;
import com.calrivik.loggernetmobile.HistoricSetup.Series;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets symbol expansion results and the answers of the field options and interval dialogs through
 * the three listener interfaces.
 */
public class HistoricDataActivity extends Activity implements

	SymbolExpandClient, FieldOptionsDialog.FieldOptionsDialogListener, IntervalPickerDialog.IntervalPickerDialogListener
{

	/**
	 * Values of the "Display_Type" extra; HISTORIC_SERIES is the default. CONFIG_SELECTION makes
	 * on_symbol_expanded register each networked field in fieldValueList.
	 */
	public static final int CONFIG_SELECTION = 1;
	public static final int HISTORIC_SERIES = 2;

	/**
	 * Row i of the checklist stands for fieldListNames.get(i), so its checked indexes are indexes
	 * into that list.
	 */
	CheckBoxAdapter columnAdapter;
	String selectedTable;
	String stationName;

	int displayType;
	/**
	 * fieldListNames and fieldDefList are cleared together and filled in the same loop, so equal
	 * indexes describe the same field.
	 */
	List<String> fieldListNames = new ArrayList<String>();
	ArrayList<FieldValue> fieldDefList = new ArrayList<FieldValue>();
	int stationType;
	List<String> tableList = new ArrayList<String>();
	String currTable;

	/**
	 * Field settings cached by name, looked up without regard to case by getField.
	 */
	List<numericFieldValue> fieldValueList = new ArrayList<numericFieldValue>();

	/**
	 * Set only by the interval dialog; timeUnitIndex indexes R.array.interval_values.
	 */
	int pollInterval;

	int timeUnitIndex;

	/**
	 * originalSetup is what a cancel returns; tempSetup collects the edits; tempSetupsMap holds
	 * one setup per table name.
	 */
	HistoricSetup originalSetup;
	HistoricSetup tempSetup;
	HashMap<String, HistoricSetup> tempSetupsMap;

	Spinner spinnerTables;
	ArrayAdapter<String> tableAdapter;

    /**
     * Last symbol given to on_symbol_expanded; the networked branch uses its child count as the
     * loop bound.
     */
    private SymbolBase table_symbol;

    private final int SAVE = Menu.FIRST;
    private final int CANCEL = Menu.FIRST + 1;


	@Override
	public void onCreate(Bundle instate)
	{
		super.onCreate(instate);
		// Any finish that does not pass through Save or doCancel reports a cancel.
		setResult(android.app.Activity.RESULT_CANCELED);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.historic_data);

		tableList = new ArrayList<String>();
		displayType = getIntent().getIntExtra("Display_Type", HISTORIC_SERIES);
		setTitle("Historic");


		if(instate == null)
		{
			// Both setups are read from the same extra; only tempSetup is edited later.
			tempSetup = (HistoricSetup)getIntent().getSerializableExtra("HistoricSetup"); 
			originalSetup = (HistoricSetup)getIntent().getSerializableExtra("HistoricSetup"); 
			tempSetupsMap = (HashMap<String, HistoricSetup>)getIntent().getSerializableExtra("tempSetupsMap");

		}
		else
		{
			tempSetup = (HistoricSetup)instate.getSerializable("HistoricSetup"); 
			tempSetupsMap = ((HashMap<String, HistoricSetup>)instate.getSerializable("tempSetupsMap"));

			// The original setup is not saved in the state; take it from the intent again.
			originalSetup = (HistoricSetup)getIntent().getSerializableExtra("HistoricSetup");
		}
		// tempSetup must be present in the intent or the state, since station, type and table are
		// taken from it.
		stationName = tempSetup.currStation;
		stationType = tempSetup.stationType;

		currTable = tempSetup.currTable;
		selectedTable = currTable;

		CheckBox cb = (CheckBox)findViewById(R.id.cbShowUnits);
		cb.setVisibility(View.GONE);

		TextView tv = (TextView)findViewById(R.id.tv_polling_interval);
		tv.setVisibility(View.GONE);
		ImageView iv = (ImageView)findViewById(R.id.iv_interval);
		iv.setVisibility(View.GONE);

		spinnerTables = (Spinner) findViewById(R.id.spinnerTable);
		tableAdapter =new ArrayAdapter<String>(this, R.layout.simple_string, tableList);
        spinnerTables.setAdapter(tableAdapter); 
        // tableList is still empty here; the real selection is made when on_symbol_expanded fills
        // the list.
        spinnerTables.setSelection(tableList.indexOf(currTable));
	    spinnerTables.setOnItemSelectedListener( 
			new AdapterView.OnItemSelectedListener(){

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// The spinner reports the shown table again as on_symbol_expanded refills the
					// list; reloading it would expand the station again, without end.
					if (tableList.get(position).equalsIgnoreCase(selectedTable))
						return;
					// selectedTable still names the old table at this point, so the ticks are
					// written into the old table's setup before the switch.
					screenToHistoricSetup();
					
					currTable = tableList.get(position);

		    		selectedTable = currTable;
		    		// A stored setup for the new table becomes the working one. Otherwise a setup
		    		// built from the current one, with no series, is stored in the map, and
		    		// on_symbol_expanded swaps it in once the fields arrive.
		    		if(tempSetupsMap.containsKey(selectedTable))
		    			tempSetup = tempSetupsMap.get(selectedTable);
		    		else
		    		{
			    		HistoricSetup newSetup = new HistoricSetup(tempSetup);
			    		newSetup.currTable = selectedTable;
			    		newSetup.seriesMap.clear();
			    		tempSetupsMap.put(currTable, newSetup);
		    		}
		    		// Expanding the station again refills the table list and then expands
		    		// "station.table" for the new table.
		    		loadStation();
				}
				public void onNothingSelected(AdapterView<?> parent){
		    		// Expands selectedTable by itself, without the station prefix.
		    		loadColumns();
				}
			});

	    
		
	    ListView lvColumns = (ListView) findViewById(R.id.listViewColumns);

	    columnAdapter = new CheckBoxAdapter(this, fieldListNames); 
	    lvColumns.setAdapter(columnAdapter);
	    
   		// The result comes back through on_symbol_expanded.
   		ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(stationName, this);
	}



	/**
	 * Names of the ticked rows in list order; empty when nothing is ticked.
	 */
	public ArrayList<String> GetSelectedFields()
	{
	    ArrayList<String> fields = new ArrayList<String>();
	    for(int i=0; i<fieldListNames.size(); i++)
	    {
	    	if(columnAdapter.getChecked(i))
	    		fields.add(fieldListNames.get(i));
	    }
	    
	    return fields;
	}

	/**
	 * Builds "<polling label> <count> <unit>" from the unit array entry at timeUnitIndex. For a
	 * count of 1 the unit loses its last character, giving the singular form.
	 */
	private void DisplayInterval()
	{
		String[] intervalUnits = getResources().getStringArray(R.array.interval_values);
		String intervalStr = intervalUnits[timeUnitIndex];
		if(pollInterval == 1)
			intervalStr = intervalStr.substring(0, intervalStr.length() - 1);
		TextView tv = (TextView)findViewById(R.id.tv_polling_interval);
		tv.setText(getText(R.string.polling_interval) + " " + Integer.toString(pollInterval) + " " + intervalStr);
	}
	


	@Override
	protected void onSaveInstanceState(Bundle stateBundle) {
		super.onSaveInstanceState(stateBundle);
		// Before any columns load, every series would fail the index lookup and be removed, so the
		// write-back is skipped.
		if(!fieldListNames.isEmpty())
			screenToHistoricSetup();
		stateBundle.putSerializable("HistoricSetup", tempSetup);
		stateBundle.putSerializable("tempSetupsMap", tempSetupsMap);
	}

	/**
	 * On a changed table every series is dropped. Otherwise series whose column is gone or
	 * unticked are removed. The map is then rebuilt in checklist order: kept series first, then a
	 * new series for each other ticked column. With series A and C and ticks on A and B, C is
	 * removed, A is kept and B is added.
	 */
	protected void screenToHistoricSetup()
	{
    	// USe temp Series Map to manage the checklist.
		if(!tempSetup.currTable.equalsIgnoreCase(selectedTable)) {
			tempSetup.currTable = selectedTable;
			tempSetup.seriesMap.clear();
		}
		else
		{
			Iterator it = tempSetup.seriesMap.entrySet().iterator();
		    while (it.hasNext()) {
				Map.Entry<String, Series> pairs = (Map.Entry<String, Series>)it.next();
				String columnName = pairs.getValue().columnName;
		    	int index = fieldListNames.indexOf(columnName);
		    	if(index == -1 || !columnAdapter.getChecked(index))
		    	{
		    		it.remove();
		    	}
			}
		}
		// Rekeys the remaining series by column name, so checklist names can find them whatever
		// keys seriesMap used.
		LinkedHashMap<String, Series> tempSeriesMap = new LinkedHashMap<String, Series>();
    	tempSeriesMap.clear();
	    for(Series series : tempSetup.seriesMap.values())
	    	tempSeriesMap.put(series.columnName, series);
    	// The map is emptied so that the passes below put entries back in the order of the
    	// checklist.
    	tempSetup.seriesMap.clear();
    	
		// first pick up all items that are already in list and in listbox and checked.
		for(int i=0; i < fieldListNames.size(); i++)
		{
			if(columnAdapter.getChecked(i))
			{
				String column_name = fieldListNames.get(i);
				Series series = tempSeriesMap.get(column_name);
				if(series != null)
			    	tempSetup.seriesMap.put(column_name, series);
			}
		}
	    
		// Second pass: ticked columns with no earlier series get one, typed by find_column and
		// passed -1 as the last argument.
		for(int i=0; i < fieldListNames.size(); i++)
		{
			if(columnAdapter.getChecked(i))
			{
				String column_name = fieldListNames.get(i);
				int dataType = find_column(column_name);
				Series series = tempSeriesMap.get(column_name);
				if(series == null)
					tempSetup.addNewSeries(stationName, selectedTable, column_name, (byte)dataType, -1);
			}
		}
	}

	/**
	 * Expands the whole station, so the table list and then the fields are loaded again.
	 */
	protected void loadStation()
	{
   		ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(stationName, this);
	}

	/**
	 * Expands only the selected table's name.
	 */
	protected void loadColumns()
	{
   		ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(selectedTable, this);

	}

	// returns data type 8 by default if it cannot find the field in the field def list.
	private int find_column(String value_name_)
	{
		// Data type 8 is kept when no definition matches; otherwise the first match, ignoring
		// case, is used.
		int dataType = 8;
		
	    for(FieldValue fv : fieldDefList){
		      if (fv.getName().equalsIgnoreCase(value_name_)) {
		    	  dataType = fv.getDataType();
		    	  break;
		    	}
	    }
	    return dataType;
	}
	
    /**
     * The key is the text before the first '*': "T1**C**-1" splits to ["T1", "", "C", "", "-1"],
     * so the name is "T1". A new field is built from the whole string and cached only when no
     * cached name matches.
     */
    private numericFieldValue getField(String fieldSettings){
		numericFieldValue field = null;
		boolean foundField = false;
		String name[] = fieldSettings.split("[*]");
		
		for(int i=0; i < fieldValueList.size(); i++){
			field = fieldValueList.get(i);
			if (field.getName().equalsIgnoreCase(name[0])){
				foundField= true;
				break;
			}
		}
		if(!foundField){
			field = new numericFieldValue(fieldSettings);
			fieldValueList.add(field);
		}
		return(field);
    }
    
	// Handle the click of one of the field settings buttons.
    public void onFieldSettingClick(View v){
    }
 
    public void onSetIntervalClick(View v){
    }
    
	/**
	 * Gives every row the state of the Select All box, then refreshes the list.
	 */
	public void OnSelectAllClick(View view) {
	    // Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();

    	for(int i=0; i<columnAdapter.getCount(); i++)
    	{
    		columnAdapter.setChecked(i, checked);
    	}

	    columnAdapter.notifyDataSetChanged(true);

	}
	
	/**
	 * Select All is ticked only when every row is ticked; an empty list counts as all ticked.
	 */
	public void CheckSelection()
	{
		boolean allSelected = true;
	    	for(int i=0; i < columnAdapter.getCount(); i++)
	    	{
	    		if(!columnAdapter.getChecked(i))
	    			{allSelected= false; break;}
	    	}
	    	CheckBox cb = (CheckBox) findViewById(R.id.cbSelectAll);
		    cb.setChecked(allSelected);
	}
	
	/**
	 * Only the name token is passed, so a new entry holds just the name until RestoreSettings
	 * applies the full value string.
	 */
	@Override
    public void onOkClick(DialogFragment dialog) 
	{
		FieldOptionsDialog optionsDialog = ((FieldOptionsDialog)dialog);	
		String newValues = optionsDialog.getFieldValues();
		numericFieldValue field = getField(newValues.split("[*]")[0]);
		field.RestoreSettings(newValues);
		
		columnAdapter.notifyDataSetChanged(true);
	}
	
	@Override
    public void onIntervalOkClick(DialogFragment dialog) 
	{
	   	// Stores the chosen count and unit index, then shows them.
	   	IntervalPickerDialog pickerDialog = ((IntervalPickerDialog)dialog);	
	   	pollInterval =  pickerDialog.GetInterval();
	   	timeUnitIndex =  pickerDialog.GetIndex();
	   	DisplayInterval();
	}
	
	@Override
	public void onCancelClick(DialogFragment dialog) 
	{
	}
	
	@Override
	public void onBackPressed()
	{
	    // Back discards the edits the same way as Cancel.
	    doCancel();
	}

 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	        // Create a new menu item with a title that get added to the menu
	        MenuItem menuItem = menu.add(Menu.NONE, SAVE, Menu.NONE, "Save");
	        menuItem.setShowAsAction(
	                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	        String cancel = getString(R.string.cancel);
	        
	        menu.add(Menu.NONE, CANCEL, Menu.NONE, cancel).setShowAsAction(
		            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	        // Call the superclass, which decides what goes in the ActionBar
	        super.onCreateOptionsMenu(menu);
	        return true;
	}  

	public boolean seriesSelected()
	{
	    ArrayList<String> fields = GetSelectedFields();
	    if(fields.size() > 0)
	    	return true;
	    else
	    	return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// An item the superclass handles is reported here as not consumed.
		if(super.onOptionsItemSelected(item))
			return false;

	    // Handle item selection
		switch(item.getItemId()) 
		{

		// Home leaves the screen the same way as Back.
		case android.R.id.home:
		    doCancel();
		    onBackPressed();
		    return true;

	    case SAVE:
	    	// At least one column must be ticked; otherwise a toast is shown and the item is not
	    	// consumed.
	    	if(seriesSelected())
	    	{
				Intent resultIntent = new Intent();
				// Writes the ticks into tempSetup before it goes into the result.
				screenToHistoricSetup();
				resultIntent.putExtra("HistoricSetup", tempSetup);
				resultIntent.putExtra("tempSetupsMap", tempSetupsMap);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				return true;
	    	}
	    	else
	    	{
	    		View myView = findViewById(android.R.id.content);
	    		
	    		Toast.makeText(myView.getContext(),
	    		        "Fields not selected.  One or more fields must be selected.", Toast.LENGTH_LONG).show();
	    	}
	        break;
	    case CANCEL:
	    	doCancel(); 
	        return true;
		}
        return false;

	}

	/**
	 * Returns the original setup but the per-table map with its edits, under RESULT_OK rather than
	 * RESULT_CANCELED.
	 */
	private void doCancel()
	{
		Intent rIntent = new Intent();
		selectedTable = originalSetup.currTable;
		rIntent.putExtra("HistoricSetup", originalSetup);
		rIntent.putExtra("tempSetupsMap", tempSetupsMap);
		this.setResult(Activity.RESULT_OK, rIntent);
		finish();
	}
 
    /**
     * A name equal to the station means the children are tables. Any other name means the children
     * are fields of selectedTable.
     */
    public void on_symbol_expanded(SymbolsBrowser control_, String symbol_name_, SymbolBase symbol_)
    {

	    this.table_symbol = symbol_;

	    if (symbol_ != null)
	      {
	        if ( (symbol_name_.equalsIgnoreCase(stationName)  ))
	          {
	        	// The table list is rebuilt from the station's children. When currTable is found
	        	// it is selected in the spinner and loadColumns is called.
	        	tableList.clear();
	            for (int i=0;i<symbol_.get_children().size();++i)
	              {
	            	String table_name = symbol_.get_children().get(i).get_name();
	        	  tableList.add(table_name);
	        	  if(table_name.equalsIgnoreCase(currTable))
	        	  {
	            	    spinnerTables.setSelection(tableList.indexOf(currTable));
	            	    loadColumns();
	        	  }
	        	  
	        	  tableAdapter.notifyDataSetChanged();
	        			      
	            	
 				Log.d("HISTORIC DATA ACTIVITY", "tableList.add " + symbol_.get_children().get(i).get_name());
	              }
	            	// Asks for the fields as "station.table", such as "S1.T1"; that answer takes
	            	// the field branch below.
	            	ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(stationName + "." 
	            	+ selectedTable, this);
	          }
	        else
	          {

		      	// Both parallel lists are cleared first, so a second answer for the same table
		      	// does not add rows twice.
		      	fieldListNames.clear();
		      	fieldDefList.clear();
		    	// Classic loggers' "Inlocs" table has SymbolClassicInlocField children. No series
		    	// ticks are restored in this branch.
		    	if(Utility.isClassicLogger(stationType) && selectedTable.equalsIgnoreCase("Inlocs"))
		    	{
			        for (int i=0;i<symbol_.get_children().size();++i)
			        {
			    	    SymbolClassicInlocField field = (SymbolClassicInlocField)(symbol_.get_children().get(i));
			    	    fieldDefList.add(new FieldValue(field, selectedTable.equalsIgnoreCase("Inlocs")));
			    	    
		            	String fieldName = field.get_name();
			        	fieldListNames.add(fieldName);
			        } 	

		        	columnAdapter.notifyDataSetChanged(false);
		    	}
		        // networked loggers.
		    	else
		    	{
		    		// Networked tables: the symbol is a SymbolBrokerTable and each child a
		    		// SymbolBrokerTableField carrying column_def.
		    		SymbolBrokerTable tableSymbol = (SymbolBrokerTable)symbol_;
			        for (int i=0;i<table_symbol.get_children().size();++i)
			        {
			        	SymbolBrokerTableField fieldSymbol = (SymbolBrokerTableField)(tableSymbol.get_children().get(i));
			            fieldDefList.add(new FieldValue(fieldSymbol, tableSymbol.get_name().equalsIgnoreCase("Inlocs")));
			            
			        	String fieldName = symbol_.get_children().get(i).get_name();
			        	fieldListNames.add(fieldName);
	    				Log.d("HISTORIC DATA ACTIVITY", "fieldListNames.add " + fieldName);


		        	    if (displayType == CONFIG_SELECTION)
		        	    {
		        		    // Registers the field as "name**units**-1"; a field already cached
		        		    // under that name keeps its settings.
		        		    getField(fieldName + "**" + fieldSymbol.column_def.units +"**-1");
		        	    }
			        }
		            
		        	columnAdapter.notifyDataSetChanged(false);
		        	
		        	String searchStr = selectedTable;
		        	
		        	// Swaps in the stored setup when the working one belongs to another table,
		        	// such as the empty setup made by the spinner for a new table.
		        	if(tempSetupsMap.containsKey(selectedTable) && !tempSetup.currTable.equals(selectedTable)) {
		    			tempSetup = tempSetupsMap.get(selectedTable);
		    		}

		        	// Check the fields that are selected for display.
					for(Series series : tempSetup.seriesMap.values()) {
						
						// Only series of this table are ticked; columns no longer in the table are
						// skipped.
						if(series.tableName.equals(searchStr)) {
							int index = fieldListNames.indexOf(series.columnName);
							if(index > -1) {
								columnAdapter.setChecked(index, true);
							}
						}
			    	}
					
					// Brings Select All in line with the restored ticks.
					CheckSelection();
				
			    	columnAdapter.notifyDataSetChanged(true);
	    	
	    			ListView lvColumns = (ListView) this.findViewById(R.id.listViewColumns);
	    			// Returns the column list to its first row.
	    			lvColumns.setSelectionAfterHeaderView();
		    	}
		    	
	          }
	      }
    }    
}
