/*
 * Delivers graph change events to registered listeners, sorted by the listener interfaces they
 * implement. addGraphListener puts a listener into every specific list (topology, layout,
 * selection) whose interface it implements, and into the general list only if it implements none
 * of them. notifyGraphListeners first calls graphChanged on every general listener. It then picks
 * the specific groups from the numeric event type: 0 goes to all three groups, 10–18 to topology,
 * 20–25 to layout and 30–36 to selection. Each group method then maps the type to one callback.
 */
package edu.mitetix.compbio.med.graph;

import java.util.Enumeration;
import java.util.Vector;

class GraphEventsManager  {
	/**
	 * Each Vector keeps listeners in the order they were added, which is also the order they are
	 * called in; duplicates are kept.
	 */
	protected Vector topologyListeners = new Vector ();
	protected Vector layoutListeners = new Vector ();
	protected Vector selectionListeners = new Vector ();
	protected Vector generalListeners = new Vector ();
	
	//support for listeners:
	public void addGraphListener (GraphListener gl) {
		if (gl == null)  return;
		// A listener that implements several specific interfaces joins each matching list.
		// GraphSatelliteView implements all three, so a type-0 event reaches its graphChanged
		// three times. Adding the same listener twice stores it twice.
		boolean specificListener = false;
		if (gl instanceof GraphTopologyListener) {
			topologyListeners.addElement (gl);
			specificListener = true;
		}
		if (gl instanceof GraphLayoutListener) {
			layoutListeners.addElement (gl);
			specificListener = true;
		}
		if (gl instanceof GraphSelectionListener) {
			selectionListeners.addElement (gl);
			specificListener = true;
		}
		if (specificListener == false) {
			generalListeners.addElement (gl);
		}
	}
	
	/**
	 * Removes from all four lists without checking which ones it joined. Vector.removeElement
	 * drops only the first match, so a listener added twice needs two removals.
	 */
	public void removeGraphListener (GraphListener gl) {
		if (gl == null)  return;
		topologyListeners.removeElement (gl);
		layoutListeners.removeElement (gl);
		selectionListeners.removeElement (gl);
		generalListeners.removeElement (gl);
	}
	
	/**
	 * General listeners are called before any specific one. For an unlisted type they have already
	 * been called when the IllegalArgumentException below is thrown.
	 */
	public void notifyGraphListeners (GraphEvent ge) {
		//call general listeners:
		notifyGraphGeneralListeners (ge);
		//call specific listeners:
		switch (ge.getType()) {
			// whole graph changed
			case 0:
				// Type 0 stands for the whole graph, so every specific group is told; each group
				// maps it to graphChanged.
				notifyGraphTopologyListeners (ge);
				notifyGraphLayoutListeners (ge);
				notifyGraphSelectionListeners (ge);
				break;
			// topology events
			case 10:
			case 11:
			case 12:
			case 15:
			case 16:
			case 17:
			case 18:
				notifyGraphTopologyListeners (ge);
				break;
			// layout events
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				notifyGraphLayoutListeners (ge);
				break;
			// selection events
			case 30:
			case 31:
			case 32:
			case 35:
			case 36:
				notifyGraphSelectionListeners (ge);
				break;
			default:
				throw new IllegalArgumentException ("GraphEvent type #" + ge.getType () + " cannot be sent to listeners."); 
			} 	
	}
	
	protected void notifyGraphGeneralListeners (GraphEvent ge) {
		// With no general listeners there is nothing to enumerate, so it returns at once.
		if (generalListeners.isEmpty())  return;
		Enumeration en = generalListeners.elements ();
		GraphListener gl;
		while (en.hasMoreElements ()) {
			gl = (GraphListener)en.nextElement ();	
			gl.graphChanged (ge);	
		}				
	}
	
