/*
 * Reads a six-byte unsigned count from the shared storage buffer, most significant byte first, and
 * formats it as a date through LoggerDate; parceling is left to ValueBase.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.LoggerDate;

public class ValueUSec extends ValueBase {
    ValueUSec(ValueDesc desc) {
        super(desc);
    }

    @Override
    public int get_storage_len () { return 6; }

    @Override
    public ValueBase clone () { return new ValueUSec(desc); }

    public Number to_number () { return to_long(); }

    /**
     * Unlike the other unsigned readers, the byte order here never depends on desc.data_type. Each
     * mask keeps one byte in its place, giving a value from 0 to 2^48 - 1, so bytes 00 00 00 00 01
     * 00 give 256.
     */
    private long to_long () {
        long rtn;
        long b0, b1, b2, b3, b4, b5;
        b0 = storage[storage_offset];
        b1 = storage[storage_offset+1];
        b2 = storage[storage_offset+2];
        b3 = storage[storage_offset+3];
        b4 = storage[storage_offset+4];
        b5 = storage[storage_offset+5];
        rtn = (0xff0000000000L & b0<<40) | (0x00ff00000000L & b1<<32)
                | (0x0000ff000000L & b2<<24) | (0x000000ff0000L & b3<<16) | (0x00000000ff00L & b4<<8) | (0x0000000000ffL & b5);
        return rtn;
    }

    public String format (String date_format, boolean use_locale, int precision) {
        // The count is scaled by 10000 before it reaches LoggerDate, so a stored 5 becomes 50000;
        // use_locale and precision do not affect the text.
        LoggerDate value = new LoggerDate(to_long() * 1000L * 10L);
        return value.format(date_format);
    }

    public static final Parcelable.Creator<ValueUSec> CREATOR = new Parcelable.Creator<ValueUSec>() {
        @Override
        public ValueUSec createFromParcel(Parcel in) {
            return new ValueUSec(in);
        }

        @Override
        public ValueUSec[] newArray(int size) {
            return new ValueUSec[size];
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

    protected ValueUSec(Parcel in) {
        super(in);
    }
}
