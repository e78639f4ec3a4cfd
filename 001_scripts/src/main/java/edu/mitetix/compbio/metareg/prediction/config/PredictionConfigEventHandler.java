/*
 * Keeps a set of PredictionConfigListeners and sends each kind of PredictionConfigEvent to every
 * one of them. Each dispatch method loops over a copy of the set, so a listener can add or remove
 * listeners during its callback without breaking the loop; such changes take effect from the next
 * event. Because the set is a HashSet, a listener registered twice is called once, and the call
 * order is not specified.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handles PredictionConfigEvents
 *
 */

public class PredictionConfigEventHandler {
	/**
	 * Raw set; entries are cast back to PredictionConfigListener at dispatch.
	 */
	private Set _listeners;
	
	public PredictionConfigEventHandler() {
		_listeners=new HashSet();
	}
	
	
	public void addPredictionConfigListener(PredictionConfigListener icel)
	{
		_listeners.add(icel);		
	}
	
	
	 public void removePredictionConfigListener(PredictionConfigListener icel)
	 {
		 _listeners.remove(icel);
	 }


	public void conditionAdded(PredictionConfigEvent ce) {
		Set s=new HashSet(_listeners);
	       Iterator i=s.iterator();
	       while (i.hasNext())
	       {
	          PredictionConfigListener cl=(PredictionConfigListener)i.next();
	          cl.conditionAdded(ce);	          
	       }				
	}


	public void conditionRemoved(PredictionConfigEvent ce) {
		Set s=new HashSet(_listeners);
	       Iterator i=s.iterator();
	       while (i.hasNext())
	       {
	          PredictionConfigListener pgl=(PredictionConfigListener)i.next();
	          pgl.conditionRemoved(ce);
	       }				
	}


	public void observedAdded(PredictionConfigEvent ce) {
		Set s=new HashSet(_listeners);
	       Iterator i=s.iterator();
	       while (i.hasNext())
	       {
	          PredictionConfigListener cl=(PredictionConfigListener)i.next();
	          cl.observedAdded(ce);	          
	       }				
	}


	public void observedRemoved(PredictionConfigEvent ce) {
		Set s=new HashSet(_listeners);
	       Iterator i=s.iterator();
	       while (i.hasNext())
	       {
	          PredictionConfigListener pgl=(PredictionConfigListener)i.next();
	          pgl.observedRemoved(ce);
	       }				
		
	}


	public void predictedAdded(PredictionConfigEvent ce) {
		Set s=new HashSet(_listeners);
	       Iterator i=s.iterator();
	       while (i.hasNext())
	       {
	          PredictionConfigListener cl=(PredictionConfigListener)i.next();
	          cl.predictedAdded(ce);	          
	       }				
		
	}


	public void predictedRemoved(PredictionConfigEvent ce) {
		Set s=new HashSet(_listeners);
	       Iterator i=s.iterator();
	       while (i.hasNext())
	       {
	          PredictionConfigListener pgl=(PredictionConfigListener)i.next();
	          pgl.predictedRemoved(ce);
	       }				
		
	}


	/**
	 * Within PredictionConfig, setMethod and fireParametersChanged are the calls that reach here;
	 * that class calls none of the other dispatchers.
	 */
	public void parametersChanged(PredictionConfigEvent ce) {
		Set s=new HashSet(_listeners);
	       Iterator i=s.iterator();
	       while (i.hasNext())
	       {
	          PredictionConfigListener pgl=(PredictionConfigListener)i.next();
	          pgl.parametersChanged(ce);	          
	       }				
		
	}

}
