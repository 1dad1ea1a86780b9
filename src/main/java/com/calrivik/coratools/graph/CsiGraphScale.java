package com.calrivik.coratools.graph;

import android.graphics.Paint;
import android.graphics.Rect;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents the common attributes and methods for the axes of a graph
 */

public class CsiGraphScale
{
    /**
     * Time values are milliseconds, as this table shows with 1000 per second. These coarse spans
     * use whole weeks; a month is 4 weeks, or 2,419,200,000 ms.
     */
    private static long month_interval = 4l * 7l * 24l * 3600l * 1000l;
    private static long quarter_interval = 12l * 7l * 24l * 3600l * 1000l;
    private static long half_year_interval = 26l * 7l * 24l * 3600l * 1000l;
    private static long year_interval = 52l * 24l * 7l * 3600l * 1000l;
    /**
     * The table must stay in ascending order because the search takes the first entry that is not
     * below the step.
     */
    private static long[] time_intervals = { 1l, 2l, 5l, 10l, 20l, 50l, 100l, 200l, 500l, 1l * 1000l, 2l * 1000l, 5l * 1000l, 15l * 1000l, 30l * 1000l,
            60l * 1000l, 5l * 60l * 1000l, 15l * 60l * 1000l, 30l * 60l * 1000l, 3600l * 1000l, 2l * 3600l * 1000l, 6 * 3600l * 1000l, 12 * 3600l * 1000l,
            24 * 3600l * 1000l, 2l * 24 * 3600l * 1000l, 5l * 24 * 3600l * 1000l, 7l * 24 * 3600l * 1000l, 2l * 7l * 24 * 3600l * 1000l, month_interval,
            quarter_interval, half_year_interval, year_interval };

    public double size = 100;                         // size of the scale in pixels
    public double scale = 1;                          // pixels per unit of scale value
    /**
     * On a logarithmic scale, min_value and max_value hold exponents of log_base after
     * calculate_scale.
     */
    public Number max_value;                          // the maximum value on the scale
    public Number min_value;                          // the minimum value on the scale
    public Number label_interval;                     // the interval at which the main scale labels appear
    public boolean time_domain = false;               // false: values, true: time stamps
    public String time_format = "%Y-%m-%d %H:%M:%S%x";          // a suitable format for time labels if time_domain is enabled
    float log_base = 10;
    public boolean one_tick_only;                     // if this is turned on then a single tick will be positioned in the middle of the scale
    public boolean logarithmic = false;                // logarithmic scale

    public boolean fixed_decimals = false;             // if this is set then the labels are forced to decimal_places decimal places
    public int decimal_places = 2;                  // the decimal places to force on scale labels if fixed_decimals is enabled

    public CsiFont font = new CsiFont();

    public boolean vertical = false;

    public List<CsiGraphLabel> labels = new ArrayList<>();// the list of labels generated for the scale according to the settings

    /**
     * Returns a string representation of a value using the selected format
     */
    public String format_label(Number value)
    {
        String rtn;

        if (!time_domain)
        {
            int precision = -1;
            double val = value.doubleValue();

            if (fixed_decimals)
                precision = decimal_places;

            if (logarithmic)
            {
                // A logarithmic scale stores exponents, so the label shows log_base raised to the
                // value, with no decimals.
                val = Math.pow(log_base, val);
                precision = 0;
            }

            rtn = Utils.csi_float_to_string(val, precision, false, false, Locale.getDefault());
        }
        else
        {
            // The scale's millisecond value is multiplied by 1,000,000 to get the unit the
            // LoggerDate constructor takes.
            LoggerDate stamp = new LoggerDate(value.longValue() * LoggerDate.nsec_per_msec);
            rtn = stamp.format( time_format );
        }
        return rtn;
    }

    /**
     * Utility method to measure the dimensions of a label
     */
    CsiNestedRect measure_label(String label, Paint context)
    {
        Rect bounds = font.measure_text(label, context);
        // Each dimension gets 2 pixels of margin.
        return new CsiNestedRect(bounds.width() + 2, bounds.height() + 2);
    }

