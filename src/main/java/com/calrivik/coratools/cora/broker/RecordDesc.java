/*
 * Describes the values of one table record, along with station, table and logger identity strings.
 * It can be filled from a message in two layouts or moved through an Android Parcel. read takes
 * one value description per entry. read_ex takes column descriptions and expands each into one
 * ValueDesc per array element in its piece. Each ValueDesc these read methods add points back to
 * this object through record_desc.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.CsiArrayDimensions;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

public class RecordDesc implements Parcelable {
    public RecordDesc(String station_name_,String table_name_)
    {
        table_name = table_name_;
        station_name = station_name_;

        model_no = "";
        serial_no = "";
        os_version = "";

        program_name = "";
        program_sig = "";

        values = new ArrayList<ValueDesc>();
    }

    public RecordDesc()
    {
        station_name = "";
        table_name = "";

        model_no = "";
        serial_no = "";
        os_version = "";

        program_name = "";
        program_sig = "";

        values = new ArrayList<ValueDesc>();
    }

    /**
     * Clears values first, so after a failure only the descriptions read before it remain. The
     * loop stops at the first ValueDesc whose read returns false, and that one is not added.
     * Returns false in that case or on a message exception.
     */
    boolean read(CsiMessage message, boolean read_value_desc)
    {
        boolean rtn;
        int values_count;
        ValueDesc desc;

        try
        {
            rtn = true;

            values_count = message.read_int4();

            values.clear();

            for(int i = 0; rtn && (i < values_count); i++)
            {
                desc = new ValueDesc();

                rtn = desc.read(message,read_value_desc);

                desc.record_desc = this;

                if(rtn)
                    values.add(desc);
            }
        }

        catch(CsiMessage.MessageException e)
        {
            rtn = false;
        }

        return rtn;
    }

    /**
     * Each column sends its shared attributes once, then a piece size and offset. For example,
     * piece_size 3 with piece_offset 5 makes three ValueDescs, whose array addresses come from
     * to_index of 5, 6 and 7 in the column's dimensions.
     */
    boolean read_ex(CsiMessage message)
    {
        boolean rtn;

        int values_count;
        String col_name;
        int col_data_type;
        int col_mod_cmd;
        String col_units;
        String col_process;
        String col_desc;
        int col_dims_count;
        CsiArrayDimensions col_dims;
        int piece_size;
        int piece_offset;
        ValueDesc desc;

        try
        {
            rtn = true;

            values_count = message.read_int4();

            values.clear();

            for(int i = 0; (i < values_count) && rtn; i++)
            {
                col_name = message.read_wstr();
                col_data_type = message.read_int4();
                col_mod_cmd = message.read_int4();
                col_units = message.read_wstr();
                col_process = message.read_wstr();
                col_desc = message.read_wstr();

                col_dims_count = message.read_int4();

                col_dims = new CsiArrayDimensions();

                // Dimensions are added in message order to form the column's array shape used by
                // to_index below.
                for(int j = 0; j < col_dims_count; j++)
                {
                    col_dims.add_dimension(message.read_int4());
                }

                piece_size = message.read_int4();
                piece_offset = message.read_int4();

                for(int j = 0; j < piece_size; j++)
                {
                    desc = new ValueDesc();

                    desc.name = col_name;
                    desc.data_type = col_data_type;
                    desc.modifying_cmd = col_mod_cmd;
                    desc.units = col_units;
                    desc.process = col_process;
                    desc.description = col_desc;

                    desc.array_address = col_dims.to_index(piece_offset + j,false);

                    desc.record_desc = this;

                    values.add(desc);
                }
            }
        }

        catch(CsiMessage.MessageException e)
        {
            rtn = false;
        }

        return rtn;
    }

    public String station_name;
    public String table_name;

    /**
     * Neither read method sets these; they stay empty unless assigned elsewhere or restored from a
     * Parcel.
     */
    public String model_no;
    public String serial_no;
    public String os_version;

    public String program_name;
    public String program_sig;

    public List<ValueDesc> values;


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings are written in a fixed order that the Parcel constructor reads back in the same
     * order, so adding a field means changing both. The value list is written as a typed list, so
     * it is rebuilt through ValueDesc.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(station_name);
        dest.writeString(table_name);
        dest.writeString(model_no);
        dest.writeString(serial_no);
        dest.writeString(os_version);
        dest.writeString(program_name);
        dest.writeString(program_sig);
        dest.writeTypedList(values);
    }

    protected RecordDesc(Parcel in) {
        station_name = in.readString();
        table_name = in.readString();
        model_no = in.readString();
        serial_no = in.readString();
        os_version = in.readString();
        program_name = in.readString();
        program_sig = in.readString();
        values = in.createTypedArrayList(ValueDesc.CREATOR);
    }

    /**
     * Rebuilds a RecordDesc from a Parcel through the protected constructor, and sizes arrays for
     * Android's Parcelable machinery.
     */
    public static final Parcelable.Creator<RecordDesc> CREATOR = new Parcelable.Creator<RecordDesc>() {
        @Override
        public RecordDesc createFromParcel(Parcel source) {
            return new RecordDesc(source);
        }

        @Override
        public RecordDesc[] newArray(int size) {
            return new RecordDesc[size];
        }
    };
}
