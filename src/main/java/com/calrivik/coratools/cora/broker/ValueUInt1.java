/*
 * Holds a one-byte unsigned value inside a shared storage buffer at storage_offset and turns it
 * into a number or text; the Parcelable members only rebuild or write the state kept by ValueBase.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

public class ValueUInt1 extends ValueBase {

    ValueUInt1 (ValueDesc desc) {
        super(desc);
    }

    @Override
    public int get_storage_len () { return 1; }

    @Override
    public ValueBase clone () { return new ValueUInt1(desc); }

    /**
     * Masking with 0xff undoes Java's sign extension of byte, so the result is 0 to 255; a stored
     * 0xFF byte reads as -1 but is returned as 255.
     */
    public Number to_number () { return 0x000000ff & (storage[storage_offset]&0xff); }

    /**
     * With use_locale the default-locale integer format is used, otherwise plain decimal;
     * date_format and precision do not affect the text.
     */
    public String format (String date_format, boolean use_locale, int precision) {
        String rtn;
        if (use_locale)
            rtn = NumberFormat.getIntegerInstance().format((long)(storage[storage_offset]&0xff) );
        else
            rtn = Integer.toString((int)storage[storage_offset]&0xff);
        return rtn;
    }

    public static final Parcelable.Creator<ValueUInt1> CREATOR = new Parcelable.Creator<ValueUInt1>() {
        @Override
        public ValueUInt1 createFromParcel(Parcel in) {
            return new ValueUInt1(in);
        }

        @Override
        public ValueUInt1[] newArray(int size) {
            return new ValueUInt1[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ValueUInt1(Parcel in) {
        super(in);
    }
}
