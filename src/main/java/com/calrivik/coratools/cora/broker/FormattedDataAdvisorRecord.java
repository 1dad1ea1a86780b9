/*
 * Holds one record from a formatted data notice: its record and file mark numbers, time stamp and
 * formatted bytes.
 */
package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.LoggerDate;

public class FormattedDataAdvisorRecord
{
    public long file_mark_no;

    public long record_no;

    public LoggerDate time_stamp;

    public byte[] formatted_data;
}
