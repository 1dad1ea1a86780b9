/*
 * Lays out and draws one side of a graph: bottom, left or right. generate_axis_rect must run
 * before draw. It creates the scale, recomputes the value range from the attached series through
 * set_bounds when flagged, asks the scale for labels and minor ticks, and stacks padding, title,
 * labels and scale band into axis_rect. draw then paints the axis line and, when series are
 * attached, the title, labels, ticks and grid from those rectangles and from scale.labels.
 * value_to_pos and pos_to_value map between data values and pixels through scale and scale_rect.
 */
package com.calrivik.coratools.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CsiGraphAxis
{
	// axis types
	public static final int				axis_bottom	= 0;
	public static final int				axis_left	= 1;
	public static final int				axis_right	= 2;

	// axis data
	public int							axis_type;
	/**
	 * Copied into the scale only when the scale is first created, so later changes do not reach an
	 * existing scale.
	 */
	public boolean						time_domain;
	public List<CsiGraphSeries>			traces;

	// title
	public String						title;
	public CsiFont						title_font;
	public int							title_colour;

	// labels
	public String						time_format;
	public CsiFont						labels_font;
	public int							labels_colour;
	public CsiNestedRect				labels_rect;

	// scale
	public CsiGraphScale				scale;
	/**
	 * Created on the first generate_axis_rect call; until then value_to_pos returns 0.
	 */
	public boolean						auto_min;
	/**
	 * When true, set_bounds replaces the matching limit with the extreme of the valid series
	 * bounds; set_min_max clears both flags.
	 */
	public boolean						auto_max;
	public Number						min_value;
	public Number						max_value;
	/**
	 * Starts true so the first layout computes bounds; set_bounds clears it and set_min_max sets
	 * it again, while adding or removing series does not.
	 */
	public boolean						bounds_have_changed;

	// ticks and grid lines
	public float						major_grid_pen_width;
	public int							major_grid_pen_colour;
	public int							major_grid_line_style;
	public float						major_ticks_width;
	public int							major_ticks_colour;
	public float						minor_ticks_width;
	public int							minor_ticks_colour;
	/**
	 * Holds data values, not pixels; they are converted with value_to_pos at draw time.
	 */
	public List<Number>					minor_ticks;
	public float						axis_pen_width;
	public int							axis_pen_colour;

	// calculated rectangles
	public CsiNestedRect				axis_rect;
	public CsiNestedRect				title_rect;
	public CsiNestedRect				scale_rect;

	public boolean						prevent_grid; // use to avoid grid lines

	public CsiGraphAxis(int new_type)
	{
		axis_type = new_type;

		// title
		title_font = new CsiFont();
		title_colour = Color.BLACK;

		// labels
		traces = new ArrayList<CsiGraphSeries>();
		// Because this is not empty, the format chosen from the span in generate_axis_rect applies
		// only if this is set to an empty string.
		time_format = "%Y-%m-%d %H:%M:%S%x"; // default
		auto_min = true;
		auto_max = true;
		labels_font = new CsiFont();
		labels_colour = Color.BLACK;

		// ticks and grid lines
		major_grid_pen_width = 1;
		major_grid_pen_colour = Color.LTGRAY;
		major_grid_line_style = 0; // solid
		major_ticks_width = 2;
		major_ticks_colour = Color.BLACK;
		// A width of zero or less turns minor ticks off, and generate_axis_rect then clears the
		// list.
		minor_ticks_width = -1;
		minor_ticks_colour = Color.LTGRAY;
		axis_pen_width = 2;
		axis_pen_colour = Color.BLACK;

		// other
		prevent_grid = false;
		minor_ticks = new ArrayList<Number>();
		time_domain = (axis_type == axis_bottom);
		bounds_have_changed = true;

		// Range used until set_bounds first runs.
		min_value = -0.5;
		max_value = 0.5;
	}

	/* trace methods */

	public void add_series(CsiGraphSeries new_series)
	{
		traces.add(new_series);
	}

	public void remove_series(CsiGraphSeries remove_series)
	{
		traces.remove(remove_series);
	}

	/* drawing methods */
	public CsiNestedRect generate_axis_rect(float breadth, Paint context)
	{
		// invalidate old rectangles
		axis_rect = new CsiNestedRect();

		// The scale is built once and reused; later calls refresh only its size, which is the
		// length in pixels along the axis, and its time format.
		if (scale == null)
		{
			scale = new CsiGraphScale();
			scale.time_domain = time_domain;
			scale.time_format = time_format;

			if (axis_type == axis_bottom)
			{
				scale.vertical = false;
				scale.time_domain = time_domain;
			}
			else
			{
				scale.vertical = true;
			}
			scale.time_format = time_format;
		}
		scale.size = breadth;
		scale.time_format = time_format;

		// set min and max values for this axis based on what series are being drawn

		if (traces.size() > 0)
		{
			// Reached only when series are attached; otherwise an empty axis_rect is returned. The
			// title rectangle is rebuilt on each pass.
			title_rect = null;

			if (title != null && title.length() > 0)
			{
				Rect text_bounds = title_font.measure_text(title, context);

				// if vertical, need to adjust so that title fits on scale
				title_rect = new CsiNestedRect();
				// A vertical title is drawn rotated 90 degrees, so its sides swap: text measuring
				// 80 by 12 pixels takes a rectangle 12 wide and 80 high.
				if (scale.vertical)
				{
					title_rect.set_width(text_bounds.height());
					title_rect.set_height(text_bounds.width());
				}
				else
				{
					title_rect.set_width(text_bounds.width());
					title_rect.set_height(text_bounds.height());
				}
			}

			// Bounds are recomputed only when flagged, so an auto-scaled axis does not follow new
			// data until bounds_have_changed is set again.
			if (bounds_have_changed == true)
			{
				set_bounds();
			}

			// determine scale and minor label rectangles

			if (scale.vertical == true)
			{
				// With the default pen width of 2 the band is 7 + 2 = 9 pixels thick.
				float scale_breadth = 7; // 3 + 1 + 3 plus any axis pen size

				if (axis_pen_width > 0)
				{
					scale_breadth += axis_pen_width;
				}

				scale_rect = new CsiNestedRect(scale_breadth, breadth);
			}
			else
			{
				float scale_breadth = 7; // 3 + 1 + 3 plus any axis pen size

				if (axis_pen_width > 0)
				{
					scale_breadth += axis_pen_width;
				}

				scale_rect = new CsiNestedRect(breadth, scale_breadth);
			}

			if (scale.time_domain == true && scale.time_format.length() == 0)
			{
				long duration = max_value.longValue() - min_value.longValue();

				if (duration > 86400000)
				{ // more than a day, display in dates
					scale.time_format = "%m-%d %H:%M";
				}
				else if (duration > 3600000)
				{ // more than 1 hour, display in hours
					scale.time_format = "%H:%M";
				}
				else
				{
					scale.time_format = "%H:%M:%S%x";
				}
			}

			// Labels and minor ticks are regenerated only when Utils.is_nan flags neither limit;
			// otherwise the previous labels_rect and minor_ticks stay in use.
			if (!Utils.is_nan(min_value.doubleValue()) && !Utils.is_nan(max_value.doubleValue()))
			{
				List<CsiGraphLabel> labels = scale.generate_labels(min_value, max_value, context);

				labels_rect = new CsiNestedRect();

				for (CsiGraphLabel label : labels)
				{
					labels_rect.add_child(label.rect);
				}

				// is this appropriate, or do we want to limit range to highest major tick interval ?
				if (minor_ticks_width > 0 && scale.label_interval.doubleValue() > 0.001)
				{ // get minor ticks so that they can be positioned and drawn
					// Minor ticks are requested only when the label interval exceeds 0.001. The
					// call passes twice the minor tick width and Integer.MAX_VALUE, widened to
					// long.
					long interval = Integer.MAX_VALUE;
					minor_ticks = scale.generate_minor_ticks(minor_ticks_width * 2, interval);
				}
				else
				{
					minor_ticks.clear();
				}
			}

			// arrange possible overlapping children
			if (axis_type == axis_bottom)
			{
				axis_rect.add_child(scale_rect);
				axis_rect.add_child(labels_rect);

				if (title_rect != null)
				{
					// Centring on half the breadth places the title at the middle of the axis
					// length.
					title_rect.centre_cx(breadth / 2);
					axis_rect.add_child(title_rect);
				}

				axis_rect.add_child(new CsiNestedRect(3, 2)); // minimum_padding

				axis_rect.stack_vertical();
			}
			else if (axis_type == axis_left)
			{
				// The left axis adds its children in the reverse of the right axis order, padding
				// first and scale band last.
				axis_rect.add_child(new CsiNestedRect(2, 3)); // minimum_padding

				if (title_rect != null)
				{
					title_rect.centre_cy(breadth / 2);
					axis_rect.add_child(title_rect);
				}

				axis_rect.add_child(labels_rect);
				axis_rect.add_child(scale_rect);

				axis_rect.stack_horizontal();
			}
			else
			{
				// axis_right

				axis_rect.add_child(scale_rect);
				axis_rect.add_child(labels_rect);

				if (title_rect != null)
				{
					title_rect.centre_cy(breadth / 2);
					axis_rect.add_child(title_rect);
				}

				axis_rect.add_child(new CsiNestedRect(3, 2)); // minimum_padding

				axis_rect.stack_horizontal();
			}
		}

		return axis_rect;
	}

	public void draw(Canvas context, CsiNestedRect axis_bounds)
	{
		// The axis line is drawn even without series; the title, labels, ticks and grid need at
		// least one series and a prior layout.
		draw_axis(context, axis_bounds);

		if (traces.size() > 0)
		{
			draw_title(context);
			draw_labels(context);
			draw_minor_ticks(context);
			draw_major_ticks(context);
			draw_grid(context, axis_bounds);
		}
	}

	// methods for converting between value and position (in pixels)

	public float value_to_pos(Number value)
	{
		float rtn = 0;

		if (scale != null)
		{
			// The scale position is offset by where scale_rect sits: along x for the bottom axis
			// and along y for the side axes.
			float pos = scale.value_to_pos(value);

			switch (axis_type)
			{
				case axis_bottom:
					rtn = scale_rect.translate_point(pos, 0).x;
					break;
				case axis_left:
				case axis_right:
					rtn = scale_rect.translate_point(0, pos).y;
					break;
			}
		}

		return rtn;
	}

	public boolean value_is_visible(Number value)
	{
		boolean rtn = false;

		if (max_value != null && min_value != null)
		{
			// Both limits are inclusive: with min 0 and max 10, both 0 and 10 count as visible.
			if (value.doubleValue() >= min_value.doubleValue() && value.doubleValue() <= max_value.doubleValue())
			{
				rtn = true;
			}
		}

		return rtn;
	}

	public Number pos_to_value(float pos)
	{
		Number rtn = 0.0;

		// Inverse of value_to_pos; it returns 0.0 until a layout has created scale_rect.
		if (scale_rect != null)
		{
			float point = 0;

			switch (axis_type)
			{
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
		return rtn;
	}

	/* other methods */
	private void set_bounds()
	{
		int series_count = 0; // only trusted if series has real bounds

		// With both auto flags off, the preset limits go straight to the range checks below.
		if (auto_max || auto_min)
		{

			if (auto_min)
			{
				// Starting from the opposite extremes lets the first valid series bound always
				// replace them.
				min_value = Double.MAX_VALUE;
			}

			if (auto_max)
			{
				max_value = -Double.MAX_VALUE;
			}

			// find min/max values from all traces, obey auto min and max settings
			for (CsiGraphSeries series : traces)
			{
				CsiGraphSeriesBounds series_bounds = series.get_bounds();

				// Series with no bounds object or with BoundsValid false are skipped and do not
				// count toward series_count.
				if (series_bounds != null && series.BoundsValid)
				{
					series_count++;

					// the bottom axis uses the x bounds, the others the y bounds
					if (axis_type == axis_bottom)
					{
						if (auto_min == true && series_bounds.min_x.doubleValue() < min_value.doubleValue())
						{
							min_value = series_bounds.min_x;
						}

						if (auto_max == true && series_bounds.max_x.doubleValue() > max_value.doubleValue())
						{
							max_value = series_bounds.max_x;
						}
					}
					else
					{
						if (auto_min == true && series_bounds.min_y.doubleValue() < min_value.doubleValue())
						{
							min_value = series_bounds.min_y;
						}

						if (auto_max == true && series_bounds.max_y.doubleValue() > max_value.doubleValue())
						{
							max_value = series_bounds.max_y;
						}
					}
				}
			}

			// If no series contributed, both limits are replaced, even a manual one: a time axis
			// gets one hour ending at LoggerDate.system().get_elapsed() divided by nsec_per_msec,
			// any other axis gets -0.05 to 0.05.
			if (series_count == 0)
			{
				// have traces, but values totally unknown
				if (scale.time_domain == true)
				{
					max_value = ((LoggerDate.system().get_elapsed() / LoggerDate.nsec_per_msec));
					min_value = (max_value.longValue() - 3600000L);
				}
				else
				{
					max_value = 0.05;
					min_value = -0.05;
				}

			}
		}

		// An inverted range, which manual limits can produce, falls back to -0.5 to 0.5.
		if (min_value.doubleValue() > max_value.doubleValue())
		{
			min_value = -0.5;
			max_value = 0.5;
		}

		if (scale.time_domain == true)
		{
			// Very short spans are widened from min: a time range of 5000 to 5003 becomes 5000 to
			// 5010, and a value range narrower than 0.001 becomes exactly 0.001 wide.
			if (Math.abs(max_value.longValue() - min_value.longValue()) < 10)
			{
				max_value = (min_value.longValue() + 10);
			}
		}
		else if (Math.abs(max_value.doubleValue() - min_value.doubleValue()) < 0.001)
		{
			max_value = (min_value.doubleValue() + 0.001);
		}

		// if no traces given for axis, then make displayed duration 1 hour, beginning at 00:00:00
		if (scale.time_domain == true && traces.size() == 0)
		{
			min_value = 0L;
			max_value = 3600000L; // 1 hour
		}

		// expand slightly
		if (series_count != 0)
		{
			// Adds 5% of the span above and then below; min uses the already widened max, so 0 to
			// 100 becomes -5.25 to 105. The limits become Double values here, even on a time axis.
			max_value = (max_value.doubleValue() + ((max_value.doubleValue() - min_value.doubleValue()) * 0.05));
			min_value = (min_value.doubleValue() - ((max_value.doubleValue() - min_value.doubleValue()) * 0.05));
		}

		// Bounds stay fixed until bounds_have_changed is set again, for example by set_min_max.
		bounds_have_changed = false;
	}

	public void set_min_max(Number min_value_set, Number max_value_set)
	{
		// constrain to preset min and max scales
		min_value = min_value_set;
		max_value = max_value_set;

		auto_max = false;
		auto_min = false;

		bounds_have_changed = true;
	}

	private void draw_title(Canvas canvas)
	{

		if (title != null && title.length() > 0)
		{
			Paint paint = new Paint();
			paint.setColor(title_colour);

			// save and restore keep the rotation from affecting later drawing on the canvas.
			canvas.save();

			float title_x = title_rect.get_left(true);
			float title_y = title_rect.get_top(true);
			// A vertical title rotates 90 degrees clockwise about the rectangle's top-right
			// corner, so the text runs downward inside the rectangle.
			if (scale.vertical == true)
			{
				title_x = title_rect.get_right(true);
				canvas.rotate(90, title_x, title_y);
			}
			title_font.draw_text(title, title_x, title_y, canvas, paint);
			canvas.restore();
		}
	}

	private void draw_axis(Canvas canvas, CsiNestedRect axis_bounds)
	{

		if (axis_pen_width > 0)
		{// draw axis line
			float start_x = 0;
			float end_x = 0;
			float start_y = 0;
			float end_y = 0;

			Paint paint = new Paint();

			// The line follows the bottom edge of axis_bounds for the bottom axis, and its left or
			// right edge for the side axes.
			switch (axis_type)
			{
				case axis_bottom:
					start_x = (axis_bounds.get_left(true));
					end_x = (axis_bounds.get_right(true));
					start_y = end_y = (axis_bounds.get_bottom(true));

					break;
				case axis_left:
					start_y = (axis_bounds.get_top(true));
					end_y = (axis_bounds.get_bottom(true));
					start_x = end_x = (axis_bounds.get_left(true));
					break;
				case axis_right:
					start_y = (axis_bounds.get_top(true));
					end_y = (axis_bounds.get_bottom(true));
					start_x = end_x = (axis_bounds.get_right(true));
					break;
			}

			paint.setStrokeWidth(axis_pen_width);
			paint.setColor(axis_pen_colour);

			canvas.drawLine(start_x, start_y, end_x, end_y, paint);
		}
	}

	private void draw_labels(Canvas canvas)
	{
		// Uses the labels the scale stored during the last generate_labels call in
		// generate_axis_rect.
		List<CsiGraphLabel> labels = scale.labels;
		CsiGraphLabel label;
		int label_count = labels.size();
		// Each label is drawn inset one pixel from its rectangle's top-left corner.
		int border = 1;

		if (label_count > 0)
		{
			Paint paint = new Paint();

			paint.setColor(labels_colour);

			Iterator<CsiGraphLabel> iterator = labels.iterator();

			while (iterator.hasNext())
			{
				label = iterator.next();
				labels_font.draw_text(label.label, label.rect.get_left(true) + border, label.rect.get_top(true)
						+ border, canvas, paint);

			}
		}
	}

	private void draw_minor_ticks(Canvas canvas)
	{
		float scale_tick_pos = 0; // horizontal or vertical position along axis of tick, depends if vertical scale
		float inner_pos = 0; // end of the minor tick mark at the scale edge
		float outer_pos = 0; // other end of the minor tick mark, three quarters across the scale

		if (minor_ticks != null && minor_ticks.size() > 0 && minor_ticks_width > 0)
		{
			Paint paint = new Paint();

			paint.setColor(minor_ticks_colour);
			paint.setStrokeWidth(minor_ticks_width);

			for (Number tick : minor_ticks)
			{
				float position = value_to_pos(tick);

				switch (axis_type)
				{
					case axis_bottom:
						scale_tick_pos = position;

						outer_pos = scale_rect.get_top(true);
						// A minor tick covers three quarters of the band starting from the outer
						// edge; for a 9 pixel band that is 6.75 pixels.
						inner_pos = outer_pos + ((scale_rect.get_height() * 0.75f));
						canvas.drawLine(scale_tick_pos, outer_pos, scale_tick_pos, inner_pos, paint);
						break;

					case axis_left:
						scale_tick_pos = position;

						inner_pos = scale_rect.get_right(true);
						outer_pos = inner_pos - ((scale_rect.get_width() * 0.75f));
						canvas.drawLine(inner_pos, scale_tick_pos, outer_pos, scale_tick_pos, paint);
						break;
					case axis_right:
						scale_tick_pos = position;

						inner_pos = scale_rect.get_left(true);
						outer_pos = inner_pos + ((scale_rect.get_width() * 0.75f));
						canvas.drawLine(inner_pos, scale_tick_pos, outer_pos, scale_tick_pos, paint);
						break;
				}

			}
		}
	}

	private void draw_major_ticks(Canvas canvas)
	{
		List<CsiGraphLabel> labels = scale.labels;

		if (major_ticks_width > 0 && labels.size() > 0)
		{
			Paint paint = new Paint();
			paint.setColor(major_ticks_colour);
			paint.setStrokeWidth(major_ticks_width);

			for (CsiGraphLabel label : labels)
			{
				float start_x = 0;
				float start_y = 0;
				float end_x = 0;
				float end_y = 0;

				float position = value_to_pos(label.value);

				switch (axis_type)
				{
					// Major ticks cross the full scale band at each label's value.
					case axis_left:
					case axis_right:
						start_y = end_y = position;
						start_x = (scale_rect.get_left(true));
						end_x = (scale_rect.get_right(true));
						break;
					case axis_bottom:
						start_x = end_x = position;
						start_y = (scale_rect.get_top(true));
						end_y = (scale_rect.get_bottom(true));
						break;
				}
				canvas.drawLine(start_x, start_y, end_x, end_y, paint);
			}
		}
	}

	private void draw_grid(Canvas canvas, CsiNestedRect axis_bounds)
	{
		if (!prevent_grid)
		{
			List<CsiGraphLabel> labels = scale.labels;

			if (labels.size() > 0 && major_grid_pen_width > 0)
			{
				Paint paint = new Paint();
				paint.setColor(major_grid_pen_colour);
				paint.setStrokeWidth(major_grid_pen_width);

				for (CsiGraphLabel label : labels)
				{
					float start_x = 0;
					float start_y = 0;
					float end_x = 0;
					float end_y = 0;

					float position = value_to_pos(label.value);

					switch (axis_type)
					{
						// Grid lines span the whole axis_bounds passed in, perpendicular to the
						// axis, at each label's value.
						case axis_bottom:
							start_x = end_x = position;
							start_y = (axis_bounds.get_top(true));
							end_y = (axis_bounds.get_bottom(true));
							break;
						case axis_left:
						case axis_right:
							start_y = end_y = position;
							start_x = (axis_bounds.get_left(true));
							end_x = (axis_bounds.get_right(true));
							break;
					}
					canvas.drawLine(start_x, start_y, end_x, end_y, paint);
				}
			}
		}
	}
}
