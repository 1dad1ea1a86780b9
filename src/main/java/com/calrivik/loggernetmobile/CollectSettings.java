/*
 * Holds one station's collection choices and its table list. The object is Serializable so it can
 * travel in an Intent. The constructor sets defaults, and load overwrites them from a
 * SharedPreferences file specific to the server and station. save writes the same keys and then
 * tells each table to save itself.
 */
package com.calrivik.loggernetmobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.TreeMap;

public class CollectSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static enum CollectMode {collect_all, collect_new, collect_most_recent};
	public static enum MostRecentMode {record_number, time};
	
	public String stationName;
	public CollectMode collectMode;	
	public int numRecords;
	public long backfillInterval;
	public boolean mostRecentAppendToFile;
	public MostRecentMode mostRecentMode;
	public int mostRecentTime;
	public String mostRecentTimeUnits;
	/**
	 * Keys ignore case, so "Table1" and "TABLE1" are the same entry, and iteration order is
	 * alphabetical ignoring case.
	 */
	public TreeMap<String, TableProps> tables;
	
	public CollectSettings(String stationName)
	{
		this.stationName = stationName;
		collectMode = CollectMode.collect_all;
		mostRecentMode = MostRecentMode.record_number;
		numRecords = 0;
		backfillInterval = 0;
		mostRecentAppendToFile = true;
		tables = new TreeMap<String, TableProps>(String.CASE_INSENSITIVE_ORDER);
	}
	
	public void clearAllDataCollectStats()
	{
		for (TableProps table : tables.values())
			table.clearAllDataCollectStats();
	}
	
	/**
	 * collect_new always appends and collect_all always overwrites; most-recent appends only when
	 * mostRecentAppendToFile is set.
	 */
	public boolean shouldAppend()
	{
		return (collectMode == CollectSettings.CollectMode.collect_new)
				|| ((collectMode == CollectSettings.CollectMode.collect_most_recent) && mostRecentAppendToFile);
	}

	public void save(Context context)
	{
		String serverAddress = ServerConnection.getInstance().getServerName();
		// backfillInterval is not written here, because CollectFragment recomputes it before each
		// collect. The tables are stored by TableProps.Save.
		SharedPreferences.Editor editor = context.getSharedPreferences("collect_settings_" + serverAddress + "_" + stationName, Context.MODE_PRIVATE).edit();
		editor.putInt("collectMode", collectMode.ordinal());
		editor.putInt("mostRecentMode", mostRecentMode.ordinal());
		editor.putInt("numRecords", numRecords);
		editor.putInt("mostRecentTime", mostRecentTime);
		editor.putString("mostRecentTimeUnits", mostRecentTimeUnits);
		editor.putBoolean("mostRecentAppendToFile", mostRecentAppendToFile);
		// commit writes the values synchronously before returning.
		editor.commit();
		
		for (TableProps table : tables.values())
			table.Save(context);		
	}
	
	public void load(Context context)
	{	
		String serverAddress = ServerConnection.getInstance().getServerName();
		SharedPreferences prefs = context.getSharedPreferences("collect_settings_" + serverAddress + "_" + stationName, Context.MODE_PRIVATE);
		// The enums are stored by ordinal, so reordering their constants changes what saved values
		// mean. A missing key gives 0, which is collect_all or record_number.
		collectMode = CollectMode.values()[prefs.getInt("collectMode", 0)];
		mostRecentMode = MostRecentMode.values()[prefs.getInt("mostRecentMode", 0)];
		// Without saved values the defaults are 100 records, 1 hour and append.
		numRecords = prefs.getInt("numRecords", 100);
		mostRecentTime = prefs.getInt("mostRecentTime", 1);
		mostRecentTimeUnits = prefs.getString("mostRecentTimeUnits", context.getString(R.string.hours));
		mostRecentAppendToFile = prefs.getBoolean("mostRecentAppendToFile", true);
	}
}
