package com.calrivik.loggernetmobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter over an array of drawable ids, such as the line style images. Each item is the drawable
 * id and its id is its position.
 */
public class ImageAdapter extends BaseAdapter
{
	Context context;
	int images[];
	/**
	 * Height of a row in pixels. Line drawables may have no height of their own, so every row gets
	 * this one.
	 */
	int rowHeight;

	public ImageAdapter(Context context, int images[])
	{
		this.context = context;
		this.images = images;

		rowHeight = (int) (32 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView rv;
		// Reuses a recycled row when one is given; otherwise it creates a new one.
		if (convertView != null)
		{
			rv = (ImageView) convertView;
		}
		else
		{
			rv = new ImageView(context);
			rv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
			rv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		rv.setImageResource(images[position]);
		return rv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		ImageView rv = (ImageView) this.getView(position, convertView, parent);
		// Pad the drop-down entries.
		rv.setPadding(10, 10, 10, 10);
		return rv;
	}

	@Override
	public int getCount()
	{
		return images.length;
	}

	@Override
	public Object getItem(int position)
	{
		return images[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
