package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

/** A setting that is stored in a device. 
 *  A {@code SettingFileSynchControlEx} is used to enumerate the list of
 *  synchronized files.
 */
public class SettingFileSynchControlEx extends SettingBase{
    
    /** A struct containing the source_pattern, dest_dir, force, max_files, and record_if_skipped. */
    public class Entry {
        /**
         * Fields are declared in wire order: two strings, a flag, a four-byte count, a flag.
         */
        public String source_pattern;
        public String dest_dir;
        public boolean force;
        public int max_files;
        public boolean record_if_skipped;
    }
    
    /** The list of entries */
    public List<Entry> entries = new ArrayList<Entry>();
    
    /** Creates the setting with its identifier. */
    public SettingFileSynchControlEx(){ super(DeviceDefs.device_settingid_file_synch_control_ex); }


    /** Reads this setting from a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to read from 
     */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException{
               int count;
        // Wire layout: a four-byte count followed by that many five-field entries.
        count = message.read_int4();
        // A read replaces any entries left from an earlier read.
        entries.clear();
        for ( int i = 0; i < count; ++i ){
            Entry entry = new Entry();
            // These reads must stay in the same order as the adds in write.
            entry.source_pattern = message.read_str();
            entry.dest_dir = message.read_str();
            entry.force = message.read_bool();
            entry.max_files = message.read_int4();
            entry.record_if_skipped = message.read_bool();
            entries.add( entry );
        }
    }

    
    /** Writes this setting to a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to write to 
     */
    @Override
    public void write(CsiMessage message) {
        try{
            message.add_int4(entries.size());
            for(SettingFileSynchControlEx.Entry entry : entries){
                message.add_str(entry.source_pattern);
                message.add_str(entry.dest_dir);
                message.add_bool(entry.force);
                message.add_int4(entry.max_files);
                message.add_bool(entry.record_if_skipped);
            }
        }
        catch(Exception ex) {}
    }

    
    /** Returns a string representation of this object, overriding the base-class method.
     *  @return a representation of this object 
     */
    @Override
    public String format(){
        // No count precedes the entries here; one entry ("*.dat", "/data", true, 10, false) gives
        // "{ { {*.dat} {/data} true 10 false } }".
        StringBuilder rtn = new StringBuilder( "{" );
        for(SettingFileSynchControlEx.Entry entry : entries){
            rtn.append( " { {" + entry.source_pattern + "} {" + entry.dest_dir + "} " );
            rtn.append(entry.force? "true ": "false ");
            rtn.append(entry.max_files + " ");
            rtn.append(entry.record_if_skipped? "true }": "false }");
        }           
        rtn.append(" }");
        return rtn.toString();
    }
}
