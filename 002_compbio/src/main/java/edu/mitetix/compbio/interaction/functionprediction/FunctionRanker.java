package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.pathway.AnnotationSet;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Set;

/**
 * given a functional annotation score ranks functional
 * annotation sets for a given targets set.
 *
 *
 */
public interface FunctionRanker {
	/**
	 * 
	 * @param genes the gene set.
	 */
	public void setGenes(Set<String> genes);

	public String getName();
	
	/**
	 * The Chua ranker appends considered set titles to sortedAnnots in rank order and uses bgSet
	 * only for its size.
	 */
	public void rankAnnotations(Set<String> bgSet, AbstractList<AnnotationSet> considered, AbstractList<String> sortedAnnots) throws IOException;
	
	/**
	 * These scores are aligned with sortedAnnots order. The Chua ranker returns null here and
	 * exposes getSortedPValues.
	 */
	public AbstractList<Double> getSortedScores();
	
}
