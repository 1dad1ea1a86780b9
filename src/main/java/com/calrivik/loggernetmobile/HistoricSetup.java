/*
 * Holds the options for a historical data graph: the styled data series for each column, the
 * displayed time range, the poll interval and the left and right axis limits. getInstance returns
 * one lazily created shared instance. The public copy constructor and copyFrom make further
 * independent copies, including a fresh copy of every series. addNewSeries adds a series for a
 * column and picks its color and point style from a table of defaults. saveSetup and loadSetup
 * store and restore everything in a SharedPreferences file whose name is built from the datalogger
 * name and the table, and the getters at the end turn the range and poll settings into time spans.
 */
package com.calrivik.loggernetmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Singleton class that stores graph options for a graph.  The options are saved to shared preferences
 *  per station and table.
*/
public class HistoricSetup implements Serializable {
	private static final long serialVersionUID = 1L;

	// singleton instance
	static HistoricSetup instance = null;

	/** Gets reference to global HistoricSetup instance
	 * @return Reference to instance
	 */
	public static HistoricSetup getInstance() {
		// The instance is created on the first call, and every later call returns that same
		// object.
		if(instance == null) {
			instance = new HistoricSetup();
		}
		return instance;
	}

    /** private constructor
     * 
     */
    private HistoricSetup(){ }

	/**
	 *  define all the parameters needed to graph a series of data
	 */
	public class Series implements Serializable {
		private static final long serialVersionUID = 1L;

		String stationName;			///< Station name
		String tableName;			///< Table name
		String columnName;			///< Column name
		byte dataType;				///< Data type of column
		/**
		 * This stays -1 until addNewSeries or loadSetup assigns an offset.
		 */
		int valueOffset = -1;		///< Array offset of value in data value array

		/**
		 * This holds LEFT_AXIS or RIGHT_AXIS. It is 0, which is LEFT_AXIS, for series made by
		 * addNewSeries, and loadSetup also uses LEFT_AXIS when no axis is stored.
		 */
		int axis;  	
		public static final int LEFT_AXIS = 0;
		public static final int RIGHT_AXIS = 1;
		String title;							///< Series title
		int lineWidth;

		int lineColor;
		int lineStyle;
		public static final int LINE_STYLE_SOLID = 0;
		public static final int LINE_STYLE_DASH = 1;
		public static final int LINE_STYLE_DOT = 2;
		public static final int LINE_STYLE_DASH_DOT = 3;
		public static final int LINE_STYLE_DASH_DOT_DOT = 4;

		int pointStyle;
		int pointColor;
		int pointSize;
		/**
		 * This count matches the twelve point-style values 0 through 11 declared in this class.
		 */
		public static final int POINT_STYLE_COUNT = 12;
		public static final int POINT_STYLE_RECTANGLE = 0;
		public static final int POINT_STYLE_CIRCLE = 1;
		public static final int POINT_STYLE_TRIANGLE = 2;
		public static final int POINT_STYLE_DOWN_TRIANGLE = 3;
		public static final int POINT_STYLE_CROSS = 4;
		public static final int POINT_STYLE_DIAGONAL_CROSS = 5;
		public static final int POINT_STYLE_STAR = 6;
		public static final int POINT_STYLE_DIAMOND = 7;
		public static final int POINT_STYLE_POINT = 8;
		public static final int POINT_STYLE_NO_POINT = 9;

		public static final int POINT_STYLE_LEFT_TRIANGLE = 10;
		public static final int POINT_STYLE_RIGHT_TRIANGLE = 11;

		/**
		 *  constructor to initialize defaults
		 */
		public Series() {
		}

