/*
 * Binds each FieldValue to a row with a selection checkbox, a custom-name label and a settings
 * icon, and writes checkbox changes straight into the shared list, which only works inside
 * SelectFieldsActivity because the context is cast to it.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SelectFieldAdapter extends ArrayAdapter<FieldValue> {

	Activity context;
	List<FieldValue> fieldList;
	
	public SelectFieldAdapter(Activity context, List<FieldValue> fields) {
		super(context, R.layout.field_selection, fields);
		this.context = context;
		fieldList = fields;
	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent)
	 {
	    View fieldView = convertView;
	    if (fieldView == null)
	    {
	        LayoutInflater inflater = context.getLayoutInflater();
	        fieldView = inflater.inflate(R.layout.field_selection, null, true);
	    }
	    // Row, checkbox and icon each carry the position as a tag because recycled views are
	    // rebound to other items; the listener and the activity's settings click look the item up
	    // by that tag.
	    fieldView.setTag(Integer.valueOf(position));
	    FieldValue field = fieldList.get(position);
	    CheckBox cb = (CheckBox) fieldView.findViewById(R.id.cb_select_field);
	    cb.setTag(Integer.valueOf(position));
	    // The tag is updated before setChecked, so a listener left from the row's earlier use
	    // writes this item's own value back to this item.
	    cb.setChecked(field.selected);
	    cb.setText(field.getReportedName());
	    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					 boolean isChecked) {
				// After the change, the activity's CheckSelection refreshes the select-all box and
				// the Save item.
				FieldValue field = fieldList.get((Integer)buttonView.getTag());
				field.selected = isChecked;
				((SelectFieldsActivity)context).CheckSelection();
			}});
        
        TextView tv = (TextView) fieldView.findViewById(R.id.tv_custom_name);
        // Text is set in both branches so a recycled row never keeps another field's custom name.
        if (!field.getCustomName().equalsIgnoreCase(""))
        	tv.setText(field.getCustomName());
        else
        	tv.setText("");
        
        ImageView iv = (ImageView) fieldView.findViewById(R.id.iv_modify_field);
        iv.setTag(Integer.valueOf(position));
	    
	    return fieldView;
	 }

}
