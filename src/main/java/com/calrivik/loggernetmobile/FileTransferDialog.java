package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog that shows a transfer's file name, byte counts and percentage. The host activity must
 * implement FileTransferDialogListener, or attaching throws ClassCastException.
 */
public class FileTransferDialog extends DialogFragment {
	
	AlertDialog.Builder builder;
	View myView;
	
	/**
	 * Title and message travel in the arguments Bundle, so they are still there when the fragment
	 * is recreated.
	 */
	public static FileTransferDialog newInstance(String title, String message) {
		FileTransferDialog dlg = new FileTransferDialog();
	    // Supply title and message as arguments.
	    Bundle args = new Bundle();
	    args.putString("title", title);
	    args.putString("message", message);
	    dlg.setArguments(args);
	    return dlg;
	}
	
	// Use this instance of the interface to deliver action events
	FileTransferDialogListener mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface FileTransferDialogListener {
        public void onTransferCancelClick(DialogFragment dialog);
    }
    
    // Override the Fragment.onAttach() method to instantiate the FileTransferDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the FileTransferDialogListener so we can send events to the host
            mListener = (FileTransferDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString());
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.getting_files));
        myView = getActivity().getLayoutInflater().inflate(R.layout.file_transfer_dialog, null);
        builder.setView(myView)
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
				public void onClick(DialogInterface dialog, int id) {
                       // The Cancel button only notifies the host; stopping the transfer is up to
                       // the listener.
                       mListener.onTransferCancelClick(FileTransferDialog.this);
                       }
               });
        try {
        	// These override the default title set above. If the dialog was built without
        	// newInstance, getArguments() is null, the exception is ignored and the default title
        	// stays.
        	builder.setTitle(getArguments().getString("title"));
        	TextView tv = (TextView) myView.findViewById(R.id.tv_transfer_file_name);
            tv.setText(getArguments().getString("message"));
        } catch (Exception e) {
        	//ignore
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    public void setProgress(long totalBytes, long bytesSent) {
    	// The setters below do nothing until onCreateDialog has inflated the view.
    	if (myView != null) {
    		// For example, 512 of 2048 bytes gives 25.0 and shows "25 %".
    		double temp = ((double)bytesSent / (double)totalBytes) * 100;
    		int percent = (int) Math.round(temp);
    		TextView tv = (TextView) myView.findViewById(R.id.tv_transfer_percent);
    		tv.setText(percent + " %");
    		tv = (TextView) myView.findViewById(R.id.tv_transfer_progress);
    		tv.setText(bytesSent + "/" + totalBytes);
    		ProgressBar pb = (ProgressBar) myView.findViewById(R.id.pb_progress);
    		pb.setProgress(percent);
    	}
    }
    
    public void setMessage(String msg) {
    	if (myView != null) {
    		TextView tv = (TextView) myView.findViewById(R.id.tv_transfer_file_name);
    		tv.setText(msg);
    	}
    }
    
    public void setTitle(String title) {
    	// builder is only assigned in onCreateDialog, so it shows that the dialog exists.
    	if (builder != null) {
    		this.getDialog().setTitle(title);
    	}
    }
}
