/*
 * Lets the user edit one graph series (title, axis, line width, color and style, symbol style,
 * color and size) and hand it back to the calling activity. The series arrives as the "Series"
 * extra of the launching intent, or from the saved state after a restart. seriesToScreen copies
 * its fields into the widgets and screenToSeries copies them back. Only the save menu item returns
 * the edited series, with RESULT_OK. Both seek bars hold the real value times 100 and snap to
 * whole values when released.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class HistoricSeriesActivity extends Activity {
	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int SAVE=       1;
	private final int CANCEL=     2;

	/**
	 * Working copy that every widget reads from and writes into; the caller only receives it
	 * through the save path.
	 */
	HistoricSetup.Series tempSeries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("HISTORIC SERIES","Started onCreate");
		setContentView(R.layout.historic_series);
		// Default result, so leaving by back, home or cancel reports RESULT_CANCELED with no data.
		setResult(Activity.RESULT_CANCELED);
		// A fresh start reads the caller's series; a recreated activity reads the copy written in
		// onSaveInstanceState, which keeps the user's unsaved edits.
		if(savedInstanceState==null){
			tempSeries= (HistoricSetup.Series)getIntent().getSerializableExtra("Series");
		}
		else tempSeries=(HistoricSetup.Series)savedInstanceState.getSerializable("Series");
		// Runs before the listeners are attached, so seriesToScreen writes the value labels
		// itself.
		seriesToScreen();

		SeekBar seekBar = (SeekBar) findViewById(R.id.SeekBarLineWidth);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView textView = (TextView) findViewById(R.id.textViewLineWidthValue);
				// Integer division, so a progress of 250 shows 2 while dragging.
				String value= String.valueOf(progress/100);
				textView.setText(value);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// progress is the value times 100; snap it to a whole value
				int progress= seekBar.getProgress();
				// Rounds to the nearest multiple of 100: 250 gives 2.5, which rounds to 3 and then
				// 300, while 249 gives 200; the long from Math.round is cast back to int.
				progress=(int)(Math.round((double)progress/(double)100)*100);
				// Setting the progress calls onProgressChanged again, which refreshes the label to
				// the snapped value.
				seekBar.setProgress(progress);
			}
		});

		seekBar = (SeekBar) findViewById(R.id.SeekBarSymbolSize);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView textView = (TextView) findViewById(R.id.textViewSymbolSizeValue);
				String value= String.valueOf(progress/100);
				textView.setText(value);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Same snapping as the line width bar, for the symbol size.
				int progress= seekBar.getProgress();
				progress=(int)(Math.round((double)progress/(double)100)*100);
				seekBar.setProgress(progress);
			}
		});
		Window w=getWindow();
		// Keeps the soft keyboard closed on entry even if the title field takes focus.
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Log.d("HISTORIC SERIES","Fished onCreate");
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the widgets into tempSeries first so the bundle holds the current edits rather
		// than the values the screen opened with.
		screenToSeries();
		outState.putSerializable("Series", tempSeries);
	}
	private void seriesToScreen(){
		EditText editText = (EditText) findViewById(R.id.EditTextSeriesTitle);
		// When the title is empty, the column name still shows as a hint.
		editText.setHint(tempSeries.columnName);
		editText.setText(tempSeries.title);

		// Any axis value other than LEFT_AXIS checks the right-axis button.
		if(tempSeries.axis==HistoricSetup.Series.LEFT_AXIS){
			RadioButton btn = (RadioButton) findViewById(R.id.radio_button_left);
			btn.setChecked(true);
		}
		else{
			RadioButton btn = (RadioButton) findViewById(R.id.radio_button_right);
			btn.setChecked(true);
		}
		SeekBar seekBar = (SeekBar) findViewById(R.id.SeekBarLineWidth);
		// Stored width scaled by 100 for the bar, e.g. a width of 3 becomes progress 300.
		seekBar.setProgress(tempSeries.lineWidth*100);
		TextView textView = (TextView) findViewById(R.id.textViewLineWidthValue);
		String value= String.valueOf(tempSeries.lineWidth);
		textView.setText(value);

		Spinner spinnerLineColor = (Spinner)findViewById(R.id.spinnerLineColor);
		ColorAdapter lineColorAdapter= new ColorAdapter(this, HistoricSetup.graphColors);
		spinnerLineColor.setAdapter(lineColorAdapter);
		int position= lineColorAdapter.getPosition(tempSeries.lineColor);
		// A position of -1 means the color is not in the list, and the spinner keeps its default
		// selection.
		if(position>-1)
			spinnerLineColor.setSelection(position);

		Spinner spinnerLineStyle = (Spinner)findViewById(R.id.spinnerLineStyle);
		// The array order defines the lineStyle numbers (0 solid through 4 dash-dot-dot), because
		// the spinner position is stored as the style.
		int lineStyleImages[]= new int[]{R.drawable.line_solid,
				R.drawable.line_dash,
				R.drawable.line_dot,
				R.drawable.line_dash_dot,
				R.drawable.line_dash_dot_dot};

		ImageAdapter lineStyleAdapter= new ImageAdapter(this, lineStyleImages);
		spinnerLineStyle.setAdapter(lineStyleAdapter);
		// lineStyle is used directly as a position, with no range check.
		spinnerLineStyle.setSelection(tempSeries.lineStyle);

		// As with line styles, the array index is the stored pointStyle; the no-point entry at
		// index 9 has image id 0.
		ImageAndTextAdapter.ImageAndText symbols[]= new ImageAndTextAdapter.ImageAndText[]{
				new ImageAndTextAdapter.ImageAndText(R.string.rectangle, R.drawable.graph_symbol_square),
				new ImageAndTextAdapter.ImageAndText(R.string.circle, R.drawable.graph_symbol_circle),
				new ImageAndTextAdapter.ImageAndText(R.string.triangle, R.drawable.graph_symbol_up_triangle),
				new ImageAndTextAdapter.ImageAndText(R.string.down_triangle, R.drawable.graph_symbol_down_triangle),
				new ImageAndTextAdapter.ImageAndText(R.string.cross, R.drawable.graph_symbol_cross),
				new ImageAndTextAdapter.ImageAndText(R.string.diagonal_cross, R.drawable.graph_symbol_diag_cross),
				new ImageAndTextAdapter.ImageAndText(R.string.star, R.drawable.graph_symbol_star),
				new ImageAndTextAdapter.ImageAndText(R.string.diamond, R.drawable.graph_symbol_diamond),
				new ImageAndTextAdapter.ImageAndText(R.string.point, R.drawable.graph_symbol_small_dot),
				new ImageAndTextAdapter.ImageAndText(R.string.no_point, 0),
				new ImageAndTextAdapter.ImageAndText(R.string.left_triangle, R.drawable.graph_symbol_left_triangle),
				new ImageAndTextAdapter.ImageAndText(R.string.right_triangle, R.drawable.graph_symbol_right_triangle)
		};

		Spinner spinnerSymbol=(Spinner)findViewById(R.id.spinnerSymbolStyle);
		ImageAndTextAdapter symbolStyleAdapter=new ImageAndTextAdapter(this,R.layout.generic_textview,symbols);
		spinnerSymbol.setAdapter(symbolStyleAdapter);
		spinnerSymbol.setSelection(tempSeries.pointStyle);

		Spinner spinnerSymbolColor = (Spinner)findViewById(R.id.spinnerSymbolColor);
		ColorAdapter symbolColorAdapter= new ColorAdapter(this, HistoricSetup.graphColors);
		spinnerSymbolColor.setAdapter(symbolColorAdapter);
		position= symbolColorAdapter.getPosition(tempSeries.pointColor);
		if(position>-1)
			spinnerSymbolColor.setSelection(position);

		seekBar= (SeekBar) findViewById(R.id.SeekBarSymbolSize);
		seekBar.setProgress(tempSeries.pointSize*100);
		textView=(TextView) findViewById(R.id.textViewSymbolSizeValue);
		value= String.valueOf(tempSeries.pointSize);
		textView.setText(value);
	}
	private void screenToSeries(){
		EditText editText= (EditText) findViewById(R.id.EditTextSeriesTitle);
		// An empty title is stored as an empty string, not null.
		tempSeries.title=editText.getText().toString();
		RadioButton btn = (RadioButton) findViewById(R.id.radio_button_left);
		// Only two radio buttons exist, so anything but left is saved as RIGHT_AXIS.
		if(btn.isChecked()){
			tempSeries.axis=HistoricSetup.Series.LEFT_AXIS;
		}
		else{
			tempSeries.axis=HistoricSetup.Series.RIGHT_AXIS;
		}

		SeekBar seekBar = (SeekBar) findViewById(R.id.SeekBarLineWidth);
		// Divides out the factor of 100; since release snaps to multiples of 100, 300 becomes 3.
		tempSeries.lineWidth=seekBar.getProgress()/100;

		Spinner spinnerLineColor = (Spinner)findViewById(R.id.spinnerLineColor);
		// The color adapters are built from HistoricSetup.graphColors, and their selected item is
		// cast to Integer.
		tempSeries.lineColor=(Integer)spinnerLineColor.getSelectedItem();

		Spinner spinnerLineStyle = (Spinner)findViewById(R.id.spinnerLineStyle);
		// Stores the position, matching the image order built in seriesToScreen.
		tempSeries.lineStyle=spinnerLineStyle.getSelectedItemPosition();

		Spinner spinnerSymbolStyle = (Spinner)findViewById(R.id.spinnerSymbolStyle);
		tempSeries.pointStyle=spinnerSymbolStyle.getSelectedItemPosition();

		Spinner spinnerSymbolColor = (Spinner)findViewById(R.id.spinnerSymbolColor);
		tempSeries.pointColor=(Integer)spinnerSymbolColor.getSelectedItem();

		seekBar=(SeekBar) findViewById(R.id.SeekBarSymbolSize);
		// Same scaling as the line width, e.g. progress 500 gives a symbol size of 5.
		tempSeries.pointSize= seekBar.getProgress()/100;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem= menu.add(0, SAVE, 0,"save");
		// Shown in the action bar when there is room, with their text labels.
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menuItem= menu.add(0,CANCEL,0,getString(R.string.cancel));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(super.onOptionsItemSelected(item)==true)return false;
		switch(item.getItemId()){
			case SAVE:
				// Reads the widgets into tempSeries, then returns it under the same "Series" key
				// the caller used to send it.
				screenToSeries();
				Intent resultIntent = new Intent();
				resultIntent.putExtra("Series",tempSeries);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				break;
			case CANCEL:
				finish();
				return true;
			case android.R.id.home:
				// The home button acts like back, leaving the canceled result set in onCreate.
				this.onBackPressed();
				return true;
			default:
				break;
		}
		return false;
	}

}
