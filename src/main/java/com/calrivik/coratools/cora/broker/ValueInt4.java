/*
 * Decodes a four-byte signed integer from storage at storage_offset, and desc.data_type sets the
 * byte order. to_int does the decoding, and both to_number and format call it. Reading and writing
 * the parcel are passed to ValueBase, and clone builds a new instance from the same descriptor
 * only.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

public class ValueInt4 extends ValueBase {
    ValueInt4(ValueDesc desc)
    {
        super(desc);
    }

    public int get_storage_len() {
        return 4;
    }

    public ValueBase clone()
    {
        return new ValueInt4(desc);
    }

    public Number to_number() {
        return to_int();
    }

    public String format(String date_format, boolean use_locale, int precision) {
        String rtn;

        if (use_locale) {
            NumberFormat fmt = NumberFormat.getIntegerInstance();
            rtn = fmt.format(to_int());
        }
        else
            rtn = Integer.toString(to_int());

        return rtn;
    }

    /**
     * With data type 6 the bytes 00 00 01 00 give 256. With any other type the same bytes are read
     * in reverse as 0x00010000, which is 65536.
     */
    private int to_int()
    {
        int b1, b2, b3, b4;

        // data type 6 is stored big-endian, otherwise little-endian
        if (desc.data_type == 6) {
            b1 = storage[storage_offset];
            b2 = storage[storage_offset + 1];
            b3 = storage[storage_offset + 2];
            b4 = storage[storage_offset + 3];
        }
        else {
            b1 = storage[storage_offset + 3];
            b2 = storage[storage_offset + 2];
            b3 = storage[storage_offset + 1];
            b4 = storage[storage_offset];
        }

        // The masks remove the sign bits that a widened negative element would carry, so each byte
        // fills only its own eight bits. The high bit of the top byte becomes the sign of the
        // result.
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

    public static final Parcelable.Creator<ValueInt4> CREATOR = new Parcelable.Creator<ValueInt4>() {
        @Override
        public ValueInt4 createFromParcel(Parcel source) {
            return new ValueInt4(source);
        }

        @Override
        public ValueInt4[] newArray(int size) {
            return new ValueInt4[size];
        }
    };

    protected ValueInt4(Parcel in) {
        super(in);
    }
}
