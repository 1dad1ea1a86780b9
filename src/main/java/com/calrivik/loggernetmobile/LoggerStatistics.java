/*
 * Holds one station's status for display and carries it between Android components as a
 * Parcelable. setValues takes named values with a timestamp and stores each one by its name. State
 * codes are kept as ints, collection times as raw longs plus formatted strings, and the Attempts,
 * Retries and Failures counters go into a history list keyed by timestamp. The getters turn the
 * state codes into labels or a color. writeToParcel and the Parcel constructor must use the same
 * field order, since the stream carries no field names.
 */
package com.calrivik.loggernetmobile;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.broker.ValueBase;

import java.util.ArrayList;

public class LoggerStatistics implements Parcelable {
	/**
	 * Cap on commHistory entries; getHistPoint drops the oldest once a new point pushes the size
	 * past 144.
	 */
	private final int maxSize = 144;
	private String stationName;
	private int stationType;
	private int lineState;
	private int collectionState;
	private Long lastDataCollection;
	private Long nextDataCollection;
	private Long lastCollectionAttempt;
	private String lastDataCollectionStr;
	private String nextDataCollectionStr;
	private String lastCollectionAttemptStr;
	private int pollingActive;
	/**
	 * Oldest point first, since new points are appended at the end and trimming removes from index
	 * 0.
	 */
	public ArrayList<hist_point> commHistory;