		/**
		 *  copy constructor
		 */
		public Series(Series src ){
			// Every field is copied, including the strings by reference. The result is therefore a
			// separate Series that can be edited without touching src.
			this();
			this.stationName = src.stationName;
			this.tableName = src.tableName;
			this.columnName = src.columnName;
			this.dataType = src.dataType;
			this.valueOffset = src.valueOffset;
			this.axis = src.axis;
			this.title = src.title;
			this.lineWidth = src.lineWidth;
			this.lineColor = src.lineColor;
			this.lineStyle = src.lineStyle;
			this.pointStyle = src.pointStyle;
			this.pointColor = src.pointColor;
			this.pointSize = src.pointSize;
		}
	};

	public String currStation;
	public String currTable;

	/**
	 * The series map, and the poll, range and axis fields after it, are all written by saveSetup,
	 * read by loadSetup and copied by copyFrom.
	 */
	public int stationType = 0;
	public int pollInterval = 1;
	public TimeUnit pollTimeUnits = TimeUnit.Seconds;
	/**
	 * The field is a boxed Boolean, so it is unboxed when saved; if it were set to null, that save
	 * would throw.
	 */
	public Boolean graphSelected = true;

	public enum TimeUnit {Seconds, Minutes, Hours, Days, Weeks};

	//implement a map of graph series keyed by column name
	public LinkedHashMap<String, Series> seriesMap = new LinkedHashMap<String, HistoricSetup.Series>();

	public boolean showLegend = true;		///< true to show series legend on screen
	public long dataRange = 1;				///< width of displayed time series data
	public TimeUnit dataRangeUnits = TimeUnit.Hours;		///< time units for dataRange

	public boolean leftAxisAutoMinMax = true;
	public float leftAxisMin = 0;
	public float leftAxisMax = 100;

	public boolean rightAxisAutoMinMax = true;
	public float rightAxisMin = 0;
	public float rightAxisMax = 100;
 
	/*
	 *  default colors for new series
	 */
	static public int graphColors[] = {
		Color.RED,
		Color.parseColor("#008000"),
		Color.BLUE,
		Color.CYAN,
		Color.MAGENTA,
		Color.parseColor("#ffa500"),
		Color.parseColor("#800080"),
		Color.parseColor("#8b4513")
	};
	
	/**
	 * defaults to use for new series
	 */
	static public int seriesDefaults[][] = {
		{graphColors[0], Series.POINT_STYLE_RECTANGLE},
		{graphColors[1], Series.POINT_STYLE_RECTANGLE},
		{graphColors[2], Series.POINT_STYLE_RECTANGLE},
		{graphColors[3], Series.POINT_STYLE_RECTANGLE},
		{graphColors[4], Series.POINT_STYLE_RECTANGLE},
		{graphColors[7], Series.POINT_STYLE_RECTANGLE}, 
		{graphColors[5], Series.POINT_STYLE_RECTANGLE},
		{graphColors[6], Series.POINT_STYLE_RECTANGLE},
		{graphColors[0], Series.POINT_STYLE_CIRCLE},
		{graphColors[1], Series.POINT_STYLE_CIRCLE},
		{graphColors[2], Series.POINT_STYLE_CIRCLE},
		{graphColors[3], Series.POINT_STYLE_CIRCLE},
		{graphColors[4], Series.POINT_STYLE_CIRCLE},
		{graphColors[7], Series.POINT_STYLE_CIRCLE}, 
		{graphColors[5], Series.POINT_STYLE_CIRCLE},
		{graphColors[6], Series.POINT_STYLE_CIRCLE},
		{graphColors[0], Series.POINT_STYLE_DIAMOND},
		{graphColors[1], Series.POINT_STYLE_DIAMOND},
		{graphColors[2], Series.POINT_STYLE_DIAMOND},
		{graphColors[3], Series.POINT_STYLE_DIAMOND},
		{graphColors[4], Series.POINT_STYLE_DIAMOND},
		{graphColors[7], Series.POINT_STYLE_DIAMOND}, 
		{graphColors[5], Series.POINT_STYLE_DIAMOND},
		{graphColors[6], Series.POINT_STYLE_DIAMOND},
		{graphColors[0], Series.POINT_STYLE_CROSS},
		{graphColors[1], Series.POINT_STYLE_CROSS},
		{graphColors[2], Series.POINT_STYLE_CROSS},
		{graphColors[3], Series.POINT_STYLE_CROSS},
		{graphColors[4], Series.POINT_STYLE_CROSS},
		{graphColors[7], Series.POINT_STYLE_CROSS}, 
		{graphColors[5], Series.POINT_STYLE_CROSS},
		{graphColors[6], Series.POINT_STYLE_CROSS}
	};

