package com.calrivik.loggernetmobile;

import android.content.Intent;
import android.os.IBinder;

import com.calrivik.coratools.cora.device.FileController;
import com.calrivik.coratools.cora.device.FileController.CommandType;
import com.calrivik.coratools.cora.device.FileControllerClient;

/*  The FileControlService Class uses a file_controller object to
 *  manipulate files on a device
 */
public class FileControlService extends TransactionService implements FileControllerClient {

    /**
     * Static so a client can get the outcome without binding to the service. When it is null the
     * outcome is dropped.
     */
    public static FileControlInterface fileControlClient;

    String stationName;
    // used to run a program on start up after stopping the program already running on the device
    boolean runOnStartAfterStop;
    String fileName;
    String secondFileName;


    /*   onStartCommand is called before the service is started, allowing data to be passed to it as in
     *   an intent.  Here the station, file names and action are obtained from the intent and a file
     *   controller is started to carry out the action.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null) {
            // Restarted by the system with no work to carry out.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final FileController controller = new FileController();

        // The intent must carry extras; the station, both file names and the action are all read
        // from them.
        stationName = intent.getExtras().getString("stationName");
        fileName = intent.getExtras().getString("fileName");
        secondFileName = intent.getExtras().getString("secondFileName");

        controller.device_name = stationName;
        controller.file1 = fileName;
        controller.file2 = secondFileName;

        CommandType commandType;
        // Maps the integer action sent by callers onto a command, so callers must use this 0 to 21
        // numbering. Any other value falls back to command_unspecified, the same as 0.
        switch (intent.getExtras().getInt("fileControlAction")){
            case 0: commandType = CommandType.command_unspecified;
                break;
            case 1: commandType = CommandType.command_compile_and_run;
                break;
            case 2: commandType = CommandType.command_set_run_power_up;
                break;
            case 3: commandType = CommandType.command_make_hidden;
                break;
            case 4: commandType = CommandType.command_delete;
                break;
            case 5: commandType = CommandType.command_format;
                break;
            case 6: commandType = CommandType.command_compile_and_run_leave_data;
                break;
            case 7: commandType = CommandType.command_stop_program;
                break;
            case 8: commandType = CommandType.command_stop_program_and_delete_data;
                break;
            case 9: commandType = CommandType.command_memory_reset;
                break;
            case 10: commandType = CommandType.command_compile_and_run_no_power_up;
                break;
            case 11: commandType = CommandType.command_pause;
                break;
            case 12: commandType = CommandType.command_resume;
                break;
            case 13: commandType = CommandType.command_stop_delete_run;
                break;
            case 14: commandType = CommandType.command_stop_delete_run_no_power;
                break;
            case 15: commandType = CommandType.command_move;
                break;
            case 16: commandType = CommandType.command_move_stop_delete_run;
                break;
            case 17: commandType = CommandType.command_move_stop_delete_run_no_power;
                break;
            case 18: commandType = CommandType.command_copy;
                break;
            case 19: commandType = CommandType.command_copy_stop_delete_run;
                break;
            case 20: commandType = CommandType.command_copy_stop_delete_run_no_power;
                break;
            case 21: commandType = CommandType.command_compile_pause_reset_tables;
                break;
            default: commandType = CommandType.command_unspecified;
        }
        // Read before the controller starts so that on_complete sees the flag when the first
        // action finishes.
        runOnStartAfterStop = intent.getExtras().getBoolean("runOnStartAfterStop");
        controller.command = commandType;
        // The result comes back later through on_complete on this service.
        controller.start(this, ServerConnection.getInstance().getCommLink(),false);

        return START_STICKY;
    }

    /*  on_complete is called by the file controller object when the file action is complete.  If the
     *  program should also be set to run on start up, a second controller is started for that.
     *  Otherwise the outcome is passed to the registered client and the service is stopped.
     */
    @Override
    public void on_complete(FileController controller, final OutcomeType outcome){
        
        // Release the finished controller before a second one may be started for the same device.
        controller.finish();
        
        // The flag is checked whatever the outcome of the first action was.
        if (runOnStartAfterStop){

            // set runOnStartAfterStop to false so we don't try this again
            runOnStartAfterStop = false;

            // This controller's completion also comes back to on_complete. The flag is cleared by
            // then, so the client gets the outcome of the power-up step.
            final FileController nextController = new FileController();
            nextController.device_name = stationName;
            nextController.file1 = fileName;
            nextController.file2 = secondFileName;
            nextController.command = CommandType.command_set_run_power_up;
            nextController.start(this, ServerConnection.getInstance().getCommLink(), false);
        }
        else {
            if (fileControlClient != null) {
                fileControlClient.onFileActionFinished(outcome);
            }
            // The service stops only on this branch, after the last controller is done.
            stopSelf();
        }
    }   

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* not used */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
