/*
 * Shows one station's statistics and runs a manual poll for it. onCreate restores the station and
 * the collecting flag from the launch intent or the saved bundle, then starts two DataAdvisor
 * subscriptions on the "__statistics__" broker: one on the station's "_hist" table, whose records
 * feed the status graph, and one on the "_std" table with six named selectors, whose records
 * rebuild the statistics table. The collect button starts ManualPollService with this activity set
 * as its static callback; ManualPollStatusUpdate and ManualPollComplete update the progress views
 * and, on completion, restart the standard subscription. The collecting flag decides which of the
 * two poll buttons is visible and is kept across recreation.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.DataAdvisorClient;
import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.device.ManualPollerClient;

import java.util.List;

public class LoggerInfoActivity extends Activity implements ManualPollInterface, DataAdvisorClient {
	/**
	 * Statistics model for the shown station; on_records updates it in place and
	 * onSaveInstanceState parcels it.
	 */
	LoggerStatistics station;
	VisualStatusGraph stat_view = null;
	boolean collecting;
	
	/** 
	 * Advisers
	 */
	DataAdvisor histAdvisor = null;
	/**
	 * monitorHist and monitorStd finish any earlier advisor of their own kind before creating a
	 * new one, so each field holds at most one live subscription started here.
	 */
	DataAdvisor stdAdvisor = null;
	
	@Override
	protected void onCreate(Bundle inState) {
		
		super.onCreate(inState);
		setContentView(R.layout.logger_statistics);
		(getActionBar()).setDisplayHomeAsUpEnabled(true);
		
		// A null bundle means a fresh launch: the station comes from the intent extra "station"
		// and no poll is running. Otherwise both values come from the bundle written by
		// onSaveInstanceState.
		if (inState == null) {
			station = (LoggerStatistics) getIntent().getExtras().getParcelable("station");
			collecting = false;
		}
		else {
			station = (LoggerStatistics) inState.getParcelable("station");
			collecting = inState.getBoolean("collecting");
		}
		
		// Brings the button visibility in line with the restored flag before the progress views
		// are set.
		setCollecting(collecting);
		
		ProgressBar bar = (ProgressBar) findViewById(R.id.pb_collect_now);
		TextView t = (TextView)findViewById(R.id.tv_collect_progress);
		if (collecting) {
			// After recreation during a poll, the service's static callback is pointed at this new
			// instance so updates reach the views that are now on screen.
			ManualPollService.manualPollInterface = this;
			bar.setVisibility(View.VISIBLE);
			t.setVisibility(View.VISIBLE);
		}
		else {
			bar.setVisibility(View.GONE);
			t.setVisibility(View.GONE);
		}
		
		
		getActionBar().setTitle(station.getStationName());

		// Fills the table from the parceled station right away, before any advisor record arrives.
		displayStatistics();
		
		monitorHist();
		monitorStd();
	}
	
	/**
	 * Subscribes to the station's history table starting at record number 0 in collected order. If
	 * start returns false, a toast is shown and the activity closes.
	 */
	private void monitorHist() {
		
		if(histAdvisor != null) {
			histAdvisor.finish();
			histAdvisor = null;
		}
		
		histAdvisor = new DataAdvisor();
		histAdvisor.active_broker_name = "__statistics__";
		histAdvisor.table_name = station.getStationName() + "_hist";
		histAdvisor.start_option = DataAdvisor.StartOption.start_at_record;
		histAdvisor.start_record_no = 0L;
		histAdvisor.order_option = DataAdvisor.OrderOption.order_collected;
			
		if (!histAdvisor.start(this, ServerConnection.getInstance().getCommLink(), false)) {
			Utility.showToast(this, getString(R.string.monitor_stats_failed));
			finish();
		} 
	}
	
	/*
	 * Populate the logger statistics user interface
	 */
	private void displayStatistics() {
		
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tl_logger_statistics);
		// Cleared first because this method runs again for every batch from the standard advisor;
		// without it the rows would be appended a second time.
		tableLayout.removeAllViews();

		// line state
		tableLayout.addView(createStatsView(getString(R.string.line_state), station.getLineState() ) );
		tableLayout.addView(createSeparator());
		
		// collection state
		View statisticsView = createStatsView(getString(R.string.collection_state), station.getCollectionStateStr() ) ;
		tableLayout.addView(statisticsView);
		tableLayout.addView(createSeparator());
		
		// changed color of text based on collecting state
		TextView tv = (TextView) statisticsView.findViewById(R.id.tv_status_value);
		// Only the collection-state value is recoloured, using the colour the station derives from
		// its last collection.
		tv.setTextColor(station.getLastCollectColor() );
		
		// last data collection
		tableLayout.addView(createStatsView(getString(R.string.last_data_collection), station.getLastDataCollection() ) );
		tableLayout.addView(createSeparator());
		
		// next data collection
		tableLayout.addView(createStatsView(getString(R.string.next_data_collection), station.getNextDataCollection() ) );
		tableLayout.addView(createSeparator());
		
		// last collection attempt date
		tableLayout.addView(createStatsView(getString(R.string.last_collect_attempt), station.getLastCollectionAttempt() ) );
		
		// The click listeners are set again on every call; setOnClickListener replaces the
		// previous listener, so repeated calls do not stack handlers.
		final Button button = (Button) findViewById(R.id.btn_collect_now);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //call the logger
            	pollLogger();
            }
        });
        
        
        final Button button1 = (Button) findViewById(R.id.btn_stop_collection);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //stop the collection
            	stopPoll();
            }
        });
	}
	
	/*
	 * Returns a view with labels for a row
	 */
	public View createStatsView(String statName, String statValue) {
		View statisticsView = getLayoutInflater().inflate(R.layout.status_field, null, true);
		
		TextView tv = (TextView) statisticsView.findViewById(R.id.tv_status_name);
		tv.setText(statName);
		
		TextView tv1 = (TextView) statisticsView.findViewById(R.id.tv_status_value);
		tv1.setText(statValue);
		
		return statisticsView;
	}
	
	/*
	 * Returns a view with Gray line 
	 */
	public View createSeparator() {
		// A one-pixel-high light gray line with one-pixel side margins, added between table rows.
		View separator = new View(getApplicationContext() );
		
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.height = 1;
		params.leftMargin = 1;
		params.rightMargin = 1;
		separator.setLayoutParams(params);
		separator.setBackgroundColor(Color.LTGRAY);
		return separator;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		outState.putParcelable("station", station);
		outState.putBoolean("collecting", collecting);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		// Ends both subscriptions when the activity goes away; the null checks cover advisors that
		// were never created or were already cleared.
		if (histAdvisor != null) {
			histAdvisor.finish();
			histAdvisor = null;
		}
		if (stdAdvisor != null) {
			stdAdvisor.finish();
			stdAdvisor = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Hands the station name back with RESULT_FIRST_USER so the starting activity can tell
		// which station was shown.
		Intent data = new Intent();
		data.putExtra("stationName", station.getStationName());
		setResult(Activity.RESULT_FIRST_USER, data);
		
		super.onBackPressed();
	}
	
	/*
	 * Called when the user hits the left arrow button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow is handled only when the superclass did not handle the item; it sets the
		// same result as onBackPressed and finishes. The method returns true for every item.
		boolean res = super.onOptionsItemSelected(item);
		if (!res) {
			switch (item.getItemId()) {
			case android.R.id.home:
				Intent data = new Intent();
				data.putExtra("stationName", station.getStationName());
				setResult(Activity.RESULT_FIRST_USER, data);

				finish();

			}
		}
		return true;
	}
	
	/*
	 * Called when the user hits the collect now button
	 */
	private void pollLogger() {
		
		// Ignored while a poll is running, so repeated taps do not start the service again.
		if (!collecting) {
			Intent data = new Intent(this, ManualPollService.class);
			try {
				// The static callback is set before startService so the earliest progress update
				// finds this activity.
				ManualPollService.manualPollInterface = this;
				data.putExtra("stationName", station.getStationName());
				startService(data);

				ProgressBar bar = (ProgressBar) findViewById(R.id.pb_collect_now);
				bar.setProgress(0);
				bar.setVisibility(View.VISIBLE);

				TextView t = (TextView)findViewById(R.id.tv_collect_progress);
				t.setVisibility(View.VISIBLE);
				// Placeholder text shown until the first ManualPollStatusUpdate replaces it.
				t.setText("Collected 0 out of 0 values");
				setCollecting(true);
			}
			catch(Exception e) {
				// On any exception the callback is cleared, the service is stopped and the collect
				// button is shown again.
				ManualPollService.manualPollInterface = null;
				stopService(data);
				setCollecting(false);
			}
		}
	}

	/*
	 * Update the progress of manual poll
	 */
	@Override
	public void ManualPollStatusUpdate(long totalValues, long collectedValues) {
		TextView t = (TextView)findViewById(R.id.tv_collect_progress);
		// %,d adds locale grouping separators, so 12345 may show as 12,345.
		t.setText(String.format("Collected %,d out of %,d values", collectedValues, totalValues));

		ProgressBar bar = (ProgressBar) findViewById(R.id.pb_collect_now);
		// Percentage of values collected; for example 250 of 1000 gives 25.0, rounded to 25. With
		// 0 of 0 the quotient is NaN, which Math.round turns into 0.
		double perc = ((double) collectedValues / totalValues) * 100.0;
		int perc_int = (int) Math.round(perc);
		bar.setProgress(perc_int);
 	}

	/*
	 * Called when poll is complete
	 */
	@Override
	public void ManualPollComplete(ManualPollerClient.OutcomeType outcome) {
		// The outcome is not inspected: any completion resets the flag, clears the callback and
		// restarts the standard subscription to pick up fresh values.
		setCollecting(false);
		ManualPollService.manualPollInterface = null;
		monitorStd();
	}

	/*
	 * Connect to the selector table (latest values)
	 */
	private void monitorStd() {

		// Any earlier standard advisor is finished first so only one stays open.
		if (stdAdvisor != null) {
			stdAdvisor.finish();
			stdAdvisor = null;
		}

		stdAdvisor = new DataAdvisor();
		stdAdvisor.active_broker_name = "__statistics__";
		stdAdvisor.table_name = station.getStationName() + "_std";
		// Only these six fields are requested from the standard table; each value that arrives is
		// passed to station.setValues in on_records.
		stdAdvisor.selectors.add("Line State");
		stdAdvisor.selectors.add("Collection State");
		stdAdvisor.selectors.add("Last Data Collection");
		stdAdvisor.selectors.add("Next Data Collection");
		stdAdvisor.selectors.add("Last_Collect_Attempt");
		stdAdvisor.selectors.add("Polling_Active");

		if (!stdAdvisor.start(this, ServerConnection.getInstance().getCommLink(), false)) {
			Utility.showToast(this, getString(R.string.monitor_stats_failed));
			finish();
		}
	}
	
	/**
	 * Acts only while a poll is running; the callback is cleared before the service is stopped.
	 */
	public void stopPoll() {
		if(collecting) {
			Intent data = new Intent(this, ManualPollService.class);
			ManualPollService.manualPollInterface = null;
			stopService(data);
			setCollecting(false);
		}
	}

	/**
	 * The collecting field and the button visibility change together here, so exactly one of the
	 * collect and stop buttons is visible.
	 */
	private void setCollecting(boolean collecting_state) {
		Button pollButton = (Button) findViewById(R.id.btn_collect_now);
		Button pollButton1 = (Button) findViewById(R.id.btn_stop_collection);
		collecting = collecting_state;
		
		if (collecting) {
			pollButton1.setVisibility(View.VISIBLE);
			pollButton.setVisibility(View.GONE);
		}
		else {
			pollButton1.setVisibility(View.GONE);
			pollButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void on_started(DataAdvisor component, Record historical_block_end) {
		// nothing to do yet
	}

	@Override
	public boolean on_records(DataAdvisor component, List<Record> records) {
		// Every value of every record in the batch is passed to the station with that record's
		// timestamp.
		if (station != null) {

			for (int i = 0; i < records.size(); i++) {
				Record rec = records.get(i);
				for (int j = 0; j < rec.values.size(); j++) {
					station.setValues(rec.time_stamp, rec.values.get(j) );
				}
			}
		}
		// Update custom view made on stats if the advisor is historical advisor.
		// reset only statistics view if it's standard advisor.
		if (component.table_name.endsWith("_hist")) {
			stat_view = (VisualStatusGraph) findViewById(R.id.visual_status_graph);
			// Each history record adds one point at the end of commHistory; only those are new to the graph.
			List<hist_point> hist = station.commHistory;
			// For example, 3 new records with 10 points in commHistory give subList(7, 10);
			// Math.max keeps the start at 0 when the history holds fewer points than the batch.
			stat_view.updateWithNewHistoricalPoints(hist.subList(Math.max(0, hist.size() - records.size()), hist.size()));
		}
		else {
			// A standard-table batch rebuilds the whole statistics table from the updated station.
			displayStatistics();
		}

		return true;
	}

	@Override
	public void on_failure(DataAdvisor component, DataAdvisorClient.FailureType failure) {
		// The failing advisor is finished and the failure type is shown as a toast; the activity
		// stays open.
		component.finish();
		
		Utility.showToast(this, failure.toString());
	}
}
