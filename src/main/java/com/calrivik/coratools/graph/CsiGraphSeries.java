/*
 * Holds one plotted data series (its points, line and marker styling, and legend geometry) and
 * draws it onto a Canvas through the axes and plot rectangle of its owning CsiGraphView. Points
 * enter through on_new_point, which flags the owner's axes for rescaling and keeps time-domain
 * data ordered; get_bounds then reports the x/y extent of the points that count. make_legend_rect
 * must run before draw_legend, because it measures the text and builds the legend rectangles that
 * draw_legend positions against. Drawing and hit testing dereference owner, so it must be set
 * first.
 */
package com.calrivik.coratools.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;

import com.calrivik.coratools.Utils;

import java.util.Collections;
import java.util.LinkedList;

public class CsiGraphSeries
{
	public String label;
	public int line_type;
	/**
	 * axis_left picks the owner's left axis for y; any other value uses the right axis.
	 */
	public int axis;
	public int line_colour;
	public float line_width;
	/**
	 * Glyph drawn at each point; when empty, draw_points draws nothing and make_legend_rect
	 * measures a space instead.
	 */
	public String point_str;
	public int point_colour;
	/**
	 * Added to the default CsiFont size to make the marker font; zero or less turns markers off in
	 * draw_points.
	 */
	public float point_size;
	public LinkedList<CsiGraphPoint> data;
	public byte data_type;
	/**
	 * Set by each get_bounds call: true only when at least one point contributed to the extents.
	 */
	public boolean BoundsValid;
	/**
	 * When true, get_bounds ignores the bottom axis's current min/max window and spans every
	 * non-NaN point.
	 */
	public boolean full_bounds;
	public CsiGraphView owner;
	/**
	 * Filled by make_legend_rect and read again by draw_legend to centre the symbol glyph.
	 */
	private Rect title_size;
	private Rect symbol_size;
	public CsiNestedRect legend_title_rect;
	public CsiNestedRect legend_symbol_rect;
	
	private Paint line_paint;
	private Paint point_paint;
	private Paint legend_paint;
	
	/**
	 * line_paint gets no path effect here, which matches the line_solid default; the setters below
	 * keep the paints in step with the fields.
	 */
	public CsiGraphSeries(String label_)
	{
		title_size = new Rect();
		symbol_size = new Rect();
		line_paint = new Paint();
		point_paint = new Paint();
		legend_paint = new Paint();
		BoundsValid = false;
		full_bounds = false;
		label = label_;
		line_type = line_solid;
		axis = axis_left;
		line_colour = Color.RED;
		line_width = 1;
		point_str = "";
		point_colour = Color.RED;
		point_size = 2;
		line_paint.setColor(line_colour);
		line_paint.setAntiAlias(true);
		line_paint.setStrokeWidth(line_width);
		point_paint.setColor(point_colour);
		data = new LinkedList<CsiGraphPoint>();
	}
	
	/**
	 * Skips points with a NaN coordinate; the first point that counts seeds all four extremes and
	 * later ones widen them. Example: points (1,5), (3,2), (9,7) with the bottom axis window 0..4
	 * give x 1..3 and y 2..5, because x = 9 falls outside the window.
	 */
	CsiGraphSeriesBounds get_bounds()
	{
		CsiGraphSeriesBounds rtn = new CsiGraphSeriesBounds();
		int valid_count = 0;
		for (CsiGraphPoint point : data)
		{
			if ((!Utils.is_nan(point.x.doubleValue())) && (!Utils.is_nan(point.y.doubleValue())))
			{
				// A point counts if full_bounds is set, the axis has no min yet, or x lies in
				// [min, max] inclusive; when min_value is set, max_value is read as well.
				if (full_bounds || (owner.bottom_axis.scale.min_value == null) || ((owner.bottom_axis.scale.min_value != null) && (point.x.doubleValue() >= owner.bottom_axis.scale.min_value.doubleValue()) && (point.x.doubleValue() <= owner.bottom_axis.scale.max_value.doubleValue())))
				{
					if (valid_count++ == 0)
					{
						rtn.min_x = rtn.max_x = point.x;
						rtn.min_y = rtn.max_y = point.y;
					}
					else
					{
						if (point.x.doubleValue() < rtn.min_x.doubleValue()) rtn.min_x = point.x;
						if (point.x.doubleValue() > rtn.max_x.doubleValue()) rtn.max_x = point.x;
						if (point.y.doubleValue() < rtn.min_y.doubleValue()) rtn.min_y = point.y;
						if (point.y.doubleValue() > rtn.max_y.doubleValue()) rtn.max_y = point.y;
					}
				}
			}
		}
		// With nothing counted, a default box of x -3,600,000..0 and y -0.5..0.5 is returned so
		// the axes still get a non-empty range.
		if (valid_count == 0)
		{
			rtn.min_x = -1L * 3600 * 1000;
			rtn.max_x = 0;
			rtn.min_y = -0.5;
			rtn.max_y = 0.5;
		}
		BoundsValid = valid_count != 0;
		return rtn;
	}
	
