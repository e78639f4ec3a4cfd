package edu.mitetix.compbio.med.graph;

import java.awt.Point;

/**
 * This class allows every listener interested in actions performed on the <code>Graph</code>
 * be notified. The <code>GraphEvent</code> contains all the changes made on the graph in 
 * one of the following forms:
 * <ul>
 * <li> Topology changes.
 * <li> Motion changes.
 * <li> Selection changes.
 * </ul>
 *
 */
public class GraphEvent {

  //Multiple changes types
  public static final int MULTIPLE_CHANGES = 0;
  /**
   * The type codes are grouped by tens: 0 means mixed changes, 1x topology, 2x motion and 3x
   * selection. Single-change codes sit just above their group's multiple code.
   */
  public static final int MULTIPLE_TOPOLOGY_CHANGES = 10;
  //Node single topology changes types
  public static final int NODE_ADDED = 11;
  public static final int NODE_REMOVED = 12;  
  //Edge single topology changes types
  public static final int EDGE_ADDED = 15;
  public static final int EDGE_REMOVED = 16;
  public static final int EDGE_FIRST_GC_CHANGED = 17;
  public static final int EDGE_SECOND_GC_CHANGED = 18;
  
  //Multiple change motion types
  public static final int MULTIPLE_MOTION_CHANGES = 20;
  //Node single motion changes types
  public static final int NODE_MOVED = 21;  
  public static final int NODE_LOCATION_LOCKED = 22;
  public static final int NODE_LOCATION_UNLOCKED = 23;  
  //Edge single motion change type
  public static final int EDGE_MOVED = 24;
  /**
   * This sits in the motion range, but it is built only through the multiple-change constructor.
   */
  public static final int DIMENSION_CHANGED = 25;  
  
  //Multiple change selection types
  public static final int MULTIPLE_SELECTION_CHANGES = 30;
  //Node single selection changes types
  public static final int NODE_SELECTED = 31;
  public static final int NODE_UNSELECTED = 32;
  //Edge single selection change type
  public static final int EDGE_SELECTED = 35;
  public static final int EDGE_UNSELECTED = 36;  
  
  /**
   * Each constructor fills only the fields its types need. The rest stay null, and the location
   * and GC getters check the type before returning.
   */
  protected Graph _source;
  protected int _type;
  protected Node _node = null;
  protected Point _oldLocation = null;
  protected Point _newLocation = null;
  protected GraphComponent _oldGC = null;
  protected GraphComponent _newGC = null;
  protected Edge _edge = null;
  
  /**
   * Creates a multiple change event of several operations on the <code>Graph</code>
   * @param src the <code>Graph</code> that is the source of the event.
   */
  public GraphEvent(Graph src) {
    this._source = src;
    this._type = MULTIPLE_CHANGES;
  }
  
  /**
   * Creates multiple change event of the same type of operation done on the <code>Graph</code>
   * @param src the <code>Graph</code> that is the source of the event.
   * @param type the type of change which can be only one of: <code>MULTIPLE_TOPOLOGY_CHANGES</code>
   * <code>MULTIPLE_MOTION_CHANGES</code> <code>MULTIPLE_SELECTION_CHANGES</code> <code>MULTIPLE_CHANGES</code>
   * <code>DIMENSION_CHANGED</code>.
   */
  public GraphEvent(Graph src, int type) {
    // Each constructor accepts only its own set of types and throws IllegalArgumentException for
    // any other. This keeps the fields that are filled consistent with the type.
    if (type != MULTIPLE_TOPOLOGY_CHANGES && type != MULTIPLE_MOTION_CHANGES && 
        type != MULTIPLE_SELECTION_CHANGES  && type != MULTIPLE_CHANGES && type != DIMENSION_CHANGED)
      throw new IllegalArgumentException("Illegal c'tor used for GraphEvent.");
    this._source = src;
    this._type = type;
  }
  
  /**
   * Creates an event of a single <code>Node</code> change operation on the <code>Graph</code>.
   * Possible of event:<code>NODE_ADDED</code> or<code>NODE_REMOVED</code>.
   * @param src the <code>Graph</code> that is the source of the event.
   * @param type the type of the event.
   * @param n the <code>Node</code> involved in the operation.
   * @param loc the location of the <code>Node</code>: new location in case of addition or
   * old location in case of removal.
   */
  public GraphEvent(Graph src, int type, Node n, Point loc) {
    if (type != NODE_ADDED && type != NODE_REMOVED)
      throw new IllegalArgumentException("Illegal c'tor used for GraphEvent.");    
    this._source = src;
    this._type = type;
    this._node = n;
    // The same point is stored as both old and new location. That lets NODE_REMOVED answer
    // getOldLocation and NODE_ADDED answer getNewLocation with a single argument.
    this._newLocation = loc;
    this._oldLocation = loc;
  }

