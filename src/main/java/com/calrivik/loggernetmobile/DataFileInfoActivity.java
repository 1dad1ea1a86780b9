/*
 * Shows the header metadata and the per-column details of a TOA5 data file. The path comes from
 * the "filePath" intent extra, or from saved state after the activity is recreated. If the file is
 * missing or files can't be read, it finishes at once with OPEN_FILE_ERROR. Otherwise it fills the
 * header views from a TOA5FileReader and inflates one field_info row per column, with separators
 * between rows. onSaveInstanceState stores the path so recreation reloads the same file.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class DataFileInfoActivity extends Activity {
	String filePath = null;
	/**
	 * Result code the caller receives when the file can't be shown.
	 */
	private static final int OPEN_FILE_ERROR = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar;
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//detect application restart (could happen if an error occurs opening the file) and return the return code
		if (savedInstanceState == null)
			filePath = getIntent().getStringExtra("filePath");
		else  	       	
			filePath = savedInstanceState.getString("filePath");

		// Checked before setContentView, so a failed open never shows the layout.
		if (!(new File(filePath).exists()) || (!FileHelper.canReadFiles())) {
			setResult(OPEN_FILE_ERROR);
			finish();
			return;
		}       	
		
		setContentView(R.layout.data_file_info_layout);
		
	    File file = new File(filePath);
	    actionBar.setTitle(file.getName());		
	    TOA5FileReader fileReader = new TOA5FileReader(file.getParent(), file.getName());

	    String fileStat = fileReader.station_name;
	    TextView tv;
	    // An empty header value leaves the view's text from the layout unchanged; the same applies
	    // to each field below.
	    if (fileStat.length() > 0) {
	        tv = (TextView) findViewById(R.id.textViewStationName);
	        tv.setText(fileStat);
	    }
	    fileStat = fileReader.model_name;
	    if (fileStat.length() > 0) {
	        tv = (TextView) findViewById(R.id.textViewModel);
	        tv.setText(fileStat);
	    }
	    fileStat = fileReader.serial_no;
	    if (fileStat.length() > 0) {
	        tv = (TextView) findViewById(R.id.textViewSerialNumber);
	        tv.setText(fileStat);
	    }
	    fileStat = fileReader.os_version;
	    if (fileStat.length() > 0) {
	        tv = (TextView) findViewById(R.id.textViewOSVersion);
	        tv.setText(fileStat);
	    }
	    fileStat = fileReader.dld_name;
	    if (fileStat.length() > 0) {
	        tv = (TextView) findViewById(R.id.textViewProgramName);
	        tv.setText(fileStat);
	    }
	    fileStat = fileReader.dld_sig;
	    if (fileStat.length() > 0) {
	        tv = (TextView) findViewById(R.id.textViewProgramSig);
	        tv.setText(fileStat);
	    }
	    fileStat = fileReader.table_name;
	    if (fileStat.length() > 0) {
	        tv = (TextView) findViewById(R.id.textViewTableName);
	        tv.setText(fileStat);
	    }
	   
	    LayoutInflater inflater = getLayoutInflater();
	    LinearLayout fieldsLayout = (LinearLayout) findViewById(R.id.fieldsLayout);
	    fieldsLayout.removeAllViews();
	    TextView tvColumnName, tvColumnUnits, tvColumnProcess;

	    // field_names, field_units and field_processes are all read with the same index, from 0 to
	    // getFieldCount() - 1.
	    for (int i = 0; i < fileReader.getFieldCount(); i++)  {
		    View rootView = inflater.inflate(R.layout.field_info, null, false);
		    tvColumnName = ((TextView) rootView.findViewById(
				R.id.tv_column_name));
			tvColumnName.setText(fileReader.field_names.get(i));
			
		    tvColumnUnits = ((TextView) rootView.findViewById(
		    		R.id.tv_column_units));
		    tvColumnUnits.setText(fileReader.field_units.get(i));
			
		    tvColumnProcess = ((TextView) rootView.findViewById(
		    		R.id.tv_column_process));
		    tvColumnProcess.setText(fileReader.field_processes.get(i));

	        fieldsLayout.addView(rootView);
	        
	        // Separators go only between rows, so n fields get n - 1 separators; 3 fields get 2.
	        if (i < fileReader.getFieldCount() - 1) {
	            // Create a new view object
	            View separator = new View(this);

	            // Create new layout parameters 
	            TableRow.LayoutParams params = new TableRow.LayoutParams();
	     
	            // Set the height in pixels 
	            params.height = 1;
	     
	            // Set the margin from left side 
	            params.leftMargin = 1;
	            
	            // Set the margin from right side 
	            params.rightMargin = 1;
	            // Set the separator color 
	            separator.setBackgroundColor(Color.parseColor("#FF070707"));
	       
	            // Set the parameters in view object
	            separator.setLayoutParams(params);
	    	    fieldsLayout.addView(separator);
	        }	        
	    }
	    // A successful display returns RESULT_CANCELED, which the caller can tell apart from
	    // OPEN_FILE_ERROR.
	    setResult(Activity.RESULT_CANCELED);
	}	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
 	       	
        //add the path to the currently displayed file - if the user 
        // rotates the device or switches to a different app and back
        // we can reload the currently displayed file
        outState.putString("filePath", filePath);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home is handled only when the base class did not handle the item, and then it acts like
	    // Back.
	    if (!super.onOptionsItemSelected(item)) {
	       switch (item.getItemId()) {
	       case android.R.id.home:
	    	   onBackPressed();
	           return true;
	       }
	    }
	    return false;
	}
	 
}