    /**
     * Clears the digit at pos and carries one into the previous digit, recursing past any '9' digits and
     * prefixing a '1' if the carry runs off the start of the string
     */
    private static StringBuffer clear_with_carry(String s, int pos)
    {
        StringBuffer rtn = new StringBuffer(s);

        int prev_pos = pos - 1;
        // The carry skips over the decimal point. For example, "9.5" cleared at position 2 carries
        // into the leading '9' and becomes "10.0".
        if (prev_pos > 0 && rtn.charAt(prev_pos) == '.')
            prev_pos--;

        // The cleared digit becomes '0' and the previous digit goes up by one, so this always
        // rounds up. For example, "0.0095" cleared at position 5 becomes "0.0100".
        rtn.replace(pos, pos + 1, "0");

        if (prev_pos >= 0)
        {
            if (rtn.charAt(prev_pos) != '9')
            {
                char temp = (char) (rtn.charAt(prev_pos) + 1);
                rtn.setCharAt(prev_pos, temp);
            }
            else
                rtn = clear_with_carry(new String(rtn), prev_pos);
        }
        else
            rtn.insert(0, "1");

        return rtn;
    }

    /**
     * Calculates a suitable step size given the span and maximum required intervals and scale size (in real value and pixels)
     */
    public Number scalar_optimum_step_size(double range, double required, double size)
    {
        double max_steps = size / required;
        double step_size = range / max_steps;

        // select a suitable step from the set { 1.0, 2.0, 5.0, 10 }x10^n
        String step_str = String.format((Locale) null, "%.7f", step_size);

        // The pattern finds the last significant digit: a character that is neither '0' nor '.',
        // followed only by zeros and points up to the end. Each pass rounds that digit away until
        // one significant digit is left. For example, 0.0347 becomes "0.0347000", then
        // "0.0350000", then "0.0400000", and the lone '4' then becomes '5', giving 0.05. A step
        // under 0.00000005 formats as all zeros and is returned unrounded.
        Pattern pattern = Pattern.compile("[^0\\.](0|\\.)*$");

        Matcher matcher = pattern.matcher(step_str);

        // round away the least significant non-zero digits until only one significant digit remains
        while (matcher != null && matcher.find())
        {
            String temp = step_str.substring(0, matcher.start());
            Matcher previous_matcher = pattern.matcher(temp);
            // check whether a more significant non-zero digit precedes this one

            if (previous_matcher.find())
            {
                // step up one unit from here
                step_str = new String(clear_with_carry(step_str, matcher.start()));
                matcher = pattern.matcher(step_str);
            }
            else
            {
                StringBuffer temp2 = new StringBuffer(step_str);

                // select a nice step value, must be one of { 1.0, 2.0, 5.0, 10 }x10^n
                switch (step_str.charAt(matcher.start()))
                {
                    case '0':
                        temp2.setCharAt(matcher.start(), '1');
                        break;

                    case '1':
                    case '2':
                    case '5':
                        // this is ok already
                        break;

                    case '3':
                    case '4':
                        temp2.setCharAt(matcher.start(), '5');
                        break;

                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // take this out and we need to carry on the digits until we find a non '9'
                        temp2 = clear_with_carry(new String(temp2), matcher.start());
                        break;

                    default:
                        break;
                }
                matcher = null;
                step_size = Double.parseDouble(new String(temp2));
            }
        }

        // A negative step is replaced by 1.
        if (step_size < 0)
            step_size = 1;

        return step_size;
    }

