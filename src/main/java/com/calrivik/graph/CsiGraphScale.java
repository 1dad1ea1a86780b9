package com.calrivik.graph;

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
 * Class to help with translating between pixels and values, determining optimum
 * step sizes, and label formatting.
 */
public class CsiGraphScale {
  /**
   * Number of pixels the scale has available.
   */
  public double size;

  /**
   * Multiplier factor used to translate pixel positions and values
   */
  public double scale;

  /**
   * If true the scale is for a time domain. Values are interpreted in
   * milliseconds
   */
  public boolean time_domain;

  /**
   * For time domain values, date formatting used to generate the axis labels
   */
  public String time_format;

  /**
   * The base of the log scale. Usually 10.
   */
  float log_base;

  /**
   * If true, the scale is for a logarithmic scale. The interval of the axis is
   * determined by the base.
   */
  public boolean logarithmic;

  /**
   * When true, format_label uses decimal_places; otherwise it passes precision -1.
   */
  public boolean fixed_decimals;

  public int decimal_places;

  public CsiFont font;

  /**
   * If true then axis is for a vertical domain
   */
  public boolean vertical;
  /**
   * List of the calculated labels for the current grid
   */
  public List<CsiGraphLabel> labels;

  /**
   * Minimum value along the axis
   */
  public Number min_value;

  /**
   * Maximum value along the axis
   */
  public Number max_value;

  /**
   * Value range between labels
   */
  public Number label_interval;

  /**
   * If true, a single label will be produced at the centre of the axis.
   */
  public boolean one_tick_only;

  public CsiGraphScale() {
    size = 100;
    scale = 1;
    time_domain = false;
    time_format = "%Y-%m-%d %H:%M:%S%x";
    log_base = 10;
    logarithmic = false;
    fixed_decimals = false;
    decimal_places = 2;
    font = new CsiFont();
    vertical = false;
    labels = new ArrayList<CsiGraphLabel>();
    label_interval = null;
  }

  /**
   * Format a value as a string to be used as a graph label
   *
   * @param value The raw value
   *
   * @return Formatted string representation of value to be used as a label
   */
  public String format_label(Number value) {
    // On a logarithmic scale the value is an exponent, and the label shows the base raised to it
    // with no decimals; for example, 2 with base 10 gives 100. Time values are milliseconds
    // truncated to long.
    String rtn = null;

    if (!time_domain) {
      int precision = -1; // Max digits
      double val = value.doubleValue();
      if (fixed_decimals) {
        precision = decimal_places;
      }
      if (logarithmic) {
        val = Math.pow(log_base, val);
        precision = 0;
      }

      rtn = Utils.csi_float_to_string(val, precision, false, false, java.util.Locale.getDefault());
    } else {
      LoggerDate stamp = new LoggerDate(value.longValue() * 1000000);
      rtn = stamp.format(time_format);
    }

    return (rtn);
  }

  /**
   * Measure a string and return a rect that bounds it, including padding
   *
   * @param label Label to measure
   * @param context The paint context used to draw into
   *
   * @return The label rectangle including two pixel horizontal and vertical
   * padding
   */
  CsiNestedRect measure_label(String label, Paint context) {
    Rect bounds = font.measure_text(label, context);
    return (new CsiNestedRect(bounds.width() + 2, bounds.height() + 2));
  }

  /**
   * Sets the digit at pos to 0 and adds one to the digit before it, skipping a decimal point and
   * carrying through 9s. A carry past the start prefixes 1, so "9.5" at pos 2 gives "10.0".
   */
  private static StringBuffer clear_with_carry(String s, int pos) {
    StringBuffer rtn = new StringBuffer(s);

    int prev_pos = pos - 1;
    if (prev_pos > 0) {
      if (rtn.charAt(prev_pos) == '.') {
        prev_pos--;
      }
    }
    rtn.replace(pos, pos + 1, "0"); // One less digit

    if (prev_pos >= 0) {
      if (rtn.charAt(prev_pos) != '9') {
        char temp = rtn.charAt(prev_pos);
        temp += 1;
        rtn.setCharAt(prev_pos, temp);
      } else {
        rtn = clear_with_carry(new String(rtn), prev_pos);
      }
    } else {
      rtn.insert(0, "1"); // Overflow at start
    }

    return (rtn);

  }

