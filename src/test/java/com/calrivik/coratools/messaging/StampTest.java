/*
 * Round-trips LoggerDate stamps through a CsiMessage and checks the 1990 epoch, negative stamps,
 * the text forms and their reading back, and the wall-clock setters.
 */
package com.calrivik.coratools.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrivik.coratools.LoggerDate;

import java.util.Calendar;

import org.junit.Test;

/** Logger time stamps: nanoseconds since 1990 on the wire, and the text forms the app reads back. */
public class StampTest {

    /**
     * An int4 goes ahead of the stamp so the stamp is read at an offset, and reading 7 back shows
     * the two fields stay aligned.
     */
    private static LoggerDate sent_and_read(LoggerDate stamp) throws Exception {
        CsiMessage sent = new CsiMessage(3, 145);
        sent.add_int4(7);
        sent.add_stamp(stamp);
        byte[] buff = new byte[sent.get_length() + 4];
        assertEquals(buff.length, sent.write(buff, 0));
        // write puts the message length in the first four bytes, which read_int takes back.
        CsiMessage received = new CsiMessage(buff, 4, CsiMessage.read_int(buff, 0));
        assertEquals(7, received.read_int4());
        return received.read_stamp();
    }

    @Test
    public void stamps_count_nanoseconds_from_1990() throws Exception {
        assertEquals(0L, LoggerDate.fromStr("1990-01-01 00:00:00").get_elapsed());
        // From 1990 to 2000 is 3650 days plus the leap days of 1992 and 1996: 3652 × 86400 =
        // 315532800 seconds.
        assertEquals(315532800L * 1000000000L, sent_and_read(LoggerDate.fromStr("2000-01-01")).get_elapsed());
        // Minus 1.5 s from the epoch reads as 23:59:58.5 on the day before.
        LoggerDate before = new LoggerDate(-1500000000L);
        assertEquals("1989-12-31 23:59:58.5", sent_and_read(before).format("%Y-%m-%d %H:%M:%S%x"));
    }

    @Test
    public void formatted_stamps_read_back() throws Exception {
        // %x adds the fraction with its trailing zeros dropped, and adds nothing for a whole
        // second.
        for (String text : new String[] { "2024-02-29 23:59:58.25", "2031-07-04 12:00:00", "2010-10-10 10:10:10.000000001" }) {
            LoggerDate stamp = sent_and_read(LoggerDate.fromStr(text));
            assertEquals(text, stamp.format("%Y-%m-%d %H:%M:%S%x"));
            assertEquals(0, LoggerDate.fromStr(stamp.format("%Y-%m-%d %H:%M:%S%x")).compareTo(stamp));
        }
        // a data file's quoted stamp, and codes that are not ours pass through
        LoggerDate stamp = LoggerDate.fromStr("\"2024-03-01 00:00:01\"");
        assertEquals("%q 01/03 [2024]", stamp.format("%q %d/%m [%Y]"));
        assertTrue(LoggerDate.fromStr("2024-03-01 00:00:00").compareTo(stamp) < 0);
        assertTrue(stamp.format("%c").contains("2024"));
    }

    @Test
    public void dates_and_times_are_set_on_the_wall_clock() throws Exception {
        LoggerDate stamp = LoggerDate.fromStr("2023-12-31 23:59:59.5");
        // Half a second on from 23:59:59.5 crosses into the new year.
        stamp.add_nsec(500000000L);
        assertArrayEquals(new long[] { 2024, 1, 1 }, stamp.to_date());
        stamp.set_date(2024, 4, 30);
        stamp.set_time(12, 30, 15, 0);
        assertEquals("2024-04-30 12:30:15", stamp.format("%Y-%m-%d %H:%M:%S%x"));
        Calendar cal = stamp.to_calendar();
        // Calendar months count from 0, so April is 3.
        assertEquals(3, cal.get(Calendar.MONTH));
        assertEquals(15, cal.get(Calendar.SECOND));
        assertEquals(0, new LoggerDate(cal.getTime()).compareTo(stamp));
    }
}
