/*
 * Lays out a tree of float rectangles, where each node's rect is in its parent's coordinates and
 * absolute positions come from adding up ancestor lefts and tops. Changes to structure or geometry
 * call mark_stale, which flags the node and every ancestor. Getters lay out a stale node before
 * answering, and layout only grows a rect to cover its children's union, never shrinking it. The
 * stack_* methods position children as a column, row or grid. Only stack_vertical lays itself out
 * afterwards; the others rely on the stale flag.
 */
package com.calrivik.graph;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.List;

// - generic floating point tree structured rectangle, (translated) complete coordinate PointF's can be generated
// - default is empty and unpositioned rectangle
// - read only parent with setting through add_child & Co.
// - rect is in this object's parent's coordinates (never translated)


public class CsiNestedRect
  {
  // structure
  public CsiNestedRect parent;
  /**
   * Kept in insertion order, which is the order the stack_* methods place children.
   */
  public List<CsiNestedRect> children;

  // location coordinates, relative to the parent (never translated)
  public RectF rect;

  // set when the rect has to be laid out again
  public boolean stale;

  public CsiNestedRect()
    {
    do_init();
    }

  /**
   * Sized width by height at the origin of the parent's space.
   */
  public CsiNestedRect(float width, float height)
    {
    do_init();

    this.rect.set(0, 0, width, height);
    }


  // |----------------------------------------------------

  public CsiNestedRect(RectF new_rect)
    {
    do_init();

    // Keeps the given RectF object itself, so later changes through either reference move this
    // node.
    rect = new_rect;
    }


  // |----------------------------------------------------
  // | Dtor

  public void destroy()
    {
    // Detaches the whole subtree below. This node's parent reference is cleared, but it stays in
    // that parent's children list.
    for (CsiNestedRect child : this.children)
      child.destroy();

    this.parent = null;

    this.children.clear();
    }


  // |----------------------------------------------------

  private void do_init()
    {
    this.parent = null;
    this.children = new LinkedList<CsiNestedRect>();
    this.stale = false;
    this.rect = new RectF();
    }


  // |----------------------------------------------------

  public void add_child(CsiNestedRect child)
    {
    // A previous parent's list is not touched, so a node added under two parents is listed in both
    // while parent points to the last.
    this.children.add(child);
    child.parent = this;
    mark_stale();
    }


  // |----------------------------------------------------

  public CsiNestedRect add_child_rect(RectF child_rect)
    {
    CsiNestedRect rtn;

    rtn = new CsiNestedRect(child_rect);

    add_child(rtn);

    return (rtn);
    }


  // |--------------
  // | mark a node and it's parents stale

  public void mark_stale()
    {
    CsiNestedRect rect;

    rect = this;
    // Walks up to the root so every ancestor is laid out again when next read.
    while (rect != null)
      {
      rect.stale = true;
      rect = rect.parent;
      }
    }


  // |----------------------------------------------------
  // grow this rect so that it is at least as large as the union of the children's rects

  public void layout()
    {
    // Children are laid out first, then unioned. Width and height grow independently to the
    // union's size while left and top stay fixed. Example: the legend rows 2x3, WxH and 2x3
    // stacked at tops 0, 3 and 3+H give a height of 6+H.
    RectF child_rect;

    child_rect = new RectF();
    for (CsiNestedRect child : this.children)
      {
      if (child.stale == true)
        child.layout();

      child_rect.union(child.rect);

      if (this.rect.width() < child_rect.width())
        this.rect.set(this.rect.left, this.rect.top, this.rect.left + child_rect.width(), this.rect.top + this.rect.height());
      if (this.rect.height() < child_rect.height())
        this.rect.set(this.rect.left, this.rect.top, this.rect.left + this.rect.width(), this.rect.top + child_rect.height());
      }

    // Clears only this node's flag; ancestors keep theirs.
    this.stale = false;
    }


  // |----------------------------------------------------

  public RectF get_rect(boolean use_parent)
    {
    RectF rtn;
    CsiNestedRect pai;

    pai = this.parent;
    if (this.stale == true)
      layout();

    // A copy, so callers can change it without moving the node.
    rtn = new RectF(this.rect);
    // With use_parent false the rect stays in parent coordinates. With true, each ancestor's left
    // and top are added: a node at (3,2) inside a parent at (2,3) under a root at (0,0) gives
    // (5,5). Ancestors are not laid out here.
    while ((use_parent == true) && (pai != null))
      {
      rtn.offset(pai.rect.left, pai.rect.top);
      pai = pai.parent;
      }

    return (rtn);
    }


  // |----------------------------------------------------

  public float get_width()
    {
    if (this.stale == true)
      layout();

    return (this.rect.width());
    }


  // |----------------------------------------------------

  public void set_width(float width)
    {
    // Keeps left and top and sets right to left + width.
    this.rect.set(this.rect.left, this.rect.top, this.rect.left + width, this.rect.bottom);
    mark_stale();
    }


  // |----------------------------------------------------

  public float get_height()
    {
    if (this.stale == true)
      layout();

    return (this.rect.height());
    }


  // |----------------------------------------------------

  public void set_height(float height)
    {
    this.rect.set(this.rect.left, this.rect.top, this.rect.right, this.rect.top + height);
    mark_stale();
    }


  // |----------------------------------------------------

  public float get_left(boolean use_parent)
    {
    RectF temp;

    temp = get_rect(use_parent);

    return(temp.left);
    }


  // |----------------------------------------------------

  public void set_left(float left)
    {
    // The set_* position methods move the rect without resizing it.
    this.rect.offsetTo(left, this.rect.top);
    mark_stale();
    }


  // |----------------------------------------------------

  public float get_right(boolean use_parent)
    {
    RectF temp;

    temp = get_rect(use_parent);

    return(temp.right);
    }


  // |----------------------------------------------------

  public void set_right(float right)
    {
    // Keeps the width so the right edge lands on the argument.
    this.rect.offsetTo(right - this.rect.width(), this.rect.top);
    mark_stale();
    }


  // |----------------------------------------------------

  public float get_top(boolean use_parent)
    {
    RectF temp;

    temp = get_rect(use_parent);

    return(temp.top);
    }


  // |----------------------------------------------------

  public void set_top(float top)
    {
    this.rect.offsetTo(this.rect.left, top);
    mark_stale();
    }


  // |----------------------------------------------------

  public float get_bottom(boolean use_parent)
    {
    RectF temp;

    temp = get_rect(use_parent);

    return(temp.bottom);
    }


  // |----------------------------------------------------

  public void set_bottom(float bottom)
    {
    this.rect.offsetTo(this.rect.left, bottom - this.rect.height());
    mark_stale();
    }


  // |----------------------------------------------------

  public PointF get_centre(boolean use_parent)
    {
    RectF temp;

    temp = get_rect(use_parent);

    return (new PointF(temp.centerX(), temp.centerY()));
    }


  // |----------------------------------------------------

  public void move(float left, float top)
    {
    this.rect.offsetTo(left, top);
    mark_stale();
    }


  // |----------------------------------------------------

  public void shift(float dx, float dy)
    {
    this.rect.offset(dx, dy);
    mark_stale();
    }


  // |----------------------------------------------------

  public void centre(float cx, float cy)
    {
    // A 10x4 rect centred on (20,20) moves to (15,18).
    this.move(cx - this.rect.width() / 2, cy - this.rect.height() / 2);
    }


  // |----------------------------------------------------

  public void centre_cx(float cx)
    {
    this.rect.offsetTo(cx - this.rect.width() / 2, this.rect.top);
    mark_stale();
    }


  // |----------------------------------------------------

  public void centre_cy(float cy)
    {
    this.rect.offsetTo(this.rect.left, cy - this.rect.height() / 2);
    mark_stale();
    }


  // |----------------------------------------------------
  // translates the given point from this node's parent coordinate space into
  // the screen coordinate space

  public PointF translate_point(float x, float y)
    {
    PointF rtn;
    CsiNestedRect pai;

    rtn = new PointF(x, y);
    pai = this.parent;
    while (pai != null)
      {
      rtn.x += pai.rect.left;
      rtn.y += pai.rect.top;

      pai = pai.parent;
      }

    return (rtn);
    }


  // |----------------------------------------------------
  // translates the given screen point into this node's parent coordinate space

  public PointF translate_from_point(float x, float y)
    {
    PointF rtn;
    CsiNestedRect pai;

    rtn = new PointF(x, y);
    pai = this.parent;
    while (pai != null)
      {
      // Exact inverse of translate_point for the same node.
      rtn.x -= pai.rect.left;
      rtn.y -= pai.rect.top;

      pai = pai.parent;
      }

    return (rtn);
    }


  // |----------------------------------------------------

  public void stack_vertical()
    {
    float offset;

    // Keeps each child's left and sets its top to the sum of the heights before it. get_height
    // lays out stale children first.
    offset = 0;
    for (CsiNestedRect child : this.children)
      {
      child.move(child.rect.left, offset);
      offset += child.get_height();
      }
    // Grows this node so it covers the stacked children.
    layout();
    }


  // |----------------------------------------------------

  public void stack_horizontal()
    {
    float offset;

    // The same as stack_vertical along x, but this node is not laid out here. Because move marked
    // it stale, the next getter does it.
    offset = 0;
    for (CsiNestedRect child : this.children)
      {
      child.move(offset, child.rect.top);
      offset += child.get_width();
      }
    }


  // |----------------------------------------------------

  public void stack_grid(float fixed, boolean is_vertical)
    {
    // Every cell is the size of the largest child. fixed is the height (vertical) or width
    // (horizontal) that is available, and fixed_count is how many cells fit along it, at least 1.
    // Vertical fills columns top to bottom: with 10x20 cells and fixed 50, fixed_count is 2, so
    // pos 2 goes to (10,0).
    float max_width, max_height, child_width, child_height;
    int pos, fixed_count;

    max_width = 0;
    max_height = 0;
    for (CsiNestedRect child : this.children)
      {
      child_width = child.get_width();
      child_height = child.get_height();

      if (child_width > max_width)
        max_width = child_width;
      if (child_height > max_height)
        max_height = child_height;
      }

    if (is_vertical)
      fixed_count = (int)(fixed / max_height);
    else
      fixed_count = (int)(fixed / max_width);

    if (fixed_count <= 0)
      fixed_count = 1;

    pos = 0;
    for (CsiNestedRect child : this.children)
      {
      if (is_vertical)
        {
        child.move((pos / fixed_count) * max_width, (pos % fixed_count) * max_height);
        }
      else
        {
        child.move((pos % fixed_count) * max_width, (pos / fixed_count) * max_height);
        }

      pos += 1;
      }
    }


  // |----------------------------------------------------

  public void shift_children(float dx, float dy)
    {
    // Each child's shift marks the child and all its ancestors stale.
    for (CsiNestedRect child : this.children)
      child.shift(dx, dy);
    }


  // |----------------------------------------------------

  public boolean point_within(float x, float y)
    {
    boolean rtn;
    RectF temp;

    rtn = false;

    // Tests absolute coordinates; RectF.contains includes the left and top edges and excludes the
    // right and bottom ones.
    temp = get_rect(true);
    if (temp.contains(x, y))
      rtn = true;

    return (rtn);
    }

  public boolean point_within(PointF point)
    {
    return (point_within(point.x, point.y));
    }



  } // class end
