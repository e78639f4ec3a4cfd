/*
 * Forwards each annotation event to every registered listener. A HashSet holds them, so
 * registering one listener twice keeps one entry and the call order is unspecified. The threshold
 * arrives as a float and is widened to the double the listener interface takes.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.util.HashSet;

public class AnnotationEventHandler {
	private HashSet<AnnotationListener> _listeners = new HashSet<AnnotationListener>();
	
	public void addListener(AnnotationListener listener){
		_listeners.add(listener);
	}
	
	public void removeListener(AnnotationListener listener){
		_listeners.remove(listener);
	}

	public void annotationSelected(String annot) {
		for(AnnotationListener listener : _listeners){
			listener.annotationSelected(annot);
		}
	}

	public void annotationDbSelected(AnnotationDB db) {
		for(AnnotationListener listener : _listeners){
			listener.annotationDBSelected(db);
		}
	}

	public void pvalueThresholdChanged(float thres) {
		for(AnnotationListener listener : _listeners){
			listener.pvalueThresholdChanged(thres);
		}
	}

	public void enrichmentsUpdated() {
		for(AnnotationListener listener : _listeners){
			listener.enrichmentsUpdated();
		}		
	}

	public void correctionTypeUpdated(MultipleTestingCorrection correction) {
		for(AnnotationListener listener : _listeners){
			listener.correctionTypeUpdated(correction);
		}
	}
}
