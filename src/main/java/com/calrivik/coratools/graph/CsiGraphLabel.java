/*
 * Holds one scale label: its text, its data value, a position and its rectangle.
 */
package com.calrivik.coratools.graph;

public class CsiGraphLabel
{
	public String		label;
	public Number		value;

	float				position;
	CsiNestedRect		rect;

	CsiGraphLabel(String new_label, Number new_value, float new_pos, CsiNestedRect new_rect)
	{
		label = new_label;
		value = new_value;
		position = new_pos;
		rect = new_rect;
	}
}
