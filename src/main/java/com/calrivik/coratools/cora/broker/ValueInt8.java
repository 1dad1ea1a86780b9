/*
 * Decodes an eight-byte signed integer from storage at storage_offset, and desc.data_type sets the
 * byte order. to_long builds the 64-bit value, and both to_number and format call it. Parceling is
 * passed to ValueBase. Unlike the other value classes here, clone gives no new instance.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

public class ValueInt8 extends ValueBase {
    ValueInt8(ValueDesc desc)
    {
        super(desc);
    }

    public int get_storage_len() {
        return 8;
    }

    /**
     * Callers get null back, so any code that clones a value of this type must handle a null
     * result.
     */
    public ValueBase clone()
    {
        // cloning is not supported for this type
        return null;
    }

    public Number to_number() {
        return to_long();
    }

    /**
     * date_format and precision are ignored. use_locale picks the integer format of the default
     * locale instead of Long.toString.
     */
    public String format(String date_format, boolean use_locale, int precision) {
        String rtn;

        if (use_locale) {
            NumberFormat fmt = NumberFormat.getIntegerInstance();
            rtn = fmt.format(to_long());
        }
        else
            rtn = Long.toString(to_long());

        return rtn;
    }

    private long to_long()
    {
        // These are declared long so that elements widen to 64 bits before shifting. An int
        // shifted by 56 would use only the low five bits of the count and put the byte in the
        // wrong place.
        long b1, b2, b3, b4, b5, b6, b7, b8;

        // data type 32 is stored big-endian, otherwise little-endian
        if (desc.data_type == 32) {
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

        // With data type 32, the bytes 00 00 00 00 00 00 01 00 give 256. The mask on the first
        // byte keeps its high bit as the sign, so FF in all eight places gives -1.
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

    public static final Parcelable.Creator<ValueInt8> CREATOR = new Parcelable.Creator<ValueInt8>() {
        @Override
        public ValueInt8 createFromParcel(Parcel source) {
            return new ValueInt8(source);
        }

        @Override
        public ValueInt8[] newArray(int size) {
            return new ValueInt8[size];
        }
    };

    protected ValueInt8(Parcel in) {
        super(in);
    }
}
