/*
 * Holds a list of strings encoded as an int4 count followed by that many wide strings, and formats
 * them as a brace-wrapped list.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

public class SettingStrUniList extends SettingBase
{
    public List<String> values = new ArrayList<>();
    
    public SettingStrUniList(int identifier) {super(identifier);}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException 
    {
        // The list is cleared only after the count is read. A zero or negative count leaves it
        // empty.
        int count = message.read_int4();
        values.clear();
        for (int i = 0; i < count; i++) {values.add(message.read_wstr());}
    }
    
    @Override
    public void write(CsiMessage message)
    {
        message.add_int4(values.size());
        for (String s : values) {message.add_wstr(s);}
    }
    
    @Override
    public String format() 
    {
        // Values x and y give "{ {x} {y} }", and an empty list gives "{ }".
        StringBuilder temp = new StringBuilder("{");
        
        for (String s : values) 
        {
            temp.append(" {" + s +  "}");
        }
        
        temp.append(" }");
        
        return temp.toString();
    }
}
