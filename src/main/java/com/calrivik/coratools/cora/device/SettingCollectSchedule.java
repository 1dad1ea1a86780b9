package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

/** An automatic-collection setting that is stored in a device. 
 *  A {@code SettingCollectSchedule} is used to enable and configure
 *  a collection schedule in a device.
 */
public class SettingCollectSchedule extends SettingBase{
    /** True if the schedule is on. */
    public boolean schedule_on = false;
    
    /** Used as a base for the collection schedule. */
    public LoggerDate base = new LoggerDate(0);
    
    /** The normal interval */
    public long normal_interval = 30 * 1000;
    
    /** The primary interval */
    public long primary_interval = 120 * 1000;
    
    /** The primary maximum retry count. */
    public int primary_max_retry_count = 3;
    
    /** The secondary interval. */
    public long secondary_interval = 300 * 1000;
    
    /** Creates the setting with its identifier. */
    public SettingCollectSchedule(){ super(DeviceDefs.device_settingid_collect_schedule); }


    /** Reads this setting from a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to read from 
     */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException{
        // Fields are read in the same order write emits them; reordering either method breaks the
        // round trip with the device.
        schedule_on             = message.read_bool();
        base                    = message.read_stamp();
        // Unsigned four-byte values are held in long so values above Integer.MAX_VALUE stay
        // positive; the defaults are written as seconds times 1000, e.g. 30 * 1000 = 30000.
        normal_interval         = message.read_uint4();
        primary_interval        = message.read_uint4();
        // The retry count alone is a signed four-byte value.
        primary_max_retry_count = message.read_int4();
        secondary_interval      = message.read_uint4();
    }


    /** Writes this setting to a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to write to 
     */
    @Override
    public void write(CsiMessage message){
        message.add_bool(schedule_on);
        message.add_stamp(base);
        message.add_uint4(normal_interval);
        message.add_uint4(primary_interval);
        message.add_int4(primary_max_retry_count);
        message.add_uint4(secondary_interval);
    }


    /** Returns a string representation of this object, overriding the base-class method.
     *  @return a representation of this object 
     */
    @Override
    public String format(){
        StringBuilder rtn = new StringBuilder("{ ");
        // Fields print in wire order, space separated inside braces.
        rtn.append(schedule_on? " true ": " false ");
        rtn.append(base.format("{%Y-%m-%d %H:%M:%S%x} "));
        rtn.append(Long.toString(normal_interval) + " ");
        rtn.append(Long.toString(primary_interval) + " ");
        rtn.append(Integer.toString(primary_max_retry_count) + " ");
        rtn.append(Long.toString(secondary_interval) + " }");
        return rtn.toString();
    }
}
