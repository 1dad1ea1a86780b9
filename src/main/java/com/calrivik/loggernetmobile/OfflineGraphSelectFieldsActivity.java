/*
 * Lets the user pick which columns of the current TOA5 data file become graph series. The
 * OfflineGraphSetup arrives through the intent, or through saved state after recreation. Each
 * field name except timestamp and record goes into a checkbox list. Columns that already have a
 * series start checked. Done copies the checks into the setup's seriesMap and returns the setup
 * with RESULT_OK, while Cancel, Up and Back leave RESULT_CANCELED.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calrivik.loggernetmobile.OfflineGraphSetup.Series;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class OfflineGraphSelectFieldsActivity extends Activity {
	/**
	 * Menu item ids for Done and Cancel, matched against the item id in onOptionsItemSelected.
	 */
	private final int SAVE = 1;
	private final int CANCEL = 2;	
	/**
	 * The setup being edited; its seriesMap is changed in place and the whole setup is returned on
	 * Done.
	 */
	OfflineGraphSetup tempSetup;
	/**
	 * Column names shown in the list; a position here is the same position in fieldAdapter's
	 * checked state.
	 */
	ArrayList<String> fields;
	OfflineGraphSelectFieldsAdapter fieldAdapter;

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.select_fields));

		// Default result, so Cancel, Up and Back all report RESULT_CANCELED unless Done replaces
		// it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.offline_graph_data);

		if(inState == null) { //new activity, use intent values
			tempSetup = (OfflineGraphSetup) getIntent().getSerializableExtra("OfflineGraphSetup");			
		} else { //activity paused, use saved values
			tempSetup = (OfflineGraphSetup) inState.getSerializable("OfflineGraphSetup");
		}

		ListView lvfields = (ListView) findViewById(R.id.listViewColumns);
		fields = new ArrayList<String>();
		fieldAdapter = new OfflineGraphSelectFieldsAdapter(this, fields);
		lvfields.setAdapter(fieldAdapter);
		loadFields();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the current checkboxes into tempSetup before saving, so after recreation
		// loadFields re-checks the same columns.
		screenToOfflineGraphSetup();      
		outState.putSerializable("OfflineGraphSetup", tempSetup);
	}

	protected boolean seriesSelected() {
		int nSelected = 0;
		for(String columnName: fields) {
			int index = fields.indexOf(columnName);
			if (fieldAdapter.getChecked(index)) {
				++nSelected;
			}
		}
		return nSelected>0;
	}

	/**
	 * The first pass drops series whose column is unchecked or no longer in the file. The second
	 * creates series only for checked columns that lack one, so surviving series keep their
	 * settings.
	 */
	protected void screenToOfflineGraphSetup() {
		// Remove series that are no longer selected
		Iterator<Map.Entry<String, Series>> it = tempSetup.seriesMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Series> entry = it.next();
			Series series = entry.getValue();
			String columnName = series.columnName;
			int index = fields.indexOf(columnName);
			if (index == -1 || !fieldAdapter.getChecked(index)) {
				it.remove();
			}
		}

		// Add new selections
		for(int i=0; i< fields.size(); i++) {
			if(fieldAdapter.getChecked(i) == true) {
				String columnName = fields.get(i);
				Series series = tempSetup.seriesMap.get(columnName);
				if (series == null) {
					tempSetup.addNewSeries(columnName);
				}
			}
		}
	}

	protected void loadFields() {
		buildFieldList();
		// The adapter's checked array was sized while fields was still empty. Passing false
		// reallocates it to the new field count, all unchecked, before the setChecked calls below,
		// since setChecked ignores indexes past the array's end.
		fieldAdapter.notifyDataSetChanged(false);

		for(Series series: tempSetup.seriesMap.values()) {
			int index = fields.indexOf(series.columnName);
			if (index > -1) {
				fieldAdapter.setChecked(index, true);
			}
		}
		// Passing true redraws the list with the restored checks.
		fieldAdapter.notifyDataSetChanged(true);

		ListView lvfields = (ListView) findViewById(R.id.listViewColumns);
		lvfields.setSelectionAfterHeaderView();
	}


	private void buildFieldList() {
		fields.clear();
		File file = new File(tempSetup.currFile);
		String dir = file.getParent();
		String filename = file.getName();
		TOA5FileReader reader = new TOA5FileReader(dir, filename);

		for(String field:reader.field_names) {
			// Matching is case-insensitive, so "TIMESTAMP" and "Record" are skipped as well.
			if ( !field.toLowerCase().equals("timestamp") && !field.toLowerCase().equals("record")) {
				fields.add(field);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, SAVE, 0, getString(R.string.done));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item = menu.add(Menu.NONE, CANCEL, 0, getString(R.string.cancel));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(!super.onOptionsItemSelected(item)){
			switch(item.getItemId()){
			case SAVE:
				// Done requires at least one checked field; otherwise a toast is shown and the
				// activity stays open.
				if (seriesSelected()) {
					screenToOfflineGraphSetup();

					Intent resultIntent = new Intent();
					resultIntent.putExtra("OfflineGraphSetup", tempSetup);

					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				} else {
					View myView = findViewById(android.R.id.content);
					Toast.makeText(myView.getContext(), 
							"Fields not selected.  One or more fields must be selected.",
							Toast.LENGTH_LONG).show();
				}
				break;
			case CANCEL:
				finish();
				return true;
			case android.R.id.home: 
				onBackPressed();
				return true;
			}
		}
		return false;
	}
}
