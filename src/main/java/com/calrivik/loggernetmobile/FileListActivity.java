/*
 * Shows the files on one drive of a station, tracks which of them the user has selected, and turns
 * that selection into drive operations: delete, format, run-option changes, download, view and
 * upload. Each of these operations is started by sending an Intent to a service, and this activity
 * then puts itself in that service's static client field so that progress and completion come back
 * through the callback interfaces it implements. Deletes, and the stop, clear and format steps of
 * a format, run one at a time, and onFileActionFinished starts each step when the previous one
 * succeeds, using flags and a queue kept in fields. After file control and sends, the list is
 * reloaded with a FilesLister and then program statistics are fetched for the adapter; fileList is
 * the same object as drive.fileList, so a reload also replaces the drive's list. The options menu
 * is rebuilt from the selection count each time it is prepared.
 */
package com.calrivik.loggernetmobile;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.calrivik.coratools.cora.device.FileController;
import com.calrivik.coratools.cora.device.FileControllerClient;
import com.calrivik.coratools.cora.device.FileReceiverClient;
import com.calrivik.coratools.cora.device.FileSenderClient;
import com.calrivik.coratools.cora.device.FilesLister;
import com.calrivik.coratools.cora.device.FilesListerClient;
import com.calrivik.coratools.cora.device.FilesListerEntry;
import com.calrivik.coratools.cora.device.ProgramStats;
import com.calrivik.coratools.cora.device.ProgramStatsGetter;
import com.calrivik.coratools.cora.device.ProgramStatsGetterClient;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class FileListActivity extends FragmentActivity implements
        RunOptionsDialog.RunOptionsDialogListener, FileControlInterface,
        FilesListerClient,
        FileTransferDialog.FileTransferDialogListener,
        FileReceiverInterface, FileSendInterface, ProgramStatsGetterClient {

    // used by this activity to define DeleteFiles operations
    ArrayList<String> filesToDelete = new ArrayList<String>();
    /**
     * Selected entries captured when a download starts; onFileReceived reads their names again to
     * hand them to the downloaded-files screen, so the list must not change until that transfer
     * ends.
     */
    ArrayList<FileInfo> filesToGet = new ArrayList<FileInfo>();
    /**
     * Local paths returned by the file browser; SendFiles turns each one into an indexed pair of
     * source and destination extras.
     */
    ArrayList<String> filesToSend = new ArrayList<String>();
    /**
     * Station name sent with every service, lister and stats request, and used to build the local
     * station directory.
     */
    String stationName;

    /**
     * Same list object as drive.fileList once onCreate runs, so when Refresh or the lister
     * callback clears or refills it, the drive's list read by StartFormat and SearchDrive changes
     * too.
     */
    ArrayList<FileInfo> fileList;
    /**
     * Compared with 64 in onPrepareOptionsMenu and given to DeviceSupport to look up the program
     * extensions in isExecutable.
     */
    int stationType;
    FileListAdapter adapter;
    /**
     * Name of the program flagged run-now; rebuilt from the lister entries on each refresh,
     * overwritten by StartFormat, and passed to the run-options dialog.
     */
    String runNowProg;
    /**
     * Taken first from the launching intent and later replaced by the level the files lister
     * reports; run options appear only when it is above OPERATOR.
     */
    int accessLevel;

    // Run Options Dialog state
    boolean isRunNow, isRunOnStart;
    /**
     * File named in the run-options dialog result; SetRunOptions sends runOptsAction for it.
     */
    String runOptionsFile;
    /**
     * Main command chosen in onOkClick; command_unspecified means only the power-up setting
     * changes, and that case skips the confirmation.
     */
    FileController.CommandType runOptsAction;
    /**
     * Sent with every file control intent; it is set only in onOkClick and is reset by
     * onFileActionFinished before any follow-up command, so follow-ups go out with false.
     */
    boolean makeRunOnStartAfterStop = false;

    /**
     * Set when a format must first stop a program and then clear a different power-up program;
     * onFileActionFinished turns it into needToFormat once it sends the clear.
     */
    boolean clearRunOptionsToFormat = false;
    /**
     * When true, the next successful file control result starts the format of the drive.
     */
    boolean needToFormat = false;
    /**
     * Asks onFileActionFinished to clear the power-up program after the main run-options command
     * succeeds; declining or cancelling the confirmation resets it.
     */
    boolean clearRunOnStart = false;

    /**
     * True while the list shows search results instead of fileList; the back key then restores the
     * full list instead of leaving.
     */
    boolean displayingSearchResults = false;
    /**
     * Set whenever a file control service starts; it decides whether result code 1 or 0 is
     * returned when the activity is left.
     */
    boolean needToRefresh = false;
    /**
     * Drive being browsed; its name prefixes every remote file name, and its list backs the
     * adapter.
     */
    DeviceDrive drive;

    /**
     * On first launch the settings come from the intent extras; after recreation they come from
     * the bundle that onSaveInstanceState writes under the same keys. The adapter must exist
     * before getProgramStats runs, because if the stats request fails to start, that method calls
     * adapter.notifyDataSetChanged.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        setContentView(R.layout.file_list);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (inState == null) {
            drive = getIntent().getExtras().getParcelable("DeviceDrive");
            stationName = getIntent().getExtras().getString("Station");
            runNowProg = getIntent().getExtras().getString("ProgramName");
            stationType = getIntent().getExtras().getInt("StationType");
            accessLevel = getIntent().getExtras().getInt("accessLevel");

        } else {
            drive = inState.getParcelable("DeviceDrive");
            stationName = inState.getString("Station");
            runNowProg = inState.getString("ProgramName");
            stationType = inState.getInt("StationType");
            accessLevel = inState.getInt("accessLevel");
        }

        actionBar
                .setTitle(stationName + " " + drive.getDriveName());

        fileList = new ArrayList<FileInfo>();

        fileList = drive.fileList;

        ListView listView = (ListView) findViewById(R.id.listView);

        adapter = new FileListAdapter(this, fileList);
        listView.setAdapter(adapter);


        // start acquisition of the program stats

        getProgramStats();
    }

    /**
     * Only these five values are written; search mode, the transfer lists and the run-option and
     * format flags are not kept when the activity is recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("DeviceDrive", drive);
        outState.putString("Station", stationName);
        outState.putString("ProgramName", runNowProg);
        outState.putInt("StationType", stationType);
        outState.putInt("accessLevel", accessLevel);


    }

    /**
     * The first back press in search mode only leaves the search, putting the full fileList back
     * in a new adapter. Otherwise back finishes the activity, returning result 1 if a file control
     * service was started and 0 if not, after emptying the temporary download directory.
     */
    public void onBackPressed() {

        if (displayingSearchResults) {
            displayingSearchResults = false;

            ActionBar actionBar = getActionBar();
            actionBar.setTitle(stationName + " "
                    + drive.getDriveName());

            // refill listview with the full file list

            if (drive != null) {
                ListView listView = (ListView) findViewById(R.id.listView);
                adapter = new FileListAdapter(this, fileList);
                listView.setAdapter(adapter);
            } else {
                super.onBackPressed();
            }
        } else {

            if (needToRefresh)
                setResult(1);
            else
                setResult(0);

            // Files opened through View are downloaded into the temporary directory, which is
            // removed here before leaving.
            deleteTempFiles();

            super.onBackPressed();
        }
    }

    // option menus


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        // Rebuilds the menu from scratch on each call, based on how many files are selected, using
        // fixed item ids: 1 delete, 2 run options, 3 format, 4 get, 5 send, 6 view.
        // onOptionsItemSelected dispatches on these same numbers, so both methods must change
        // together. With no selection the menu offers format and send, with one it offers delete,
        // get, view and possibly run options, and with more it offers delete and get showing the
        // count; a limited device only gets get and view.
        int numSelected = 0;
        menu.clear();
        String fileName = "";
        FileInfo file;
        boolean isLimited;
        MenuItem item;

        isLimited = stationType == 64; // limited device type

        item = menu.add(0, SEARCH, 0, getString(R.string.search));
        item.setIcon(R.drawable.ic_action_search_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, REFRESH, 0, getString(R.string.refresh));
        item.setIcon(R.drawable.ic_action_refresh_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        for (int i = 0; i < fileList.size(); i++) {
            file = fileList.get(i);
            if (file.getSelected()) {
                numSelected++;
                // After the loop fileName holds the last selected name; it is only used when
                // exactly one file is selected.
                fileName = file.getName();
            }
        }

        if (isLimited) {
            if (numSelected == 1) {
                menu.add(0, 4, 0, getString(R.string.get_file))
                        .setIcon(R.drawable.ic_menu_download);
                menu.add(0, 6, 0, getString(R.string.view_file))
                        .setIcon(R.drawable.ic_menu_view);
            } else if (numSelected > 1) {
                menu.add(
                        0,
                        4,
                        0,
                        String.format(getString(R.string.get_num_files),
                                numSelected)).setIcon(
                        R.drawable.ic_menu_download);
            }
        } else {

            switch (numSelected) {
                case 0:
                    menu.add(0, 3, 0, getString(R.string.format_device))
                            .setIcon(R.drawable.ic_menu_erase);
                    menu.add(0, 5, 0, getString(R.string.send_file))
                            .setIcon(R.drawable.ic_menu_upload);
                    break;
                case 1:
                    menu.add(0, 1, 0, getString(R.string.delete_file))
                            .setIcon(R.drawable.ic_menu_trash);
                    menu.add(0, 4, 0, getString(R.string.get_file))
                            .setIcon(R.drawable.ic_menu_download);
                    menu.add(0, 6, 0, getString(R.string.view_file))
                            .setIcon(R.drawable.ic_menu_view);
                    if (isExecutable(fileName) && accessLevel > OPERATOR) // requires more than operator access
                        menu.add(0, 2, 0,
                                getString(R.string.run_options)).setIcon(
                                R.drawable.ic_menu_play);
                    break;
                default:
                    menu.add(
                            0,
                            1,
                            0,
                            String.format(getString(R.string.delete_num_files),
                                    numSelected)).setIcon(R.drawable.ic_menu_trash);
                    menu.add(
                            0,
                            4,
                            0,
                            String.format(getString(R.string.get_num_files),
                                    numSelected)).setIcon(
                            R.drawable.ic_menu_download);
                    break;
            }
        }

        super.onCreateOptionsMenu(menu);

        return true;
    }

    // check to see if the extension on the parameter fileName is
    // in the list of executable extensions
    private boolean isExecutable(String fileName) {
        // Upper-cases the extension, dot included, and tests whether it appears as a substring of
        // the upper-cased program-type list for this station type; for example 'run.cr1' gives
        // '.CR1'. A name with no dot, or whose only dot is the first character, is never
        // executable, because extIndex must be above 0.
        String filterList = DeviceSupport.deviceTypeToProgramTypes(this.stationType).toUpperCase();
        int extIndex = fileName.lastIndexOf(".");
        boolean result = false;

        if (extIndex > 0) {
            String fileExt = fileName.substring(extIndex, fileName.length()).toUpperCase();
            result = filterList.contains(fileExt);
        }

        return result;
    }

    /**
     * OPERATOR equals the access-level threshold used for run options. GET_FILE, VIEWFILE and
     * SEND_FILE are the request codes of the storage permission requests below.
     */
    final int OPERATOR = 2000;
    final int GET_FILE = 2001;
    final int VIEWFILE = 2002;
    final int SEND_FILE = 2003;
    /**
     * Menu ids for search and refresh, kept apart from the ids 1 to 6 that onPrepareOptionsMenu
     * adds.
     */
    final int SEARCH = 20;
    final int REFRESH = 21;

    /**
     * Returns false when the superclass handles the item and true for every other id, known or
     * not. Get, view and send first check a storage permission; when it is missing, the action
     * waits for onRequestPermissionsResult under the matching request code.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        if (!super.onOptionsItemSelected(item)) {
            processed = true;

            switch (item.getItemId()) {
                case 4:
                    // Get a file
                    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                    int permissionCode = GET_FILE;

                    if (hasPermission(permission, permissionCode)) {
                        ConfirmGet();
                    }
                    break;

                case 1:
                    // Delete
                    TryDelete();
                    break;

                case 3:
                    // Format
                    TryFormat();
                    break;

                case 2:
                    // Run options
                    ChangeRunOptions();
                    break;

                case 5:
                    // Send a file
                    permission = "android.permission.READ_EXTERNAL_STORAGE";
                    permissionCode = SEND_FILE;

                    if (hasPermission(permission, permissionCode)) {
                        sendProgram();
                    }
                    break;

                case 6:
                    // View a file
                    permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                    permissionCode = VIEWFILE;

                    if (hasPermission(permission, permissionCode)) {
                        ViewFile();
                    }
                    break;

                case SEARCH:
                    onSearchRequested();
                    break;

                case REFRESH:
                    // The waiting dialog is shown only if the lister started; on_complete closes
                    // it.
                    if (Refresh()) {
                        ShowWaitingDialog(getString(R.string.refreshing));
                    }
                    break;

                case android.R.id.home:
                    // The home button behaves like the back key, so in search mode it only leaves
                    // the search.
                    onBackPressed();
                    break;

                default:
                    break;
            }
        } else {
            processed = false;
        }

        return processed;
    }


    /**
     * Returns true only when the named permission is already granted. Otherwise it asks for both
     * storage permissions together under permissionCode and returns false, so the caller does
     * nothing for now.
     */
    public boolean hasPermission(String permission, int permissionCode) {
        boolean granted = false;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            ActivityCompat.requestPermissions(this, permissions, permissionCode);
        } else {
            granted = true;
        }

        return granted;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] grantedPermissions, int[] grantResults) {

        // Only grantResults[0], the answer for the first permission in the requested array,
        // decides whether the waiting action runs; a refusal drops it without a message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case GET_FILE:
                    ConfirmGet();
                    break;

                case VIEWFILE:
                    ViewFile();
                    break;

                case SEND_FILE:
                    sendProgram();
                    break;
            }
        }
    }

    /**
     * Builds a cancelable yes/no dialog whose buttons have no listeners; each caller replaces both
     * buttons with setButton before showing it.
     */
    public AlertDialog CreateConfirmDialog(String title, String msgStr) {

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
                FileListActivity.this);
        confirmDialog.setCancelable(true);
        confirmDialog.setTitle(title);
        confirmDialog.setMessage(msgStr);
        confirmDialog.setInverseBackgroundForced(true);
        confirmDialog.setPositiveButton(getString(R.string.yes), null);
        confirmDialog.setNegativeButton(getString(R.string.no), null);
        return confirmDialog.create();
    }

    /**
     * Delete runs only after the user confirms; No closes the dialog without touching the
     * selection.
     */
    private void TryDelete() {
        AlertDialog alert = CreateConfirmDialog(
                getString(R.string.confirm_action),
                getString(R.string.confirm_delete));
        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DeleteFiles();
                        dialog.dismiss();
                    }
                });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alert.show();
    }

    /**
     * Queues the names of all selected files but sends only the first delete. The head of
     * filesToDelete is the file in progress; onFileActionFinished removes it on success, sends the
     * next one, and refreshes the list once the queue is empty.
     */
    private void DeleteFiles() {

        FileInfo file;
        filesToDelete.clear();
        for (int i = 0; i < fileList.size(); i++) {
            file = fileList.get(i);
            if (file.getSelected()) {
                filesToDelete.add(file.getName());
            }
        }

        // initiate the first delete operation; the rest follow as each
        // one finishes

        if (filesToDelete.size() > 0) {
            ShowWaitingDialog(getString(R.string.deleting_files));

            PerformFileAction(filesToDelete.get(0), "",
                    FileController.CommandType.command_delete);
        }
    }

    /**
     * Starts the file control service with one command. The activity registers itself as the
     * service's static client after startService returns, so the result comes back through
     * onFileActionFinished; if startService throws, the client is cleared and needToRefresh stays
     * unchanged.
     */
    private void PerformFileAction(String fileName, String secondFileName,
                                   FileController.CommandType action) {
        String file = fileName;
        String file2 = secondFileName;

        // Empty names stay empty instead of getting the drive prefix; this class clears the
        // power-up program by sending an empty name. A format names the drive itself. Other names
        // become drive-relative, e.g. drive "A:" and "prog.txt" give "A:prog.txt".
        if (!file.equals("") && action != FileController.CommandType.command_format)
            file = drive.getDriveName() + fileName;

        // The second name gets the same drive prefix and stays empty when none is given.
        if (!file2.equals(""))
            file2 = drive.getDriveName() + file2;

        Intent intent = new Intent(this.getApplicationContext(),
                FileControlService.class);
        intent.putExtra("stationName", stationName);
        intent.putExtra("fileName", file);
        intent.putExtra("secondFileName", file2);
        intent.putExtra("fileControlAction", action.get_value());
        intent.putExtra("runOnStartAfterStop", makeRunOnStartAfterStop);
        try {
            this.startService(intent);
            FileControlService.fileControlClient = this;
            needToRefresh = true;
        } catch (Exception e) {
            FileControlService.fileControlClient = null;
        }
    }

    /**
     * Format also needs confirmation; StartFormat may turn it into a chain of commands.
     */
    private void TryFormat() {
        AlertDialog alert = CreateConfirmDialog(
                getString(R.string.confirm_action),
                getString(R.string.confirm_format));

        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StartFormat();
                        dialog.dismiss();
                    }
                });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alert.show();
    }

    /**
     * Finds the run-now and run-on-start programs on the drive, stopping the scan once both are
     * found, and decides what must happen before the format. Example: with 'a.cr1' running and
     * 'b.cr1' set to run on start, a stop is sent; when it succeeds the power-up program is
     * cleared, when that succeeds the drive is formatted, and when that succeeds the list is
     * refreshed. When the same file has both flags, the format follows the stop directly.
     */
    private void StartFormat() {
        String runNowFile = "";
        String runOnStartFile = "";

        boolean runOptsEnabled = false;

        for (int i = 0; i < drive.fileList.size(); i++) {
            if (drive.fileList.get(i).getRunNow()) {
                runNowFile = drive.fileList.get(i).getName();
                runNowProg = runNowFile;
                runOptsEnabled = true;
            }
            if (drive.fileList.get(i).getRunOnStart()) {
                runOnStartFile = drive.fileList.get(i).getName();
                runOptsEnabled = true;
            }

            if (!(runNowFile.equals("")) && !(runOnStartFile.equals("")))
                break;
        }

        if (runOptsEnabled) {

            if (!runNowFile.equals("")) {
                PerformFileAction(runNowFile, "",
                        FileController.CommandType.command_stop_program);

                if (!(runNowFile.equalsIgnoreCase(runOnStartFile)))
                    clearRunOptionsToFormat = true;
                else
                    needToFormat = true;
            } else if (!runOnStartFile.equals("")) {
                // Nothing is running but a power-up program is set, so clearing it with an empty
                // name comes first and the format follows.
                PerformFileAction("", "",
                        FileController.CommandType.command_set_run_power_up);
                needToFormat = true;
            }
        } else
            PerformFileAction(drive.getDriveName(), "",
                    FileController.CommandType.command_format);

        // One spinner stays up across the whole chain; its text changes when the final refresh
        // starts, and either on_complete or a failure closes it.
        ShowWaitingDialog(getString(R.string.formating_device));
    }

    /**
     * Records the selected file's current flags before the dialog opens; onOkClick compares the
     * chosen option with them to decide which commands are needed.
     */
    private void ChangeRunOptions() {
        FileInfo file = getSelectedFile();

        if (file != null) {
            isRunNow = file.getRunNow();
            isRunOnStart = file.getRunOnStart();

            RunOptionsDialog dialog = new RunOptionsDialog();
            dialog.setRunOptions(runNowProg, file);
            dialog.show(getFragmentManager(), "Run_Options");
        }
    }

    /**
     * Returns the first selected entry in list order, or null when nothing is selected.
     */
    public FileInfo getSelectedFile() {
        FileInfo selectedFile = null;

        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).getSelected()) {
                selectedFile = fileList.get(i);
                break;
            }
        }
        return selectedFile;
    }

    /**
     * Cancelling the run-options dialog discards the recorded flags and target name.
     */
    @Override
    public void onCancelClick(DialogFragment dialog) {
        isRunNow = false;
        isRunOnStart = false;
        runOptionsFile = "";
    }

    /**
     * Turns the dialog's option code and the file's recorded flags into at most one main command
     * plus a power-up change. Example: code 14 on a running file 'p.cr1' with CardOpt true chooses
     * command_stop_program with runOnStartProgram 'p.cr1', so makeRunOnStartAfterStop becomes true
     * and, once confirmed, the stop is sent with that flag. Code 16 on a running file that is not
     * set to run on start chooses command_set_run_power_up as the main command.
     */
    @Override
    public void onOkClick(DialogFragment dialog) {
        RunOptionsDialog optionsDialog = (RunOptionsDialog) dialog;
        boolean setRunOnStartProgram = false;
        String runOnStartProgram = "";
        runOptionsFile = optionsDialog.resultIntent.getExtras()
                .getString("ProgName");
        clearRunOnStart = false;
        boolean keepData = optionsDialog.resultIntent.getExtras().getBoolean(
                "CardOpt");
        runOptsAction = FileController.CommandType.command_unspecified;

        switch (optionsDialog.runOpts) {
            case 10:
                if (isRunNow) {
                    if (keepData)
                        runOptsAction = FileController.CommandType.command_stop_program;
                    else
                        runOptsAction = FileController.CommandType.command_stop_program_and_delete_data;
                }

                if (isRunOnStart)
                    clearRunOnStart = true;
                break;
            case 12:
                if (!isRunNow) {
                    if (keepData)
                        runOptsAction = FileController.CommandType.command_compile_and_run_no_power_up;
                    else
                        runOptsAction = FileController.CommandType.command_stop_delete_run_no_power;
                }

                if (isRunOnStart) {
                    clearRunOnStart = true;
                    setRunOnStartProgram = true;
                }
                break;
            case 14:
                if (isRunNow) {
                    if (keepData)
                        runOptsAction = FileController.CommandType.command_stop_program;
                    else
                        runOptsAction = FileController.CommandType.command_stop_program_and_delete_data;

                    runOnStartProgram = runOptionsFile;
                    setRunOnStartProgram = true;
                }

                if (!isRunOnStart) {
                    runOnStartProgram = runOptionsFile;
                    setRunOnStartProgram = true;
                }
                break;
            case 16:
                if (!isRunNow) {

                    if (keepData)
                        runOptsAction = FileController.CommandType.command_compile_and_run;
                    else
                        runOptsAction = FileController.CommandType.command_stop_delete_run;

                } else if (!isRunOnStart) {
                    runOptsAction = FileController.CommandType.command_set_run_power_up;
                }
                break;

            default:
                break;
        }

        // With no main command, only the power-up change is sent and no confirmation is asked;
        // when neither flag is set, nothing is sent at all.
        if (runOptsAction == FileController.CommandType.command_unspecified) {
            makeRunOnStartAfterStop = false;
            if (setRunOnStartProgram)
                PerformFileAction(runOnStartProgram, "",
                        FileController.CommandType.command_set_run_power_up);
            else if (clearRunOnStart)
                PerformFileAction("", "",
                        FileController.CommandType.command_set_run_power_up);
        } else {
            // The service is asked to set run-on-start after the stop only when a program name is
            // given, and only the code 14 branch fills runOnStartProgram.
            makeRunOnStartAfterStop = setRunOnStartProgram
                    && !runOnStartProgram.equals("");
            ConfirmRunOptions();
        }
    }

    /**
     * Asks the user to confirm a main run-options command. Declining or cancelling resets
     * clearRunOnStart, so a later successful command does not clear the power-up program.
     */
    private void ConfirmRunOptions() {
        AlertDialog alert = CreateConfirmDialog(
                getString(R.string.confirm_action),
                getString(R.string.confirm_runopts_change));
        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SetRunOptions();
                        dialog.dismiss();
                    }
                });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearRunOnStart = false;
                        dialog.dismiss();
                    }
                });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                clearRunOnStart = false;
            }
        });
        alert.show();
    }

    /**
     * Sends the command chosen in onOkClick; any pending power-up clear follows from
     * onFileActionFinished.
     */
    private void SetRunOptions() {
        PerformFileAction(runOptionsFile, "", runOptsAction);
        ShowWaitingDialog(getString(R.string.setting_attributes) + " "
                + runOptionsFile);
    }

    // File Get Operation Start

    private void ConfirmGet() {
        // Collects the selected entries and checks each one against the local station directory;
        // FileExists runs for every file because it is called before the ||. If any local copy
        // exists, the user must confirm the overwrite before GetFiles starts.
        FileInfo file;
        boolean exists = false;

        filesToGet.clear();
        for (int i = 0; i < fileList.size(); i++) {
            file = fileList.get(i);
            if (file.getSelected()) {
                filesToGet.add(file);
                exists = FileExists(file.getName()) || exists;
            }
        }

        if (exists) {
            AlertDialog alert = CreateConfirmDialog(
                    getString(R.string.confirm_action),
                    getString(R.string.confirm_overwrite));
            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            GetFiles();
                        }
                    });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alert.show();
        } else
            GetFiles();
    }

    /**
     * Maps a remote name to its local copy by dropping everything up to the first colon; for
     * example 'A:data.dat' becomes 'data.dat' under the station directory in public external
     * storage. A name with no colon is used whole, since indexOf returns -1.
     */
    private boolean FileExists(String fileName) {
        int colonIndex =  fileName.indexOf(":");
        String relPath =  fileName.substring(colonIndex + 1, fileName.length());

        // generate the destination storage directory
        String destDir = Utility.getStationDirectoryName(stationName);
        File file = Environment.getExternalStoragePublicDirectory(destDir + relPath);

        return file.exists();
    }

    /**
     * Starts the receiver service with the whole list of selected entries. The currentTitle set
     * here becomes the title of the progress dialog, which is created on the first progress
     * callback.
     */
    private void GetFiles() {
        // start the receiver service to request the selected files from the
        // station

        if (filesToGet.size() > 0) {
            Intent intent = new Intent(this, FileReceiverService.class);
            intent.putExtra("stationName", stationName);
            intent.putExtra("deviceDrive", drive.getDriveName());
            intent.putExtra("fileList", filesToGet);

            try {
                this.startService(intent);
                FileReceiverService.fileReceiver = this;
                currentTitle = getString(R.string.getting_files);
            } catch (Exception e) {
                FileReceiverService.fileReceiver = null;
            }
        } else {
            // Reached when the selection is empty.
            Utility.showMessage(this, this.getString(R.string.select_files_to_get));
        }
    }

    // callback that fires to provide progress updates to the user interface
    // components
    public void onFragment(String fileName, long totalBytes, long totalReceived) {
        // Progress for each received fragment is passed on, as size and amount done, to the shared
        // progress dialog.
        UpdateProgressDlg(fileName, totalBytes, totalReceived);
    }

    // callback to indicate the file has been received
    public void onFileReceived(FileReceiverClient.OutcomeType outcomeType) {
        // Closes the progress dialog whatever the outcome; only a success opens the
        // downloaded-files screen with the names of the requested files, and a failure shows
        // nothing more.
        CloseDialogs();

        ArrayList<String> fileNames = new ArrayList<String>();

        for (int i = 0; i < filesToGet.size(); i++) {
            fileNames.add(filesToGet.get(i).getName());
        }

        if (outcomeType == FileReceiverClient.OutcomeType.outcome_success) {
            Intent intent = new Intent(this, DownloadedFilesActivity.class);
            intent.putStringArrayListExtra("files", fileNames);
            intent.putExtra("stationName", stationName);
            intent.putExtra("currDrive", drive.getDriveName());
            startActivity(intent);
        }
    }

    // File Get Operation End

    // File Send Start

    protected void sendProgram() {

        // Creates the station directory if needed so the file browser can open there; the chosen
        // files come back in onActivityResult under request code 0.
        File stationDir = Environment
                .getExternalStoragePublicDirectory(Utility
                        .getStationDirectoryName(stationName));
        if (!stationDir.exists())
            stationDir.mkdirs();

        Intent intent = new Intent(this, OfflineFileBrowserActivity.class);
        intent.putExtra("rootdir", stationDir.getAbsolutePath());
        intent.putExtra("selectFileMode", false);
        intent.putExtra("fileFilter", "");
        intent.putExtra("sendingFiles", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Only resultCode is tested, so any RESULT_OK result is read as the browser's 'fileList' and
     * sent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            filesToSend = data.getStringArrayListExtra("fileList");
            SendFiles();
        }

    }

    // extract the file name from the file path
    private String ExtractFileName(String sourceFileName) {
        // Returns the part after the last slash, so '/sdcard/st/prog.cr1' gives 'prog.cr1'; with
        // no slash, or with a slash only at index 0, the input is returned unchanged.
        String destFileName = sourceFileName;

        int afterIndex = sourceFileName.lastIndexOf("/");

        if (afterIndex > 0)
            destFileName = sourceFileName.substring(afterIndex + 1,
                    sourceFileName.length());

        return destFileName;
    }

    /**
     * Passes the files as numFiles plus indexed extras destFileName0, sourceFileName0 and so on.
     * Each destination is the drive name followed by the bare file name, for example 'A:prog.cr1'.
     * As with the other services, the activity registers as the static send client after the
     * start.
     */
    private void SendFiles() {

        // begin one or more asynch operations sending the files using an
        // asynch network operation

        Intent intent = new Intent(this, FileSenderService.class);
        intent.putExtra("stationName", stationName);
        intent.putExtra("numFiles", filesToSend.size());

        for (int i = 0; i < filesToSend.size(); i++) {
            String sourceFileName = filesToSend.get(i);
            intent.putExtra("destFileName" + i, drive.getDriveName() + ExtractFileName(sourceFileName));
            intent.putExtra("sourceFileName" + i, sourceFileName);
        }

        try {
            this.startService(intent);
            FileSenderService.FileSendClient = this;
            currentTitle = getString(R.string.sending_files);
        } catch (Exception e) {
            FileSenderService.FileSendClient = null;
        }
    }

    // callback that fires to provide progress updates
    public void onFragmentSent(String fileName, long totalTransferred,
                               long totalBytes) {
        // The arguments arrive as amount transferred then total, and are swapped into
        // UpdateProgressDlg's size-then-done order.
        UpdateProgressDlg(fileName, totalBytes, totalTransferred);
    }

    // callback fires when the file is sent and indicates the file name
    // and the outcome
    public void onFileSendComplete(String fileName,
                                   FileSenderClient.OutcomeType outcomeType) {

        // close any dialogs we have
        // update the view with the new set of files on the station

        CloseDialogs();
        // The list is reloaded after every send, whatever its outcome, without a waiting dialog;
        // if the reload fails to start, it shows its own message.
        Refresh();

        // show a toast if there was an error
        if (outcomeType != FileSenderClient.OutcomeType.outcome_success)
            Utility.showToastLong(
                    this,
                    getString(R.string.file_send_failed)
                            + " "
                            + outcomeType.toString());
    }

    // File Send End

    // File Get Operation for View Start

    private void ViewFile() {
        // Downloads only the first selected file, under the 'fileToView' extra, so completion
        // arrives in onViewFileReceived and not in onFileReceived.
        FileInfo file = getSelectedFile();
        if (file != null) {
            Intent intent = new Intent(this, FileReceiverService.class);
            intent.putExtra("stationName", stationName);
            intent.putExtra("deviceDrive", drive.getDriveName());
            intent.putExtra("fileToView", file); // we pass only one file to be received

            try {
                this.startService(intent);
                FileReceiverService.fileReceiver = this;
                currentTitle = getString(R.string.getting_file); // single file to be received; title is slightly different from GetFiles
            } catch (Exception e) {
                FileReceiverService.fileReceiver = null;
            }
        } else {
            Utility.showMessage(this, this.getString(R.string.select_files_to_get));
        }
    }
    /**
     * Picks a viewer by the extension of the downloaded file in the temporary directory: 'dat'
     * opens the data viewer, 'vw' the VW viewer, program files the program viewer, and anything
     * else an external ACTION_VIEW activity. Nothing opens if the download failed or the file is
     * missing.
     */
    public void onViewFileReceived(String fileName, FileReceiverClient.OutcomeType outcomeType) {
        // called when the download operation is complete. If successful, the
        // downloaded file is located in the temporary directory and opened
        // in a viewer.
        Intent intent;
        File file;
        CloseDialogs();

        if (outcomeType == FileReceiverClient.OutcomeType.outcome_success) {
            // locate the downloaded file
            file = Environment.getExternalStoragePublicDirectory(Utility.getTempDirectoryName() + fileName);
            if (file.exists()) {
                String ext = (Utility.getTempDirectoryName() + fileName).substring((Utility.getTempDirectoryName() + fileName).lastIndexOf(".") + 1).toLowerCase();

                if (ext.equals("dat")) {
                    // Show in data viewer
                    intent = new Intent(this, FileViewerActivity.class);
                    intent.putExtra("filename", file.getName());
                    String filepath = file.getPath();
                    // The directory part of the path, up to the last separator, is passed
                    // separately from the bare name.
                    filepath = filepath.substring(0, filepath.lastIndexOf(File.separator));
                    intent.putExtra("filepath", filepath);
                    intent.putExtra("stationName", stationName);
                    startActivity(intent);
                } else if (ext.equalsIgnoreCase("vw")) {
                    // Show in VW file viewer
                    intent = new Intent(this, VWFileViewerActivity.class);
                    intent.putExtra("filename", file.getName());
                    String filepath = file.getPath();
                    filepath = filepath.substring(0, filepath.lastIndexOf(File.separator));
                    intent.putExtra("filepath", filepath);
                    startActivityForResult(intent, 1);
                } else {
                    if (Utility.isProgramFile(file.getName())) {
                        try {
                            intent = new Intent(this, ViewFileActivity.class);
                            intent.putExtra("fromFile", true);
                            intent.putExtra("filePath", file.getAbsolutePath());
                            intent.putExtra("stationName", stationName);
                            intent.putExtra("currDrive", drive.getDriveName());

                            FileInfo currFile = getSelectedFile();
                            // Tells the program viewer whether the selected file is the running
                            // program.
                            if (currFile != null)
                                intent.putExtra("Running", currFile.getRunNow());

                            startActivity(intent);
                        } catch (Exception e) {
                            Utility.showToast(
                                    this,
                                    MessageFormat.format(
                                            getString(R.string.error_opening_file),
                                            file.getName()));
                        }
                    } else {
                        intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        // MimeTypeMap returns null for an unknown extension. If no activity
                        // accepts the typed intent, it is retried as text/plain, and only then is
                        // the toast shown.
                        String type = mime.getMimeTypeFromExtension(ext);

                        //show in associated application
                        try {
                            intent.setDataAndType(Uri.fromFile(file), type);
                            startActivity(intent);
                        } catch (Exception e) {
                            try {
                                type = "text/plain";
                                intent.setDataAndType(Uri.fromFile(file), type);
                                startActivity(intent);
                            } catch (Exception ee) {
                                Utility.showToast(this, getString(R.string.no_associated_application));
                            }
                        }
                    }
                }
            }
        }
    }
    // File Get Operation for View End

    // Control Operations Start

    public void onFileActionFinished(
            FileControllerClient.OutcomeType outcomeType) {

        // Drives every chained file control step. On success the checks run in a fixed order: a
        // pending format first, then a pending power-up clear, which sets needToFormat again when
        // it is part of a format, and otherwise the delete queue, whose emptying leads to a
        // refresh. A failure drops both format flags, closes the dialogs and reports the outcome.
        makeRunOnStartAfterStop = false;

        // completes the file control operation with the outcome
        if (outcomeType == FileControllerClient.OutcomeType.outcome_success) {
            // if we need to complete any follow-up tasks (such as formatting
            // or clearing the run on start attribute)
            if (needToFormat) {
                PerformFileAction(drive.getDriveName(), "",
                        FileController.CommandType.command_format);
                // Cleared after sending, so the format's own success falls through to the
                // delete-queue branch and refreshes the list.
                needToFormat = false;
            } else if (clearRunOptionsToFormat || clearRunOnStart) {
                PerformFileAction("", "",
                        FileController.CommandType.command_set_run_power_up);

                // Set again so that the format follows once the clear succeeds.
                if (clearRunOptionsToFormat)
                    needToFormat = true;

                clearRunOptionsToFormat = false;
                clearRunOnStart = false;
            } else {

                // perform the the next operation in the delete files operation
                // list; if empty then refresh the view and be finished
                if (filesToDelete.size() > 0)
                    filesToDelete.remove(0);

                // When no deletes are queued, as after a format or run-options change started with
                // an empty queue, this path refreshes the list.
                if (filesToDelete.size() == 0) {
                    Refresh();
                    ShowWaitingDialog(getString(R.string.complete_refreshing));
                } else
                    PerformFileAction(filesToDelete.get(0), "",
                            FileController.CommandType.command_delete);

            }
        } else {
            needToFormat = false;
            clearRunOptionsToFormat = false;
            CloseDialogs();
            Utility.showMessage(getApplicationContext(),
                    "Failed to complete the file control transaction: "
                            + outcomeType.toString());
        }
    }

    // Control Operations End

    @Override
    public void onNewIntent(Intent intent) {
        // A search query delivered in an ACTION_SEARCH intent is applied to the in-memory list.
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchDrive(query);
        }
    }

    /**
     * Matches the query as a case-insensitive substring of each name, so 'data' matches
     * 'MyData.dat'. Non-matching files are deselected, so the menu, which counts selections over
     * fileList, reflects only the files shown, while matches keep their selection. The results
     * list holds the same FileInfo objects as the drive's list.
     */
    private void SearchDrive(String query) {
        ArrayList<FileInfo> searchResults = new ArrayList<FileInfo>();

        // use the in memory list of files to locate any files that match the
        // query

        if (drive != null) {
            for (int i = 0; i < drive.getNumFiles(); i++) {
                FileInfo file = drive.fileList.get(i);
                String fileName = file.getName().toLowerCase();
                query = query.toLowerCase();

                if (fileName.contains(query)) {
                    searchResults.add(file);
                } else {
                    file.setSelected(false);
                }
            }
        }

        displayingSearchResults = true;

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(stationName + " " + drive.getDriveName()
                + " \"" + query + "\"");

        // fill listview with results of search
        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new FileListAdapter(this, searchResults);
        listView.setAdapter(adapter);

        if (searchResults.size() == 0)
            Utility.showToastShort(this.getApplicationContext(),
                    R.string.no_results_found);

        // Recomputes the menu from the new selection count.
        supportInvalidateOptionsMenu();
    }

    /**
     * Empties the shown list at once and starts a FilesLister for the station; the new entries
     * arrive in on_complete. It returns whether the lister started, so callers show the waiting
     * dialog only in that case; if the start fails, a message is shown and the list stays empty.
     */
    private boolean Refresh() {
        boolean started = false;

        fileList.clear();
        adapter.notifyDataSetChanged();

        // begin the files lister operation to request a new list of files on the
        // station
        FilesLister lister = new FilesLister();
        lister.device_name = stationName;

        if (lister.start(this, ServerConnection.getInstance().getCommLink(),
                false) == false) {
            Utility.showMessage(this, getString(R.string.refresh_failed));
        } else {
            started = true;
        }
        return started;

    }

    // UI Area Start

    ProgressDialog waitDialog;

    /**
     * Reuses a dialog that is already showing and changes only its message, so chained steps keep
     * a single spinner; the user cannot dismiss it, and it stays until CloseDialogs.
     */
    private void ShowWaitingDialog(String msg) {
        if (waitDialog != null) // reuse the dialog that is already showing
            waitDialog.setMessage(msg);
        else
            waitDialog = ProgressDialog.show(this, "", msg, true, false);

        // make sure progress spins indefinitely and not counts up
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Sets each dialog to null after dismissing it, so the next show creates a fresh one.
     */
    private void CloseDialogs() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        if (transferDialog != null) {
            transferDialog.dismiss();
            transferDialog = null;
        }
    }

    /**
     * Created on the first progress callback of a transfer and removed by CloseDialogs.
     */
    FileTransferDialog transferDialog;
    /**
     * Set when a get, view or send starts; used as the transfer dialog's title and fragment tag.
     */
    String currentTitle;

    /**
     * Replaces any open dialog; the activity receives the dialog's cancel click through mListener.
     */
    private void ShowProgressDialog(String fileName) {
        if (transferDialog != null) {
            CloseDialogs();
        }

        transferDialog = FileTransferDialog.newInstance(currentTitle, fileName);
        transferDialog.mListener = this;
        transferDialog.show(getSupportFragmentManager(), currentTitle);
        transferDialog.setCancelable(true);
    }

    // display progressive update of all files to the UI
    private void UpdateProgressDlg(String fileName, long fileSize,
                                   long totalFinished) {
        // The first update creates the dialog; later updates only move the progress and show the
        // current file name.
        if (transferDialog == null) {
            ShowProgressDialog(fileName);
        }

        if (transferDialog != null) {
            transferDialog.setProgress(fileSize, totalFinished);
            transferDialog.setMessage(fileName);
        }
    }

    /**
     * Both services are stopped because this one cancel handler serves downloads, views and sends;
     * each service's static client field is cleared first.
     */
    public void onTransferCancelClick(android.support.v4.app.DialogFragment dialog) {
        // terminate all of the services

        Intent intent = new Intent(this.getApplicationContext(),
                FileReceiverService.class);
        FileReceiverService.fileReceiver = null;
        stopService(intent);

        Intent senderIntent = new Intent(this.getApplicationContext(),
                FileSenderService.class);
        FileSenderService.FileSendClient = null;
        stopService(senderIntent);

        // terminate all dialogs if any

        CloseDialogs();
    }

    /**
     * Handles the files lister result, taking the access level from the lister whatever the
     * outcome. On success, fileList, and with it drive.fileList, is rebuilt from the entries on
     * this drive that have non-empty names, runNowProg takes the name of the last entry flagged
     * run-now on any device, and program statistics are requested next. In either case the lister
     * is finished and the menu is rebuilt.
     */
    @Override // refresh interface start
    public void on_complete(FilesLister filesLister, FilesListerClient.OutcomeType outcomeType,
                            List<FilesListerEntry> entries) {

        accessLevel = filesLister.lgrnet_access_level;

        CloseDialogs();

        if (outcomeType == FilesListerClient.OutcomeType.outcome_success) {

            fileList.clear();
            runNowProg = "";

            FilesListerEntry file;
            for (int i = 0; i < entries.size(); i++) {
                file = entries.get(i);

                if (file.get_device().equalsIgnoreCase(drive.getDriveName())
                        && !"".equals(file.get_file_name())) {
                    fileList.add(new FileInfo(file));
                }
                if (file.attr_run_now) {
                    runNowProg = file.get_file_name();
                }
            }

            getProgramStats(); // we refresh then get the program status
        } else {
            Utility.showToast(this.getApplicationContext(),
                            getString(R.string.list_files_failed) + " "
                                    + outcomeType.toString());
        }

        filesLister.finish();

        supportInvalidateOptionsMenu();
    }

    // refresh interface end

    private void deleteTempFiles() {
        // Deletes every file in the temporary directory and then the directory itself. Any
        // exception is ignored, including the one raised when listFiles returns null because the
        // directory is missing.
        try {
            File tempDir = Environment
                    .getExternalStoragePublicDirectory(Utility
                            .getTempDirectoryName());

            File[] tempFiles = tempDir.listFiles();
            for (int i = 0; i < tempFiles.length; i++)
                tempFiles[i].delete();

            if (tempDir.isDirectory())
                tempDir.delete();
        } catch (Exception e) {

        }
    }

    /**
     * Requests fresh program statistics rather than cached ones; the result arrives in the second
     * on_complete. When the request cannot start, the list is simply redrawn with the data it
     * already has.
     */
    private void getProgramStats() {
        ProgramStatsGetter getter = new ProgramStatsGetter();
        getter.device_name = stationName;
        getter.use_cached = false;

        if (getter.start(this, ServerConnection.getInstance().getCommLink(),
                false) == false) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the compile results to the adapter and redraws the list; a security failure is
     * silent, and any other failure shows a toast. The getter is finished in every case.
     */
    @Override
    public void on_complete(ProgramStatsGetter getter_arg,
                            ProgramStatsGetterClient.OutcomeType outcome_arg, ProgramStats program_stats) {
        if (outcome_arg == ProgramStatsGetterClient.OutcomeType.outcome_success
                && program_stats != null) {

            adapter.compileResults = program_stats.compile_result;

            // now that all of the objects are loaded the interface can display

            adapter.notifyDataSetChanged();
        } else if (outcome_arg != ProgramStatsGetterClient.OutcomeType.outcome_failure_security) {
            Utility.showToast(this, getString(R.string.get_prog_stats_failed) + " " + outcome_arg.toString());
        }

        getter_arg.finish();
    }
}
