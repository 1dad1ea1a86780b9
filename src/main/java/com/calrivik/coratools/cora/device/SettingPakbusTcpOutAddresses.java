package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

/** A setting that is stored in a device. 
 *  A {@code SettingPakbusTcpOutAddresses} is used to enumerate the
 *  mapping of logger addresses to IP addresses.
 */
public class SettingPakbusTcpOutAddresses extends SettingBase{
    
    /** A struct containing the pakbus_address and ip_address */
    public class Entry {
        /**
         * The address is a signed two-byte field, so in Java it ranges -32768..32767.
         */
        public short pakbus_address;
        public String ip_address;
    }
    
    /** The list of entries */
    public List<Entry> entries = new ArrayList<Entry>();
    
    /** Creates the setting with its identifier. */
    public SettingPakbusTcpOutAddresses(){ super(DeviceDefs.device_settingid_pakbus_tcp_out_addresses); }


    /** Reads this setting from a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to read from 
     */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException{
               int count;
        // Wire layout: a four-byte count, then per entry a two-byte address and a string.
        count = message.read_int4();
        // A read replaces entries from any earlier read.
        entries.clear();
        for ( int i = 0; i < count; ++i ){
            Entry entry = new Entry();
            entry.pakbus_address = message.read_int2();
            entry.ip_address = message.read_str();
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
            for(SettingPakbusTcpOutAddresses.Entry entry : entries){
                message.add_int2(entry.pakbus_address);
                message.add_str(entry.ip_address);
            }
        }
        catch(Exception ex) {}
    }

    
    /** Returns a string representation of this object, overriding the base-class method.
     *  @return a representation of this object 
     */
    @Override
    public String format(){
        // Address 10 with host "h" gives "{ { 10{h} } }".
        StringBuilder rtn = new StringBuilder( "{" );
        for(SettingPakbusTcpOutAddresses.Entry entry : entries) {
            rtn.append( " { " + entry.pakbus_address + "{" + entry.ip_address + "} }" );
        }           
        rtn.append(" }");
        return rtn.toString();
    }
}
