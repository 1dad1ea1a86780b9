/*
 * Decodes a four-byte signed count of seconds from storage at storage_offset and formats it as a
 * timestamp through LoggerDate. Unlike the other fixed-width types here, the byte order is always
 * big-endian and desc.data_type is not consulted.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.LoggerDate;

public class ValueSec extends ValueBase {
    ValueSec(ValueDesc desc)
    {
        super(desc);
    }

    public int get_storage_len() {
        return 4;
    }

    public ValueBase clone()
    {
        return new ValueSec(desc);
    }

    public Number to_number() {
        return to_int();
    }

    /**
     * Multiplies the seconds by LoggerDate.nsec_per_sec because LoggerDate is built from a count
     * of nanoseconds. For example, the bytes 00 00 00 3C give 60 seconds, passed on as 60 times
     * nsec_per_sec. use_locale and precision are ignored.
     */
    public String format(String date_format, boolean use_locale, int precision) {
        LoggerDate stamp = new LoggerDate(to_int()*LoggerDate.nsec_per_sec);

        return stamp.format(date_format);
    }

    private int to_int()
    {
        int b1, b2, b3, b4;

        b1 = storage[storage_offset];
        b2 = storage[storage_offset + 1];
        b3 = storage[storage_offset + 2];
        b4 = storage[storage_offset + 3];

        int rtn =  ((b1 << 24) & 0xff000000)
                | ((b2 << 16) & 0xff0000)
                | ((b3 << 8)  & 0xff00)
                | ((b4)       & 0xff);

        return rtn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ValueSec> CREATOR = new Parcelable.Creator<ValueSec>() {
        @Override
        public ValueSec createFromParcel(Parcel source) {
            return new ValueSec(source);
        }

        @Override
        public ValueSec[] newArray(int size) {
            return new ValueSec[size];
        }
    };

    protected ValueSec(Parcel in) {
        super(in);
    }
}