	protected void notifyGraphTopologyListeners (GraphEvent ge) {
		// The empty check comes before the switch, so with no topology listeners even an unlisted
		// type returns quietly. The default branch throws only when this protected method is
		// called directly with a non-topology type and at least one listener exists.
		if (topologyListeners.isEmpty())  return;
		Enumeration en = topologyListeners.elements ();
		GraphTopologyListener tl;
		switch (ge.getType()) {
			// Types 0 and 10 both arrive as graphChanged. Every other case maps one type to one
			// callback; for example, 17 goes to graphEdgeFirstGCChanged.
			case 0:
			case 10:
				while (en.hasMoreElements ()) {
					tl = (GraphTopologyListener)en.nextElement ();
					tl.graphChanged (ge);
				}	
				break;
			case 11:					
				while (en.hasMoreElements ()) {
					tl = (GraphTopologyListener)en.nextElement ();
					tl.graphNodeAdded (ge);	
				}
				break;
			case 12:
				while (en.hasMoreElements ()) {
					tl = (GraphTopologyListener)en.nextElement ();
					tl.graphNodeRemoved (ge);	
				}
				break;
			case 15:
				while (en.hasMoreElements ()) {
					tl = (GraphTopologyListener)en.nextElement ();
					tl.graphEdgeAdded (ge);	
				}
				break;
			case 16:
				while (en.hasMoreElements ()) {
					tl = (GraphTopologyListener)en.nextElement ();
					tl.graphEdgeRemoved (ge);	
				}
				break;
			case 17:
				while (en.hasMoreElements ()) {
					tl = (GraphTopologyListener)en.nextElement ();
					tl.graphEdgeFirstGCChanged (ge);	
				}
				break;
			case 18:
				while (en.hasMoreElements ()) {
					tl = (GraphTopologyListener)en.nextElement ();
					tl.graphEdgeSecondGCChanged (ge);	
				}
				break;
			default:
				throw new IllegalArgumentException ("Should not get to notifyGraphTopologyListeners.");
			}
	}
	
	protected void notifyGraphLayoutListeners (GraphEvent ge) {
		if (layoutListeners.isEmpty())  return;
		Enumeration en = layoutListeners.elements ();
		GraphLayoutListener ml;
		switch (ge.getType()) {
			// Types 0 and 20 arrive as graphChanged; types 21 to 25 map in order to node moved,
			// locked, unlocked, edge moved and dimension changed.
			case 0:
			case 20:
				while (en.hasMoreElements ()) {
					ml = (GraphLayoutListener)en.nextElement ();
					ml.graphChanged (ge);
				}
				break;			
			case 21:
				while (en.hasMoreElements ()) {
					ml = (GraphLayoutListener)en.nextElement ();
					ml.graphNodeMoved (ge);
				}	
				break;
			case 22:
				while (en.hasMoreElements ()) {
					ml = (GraphLayoutListener)en.nextElement ();
					ml.graphNodeLocationLocked (ge);
				}	
				break;
			case 23:
				while (en.hasMoreElements ()) {
					ml = (GraphLayoutListener)en.nextElement ();
					ml.graphNodeLocationUnlocked (ge);
				}	
				break;
			case 24:
				while (en.hasMoreElements ()) {
					ml = (GraphLayoutListener)en.nextElement ();
					ml.graphEdgeMoved (ge);
				}	
				break;
			case 25:
				while (en.hasMoreElements ()) {
					ml = (GraphLayoutListener)en.nextElement ();
					ml.graphDimensionChanged (ge);
				}	
				break;
			default:
				throw new IllegalArgumentException ("Should not get to notifyGraphLayoutListeners.");
			}	
	}
	
	protected void notifyGraphSelectionListeners (GraphEvent ge) {
		// Same early return as the other groups; types 31, 32, 35 and 36 each map to one selection
		// callback.
		if (selectionListeners.isEmpty())  return;
		Enumeration en = selectionListeners.elements ();
		GraphSelectionListener sl;
		switch (ge.getType()) {
			// Types 0 and 30 both arrive as graphChanged.
			case 0:
			case 30:
				while (en.hasMoreElements ()) {
					sl = (GraphSelectionListener)en.nextElement ();
					sl.graphChanged (ge);
				}
				break;
			case 31:		
				while (en.hasMoreElements ()) {
					sl = (GraphSelectionListener)en.nextElement ();
					sl.graphNodeSelected (ge);
				}
				break;				
			case 32:
				while (en.hasMoreElements ()) {
					sl = (GraphSelectionListener)en.nextElement ();
					sl.graphNodeUnselected (ge);
				}
				break;	
			case 35:
				while (en.hasMoreElements ()) {
					sl = (GraphSelectionListener)en.nextElement ();
					sl.graphEdgeSelected (ge);
				}
				break;	
			case 36:
				while (en.hasMoreElements ()) {
					sl = (GraphSelectionListener)en.nextElement ();
					sl.graphEdgeUnselected (ge);
				}
				break;	
			default:
				throw new IllegalArgumentException ("Should not get to notifyGraphSelectionListeners.");
			}
	}		
	//support for listeners - end of code
	
}
