package com.calrivik.graph;

/**
 * Class representing a single point on a graph
 */
public class CsiGraphPoint {
  /**
   * The point X value
   */
  public Number x;

  /**
   * The point Y value
   */
  public Number y;

  /**
   * The series that owns the point (typically null)
   */
  public CsiGraphSeries owner;

  /**
   * owner starts null; the constructor does not link the point to any series.
   */
  public CsiGraphPoint(Number x_value, Number y_value)
  {
    x = x_value;
    y = y_value;
    owner = null;
  }
}
