/*
 * Holds one table record whose values all share a single byte buffer laid out from a RecordDesc.
 * The first constructor builds the ValueBase list and gives each value its slice of the buffer.
 * read then fills the buffer from a message in one block, so the values see new data without being
 * rebuilt.
 */
package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Record
{
    public Record(RecordDesc desc_)
    {
        ValueBase value = null;
        ValueDesc value_desc;
        int storage_offset;
        int storage_len;

        desc = desc_;

        file_mark_no = 0;
        record_no = 0;
        time_stamp = null;

        values = new ArrayList<ValueBase>();

        // Adjacent descriptions with the same name, compared ignoring case, are offered to the
        // current value to merge. A refused merge or a different name starts a new value.
        for(Iterator<ValueDesc> vd = desc.values.iterator();vd.hasNext();)
        {
            value_desc = vd.next();

            if((value == null) || (value.get_name().compareToIgnoreCase(value_desc.name) != 0))
            {
                value = ValueBase.value_for_desc(value_desc);

                values.add(value);
            }

            else
            {
                if(!value.combine_with_adjacent_values(value_desc))
                {
                    value = ValueBase.value_for_desc(value_desc);

                    values.add(value);
                }
            }
        }

        storage_len = 0;

        for(Iterator<ValueBase> v = values.iterator(); v.hasNext();)
        {
            value = v.next();

            storage_len += value.get_storage_len();
        }

        // Values are laid end to end. For example, with storage lengths 4, 8 and 2, the buffer is
        // 14 bytes and the offsets are 0, 4 and 12.
        storage = new byte[storage_len];

        storage_offset = 0;

        for(Iterator<ValueBase> v = values.iterator();v.hasNext();)
        {
            value = v.next();

            value.storage = storage;
            value.storage_offset = storage_offset;

            storage_offset += value.get_storage_len();
        }
    }

    /**
     * Makes a deep copy: the buffer is copied and each cloned value is pointed at the new buffer
     * with the same end-to-end offsets, so later reads into one record leave the other alone.
     */
    public Record(Record other)
    {
        ValueBase other_value,value;
        int storage_offset = 0;

        desc = other.desc;
        record_no = other.record_no;
        file_mark_no = other.file_mark_no;
        time_stamp = new LoggerDate(other.time_stamp);

        storage = new byte[other.storage.length];

        System.arraycopy(other.storage,0,storage,0,storage.length);

        values = new ArrayList<ValueBase>();

        for(Iterator<ValueBase> v = other.values.iterator();v.hasNext();)
        {
            other_value = v.next();

            value = other_value.clone();

            value.storage = storage;
            value.storage_offset = storage_offset;

            storage_offset += value.get_storage_len();

            values.add(value);
        }
    }

    public boolean read(CsiMessage message, boolean read_file_mark)
    {
        boolean rtn = true;
        int block_len;

        try
        {
            record_no = message.read_uint4();

            // When read_file_mark is false, file_mark_no keeps whatever value it had before.
            if(read_file_mark) file_mark_no = message.read_uint4();

            time_stamp = message.read_stamp();

            block_len = message.read_int4();

            // The block is copied only when its length equals the buffer size. Otherwise false is
            // returned, though record_no, file_mark_no and time_stamp have already been
            // overwritten.
            if(block_len == storage.length) message.read_block(storage,block_len);
            else rtn = false;
        }

        catch(CsiMessage.MessageException e)
        {
            rtn = false;
        }

        return rtn;
    }

    public RecordDesc desc;

    public long record_no;

    public long file_mark_no;

    public LoggerDate time_stamp;

    public List<ValueBase> values;

    private byte[] storage;
}
