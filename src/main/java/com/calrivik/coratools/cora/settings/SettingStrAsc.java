/*
 * Holds a string setting moved through the plain string calls of CsiMessage, unlike the
 * wide-string calls used by SettingStrUni, and formats it as the raw string.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

public class SettingStrAsc extends SettingBase
{
    public String value;
    
    public SettingStrAsc(int identifier, String value_) {super(identifier); value = value_;}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_str();}
    
    @Override
    public void write(CsiMessage message) 
    {
        try {message.add_str(value);}
        catch (Exception ignore) {}
    }
    
    @Override
    public String format() {return value;}
}
