package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.LinkedHashMap;

/**
 * Shows per-table collection progress for the tables in collectSettings, and receives progress
 * callbacks from DataCollectService only while it is resumed.
 */
public class CollectingActivity extends Activity implements
		CollectListenerInterface {

	/**
	 * The progress bars run on a 0 to 100 scale, so a value set on them is a percentage.
	 */
	final int PROGRESS_MAX = 100;
	/**
	 * The views built for one collected table.
	 */
	private class TableViews 
	{
		View listItem;
		TextView textViewName;
		ProgressBar progressBar;
		TextView textViewProgress;
		ImageView viewButton;
	}
	
	/**
	 * Keyed by table name, in the order of collectSettings.tables. Tables whose collect flag is
	 * off have no entry.
	 */
	LinkedHashMap<String, TableViews> tableViewsMap = new LinkedHashMap<String, TableViews>();
	CollectSettings collectSettings;
	AlertDialog cancelConfirmDialog;
	/**
	 * Menu item id of the Stop action.
	 */
	final int STOP = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("CollectingActivity", "onCreate()");
		cancelConfirmDialog = null;
		super.onCreate(savedInstanceState);
		
	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.collecting_data_title);
		
		setContentView(R.layout.collecting);
		
		// This placeholder is replaced in both branches below.
		collectSettings = new CollectSettings("");
		// Only a fresh start launches the service. On recreation the service is left as it is and
		// the settings come back from the bundle.
		if(savedInstanceState == null)
		{
			// New activity
			
			collectSettings = (CollectSettings)getIntent().getSerializableExtra("collectSettings");
	
			// Reset all of our data collect stats.  Make sure this is done before the service starts!!!
			collectSettings.clearAllDataCollectStats();
			
			// Tell the service to start collecting data.
			Intent collectIntent = new Intent(getApplicationContext(), DataCollectService.class);
			collectIntent.putExtra("collectSettings", collectSettings);
			startService(collectIntent);
		}
		else
		{
			// Activity recreated.

			// Restore current station settings.
			collectSettings = (CollectSettings)savedInstanceState.getSerializable("collectSettings");
			
			// Re-shows the cancel confirmation if it was open when state was saved.
			showCancelConfirmDialog(savedInstanceState.getBoolean("showCancelConfirm",false));
		}
		
		// Build the views for the tables being collected.
		loadTableViews();
	}
	
	
	@Override
	public void onDestroy()
	{
		Log.d("CollectingActivity", "onDestroy()");

		// Dismiss the cancel confirmation so its window does not outlive this activity.
		showCancelConfirmDialog(false);
		super.onDestroy();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    
	    outState.putSerializable("collectSettings", collectSettings);
	    // Saved so onCreate can re-show the dialog after recreation.
	    outState.putBoolean("showCancelConfirm", cancelConfirmDialog != null && cancelConfirmDialog.isShowing());
	}	
	
	
    /**
     * Rebuilds every table row from scratch. The layout and map are cleared first, so repeated
     * calls do not duplicate rows.
     */
    private void loadTableViews()
    {
        ViewGroup tablesLayout = (ViewGroup)findViewById(R.id.tablesViewGroup);
        tablesLayout.removeAllViews();
        tableViewsMap.clear();
        
        LayoutInflater inflater = getLayoutInflater();

        // Each table uses five ids: row, name, bar, progress text and button. The first table
        // takes 0 to 4 and the second starts at 5.
        int id = 0;
        View separator;
        
        CsiFileIndex offsets = CsiFileIndex.getInstance();
        
        // Add the tables.
        for(TableProps table : collectSettings.tables.values())
        {
        	// Skip this table if its collect flag is off.
        	if(!table.collect)
        		continue;

        	// A non-zero id means a row already exists, so separators go only between rows.
        	if(id != 0)
        	{
        		separator = Utility.createSeparator(this);
        		tablesLayout.addView(separator);
        	}
        	
        	TableViews tableViews = new TableViews();

        	tableViews.listItem = inflater.inflate(R.layout.table_collecting_list_item, null, false);
        	tableViews.listItem.setId(id++);
			
        	tableViews.textViewName = (TextView)tableViews.listItem.findViewById(R.id.tableTextView);
        	tableViews.textViewName.setId(id++);
        	tableViews.textViewName.setText(table.name);
        	
        	tableViews.progressBar = (ProgressBar)tableViews.listItem.findViewById(R.id.tableCollectProgressBar);
        	tableViews.progressBar.setId(id++);
        	tableViews.progressBar.setMax(PROGRESS_MAX);
        	
        	tableViews.textViewProgress = (TextView)tableViews.listItem.findViewById(R.id.progressTextView);
        	tableViews.textViewProgress.setId(id++);
        	
        	tableViews.viewButton = (ImageView)tableViews.listItem.findViewById(R.id.viewFileButton);
        	tableViews.viewButton.setId(id++);
        	// Hidden until the table finishes with records and its data file exists.
        	tableViews.viewButton.setVisibility(View.GONE);
        	
        	// Add our handler to the view button.
        	tableViews.viewButton.setTag(table);
        	tableViews.viewButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	TableProps table = (TableProps) v.getTag();
		        	viewFile(table.name + ".dat");
				}
			});
			
			// Shows any progress already held in collectSettings, such as after recreation.
			updateProgress(table, tableViews);
        
        	tablesLayout.addView(tableViews.listItem);
			tableViewsMap.put(table.name, tableViews);
			
			// Release any index held on this table's data file.
			String fileName = table.name + ".dat";
			// Releases any cached index for this data file, since collection writes to that file.
			offsets.releaseIndex(fileName);
			
        }
    }
	
	
    protected void viewFile(String filename)
    {
    	Intent intent = new Intent(this, FileViewerActivity.class);
    	intent.putExtra("filename", filename);
    	// Passes the station's directory; FileViewerActivity receives the file name separately.
    	intent.putExtra("filepath", Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName(collectSettings.stationName)).getAbsolutePath());
    	startActivity(intent);
    }

    
    private boolean dataFileExists(String filename)
    {
        String filepath = Utility.getStationDirectoryName(collectSettings.stationName);
    	return Environment.getExternalStoragePublicDirectory(filepath + filename).exists();
    }

    
	@Override
	public void onResume() 
	{
		Log.d("CollectingActivity", "onResume()");
		super.onResume();

		// Static hook that the service calls. It is set only between onResume and onPause.
		DataCollectService.collectListener = this;

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // Removes the completion notification, since the results are now on screen.
	    notificationManager.cancel(R.string.data_collection_complete);
	    
	    // Update the display here in case collection completed while we were paused.
		updateDisplay();
	}
	
	
	@Override
	public void onPause()
	{
		Log.d("CollectingActivity", "onPause()");
		super.onPause();
		
		// Detaches so the service does not update a paused activity.
		DataCollectService.collectListener = null;

		// Rotation or going to the background keeps the service running. Only finishing stops it.
		if(this.isFinishing())
		{
			// Only stop collecting data if this activity is being "finished".
			stopCollectingData();
		}
	}

	
	protected void stopCollectingData()
	{
		// Read before stopService so the aborted toast reflects whether collection was still
		// running at that moment.
		boolean showAborted = DataCollectService.collectingInProgress;
		Intent collectIntent = new Intent(getApplicationContext(), DataCollectService.class);
		stopService(collectIntent);
		if(showAborted)
		{
			Toast.makeText(CollectingActivity.this, getString(R.string.data_collection_aborted), Toast.LENGTH_SHORT).show();
		}
	}
	
	
    /**
     * Refreshes every row from collectSettings. Tables without a row are skipped.
     */
    private void updateDisplay()
    {
    	for(TableProps table : collectSettings.tables.values())
    	{
			TableViews tableViews = tableViewsMap.get(table.name);
			if (tableViews != null) 
			{
				updateProgress(table, tableViews);
			}
    	}
    }
    
	
	/**
	 * Stores the table in collectSettings so its state is saved with the activity. It still does
	 * that when tableViews is null, as happens for tables without a row.
	 */
	private void updateProgress(TableProps table, TableViews tableViews)
	{
		// Update the table's information in the master collectSettings.
        collectSettings.tables.put(table.name, table);
        
        if (tableViews != null) 
        {
        	// Update the progress.
			if (table.collectFinished || table.lastCollectError != null) 
			{
				tableViews.progressBar.setIndeterminate(false);
				// Once a table is done or has failed, the bar is full if any records arrived and
				// empty otherwise.
				if(table.recordsCollected > 0)
				{
					tableViews.progressBar.setProgress(PROGRESS_MAX);
				}
				else
				{
					tableViews.progressBar.setProgress(0);
				}
			} 
			else 
			{
				// If we are collecting the most recent "N" records we CAN show an accurate progress bar.
				// Otherwise we can NOT show an accurate progress bar (not until collection completes).
				if(collectSettings.collectMode == CollectSettings.CollectMode.collect_most_recent && collectSettings.mostRecentMode == CollectSettings.MostRecentMode.record_number)
				{
					tableViews.progressBar.setIndeterminate(false);
					// For example, 250 records collected out of numRecords 1000 gives 25.
					int perc = (int)((table.recordsCollected / (double)collectSettings.numRecords) * 100.0);
					tableViews.progressBar.setProgress(perc);
				}
				else
				{
					// The total is unknown in other modes, so the bar only shows activity.
					tableViews.progressBar.setIndeterminate(true);
				}
			}

			if (table.lastCollectError != null) 
			{
				tableViews.textViewProgress.setText(table.lastCollectError);
			}
			else
			{
				if(table.recordsCollected > 0)
				{
					// No errors to report.
					tableViews.textViewProgress.setText(MessageFormat.format(getString(R.string.records_collected), table.recordsCollected));
					if (table.collectFinished) 
					{
						// The view button appears only when collection finished and the data file
						// is on storage.
						if (this.dataFileExists(table.name + ".dat")) 
						{
							// Show the view button.
							tableViews.viewButton.setVisibility(View.VISIBLE);
						} 
						else 
						{
							// The data file does not exist.
							tableViews.viewButton.setVisibility(View.GONE);
						}
					}
				}
				else if (table.collectFinished)
				{
					// Finished with zero records and no error.
					tableViews.textViewProgress.setText(R.string.no_records_collected);
				}
			}

			// Force the list item to redraw.
			tableViews.listItem.invalidate();
        }
	}
	
	
	/**
	 * Service callback. The lookup is null for tables that have no row, which updateProgress
	 * accepts.
	 */
	@Override
	public void CollectTableUpdate(TableProps table)
	{
		// Get the table's progress view.
		TableViews tableViews = tableViewsMap.get(table.name);
		updateProgress(table, tableViews);
	}

	
	@Override
	public void CollectTableComplete(TableProps table)
	{
		// Get the table's progress view.
		TableViews tableViews = tableViewsMap.get(table.name);
		updateProgress(table, tableViews);
	}
	
	
	@Override
	public void CollectTableError(TableProps table)
	{
		// Get the table's progress view.
		TableViews tableViews = tableViewsMap.get(table.name);
		updateProgress(table, tableViews);
	}
	
	
	/**
	 * Tapping OK finishes the activity, and onPause then stops the service.
	 */
	@Override
	public void CollectTableDefsInvalid()
	{
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	alertDialog.setMessage(R.string.invalid_table_defs);
    	alertDialog.setIcon(android.R.drawable.ic_dialog_alert); 
    	alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int which)
			{
				CollectingActivity.this.finish();
	    	}
     	});
    	alertDialog.show();
	}	
	
	
	@Override
	public void CollectionComplete(String message)
	{
		Log.d("CollectingActivity", "CollectionComplete()");
		
		// Make sure the confirm dialog is no longer displayed.
		showCancelConfirmDialog(false);
		Toast.makeText(CollectingActivity.this, message, Toast.LENGTH_LONG).show();
		
		// Update the display here to show the final progress bars
		// and completed message.
		updateDisplay();

		// Give the option menu a chance to update it's stop button.
		invalidateOptionsMenu();
	}
	
	
	@Override
	public void CollectionStarted() 
	{
		// Refresh the progress display.
		updateDisplay();
	}
	
	
	
	/**
	 * Passing true builds and shows a new dialog. Passing false dismisses any showing one and
	 * drops the reference; it does nothing if none is showing.
	 */
	private void showCancelConfirmDialog(boolean visible)
	{
		if(visible)
		{
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    	alertDialog.setMessage(getString(R.string.cancel_data_collection_confirm));
	    	alertDialog.setIcon(android.R.drawable.ic_dialog_info); 
	    	// Not cancelable, so only Yes or No closes it.
	    	alertDialog.setCancelable(false);
	    	alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	    	{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Going back finishes the activity, and onPause then stops collection.
					onBackPressed();
		    	}
	     	});
	    	alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
	    	{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Cancelled the action so do nothing.
		    	}
	     	});
	    	
	    	// We need to keep track of this dialog so it can be dismissed later.
	    	cancelConfirmDialog = alertDialog.create();
	    	cancelConfirmDialog.show();
		}
		else
		{
			if(cancelConfirmDialog != null && cancelConfirmDialog.isShowing())
			{
				cancelConfirmDialog.dismiss();
			}
			cancelConfirmDialog = null;
		}
	}
	
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilt each time it is shown. CollectionComplete calls invalidateOptionsMenu so Stop
		// disappears after collection ends.
		menu.clear();
		if(DataCollectService.collectingInProgress)
		{
			// Only add the stop button if we are still collecting data.
			menu.add(0, STOP, 0, R.string.stop).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (!super.onOptionsItemSelected(item)) 
		{
			switch(item.getItemId())
			{ 
			// While collecting, leaving asks for confirmation first.
			case android.R.id.home:
				// User hit the back button on the action bar.
				if(DataCollectService.collectingInProgress)
				{
					showCancelConfirmDialog(true);
				}
				else
				{
					onBackPressed();
				}
				return true;
	
			case STOP:
				// Stop collecting data.
				stopCollectingData();
				// Finishing makes onPause call stopCollectingData again.
				finish();
				return true;
			}

			return false;
		}
		return false;
	}
}
