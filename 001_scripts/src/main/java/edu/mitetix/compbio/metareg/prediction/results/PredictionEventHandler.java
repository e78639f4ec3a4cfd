/*
 * Keeps the registered prediction listeners and forwards each kind of set or mode event to all of
 * them. Listeners live in a HashSet, so registering one twice has no effect and the call order is
 * unspecified.
 */
package edu.mitetix.compbio.metareg.prediction.results;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PredictionEventHandler {

	private Set _listeners=new HashSet();
	
	public void addPredictionListener(PredictionListener pgl) {
		_listeners.add(pgl);
	}

	public void removePredictionListener(PredictionListener pgl) {
		_listeners.remove(pgl);
	}

	public void setAdded(PredictionEvent ce) {
		// Iterating over a copy lets a listener add or remove listeners inside its callback
		// without a ConcurrentModificationException; such changes apply from the next event on.
		// Each method below works the same way.
		Set s=new HashSet(_listeners);
		Iterator i= s.iterator();
		while (i.hasNext()) {
			PredictionListener cl=(PredictionListener)i.next();
			cl.setAdded(ce);
		}
	}
	public void setRemoved(PredictionEvent ce) {
		Set s=new HashSet(_listeners);
		Iterator i= s.iterator();
		while (i.hasNext()) {
			PredictionListener pgl=(PredictionListener)i.next();
			pgl.setRemoved(ce);
		}
	}
	public void setSelected(PredictionEvent ce) {
		Set s=new HashSet(_listeners);
		Iterator i= s.iterator();
		while (i.hasNext()) {
			PredictionListener pgl=(PredictionListener)i.next();
			pgl.setSelected(ce);
		}
	}
	
	public void modeAdded(PredictionEvent ce) {
		Set s=new HashSet(_listeners);
		Iterator i= s.iterator();
		while (i.hasNext()) {
			PredictionListener pgl=(PredictionListener)i.next();
			pgl.modeAdded(ce);
		}
	}
	public void modeRemoved(PredictionEvent ce) {
		Set s=new HashSet(_listeners);
		Iterator i= s.iterator();
		while (i.hasNext()) {
			PredictionListener pgl=(PredictionListener)i.next();
			pgl.modeRemoved(ce);
		}
	}
	public void modeSelected(PredictionEvent ce) {
		Set s=new HashSet(_listeners);
		Iterator i= s.iterator();
		while (i.hasNext()) {
			PredictionListener pgl=(PredictionListener)i.next();
			pgl.modeSelected(ce);
		}
	}

}
