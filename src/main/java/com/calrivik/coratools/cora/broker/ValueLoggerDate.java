/*
 * Reads an eight-byte signed count from storage at storage_offset and turns it into a timestamp.
 * to_long decodes the count, with desc.data_type choosing the byte order. to_number exposes the
 * raw count, and format wraps it in a LoggerDate and formats it with date_format. Parceling is
 * left to ValueBase.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.LoggerDate;

public class ValueLoggerDate extends ValueBase {
    ValueLoggerDate(ValueDesc desc)
    {
        super(desc);
    }

    public int get_storage_len() {
        return 8;
    }

    public ValueBase clone()
    {
        return new ValueLoggerDate(desc);
    }

    /**
     * Returns the raw count as a Long, not a date, so numeric callers see the same value that
     * LoggerDate receives.
     */
    public Number to_number() {
        return to_long();
    }
    /**
     * The count goes to LoggerDate unscaled, unlike in ValueSec, which multiplies its seconds by
     * nsec_per_sec first. use_locale and precision are ignored.
     */
    public String format(String date_format, boolean use_locale, int precision) {
        LoggerDate value = new LoggerDate(to_long());

        return value.format(date_format);
    }

    /**
     * For data type 29 the bytes at offsets 0..7 are taken in order; for other types they are
     * reversed. Each byte is masked to its own eight bits, so widened sign bits cannot overwrite
     * the higher bytes. For example, 00 00 00 00 00 00 00 01 is 1 with type 29 and 1 shifted left
     * by 56 bits otherwise.
     */
    private long to_long()
    {
        long b1, b2, b3, b4, b5, b6, b7, b8;

        // data type 29 is stored big-endian, otherwise little-endian
        if (desc.data_type == 29) {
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
            b1 = storage[storage_offset + 7];
            b2 = storage[storage_offset + 6];
            b3 = storage[storage_offset + 5];
            b4 = storage[storage_offset + 4];
            b5 = storage[storage_offset + 3];
            b6 = storage[storage_offset + 2];
            b7 = storage[storage_offset + 1];
            b8 = storage[storage_offset];
        }

        long rtn = (((b1 << 56) & 0xff00000000000000L))
                | (((b2 << 48) & 0x00ff000000000000L))
                | (((b3 << 40) & 0x0000ff0000000000L))
                | (((b4 << 32) & 0x000000ff00000000L))
                | (((b5 << 24) & 0x00000000ff000000L))
                | (((b6 << 16) & 0x0000000000ff0000L))
                | (((b7 << 8)  & 0x000000000000ff00L))
                | (((b8)       & 0x00000000000000ffL));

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

    public static final Parcelable.Creator<ValueLoggerDate> CREATOR = new Parcelable.Creator<ValueLoggerDate>() {
        @Override
        public ValueLoggerDate createFromParcel(Parcel source) {
            return new ValueLoggerDate(source);
        }

        @Override
        public ValueLoggerDate[] newArray(int size) {
            return new ValueLoggerDate[size];
        }
    };

    protected ValueLoggerDate(Parcel in) {
        super(in);
    }
}
