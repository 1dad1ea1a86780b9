package com.calrivik.graph;

/**
 * Represents a single label position on the graph axis
 *
 * Each label is given an absolute position relative to the axis bounds. Labels
 * are saved in absolute terms since axis ranges are auto calculated. As a
 * result updating the axis bounds should invalidate a list of labels
 */
public class CsiGraphLabel {
  /**
   * The label to display
   */
  public String label;

  /**
   * The position at the centre of the label
   */
  float position;

  /**
   * Pre-calculated rectangle
   */
  CsiNestedRect rect;

  /**
   * Value represented by the label
   */
  public Number value;


  /**
   * bounds is kept by reference. generate_labels centres it on pos after construction, which moves
   * this label's rect.
   */
  CsiGraphLabel(String text, Number number, float pos, CsiNestedRect bounds) {
    label = text;
    value = number;
    position = pos;
    rect = bounds;
  }

}
