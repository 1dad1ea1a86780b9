/*
 * Holds a series' x and y extents; all four stay null until get_bounds fills them.
 */
package com.calrivik.coratools.graph;

public class CsiGraphSeriesBounds
{
	public Number min_x;
	public Number max_x;
	public Number min_y;
	public Number max_y;
	
	public CsiGraphSeriesBounds()
	{
		min_x = max_x = min_y = max_y = null;
	}
}
