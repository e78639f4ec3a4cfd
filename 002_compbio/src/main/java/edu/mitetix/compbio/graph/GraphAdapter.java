package edu.mitetix.compbio.graph;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Passes calls to a med.graph Graph. Arguments must be Node instances, or the casts throw
 * ClassCastException.
 */
public class GraphAdapter implements GraphInterface {

  private Graph _graph = null;
  public GraphAdapter(Graph graph) {
    _graph = graph;
  }

  /**
   * @param node Object
   */
  public void addNode(Object node) {
    _graph.addNode((Node)node);
  }

  /**
   * @param node1 Object
   * @param node2 Object
   */
  public void addEdge(Object node1, Object node2) {
    addEdge(node1, node2, null);
  }

  /**
   * @param node Object
   */
  public void removeNode(Object node) {
    _graph.removeNode((Node)node);
  }

  /**
   * @param node1 Object
   * @param node2 Object
   */
  public void removeEdge(Object node1, Object node2) {

  }

  /**
   * @param node Object
   * @return Set
   */
  public Set getAdjacentNodes(Object node) {
    return _graph.getAdjacentNodes((Node)node);
  }

  /**
   * @param node Object
   * @return int
   */
  public int getDegree(Object node) {
    // Counts connecting edges, not distinct adjacent nodes.
    return ((Node)node).getConnectingEdges().size();
  }

  /**
   * @param node Object
   * @return boolean
   */
  public boolean containsNode(Object node) {
    return _graph.contains((Node)node);
  }

  /**
   * @return Collection
   */
  public Collection getNodes() {
    return _graph.getNodes();
  }

  /**
   * @return int
   */
  public int sizeNodes() {
    return _graph.getNodes().size();
  }

  /**
   * @return int
   */
  public int sizeEdges() {
    return _graph.getEdges().size();
  }

  /**
   * @param node1 Object
   * @param node2 Object
   * @param data Object
   */
  public void addEdge(Object node1, Object node2, Object data) {
    // Always builds an undirected edge with an empty name, and data is stored as user data.
    _graph.addEdge(new Edge("", (Node)node1, (Node)node2, false, data));
  }

  /**
   * @param node1 Object
   * @param node2 Object
   * @return Object
   */
  public Object getEdgeData(Object node1, Object node2) {
    Node n1 = (Node)node1;
    for (Iterator i = n1.getConnectingEdges().iterator(); i.hasNext(); ) {
      Edge e = (Edge)i.next();
      // Matches by reference. Throws when no edge joins the two nodes.
      if (e.getOtherGraphComponent(n1) == node2) {
        return e.getUserData();
      }
    }
    throw new IllegalStateException("Edge not found");
  }
}
