/*
 * A background Android service that watches a station's status table, and its DataTableInfo table
 * when the station has one, and reports whether any error counter is above zero. onStartCommand
 * picks the field and error-field lists from the station type, then startDataAdvise opens a
 * DataAdvisor on the status table and, if present, a second one on DataTableInfo. For stations not
 * served through the statistics broker, a timer re-polls those tables every five minutes through
 * CollectAreaPoller. on_records scans the newest record of each table, sets a per-table error
 * flag, and hands the records and the combined flag to the static listener.
 */
package com.calrivik.loggernetmobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.DataAdvisorClient;
import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.broker.ValueBase;
import com.calrivik.coratools.cora.device.CollectAreaPoller;
import com.calrivik.coratools.cora.device.CollectAreaPollerClient;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolBrokerTableField;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object serves as the client for both the advisors and the pollers, so every callback shares
 * the field lists and error flags held below.
 */
public class StatusService extends TransactionService implements DataAdvisorClient, CollectAreaPollerClient {
    /**
     * Picks which fields are selected and checked; it falls back to 44 when the intent lacks the
     * extra.
     */
    private int stationType;
    private String stationName;
    private String statusTableName;
	/**
	 * Broker name used by the status advisor and poller: either the station itself or
	 * "__statistics__".
	 */
	private String statusDeviceName;
    /**
     * Fields selected only for display; on_records never tests them for errors.
     */
    private ArrayList<String> fields;
    /**
     * Formatted column names in the status table whose numeric value above zero marks an error.
     */
    private ArrayList<String> statusErrorFields;
    /**
     * Filled only by startDataTableInfoDataAdvise with the SkippedRecord columns of DataTableInfo.
     */
    private ArrayList<String> dtiErrorFields;
    private DataAdvisor statusAdvisor = null;
    private DataAdvisor dataTableInfoAdvisor = null;
    /**
     * Each table keeps its own flag so an update from one table does not clear errors found in the
     * other; on_records ORs them.
     */
    private boolean statusErrorsReported = false;
    private boolean dtiErrorsReported = false;
    /**
     * When false, SkippedRecord and DataTableName columns are read from the status table instead
     * of DataTableInfo.
     */
    private boolean hasDataTableInfoTable;

    /**
     * Held so a later start or onDestroy can cancel it.
     */
    private Timer pollTimer;

	/*-----------------------------------------------------------------------------------------*
	 * STATUS LISTENERS
	 *-----------------------------------------------------------------------------------------*/

    static public StatusListenerInterface listener;

    /*-----------------------------------------------------------------------------------------*
     * SERVICE LIFE CYCLE
     *-----------------------------------------------------------------------------------------*/

