/*
 * Sends local files to a device one after another. onStartCommand reads numFiles pairs of source
 * and destination names into two parallel lists. sendFile starts a FileSender for the pair at the
 * head of the lists. on_complete removes that pair, then either sends the next file after a
 * success or reports once through FileSendClient and stops the service. Progress for the current
 * file is forwarded through on_fragment_sent.
 */
package com.calrivik.loggernetmobile;

import android.content.Intent;
import android.os.IBinder;

import com.calrivik.coratools.cora.device.FileSender;
import com.calrivik.coratools.cora.device.FileSenderClient;
import com.calrivik.coratools.cora.device.FileSenderStreamSource;

import java.io.FileInputStream;
import java.util.ArrayList;

public class FileSenderService extends TransactionService implements FileSenderClient {
    /**
     * Static so a client can receive callbacks without binding; while it is null, nothing is
     * reported.
     */
    public static FileSendInterface FileSendClient;

    String stationName;
    String currentFileName;

    /**
     * Kept in parallel with destinationFiles: index 0 of each is the file in transfer, and
     * on_complete removes both together.
     */
    private ArrayList<String> sourceFiles = new ArrayList<String>();
    private ArrayList<String> destinationFiles = new ArrayList<String>();
    FileSender sender;

    public int onStartCommand(Intent intent, int flags, int startId) {
        // a restart by the system delivers no intent, so there is nothing to send
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        stationName = intent.getExtras().getString("stationName");
        // Extras are keyed by index, destFileName0 and sourceFileName0 onward; with no numFiles
        // extra the count is 0 and sendFile stops the service at once.
        int numFiles = intent.getExtras().getInt("numFiles");
        for (int i = 0; i < numFiles; i++){
            destinationFiles.add(intent.getExtras().getString("destFileName"+i));
            sourceFiles.add(intent.getExtras().getString("sourceFileName"+i));
        }

        sendFile();

        return START_STICKY;
    }


    /**
     * Stops the service when nothing is queued; if the source cannot be opened or start throws,
     * the service stops without notifying the client.
     */
    public void sendFile (){
        if (destinationFiles.size() > 0){
            sender = new FileSender();
            sender.device_name = stationName;
            sender.logger_file_name = destinationFiles.get(0);
            FileInputStream input;
            try {
                input = new FileInputStream(sourceFiles.get(0));

                sender.start(this,
                        new FileSenderStreamSource(input),
                        ServerConnection.getInstance().getCommLink(),
                        false);
                // The bare file name set here is the name passed to the client in progress and
                // completion reports.
                currentFileName = ExtractFileName(sourceFiles.get(0));
            }
            catch (Exception e){
                stopSelf();
            }
        }
        else {
            stopSelf();
        }
    }

    /**
     * Returns the text after the last "/", so "/sdcard/a.cr1" gives "a.cr1". A string with no
     * slash, or whose only slash is at index 0, is returned unchanged.
     */
    private String ExtractFileName (String fileNamePath){
        String fileName = fileNamePath;
        int location = fileNamePath.lastIndexOf("/");

        if (location > 0){
            fileName = fileNamePath.substring(location + 1, fileNamePath.length());
        }

        return fileName;
    }

    public void on_complete(FileSender sender, final OutcomeType outcome) {

        destinationFiles.remove(0);
        sourceFiles.remove(0);

        sender.finish();
        this.sender = null;

        // The first failure ends the batch and leaves later files unsent; the client then gets the
        // name of the last file attempted.
        if (outcome == OutcomeType.outcome_success && destinationFiles.size() > 0){
            sendFile();
        }
        else {

            if(FileSendClient != null){
                FileSendClient.onFileSendComplete(currentFileName, outcome);
            }

            stopSelf();
        }
    }

    public void on_fragment_sent(FileSender sender, long bytes_sent, long bytes_total) {
        if(FileSendClient != null) {
            FileSendClient.onFragmentSent(currentFileName, bytes_sent, bytes_total);
        }
    }

    /**
     * Ends a transfer that is still running when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sender != null){
            sender.finish();
        }
    }

    /**
     * Returns null, so clients cannot bind and instead use the static callback field.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
