/*
 * Reads a two-byte unsigned value from the shared storage buffer, choosing the byte order from
 * desc.data_type, and returns it as an int from 0 to 65535 or as decimal text; parceling passes
 * straight through to ValueBase.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

public class ValueUInt2 extends ValueBase {
    ValueUInt2 (ValueDesc desc) {
        super(desc);
    }

    @Override
    public int get_storage_len () { return 2; }

    @Override
    public ValueBase clone () { return new ValueUInt2(desc); }

    public Number to_number () { return to_int(); }

    /**
     * With data_type 2 the first stored byte is the high one; any other data_type swaps them, so
     * bytes 0x12 0x34 give 4660 (0x1234) in the first case and 13330 (0x3412) otherwise.
     */
    private int to_int () {
        int rtn;
        int b0, b1;
        // b0 is the high order byte, b1 the low order byte
        if (desc.data_type == 2) {
            b0 = (int)storage[storage_offset];
            b1 = (int)storage[storage_offset+1];
        } else {
            b0 = (int)storage[storage_offset+1];
            b1 = (int)storage[storage_offset];
        }
        // The masks drop the sign bits that the byte-to-int casts bring in: a stored 0xFF high
        // byte becomes -1, shifts to 0xFFFFFF00, and masks to 0xFF00.
        rtn = (0xff00 & b0<<8) | (0x00ff & b1);
        return rtn;
    }

    public String format (String date_format, boolean use_locale, int precision) {
        String rtn;
        if (use_locale)
            rtn = NumberFormat.getIntegerInstance().format(to_int());
        else
            rtn = Integer.toString(to_int());
        return rtn;
    }

    public static final Parcelable.Creator<ValueUInt2> CREATOR = new Parcelable.Creator<ValueUInt2>() {
        @Override
        public ValueUInt2 createFromParcel(Parcel in) {
            return new ValueUInt2(in);
        }

        @Override
        public ValueUInt2[] newArray(int size) {
            return new ValueUInt2[size];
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

    protected ValueUInt2(Parcel in) {
        super(in);
    }
}
