package com.calrivik.coratools;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Helpers shared by the messaging, broker and graph classes. */
public class Utils {

    private static final Charset utf8 = Charset.forName("UTF-8");

    /** Decodes len bytes from offset as UTF-8, stopping at the first NUL (a padded string). */
    public static String decode_utf8(byte[] buff, int offset, int len) {
        int end = offset;
        while (end < offset + len && buff[end] != 0)
            ++end;
        return new String(buff, offset, end - offset, utf8);
    }

    /**
     * Formats a value the way loggers show it: precision decimal places, or, when it is negative,
     * up to seven significant digits with trailing zeros dropped. NaN and the infinities read
     * NAN, INF and -INF. Without a locale the decimal mark is '.'; show_sign puts '+' before
     * positive values and exponential writes the digits as a mantissa and an exponent.
     */
    public static String csi_float_to_string(double value, int precision, boolean show_sign, boolean exponential, Locale locale) {
        if (Double.isNaN(value))
            return "NAN";
        if (Double.isInfinite(value))
            return value > 0 ? "INF" : "-INF";
        String rtn;
        if (exponential)
            rtn = String.format(Locale.US, "%." + (precision < 0 ? 6 : precision) + "E", value);
        else if (precision >= 0)
            rtn = new BigDecimal(value).setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
        else {
            rtn = new BigDecimal(value).round(new MathContext(7)).stripTrailingZeros().toPlainString();
        }
        if (rtn.matches("-0(\\.0*)?"))
            rtn = rtn.substring(1);
        if (show_sign && value > 0)
            rtn = "+" + rtn;
        if (locale != null)
            rtn = rtn.replace('.', new DecimalFormatSymbols(locale).getDecimalSeparator());
        return rtn;
    }

    public static String csi_float_to_string(double value, int precision, boolean show_sign, boolean exponential) {
        return csi_float_to_string(value, precision, show_sign, exponential, null);
    }

    /** Reads a number as loggers write it (NAN, INF and -INF included); text that is none is NaN. */
    public static Double csi_string_to_float(String value) {
        String temp = value.trim().replace("\"", "").toUpperCase(Locale.US);
        if (temp.equals("INF") || temp.equals("+INF"))
            return Double.POSITIVE_INFINITY;
        if (temp.equals("-INF"))
            return Double.NEGATIVE_INFINITY;
        try {
            return Double.valueOf(temp);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public static boolean is_nan(float value) {
        return Float.isNaN(value);
    }

    public static boolean is_nan(double value) {
        return Double.isNaN(value);
    }

    /** A millisecond counter: counter(0) is now, counter(base) the milliseconds since base. */
    public static long counter(long base) {
        return System.nanoTime() / LoggerDate.nsec_per_msec - base;
    }
}
