/*
 * Holds a list of strings encoded as an int4 count followed by that many strings, and formats them
 * as a brace-wrapped list.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

public class SettingStrAscList extends SettingBase
{
    public List<String> values = new ArrayList<>();
    
    public SettingStrAscList(int identifier) {super(identifier);}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException 
    {
        // The count is read before the list is cleared, so a failing count read leaves the old
        // values in place. A zero or negative count gives an empty list.
        int count = message.read_int4();
        values.clear();
        for (int i = 0; i < count; i++) {values.add(message.read_str());}
    }
    
    @Override
    public void write(CsiMessage message)
    {
        try
        {
            message.add_int4(values.size());
            for (String s : values) {message.add_str(s);}
        }
        catch (Exception ignore) {}
    }
    
    @Override
    public String format() 
    {
        // Values a and b give "{ {a} {b} }", and an empty list gives "{ }".
        StringBuilder temp = new StringBuilder("{");
        
        for (String s : values) 
        {
            temp.append(" {" + s +  "}");
        }
        
        temp.append(" }");
        
        return temp.toString();
    }
}
