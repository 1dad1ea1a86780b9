package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Asks for a time of day and hands the chosen hour and minute to the host activity.
 */
public class TimePickerDialogFragment extends DialogFragment
{
	// Common interface for communicating with the parent activity of this dialog
	public interface TimePickerListener
	{
		public void onTimeSet(int hour, int minute);
	}

	TimePickerListener mListener;

	/**
	 * The picker starts at the given time. hourOfDay runs from 0 to 23.
	 */
	public static TimePickerDialogFragment newInstance(int hourOfDay, int minute)
	{
		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("hourOfDay", hourOfDay);
		args.putInt("minute", minute);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The host activity must implement TimePickerListener, or attaching throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (TimePickerListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();

		return new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute)
					{
						mListener.onTimeSet(hourOfDay, minute);
					}
				},
				args.getInt("hourOfDay"),
				args.getInt("minute"),
				DateFormat.is24HourFormat(getActivity()));
	}
}