    /**
     * Calculates a suitable step size for a time scale using the most suitable set of tick distances
     */
    public Number time_optimum_step_size(double range, double required, double size)
    {
        long step_size;

        if (!Utils.is_nan(range))
        {
            double max_steps = size / required;
            // The step is truncated to whole milliseconds. The smallest table entry that is at
            // least this step is then chosen.
            step_size = (long) (range / max_steps);

            int i = 0;
            while (i < time_intervals.length)
            {
                if (step_size <= time_intervals[i])
                    break;
                i++;
            }

            // use the first time interval that covers the step, otherwise fall back to a scalar step
            if (i < time_intervals.length)
                step_size = time_intervals[i];
            else
                step_size = scalar_optimum_step_size(range, required, size).longValue();
        }
        else
            step_size = 100;

        return step_size;
    }

    /**
     * Calculates the scale properties from the min and max and this scale's properties
     */
    public void calculate_scale(Number min_value_, Number max_value_, Paint context)
    {
        double local_min = min_value_.doubleValue();
        double local_max = max_value_.doubleValue();

        double range = Math.abs(local_max - local_min);
        one_tick_only = false;

        // A near-zero span is widened to 0.05 starting at the minimum. It gets a single centred
        // tick.
        if (range < 1.0E-39)
        {
            local_max = local_min + 0.05;
            local_min = local_max - 0.05;
            range = Math.abs(local_max - local_min);
            one_tick_only = true;
        }

        if (logarithmic)
        {
            // Logarithms need positive values. A non-positive minimum becomes 1, and a maximum
            // below it becomes the minimum plus 1.
            if (local_min <= 0)
                local_min = 1.0;

            if (local_max < local_min)
                local_max = local_min + 1;

            local_max = Math.log(local_max) / Math.log(log_base);
            local_min = Math.log(local_min) / Math.log(log_base);
            range = Math.abs(local_max - local_min);

            // A span under one decade is widened to one decade above the minimum.
            if (range < 1)
            {
                local_max = local_min + 1.0;
                range = 1.0;
            }
        }

        String format_min = format_label(local_min);
        String format_max = format_label(local_max);

        CsiNestedRect min_rect = measure_label(format_min, context);
        CsiNestedRect max_rect = measure_label(format_max, context);

        // Labels on a horizontal axis compete for width, and on a vertical one for height. For
        // example, with a 500 px size and 50 px labels, at most 10 steps fit. A range of 37 then
        // gives a raw step of 3.7, which rounds to 5.
        double label_req = Math.max(min_rect.get_width(), max_rect.get_width());

        if (vertical)
            label_req = Math.max(min_rect.get_height(), max_rect.get_height());

        // This is pixels per unit, or per decade on a logarithmic scale.
        scale = size / range;

        min_value = (Number) local_min;
        max_value = (Number) local_max;

        if (logarithmic)
            label_interval = 1.0;
        else
        {
            if (!time_domain)
                label_interval = scalar_optimum_step_size(range, label_req, size);
            else
                label_interval = time_optimum_step_size(range, label_req, size);
        }
    }

    /**
     * Generates the labels for this scale given the minimum and maximum values, keeping to the calculated step/increment
     */
    public List<CsiGraphLabel> generate_labels(Number min_value_, Number max_value_, Paint context)
    {
        calculate_scale(min_value_, max_value_, context);
        Number first_tick, tick;
        if (!one_tick_only)
        {
            if (min_value.doubleValue() <= 0)
            {
                // This aligns the first tick to the interval. For example, with interval 5, a
                // minimum of -7 gives -5 and a minimum of 7 gives 5. A tick at or below the
                // minimum is skipped by the check further down.
                first_tick = min_value.doubleValue() + (Math.abs(min_value.doubleValue()) % label_interval.doubleValue());
            }
            else
            {
                first_tick = min_value.doubleValue() - (Math.abs(min_value.doubleValue()) % label_interval.doubleValue());
            }
        }
        else
        {
            // put the tick one in the middle of this categories space
            first_tick = min_value.doubleValue() + (max_value.doubleValue() - min_value.doubleValue()) / 2.0;
        }

        tick = first_tick;
        int tick_count = 0;
        labels.clear();
        // Only ticks strictly below the maximum are labelled. Each tick is computed from
        // first_tick and its index, so rounding error does not build up.
        while (tick.doubleValue() < max_value.doubleValue())
        {
            double tick_value;

            if (logarithmic)
                tick_value = Math.pow(log_base, tick.doubleValue());
            else
                tick_value = tick.doubleValue();

            if (tick.doubleValue() > min_value.doubleValue())
            {
                // The label is formatted from the exponent because format_label applies log_base
                // itself. The position uses the real value because value_to_pos takes the log.
                String formatted_label = format_label(tick.doubleValue());
                CsiNestedRect label_rect = measure_label(formatted_label, context);
                CsiGraphLabel label = new CsiGraphLabel(formatted_label, tick_value, value_to_pos(tick_value), label_rect);

                if (vertical)
                    label_rect.centre_cy(label.position);
                else
                    label_rect.centre_cx(label.position);

                labels.add(label);
            }
            tick_count++;
            tick = next_tick(first_tick, tick_count, label_interval);
        }

        return labels;
    }

