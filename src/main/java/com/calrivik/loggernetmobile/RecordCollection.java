package com.calrivik.loggernetmobile;

import android.content.Context;

import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.broker.ValueBase;

import java.util.LinkedList;
import java.util.List;

/** Stores a list of records.
* Its meant as a convenient wrapper for a list of 'records'.
* 
*/
public class RecordCollection implements RecordCollectionDelegate
{
    private List<Record> recordList = new LinkedList<Record>();
    private indexingListener fileIndexingListener = null;
    private List<String> values = new LinkedList<String>();
    public List<String> field_names = new LinkedList<String>();

    /**
     * Constructor
     * Copies over a list of records into the collection.
     */
    public RecordCollection(List<Record> recordlist)
    {
        for(Record record : recordlist) {
            addRecord(record);
        }
    }
    
    /**
     * Stores the given field names, prefixed with "TimeStamp" and "RecordNo".
     */
    public void addFieldNames(List<String> fieldNames) {
        // Keeps the caller's list and inserts into it. Inserting both at index 0 gives
        // ["TimeStamp", "RecordNo", ...fields].
        this.field_names = fieldNames;
        field_names.add(0, "RecordNo");
        field_names.add(0, "TimeStamp");
    }
    
    /**
     * Adds a copy of a record to the collection.
     */
    public void addRecord(Record rec)
    {
    	Record r = new Record(rec);
    	
        recordList.add(r);
        
        if(fileIndexingListener != null) {
            //callback with number of records
            fileIndexingListener.onRecordsAdded(recordList.size());
        }
    }

    @Override
    public String get_element(int row, int col) {
        if(row < recordList.size()) {
            Record rec = recordList.get(row);
            if(col == 0) {
                return rec.time_stamp.toString();
            }
            if(col == 1) {
                return String.valueOf(rec.record_no);
            }
            ValueBase val = rec.values.get(col - 2);
            if(val != null){
                return val.toString();
            }
        }
        return "";
    }

    // Provide time stamp, record number and field values as a single row
    @Override
    public List<String> get_record(int row) {
        if(row >= recordList.size()) {
            return null;
        }
        // The same list is cleared and returned on every call. Callers must copy it before asking
        // for another row.
        values.clear();
        Record rec = recordList.get(row);
        if(rec == null){
            return null;
        }
        values.add(rec.time_stamp.toString());
        values.add(String.valueOf(rec.record_no));
        for(int i=0 ; i < rec.values.size() ; i++) {
            String s = rec.values.get(i).toString();     
            values.add(s);
        }
        return values;
    }

    // Not implemented
    public void generate_index(Context cxt) {}

    @Override
    public long getRowCount() {
        return recordList.size();
    }

    @Override
    public int getFieldCount() {
        return field_names != null ? field_names.size() : 0;
    }

    @Override
    public List<String> getFieldNames() {
        return field_names;
    }

    /**
     * This method doesn't generate an index but it does callback to the listener
     * passing through the number of records.
     */
    public void listenToIndexingEvents(indexingListener listener)
    {
        // The listener must not be null. It is told the current count immediately and again on
        // each addRecord.
        fileIndexingListener = listener;
        //callback with number of records
        fileIndexingListener.onRecordsAdded(recordList.size());
    }
}