	/**
	 * Create a series (column of data) if no series exists yet for the column
	 * @param stationName Station name
	 * @param tableName Table name
	 * @param columnName Column name
	 * @param dataType Data type of column
	 * @param offset Array offset of value in data value array
	 */
	public void addNewSeries(String stationName, String tableName, String columnName, byte dataType, int offset) {
		// If the column already has a series, nothing happens, and the existing styling and offset
		// are kept.
		if (!seriesMap.containsKey(columnName)) {
			Series newSeries = new Series();

			newSeries.stationName = stationName;
			newSeries.tableName = tableName;
			newSeries.columnName = columnName;
			newSeries.dataType = dataType;
			newSeries.valueOffset = offset;
			newSeries.title = columnName;
			newSeries.lineWidth = 1;
			newSeries.lineStyle = Series.LINE_STYLE_SOLID;
			newSeries.pointSize = 2;

			// use the first unused color/point style pair, falling back to the first default
			boolean used = false;
			// The search walks the default rows and takes the first pair that no existing series
			// has as its lineColor plus pointStyle. For example, if RED/rectangle and the
			// green/rectangle are taken, the new series gets BLUE/rectangle. A series whose color
			// was changed by hand no longer blocks its original pair.
			boolean found = false;
			for (int i=0; i<seriesDefaults.length; ++i) {
				used = false;
				for (Series ser : seriesMap.values()) {
					if ((ser.lineColor == seriesDefaults[i][0]) && (ser.pointStyle == seriesDefaults[i][1]) ) {
						used = true;
						break;
					}
				}
				if (!used) {
					newSeries.lineColor = seriesDefaults[i][0];
					newSeries.pointColor = seriesDefaults[i][0];
					newSeries.pointStyle = seriesDefaults[i][1];
					found = true;
					break;
				}
			}
			// Once all 32 pairs are in use, the new series reuses row 0.
			if(!found){
				newSeries.lineColor = seriesDefaults[0][0];
				newSeries.pointColor = seriesDefaults[0][0];
				newSeries.pointStyle = seriesDefaults[0][1];
			}
			seriesMap.put(newSeries.columnName, newSeries);
		}
	}

