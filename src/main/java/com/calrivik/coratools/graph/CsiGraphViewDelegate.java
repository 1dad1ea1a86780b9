/*
 * Callback interface for a graph view: one hook after layout completes, one after user movement.
 */
package com.calrivik.coratools.graph;

public interface CsiGraphViewDelegate
{
	public void on_graph_view_layout_complete(CsiGraphView the_graph);
	public void on_graph_view_user_moved(CsiGraphView the_graph);
}
