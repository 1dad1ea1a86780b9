package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.Utils;
import com.calrivik.coratools.graph.CsiGraphPoint;
import com.calrivik.coratools.graph.CsiGraphSeries;
import com.calrivik.coratools.graph.CsiGraphView;
import com.calrivik.coratools.graph.CsiGraphViewDelegate;
import com.calrivik.loggernetmobile.OfflineGraphSetup.Series;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class displays the actual graph through the CsiGraphView class. It also allows
 * the user to change settings for the graph, such as its series ranges
 */
public class OfflineGraphActivity extends Activity implements CsiGraphViewDelegate, indexingListener {
	private String file_name;
	private String file_path;
	private Long time_stamp;
	private TOA5FileReader toa5FileReader;
	private List<Trace> traces;
	private CsiGraphView graph_view;
	private int savedPosition = 0;
	private RecordCollectionDelegate recordCollection = null;
	/**
	 * The setup is a shared instance. onActivityResult reads it rather than the returned intent.
	 */
	private OfflineGraphSetup tempSetup = OfflineGraphSetup.getInstance();
	private View rootView;
	private boolean graphMoved = false;
	/**
	 * Matches an optional sign followed by a decimal or hex floating literal, NaN or Infinity,
	 * with an optional f/F/d/D suffix. Leading and trailing control or space characters are
	 * allowed. Cells that fail to match are not plotted.
	 */
	private static final Pattern DOUBLE_PATTERN = Pattern.compile("[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)([eE][+-]?(\\p{Digit}+))?)|(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*");
	protected ProgressDialog graphInitializationDialog;
	protected ProgressDialog indexingDialog;
	/**
	 * Used both as the setup request code and as the settings menu item id.
	 */
	final int SELECT_OPT = 1;
	private OfflineGraphActivity mAct = this;
	private boolean forceSetup = false;
	/**
	 * Menu item id for the reset action. It must differ from SELECT_OPT.
	 */
	final int RESET = 4;
	
    /**
     * Builds the view to be displayed within the activity
     */
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		setContentView(R.layout.graph_viewer);

		graph_view = (CsiGraphView) findViewById(R.id.offline_graph_view);

		graph_view.delegate = this; //set the delegate for the graph view to be this class so we can perform actions for events from that view

		graph_view.bottom_axis.time_format = ""; //Time format displayed for the bottom_axis

		// setLayerType exists only from API 11, so older versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			graph_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		file_name = getIntent().getStringExtra("filename");
		file_path = getIntent().getStringExtra("filepath");
		forceSetup = getIntent().getBooleanExtra("forceSetup", false);
		
		File directoryFile = new File(file_path);
		File file = new File(directoryFile, file_name);

		traces = new ArrayList<Trace>();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(file_name);
		
