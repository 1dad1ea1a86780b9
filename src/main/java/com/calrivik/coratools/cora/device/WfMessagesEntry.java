/*
 * Plain record of one warning or fault message, filled field by field by WfMessagesGetter as it
 * parses a device reply.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;

public class WfMessagesEntry
{
    public enum Severity
    {
        /**
         * The getter maps a received code of 1 to warning and any other code to fault.
         */
        severity_warning( 1 ),
        severity_fault( 2 );

        int value;

        Severity( int value_ )
        {
            value = value_;
        }

        int get_value()
        {
            return value;
        }
    };

    public WfMessagesEntry()
    {
    }

    public String device_name;
    public LoggerDate time_stamp;
    public Severity severity;
    public String text;
}
