/*
 * Holds a setting kept in a Java long, moved through the int8 calls of CsiMessage and formatted as
 * decimal text.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

public class SettingInt8 extends SettingBase
{
    public long value;
    
    public SettingInt8(int identifier, long value_) {super(identifier); value = value_;}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_int8();}
    
    @Override
    public void write(CsiMessage message) {message.add_int8(value);}
    
    @Override
    public String format() {return Long.toString(value);}
}
