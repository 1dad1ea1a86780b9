/*
 * Shows a data file as a scrolling grid in a full-screen activity, with menu actions to graph,
 * inspect, share, delete or save it. onCreate builds a CsiGridView, links it to the layout's
 * vertical seek bar, reads the file name, directory and station name from the launching intent,
 * and has the grid open the file. setGridViewDimensions pushes screen sizes into the grid's public
 * fields at creation, on configuration change and on each window focus change. A file whose
 * directory path contains "Temp" gets Save, which moves it into the station's public directory, in
 * place of Delete.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public class FileViewerActivity extends Activity {
	

	CsiGridView gridView;
	private OfflineGraphActivity graphView;
    
    private String file_name;
    private String file_path;
    private String selectedStationName;
    
    protected ProgressDialog indexingDialog;
    
    /**
     * Menu.FIRST is 1, so these ids run from 1 for GRAPH to 6 for GRAPH_SETUP;
     * onOptionsItemSelected switches on them, so each must stay distinct.
     */
    final int GRAPH = Menu.FIRST;
    final int SHARE = Menu.FIRST + 1;
    final int DELETE = Menu.FIRST + 2;
    final int SAVE = Menu.FIRST + 3;
    final int INFO = Menu.FIRST + 4;
    final int GRAPH_SETUP = Menu.FIRST + 5;
    
	/**
	 * Holds the same value as GRAPH, since both are Menu.FIRST.
	 */
	public static final int OFFLINE_GRAPH_SETUP = Menu.FIRST;
    
	private VerticalSeekBar verticalSeekBar = null;
	/**
	 * Pixel height of one grid row; the screen height divided by it gives rowsPerPage.
	 */
	private int ROW_HEIGHT = 24;
	private int NUM_ROWS = 0;
	private int rowsPerPage = 0;
	private int scrollMargin = 0;
	
	/**
	 * Set at the end of onCreate; onCreateOptionsMenu reads it to choose between the Save and
	 * Delete items.
	 */
	private boolean tempFile = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Hides the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The grid is built in code, not inflated, so it is added by hand to the layout's
        // linearLayout after setContentView.
        gridView = new CsiGridView(this);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // my custom file views
    	setContentView(R.layout.spreadsheet);

    	verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
    	// The grid keeps this reference to the seek bar; the seek bar must be looked up before
    	// setGridViewDimensions, which reads its width.
    	gridView.verticalSeekBar = verticalSeekBar;

    	LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        linearLayout.addView(gridView);
        
        // Set the row height and seek bar dimensions before the first view is shown.
        setGridViewDimensions();
        
        indexingDialog = null;
        file_name = getIntent().getStringExtra("filename");
        file_path = getIntent().getStringExtra("filepath");
        selectedStationName = getIntent().getStringExtra("stationName");

        // When files can't be read, no file is opened and no alert is shown; the activity stays
        // open with only the title set.
        if(FileHelper.canReadFiles()) {
	        // load data file
	        if (!gridView.openFile(file_name, file_path)) {
	         	// Not cancelable, so the only way out is OK, which finishes the activity and
	         	// leaves no empty grid on screen.
	         	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	         	alertDialog.setTitle(getString(R.string.view_file));
	         	alertDialog.setMessage(getString(R.string.file_not_supported));
	         	alertDialog.setCancelable(false);
	         	alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	         		 @Override
	         		 public void onClick(DialogInterface dialog, int which) {
	         			 finish();
	         		 }
	         	});
	         	alertDialog.show();
	        }
        }
    	actionBar.setTitle(file_name);
    	
    	// A plain, case-sensitive substring test on the directory path, so any path holding "Temp"
    	// anywhere counts, while "temp" does not.
    	tempFile = file_path.contains("Temp");
    }  // End onCreate

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass gets the first chance; only when it does not handle the item is the id
    	// matched here, and an unmatched id returns false.
    	if (!super.onOptionsItemSelected(item)) {
	        switch (item.getItemId()) {
	        case GRAPH: {
	            // GRAPH opens the graph with its saved setup, while GRAPH_SETUP passes true to
	            // make the graph screen show its setup first.
	            showGraph(false); 
	            return true;
	        }
	        case INFO: {
	            showInfo(); 
	            return true;
	        }
	        case GRAPH_SETUP: {
	            showGraph(true); 
	            return true;
	        }
	        case SHARE: {
	            shareFile(); 
	            return true;
	        }
	        case DELETE: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.confirm_delete_title));
				builder.setMessage(getString(R.string.confirm_delete_file));
				builder.setIcon(android.R.drawable.ic_dialog_alert);					
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletion happens only on Yes; No just cancels the dialog and the file
						// stays.
						delete_file();	
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
		        		dialog.cancel();
					}
				});
	            builder.show();	
	            return true;
	        }
	        case SAVE: {
	        	ConfirmSave();
	            return true;
	        }
	        case android.R.id.home: {
	            onBackPressed();
	            return true;
	        }
	        }
    	}
        return false;
    }

    // Delete file
    private void delete_file() {
    	File directoryFile = new File(file_path);
    	File file = new File(directoryFile, file_name);
    	// The result of delete() is not checked, so RESULT_OK is returned to the caller whether or
    	// not the file was removed.
    	file.delete();
    	// Set result
    	setResult(Activity.RESULT_OK);
    	finish();			
    }

    @Override
    protected void onDestroy() {
    	// The reader's row index is released, so a file of this name is indexed afresh next time.
    	if (gridView.getRecordCollection() instanceof TOA5FileReader) {
    		((TOA5FileReader) gridView.getRecordCollection()).close();
    	}
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem item;
    	
		item = menu.add(Menu.NONE, INFO, Menu.NONE, "INFO"); 
		item.setIcon(R.drawable.ic_action_info_holo_dark);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item = menu.add(Menu.NONE, GRAPH, Menu.NONE, getString(R.string.graph)); 
		item.setIcon(R.drawable.ic_tab_historic_selected);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item = menu.add(Menu.NONE, SHARE, Menu.NONE, R.string.share); 
		item.setIcon(R.drawable.ic_action_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	// Temporary files get Save and never Delete; stored files get Delete and never Save.
    	if (tempFile) {
    		// Only allow save if this file is a temporary file.  Saved files should already be there.
			item = menu.add(Menu.NONE, SAVE, Menu.NONE, R.string.save); 
			item.setIcon(R.drawable.ic_action_save_holo_dark);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	} else {
			item = menu.add(Menu.NONE, DELETE, Menu.NONE, "Delete File"); 
			item.setIcon(R.drawable.ic_menu_trash);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    		
    	}
    	item = menu.add(Menu.NONE, GRAPH_SETUP, Menu.NONE, "Graph Setup"); 
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu);
		return true;
    }	
    
    private void setGridViewDimensions() {
        Display display = getWindowManager().getDefaultDisplay(); 
        int screenHeight = 0;
        int screenWidth = 0;
        int parentWidth = 0;
        // Display.getSize exists from Honeycomb MR2 on; older devices fall back to getHeight and
        // getWidth, which give the same values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        Point size = new Point();
	        display.getSize(size);
	        screenHeight = size.y;
	        // Need to subtract any width taken up by the vertical seek bar so that the parent width represents
	        //  the width available for the grid view.
	        screenWidth = size.x - verticalSeekBar.getWidth();
	        parentWidth = screenWidth;
	        // Integer division drops the remainder: a 1920-pixel screen gives 1920/24 = 80 rows,
	        // and a 1000-pixel screen gives 41.
	        rowsPerPage = screenHeight/ROW_HEIGHT;
        } else { //Older devices
        	screenHeight = display.getHeight();
	        // Need to subtract any width taken up by the vertical seek bar so that the parent width represents
	        //  the width available for the grid view.
	        screenWidth = display.getWidth() - verticalSeekBar.getWidth();
	        parentWidth = screenWidth;
	        rowsPerPage = screenHeight/ROW_HEIGHT;
        }
        gridView.rowsPerPage = rowsPerPage;
        // The action bar may not be measured yet on the first call, giving 0 here until a later
        // focus or configuration change.
        gridView.actionBarHeight=getActionBar().getHeight();

        gridView.screenHeight = screenHeight;
        gridView.screenWidth = screenWidth;
        gridView.parentWidth = parentWidth;
        // Let the grid view recalculate its layout for the new dimensions
        gridView.orientationChanged();
    }
    
	@Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
	        setGridViewDimensions();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Runs on every focus gain and loss, so the grid's sizes are refreshed each time the
            // window returns, once views have real widths.
            setGridViewDimensions();
    }
    
    public void showInfo() {
    	Intent intent = new Intent(this, DataFileInfoActivity.class);
    	// DataFileInfoActivity receives one joined path, unlike showGraph, which passes name and
    	// directory as separate extras.
    	intent.putExtra("filePath", file_path + File.separator + file_name);
    	startActivity(intent);
    }
    
    public void showGraph(boolean forceSetup) {
		Intent intent = new Intent(this, OfflineGraphActivity.class);
		intent.putExtra("filename", file_name);
		intent.putExtra("filepath", file_path);
        intent.putExtra("forceSetup", forceSetup);
		startActivity(intent);
    }
    
    public void shareFile(){
    	// The share helper takes a list, so the single file is wrapped in a one-element list.
    	Utility.shareFiles(this, "", Arrays.asList(new File[]{new File(file_path, file_name)}));
    }
        
    private void ConfirmSave() {
		// The destination is the file's name inside the public directory named after the selected
		// station, the same place SaveFile writes to.
		File file = new File(Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName(selectedStationName)).toString() + "/" + file_name);
		if (file.exists()) {
			AlertDialog.Builder confirmDialog =new AlertDialog.Builder(this);
			confirmDialog.setCancelable(true);
			confirmDialog
					.setTitle(getString(R.string.confirm_action));
			confirmDialog.setMessage(getString(R.string.confirm_overwrite_single));
			confirmDialog.setInverseBackgroundForced(true);
			AlertDialog alert = confirmDialog.create();
			alert.setButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					    	SaveFile();
						}
					});

			alert.setButton2(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
			            }
					});

			alert.show();
		} else {
			// With no file of that name at the destination, saving goes ahead without asking.
			SaveFile();
		}
	}
	
	private void SaveFile() {
		try {
	    	File oldFile = new File(file_path + "/" + file_name);
			// If the source is gone, nothing is written and a long "no file" toast is shown.
			if (oldFile.exists()) {
    			// Copy the file in the temporary directory to the default station directory
   				File destDir = new File(Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName(selectedStationName)).toString());
    			if (!destDir.exists()) {
    				// mkdirs creates any missing parent directories; its result is not checked,
    				// and a failure surfaces as the FileOutputStream exception below.
    				destDir.mkdirs();
    			}
    			
    			File newFile = new File(destDir, file_name);
    		    BufferedOutputStream outFile;
    		    outFile = new BufferedOutputStream(new FileOutputStream(newFile));
    		    byte[] buffer = new byte[1024];
    		    int len;
    		    try {
    		    	InputStream inFile = new FileInputStream(oldFile);
    		    	try {
    		    		// Copies in 1024-byte chunks until read returns -1 at end of file; each
    		    		// write uses len, so a short final chunk writes no stale bytes.
    		    		while ((len = inFile.read(buffer)) > 0) {
    		    			outFile.write(buffer, 0, len);
    		    		}
    		    	} finally {
    		    		// The inner finally closes the input even when a write fails, and the
    		    		// outer finally then closes the output.
    		    		inFile.close();
    		    	}
    		    	outFile.flush();
    		    } finally {
    		    	outFile.close();
    		    }
    		    // The source is deleted only after the copy and both closes succeed, so saving
    		    // acts as a move; any exception before this keeps the temporary file.
    		    oldFile.delete();
    		    Utility.showToastShort(this, getString(R.string.file_saved));
			} else {
    			Utility.showToastLong(this, getString(R.string.no_file));
			}
        } catch(Exception ex) {
    		// Any failure, including one at opening or copying, ends here with one toast; a
    		// partial copy may already have been written at the destination.
    		Utility.showToastLong(this, getString(R.string.file_save_failed));
        }
	}
	
}  // End File View Activity