		String filepath = file.getPath();		
		// The in-memory setup is reused only when it already belongs to this file path (compared
		// ignoring case) and setup is not forced.
		if (!forceSetup && tempSetup.currFile != null && tempSetup.currFile.equalsIgnoreCase(filepath)) {
			if (FileHelper.canReadFiles()) {
				openFile(file_name, file_path);
			}
		} else {
			tempSetup.loadSetup(this, filepath);
			TOA5FileReader tempReader = new TOA5FileReader(file_path, file_name);
			Boolean seriesRemoved = false;
			for (Series series : new ArrayList<Series>(tempSetup.seriesMap.values())) {
		        // Drops series whose column no longer appears in the file's field names.
		        if (!tempReader.field_names.contains(series.columnName)) {
		        	tempSetup.seriesMap.remove(series.columnName);
		        	seriesRemoved = true;
		        }
			}
			
			tempReader.close();
			
		    // The setup screen opens when it is forced or when nothing is left to plot.
		    if (forceSetup || tempSetup.seriesMap.isEmpty()) {
		    	doSetup();
		    } else {
		    	if (FileHelper.canReadFiles()) {
					openFile(file_name, file_path);
		    	}
		    }
		}		
	}
	
	@Override
	public void onDestroy() {
		// Prevent activity from leaking
		// The reader's row index is released, so a file of this name is indexed afresh next time.
		if (toa5FileReader != null) {
			toa5FileReader.cancel_indexing();
			toa5FileReader.close();
		}
		super.onDestroy();
	}
	
	/**
	 * Starts the graph setup intent and passes the current setup
	 */	
	private void doSetup() {
		Intent intent = new Intent(this, OfflineGraphSetupActivity.class);
		intent.putExtra("OfflineGraphSetup", tempSetup);
		startActivityForResult(intent, SELECT_OPT);
	}
	
	/**
	 * Holds the current orientation while traces load in the background. A rotation would
	 * otherwise recreate the activity while the task still uses this instance's dialog and graph.
	 */
	private void lockScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void unlockScreenOrientation() {
    	// Lets the device sensor choose the orientation again.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * @param requestCode The request code the child activity was started with
     * @param resultCode An integer result code returned by the child activity through its setResult()
     * @param data An Intent object, which can return result data to the caller.
     */	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// On RESULT_OK the file is opened again if any series are set up, otherwise
		// the activity closes. On RESULT_CANCELED the activity closes when setup was
		// forced or no series are set up.
		case SELECT_OPT:
			switch (resultCode) {
			case RESULT_OK:
				// After a successful setup the graph is rebuilt from scratch. An empty setup
				// closes the activity instead.
				if (tempSetup.seriesMap.values().size() > 0) {
					// Resets the axes and domain before the file is reopened.
					doReset();
					if (FileHelper.canReadFiles()) {
						openFile(file_name, file_path);
					}
				} else {
					finish();
				}
				break;

			case RESULT_CANCELED:
				if (forceSetup || tempSetup.seriesMap.values().size() == 0) {
					finish();
				}
				break;
			}					
		}
	}
	

	/**
	 * Uses the given file reader as the source of the graph's records
	 */
	public void setFileReader(TOA5FileReader fileReader){
		toa5FileReader = fileReader;
		recordCollection = toa5FileReader;
		toa5FileReader.listenToIndexingEvents(this);
		// Indexing may already be finished, so the completion path is run directly.
		if (toa5FileReader.file_indexed.get()){
			onIndexingCompleted();
		}
	}

	public void onInitialRecordsIndexed() {
		// Do nothing
	}
	
	/**
	 * The indexing dialog is dismissed before the graph is built from the indexed records.
	 */
	public void onIndexingCompleted(){
		if (indexingDialog != null){
			indexingDialog.dismiss();
			indexingDialog = null;
		}
		setup_graph_view();
	}

	public void onRecordsAdded(int amount) {
		// Do nothing
	}
	
	/**
	 * Opens the file using the TOA5FileReader class
	 *
	 * @param filename The name of the file to be opened. This is represented by a String
	 */
	public void openFile(String filename, String filepath) {
		file_name = filename;
		file_path = filepath;
		if (FileHelper.canReadFiles()) {
			if (toa5FileReader != null) {
				toa5FileReader.cancel_indexing();
				toa5FileReader.close();
			}
			toa5FileReader = new TOA5FileReader(file_path, file_name);
			recordCollection = toa5FileReader;
			toa5FileReader.listenToIndexingEvents(this);
			showProgressDialog();
			toa5FileReader.generate_index(this);
		}
	}
	
	private void showProgressDialog() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The sleep question is asked only while its preference key is absent. The indexing dialog
		// is shown at once either way.
		if (!prefs.contains(ApplicationPrefs.PREVENT_SLEEP)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.prevent_sleep_question);
			builder.setMessage(R.string.ask_prevent_sleep);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPrefs.getInstance().setPreventSleep(true);
				}	
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPrefs.getInstance().setPreventSleep(false);
				}			
			});
			builder.show();
		}
		// Indeterminate and cancelable.
		indexingDialog = ProgressDialog.show(this, "", getString(R.string.indexing_file), true, true);
	}
	
	// Checks whether the string is a valid floating point number
	public static boolean isFloat(String str) {
		return DOUBLE_PATTERN.matcher(str).matches();
	}

	/**
	 * Sets up the graph
	 */
	private void setup_graph_view() {

		// Old traces are cleared first, because this also runs after every setup change.
		graph_view.remove_all_traces();//clear the graph view of any of the old traces
		traces.clear();//clear the list of traces

		//make a list of field names from the recordCollection 	
		List<String> fieldNames = recordCollection.getFieldNames();			
		
		for(Series trace_settings : tempSetup.seriesMap.values()){								
			Trace trace = new Trace(trace_settings);			
			trace.series.owner = graph_view;		
			trace.series.full_bounds = true;		
			// Index of this series' column within each record. Field 0 holds the timestamp.
			trace.value_offset = fieldNames.indexOf(trace.column_name);
			traces.add(trace);
		}

		graph_view.title = " ";
		graph_view.left_axis.auto_max = true;
		graph_view.left_axis.auto_min = true;
		graph_view.left_axis.minor_ticks_width = 1.0f;
		graph_view.right_axis.auto_min = true;
		graph_view.right_axis.auto_max = true;
		graph_view.right_axis.minor_ticks_width = 1.0f;
		
		graph_view.show_legend = tempSetup.showLegend;		
		graph_view.positions_invalid = true;
				
		// The domain starts at the first record. The elapsed value is scaled by 1e-6 so it can be
		// added to the millisecond data range. For example, 86,400,000 ms shows one day from the
		// first record.
		String time_stamp = recordCollection.get_record(0).get(0);		
		LoggerDate ts = LoggerDate.fromStr(time_stamp);
	    long min = (long) (ts.get_elapsed()*1e-6);
	    long max = min + tempSetup.getDataRangeMs();
	    graph_view.adjust_domain(min, max);//set the min and max domain of the graph_view
		
	    AsyncAddTraces();	
	}
	
	private void AsyncAddTraces(){
	    addTraceDataTask addTask = new addTraceDataTask();
	    addTask.execute(traces);		
	}
	
	private class addTraceDataTask extends AsyncTask<List<Trace>, Void, Integer> { 

		@Override 
	    protected void onPreExecute() { 
			// Locked before the dialog appears, and unlocked only in onPostExecute.
			lockScreenOrientation();
			graphInitializationDialog = new ProgressDialog(mAct);			
			graphInitializationDialog.setMessage("Preparing Graph");
		    graphInitializationDialog.setCancelable(false);
		    
		    graphInitializationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							addTraceDataTask.this.cancel(false);
							mAct.finish();
						}
	        });
		    
		    graphInitializationDialog.show();
		}		

	    @Override 
	    protected Integer doInBackground(List<Trace>...tracesLib) { 
            // Every record is read once per trace, so the work grows as traces times rows.
            // Cancellation is checked between traces and between records.
            for (Trace trace : tracesLib[0]) {		
            	
    			if (isCancelled()) {
    				return 0;
    			}
    			
		    	for (int i = 0; i < recordCollection.getRowCount(); i++) {

		    		if (isCancelled()) {
		    			return 0;
		    		}

		    		//store the record as a list		    		
		    		List<String> row_data = recordCollection.get_record(i);
		    		String time_stamp = row_data.get(0);		    		
		    		LoggerDate ts = LoggerDate.fromStr(time_stamp);	

		    		//check if point is valid, if not skip this point
		    		String element = row_data.get(trace.value_offset); //only add relevant data points		    		            
		    		// Non-numeric cells are skipped, leaving no point for that record.
		    		if(isFloat(element)){		    				   
		    			// Uses the same time scaling as the domain so points line up with the
		    			// axis.
		    			trace.series.on_new_point(new CsiGraphPoint((long)(ts.get_elapsed()*1e-6), (double)(Utils.csi_string_to_float(element))));
		    		}		    		
		    	}		    				    	
            }		 

            return 1; 
	    }

	    @Override 
	    protected void onPostExecute(Integer integer) { 
    		 
    		 if (graphInitializationDialog != null) {
    			 graphInitializationDialog.dismiss();
    			 graphInitializationDialog = null;
    		 }
    		
			unlockScreenOrientation();
    		
    		// Series are attached to the view only on the UI thread, after all their points have
    		// been added.
    		for (Trace trace : traces) {
				graph_view.add_trace(trace.series);
			}
	    	
    		graph_view.positions_invalid = true;
	    	graph_view.invalidate();
	    	
	    } 
	 }

	/**
	 * Called when the graph view has finished its layout
	 * @param graph		The graph view
	 */
	public void on_graph_view_layout_complete(CsiGraphView graph) {
	}
	
	public void on_graph_view_user_moved(CsiGraphView graph) {
		// The menu is rebuilt only on the first move, to add the reset action.
		if (!graphMoved) {
			graphMoved = true;
			this.invalidateOptionsMenu();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem menuItem;
		
		if (graphMoved) {
			menuItem = menu.add(Menu.NONE, RESET, Menu.NONE, getString(R.string.reset));
			menuItem.setIcon(R.drawable.ic_action_refresh_holo_dark);
			menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
			menuItem = menu.add(Menu.NONE, SELECT_OPT, Menu.NONE, getString(R.string.settings));
			menuItem.setIcon(R.drawable.ic_action_settings_holo_dark);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
		return true;
	}

	/**
	 * Handles button click events for the graph
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (super.onOptionsItemSelected(item)) {
			return false;
		}
		
		switch (item.getItemId()) {
		// The home button acts as back.
		case android.R.id.home:
			onBackPressed();
			return true;

		case SELECT_OPT:
			doSetup();
			return true;
			
		case RESET:
			doReset();
			return true;
			
		default:
			return false;
		}
	}
	
	private void doReset() {
		graphMoved = false;
		this.invalidateOptionsMenu();
		graph_view.left_axis.auto_max = true;
		graph_view.left_axis.auto_min = true;
		graph_view.left_axis.bounds_have_changed = true;

		graph_view.right_axis.auto_min = true;
		graph_view.right_axis.auto_max = true;
		graph_view.right_axis.bounds_have_changed = true;
		graph_view.show_legend = tempSetup.showLegend;
		graph_view.positions_invalid = true;
		// No records are loaded yet when setup finishes before any file is open, so the domain is
		// left unchanged.
		if (recordCollection != null){
			List<String> row_data = recordCollection.get_record(0);
			String time_stamp = row_data.get(0);
			LoggerDate ts = LoggerDate.fromStr(time_stamp);
			long min = (long)(ts.get_elapsed()*1e-6);
		    long max = min + tempSetup.getDataRangeMs();
			graph_view.bottom_axis.min_value = min;
			graph_view.bottom_axis.max_value = max;
			graph_view.adjust_domain(min, max);
		}
    }	

	/**
	 * Trace class sets up and configures the traces that will be displayed to
	 * the graph
	 */
	private class Trace {
		public int value_offset = -1; //index of the column in the record
		CsiGraphSeries series;
		public String column_name;

		public Trace(Series settings) {
			
			series = new CsiGraphSeries(settings.title);

			// Axis 0 is kept, and any other value maps to axis 1.
			if (settings.axis == Series.LEFT_AXIS)
			{
				series.axis = CsiGraphSeries.axis_left;
			}
			else
			{
				series.axis = CsiGraphSeries.axis_right;
			}
			
			series.set_line_width(settings.lineWidth);
			series.set_line_style(settings.lineStyle);
			series.set_line_colour(settings.lineColor);
			series.set_point_style(settings.pointStyle);
			// The stored point size is scaled by 4. For example, 2 gives 8.
			series.point_size = settings.pointSize * 4;
			series.set_point_colour(settings.pointColor);
			column_name = settings.columnName;
		}
	}



}
