package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;

/** Stores general information about a compiled program in the datalogger's program store, if there is one. */
public class ProgramStats {

    /** The datalogger operating system version. */
    public String os_version;
    /** The datalogger operating system signature. */
    public int os_sig;
    /** The datalogger serial number.*/
    public String serial_no;
    /** The program to compile when the datalogger is power-cycled. */
    public String power_up_prog;
    /** The state of the program store in the datalogger. */
    public ProgramStateType program_state;
    /** The name of the program in the program store if there is one. */
    public String program_name;
    /** The program signature, if there is one. */
    public int program_sig;
    /** The date-time when the program was last compiled. */
    public LoggerDate compile_time;
    /** The result of the last attempt to compile a program on the datalogger. */
    public String compile_result;
    /** The station name of the datalogger. */
    public String station_name;

    /** Defines the state of the program store and if a program is running if one is in it. */
    public enum ProgramStateType {
        /** The datalogger has no program in its <em>compiled state</em> to execute. */
        state_no_program,
        /** The datalogger has a program that it is executing. */
        state_running,
        /** The datalogger attempted and failed to compile a program file. */
        state_compile_error,
        /** The datalogger has a program that is paused. */
        state_program_paused,
    }
}
