/*
 * Holds one status entry for display: its field name, pretty name, formatted text, raw number,
 * array subscript and read-only flag. setStatusValue fills these from a broker ValueBase, choosing
 * byte-size, logger-time or plain formatting by units and data type. The Parcelable members carry
 * it between components, so the private constructor must read the fields in the same order that
 * writeToParcel writes them.
 */
package com.calrivik.loggernetmobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.cora.broker.ValueBase;

import java.text.DecimalFormat;

public class StatusField implements Parcelable {
	public String fieldName;
	public String prettyName;
	public String statusValue;
	public int arraySubscript;
	public float rawValue;
	public boolean isReadOnly;

	public static final Parcelable.Creator<StatusField> CREATOR = new Parcelable.Creator<StatusField>() {
		public StatusField createFromParcel(Parcel in) {
			return new StatusField(in);
		}

		public StatusField[] newArray(int size) {
			return new StatusField[size];
		}
	};

	final String degrees = " \u2103";
	private StatusField(Parcel p) {
		fieldName = p.readString();
		prettyName = p.readString();
		statusValue = p.readString();
		arraySubscript = p.readInt();
		rawValue = p.readFloat();
		// The flag travels as an int, 1 for read only and 0 otherwise, matching writeToParcel.
		int tempInt = p.readInt();
		isReadOnly = (tempInt != 0) ? true : false;
	}

	public StatusField(String fieldName, String prettyName) {
		this.fieldName = fieldName;
		this.prettyName = prettyName;
		statusValue = "0";
		arraySubscript = 0;
		rawValue = 0;
		// A new field stays read only until setStatusValue finds a modifying command.
		isReadOnly = true;
	}

	public int describeContents() {
		return 0;
	}

	public void setStatusValue(ValueBase valueBase) {
		int dataType = valueBase.get_data_type();
		String units = valueBase.get_units();
		
		
		if (valueBase.get_name().equalsIgnoreCase("WatchDog")) {
			// The WatchDog is always treated as read only.
			isReadOnly = true;
		} else {
			// A modifying command of 0 means the value cannot be changed.
			isReadOnly = (valueBase.desc.modifying_cmd == 0) ? true : false;
		}
		
		// Drive sizes are all in "bytes" and we want them to show up as GB, MB or KB instead.
		if (units.equalsIgnoreCase("bytes")) {
			// Byte counts skip the units suffix and the raw value, so rawValue keeps its earlier
			// value.
			statusValue = formatStatusValue(valueBase);
		} else if ((dataType == 29) || (dataType == 28)) {
			// Time values are shown as logger time
			statusValue = Utility.formatLoggerTime(valueBase.to_number().longValue());
		} else {
			statusValue = valueBase.format("", true, 2);
			
			// Show degrees C with the degree symbol
			if(units.equalsIgnoreCase("degC"))
			{
				statusValue += degrees;
			}
			else if(!units.equals("") && !units.equals(" "))
			{
				// If other units exist lets show them as well
				statusValue += " " + units;	
			}
			
			// Only numeric data types get a raw value
			if((dataType != 11) &&
				(dataType != 16) &&
				(dataType != 10) &&
				(dataType != 30) &&
				(dataType != 31) &&
				(dataType != 17))
			{
				// Text and switch-type values leave rawValue unchanged; a failed conversion resets
				// it to 0.
				try
				{
					rawValue = valueBase.to_number().floatValue();
				}
				catch(Exception e)
				{
					rawValue = 0.0f;
				}
			}
		}

		arraySubscript = valueBase.get_array_address().subscript(0);
	}

	public String formatStatusValue(ValueBase valueBase) {
		DecimalFormat formatter = new DecimalFormat("0.00");

		String unit = "";
		double result = (valueBase.to_number().doubleValue());
		// Uses powers of 1000: 2500000000 gives 2.50 GB, 1500 gives 1.50 KB and 500 gives 0.50 KB,
		// while zero shows 0.00 with no unit.
		if (result != 0) {
			if (result > 1E09) {
				unit = " GB";
				result = result / 1E09;
			} else if (result > 1E06) {
				unit = " MB";
				result = result / 1E06;
			} else {
				unit = " KB";
				result = result / 1000.0;
			}
		}

		return (formatter.format(result) + unit);
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(fieldName);
		out.writeString(prettyName);
		out.writeString(statusValue);
		out.writeInt(arraySubscript);
		out.writeFloat(rawValue);
		if (isReadOnly) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
		}
	}
}
