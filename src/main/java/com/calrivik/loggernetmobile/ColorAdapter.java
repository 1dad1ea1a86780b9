/*
 * Fills a list or spinner with one swatch per entry of a caller-given colour array, painting each
 * row's colorView background with that colour. Position, item id and array index are the same
 * number, and getPosition maps a colour back to its index.
 */
package com.calrivik.loggernetmobile;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ColorAdapter extends BaseAdapter 
{
	LayoutInflater inflater;
	Resources resources;
	Context context;
	int colors[];
	
	public ColorAdapter(Context context, int colors[])
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		
		this.colors = colors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rv;
		// A recycled row already has the colorView child, so only its background needs resetting.
		if (convertView != null) 
		{
			rv = convertView;
		} 
		else 
		{
			// Inflate the layout resource that will be returned.
            rv = inflater.inflate(R.layout.color, parent, false);
		}
		ImageView colorView = (ImageView)rv.findViewById(R.id.colorView);
		colorView.setBackgroundColor(colors[position]);
		return rv;
	}	

	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// The cast needs the color layout's root view itself to be an ImageView.
		ImageView rv = (ImageView)this.getView(position, convertView, parent);
		// Pad the drop-down entries.
		rv.setPadding(10, 10, 10, 10);
		return rv;
	}

	
	@Override
	public int getCount()
	{
		return colors.length;
	}

	
	@Override
	public Object getItem(int position) 
	{
		return colors[position];
	}

	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	
	/**
	 * Returns the first matching index, or -1 if the colour is absent; e.g. colors {A, B, B} with
	 * B gives 1.
	 */
	public int getPosition(int lineColor)
	{
		int rtn = -1;
		
		for(int i = 0; i < colors.length; i++)
		{
			if(colors[i] == lineColor)
			{
				rtn = i;
				break;
			}
		}
		
		return rtn;
	}
}
