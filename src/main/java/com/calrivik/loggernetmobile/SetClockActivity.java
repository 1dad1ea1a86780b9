package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.device.ClockSetter;
import com.calrivik.coratools.cora.device.ClockSetterClient;
import com.calrivik.coratools.cora.device.TimeEstimator;
import com.calrivik.coratools.cora.device.TimeEstimatorClient;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Shows the station's estimated clock next to a user-chosen new time. It can check the logger
 * clock or set it to the new time.
 */
public class SetClockActivity extends FragmentActivity implements ClockSetterClient, TimeEstimatorClient, 
TimePickerDialogFragment.TimePickerListener, DatePickerDialogFragment.DatePickerListener
{
	private LoggerDate newDateTime;  //logger date and time
	/**
	 * True while a ClockSetter is running; it blocks a second start.
	 */
	boolean settingClock;
	
	private LoggerDate loggerTime;
	String stationName;
	TimeEstimator estimator;
	private Handler updateHandler;
	private Thread updateThread;

	private DateFormat timeStampFormat = DateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.MEDIUM);

	private static final int CLOSE    = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//turn on the action bar and look up the back button
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.set_clock));
		
		setContentView(R.layout.set_clock_layout);
		// On recreation, values come from the saved state; otherwise the new time defaults to the
		// phone's current time and the station name comes from the intent.
		if (savedInstanceState != null) {
			newDateTime = (LoggerDate)savedInstanceState.getSerializable("newDateTime");
			loggerTime = (LoggerDate)savedInstanceState.getSerializable("loggerTime");
			settingClock = savedInstanceState.getBoolean("settingClock");
			stationName = savedInstanceState.getString("stationName");
		}
		else {
			newDateTime = new LoggerDate(Calendar.getInstance().getTime());
			settingClock = false;
			Bundle extras = getIntent().getExtras();
			stationName = extras.getString("stationName");
		}
		
		estimator = new TimeEstimator();
		estimator.device_name =  stationName;
		// The estimator checks the logger clock no more often than this interval; between checks,
		// get_estimate supplies the displayed time.
		estimator.minimum_refresh_interval = 60000;	
		updateNewTime();	//update the clock to the default date and time or pass-in in savedInstanceState object
		startCurrentTimeUpdating();
		
		Button btn = (Button)findViewById(R.id.btn_clockset);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setClock(true);
			}
		});
	}
	
	private void updateNewTime()
	{
		TextView timeStr = (TextView) findViewById(R.id.textViewNewTime);
		Calendar c = newDateTime.to_calendar();
		timeStr.setText(timeStampFormat.format(c.getTime()));
	}
	
	//update the logger's current date and time (where the logger watch is)
	private void updateLoggerTime()
	{
		// Before the first estimate or clock check, loggerTime may be null; the display is then
		// left unchanged.
		try {
			TextView timeStr = (TextView) findViewById(R.id.textViewCurrentTime);
			Calendar c = loggerTime.to_calendar();
			timeStr.setText(timeStampFormat.format(c.getTime()));
		} catch (Exception ex) {
			
		}
	}
	
	private void setClock(boolean shouldSetClock) 
	{
		// A start that returns false leaves settingClock false and shows a toast, so the user can
		// try again.
		if (!settingClock) {
			try {
				ClockSetter setter = new ClockSetter();
				setter.should_set_clock = shouldSetClock;
				setter.device_name = stationName;
				setter.server_time = newDateTime;
				settingClock = setter.start(this, ServerConnection.getInstance().getCommLink(), false);	
				if (!settingClock) {
					Utility.showToast(this, getString(R.string.clock_set_failed));
				}
			}
			catch (Exception ex) {
				settingClock = false;
			}
		}
	}

	/**
	 * Implementation of ClockSetter.
	 * 
	 * Updates the application state and user interface based on the success and/or failure
	 * of the clock setter.
	 * 
	 * If successful, initiates a time estimator to begin monitoring the logger time.
	 */
	@Override
	public void on_complete(ClockSetter component, ClockSetterClient.OutcomeType outcome,
			LoggerDate loggerTime, long nsecDifference) {
		// Cleared first so another set can be started even after a failed outcome.
		settingClock = false;
		if (outcome != ClockSetterClient.OutcomeType.outcome_clock_checked 
				&& outcome != ClockSetterClient.OutcomeType.outcome_clock_set) {
			Utility.showMessage(getApplicationContext(), getString(R.string.clock_set_failed) 
					+ " " + outcome.toString());
		} else {
			// After a set, the returned logger time is adjusted by the reported difference before
			// it is shown.
			if (outcome == ClockSetterClient.OutcomeType.outcome_clock_set) {
				loggerTime.add_nsec(nsecDifference);
			}
			this.loggerTime = loggerTime;
			updateLoggerTime();	
			// The estimator is restarted so the display follows the logger clock after it has been
			// checked or set.
			startCurrentTimeUpdating();
		}
		component.finish();
	}

	/**
	 * Implementation of TimeEstimator.
	 * 
	 * Handles error if the time estimator fails and updates logger time if successful.
	 */
	@Override
	public void on_failure(TimeEstimator component, TimeEstimatorClient.FailureType failure) {
		component.finish();
	}
	
	@Override
	public void on_clock_checked(TimeEstimator component) {
		loggerTime = estimator.get_estimate();
		updateLoggerTime();	
	}

	private void startCurrentTimeUpdating() 
	{
		// Finish the previous estimator run before starting it again on the current comm link.
		if (estimator != null) {
			estimator.finish();
		}
		if (updateThread != null) {
			updateThread.interrupt();
		}

		estimator.start(this, ServerConnection.getInstance().getCommLink(), false);

		// The Handler is created on the calling thread, so handleMessage, and thus the view
		// update, runs there rather than on the timer thread.
		updateHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				loggerTime = estimator.get_estimate();
				updateLoggerTime();	
			}
		};
		// refresh the displayed logger time once a second
		Runnable runnable = new Runnable() {
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
					Message msg = updateHandler.obtainMessage();
					updateHandler.sendMessage(msg);
				}
			}
		};
		updateThread = new Thread(runnable);
		updateThread.start();
	}

	@Override
	protected void onDestroy() {
		if (updateThread != null) {
			updateThread.interrupt();
		}
		if (updateHandler != null) {
			updateHandler.removeCallbacksAndMessages(null);
		}
		estimator.finish();
		super.onDestroy();
	}
	
	public void changeClockHandler(View view) 
	{
		Calendar c = Calendar.getInstance();
		c.setTime(newDateTime.to_calendar().getTime());  //get the components from the new date time
		// The time picker opens first; onTimeSet then opens the date picker.
		DialogFragment newFragment = TimePickerDialogFragment.newInstance(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
	    newFragment.show(getSupportFragmentManager(), "timePicker");
	}

	@Override
	public void onTimeSet(int hour, int minute) {
		//after getting the time from the user we want to get the date
		Calendar c = Calendar.getInstance();
		c.setTime(newDateTime.to_calendar().getTime());  //get the components from the new date time
		DialogFragment newFragment = DatePickerDialogFragment.newInstance(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
	    newFragment.show(getSupportFragmentManager(), "datePicker");
		
		// Seconds and sub-second parts are cleared, so 14:05 becomes exactly 14:05:00.
		newDateTime.set_time(hour, minute, 0, 0);
		updateNewTime();
	}

	/**
	 * Example: the picker reports January as 0, which is stored as month 1.
	 */
	@Override
	public void onDateSet(int year, int month, int day) {
		//month from the picker is zero based
		newDateTime.set_date(year, month + 1, day);
		updateNewTime();
	}
	
	// <------------ Menu ------------>
	// Called when the options menu is first created
	/* Here you populate your menu with items. 
	 * This method is only called the first time the options menu is displayed, 
	 * after which it is saved and retrieved in future menu requests. 
	 * Place Menu item in Action Bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuItem addItem = menu.add(Menu.NONE, CLOSE, 0, R.string.close);
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/* Take action when a menu item has been selected.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets first chance; CLOSE finishes the activity and the home button acts
		// like Back.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case CLOSE:
					this.finish();
					return true;
				case android.R.id.home:
					this.onBackPressed();
					return true;
				default:
					break;
			}
		}
		return false;
	}
	
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved so that recreation keeps the chosen time, last logger time, station and busy flag.
        state.putBoolean("settingClock", settingClock);
        state.putSerializable("newDateTime", newDateTime);
        state.putSerializable("loggerTime", loggerTime);
        state.putString("stationName", stationName);
    }

}
