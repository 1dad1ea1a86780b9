/*
 * Downloads a queue of files from one station drive into a per-station public external storage
 * directory. The files are fetched one at a time, and each completion starts the next. Progress
 * goes to the static fileReceiver, and only the last file's outcome is reported to it before the
 * service stops.
 */
package com.calrivik.loggernetmobile;

import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.calrivik.coratools.cora.device.FileReceiver;
import com.calrivik.coratools.cora.device.FileReceiverClient;
import com.calrivik.coratools.cora.device.FileReceiverStreamSink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class GetFileService extends TransactionService  implements FileReceiverClient {

	static public FileReceiverInterface fileReceiver;
	String stationName;
	String deviceDrive;
	ArrayList<FileInfo> filesToGet;
	FileInfo file;
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
		// A null intent arrives when the system restarts a sticky service; there is nothing to
		// fetch, so the service stops.
		if (intent == null) {
			stopSelf();
			return (START_NOT_STICKY);
		}
		stationName = intent.getExtras().getString("stationName");
		deviceDrive = intent.getExtras().getString("deviceDrive");
		filesToGet = intent.getExtras().getParcelableArrayList("fileList");
		getFile();
    	return (START_STICKY);
    }
	
	/**
	 * Takes the head of the queue, so the list must be non-empty. A local file that cannot be
	 * opened is treated as a failed transfer, which keeps the queue moving.
	 */
	private void getFile() {
		file = filesToGet.get(0);
		filesToGet.remove(0);
		String fileName = file.getName();
		
		FileOutputStream output;
		try {
			File destination = getDestinationFile(fileName);
			if (destination == null) {
				throw new FileNotFoundException(fileName);
			}
			output = new FileOutputStream(destination);
			FileReceiver receiver = new FileReceiver();
			receiver.device_name = stationName ;
			// The drive prefix and file name are concatenated with no separator added.
			receiver.file_name = deviceDrive + fileName;
			ServerConnection connection = ServerConnection.getInstance();
			receiver.start(this, new FileReceiverStreamSink(output), connection.getCommLink(), false);
		} catch (FileNotFoundException e) {
			// Ends this file as a failed transfer would: the queue goes on, or fileReceiver is told.
			on_complete(null, FileReceiverClient.OutcomeType.outcome_failure_unknown);
		}
	}
	
	/**
	 * Creates the station directory and resolves the file under it. Null is returned when the
	 * canonical path falls outside that directory, for example for a name containing "..". An
	 * existing file is deleted first, so the download replaces it.
	 */
	private File getDestinationFile(String fn) {
		File result = null;
		String dirName = Utility.getStationDirectoryName(stationName);
		try {
			result = Environment.getExternalStoragePublicDirectory(dirName);
			result.mkdirs();
			String base = result.getCanonicalPath() + File.separator;
			dirName += fn;
			result = Environment.getExternalStoragePublicDirectory(dirName);
			if (!result.getCanonicalPath().startsWith(base)) {
				return null;
			}
			if (result.exists()) {
				result.delete();
			}
		} catch (Exception e) {
			stopSelf();
		}

		return (result);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    
	@Override
	public void on_fragment(FileReceiver component, long size) {
		// Reports bytes received against the expected size of the file currently being fetched.
		fileReceiver.onFragment(file.getName(), file.getFileSize(),size);
	}
	
	@Override
	public void on_complete(FileReceiver component, com.calrivik.coratools.cora.device.FileReceiverClient.OutcomeType outcome) {
		// Outcomes of files before the last are not passed on; only an empty queue reports and
		// stops.
		if (filesToGet.size() > 0) {
			getFile();
		} else {
			fileReceiver.onFileReceived(outcome);
			stopSelf();
		}
	}
}
