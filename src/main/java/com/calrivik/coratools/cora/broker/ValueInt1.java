/*
 * Exposes a single storage element at storage_offset as a signed integer value, either as a Number
 * or as text. With only one element there is no byte order, so desc.data_type is never consulted.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

public class ValueInt1 extends ValueBase {
    ValueInt1(ValueDesc desc)
    {
        super(desc);
    }

    public ValueBase clone()
    {
        return new ValueInt1(desc);
    }

    /**
     * Returns the element boxed as it is, without widening or masking it.
     */
    public Number to_number()
    {
        return storage[storage_offset];
    }

    /**
     * date_format and precision are ignored. use_locale switches from plain Integer.toString to
     * the integer format of the default locale.
     */
    public String format(String date_format, boolean use_locale, int precision) {
        String rtn;

        if (! use_locale)
            rtn = Integer.toString(this.storage[this.storage_offset]);
        else {
            NumberFormat fmt = NumberFormat.getIntegerInstance();
            rtn = fmt.format(this.storage[this.storage_offset]);
        }

        return rtn;
    }

    @Override
    public int get_storage_len() {
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ValueInt1> CREATOR = new Parcelable.Creator<ValueInt1>() {
        @Override
        public ValueInt1 createFromParcel(Parcel source) {
            return new ValueInt1(source);
        }

        @Override
        public ValueInt1[] newArray(int size) {
            return new ValueInt1[size];
        }
    };

    protected ValueInt1(Parcel in) {
        super(in);
    }
}
