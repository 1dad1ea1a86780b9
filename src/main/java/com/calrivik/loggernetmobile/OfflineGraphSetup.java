/*
 * Holds the settings for an offline graph: legend visibility, a data range with its time unit, the
 * file being graphed, and an ordered map of series styles keyed by column name. A shared instance
 * from getInstance acts as the current setup, and editors work on a copy made with the copy
 * constructor and write it back with copyFrom. addNewSeries gives each new column an unused color
 * and point-style pair. saveSetup and loadSetup persist everything in a SharedPreferences file
 * named after currFile, and getDataRangeMs turns the range into milliseconds.
 */
package com.calrivik.loggernetmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Serializable so the whole setup can travel in Intent extras and saved-instance bundles; Series
 * is serializable for the same reason.
 */
public class OfflineGraphSetup implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// Array containing set of colors, used to default the series property
	// lineColor and pointColor.  The color chosen depends on the order the 
	// fields are selected.
	public static int[] graphColors = {
		Color.RED, 
		Color.parseColor("#008000"), // Green 
		Color.BLUE, 
		Color.CYAN, 
		Color.MAGENTA, 
		Color.parseColor("#ffa500"), // Orange
		Color.parseColor("#800080"), // Purple
		Color.parseColor("#8b4513")  // Brown 
	};

	// 2-d array containing predefined list of lineColor-pointStyle combinations.
	// lineColor is in element 0 and pointStyle is in element 1.
	public static int[][] seriesDefaults = {
		{ graphColors[0], Series.POINT_STYLE_RECTANGLE },
		{ graphColors[1], Series.POINT_STYLE_RECTANGLE },
		{ graphColors[2], Series.POINT_STYLE_RECTANGLE },
		{ graphColors[3], Series.POINT_STYLE_RECTANGLE },	
		{ graphColors[4], Series.POINT_STYLE_RECTANGLE },
		{ graphColors[7], Series.POINT_STYLE_RECTANGLE },
		{ graphColors[5], Series.POINT_STYLE_RECTANGLE },
		{ graphColors[6], Series.POINT_STYLE_RECTANGLE },
		
		{ graphColors[0], Series.POINT_STYLE_CIRCLE },
		{ graphColors[1], Series.POINT_STYLE_CIRCLE },
		{ graphColors[2], Series.POINT_STYLE_CIRCLE },
		{ graphColors[3], Series.POINT_STYLE_CIRCLE },	
		{ graphColors[4], Series.POINT_STYLE_CIRCLE },
		{ graphColors[7], Series.POINT_STYLE_CIRCLE },
		{ graphColors[5], Series.POINT_STYLE_CIRCLE },
		{ graphColors[6], Series.POINT_STYLE_CIRCLE },
		
		{ graphColors[0], Series.POINT_STYLE_DIAMOND },
		{ graphColors[1], Series.POINT_STYLE_DIAMOND },
		{ graphColors[2], Series.POINT_STYLE_DIAMOND },
		{ graphColors[3], Series.POINT_STYLE_DIAMOND },	
		{ graphColors[4], Series.POINT_STYLE_DIAMOND },
		{ graphColors[7], Series.POINT_STYLE_DIAMOND },
		{ graphColors[5], Series.POINT_STYLE_DIAMOND },
		{ graphColors[6], Series.POINT_STYLE_DIAMOND },
		
		{ graphColors[0], Series.POINT_STYLE_CROSS },
		{ graphColors[1], Series.POINT_STYLE_CROSS },
		{ graphColors[2], Series.POINT_STYLE_CROSS },
		{ graphColors[3], Series.POINT_STYLE_CROSS },	
		{ graphColors[4], Series.POINT_STYLE_CROSS },
		{ graphColors[7], Series.POINT_STYLE_CROSS },
		{ graphColors[5], Series.POINT_STYLE_CROSS },
		{ graphColors[6], Series.POINT_STYLE_CROSS }		
	};

	/**
	 * Deep-copies the series by rebuilding each one with the Series copy constructor, so later
	 * edits to either setup's series do not reach the other. The map is cleared first, so columns
	 * missing from other are dropped, and the insertion order follows other's map.
	 */
	public void copyFrom(OfflineGraphSetup other) {
		showLegend = other.showLegend;
		dataRange = other.dataRange;
		dataRangeUnits = other.dataRangeUnits;
		currFile = other.currFile;

		seriesMap.clear();
		for(Series oSeries : other.seriesMap.values()) {
			seriesMap.put(oSeries.columnName, new Series(oSeries));
		}

	}

	/**
	 * Returns the localized unit name. This text is both what saveSetup stores and what the
	 * activity's spinner matches on, so it must equal the strings listed there.
	 */
	public static String timeUnitToString(Context context, TimeUnit timeUnit) {
		String str;

		switch(timeUnit) { 
		case Seconds:
			str = context.getString(R.string.seconds);
			break; 
		case Minutes:
			str = context.getString(R.string.minutes);
			break; 
		case Hours:
			str = context.getString(R.string.hours);
			break; 
		case Days:
			str = context.getString(R.string.days);
			break; 
		case Weeks:
			str = context.getString(R.string.weeks);
			break; 
		// Falls back to hours, as StringToTimeUnit also does.
		default:
			 str = context.getString(R.string.hours);	
			break;
		}

		return str;
	}

	/**
	 * Inverse of timeUnitToString, comparing against the same localized strings. Any text that
	 * matches none of them, such as a unit saved under another language's names, yields Hours.
	 */
	public static TimeUnit StringToTimeUnit(Context context, String stringTimeUnit) {
		if(stringTimeUnit.equals(context.getString(R.string.seconds)))
			return TimeUnit.Seconds;
		else if(stringTimeUnit.equals(context.getString(R.string.minutes)))
			return TimeUnit.Minutes;
		else if(stringTimeUnit.equals(context.getString(R.string.hours)))
			return TimeUnit.Hours;
		else if(stringTimeUnit.equals(context.getString(R.string.days)))
			return TimeUnit.Days;
		else if(stringTimeUnit.equals(context.getString(R.string.weeks)))
			return TimeUnit.Weeks;
		else
			return TimeUnit.Hours;
	}

	/**
	 * Created lazily on first access and then shared by every caller in the process.
	 */
	static OfflineGraphSetup instance;	
	public static OfflineGraphSetup getInstance() {
		if(instance == null)
			instance = new OfflineGraphSetup();

		return instance;
	}

	public enum TimeUnit {	
		Seconds,
		Minutes,
		Hours,
		Days,
		Weeks
	}

	/**
	 * A non-static inner class, so each Series is bound to the OfflineGraphSetup instance that
	 * created it.
	 */
	public class Series implements Serializable {

		private static final long serialVersionUID = 1L;
		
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
		 * One more than the highest point-style value, 11.
		 */
		public static final int POINT_STYLE_COUNT = 12;

		public static final int LINE_STYLE_SOLID = 0;
		public static final int LINE_STYLE_DASH = 1;		
		public static final int LINE_STYLE_DOT = 2;
		public static final int LINE_STYLE_DASH_DOT = 3;
		public static final int LINE_STYLE_DASH_DOT_DOT = 4;

		public static final int LEFT_AXIS = 0;
		public static final int RIGHT_AXIS = 1;

		/**
		 * Also the key under which the series is stored in seriesMap; the two must stay equal.
		 */
		String columnName;
		/**
		 * Holds LEFT_AXIS or RIGHT_AXIS.
		 */
		int axis;
		String title;	
		int lineWidth;
		/**
		 * lineColor and pointColor hold ARGB ints as produced by Color.
		 */
		int lineColor;
		int lineStyle;	
		int pointStyle;	
		int pointColor;
		int pointSize;

		public Series() {
		}

		public Series(Series other) {
			this();
			columnName = other.columnName;
			axis = other.axis;
			title = other.title;	
			lineWidth = other.lineWidth;
			lineColor = other.lineColor;
			lineStyle = other.lineStyle;	
			pointStyle = other.pointStyle;	
			pointColor = other.pointColor;
			pointSize = other.pointSize;
		}
	}

	/**
	 * Set by loadSetup and used by saveSetup to name the preferences file, so saveSetup needs it
	 * to be non-null.
	 */
	public String currFile = null;
	public boolean showLegend = true;
	/**
	 * Counted in dataRangeUnits; the defaults of 1 and Hours give one hour.
	 */
	public long dataRange = 1;
	public TimeUnit dataRangeUnits = TimeUnit.Hours;

	public LinkedHashMap<String, Series> seriesMap = new LinkedHashMap<String, Series>();

	public OfflineGraphSetup() {
	}

	public OfflineGraphSetup(OfflineGraphSetup other) {
		this();
		copyFrom(other);
	}

	// Add new series to the OfflineGraphSetup's seriesMap if no series exists 
	// with the same columnName.  Set new series' default values for lineColor 
	// and pointStyle.
	public void addNewSeries(String keyColName) {
		// Don't do anything if series with same keyColName exists.
		if(seriesMap.containsKey(keyColName))
			return;

		// New series start with their column name as title, line width 1, a solid line and point
		// size 2.
		Series s = new Series();
		s.columnName = keyColName;
		s.title = keyColName;
		s.lineWidth = 1;
		s.lineStyle  = Series.LINE_STYLE_SOLID;	
		s.pointSize = 2;

		// Stays false when the map is empty, because the inner loop never runs. The first series
		// therefore drops to the fallback below and gets seriesDefaults[0], red rectangles.
		boolean notUsed = false;

		// Loop through array of default lineColor-pointStyle combinations to find 
		// one that has not been used yet.
		for(int i=0; i<seriesDefaults.length; i++) {
			// Reset for each candidate. It ends true only if every existing series differs from
			// this pair in color or in point style.
			notUsed = false;

			// Loop through series in series map and determine if lineColor-pointStyle 
			// combination for current element in array is already being used.
			for(Series ns : seriesMap.values()) {
				if(! ((ns.lineColor == seriesDefaults[i][0]) 
					&& (ns.pointStyle == seriesDefaults[i][1])) ) {

					notUsed = true;		
				}
				else {
					// One series already using this pair is enough to rule the candidate out.
					notUsed = false;
					break;
				}
			}

			// Example: with one series drawn as red rectangles, candidate 0 matches and is
			// skipped, and candidate 1 differs and is taken, so the new series gets green
			// rectangles. Point color is set equal to line color.
			if(notUsed) {
				s.lineColor = seriesDefaults[i][0];
				s.pointColor = seriesDefaults[i][0];	
				s.pointStyle = seriesDefaults[i][1];
				break;
			}
		}

		// No unused lineColor-pointStyle combination was found for the series.
		if(notUsed == false) {
			// Set lineColor and pointColor to first element in the 
			// seriesDefaults[][] array and pointStyle stays at default value (0).
			s.lineColor = seriesDefaults[0][0];
			s.pointColor = seriesDefaults[0][0];	
			s.pointStyle = seriesDefaults[0][1];
		}
			
		// An existing key was rejected at the top, so this always appends at the end of the map's
		// order.
		seriesMap.put(s.columnName, s);
	}

	public void saveSetup(Context context) {
		// Builds a per-file preferences name by replacing path separators; for example,
		// "/logs/a.dat" becomes "options__logs_a.dat" where the separator is '/'.
		String fname = "options_" + currFile.replace(File.separatorChar, '_');
		SharedPreferences prefs = context.getSharedPreferences(fname, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		// Clearing first removes the keys of series that no longer exist, so a shorter list leaves
		// no stale series_N entries behind.
		editor.clear();

		editor.putInt("series_count", seriesMap.size());

		// Series are numbered in map iteration order, so loadSetup rebuilds them in the same
		// order.
		int i = 0;
		for(Series series : seriesMap.values()) {
			String key_prefix = "series_" + i + "_";

			editor.putString(key_prefix + "columnName", series.columnName);
			editor.putString(key_prefix + "title", series.title);

			editor.putInt(key_prefix + "axis", series.axis);
			editor.putInt(key_prefix + "lineWidth", series.lineWidth);
			editor.putInt(key_prefix + "lineColor", series.lineColor);
			editor.putInt(key_prefix + "lineStyle", series.lineStyle); 

			editor.putInt(key_prefix + "pointStyle", series.pointStyle);
			editor.putInt(key_prefix + "pointColor", series.pointColor);
			editor.putInt(key_prefix + "pointSize", series.pointSize); 
			i++;
		}

		editor.putBoolean("showLegend", showLegend);
		editor.putLong("dataRange", dataRange);
		editor.putString("dataRangeUnits", timeUnitToString(context, dataRangeUnits));

		// commit writes synchronously before returning.
		editor.commit(); 
	}

	public void loadSetup(Context context, String filename) {
		// Sets currFile first, so a later saveSetup writes back to the same preferences file.
		currFile = filename;
		String fname = "options_" + currFile.replace(File.separatorChar, '_');
		SharedPreferences prefs = context.getSharedPreferences(fname, Context.MODE_PRIVATE);
		// A fresh map replaces the old one rather than clearing it, so Series objects held
		// elsewhere from the previous map stay as they were.
		seriesMap = new LinkedHashMap<String, Series>();

		// A file with no saved setup reads as zero series, so the map stays empty, the legend is
		// shown and the range is 1.
		int seriesCount = prefs.getInt("series_count", 0);

		for(int i=0; i<seriesCount; i++) {
			String key_prefix = "series_" + i + "_";
			String colName = prefs.getString(key_prefix + "columnName", "");

			// Entries without a column name are skipped, so fewer series than series_count may
			// load. A repeated column name overwrites the earlier entry.
			if(colName.equals(""))
				continue;

			Series series = new Series();
			series.columnName = colName;

			// These defaults apply only when a key is missing, and they differ from addNewSeries:
			// dashed line, circles, point size 1 and color 0.
			series.axis = prefs.getInt(key_prefix + "axis", Series.LEFT_AXIS);
			series.title = prefs.getString(key_prefix + "title", series.columnName);
			series.lineWidth = prefs.getInt(key_prefix + "lineWidth", 1);
			series.lineColor = prefs.getInt(key_prefix + "lineColor", 0); 
			series.lineStyle = prefs.getInt(key_prefix + "lineStyle", Series.LINE_STYLE_DASH);
			series.pointStyle = prefs.getInt(key_prefix + "pointStyle", Series.POINT_STYLE_CIRCLE);
			series.pointColor = prefs.getInt(key_prefix + "pointColor", 0);
			series.pointSize = prefs.getInt(key_prefix + "pointSize", 1);

			seriesMap.put(series.columnName, series);
		}

		showLegend = prefs.getBoolean("showLegend", true);
		dataRange = prefs.getLong("dataRange", 1);
		String timeUnitStr = prefs.getString("dataRangeUnits", "");
		dataRangeUnits = StringToTimeUnit(context, timeUnitStr);
	}

	/**
	 * Multiplies in long arithmetic because dataRange is a long. For example, 2 Hours gives 2 ×
	 * 3,600,000 = 7,200,000 ms, and 1 Week gives 604,800,000.
	 */
	public long getDataRangeMs() {
		long rangeMs;
		switch(dataRangeUnits) {
		case Seconds:
			rangeMs = dataRange *  1000;
			break;
		case Minutes:
			rangeMs = dataRange * 1000 * 60;
			break;
		case Hours:
			rangeMs = dataRange * 1000 * 60 * 60;
			break;
		case Days:
			rangeMs = dataRange * 1000 * 60 * 60 * 24;
			break;
		case Weeks:
			rangeMs = dataRange * 1000 * 60 * 60 * 24 * 7;
			break;
		default:
			// Returns a fixed one minute, ignoring dataRange.
			rangeMs = 1000 * 60;
			break;
		}
		return rangeMs;
	}
}
