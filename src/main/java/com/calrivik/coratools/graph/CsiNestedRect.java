/*
 * Builds a tree of rectangles for layout, where each node's rect is relative to its parent's
 * top-left and get_rect(true) adds ancestor offsets to give absolute coordinates. Any move or
 * resize marks the node and all its ancestors stale, and the width, height and rect getters run
 * layout first. Layout grows a node to fit its children's union but never shrinks it. The stack
 * methods place children one after another, or in a grid.
 */
package com.calrivik.coratools.graph;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.List;

public class CsiNestedRect
{
	public CsiNestedRect parent;
	public List<CsiNestedRect> children;
	public RectF rect;
	public boolean stale;
	
	public CsiNestedRect()
	{
		do_init();
	}
	
	public CsiNestedRect(float width, float height)
	{
		do_init();
		rect.set(0, 0, width, height);
	}
	
	public CsiNestedRect(RectF rect_)
	{
		do_init();
		// The given RectF is kept by reference, so later changes to it by the caller or this node
		// are shared.
		rect = rect_;
	}
	
	/**
	 * Recursively detaches the whole subtree before clearing this node's child list.
	 */
	public void destroy()
	{
		for (CsiNestedRect n:children) n.destroy();
		parent = null;
		children.clear();
	}
	
	private void do_init()
	{
		parent = null;
		children = new LinkedList<CsiNestedRect>();
		stale = false;
		rect = new RectF();
	}
	public void add_child(CsiNestedRect child)
	{
		children.add(child);
		child.parent = this;
		mark_stale();
	}
	
	public CsiNestedRect add_child_rect(RectF child_rect)
	{
		CsiNestedRect rtn = new CsiNestedRect(child_rect);
		add_child(rtn);
		return rtn;
	}
	
	public void mark_stale()
	{
		for (CsiNestedRect i = this;i != null;i = i.parent)
		{
			i.stale = true;
		}
	}
	
	/**
	 * Unions all child rects, laying out stale children first, then widens or heightens this rect
	 * from its own left/top; only the union's size is used, not its position. Children (0,0,10,5)
	 * and (10,0,30,5) grow this node to 30 by 5. Left and top never change, so ancestor offsets
	 * stay valid.
	 */
	public void layout()
	{
		RectF child_rect = new RectF();
		
		for (CsiNestedRect n:children)
		{
			if (n.stale) n.layout();
			child_rect.union(n.rect);
			if (rect.width() < child_rect.width()) rect.set(rect.left, rect.top, rect.left + child_rect.width(), rect.top + rect.height());
			if (rect.height() < child_rect.height()) rect.set(rect.left, rect.top, rect.left + rect.width(), rect.top + child_rect.height());
		}
		stale = false;
	}
	
	/**
	 * Ancestors are not laid out here, which is fine because layout never moves a node's left or
	 * top.
	 */
	public RectF get_rect(boolean use_parent)
	{
		CsiNestedRect pai = parent;
		if (stale) layout();
		RectF rtn = new RectF(rect);
		while ((use_parent) && ((pai != null)))
		{
			rtn.offset(pai.rect.left, pai.rect.top);
			pai = pai.parent;
		}
		return rtn;
	}
	
	public float get_width()
	{
		if (stale) layout();
		return rect.width();
	}
	
	public void set_width(float width)
	{
		rect.set(rect.left, rect.top, rect.left + width, rect.bottom);
		mark_stale();
	}
	
	public float get_height()
	{
		if (stale) layout();
		return rect.height();
	}
	
	public void set_height(float height)
	{
		rect.set(rect.left, rect.top, rect.right, rect.top + height);
		mark_stale();
	}
	
	public float get_left(boolean use_parent)
	{
		return get_rect(use_parent).left;
	}
	
	public void set_left(float left)
	{
		rect.offsetTo(left, rect.top);
		mark_stale();
	}
	
	public float get_right(boolean use_parent)
	{
		return get_rect(use_parent).right;
	}
	
	/**
	 * Moves the rect so its right edge sits at right while keeping its width.
	 */
	public void set_right(float right)
	{
		rect.offsetTo(right - rect.width(), rect.top);
		mark_stale();
	}
	
	public float get_top(boolean use_parent)
	{
		return get_rect(use_parent).top;
	}
	
	public void set_top(float top)
	{
		rect.offsetTo(rect.left, top);
		mark_stale();
	}
	
	public float get_bottom(boolean use_parent)
	{
		return get_rect(use_parent).bottom;
	}
	
