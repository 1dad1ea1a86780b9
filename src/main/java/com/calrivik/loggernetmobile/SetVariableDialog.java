package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Edits one field's value. Before onOkClick is called, the result is left in newValue for text
 * entry or in newBooleanValue for a switch.
 */
public class SetVariableDialog extends DialogFragment {
	String newValue;
	boolean newBooleanValue;
	String stationName;
	String tableName;
	FieldValue field;
	
	/**
	 * This flag stops OK from storing the text while its UTF-8 byte length is over
	 * field.getMaxLength(). Only type 11 fields update it, so for other types it stays false.
	 */
	boolean tooLong = false;
	
	// Common interface for communicating with the parent activity of this dialog
	public interface SetVariableDialogListener
	{
		public void onOkClick(SetVariableDialog dialog);
		public void onCancelClick(SetVariableDialog dialog);
	}
	
	SetVariableDialogListener mListener;
	
	// Positive button handler of the text entry dialog, run from onStart so a long text keeps the dialog open
	DialogInterface.OnClickListener okListener;
	
	/**
	 * The host activity must implement SetVariableDialogListener. If it doesn't, attaching throws
	 * a ClassCastException naming the activity, so the failure shows here and not at the first
	 * button press.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Verify that the parent activity implements the callback interface
        try
        {
            // Instantiate the SetVariableDialogListener so we can send events to the host
            mListener = (SetVariableDialogListener) activity;
        }
        catch (ClassCastException e)
        {
        	throw new ClassCastException(activity.toString());
        }		
	}

	/**
	 * This view is kept so that getInputTextLength can find the edit box after onCreateDialog has
	 * returned.
	 */
	View myView;
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// Use the style that will give us a white background and a dark font
        getActivity().setTheme(android.R.style.Theme_Holo_Light);
        
