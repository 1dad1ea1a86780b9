package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * Shows the splash for 1.5 s and then opens LoggerListActivity. The splash is skipped entirely
 * while a restart is flagged.
 */
public class SplashActivity extends Activity {

	// Class members:
	private Handler delayHandler;
	/**
	 * This flag makes sure only one delayed launch is posted per instance.
	 */
	private boolean delayStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Call the superclass.
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences("restartState",
				MODE_PRIVATE);
		// If the preference is missing it reads as false, so a first run shows the splash.
		boolean lastStateWasRestarting = prefs.getBoolean("restarting", false);

		// If a restart is in progress, go straight to the LoggerListActivity
		// rather than setting up the splash screen
		if (lastStateWasRestarting) {
			startListLoggerActivity();
		} else {
			// Set the content view to the standard splash page
			setContentView(R.layout.splash_screen);

			// Start the delay on every creation; a re-created instance, for example after
			// rotation, posts its own delay because the old one is removed at destroy.
			startDelay(1500);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save whether the delay has already been started.
		savedInstanceState.putBoolean("delayStarted", delayStarted);
	}

	@Override
	protected void onDestroy() {
		// Remove any pending delayed launch so it does not outlive this instance.
		if (delayHandler != null) {
			delayHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	private void startDelay(int msDelay) {
		// Start the delayed splash display.
		// Do not start the delay more than once.
		if (!delayStarted) {
			delayHandler = new Handler();

			// Move on to the logger list once the delay has passed.
			delayHandler.postDelayed(new Runnable() {
				public void run() {
					// Go on to the list of loggers
					startListLoggerActivity();
				}
			}, msDelay);

			// Raise the flag so will only do this stuff once.
			delayStarted = true;
		}
	}

	private void startListLoggerActivity() {
		// Start the logger list.
		Intent intent = new Intent(this, LoggerListActivity.class);
		// finish() below removes the splash, so Back never returns to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		// End this activity.
		finish();
	}

} // End public class SplashActivity