	/** 
	 * Save settings of set to shared preferences file
	 * @param context Application context
	 * @param dataloggerName datalogger name
	 */
	public void saveSetup(Context context, String dataloggerName) {
		// The file name depends on the current value of currTable, so currTable must be set, for
		// example by loadSetup, before saving.
		String currTableResLabel = dataloggerName + "_" + currTable;
		
		SharedPreferences prefs = context.getSharedPreferences("options_" + currTableResLabel, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// Clearing first removes keys left from an earlier save that had more series, so indices
		// at or above the new series_count are not left behind.
		ed.clear();	// clear old values first

		// store series
		Series s;
		int i = 0;
		ed.putInt("series_count", seriesMap.size());
		String prefix;
		for(Iterator<Series> it = seriesMap.values().iterator(); it.hasNext(); ) {
			// The keys look like "series_0_columnName" and "series_1_lineColor", numbered by the
			// map's iteration order.
			prefix = "series_" + i + "_";
			s = it.next();
			ed.putString(prefix + "stationName", s.stationName);
			ed.putString(prefix + "tableName", s.tableName);
			ed.putString(prefix + "columnName", s.columnName);
			ed.putString(prefix + "title", s.title);
			ed.putInt(prefix + "axis", s.axis);

			ed.putInt(prefix + "lineWidth", s.lineWidth);
			ed.putInt(prefix + "lineColor", s.lineColor);
			ed.putInt(prefix + "lineStyle", s.lineStyle);
			ed.putInt(prefix + "pointStyle", s.pointStyle);
			ed.putInt(prefix + "pointColor", s.pointColor);
			ed.putInt(prefix + "pointSize", s.pointSize);
			ed.putInt(prefix + "dataType", s.dataType);
			ed.putInt(prefix + "valueOffset", s.valueOffset);
			i++;
		}

		ed.putBoolean("showLegend", showLegend);
		ed.putLong("dataRange", dataRange);
		// The time unit is stored as the text returned by context.getString, not as the enum. It
		// is read back with StringToTimeUnit, which returns Hours if the stored text does not
		// match the current resources.
		ed.putString("dataRangeUnits", timeUnitToString(context, dataRangeUnits));

		ed.putInt("stationType", stationType);
		ed.putInt("pollInterval", pollInterval);
		ed.putString("pollTimeUnitIndex", timeUnitToString(context, pollTimeUnits));
		
		ed.putBoolean("graphSelected",  graphSelected);
        
		ed.putBoolean("leftAxisAutoMinMax",  leftAxisAutoMinMax);
		ed.putFloat("leftAxisMin",  leftAxisMin);
		ed.putFloat("leftAxisMax",  leftAxisMax);
		
		ed.putBoolean("rightAxisAutoMinMax",  rightAxisAutoMinMax);
		ed.putFloat("rightAxisMin",  rightAxisMin);
		ed.putFloat("rightAxisMax",  rightAxisMax);

		// commit writes synchronously before returning.
		ed.commit();
	}

	/**
	 * Each of the five units has its own case. The default branch maps anything else to the hours
	 * text.
	 */
	public static String timeUnitToString(Context context, TimeUnit timeUnit) {
		String timeUnitStr = "";
		switch(timeUnit){
			case Seconds:
				timeUnitStr = context.getString(R.string.seconds);
				break;
			case Minutes:
				timeUnitStr = context.getString(R.string.minutes);
				break;
			case Hours:
				timeUnitStr = context.getString(R.string.hours);
				break;
			case Days:
				timeUnitStr = context.getString(R.string.days);
				break;
			case Weeks:
				timeUnitStr = context.getString(R.string.weeks);
				break;
			default:
				timeUnitStr = context.getString(R.string.hours);
				break;
		}
		return timeUnitStr;
	}
	
	/**
	 * This is the inverse of timeUnitToString. The input is compared against each localized unit
	 * string in turn, and any non-matching input, including "", gives Hours.
	 */
	public static TimeUnit StringToTimeUnit(Context context, String stringTimeUnit) {
		if(stringTimeUnit.equals(context.getString(R.string.seconds))){
			return TimeUnit.Seconds;
		}else if(stringTimeUnit.equals(context.getString(R.string.minutes))){
			return TimeUnit.Minutes;
		}else if(stringTimeUnit.equals(context.getString(R.string.hours))){
			return TimeUnit.Hours;
		}else if(stringTimeUnit.equals(context.getString(R.string.days))){
			return TimeUnit.Days;
		}else if(stringTimeUnit.equals(context.getString(R.string.weeks))){
			return TimeUnit.Weeks;
		}else
			return TimeUnit.Hours;
	}	

	// create a copy of settings in src
	public void copyFrom(HistoricSetup src) {
		
		this.showLegend = src.showLegend;
		this.dataRange = src.dataRange;
		this.dataRangeUnits = src.dataRangeUnits;
		
		this.currStation = src.currStation;
		this.currTable = src.currTable;
		this.stationType = src.stationType;
		this.pollInterval = src.pollInterval;
		this.pollTimeUnits = src.pollTimeUnits;
		
		this.graphSelected = src.graphSelected;

		this.leftAxisAutoMinMax = src.leftAxisAutoMinMax;
		this.leftAxisMin = src.leftAxisMin;
		this.leftAxisMax = src.leftAxisMax;
		
		this.rightAxisAutoMinMax = src.rightAxisAutoMinMax;
		this.rightAxisMin = src.rightAxisMin;
		this.rightAxisMax = src.rightAxisMax;

		// The same map object is cleared and refilled, so other holders of this map see the new
		// contents. Each series is copied with the Series copy constructor, so later edits on
		// either instance don't reach the other.
		seriesMap.clear();
		
		for (Series s : src.seriesMap.values()) {
			seriesMap.put(s.columnName, new Series(s));
		}
	}
	
	/** copy constructor */
	public HistoricSetup(HistoricSetup src) {
		// This runs the private no-argument constructor first so that all field initializers apply
		// before copyFrom overwrites them.
		this();
		copyFrom(src);
	}

	/** load historic setup from shared preferences
	 * @param context Application context
	 */
	public void loadSetup(Context context, String dataloggerName, String currTable) {
		String currTableResLabel = dataloggerName + "_" + currTable;

		String prefix;
		// currTable is set here, so a later saveSetup writes back to the same preferences file.
		this.currTable = currTable;

		SharedPreferences prefs = context.getSharedPreferences("options_" + currTableResLabel, Context.MODE_PRIVATE);
		// A new map replaces the old one instead of clearing it. Any reference to the previous map
		// held elsewhere keeps the old series.
		seriesMap = new LinkedHashMap<String, Series>();	// start with clean maps
		Series s;
		int count; 
		count = prefs.getInt("series_count", 0);
		for (int i=0; i<count; i++) {
			// loop on index to load previously used Series into an array
			prefix = "series_" + i + "_";
			String colName = prefs.getString(prefix + "columnName", "");
			// Entries with no stored column name are skipped, so gaps in the indices are allowed.
			if (!colName.equals("")) {
			
				s = new Series();
				// If no station name is stored, the current value of the currStation field is
				// used; loadSetup itself does not set currStation.
				s.stationName = prefs.getString(prefix + "stationName", currStation);
				s.tableName = prefs.getString(prefix + "tableName", this.currTable);
				s.columnName = colName;
				s.axis = prefs.getInt(prefix + "axis", Series.LEFT_AXIS);
				s.title = prefs.getString(prefix + "title", s.columnName);
	
				s.lineWidth = prefs.getInt(prefix + "lineWidth", 1);
				s.lineColor = prefs.getInt(prefix + "lineColor", 0);
	
				s.lineStyle = prefs.getInt(prefix + "lineStyle", 1);
	
				s.pointStyle = prefs.getInt(prefix + "pointStyle", 1);
				s.pointColor = prefs.getInt(prefix + "pointColor", 0);
				s.pointSize = prefs.getInt(prefix + "pointSize", 1);
	
				// dataType is saved as an int by saveSetup and narrowed back to a byte here.
				s.dataType = (byte)prefs.getInt(prefix + "dataType", 9);
				s.valueOffset = prefs.getInt(prefix + "valueOffset", -1);
	
				// If two indices carry the same column name, the later one replaces the earlier
				// series but keeps the earlier position in the map.
				seriesMap.put(s.columnName, s);
			}
		}
		showLegend = prefs.getBoolean("showLegend", true);
		dataRange = prefs.getLong("dataRange", 1);
		// When no unit is stored, "" matches no unit string, so the range unit becomes Hours, the
		// same as the field's initial value.
		dataRangeUnits = StringToTimeUnit(context, prefs.getString("dataRangeUnits", ""));

		stationType = prefs.getInt("stationType", 0);
		pollInterval = prefs.getInt("pollInterval", 1);
		pollTimeUnits = StringToTimeUnit(context, prefs.getString("pollTimeUnitIndex", "Second(s)"));

		graphSelected = prefs.getBoolean("graphSelected", true);
		
		leftAxisAutoMinMax = prefs.getBoolean("leftAxisAutoMinMax", true);
		// SharedPreferences.getFloat throws ClassCastException when the key holds another type. In
		// that case both limits of this axis reset to 0 and 100 together.
		try {
			leftAxisMin = prefs.getFloat("leftAxisMin", 0f);
			leftAxisMax = prefs.getFloat("leftAxisMax", 100f);
		} catch (Exception e) {
			leftAxisMin = 0f;
			leftAxisMax = 100f;
		}
		rightAxisAutoMinMax = prefs.getBoolean("rightAxisAutoMinMax", true);
		try {
			rightAxisMin = prefs.getFloat("rightAxisMin", 0f);
			rightAxisMax = prefs.getFloat("rightAxisMax", 100f);
		} catch (Exception e) {
			rightAxisMin = 0f;
			rightAxisMax = 100f;
		}

	}
   
	/** Remove historic setups on shared pref
	 * @param context Application context
	 * @param dataloggerID datalogger ID
	 */
	public void removeSetup(Context context, long dataloggerID) {
		
		// The file name here is built from the numeric dataloggerID and currTable, and clearing
		// then committing empties that file.
		SharedPreferences prefs = context.getSharedPreferences("options_" + dataloggerID + "_" + currTable, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.clear();	// clear old values first
		ed.commit();
	}

    // return the current range as a millisecond value
	   public long getDataRangeMs() {
		   // dataRange is a long, so the products are computed in long. For example, 2 Hours gives
		   // 2 × 3,600,000 = 7,200,000 ms.
		   switch (dataRangeUnits) {
			   case Seconds: 
				   return dataRange * 1000;
			   case Minutes: 
				   return dataRange * 1000 * 60;
			   case Hours: 
				   return dataRange * 1000 * 60 * 60;
			   case Days: 
				   return dataRange * 1000 * 60 * 60 * 24;
			   case Weeks: 
				   return dataRange * 1000 * 60 * 60 * 24 *7;
			   default: 
				   break;
		   }
		   return 1000*60;
	   }
	   
	   // return current range as a nanosecond value
	   public long getDataRangeNSec() {
		   // For example, 1 Hour gives 1 × 10^9 × 3,600 = 3,600,000,000,000 ns. The fallback after
		   // the switch is the same 60,000 used by getDataRangeMs.
		   switch (dataRangeUnits) {
			   case Seconds: 
				   return dataRange * 1000 * 1000 * 1000;
			   case Minutes: 
				   return dataRange * 1000 * 1000 * 1000 * 60;
			   case Hours: 
				   return dataRange * 1000 * 1000 * 1000 * 60 * 60;
			   case Days: 
				   return dataRange * 1000 * 1000 * 1000 * 60 * 60 *24;
			   case Weeks: 
				   return dataRange * 1000 * 1000 * 1000 * 60 * 60 * 24 *7;
			   default: 
				   break;
		   }
		   return 1000*60;
	   }

	   // return poll interval in millisec
	   public long getPollIntervalMs() {
		   // pollInterval is an int, and the 1000L literal makes the multiplication long. For
		   // example, 30 Minutes gives 30 × 60,000 = 1,800,000 ms.
		   switch (pollTimeUnits) {
			   case Seconds: 
				   return pollInterval * 1000L;
			   case Minutes: 
				   return pollInterval * 1000L * 60;
			   case Hours: 
				   return pollInterval * 1000L * 60 * 60;
			   case Days: 
				   return pollInterval * 1000L * 60 * 60 * 24;
			   case Weeks: 
				   return pollInterval * 1000L * 60 * 60 * 24 *7;
			   default: 
				   break;
		   }
		   return 1000 * 60;
	   }

}