    	// Restore local data if we are re-visiting this instance for any reason
		if (savedInstanceState != null)
		{
			// Restore member variables
			stationName = savedInstanceState.getString("stationName");
			tableName = savedInstanceState.getString("tableName");
			// field must be non-null here, either set by the caller or restored above, because it
			// is dereferenced without a check below.
			field = savedInstanceState.getParcelable("field");
		}
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
    	// A read only field gets a dialog without title, message or buttons
    	if(!field.isReadOnly())
    	{
	        builder.setTitle(getString(R.string.change_value));
	        builder.setMessage(field.getReportedName());
	        
	        // These data types are edited with an on/off switch
	        if(field.getDataType() == 10 ||
	       	       	  field.getDataType() == 30 ||
	       	       	  field.getDataType() == 31 ||
	       	       	  field.getDataType() == 17)
	        {
	        	// Inflate the layout for the alert dialog
	            myView = getActivity().getLayoutInflater().inflate(R.layout.set_bool_value, null);
	
	            builder.setView(myView);
	           
	            final Switch switchValue = (Switch)myView.findViewById(R.id.bool_value);
	            
	            // The switch starts on only when the current text is "true", in any case. Any
	            // other text, such as "1", starts it off.
	            switchValue.setChecked(field.value.equalsIgnoreCase("true"));
	           
	            builder.setPositiveButton(
	            		getString(R.string.ok),
	            		new DialogInterface.OnClickListener()
			            {
	            			public void onClick(DialogInterface dialog, int id)
	            			{
	            				// The switch is read before notifying so that the listener sees
	            				// the chosen state.
	            				newBooleanValue = switchValue.isChecked();
	            				mListener.onOkClick(SetVariableDialog.this);
	            				dialog.dismiss();
	            			}
	            		} // End of new DialogInterface.OnClickListener()
	    			);  // End of .setPositiveButton(...)
	            
	    		builder.setNegativeButton(
	    				getString(R.string.cancel),
	    				new DialogInterface.OnClickListener()
	    				{
	    					public void onClick(DialogInterface dialog, int id)
	    					{
	    						mListener.onCancelClick(SetVariableDialog.this);
	    						dialog.dismiss();
	    					}
	    				} // End of new DialogInterface.OnClickListener()
	    		);  // End of .setNegativeButton(...)	
	        
	        }
	        else
	        {
		        // Inflate the layout for the alert dialog
		        myView = getActivity().getLayoutInflater().inflate(R.layout.set_value, null);
	
		        builder.setView(myView);
	            
	            final EditText input = (EditText)myView.findViewById(R.id.editValue);
	            final TextView tvMaxSize = (TextView)myView.findViewById(R.id.textViewMaxSize);
	            // The current value is shown as a hint, so it stays visible once the box is
	            // cleared.
	            input.setHint(field.value);
	            
	            boolean isString = (field.getDataType() == 11);
	            
	            if(isString)
	            {
	            	input.setText(field.value);
	            	
	            	// The counter is filled in before the watcher is attached, so it is right for
	            	// the initial text. For example, "abc" with a max of 8 shows "3/8" in black.
	            	int textLength = getInputTextLength();
	            	tvMaxSize.setText(textLength + "/" + field.getMaxLength());
		            tooLong = textLength > field.getMaxLength();
	            	if(tooLong)
	            	{
	            		tvMaxSize.setTextColor(Color.RED);
	            	}
	            	else
	            	{
	            		tvMaxSize.setTextColor(Color.BLACK);
	            	}
	            	// Text types get a multi-line text keyboard. All other types get a signed
	            	// decimal number keypad.
	            	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	            	
	            	tvMaxSize.setVisibility(View.VISIBLE);
	            	
	            	// The length is rechecked after every edit, so the counter, its colour and
	            	// tooLong follow the text.
	            	input.addTextChangedListener(new TextWatcher() 
	            	{
	            	    public void afterTextChanged(Editable s)
	            	    {
	            	    	int textLength = getInputTextLength();
	        	        	tvMaxSize.setText(textLength + "/" + field.getMaxLength());
	        	            tooLong = textLength > field.getMaxLength();
	        	        	if(tooLong)
	        	        	{
	        	        		tvMaxSize.setTextColor(Color.RED);
	        	        	}
	        	        	else
	        	        	{
	        	        		tvMaxSize.setTextColor(Color.BLACK);
	        	        	}
	            	    }

	            	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	            	    public void onTextChanged(CharSequence s, int start, int before, int count) {} 
	            	}); 
	            	
	            	
	            	
	            }
	            else
	            {
	            	input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
	            }
	            
	            okListener = new DialogInterface.OnClickListener()
			            {
	            			public void onClick(DialogInterface dialog, int id)
	            			{
	            				// While the text is too long, OK only shows a toast. newValue is
	            				// not set and the listener is not told.
	            				if(!tooLong)
	            				{
	            					newValue = input.getText().toString();
			        				mListener.onOkClick(SetVariableDialog.this);
				        			dialog.dismiss();
	            				}
	            				else
	            				{
	            					Utility.showToastShort(getActivity(), "Unable to set the value, the length of the text was too long.");
	            				}
	            			}
	            		}; // End of new DialogInterface.OnClickListener()
	            builder.setPositiveButton(getString(R.string.ok), okListener);
	            
	    		builder.setNegativeButton(
	    				getString(R.string.cancel),
	    				new DialogInterface.OnClickListener()
	    				{
	    					public void onClick(DialogInterface dialog, int id)
	    					{
	    						// Unlike the switch branch, cancelling here does not call
	    						// onCancelClick.
	    						dialog.dismiss();
	    					}
	    				} // End of new DialogInterface.OnClickListener()
	    		);  // End of .setNegativeButton(...)
	        }
    	}
    	
    	// Create the AlertDialog object and return it
        return builder.create();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	final AlertDialog alertDialog = (AlertDialog)getDialog();
    	if(okListener != null && alertDialog != null)
    	{
    		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				okListener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE);
    			}
    		});
    	}
    }
    
    /**
     * The length is counted in UTF-8 bytes, not characters, so "é" counts as 2. If encoding fails,
     * the platform default charset is used instead.
     */
    private int getInputTextLength()
    {
    	EditText input = (EditText)myView.findViewById(R.id.editValue);
    	
    	int textLength = 0;
    	
    	try
    	{
    		textLength = input.getText().toString().getBytes("UTF-8").length;
    	}
    	catch(Exception e)
    	{
    		// For any reason that fails, fall back on byte array size
    		textLength = input.getText().toString().getBytes().length;
    	}
    	
    	return textLength;
    }
	
    /**
     * The keys must match those read back in onCreateDialog. newValue, newBooleanValue and tooLong
     * are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Call the super-class for this event
    	super.onSaveInstanceState(outState);
    	
		// Save local member variables
		outState.putString("stationName", stationName);
		outState.putString("tableName", tableName);
		outState.putParcelable("field", field);
    }
}
