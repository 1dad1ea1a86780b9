/*
 * Holds a setting kept in a Java int, moved through the int4 calls of CsiMessage and formatted as
 * decimal text.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

public class SettingInt4 extends SettingBase
{
    public int value;
    
    public SettingInt4(int identifier, int value_) {super(identifier); value = value_;}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_int4();}
    
    @Override
    public void write(CsiMessage message) {message.add_int4(value);}
    
    @Override
    public String format() {return Integer.toString(value);}
}
