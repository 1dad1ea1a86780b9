package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;

import java.util.List;

/**
 * Keeps the checked state in checkedArray, indexed by position. Recycled row views therefore never
 * carry a stale check.
 */
public class OfflineGraphSelectFieldsAdapter extends ArrayAdapter<String> {
	Activity context;
	boolean[] checkedArray;

	public OfflineGraphSelectFieldsAdapter(Activity context, 
			List<String> objects) {
		super(context, R.layout.checkbox_item, objects);
		this.context = context;
		// Sized once here, so it must be reset through notifyDataSetChanged(false) whenever the
		// list contents change.
		checkedArray = new boolean[objects.size()];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View fieldView;

		if(convertView != null) {
			fieldView = convertView;
		} else {
			fieldView = context.getLayoutInflater().inflate(R.layout.checkbox_item, null, true);
		}

		// Hang on to the position so when checked change listener gets called,
		// it knows what item we were talking about
		fieldView.setTag(position);
		
		// Set up field name; monitor the checked state
		CheckBox checkBoxView = (CheckBox) fieldView.findViewById(R.id.cb_select_field);
		checkBoxView.setText(getItem(position));
		// The tag must be set before setChecked. A recycled view still holds its old listener,
		// which reads this tag and so writes only to the current position.
		checkBoxView.setTag(position);
		checkBoxView.setChecked(checkedArray[position]);
		checkBoxView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				final int position = (Integer)buttonView.getTag();
				checkedArray[position] = isChecked;
			}
		});
		
		// Hide the modify icon
		ImageView iv = (ImageView) fieldView.findViewById(R.id.iv_field_modify);
		iv.setVisibility(View.GONE);		

		return fieldView;
	}

	/*
	 * Use set to true if you want to notify the screen, but not if you just want to reboot the checked array
	 */
	public void notifyDataSetChanged(boolean updateGUI) {
		if(updateGUI) {
			super.notifyDataSetChanged();	
		} else {
			// Every check becomes false. The new length follows getCount().
			checkedArray = new boolean[getCount()];
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The plain refresh is disabled so that callers must choose between a refresh and a reset.
		assert(false);
	}

	public boolean getChecked(int position) {
		return checkedArray[position];
	}

	public void setChecked(int index, boolean checked) {
		// Indexes beyond the array are ignored.
		if(index < checkedArray.length) 
			checkedArray[index] = checked;
	}
}
