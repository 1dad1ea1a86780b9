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

/**
 * Dialog for entering a polling interval and picking a time unit. Values passed to SetInterval
 * prefill the fields; the values confirmed with OK are read back through GetInterval and GetIndex.
 */
public class IntervalPickerDialog extends DialogFragment {
	IntervalPickerDialogListener mListener;
	View myView;
	
	int pollInterval;	// interval
	int timeUnitIndex; 	// selected time unit

	AlertDialog.Builder builder;
	
	public interface IntervalPickerDialogListener {
		public void onIntervalOkClick(DialogFragment dialog);
		public void onCancelClick(DialogFragment dialog);
	}
	

	/*
	 * Stores the hosting activity as the dialog listener
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
            // The host activity must implement IntervalPickerDialogListener. Otherwise attaching
            // fails with a ClassCastException whose message is the activity's toString().
            mListener = (IntervalPickerDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw an exception
            throw new ClassCastException(activity.toString() );
        }
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        builder = new AlertDialog.Builder(getActivity());

        
        builder.setTitle(getString(R.string.select_polling_interval) );
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        myView =  inflater.inflate(R.layout.interval_picker, null);
        
        // fill in the dialog box selection with the selected values
        Spinner spinner = (Spinner)myView.findViewById(R.id.interval_spinner);
        // The fields are prefilled from pollInterval and timeUnitIndex, so SetInterval has to be
        // called before the dialog is created for its values to appear.
        spinner.setSelection(timeUnitIndex);
        
        
        EditText et = (EditText) myView.findViewById(R.id.et_interval);
        et.setText(Integer.toString(pollInterval));
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(myView)
        // Add action buttons
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   
                	   EditText et = (EditText) myView.findViewById(R.id.et_interval);
                	   try{
                	   // Empty text, non-numeric text, or a number beyond int range makes valueOf
                	   // throw, and the interval becomes 1. Zero is also turned into 1. For
                	   // example "" gives 1, "0" gives 1 and "15" gives 15.
                	   pollInterval = Integer.valueOf(et.getText().toString());
                	   if(pollInterval ==0) {
                		   pollInterval = 1; // default value if 0 is selected
                	   }
                	   }
                	   catch(Exception ex){
                		   pollInterval = 1; // default value if bad format selected
                	   }
                	   
                	   Spinner spinner = (Spinner)myView.findViewById(R.id.interval_spinner);
                	   timeUnitIndex = spinner.getSelectedItemPosition();
                	   // Only indices 0 to 2 are accepted as time units. Any other position falls
                	   // back to 0, the same rule SetInterval applies.
                	   if(timeUnitIndex >2 || timeUnitIndex <0) {
                		   timeUnitIndex =0;
                	   }
                	   mListener.onIntervalOkClick(IntervalPickerDialog.this );
                   }
               })
               .setNegativeButton(R.string.cancel,
                		  new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              mListener.onCancelClick(IntervalPickerDialog.this);
                          }
                      });
        return builder.create();
    }
	
	/*
	 * Sets the polling interval and the time unit index
	 */
	public void SetInterval(int n, int i) {
		pollInterval = n;
		timeUnitIndex = i;
		// An out-of-range unit index is stored as 0, so GetIndex only ever returns 0, 1 or 2.
		if(timeUnitIndex >2 || timeUnitIndex <0) {
     		   timeUnitIndex =0;
        }
	}
	
	/*
	 * returns the polling interval
	 */
	public int GetInterval() {
		
		return pollInterval; 
	}
	
	/*
	 * returns the time unit index selected
	 */
	public int GetIndex(){
		return timeUnitIndex; 
	}
}