  /**
   * Creates an event of a single <code>Node</code> motion operation on the <code>Graph</code>.
   * Possible of event: <code>NODE_MOVED</code>
   * @param src the <code>Graph</code> that is the source of the event.
   * @param type the type of the event.
   * @param n the <code>Node</code> involved in the operation.
   * @param oldLoc the location of the <code>Node</code> before interaction.
   * @param newLoc the location of the <code>Node</code> after interaction.
   */
  public GraphEvent(Graph src, int type, Node n, Point oldLoc, Point newLoc) {
    if (type != NODE_MOVED)
      throw new IllegalArgumentException("Illegal c'tor used for GraphEvent.");    
    this._source = src;
    this._type = type;
    this._node = n;
    this._oldLocation = oldLoc;
    this._newLocation = newLoc;
  }
  
  /**
   * Creates an event of a single <code>Node</code> lock or selection operation on the <code>Graph</code>.
   * Possible of event: <code>NODE_LOCATION_LOCKED</code>, <code>NODE_LOCATION_UNLOCKED</code>,
   * <code>NODE_SELECTED</code> and <code>NODE_UNSELECTED</code>
   * @param src the <code>Graph</code> that is the source of the event.
   * @param type the type of the event.
   * @param n the <code>Node</code> involved in the operation.
   */
  public GraphEvent(Graph src, int type, Node n) {
    // Lock and selection events carry only the node, with no location. getOldLocation and
    // getNewLocation throw for these types.
    if (type != NODE_LOCATION_LOCKED && type != NODE_LOCATION_UNLOCKED && type != NODE_SELECTED && type != NODE_UNSELECTED)
      throw new IllegalArgumentException("Illegal c'tor used for GraphEvent.");    
    this._source = src;
    this._type = type;
    this._node = n;
  }
  
  /**
   * Creates an event of a single <code>Edge</code> change operation on the <code>Graph</code>.
   * Possible events: <code>EDGE_ADDED</code>, <code>EDGE_REMOVED</code>,
   * <code>EDGE_SELECTED</code> and <code>EDGE_UNSELECTED</code>
   * @param src the <code>Graph</code> that is the source of the event.
   * @param type the type of the event.
   * @param e the <code>Edge</code> involved in the operation.
   */
  public GraphEvent(Graph src, int type, Edge e) {
    // Add, remove and selection events for an edge carry no location. Both location getters throw
    // for them.
    if (type != EDGE_ADDED && type != EDGE_REMOVED && type != EDGE_SELECTED && type != EDGE_UNSELECTED)
      throw new IllegalArgumentException("Illegal c'tor used for GraphEvent.");
    this._source = src;
    this._type = type;
    this._edge = e;
  }

  /**
   * Creates an event of a single <code>Edge</code> motion operation on the <code>Graph</code>.
   * Possible of event: <code>EDGE_MOVED</code>
   * @param src the <code>Graph</code> that is the source of the event.
   * @param type the type of the event.
   * @param e the <code>Edge</code> involved in the operation.
   * @param oldLoc the location of the <code>Edge</code> before interaction.
   * @param newLoc the location of the <code>Edge</code> after interaction.
   */
  public GraphEvent(Graph src, int type, Edge e, Point oldLoc, Point newLoc) {
    if (type != EDGE_MOVED) 
        throw new IllegalArgumentException("Illegal c'tor used for GraphEvent.");    
    this._source = src;
    this._type = type;
    this._edge = e;
    this._oldLocation = oldLoc;
    this._newLocation = newLoc;
  }

  /**
   * Creates an event of a single <code>Edge</code> topology change on the <code>Graph</code>.
   * Possible of changes: <code>EDGE_FIRST_GC_CHANGED</code> and <code>EDGE_SECOND_GC_CHANGED</code>
   * @param src the <code>Graph</code> that is the source of the event.
   * @param type the type of the event.
   * @param e the <code>Edge</code> involved in the operation.
   * @param oldGC the <code>GraphComponent</code> before the change.
   * @param newGC the <code>GraphComponent</code> after the change.
   */
  public GraphEvent(Graph src, int type, Edge e, GraphComponent oldGC, GraphComponent newGC) {
    // The first-GC and second-GC variants share the _oldGC and _newGC fields. The type decides
    // which pair of getters is allowed to read them.
    if (type != EDGE_FIRST_GC_CHANGED && type != EDGE_SECOND_GC_CHANGED)
      throw new IllegalArgumentException("Illegal c'tor used for GraphEvent.");    
    this._source = src;
    this._type = type;
    this._edge = e;
    this._oldGC = oldGC;
    this._newGC = newGC;
  }
    
