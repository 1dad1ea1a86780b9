/*
 * Shows each string of a list as a name and value row, splitting it on asterisks.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class NumericDataAdapter extends ArrayAdapter<String> {
	private final Activity myActivity;
	private final List<String> fieldList;
	public boolean showUnits = false;

	public NumericDataAdapter(Activity context, List<String> fields) {
		super(context, R.layout.numeric_field_data, fields);
		myActivity = context;
		fieldList = fields;
	}

	@Override
	public View getView(int position, View v, ViewGroup p) {

		LayoutInflater inflater = myActivity.getLayoutInflater();
		View fieldView;

		// Reuses a recycled row view when one is given, and inflates the layout only otherwise.
		if (v != null) {
			fieldView = v;
		} else {
			fieldView = inflater.inflate(R.layout.numeric_field_data, null,
					true);
		}

		try {
			// Example: "Temp*21.5" gives name "Temp" and value "21.5"; "Batt" gives an empty
			// value; with "a*b*c" only "a" and "b" are shown.
			String[] temp = fieldList.get(position).split("[*]");
			String name = temp[0];
			String value = "";

			if (temp.length > 1) {
				value = temp[1];
			}

			TextView tvField = (TextView) fieldView
					.findViewById(R.id.tv_numeric_fieldname);
			tvField.setText(name);

			tvField = (TextView) fieldView
					.findViewById(R.id.tv_numeric_fieldvalue);
			tvField.setText(value);
		} catch (Exception e) {
		}
		return fieldView;
	}
}
