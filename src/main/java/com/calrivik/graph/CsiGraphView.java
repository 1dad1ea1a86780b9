/*
 * Draws an interactive Android chart of series plotted against a shared bottom axis and either a
 * left or a right value axis, with an optional title and legend. Traces are registered with the
 * axes through add_trace. When positions_invalid is set, onDraw first rebuilds the layout boxes,
 * then draws the title, the legend, the axes, the series clipped to the plot box, and a label for
 * the selected point. Touches go to a scale detector for pinch zoom and, when no pinch is in
 * progress, to a gesture detector that pans on drag, flings with a Scroller and picks the nearest
 * point on tap. Panning and zooming write fixed min and max values into the axes and set
 * customAdjusted, after which adjust_domain stops replacing the bottom axis range.
 */
package com.calrivik.graph;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CsiGraphView extends View {

	private static final double MAX_VALUE = Double.MAX_VALUE;
	public CsiFont title_font;
	public CsiGraphAxis bottom_axis;
	public CsiGraphAxis left_axis;
	public CsiGraphAxis right_axis;
	public String title;
	public int title_colour;
	public List<CsiGraphSeries> traces;
	public CsiGraphViewDelegate delegate;
	/**
	 * When true, onDraw rebuilds every layout box before drawing; add_trace, remove_all_traces and
	 * adjust_domain set it.
	 */
	public boolean positions_invalid;
	public boolean show_legend;
	public CsiFont legend_font;
	/**
	 * Set by panning and pinching; while true, adjust_domain leaves the user's bottom axis range
	 * alone and only trims old points.
	 */
	private boolean customAdjusted = false;
	public CsiNestedRect layout_rect;
	public CsiNestedRect title_rect;
	public CsiNestedRect plot_rect;
	public CsiNestedRect legend_rect;

	private Paint legend_paint = new Paint();
	private Paint title_paint = new Paint();
	private Rect title_size = new Rect();
	private ScaleGestureDetector gestureDetector;
	private Paint position_paint = new Paint();
	private GestureDetector mDetector;
	private Scroller mScroller;
	private ValueAnimator mScrollAnimator;
	private int lastFlingX, lastFlingY;

	/**
	 * Zoom factors multiplied up since the current pinch began, plus the pinch focus in view
	 * pixels; onPinch divides the recorded original ranges by these factors.
	 */
	private float focusX, focusY, scaleFactorX = 1.0f, scaleFactorY = 1.0f;
	private float lastScaleFactorX = 1.0f, lastScaleFactorY = 1.0f;
	/**
	 * Axis scale ranges captured in onScaleBegin; onPinch always zooms from these rather than the
	 * current ranges, so successive onScale events do not compound.
	 */
	private Number orig_bottom_min, orig_bottom_max;
	private Number orig_left_min, orig_left_max;
	private Number orig_right_min, orig_right_max;

	/**
	 * Point chosen by the last tap, labelled by draw_mark; it is cleared when it scrolls out of
	 * view or when all traces are removed.
	 */
	public CsiGraphPoint current_mark = null;

	private void do_init(Context context) {
		//
		// set the display metrics used by CsiFont for all point <-> pixel calculations
		//
		try {
			// Any failure while reading the display metrics is swallowed, leaving
			// CsiFont.display_metrics as it was.
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)context.getSystemService (Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(dm);
			CsiFont.display_metrics = dm;
		}
		catch (Exception e)
		{

		}

		//
		// create axes
		//
		this.bottom_axis = new CsiGraphAxis(0);
		this.left_axis = new CsiGraphAxis(1);
		this.right_axis = new CsiGraphAxis(2);
		this.traces = new ArrayList<CsiGraphSeries>();
		//
		// set defaults
		//
		this.title = "";
		this.title_font = new CsiFont();
		this.title_font.typeface = Typeface.defaultFromStyle(Typeface.BOLD);
		// The title uses the default font made bold and five size units larger.
		this.title_font.size += 5;
		this.title_colour = Color.BLACK;
		this.positions_invalid = true;
		this.show_legend = true;
		this.legend_font = new CsiFont();

		//
		// create gesture detectors
		//
		this.gestureDetector = new ScaleGestureDetector(context, new scaleGestureListener());
		mDetector = new GestureDetector(getContext(),new GestureListener());

		if (Build.VERSION.SDK_INT < 11)
		{
			mScroller = new Scroller(getContext());
		}
		else
		{
			mScroller = new Scroller(getContext(),null,true);
		}

		if (Build.VERSION.SDK_INT >= 11)
		{
			// The animator's 0..1 values are never read; it only serves as a per-frame clock
			// calling tickScrollAnimation, and below API 11 onDraw does that ticking instead.
			mScrollAnimator = ValueAnimator.ofFloat(0, 1);
			mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					tickScrollAnimation();
				}
			});
		}
	}

	public CsiGraphView(Context context) {
		super(context);
		do_init(context);
	}

	public CsiGraphView(Context context, AttributeSet attrs) {
		super(context,attrs);
		do_init(context);
	}

	public CsiGraphView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		do_init(context);
	}

	public void add_trace(CsiGraphSeries trace) {
		// Each trace is registered with the bottom axis and with at most one value axis: axis 0
		// goes to the left, axis 1 to the right, and any other value to neither.
		trace.owner = this;
		this.traces.add(trace);
		this.positions_invalid = true;
		switch (trace.axis) {
		case 0:
			left_axis.add_series(trace);
			break;
		case 1:
			right_axis.add_series(trace);
			break;
		}
		bottom_axis.add_series(trace);

		// If we have both left and right-aligned traces, only the left axis draws its grid
		if (right_axis.traces.size() > 0 && left_axis.traces.size() > 0) {
			left_axis.prevent_grid = false;
			right_axis.prevent_grid = true;		
		}
		else {
			left_axis.prevent_grid = false;
			right_axis.prevent_grid = false;
		}
	}

	/**
	 * Convenience overload that creates a named series, sets its value axis, registers it through
	 * add_trace and returns it for the caller to fill.
	 */
	public CsiGraphSeries add_trace(String trace_name, int trace_axis) {
		CsiGraphSeries rtn = new CsiGraphSeries(trace_name);
		rtn.axis = trace_axis;
		add_trace(rtn);
		return rtn;
	}


	public void remove_all_traces() {
		positions_invalid = true;
		// The mark may belong to one of the series being removed, so it is dropped before they go.
		current_mark = null;
		Iterator<CsiGraphSeries> iter = this.traces.iterator();
		while (iter.hasNext()) {
			CsiGraphSeries series = iter.next();
			bottom_axis.remove_series(series);
			if (series.axis == 0) {
				left_axis.remove_series(series);
			}
			if (series.axis == 1) {
				right_axis.remove_series(series);
			}
		}
		this.traces.clear();
	}
	
	public boolean point_is_visible(CsiGraphPoint point) {
		boolean rtn = bottom_axis.value_is_visible(point.x);
		if (rtn) {
			// The point's own series chooses the value axis: 0 checks the left axis and any other
			// value checks the right.
			if (point.owner.axis == 0) {
				rtn = left_axis.value_is_visible(point.y);
			}
			else {
				rtn = right_axis.value_is_visible(point.y);
			}
		}
		return rtn;
	}

	public void adjust_domain(Long min, Long max) {
		// Sets a fixed domain unless the user has panned or zoomed; in both cases auto ranging is
		// turned off, so a later user reset still starts from a fixed range.
		if (!customAdjusted) {
			this.bottom_axis.min_value = min;
			this.bottom_axis.max_value = max;
			this.bottom_axis.auto_min = this.bottom_axis.auto_max = false;
			this.positions_invalid = true;
		}
		else {
			this.bottom_axis.auto_min = this.bottom_axis.auto_max = false;

		}
		//
		// keep more points than are currently visible (so we 
		// can pan left and right). 
		//
		long discard_point = min - (max-min);
		for (CsiGraphSeries series : this.traces) {
			series.discard_points_older_than(discard_point);
		}
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Layout is rebuilt only when flagged; the title, legend, axes and mark all read the boxes
		// built there.
		if (positions_invalid) {
			calculate_positions(position_paint);
		}
		draw_title(canvas);
		draw_legend(canvas);
		draw_plot_area(canvas);
		draw_border(canvas);
		draw_mark(canvas);
		//
		// below api 11 we manually refresh
		//
		if (Build.VERSION.SDK_INT < 11)
		{
			// Each draw advances the fling one step and requests another draw until the scroller
			// finishes, so the redraw loop itself drives the animation.
			tickScrollAnimation();
			if(!mScroller.isFinished()){
				postInvalidate();
			}
		}

	}
	
	/**
	 * Builds the layout in stages: the title box, the plot box below it, the legend beside or
	 * under it, and then the axis boxes measured against the plot. Finally the plot shrinks by the
	 * axis sizes, the bottom axis is regenerated for the final width, and everything is moved into
	 * place.
	 */
	private void calculate_positions(Paint paint) {
		//
		// first calculate the boxes
		//
		this.layout_rect = new CsiNestedRect(getWidth(),getHeight());
		
		if (this.title != null && this.title.length() > 0) {
			this.title_font.set_font(paint);
			paint.getTextBounds(this.title, 0, this.title.length(), this.title_size);
			this.title_rect = new CsiNestedRect(this.title_size.width(),this.title_size.height());
			this.title_rect.centre_cx(this.layout_rect.get_centre(false).x);
			this.title_rect.set_top(2);
			this.layout_rect.add_child(this.title_rect);
		}
		else {
			this.title_rect = new CsiNestedRect();
		}
		// The plot starts as the full width and the height left under the title, with a 4 pixel
		// gap.
		this.plot_rect = new CsiNestedRect(this.layout_rect.get_width(),this.layout_rect.get_height() - this.title_rect.get_height() - 4);
		this.plot_rect.set_top(this.title_rect.get_height() + 4);
		boolean legend_at_bottom = false;
		if (this.show_legend && this.legend_font != null) {
			this.legend_rect = new CsiNestedRect();
			for (Iterator<CsiGraphSeries> it = this.traces.iterator(); it.hasNext();) {
				CsiGraphSeries s = it.next();
				this.legend_rect.add_child(s.make_legend_rect(this.legend_font, paint));
			}
			// We now try and guess if this graph is a portrait or landscape orientation
			// and adjust plot area size to allow for legend.
			// This 'works' but isn't mathematically perfect. The reason is that the stack grid method
			// can result in the legend overlapping the plot area. But we make sure that the plot area
			// will be at least half the height or width of the total view.
			if (this.plot_rect.get_width() <= this.plot_rect.get_height()) {
				// Portrait mode - stack the legend horizontally below the plot
				this.legend_rect.stack_grid(this.plot_rect.get_width(), false);
				legend_at_bottom = true;
				// For a 400 by 700 plot with a 100 tall legend, 100 is under 350, so the plot
				// keeps 700 - 100 - 20 = 580; a 400 tall legend would instead halve the plot to
				// 350.
				if (this.legend_rect.get_height() < this.plot_rect.get_height() / 2) {
					this.plot_rect.set_height(this.plot_rect.get_height() -this.legend_rect.get_height() - 20);
				}
				else {
					this.plot_rect.set_height(this.plot_rect.get_height() / 2);
				}
			}
			else {
				// Landscape mode - stack the legend vertically to the right of the plot
				this.legend_rect.stack_grid(this.plot_rect.get_height(), true);
				// Same rule across the width: a legend narrower than half the plot costs its width
				// plus 20 pixels, and otherwise the plot is halved.
				if (this.legend_rect.get_width() < this.plot_rect.get_width() / 2) {
					this.plot_rect.set_width(this.plot_rect.get_width() -this.legend_rect.get_width() - 20);
				}
				else {
					this.plot_rect.set_width(this.plot_rect.get_width() / 2);
				}
			}
			this.layout_rect.add_child(this.legend_rect);
		}
		else {
			this.legend_rect = null;
		}
		CsiNestedRect bottom_axis_rect = this.bottom_axis.generate_axis_rect(this.plot_rect.get_width(), paint);
		// The side axes only span the plot height left above the bottom axis.
		CsiNestedRect left_axis_rect = this.left_axis.generate_axis_rect(this.plot_rect.get_height() - bottom_axis_rect.get_height(), paint);
		CsiNestedRect right_axis_rect = this.right_axis.generate_axis_rect(this.plot_rect.get_height() - bottom_axis_rect.get_height(), paint);

		//
		// add half labels
		//
		if (this.bottom_axis.scale.labels.size() > 0) {
			// The first bottom label is centred on the plot's left edge, so half of it overhangs.
			// When that half is wider than the room on a side, a spacer widens that side's axis
			// box. For a half width of 30 and 20 pixels of room, a 10 pixel spacer is added and
			// the left axis contents shift right by 10.
			CsiGraphLabel lbl = bottom_axis.scale.labels.get(0);
			float hlf = lbl.rect.get_width() / 2;
			float l_sp = this.plot_rect.get_left(false) + left_axis_rect.get_width();
			float r_sp = this.layout_rect.get_width() - this.plot_rect.get_right(true) +  right_axis_rect.get_width();
			if (hlf > l_sp) {
				CsiNestedRect spc = new CsiNestedRect(hlf - l_sp,2);
				left_axis_rect.shift_children(hlf-l_sp,0);
				left_axis_rect.add_child(spc);
			}
			if (hlf > r_sp) {
				CsiNestedRect spc = new CsiNestedRect(hlf - r_sp,2);
				right_axis_rect.add_child(spc);
			}
		}
		//
		// now we know physically how large each of the axes are
		// we can shrink the plot area
		//
		this.plot_rect.set_height(this.plot_rect.get_height() - bottom_axis_rect.get_height());
		this.plot_rect.set_width(this.plot_rect.get_width() - left_axis_rect.get_width() - right_axis_rect.get_width());
		//
		// now generate the bottom axis rect again 
		// (this time using the actual width)
		//
		bottom_axis_rect = this.bottom_axis.generate_axis_rect(this.plot_rect.get_width(),paint);
		//
		// now place the plot area in it's actual position
		//
		this.plot_rect.move(left_axis_rect.get_right(false),this.plot_rect.get_top(false));
		// The bottom axis hangs under the plot, the left axis sits flush against the plot's left
		// edge, and the right axis starts at its right edge, all aligned to the plot top.
		bottom_axis_rect.move(this.plot_rect.get_left(false),this.plot_rect.get_bottom(false));
		left_axis_rect.set_right(this.plot_rect.get_left(false));
		left_axis_rect.set_top(this.plot_rect.get_top(false));
		right_axis_rect.move(this.plot_rect.get_right(false),this.plot_rect.get_top(false));
		//
		// now we know physically how large each of the axes are
		// we can move the legend into position
		//
		if (this.legend_rect != null) {
			if (legend_at_bottom) {
				// Portrait orientation - put legend below plot and centre it
				this.legend_rect.centre_cx(this.layout_rect.get_centre(false).x);
				this.legend_rect.set_top(bottom_axis_rect.get_bottom(true) + 10);
			}
			else {
				// Landscape orientation - put legend to the right of the plot and to the right of the right_axis
				this.legend_rect.set_left(right_axis_rect.get_right(true) + 10);
				// Centre the legend vertically in the view
				this.legend_rect.centre_cy(this.layout_rect.get_centre(false).y);
			}
		}

		// The delegate is told only after every box has its final position.
		if (this.delegate != null)
			this.delegate.on_graph_view_layout_complete(this);
	}
	
	private void draw_title(Canvas canvas) {
		if (this.title != null && this.title.length() > 0) {
			this.title_paint.setColor(this.title_colour);
			// The title is drawn at the box computed in calculate_positions, so it needs a layout
			// pass first.
			this.title_font.draw_text(this.title, this.title_rect.get_left(true),this.title_rect.get_top(true),canvas,this.title_paint);
		}
	}
	
	private void draw_legend(Canvas canvas) {
		if (this.show_legend && this.legend_rect != null) {
			this.legend_paint.setColor(Color.BLACK);
			this.legend_paint.setStrokeWidth(1);
			this.legend_paint.setStyle(Paint.Style.STROKE);
			// The legend frame is a 1 pixel black outline, and each series draws its own entry
			// inside it.
			canvas.drawRect(this.legend_rect.get_rect(true),this.legend_paint);
			for (Iterator<CsiGraphSeries> it = this.traces.iterator(); it.hasNext();) {
				CsiGraphSeries s = it.next();
				s.draw_legend(canvas, this.legend_font);
			}
		}
	}

	private void draw_border(Canvas canvas) {
	}

	private void draw_plot_area(Canvas canvas) {
		// The axes are drawn before clipping so their labels can fall outside the plot box, while
		// series drawing is clipped to it; save and restore undo the clip.
		this.bottom_axis.draw(canvas,this.plot_rect);
		this.left_axis.draw(canvas,this.plot_rect);
		this.right_axis.draw(canvas,this.plot_rect);
		canvas.save();
		canvas.clipRect(this.plot_rect.get_rect(true));
		for (CsiGraphSeries series : this.traces) {
			series.draw(canvas);
		}
		canvas.restore();
	}

	 private int colour_to_grayscale(int colour)
	 {
	     int r = Color.red(colour);
	     int g = Color.green(colour);
	     int b = Color.blue(colour);
	     // Weights green most and blue least to estimate brightness on a 0..255 scale; pure blue
	     // (0,0,255) gives 17.85, truncated to 17.
	     return (int) ((r * 0.21 + g * 0.71 + b * 0.07));
	 }
	 
	/**
	 * Draws the selected point's value and domain label in a filled box joined to the point by a
	 * line, placed inside the plot where possible.
	 */
	private void draw_mark(Canvas canvas) {
		if (this.current_mark == null || this.legend_font == null) {
			return;
		}
		if (!this.point_is_visible(this.current_mark)) {
			// A mark that has scrolled or zoomed out of view is forgotten rather than drawn at the
			// edge.
			this.current_mark = null;
			return;
		}
		String domain_mark = this.bottom_axis.scale.format_label(this.current_mark.x);
		float pos_x = this.bottom_axis.value_to_pos(this.current_mark.x);
		String range_mark = null;
		float pos_y = 0;
		if (this.current_mark.owner.axis == 0) {
			// Four significant digits, so 12.3456 becomes "12.35"; the text reads value @ domain
			// label.
			range_mark = String.format("%.4g", this.current_mark.y.doubleValue());
			pos_y = this.left_axis.value_to_pos(this.current_mark.y);
		}
		else {
			range_mark = String.format("%.4g", this.current_mark.y.doubleValue());
			pos_y = this.right_axis.value_to_pos(this.current_mark.y);
		}
		String mark_text = String.format("%s @ %s", range_mark,domain_mark);
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setTextSize(this.legend_font.size);
		p.setStrokeWidth(2);
		Rect txt_size = this.legend_font.measure_text(mark_text, p);
		CsiNestedRect mark_area = new CsiNestedRect(txt_size.width(),txt_size.height());
		// The box is centred 10 pixels left of the point and 50 pixels above it; if that pokes
		// above the plot it flips to 50 pixels below, then it is clamped 5 pixels inside the left
		// and right plot edges.
		mark_area.centre_cx(pos_x - 10);
		mark_area.set_top(pos_y - 50 - txt_size.height());
		if (mark_area.get_top(false) < this.plot_rect.get_top(true)) {
			mark_area.set_top(pos_y + 50);
		}
		if (mark_area.get_left(false) < this.plot_rect.get_left(true)) {
			mark_area.set_left(this.plot_rect.get_left(true) + 5);
		}
		if (mark_area.get_right(false) > this.plot_rect.get_right(true) - 5) {
			mark_area.set_right(this.plot_rect.get_right(true) - 5);
		}
		PointF mark_area_c = mark_area.get_centre(false);
		
		// Paint defaults to FILL, so this black rectangle lies one pixel beyond the coloured one
		// drawn next on every side, which leaves a 1 pixel black border.
		RectF fullRect = new RectF((float) (mark_area.rect.left - 2.5), (float) (mark_area.rect.top - 2.5), (float) mark_area.rect.right + 7, (float) mark_area.rect.bottom + 5);
		Paint bcgDraw = new Paint();
		bcgDraw.setColor(this.current_mark.owner.point_colour);			
	
		canvas.drawLine(mark_area_c.x, mark_area_c.y, pos_x, pos_y, p);
		canvas.drawRect(fullRect, p);
		RectF rect = new RectF((float) (mark_area.rect.left - 1.5), (float) (mark_area.rect.top - 1.5), (float)mark_area.rect.right + 6, (float) mark_area.rect.bottom + 4);

		canvas.drawRect(rect, bcgDraw);
		p.setAntiAlias(true);
		// The text inset is 20 percent of the box height, used both from the left and up from the
		// bottom.
		int offset = (int) ((fullRect.bottom - fullRect.top)*.2);

		// Text switches to white when the series line colour's brightness is below half, for
		// example 17/255 ≈ 0.07 for pure blue.
		if ((float)colour_to_grayscale(this.current_mark.owner.line_colour) / 255 < .5f)
			p.setColor(Color.WHITE);
		canvas.drawText(mark_text,(int)fullRect.left + offset , (fullRect.bottom - offset), p);
	}
	
	private void do_touch(Point touch_point) {
		// Touches outside the plot box are ignored and leave the current mark unchanged.
		CsiGraphPoint pt = new CsiGraphPoint(touch_point.x,touch_point.y);
		if (!this.plot_rect.point_within(pt.x.floatValue(), pt.y.floatValue())) {
			//
			// only interested in touches within the plot area
			//
			return;
		}
		CsiGraphPoint nearest = null;
		//
		// we have to hit test all the points for all the series
		// and find the closest one to the one that was touched,
		// retrying up to 10 times until we get a hit
		//
		int try_count = 1;
		double distance = Double.MAX_VALUE;
		while(nearest == null && try_count <= 10) {
			
			Iterator<CsiGraphSeries> iter = this.traces.iterator();
			while (iter.hasNext()) {
				CsiGraphSeries series = iter.next();
				// Each series offers at most one candidate within a tolerance of 20.0, and the
				// candidate nearest the touch wins; on equal distance the earlier series keeps it.
				CsiGraphPoint hit = series.hit_test_for_centre(pt, 20.0);
				if (hit != null) {
					if (nearest == null) {
						nearest = hit;
						distance = series.distance_between_graph_point(nearest,pt);
					}
					else { 
						double d = series.distance_between_graph_point(hit, pt);
						if (d < distance) {
							nearest = hit;
							distance = d;
						}
					}
				}
			}
			try_count += 1;
		}
		// When nothing is hit, the mark is cleared.
		this.current_mark = nearest;
		invalidate();
	}
	
	/**
	 * Takes a finger displacement in pixels and shifts each axis range by that amount divided by
	 * the axis scale, moving min and max together so the width is kept. With a scale of 2, a 30
	 * pixel drag moves the bottom range down by 15.
	 */
	private void do_pan(Point distances) {
		if (bottom_axis != null) {
			double delta_x = -distances.x / bottom_axis.scale.scale;
			bottom_axis.auto_min = false;
			bottom_axis.auto_max = false;
			// The current bounds are truncated to whole numbers before the fractional delta is
			// added.
			bottom_axis.min_value = bottom_axis.min_value.longValue() + delta_x;
			bottom_axis.max_value = bottom_axis.max_value.longValue() + delta_x;
		}
		
		if (left_axis != null) {
			double delta_y = distances.y / left_axis.scale.scale;					
			left_axis.auto_min = false;
			left_axis.auto_max = false;
			// A value axis with no min value is left unshifted, but auto ranging is still turned
			// off.
			if (left_axis.min_value != null) {
				left_axis.min_value = left_axis.min_value.doubleValue() + delta_y;
				left_axis.max_value = left_axis.max_value.doubleValue() + delta_y;
			}
		}
		if (right_axis != null) {
			double delta_y = distances.y / right_axis.scale.scale;					
			right_axis.auto_min = false;
			right_axis.auto_max = false;
			if (right_axis.min_value != null) {
				right_axis.min_value = right_axis.min_value.doubleValue() + delta_y;
				right_axis.max_value = right_axis.max_value.doubleValue() + delta_y;
			}
		}
		invalidate();		
		// Marks the range as user-controlled so adjust_domain will not overwrite it.
		customAdjusted  = true;
		if (this.delegate != null)
			this.delegate.on_graph_view_user_moved(this);
	}
	
	/**
	 * Zooms each axis about the pinch focus using the ranges recorded in onScaleBegin, which must
	 * run first. Example: original domain 0..100, scaleFactorX 2 and focus value 40 give width 50
	 * and a focus at 40 percent of the range, so min = 40 - 20 = 20 and max = 70, keeping 40 at
	 * the same relative spot.
	 */
	private void onPinch() {

		CsiGraphScale sc = bottom_axis.scale;
		//
		// first we must principal focus in terms of the current axis scale
		//

		Point pt = new Point((int)focusX, (int)focusY);

		if (sc != null) {
			//
			// set using original domain values, rather than the current value
			//
			Double orig_d_max = orig_bottom_max.doubleValue();
			Double orig_d_min = orig_bottom_min.doubleValue();
			Double orig_width = orig_d_max - orig_d_min;
			orig_width /= scaleFactorX;
			//
			//work out where the focus is with respect to the unscaled domain
			Number focus_number = sc.pos_to_value(pt.x);
			Double focus_number_d = focus_number.doubleValue();
			Double focus_as_percent = (focus_number_d - orig_d_min) / (orig_d_max-orig_d_min);
			//
			// update the domain
			//
			bottom_axis.auto_max = bottom_axis.auto_min = false;
			bottom_axis.min_value = focus_number_d - (orig_width * focus_as_percent);
			bottom_axis.max_value = bottom_axis.min_value.doubleValue() + orig_width;
		}

		sc = left_axis.scale;
		// The value axes are zoomed only when they have a range and a recorded original maximum.
		if (sc != null && left_axis.min_value != null && orig_left_max != null) {
			//
			// set using original range values, rather than the current value
			//
			double orig_d_max = orig_left_max.doubleValue();
			double orig_d_min = orig_left_min.doubleValue();
			double orig_width = orig_d_max - orig_d_min;
			orig_width /= scaleFactorY;
			//
			//work out where the focus is with respect to the unscaled domain
			Number focus_number = sc.pos_to_value(pt.y);
			double focus_number_d = focus_number.doubleValue();
			double focus_as_percent = (focus_number_d - orig_d_min) / (orig_d_max-orig_d_min);
			//
			// update the domain
			//
			left_axis.auto_max = left_axis.auto_min = false;
			left_axis.min_value = focus_number_d - (orig_width * focus_as_percent);
			left_axis.max_value = left_axis.min_value.doubleValue() + orig_width;
		}

		sc = right_axis.scale;
		if (sc != null && right_axis.min_value != null && orig_right_max != null) {
			//
			// set using original range values, rather than the current value
			//
			double orig_d_max = orig_right_max.doubleValue();
			double orig_d_min = orig_right_min.doubleValue();
			double orig_width = orig_d_max - orig_d_min;
			orig_width /= scaleFactorY;
			//
			//work out where the focus is with respect to the unscaled domain
			Number focus_number = sc.pos_to_value(pt.y);
			double focus_number_d = focus_number.doubleValue();
			double focus_as_percent = (focus_number_d - orig_d_min) / (orig_d_max-orig_d_min);
			//
			// update the domain
			//
			right_axis.auto_min = right_axis.auto_max = false;
			right_axis.min_value = focus_number_d - (orig_width * focus_as_percent);
			right_axis.max_value = right_axis.min_value.doubleValue() + orig_width;
		}
		customAdjusted = true;
		invalidate();		
		if (this.delegate != null)
			this.delegate.on_graph_view_user_moved(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event, while the drag, fling and tap detector only sees
		// events when no pinch is in progress, so a pinch never also pans. Unused events fall
		// through to View.
		boolean touched = this.gestureDetector.onTouchEvent(event);
		if (!this.gestureDetector.isInProgress()) {
			touched = mDetector.onTouchEvent(event) || touched;	
		}
		return touched || super.onTouchEvent(event);
	}

	
	/**
	 * Called by the view internally, this method does one 'tick' of an ongoing scroll animation,
	 * on pre-api 11 platforms it is called from onDraw, for newer platforms it is ticked by a
	 * ValueAnimator.
	 */
	private void tickScrollAnimation() {
		// Pans by the scroller's movement since the last tick and records the new position as the
		// base for the next one.
		if (!mScroller.isFinished()) {
			if (mScroller.computeScrollOffset()) {
				int curY = mScroller.getCurrY();
				int oldY = lastFlingY;

				int curX = mScroller.getCurrX();
				int oldX = lastFlingX;

				// Offsets are measured from the previous tick, and are negated before panning.
				int diffY = curY - oldY;
				int diffX = curX - oldX;
				lastFlingX = curX;
				lastFlingY = curY;
				// The fling ran with negated velocity, so negating the step again makes a
				// rightward fling pan the same way as a rightward drag.
				Point offsets = new Point(-diffX,-diffY);
				bottom_axis.auto_min = bottom_axis.auto_max = false;
				do_pan(offsets);
				invalidate();
			}
		}
		else if (Build.VERSION.SDK_INT >= 11)
		{
			// Once the scroller is done, the clock animator is stopped.
			mScrollAnimator.cancel();
		}
	}

	/**
	 * Passing false lets adjust_domain take control of the bottom axis range again.
	 */
	public void setCustomAdjusted(boolean b){
		customAdjusted = b;
		invalidate();
	}
	public boolean getCustomAdjusted(){
		return  customAdjusted;
	}



	private class scaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		// when we start a gesture we record the centre point
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Each pinch starts from factor 1 and snapshots the focus and the current scale ranges
			// for onPinch.
			scaleFactorX = 1.0f;
			scaleFactorY = 1.0f;
			lastScaleFactorX = scaleFactorX;
			lastScaleFactorY = scaleFactorY;
			focusX = detector.getFocusX();
			focusY = detector.getFocusY();
			orig_bottom_min = bottom_axis.scale.min_value;
			orig_bottom_max = bottom_axis.scale.max_value;
			orig_left_min = left_axis.scale.min_value;
			orig_left_max = left_axis.scale.max_value;
			orig_right_min = right_axis.scale.min_value;
			orig_right_max = right_axis.scale.max_value;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factors accumulate as the ratio of the current to the previous finger span on
			// each axis.
			scaleFactorX *= detector.getCurrentSpanX() / detector.getPreviousSpanX();
			scaleFactorY *= detector.getCurrentSpanY() / detector.getPreviousSpanY();
			// A span under 100 pixels freezes that axis, and freezes the other one too when its
			// span is even smaller. With spans X 300 and Y 60 only the domain zooms; with X 40 and
			// Y 80 both stay put.
			if (detector.getCurrentSpanY() < 100.0f) {
				scaleFactorY = lastScaleFactorY;
				if (detector.getCurrentSpanX() < detector.getCurrentSpanY()) {
					scaleFactorX = lastScaleFactorX;
				}
			}
			if (detector.getCurrentSpanX() < 100.0f) {
				scaleFactorX = lastScaleFactorX;
				if (detector.getCurrentSpanY() < detector.getCurrentSpanX()) {
					scaleFactorY = lastScaleFactorY;
				}
			}
			onPinch();
			lastScaleFactorX = scaleFactorX;
			lastScaleFactorY = scaleFactorY;
			return true;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent event0, MotionEvent event1, float dx, float dy) {
			// GestureDetector reports the previous minus the current position, so the negation
			// yields the finger's displacement that do_pan expects.
			Point offsets = new Point((int)-dx,(int)-dy);
			bottom_axis.auto_min = bottom_axis.auto_max = false;
			do_pan(offsets);
			return true;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			Point touch_point = new Point((int)event.getX(),(int)event.getY());
			do_touch(touch_point);
			return true;
		}

		@Override public boolean onFling(MotionEvent start, MotionEvent finish,float velocityX, float velocityY) {
			// The fling starts at the view centre with a third of the negated velocity and is
			// bounded by the view's edges, which limits how far one fling can pan.
			mScroller .fling((int)layout_rect.rect.centerX(), (int)layout_rect.rect.centerY(),
					(int) -velocityX / 3, (int) -velocityY / 3,
					(int) layout_rect.rect.left, (int) layout_rect.rect.right,
					(int) layout_rect.rect.top,(int) layout_rect.rect.bottom);
			lastFlingX = mScroller.getStartX();
			lastFlingY = mScroller.getStartY();

			if (Build.VERSION.SDK_INT >= 11)
			{
				// The animator runs for 1000 ms as a tick clock; tickScrollAnimation cancels it
				// once the scroller finishes.
				mScrollAnimator.setDuration(1000);
				mScrollAnimator.start();
			}
			return true;
		}


	}
}
