/*
 * Applies a typeface and a text size scaled by the shared display metrics to a Paint, then
 * measures or draws strings with it; measure_text and draw_text both call set_font first.
 */
package com.calrivik.coratools.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

public class CsiFont
{
	public static DisplayMetrics	display_metrics	= null;

	public Typeface					typeface;
	public float					size;

	private Rect					last_text_bounds;

	public CsiFont()
	{
		typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		size = 15;

		last_text_bounds = new Rect();
	}

	public void set_font(Paint context)
	{
		float draw_size = size;

		if (display_metrics != null)
		{
			// The size is in scaled pixels: with a scaledDensity of 2 the default 15 becomes 30 on
			// the Paint.
			draw_size *= display_metrics.scaledDensity;
		}

		context.setTypeface(typeface);
		context.setTextSize(draw_size);
	}

	public Rect measure_text(String text, Paint context)
	{
		set_font(context);

		context.getTextBounds(text, 0, text.length(), last_text_bounds);// measure height of text

		last_text_bounds.right = (int) (last_text_bounds.left + context.measureText(text)); // measure width of text

		// The same Rect is returned on every call, so callers must read it before measuring again.
		return last_text_bounds;
	}

	public void draw_text(String text, float x1, float y1, Canvas context, Paint paint)
	{
		Rect bounds = measure_text(text, paint);

		// Subtracting left and top moves the baseline so that (x1, y1) becomes the top-left corner
		// of the text.
		context.drawText(text, x1 - (bounds.left), y1 - (bounds.top), paint);

	}
}
