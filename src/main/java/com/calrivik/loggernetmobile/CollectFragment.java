/*
 * Shows one station's data-collection options, keeps the user's choices in a CollectSettings
 * loaded from preferences, and launches CollectingActivity to run the collection. onCreateView
 * builds the controls and wires radio listeners that write straight into collectSettings and
 * refresh the explanation text. The table list arrives through symbols-browser callbacks, and
 * loadTableViews rebuilds the rows each time that list changes. collectData reads the edit fields,
 * validates them, saves everything, and passes the settings to the collecting activity. When the
 * logger type does not support queries, most controls are hidden and collectSettings is never
 * created, so onResume and the menu check support again before using it.
 */
package com.calrivik.loggernetmobile;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calrivik.coratools.cora.lgrnet.NetworkMapperEntry;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolBroker;
import com.calrivik.coratools.cora.symbols.SymbolExpandClient;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;
import com.calrivik.coratools.cora.symbols.SymbolsBrowserClient;
import com.calrivik.loggernetmobile.CollectSettings.CollectMode;
import com.calrivik.loggernetmobile.CollectSettings.MostRecentMode;

import java.io.File;
import java.util.Iterator;

public class CollectFragment extends Fragment implements SymbolsBrowserClient, SymbolExpandClient
{
	/**
	 * Created only in onCreateView when the logger supports queries. Every listener edits it in
	 * place, and collectData serializes the whole object into the collect intent.
	 */
	CollectSettings collectSettings;
	String stationName;
	ArrayAdapter<CharSequence> timeUnitsAdapter;
	/**
	 * Set in onCreate. It supplies stationName, stationType and the storage-permission check.
	 */
	ConnectedActivity parentActivity;
	View rootView;
	LayoutInflater inflater;
	/**
	 * Browser owned by the current view; it is started in onCreateView and finished in
	 * onDestroyView.
	 */
	SymbolsBrowser symbolsBrowser;
	/**
	 * Request code passed to startActivityForResult when CollectingActivity is launched.
	 */
	private final int COLLECTING = 1;
	/**
	 * Holds a file name waiting for storage permission; viewFile("") consumes and clears it.
	 */
	String fileToView = "";
	final int COLLECT = 1;

	/**
	 * Units offered by the backfill spinner; StringToTimeUnit maps the spinner labels to these.
	 */
	private enum TimeUnit { Seconds, Minutes, Hours, Days, Weeks };
	
