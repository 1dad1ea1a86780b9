/*
 * Holds a boolean setting that is read and written as a single bool field of a CsiMessage and
 * formatted as the text true or false.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

public class SettingBool extends SettingBase
{
    public boolean value;
    
    public SettingBool(int identifier, boolean value_) {super(identifier); value = value_;}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {value = message.read_bool();}
    
    @Override
    public void write(CsiMessage message) {message.add_bool(value);}
    
    @Override
    public String format() {return value ? "true" : "false";}
}