  /**
   * Determines an optimum grid step size using normal values. This is a rough
   * algorithm designed to give grid steps that humans will find easy to read.
   * Note that this method does not apply for time domains, see
   * time_optimum_step_size
   *
   * @param range The range in units along the axis
   * @param required The minimum pixel space that the label will require
   */
  public Number scalar_optimum_step_size(double range, double required) {
    Locale locale = null; // Default locale
    // Computes how many labels fit, one per required pixels. For example, size 300 and required 50
    // give 6 steps, so range 17 yields a step of 2.8333333.
    double max_steps = size / required;
    double step_size = range / max_steps;

    /*
     * Round up to a single significant digit, then snap that digit to 1, 2, 5
     * or 10.
     */
    String step_str = String.format(locale, "%.7f", step_size);
    // A null locale applies no localization, so the string uses the '.' that this pattern and
    // parseDouble expect. The pattern matches the last significant digit, followed only by zeros
    // or points. While other significant digits precede it, that digit is rounded away upward and
    // the search repeats. The one remaining digit then snaps: 1 and 2 stay, 3 and 4 become 5, and
    // 6 to 9 carry to 10. For example, 2.8333333 rounds up to 3.0000000 and then becomes 5. With
    // no nonzero digit within seven decimals, the step is returned unrounded.
    Pattern pattern = Pattern.compile("[^0\\.](0|\\.)*$");
    Matcher matcher = pattern.matcher(step_str);
    while (matcher != null && matcher.find()) {
      String temp = step_str.substring(0, matcher.start());
      Matcher previous_matcher = pattern.matcher(temp);
      if (previous_matcher.find()) {
        // Preceding numbers - alter the number at the matcher point
        temp = new String(step_str); // Unchanged value
        StringBuffer temp2 = clear_with_carry(temp, matcher.start());
        step_str = new String(temp2);
        matcher = pattern.matcher(step_str); // Look for match again with
                                             // shortened number
      } else {
        // Change number at matcher start
        StringBuffer temp2 = new StringBuffer(step_str);
        switch (step_str.charAt(matcher.start())) {
        case '0':
          temp2.setCharAt(matcher.start(), '1');
          break;
        case '1':
        case '2':
          // Leave unchanged
          break;
        case '3':
        case '4':
          temp2.setCharAt(matcher.start(), '5');
          break;
        case '6':
        case '7':
        case '8':
        case '9':
          temp2 = clear_with_carry(new String(temp2), matcher.start());
          break;
        default:
          // Leave unchanged
          break;
        }
        matcher = null; // Stop looking
        step_size = Double.parseDouble(new String(temp2));
      }
    }

    // A negative step, for example from a negative size, falls back to 1.
    if (step_size < 0) {
      step_size = 1;
    }

    return (step_size);
  }

  /**
   * Calendar spans in milliseconds, using 28-, 84-, 182- and 364-day lengths.
   */
  private static long month_interval = 86400L * 28 * 1000;
  private static long quarter_interval = 86400L * 84 * 1000;
  private static long half_year_interval = 86400L * 182 * 1000;
  private static long year_interval = 86400L * 364 * 1000;

  // List of standard time_intervals
  private static long[] time_intervals = { 1, 2, 5, 10, 20, 50, 100, 200, 500,
      1000, 2000, 5000, 15000, 30000, 60000, 300000, 900000, 1800000, 3600000,
      7200000, 21600000, 43200000, 86400000, 172800000, 432000000, 604800000,
      1209600000, month_interval, quarter_interval, half_year_interval,
      year_interval };

