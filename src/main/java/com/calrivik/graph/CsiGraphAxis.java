package com.calrivik.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single axis within a graph
 *
 * Axis may be x or y, and axis can exist on left, right or bottom of the viewport
 */
public class CsiGraphAxis {

  /**
   * Horizontal type, axis is on the bottom
   */
  public static final int axis_bottom = 0;

  /**
   * Vertical type, axis is on the left of the plot area
   */
  public static final int axis_left = 1;

  /**
   * Vertical type, axis is on the right of the plot area
   */
  public static final int axis_right = 2;

  /**
   * The axis label to display
   */
  public String title;

  public CsiFont title_font;
  public int title_colour;

  public CsiGraphScale scale;
  public CsiNestedRect scale_rect;

  /**
   * Maximum value along the axis
   */
  public Number max_value;

  /**
   * Minimum value along the axis
   */
  public Number min_value;

  /**
   * List of traces or metric which use this scale
   */
  public List<CsiGraphSeries> traces;

  /**
   * The required time format when scale is used for a time domain
   */
  public String time_format;

  /**
   * If true, then the axis will automatically adjust its minimum value to
   * account for traces.
   */
  public boolean auto_min;

  /**
   * If true, then the axis will automatically adjust its maximum value
   * to account for traces.
   */
  public boolean auto_max;

  /**
   * Holds axis_bottom, axis_left or axis_right. value_to_pos returns 0 for any other value.
   */
  public int axis_type;

  public CsiNestedRect axis_rect;

  public CsiNestedRect labels_rect;

  public CsiNestedRect title_rect;

  public CsiFont labels_font;

  public int labels_colour;

  /**
   * The pen width to use when drawing the major grid lines, in pixels.
   * A negative number implies no grid lines
   */
  public float major_grid_pen_width;

  /**
   * The pen colour for major grid lines
   */
  public int major_grid_pen_colour;

  /**
   * The line style for major grid lines
   */
  public int major_grid_line_style;

  /**
   * The length of the major ticks on the axis, in pixels.
   * A negative number implies no ticks
   */
  public float major_ticks_width;

  /**
   * This library does not yet support this property
   */
  public float minor_ticks_width;

  public int major_ticks_colour;

  public int minor_ticks_colour;

  /**
   * The pen width for the axis line, in pixels.
   * A negative number implies no axis lines
   */
  public float axis_pen_width;

  public int axis_pen_colour;

  /**
   * If true, no grid will be drawn for this axis
   */
  public boolean prevent_grid;

  /**
   * time_format starts non-empty, so generate_axis_rect picks a format from the span only after a
   * caller sets it to an empty string.
   */
  public CsiGraphAxis(int position) {
    axis_type = position;
    title_font = new CsiFont();
    title_colour = Color.BLACK;
    traces = new ArrayList<CsiGraphSeries>();
    time_format = "%Y-%m-%d %H:%M:%S%x";
    auto_min = true;
    auto_max = true;
    labels_font = new CsiFont();
    labels_colour = Color.BLACK;
    major_grid_pen_width = 1;
    major_grid_pen_colour = Color.LTGRAY;
    major_grid_line_style = 0;
    major_ticks_width = 2;
    major_ticks_colour = Color.BLACK;
    minor_ticks_width = -1;
    minor_ticks_colour = Color.LTGRAY;
    axis_pen_width = 2;
    axis_pen_colour = Color.BLACK;
    prevent_grid = false;
  }

  /**
   * Add a new series to the axis.
   * Added to the internal list, but does not set the trace's axis
   * @param trace The series to add
   */
  public void add_series(CsiGraphSeries trace) {
    traces.add(trace);
  }

  /**
   * Remove a series from the axis.
   * Does not nullify the series axis reference, if set.
   * @param trace The series to remove
   */
  public void remove_series(CsiGraphSeries trace) {
    traces.remove(trace);
  }

