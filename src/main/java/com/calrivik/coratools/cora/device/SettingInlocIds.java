package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

/** A setting that is stored in a logger. 
 *  A {@code SettingInlocIds} is used to enumerate the mapping of the
 *  integer logger identifiers exposed by the device to field names.
 */
public class SettingInlocIds extends SettingBase{
    /** A struct containing the logger_id and field_name */
    public class Entry {
        /**
         * After a read, logger_id holds an unsigned two-byte value, so it lies in 0..65535.
         */
        public int logger_id;
        public String field_name;
    }
    
    /** The list of entries */
    public List<Entry> entries = new ArrayList<Entry>();
    
    /** Creates the setting with its identifier. */
    SettingInlocIds() {super(38); }


    /** Reads this setting from a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to read from 
     */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException{
               int count;
        // Wire layout: a four-byte count, then per entry a two-byte id and a wide string.
        count = message.read_int4();
        entries.clear();
        for ( int i = 0; i < count; ++i ){
            Entry entry = new Entry();
            entry.logger_id = message.read_uint2();
            // Field names use the wide-string reader, not read_str; write must use add_wstr to
            // match.
            entry.field_name = message.read_wstr();
            entries.add( entry );
        }
    }


    /** Writes this setting to a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to write to 
     */
    @Override
    public void write(CsiMessage message) {
        // Unlike most settings here, write has no try block, so anything thrown by the adds
        // reaches the caller.
        message.add_int4(entries.size());
        for(SettingInlocIds.Entry entry : entries){
            message.add_uint2(entry.logger_id);
            message.add_wstr(entry.field_name);
        }
    }

    
    /** Returns a string representation of this object, overriding the base-class method.
     *  @return a representation of this object 
     */
    @Override
    public String format(){
        // One entry with id 3 and name "T" gives "{ { 3 {T} } }".
        StringBuilder rtn = new StringBuilder( "{" );
        for(SettingInlocIds.Entry entry : entries){
            rtn.append( " { " + entry.logger_id + " {" + entry.field_name + "} }" );
        }           
        rtn.append(" }");
        return rtn.toString();
    }    
}
