/*
 * Screen for editing the graph setup. It works on tempSetup, a copy of the shared
 * OfflineGraphSetup, so nothing shared changes until Save. screenToOfflineGraphSetup reads the
 * legend checkbox, range text and unit spinner into tempSetup, and OfflineGraphSetupToScreen
 * redraws them along with a clickable series list. Field selection and per-series styling run in
 * child activities, which receive and return serialized copies through onActivityResult. Save
 * copies tempSetup into the shared instance and persists it; every other exit keeps the canceled
 * result set in onCreate.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrivik.loggernetmobile.OfflineGraphSetup.Series;

public class OfflineGraphSetupActivity extends Activity {

	/**
	 * Menu item ids, kept separate from the request codes below.
	 */
	private final int SAVE = 1;
	private final int CANCEL = 2;

	public static final int SELECT_FIELDS = 1;
	public static final int CONFIG_SERIES = 2;

	ArrayAdapter<CharSequence> timeUnitsAdapter;
	OfflineGraphSetup tempSetup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);      
		actionBar.setTitle(this.getString(R.string.graph_setup));

		// Set up front so Cancel, Up and Back all report cancellation; only a successful Save
		// switches to RESULT_OK.
		setResult(RESULT_CANCELED);

        // On first launch the shared setup is copied; after recreation the bundle restores the
        // copy, keeping unsaved edits.
        if(savedInstanceState == null) { 
            tempSetup = new OfflineGraphSetup(OfflineGraphSetup.getInstance()); 
        }   
        else { 
            tempSetup = (OfflineGraphSetup) savedInstanceState.getSerializable("OfflineGraphSetup");
        }   

		setContentView(R.layout.offline_graph_setup);

		Button btnSelectFields = (Button) findViewById(R.id.btnSelectFields);
		btnSelectFields.setOnClickListener(
				new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectFields();
					}
				}
				);

		Spinner spinnerTimeUnits = (Spinner)findViewById(R.id.spinnerDataRangeUnit);

		// Entries must be the same strings timeUnitToString returns, because the spinner selection
		// is found and read back by text.
		timeUnitsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_string_item);
		timeUnitsAdapter.add(this.getString(R.string.seconds));
		timeUnitsAdapter.add(this.getString(R.string.minutes));
		timeUnitsAdapter.add(this.getString(R.string.hours));
		timeUnitsAdapter.add(this.getString(R.string.days));
		timeUnitsAdapter.add(this.getString(R.string.weeks));
		spinnerTimeUnits.setAdapter(timeUnitsAdapter);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Runs last because it needs both the layout and timeUnitsAdapter in place.
		OfflineGraphSetupToScreen();		
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls pending screen edits into tempSetup before it is serialized. If the range text
        // fails to parse, the previous range and unit are kept.
        screenToOfflineGraphSetup();
        outState.putSerializable("OfflineGraphSetup", tempSetup);
    } 

	protected void saveOfflineGraphSetup() {
		screenToOfflineGraphSetup();
		// The shared instance is updated before the write, so callers of getInstance see the new
		// settings; saveSetup then uses tempSetup's currFile.
		OfflineGraphSetup.getInstance().copyFrom(tempSetup);
		tempSetup.saveSetup(this);
	}

	protected void selectFields() {
		// Do the conversions and validations for the graph options on screen,
		// if syntax is ok then call OfflineGraphSelectFieldsActivity.
		if(screenToOfflineGraphSetup()) { 
			Intent i = new Intent(this, OfflineGraphSelectFieldsActivity.class);
			i.putExtra("OfflineGraphSetup", tempSetup);
			startActivityForResult(i, SELECT_FIELDS);
		}
	}

	protected void seriesClicked(Series series) {
		// Do the conversions and validations for the graph options on screen,
		// if syntax is ok then call OfflineGraphSeriesActivity.
		if(screenToOfflineGraphSetup()) { 
			Intent i = new Intent(this, OfflineGraphSeriesActivity.class);
			// Passes the map's own Series; the child returns a deserialized copy that replaces it.
			i.putExtra("Series", series);
			startActivityForResult(i, CONFIG_SERIES);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SELECT_FIELDS:
			if(resultCode == Activity.RESULT_OK) {
				// Replaces tempSetup entirely with the returned copy, including the range and
				// legend values synced just before launch.
				tempSetup = (OfflineGraphSetup) data.getSerializableExtra("OfflineGraphSetup");
				OfflineGraphSetupToScreen();				
			}    
			break;

		case CONFIG_SERIES:
			if(resultCode == Activity.RESULT_OK) {
				Series series = (Series) data.getSerializableExtra("Series");
				// A put on an existing key keeps its place in the LinkedHashMap, so the edited
				// series stays at its position in the list.
				tempSetup.seriesMap.put(series.columnName, series);
				OfflineGraphSetupToScreen();				
			}    
			break;
		}
	}

	private void OfflineGraphSetupToScreen() {
		// Display the selected fields in the Series linear layout.
		LinearLayout seriesLayout = (LinearLayout)findViewById(R.id.TableLayoutSeries);
		// The list is rebuilt from scratch on every call, so it reflects adds, removals and edits.
		seriesLayout.removeAllViews();	

		LayoutInflater inflater = getLayoutInflater();

		if(tempSetup.seriesMap.size() > 0) {
			int i = 0;
			int size = tempSetup.seriesMap.values().size();
			for(Series series : tempSetup.seriesMap.values()) {
				TextView seriesView = (TextView)inflater.inflate(R.layout.historic_series_item,
						seriesLayout, false);
				seriesView.setText(series.columnName);
				// The tag carries the Series to seriesClicked.
				seriesView.setTag(series);
				seriesView.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						seriesClicked((Series)v.getTag());
					}
				});
				seriesLayout.addView(seriesView);				

				// Separators go only between rows. With 3 series, i becomes 1, 2 and 3, and
				// separators follow the first two.
				if(++i < size)
					seriesLayout.addView(Utility.createSeparator(this));
			}
		}
		else {
			TextView noDataView = (TextView)inflater.inflate(R.layout.historic_series_item,
					seriesLayout, false);
			noDataView.setText(this.getString(R.string.table_fields_not_selected));
			noDataView.setTypeface(null, Typeface.BOLD);
			// Placeholder row: bold text, no icon and no click listener.
			noDataView.setCompoundDrawables(null, null, null, null);
			seriesLayout.addView(noDataView);				
		}

		CheckBox cb = (CheckBox)findViewById(R.id.cb_show_legend);
		cb.setChecked(tempSetup.showLegend);

		EditText editText = (EditText)findViewById(R.id.editTextDataRange);
		// A zero or negative range displays as an empty box, which screenToOfflineGraphSetup reads
		// back as 1.
		if(tempSetup.dataRange > 0)
			editText.setText(String.valueOf(tempSetup.dataRange));
		else
			editText.setText("");

		Spinner spinnerTimeUnits = (Spinner)findViewById(R.id.spinnerDataRangeUnit);
		int timeUnitPosition = timeUnitsAdapter.getPosition(
				OfflineGraphSetup.timeUnitToString(this, tempSetup.dataRangeUnits));

		spinnerTimeUnits.setSelection(timeUnitPosition);
	}

	private boolean screenToOfflineGraphSetup() {
		boolean success = true;

		String str;
		int value;
		try
		{
			CheckBox cb = (CheckBox)findViewById(R.id.cb_show_legend);
			// Set before parsing, so the legend choice is kept even when the range text is
			// rejected.
			tempSetup.showLegend = cb.isChecked();

			EditText editText = (EditText)findViewById(R.id.editTextDataRange);
			str = editText.getText().toString();

			if(str.equals(""))
				value = 1;
			else
				value = Integer.parseInt(str);

			// Set the data range to value.
			tempSetup.dataRange = value;

		}
		catch (Exception e)
		{
			// Non-numeric text, or a value outside int range, makes parseInt throw. The user sees
			// a toast and the caller neither launches nor saves. Negative numbers parse and are
			// accepted.
			Toast.makeText(this, R.string.data_range_error, Toast.LENGTH_LONG).show();
			return false;
		}

		Spinner spinnerTimeUnits = (Spinner)findViewById(R.id.spinnerDataRangeUnit);
		str = spinnerTimeUnits.getSelectedItem().toString();
		// The unit is read only after a valid range, so a failed parse leaves dataRangeUnits
		// unchanged.
		tempSetup.dataRangeUnits = OfflineGraphSetup.StringToTimeUnit(this, str);

		return success;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(Menu.NONE, SAVE, Menu.NONE, this.getString(R.string.save));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menuItem = menu.add(Menu.NONE, CANCEL, Menu.NONE, this.getString(R.string.cancel));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The framework gets the item first; the ids below are handled only if it declines.
		if(!super.onOptionsItemSelected(item))
			switch (item.getItemId()) {
			case SAVE:
				// A validation failure leaves the screen open with the toast;
				// saveOfflineGraphSetup reads the screen once more before copying.
				if(screenToOfflineGraphSetup()) {
					saveOfflineGraphSetup();	
					setResult(RESULT_OK);
					finish();
				}
				break;			
			case CANCEL:
				finish();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			}
		return false;	
	}
}