  /**
   * Determine the element sizes within the container rectangle
   * @param space The space available along the long axis (x or y,
   *  as appropriate)
   * @param context The {@link Paint} context to use for measurements
   */
  public CsiNestedRect generate_axis_rect(float space, Paint context) {
    // A new axis_rect is built on every call. With no traces it is returned empty, and the title,
    // label and scale rects keep their previous values.
    axis_rect = new CsiNestedRect();
    // The scale is created once. A bottom axis defaults to a time domain in milliseconds, and left
    // and right axes default to a vertical value scale. A scale set by the caller is kept as
    // given.
    if (scale == null) {
      scale = new CsiGraphScale();
      if (axis_type == axis_bottom) {
        scale.vertical = false;
        scale.time_domain = true;
      } else {
        scale.vertical = true;
        scale.time_domain = false;
      }
    }
    // Size and format are copied on every call, so a change to time_format takes effect at the
    // next layout.
    scale.size = space;
    scale.time_format = time_format;

    if (traces.size() > 0) {
      title_rect = null;
      if ((title != null) && (title.length() > 0)) {
        Rect title_bounds = title_font.measure_text(title, context);
        title_rect = new CsiNestedRect();
        // A vertical title is drawn rotated 90 degrees, so its measured width and height swap.
        if (scale.vertical) {
          title_rect.set_width(title_bounds.height());
          title_rect.set_height(title_bounds.width());
        } else {
          title_rect.set_width(title_bounds.width());
          title_rect.set_height(title_bounds.height());
        }
      }

      // This must come after scale creation, because set_bounds reads scale.time_domain. It must
      // come before format selection and label generation, which read min_value and max_value.
      set_bounds();

      if (scale.vertical) {
        // The tick strip is 7 px thick plus any positive pen width. For example, pen width 2 gives
        // 9 px.
        float scale_width = 7;

        if (axis_pen_width > 0) {
          scale_width += axis_pen_width;
        }
        scale_rect = new CsiNestedRect(scale_width, space);
      } else {
        float scale_height = 7;
        if (axis_pen_width > 0) {
          scale_height += axis_pen_width;
        }
        scale_rect = new CsiNestedRect(space, scale_height);
      }

      // Picks a format from the span in milliseconds. Over a day (86400000) it shows month, day
      // and time; over an hour (3600000), hours and minutes; otherwise seconds too.
      if (scale.time_domain && scale.time_format.length() == 0) {
        long range = max_value.longValue() - min_value.longValue();
        if (range > 86400000) {
          scale.time_format = "%m-%d %H:%M";
        } else if (range > 3600000) {
          scale.time_format = "%H:%M";
        } else {
          scale.time_format = "%H:%M:%S%x";
        }
      }

      if (!Double.isNaN(min_value.doubleValue()) || !Double.isNaN(max_value.doubleValue())) {
        List<CsiGraphLabel> labels = scale.generate_labels(min_value, max_value, context);

        labels_rect = new CsiNestedRect();
        for (CsiGraphLabel label : labels) {
          labels_rect.add_child(label.rect);
        }
      }

      // Children are added in stacking order. The bottom and right layouts start with the scale
      // strip and end with a spacer; the left layout mirrors this and ends with the scale strip.
      if (axis_type == axis_bottom) {
        axis_rect.add_child(scale_rect);
        axis_rect.add_child(labels_rect);
        if (title_rect != null) {
          // The title is centred along the length of the axis.
          title_rect.centre_cx(space / 2);
          axis_rect.add_child(title_rect);
        }
        axis_rect.add_child(new CsiNestedRect(3, 2));
        axis_rect.stack_vertical();
      } else if (axis_type == axis_left) {
        axis_rect.add_child(new CsiNestedRect(2, 3));
        if (title_rect != null) {
          title_rect.centre_cy(space / 2);
          axis_rect.add_child(title_rect);
        }
        axis_rect.add_child(labels_rect);
        axis_rect.add_child(scale_rect);
        axis_rect.stack_horizontal();
      } else {
        axis_rect.add_child(scale_rect);
        axis_rect.add_child(labels_rect);
        if (title_rect != null) {
          title_rect.centre_cy(space / 2);
          axis_rect.add_child(title_rect);
        }
        axis_rect.add_child(new CsiNestedRect(3, 2));
        axis_rect.stack_horizontal();
      }
    }

    return (axis_rect);
  }

  /**
   * Draw the axis into the given canvas region.
   * The scale_rect must previously have been measured by calling generate_axis_rect
   * @param canvas The context to draw the axis into
   * @param plot_rect The pixel region the axis is being drawn on. Used for axis
   * horizontal dimension and position, required for drawing grid lines
   */
  public void draw(Canvas canvas, CsiNestedRect plot_rect) {
    // The axis line is drawn even with no traces. The other parts use scale.labels and rects that
    // generate_axis_rect fills only when traces exist.
    draw_axis(canvas, plot_rect);
    if (traces.size() > 0) {
      draw_title(canvas);
      draw_labels(canvas);
      draw_minor_ticks(canvas);
      draw_major_ticks(canvas);
      draw_grid(canvas, plot_rect);
    }
  }

