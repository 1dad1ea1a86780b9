/*
 * Holds an unsigned setting in a short, because Java's byte is signed. It is moved through the
 * uint1 calls of CsiMessage and formatted as decimal text.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

public class SettingUInt1 extends SettingBase
{
    public short value;
    
    public SettingUInt1(int identifier, short value_) {super(identifier); value = value_;}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_uint1();}
    
    @Override
    public void write(CsiMessage message) {message.add_uint1(value);}
    
    @Override
    public String format() {return Short.toString(value);}
}
