/*
 * Shows a station's drives and running program, and lets the user pause or resume that program.
 * onCreateView decides whether the station has a file system and is connectable, and either
 * returns a message view or inflates the file-control layout. refreshFileSystem starts two
 * asynchronous requests, one for program statistics and one for the file listing. Each reports
 * back through its own on_complete overload, which updates the shared fields and views. The wait
 * dialog opened there is closed only when the file listing completes. Drive taps open
 * FileListActivity, and returning from it triggers another refresh.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calrivik.coratools.cora.device.FileController;
import com.calrivik.coratools.cora.device.FileControllerClient;
import com.calrivik.coratools.cora.device.FilesLister;
import com.calrivik.coratools.cora.device.FilesListerClient;
import com.calrivik.coratools.cora.device.FilesListerEntry;
import com.calrivik.coratools.cora.device.ProgramStats;
import com.calrivik.coratools.cora.device.ProgramStatsGetter;
import com.calrivik.coratools.cora.device.ProgramStatsGetterClient;

import java.util.ArrayList;
import java.util.List;

public class FilesFragment extends Fragment 
							implements ProgramStatsGetterClient, 
										FilesListerClient, 
										FileControlInterface {
	/**
	 * Drives built from the file listing. driveAdapter wraps this same list object, so clearing
	 * and refilling it in place is what the adapter shows after notifyDataSetChanged.
	 */
	ArrayList <DeviceDrive> driveList;
	/**
	 * Guards the one-time load in onCreateView, so a repeated view creation on the same instance
	 * reuses driveList instead of starting new requests.
	 */
	boolean isCreated;
	String runningProgramName;
	boolean programRunning;
	View rootView;
	ProgressDialog waitDialog;	// Dialog to alert the user
								// a request is being processed.

	final int DEVICE_DRIVE = 1234;
	DeviceDriveAdapter driveAdapter;
	/**
	 * Starting value until the first file listing replaces it with the station's access level; it
	 * is forwarded to FileListActivity.
	 */
	int accessLevel = 5000;
	ConnectedActivity parentActivity;
	
	boolean hasFileSystem = false;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment assumes its host is a ConnectedActivity; another host would throw
		// ClassCastException here.
		parentActivity = (ConnectedActivity)getActivity();

		driveList = new ArrayList<DeviceDrive>();
		isCreated = false;
		rootView = null;
		
		// Station types that have a file system.
		switch (parentActivity.stationType) {
		case 7:
		case 8:
		case 44:
		case 52:
		case 53:
		case 54:
		case 63:
		case 66:
		case 67:
			hasFileSystem = true;
			break;
		default:
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle inState) {
		super.onCreateView(inflater, container, inState);
		
		View contentView = null;
		
    	// A page made beside the tab shown leaves the title to that tab (see ConnectedActivity).
    	if (getUserVisibleHint()) {
    		ActionBar actionBar = parentActivity.getActionBar();
    		actionBar.setTitle(parentActivity.stationName);
    	}
    	
		// Station types that have a file system.
		switch (parentActivity.stationType) {
		case 7:
		case 8:
		case 44:
		case 52:
		case 53:
		case 54:
		case 63:
		case 64:
		case 66:
		case 67:
			hasFileSystem = true;
			break;
		default:
		}
		
		// Either condition gives a single centred TextView instead of the layout, with no options
		// menu and no requests sent.
		if ((hasFileSystem == false) || (parentActivity.canConnect == false)) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			TextView messageView = new TextView(parentActivity);
			messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			messageView.setTextSize(20);
			messageView.setPadding(8, 8, 8, 8);
			messageView.setLayoutParams(params);

    	   	// The station does not have a file system, or is read-only, 
			// so show a message and return.
			if(parentActivity.canConnect) {
				messageView.setText(getString(R.string.no_file_system));
			} 
			else {
				messageView.setText(getString(R.string.read_only));
			}
    	   	return messageView;
		}
		
		setHasOptionsMenu(true);

       	// The station has a file system, so get the list of drives and the running 
		// program name and state. If we are restoring state, get the drives, 
		// program name and state from the saved data, otherwise refresh it. 
		rootView = inflater.inflate(R.layout.file_control, container, false);
		contentView = rootView;
    	
		// On restore, the three values come from the keys written in onSaveInstanceState; an empty
		// restored drive list still forces a refresh.
		if (isCreated == false) {
			isCreated = true;
	       	if (inState != null) {
	       	    runningProgramName = inState.getString("programName");
	       	    programRunning = inState.getBoolean("programState", false);
	       		driveList = inState.getParcelableArrayList("deviceDrives");
	       		if (driveList.size() == 0) {
	       			refreshFileSystem();
	       		}
	       	} else {
	       		refreshFileSystem();
	       	}
		}

       	// Show the file control view.
       	ListView driveListView = (ListView) rootView.findViewById(R.id.drive_list);

       	// Attach the Adapter object to the ListView object.
       	driveAdapter = new DeviceDriveAdapter(parentActivity, driveList);
       	driveListView.setAdapter(driveAdapter);

		TextView programNameView = (TextView)rootView.findViewById(R.id.tv_program_name);
	    programNameView.setText(runningProgramName);

		EnableButtons();

 		driveListView.setOnItemClickListener(new OnItemClickListener()
 				{
 					@Override
 					public void onItemClick(AdapterView<?> parent,
 							View view, int position, long id) {
 						SelectDrive(position);
 					}
 				});

		Button button = (Button) rootView.findViewById(R.id.btn_pauseprogram);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseProgram();
			}
		});

	    button = (Button) rootView.findViewById(R.id.btn_resumeprogram);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumeProgram();
			}
	    });
	    
		return (contentView);
	}
	
	/**
	 * Hands the tapped drive and station context to FileListActivity; the DEVICE_DRIVE request
	 * code routes the result back to onActivityResult.
	 */
	private void SelectDrive(int position) {
		DeviceDrive drive = driveList.get(position);
		if (drive != null) {
			Intent intent = new Intent(getActivity(), FileListActivity.class);
			intent.putExtra("DeviceDrive", drive);
			intent.putExtra("Station", parentActivity.stationName);
			intent.putExtra("ProgramName", runningProgramName);
			intent.putExtra("StationType", parentActivity.stationType);
			intent.putExtra("accessLevel", accessLevel);
			startActivityForResult(intent, DEVICE_DRIVE);
			
		}
	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	outState.putString("programName", runningProgramName);
    	outState.putBoolean("programState", programRunning);
    	outState.putParcelableArrayList("deviceDrives", driveList);
	}


	/**
	 * Sends an uncached statistics request for the station; false means the request could not be
	 * started, and the answer arrives later in on_complete.
	 */
	public boolean getProgramStats() {
		ProgramStatsGetter statsGetter = new ProgramStatsGetter();
		statsGetter.device_name=(parentActivity.stationName);
		statsGetter.use_cached=(false);
		return statsGetter.start(this, parentActivity.getCommLink(), false);
	
		
	}

	@Override
	public void on_complete(ProgramStatsGetter component, ProgramStatsGetterClient.OutcomeType outcome,
			ProgramStats status) {
		if (outcome == ProgramStatsGetterClient.OutcomeType.outcome_success) {
			if (status != null) {
				TextView programNameView;
				runningProgramName = status.program_name;
				programNameView = (TextView)rootView.findViewById(R.id.tv_program_name);
				// An empty program name means no program is loaded, so a red placeholder is shown
				// instead of a blank label.
				if(runningProgramName.equals("")){
					programNameView.setText(parentActivity.getString(R.string.no_program));
					programNameView.setTextColor(Color.RED);
				}else{
					programNameView.setText(runningProgramName);
					programNameView.setTextColor(Color.BLACK);
				}
				// Any state other than running counts as not running, which EnableButtons then
				// treats as paused when a name is present.
				programRunning = (status.program_state == ProgramStats.ProgramStateType.state_running);
				
				EnableButtons();
			}
		}
		else {
			// On security failures, just fail gracefully.
			if(outcome != ProgramStatsGetterClient.OutcomeType.outcome_failure_security) {
				Utility.showToast(parentActivity,
						parentActivity.getString(R.string.get_prog_stats_failed)  + " " +
						outcome.toString());
			}
		}
		component.finish();
	}

	//----------------------------------------------------------------------
	// EnableButtons: sets the button state based on progam state
	//----------------------------------------------------------------------		
	private void EnableButtons(){
		try {
			TextView currentProgramLabel;
			Button resumeButton;
			Button pauseButton;
			
			currentProgramLabel     = (TextView) rootView.findViewById(R.id.tv_current_program);
			resumeButton = (Button) rootView.findViewById(R.id.btn_resumeprogram);
			pauseButton  = (Button) rootView.findViewById(R.id.btn_pauseprogram);
			if (programRunning) 
			{
				resumeButton.setEnabled(false);
				pauseButton.setEnabled(true);
				resumeButton.setTextColor(getResources().getColor(R.color.gray));
				pauseButton.setTextColor(getResources().getColor(R.color.white));
				currentProgramLabel.setText(getString(R.string.current_program));						
			} 
			else if ((runningProgramName != null) && (runningProgramName.equalsIgnoreCase("") == false)) 
			{
				pauseButton.setEnabled(false);
				resumeButton.setEnabled(true);
				resumeButton.setTextColor(getResources().getColor(R.color.white));
				pauseButton.setTextColor(getResources().getColor(R.color.gray));
				currentProgramLabel.setText(getString(R.string.current_program) + " " +getString(R.string.paused));
			}
			else 
			{
				pauseButton.setEnabled(false);
				resumeButton.setEnabled(false);
				resumeButton.setTextColor(getResources().getColor(R.color.gray));
				pauseButton.setTextColor(getResources().getColor(R.color.gray));
				currentProgramLabel.setText(getString(R.string.current_program));
			}
			if(Utility.isBmp3Logger(parentActivity.stationType))
			{
				pauseButton.setEnabled(false);
				resumeButton.setEnabled(false);
				resumeButton.setTextColor(getResources().getColor(R.color.gray));
				pauseButton.setTextColor(getResources().getColor(R.color.gray));				
			}
		} 
		catch (Exception e) 
		{
		};	
	}
	
	private void refreshFileSystem() {
		// The || short-circuits, so when the statistics request cannot start, the file listing is
		// never requested and the connection is reported lost. The dialog shown on success is
		// closed by the file-listing completion.
		if((getProgramStats() == false) || (getFileSystem() == false)) {
			parentActivity.connectionLost(1);
		} else {
			showWaitDialog();
		}
	}
	
	public boolean getFileSystem() {
		FilesLister lister = new FilesLister();
		lister.device_name = parentActivity.stationName;
		return (lister.start(this, parentActivity.getCommLink(), false));
	}


	@Override
	public void on_complete(FilesLister component,
			FilesListerClient.OutcomeType outcome, List<FilesListerEntry> files) {
		// The access level is taken before the outcome is checked, so it updates even on a failed
		// listing.
		accessLevel = component.lgrnet_access_level;
		if (outcome == FilesListerClient.OutcomeType.outcome_success) {
			driveList.clear();
			DeviceDrive drive;
			FilesListerEntry entry;
			// Groups entries by drive. The first entry for a drive creates its DeviceDrive, and
			// later ones are added to it. For example, entries on drives A, B, A give two drives,
			// the first holding two files.
			for (int i = 0; i < files.size(); i++) {
				entry = files.get(i);
				drive = getDeviceDrive(entry.get_device());
				if (drive == null) {
					drive = new DeviceDrive(entry);
					driveList.add(drive);
				}
				else {
					drive.addFile(entry);
				}
			}
			driveAdapter.notifyDataSetChanged();
		} else {
			Utility.showToast(getActivity(), "Unable to get the file system, " + outcome.toString());
		}
	
		component.finish();
		
		closeWaitDialog();
	}
	
	/**
	 * Linear, case-insensitive search by drive name. The flag is needed because result still holds
	 * the last element when the loop ends without a match.
	 */
	public DeviceDrive getDeviceDrive(String dd_name) {
		boolean device_found = false;
		DeviceDrive result = null;
		for (int i = 0; i < driveList.size(); i++) {
			result = driveList.get(i);
			if (result.getDriveName().equalsIgnoreCase(dd_name)) {
				device_found = true;
				break;
			}
		}
		if (device_found == false) {
			result = null;
		}
		return (result);
	}

	/**
	 * Refreshes after every return, whatever the request code. A result code of 1 also restarts
	 * the status service.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		refreshFileSystem();
		if(resultCode == 1)
		{
			parentActivity.restartStatusService();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	MenuItem refreshItem = menu.add(Menu.NONE, REFRESH, Menu.NONE, getString(R.string.refresh));

        refreshItem.setIcon(R.drawable.ic_action_refresh_holo_dark);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// REFRESH is a final field with a constant initializer, so it can serve as a case label
		// even though it is declared at the end of the class.
		case REFRESH:
			refreshFileSystem();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return (result);

	}

	public void pauseProgram() 
	{
			performAction(FileController.CommandType.command_pause);
	}

	public void resumeProgram() 
	{
		performAction(FileController.CommandType.command_resume);
	}
	
	
	/**
	 * Sends the command and the running program name to FileControlService. This fragment is
	 * stored as the service's static client only after startService returns. If starting the
	 * service throws, the client is cleared and no wait dialog appears.
	 */
	public void performAction(FileController.CommandType action) {
		Intent intent = new Intent(getActivity(), FileControlService.class);
        intent.putExtra("stationName", parentActivity.stationName);
        intent.putExtra("fileName", runningProgramName);
        intent.putExtra("secondFileName","");
        intent.putExtra("fileControlAction", action.get_value());

        try{
        	parentActivity.startService(intent);
        	FileControlService.fileControlClient = this;
    		showWaitDialog();
        } catch(Exception e){
        	FileControlService.fileControlClient = null;
        }
    }
	
	/* (non-Javadoc)
	 * @see com.calrivik.loggernetmobile.FileControlInterface#onFileActionFinished(com.calrivik.coratools.cora.device.FileControllerClient.OutcomeType)
	 */
	@Override
	public void onFileActionFinished(
			com.calrivik.coratools.cora.device.FileControllerClient.OutcomeType outcome) {
    	if (outcome != com.calrivik.coratools.cora.device.FileControllerClient.OutcomeType.outcome_success) {
    		Utility.showToastLong(getActivity(), "Failed to change the state of the program. " + outcome.toString());
        }
		
    	// Refreshes whether the command succeeded or failed, so the buttons reflect the program's
    	// actual state.
    	refreshFileSystem();		
	}
	
    /**
     * Reuses an open dialog rather than stacking a second one, and locks orientation while the
     * request is pending; closeWaitDialog undoes both.
     */
    private void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = ProgressDialog.show(parentActivity,"",
					parentActivity.getString(R.string.please_wait), true, false);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		parentActivity.lockOrientation();
	}
	
	private void closeWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		parentActivity.unlockOrientation();
	}
	
	final int REFRESH = 100;
}
