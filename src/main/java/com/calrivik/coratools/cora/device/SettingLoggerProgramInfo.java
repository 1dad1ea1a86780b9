package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

/** A setting that is stored in a device. 
 *  A {@code SettingLoggerProgramInfo} describes the program
 *  running in a logger.
 */
public class SettingLoggerProgramInfo extends SettingBase{
    /** The logger program state. */
    public int program_state = 0;
    
    /** The name of the logger program. */
    public String program_name = "";
    
    /** When the logger program was compiled. */
    public LoggerDate when_compiled = new LoggerDate(0);
    
    /** The compile results */
    public String compile_results = "";
    
    /** Creates the setting with its identifier. */
    public SettingLoggerProgramInfo(){ super(DeviceDefs.device_settingid_logger_program_info); }
    
    
    /** Reads this setting from a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to read from 
     */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException{
        // Wire order is state, name, compile stamp, results; write and format keep the same order.
        program_state     = message.read_int4();
        program_name      = message.read_str();
        when_compiled     = message.read_stamp();
        compile_results   = message.read_str();
    }
    
    
    /** Writes this setting to a CsiMessage, overriding the base-class method. 
     *  @param message the CsiMessage to write to 
     */
    @Override
    public void write(CsiMessage message){
        try{
            message.add_int4(program_state);
            message.add_str(program_name);
            message.add_stamp(when_compiled);
            message.add_str(compile_results);
        }
        catch(Exception ex) {}
    }

    
    /** Returns a string representation of this object, overriding the base-class method.
     *  @return a representation of this object 
     */
    @Override
    public String format(){
        // The closing brace comes from results_part; state 1 and name "p" give "{ 1 {p} " followed by the
        // stamp and "{results} }".
        String state_part = program_state + " ";
        String name_part = "{" + program_name + "} ";
        String compiled_part = when_compiled.format("{%Y-%m-%d %H:%M:%S%x} ");
        String results_part = "{" + compile_results + "} }";
        return "{ " + state_part + name_part + compiled_part + results_part;
    }
}
