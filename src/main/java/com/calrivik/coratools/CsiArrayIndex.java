/*
 * Keeps an ordered list of integer subscripts in a fixed array of max_dims slots, with index_size
 * counting how many are in use. append adds at the end, remove shifts later entries left, and
 * reading past the count yields 0 instead of failing. The object can also go through an Android
 * Parcel, which writes and reads the whole backing array first and then the count, in that order.
 */
package com.calrivik.coratools;

import android.os.Parcel;
import android.os.Parcelable;

public class CsiArrayIndex implements Parcelable {

    public static final int max_dims = 4;
    private int[] index;
    private int index_size;

    public CsiArrayIndex() {
        this.index = new int[CsiArrayIndex.max_dims];
        this.index_size = 0;
    }

    public CsiArrayIndex(CsiArrayIndex other) {
        this.index = new int[CsiArrayIndex.max_dims];
        this.index_size = other.index_size;
        // Only the used prefix is copied; the remaining slots stay 0 from the new array.
        System.arraycopy(other.index, 0, this.index, 0, this.index_size);
    }

    public void append(int subscript) {
        // The test leaves the last slot unused, so at most max_dims - 1 (three) subscripts are
        // kept, and further calls are dropped without notice.
        if ((this.index_size + 1) < CsiArrayIndex.max_dims) {
            this.index[this.index_size++] = subscript;
        }
    }

    public void remove(int pos) {
        // A position at or beyond the count is ignored, and the index is left unchanged.
        if (pos < this.index_size) {
            for (int i = pos; i < this.index_size; ++i)
                this.index[i] = this.index[i + 1];
            this.index[this.index_size--] = 0;
        }
    }

    public int subscript(int pos) {
        int rtn = 0;
        if (pos < this.index_size)
            rtn = this.index[pos];
        return rtn;
    }

    public int size() {
        return this.index_size;
    }

    public void clear() {
        this.index_size = 0;
        for (int i = 0; i < CsiArrayIndex.max_dims; ++i)
            this.index[i] = 0;
    }

    public void reverse() {
        for (int i = 0; i < (this.index_size / 2); ++i) {
            int temp = this.index[i];
            this.index[i] = this.index[this.index_size - i - 1];
            this.index[this.index_size - i - 1] = temp;
        }
    }

    public int back() {
        int rtn = 0;
        if (this.index_size > 0)
            rtn = this.index[this.index_size - 1];
        return rtn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(this.index);
        dest.writeInt(this.index_size);
    }

    protected CsiArrayIndex(Parcel in) {
        // Reads must follow the order that writeToParcel writes: the array first, then the count.
        this.index = in.createIntArray();
        this.index_size = in.readInt();
    }

    public static final Parcelable.Creator<CsiArrayIndex> CREATOR = new Parcelable.Creator<CsiArrayIndex>() {
        @Override
        public CsiArrayIndex createFromParcel(Parcel source) {
            return new CsiArrayIndex(source);
        }

        @Override
        public CsiArrayIndex[] newArray(int size) {
            return new CsiArrayIndex[size];
        }
    };
}
