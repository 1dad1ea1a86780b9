/*
 * A dialog for editing one field's display name, units and decimal precision. The host activity
 * must implement FieldOptionsDialogListener, and onAttach enforces this by casting. onCreateDialog
 * inflates the layout first and then calls setField, which needs the inflated view to fill in the
 * edit boxes and the precision spinner. The field and its index come from the fragment arguments
 * on first creation and from the saved state afterwards. OK copies the edits into the FieldValue
 * and then calls onOkClick, after which the host can read getField, getFieldValues or fieldIndex.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class FieldOptionsDialog extends DialogFragment
{
	public interface FieldOptionsDialogListener
	{
		public void onOkClick(DialogFragment dialog);

		public void onCancelClick(DialogFragment dialog);
	}

	/**
	 * Read from the arguments or saved state and saved again in onSaveInstanceState; public, so
	 * the host can read it when a button callback arrives.
	 */
	public int fieldIndex;
	private FieldValue fieldValue;
	FieldOptionsDialogListener mListener;
	View myView;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// A host that does not implement the listener makes this throw a ClassCastException
			// carrying the activity's toString.
			mListener = (FieldOptionsDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.field_options);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		myView = inflater.inflate(R.layout.field_options, null);

		// After re-creation the saved bundle is used instead of the arguments, so the field is
		// rebuilt from the copy saved by onSaveInstanceState.
		Bundle bundle = savedInstanceState;

		if (savedInstanceState == null)
			bundle = getArguments();

		// Must come after the inflate above, because setField reads its controls from myView.
		this.setField((FieldValue)bundle.getParcelable("fieldValue"));
		this.fieldIndex = bundle.getInt("fieldIndex");

		builder.setView(myView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				EditText titleEdit = (EditText) myView.findViewById(R.id.et_field_title);
				// setName and setUnits clear the custom value when the text matches the reported
				// one ignoring case, so leaving the reported text in place stores no override.
				fieldValue.setName(titleEdit.getText().toString());
				EditText unitsEdit = (EditText) myView.findViewById(R.id.et_field_units);
				fieldValue.setUnits(unitsEdit.getText().toString());

				try
				{
					Spinner spinner = (Spinner) myView.findViewById(R.id.precision_spinner);
					if (spinner.getVisibility() == View.VISIBLE)
					{
						// Spinner position 0 means the default precision -1, and position n means
						// n-1 digits, e.g. position 3 gives 2. setPrecision ignores values above
						// 7, so a position past 8 leaves the old precision unchanged.
						if (spinner.getSelectedItemPosition() == 0)
							fieldValue.setPrecision (-1);
						else
							fieldValue.setPrecision (spinner.getSelectedItemPosition() - 1);
					}
				}
				catch (Exception e)
				{
					// If reading the spinner fails, the precision falls back to the default -1.
					fieldValue.setPrecision (-1);
				}

				mListener.onOkClick(FieldOptionsDialog.this);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				mListener.onCancelClick(FieldOptionsDialog.this);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	public void setField (FieldValue fld)
	{
		fieldValue = fld;

		EditText titleEdit = (EditText) myView.findViewById(R.id.et_field_title);
		titleEdit.setText(fieldValue.getName());
		titleEdit.setHint(fieldValue.getReportedName());
		EditText unitsEdit = (EditText) myView.findViewById(R.id.et_field_units);
		unitsEdit.setText(fieldValue.getUnits());
		unitsEdit.setHint(fieldValue.getReportedUnits());

		//set the precision controls
		Spinner spinner = (Spinner) myView.findViewById(R.id.precision_spinner);
		TextView tv = (TextView) myView.findViewById(R.id.tv_field_precision);

		// The listed codes are the floating-point set from FieldValue.setDataType plus 0. For type
		// 0 setDataType has already stored precision -2, so the check below still hides the
		// controls.
		int dType = fld.getDataType();
		//hide the control if this is not a floating point value
		if (dType == 26 || dType == 7 || dType == 8 || dType == 27 || dType == 8 || dType == 9 || dType == 24 || dType == 18 || dType == 25 || dType == 0)
		{
			spinner.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);


			// A precision below -1, which FieldValue stores as -2 for non-float types, hides the
			// precision controls.
			if (fieldValue.getPrecision() < -1)
			{
				spinner.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
			else
			{
				spinner.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);

				// This is the reverse of the OK mapping: precision -1 selects position 0, and
				// precision p selects position p+1, e.g. 2 selects 3.
				if (fieldValue.getPrecision() == -1)
					spinner.setSelection(0);
				else
					spinner.setSelection(fieldValue.getPrecision() + 1);
			}
		}
		else
		{
			spinner.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		}
	}

	public FieldValue getField()
	{
		return fieldValue;
	}

	/**
	 * Joins the reported name, display name, display units and precision with "*", e.g. a field
	 * "Temp" renamed "AirTemp" in "C" with 2 digits gives "Temp*AirTemp*C*2".
	 */
	public String getFieldValues()
	{
		String value = fieldValue.getReportedName() + "*" +
				fieldValue.getName() + "*" +
				fieldValue.getUnits() + "*" +
				fieldValue.getPrecision();

		return value;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Edits are applied to fieldValue only on OK, so this saves the field as it was before any
		// unconfirmed typing.
		bundle.putParcelable("fieldValue", fieldValue);
		bundle.putInt("fieldIndex", fieldIndex);
	}

}
