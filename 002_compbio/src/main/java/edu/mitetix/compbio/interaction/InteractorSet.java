/*
 * Declares the operations of a titled group of Interactor nodes: adding, removing and replacing
 * them, and testing membership. It also covers looking nodes up by identifier, reading a Point per
 * Interactor, and reaching the InteractionMap and the interaction types behind them.
 */
package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.ds.GeneSet;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A group of interactors, represents a graph interface with nodes holding interactor objects.
 */
public interface InteractorSet extends GeneSet
{
	void addNode(Interactor n);

	void removeNode(Interactor n);
    
	Set<Interactor> getNodes();
  	
  	Set<Interactor> getNodes(Collection<String> identifiers);
    
	void setTitle(String input);

  boolean isEmpty();
	
	void setNodes(Set<Interactor> nodes);

	boolean containsNode(Interactor n);
	
	String getTitle();

  Set<String> getNodeIdentifiers();
  
  ArrayList<String> getNodeIdentifiers(Collection<String> identifiers);
  
  InteractionMap getInteractionMap();

  int compareTo(Object other);
	
  Map<Interactor, Point> getPositions();

  /**
   * Two overloads let callers test membership either by an identifier string or by an Interactor
   * object.
   */
  boolean containsInteractor(String identifier);
  boolean containsInteractor(Interactor v);
	
  boolean containsInteractionType(InteractionType type);
}