  /**
   * Determines an optimum grid step size for a time domain A step is
   * considered optimum when it offers the least deviation from standard times
   * (eg 5 seconds) and the label can fit into the current calculated space
   * without overlapping.
   *
   * @param range The range of time values along the axis in milliseconds
   * @param required The minimum pixel space that the label will require
   * @param space The pixel space available for drawing the axis
   */
  public Number time_optimum_step_size(double range, double required, double space) {
    // 100 ms is returned when range is NaN.
    long step_size = 100;

    if (!Utils.is_nan(range)) {
      // Picks the smallest standard interval not below the raw step. For example, 3600000 ms over
      // 600 px with 100 px labels gives 600000, which is raised to 900000. Past the largest entry,
      // scalar rounding is used instead.
      double max_steps = space / required;
      step_size = (long) (range / max_steps);

      // First find a suitable standard step size (in milliseconds)
      for (int i = 0; i < time_intervals.length; i++) {
        if (step_size <= time_intervals[i]) {
          step_size = time_intervals[i];
          break;
        }
      }
      if (step_size > time_intervals[time_intervals.length - 1]) {
        // Calculate scaled interval
        step_size = scalar_optimum_step_size(range, required).longValue();
      }
    }
    return (step_size);
  }

  /**
   * Determines key characteristics of the scale that can then be used by other
   * public methods
   *
   * @param min The minimum value that will be displayed
   * @param max The maximum value that will be represented
   * @param context Paint context used for font measurement
   */
  public void calculate_scale(Number min, Number max, Paint context) {
    double local_min = min.doubleValue();
    double local_max = max.doubleValue();

    // A span under 1e-38 is treated as zero. The window becomes one unit centred on min, with a
    // single label.
    double range = Math.abs(local_max - local_min);
    one_tick_only = false;
    if (range < 1e-38) {
      // Can only display a single label
      local_max = local_min + 0.5;
      local_min = local_max - 1;
      range = 1;
      one_tick_only = true;
    }

    if (logarithmic) {
      // Non-positive minimums are clamped to 1, and both ends are then converted to exponents.
      // Spans under one power of the base collapse to a min and max of 1.
      if (local_min <= 0) {
        local_min = 1.0;
      }
      if (local_max < local_min) {
        local_max = local_min + 1;
      }

      local_max = Math.log(local_max) / Math.log(log_base);
      local_min = Math.log(local_min) / Math.log(log_base);
      range = Math.abs(local_max - local_min);
      if (range < 1) {
        local_max = local_min + 1;
        range = 1;
      }
    }

    String format_min = format_label(local_min);
    String format_max = format_label(local_max);

    CsiNestedRect min_rect = measure_label(format_min, context);
    CsiNestedRect max_rect = measure_label(format_max, context);

    // The wider endpoint label sets the spacing. Vertical labels stack, so their height is used
    // instead.
    double label_req = Math.max(min_rect.get_width(), max_rect.get_width());
    if (vertical) {
      label_req = Math.max(min_rect.get_height(), max_rect.get_height());
    }

    // Pixels per unit; for example, 300 px over a range of 60 gives 5.
    scale = size / range;
    min_value = local_min;
    max_value = local_max;
    if (logarithmic) {
      // A log scale labels each power of the base.
      label_interval = 1.0;
    } else if (!time_domain) {
      label_interval = scalar_optimum_step_size(range, label_req);
    } else {
      label_interval = time_optimum_step_size(range, label_req, size);
    }
  }

  /**
   * Generates a list of tick position pairs specifying the position and value
   * of each label on the axis.
   *
   * @param min The minimum X or Y value on the axis
   * @param max The maximum X or Y value on the axis
   * @param context Paint context used to measure pixel size of labels
   */
  public List<CsiGraphLabel> generate_labels(Number min, Number max, Paint context) {
    calculate_scale(min, max, context);

    double first_tick;

    if (!one_tick_only) {
      // Aligns to a multiple of the interval. For min -7 and interval 5 the first tick is -5. For
      // min 7 it is 5, which is below min and is skipped by the test below.
      if (min_value.doubleValue() <= 0) {
        first_tick = min_value.doubleValue()
            + (Math.abs(min_value.doubleValue()) % label_interval.doubleValue());
      } else {
        first_tick = min_value.doubleValue()
            - (Math.abs(min_value.doubleValue()) % label_interval.doubleValue());
      }
    } else {
      // Only a single label so position at centre
      first_tick = min_value.doubleValue()
          + (max_value.doubleValue() - min_value.doubleValue()) / 2.0;
    }
    double tick = first_tick;
    int tick_count = 0;

    // The same list is cleared and refilled, so references kept from earlier calls see the new
    // labels.
    labels.clear();

    // Each tick is computed from first_tick and the count, so rounding error does not build up
    // across steps.
    for (tick = first_tick; tick < max_value.doubleValue(); tick = next_tick(first_tick, ++tick_count,
        label_interval)
        .doubleValue()) {
      double tick_value;
      if (logarithmic) {
        tick_value = Math.pow(log_base, tick);
      } else {
        tick_value = tick;
      }
      if (tick > min_value.doubleValue()) { // Don't put label on axis
                                                  // edge
        String formatted_label = format_label(tick);
        // Log labels format the exponent tick but are positioned by tick_value, which value_to_pos
        // converts back to an exponent.
        CsiNestedRect label_rect = measure_label(formatted_label, context);
        CsiGraphLabel label = new CsiGraphLabel(formatted_label, tick_value,
            value_to_pos(tick_value), label_rect);
        if (vertical) {
          label_rect.centre_cy(label.position);
        } else {
          label_rect.centre_cx(label.position);
        }
        labels.add(label);
      }
    }

    return (labels);
  }