	public void set_bottom(float bottom)
	{
		rect.offsetTo(rect.left, bottom - rect.height());
		mark_stale();
	}
	
	public PointF get_centre(boolean use_parent)
	{
		RectF temp = get_rect(use_parent);
		return new PointF(temp.centerX(), temp.centerY());
	}
	
	public void move(float left, float top)
	{
		rect.offsetTo(left, top);
		mark_stale();
	}
	
	public void shift(float dx, float dy)
	{
		rect.offset(dx, dy);
		mark_stale();
	}
	
	public void centre(float cx, float cy)
	{
		rect.offsetTo(cx - (rect.width() / 2), cy - (rect.height() / 2));
		mark_stale();
	}
	
	public void centre_cx(float cx)
	{
		rect.offsetTo(cx - (rect.width() / 2), rect.top);
		mark_stale();
	}
	
	public void centre_cy(float cy)
	{
		rect.offsetTo(rect.left, cy - (rect.height() / 2));
		mark_stale();
	}
	
	/**
	 * x, y are in the same frame as this node's rect; adding each ancestor's offset, starting at
	 * the parent, gives absolute coordinates, and translate_from_point reverses this.
	 */
	public PointF translate_point(float x, float y)
	{
		PointF rtn = new PointF(x,y);
		for (CsiNestedRect pai = parent;pai != null;pai = pai.parent)
		{
			rtn.x += pai.rect.left;
			rtn.y += pai.rect.top;
		}
		return rtn;
	}
	
	public PointF translate_from_point(float x, float y)
	{
		PointF rtn = new PointF(x,y);
		for (CsiNestedRect pai = parent;pai != null;pai = pai.parent)
		{
			rtn.x -= pai.rect.left;
			rtn.y -= pai.rect.top;
		}
		return rtn;
	}
	
	/**
	 * Each child's top is the running sum of the heights before it, so heights 3, 10, 3 give tops
	 * 0, 3, 13; lefts are kept, and the closing layout grows this node to fit.
	 */
	public void stack_vertical()
	{
		float offset = 0;
		
		for (CsiNestedRect child:children)
		{
			child.move(child.rect.left, offset);
			offset += child.get_height();
		}
		layout();
	}
	
	/**
	 * Unlike stack_vertical this does not call layout, but each move marks this node stale, so the
	 * next size getter lays it out.
	 */
	public void stack_horizontal()
	{
		float offset = 0;
		
		for (CsiNestedRect child:children)
		{
			child.move(offset, child.rect.top);
			offset += child.get_width();
		}
	}
	
	/**
	 * Every cell takes the largest child width and height; per_dimension is how many cells fit in
	 * fixed along the stacking direction, at least 1. Vertical mode fills columns top to bottom:
	 * fixed 100 with cells 30 tall gives 3 per column, so the fourth child starts column 1.
	 */
	public void stack_grid(float fixed, boolean is_vertical)
	{
		float max_width = 0;
		float max_height = 0;

		{
			int per_dimension;
			int pos;
			float this_width;
			float this_height;

			for (CsiNestedRect child:children)
			{
				this_width = child.get_width();
				this_height = child.get_height();
				if (this_width > max_width) max_width = this_width;
				if (this_height > max_height) max_height = this_height;
			}
			
			if (is_vertical) per_dimension = (int) (fixed / max_height);
			else per_dimension = (int)(fixed / max_width);
			if (per_dimension <= 0) per_dimension = 1;
			pos = 0;
			
			for (CsiNestedRect child:children)
			{
				if (is_vertical) child.move(((float)(pos / per_dimension)) * max_width, 
						((float)(pos % per_dimension)) * max_height);
				else child.move(((float)(pos % per_dimension)) * max_width, 
						((float)(pos / per_dimension)) * max_height);
				++pos;
			}
		}
	}
	
	public void shift_children(float dx, float dy)
	{
		for (CsiNestedRect child:children)
		{
			child.shift(dx, dy);
		}
	}
	
	/**
	 * Tests absolute coordinates using RectF.contains, which includes the left and top edges but
	 * excludes the right and bottom.
	 */
	public boolean point_within(float x, float y)
	{
		boolean rtn = false;
		RectF temp = get_rect(true);
		
		if (temp.contains(x, y)) rtn = true;
		return rtn;
	}
	
	
	public boolean point_within(PointF point)
	{
		return point_within(point.x, point.y);
	}
}