  /**
   * Converts a value to a canvas coordinate by offsetting the scale position through scale_rect.
   * Returns 0 before a scale exists; otherwise scale_rect must already be laid out.
   */
  public float value_to_pos(Number value) {
    float rtn = 0;
    if (scale != null) {
      float pos = scale.value_to_pos(value);
      switch (axis_type) {
      case axis_bottom:
        rtn = scale_rect.translate_point(pos, 0).x;
        break;
      case axis_left:
      case axis_right:
        rtn = scale_rect.translate_point(0, pos).y;
        break;
      }
    }

    return (rtn);
  }

  /**
   * Inclusive range test; returns false while either bound is null.
   */
  public boolean value_is_visible(Number value) {
    boolean rtn = false;

    if (max_value != null && min_value != null) {
      if (value.doubleValue() >= min_value.doubleValue()
          && value.doubleValue() <= max_value.doubleValue()) {
        rtn = true;
      }
    }

    return (rtn);
  }

  /**
   * Inverse of value_to_pos; returns 0.0 until scale_rect has been laid out.
   */
  public Number pos_to_value(float pos) {
    Number rtn = 0.0;
    if (scale_rect != null) {
      float point = 0;
      switch (axis_type) {
      case axis_bottom:
        point = scale_rect.translate_from_point(pos, 0).x;
        break;
      case axis_left:
      case axis_right:
        point = scale_rect.translate_from_point(0, pos).y;
        break;
      }
      rtn = scale.pos_to_value(point);
    }
    return (rtn);
  }

  /**
   * Updates the internal (auto) max and min value to reflect the trace values.
   * If both auto-max and auto-min are false, only the range checks are applied
   */
  private void set_bounds() {
    // Auto bounds start at the opposite extreme so the first trace bound always replaces them. A
    // bound with auto turned off must already be set, because it is read below.
    if (this.auto_max || this.auto_min) {
      if (this.auto_min) {
        this.min_value = Double.MAX_VALUE;
      }

      if (this.auto_max) {
        this.max_value = -Double.MAX_VALUE;
      }

      for (CsiGraphSeries trace : traces) {
        CsiGraphSeriesBounds bounds = trace.get_bounds();
        if (axis_type == axis_bottom) {
          if (this.auto_min && bounds.min_x.doubleValue() < this.min_value.doubleValue()) {
            this.min_value = bounds.min_x;
          }
          if (this.auto_max && bounds.max_x.doubleValue() > this.max_value.doubleValue()) {
            this.max_value = bounds.max_x;
          }
        } else {
          if (this.auto_min && bounds.min_y.doubleValue() < this.min_value.doubleValue()) {
            this.min_value = bounds.min_y;
          }
          if (this.auto_max && bounds.max_y.doubleValue() > this.max_value.doubleValue()) {
            this.max_value = bounds.max_y;
          }
        }
      }
    }
    // An inverted range becomes -0.5 to 0.5. This also covers the starting extremes when no trace
    // replaced them.
    if (this.min_value.doubleValue() > this.max_value.doubleValue()) {
      this.min_value = -0.5;
      this.max_value = 0.5;
    }

    // Narrow spans are widened upward from min: time spans under 10 ms become 10 ms, and value
    // spans under 0.01 become 0.01. For example, min 5 and max 5.001 give max 5.01.
    if (scale.time_domain && Math.abs(max_value.longValue() - min_value.longValue()) < 10) {
      max_value = min_value.longValue() + 10; // Avoid divide by zero
    }
    if (!scale.time_domain && Math.abs(max_value.doubleValue() - min_value.doubleValue()) < 0.01) {
      max_value = min_value.doubleValue() + 0.01; // Avoid divide by zero
    }

    if (scale.time_domain && traces.size() == 0) {
      // Default graph to 1 hour time range if nothing is specified
      this.min_value = (long) 0;
      this.max_value = (long) 3600000;
    }
  }

