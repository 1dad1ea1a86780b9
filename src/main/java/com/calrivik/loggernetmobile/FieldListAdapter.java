/*
 * Builds list rows for FieldValue entries, reusing recycled views. The label shows the field's
 * reported name, and the field's getName result only when the reported name is empty. Boolean
 * fields show a checkbox that is checked when the value text is "true" in any case, and disabled
 * for read-only fields. Other fields show the value text. Each row hides the control it does not
 * need. Any exception while filling a row is swallowed and the row is returned as it stands.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class FieldListAdapter extends ArrayAdapter<FieldValue>
{
  private final Activity myActivity;
  private final List<FieldValue>fieldList;

  public FieldListAdapter(Activity context, List<FieldValue>fields)
  {
	super(context, R.layout.datafield_layout, fields);
	myActivity = context;
	fieldList = fields;
  }

  @Override
  public View getView(int position, View contentView, ViewGroup parent)
  {
	LayoutInflater inflater = myActivity.getLayoutInflater();
	View fieldView;

	if (contentView != null)
	  fieldView = contentView;
	else
	  fieldView = inflater.inflate(R.layout.datafield_layout, null, true);

	// On any exception the row keeps whatever a recycled view already held, so a failing entry can
	// show an earlier row's content.
	try
	{
	  FieldValue field = fieldList.get(position);

	  if (field != null)
	  {
		TextView tvName = (TextView)fieldView.findViewById(R.id.tv_numeric_fieldname);

		if ("".equals(field.getReportedName()))
		  tvName.setText(field.getName());
		else
		  tvName.setText(field.getReportedName());

		TextView tvValue = (TextView)fieldView.findViewById(R.id.tv_numeric_fieldvalue);

		CheckBox cbBoolValue = (CheckBox)fieldView.findViewById(R.id.cb_bool_value);
		// The checkbox carries its row position, the same way the downloaded-file list tags its
		// buttons.
		cbBoolValue.setTag(position);

		if (field.isBoolean)
		{
		  // A null value counts as unchecked, since equalsIgnoreCase returns false for null.
		  cbBoolValue.setChecked("true".equalsIgnoreCase(field.value));
		  cbBoolValue.setVisibility(View.VISIBLE);

		  cbBoolValue.setEnabled(!field.isReadOnly());

		  tvValue.setVisibility(View.GONE);
		}
		else
		{
		  tvValue.setText(field.value);
		  tvValue.setVisibility(View.VISIBLE);
		  cbBoolValue.setVisibility(View.GONE);
		}
	  }
	}
	catch (Exception ex)
	{
	}

	return fieldView;
  }
};
