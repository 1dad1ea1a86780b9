package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.CsiArrayIndex;

import java.util.ArrayList;

/**
 * Class that hold information about a value's name.
 * Can parse a value's name to help determine the table and column, and subscripts
 */
public class ValueName
{
    private String full_name;
    private String station_name;
    private String table_name;
    private String column_name;

    /**
     * Subscripts. If this is an array, then you can index into that with this
     */
    CsiArrayIndex subscripts;

    public ValueName()
    {
        full_name = station_name = table_name = column_name = "";
        subscripts = new CsiArrayIndex();
    }

    /**
     * The strings are shared with the source name; subscripts get a new CsiArrayIndex built from
     * the source's.
     */
    public ValueName(ValueName name)
    {
        full_name = name.full_name;
        this.station_name = name.station_name;
        this.table_name = name.table_name;
        this.column_name = name.column_name;
        this.subscripts = new CsiArrayIndex(name.subscripts);
    }

    /**
     * Parse name, throwing an exception if the name is malformed.
     */
    public ValueName(String name) throws IllegalArgumentException
    {
        this();

        parse(name);
    }

    /**
     * Parse name. Can throw an exception if the name is malformed
     */
    public void parse(String name) throws IllegalArgumentException
    {
        // Every part is reset first, so parts missing from the new name come out empty instead of
        // keeping values from an earlier parse.
        full_name = name;
        station_name = table_name = column_name = "";
        subscripts.clear();

        // divide name into words that are delimited by period
        ArrayList<String> names = new ArrayList<String>();
        StringBuilder tmp      = new StringBuilder();

        // Spaces are skipped only at the start of a word. Empty words from leading, trailing or
        // repeated periods are dropped, so "a..b" gives two words.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isSpaceChar(ch) && tmp.length() == 0)
                continue;

            if (ch == '.') {
                if (tmp.length() > 0)
                    names.add(tmp.toString());
                tmp.setLength(0);
            }
            else
                tmp.append(ch);
        }

        if (tmp.length() > 0)
            names.add(tmp.toString());

        // if there is at least one word, that will be the column name, possibly with subscripts
        if (names.size() > 0) {
            String str = names.get(names.size()-1);

            names.remove(names.size() - 1);
            parse_column_name(str);

        }

        // look for table name
        if (names.size() > 0) {
            table_name = names.get(names.size() - 1);
            names.remove(names.size() - 1);
        }

        // look for station name
        if (names.size() > 0) {
            station_name = names.get(names.size() - 1);
        }
    }

    public String get_full_name()
    {
        return full_name;
    }

    public String get_table_name()
    {
        return table_name;
    }

    public String get_column_name()
    {
        return column_name;
    }

    /**
     * This returns the object held by this name, so changes the caller makes show up here.
     */
    public CsiArrayIndex get_subscripts() { return subscripts;  }

    public String get_station_name()
    {
        return station_name;
    }


    /**
     * parse_column_name does the parsing for the parse() function. This will parse the
     * column name and get any subscripts that may be there
     */
    private void parse_column_name(String name) throws IllegalArgumentException
    {
        StringBuilder tmp = new StringBuilder();

        int i = 0;
        // State 0 reads the name up to '(', 1 waits for a digit, 2 reads digits, 3 waits for a
        // comma after a space, and 4 stops at ')'. Anything after ')' is ignored.
        int state = 0;

        while (i < name.length() && state != 4) {
            char ch = name.charAt(i);
            boolean advance_position = true;

            if (state == 0) {
                if (ch == '(') {
                    column_name = tmp.toString();
                    state = 1;
                    tmp.setLength(0);
                }
                else
                    tmp.append(ch);
            }
            else if (state == 1) {
                // The digit is not consumed here, so state 2 reads it again as the first digit.
                // Anything other than a digit or a space throws, so "col()" and minus signs are
                // rejected.
                if (Character.isDigit(ch)) {
                    tmp.setLength(0);
                    state = 2;
                    advance_position = false;
                }
                else if (Character.isSpaceChar(ch))
                    ; // just skip
                else
                    throw new IllegalArgumentException("invalid subscript character");
            }
            else if (state == 2) {
                if (Character.isDigit(ch))
                    tmp.append(ch);
                else if (ch == ',' || Character.isSpaceChar(ch) || ch == ')') {
                    if (tmp.length() > 0) {
                        // Integer.parseInt throws NumberFormatException for a subscript too large
                        // for an int, and that exception is an IllegalArgumentException.
                        subscripts.append(Integer.parseInt(tmp.toString()));
                        tmp.setLength(0);
                    }
                    else
                        throw new IllegalArgumentException("invalid array subscript");

                    if (ch == ')')
                        state = 4;
                    else if (Character.isSpaceChar(ch))
                        state = 3;
                    else if (ch == ',')
                        state = 1;
                }
                else if (Character.isSpaceChar(ch) && tmp.length() > 0) {
                    subscripts.append(Integer.parseInt(tmp.toString()));
                    state = 3;
                }
                else
                    throw new IllegalArgumentException("invalid array subscript");
            }
            else if (state == 3) {
                if (ch == ',')
                    state = 1;
                else if (! Character.isSpaceChar(ch))
                    throw new IllegalArgumentException("invalid array subscript");
            }

            if (advance_position)
                i++;
        }

        // A word with no '(' never leaves state 0, so the whole word becomes the column name.
        if (tmp.length() > 0 && state == 0)
            column_name = tmp.toString();
    }
}
