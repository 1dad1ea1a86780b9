package com.calrivik.loggernetmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter over an array of text and image pairs, such as the point symbols. Each row is the given
 * layout, whose root must be a TextView; the image is drawn to the left of the text. Each item is
 * its ImageAndText and its id is its position.
 */
public class ImageAndTextAdapter extends BaseAdapter
{
	/**
	 * A string resource and a drawable resource. A drawable id of 0 means the row has no image.
	 */
	public static class ImageAndText
	{
		public int stringResId;
		public int drawableResId;

		public ImageAndText(int stringResId, int drawableResId)
		{
			this.stringResId = stringResId;
			this.drawableResId = drawableResId;
		}
	}

	LayoutInflater inflater;
	int layoutId;
	ImageAndText items[];

	public ImageAndTextAdapter(Context context, int layoutId, ImageAndText items[])
	{
		inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView rv;
		// Reuses a recycled row when one is given; otherwise it inflates a new one.
		if (convertView != null)
		{
			rv = (TextView) convertView;
		}
		else
		{
			rv = (TextView) inflater.inflate(layoutId, parent, false);
		}
		ImageAndText item = items[position];
		rv.setText(item.stringResId);
		// An id of 0 clears the image, so a recycled row does not keep the image of another.
		rv.setCompoundDrawablesWithIntrinsicBounds(item.drawableResId, 0, 0, 0);
		rv.setCompoundDrawablePadding(10);
		return rv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		TextView rv = (TextView) this.getView(position, convertView, parent);
		// Pad the drop-down entries.
		rv.setPadding(10, 10, 10, 10);
		return rv;
	}

	@Override
	public int getCount()
	{
		return items.length;
	}

	@Override
	public Object getItem(int position)
	{
		return items[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
