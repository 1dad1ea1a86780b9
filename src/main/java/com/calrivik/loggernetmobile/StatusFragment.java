/*
 * Builds a status page for one connected station and keeps it up to date. When the view is
 * created, the station type picks which named fields go into six groups: program, logger, errors,
 * battery, card and per-table errors. Symbol lookups confirm the fields that only some stations
 * define. refreshStatus starts pollers for the status table and, when present, DataTableInfo. The
 * records they deliver come back through on_records, which copies values into the matching
 * StatusField objects and redraws each table. Error counts can be reset by writing zero with a
 * ValueSetter, and the clock is checked or set with a ClockSetter. Program files are picked in a
 * file browser and sent through SendFileService, whose callbacks drive a busy or progress dialog.
 */
package com.calrivik.loggernetmobile;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.DataAdvisorClient;
import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.broker.ValueBase;
import com.calrivik.coratools.cora.device.ClockSetter;
import com.calrivik.coratools.cora.device.ClockSetterClient;
import com.calrivik.coratools.cora.device.CollectAreaPoller;
import com.calrivik.coratools.cora.device.CollectAreaPollerClient;
import com.calrivik.coratools.cora.device.ProgramFileSenderClient;
import com.calrivik.coratools.cora.device.ValueSetter;
import com.calrivik.coratools.cora.device.ValueSetterClient;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolBrokerTableField;
import com.calrivik.coratools.cora.symbols.SymbolType;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receives the callbacks of every operation it starts: table polls and their records, clock
 * checks, value resets, and program-file transfer progress. The field lists declared below are
 * shared by the view-building code, the record handlers and the error display.
 */
