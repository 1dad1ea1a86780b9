/*
 * Shows a countdown dialog warning of a disconnect, with stay-connected and cancel buttons that
 * call back into the host activity. setTimeRemaining fixes the disconnect moment on its first
 * call. A Handler then redraws the remaining seconds once a second until stopTimer runs, either on
 * dismiss or when the time reaches zero. The count may be set before the view exists, in which
 * case onCreateDialog replays it.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class MaxTimeDialog extends DialogFragment {
	MaxTimeDialogListener mListener;
	public String stationName;

	public interface MaxTimeDialogListener {
		public void onOkClick(MaxTimeDialog dialog);

		public void onCancelClick(MaxTimeDialog dialog);
	}

	private int linkTimeRemaining = -1;
	GregorianCalendar disconnectTime;
	private Handler handler;
	private Runnable runnable;
	private View myView;

	/**
	 * The host activity must implement MaxTimeDialogListener; otherwise attaching throws a
	 * ClassCastException carrying the activity's string.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (MaxTimeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		stopTimer();
	}

	@Override
	public Dialog onCreateDialog(Bundle inState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.max_time_exceeded);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		myView = inflater.inflate(R.layout.max_time_dialog, null);

		// A count set before the view was inflated is shown now; -1 means none was set.
		if (linkTimeRemaining >= 0) {
			setTimeRemaining(linkTimeRemaining);
		}

		builder.setView(myView)
				// Add action buttons
				.setPositiveButton(R.string.stay_connected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mListener.onOkClick(MaxTimeDialog.this);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mListener.onCancelClick(MaxTimeDialog.this);
							}
						});
		return builder.create();
	}

	/**
	 * Only the first call sets disconnectTime, to now plus secondsLeft. Later calls keep that
	 * moment, and the shown count is worked out from it rather than from the argument. Zero or
	 * less stops the timer and dismisses the dialog.
	 */
	public void setTimeRemaining(int secondsLeft) {
		linkTimeRemaining = secondsLeft;
		if (disconnectTime == null) {
			// initializing
			disconnectTime = new GregorianCalendar();
			disconnectTime.add(GregorianCalendar.SECOND, secondsLeft);
		}
		if (secondsLeft > 0) {
			displayTimeRemaining();
		} else {
			// quit
			stopTimer();
			dismiss();
		}
	}

	/**
	 * Reschedules itself every second through scheduleNextDisplay until stopTimer runs. A
	 * negative remainder is clamped to 0, and for example 2500 ms left shows 2.
	 */
	private void displayTimeRemaining() {
		// calculate seconds remaining
		GregorianCalendar currTime = new GregorianCalendar();

		long milliSecsLeft = disconnectTime.getTimeInMillis()
				- currTime.getTimeInMillis();
		if (milliSecsLeft < 0) {
			milliSecsLeft = 0;
		}
		// The view stays null until onCreateDialog inflates it; the timer keeps rescheduling
		// meanwhile.
		if (myView != null) {
			int secondsLeft = (int) (milliSecsLeft / 1000);
			TextView tv = (TextView) myView.findViewById(R.id.tv_time_left);
			tv.setText(String.format(getString(R.string.disconnecting),
					secondsLeft));
			ProgressBar progressBar = (ProgressBar) myView
					.findViewById(R.id.pb_time_left);
			progressBar.setProgress(secondsLeft);
		}
		scheduleNextDisplay();
	}

	public void scheduleNextDisplay() {
		// A no-argument Handler binds to the calling thread's Looper, so redraws run on that
		// thread.
		if (handler == null) {
			handler = new Handler();
		}

		if (runnable == null) {
			runnable = new Runnable() {
				@Override
				public void run() {
					displayTimeRemaining();
				}
			};
		}
		handler.postDelayed(runnable, 1000);
	}

	public void stopTimer() {
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
		// Dropping the handler makes the next scheduleNextDisplay create a fresh one; the runnable
		// is reused.
		handler = null;
	}
}