    @Override
	public int onStartCommand(Intent intent, int flags, int startId){
        // A null intent comes from a sticky restart; the earlier state is kept as it was.
        if(intent == null)
            return Service.START_STICKY;

        stationType = intent.getIntExtra("stationType", 44);
        stationName = intent.getStringExtra("stationName");

        // Fresh lists on each start keep repeated starts from piling up duplicate selectors.
        fields = new ArrayList<String>();
        statusErrorFields = new ArrayList<String>();
        dtiErrorFields = new ArrayList<String>();

        // Defaults that the statistics-table types below override.
        statusTableName = "Status";
        statusDeviceName = stationName;

        // Looking up the DataTableInfo symbol decides where SkippedRecord counts are read from.
        SymbolBase dti = ServerConnection.getInstance().getTableSymbol(stationName,"DataTableInfo");

        hasDataTableInfoTable = dti!= null;

        switch (stationType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 18:
            case 20:
                // these stations report through the statistics table
                statusDeviceName = "__statistics__";
                // For a station named "Stn1" the advisor reads table "Stn1_std" from the
                // "__statistics__" broker.
                statusTableName = stationName + "_std";

                fields.add("Memory_Size_Code");

                statusErrorFields.add("Program_Table_Overruns_Count");
                statusErrorFields.add("Watchdog_Timer_Reset Count");

                if (stationType == 20)
                    statusErrorFields.add("Low_5v");

                if(stationType == 4 || stationType == 18 || stationType == 20) {
                    fields.add("Lith_Batt_Volt");
                    statusErrorFields.add("Low_Volt_Stopped");
                }
                break;
            case 6:
            case 19:
            case 21:
            case 22:
            case 40:
            case 41:
            case 42:
                fields.add("PrgmSig");

                if (stationType == 21 || stationType == 42) {
                    fields.add("PrgmFree");
                }

                // Optional columns are added only if isStatusFieldDefined finds them, so the
                // selector list names only columns the table reports.
                if (isStatusFieldDefined("OSSig"))
                    fields.add("OSSig");

                if (stationType != 19) {
                    fields.add("StnID");
                }

                if (isStatusFieldDefined("Model_no"))
                    fields.add("Model_no");

                fields.add("Storage");

                statusErrorFields.add("OverRuns");
                statusErrorFields.add("WatchDog");

                fields.add("Battery");
                fields.add("LithBat");
                break;

            case 7:
            case 8:
            case 53:
                fields.add("ProgName");

                if (isStatusFieldDefined("ProgSignature"))
                    fields.add("ProgSignature");

                fields.add("CompileResults");
                fields.add("DLDBytesFree");
                fields.add("StationName");

                if (isStatusFieldDefined("Model_no"))
                    fields.add("Model_no");

                fields.add("OSVersion");
                fields.add("OSDate");
                if (isStatusFieldDefined("CPUSignature"))
                    fields.add("CPUSignature");
                fields.add("Messages");
                fields.add("MemoryFree");

                statusErrorFields.add("ProgErrors");
                statusErrorFields.add("SkippedScan");

                if (isStatusFieldDefined("SkippedSlowScan"))
                    statusErrorFields.add("SkippedSlowScan");
                if (isStatusFieldDefined("SkippedRecord"))
                    statusErrorFields.add("SkippedRecord");

                statusErrorFields.add("VarOutOfBound");

                if (isStatusFieldDefined("StackErrors"))
                    statusErrorFields.add("StackErrors");

                statusErrorFields.add("ErrorCalib");

                fields.add("CardStatus");
                fields.add("CardBytesFree");

                if (stationType == 8) {
                    fields.add("PanelTemp");
                    fields.add("ROMVersion");

                    fields.add("StartTime");
                    fields.add("RunSignature");

                    fields.add("Battery");
                    fields.add("LithiumBattery");

                    statusErrorFields.add("Low12VCount");
                }
                else {
                    // These names carry an array index, the same form as the formatted names the
                    // advisor reports.
                    fields.add("Battery(1)");
                    fields.add("Battery(2)");
                }
                break;

            case 43:
                fields.add("ProgName");
                if(isStatusFieldDefined("Model_no"))
                    fields.add("Model_no");
                fields.add("OSVersion");
                fields.add("OSDate");
                fields.add("PakBusAddress");
                statusErrorFields.add("TrapCode");
                statusErrorFields.add("WatchDogCnt");
                statusErrorFields.add("SkipScan");
                statusErrorFields.add("VarOutOfBounds");
                fields.add("BattVoltage");
                fields.add("RFAddress");
                fields.add("RFNetAddr");
                fields.add("RFHopSeq");
                fields.add("RfPwrMode");
                fields.add("RfSignalLevel");
                break;
            case 44:
            case 52:
            case 54:
            case 63:
            case 64:
            case 66:
            case 67:
					fields.add("ProgName");
					fields.add("StartTime");
					fields.add("RunSignature");
                    fields.add("ProgSignature");
					fields.add("CompileResults");
					fields.add("StationName");
					if (isStatusFieldDefined("Model_no"))
                        fields.add("Model_no");
					fields.add("OSVersion");
					fields.add("OSDate");
					fields.add("OSSignature");

                if (isStatusFieldDefined("PakBusAddress"))
                    fields.add("PakBusAddress");

					if (isStatusFieldDefined("Security"))
                        fields.add("Security");
					if (isStatusFieldDefined("PanelTemp"))
                        fields.add("PanelTemp");
					// Type 64 does not get the memory, drive or serial number fields.
					if(stationType != 64){
                        fields.add("MemoryFree");
                        fields.add("MemorySize");

                        if (isStatusFieldDefined("CPUDriveFree"))
                            fields.add("CPUDriveFree");

                        if (isStatusFieldDefined("USRDriveFree"))
                            fields.add("USRDriveFree");

                        fields.add("SerialNumber");
                    }

                    // Without a DataTableInfo table, the per-table SkippedRecord columns are read
                    // from the status table itself. They are named by their formatted name at
                    // the element's own index, which is the name the advisor reports.
                    if(!hasDataTableInfoTable){
                        // This code takes it that the status table symbol exists for these types;
                        // isStatusFieldDefined above relies on the same lookup.
                        SymbolBase tableSymbol = ServerConnection.getInstance().getTableSymbol(stationName,statusTableName);
                        for (int i = 0; i < tableSymbol.get_children().size(); i++) {
                            SymbolBrokerTableField field = (SymbolBrokerTableField) tableSymbol.get_children().get(i);
                            if (field.get_name().contains("SkippedRecord"))
                                statusErrorFields.add(field.column_def.format_name(field.index));
                        }
                    }

					statusErrorFields.add("SkippedScan");

                // Type 66 adds flash errors and a lithium battery check, and type 64 adds nothing
                // here. Every other type adds system-scan and 12V counts and ErrorCalib. For
                // example, 63 then gets PowerSource and no Low5VCount, 67 gets neither, and 44
                // gets Low5VCount.
                if(stationType == 66 || stationType == 64) {
                        if (stationType == 66) {
                            statusErrorFields.add("SerialFlashErrors");

                            if (isStatusFieldDefined("LithiumBattery"))
                                statusErrorFields.add("LithiumBattery");
                        }
                }else{
                        statusErrorFields.add("SkippedSystemScan");
                        statusErrorFields.add("Low12VCount");

					fields.add("LithiumBattery");
					statusErrorFields.add("ErrorCalib");

					if(stationType == 63)
                        fields.add("PowerSource");
					else if (stationType != 67)
                            statusErrorFields.add("Low5VCount");
                    }

                if (isStatusFieldDefined("SkippedSlowScan"))
                    statusErrorFields.add("SkippedSlowScan");

                statusErrorFields.add("VarOutOfBound");
					statusErrorFields.add("WatchdogErrors");

                    if(isStatusFieldDefined("ProgErrors"))
                        statusErrorFields.add("ProgErrors");

                    fields.add("Battery");

                // Card fields are added for every type in this group except 54, 64 and 66.
                if(stationType != 54 && stationType != 64 && stationType != 66){
                    fields.add("CardStatus");
                    if (isStatusFieldDefined("CardBytesFree"))
                        fields.add("CardBytesFree");
                }

                if(stationType == 64){
                    fields.add("ChargeSystem");
                    fields.add("CPU_Temperature");
                    fields.add("RTC_Battery");
                    statusErrorFields.add("Chrg_Sys");
                }

                break;
            // Unknown types leave both lists empty, so no error can be flagged from the status
            // table.
            default:
                break;
        }

        // Must run after the lists are filled, because it copies them into the advisor's
        // selectors.
        startDataAdvise();

        // Cancelling the old timer keeps a repeated start from leaving two timers polling.
        if(pollTimer != null)
            pollTimer.cancel();

		// Statistics-table stations are only advised, never polled.
		if(!statusDeviceName.equalsIgnoreCase("__statistics__")) {
            pollStatus();
            // poll status every 5 minutes.
            pollTimer = new Timer();
            // The period is 300000 ms, and the zero delay fires the first timer poll at once.
            pollTimer.scheduleAtFixedRate(new pollTimerTask(), 0, 5 * 60 * 1000);
        }

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// Stops polling and both advisors; the references are cleared so nothing finishes them a
		// second time.
		if(pollTimer != null)
			pollTimer.cancel();

		if(statusAdvisor != null)
			statusAdvisor.finish();

        if(dataTableInfoAdvisor != null)
            dataTableInfoAdvisor.finish();

		statusAdvisor = null;
        dataTableInfoAdvisor = null;
	}