	public CollectFragment()
	{
		parentActivity = null;
		rootView = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The host activity must be a ConnectedActivity, or this cast throws ClassCastException.
		parentActivity = (ConnectedActivity) getActivity();
		rootView = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) 
	{
		super.onCreateView(inflater, container, inState);	
		// Needed so that onCreateOptionsMenu is called and can add the Collect action.
		this.setHasOptionsMenu(true);		
		
		rootView = inflater.inflate(R.layout.collect, container, false);
		// Kept so that loadTableViews can inflate rows later, when browser callbacks arrive after
		// this method has returned.
		this.inflater = inflater;
		
		// hide the collect options if the logger type doesn't support query
		if (!isLoggerQuerySupported())
		{
	        TextView tvCollectMode = (TextView) rootView.findViewById(R.id.collectModeTextView);
	        tvCollectMode.setVisibility(View.GONE);
	        
	        RadioGroup rgCollectOptions = (RadioGroup) rootView.findViewById(R.id.collectOptions);
	        rgCollectOptions.setVisibility(View.GONE);
	        
	        TextView tvCollectExplain = (TextView) rootView.findViewById(R.id.collectExplainTextView);
	        tvCollectExplain.setVisibility(View.GONE);
	        
	        TextView tvTables = (TextView) rootView.findViewById(R.id.tablesTextView);
	        tvTables.setVisibility(View.GONE);
	        
	        TableLayout tlTables = (TableLayout) rootView.findViewById(R.id.tablesTableLayout);
	        tlTables.setVisibility(View.GONE);
	        
	        // In this branch collectSettings stays null, so every later use is guarded by
	        // isLoggerQuerySupported.
	        TextView tvLoggerTypeNotSupportedCollection = (TextView) rootView.findViewById(R.id.unsupportedTextView);
	        tvLoggerTypeNotSupportedCollection.setVisibility(View.VISIBLE);
        }
		else
		{
	        stationName = parentActivity.stationName;        
			collectSettings = new CollectSettings(stationName);
			// Restores the saved choices for this server and station before the controls below are
			// initialized from them.
			collectSettings.load(parentActivity);		        
	        
	        // A page made beside the tab shown leaves the title to that tab (see ConnectedActivity).
	        if (getUserVisibleHint()) {
		        ActionBar actionBar = parentActivity.getActionBar();
				actionBar.setTitle(stationName);
	        }
	        
	        final RadioButton collectAllButton = (RadioButton)rootView.findViewById(R.id.collectAllRadioButton);
	        final RadioButton collectNewButton = (RadioButton)rootView.findViewById(R.id.collectNewRadioButton);
	        final RadioButton mostRecentButton = (RadioButton)rootView.findViewById(R.id.collectMostRecentRadioButton);
	        
	        final RadioGroup collectOptions = (RadioGroup)rootView.findViewById(R.id.collectOptions);
	        // Registered before the setChecked calls further down, so the initial selection also
	        // runs this listener and sets the layout visibility and explanation.
	        collectOptions.setOnCheckedChangeListener(
	        	new RadioGroup.OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int i) 
					{
						// If the layout has no mostRecent section, only the mode and the
						// explanation are updated.
						LinearLayout mostRecentLayout = (LinearLayout)rootView.findViewById(R.id.mostRecent);
						if (mostRecentLayout != null)
						{
							if (mostRecentButton.isChecked())
								mostRecentLayout.setVisibility(View.VISIBLE);
							else
								mostRecentLayout.setVisibility(View.GONE);
						}
						
						// The mode comes from whichever button is checked; any state other than
						// all or new counts as most-recent.
						if (collectAllButton.isChecked())
							collectSettings.collectMode = CollectMode.collect_all;
						else if (collectNewButton.isChecked())
							collectSettings.collectMode = CollectMode.collect_new;
						else
							collectSettings.collectMode = CollectMode.collect_most_recent;
						updateCollectExplanation();
					}
				}
	        );
		    // Selecting the loaded mode fires the listener above, which writes the same mode back
		    // and shows or hides the most-recent section.
		    if (collectSettings.collectMode == CollectMode.collect_all)
		    	collectAllButton.setChecked(true);
		    else if (collectSettings.collectMode == CollectMode.collect_new)
		    	collectNewButton.setChecked(true);
		    else
		    	mostRecentButton.setChecked(true);
		    
		    final RadioGroup mostRecentMode = (RadioGroup)rootView.findViewById(R.id.mostRecentMode);
		    final RadioButton recordsButton = (RadioButton)rootView.findViewById(R.id.mostRecentModeRecords);
		    final RadioButton timeButton = (RadioButton)rootView.findViewById(R.id.mostRecentModeTime);

		    final EditText recordCountEdit = (EditText)rootView.findViewById(R.id.recordsCountEdit);
		    final EditText timeBackfillEdit = (EditText)rootView.findViewById(R.id.editTimeBackfill);		    
		    // The edit fields show the loaded values; they are read back only in collectData.
		    recordCountEdit.setText(Integer.toString(collectSettings.numRecords));
		    timeBackfillEdit.setText(Integer.toString(collectSettings.mostRecentTime));
		    
		    final Spinner spinnerTimeBackfillUnits = (Spinner)rootView.findViewById(R.id.spinnerTimeBackfillUnits);
		    // The labels are localized strings. Both the saved unit and StringToTimeUnit match by
		    // label, not by position.
		    timeUnitsAdapter = new ArrayAdapter<CharSequence>(parentActivity, R.layout.simple_string_item);
		    timeUnitsAdapter.add(getString(R.string.seconds));
		    timeUnitsAdapter.add(getString(R.string.minutes));
		    timeUnitsAdapter.add(getString(R.string.hours));
		    timeUnitsAdapter.add(getString(R.string.days));
		    timeUnitsAdapter.add(getString(R.string.weeks));
		    
