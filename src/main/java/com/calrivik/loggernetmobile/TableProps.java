/*
 * Holds one table's collection settings and counters for a station on a server, and persists two
 * of them, the last collected record number and the collect flag, in a SharedPreferences file
 * named from the server address, station name and table name.
 */
package com.calrivik.loggernetmobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class TableProps implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String serverAddress;
	public String stationName;	
	public String name;
	public boolean collect;
	public boolean collectStarted;
	public boolean collectFinished;
	public long recordsCollected;
	public long lastRecordNumberCollected;
	public String lastCollectError;

	public TableProps(String serverAddress, String stationName, String name) {
		this.serverAddress = serverAddress;
		this.stationName = stationName;
		this.name = name;
		this.collect = false;
		this.collectStarted = false;
		this.collectFinished = false;
		this.recordsCollected = 0;
		// Starts at -1 and is replaced by the stored value when Load finds one.
		this.lastRecordNumberCollected = -1;
		this.lastCollectError = null;
	}
	
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Resets only the count and the error; lastRecordNumberCollected and the flags are kept.
	 */
	public void clearAllDataCollectStats() {
		recordsCollected = 0;
		lastCollectError = null;
	}
	
	public void Save(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("table_settings_" + serverAddress + "_" + stationName + "_" + name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing first leaves only these two keys in the file; apply updates memory at once and
		// writes to disk asynchronously.
		editor.clear();
		editor.putLong("lastRN", lastRecordNumberCollected);
		editor.putBoolean("collect", collect);
		editor.apply();
	}
	
	public void Load(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("table_settings_" + serverAddress + "_" + stationName + "_" + name, Context.MODE_PRIVATE);
			// Missing keys keep the current values, and any exception is swallowed, leaving the
			// fields as they were.
			lastRecordNumberCollected = prefs.getLong("lastRN", lastRecordNumberCollected);
			collect = prefs.getBoolean("collect", collect);
		} catch (Exception ex) {
		}
	}

}
