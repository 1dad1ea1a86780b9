package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calrivik.coratools.cora.device.WfMessagesEntry;
import com.calrivik.coratools.cora.device.WfMessagesGetter;
import com.calrivik.coratools.cora.device.WfMessagesGetterClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a communication failure message and, on request, the station's log messages. Set station
 * and failureMsg before showing it.
 */
public class CommFailureDialog extends DialogFragment implements WfMessagesGetterClient {
	
	
	String failureMsg;
	ArrayAdapter<LogMessage> logMessagesAdapter;
	ArrayList<LogMessage> LogMessages;
	View myView;
	public String station ;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle inState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.comm_failure);

		// The view is inflated before state is restored, because the restore step fills its list
		// and button.
		myView = getActivity().getLayoutInflater().inflate(R.layout.comm_failures, null);

		// If the activity was unexpectedly destroyed and recreated,
		// such as after a configuration change, restore the state that we saved
		//  in onSavedInstance.
		if (inState != null) {

			// The adapter is rebuilt over the restored list.
			LogMessages = inState.getParcelableArrayList("logMessages");
			logMessagesAdapter = new LogMessagesAdapter(getActivity(), LogMessages);
			final ListView listView = (ListView)myView.findViewById(R.id.logmsg_list);
			listView.setAdapter(logMessagesAdapter);
			logMessagesAdapter.notifyDataSetChanged();
			station = inState.getString("station");
			failureMsg = inState.getString("failureMsg");

			// If we were previously showing LogMessages
			// then hide the Show Logs button
			Button btn_ShowLogs = (Button)myView.findViewById(R.id.btn_show_logs);
			// True when the logs had already been fetched, so the Show Logs button stays hidden.
			boolean showingMessages = inState.getBoolean("showingMessages");
			if (showingMessages)	{
				btn_ShowLogs.setVisibility(View.GONE);
			} else {
			btn_ShowLogs.setVisibility(View.VISIBLE);
            }
		} else {
			// The activity was not just restarted
			// set up a new list to hold the log messages.
			LogMessages = new ArrayList<LogMessage>();
		}

		TextView tv = (TextView) myView.findViewById(R.id.tv_failure_message);
		// Taken from setFailureMsg on a fresh dialog, or from the saved state after recreation.
		tv.setText(failureMsg);
		
		
		Button b = (Button) myView.findViewById(R.id.btn_show_logs);
	    b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getMessages();
			}
		});
		
		
		builder.setView(myView)
		// Add action buttons
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   
                	   dismiss();
                   }
               });
        return builder.create();
	}
	
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putParcelableArrayList("logMessages", LogMessages);
		outState.putString("failureMsg", failureMsg);
		outState.putString("station", station);

		// If we are currently showing log messages
		// then set showingMessages true
		Button btn_ShowLogs = (Button)myView.findViewById(R.id.btn_show_logs);
		// The button's visibility is the only record of whether logs were fetched.
		if (btn_ShowLogs.getVisibility() == Button.VISIBLE)
		{
			outState.putBoolean("showingMessages", false);
		}
		else
		{
			outState.putBoolean("showingMessages", true);
		}
	}
	
	
	/**
	 * Must be called before the dialog is created, since onCreateDialog reads failureMsg.
	 */
	public void setFailureMsg(String msg) {
		this.failureMsg = msg;
	}
	
	
	/**
	 * Asynchronous. Results arrive in on_complete through the shared comm link.
	 */
	public void getMessages() {

		WfMessagesGetter messagesMonitor = new WfMessagesGetter();
		messagesMonitor.device_name = station;
		// start the work flow
		messagesMonitor.start(this, ServerConnection.getInstance().getCommLink(), false);
	}
	
	
	// Overriding the WfMessagesGetterClient get entries complete call
	@Override
	public void on_complete(WfMessagesGetter component, OutcomeType outcome, List<WfMessagesEntry> entries) {
		
		// The component is finished whatever the outcome.
		component.finish();
		
		if(outcome == WfMessagesGetterClient.OutcomeType.outcome_success)
		{
			// Entries are appended to the existing list, so restored messages are kept.
			for(int i = 0; i < entries.size(); i++)
			{
				LogMessage msg = new LogMessage(entries.get(i));
				LogMessages.add(msg);
			}
			
			logMessagesAdapter = new LogMessagesAdapter(getActivity(), LogMessages);
			final ListView listView = (ListView)myView.findViewById(R.id.logmsg_list);
			listView.setAdapter(logMessagesAdapter);
			logMessagesAdapter.notifyDataSetChanged();
			
		}
		else
		{
			// Notify the User That the Messages Get Failed.
			Utility.showToast(getActivity(), getString(R.string.comm_msg_failed) + 
					" " + outcome.toString());
		}

		Button btn_ShowLogs = (Button)myView.findViewById(R.id.btn_show_logs);
		// The button is hidden after both success and failure.
		btn_ShowLogs.setVisibility(View.GONE);
		
	}
	
}
