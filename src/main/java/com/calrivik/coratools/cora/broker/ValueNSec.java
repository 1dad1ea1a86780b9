package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.LoggerDate;

/**
 * Eight bytes holding two 32-bit halves, the sec half first and then the nsec half. They are
 * combined into one count of nanoseconds since 1990 for LoggerDate.
 */
public class ValueNSec extends ValueBase {
    ValueNSec(ValueDesc desc)
    {
        super(desc);
    }

    public int get_storage_len() {
        return 8;
    }

    public ValueBase clone()
    {
        return new ValueNSec(desc);
    }

    public Number to_number() {
        return to_long();
    }

    /**
     * Only date_format is used; use_locale and precision are ignored.
     */
    public String format(String date_format, boolean use_locale, int precision) {
        LoggerDate value = new LoggerDate(to_long());

        return value.format(date_format);
    }

    private long to_long()
    {
        long b1, b2, b3, b4, b5, b6, b7, b8;

        // data type 14 is stored big-endian; otherwise each 4-byte half is little-endian
        if (desc.data_type == 14) {
            b1 = storage[storage_offset];
            b2 = storage[storage_offset + 1];
            b3 = storage[storage_offset + 2];
            b4 = storage[storage_offset + 3];
            b5 = storage[storage_offset + 4];
            b6 = storage[storage_offset + 5];
            b7 = storage[storage_offset + 6];
            b8 = storage[storage_offset + 7];
        }
        else {
            // Here each 4-byte half is reversed on its own, and the sec half still comes before
            // the nsec half.
            b1 = storage[storage_offset + 3];
            b2 = storage[storage_offset + 2];
            b3 = storage[storage_offset + 1];
            b4 = storage[storage_offset];
            b5 = storage[storage_offset + 7];
            b6 = storage[storage_offset + 6];
            b7 = storage[storage_offset + 5];
            b8 = storage[storage_offset + 4];
        }

        // The int mask 0xff000000 widens to a negative long, so a set top byte bit sign-extends
        // sec and nsec. The return reads sec as a signed 32-bit count and nsec as unsigned.
        long sec = ((b1 << 24) & 0xff000000)
                | ((b2 << 16) & 0xff0000)
                | ((b3 << 8)  & 0xff00)
                | ((b4)       & 0xff);
        long nsec = ((b5 << 24) & 0xff000000)
                | ((b6 << 16) & 0xff0000)
                | ((b7 << 8)  & 0xff00)
                | ((b8)       & 0xff);

        // The result counts nanoseconds since 1990, as LoggerDate does: sec 1 and nsec 500 give
        // 1000000500.
        return (int)sec * LoggerDate.nsec_per_sec + (nsec & 0xffffffffL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ValueNSec> CREATOR = new Parcelable.Creator<ValueNSec>() {
        @Override
        public ValueNSec createFromParcel(Parcel source) {
            return new ValueNSec(source);
        }

        @Override
        public ValueNSec[] newArray(int size) {
            return new ValueNSec[size];
        }
    };

    protected ValueNSec(Parcel in) {
        super(in);
    }
}
