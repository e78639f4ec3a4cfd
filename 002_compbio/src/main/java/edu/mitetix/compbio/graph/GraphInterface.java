/*
 * Declares an untyped graph contract: nodes as plain objects, data-carrying edges between node
 * pairs, neighbour and degree queries, node and edge counts.
 */
package edu.mitetix.compbio.graph;

import java.util.Collection;
import java.util.Set;

public interface GraphInterface {
  void addNode(Object node);

  void addEdge(Object node1, Object node2, Object data);

  Object getEdgeData(Object node1, Object node2);

  void removeNode(Object node);

  void removeEdge(Object node1, Object node2);

  Set getAdjacentNodes(Object node);

  int getDegree(Object node);

  boolean containsNode(Object node);

  Collection getNodes();

  int sizeNodes();

  int sizeEdges();
}
