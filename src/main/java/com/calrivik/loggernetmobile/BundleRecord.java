/*
 * Packs the raw bytes of several values that share one timestamp into one byte buffer, and makes
 * the bundle Parcelable. Callers size the buffer up front and append fields with addField.
 * Parceling writes only the timestamp and the field list.
 */
package com.calrivik.loggernetmobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.broker.ValueBase;

import java.util.ArrayList;

/**
 * Simple class for holding RecordData meta information and for combining
 * multiple ValueBases (sharing the same timestamp) into one common storage
 * space.
 */
public class BundleRecord implements Parcelable {
    public LoggerDate time_stamp;
    public ArrayList<ValueBase> fields;
    public byte[] storage = null;
    public int storage_length = 0;

    public BundleRecord(int max_size) {
        super();

        time_stamp = LoggerDate.system();
        fields = new ArrayList<ValueBase>();
        // The buffer is never grown, so max_size must cover the total storage length of every
        // field that will be added.
        storage = new byte[max_size];
        storage_length = 0;
    }

    public void addField(ValueBase b) {
        // Only the clone is repointed at the shared buffer, so the caller's ValueBase keeps its
        // own storage. For example, with 6 bytes used, a 4-byte field is copied to storage[6..9],
        // the clone gets offset 6, and storage_length becomes 10.
        ValueBase c = b.clone();
        fields.add(c);

        int len = b.get_storage_len();
        for (int i = 0; i < len; i++) {
            storage[storage_length + i] = b.storage[b.storage_offset + i];
        }

        c.storage = storage;
        c.storage_offset = storage_length;
        storage_length += len;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.time_stamp);
        dest.writeTypedList(fields);
    }

    /**
     * The storage field stays null and storage_length stays 0 here. The fields rely on whatever
     * storage ValueBase.CREATOR restores.
     */
    protected BundleRecord(Parcel in) {
        this.time_stamp = (LoggerDate) in.readSerializable();
        this.fields = in.createTypedArrayList(ValueBase.CREATOR);
    }

    public static final Creator<BundleRecord> CREATOR = new Creator<BundleRecord>() {
        @Override
        public BundleRecord createFromParcel(Parcel source) {
            return new BundleRecord(source);
        }

        @Override
        public BundleRecord[] newArray(int size) {
            return new BundleRecord[size];
        }
    };
}
