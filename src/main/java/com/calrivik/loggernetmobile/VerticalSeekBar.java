package com.calrivik.loggernetmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn upright, with progress 0 at the top and the maximum at the bottom. The bar is
 * laid out and drawn as a level seek bar whose width and height are swapped, then turned a quarter
 * turn clockwise.
 *
 * After setProgress, onSizeChanged(getWidth(), getHeight(), 0, 0) must be called to move the thumb
 * to the new position, since the level seek bar places its thumb from the unswapped size.
 */
public class VerticalSeekBar extends SeekBar
{
	private OnSeekBarChangeListener listener = null;

	public VerticalSeekBar(Context context)
	{
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Public so that CsiGridView can move the thumb after it sets the progress.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		// A point (x, y) of the level bar lands at (width - y, x), so the start of the bar is at
		// the top.
		canvas.rotate(90);
		canvas.translate(0, -getWidth());
		super.onDraw(canvas);
	}

	/**
	 * The listener is kept here as well, because the touch handling below reports the start and
	 * end of tracking itself. Progress changes reach it through setProgress.
	 */
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				if (listener != null)
				{
					listener.onStartTrackingTouch(this);
				}
				setProgressFromY(event.getY());
				break;

			case MotionEvent.ACTION_MOVE:
				setProgressFromY(event.getY());
				break;

			case MotionEvent.ACTION_UP:
				setProgressFromY(event.getY());
				setPressed(false);
				if (listener != null)
				{
					listener.onStopTrackingTouch(this);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (listener != null)
				{
					listener.onStopTrackingTouch(this);
				}
				break;

			default:
				break;
		}
		return true;
	}

	/**
	 * The level bar's left and right padding lie at the top and bottom once it is turned, so the
	 * track runs from the left padding down to the height less the right padding. A touch above or
	 * below the track gives 0 or the maximum.
	 */
	private void setProgressFromY(float y)
	{
		int trackLength = getHeight() - getPaddingLeft() - getPaddingRight();
		int progress = 0;

		if (trackLength > 0)
		{
			progress = Math.round(getMax() * (y - getPaddingLeft()) / trackLength);
		}
		if (progress < 0)
		{
			progress = 0;
		}
		if (progress > getMax())
		{
			progress = getMax();
		}

		// setProgress tells the listener through onProgressChanged.
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
