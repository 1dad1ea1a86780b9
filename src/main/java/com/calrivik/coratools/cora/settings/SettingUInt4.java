package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

/**
 * Holds an unsigned setting in a long, because an int cannot hold the upper half of the range. It
 * is moved through the uint4 calls of CsiMessage and formatted as decimal text.
 */
public class SettingUInt4 extends SettingBase
{
    public long value;
    
    public SettingUInt4(int identifier, long value_) {super(identifier); value = value_;}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_uint4();}
    
    @Override
    public void write(CsiMessage message) {message.add_uint4(value);}
    
    @Override
    public String format() {return Long.toString(value);}
}
