package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

/** A setting that is stored in a logger. 
 *  A {@code SettingLowLevelPollSchedule} is used to configure
 *  the interval at which the device is polled.
 */
public class SettingLowLevelPollSchedule extends SettingBase{
    /** The poll interval */
    public long interval = 300000;
    /**
     * Declared computer first, but the wire carries router_offset before computer_offset.
     */
    public int computer_offset = 0;
    public int router_offset   = 0;
    
    /** Creates the setting with its identifier. */
    public SettingLowLevelPollSchedule(){ super(DeviceDefs.device_settingid_low_level_poll_schedule); }


    /** Reads this setting from a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to read from 
     */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException{
        // The interval is unsigned four-byte and held in long; the default is 300000.
        interval        = message.read_uint4();
        // The router offset precedes the computer offset on the wire; write and format keep that
        // order.
        router_offset   = message.read_int4();
        computer_offset = message.read_int4();
    }
    
    
    /** Writes this setting to a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to write to 
     */
    @Override
    public void write(CsiMessage message){
        message.add_uint4(interval);
        message.add_int4(router_offset);
        message.add_int4(computer_offset);
    }

    
    /** Returns a string representation of this object, overriding the base-class method.
     *  @return a representation of this object 
     */
    @Override
    public String format(){
        return "{ " + interval + " " + router_offset + " " + computer_offset + " }";
    }

}