	/*-----------------------------------------------------------------------------------------*
	 * PRIVATE METHODS
	 *-----------------------------------------------------------------------------------------*/

	private void startDataAdvise() {
		// Returns without creating an advisor if the broker has no such table, so no status
		// updates arrive.
		SymbolBase dataTable = ServerConnection.getInstance().getTableSymbol(statusDeviceName,statusTableName);
        if(dataTable == null)
            return;

		// Finishing the previous advisor keeps two advisors from delivering records for the same
		// table.
		if(statusAdvisor!=null)
			statusAdvisor.finish();

        statusAdvisor = new DataAdvisor();
        statusAdvisor.active_broker_name = statusDeviceName;
        statusAdvisor.table_name = statusTableName;
        // Starting at the newest record means only current status is reported, not old history.
        statusAdvisor.start_option = DataAdvisor.StartOption.start_at_newest;
        statusAdvisor.order_option = DataAdvisor.OrderOption.order_real_time;

		for(String s: fields)
            statusAdvisor.selectors.add(s);

		for(String stat: statusErrorFields)
            statusAdvisor.selectors.add(stat);

        // Without DataTableInfo, the DataTableName columns are selected here so records carry
        // table names alongside the SkippedRecord columns added in onStartCommand.
        if(!hasDataTableInfoTable){
            for (int i = 0; i < dataTable.get_children().size(); i++) {
                SymbolBrokerTableField field = (SymbolBrokerTableField) dataTable.get_children().get(i);
                if (field.get_name().contains("DataTableName"))
                    statusAdvisor.selectors.add(field.column_def.format_name(field.index));
            }
        }

        // This service is passed as the client, so records and failures come back through
        // on_records and on_failure.
        statusAdvisor.start(this, ServerConnection.getInstance().getCommLink(), false);

        // Datatableinfo will be added only for statusTable
		if(hasDataTableInfoTable) {
            startDataTableInfoDataAdvise();
        }
	}

