/*
 * Decodes a four-byte IEEE 754 single-precision value from the shared storage buffer at
 * storage_offset, and desc.data_type picks the byte order. to_float puts the bytes together into
 * an int bit pattern and reinterprets that pattern as a float. Both to_number and format go
 * through to_float, and parceling is left entirely to ValueBase.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.Utils;

import java.util.Locale;

public class ValueIeee4 extends ValueBase {
    ValueIeee4(ValueDesc desc)
    {
        super(desc);
    }

    public int get_storage_len() {
        return 4;
    }

    public ValueBase clone()
    {
        return new ValueIeee4(desc);
    }

    public Number to_number() {
        return this.to_float();
    }

    public String format(java.lang.String date_format, boolean use_locale, int precision) {
        Locale locale = null;

        if (use_locale)
            locale = Locale.getDefault();

        return Utils.csi_float_to_string(to_float(), precision, false, false, locale);
    }

    /**
     * With data type 9 the bytes 3F 80 00 00 give the bit pattern 0x3F800000, which is 1.0f. With
     * any other type the same bytes are read in reverse as 0x0000803F, which is a tiny denormal.
     */
    private float to_float()
    {
        int b1, b2, b3, b4;

        // data type 9 is stored big-endian, otherwise little-endian
        if (desc.data_type == 9) {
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

        // Each mask keeps only the eight bits of its own shifted byte, so the sign bits of a
        // widened negative element cannot overwrite the higher bytes.
        int bits = ((b1 << 24) & 0xff000000)
                | ((b2 << 16) & 0xff0000)
                | ((b3 << 8)  & 0xff00)
                | ((b4 << 0)  & 0xff);

        return Float.intBitsToFloat(bits);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ValueIeee4> CREATOR = new Parcelable.Creator<ValueIeee4>() {
        @Override
        public ValueIeee4 createFromParcel(Parcel source) {
            return new ValueIeee4(source);
        }

        @Override
        public ValueIeee4[] newArray(int size) {
            return new ValueIeee4[size];
        }
    };

    protected ValueIeee4(Parcel in) {
        super(in);
    }
}