public class StatusFragment extends DialogFragment implements CollectAreaPollerClient, ClockSetterClient,
		SendFileInterface, ValueSetterClient, DataAdvisorClient {

	/**
	 * Set in onCreate from getActivity(). Supplies the station name and type, the comm link,
	 * permission checks, orientation locking and the tab error indicator.
	 */
	ConnectedActivity parentActivity;
	View rootView;
	/**
	 * "Status" by default, "<station>_std" for the types redirected to the statistics device, and
	 * "" for types that get no program or logger fields. refreshStatus polls only when this equals
	 * "Status", and on_records compares incoming table names against it.
	 */
	String statusTableName;
	/**
	 * The station name, or "__Statistics__" after the redirect. Every symbol lookup, poll and
	 * value reset in this class addresses this device, so it must be settled before
	 * isStatusFieldDefined or refreshStatus runs.
	 */
	String statusDeviceName;
	/**
	 * When true, skipped-record counts are read from DataTableInfo into tableErrorFields and reset
	 * there. Otherwise they come from the status table as ordinary error fields.
	 */
	boolean hasTableInfoTable;
	boolean hasStatusTable;
	boolean isClassic;
	/**
	 * Cleared in onCreate and set on the first onCreateView. A later onCreateView on the same
	 * instance therefore sees it true and keeps the lists it already built.
	 */
	boolean isCreated;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult compares them to route the
	 * clock-setting and file-picking results.
	 */
	final int SET_CLOCK_MANUALLY = 321;
	final int SEND_PROGRAM = 456;
	/**
	 * The single dialog shown during a program send. showingProgress is true when it is the
	 * horizontal progress bar and false when it is the plain busy spinner.
	 */
	ProgressDialog activityDialog;
	boolean showingProgress;
	/**
	 * Bare file name of the program being sent, appended to every dialog message.
	 */
	String sendingFileName;
	/**
	 * Formats the phone's current time for the clock confirmation message, with a short date and a
	 * medium time.
	 */
	DateFormat timeStampFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

	/**
	 * Values whose names contain "DataTableName", gathered from the newest status or DataTableInfo
	 * record. displayErrorValue uses them to label skipped-record errors with a table name.
	 */
	ArrayList<ValueBase> tableNameValues = new ArrayList<ValueBase>();

	// Groups of fields to read values for
	ArrayList<StatusField> programInfoFields;
	ArrayList<StatusField> loggerInfoFields;
	ArrayList<StatusField> errorFields;
	ArrayList<StatusField> batteryFields;
	ArrayList<StatusField> cardInfoFields;
	ArrayList<StatusField> tableErrorFields;

	/**
	 * Item id of the refresh action, added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	final int REFRESH = 1;
	
	@Override
	public void onDestroy() {
		// The service holds its client in a static field. It is cleared only while it still points
		// at this instance, so a client registered later by another instance stays in place.
		if (SendFileService.sendFileClient == this)
			SendFileService.sendFileClient = null;
		super.onDestroy();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Resetting isCreated here means the first onCreateView after a new onCreate rebuilds or
		// restores the field lists instead of reusing them.
		rootView = null;
		isCreated = false;
        
		// The cast requires the host activity to be a ConnectedActivity; any other host throws
		// ClassCastException.
		parentActivity = (ConnectedActivity) getActivity();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A page made beside the tab shown leaves the title to that tab (see ConnectedActivity).
		if (getUserVisibleHint()) {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle(parentActivity.stationName);
		}
		// Computed before the branches below, because the restore path and the reuse path both use
		// it to redirect to the statistics table.
		isClassic = Utility.isClassicLogger(parentActivity.stationType);
		
	    // This local shadows the field. The field is assigned only in the connectable branch, so
	    // later methods that read this.rootView depend on that branch having run.
	    View rootView = null;

		if(parentActivity.canConnect){
			setHasOptionsMenu(true);
	        rootView = inflater.inflate(R.layout.status, container, false);
	        this.rootView = rootView;
	        
			Button btn = (Button) rootView.findViewById(R.id.btn_send_program);
			// Station type 64 gets no send-program button. For every other type, a click runs
			// sendProgram only when hasPermission returns true for external-storage reads.
			if (parentActivity.stationType == 64) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (parentActivity.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, ConnectedActivity.SEND_PROGRAM_PERMISSION)) {
							sendProgram();
						}
					}
				});
			}
	        
	        // Find the table name to read status
			this.statusTableName = "Status"; // default
	        // Defaults for every type. The redirect below can replace all three, and the
	        // empty-group check can blank the table name.
	        this.hasStatusTable = true;
	        this.statusDeviceName = parentActivity.stationName;

	        // Check if the client has the DataTableInfo table
	        SymbolBase tableInfoTable = ServerConnection.getInstance().getTableSymbol(statusDeviceName, "DataTableInfo");    
	        // Looked up on each view creation, including reuse. It decides whether skipped-record
	        // counts come from the status table or from DataTableInfo.
	        this.hasTableInfoTable = tableInfoTable != null; 
	        
	        // Captured before isCreated is set, so the reuse redirect further down can tell this
	        // call apart from a first build.
	        boolean reused = isCreated;
	        if (!isCreated) {
	        	isCreated = true;
		        //Restore any fields we have from before 
		        if (savedInstanceState != null) {
		        	// These keys match those written in onSaveInstanceState. A missing key yields
		        	// null, which is caught by the check below.
		        	programInfoFields = savedInstanceState.getParcelableArrayList("programInfo");
		        	loggerInfoFields = savedInstanceState.getParcelableArrayList("loggerInfo");
		        	errorFields = savedInstanceState.getParcelableArrayList("errors");
		        	batteryFields = savedInstanceState.getParcelableArrayList("battery");
		        	cardInfoFields = savedInstanceState.getParcelableArrayList("cardInfo");
		        	tableErrorFields = savedInstanceState.getParcelableArrayList("tableErrors");
			        // The restore path never reaches the switch, so the classic redirect must be
			        // repeated here. Without it the restored fragment would poll "Status" on the
			        // wrong device.
			        if (isClassic) {
			        	statusTableName = statusDeviceName + "_std";
			        	statusDeviceName = "__Statistics__";
			        	hasStatusTable = false;
			        }
			        // If any of the saved fields are missing, assume we have nothing
			        if (programInfoFields == null || loggerInfoFields == null || 
			        	errorFields == null || batteryFields == null || cardInfoFields == null ||
			        	tableErrorFields == null) {
			        	// Nulling the bundle sends control into the full rebuild below, which
			        	// replaces all six lists, including any that were restored.
			        	savedInstanceState = null;
			        }
		        }
		        
		        //Load the fields to be populated
		        if (savedInstanceState == null) {
		        	// Didn't restore saved instance
			        programInfoFields = new ArrayList<StatusField>();
			        loggerInfoFields = new ArrayList<StatusField>();
			        errorFields = new ArrayList<StatusField>();
			        batteryFields = new ArrayList<StatusField>();
			        cardInfoFields = new ArrayList<StatusField>();
			        tableErrorFields = new ArrayList<StatusField>();

				    // Each case fills only the groups its station type supports.
				    // isStatusFieldDefined adds optional fields only when the current status table
				    // has a matching column. A type with no case falls to default and leaves every
				    // list empty.
				    switch(parentActivity.stationType)
				    {
					    case 1:
					    case 2:
					    case 3:
					    case 4:
					    case 5:
					    case 18:
	                    case 20:
	
					    	// These types read status from "<station>_std" on the "__Statistics__"
					    	// device. Because the name is no longer "Status", refreshStatus starts
					    	// no status poll for them and only checks the clock.
					    	this.statusTableName = this.statusDeviceName + "_std";
	
					    	this.statusDeviceName = "__Statistics__";
	
					    	this.hasStatusTable = false;
	
                            loggerInfoFields.add(new StatusField("Model_no", "Model"));
                            loggerInfoFields.add(new StatusField("Memory_Size_Code", "Memory"));
                            errorFields.add(new StatusField("Program_Table_Overruns_Count", "Table Overruns"));
                            errorFields.add(new StatusField("Watchdog_Timer_Reset Count", "Watchdog Errors"));

                            // Add the battery and 12V errors
                            if (parentActivity.stationType == 4 ||
                                parentActivity.stationType == 18 ||
                                parentActivity.stationType == 20) {
                                batteryFields.add(new StatusField("Lith_Batt_Volt", "Lithium Battery"));
                                errorFields.add(new StatusField("Low_Volt_Stopped", "Low 12V Count"));
                            }
                            // Add the 5V errors
                            if (parentActivity.stationType == 20) {
                                errorFields.add(new StatusField("Low_5v", "Low 5V Count"));
                            }
	
					     	break;
	
					    case 6:
					    case 19:
					     case 21:
					     case 22:
					     case 40:
					     case 41:
					     case 42:
	
		                    programInfoFields.add(new StatusField("PrgmSig", "Program Signature"));
		                    if (parentActivity.stationType == 21 ||
		                    		parentActivity.stationType == 42) {
		                    	programInfoFields.add(new StatusField("PrgmFree", "Program Free"));
		                    }
		                    // isStatusFieldDefined searches the table named by statusDeviceName
		                    // and statusTableName as they stand now. For this case those are still
		                    // the station and "Status".
		                    if (isStatusFieldDefined("OSSig")) {
		                    	loggerInfoFields.add(new StatusField("OSSig", "OS Signature"));
		                    }
		                    // Type 19 is the only type in this case without a station ID row.
		                    if (parentActivity.stationType != 19) {
		                    	loggerInfoFields.add(new StatusField("StnID", "Station ID"));
		                    }
	                        loggerInfoFields.add(new StatusField("Model_no", "Model"));
	                        loggerInfoFields.add(new StatusField("Storage", "Storage Memory"));
		                    errorFields.add(new StatusField("OverRuns", "Overruns"));
		                    errorFields.add(new StatusField("WatchDog", "Watchdog Errors"));
		                    batteryFields.add(new StatusField("Battery", "Battery Voltage"));
		                    batteryFields.add(new StatusField("LithBat", "Lithium Battery"));
		                    break;

					    case 7:
					    case 8:
                        case 53:
					    	// "Current" is also the display name that populateTable matches to
					    	// show a red no-program message when the value is empty.
					    	programInfoFields.add(new StatusField("ProgName", "Current"));
					    	if (isStatusFieldDefined("ProgSignature")) {
					    		programInfoFields.add(new StatusField("ProgSignature", "Program Signature"));
					    	}
					    	programInfoFields.add(new StatusField("CompileResults", "Compile Results"));
					    	programInfoFields.add(new StatusField("DLDBytesFree", "Program Memory Free"));
					    	
					        loggerInfoFields.add(new StatusField("StationName", "Station Name"));
	                        loggerInfoFields.add(new StatusField("Model_no", "Model"));
					    	loggerInfoFields.add(new StatusField("OSVersion", "OS Version"));
					    	loggerInfoFields.add(new StatusField("OSDate", "OS Date"));
						    if (isStatusFieldDefined("CPUSignature")) {
						    	loggerInfoFields.add(new StatusField("CPUSignature", "CPU Signature"));
						    }
					    	loggerInfoFields.add(new StatusField("Messages", "Messages"));

						    if (isStatusFieldDefined("MemoryFree")) {
						    	loggerInfoFields.add(new StatusField("MemoryFree", "Memory Free"));
						    }
						    // Add all the errors
						    errorFields.add(new StatusField("ProgErrors", "Program Errors"));
						    errorFields.add(new StatusField("SkippedScan", "Skipped Scans"));
						    if (isStatusFieldDefined("SkippedSlowScan")) {
						    	errorFields.add(new StatusField("SkippedSlowScan", "Skipped Slow Scans"));
						    }
							// Each status-table column whose name contains "SkippedRecord" becomes
							// an error field. Its formatted name, produced by format_name with the
							// field index, serves as both its field name and its label.
							// displayErrorValue later swaps the label for a table name.
							SymbolBase statusTable = ServerConnection.getInstance().getTableSymbol(statusDeviceName, statusTableName);
							if (statusTable != null) {
								for (int i = 0; i < statusTable.get_children().size(); ++i) {
									SymbolBrokerTableField field = (SymbolBrokerTableField) statusTable.get_children().get(i);
									if (field != null) {
										if (field.get_name().contains("SkippedRecord")) {
											errorFields.add(new StatusField(field.column_def.format_name(field.index), field.column_def.format_name(field.index)));
										}
									}
								}
							}
						    errorFields.add(new StatusField("VarOutOfBound", "Var Out of Bounds"));
						    if (isStatusFieldDefined("StackErrors")) {
						    	errorFields.add(new StatusField("StackErrors", "Stack Errors"));
						    }
						    errorFields.add(new StatusField("ErrorCalib", "Calibration Errors"));
						    
						   
						    // Add the card info
					    	cardInfoFields.add(new StatusField("CardStatus", "Card Status"));
		                    cardInfoFields.add(new StatusField("CardBytesFree", "Card Bytes Free"));
		                    
		                    // Add the battery and power info
						    if (parentActivity.stationType == 8) {
							  	// Type 8 adds panel, ROM, start-time and run-signature rows. It
							  	// reads the battery from separate Battery and LithiumBattery
							  	// columns and also counts low-12V events.
							  	loggerInfoFields.add(new StatusField("PanelTemp", "Panel Temperature"));
							  	loggerInfoFields.add(new StatusField("ROMVersion", "Rom Version"));
							  	programInfoFields.add(new StatusField("StartTime", "Start Time"));
							  	programInfoFields.add(new StatusField("RunSignature", "Run Signature"));
		                    	batteryFields.add(new StatusField("Battery", "Battery Voltage"));
		                    	batteryFields.add(new StatusField("LithiumBattery", "Lithium Battery"));
		                    	// Add the 12V errors
								errorFields.add(new StatusField("Low12VCount", "Low 12V Count"));
						    } else {
		                    	// The other types in this case read both battery rows from fields
		                    	// named Battery(1) and Battery(2). The second is labelled "Lithium
		                    	// Battery", so it goes through the lithium display rules in
		                    	// populateTable.
		                    	batteryFields.add(new StatusField("Battery(1)", "Battery Voltage"));
		                    	batteryFields.add(new StatusField("Battery(2)", "Lithium Battery"));
						    }
						    break;
	
					    // Type 43 reuses the card section for radio settings, and its fields are
					    // added without any isStatusFieldDefined checks.
					    case 43:
                            programInfoFields.add(new StatusField("ProgName", "Current"));
                            loggerInfoFields.add(new StatusField("Model_no", "Model"));
                            loggerInfoFields.add(new StatusField("OSVersion", "OS Version"));
                            loggerInfoFields.add(new StatusField("OSDate", "OS Date"));
                            loggerInfoFields.add(new StatusField("PakBusAddress", "PakBus Address"));
                            errorFields.add(new StatusField("TrapCode", "Trap Code"));
                            errorFields.add(new StatusField("WatchDogCnt", "Watch Dog Count"));
                            errorFields.add(new StatusField("SkipScan", "Skipped Scans"));
                            errorFields.add(new StatusField("VarOutOfBounds", "Var Out of Bounds"));
                            batteryFields.add(new StatusField("BattVoltage", "Battery Voltage"));
					    	cardInfoFields.add(new StatusField("RFAddress", "Radio Address"));
		                    cardInfoFields.add(new StatusField("RFNetAddr", "Network Address"));
		                    cardInfoFields.add(new StatusField("RFHopSeq", "Hop Sequence"));
		                    cardInfoFields.add(new StatusField("RfPwrMode", "Power Mode"));
                            cardInfoFields.add(new StatusField("RfSignalLevel", "Signal Level"));
                            // The heading is also set after the switch, so restored and reused
                            // views get the same radio-settings title.
                            TextView tv = (TextView) rootView.findViewById(R.id.tv_cardinfo);
                            tv.setText(getString(R.string.rf_settings));
                            break;
	
					    // The largest group shares one field set, with type-specific rows added or
					    // left out below. Type 64 skips most memory, power and card rows.
					    case 44:
					    case 52:
					    case 54:
					    case 63:
                        case 64:
                        case 66:
                        case 67:
						    programInfoFields.add(new StatusField("ProgName", "Current"));
						    programInfoFields.add(new StatusField("StartTime", "Start Time"));
						    programInfoFields.add(new StatusField("RunSignature", "Run Signature"));
						    programInfoFields.add(new StatusField("ProgSignature", "Program Signature"));
						    programInfoFields.add(new StatusField("CompileResults", "Compile Results"));
							    
						    loggerInfoFields.add(new StatusField("StationName", "Station Name"));
						    
						    // Type 67 is the only type in this case without a model row.
						    if (parentActivity.stationType != 67) {
						    	loggerInfoFields.add(new StatusField("Model_no", "Model"));
						    }
						    loggerInfoFields.add(new StatusField("OSVersion", "OS Version"));
						    loggerInfoFields.add(new StatusField("OSDate", "OS Date"));
						    loggerInfoFields.add(new StatusField("OSSignature", "OS Signature"));
						    
						    if (isStatusFieldDefined("PakBusAddress")) {
						    	loggerInfoFields.add(new StatusField("PakBusAddress", "PakBus Address"));
						    }
						    if (isStatusFieldDefined("Security")) {
						    	loggerInfoFields.add(new StatusField("Security", "Security"));
						    }
						    
						    // Panel temperature, memory, drive-free and serial-number rows are
						    // left out only for type 64.
						    if (parentActivity.stationType != 64)
						    {
						    	loggerInfoFields.add(new StatusField("PanelTemp", "Panel Temperature"));
							    loggerInfoFields.add(new StatusField("MemoryFree", "Memory Free"));
							    loggerInfoFields.add(new StatusField("MemorySize", "Memory"));
							    if (isStatusFieldDefined("CPUDriveFree")) {
							    	loggerInfoFields.add(new StatusField("CPUDriveFree", "CPU Drive Free"));
							    }
							    if (isStatusFieldDefined("USRDriveFree")) {
							    	loggerInfoFields.add(new StatusField("USRDriveFree", "USR Drive Free"));
							    }
							    loggerInfoFields.add(new StatusField("SerialNumber", "Serial Number"));
						    }
							    
						    // The source of skipped-record counts depends on hasTableInfoTable.
						    // Without DataTableInfo they come from the status table as ordinary
						    // error fields. With it they go into tableErrorFields, which
						    // populateErrors lists after the ordinary errors.
						    if (!this.hasTableInfoTable) {
								SymbolBase statusSymbols = ServerConnection.getInstance().getTableSymbol(statusDeviceName, statusTableName);
								if (statusSymbols != null) {
									for (int i = 0; i < statusSymbols.get_children().size(); ++i) {
										SymbolBrokerTableField field = (SymbolBrokerTableField) statusSymbols.get_children().get(i);
										if (field.get_name().contains("SkippedRecord")) {
											errorFields.add(new StatusField(field.column_def.format_name(field.index), field.column_def.format_name(field.index)));
										}
									}
								}
						    } else {
								SymbolBase dataTableInfo = ServerConnection.getInstance().getTableSymbol(statusDeviceName, "DataTableInfo");
								if (dataTableInfo != null) {
									for (int i = 0; i < dataTableInfo.get_children().size(); ++i) {
										SymbolBrokerTableField field = (SymbolBrokerTableField) dataTableInfo.get_children().get(i);
										if (field != null) {
											if (field.get_name().contains("SkippedRecord")) {
												tableErrorFields.add(new StatusField(field.column_def.format_name(field.index), field.column_def.format_name(field.index)));
											}
										}
									}
								}
						    }
						    
						    batteryFields.add(new StatusField("Battery", "Battery Voltage"));

						    if (isStatusFieldDefined("ProgErrors")) {
						    	errorFields.add(new StatusField("ProgErrors", "Program Errors"));
						    }
						    errorFields.add(new StatusField("SkippedScan", "Skipped Scans"));
						    if (isStatusFieldDefined("SkippedSlowScan")) {
						    	errorFields.add(new StatusField("SkippedSlowScan", "Skipped Slow Scans"));
						    }
						    errorFields.add(new StatusField("VarOutOfBound", "Var Out of Bounds"));
                            errorFields.add(new StatusField("WatchdogErrors", "Watchdog Errors"));
                            // Types 64 and 66 get neither the system-scan, low-12V,
                            // lithium-battery and calibration rows nor the power-source and 5V
                            // rows nested below.
                            if (parentActivity.stationType != 64 &&
                                parentActivity.stationType != 66) {
						    	errorFields.add(new StatusField("SkippedSystemScan", "Skipped System Scans"));
							    errorFields.add(new StatusField("Low12VCount", "Low 12V Count"));
							    batteryFields.add(new StatusField("LithiumBattery", "Lithium Battery"));
							    errorFields.add(new StatusField("ErrorCalib", "Calibration Errors"));
							    // Within the remaining types, 63 shows its power source, 67 shows
							    // neither power source nor low-5V count, and the rest show the
							    // low-5V count.
							    if (parentActivity.stationType == 63) {
							    	// Add the power source
							    	batteryFields.add(new StatusField("PowerSource", "Power Source"));
							    } else if (parentActivity.stationType != 67) {
							    	// Add the 5V errors
								  	errorFields.add(new StatusField("Low5VCount", "Low 5V Count"));
							    }
						    }						   

						    // Type 66 skipped the lithium row in the block above, so it adds one
						    // here only when the status table defines it.
						    if (parentActivity.stationType == 66) {
						    	//Add the flash errors
						    	errorFields.add(new StatusField("SerialFlashErrors", "Serial Flash Errors"));
						    	
						    	// Add the lithium battery reading
						    	if (isStatusFieldDefined("LithiumBattery")) {
							    	batteryFields.add(new StatusField("LithiumBattery", "Lithium Battery"));
						    	}
						    }

						    // Type 64 adds a CPU temperature row, charge-system and clock-battery
						    // rows, and a charge-system failure code among the errors.
						    if (parentActivity.stationType == 64) {
						    	loggerInfoFields.add(new StatusField("CPU_Temperature", "CPU Temperature"));
						    	batteryFields.add(new StatusField("ChargeSystem", "Charge System Status"));
						    	batteryFields.add(new StatusField("RTC_Battery", "Clock Battery"));
						    	errorFields.add(new StatusField("Chrg_Sys", "Charge System Failure Code"));
						    }
						    
						    // Display the card info
						    if (parentActivity.stationType != 54 &&
	                            parentActivity.stationType != 64 && 
	                            parentActivity.stationType != 66) {
	                            // Types 54, 64 and 66 get no card fields, which leaves
	                            // cardInfoFields empty so displayCardInfo hides the card section.
	                            cardInfoFields.add(new StatusField("CardStatus", "Card Status"));
							  	if (isStatusFieldDefined("CardBytesFree")) {
							  		cardInfoFields.add(new StatusField("CardBytesFree", "Card Bytes Free"));
							  	}
						    }

						    break;
	
					    // An unhandled type keeps all six lists empty. The empty-group check after
					    // the switch then hides the sections and blanks the table name.
					    default:
					    	break;
				    }
		        }
	        }

	        // Unsupported types build no program or logger fields. Their sections are set up here
	        // so that restored or reused lists get the same view.
	        if (programInfoFields.isEmpty() && loggerInfoFields.isEmpty()) {
					    	// An empty table name matches neither "Status" in refreshStatus nor
					    	// any table routed by on_records, so no status poll is started. The
					    	// button is relabelled to send a configuration instead of a program.
					    	statusTableName = "";
					    	btn.setText(getString(R.string.send_config));
					    	
				    		TableLayout programTable = (TableLayout) rootView.findViewById(R.id.tl_program_info);
				    		programTable.setVisibility(View.GONE);

				    		TableLayout loggerTable = (TableLayout) rootView.findViewById(R.id.tl_datalogger_info);
				    		loggerTable.setVisibility(View.GONE);

				    		TableLayout batteryTable = (TableLayout) rootView.findViewById(R.id.tl_battery_info);
				    		batteryTable.setVisibility(View.GONE);

				    		TableLayout cardTable = (TableLayout) rootView.findViewById(R.id.tl_card_info);
				    		cardTable.setVisibility(View.GONE);

				    		TextView loggerText = (TextView) rootView.findViewById(R.id.tv_logger_info);
				    		loggerText.setVisibility(View.GONE);
				    		
				    		TextView errorText = (TextView) rootView.findViewById(R.id.tv_program_errors);
				    		errorText.setVisibility(View.GONE);

				    		TextView noErrorText = (TextView) rootView.findViewById(R.id.tv_no_errors);
				    		noErrorText.setVisibility(View.GONE);

                            TextView tvBatterytitle = (TextView) rootView.findViewById(R.id.battery_info_title);
                            tvBatterytitle.setVisibility(View.GONE);
                            TextView tvCardTitle = (TextView) rootView.findViewById(R.id.tv_cardinfo);
                            tvCardTitle.setVisibility(View.GONE);
	        }
	        // The radio-settings type shows its card section under the radio settings heading.
	        if (parentActivity.stationType == 43) {
	        	TextView cardTitle = (TextView) rootView.findViewById(R.id.tv_cardinfo);
	        	cardTitle.setText(getString(R.string.rf_settings));
	        }
	        // A reused fragment starts again from "Status" above, so the classic redirect is
	        // repeated for it.
	        if (reused && isClassic) {
	        	statusTableName = statusDeviceName + "_std";
	        	statusDeviceName = "__Statistics__";
	        	hasStatusTable = false;
	        }
		    
		    // Will the logger have card information?
	        boolean hasCardInfo = cardInfoFields.size() > 0;
	        // This only sets the initial state. A later CardBytesFree reading of -1 hides the
	        // section again in displayStatusValues.
	        displayCardInfo(hasCardInfo);
	        
	        // Polling starts as soon as the view exists. Records can arrive only after rootView is
	        // set, because the field was assigned above.
	        refreshStatus();
		} else {
			// Without a connection the status layout is never inflated. A single centered text
			// view is returned instead, and no options menu is requested.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT); 
			TextView tv = new TextView(parentActivity);
			rootView = tv;
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextSize(20);
			tv.setPadding(8, 8, 8, 8);
			tv.setLayoutParams(params);
			
			if(parentActivity.canConnect){
				//If they are connecting to something with no file system.
				tv.setText(getString(R.string.no_file_system));
			} else {
				//If you are connected with "view only"
				tv.setText(getString(R.string.read_only));
			}
		}
		return rootView;
	}
	
	// Checks to see if the status table has a field with the given name
	private boolean isStatusFieldDefined(String fieldName) {
		// Matches by substring, not by whole name. For example, asking for "Battery" returns true
		// when only "LithiumBattery" exists. The result is false when the table symbol cannot be
		// found.
		SymbolBase statusTable = ServerConnection.getInstance().getTableSymbol(statusDeviceName, statusTableName);
		if (statusTable != null) {
			for (int i = 0; i < statusTable.get_children().size(); ++i) {
				SymbolBrokerTableField field = (SymbolBrokerTableField) statusTable.get_children().get(i);
				if (field.get_name().contains(fieldName)) {
					return true;
				}
			}
		}
		
		return false;
	}

	// Hides or shows the card info portion of the display
	private void displayCardInfo(boolean display) {
		// The table and its heading are always shown or hidden together.
		TableLayout table = (TableLayout) rootView.findViewById(R.id.tl_card_info);
		if (display) {
	    	table.setVisibility(View.VISIBLE);
            TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_cardinfo);
            tvTitle.setVisibility(View.VISIBLE);
		} else {
			table.setVisibility(View.GONE);
			TextView tv = (TextView) rootView.findViewById(R.id.tv_cardinfo);
			tv.setVisibility(View.GONE);
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The six keys are read back in onCreateView. If any of them is missing there, the lists
        // are rebuilt from scratch.
        outState.putParcelableArrayList("programInfo", programInfoFields);
        outState.putParcelableArrayList("loggerInfo", loggerInfoFields);
        outState.putParcelableArrayList("errors", errorFields);
        outState.putParcelableArrayList("battery", batteryFields);
        outState.putParcelableArrayList("cardInfo", cardInfoFields);
        outState.putParcelableArrayList("tableErrors", tableErrorFields);
    }

	// Kick off the polling for status values
	public void refreshStatus() {
		// Only the "Status" table is polled here. For a redirected or blanked table name, only the
		// clock check below runs.
		if (statusTableName.equalsIgnoreCase("Status")) {

			// Poll the Status table
			CollectAreaPoller poller = new CollectAreaPoller();
			poller.device_name = this.statusDeviceName;
			poller.collect_area_name = this.statusTableName;

			// Results arrive later through on_records and on_complete, not as a return value.
			poller.start(this, parentActivity.getCommLink(), false);

			// DataTableInfo is polled only together with the status table, so the table-name
			// labels and table errors refresh at the same time.
			if (this.hasTableInfoTable) {
				pollTableInfo();
			}
		}
		
		// Check the clock
		SetClock(false);
	}
	
	/**
	 * Starts a second poller against the same device. Its records come back through on_records,
	 * which routes them to displayTableInfo by table name.
	 */
	public void pollTableInfo() {
		CollectAreaPoller poller = new CollectAreaPoller();
		poller.device_name = this.statusDeviceName;
		poller.collect_area_name = "DataTableInfo";

		poller.start(this, parentActivity.getCommLink(), false);		
	}
	
	@Override
	public void on_complete(CollectAreaPoller collect_area_poller, CollectAreaPollerClient.OutcomeType outcome_type) {
		// The poller is finished before the outcome is checked, so it is released on success and
		// failure alike.
		collect_area_poller.finish();

		if (outcome_type != CollectAreaPollerClient.OutcomeType.outcome_success) {
			
			// The toast names the failed table and outcome. For example, a failed DataTableInfo
			// poll reads "Failed to poll the DataTableInfo table, " followed by the outcome name.
			String err = "Failed to poll the " + collect_area_poller.collect_area_name +
					" table, " + outcome_type.toString();
			Utility.showToastShort(parentActivity.getApplicationContext(), err);
		}
	}

	@Override
	public void on_progress(CollectAreaPoller collect_area_poller,
			long values_expected, long values_stored) {
		
	}
	
	@Override
	public boolean on_records(DataAdvisor data_advisor, List<Record> records) {
		
		// Both pollers deliver records here, so the table name decides which display method runs.
		// Records from any other table are ignored. The method returns true for every batch.
		if (data_advisor.table_name.equalsIgnoreCase(this.statusTableName)) {
			displayStatusValues(records);
		} else if (data_advisor.table_name.equalsIgnoreCase("DataTableInfo")) {
			displayTableInfo(records);
		}

		return true;
	}

	@Override
	public void on_started(DataAdvisor data_advisor, Record newest_record) {
		
	}

	@Override
	public void on_failure(DataAdvisor data_advisor, DataAdvisorClient.FailureType failure_type) {
		// The advisor is finished on failure without notifying the user; only pollers that
		// complete unsuccessfully show a toast.
		data_advisor.finish();
	}
	
	// Displays the values in the status records
	public void displayStatusValues(List<Record> records) {
		
		// The table-name list is emptied at most once per call, and only when this record actually
		// carries a DataTableName value. Names collected earlier survive a record that has none.
		boolean clearedTableNames = false;
		
		// Only the newest record in the batch is shown, so the list must hold at least one record.
		Record record = records.get(records.size()-1);
		for (ValueBase value : record.values) {
			String valueName = value.get_formatted_name();
			
			// Because of short-circuiting, each value goes only to the first group, in program,
			// logger, battery, card order, that has a field of that name. The CardBytesFree check
			// runs only for a value that lands in the card group.
			if (!hasStatusField(programInfoFields, valueName, value) &&
				!hasStatusField(loggerInfoFields, valueName, value) &&
				!hasStatusField(batteryFields, valueName, value) &&
				hasStatusField(cardInfoFields, valueName, value)) 	{
				// A value of -1 hides the card section, while any other value, such as 2048, shows
				// it.
				if (value.get_formatted_name().equalsIgnoreCase("CardBytesFree")) {
					// Display or hide card info based on 'CardBytesFree' being set to -1
					displayCardInfo(value.to_number().intValue() != -1);
				}
			}
			
			// Collect the table names used for skipped record errors
			if (!hasStatusField(errorFields, valueName, value)) {
				// The error-field check runs for every value, setting any matching count as a side
				// effect. A value that is not an error field but has DataTableName in its name is
				// kept for labelling skipped-record errors.
				if (valueName.contains("DataTableName")) {
					if (!clearedTableNames) {
						tableNameValues.clear();
						clearedTableNames = true;
					}
					tableNameValues.add(value);
				}
			}
		}
		
		// The groups are redrawn from the StatusField values just updated by hasStatusField.
		populateTable(programInfoFields, R.id.tl_program_info);
		populateTable(loggerInfoFields, R.id.tl_datalogger_info);

		TextView tvBatteryTitle = (TextView) rootView.findViewById(R.id.battery_info_title);
		// The battery heading is shown or hidden here, because populateTable hides only the table
		// itself.
		if (batteryFields.size() > 0) {
			tvBatteryTitle.setVisibility(View.VISIBLE);
		} else {
			tvBatteryTitle.setVisibility(View.GONE);
		}
		
		populateTable(batteryFields, R.id.tl_battery_info);
		populateTable(cardInfoFields, R.id.tl_card_info);
		populateErrors();
	}
	
	/**
	 * DataTableInfo carries the table names, so the list is rebuilt from each newest record.
	 * Matching skipped-record values update tableErrorFields as a side effect.
	 */
	public void displayTableInfo(List<Record> records) {
		tableNameValues.clear();
		Record record = records.get(records.size()-1);
    	for (ValueBase value : record.values) {
   			String valueName = value.get_formatted_name();
   			if (!hasStatusField(tableErrorFields, valueName, value)) {
   				if (valueName.contains("DataTableName")) {
   					tableNameValues.add(value);
   				}
   			}
    	}
    	populateErrors();
	}
	
	/**
	 * Looks for a field whose name equals valueName, ignoring case. The first such field receives
	 * the value through setStatusValue and the search stops there. Returns false, updating
	 * nothing, when no field matches.
	 */
	public boolean hasStatusField(ArrayList<StatusField> fields, String valueName, ValueBase value) {
		boolean hasField = false;
		for (int i = 0; i < fields.size(); ++i) {
			StatusField field = fields.get(i);
			if (field.fieldName.equalsIgnoreCase(valueName)) {
				hasField = true;

				// Set the status value
				field.setStatusValue(value);
				break;
			}
		}
		
		return hasField;
	}
	
	// Populates a table layout with the values for the given group
	public void populateTable(ArrayList<StatusField> fields, int id) {
		// The table is emptied first, so repeated refreshes do not stack rows.
		TableLayout table = (TableLayout) rootView.findViewById(id);
		// Clear the table before we re-add the fields
		table.removeAllViews();
		for (int i = 0; i < fields.size(); ++i) {
			try {
				StatusField field;
				// A row whose inflation or setup throws is dropped along with its separator, and
				// the loop goes on to the next field.
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				View view = layoutInflater.inflate(R.layout.status_field, null, true);
				field = fields.get(i);
		
				if (field != null) {
					TextView tv = (TextView) view.findViewById(R.id.tv_status_name);
					tv.setText(field.prettyName);
					tv = (TextView) view.findViewById(R.id.tv_status_value);
					// Rows are recognised by display name, not field name. An empty "Current"
					// value shows the no-program text in red.
					if (field.prettyName.equalsIgnoreCase("Current")) {
						if (field.statusValue.equals("")) {
							tv.setText(parentActivity.getString(R.string.no_program));
							tv.setTextColor(Color.RED);
						} else {
							tv.setText(field.statusValue);
							tv.setTextColor(Color.BLACK);
						}
					} else if (field.prettyName.equalsIgnoreCase("Model")) {
						// Use device info for the model
						tv.setText(DeviceSupport.deviceTypeToStr(parentActivity.stationType));
					} else if (field.prettyName.equalsIgnoreCase("Lithium Battery")) {
						// For the lithium battery, there are special values to account for
						if (parentActivity.stationType != 66) {
							// A raw reading of -1 shows the lithium-OK text. Any other value is
							// shown as text and turns red at or below 2.7 or at or above 4.0. For
							// example, 3.1 is black and 2.7 is red.
							if (field.rawValue == -1) {
								tv.setText(getText(R.string.lith_batt_ok));
								tv.setTextColor(Color.BLACK);
							} else {
								tv.setText(field.statusValue);
								if (field.rawValue <= 2.7 || field.rawValue >= 4.0) {
									tv.setTextColor(Color.RED);
								} else {
									tv.setTextColor(Color.BLACK);
								}
							}
						} else {
							// The status is reported as text
							tv.setText(field.statusValue);
							// Type 66 reports lithium status as text, which is black when it
							// contains "OK" and red otherwise.
							if (field.statusValue.contains("OK")) {
								tv.setTextColor(Color.BLACK);
							} else {
								tv.setTextColor(Color.RED);
							}
						}
					} else {
						tv.setText(field.statusValue);
					}
				}
				table.addView(view);
		
				// Separators go only between rows, so three fields produce three rows and two
				// separators.
				if (i < fields.size() - 1) {
					table.addView(createSeparator(getActivity()));
				}
			} catch (Exception ex) {
			}
		}
		
		if (fields.size() == 0) {
			// If no values are to be displayed for this section, hide it
			table.setVisibility(View.GONE);
		}
	}
	
	// Populates the error table
	public void populateErrors() { 
		// Any exception leaves the error section as far as it had been drawn, and the tab
		// indicator is not updated.
		try {
			boolean foundError = false;
			boolean addedError = false;
			// The "no errors" text is hidden and the table cleared at the start, so a failed
			// redraw leaves no stale rows.
			TextView tvNone = (TextView) rootView.findViewById(R.id.tv_no_errors);
			tvNone.setVisibility(View.GONE);
			TableLayout table = (TableLayout) rootView.findViewById(R.id.tl_errors);
			table.setVisibility(View.VISIBLE);
			table.removeAllViews();
			for (int i = 0; i < errorFields.size(); ++i) {
				StatusField field = errorFields.get(i);
				// A field counts as an error whenever its text is not "0". A separator goes before
				// each error after the first, even when the second comes from the table-error loop
				// below.
				if (field != null && !field.statusValue.equalsIgnoreCase("0")) {
					foundError = true;
					if (addedError) {
						table.addView(createSeparator(getActivity()));
					}

					table.addView(displayErrorValue(field));

					addedError = true;
				}
			}
			
			// Also check the table info for skipped records
			for (int i = 0; i < tableErrorFields.size(); ++i) {
				StatusField field = tableErrorFields.get(i);
				// Table errors follow the same rule and share the addedError flag with the loop
				// above, so the separators stay consistent across both lists.
				if (field != null && !field.statusValue.equalsIgnoreCase("0")) {
					foundError = true;
					if (addedError) {
						table.addView(createSeparator(getActivity()));
					}
					
					table.addView(displayErrorValue(field));
					addedError = true;
				}
			}
			TextView tvNoErrors = (TextView) rootView.findViewById(R.id.tv_no_errors);
			TableLayout errorTable = (TableLayout) rootView.findViewById(R.id.tl_errors);
			if (foundError) {
				tvNoErrors.setVisibility(View.GONE);
				errorTable.setVisibility(View.VISIBLE);
			} else {
				tvNoErrors.setVisibility(View.VISIBLE);
				errorTable.setVisibility(View.GONE);
			}
			// Tells the activity whether any error was found, so it can mark the status tab.
			parentActivity.displayStatusTabErrorView(foundError);
		} catch (Exception ex) {
		}
	}
	
	// Displays errors values and handles read only errors
	public View displayErrorValue(StatusField field) {
		String prettyName = field.prettyName;
		
		View errorView;
		try {
			// Replace skipped records with table name
			if (field.fieldName.contains("SkippedRecord")) {
				// A subscript of 0 is treated as 1. The first collected table-name value whose
				// formatted name contains that number supplies the label. For example, subscript 2
				// picks the first DataTableName value whose name contains "2".
				String arraySub = Integer.toString(field.arraySubscript);
				if (arraySub.equalsIgnoreCase("0")) {
					arraySub = "1";
				}
				for (int i = 0; i < tableNameValues.size(); ++i) {
					String tableNameValue = tableNameValues.get(i).get_formatted_name();
					if (tableNameValue.contains(arraySub)) {
						// The label becomes the skipped-records text followed by that value's
						// formatted contents. When no name matches, the original label stays.
						prettyName = getString(R.string.skipped_records) + " " + tableNameValues.get(i).format("", true, 7) ;
						break;
					}
				}
			}
			
			// Determine if this field is only allowed reading
			boolean readOnlyError = field.isReadOnly;
			// Fields that Utility.isXTDLogger flags for this station type are always shown
			// read-only, whatever the field's own isReadOnly flag says.
			if (Utility.isXTDLogger(parentActivity.stationType)) {
				readOnlyError = true;
			}
			
			// Assign field names to views and tags
			if (!readOnlyError) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				errorView = layoutInflater.inflate(R.layout.status_error_field, null, true);
				Button btn = (Button) errorView.findViewById(R.id.btn_reset_error);
				// The tag carries the field name to setVariable, which writes zero to that field.
				btn.setTag(field.fieldName);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setVariable(v);
					}
				});
			} else {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				errorView = layoutInflater.inflate(R.layout.status_error_readonly, null, true);
			}
			
			// Display the value
			TextView tv = (TextView) errorView.findViewById(R.id.tv_error_name);
			tv.setText(prettyName);
			tv = (TextView) errorView.findViewById(R.id.tv_error_value);
			tv.setText(field.statusValue);
		} catch (Exception ex) {
			// On any failure an empty view is returned, so populateErrors still has something to
			// add to the table.
			errorView = new View(getActivity());
		}
		return errorView;
	}
	
	/**
	 * Resets one error count to zero. The tag set in displayErrorValue names the field.
	 */
	public void setVariable(View v) {
		String fieldName = (String)v.getTag();
		String tableName;
		// When DataTableInfo exists, skipped-record counts are written to that table. All other
		// counts go to the status table or the redirected statistics table.
		if (fieldName.contains("SkippedRecord") && this.hasTableInfoTable) {
			tableName = "DataTableInfo";
		} else {
			tableName = this.statusTableName;
		}
		ValueSetter setter = new ValueSetter();
		setter.device_name = this.statusDeviceName;
		setter.table_name = tableName;
		setter.value_name = fieldName;
		setter.for_classic_inlocs = this.isClassic;
		
		SymbolBrokerTableField field;
		// The data type of the column is passed as a hint only when the symbol is a table field;
		// otherwise the setter gets no hint.
		field = (SymbolBrokerTableField) ServerConnection.getInstance().getFieldSymbol(statusDeviceName, tableName, fieldName);
		if (field.get_symbol_type() == SymbolType.symbol_table_field) {
			setter.hint_type = field.column_def.data_type;
		}
		// Every reset writes the number 0.
		setter.set_value_number(0);
		
		// The outcome arrives in on_complete for ValueSetter below.
		setter.start(this, parentActivity.getCommLink(), false);
	}
	
	@Override
	public void on_complete(ValueSetter value_setter, ValueSetterClient.OutcomeType outcome_type) {
		value_setter.finish();
		// A successful reset re-polls, so the cleared count disappears from the error list. A
		// failed reset shows nothing.
		if (outcome_type == ValueSetterClient.OutcomeType.outcome_success) {
			refreshStatus();
		}
	}
	
	/**
	 * Returns a 1-pixel-high light-gray view with 1-pixel side margins. It is used between rows in
	 * the status and error tables.
	 */
	public View createSeparator(Context c) {
		View divider = new View(c);
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.height = 1;
		params.leftMargin = 1;
		params.rightMargin = 1;
		divider.setLayoutParams(params);
		divider.setBackgroundColor(Color.LTGRAY);
		return divider;
	}

	/**
	 * Offers three choices. Set sets the logger to the phone's time. Set manually opens
	 * SetClockActivity, and its result re-checks the clock. Cancel only closes the dialog.
	 */
	public void ConfirmClockSet() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
		confirmDialog.setCancelable(true);
		confirmDialog.setTitle(getString(R.string.set_clock));
		// The message includes the phone's time at the moment the dialog is built, not when the
		// button is pressed.
		confirmDialog.setMessage(String.format(getString(R.string.confirm_set_clock), timeStampFormat.format(Calendar.getInstance().getTime())));
		confirmDialog.setInverseBackgroundForced(true);
		confirmDialog.setPositiveButton(getString(R.string.set_clock), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SetClock(true);
				dialog.dismiss();
			}
		});
		confirmDialog.setNeutralButton(getString(R.string.set_manually), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The station name goes to the manual clock screen as the "stationName" extra.
				Intent setClockIntent = new Intent(getActivity(), SetClockActivity.class);
				setClockIntent.putExtra("stationName", parentActivity.stationName);
				startActivityForResult(setClockIntent, SET_CLOCK_MANUALLY);
			}
		});
		confirmDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		confirmDialog.show();
	}
	
	/**
	 * A false flag only reads the logger's clock, while true sets it. Either way the result
	 * arrives in the ClockSetter on_complete below.
	 */
	public void SetClock(Boolean setClockFlag) {
		ClockSetter clock_setter = new ClockSetter();
		clock_setter.should_set_clock = setClockFlag;
		clock_setter.device_name = parentActivity.stationName;

		// The comm link comes from ServerConnection here, while the pollers and the value setter
		// use the link from parentActivity.
		clock_setter.start(this, ServerConnection.getInstance().getCommLink(), false);
	}

	@Override
	public void on_complete(ClockSetter clock_setter,
			ClockSetterClient.OutcomeType outcome_type, LoggerDate logger_time,
			long roundtrip_nsec) {
		clock_setter.finish();

		// Any outcome other than a checked or set clock is reported as a failure to read the
		// logger's clock.
		if (outcome_type != ClockSetterClient.OutcomeType.outcome_clock_checked &&
				outcome_type != ClockSetterClient.OutcomeType.outcome_clock_set) {
			Utility.showMessage(parentActivity.getApplicationContext(), "Attempt to get the logger's clock failed, " + outcome_type.toString());
		} else {
			// After a set, the round-trip time in nanoseconds is added to the returned logger time
			// before display.
			if (outcome_type == ClockSetterClient.OutcomeType.outcome_clock_set) {
				logger_time.add_nsec(roundtrip_nsec);
			}
		    TextView tvLoggerTime = (TextView) rootView.findViewById(R.id.tv_logger_time);
		    tvLoggerTime.setText(Utility.formatLoggerTime(logger_time.get_elapsed()));
		    TextView tvSystemTime = (TextView) rootView.findViewById(R.id.tv_system_time);
		    // The phone's time is taken when the callback runs, so the two displayed times can be
		    // compared directly.
		    LoggerDate system_time = new LoggerDate(Calendar.getInstance().getTime());
		    tvSystemTime.setText(Utility.formatLoggerTime(system_time.get_elapsed()));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The clock is re-checked whatever the manual screen returned. A program file is confirmed
		// only when the picker returns RESULT_OK.
		if (requestCode == SET_CLOCK_MANUALLY) {
			SetClock(false);
		}
		if (requestCode == SEND_PROGRAM){
			if(resultCode == Activity.RESULT_OK){
				// The picker returns the chosen path in the "selectedFile" extra.
				String selectedFile = data.getExtras().getString("selectedFile");
				ConfirmSendProgram(selectedFile);
			} 
		}
	}
	
	/**
	 * Ensures the station's folder exists in public external storage, then opens the file browser
	 * in select mode, rooted there. The browser filters by the program types that DeviceSupport
	 * lists for this station type.
	 */
	protected void sendProgram() {

        // Always create the config directory
        File stationDir = new File(Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName(parentActivity.stationName)).getAbsolutePath());
		if(!stationDir.exists()){
			stationDir.mkdirs();
		}
		
		Intent intent = new Intent(getActivity(), OfflineFileBrowserActivity.class);
		intent.putExtra("rootdir", stationDir.getAbsolutePath());
	    intent.putExtra("selectFileMode", true);
	    intent.putExtra("fileFilter", DeviceSupport.deviceTypeToProgramTypes(parentActivity.stationType));
	    startActivityForResult(intent, SEND_PROGRAM);
	}
	
	/**
	 * Sending starts only after the user confirms. Cancel closes the dialog without sending.
	 */
	private void ConfirmSendProgram(String fileName) {
		final String file = fileName;
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
		confirmDialog.setCancelable(true);
		confirmDialog.setTitle(getString(R.string.verify_program_send));
		confirmDialog.setMessage(getString(R.string.verify_program_send_message));
		confirmDialog.setInverseBackgroundForced(true);
		confirmDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SendFile(file);
				dialog.dismiss();
			}
			
		});
		confirmDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		confirmDialog.show();
	}
	
	/**
	 * Returns the text after the last slash. "/sdcard/x/prog.cr1" gives "prog.cr1", and a path
	 * with no slash comes back unchanged. A path whose only slash is at index 0, such as
	 * "/prog.cr1", also comes back unchanged.
	 */
	private String ExtractFileName(String path){
		int lastSlash = path.lastIndexOf("/");
		if(lastSlash > 0){
			return path.substring(lastSlash + 1, path.length());
		} else {
			return path;
		}
	}
	
	/**
	 * Passes the station name, the bare file name and the full path to SendFileService, and
	 * records the bare name for dialog messages.
	 */
	private void SendFile(String file) {
		Intent intent = new Intent(getActivity(), SendFileService.class);
		intent.putExtra("stationName", parentActivity.stationName);
		intent.putExtra("fileName", ExtractFileName(file));
		intent.putExtra("fullFileName", file);
		sendingFileName = ExtractFileName(file);
		
		try
		{
			// Kick off the file transfer
			getActivity().startService(intent);
			// Registering this fragment as the static client routes the service's progress and
			// completion callbacks here. onDestroy clears it again.
			SendFileService.sendFileClient = this;
			// Orientation stays locked until onFileSendComplete unlocks it.
			parentActivity.lockOrientation();
			createActivityDialog(false, getString(R.string.sending_program));
		}
		catch (Exception e)
		{
			// If starting the service throws, it is stopped and no client, lock or dialog is set
			// up.
			getActivity().stopService(intent);
		}		
	}
	
	// Creates or updates the activity progress/busy dialog
	private void createActivityDialog(boolean progressBar, String message) {
		
		// The message is built as the given text, a space, then the file name, for example
		// "<sending text> prog.cr1".
		showingProgress = progressBar;
		String dialogMessage = message + " " + sendingFileName;

		// Switching to busy mode always replaces the old dialog, because a progress dialog cannot
		// become a plain spinner.
		if (!progressBar && activityDialog != null) {
			CloseActivityDialog();
		}
			
		// If there isn't a dialog to reuse, create one
		if (activityDialog == null) {
			// The progress dialog is built here but shown by UpdateProgress. Cancelling it stops
			// the send service.
			if (progressBar) {
				activityDialog = new ProgressDialog(this.getActivity());
				activityDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				activityDialog.setMessage(dialogMessage);
				activityDialog.setCancelable(true);
				activityDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent intent = new Intent(getActivity(), SendFileService.class);
						if(intent != null){
							getActivity().stopService(intent);
						}
					}
				});
			} else {
				// The busy spinner has an empty title and is shown at once.
				activityDialog = ProgressDialog.show(this.getActivity(), "", dialogMessage);
			}
		} else {
			// An existing dialog is reused only when progress mode is requested, and then only its
			// message changes.
			activityDialog.setMessage(dialogMessage);
		}
	}
	
   	/**
   	 * Dismisses and forgets the dialog, so the next createActivityDialog call builds a new one.
   	 * Calling it with no dialog does nothing.
   	 */
   	private void CloseActivityDialog()
   	{
		if (activityDialog != null)
		{
			activityDialog.dismiss();
			activityDialog = null;
		}
   	}

	/**
	 * Each transferred fragment from SendFileService updates the progress bar.
	 */
	@Override	
    public void onFragmentSent(long bytesSoFar, long bytesTotal){
		UpdateProgress(bytesSoFar, bytesTotal);
	}
    
    public void UpdateProgress(long bytesSoFar, long bytesTotal)
	   {
		   // The first progress report replaces the busy spinner with a progress dialog. Later
		   // reports reuse that dialog.
		   if (activityDialog != null && !showingProgress) {
			    // Switch over to use a progress dialog
			    CloseActivityDialog();
				
		   }

		   // Create a progress dialog
			   if (activityDialog == null)
			   {
				   createActivityDialog(true, getString(R.string.sending_program));
			   }

			   showingProgress = true;
			   // The byte counts are cast to int. For example, 2,048 of 10,240 bytes fills one
			   // fifth of the bar. Counts above Integer.MAX_VALUE wrap when cast.
			   activityDialog.setMax((int)bytesTotal);
			   activityDialog.setProgress((int)bytesSoFar);
		   
			   // show() runs on every update; it is what first displays a progress dialog created
			   // above.
			   activityDialog.show();   
	   }

	/**
	 * Once the file has been sent, the progress bar is replaced by a busy spinner with the
	 * compiling message.
	 */
	@Override
	public void onFileSent() {
		// Change the dialog to show the program is compiling
		createActivityDialog(false, getString(R.string.compiling_program));
	}

	@Override
	public void onGettingTables() {
		// Nothing to do
	}
	
	@Override
	public void onFileSendComplete(ProgramFileSenderClient.OutcomeType outcome_type) {
		CloseActivityDialog();
		parentActivity.unlockOrientation();

		// A non-success outcome is shown by name. On success no message appears, and the refresh
		// below shows the new program's status.
		if (outcome_type != ProgramFileSenderClient.OutcomeType.outcome_success) {
			Utility.showMessage(parentActivity, outcome_type.toString());
		}

		// Runs after every send, successful or not, so the page reflects the logger's current
		// state.
		refreshStatus();
	}

	/**
	 * Adds the refresh action. The menu is requested only when the station can connect, via
	 * setHasOptionsMenu in onCreateView.
	 */
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		MenuItem refreshItem = menu.add(0, REFRESH, 0, getString(R.string.refresh));
		refreshItem.setIcon(R.drawable.ic_action_refresh_holo_dark);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);	
	}

    /**
     * Refresh re-polls the status tables and re-checks the clock. All other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean selected = true;
		switch(item.getItemId()) {
		  	case REFRESH:
		  		refreshStatus();	  	
		  		break;
		  	default:
		  		selected = super.onOptionsItemSelected(item);
		  		break;
		 
		}
    	return selected;
    }
}