	/**
	 * The bottom axis and whichever vertical axis this series uses are flagged as changed so the
	 * owner recomputes their bounds.
	 */
	public void on_new_point(CsiGraphPoint point)
	{
		if (owner != null)
		{
			owner.bottom_axis.bounds_have_changed = true;
			if (axis == axis_left) owner.left_axis.bounds_have_changed = true;
			else owner.right_axis.bounds_have_changed = true;
		}
		point.owner = this;
		// In a time-domain graph a point whose x, compared as a long, is past the last one is
		// appended directly; otherwise binarySearch on the point ordering finds its slot. Example:
		// x values 10, 20, 30 and a new 25 give -3, decoded to index 2.
		if ((owner != null) && owner.bottom_axis.time_domain && (data.size() > 0))
		{
			CsiGraphPoint last = data.get(data.size() - 1);
			if (point.x.longValue() > last.x.longValue()) data.add(point);
			else
			{
				int insertion_point = Collections.binarySearch(data, point);
				if (insertion_point >= 0) data.add(insertion_point, point);
				else data.add(-insertion_point - 1, point);
			}
		}
		else data.add(point);
	}
	
	/**
	 * Removes every point with x strictly below value and clears its owner link; i only advances
	 * when a point is kept, because removal shifts the next point into slot i.
	 */
	public void discard_points_older_than(Number value)
	{
		for (int i = 0 ; i < data.size() ; )
		{
			CsiGraphPoint point = data.get(i);
			if (point.x.doubleValue() < value.doubleValue())
			{
				point.owner = null;
				data.remove(i);
			}
			else ++i;
		}
	}
	
	/**
	 * Builds a nested layout: a 2x3 spacer, a row of spacer, symbol, spacer, title, spacer, then
	 * another 2x3 spacer, stacked vertically. The font settings are applied to the caller's Paint
	 * and stay on it afterwards.
	 */
	public CsiNestedRect make_legend_rect(CsiFont font, Paint context)
	{
		String point = point_str;
		if (point.length() == 0) point = " ";
		
		CsiNestedRect rtn = new CsiNestedRect();
		CsiNestedRect middle_rect = new CsiNestedRect();
		CsiFont symbol_font = get_point_font();
		float symbol_width;
		
		font.set_font(context);
		context.getTextBounds(label, 0, label.length(), title_size);
		symbol_font.set_font(context);
		context.getTextBounds(point, 0, point.length(), symbol_size);
		
		// The symbol area is three glyph widths but at least 50: a 12-wide glyph gives 50, a
		// 20-wide glyph gives 60.
		symbol_width = 3 * symbol_size.width();
		if (symbol_width < 50) symbol_width = 50;
		
		legend_title_rect = new CsiNestedRect(title_size.width(), title_size.height());
		legend_symbol_rect = new CsiNestedRect(symbol_width, symbol_size.height());
		rtn.add_child(new CsiNestedRect(2,3));
		middle_rect.add_child(new CsiNestedRect(3,2));
		middle_rect.add_child(legend_symbol_rect);
		middle_rect.add_child(new CsiNestedRect(3,2));
		middle_rect.add_child(legend_title_rect);
		middle_rect.add_child(new CsiNestedRect(3,2));	
		// Centres the symbol on half the title height before stacking; stack_horizontal keeps each
		// child's top, so this vertical centring survives.
		legend_symbol_rect.centre_cy(legend_title_rect.get_height() / 2.0f);
		middle_rect.stack_horizontal();
		rtn.add_child(middle_rect);
		rtn.add_child(new CsiNestedRect(2,3));
		rtn.stack_vertical();		
		return rtn;
	}
	
	public void draw(Canvas canvas)
	{
		draw_lines(canvas);
		draw_points(canvas);
	}
	
