/*
 * Decodes a two-byte signed integer from storage at storage_offset, and desc.data_type sets the
 * byte order. to_short does the decoding, and both to_number and format call it, so the byte
 * layout is kept in one place. Parceling is left to ValueBase.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

public class ValueInt2 extends ValueBase {
    public ValueInt2(ValueDesc desc)
        {
            super(desc);
        }

    public ValueBase clone()
    {
        return new ValueInt2(desc);
    }

    public Number to_number()
    {
        return to_short();
    }

    /**
     * Only use_locale affects the result; date_format and precision are ignored.
     */
    public String format(String date_format, boolean use_locale, int precision) {
        String rtn;

        if (use_locale) {
            NumberFormat fmt = NumberFormat.getIntegerInstance();
            rtn = fmt.format(to_short());
        }
        else
            rtn = Short.toString(to_short());

        return rtn;
    }

    @Override
    public int get_storage_len() {
        return 2;
    }

    /**
     * Both bytes are masked to 0..255 before they are combined, and the final cast to short
     * restores the sign. With data type 5 the bytes FF FE give 0xFFFE, read as -2. With other
     * types the same bytes are read as 0xFEFF, which is -257.
     */
    private short to_short()
    {
        int b1, b2;

        // data type 5 is stored big-endian, otherwise little-endian
        if (desc.data_type == 5) {
            b1 = storage[storage_offset] & 0xff;
            b2 = storage[storage_offset + 1] & 0xff;
        }
        else {
            b1 = storage[storage_offset+1] & 0xff;
            b2 = storage[storage_offset] & 0xff;
        }

        short rtn =  (short)(((b1 << 8) & 0xff00) | (b2 & 0xff)) ;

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

    public static final Parcelable.Creator<ValueInt2> CREATOR = new Parcelable.Creator<ValueInt2>() {
        @Override
        public ValueInt2 createFromParcel(Parcel source) {
            return new ValueInt2(source);
        }

        @Override
        public ValueInt2[] newArray(int size) {
            return new ValueInt2[size];
        }
    };

    protected ValueInt2(Parcel in) {
        super(in);
    }
}
