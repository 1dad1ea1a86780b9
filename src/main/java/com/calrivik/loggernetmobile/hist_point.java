/*
 * One communication-history sample: attempt, retry and failure counts plus a timestamp, parcelable
 * so lists can pass between components. writeToParcel and the private constructor must keep the
 * same field order, and timeStamp must be non-null when writing.
 */
package com.calrivik.loggernetmobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.LoggerDate;

public class hist_point implements Parcelable {
	public int attempts = 0;
	public int retries = 0;
	public int failures = 0;
	public LoggerDate timeStamp;

	public hist_point() {
	}

	// Restores a point from the values written by writeToParcel
	private hist_point(Parcel in) {
		attempts = in.readInt();
		retries = in.readInt();
		failures = in.readInt();
		timeStamp = LoggerDate.fromStr(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(attempts);
		out.writeInt(retries);
		out.writeInt(failures);
		// Stored as formatted text and rebuilt by LoggerDate.fromStr on read.
		out.writeString(timeStamp.format("%Y-%m-%d %H:%M:%S%x"));
	}

	public static final Parcelable.Creator<hist_point> CREATOR = new Parcelable.Creator<hist_point>() {
		public hist_point createFromParcel(Parcel in) {
			return new hist_point(in);
		}

		public hist_point[] newArray(int size) {
			return new hist_point[size];
		}
	};
}
