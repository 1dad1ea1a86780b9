package com.calrivik.loggernetmobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.cora.device.WfMessagesEntry;

/**
 * Parcelable class for logger messages (failures and warnings)
 */
public class LogMessage implements Parcelable {

	public String timeStampStr;
	public boolean isFailure;
	public String logMsg;

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * Constructor from logger message entry
	 */
	public LogMessage(WfMessagesEntry e) {
		timeStampStr = Utility.formatLoggerTime(e.time_stamp.get_elapsed());
		// Only fault severity counts as a failure. Every other severity is shown as a warning.
		isFailure = (e.severity == WfMessagesEntry.Severity.severity_fault);
		logMsg = e.text;
	}

	/*
	 * Parcelable constructor - used to create the object on the other end
	 */
	private LogMessage(Parcel in) {
		timeStampStr = in.readString();
		int temp = in.readInt();
		// The flag is stored inverted: 0 means failure and 1 means not a failure. This must match
		// writeToParcel.
		isFailure = (temp == 0);
		logMsg = in.readString();
	}

	/** (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order (string, int, string) must match the read order in the Parcel
		// constructor.
		out.writeString(timeStampStr);
		if (isFailure) {
			out.writeInt(0);
		} else {
			out.writeInt(1);
		}
		out.writeString(logMsg);
	}

	public static final Parcelable.Creator<LogMessage> CREATOR = new Parcelable.Creator<LogMessage>() {
		public LogMessage createFromParcel(Parcel in) {
			return new LogMessage(in);
		}

		public LogMessage[] newArray(int size) {
			return new LogMessage[size];
		}
	};

}
