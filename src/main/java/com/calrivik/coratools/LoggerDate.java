package com.calrivik.coratools;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A logger time stamp: nanoseconds since 1990-01-01 00:00:00 on a wall clock without a zone.
 * Conversions go through a UTC calendar, which has no daylight saving, so wall-clock fields
 * come back as they went in; to and from java.util.Date they are read in the default zone.
 */
public class LoggerDate implements Comparable<LoggerDate>, Serializable {

    private static final long serialVersionUID = 1L;
    public static final long nsec_per_sec = 1000000000L;
    public static final long nsec_per_msec = 1000000L;
    /** Milliseconds from 1970 to 1990, both at midnight on 1 January. */
    private static final long base_msec = 631152000000L;
    private static final Pattern stamp_pattern =
        Pattern.compile("\"?(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?\"?");

    private long elapsed;

    public LoggerDate() { elapsed = 0; }

    public LoggerDate(long elapsed_) { elapsed = elapsed_; }

    public LoggerDate(LoggerDate other) { elapsed = other.elapsed; }

    /** The date's wall-clock time in the default zone. */
    public LoggerDate(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        set_fields(local, (date.getTime() % 1000 + 1000) % 1000 * nsec_per_msec);
    }

    public static LoggerDate system() {
        return new LoggerDate(new Date());
    }

    /** Reads "YYYY-MM-DD HH:MM:SS.fff", as format("%Y-%m-%d %H:%M:%S%x") and data files write it. */
    public static LoggerDate fromStr(String value) {
        Matcher m = stamp_pattern.matcher(value.trim());
        if (!m.matches())
            throw new IllegalArgumentException("not a time stamp: " + value);
        LoggerDate rtn = new LoggerDate();
        rtn.set_date(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        String fraction = m.group(7) == null ? "0" : (m.group(7) + "00000000").substring(0, 9);
        rtn.set_time(group_int(m, 4), group_int(m, 5), group_int(m, 6), Long.parseLong(fraction));
        return rtn;
    }

    private static int group_int(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    public long get_elapsed() { return elapsed; }

    public void add_nsec(long nsec) { elapsed += nsec; }

    private GregorianCalendar utc() {
        GregorianCalendar rtn = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        rtn.setTimeInMillis(base_msec + Math.floorDiv(elapsed, nsec_per_msec));
        return rtn;
    }

    /** The nanoseconds past the whole second. */
    private long sub_second() {
        return Math.floorMod(elapsed, nsec_per_sec);
    }

    private void set_fields(Calendar fields, long sub_second) {
        GregorianCalendar temp = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        temp.clear();
        temp.set(fields.get(Calendar.YEAR), fields.get(Calendar.MONTH), fields.get(Calendar.DAY_OF_MONTH),
            fields.get(Calendar.HOUR_OF_DAY), fields.get(Calendar.MINUTE), fields.get(Calendar.SECOND));
        elapsed = (temp.getTimeInMillis() - base_msec) * nsec_per_msec + sub_second;
    }

    /** {year, month 1-12, day}. */
    public long[] to_date() {
        GregorianCalendar cal = utc();
        return new long[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH) };
    }

    /** Sets the date, month 1-12, keeping the time of day. */
    public void set_date(long year, long month, long day) {
        GregorianCalendar cal = utc();
        cal.set((int) year, (int) month - 1, (int) day);
        set_fields(cal, sub_second());
    }

    /** Sets the time of day, sub_second in nanoseconds, keeping the date. */
    public void set_time(int hour, int minute, int second, long sub_second) {
        GregorianCalendar cal = utc();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        set_fields(cal, sub_second);
    }

    /** A calendar in the default zone that shows this wall-clock time. */
    public Calendar to_calendar() {
        GregorianCalendar cal = utc();
        Calendar rtn = Calendar.getInstance();
        rtn.clear();
        rtn.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        rtn.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
        return rtn;
    }

    /**
     * %Y %m %d %H %M %S give the fields, %x the fraction of a second (a point and its digits, or
     * nothing on a whole second), %c the locale's date and time; other characters pass through.
     */
    public String format(String pattern) {
        GregorianCalendar cal = utc();
        StringBuilder rtn = new StringBuilder();
        for (int i = 0; i < pattern.length(); ++i) {
            char ch = pattern.charAt(i);
            if (ch != '%' || i + 1 == pattern.length()) {
                rtn.append(ch);
                continue;
            }
            char code = pattern.charAt(++i);
            switch (code) {
            case 'Y': rtn.append(String.format("%04d", cal.get(Calendar.YEAR))); break;
            case 'm': rtn.append(String.format("%02d", cal.get(Calendar.MONTH) + 1)); break;
            case 'd': rtn.append(String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))); break;
            case 'H': rtn.append(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))); break;
            case 'M': rtn.append(String.format("%02d", cal.get(Calendar.MINUTE))); break;
            case 'S': rtn.append(String.format("%02d", cal.get(Calendar.SECOND))); break;
            case 'x':
                if (sub_second() != 0)
                    rtn.append('.').append(String.format("%09d", sub_second()).replaceAll("0+$", ""));
                break;
            case 'c':
                rtn.append(DateFormat.getDateTimeInstance().format(to_calendar().getTime()));
                break;
            default: rtn.append('%').append(code); break;
            }
        }
        return rtn.toString();
    }

    @Override
    public int compareTo(LoggerDate other) {
        return Long.compare(elapsed, other.elapsed);
    }
}
