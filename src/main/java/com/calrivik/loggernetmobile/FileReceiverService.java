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
import java.io.IOException;
import java.util.ArrayList;

// receives files from the selected device and stores them locally

public class FileReceiverService extends TransactionService implements FileReceiverClient {

	/**
	 * Static so the client needs no binding. While it is null, progress and outcomes are dropped.
	 */
	public static FileReceiverInterface fileReceiver;
	
	String stationName;
	ArrayList<FileInfo> filesToGet;
	FileReceiver receiver;
    FileInfo file;
    FileInfo fileToView;
    String deviceDrive;
	
	/*   onStartCommand is called before the service is started, allowing data to be passed to it, in
	 *   this case the station name, device drive, and either a single file to view or a list of
	 *   files to get, obtained from an intent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
        // a restart by the system delivers no intent, so there is nothing to transfer
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        stationName = intent.getExtras().getString("stationName");
        deviceDrive = intent.getExtras().getString("deviceDrive");

        // The fileToView extra selects view mode: one file goes to the temp directory and
        // onViewFileReceived is called. Otherwise the fileList files go to the station directory.
        fileToView = (FileInfo)intent.getExtras().getParcelable("fileToView");

        // if it's not null we're getting a file to view and need to add it to filesToGet
        if (fileToView != null) {
            filesToGet = new ArrayList<FileInfo>();
            filesToGet.add(fileToView);
        }
        else { // it's null so we're getting files which we're going to put in the saved files list
            filesToGet = intent.getExtras().getParcelableArrayList("fileList");
        }

        getFile();
		
		return START_STICKY;
	}

    /**
     * Takes and removes the head of filesToGet, so the list must not be empty. Only one transfer
     * runs at a time; on_complete calls this again for the next file.
     */
    private void getFile(){
        //get first file to transfer
        file = filesToGet.get(0);
        //remove it from list
        filesToGet.remove(0);

        String fileName = file.getName();

        try{
            File destination = getDestinationFile(fileName);
            if (destination == null) {
                stopSelf();
                return;
            }
            FileOutputStream output = new FileOutputStream(destination);

            receiver = new FileReceiver();
            receiver.device_name = stationName;
            // deviceDrive is prefixed to the name with no separator added.
            receiver.file_name = deviceDrive + fileName;

            // specify the sink to which we should forward the obtained file.
            receiver.start(this, new FileReceiverStreamSink(output), ServerConnection.getInstance().getCommLink(),false);
        }
        catch (FileNotFoundException e){
            stopSelf();
        }
    }

    /**
     * Returns null when fileName would resolve outside the target directory. fileName is appended
     * to the directory string with no separator added. An existing local file with that name is
     * deleted first.
     */
    private File getDestinationFile(String fileName) {
        // If we are viewing the file we store it in the temp folder.  Otherwise we store it in the
        // station directory.
        File theDir = null;
        String directory;
        if (fileToView == null){
            directory = Utility.getStationDirectoryName(stationName);
        }
        else {
            directory = Utility.getTempDirectoryName();
        }

        try {
            //create directory if it doesn't exist
            theDir = Environment.getExternalStoragePublicDirectory(directory);
            theDir.mkdirs();
            File baseDir = theDir;

            directory = directory + fileName;
            theDir = Environment.getExternalStoragePublicDirectory(directory);
            if (!isWithinDirectory(baseDir, theDir)) {
                return null;
            }
            if(theDir.exists()){
                theDir.delete();
            }
        }
        catch(Exception e){
            stopSelf();
        }

        return theDir;
    }

    private static boolean isWithinDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Adding the separator stops a sibling such as "station2" from matching the base
            // "station". The base directory itself also fails.
            return targetPath.startsWith(basePath + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }
	
	/* This method reports the number of bytes received for the current file to the client.
	 */
	@Override
	public void on_fragment(FileReceiver receiver, long bytes_received) {

        if(fileReceiver != null) {
            // The total comes from the listing and is 0 when the device gave no size.
            fileReceiver.onFragment(file.getName(), file.getFileSize(), bytes_received);
        }
	}

	
	/*  on_complete is called by the file_receiver object when the transaction is complete.  If it
	 *  succeeded and files remain, the next file is requested.  Otherwise the client is informed of
	 *  the outcome and the service is stopped.
	 */
	@Override
	public void on_complete(FileReceiver receiver, final OutcomeType outcome) {
		
		receiver.finish();
        this.receiver = null;

        // A failure ends the batch: the remaining files are not fetched and the client sees only
        // the last outcome.
        if (outcome == OutcomeType.outcome_success  &&  filesToGet.size() > 0){
            getFile();
        }
        else {

            if (fileReceiver != null) {

                if (fileToView != null){
                    fileReceiver.onViewFileReceived(fileToView.getName(), outcome);
                }
                else {
                    fileReceiver.onFileReceived(outcome);
                }
            }
            stopSelf();

        }
	}	

	@Override
	public void onDestroy() {

        // receiver is cleared in on_complete, so this finishes only a transfer still in progress.
        if(receiver != null)
		    receiver.finish();
		
		super.onDestroy();
	}

    /* not used */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
