package com.calrivik.loggernetmobile;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses one CSV line into values, keeping track of which values were quoted.
 */
public class CsiCsvParser {

    public List<String> values = new LinkedList<String>();
    private List<Integer> quoted_positions = new LinkedList<Integer>();

    private int value_buff_len = 0;
    private byte[] value_buff = new byte[64];


    CsiCsvParser() { }

    
    /**
     * States: 0 skips leading line breaks, 1 reads unquoted text, 2 is inside quotes, 3 is end of
     * line. Reading also stops once available() reports no more bytes.
     */
    public void read(InputStream input) throws Exception {
        int state = 0;
        boolean read_next = true;  // set to false if the input should not be read.

        int last_ch = 0; // for saving previous ch
        int ch = 0;

        values.clear();
        quoted_positions.clear();

        // Split the CSV into its values.
        while (state != 3) {

            // Check if more bytes are available to read.
            if (read_next && input.available() <= 0)
                break;

            if (read_next)
                ch = input.read();
            read_next = true;

            switch (state) {
            case 0:
                // Eat white space.
                if (ch == '\r' || ch == '\n') { }
                else {
                    state = 1;
                    // The byte is kept so state 1 handles it on the next pass.
                    read_next = false;
                }
                break;

            case 1:
                if (ch == '\"') {
                    state = 2;
                    // save the position that had quotes around it.
                    // Used so we know when to differentiate between "NAN" and NAN
                    quoted_positions.add(values.size());
                }
                else if (ch == ',') {
                    values.add( make_string() );
                    value_buff_len = 0;
                }
                else if (ch == '\r' || ch == '\n') {
                    values.add( make_string() );
                    value_buff_len = 0;
                    state = 3;
                }
                else
                    append_byte((byte) (ch & 0xff));
                break;

            case 2: // inside of double-quotes.
                if (ch == '\"') {

                    // A quote right after a backslash is kept as a character and does not close
                    // the value. The backslash itself was already appended.
                    if (last_ch == '\\')
                        append_byte( (byte)(ch & 0xff) );
                    else
                        state = 1; // End of quote.  Back to reading characters.
                }
                else
                    append_byte( (byte)(ch & 0xff) );
                break;
            }

            last_ch = ch;
        }

        // A last value with no line ending is added only if it is non-empty, so a trailing empty
        // field at end of input is dropped.
        if (value_buff_len > 0) {
            values.add( make_string() );
            value_buff_len = 0;
        }
    }

    /**
     * True if the value at pos was opened with a double quote.
     */
    public boolean was_quoted(int pos) {
        boolean rtn = false;
        for (Integer value : quoted_positions) {
            if (value == pos) {
                rtn = true;
                break;
            }
        }
        return rtn;
    }

    private void append_byte(byte ch) {
        // Grow the buffer when it is close to full.
        if (value_buff_len+2 >= value_buff.length) {
            byte[] temp = new byte[value_buff.length * 2];
            System.arraycopy(value_buff, 0, temp, 0, value_buff_len);
            value_buff = temp;
        }

        value_buff[value_buff_len++] = ch;
    }

    /**
     * Decodes the buffer as UTF-8, falling back to ISO-8859-1, and uses "????" if neither charset
     * is available.
     */
    private String make_string() {
        String rtn;
        try {
            rtn = new String(value_buff, 0, value_buff_len, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            try {
                rtn = new String(value_buff, 0, value_buff_len, "ISO-8859-1");
            }
            catch (UnsupportedEncodingException ee) {
                rtn = "????";
            }
        }
        return rtn;
    }
}