	public static final Parcelable.Creator<LoggerStatistics> CREATOR = new Parcelable.Creator<LoggerStatistics>() {
		public LoggerStatistics createFromParcel(Parcel in) {
			return new LoggerStatistics(in);
		}

		public LoggerStatistics[] newArray(int size) {
			return new LoggerStatistics[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing only one of the two
	 * shifts every later field.
	 */
	private LoggerStatistics(Parcel in) {
		stationName = in.readString();
		stationType = in.readInt();
		lineState = in.readInt();
		collectionState = in.readInt();
		// readLong returns a primitive that autoboxes into the Long field.
		lastDataCollection = in.readLong();
		nextDataCollection = in.readLong();
		lastCollectionAttempt = in.readLong();
		lastDataCollectionStr = in.readString();
		nextDataCollectionStr = in.readString();
		lastCollectionAttemptStr = in.readString();
		pollingActive = in.readInt();
		commHistory = in.readArrayList(LoggerStatistics.class.getClassLoader());
	}

	/**
	 * Starts with lineState 2 and collectionState 4, which read as "Off Line" and "Schedule Off"
	 * until setValues reports real states; the times start at 0.
	 */
	public LoggerStatistics(String name, int type) {
		stationName = name;
		stationType = type;
		lineState = 2;
		collectionState = 4;
		lastDataCollection = (long) 0;
		nextDataCollection = (long) 0;
		lastCollectionAttempt = (long) 0;
		pollingActive = 0;
		lastDataCollectionStr = "Updating";
		commHistory = new ArrayList<hist_point>();
	}

	/**
	 * Copies every field except stationName and stationType. commHistory is assigned by reference,
	 * so both objects then share and update the same list.
	 */
	public void copyValues(LoggerStatistics stn) {
		lineState = stn.lineState;
		collectionState = stn.collectionState;
		lastDataCollection = stn.lastDataCollection;
		nextDataCollection = stn.nextDataCollection;
		lastCollectionAttempt = stn.lastCollectionAttempt;
		lastDataCollectionStr = stn.lastDataCollectionStr;
		nextDataCollectionStr = stn.nextDataCollectionStr;
		lastCollectionAttemptStr = stn.lastCollectionAttemptStr;
		pollingActive = stn.pollingActive;
		commHistory = stn.commHistory;
	}

	/**
	 * Dispatches on the value's formatted name, compared without regard to case; a name that
	 * matches no check changes nothing. Polling_Active and the history counters are tested apart
	 * from the first chain, but each name can match only one branch.
	 */
	public void setValues(LoggerDate time_stamp, ValueBase value) {
		String name = value.get_formatted_name();
		if (name.equalsIgnoreCase("Line State")) {
			lineState = value.to_number().intValue();
		} else if (name.equalsIgnoreCase("Collection State")) {
			collectionState = value.to_number().intValue();
		} else if (name.equalsIgnoreCase("Last Data Collection")) {
			lastDataCollection = value.to_number().longValue();
			// A zero time is shown as an empty string rather than passed to the formatter.
			if (lastDataCollection == 0) {
				lastDataCollectionStr = "";
			} else {
				lastDataCollectionStr = Utility
						.formatLoggerTime(lastDataCollection);
			}
		} else if (name.equalsIgnoreCase("Next Data Collection")) {
			nextDataCollection = value.to_number().longValue();
			if (nextDataCollection == 0) {
				nextDataCollectionStr = "";
			} else {
				nextDataCollectionStr = Utility
						.formatLoggerTime(nextDataCollection);
			}
		} else if (name.equalsIgnoreCase("Last_Collect_Attempt")) {
			lastCollectionAttempt = value.to_number().longValue();
			if (lastCollectionAttempt == 0) {
				lastCollectionAttemptStr = "";
			} else {
				lastCollectionAttemptStr = Utility
						.formatLoggerTime(lastCollectionAttempt);
			}
		}
		if (name.equalsIgnoreCase("Polling_Active")) {
			pollingActive = value.to_number().intValue();
		}

		// Each counter lands on the history point for this timestamp, so Attempts, Retries and
		// Failures reported with the same LoggerDate instance fill one point.
		if (name.equalsIgnoreCase("Attempts")) {
			hist_point histPoint = getHistPoint(time_stamp);
			histPoint.attempts = value.to_number().intValue();
		} else if (name.equalsIgnoreCase("Retries")) {
			hist_point histPoint = getHistPoint(time_stamp);
			histPoint.retries = value.to_number().intValue();
		} else if (name.equalsIgnoreCase("Failures")) {
			hist_point histPoint = getHistPoint(time_stamp);
			histPoint.failures = value.to_number().intValue();
		}
	}

	/**
	 * Matches the timeStamp by reference (==), so a different LoggerDate object with the same time
	 * gets its own new point. When nothing matches, a new point is appended and the list is
	 * trimmed to maxSize. The search is linear in the list's size.
	 */
	private hist_point getHistPoint(LoggerDate timeStamp) {
		hist_point histPoint = null;
		for (hist_point hp : commHistory) {
			if (hp.timeStamp == timeStamp) {
				histPoint = hp;
				break;
			}
		}
		if (histPoint == null) {
			histPoint = new hist_point();
			histPoint.timeStamp = timeStamp;
			commHistory.add(histPoint);
			// Example: with 144 points, adding one gives 145, so the oldest at index 0 is removed
			// once.
			while (commHistory.size() > maxSize) {
				commHistory.remove(0);
			}
		}
		return histPoint;
	}

	/**
	 * State 1 gives black and 4 gives blue; every other code, including those without a label,
	 * gives red.
	 */
	public int getLastCollectColor() {
		int collectColor;
		switch (collectionState) {
		case 1:
			collectColor = Color.BLACK;
			break;
		case 4:
			collectColor = Color.BLUE;
			break;
		default:
			collectColor = Color.RED;
			break;
		}
		return collectColor;
	}

	public String getStationName() {
		return stationName;
	}

	public int getStationType() {
		return stationType;
	}

	/**
	 * Codes 2 to 10 have labels; any other, such as 0 or 1, reads "Not Applicable".
	 */
	public String getLineState() {
		String lineStateString;

		switch (lineState) {
		case 2:
			lineStateString = "Off Line";
			break;
		case 3:
			lineStateString = "On Line";
			break;
		case 4:
			lineStateString = "Transparent";
			break;
		case 5:
			lineStateString = "Undialing";
			break;
		case 6:
			lineStateString = "Communications Disabled";
			break;
		case 7:
			lineStateString = "Unreachable";
			break;
		case 8:
			lineStateString = "Pending";
			break;
		case 9:
			lineStateString = "Targeted";
			break;
		case 10:
			lineStateString = "Waiting";
			break;
		default:
			lineStateString = "Not Applicable";
			break;
		}
		return lineStateString;
	};

	public int getCollectionState() {
		return collectionState;
	}

	/**
	 * Codes 1 to 7 have labels; any other code reads "Unreachable".
	 */
	public String getCollectionStateStr() {
		String collStateStr;
		switch (collectionState) {
		case 1:
			collStateStr = "Normal";
			break;
		case 2:
			collStateStr = "Primary";
			break;
		case 3:
			collStateStr = "Secondary";
			break;
		case 4:
			collStateStr = "Schedule Off";
			break;
		case 5:
			collStateStr = "Communications Disabled";
			break;
		case 6:
			collStateStr = "Invalid Table Definitions";
			break;
		case 7:
			collStateStr = "Network Paused";
			break;
		default:
			collStateStr = "Unreachable";
			break;
		}
		return collStateStr;
	}

	/**
	 * Returns the formatted string, which is empty when the time is 0; no getter exposes the raw
	 * long.
	 */
	public String getLastDataCollection() {
		return lastDataCollectionStr;
	}

	public String getNextDataCollection() {
		return nextDataCollectionStr;
	}

	public String getLastCollectionAttempt() {
		return lastCollectionAttemptStr;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The Long fields go through writeLong, which unboxes them; the list is written last with
	 * writeList.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(stationName);
		out.writeInt(stationType);
		out.writeInt(lineState);
		out.writeInt(collectionState);
		out.writeLong(lastDataCollection);
		out.writeLong(nextDataCollection);
		out.writeLong(lastCollectionAttempt);
		out.writeString(lastDataCollectionStr);
		out.writeString(nextDataCollectionStr);
		out.writeString(lastCollectionAttemptStr);
		out.writeInt(pollingActive);
		out.writeList(commHistory);
	}
}