  /**
   * @return the source of the event - the dispatching <code>Graph</code>.
   */
  public Graph getSource(){
    return _source;
  }

  /**
   * @return the type of this <code>GraphEvent</code>.
   */
  public int getType() {
    return _type;
  }
  
  /**
   * @return the <code>Node</code> that was involved in the event.
   */
  public Node getNode() {
    // This is not checked against the type. It returns null for edge events and for
    // multiple-change events.
    return _node;
  }
  
  /**
   * @return the <code>Edge</code> that was involved in the event.
   */
  public Edge getEdge() {
    // This is not checked against the type. It returns null for node events and for
    // multiple-change events.
    return _edge;
  }
  
  /**
   * @return The old location of the <code>Node</code> or <code>Edge</code> involved in this event, if relevant for type of event; otherwise throws exception.
   * @throws IllegalStateException in case the request is illegal for the event's type.
   */
  public Point getOldLocation(){
    // Only NODE_REMOVED, NODE_MOVED and EDGE_MOVED are accepted. NODE_ADDED throws here even
    // though its field is set.
    if (_type != NODE_REMOVED && _type != NODE_MOVED && _type != EDGE_MOVED)
      throw new IllegalStateException("Illegal request for this event type.");
    return _oldLocation;
  }
  
  /**
   * @return The new location of the <code>Node</code> or <code>Edge</code> involved in this event, if relevant for type of event; otherwise throws exception.
   * @throws IllegalStateException in case the request is illegal for the event's type.
   */
  public Point getNewLocation(){
    // Only NODE_ADDED, NODE_MOVED and EDGE_MOVED are accepted. NODE_REMOVED throws here even
    // though its field is set.
    if (_type != NODE_ADDED && _type != NODE_MOVED && _type != EDGE_MOVED)
      throw new IllegalStateException("Illegal request for this event type.");
    return _newLocation;
  }
  
  /**
   * @return the old <code>GraphComponent</code> which was the first <code>GraphComponent</code> 
   * participating in <code>Edge</code> involved in the event if event is <code>EDGE_FIRST_GC_CHANGED</code>,
   * otherwise throws <code>IllegalStateException</code>.
   * @throws IllegalStateException in case the request is illegal for the event's type. 
   */
  public GraphComponent getOldEdgeFirstGC(){
    // The same _oldGC field backs getOldEdgeSecondGC. Only the type check tells the first-GC and
    // second-GC cases apart.
    if (_type != EDGE_FIRST_GC_CHANGED) {
      throw new IllegalStateException("Illegal request for this event type.");
    } else {
      return _oldGC;
    }    
  }

  /**
   * @return the new <code>GraphComponent</code> which is the first <code>GraphComponent</code> 
   * participating in <code>Edge</code> involved in the event if event is <code>EDGE_FIRST_GC_CHANGED</code>,
   * otherwise throws <code>IllegalStateException</code>.
   * @throws IllegalStateException in case the request is illegal for the event's type. 
   */
  public GraphComponent getNewEdgeFirstGC(){
    if (_type != EDGE_FIRST_GC_CHANGED) {
      throw new IllegalStateException("Illegal request for this event type.");
    } else {
      return _newGC;
    }    
  }
  
  /**
   * @return the old <code>GraphComponent</code> which was the second <code>GraphComponent</code> 
   * participating in <code>Edge</code> involved in the event if event is <code>EDGE_SECOND_GC_CHANGED</code>,
   * otherwise throws <code>IllegalStateException</code>.
   * @throws IllegalStateException in case the request is illegal for the event's type. 
   */
  public GraphComponent getOldEdgeSecondGC(){
    if (_type != EDGE_SECOND_GC_CHANGED) {
      throw new IllegalStateException("Illegal request for this event type.");
    } else {
      return _oldGC;
    }    
  }

  /**
   * @return the new <code>GraphComponent</code> which is the second <code>GraphComponent</code> 
   * participating in <code>Edge</code> involved in the event if event is <code>EDGE_SECOND_GC_CHANGED</code>,
   * otherwise throws <code>IllegalStateException</code>.
   * @throws IllegalStateException in case the request is illegal for the event's type. 
   */
  public GraphComponent getNewEdgeSecondGC(){
    if (_type != EDGE_SECOND_GC_CHANGED) {
      throw new IllegalStateException("Illegal request for this event type.");
    } else {
      return _newGC;
    }    
  }
}