  /**
   * Renders the axis title onto the canvas
   * @param context The canvas to draw the title into
   */
  private void draw_title(Canvas context) {
    if ((title != null) && (title.length() > 0)) {
      Paint paint = new Paint();
      paint.setColor(title_colour);
      context.save();
      // save and restore keep the rotation from affecting later drawing.
      float title_x = title_rect.get_left(true);
      if (scale.vertical) {
        title_x = title_rect.get_right(true);
        context.rotate(90, title_x, title_rect.get_top(true));
      }
      title_font.draw_text(title, title_x, title_rect.get_top(true), context,
          paint);
      context.restore();
    }
  }

  private void draw_axis(Canvas context, CsiNestedRect plot_rect) {
    // A zero or negative pen width draws no axis line.
    if (axis_pen_width > 0) {
      float x1 = 0;
      float x2 = 0;
      float y1 = 0;
      float y2 = 0;

      Paint paint = new Paint();

      switch (axis_type) {
      case axis_bottom:
        x1 = plot_rect.get_left(true);
        y1 = y2 = plot_rect.get_bottom(true);
        x2 = plot_rect.get_right(true);
        break;
      case axis_left:
        x1 = x2 = plot_rect.get_left(true);
        y1 = plot_rect.get_top(true);
        y2 = plot_rect.get_bottom(true);
        break;
      case axis_right:
        x1 = x2 = plot_rect.get_right(true);
        y1 = plot_rect.get_top(true);
        y2 = plot_rect.get_bottom(true);
        break;
      }

      paint.setStrokeWidth(axis_pen_width);
      paint.setColor(axis_pen_colour);

      context.drawLine(x1, y1, x2, y2, paint);
    }
  }

  private void draw_labels(Canvas canvas) {
    // generate_labels has already centred each label rect on its position, so each text is drawn
    // from its rect's top-left corner.
    List<CsiGraphLabel> labels = scale.labels;
    if (labels.size() > 0) {
      Paint paint = new Paint();
      paint.setColor(labels_colour);
      for (CsiGraphLabel label : labels) {
        labels_font.draw_text(label.label, label.rect.get_left(true), label.rect.get_top(true),
            canvas, paint);
      }
    }
  }

  private void draw_minor_ticks(Canvas context) {

  }

  private void draw_major_ticks(Canvas context) {
    List<CsiGraphLabel> labels = scale.labels;
    // Each tick spans scale_rect across the axis at the label's position, coloured with
    // major_ticks_colour.
    if ((major_ticks_width > 0) && (labels.size() > 0)) {
      Paint paint = new Paint();
      paint.setColor(major_ticks_colour);

      for (CsiGraphLabel label : labels) {
        float x1 = 0;
        float x2 = 0;
        float y1 = 0;
        float y2 = 0;

        float pos = value_to_pos(label.value);

        switch (axis_type) {
        case axis_bottom:
          x1 = x2 = pos;
          y1 = scale_rect.get_top(true);
          y2 = scale_rect.get_bottom(true);
          break;
        case axis_left:
        case axis_right:
          y1 = y2 = pos;
          x1 = scale_rect.get_left(true);
          x2 = scale_rect.get_right(true);
          break;
        }

        context.drawLine(x1, y1, x2, y2, paint);
      }
    }
  }

  private void draw_grid(Canvas canvas, CsiNestedRect plot_rect) {
    if (!prevent_grid) {
      List<CsiGraphLabel> labels = scale.labels;
      // Grid lines cross the whole plot_rect at each label. prevent_grid or a non-positive pen
      // width suppresses them.
      if ((labels.size() > 0) && (major_grid_pen_width > 0)) {
        Paint paint = new Paint();
        paint.setColor(major_grid_pen_colour);
        paint.setStrokeWidth(major_grid_pen_width);

        for (CsiGraphLabel label : labels) {
          float x1 = 0;
          float x2 = 0;
          float y1 = 0;
          float y2 = 0;

          float pos = value_to_pos(label.value);

          switch (axis_type) {
          case axis_bottom:
            x1 = x2 = pos;
            y1 = plot_rect.get_top(true);
            y2 = plot_rect.get_bottom(true);
            break;
          case axis_left:
          case axis_right:
            y1 = y2 = pos;
            x1 = plot_rect.get_left(true);
            x2 = plot_rect.get_right(true);
            break;
          }

          canvas.drawLine(x1, y1, x2, y2, paint);
        }
      }
    }
  }
}
