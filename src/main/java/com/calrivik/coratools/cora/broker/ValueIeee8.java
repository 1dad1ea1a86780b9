/*
 * Decodes an eight-byte IEEE 754 double-precision value from the shared storage buffer at
 * storage_offset. to_double picks the byte order from desc.data_type, builds a 64-bit pattern and
 * reinterprets it as a double, and both to_number and format rely on it. Parceling is passed
 * straight to ValueBase, and the class adds no state of its own.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.Utils;

import java.util.Locale;

public class ValueIeee8 extends ValueBase {
    ValueIeee8(ValueDesc desc)
    {
        super(desc);
    }

    public int get_storage_len() { return 8; }

    public ValueBase clone()
    {
        return new ValueIeee8(desc);
    }

    public Number to_number()
    {
        return this.to_double();
    }

    /**
     * date_format is ignored. The decoded double, the precision and the optional default locale
     * are passed on to Utils.csi_float_to_string.
     */
    public String format(String date_format, boolean use_locale, int precision) {
        Locale locale = null;

        if (use_locale)
            locale = Locale.getDefault();

        return Utils.csi_float_to_string(to_double(), precision, false, false, locale);    }

    private double to_double()
    {
        // These are declared long so that each element is widened before it is shifted. An int
        // shifted by 56 would use only the low five bits of the count, shift by 24 instead, and
        // lose the upper bytes.
        long b1, b2, b3, b4, b5, b6, b7, b8;

        // data type 18 is stored big-endian, otherwise little-endian
        if (desc.data_type == 18) {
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

        // The masks clear the sign-extension bits of widened elements. With data type 18, the
        // bytes 3F F0 followed by six zero bytes give 0x3FF0000000000000, which is 1.0.
        long bits = ((b1 << 56) & 0xff00000000000000L)
                | ((b2 << 48) & 0x00ff000000000000L)
                | ((b3 << 40) & 0x0000ff0000000000L)
                | ((b4 << 32) & 0x000000ff00000000L)
                | ((b5 << 24) & 0x00000000ff000000L)
                | ((b6 << 16) & 0x0000000000ff0000L)
                | ((b7 << 8)  & 0x000000000000ff00L)
                | ((b8 << 0)  & 0x00000000000000ffL);
        return Double.longBitsToDouble(bits);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ValueIeee8> CREATOR = new Parcelable.Creator<ValueIeee8>() {
        @Override
        public ValueIeee8 createFromParcel(Parcel source) {
            return new ValueIeee8(source);
        }

        @Override
        public ValueIeee8[] newArray(int size) {
            return new ValueIeee8[size];
        }
    };

    protected ValueIeee8(Parcel in) {
        super(in);
    }
}
