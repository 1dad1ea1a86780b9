/*
 * Holds a timestamp setting as a LoggerDate that starts at LoggerDate(0L). It is moved through the
 * stamp calls of CsiMessage and formatted with a LoggerDate pattern wrapped in braces.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.messaging.CsiMessage;

public class SettingTime extends SettingBase
{
    public LoggerDate value;
    
    public SettingTime(int identifier) {super(identifier); value = new LoggerDate(0L);}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_stamp();}
    
    @Override
    public void write(CsiMessage message) {message.add_stamp(value);}
    
    @Override
    public String format() {return value.format("{%Y-%m-%d %H:%M:%S%x}");}
}