		    spinnerTimeBackfillUnits.setAdapter(timeUnitsAdapter);	
		    // The saved unit is a display label. A label matching none of the adapter's items
		    // falls back to Hours, as StringToTimeUnit does.
		    int timeUnitPos = timeUnitsAdapter.getPosition(collectSettings.mostRecentTimeUnits);	 
		    if (timeUnitPos < 0)
		    	timeUnitPos = timeUnitsAdapter.getPosition(getString(R.string.hours));
		    spinnerTimeBackfillUnits.setSelection(timeUnitPos);	 	    
	
		    // Records mode enables the record-count field and disables the time fields; time mode
		    // does the reverse.
		    mostRecentMode.setOnCheckedChangeListener(
		        	new RadioGroup.OnCheckedChangeListener() 
		    		{
		    			@Override
		    			public void onCheckedChanged(RadioGroup radioGroup, int i) 
		    			{  		
		    				EditText recordCountEdit = (EditText)rootView.findViewById(R.id.recordsCountEdit);
		    				EditText timeBackfillEdit = (EditText)rootView.findViewById(R.id.editTimeBackfill);
	
		    				timeBackfillEdit.setEnabled(!recordsButton.isChecked());
		    				spinnerTimeBackfillUnits.setEnabled(!recordsButton.isChecked());
		    				recordCountEdit.setEnabled(recordsButton.isChecked());
		    				
		    				if (recordsButton.isChecked() == true)
		    					collectSettings.mostRecentMode = MostRecentMode.record_number;
		    				else
		    					collectSettings.mostRecentMode = MostRecentMode.time;
		    				updateCollectExplanation();
		    			}
		    		}
		    );
		    
		    // Checking the loaded mode fires the listener, so the enabled state of the fields
		    // matches the settings from the start.
		    if (collectSettings.mostRecentMode == MostRecentMode.record_number)
		    	recordsButton.setChecked(true);
		    else
		    	timeButton.setChecked(true);
		    
		    final RadioGroup fileOptions = (RadioGroup)rootView.findViewById(R.id.fileOptions);
		    final RadioButton appendToFileButton = (RadioButton)rootView.findViewById(R.id.appendToFileRadioButton);
		    final RadioButton overwriteFileButton = (RadioButton)rootView.findViewById(R.id.overwriteFileRadioButton);
		    
		    // The append flag is stored for every mode, but shouldAppend uses it only in
		    // most-recent mode.
		    fileOptions.setOnCheckedChangeListener(
		    	new RadioGroup.OnCheckedChangeListener() 
		    	{
		    		@Override
		    		public void onCheckedChanged(RadioGroup radioGroup, int i) 
		    		{  				
		    			collectSettings.mostRecentAppendToFile = appendToFileButton.isChecked();
		    			updateCollectExplanation();
		    		}
		    	}
		    );
		    
		    if (collectSettings.mostRecentAppendToFile)
		    	appendToFileButton.setChecked(true);
		    else
		    	overwriteFileButton.setChecked(true);
		    
		    // hide the backfill params for these station types
		    int stationType = parentActivity.stationType;
		    // For these station types the time fields and the mode choice are hidden and a records
		    // label is shown instead. collectSettings.mostRecentMode keeps its loaded value.
		    if (stationType == 1 
		    	|| stationType == 2
		    	|| stationType == 43)
		    {
		    	LinearLayout timeBackfillLayout = (LinearLayout)rootView.findViewById(R.id.timeBackfillLayout);
		    	timeBackfillLayout.setVisibility(View.GONE);
		    	
		    	mostRecentMode.setVisibility(View.GONE);
		    	
		    	TextView recordsLabel = (TextView)rootView.findViewById(R.id.recordsTextView);
		    	recordsLabel.setVisibility(View.VISIBLE);
		    }	    
		    
