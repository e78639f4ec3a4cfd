/*
 * Contract for module finders. findModules searches an interaction map using similarity and matrix
 * data, after which getModules, getRunningTime and getErrorMessage report the outcome; a progress
 * manager can be attached beforehand.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.util.ProgressManager;

public interface ModuleFinder {
	public void findModules(InteractionMap im,SimilarityAnalysis simAna,MatrixData data);
	public AnnotatedInteractorSetList<AnnotatedInteractorSet> getModules();
	public long getRunningTime();
	public void setProgressManager(ProgressManager progMan);
	public String getName();
	public String getErrorMessage();
}
