/*
 * A custom Android View that plots series of points against a shared bottom (domain) axis and
 * either a left or a right value axis, with an optional title, legend and a tooltip mark on one
 * tapped point. Series join through add_trace, which registers them with their axes and flags the
 * layout as stale. onDraw then rebuilds the nested layout rectangles in calculate_positions and
 * draws the title, legend, axes, clipped series and mark in that order. Touch events go to a scale
 * detector for pinch zoom and to a gesture detector for tap, scroll and fling. Those handlers
 * rewrite axis min and max values, clear the auto flags, set customAdjusted and notify the
 * delegate. Once customAdjusted is set, adjust_domain no longer moves the domain window.
 */
package com.calrivik.coratools.graph;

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
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class CsiGraphView extends View {
    private static final double MAX_VALUE = Double.MAX_VALUE;

    /**
     * Change this list through add_trace and remove_all_traces, which also register or detach each
     * series with its axes and mark the layout for recalculation.
     */
    public List<CsiGraphSeries> traces;
    public CsiGraphViewDelegate delegate; // user hook

    public CsiGraphAxis bottom_axis;
    public CsiGraphAxis left_axis;
    public CsiGraphAxis right_axis;

    public CsiFont legend_font;
    public boolean show_legend;

    public String title;
    public CsiFont title_font;
    public int title_colour;

    /**
     * onDraw rebuilds the layout only while this is true; do_init, add_trace and remove_all_traces
     * set it.
     */
    public boolean positions_invalid;
    /**
     * Set by do_touch and cleared when a tap hits nothing, when the point leaves the visible range
     * in draw_mark, when it falls behind the discard point in adjust_domain, or by
     * remove_all_traces.
     */
    public CsiGraphPoint current_mark; // marked data point with tooltip

    /**
     * Rebuilt at the view's current width and height in each calculate_positions; onFling also
     * uses its centre and edges as the scroller's start and bounds.
     */
    public CsiNestedRect layout_rect; // outer boundary for movement and marking
    /**
     * Series drawing is clipped to this rectangle, taps outside it are ignored, and the tooltip is
     * kept inside it.
     */
    public CsiNestedRect plot_rect; // position of inside of axes

    public CsiNestedRect title_rect;
    public CsiNestedRect legend_rect;

    private Paint legend_paint;
    private Paint title_paint;
    private Rect title_size;

    private Paint position_paint;

    /**
     * Cumulative zoom factors since the pinch began; the last values hold the previously accepted
     * factors so that an axis can be frozen when its finger span gets too small.
     */
    private float scaleFactorX = 1.0f;
    private float scaleFactorY = 1.0f;
    private float focusX;
    private float focusY;
    private float lastScaleFactorX = 1.0f;
    private float lastScaleFactorY = 1.0f;

    private class scaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplying by each span ratio keeps the factor equal to the current span over the
            // starting span, e.g. spans 200→300 then 300→400 give 1.5 × 1.333 = 2.0.
            scaleFactorX *= detector.getCurrentSpanX() / detector.getPreviousSpanX();
            scaleFactorY *= detector.getCurrentSpanY() / detector.getPreviousSpanY();

            // A vertical span under 100 px means the fingers are nearly level, so the Y zoom is
            // held at its last value; X is held as well if its span is even smaller.
            if (detector.getCurrentSpanY() < 100) {
                scaleFactorY = lastScaleFactorY;
                if (detector.getCurrentSpanX() < detector.getCurrentSpanY())
                    scaleFactorX = lastScaleFactorX;
            }
            // The same rule mirrored: a narrow horizontal span freezes X zoom, and Y too if its
            // span is smaller still.
            if (detector.getCurrentSpanX() < 100) {
                scaleFactorX = lastScaleFactorX;
                if (detector.getCurrentSpanY() < detector.getCurrentSpanX())
                    scaleFactorY = lastScaleFactorY;
            }

            onPinch();

            // Updated after onPinch so the next event's rollback uses the factors this event
            // accepted.
            lastScaleFactorX = scaleFactorX;
            lastScaleFactorY = scaleFactorY;

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resets the factors and snapshots each axis scale's bounds, because onPinch derives
            // every new range from these snapshots and not from the ranges earlier pinch steps
            // wrote.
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
    }

    /**
     * Scale bounds captured in onScaleBegin; onPinch skips an axis whose max snapshot is null.
     */
    private Number orig_bottom_min;
    private Number orig_bottom_max;
    private Number orig_left_min;
    private Number orig_left_max;
    private Number orig_right_min;
    private Number orig_right_max;


    // GestureDetector variables
    private GestureDetector mDetector;
    /**
     * On Honeycomb and later this animator calls tickScrollAnimation each frame during a fling;
     * older versions advance the fling from onDraw instead.
     */
    private ValueAnimator mScrollAnimator;
    private Scroller mScroller;
    private ScaleGestureDetector gestureDetector;
    /**
     * Previous scroller position, so that each tick pans only by the distance moved since the last
     * tick.
     */
    private int lastFlingX;
    private int lastFlingY;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // event when a single tap occurs
            Point touchPoint = new Point((int) e.getX(), (int) e.getY());
            do_touch(touchPoint);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distances are old minus new positions, so negating them gives the finger's
            // movement in pixels, truncated to whole pixels.
            Point delta = new Point((int) -distanceX, (int) -distanceY);

            bottom_axis.auto_min = false;
            bottom_axis.auto_max = false;

            do_pan(delta);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The scroller starts at the layout centre with a third of the inverted velocity, e.g.
            // 1500 px/s becomes -500. Its positions are used only as differences between ticks.
            mScroller.fling((int) layout_rect.rect.centerX(), (int) layout_rect.rect.centerY(),
                    (int) -velocityX / 3, (int) -velocityY / 3,
                    (int) layout_rect.rect.left, (int) layout_rect.rect.right,
                    (int) layout_rect.rect.top, (int) layout_rect.rect.bottom);
            lastFlingX = mScroller.getStartX();
            lastFlingY = mScroller.getStartY();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The animator just supplies one-second frame callbacks; tickScrollAnimation
                // cancels it once the scroller finishes.
                mScrollAnimator.setDuration(1000);
                mScrollAnimator.start();
            }
            return true;
        }
    }

    /**
     * Set by pan and pinch so that adjust_domain stops overriding the user's view when new data
     * arrives; setCustomAdjusted can clear it.
     */
    private boolean customAdjusted = false;

    public CsiGraphView(Context context) {
        super(context);
        do_init(context);
    }

    public CsiGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        do_init(context);
    }

    public CsiGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        do_init(context);
    }

    private void do_init(Context context) {
        legend_paint = new Paint();
        title_paint = new Paint();
        title_size = new Rect();
        position_paint = new Paint();
        current_mark = null;

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // The metrics go into a static field of CsiFont, so every font shares the last display
            // that was read.
            CsiFont.display_metrics = metrics;
        } catch (Exception ex) {
            // we get an exception if this is called from the designer, but we still need
            // to be created at that time so we can display a preview of ourself
        }

        // axis types: 0 = bottom, 1 = left, 2 = right
        bottom_axis = new CsiGraphAxis(CsiGraphAxis.axis_bottom);
        left_axis = new CsiGraphAxis(CsiGraphAxis.axis_left);
        right_axis = new CsiGraphAxis(CsiGraphAxis.axis_right);
        traces = new ArrayList<CsiGraphSeries>();

        title = "";
        title_font = new CsiFont();
        title_font.typeface = Typeface.defaultFromStyle(Typeface.BOLD);
        // The title is five size units larger than a default CsiFont, such as the legend font.
        title_font.size += 5;
        title_colour = Color.BLACK;

        positions_invalid = true;
        show_legend = true;
        legend_font = new CsiFont();

        // TouchListener initialisation
        gestureDetector = new ScaleGestureDetector(context, new CsiGraphView.scaleGestureListener());
        mDetector = new GestureDetector(getContext(), new GestureListener());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mScroller = new Scroller(getContext());
        } else {
            // With the flywheel flag set, a fling that starts while another is running adds to its
            // velocity; a null interpolator gives the default curve.
            mScroller = new Scroller(getContext(), null, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mScrollAnimator = ValueAnimator.ofFloat(0, 1);
            mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    tickScrollAnimation();
                }
            });
        }

    }

    /**
     * Setting owner lets point_is_visible and draw_mark reach a point's series axis. Every trace
     * joins the bottom axis, and a trace whose axis is neither left nor right joins no vertical
     * axis. Adding the same trace twice appends it twice.
     */
    public void add_trace(CsiGraphSeries trace) {
        trace.owner = this;
        traces.add(trace);
        positions_invalid = true;

        // series axis: 0 = left, 1 = right
        switch (trace.axis) {
            case CsiGraphSeries.axis_left:
                left_axis.add_series(trace);
                break;
            case CsiGraphSeries.axis_right:
                right_axis.add_series(trace);
                break;
        }
        bottom_axis.add_series(trace);

        // disable right gridlines when both vertical axes are in use
        if (right_axis.traces.size() > 0  &&  left_axis.traces.size() > 0) {
            left_axis.prevent_grid = false;
            right_axis.prevent_grid = true;
        } else {
            left_axis.prevent_grid = false;
            right_axis.prevent_grid = false;
        }
    }

    /**
     * Convenience wrapper; axis is expected to be CsiGraphSeries.axis_left or axis_right.
     */
    public CsiGraphSeries add_trace(String title, int axis) {
        CsiGraphSeries rtn = new CsiGraphSeries(title);

        rtn.axis = axis;
        add_trace(rtn);

        return rtn;
    }

    /**
     * Each series is detached from the bottom axis and from its own vertical axis before the list
     * is cleared; the prevent_grid flags keep their last values.
     */
    public void remove_all_traces() {
        positions_invalid = true;
        current_mark = null;

        for (CsiGraphSeries trace : traces) {
            bottom_axis.remove_series(trace);
            if (trace.axis == CsiGraphSeries.axis_left)
                left_axis.remove_series(trace);
            if (trace.axis == CsiGraphSeries.axis_right)
                right_axis.remove_series(trace);
        }
        traces.clear();
    }

    /**
     * The x value is checked first; any series not on the left axis is tested against the right
     * axis.
     */
    public boolean point_is_visible(CsiGraphPoint point) {
        boolean rtn = bottom_axis.value_is_visible(point.x);

        if (rtn) {
            if (point.owner.axis == CsiGraphSeries.axis_left)
                rtn = left_axis.value_is_visible(point.y);
            else
                rtn = right_axis.value_is_visible(point.y);
        }
        return rtn;
    }

    public void adjust_domain(Long min, Long max) {
        // After a user pan or zoom the domain is left in place, but the auto flags are forced off
        // so the bottom axis does not auto-range either.
        if(!customAdjusted)
            this.bottom_axis.set_min_max(min, max);
        else {
            this.bottom_axis.auto_min = false;
            this.bottom_axis.auto_max = false;
        }
        // Keeps one full window of history before min, so the user can pan back one window, e.g.
        // min 1000 and max 1600 give a discard point of 400.
        long discard_point = min - (max - min);

        // if the current mark is older than the discard point, then mark it as null
        if (current_mark != null)
            if (current_mark.x.doubleValue() < Long.valueOf(discard_point).doubleValue())
                current_mark = null;

        // discard points
        for (CsiGraphSeries trace : traces) {
            trace.discard_points_older_than(discard_point);
        }
        // Redraw because the domain or the stored points may have changed.
        invalidate();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // if we need to re-calculate layout, then do it
        if (positions_invalid) {
            // Layout has to come first because every draw step below reads the rectangles it
            // builds; the mark is drawn last so the tooltip sits above the series.
            calculate_positions(position_paint);
        } else {
            System.out.println("draw called without calculting positions");
        }

        // draw the title
        draw_title(canvas);

        // draw legend
        draw_legend(canvas);

        // draw plot area
        draw_plot_area(canvas);

        // draw border
        draw_border(canvas);

        // draw mark
        draw_mark(canvas);

        // Before Honeycomb there is no ValueAnimator, so the fling advances once per frame here
        // and postInvalidate keeps frames coming until the scroller finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            tickScrollAnimation();
            if (!mScroller.isFinished())
                postInvalidate();
        }
    }

    private void calculate_positions(Paint paint) {
        layout_rect = new CsiNestedRect(this.getWidth(), this.getHeight());

        // place title at top, if there is one
        if (title != null && title.length() > 0) {
            title_font.set_font(paint);
            paint.getTextBounds(title, 0, title.length(), title_size);

            title_rect = new CsiNestedRect(title_size.width(), title_size.height());
            // The title is centred horizontally on the layout, 2 px from the top.
            title_rect.centre_cx(layout_rect.get_centre(false).x);
            title_rect.set_top(2);

            layout_rect.add_child(title_rect);
        } else
            title_rect = new CsiNestedRect();

        // The plot starts with the full width and the height below the title, with a 4 px gap.
        plot_rect = new CsiNestedRect(layout_rect.get_width(), layout_rect.get_height() - title_rect.get_height() - 4);
        plot_rect.set_top(title_rect.get_height() + 4);

        boolean legend_at_bottom = false;

        // calculate legend size, and if it needs to be made smaller
        if (show_legend && legend_font != null) {
            // lay out legend once
            legend_rect = new CsiNestedRect();
            // The legend is built from one rectangle per series, then stacked into a grid along
            // the plot's longer side.
            for (CsiGraphSeries trace : traces)
                legend_rect.add_child(trace.make_legend_rect(legend_font, paint));

            // if plot is wider than it is high, then put legend on right
            if (plot_rect.get_width() > plot_rect.get_height()) {
                // put legend on right
                legend_rect.stack_grid(plot_rect.get_height(), true);

                // if legend is narrower than half the plot
                if (legend_rect.get_width() < plot_rect.get_width() / 2) {
                    // reduce plot width by legend width
                    plot_rect.set_width(plot_rect.get_width() - legend_rect.get_width() - 20);
                } else {
                    // halve plot width
                    plot_rect.set_width(plot_rect.get_width() / 2);
                }
            } else {
                // put legend on bottom
                legend_rect.stack_grid(plot_rect.get_width(), false);

                legend_at_bottom = true;

                // if legend is lower than half the plot
                if (legend_rect.get_height() < plot_rect.get_height() / 2) {
                    // reduce plot height by legend height
                    plot_rect.set_height(plot_rect.get_height() - legend_rect.get_height() - 20);
                } else {
                    // halve plot height
                    plot_rect.set_height(plot_rect.get_height() / 2);
                }
            }

            layout_rect.add_child(legend_rect);
        } else
            legend_rect = null;

        // lay out axes as grids
        CsiNestedRect bottom_axis_rect = bottom_axis.generate_axis_rect(plot_rect.get_width(), paint);
        CsiNestedRect left_axis_rect = left_axis.generate_axis_rect(plot_rect.get_height() - bottom_axis_rect.get_height(), paint);
        CsiNestedRect right_axis_rect = right_axis.generate_axis_rect(plot_rect.get_height() - bottom_axis_rect.get_height(), paint);


        // check for left-most bottom label as well as right-most bottom label overlapping with side of axis
        if (bottom_axis.scale.labels.size() > 0) {
            CsiGraphLabel first_label = bottom_axis.scale.labels.get(0);
            CsiNestedRect half_label_rect;
            float half_label_width = first_label.rect.get_width() / 2;

            float left_wprime = plot_rect.get_left(false) + left_axis_rect.get_width();
            // Room on the right is the space beyond the plot's right edge plus the right axis
            // width; the first label's width is used for both sides.
            float right_wprime = layout_rect.get_width() - plot_rect.get_right(true) + right_axis_rect.get_width();

            // check near side
            if (half_label_width > left_wprime) {
                // shift everything right
                half_label_rect = new CsiNestedRect(half_label_width - left_wprime, 2);
                left_axis_rect.shift_children(half_label_width - left_wprime, 0);

                // make left gap
                left_axis_rect.add_child(half_label_rect);
            }

            // check far side
            if (half_label_width > right_wprime) {
                // make right gap
                half_label_rect = new CsiNestedRect(half_label_width - right_wprime, 2);
                right_axis_rect.add_child(half_label_rect);
            }
        }

        // reduce plot width+height to make room for axes
        plot_rect.set_height(plot_rect.get_height() - bottom_axis_rect.get_height());
        plot_rect.set_width(plot_rect.get_width() - left_axis_rect.get_width() - right_axis_rect.get_width());

        // re-calculate the horizontal axes for the slightly smaller plot
        bottom_axis_rect = bottom_axis.generate_axis_rect(plot_rect.get_width(), paint);

        // position the plot
        plot_rect.move(left_axis_rect.get_right(false), plot_rect.get_top(false));
        bottom_axis_rect.move(plot_rect.get_left(false), plot_rect.get_bottom(false));
        left_axis_rect.set_right(plot_rect.get_left(false));
        left_axis_rect.set_top(plot_rect.get_top(false));
        right_axis_rect.move(plot_rect.get_right(false), plot_rect.get_top(false));

        // position the legend
        if (legend_rect != null) {
            // A bottom legend is centred 10 px below the bottom axis; a side legend goes 10 px
            // right of the right axis and is centred vertically.
            if (legend_at_bottom) {
                legend_rect.centre_cx(layout_rect.get_centre(false).x);
                legend_rect.set_top(bottom_axis_rect.get_bottom(true) + 10);
            } else {
                legend_rect.set_left(right_axis_rect.get_right(true) + 10);
                legend_rect.centre_cy(layout_rect.get_centre(false).y);
            }
        }

        // inform delegate that layout is complete
        if (delegate != null)
            delegate.on_graph_view_layout_complete(this);
    }

    private void draw_title(Canvas canvas) {
        if (title != null && title.length() > 0) {
            title_paint.setColor(title_colour);
            title_font.draw_text(title, title_rect.get_left(true), title_rect.get_top(true), canvas, title_paint);
        }
    }

    private void draw_legend(Canvas canvas) {
        if (show_legend && legend_rect != null) {
            // legend border
            legend_paint.setColor(Color.BLACK);
            legend_paint.setStrokeWidth(1);
            legend_paint.setStyle(Paint.Style.STROKE);
            // A 1 px black outline; each series then draws its own entry inside the rectangle it
            // supplied.
            canvas.drawRect(legend_rect.get_rect(true), legend_paint);

            // legend contents
            for (CsiGraphSeries trace : traces)
                trace.draw_legend(canvas, legend_font);
        }
    }

    private void draw_border(Canvas canvas) {
        return;
    }

    private void draw_plot_area(Canvas canvas) {
        // Axes are drawn before clipping so their labels outside the plot stay visible; save and
        // restore limit the clip to the series so the mark can be drawn unclipped.
        bottom_axis.draw(canvas, plot_rect);
        left_axis.draw(canvas, plot_rect);
        right_axis.draw(canvas, plot_rect);

        canvas.save();

        canvas.clipRect(plot_rect.get_rect(true));

        for (CsiGraphSeries trace : traces)
            trace.draw(canvas);

        canvas.restore();
    }

    /**
     * Weighted RGB sum giving a luminance of about 0 to 252 with alpha ignored, e.g. pure red 255
     * gives 53.
     */
    private int colour_to_grayscale(int colour) {
        int red = Color.red(colour);
        int green = Color.green(colour);
        int blue = Color.blue(colour);
        int brightness = Color.alpha(colour);

        return (int) (red * 0.21 + green * 0.71 + blue * 0.07);
    }

    private void draw_mark(Canvas canvas) {
        String mark_text;
        String domain_mark, range_mark;
        float pos_x, pos_y;

        if (current_mark != null && legend_font != null) {
            // if current mark is still inside range, then make sure we draw it,
            // else throw it away :)

            if (point_is_visible(current_mark)) {
                domain_mark = bottom_axis.scale.format_label(current_mark.x);
                pos_x = bottom_axis.value_to_pos(current_mark.x);

                if (current_mark.owner.axis == CsiGraphSeries.axis_left) {
                    // Four significant digits, e.g. 3.14159 shows as 3.142, followed by the bottom
                    // axis's own label format for x.
                    range_mark = String.format("%.4g", current_mark.y.doubleValue());
                    pos_y = left_axis.value_to_pos(current_mark.y);
                } else {
                    range_mark = String.format("%.4g", current_mark.y.doubleValue());
                    pos_y = right_axis.value_to_pos(current_mark.y);
                }

                mark_text = String.format("%s @ %s", range_mark, domain_mark);

                // about the mark_text
                Paint text_paint = new Paint();
                text_paint.setColor(Color.BLACK);
                text_paint.setTextSize(legend_font.size);
                text_paint.setStrokeWidth(2);

                Rect mark_size = legend_font.measure_text(mark_text, text_paint);

                CsiNestedRect mark_rect = new CsiNestedRect(mark_size.width(), mark_size.height());
                // The tooltip is centred 10 px left of the point and 50 px above it, flipped to 50
                // px below if it would pass the plot top, and kept 5 px inside the plot's left and
                // right edges.
                mark_rect.centre_cx(pos_x - 10);
                mark_rect.set_top(pos_y - 50 - mark_size.height());

                // check tooltip placement
                if (mark_rect.get_top(false) < plot_rect.get_top(true))
                    mark_rect.set_top(pos_y + 50);
                if (mark_rect.get_left(false) < plot_rect.get_left(true))
                    mark_rect.set_left(plot_rect.get_left(true) + 5);
                if (mark_rect.get_right(false) > plot_rect.get_right(true) - 5)
                    mark_rect.set_right(plot_rect.get_right(true) - 5);

                // draw frame and background rectangle
                PointF mark_centre = mark_rect.get_centre(false);

                // The outer box is 1 px larger on every side than the inner box filled in the
                // series point colour, which leaves a black frame. The connecting line is drawn
                // first so the boxes cover its end.
                RectF outside_rect = new RectF(
                        (float) (mark_rect.rect.left - 2.5),
                        (float) (mark_rect.rect.top - 2.5),
                        (float) (mark_rect.rect.right + 7.0),
                        (float) (mark_rect.rect.bottom + 5.0));

                Paint mark_paint = new Paint();
                mark_paint.setColor(current_mark.owner.point_colour);

                canvas.drawLine(mark_centre.x, mark_centre.y, pos_x, pos_y, text_paint);
                canvas.drawRect(outside_rect, text_paint);

                RectF inside_rect = new RectF(
                        (float) (mark_rect.rect.left - 1.5),
                        (float) (mark_rect.rect.top - 1.5),
                        (float) (mark_rect.rect.right + 6.0),
                        (float) (mark_rect.rect.bottom + 4.0));
                canvas.drawRect(inside_rect, mark_paint);

                text_paint.setAntiAlias(true);

                // The text is inset by 20% of the frame height from its left and bottom edges.
                int margin = (int) ((outside_rect.bottom - outside_rect.top) * .2);
                // Dark series line colours, below half brightness, switch the text to white so it
                // stays readable.
                if (colour_to_grayscale(current_mark.owner.line_colour) / 255.0 < 0.5) {
                    text_paint.setColor(Color.WHITE);
                }

                canvas.drawText(mark_text, (int) outside_rect.left + margin, outside_rect.bottom - margin, text_paint);
            } else
                current_mark = null;
        }
    }

    private void do_touch(Point touchPoint) {
        CsiGraphPoint closest, centre, hit;
        double closest_distance, candidate_distance;
        int pixel_delta, try_count;

        centre = new CsiGraphPoint(touchPoint.x, touchPoint.y);

        // Only taps inside the plot area change the mark.
        if (plot_rect.point_within(centre.x.floatValue(), centre.y.floatValue())) {
            closest = null;
            closest_distance = Double.MAX_VALUE;
            pixel_delta = 20;

            // Each series reports a hit within pixel_delta of the tap, and the one closest by that
            // series' distance wins.
            for (try_count = 1; closest == null && try_count <= 10; try_count++) {
                for (CsiGraphSeries series : traces) {
                    if ((hit = series.hit_test_for_centre(centre, pixel_delta)) != null) {
                        if (closest == null) {
                            closest = hit;
                            closest_distance = series.distance_between_graph_point(hit, centre);
                        } else {
                            candidate_distance = series.distance_between_graph_point(hit, centre);
                            if (candidate_distance < closest_distance) {
                                closest = hit;
                                closest_distance = candidate_distance;
                            }
                        }
                    }
                }

            }

            // A tap with no hit leaves closest null and so clears the mark.
            current_mark = closest;
            invalidate();

        }
    }

    private void do_pan(Point delta) {

        // move axes:
        // - translate the horizontal axis on screen pixels to values to get the delta
        // - translate the vertical axes on screen pixels to values to get the delta

        if (bottom_axis != null) {
            double delta_x;
            // Dividing pixels by the axis scale gives axis units. X is negated so dragging right
            // shows earlier values, e.g. 40 px at scale 2 moves min and max down by 20. Y is not
            // negated because screen y grows downward.
            delta_x = -delta.x / bottom_axis.scale.scale;
            bottom_axis.auto_min = false;
            bottom_axis.auto_max = false;
            bottom_axis.min_value = bottom_axis.min_value.doubleValue() + delta_x;
            bottom_axis.max_value = bottom_axis.max_value.doubleValue() + delta_x;
        }

        if (left_axis != null) {
            double delta_y;
            delta_y = delta.y / left_axis.scale.scale;
            left_axis.auto_min = false;
            left_axis.auto_max = false;

            // Vertical axes are shifted only when they have a min value.
            if (left_axis.min_value != null) {
                left_axis.min_value = left_axis.min_value.doubleValue() + delta_y;
                left_axis.max_value = left_axis.max_value.doubleValue() + delta_y;
            }

        }

        if (right_axis != null) {
            double delta_y;

            delta_y = delta.y / right_axis.scale.scale;
            right_axis.auto_min = false;
            right_axis.auto_max = false;

            if (right_axis.min_value != null) {
                right_axis.min_value = right_axis.min_value.doubleValue() + delta_y;
                right_axis.max_value = right_axis.max_value.doubleValue() + delta_y;
            }

        }
        invalidate();
        // Marks the view as user-adjusted so adjust_domain stops moving the domain.
        customAdjusted = true;

        // inform delegate of user-induced move
        if (delegate != null)
            delegate.on_graph_view_user_moved(this);
    }

    /**
     * Zooms each axis around the pinch focus. The new extent is the snapshot range divided by the
     * factor, and the focus value keeps its fraction of the range so it stays under the fingers.
     * For example, range 0..100 with factor 2 and focus value 25 gives extent 50, ratio 0.25, and
     * range 12.5..62.5.
     */
    private void onPinch() {
        double max, min, ratio, new_extent;
        Number value;
        CsiGraphScale bottom_scale, left_scale, right_scale;
        Point centre;

        bottom_scale = bottom_axis.scale;
        centre = new Point((int) focusX, (int) focusY);

        if (bottom_scale != null) {
            if (orig_bottom_max != null) {
                max = orig_bottom_max.doubleValue();
                min = orig_bottom_min.doubleValue();
                new_extent = (max - min) / scaleFactorX;

                value = bottom_scale.pos_to_value(centre.x);
                ratio = (value.doubleValue() - min) / (max - min);

                bottom_axis.auto_max = false;
                bottom_axis.auto_min = false;
                bottom_axis.min_value = value.doubleValue() - (new_extent * ratio);
                bottom_axis.max_value = bottom_axis.min_value.doubleValue() + new_extent;

            }
        }

        // Both vertical axes use the Y factor and the focus y.
        left_scale = left_axis.scale;
        if (left_scale != null && left_axis.min_value != null) {
            if (orig_left_max != null) {
                max = orig_left_max.doubleValue();
                min = orig_left_min.doubleValue();
                new_extent = (max - min) / scaleFactorY;

                value = left_scale.pos_to_value(centre.y);
                ratio = (value.doubleValue() - min) / (max - min);

                left_axis.auto_max = false;
                left_axis.auto_min = false;
                left_axis.min_value = value.doubleValue() - (new_extent * ratio);
                left_axis.max_value = left_axis.min_value.doubleValue() + new_extent;

            }
        }

        right_scale = right_axis.scale;
        if (right_scale != null && right_axis.min_value != null) {
            if (orig_right_max != null) {
                max = orig_right_max.doubleValue();
                min = orig_right_min.doubleValue();
                new_extent = (max - min) / scaleFactorY;

                value = right_scale.pos_to_value(centre.y);
                ratio = (value.doubleValue() - min) / (max - min);

                right_axis.auto_min = false;
                right_axis.auto_max = false;
                right_axis.min_value = value.doubleValue() - (new_extent * ratio);
                right_axis.max_value = right_axis.min_value.doubleValue() + new_extent;

            }

        }
        customAdjusted = true;
        invalidate();

        // inform delegate of user-induced move
        if (delegate != null)
            delegate.on_graph_view_user_moved(this);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees every event. The gesture detector sees events only while no
        // pinch is in progress, so a two-finger zoom does not also pan or tap.
        boolean retVal = gestureDetector.onTouchEvent(ev);
        if (!gestureDetector.isInProgress()) {
            retVal = mDetector.onTouchEvent(ev) || retVal;
        }
        return retVal || super.onTouchEvent(ev);
    }

    /**
     * Applies fling motion as a pan. The offset is taken from the previous fling position and negated to
     * match the sign used by onScroll.
     */
    private void tickScrollAnimation() {
        int deltaX = 0;
        int deltaY = 0;

        // computeScrollOffset advances the scroller to the current time, and the deltas are taken
        // from the previous tick.
        if (!mScroller.isFinished()) {
            if (mScroller.computeScrollOffset()) {
                int currY = mScroller.getCurrY();
                int startY = lastFlingY;

                deltaY = currY - startY;
                lastFlingY = currY;

                int currX = mScroller.getCurrX();
                int startX = lastFlingX;

                deltaX = currX - startX;
                lastFlingX = currX;

                Point delta = new Point(-deltaX, -deltaY);
                bottom_axis.auto_min = false;
                bottom_axis.auto_max = false;

                do_pan(delta);
                invalidate();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mScrollAnimator.cancel();
        }
    }

    /**
     * Passing false lets adjust_domain move the bottom axis again on the next data update.
     */
    public void setCustomAdjusted(boolean custom_adjusted) {
        this.customAdjusted = custom_adjusted;
        invalidate();
    }

    public boolean getCustomAdjusted() {
        return this.customAdjusted;
    }

}
