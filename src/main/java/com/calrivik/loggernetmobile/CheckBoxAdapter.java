package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.List;

/**
 * Provides a List of Field names to directly create check box items for
 * historic and datalogger field selection
 */
public class CheckBoxAdapter extends ArrayAdapter<String> {
    Activity context;
    boolean[] checkedArray;

    /**
     * Instantiate array adapter.
     */
    public CheckBoxAdapter(Activity context, List<String> objects) {
        super(context, R.layout.checkbox_item, objects);

        this.context = context;
        // Holds one flag per item, sized once here. setChecked ignores positions at or past its
        // length.
        checkedArray = new boolean[objects.size()];
    }

    /**
     * Build the checkbox view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View fieldView;

        //reuse view
        if (convertView != null) {
            fieldView = convertView;
        } else {
            LayoutInflater inflater = context.getLayoutInflater();
            fieldView = inflater.inflate(R.layout.checkbox_item, null, true);
        }
        fieldView.setTag(position);

        // modify checkbox
        CheckBox checkBoxView = (CheckBox) fieldView.findViewById(R.id.cb_select_field);
        checkBoxView.setText(getItem(position));
        // Set the tag before setChecked. On a reused view the previous listener is still attached
        // and fires on setChecked. With the tag already updated, it writes the unchanged state
        // back to the new position.
        checkBoxView.setTag(position);
        // add on check listener
        checkBoxView.setChecked(checkedArray[position]);
        // The hosting activity must be a HistoricDataActivity, because the listener casts to it on
        // every change.
        checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the position from the tag rather than the captured parameter, because the
                // view may since have been bound to another row.
                int position = (int) buttonView.getTag();
                checkedArray[position] = isChecked;
                ((HistoricDataActivity)context).CheckSelection();
            }
        });

        // only show field modify icon on live data
        String title = context.getTitle().toString();
        ImageView iv = (ImageView) fieldView.findViewById(R.id.iv_field_modify);
        iv.setTag(position);
        if (title.equalsIgnoreCase("Historic")) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
        }

        return fieldView;
    }

    /**
     * Refresh the view, or otherwise clear and recreate the checkbox array
     */
    public void notifyDataSetChanged(boolean calledByMainActivity) {
        // True redraws the list and keeps the checks. False replaces all checks with unchecked
        // ones sized to the current count, without redrawing.
        if (calledByMainActivity) {
            super.notifyDataSetChanged();
        } else {
            checkedArray = new boolean[getCount()];
        }
    }

    /**
     * Ensure developers use notifyDataSetChanged(boolean calledByMainActivity)
     */
    @Override
    public void notifyDataSetChanged() {
        assert false;
    }

    /**
     * Return if the item at specified position is checked or not
     */
    public boolean getChecked(int position) {
        return checkedArray[position];
    }

    /**
     * Set checked state of item in the array
     */
    public void setChecked(int position, boolean checked) {
        if (position < checkedArray.length) {
            checkedArray[position] = checked;
        }
    }
}
