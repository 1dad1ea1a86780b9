/*
 * Edits how one graph series is drawn: its title, Y axis, line width, color and style, and symbol
 * style, color and size. seriesToScreen fills the widgets from tempSeries once in onCreate.
 * screenToSeries reads them back, both on Save and before state is saved. Both seek bars hold
 * their values times 100 and snap to a multiple of 100 when the touch is released.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrivik.loggernetmobile.ImageAndTextAdapter.ImageAndText;

public class OfflineGraphSeriesActivity extends Activity {

	/**
	 * Menu item ids for Save and Cancel, matched in onOptionsItemSelected.
	 */
	private final int SAVE = 1;
	private final int CANCEL = 2;
	
	/**
	 * The series being edited; widgets are copied into it only by screenToSeries, and it is
	 * returned under the "Series" key on Save.
	 */
	OfflineGraphSetup.Series tempSeries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.offline_graph_series);
		// Default result, so Cancel, Up and Back report RESULT_CANCELED unless Save replaces it.
		setResult(Activity.RESULT_CANCELED);
		
		if(savedInstanceState == null) { //new activity, use intent values
			tempSeries = (OfflineGraphSetup.Series) getIntent().getSerializableExtra("Series");		
		} else { //activity paused, use saved values
			tempSeries = (OfflineGraphSetup.Series) savedInstanceState.getSerializable("Series");
		}
		// The action bar shows the column name, not the editable series title.
		actionBar.setTitle(tempSeries.columnName);
		
		seriesToScreen();
		
		// Line width
		SeekBar seekBar = (SeekBar) findViewById(R.id.SeekBarLineWidth);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				// Snaps to the nearest whole unit on release: progress 250 gives Math.round(2.5) =
				// 3, then 300.
				progress = (int) (Math.round(progress/100.0) * 100);
				seekBar.setProgress(progress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView textView = (TextView) findViewById(R.id.textViewLineWidthValue);
				// While dragging, the label truncates to whole units, so progress 250 shows 2.
				textView.setText(String.valueOf(progress/100));
			}
		});		

		// Symbol size
		seekBar = (SeekBar) findViewById(R.id.SeekBarSymbolSize);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				// Same snapping as the line width bar, e.g. 149 becomes 100.
				progress = (int) (Math.round(progress/100.0) * 100);
				seekBar.setProgress(progress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView textView = (TextView) findViewById(R.id.textViewSymbolSizeValue);
				textView.setText(String.valueOf(progress/100));
			}
		});		
		
		// Keeps the soft keyboard hidden when the screen opens, even though the title field is an
		// EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the widgets into tempSeries before saving, so edits survive recreation and are
		// shown again by seriesToScreen.
		screenToSeries();
		outState.putSerializable("Series", tempSeries);
	}
	
	private void seriesToScreen() {
		// Title
		EditText editText = (EditText) findViewById(R.id.EditTextSeriesTitle);
		// With an empty title, the field shows the column name as its hint.
		editText.setHint(tempSeries.columnName);
		editText.setText(tempSeries.title);
		
		// Y Axis
		if(tempSeries.axis == OfflineGraphSetup.Series.LEFT_AXIS) {
			RadioButton btn = (RadioButton)findViewById(R.id.radio_button_left);
			btn.setChecked(true);
		} else {
			RadioButton btn = (RadioButton)findViewById(R.id.radio_button_right);
			btn.setChecked(true);
		}
		
		// Line width
		SeekBar seekBar = (SeekBar) findViewById(R.id.SeekBarLineWidth);
		// Seek bars work in hundredths, so a line width of 2 becomes progress 200.
		seekBar.setProgress(tempSeries.lineWidth*100);

		TextView textView = (TextView) findViewById(R.id.textViewLineWidthValue);
		textView.setText(String.valueOf(tempSeries.lineWidth));
		
		// Line color
		Spinner spinnerLineColor = (Spinner) findViewById(R.id.spinnerLineColor);
		ColorAdapter lineColorAdapter = new ColorAdapter(this, OfflineGraphSetup.graphColors);
		spinnerLineColor.setAdapter(lineColorAdapter);
		// getPosition returns -1 for a color not in graphColors, and the spinner then keeps its
		// default first entry.
		int position = lineColorAdapter.getPosition(tempSeries.lineColor);
		if (position > -1) {
			spinnerLineColor.setSelection(position);
		}
		
		// Line style
		Spinner spinnerLineStyle = (Spinner) findViewById(R.id.spinnerLineStyle);
		// lineStyle is stored as a position in this array, so the order solid, dash, dot,
		// dash-dot, dash-dot-dot defines what each stored value means.
		int[] resources = {R.drawable.line_solid, R.drawable.line_dash, R.drawable.line_dot, R.drawable.line_dash_dot, R.drawable.line_dash_dot_dot};
		ImageAdapter lineStyleAdapter = new ImageAdapter(this, resources);
		spinnerLineStyle.setAdapter(lineStyleAdapter);
		spinnerLineStyle.setSelection(tempSeries.lineStyle);
		
		// Symbol style
		ImageAndText[] imageAndText = {
				new ImageAndText(R.string.rectangle, R.drawable.graph_symbol_square), 
				new ImageAndText(R.string.circle, R.drawable.graph_symbol_circle),
				new ImageAndText(R.string.triangle, R.drawable.graph_symbol_up_triangle),
				new ImageAndText(R.string.down_triangle, R.drawable.graph_symbol_down_triangle),
				new ImageAndText(R.string.cross, R.drawable.graph_symbol_cross),
				new ImageAndText(R.string.diagonal_cross, R.drawable.graph_symbol_diag_cross),
				new ImageAndText(R.string.star, R.drawable.graph_symbol_star),
				new ImageAndText(R.string.diamond, R.drawable.graph_symbol_diamond),
				new ImageAndText(R.string.point, R.drawable.graph_symbol_small_dot),
				new ImageAndText(R.string.no_point, 0),
				new ImageAndText(R.string.left_triangle, R.drawable.graph_symbol_left_triangle),																							
				new ImageAndText(R.string.right_triangle, R.drawable.graph_symbol_right_triangle)
		};
		Spinner spinnerSymbol = (Spinner) findViewById(R.id.spinnerSymbolStyle);
		ImageAndTextAdapter symbolStyleAdapter = new ImageAndTextAdapter(this,
				R.layout.generic_textview, imageAndText);
		spinnerSymbol.setAdapter(symbolStyleAdapter);
		// pointStyle is likewise the position in imageAndText; the "no point" entry, at position
		// 9, has drawable 0.
		spinnerSymbol.setSelection(tempSeries.pointStyle);

		// Symbol color
		Spinner spinnerSymbolColor = (Spinner) findViewById(R.id.spinnerSymbolColor);
		ColorAdapter symbolColorAdapter = new ColorAdapter(this, OfflineGraphSetup.graphColors);
		spinnerSymbolColor.setAdapter(symbolColorAdapter);
		position = symbolColorAdapter.getPosition(tempSeries.pointColor);
		if (position > -1) {
			spinnerSymbolColor.setSelection(position);
		}
		
		// Symbol size
		SeekBar seekBar1 = (SeekBar) findViewById(R.id.SeekBarSymbolSize);
		// Symbol size uses the same times-100 scale as line width.
		seekBar1.setProgress(tempSeries.pointSize*100);

		TextView textView1 = (TextView) findViewById(R.id.textViewSymbolSizeValue);
		textView1.setText(String.valueOf(tempSeries.pointSize));
	}
	
	private void screenToSeries() {
		// Title
		EditText editText = (EditText) findViewById(R.id.EditTextSeriesTitle);
		tempSeries.title = editText.getText().toString();
		
		// Y Axis
		RadioButton btn = (RadioButton)findViewById(R.id.radio_button_left);
		// Only the left button is tested, so any other state is saved as RIGHT_AXIS.
		if(btn.isChecked() == true) {
			tempSeries.axis = OfflineGraphSetup.Series.LEFT_AXIS;
		} else {
			tempSeries.axis = OfflineGraphSetup.Series.RIGHT_AXIS;
		}
		
		// Line width
		SeekBar seekBar = (SeekBar) findViewById(R.id.SeekBarLineWidth);
		// Integer division drops the remainder, so progress 370 would give width 3; after
		// snapping, progress is normally a multiple of 100.
		tempSeries.lineWidth = seekBar.getProgress()/100;

		// Line color
		Spinner spinnerLineColor = (Spinner) findViewById(R.id.spinnerLineColor);
		// Stores the selected color value itself, which seriesToScreen finds again with
		// getPosition.
		tempSeries.lineColor = (Integer)spinnerLineColor.getSelectedItem();
		
		// Line style
		Spinner spinnerLineStyle = (Spinner) findViewById(R.id.spinnerLineStyle);
		// Stores the spinner position, the reverse of the setSelection call in seriesToScreen.
		tempSeries.lineStyle = spinnerLineStyle.getSelectedItemPosition();
		
		// Symbol style
		Spinner spinnerSymbolStyle = (Spinner) findViewById(R.id.spinnerSymbolStyle);
		tempSeries.pointStyle = spinnerSymbolStyle.getSelectedItemPosition();
		
		// Symbol color
		Spinner spinnerSymbolColor = (Spinner) findViewById(R.id.spinnerSymbolColor);
		tempSeries.pointColor = (Integer)spinnerSymbolColor.getSelectedItem();
		
		// Symbol size
		SeekBar seekBar1 = (SeekBar) findViewById(R.id.SeekBarSymbolSize);
		tempSeries.pointSize = seekBar1.getProgress()/100;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, SAVE, 0, getString(R.string.save));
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
				// Save reads the widgets, then returns the series with RESULT_OK; after the break
				// the method returns false.
				screenToSeries();
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("Series", tempSeries);
				
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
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