	public void draw_legend(Canvas canvas, CsiFont font)
	{
		CsiFont point_font = get_point_font();
		
		legend_paint.setColor(point_colour);
		// The glyph's left edge is the symbol centre minus half the width measured in
		// make_legend_rect.
		point_font.draw_text(point_str,
				legend_symbol_rect.get_centre(true).x - (symbol_size.width() / 2), 
				legend_symbol_rect.get_top(true), 
				canvas, 
				legend_paint);
		legend_paint.setStrokeWidth(line_width);
		legend_paint.setColor(line_colour);
		// The sample line spans the whole symbol rect through its centre, with the same dash
		// pattern as the plotted line.
		legend_paint.setPathEffect(line_type_to_path_effect(line_type));
		canvas.drawLine(legend_symbol_rect.get_left(true), 
				legend_symbol_rect.get_centre(true).y, 
				legend_symbol_rect.get_right(true), 
				legend_symbol_rect.get_centre(true).y, 
				legend_paint);
		// legend_paint is reused across calls, so colour and path effect are reset before the
		// label is drawn.
		legend_paint.setColor(Color.BLACK);
		legend_paint.setPathEffect(null);
		font.draw_text(label, 
				legend_title_rect.get_left(true), 
				legend_title_rect.get_top(true), 
				canvas, 
				legend_paint);
	}
	
	/**
	 * Returns the candidate nearest Centre (given in screen positions) that lies strictly within
	 * radius; last_distance starts above radius so the first in-range point wins, ties keep the
	 * earlier point, and null means none qualified.
	 */
	public CsiGraphPoint hit_test_for_centre(CsiGraphPoint Centre, double radius)
	{
		double distance;
		double last_distance = radius + 1.0;
		CsiGraphPoint rtn = null;
		
		for (CsiGraphPoint candidate:data)
		{
			distance = distance_between_graph_point(candidate, Centre);
			if ((distance < radius) && (distance < last_distance))
			{
				last_distance = distance;
				rtn = candidate;
			}
		}
		return rtn;
	}
	
	/**
	 * Maps graph_point through the bottom axis and this series' vertical axis, then takes the
	 * Euclidean distance in screen units: mapped (100,50) against (103,54) gives 5.
	 */
	public double distance_between_graph_point(CsiGraphPoint graph_point, CsiGraphPoint screen_point)
	{
		double graph_x = owner.bottom_axis.value_to_pos(graph_point.x);
		double graph_y;
		
		if (axis == CsiGraphSeries.axis_left) graph_y = owner.left_axis.value_to_pos(graph_point.y);
		else graph_y = owner.right_axis.value_to_pos(graph_point.y);
		double distance_x = graph_x - screen_point.x.doubleValue();
		double distance_y = graph_y - screen_point.y.doubleValue();
		return Math.sqrt(distance_x * distance_x + distance_y * distance_y);
	}
	
	public void set_line_width(int width)
	{
		line_width = width;
		line_paint.setStrokeWidth(line_width);
	}
	
	public void set_line_style(int type)
	{
		line_type = type;
		line_paint.setPathEffect(line_type_to_path_effect(type));
	}
	
	/**
	 * Arrays are on/off lengths in pixels, e.g. line_dash draws 30 then skips 10; line_solid and
	 * any unknown type return null, a plain line.
	 */
	static public PathEffect line_type_to_path_effect(int type)
	{
		PathEffect rtn = null;
		switch (type)
		{
			case line_solid: break;
			case line_dash: rtn = new DashPathEffect(new float[]{30,10},0); break;
			case line_dot: rtn = new DashPathEffect(new float[]{5,5},0); break;
			case line_dash_dot: rtn = new DashPathEffect(new float[]{20,10,5,10},0); break;
			case line_dash_dot_dot: rtn = new DashPathEffect(new float[]{20,10,5,10,5,10},0); break;
		}
		return rtn;
	}
	
	public void set_point_style(int code)
	{
		point_str = point_code_to_style(code);
	}
	
	public void set_line_colour(int linecolour)
	{
		line_colour = linecolour;
		line_paint.setColor(line_colour);
	}
	
	public void set_point_colour(int pointcolour)
	{
		point_colour = pointcolour;
		point_paint.setColor(point_colour);
	}
	
	/**
	 * Unknown codes return an empty string, which turns markers off.
	 */
	static public String point_code_to_style(int code)
	{
		String rtn;
		
		switch (code)
		{
			case point_style_nothing: rtn = ""; break;
			case point_style_small_dot: rtn = "\u2022"; break;
			case point_style_rectangle: rtn = "\u25A0"; break;
			case point_style_circle: rtn = "\u25CF"; break;
			case point_style_diag_cross: rtn = "\u2717"; break;
			case point_style_star: rtn = "\u2605"; break;
			case point_style_diamond: rtn = "\u2666"; break;
			case point_style_triangle: rtn = "\u25B2"; break;
			case point_style_down_triangle: rtn = "\u25BC"; break;
			case point_style_left_triangle: rtn = "\u25C0"; break;
			case point_style_right_triangle: rtn = "\u25B6"; break;
			case point_style_cross: rtn = "+"; break;
			default: rtn = "";
		}
		return rtn;
	}

	public static final int line_solid = 0;
	public static final int line_dash = 1;
	public static final int line_dot = 2;
	public static final int line_dash_dot = 3;
	public static final int line_dash_dot_dot = 4;

