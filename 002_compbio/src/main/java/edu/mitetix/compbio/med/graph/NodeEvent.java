package edu.mitetix.compbio.med.graph;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * A mouse action on a <code>Node</code> of a graph view (entered, exited, dragged,
 * double-clicked, popup requested, released), handed to the <code>NodeListener</code>s.
 * The modifiers, click count and popup trigger are those of the mouse event being dispatched
 * when the node event is created; without one they are 0, 0 and false.
 */
public class NodeEvent {

  private Node _source;
  private Point _point;
  private int _modifiers = 0;
  private int _clickCount = 0;
  private boolean _popupTrigger = false;

  /**
   * @param source the node acted on
   * @param point  the location of the action, in model coordinates
   */
  public NodeEvent(Node source, Point point) {
    _source = source;
    _point = point;
    AWTEvent current = EventQueue.getCurrentEvent();
    if (current instanceof MouseEvent) {
      MouseEvent me = (MouseEvent)current;
      _modifiers = me.getModifiers();
      _clickCount = me.getClickCount();
      _popupTrigger = me.isPopupTrigger();
    }
  }

  public Node getSource() {
    return _source;
  }

  public Point getPoint() {
    return _point;
  }

  public int getModifiers() {
    return _modifiers;
  }

  public int getClickCount() {
    return _clickCount;
  }

  public boolean isPopupTrigger() {
    return _popupTrigger;
  }
}
