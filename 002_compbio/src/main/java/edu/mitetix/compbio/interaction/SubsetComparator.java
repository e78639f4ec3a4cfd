/*
 * Counts members shared between interactor sets: whole sets, only the nodes carrying a named
 * property, or every pair from two lists as a matrix.
 */
package edu.mitetix.compbio.interaction;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * For comparing InteractorSets.
 */
public class SubsetComparator {

    /**
     * Counts the interactors shared by both sets.
     */
    public int computeInteractorOverlap(InteractorSet is1, InteractorSet is2) {
	int out = 0;
		
	for (Iterator i=is1.getNodes().iterator(); i.hasNext();) {
	    Object n1 = i.next();
	    if (is2.getNodes().contains(n1)) 
		out++;
	}
	return out;
    }

    public int computeInteractorOverlap(AnnotatedInteractorSet is1, 
					AnnotatedInteractorSet is2,
					String prop) {
	int out = 0;
		
	// getNodesWithProperty on is2 is called again for each node of is1.
	for (Iterator i=is1.getNodesWithProperty(prop).iterator(); i.hasNext();) {
	    Object n1 = i.next();
	    if (is2.getNodesWithProperty(prop).contains(n1)) 
		out++;
	}
	return out;
    }

    public int[][] computeInteractorOverlap(AbstractList<InteractorSet> sets1,
					    AbstractList<InteractorSet> sets2) {
	// Entry [i][j] holds the overlap of element i of sets1 with element j of sets2; an empty list
	// gives a zero-length dimension.
	int[][] os = new int[sets1.size()][sets2.size()];

	for (int i=0; i < sets1.size(); i++) {
	    InteractorSet is1 = sets1.get(i);
	    for (int j=0; j < sets2.size(); j++) {
		InteractorSet is2 = sets2.get(j);
		os[i][j] = computeInteractorOverlap(is1,is2);
	    }
	}
	return os;
    }

}
