package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Asks for a date and hands the chosen year, month and day to the host activity. The month is
 * zero based both ways, as in Calendar: January is 0.
 */
public class DatePickerDialogFragment extends DialogFragment
{
	// Common interface for communicating with the parent activity of this dialog
	public interface DatePickerListener
	{
		public void onDateSet(int year, int month, int day);
	}

	DatePickerListener mListener;

	/**
	 * The picker starts at the given date. month runs from 0 to 11.
	 */
	public static DatePickerDialogFragment newInstance(int year, int month, int day)
	{
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The host activity must implement DatePickerListener, or attaching throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (DatePickerListener) activity;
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

		return new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						mListener.onDateSet(year, month, day);
					}
				},
				args.getInt("year"),
				args.getInt("month"),
				args.getInt("day"));
	}
}
