package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

/** A setting that is stored in a logger. 
 *  A {@code SettingPooledTerminalServers} is used to enumerate the
 *  list of terminal servers in a pool.
 */
public class SettingPooledTerminalServers extends SettingBase{
    
    /** A struct containing the ip_address and whether the server implements RFC 2217 */
    public class Entry {
        /**
         * Each entry is serialized as a string followed by a flag, in declaration order.
         */
        public String ip_address;
        public boolean implements_rfc2217;
    }
    
    /** The list of entries */
    public List<Entry> entries = new ArrayList<Entry>();
    
    /** Creates the setting with its identifier. */
    public SettingPooledTerminalServers(){ super(DeviceDefs.device_settingid_pooled_terminal_servers); }


    /** Reads this setting from a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to read from 
     */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException{
               int count;
        // Wire layout: a four-byte count, then per entry a string and a boolean.
        count = message.read_int4();
        // A read replaces entries from any earlier read.
        entries.clear();
        for ( int i = 0; i < count; ++i ){
            Entry entry = new Entry();
            entry.ip_address = message.read_str();
            entry.implements_rfc2217 = message.read_bool();
            entries.add( entry );
        }
    }


    /** Writes this setting to a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to write to 
     */
    @Override
    public void write(CsiMessage message){
        try{
            // The count written is the list size, so a reader consumes exactly these pairs.
            message.add_int4(entries.size());
            for(SettingPooledTerminalServers.Entry entry : entries){
                message.add_str(entry.ip_address);
                message.add_bool(entry.implements_rfc2217);
            }
        }
        catch(Exception ex) {}
    }

    
    /** Returns a string representation of this object, overriding the base-class method.
     *  @return a representation of this object 
     */
    @Override
    public String format(){
        // Unlike the other list formats, the closing brace has no leading space: one entry ("h",
        // true) gives "{ { h true }}".
        StringBuilder rtn = new StringBuilder( "{" );
        for(SettingPooledTerminalServers.Entry entry : entries){
            rtn.append( " { " + entry.ip_address + " " + (entry.implements_rfc2217? "true }": "false }") );
        }           
        rtn.append("}");
        return rtn.toString();
    }
}
