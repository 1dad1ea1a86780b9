package com.calrivik.coratools.graph;

public class CsiGraphPoint implements Comparable<CsiGraphPoint>
{

	public Number			x;
	public Number			y;

	public CsiGraphSeries	owner;

	public CsiGraphPoint(Number new_x, Number new_y)
	{
		x = new_x;
		y = new_y;
		owner = null;
	}

	/**
	 * Orders points by ascending x, comparing only integer parts, so 1.2 and 1.9 compare equal.
	 */
	@Override
	public int compareTo(CsiGraphPoint point) 
	{
		return Long.compare(x.longValue(), point.x.longValue());
	}
}