    /**
     * Generates minor ticks for this scale at the position between the generated labels and if that fails, then determines a more suitable interval for ticks
     */
    public List<Number> generate_minor_ticks(double min_width, long count)
    {
        List<Number> rtn = new ArrayList<Number>();
        if (labels.size() > 0 && !one_tick_only)
        {
            // count minor ticks split each label gap into count + 1 parts. For example, an
            // interval of 10 with 4 ticks gives a step of 2.
            double tick_interval = label_interval.doubleValue() / (1 + count);
            double tick_width = tick_interval * scale;
            double space = label_interval.doubleValue() * scale;

            if (tick_width < min_width || Utils.is_nan(tick_interval))
            {
                // adjust the tick width so that we get a maximum of 9
                if ((space / min_width) > 9)
                    min_width = space / 9.0;

                if (time_domain)
                    tick_interval = time_optimum_step_size(label_interval.doubleValue(), min_width, space).doubleValue();
                else
                {
                    tick_interval = scalar_optimum_step_size(label_interval.doubleValue(), min_width, space).doubleValue();

                    // if the minor tick interval is not a factor of the label interval then force it into line
                    if (label_interval.doubleValue() % tick_interval > 1.0e-38)
                    {
                        StringBuilder formatted_tick = new StringBuilder(String.format((Locale) null, "%g", tick_interval));
                        Pattern pattern = Pattern.compile("[^0]([eE][+-]?\\d)$");
                        Matcher matcher = pattern.matcher(formatted_tick);
                        int pos;
                        if (matcher.find())
                            pos = matcher.start();
                        else
                            pos = formatted_tick.length() - 1;
                        if (formatted_tick.charAt(pos) == '2')
                            formatted_tick.replace(pos, pos + 1, "5");
                        tick_interval = Double.parseDouble(formatted_tick.toString());
                    }
                }
            }

            CsiGraphLabel label;
            double scale_min = min_value.doubleValue();
            double scale_max = max_value.doubleValue();

            if (logarithmic)
            {
                scale_min = Math.pow(log_base, scale_min);
                scale_max = Math.pow(log_base, scale_max);
            }

            for (int i = 0; i <= labels.size(); i++)
            {
                double ticks_count = 0;
                double label_max, label_min;
                if (i < labels.size())
                {
                    label = labels.get(i);
                    label_max = label.value.doubleValue();
                    if (!logarithmic)
                        label_min = label.value.doubleValue() - label_interval.doubleValue();
                    else
                        label_min = Math.pow(log_base, Math.log(label_max) / Math.log(log_base) - 1.0);
                }
                else
                {
                    label = labels.get(labels.size() - 1);
                    label_min = label.value.doubleValue();
                    if (!logarithmic)
                        label_max = label_min + label_interval.doubleValue();
                    else
                        label_max = Math.pow(log_base, Math.log(label_min) / Math.log(log_base) + 1.0);
                }

                if (logarithmic)
                {
                    if (count > log_base)
                        count = (int) log_base;
                    // A decade is split evenly into at most log_base parts. For example, 10 to 100
                    // with a count of 9 gives ticks at 20 through 90.
                    tick_interval = Math.abs(label_max - label_min) / (double) count;
                }

                Number first_tick;

                if (label_min <= 0)
                    first_tick = label_min + Math.abs(label_min % tick_interval);
                else
                    first_tick = label_min - Math.abs(label_min % tick_interval);

                Number tick = first_tick;

                while (tick.doubleValue() < label_max && tick.doubleValue() < scale_max)
                {
                    // Bounds are strict at both ends, so no minor tick lands on a label or on a
                    // scale end.
                    if (tick.doubleValue() > scale_min && tick.doubleValue() > label_min)
                        rtn.add(tick.doubleValue());

                    ticks_count++;
                    tick = next_tick(first_tick, (int) ticks_count, tick_interval);
                }
            }
        }
        return rtn;
    }