			// Asks the shared ServerConnection browser to expand the station at once, with results
			// coming to on_symbol_expanded. The local browser started below repeats the request
			// from on_started.
			ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(stationName, this);
			
			symbolsBrowser = new SymbolsBrowser();
			// This fragment is the client, so additions, removals and the start notice come back
			// through the on_ callbacks.
			symbolsBrowser.start(this, ServerConnection.getInstance().getCommLink(), false);
						
			// update the collect explanation
			updateCollectExplanation();		        
		}	    
	    	    	    
	    return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// The browser started with this view ends with it; a new view starts its own.
		if (symbolsBrowser != null)
			symbolsBrowser.finish();
		super.onDestroyView();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		if (isLoggerQuerySupported())
		{
			// Each table's stored state is reloaded before the rows are rebuilt, so the check
			// boxes show the saved collect flags.
			for (TableProps table : collectSettings.tables.values())
				table.Load(parentActivity);		
			
			loadTableViews();
		}
	}

	/**
	 * Builds a throwaway NetworkMapperEntry with only device_type set and lets its
	 * supports_logger_query decide.
	 */
	private boolean isLoggerQuerySupported() 
	{
		boolean supportedLoggerQuery = false;
		
		int stationType = parentActivity.stationType;
		NetworkMapperEntry station = new NetworkMapperEntry();
		station.device_type = stationType;		
       
        supportedLoggerQuery = station.supports_logger_query();
        
		return supportedLoggerQuery;
	}	
	
	private void loadTableViews()
	{
        TableLayout tablesLayout = (TableLayout)rootView.findViewById(R.id.tablesTableLayout);
		// The list is rebuilt from scratch on every call, including after each symbol is added or
		// removed.
		tablesLayout.removeAllViews();
		
		if (collectSettings.tables.size() > 0)
		{
	        // Gives every view a distinct id: the first table's row, check box and image get 0, 1
	        // and 2, the second table's get 3, 4 and 5, and so on.
	        int id = 0;
	        Iterator<TableProps> tableItr = collectSettings.tables.values().iterator();		        
	        while (tableItr.hasNext())
	        {
	        	TableProps table = tableItr.next();      
	        	
				// The table layout was already
				// found from the fragment's rootView above.
				View rowView = inflater.inflate(R.layout.table_list_item, null, false);
				rowView.setId(id++);
				
			    CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.tableCollectCheckBox);
			    checkBox.setId(id++);
			    checkBox.setChecked(table.collect);
			    checkBox.setText(table.name);
			    // The table object is stored as the view's tag so the listener can find it.
			    // Toggling changes that TableProps in collectSettings.tables directly, and the
			    // change is written only when collectData calls save.
			    checkBox.setTag(table);
			    checkBox.setOnCheckedChangeListener(
				    new CheckBox.OnCheckedChangeListener() 
				    {
				        @Override
				        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				        {	
				        	TableProps table = (TableProps)buttonView.getTag();
				        	table.collect = isChecked;				        	
				        }
				    }
				);
			    
			    ImageView imageView = (ImageView)rowView.findViewById(R.id.viewFileButton);
			    imageView.setId(id++);
			    imageView.setTag(table);
			    imageView.setOnClickListener(
			    	new ImageView.OnClickListener() 
			        {
				        @Override
				        public void onClick(View v) 
				        {
				        	// Clears any earlier pending name so that only the latest tap is kept.
				        	fileToView = "";
				        	TableProps table = (TableProps)v.getTag();
				        	
				    		// With permission already granted the file opens now. Otherwise the
				    		// name is kept in fileToView for a later viewFile("") call.
				    		if (parentActivity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ConnectedActivity.COLLECT_PERMISSION))
				    			viewFile(table.name + ".dat");				    		
				    		else
				    			fileToView = table.name + ".dat";
				        }
				    }
				);
			    
				// only show view file button if file exists
				File directoryFile = Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName(stationName));  	
				File dataFile = new File(directoryFile, table.name + ".dat");
				if (dataFile.exists())
					imageView.setVisibility(View.VISIBLE);
				else
					imageView.setVisibility(View.INVISIBLE);
								    
				tablesLayout.addView(rowView);
				
	        	// Separators go only between rows, never after the last one.
	        	if (tableItr.hasNext())
	        	{
		            View separator = Utility.createSeparator(parentActivity);	
		            tablesLayout.addView(separator);
	        	}
			}					
		}
		else
		{
			// With no tables, a single placeholder message replaces the rows.
			TextView textView = new TextView(parentActivity);
			textView.setTextColor(Color.BLACK);
			textView.setText(R.string.no_tables);
	        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
	        params.width = TableLayout.LayoutParams.MATCH_PARENT;
	        params.height = TableLayout.LayoutParams.WRAP_CONTENT;
	        params.setMargins(5, 5, 5, 5);
	        textView.setLayoutParams(params);
	        
	        tablesLayout.addView(textView);				
		}
	}

	/**
	 * The checks run in order: tables exist, at least one is selected, files can be written. Only
	 * then are the fields parsed, validated and saved.
	 */
	public void collectData()
	{
		if (collectSettings.tables.size() == 0)
		{
    		Utility.showToast(parentActivity, getString(R.string.no_tables));
		}
		else if (!isTableSelected())
		{
    		Utility.showToast(parentActivity, getString(R.string.select_table_to_collect));
		}
		else if (!FileHelper.canWriteFiles())
		{
    		Utility.showToast(parentActivity, getString(R.string.unable_to_write_files));
		}
		else
		{
    		try
    		{
    			final EditText recordCountEdit = (EditText)rootView.findViewById(R.id.recordsCountEdit);
    			// An empty or non-numeric count becomes 0, which is rejected below only in
    			// most-recent record mode.
    			collectSettings.numRecords = Integer.parseInt(recordCountEdit.getText().toString());    			
    		}
    		catch (Exception e)
    		{
    			collectSettings.numRecords = 0;
    		}
    		
    		// The interval is in nanoseconds, and 0 when the time field does not parse.
    		collectSettings.backfillInterval = getBackfillInterval();
		    
    		// Only most-recent mode is validated; collect-all and collect-new go ahead whatever
    		// these fields hold.
    		if (collectSettings.collectMode == CollectMode.collect_most_recent)
    		{
	    		if (collectSettings.mostRecentMode == MostRecentMode.record_number)
	    		{
			    	if (collectSettings.numRecords < 1)
			    	{
			    		Utility.showToast(parentActivity, getString(R.string.invalid_num_records));
			    		// Returning here skips save, so nothing from this attempt is stored.
			    		return;
			    	}
	    		}
	    		else if (collectSettings.mostRecentMode == MostRecentMode.time)
	    		{	    		
			    	if (collectSettings.backfillInterval < 1)
			    	{
			    		Utility.showToast(parentActivity, getString(R.string.invalid_time_interval));
			    		return;
			    	}
	    		}
    		}
		    
    		// The time count is stored for redisplay and falls back to 0 when the field does not
    		// parse.
    		EditText mostRecentTimeEdit = (EditText)rootView.findViewById(R.id.editTimeBackfill);
    		try
    		{
    			collectSettings.mostRecentTime = Integer.parseInt(mostRecentTimeEdit.getText().toString());
    		}
    		catch (Exception e)
    		{
    			collectSettings.mostRecentTime = 0;
    		}
    		
		    Spinner spinnerTimeBackfillUnits = (Spinner)rootView.findViewById(R.id.spinnerTimeBackfillUnits);
		    collectSettings.mostRecentTimeUnits = spinnerTimeBackfillUnits.getSelectedItem().toString();		   
		    
			// Writes the settings and each table's props before the collecting activity starts.
			collectSettings.save(parentActivity);
			
			Intent intent = new Intent(parentActivity, CollectingActivity.class);
			// CollectSettings is Serializable, so the whole object, tables included, travels as
			// one extra.
			intent.putExtra("collectSettings", collectSettings);
			startActivityForResult(intent, COLLECTING);	
		}		
	}
	
	
	/**
	 * Stops at the first table marked for collection; an empty map gives false.
	 */
	private boolean isTableSelected() 
	{
		boolean anyTableSelected = false;
		for (TableProps table : collectSettings.tables.values())
		{
			if (table.collect)
			{
				anyTableSelected = true;
				break;
			}
		}
		return anyTableSelected;
	}
	
	/**
	 * Builds the mode sentence, a space, then append or overwrite from shouldAppend. For example,
	 * collect_new gives collect_new_explain, a space, then the append text.
	 */
	private void updateCollectExplanation()
	{
		StringBuilder sb = new StringBuilder();
		TextView tvCollectExplain = (TextView)rootView.findViewById(R.id.collectExplainTextView);
		
		switch (collectSettings.collectMode)
		{
			case collect_all:
				sb.append(getString(R.string.collect_all_explain));
				break;
				
			case collect_new:
				sb.append(getString(R.string.collect_new_explain));
				break;
				
			case collect_most_recent:
				if (collectSettings.mostRecentMode == MostRecentMode.record_number)
					sb.append(getString(R.string.collect_recent_records_explain));
				else
					sb.append(getString(R.string.collect_recent_interval_explain));
				break;
		}
		
		sb.append(" ");
		
		if (collectSettings.shouldAppend())
			sb.append(getString(R.string.append));
		else
			sb.append(getString(R.string.overwrite));
	
		tvCollectExplain.setText(sb.toString());
	}
	
	/**
	 * Converts the count and unit into nanoseconds (one second is 1,000,000,000). For example, "2"
	 * with Hours gives 2 × 3,600,000,000,000 = 7,200,000,000,000. Empty or non-numeric text
	 * returns 0.
	 */
	private long getBackfillInterval()
	{
		long interval = 0;
		
		int timePeriod = 0;
		try
		{
			EditText timeBackfillEdit = (EditText)rootView.findViewById(R.id.editTimeBackfill);
			timePeriod = Integer.parseInt(timeBackfillEdit.getText().toString());		
		}
		catch (Exception e)
		{
			return interval;
		}
		
		interval = timePeriod;
		
		Spinner spinnerTimeBackfillUnits = (Spinner)rootView.findViewById(R.id.spinnerTimeBackfillUnits);
		TimeUnit timeUnit = StringToTimeUnit(parentActivity, spinnerTimeBackfillUnits.getSelectedItem().toString());
		switch (timeUnit)
		{
			case Seconds:
				interval *= 1000L * 1000000;
				break;
				
			case Minutes:
				interval *= 60L * 1000 * 1000000;
				break;
				
			case Hours:
				interval *= 60L * 60 * 1000 * 1000000;
				break;
				
			case Days:
				interval *= 24L * 60 * 60 * 1000 * 1000000;
				break;
				
			case Weeks:
				interval *= 7L * 24 * 60 * 60 * 1000 * 1000000;
				break;
				
			default:
				interval *= 60L * 1000 * 1000000;
				break;
		}
		return interval;
	}
	
    /**
     * Compares the label with the localized unit strings; a label that matches none of them falls
     * back to Hours.
     */
    private TimeUnit StringToTimeUnit(Context context, String stringTimeUnit) 
    {
		TimeUnit timeUnit = TimeUnit.Hours;
		
		if (stringTimeUnit.equals(context.getString(R.string.seconds)))
			timeUnit = TimeUnit.Seconds;
		else if (stringTimeUnit.equals(context.getString(R.string.minutes)))
			timeUnit = TimeUnit.Minutes;
		else if (stringTimeUnit.equals(context.getString(R.string.hours)))
			timeUnit = TimeUnit.Hours;
		else if (stringTimeUnit.equals(context.getString(R.string.days)))
			timeUnit = TimeUnit.Days;
		else if (stringTimeUnit.equals(context.getString(R.string.weeks)))
			timeUnit = TimeUnit.Weeks;

		return timeUnit;
	}

	protected void viewFile(String filename) 
	{	
		// An empty name means "open the pending file", which is taken from fileToView and cleared.
		if (filename == "")
		{
			filename = fileToView;
			fileToView = "";
		}
		
	  	Intent intent = new Intent(parentActivity, FileViewerActivity.class);
	  	intent.putExtra("filename", filename);
	 	// FileViewerActivity receives the file name and the absolute path of the station's
	 	// directory as separate extras.
	 	intent.putExtra("filepath", Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName(stationName)).getAbsolutePath()); 
	 	
	  	startActivity(intent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{	
		// The Collect action exists only for loggers that support queries, so the Menu.FIRST case
		// below is reached only then.
		if (isLoggerQuerySupported())
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.collect).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean returnValue = false;
		
		switch (item.getItemId()) 
		{
			case Menu.FIRST:  
				// request the write external storage permission
				if (parentActivity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ConnectedActivity.COLLECT_PERMISSION))
					collectData();
				// The item is reported as handled even when permission is missing and collectData
				// did not run.
				returnValue = true;
				break;
				
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;				
	    }
	
		return returnValue;
	}	
	
	// implement SymbolsBrowserClient interface
	@Override
	public void on_failure(SymbolsBrowser component, FailureType failure) 
	{
	}

	// implement SymbolsBrowserClient interface
	@Override
	public void on_symbol_added(SymbolsBrowser component, SymbolBase symbol) 
	{
		// Only direct children of this station, matched case-insensitively, are treated as tables.
		// addTable replaces any entry with the same name.
		if (symbol.get_parent() != null)
		{
			if (symbol.get_parent().get_name().equalsIgnoreCase(stationName)) 
			{
				addTable(symbol.get_name());
				loadTableViews();		
			}
		}
	}

	// implement SymbolsBrowserClient interface
	@Override
	public void on_symbol_removed(SymbolsBrowser component, SymbolBase symbol) 
	{
		if (symbol.get_parent() != null)
		{
			if (symbol.get_parent().get_name().equalsIgnoreCase(stationName))
			{					
				// The tables map ignores case, so the removal matches the name however it is
				// capitalized.
				collectSettings.tables.remove(symbol.get_name());
				loadTableViews();
			}
		}
	}

	// implement SymbolsBrowserClient interface
	@Override
	public void on_started(SymbolsBrowser component) 
	{
		// Once the browser is running, asks for the station's children; the answer arrives in
		// on_symbol_expanded.
		symbolsBrowser.expand_symbol(stationName, this);
	}

	// implement SymbolExpandClient interface
	@Override
	public void on_symbol_expanded(SymbolsBrowser component, String symbol_name, SymbolBase symbol) 
	{
		// A null symbol leaves the current tables untouched. Otherwise the map is cleared first,
		// so tables that no longer exist disappear from the list.
		if (symbol_name.equalsIgnoreCase(stationName))
		{
			if (symbol != null)
			{
				collectSettings.tables.clear();
				// The expanded station symbol is assumed to be a SymbolBroker; any other type
				// throws ClassCastException here.
				SymbolBroker station = (SymbolBroker) symbol;			
						    
			    for (int i=0; i<station.get_children().size(); i++)
			    {
			    	String tableName = station.get_children().get(i).get_name();
			    	addTable(tableName);
		        } 
			    
			    loadTableViews();
			}
	    }		
	}
	
	public void addTable(String tableName)
	{
		// Each TableProps is identified by server, station and table name. Load restores its saved
		// state before it goes into the map.
		TableProps newTable = new TableProps(ServerConnection.getInstance().getServerName(), stationName, tableName);
    	newTable.Load(parentActivity);
    	collectSettings.tables.put(tableName, newTable);
	}	
}
