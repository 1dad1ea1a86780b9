package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

/** A setting that is stored in a device. 
 *  A {@code SettingDialStrings} is used to enumerate the list of
 *  dial strings.
 */
public class SettingDialStrings extends SettingBase{
    /** A struct containing the delay and contents */
    public class Entry {
        /** The delay before dialing the contents */
        public int delay;

        /** The string to dial */
        public String contents;
    }
    
    /** The list of entries. */
    public List<Entry> entries = new ArrayList<Entry>();
    
    /** Creates the setting with its identifier. */
    public SettingDialStrings() {super(DeviceDefs.device_settingid_dial_string_list); }


    /** Reads this setting from a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to read from 
     */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException{
               int count;
        // Wire layout: a four-byte count, then for each entry a four-byte delay followed by a
        // string.
        count = message.read_int4();
        // Clearing first makes a read replace the list rather than append to entries from an
        // earlier read; a count of zero or less leaves it empty.
        entries.clear();
        for ( int i = 0; i < count; ++i ){
            Entry entry = new Entry();
            entry.delay = message.read_int4();
            entry.contents = message.read_str();
            entries.add( entry );
        }
    }

    
    /** Writes this setting to a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to write to 
     */
    @Override
    public void write(CsiMessage message) {
        try{
            // The count written is the list size, so a reader consumes exactly these entries.
            message.add_int4(entries.size());
            for(SettingDialStrings.Entry entry : entries){
                message.add_int4(entry.delay);
                message.add_str(entry.contents);
            }
        }
        catch(Exception ex) {}
    }

    
    /** Returns a string representation of this object, overriding the base-class method.
     *  @return a representation of this object 
     */
    @Override
    public String format(){
        // Output starts with the entry count; one entry with delay 5 and contents "x" gives "{ 1{
        // 5{x } } }".
        StringBuilder rtn = new StringBuilder("{ " + entries.size());
        for(SettingDialStrings.Entry entry : entries){
            rtn.append( "{ " + entry.delay + "{" + entry.contents + " } }" );
        }           
        rtn.append(" }");
        return rtn.toString();
    }    
}
