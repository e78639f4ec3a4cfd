/*
 * Produces random modules from the interaction map as a baseline, sampled either to mirror a
 * reference module list or to match explicit sizes, connected or not and overlapping or not.
 * doFind prefers a stored reference list, then the size array, and otherwise leaves _sa unchanged;
 * find can also be called directly with any reference.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.eval.InteractionMapSampler;

public class RandomFinder extends AbstractModuleFinder {

	private boolean _connected = true;
	private boolean _overlapping = false;
	private int[] _sizes = null;
	private AnnotatedInteractorSetList<AnnotatedInteractorSet> _refSM = null;
	
	public RandomFinder(int[] sizes, boolean connected, boolean overlapping) {
		this(connected, overlapping);
		_sizes = sizes;
	}
	
	public RandomFinder(boolean connected, boolean overlapping) {
		// The title starts as non-connected and is switched when connected is true; every
		// constructor passes through here, and both find and doFind copy this title onto the
		// result.
		super("Random non-connected");
		_connected = connected;
		_overlapping = overlapping;
		if (_connected)
			setName("Random connected");
			
	}
	
	public RandomFinder(boolean connected, boolean overlapping,
			AnnotatedInteractorSetList<AnnotatedInteractorSet> refSM) {
		this(connected, overlapping);
		_refSM = refSM;
	}
	
	public void setSizes(int[] sizes) {
		_sizes = sizes;
	}
	
	public void find(
			InteractionMap im,
			AnnotatedInteractorSetList<AnnotatedInteractorSet> reference) {
		InteractionMapSampler sampler = new InteractionMapSampler(im);
		updateProgressString("Randomizing subsets...");
		if (_overlapping)
			_sa = sampler.randomizeSubsets(reference, _connected, progMan);
		else
			_sa = sampler.randomizeNonOverlappingSubsets(reference, _connected, progMan);
		// A null result is left as is; only a real list gets the finder's title.
		if (_sa != null)
			_sa.setName(getName());		
	}
	
	@Override
	protected void doFind(InteractionMap im,
            SimilarityAnalysis simAna, MatrixData data) {
		InteractionMapSampler sampler = new InteractionMapSampler(im);
		
		if (_refSM != null) {
			find(im, _refSM);
			return;
		}
		
		if (_sizes == null)
			return;
		
		if (_overlapping)
			_sa = sampler.randomizeSubsets(_sizes, _connected, progMan);
		else
			_sa = sampler.randomizeNonOverlappingSubsets(_sizes, _connected, progMan);
		if (_sa != null)
			_sa.setName(getName());		
	}

}
