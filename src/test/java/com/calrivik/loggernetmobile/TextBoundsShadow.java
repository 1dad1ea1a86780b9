package com.calrivik.loggernetmobile;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy graphics measure no text bounds, and CsiGridView divides by the text height
 * it measures; a device gives bounds as high as the text size. (HistoricFragment makes a CsiGridView
 * whenever the pager makes the Historic page, i.e. whenever the Numeric or Historic tab shows.)
 */
@Implements(Paint.class)
public class TextBoundsShadow extends ShadowPaint {
	@RealObject Paint paint;

	@Implementation
	protected void getTextBounds(String text, int start, int end, Rect bounds) {
		bounds.set(0, (int) -paint.getTextSize(), (int) paint.measureText(text, start, end), (int) (paint.getTextSize() / 4) + 1);
	}
}