    /**
     * SkippedRecord columns go into both the selectors and dtiErrorFields, while DataTableName
     * columns are only selected for display.
     */
    private void startDataTableInfoDataAdvise(){
        if(dataTableInfoAdvisor!=null)
            dataTableInfoAdvisor.finish();

        dataTableInfoAdvisor = new DataAdvisor();
        dataTableInfoAdvisor.active_broker_name = stationName;
        dataTableInfoAdvisor.start_option = DataAdvisor.StartOption.start_at_newest;
        dataTableInfoAdvisor.order_option = DataAdvisor.OrderOption.order_real_time;
        dataTableInfoAdvisor.table_name = "DataTableInfo";

        // Non-null here, since hasDataTableInfoTable was set from this same lookup.
        SymbolBase dataTable = ServerConnection.getInstance().getTableSymbol(stationName,"DataTableInfo");
        for (int i = 0; i < dataTable.get_children().size(); i++) {
            SymbolBrokerTableField field = (SymbolBrokerTableField) dataTable.get_children().get(i);
            if(field.get_name().contains("SkippedRecord")){
                dataTableInfoAdvisor.selectors.add(field.column_def.format_name(field.index));
                dtiErrorFields.add(field.column_def.format_name(field.index));
            }else if( field.get_name().contains("DataTableName")){
                dataTableInfoAdvisor.selectors.add(field.column_def.format_name(field.index));
            }
        }

        dataTableInfoAdvisor.start(this, ServerConnection.getInstance().getCommLink(), false);
    }

    /**
     * Uses a substring match on the station's own status table and returns on the first hit. For
     * example, "SkippedRecord" matches "SkippedRecord(1)", and "Model_no" matches any column name
     * containing it.
     */
    private boolean isStatusFieldDefined(String field){
		SymbolBase dataTable = ServerConnection.getInstance().getTableSymbol(stationName,statusTableName);
        boolean contains = false;
		for (int i = 0; i < dataTable.get_children().size(); i++)
		{
            SymbolBrokerTableField s = (SymbolBrokerTableField) dataTable.get_children().get(i);
			if (s.get_name().contains(field))
			{
                contains = true;
				break;
			}
		}
		return contains;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients start the service and get results through the static
		// listener.
		return null;
	}

/*--------------------------------------------------------------------------------------------*
 * COLL AREA POLLER STUFF
 * Poll the station for Status
 *--------------------------------------------------------------------------------------------*/