	public static final int axis_left = 0;
	public static final int axis_right = 1;

	/**
	 * Codes run 0..11 in no declared order; point_styles_count is how many there are.
	 */
	public static final int point_style_nothing = 9;
	public static final int point_style_small_dot = 8;
	public static final int point_style_rectangle = 0;
	public static final int point_style_circle = 1;
	public static final int point_style_diag_cross = 5;
	public static final int point_style_cross = 4;
	public static final int point_style_star = 6;
	public static final int point_style_diamond = 7;
	public static final int point_style_triangle = 2;
	public static final int point_style_down_triangle = 3;
	public static final int point_style_left_triangle = 10;
	public static final int point_style_right_triangle = 11;
	public static final int point_styles_count = 12;
	
	/**
	 * Walks points in list order and draws a segment from the previous valid point only when the
	 * current point's x lies inside the plot's horizontal span; a NaN position breaks the line. A
	 * segment entering from the left edge is drawn, because last_point is updated even when
	 * nothing is drawn.
	 */
	private void draw_lines(Canvas canvas)
	{
		if ((data.size() > 0) && (line_width > 0))
		{
			CsiGraphAxis domain_axis = owner.bottom_axis;
			CsiGraphAxis range_axis;
			if (axis == axis_left) range_axis = owner.left_axis;
			else range_axis = owner.right_axis;
			float x1;
			float y1;
			float x2;
			float y2;
			CsiGraphPoint last_point = null;
			CsiGraphPoint last_drawn_point = null;
			float rect_left = owner.plot_rect.get_left(true);
			float rect_right = owner.plot_rect.get_right(true);
			
			line_paint.setStrokeWidth(line_width);
			for (CsiGraphPoint point:data)
			{
				x2 = domain_axis.value_to_pos(point.x);
				y2 = range_axis.value_to_pos(point.y);
				if (Utils.is_nan(x2) || Utils.is_nan(y2)) last_point = null;
				else
				{
					if ((last_point != null) && (x2 >= rect_left) && (x2 <= rect_right))
					{
						x1 = domain_axis.value_to_pos(last_point.x);
						y1 = range_axis.value_to_pos(last_point.y);
						canvas.drawLine(x1, y1, x2, y2, line_paint);
						last_drawn_point = point;
					}
					last_point = point;
				}
			}
			// One extra segment runs from the last drawn point to the next point in the list so
			// the line continues past the right edge: with 8 points and the last inside at index
			// 5, segment 5→6 is drawn.
			if (last_drawn_point != null)
			{
				int last_point_index = data.indexOf(last_drawn_point);
				if (last_point_index < (data.size() - 1))
				{
					x1 = domain_axis.value_to_pos(last_drawn_point.x);
					y1 = range_axis.value_to_pos(last_drawn_point.y);
					last_drawn_point = data.get(last_point_index + 1);
					x2 = domain_axis.value_to_pos(last_drawn_point.x);
					y2 = range_axis.value_to_pos(last_drawn_point.y);
					canvas.drawLine(x1, y1, x2, y2, line_paint);
				}
			}
		}
	}
	
	/**
	 * A new CsiFont is built on each call, so the marker size follows point_size changes.
	 */
	private CsiFont get_point_font()
	{
		CsiFont rtn = new CsiFont();
		rtn.size += point_size;
		return rtn;
	}
	
	/**
	 * The glyph is measured once, then centred on each mapped position; only points inside the
	 * plot rect are drawn, with the top edge included and the bottom edge excluded.
	 */
	private void draw_points(Canvas canvas)
	{
		if ((point_str.length() > 0) && (point_size > 0) && (data.size() > 0))
		{
			CsiGraphAxis domain_axis = owner.bottom_axis;
			CsiGraphAxis range_axis;
			if (axis == axis_left) range_axis = owner.left_axis;
			else range_axis = owner.right_axis;
			float x;
			float y;
			CsiFont font = get_point_font();
			Rect point_str_size;
			
			font.set_font(point_paint);
			point_str_size = font.measure_text(point_str, point_paint);
			for (CsiGraphPoint point:data)
			{
				x = domain_axis.value_to_pos(point.x);
				y = range_axis.value_to_pos(point.y);
				if (!Utils.is_nan(x) && !Utils.is_nan(y) && (x >= owner.plot_rect.get_left(true)) && (x <= owner.plot_rect.get_right(true)) && (y >= owner.plot_rect.get_top(true)) && (y < owner.plot_rect.get_bottom(true)))
					font.draw_text(point_str, 
							x - (point_str_size.width() / 2), 
							y - (point_str_size.height() / 2), 
							canvas, 
							point_paint);
			}
		}
	}

}
