/*
 * Holds a table's definition as read from a message: its interval, two record counts and its
 * column definitions. Each read replaces any columns from an earlier read.
 */
package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

public class TableDef
{
    public TableDef(String name_)
    {
        name = name_;
        columns = new ArrayList<ColumnDef>();
    }

    /**
     * Reads an eight-byte interval, two unsigned counts, then a column count and that many
     * ColumnDefs. Returns false only if the message throws, leaving any columns read so far in the
     * list.
     */
    boolean read(CsiMessage message)
    {
        boolean rtn;

        int columns_count;

        ColumnDef column;

        try
        {
            rtn = true;

            interval = message.read_int8();

            num_records = message.read_uint4();

            original_num_records = message.read_uint4();

            columns_count = message.read_int4();

            columns.clear();

            for(int i = 0; i < columns_count; i++)
            {
                column = new ColumnDef();

                column.read(message);

                columns.add(column);
            }
        }

        catch(CsiMessage.MessageException e)
        {
            rtn = false;
        }

        return rtn;
    }

    public String name;

    public List<ColumnDef> columns;

    public long interval;

    public long num_records;

    public long original_num_records;
}
