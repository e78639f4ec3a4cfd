package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.stat.MultipleTestingCorrection;

/**
 * Receives changes forwarded by AnnotationEventHandler. correctionTypeUpdated and the
 * enrichmentsUpdated following it arrive on a separate thread started by the manager.
 */
public interface AnnotationListener {


	/**
	 * A triggered event for an update in the active ontology database
	 * @param db The new active ontology database
	 */
	public abstract void annotationDBSelected(AnnotationDB db);


	/**
	 * A triggered event for adding a new ontology database
	 * @param db The added ontology database
	 */
	public abstract void annotationDBAdded(AnnotationDB db);


	/**
	 * A triggered event for selecting a new annotation
	 * @param annot The new selected annotation
	 */
	public abstract void annotationSelected(String annot);


	/** A triggered event for an update in the p-value threshold
	 * @param thres The new p-value threshold
	 */
	public abstract void pvalueThresholdChanged(double thres);
	
	/**
	 * A triggered event for an update of enrichment results
	 */
	public void enrichmentsUpdated();
	
	/** A triggered event for changing the type of multiple testing correction used
	 * @param correction The type of multiple testing correction used
	 */
	public abstract void correctionTypeUpdated(MultipleTestingCorrection correction);
}
