/*
 * Holds one plotted data series for a graph view (its points, the axis it maps against, and its
 * line and point styling) and draws it onto a Canvas. Points join through on_new_point, which sets
 * their owner, and leave through discard_points_older_than. get_bounds reports the extent of
 * points whose coordinates are not NaN. Drawing and hit-testing turn values into screen positions
 * through the owner's bottom axis and the left or right axis picked by axis, so owner must be set
 * first. make_legend_rect measures and lays out the legend cells and keeps the rects and text
 * sizes that draw_legend reads, so it must run before draw_legend.
 */
package com.calrivik.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;

import com.calrivik.coratools.Utils;

import java.util.ArrayList;
import java.util.List;

public class CsiGraphSeries
  {
  // owner graph;
  public CsiGraphView owner;

  public List<CsiGraphPoint> data; // points have a reference to us as their owner

  /**
   * axis_left selects owner.left_axis for y conversion; any other value selects right_axis.
   */
  public int                 axis;

  /**
   * Glyph text drawn at each point and in the legend; an empty string turns point drawing off in
   * draw_points.
   */
  public String              point_str;
  /**
   * Change through set_point_colour so point_paint follows; draw_legend reads this field directly.
   */
  public int                 point_colour;
  public float               point_size; // added to the default font size of the point font
  /**
   * Change through set_line_colour so line_paint follows; draw_lines uses the paint, not this
   * field.
   */
  public int                 line_colour;
  /**
   * One of the line_* constants; assign through set_line_style so line_paint gets the matching
   * dash effect.
   */
  public int                 line_type;
  public float               line_width;
  public String              label;

  private Paint              point_paint,
                             line_paint, legend_paint;
  /**
   * Text bounds filled by make_legend_rect; draw_legend reuses symbol_size to centre the glyph.
   */
  private Rect               title_size, symbol_size;

  public CsiNestedRect       legend_title_rect, legend_symbol_rect;

  public byte                data_type;

  public static final int    axis_left = 0, axis_right = 1;                  // axis
  public static final int    line_solid = 0, line_dash = 1, line_dot = 2, line_dash_dot = 3, line_dash_dot_dot = 4; // line styles
  public static final int    point_style_rectangle = 0, point_style_circle = 1, point_style_triangle = 2, point_style_down_triangle = 3,
                             point_style_cross = 4,     point_style_diag_cross = 5, point_style_star = 6, point_style_diamond = 7,
                             point_style_small_dot = 8, point_style_nothing = 9, point_style_left_triangle = 10, point_style_right_triangle = 11;
  /**
   * Number of point_style_* codes, 0 through 11.
   */
  public static final int    point_styles_count = 12;                        // point styles


  /**
   * Defaults are a solid red line of width 1 on the left axis, no point glyph, red points and
   * point_size 2. The paints are seeded here so drawing works without calling the setters.
   */
  public CsiGraphSeries(String new_label)
    {
    title_size = new Rect();
    symbol_size = new Rect();

    line_paint = new Paint();
    point_paint = new Paint();
    legend_paint = new Paint();

    label = new_label;
    line_type = line_solid;
    axis = axis_left;
    line_colour = Color.RED;
    line_width = 1;
    point_str = "";
    point_colour = Color.RED;
    point_size = 2;

    line_paint.setColor(line_colour);
    line_paint.setStrokeWidth(line_width);
    point_paint.setColor(point_colour);

    data = new ArrayList<CsiGraphPoint>();
    }


  /**
   * Only points whose x and y are both non-NaN count. The first one seeds min and max and later
   * ones widen them. Comparisons use doubleValue, but the bounds keep the points' own Number
   * objects.
   */
  CsiGraphSeriesBounds get_bounds()
    {
    CsiGraphSeriesBounds rtn;
    int valid_count;

    rtn = new CsiGraphSeriesBounds();

    valid_count = 0;
    for (CsiGraphPoint point : this.data)
      {
      if ((!Utils.is_nan(point.x.doubleValue())) && (!Utils.is_nan(point.y.doubleValue())))
        {
        valid_count += 1;
        if (valid_count == 1)
          {
          rtn.min_x = rtn.max_x = point.x;
          rtn.min_y = rtn.max_y = point.y;
          }
        else
          {
          if (point.x.doubleValue() < rtn.min_x.doubleValue())
            rtn.min_x = point.x;
          if (point.x.doubleValue() > rtn.max_x.doubleValue())
            rtn.max_x = point.x;

          if (point.y.doubleValue() < rtn.min_y.doubleValue())
            rtn.min_y = point.y;
          if (point.y.doubleValue() > rtn.max_y.doubleValue())
            rtn.max_y = point.y;
          }
        }
      }

    // With no valid point a fixed range is returned: x from -3600000 to 0 and y from -0.5 to 0.5,
    // so the bounds are never left unset.
    if (valid_count == 0)
      {
      rtn.min_x = -3600000L;
      rtn.max_x = 0;
      rtn.min_y = -0.5;
      rtn.max_y = 0.5;
      }

    return (rtn);
    }


  /**
   * Points are appended in call order, and draw_lines joins them in list order, not sorted by x.
   */
  public void on_new_point(CsiGraphPoint point)
    {
    point.owner = this;
    this.data.add(point);
    }

  /**
   * Removes in place each point whose x is strictly below value and clears its owner. The index
   * advances only when nothing was removed, so the element shifted into slot i is checked next.
   * Points equal to value are kept.
   */
  public void discard_points_older_than(Number value)
    {
    int i;
    CsiGraphPoint point;

    i = 0;
    while (i < this.data.size())
      {
      point = this.data.get(i);
      if (point.x.doubleValue() < value.doubleValue())
        {
        point.owner = null;
        this.data.remove(i);
        }
      else
        i += 1;
      }
    }


  /**
   * Measures label with font and point_str with the point font, both through context, which is
   * left set to the point font. It then builds three rows stacked top to bottom: a 2x3 spacer; a
   * middle row of spacer, symbol cell, spacer, title cell, spacer placed left to right; and
   * another 2x3 spacer.
   */
  public CsiNestedRect make_legend_rect(CsiFont font, Paint context)
    {
    CsiNestedRect rtn, middle_rect;
    String empty;
    float min_width;
    CsiFont symbol_font;

    empty = this.point_str;
    // An empty glyph is measured as a single space so the symbol cell still gets a text height.
    if (empty.length() == 0)
      empty = " ";
    rtn = new CsiNestedRect();
    middle_rect = new CsiNestedRect();
    symbol_font = get_point_font();

    font.set_font(context);
    context.getTextBounds(this.label, 0, this.label.length(), this.title_size); // get the title text size
    symbol_font.set_font(context);
    context.getTextBounds(empty, 0, empty.length(), this.symbol_size); // get the symbol text size

    // The symbol cell is three glyph widths, with a floor of 50: a 12-wide glyph gives 36, raised
    // to 50, while a 20-wide glyph gives 60.
    min_width = this.symbol_size.width() * 3;
    if (min_width < 50)
      min_width = 50;

    // create legend area for the title and series symbol
    this.legend_title_rect = new CsiNestedRect(this.title_size.width(), this.title_size.height());
    this.legend_symbol_rect = new CsiNestedRect(min_width, this.symbol_size.height());

    // set up the legend area and draw inside the margin (white space)
    rtn.add_child(new CsiNestedRect(2, 3));

    middle_rect.add_child(new CsiNestedRect(3, 2));
    middle_rect.add_child(this.legend_symbol_rect);
    middle_rect.add_child(new CsiNestedRect(3, 2));
    middle_rect.add_child(this.legend_title_rect);
    middle_rect.add_child(new CsiNestedRect(3, 2));

    // Centres the symbol cell vertically on half the title height. This must come before
    // stack_horizontal, which keeps each child's top and only sets its left.
    this.legend_symbol_rect.centre_cy(this.legend_title_rect.get_height() / 2);
    middle_rect.stack_horizontal();

    rtn.add_child(middle_rect);

    rtn.add_child(new CsiNestedRect(2, 3));

    // Each row's top becomes the sum of the heights above it, and rtn is then laid out to cover
    // all three rows.
    rtn.stack_vertical();

    return(rtn);
    }


  public void draw(Canvas canvas)
    {
    // draw line first, in case we have points too and we are drawing wide ASCII points
    draw_lines(canvas);
    draw_points(canvas);
    }


  /**
   * Draws into the cells stored by make_legend_rect, using absolute coordinates (use_parent true).
   * legend_paint is shared by the glyph, the line and the label, so its colour and effect are
   * reset before each.
   */
  public void draw_legend(Canvas canvas, CsiFont font)
    {
    CsiFont point_font;
    CsiNestedRect rect;
    PointF centre;

    // draw the symbol, used font is a modified version of graph font
    // to draw the points with
    point_font = get_point_font();
    this.legend_paint.setColor(this.point_colour);
    rect = this.legend_symbol_rect;
    centre = rect.get_centre(true);
    // The glyph starts half its measured width left of the cell centre and sits at the cell's top.
    point_font.draw_text(this.point_str,
                         centre.x - this.symbol_size.width() / 2, rect.get_top(true),
                         canvas, this.legend_paint);

    // draw a line using the series line colour, width and style
    this.legend_paint.setStrokeWidth(this.line_width);
    this.legend_paint.setColor(this.line_colour);
    this.legend_paint.setPathEffect(CsiGraphSeries.line_type_to_path_effect(this.line_type));
    centre = rect.get_centre(true);
    canvas.drawLine(rect.get_left(true), centre.y, rect.get_right(true), centre.y, this.legend_paint);

    // draw label text
    this.legend_paint.setColor(Color.BLACK);
    // Clears the dash effect the sample line set, so it is not left on legend_paint for the label
    // or later calls.
    this.legend_paint.setPathEffect(null);
    rect = this.legend_title_rect;
    font.draw_text(this.label, rect.get_left(true), rect.get_top(true), canvas, this.legend_paint);
    }


  /**
   * Centre holds screen positions, not graph values. Returns the point whose screen distance from
   * Centre is strictly below radius and smallest, or null if none is. best_distance starts above
   * radius so the first point in range is taken. Ties keep the earlier point, and NaN distances
   * fail both tests.
   */
  public CsiGraphPoint hit_test_for_centre(CsiGraphPoint Centre, double radius)
    {
    CsiGraphPoint rtn, temp;
    double best_distance, current_distance;

    rtn = null;
    best_distance = radius + 1;

    for (CsiGraphPoint point : this.data)
      {
      temp = point;
      current_distance = distance_between_graph_point(temp, Centre);

      if ((current_distance < radius) && ((current_distance < best_distance)))
        {
        rtn = temp;
        best_distance = current_distance;
        }
      }

    return (rtn);
    }


  /**
   * x goes through the bottom axis and y through this series' axis, then the Euclidean distance to
   * screen_point is returned. Example: a position of (10,20) against a screen point of (13,24)
   * gives 5.
   */
  public double distance_between_graph_point(CsiGraphPoint graph_point, CsiGraphPoint screen_point)
    {
    double rtn, graph_point_x, graph_point_y;
    double distance_x, distance_y;

    graph_point_x = owner.bottom_axis.value_to_pos(graph_point.x);
    if (this.axis == CsiGraphSeries.axis_left)
      graph_point_y = owner.left_axis.value_to_pos(graph_point.y);
    else
      graph_point_y = owner.right_axis.value_to_pos(graph_point.y);

    distance_x = graph_point_x - screen_point.x.doubleValue();
    distance_y = graph_point_y - screen_point.y.doubleValue();

    rtn = Math.sqrt(distance_x * distance_x + distance_y * distance_y);

    return (rtn);
    }


  // |----------------
  // | formatting helpers

  public void set_line_width(int width)
    {
    this.line_width = width;
    this.line_paint.setStrokeWidth(this.line_width);
    }


  /**
   * Unknown codes get no path effect, which draws solid.
   */
  public void set_line_style(int type)
    {
    this.line_type = type;
    this.line_paint.setPathEffect(CsiGraphSeries.line_type_to_path_effect(type));
    }


  /**
   * Each dash array alternates on and off lengths in pixels with phase 0. line_solid and unknown
   * codes return null, which clears any effect when passed to setPathEffect.
   */
  public static PathEffect line_type_to_path_effect(int type)
    {
    PathEffect rtn;

    switch (type)
      {
      case line_solid: rtn = null; break; // solid line
      case line_dash: rtn = new DashPathEffect(new float[] { 30, 10}, 0); break; // ----  ---- etc
      case line_dot: rtn = new DashPathEffect(new float[] { 5, 5}, 0); break; // - - - - etc
      case line_dash_dot: rtn = new DashPathEffect(new float[] { 20, 10, 5, 10}, 0); break; // --- -  --- - etc
      case line_dash_dot_dot: rtn = new DashPathEffect(new float[] { 20, 10, 5, 10, 5, 10}, 0); break; // --- - -  --- - - etc
      default: rtn = null; break;
      }

    return (rtn);
    }


  /**
   * Codes with no glyph, including point_style_nothing, give an empty string and so turn point
   * drawing off.
   */
  public void set_point_style(int code)
    {
    this.point_str = CsiGraphSeries.point_code_to_style(code);
    }


  public void set_line_colour(int linecolour)
    {
    this.line_colour = linecolour;
    this.line_paint.setColor(this.line_colour);
    }

  public void set_point_colour(int pointcolour)
    {
    this.point_colour = pointcolour;
    this.point_paint.setColor(this.point_colour);
    }



  /**
   * Maps each point_style_* code to a one-character glyph string; any other code gives "".
   */
  public static String point_code_to_style(int code)
    {
    String rtn;

    switch (code)
      {
      case point_style_rectangle: rtn = "\u25A0"; break;
      case point_style_circle: rtn = "\u25CF"; break;
      case point_style_triangle: rtn = "\u25B2"; break;
      case point_style_down_triangle: rtn = "\u25BC"; break;
      case point_style_cross: rtn = "+"; break;
      case point_style_diag_cross: rtn = "\u2717"; break;
      case point_style_star: rtn = "\u2605"; break;
      case point_style_diamond: rtn = "\u2666"; break;
      case point_style_small_dot: rtn = "\u2022"; break;
      case point_style_left_triangle: rtn = "\u25C0"; break;
      case point_style_right_triangle: rtn = "\u25B6"; break;
      default: rtn = ""; break;
      }

    return (rtn);
    }



  // |--------------
  // | draw helpers

  private void draw_lines(Canvas canvas)
    {
    int i, last_point_index;
    float x1, y1, x2, y2, rect_left, rect_right;
    CsiGraphPoint last_point, this_point, last_drawn_point, next_point;
    CsiGraphAxis axis_x, axis_y;

    // Nothing is drawn without points or with a width of zero or less.
    if ((this.data.size() > 0) && (this.line_width > 0))
      {
      axis_x = this.owner.bottom_axis;
      if (this.axis == axis_left)
        axis_y = this.owner.left_axis;
      else
        axis_y = this.owner.right_axis;

      // Reapplied on each draw, so a direct assignment to line_width still takes effect.
      this.line_paint.setStrokeWidth(this.line_width);

      // draw a line for every adjacent point pair (except if either is NAN)
      // and not if both are off
      // to the left or right of the plot_rect
      last_point = null;
      last_drawn_point = null;
      rect_left = this.owner.plot_rect.get_left(true);
      rect_right = this.owner.plot_rect.get_right(true);
      for (CsiGraphPoint graph_point : this.data)
        {
        x2 = axis_x.value_to_pos(graph_point.x);
        y2 = axis_y.value_to_pos(graph_point.y);

        // A NaN position breaks the line: last_point is reset so no segment joins across the gap.
        if (Utils.is_nan(x2) || Utils.is_nan(y2))
          last_point = null;
        else
          {
          if (last_point != null)
            {
            // A segment is drawn only when its end point lies horizontally inside plot_rect.
            // Skipped segments still advance last_point.
            if ((x2 >= rect_left) && (x2 <= rect_right))
              {
              // at least one point is visible between left and right, so ask for
              // a line to be drawn segment
              x1 = axis_x.value_to_pos(last_point.x);
              y1 = axis_y.value_to_pos(last_point.y);

              canvas.drawLine(x1, y1, x2, y2, this.line_paint);
              last_drawn_point = graph_point;
              }
            }

          last_point = graph_point;
          }
        }

      // One more segment runs from the last drawn end to the next list entry, so a line leaving
      // past the right edge still reaches it. Example: with points at x positions 10, 50 and 120
      // and a plot from 0 to 100, the loop draws 10 to 50 and this block draws 50 to 120.
      if (last_drawn_point != null)
        {
        last_point_index = this.data.indexOf(last_drawn_point);
        if (last_point_index < this.data.size() - 1)
          {
          // draw a segment from the last drawn point to the next point
          x1 = axis_x.value_to_pos(last_drawn_point.x);
          y1 = axis_y.value_to_pos(last_drawn_point.y);

          next_point = this.data.get(last_point_index + 1);
          x2 = axis_x.value_to_pos(next_point.x);
          y2 = axis_y.value_to_pos(next_point.y);

          canvas.drawLine(x1, y1, x2, y2, this.line_paint);
          }
        }
      }
    }


  // point font is the default font enlarged by point_size
  private CsiFont get_point_font()
    {
    CsiFont rtn;

    rtn = new CsiFont();
    rtn.size += this.point_size;

    return (rtn);
    }


  private void draw_points(Canvas canvas)
    {
    // Points are drawn only with a non-empty glyph, a positive point_size and at least one point.
    if ((this.point_str.length() > 0) && (this.point_size > 0) && (this.data.size() > 0))
      {
      float x, y;
      CsiGraphAxis axis_x, axis_y;
      Rect point_str_size;
      CsiFont font;

      axis_x = this.owner.bottom_axis;
      if (this.axis == axis_left)
        axis_y = this.owner.left_axis;
      else
        axis_y = this.owner.right_axis;

      font = get_point_font();
      font.set_font(this.point_paint);
      // Measured once, because every point uses the same glyph and font.
      point_str_size = font.measure_text(this.point_str, this.point_paint);

      for (CsiGraphPoint graph_point : this.data)
        {
        x = axis_x.value_to_pos(graph_point.x);
        y = axis_y.value_to_pos(graph_point.y);

        // The point must have non-NaN coordinates and lie inside plot_rect. The bottom edge is
        // exclusive; left, right and top are inclusive.
        if ((!Utils.is_nan(x)) && (!Utils.is_nan(y)) &&
            (x >= this.owner.plot_rect.get_left(true)) && (x <= this.owner.plot_rect.get_right(true)) &&
            (y >= this.owner.plot_rect.get_top(true)) && (y < this.owner.plot_rect.get_bottom(true)))
          {
          // Offsets by half the measured width and height so the glyph box is centred on the
          // position.
          font.draw_text(this.point_str, x - point_str_size.width() / 2, y - point_str_size.height() / 2, canvas, this.point_paint);
          }
        }
      }
    }

}
