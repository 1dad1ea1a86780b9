package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.messaging.CsiMessage;

/** A setting that describes the schedule on which a datalogger's clock is checked.
 */
public class SettingClockCheckSchedule extends SettingBase {

    /** If true, the clock check schedule is enabled. */
    public boolean schedule_on = false;
    /** The time from which the schedule intervals are measured. */
    public LoggerDate base = new LoggerDate(0L);
    /** The interval in milliseconds between the times on which to check the datalogger's clock. */
    public long interval = 24 * 60 * 60 * 1000L;
    /** The maximum number of milliseconds that it is OK for the datalogger's clock to be off the correct time. */
    public long max_deviation = 10 * 1000L;

    /** Constructor. */
    public SettingClockCheckSchedule() {
        super(DeviceDefs.device_settingid_clock_check_sched);
    }

    /** Reads from the message received from the server. */
    @Override
    public void read(CsiMessage message) throws CsiMessage.MessageException {
        // Fields are read in the same order write() sends them: on flag, base stamp, interval,
        // maximum deviation.
        schedule_on = message.read_bool();
        base = message.read_stamp();
        // Both values travel as unsigned 4-byte fields. The default interval is 24 * 60 * 60 *
        // 1000 = 86,400,000 ms (one day), and the default maximum deviation is 10,000 ms.
        interval = message.read_uint4();
        max_deviation = message.read_uint4();
    }

    /** Adds field data to be sent to the server. */
    @Override
    public void write(CsiMessage message) {
        // The order must match read(), because the server parses these fields by position.
        message.add_bool(schedule_on);
        message.add_stamp(base);
        message.add_uint4(interval);
        message.add_uint4(max_deviation);
    }

    /** Gets the setting as a string to display in the user interface. */
    @Override
    public String format() {
        StringBuilder rtn = new StringBuilder("{ ");
        rtn.append(schedule_on ? " true " : " false ");
        // Example output: { true {2020-01-01 00:00:00} 86400000 10000 }, with the extra spaces
        // that the pieces themselves add.
        rtn.append(base.format(" {%Y-%m-%d %H:%M:%S%x} "));
        rtn.append(Long.toString(interval) + " ");
        rtn.append(Long.toString(max_deviation) + " }");

        return rtn.toString();
    }

}
