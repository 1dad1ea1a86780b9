/*
 * Binds a list of LogMessage objects to list rows, one row per message. getView reuses a recycled
 * row when one is given and otherwise inflates the log_message layout, then writes a header line
 * with the severity label and timestamp and the message text below it. An exception while filling
 * a row is only logged, so the row is still returned, possibly partly filled.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Logger messages adapter
 */
public class LogMessagesAdapter extends ArrayAdapter<LogMessage> {
	private final Activity myActivity;
	private final List<LogMessage> messageList;


	/**
	 * The list passed in goes both to ArrayAdapter, which counts rows from it, and to messageList,
	 * which getView reads by position.
	 */
	public LogMessagesAdapter(Activity context, List<LogMessage> messages) {
		super(context, R.layout.logger_info, messages);
		myActivity = context;
		messageList = messages;

	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = myActivity.getLayoutInflater();
		View rowView;

		// A recycled row already has the log_message children, so its text and header colour are
		// simply overwritten below.
		if (convertView != null) {
			rowView = convertView;
		}
		else {
			rowView = inflater.inflate(R.layout.log_message, null, true);
		}

		try {
			// current log message
			LogMessage message = messageList.get(position);

			// populate the log message header category text and color based on failure or warning
			TextView tv = (TextView) rowView.findViewById(R.id.log_msg_header);
			String severityMsg;
			// Failures get a red header and all other messages a blue one; the header reads as the
			// severity string, ": ", the timestamp and a trailing space.
			if (message.isFailure) {
				severityMsg = getContext().getString(R.string.failure);
				tv.setTextColor(Color.RED);
			}
			else {
				severityMsg = getContext().getString(R.string.warning);
				tv.setTextColor(Color.BLUE);
			}
			tv.setText(severityMsg + ": " + message.timeStampStr + " ");

			// populate the log message text
			TextView tv1 = (TextView) rowView.findViewById(R.id.log_msg);
			tv1.setText(message.logMsg);


		} catch(Exception ex)
		{Log.d( "LOG MESSAGE ADAPTER", "Error found while displaying the logs for " + position);}

		return rowView;

	}


}