  /**
   * Vertical positions count from the top, so max maps to 0 and min maps to size. For example,
   * with min 0, max 60 and scale 5, value 20 gives 100 horizontally and 200 vertically. Log scales
   * take the logarithm of the input first.
   */
  public float value_to_pos(Number number) {
    double value = number.doubleValue();
    if (logarithmic) {
      value = Math.log(value) / Math.log(log_base);
    }
    if (vertical) {
      value = max_value.doubleValue() - value; // Y pixels are measured from top
      return ((float) (scale * value));
    } else {
      return ((float) (scale * (value - min_value.doubleValue())));
    }
  }

  /**
   * Inverse of value_to_pos. On a log scale the result stays in exponent units, like min_value and
   * max_value.
   */
  public Number pos_to_value(float pos) {
    Number rtn = null;

    if (vertical) {
      rtn = max_value.doubleValue() - (pos / scale);
    } else {
      rtn = (pos / scale) + min_value.doubleValue();
    }

    return (rtn);
  }

  /**
   * Calculate the next tick to appear on the scale
   *
   * For most scales this will just be the interval amount But for date values
   * with an interval of a month or longer we may need to adjust the day-of-the
   * month to avoid wonky labels
   *
   * @param first_tick The first tick position
   * @param count The number of tick positions following the first
   * @param tick_interval The tick interval in value units used for this scale
   *
   * @return The next valid tick position
   */
  public Number next_tick(Number first_tick, int count, Number tick_interval) {
    // Linear by default. Time intervals of a 28-day month or longer are instead set through
    // LoggerDate.set_date, with the day fixed at 1.
    Number rtn = first_tick.doubleValue() + (count * tick_interval.doubleValue());

    if (time_domain && tick_interval.longValue() >= month_interval) {
      LoggerDate temp = new LoggerDate(first_tick.longValue() * 1000000);

      long[] date = temp.to_date();

      long year = date[0];
      long month = date[1];
      long day = 1; // Ensure a valid date

      if (tick_interval.longValue() >= month_interval && tick_interval.longValue() < quarter_interval) {
        month += count % 12;
        year += count / 12;
      } else if (tick_interval.longValue() >= quarter_interval && tick_interval.longValue() < half_year_interval) {
        month += (count * 3) % 12;
        year += (count * 3) / 12;
      } else if (tick_interval.longValue() >= half_year_interval && tick_interval.longValue() < year_interval) {
        month += (count * 6) % 12;
        year += (count * 6) / 12;
      } else {
        month = 1;
        year += count;
      }
      if (month > 12) {
        year += 1;
        month -= 12;
      }
      temp.set_date(year, month, day);

      rtn = temp.get_elapsed() / 1000000;
    }

    return (rtn);
  }

  /**
   * Get the minimum value to display on the scale
   */
  public Number get_min_value() {
    // On log scales min_value and max_value are stored as exponents; these getters return them as
    // plain values.
    Number rtn = min_value;
    if (logarithmic) {
      rtn = Math.pow(log_base, rtn.doubleValue());
    }
    return (rtn);
  }

  /**
   * Get the maximum value to display on the scale
   */
  public Number get_max_value() {
    Number rtn = max_value;
    if (logarithmic) {
      rtn = Math.pow(log_base, rtn.doubleValue());
    }
    return (rtn);
  }
}
