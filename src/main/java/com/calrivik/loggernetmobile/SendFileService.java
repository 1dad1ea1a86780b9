/*
 * A started, unbound service sends a program file to a logger station over the shared link from
 * ServerConnection. onStartCommand reads the station, full path and file name from the intent,
 * configures a ProgramFileSender and starts it with this service as its client. Each sender
 * callback is forwarded to the static sendFileClient when one is set. on_complete finishes the
 * sender and stops the service.
 */
package com.calrivik.loggernetmobile;

import android.content.Intent;
import android.os.IBinder;

import com.calrivik.coratools.cora.device.FileSenderStreamSource;
import com.calrivik.coratools.cora.device.ProgramFileSender;
import com.calrivik.coratools.cora.device.ProgramFileSenderClient;

import java.io.FileInputStream;

public class SendFileService extends TransactionService implements ProgramFileSenderClient {
	
	/**
	 * Static listener assigned from outside; while it is null, progress and completion events are
	 * dropped.
	 */
	public static SendFileInterface sendFileClient;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent gives no file to send, so the service stops at once.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		String stationName = intent.getStringExtra("stationName");
		String fullFileName = intent.getStringExtra("fullFileName");
		String fileName = intent.getStringExtra("fileName");
		try {
			ProgramFileSender sender = new ProgramFileSender();
			sender.device_name = stationName;
			sender.logger_program_name = fileName;
			sender.prevent_first_stop = isFileOS(fileName);
			
			FileInputStream file = new FileInputStream(fullFileName);
			FileSenderStreamSource fileSource = new FileSenderStreamSource(file);
			// Uses the comm link from ServerConnection, so setCommLink must have run first; any
			// exception while opening or starting stops the service.
			sender.start(this, fileSource,ServerConnection.getInstance().getCommLink(), false);
		} catch (Exception ex) {
			stopSelf();
		}
		return START_STICKY;	
	}
	  
	// an operating system file has the .obj extension
	private boolean isFileOS(String fileName) {
		boolean result = false;
		
		// A leading dot does not count: ".obj" yields false, while "prog.OBJ" gives idx 4, ".OBJ",
		// and so true.
		int idx = fileName.lastIndexOf("."); 
		if (idx > 0) {
			String fileType = fileName.substring(idx, fileName.length());
			if (fileType.equalsIgnoreCase(".obj")) {
				result = true;
				}
		}
		return result;
	}

	@Override
	public void on_getting_tables(ProgramFileSender component) {
		if (sendFileClient != null) {
			sendFileClient.onGettingTables();
		}
	}

	@Override
	public void on_fragment_sent(ProgramFileSender component, long bytesSent, long bytesTotal) {
		if (sendFileClient != null) {
			sendFileClient.onFragmentSent(bytesSent, bytesTotal);
		}
	}

	@Override
	public void on_last_fragment_sent(ProgramFileSender component) {
		if (sendFileClient != null) {
			sendFileClient.onFileSent();
		}
		
	}

	@Override
	public void on_complete(ProgramFileSender component,
			OutcomeType outcome) {
		if (sendFileClient != null) {
			sendFileClient.onFileSendComplete(outcome);
		}
		
		component.finish();
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
}
