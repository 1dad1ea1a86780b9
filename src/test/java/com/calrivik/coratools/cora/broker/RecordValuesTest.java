/*
 * Builds layout and data messages as a client would write them, reads them back from the bytes,
 * and checks that RecordDesc, Record and ColumnDef decode them into names and values that format
 * as expected. received round-trips each message through a byte buffer, and add_column writes one
 * layout column in the field order read_ex expects. The tests cover array elements, NaN, strings
 * padded with NULs, seconds-based times, a data block one byte short and names for elements of a
 * two-dimensional column.
 */
package com.calrivik.coratools.cora.broker;

import static org.junit.Assert.assertEquals;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A record's layout and values read from messages, and formatted through the Value classes. */
public class RecordValuesTest {

    /** A received message: written as the client writes one, then read back from the bytes. */
    static CsiMessage received(CsiMessage sent) {
        // The buffer holds four bytes beyond the message length, and the copy reads the get_length
        // bytes that follow the first four.
        byte[] buff = new byte[sent.get_length() + 4];
        sent.write(buff, 0);
        return new CsiMessage(buff, 4, sent.get_length());
    }

    /** One column of a record layout as read_ex reads it. */
    static void add_column(CsiMessage m, String name, int type, int[] dims, int piece_size, int piece_offset) {
        // Fields go in order: name, type code, a zero, three empty strings, the dimension count
        // and sizes, then how many elements the column covers and the position of its first one.
        m.add_wstr(name);
        m.add_int4(type);
        m.add_int4(0);
        m.add_wstr("");
        m.add_wstr("");
        m.add_wstr("");
        m.add_int4(dims.length);
        for (int dim : dims)
            m.add_int4(dim);
        m.add_int4(piece_size);
        m.add_int4(piece_offset);
    }

    private static List<String> formatted(Record record, String date_format, int precision) {
        List<String> rtn = new ArrayList<String>();
        for (ValueBase value : record.values)
            rtn.add(value.get_formatted_name() + "=" + value.format(date_format, false, precision));
        return rtn;
    }

    @Test
    public void a_record_is_read_and_formatted_by_its_value_types() throws Exception {
        CsiMessage layout = new CsiMessage(1, 439);
        layout.add_int4(4);
        // With dimensions (2,3) and the last subscript varying fastest, element 5 is (2,2), since
        // (2-1)*3+2 = 5, and element 6 is (2,3).
        add_column(layout, "temp", 9, new int[] { 2, 3 }, 2, 5);       // IEEE4, elements (2,2) and (2,3)
        add_column(layout, "volts", 18, new int[0], 1, 1);              // IEEE8
        add_column(layout, "note", 11, new int[] { 6 }, 6, 1);          // six bytes of one string
        add_column(layout, "when", 12, new int[0], 1, 1);               // seconds since 1990
        RecordDesc desc = new RecordDesc("stn", "tbl");
        assertEquals(true, desc.read_ex(received(layout)));

        CsiMessage data = new CsiMessage(1, 407);
        data.add_uint4(17);
        data.add_uint4(3);
        data.add_stamp(LoggerDate.fromStr("2024-02-29 23:59:58.25"));
        // Two IEEE4 values, one IEEE8, six string bytes and a four-byte time make 26 bytes. This
        // has to equal the layout's total, or read rejects the record, as the cut block shows.
        data.add_int4(4 + 4 + 8 + 6 + 4);
        data.add_float(21.5f);
        data.add_float(Float.NaN);
        data.add_double(-0.125);
        data.add_block("abc\0\0\0".getBytes("UTF-8"), 0, 6);
        // From 1990 to 2000 there are 3652 days, counting the leap years 1992 and 1996, and 3652 *
        // 86400 = 315532800 seconds.
        data.add_int4(315532800);                                         // 2000-01-01
        Record record = new Record(desc);
        assertEquals(true, record.read(received(data), true));

        assertEquals(17, record.record_no);
        assertEquals("2024-02-29 23:59:58.25", record.time_stamp.format("%Y-%m-%d %H:%M:%S%x"));
        // With precision -1, floats print in their shortest form and NaN prints as NAN. The NUL
        // padding after "abc" is dropped, and the time takes the given date format.
        assertEquals(List.of("temp(2,2)=21.5", "temp(2,3)=NAN", "volts=-0.125", "note=abc",
                "when=2000-01-01 00:00"), formatted(record, "%Y-%m-%d %H:%M", -1));
        // Precision 2 pads 21.5 to 21.50 and rounds -0.125 to -0.13. NaN is unchanged, and the
        // time shows only the fields the format asks for.
        assertEquals(List.of("temp(2,2)=21.50", "temp(2,3)=NAN", "volts=-0.13", "note=abc",
                "when=00:00:00"), formatted(record, "%H:%M:%S", 2));

        // A block one byte shorter than the layout is not taken as the record.
        CsiMessage cut = new CsiMessage(1, 407);
        cut.add_uint4(18);
        cut.add_uint4(3);
        cut.add_stamp(LoggerDate.fromStr("2024-03-01 00:00:00"));
        // A block of 25 bytes is one short of the layout's 26, so read returns false.
        cut.add_int4(25);
        cut.add_block(new byte[25], 0, 25);
        assertEquals(false, new Record(desc).read(received(cut), true));
    }

    @Test
    public void a_column_names_its_elements_last_subscript_fastest() throws Exception {
        CsiMessage m = new CsiMessage(1, 431);
        m.add_wstr("grid");
        m.add_wstr("");
        m.add_int4(9);
        m.add_int4(0);
        m.add_wstr("C");
        m.add_wstr("Smp");
        m.add_int4(2);
        m.add_int4(2);
        m.add_int4(3);
        // The piece's first element is (1,3), which in the 2 by 3 grid is index (1-1)*3+3 = 3, and
        // the piece covers four elements.
        m.add_int4(1);                    // one piece: four elements from (1,3)
        m.add_int4(4);
        m.add_int4(2);
        m.add_int4(1);
        m.add_int4(3);
        m.add_int4(0);
        ColumnDef column = new ColumnDef();
        column.read(received(m));

        assertEquals(3, column.pieces.get(0).start_index);
        assertEquals(4, column.get_elements_count());
        assertEquals("grid(1,1)", column.format_name(1));
        assertEquals("grid(1,3)", column.format_name(3));
        assertEquals("grid(2,1)", column.format_name(4));
        assertEquals("grid(2,3)", column.format_name(6));
        // Index 0 gives the bare name with no subscripts.
        assertEquals("grid", column.format_name(0));
    }
}
