package com.calrivik.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Graph-specific font-style class. Facilitates measurement and drawing of text in a graph
 */
public class CsiFont {
  
  /**
   * The typeface to apply to text drawn in this font.
   */
  public Typeface typeface;
  
  /**
   * The font size, scaled by {@link #display_metrics} if that is set,
   * otherwise in pixels.
   */
  public float size;
  
  /**
   * Rectangle for re-usable text measurement.
   */
  private Rect last_text_bounds;
  
  /**
   * An optional {@link DisplayMetrics} instance which maps the given size
   * to pixels
   */
  public static DisplayMetrics display_metrics;
  

  //========================================================================

  /**
 * Create a font from the system default font
 */
public CsiFont() {
    typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
    size = 15;
    last_text_bounds = new Rect();
  }
  
  /**
 * Apply this style and size to a {@link Paint} context
 * 
 * @param context The paint context to set
 */
public void set_font(Paint context) {
    // When display_metrics is set, size is multiplied by scaledDensity, which also follows the
    // user's font-size setting. For example, size 15 at scaledDensity 2 gives 30 px.
    float size_pixels = size;
    if (display_metrics != null) {
      size_pixels *= display_metrics.scaledDensity;
    }
    context.setTypeface(typeface);
    context.setTextSize(size_pixels);
  }
  
  /**
 * Measure the given text string when drawn in this font
 * 
 * @param text The text to measure
 * @param paint A {@link Paint} instance for intermediate measurements
 * @return A {@link Rect} of the given text
 */
public Rect measure_text(String text, Paint paint) {
    // The font is applied first so the bounds match this size. The returned Rect is shared and is
    // overwritten by the next call.
    set_font(paint);
    paint.getTextBounds(text, 0, text.length(), last_text_bounds);
    return last_text_bounds;
  }
  
  /**
 * Draw the given text at a given pixel position in the target canvas
 * 
 * @param text   The text to draw
 * @param x      The left-hand x-position to draw the text
 * @param y      The top y-position to draw the text
 * @param canvas The {@link Canvas} context used for drawing
 * @param paint  A paint context for drawing with.
 */
public void draw_text(String text, float x, float y, Canvas canvas, Paint paint) {
    Rect bounds = measure_text(text, paint);
    // Bounds are relative to the baseline origin, so top is usually negative. Subtracting bounds
    // puts the text's top edge at y and its left edge at x.
    canvas.drawText(text, x - bounds.left, y - bounds.top, paint);
  }
  

}
