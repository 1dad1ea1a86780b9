/*
 * Gives row-and-column text access to a set of records: counts, field names, single cells and
 * whole rows.
 */
package com.calrivik.loggernetmobile;

import java.util.List;

public interface RecordCollectionDelegate
{
    public long         getRowCount();
    public int          getFieldCount();
    public List<String> getFieldNames();
    public String       get_element(int record, int field);
    public List<String> get_record(int row);
}
