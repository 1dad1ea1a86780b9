/*
 * Runs a foreground service that pulls table data from a logger station and writes it to one .dat
 * file per table in public external storage. onStartCommand reads CollectSettings from the intent
 * and starts one FormattedLoggerQuery for each table marked for collection. The query library then
 * calls on_query_data with chunks of records, on_query_status with record counts, and on_complete
 * when each query ends. The queries list is the shared state that tracks outstanding queries: when
 * on_complete empties it, collection is reported complete and the service stops. Progress and
 * errors go to the static collectListener when one is set, otherwise to notifications.
 */
package com.calrivik.loggernetmobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.calrivik.coratools.cora.broker.FormattedDataAdvisorRecord;
import com.calrivik.coratools.cora.device.FormattedLoggerQuery;
import com.calrivik.coratools.cora.device.FormattedLoggerQueryClient;
import com.calrivik.coratools.cora.device.LoggerQuery;
import com.calrivik.coratools.cora.device.LoggerQueryClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataCollectService extends TransactionService implements FormattedLoggerQueryClient {
	
	
	/**
	 * String resource ids double as notification ids. Each kind of notification reuses its id, so
	 * a newer one replaces the older one in the bar.
	 */
	public static final int COLLECTING_ID =          R.string.collecting_data;
	
	public static final int COLLECTION_COMPLETE_ID =  R.string.data_collection_complete;
	public static final int COLLECT_ERROR_ID =        R.string.error_collecting_table;
	public static final int TABLE_DEFS_INVALID_ID =   R.string.invalid_table_defs;	
	
	private NotificationManager notificationManager;		// Notification Manager
	
	private Notification foregroundNotification;
	
	/**
	 * Queries not yet completed. An entry is added before start() and removed in on_complete or
	 * when setup throws; stopCollection finishes all remaining entries and then sets the field to
	 * null.
	 */
	ArrayList<FormattedLoggerQuery> queries;
	
	CollectSettings collectSettings;
	
	/**
	 * Instance flag that gates on_query_data and onDestroy's cleanup; collectingInProgress is the
	 * static counterpart other classes can read.
	 */
	private boolean collecting;
	
	public static boolean collectingInProgress = false;
	
	/**
	 * Static so an activity can attach itself; when it is null, every status report becomes a
	 * notification instead.
	 */
	public static CollectListenerInterface collectListener;
	
	@Override
	public void onCreate() {
		super.onCreate();
		 
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        queries = new ArrayList<FormattedLoggerQuery>();
 	}

	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("DataCollectService", "onStartCommand(startId=" + startId + " intent=" + intent + ")");
		// Without an intent there are no settings to read, so the service stops instead of
		// collecting.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
  	      
		// Put our notification up in the notification bar. This will launch us to the
		// CollectingActivity on click and make us stick around even when that activity
		// is not being viewed.
		foregroundNotification = buildNotification(getText(R.string.collecting_data), Notification.FLAG_NO_CLEAR, false);		
		startForeground(COLLECTING_ID, foregroundNotification);
		
    	collectSettings = new CollectSettings("");
		// Settings arrive serialized under the "collectSettings" extra and replace the object
		// created on the line above.
		collectSettings = (CollectSettings) intent.getSerializableExtra("collectSettings");
	   
   	    startCollection();
						
	    return START_STICKY;	//- Standard service behavior
	
	}
	
	@Override
	public void onDestroy () {
		Log.d("DataCollectService", "onDestroy()");
		super.onDestroy();
		// Cancels outstanding queries if the service is destroyed mid-collection; false is passed
		// because the service is already ending.
		if (collecting)
			stopCollection(false);		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("DataCollectService", "onBind()");
		return null;	//- not implemented (cannot be bound to)
	}
	
	/**
	 * Builds a notification that opens CollectingActivity when tapped. With showTime false, the
	 * time is set to 0. The flags argument is tested for equality, so only exactly
	 * FLAG_AUTO_CANCEL makes it dismiss on tap, and only exactly FLAG_NO_CLEAR makes it ongoing.
	 */
	private Notification buildNotification(CharSequence text, int flags, boolean showTime) {
		long when = 0;
		if (showTime)
			when = System.currentTimeMillis();
		
		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(getApplicationContext(), CollectingActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing CollectingActivity forward instead of
		// stacking another copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
				
		Notification notification = new Notification.Builder(getApplicationContext())
		.setContentTitle(getText(R.string.app_name))
		.setContentText(text)
		.setWhen(when)
		.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.loggernet)
		.setAutoCancel(flags == Notification.FLAG_AUTO_CANCEL)
		.setOngoing(flags == Notification.FLAG_NO_CLEAR)
		.build();		
		
		return notification;		
	}

	
	/**
	 * Sets both flags and notifies the listener before any query starts, so callbacks that arrive
	 * while doStart runs see collecting as true. If any table fails to start, the whole collection
	 * stops, including queries that had already started.
	 */
	private void startCollection() {
		Log.d("DataCollectService", "startCollection()");
		collecting = true;
		collectingInProgress = true;
		if (collectListener != null)
			collectListener.CollectionStarted();
		if (!doStart())
        	stopCollection(true);			
	}
	
	/**
	 * Starts tables in the map's iteration order, skips those with collect unset, and stops at the
	 * first table whose query fails to start. An empty map, or a map with no selected tables,
	 * returns true.
	 */
	private boolean doStart() {
		boolean result = true;
		TableProps table;
		
		Iterator<TableProps> itr = collectSettings.tables.values().iterator();
		while(itr.hasNext() ) 
		{
			table = itr.next();
			if (table.collect) {
				if (!collectTable(table)) {
					result = false;
					break;
				}
			}		    
		}
		return result;
	}
	
	/**
	 * Writes one chunk of formatted records to the query's table file. It returns true only if the
	 * chunk was written and its last record number saved. It returns false when collection has
	 * stopped, the chunk is empty, the table is unknown, or any file step fails.
	 */
	@Override
	public boolean on_query_data(FormattedLoggerQuery connection, String column_names, String units, List<FormattedDataAdvisorRecord> records) {
		Log.d("DataCollectService", "on_query_data()");
		boolean result = false;
		TableProps table;
		Notification notification;
		FormattedDataAdvisorRecord rec;
		long lastRecNo = -1;
		
		// Nothing is written unless collection is active and the chunk holds records.
		if ((collecting) && (records.size() > 0)) {                         
			table = collectSettings.tables.get(connection.get_table_name());
			if (table == null)
				return false;
			
			
			result = true;
            FileHelper fileHelper = new FileHelper();
            // Files sit in a public external-storage directory derived from the station name, one
            // <table>.dat per table.
            File folder = Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName(collectSettings.stationName));
            File file = new File(folder, table.name + ".dat");

            // Headers are skipped only when appending to a file that already exists.
            boolean createHeaders = true;
            
            if ((file.exists()) && (collectSettings.shouldAppend()))
                createHeaders = false;
            
            // On a table's first chunk, an existing file about to be appended to is checked
            // against the incoming column_names. If TOA5FileReader rejects it, the file is
            // archived, and the new file gets headers.
            if ((!table.collectStarted) && (collectSettings.shouldAppend()) && (file.exists())) {
            	if (!TOA5FileReader.canAppend(file.getAbsolutePath(), column_names)) {
                    fileHelper.archiveFile(folder, table.name, ".dat");
                    createHeaders = true;
            	}
            }
            try {
                // Append the data if we have started collection for this table or if user 
                // has selected "append to file"
 	            fileHelper.openFileToWrite(folder, file,  table.collectStarted || collectSettings.shouldAppend());  		
            } 
            catch (FileNotFoundException e) 
            {
                // Failing to open the file ends this chunk before collectStarted is set, so the
                // next chunk for this table repeats the first-chunk checks.
                String msg = "Error opening file to write";
                if (e.getMessage() != null)
                    msg += "\n" + e.getMessage();
                notification = buildNotification(msg, Notification.FLAG_AUTO_CANCEL, true);
                notificationManager.notify(COLLECT_ERROR_ID, notification);
                return false;
            }
            
            Log.d("DataCollectService", "opened file: " + fileHelper.getFileName());
            
    		// collectStarted limits the header step to a table's first chunk; later chunks only
    		// append records.
    		if (!table.collectStarted) {
    			table.collectStarted = true;
    			if (createHeaders) {
                    // Only create headers for a table if we have not overwritten it yet
                    try {
                        // Create the headers need for a TOA5 data file
                        fileHelper.writeToFile(column_names);
                    }
                    catch (Exception e) {
                        String msg = getString(R.string.error_writing_file);
                        if (e.getMessage() != null)
                            msg += "\n" + e.getMessage();
                       notification = buildNotification(msg, Notification.FLAG_AUTO_CANCEL, true);
                        notificationManager.notify(COLLECT_ERROR_ID, notification);
                        // The file is closed before returning, because the records below are not
                        // written after a header failure.
                        try {
                            fileHelper.closeFile();
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }
                }    			
    		}
    		
    		try {
                // Each record's formatted_data bytes go to the file unchanged. lastRecNo advances
                // only after a record is written, so if the third of five writes throws, lastRecNo
                // holds the second record's number.
                for (int i = 0; i < records.size(); i++) 
    			{
                	rec = records.get(i);
                	byte[] raw_data = rec.formatted_data;
                    fileHelper.writeToFile(raw_data, raw_data.length);
                    lastRecNo = rec.record_no;
    			}
            } 
            catch (IOException e) 
            {
            	// A write failure does not skip the step below, so the records written before it
            	// still have their progress saved.
            	String msg = getString(R.string.error_writing_file);
                if (e.getMessage() != null)
                    msg += "\n" + e.getMessage();
                notification = buildNotification(msg, Notification.FLAG_AUTO_CANCEL, true);
                notificationManager.notify(COLLECT_ERROR_ID, notification);            	
            	result = false;
            }
    		
    		//update after each chunk - this will allow us to restart collection where we left off if interrupted
            if (lastRecNo > -1) {
				try {
		            fileHelper.flush();
					// Assigned only after flush succeeds, so if flush throws, the saved record
					// number keeps its earlier value.
					table.lastRecordNumberCollected = lastRecNo;
		        	table.Save(DataCollectService.this);
				} catch (IOException e) {
	            	String msg = getString(R.string.error_writing_file);
	                if (e.getMessage() != null)
	                    msg += "\n" + e.getMessage();
	                notification = buildNotification(msg, Notification.FLAG_AUTO_CANCEL, true);
	                notificationManager.notify(COLLECT_ERROR_ID, notification);            
		            result = false;
				}
    		}
            // The file is closed whatever happened above; a close failure is only printed.
            try {
                fileHelper.closeFile();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
		}
		return result;
	}	
	
	/**
	 * Builds and starts a query for one table after clearing its collection stats. collect_new
	 * resumes at lastRecordNumberCollected + 1 (41 after record 40 was saved). collect_most_recent
	 * asks for numRecords records or for a backfill interval. Any other mode collects everything.
	 * If setup throws, the query is finished and removed, the error is reported, and false is
	 * returned.
	 */
	private boolean collectTable(TableProps table) {
		boolean result = false;
		FormattedLoggerQuery query;
		
		Log.d("DataCollectService", "collectTable(" + table.name + ")");
		
		table.clearAllDataCollectStats();		
		
	    query = new FormattedLoggerQuery();
	    try {
		    query.device_name = collectSettings.stationName;
		    query.set_table_name(table.name);

		    switch (collectSettings.collectMode) {
		    case collect_new:
	            query.set_query_start_at_record(table.lastRecordNumberCollected + 1);
	        	break;		    		
		    case collect_most_recent:
		    	if (collectSettings.mostRecentMode == CollectSettings.MostRecentMode.record_number) {
		    		query.set_query_most_recent(collectSettings.numRecords);
		    	}
		    	else {
	    			// backfillInterval is in nanoseconds, as LoggerQuery's backfill is.
	    			query.set_query_backfill(collectSettings.backfillInterval);		    		
		    	}	    		
		        break;	
		    default:
			    query.set_query_mode(LoggerQuery.QueryMode.query_all);		    	
		    }
		
		    // Added before start(), so the query is tracked by the time any callback for it runs,
		    // and stopCollection can finish it.
		    queries.add(query);  
		    // A false result from start() makes doStart stop and stopCollection run; the query
		    // stays in the list until then.
		    result = query.start(this, ServerConnection.getInstance().getSymbolsBrowser(), false);
	    }
	    catch (Exception e) {
	    	try
	    	{
	    		query.finish();
	    		queries.remove(query);
	    	}
	    	catch (Exception ex) {}	    	
	    	
	    	if (e.getMessage() != null)
	    		table.lastCollectError = e.getMessage();
	    	doCollectTableError(table);
	    }
	    
		return result;		
	}
	
	/**
	 * Handles the end of one table's query. A failure outcome becomes a message stored as the
	 * table's lastCollectError, and success marks the table collectFinished. When the last
	 * outstanding query ends, a summary is sent saying whether any table holds an error, and the
	 * service stops.
	 */
	@Override
	public void on_complete(FormattedLoggerQuery connection, OutcomeType outcome) {
		Log.d("DataCollectService", "on_complete(" + connection.get_table_name() + ", " + outcome + ")");
		String error_msg = null;
		
		// Removed first, so the size check below counts only queries still running.
		queries.remove(connection);
		TableProps table = collectSettings.tables.get(connection.get_table_name());
		
		if (table != null) {
			switch (outcome) {
			case outcome_failure_comms:
				error_msg = getString(R.string.comm_failure);
				break;
			case outcome_failure_comms_disabled:
				error_msg = getString(R.string.comms_disabled);
				break;
			case outcome_failure_insufficient_resources:
				error_msg = getString(R.string.insufficient_resources);
				break;
			case outcome_failure_interrrupted:
				error_msg = getString(R.string.query_interrupted);
				break;
			case outcome_failure_invalid_device_name:
				error_msg = getString(R.string.invalid_device_name);
				break;
			case outcome_failure_invalid_format:
				error_msg = getString(R.string.invalid_format);
				break;
			// Unlike the other failures, this one aborts all tables and returns without storing a
			// table error or sending the completion summary.
			case outcome_failure_invalid_table_defs:
				collectingInProgress = false;
				if (collectListener != null)
					collectListener.CollectTableDefsInvalid();
				else
					notificationManager.notify(TABLE_DEFS_INVALID_ID, buildNotification(getString(R.string.invalid_table_defs), Notification.FLAG_AUTO_CANCEL, true));				
				stopCollection(true);
				return;
			case outcome_failure_invalid_table_name:
				error_msg = getString(R.string.invalid_table_name);
				break;
			case outcome_failure_logger_security:
				error_msg = getString(R.string.invalid_logger_security);
				break;
			case outcome_failure_logon:
				error_msg = getString(R.string.logon_failure);
				break;
			case outcome_failure_security:
				error_msg = getString(R.string.loggernet_security_failure);
				break;
			case outcome_failure_session:
				error_msg = getString(R.string.connection_failed);
				break;
			case outcome_failure_unknown:
				error_msg = getString(R.string.unknown_error);
				break;
			case outcome_failure_unsupported:
				error_msg = getString(R.string.unsupported);
				break;
			case outcome_success:
				table.collectFinished = true;
				if (collectListener != null)
					collectListener.CollectTableComplete(table);
				break;
			}
		}
		else {
			error_msg = MessageFormat.format(getString(R.string.internal_table_not_found), connection.get_table_name());
		}
		// On success error_msg is still null, so this also clears any earlier error stored on the
		// table.
		if (table != null)
			table.lastCollectError = error_msg;
		if (error_msg != null)
			doCollectTableError(table);

		// The summary fires only when no query remains; with three tables it runs on the third
		// on_complete.
		if (queries.size() == 0) {
			collectingInProgress = false;
			String completeMsg;
			if (getErrorOccurred())
				completeMsg = getString(R.string.data_collection_complete_some_errors);
			else
				completeMsg = getString(R.string.data_collection_complete);			
			if (collectListener != null)
				collectListener.CollectionComplete(completeMsg);
			else {
				Notification notification = buildNotification(completeMsg, Notification.FLAG_AUTO_CANCEL, true);
				notificationManager.notify(COLLECTION_COMPLETE_ID, notification);
			}
			stopCollection(true);
		}
	}	

	/**
	 * Reports one table's error. A listener receives the table itself; otherwise a notification
	 * shows the formatted table message followed by lastCollectError on a new line.
	 */
	private void doCollectTableError(TableProps table) {
		
		String error_msg = MessageFormat.format(getString(R.string.error_collecting_table), table.name) + "\n" + table.lastCollectError;
		if (collectListener != null)
			collectListener.CollectTableError(table);
		else {
			Notification notification = buildNotification(error_msg, Notification.FLAG_AUTO_CANCEL, true);
			notificationManager.notify(COLLECT_ERROR_ID, notification);
		}						
	}
		
	/**
	 * True if any table in the settings holds a lastCollectError, whether or not it was selected
	 * for collection.
	 */
	private boolean getErrorOccurred() {
		boolean result = false;
		
		Iterator<TableProps> itr = collectSettings.tables.values().iterator();
		while(itr.hasNext() ) 
		{
			if (itr.next().lastCollectError != null) {
				result = true;
				break;
		    }		    
		}		
		return result;
	}
	
	/**
	 * Clears both flags first, so late on_query_data calls write nothing. It then finishes every
	 * outstanding query, logging rather than propagating any failure, and removes the foreground
	 * notification. onDestroy passes false because the service is already stopping.
	 */
	private void stopCollection(boolean stopService) {
		Log.d("DataCollectService", "stopCollection()");
		collecting = false;
		collectingInProgress = false;
		
		for (FormattedLoggerQuery query : queries) {
			try
			{
				query.finish();
			}
			catch (Exception ex) {
				if (ex.getMessage()!= null)
				Log.d("DataCollectService", "Error calling finish() on FormattedLoggerQuery\n" + ex.getMessage());
			}			
		}
		queries.clear();
		queries = null;
		
		Log.d("DataCollectService", "StopForeground()");
		stopForeground(true);
		if (stopService)
			stopSelf();		// Stop the service
	}

	/**
	 * Copies the running record count onto the table and forwards the table to the listener. The
	 * status and the begin and end record numbers are not used.
	 */
	@Override
	public void on_query_status(FormattedLoggerQuery connection,
			LoggerQueryClient.StatusType status, long record_count, long begin_record_no,
			long end_record_no) {
		TableProps table = collectSettings.tables.get(connection.get_table_name());
		table.recordsCollected = record_count;
		if (collectListener != null)
			collectListener.CollectTableUpdate(table);		
	}


	
	
}