    /**
     * Convenience method to translate a real value to a graph position
     */
    public float value_to_pos(Number value_)
    {
        Number value = value_;

        if (logarithmic)
            value = Math.log(value.doubleValue()) / Math.log(log_base);

        double rtn;

        if (vertical)
            rtn = scale * (max_value.doubleValue() - value.doubleValue());
        else
            rtn = scale * (value.doubleValue() - min_value.doubleValue());

        return (float) rtn;
    }

    /**
     * Convenience method to translate a graph position to a real value
     */
    public Number pos_to_value(float pos)
    {
        double rtn;
        // No log conversion is done here, so on a logarithmic scale the result is an exponent of
        // log_base.
        if (vertical)
            rtn = max_value.doubleValue() - (pos / scale);
        else
            rtn = (pos / scale) + min_value.doubleValue();

        return rtn;
    }

    // Calculates the next tick value for label/tick generation.
    public Number next_tick(Number first_tick, int count, Number tick_interval)
    {
        Number rtn;
        // Intervals shorter than month_interval are plain millisecond additions. Longer intervals
        // are stepped through calendar dates.
        if (!time_domain || tick_interval.longValue() < month_interval)
            rtn = first_tick.doubleValue() + (count * tick_interval.doubleValue());
        else
        {
            // the interval is in month/quarter/year so add a number of months
            LoggerDate temp = new LoggerDate(first_tick.longValue() * LoggerDate.nsec_per_msec);

            long[] date = temp.to_date();

            long year = date[0];
            long month;
            long day = 1;
            if (tick_interval.longValue() >= month_interval && tick_interval.longValue() < quarter_interval)
            {
                // one month or more increments
                month = date[1] + count % 12;
                year += count / 12;
            }
            else if (tick_interval.longValue() >= quarter_interval && tick_interval.longValue() < half_year_interval)
            {
                // quarter year increments
                month = date[1] + count * 3 % 12;
                year += count * 3 / 12;
            }
            else if (tick_interval.longValue() >= half_year_interval && tick_interval.longValue() < year_interval)
            {
                // half year increments
                month = date[1] + count * 6 % 12;
                year += count * 6 / 12;
            }
            else
            {
                // one year or more increments
                month = 1;
                year += count;
            }

            if (month > 12)
            {
                year++;
                month -= 12;
            }

            // The day is always 1.
            temp.set_date(year, month, day);

            rtn = temp.get_elapsed() / LoggerDate.nsec_per_msec;
        }

        return rtn;
    }

    // Function to return the actual value (un-logarithmed) of the min scale value.
    public Number get_min_value()
    {
        // min_value holds an exponent on a logarithmic scale, so it is raised back here.
        Number rtn = min_value;

        if (logarithmic)
            rtn = Math.pow(log_base, rtn.doubleValue());

        return rtn;
    }

    // Function to return the actual value (un-logarithmed) of the max scale value.
    public Number get_max_value()
    {
        Number rtn = max_value;

        if (logarithmic)
            rtn = Math.pow(log_base, rtn.doubleValue());

        return rtn;
    }
}
