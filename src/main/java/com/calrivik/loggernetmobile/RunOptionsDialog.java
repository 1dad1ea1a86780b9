/*
 * Collects run options for one program file in an alert dialog and passes them back through the
 * host activity. setRunOptions supplies the file and the name of the program now running before
 * the dialog is shown, and onSaveInstanceState and onCreateDialog carry those two values across
 * recreation. showRunOptions fills the inflated view from them. The OK handler reads the view back
 * into runOpts and resultIntent before calling the listener, so the host reads those fields inside
 * onOkClick or later.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Dialog that sets the run options for one program file. The host activity must implement
 * RunOptionsDialogListener. It reads runOpts and resultIntent from this fragment once OK is pressed.
 */
public class RunOptionsDialog extends DialogFragment {

    public interface RunOptionsDialogListener {
        public void onOkClick(DialogFragment dialog);
        public void onCancelClick(DialogFragment dialog);
    }
    
    View myView;
    FileInfo myFileInfo;
    /**
     * Set in onAttach from the host activity; both button handlers call through it.
     */
    RunOptionsDialogListener mListener;
    String runNowProg;
    int runOpts;
    Intent resultIntent;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // Casting here makes a host that lacks the listener fail as soon as the fragment
            // attaches, not on the first button press.
            mListener = (RunOptionsDialogListener) activity;
         
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle inState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.run_options);
        myView = getActivity().getLayoutInflater().inflate(R.layout.run_options, null);
        // On recreation the values given to setRunOptions are gone, so they are read back from the
        // bundle; on first creation they must already be set, because showRunOptions uses
        // myFileInfo right away.
        if (inState != null) {
            myFileInfo = inState.getParcelable("FileInfo");
            runNowProg = inState.getString("CurrProg");
        }

        showRunOptions();
        builder.setView(myView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // runOpts starts at 10 and adds 2 for run now and 4 for run on power-up, so
                       // both boxes checked give 16 and neither gives 10.
                       runOpts = 10;
                       CheckBox cbRunOpts = (CheckBox) myView.findViewById(R.id.cb_run_now);
                       if (cbRunOpts.isChecked()) {
                           runOpts = runOpts + 2;
                       }
                       cbRunOpts = (CheckBox) myView.findViewById(R.id.cb_run_on_powerup);
                       if (cbRunOpts.isChecked()) {
                           runOpts = runOpts + 4;
                       }
                       // set the deleteFileOpts
                       resultIntent = new Intent();
                       RadioButton rbKeepCardOpts = (RadioButton) myView.findViewById(R.id.rb_keep_files);
                       // CardOpt is true when the keep-files radio button is checked and false
                       // otherwise, which covers the delete choice.
                       if (rbKeepCardOpts.isChecked()) {
                           resultIntent.putExtra("CardOpt", true);
                       }
                       else {
                           resultIntent.putExtra("CardOpt", false);
                       }
                       resultIntent.putExtra("ProgName", myFileInfo.getName());
                       mListener.onOkClick(RunOptionsDialog.this);
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       mListener.onCancelClick(RunOptionsDialog.this);
                 
                   }
               }); 
        return builder.create();
    }

    private void showRunOptions() {
        boolean runNow = myFileInfo.getRunNow();
        boolean runOnStart = myFileInfo.getRunOnStart();
 
        TextView tvFileName = (TextView) myView.findViewById(R.id.tv_runops_program_name);
        tvFileName.setText(myFileInfo.getName());
        
        RadioButton rb = (RadioButton) myView.findViewById(R.id.rb_delete_files);
        // Any runNowProg other than the empty string is added to the delete label, naming the
        // running program; the empty string selects the generic label instead.
        if (!"".equals(runNowProg)) {
            rb.setText(getString(R.string.delete_data_files) + " " + runNowProg);
        }
        else {
            rb.setText(getString(R.string.delete_any_data_files));
        }
        
        CheckBox cbRunOpts = (CheckBox) myView.findViewById(R.id.cb_run_now);
        cbRunOpts.setChecked(runNow);
        cbRunOpts = (CheckBox) myView.findViewById(R.id.cb_run_on_powerup);
        cbRunOpts.setChecked(runOnStart);
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("FileInfo", myFileInfo);
        outState.putString("CurrProg", runNowProg);
    }
    
    public void setRunOptions(String currProg, FileInfo fileInfo) {
        myFileInfo = fileInfo;
        runNowProg = currProg;
    }
}
