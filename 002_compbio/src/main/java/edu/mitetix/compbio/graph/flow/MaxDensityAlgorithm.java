/*
 * Contract for finding a dense Interactor subset among given nodes, scored by density or by total
 * weight as the two criterion constants select.
 */
package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.graph.GraphInterface;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Set;

public interface MaxDensityAlgorithm {
	
	public static final String SUM_CRITERION = "Sum Criterion";
	public static final String DENSITY_CRITERION = "Density Criterion"; 
	
	public Set<Interactor> getDensestComponent(GraphInterface graph, Set<Interactor> used);
	
	
	public float getScore();
	
	
}
