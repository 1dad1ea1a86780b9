/*
 * Holds a list of unsigned values as Longs, encoded as an int4 count followed by that many uint4
 * values.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

public class SettingUInt4List extends SettingBase
{
    public List<Long> values = new ArrayList<>();
    
    public SettingUInt4List(int identifier) {super(identifier);}
    
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException 
    {
        // The count is read first, and the list is cleared only after that read succeeds. A zero
        // or negative count leaves the list empty.
        int count = message.read_int4();
        values.clear();
        for (int i = 0; i < count; i++) {values.add(message.read_uint4());}
    }
    
    @Override
    public void write(CsiMessage message)
    {
        message.add_int4(values.size());
        for (Long v : values) {message.add_uint4(v);}
    }
    
    @Override
    public String format()
    {
        // Values 5 and 7 give "{ 5 7 }", and an empty list gives "{ }".
        StringBuilder rtn = new StringBuilder("{");
        for (Long v : values) {rtn.append(" " + v.toString());}
        rtn.append(" }");
        return rtn.toString();
    }
}