    public void pollStatus() {
        // A new poller is made on each call; on_complete finishes it.
        CollectAreaPoller poller = new CollectAreaPoller();
        poller.device_name = statusDeviceName;
        poller.collect_area_name = statusTableName;
        poller.start(this, ServerConnection.getInstance().getCommLink(), false);

        if(hasDataTableInfoTable)
            pollTableInfo();
    }

    /**
     * Polls DataTableInfo on the station itself, whatever statusDeviceName is.
     */
    public void pollTableInfo(){
        CollectAreaPoller poller = new CollectAreaPoller();
        poller.device_name = stationName;
        poller.collect_area_name = "DataTableInfo";
        poller.start(this, ServerConnection.getInstance().getCommLink(), false);
    }

	@Override
	public void on_failure(DataAdvisor component, DataAdvisorClient.FailureType failure) {
        // A deleted table is not toasted to the user, but it is still logged and the advisor is
        // finished.
        if (failure != DataAdvisorClient.FailureType.failure_table_deleted)
            Utility.showToast(this, "Failed to collect data for " + component.table_name + ": " + failure.toString());

        Log.d("STATUSSERVICE", "Failed to collect data for " + component.table_name);
        // Once finished, the advisor is not restarted, so that table gets no updates until the
        // next onStartCommand.
        component.finish();
	}

	@Override
	public void on_started(DataAdvisor component, Record newest_record) {
        Log.d("STATUSSERVICE", "Started the data advise for " + component.table_name);
	}

	@Override
	public boolean on_records(DataAdvisor component, final List<Record> records) {

        boolean hasErrors = false;

        // Only the newest record is checked, and the list is taken to be non-empty.
        Record record = records.get(records.size() - 1);
        if(component.table_name.equalsIgnoreCase(statusTableName)){
            // process the status table fields
            statusErrorsReported = false;
            for(ValueBase vb: record.values){

                // For type 66 this branch runs before the numeric test, so LithiumBattery is
                // judged by its text and not by its count.
                if(stationType == 66 && vb.get_name().equalsIgnoreCase("LithiumBattery")){
                    // this lithium battery field is checked as text rather than as a count
                    String battFormatted = vb.format("",true, 7);
                    if(!battFormatted.contains("OK"))
                        statusErrorsReported = true;

                } else if(statusErrorFields.contains(vb.get_formatted_name()) && vb.to_number().intValue() > 0){
                    statusErrorsReported = true;
                }
            }
        }else if(component.table_name.equalsIgnoreCase("DataTableInfo")){
            dtiErrorsReported = false;
            for(ValueBase vb: record.values){
                if(dtiErrorFields.contains(vb.get_formatted_name()) && vb.to_number().intValue() > 0) {
                    dtiErrorsReported = true;
                }
            }
        }

        if(listener!=null)
            listener.onStatusUpdated(component, records, (statusErrorsReported || dtiErrorsReported) | hasErrors);

		return true;
	}

    /**
     * Progress is ignored; only the outcome matters.
     */
    @Override
    public void on_progress(CollectAreaPoller component, long values_expected, long values_stored) {

    }

    @Override
    public void on_complete(CollectAreaPoller component, CollectAreaPollerClient.OutcomeType outcome)
    {
        // Only failures are shown to the user, but the poller is finished on every outcome.
        if (outcome != CollectAreaPollerClient.OutcomeType.outcome_success)
            Utility.showToast(this, "Failed to poll the table " + component.collect_area_name + ": " + outcome.toString());

        component.finish();
    }

    /**
     * Runs on the Timer's own thread, so pollStatus is called off the main thread.
     */
    private class pollTimerTask extends TimerTask {
        @Override
        public void run() {
            pollStatus();
        }
    }
}
