/*
 * Reads a four-byte unsigned value from the shared storage buffer, choosing the byte order from
 * desc.data_type, and exposes it as a long or as decimal text; parceling is left to ValueBase.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

public class ValueUInt4 extends ValueBase {
    ValueUInt4 (ValueDesc desc) {
        super(desc);
    }

    @Override
    public int get_storage_len () { return 4; }

    @Override
    public ValueBase clone () { return new ValueUInt4(desc); }

    public Number to_number () { return to_long(); }

    /**
     * A long is needed because the range 0 to 4294967295 does not fit in an int. With data_type 3
     * the first stored byte is the most significant; any other data_type reads the four bytes in
     * reverse.
     */
    private long to_long () {
        long rtn;
        long b0, b1, b2, b3;
        if (desc.data_type == 3) {
            b0 = storage[storage_offset];
            b1 = storage[storage_offset+1];
            b2 = storage[storage_offset+2];
            b3 = storage[storage_offset+3];
        } else {
            b0 = storage[storage_offset+3];
            b1 = storage[storage_offset+2];
            b2 = storage[storage_offset+1];
            b3 = storage[storage_offset];
        }
        // Each mask strips the sign extension from its byte, so stored bytes FF FF FF FF yield
        // 4294967295 rather than -1.
        rtn = (0xff000000L & b0<<24) | (0xff0000L & b1<<16) | (0xff00L & b2<<8) | (0xffL & b3);
        return rtn;
    }

    public String format (String date_format, boolean use_locale, int precision) {
        String rtn;
        if (use_locale)
            rtn = NumberFormat.getIntegerInstance().format(to_long());
        else
            rtn = Long.toString(to_long());
        return rtn;
    }

    public static final Parcelable.Creator<ValueUInt4> CREATOR = new Parcelable.Creator<ValueUInt4>() {
        @Override
        public ValueUInt4 createFromParcel(Parcel in) {
            return new ValueUInt4(in);
        }

        @Override
        public ValueUInt4[] newArray(int size) {
            return new ValueUInt4[size];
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

    protected ValueUInt4(Parcel in) {
        super(in);
    }
}
