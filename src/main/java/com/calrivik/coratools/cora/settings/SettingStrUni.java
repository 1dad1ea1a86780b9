/*
 * Holds a string setting moved through the wide-string calls of CsiMessage and formats it as the
 * raw string.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

public class SettingStrUni extends SettingBase
{
    public String value;
    
    public SettingStrUni(int identifier, String value_) {super(identifier); value = value_;}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_wstr();}
    
    @Override
    public void write(CsiMessage message) {message.add_wstr(value);}
    
    @Override
    public String format() {return value;}
}
