/*
 * Holds an unsigned setting in an int, moved through the uint2 calls of CsiMessage and formatted
 * as decimal text.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

public class SettingUInt2 extends SettingBase
{
    public int value;
    
    public SettingUInt2(int identifier, int value_) {super(identifier); value = value_;}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_uint2();}
    
    @Override
    public void write(CsiMessage message) {message.add_uint2(value);}
    
    @Override
    public String format() {return Integer.toString(value);}
}
