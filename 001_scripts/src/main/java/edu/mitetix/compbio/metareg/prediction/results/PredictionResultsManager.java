/*
 * Owns the model's prediction results sets and tracks which one is active. Adding or removing a
 * set fires the matching event through its PredictionEventHandler and registers or unregisters the
 * set as a listener of the model. Selection fires a selected event, and a mode change goes to the
 * active set. loadResults parses a file with ResultsParser and swaps the result in under a given
 * name, replacing any set with that name.
 */
package edu.mitetix.compbio.metareg.prediction.results;

import edu.mitetix.compbio.metareg.model.Model;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PredictionResultsManager {
	private HashSet<PredictionResultsSet> _results=new HashSet<PredictionResultsSet>();
	private PredictionResultsSet _activeSet=null;
	private Model _model;
	private PredictionEventHandler _ieHandler = new PredictionEventHandler();
	
	public PredictionResultsManager(Model model) {
		_model=model;
	}
	
	public void addResultsSet(PredictionResultsSet irs) {
		_results.add(irs);
		_ieHandler.setAdded(new PredictionEvent(this,irs));
		_model.addModelListener(irs);
	}
	public void removeResultsSet(PredictionResultsSet irs) {
		_results.remove(irs);
		_ieHandler.setRemoved(new PredictionEvent(this,irs));
		_model.removeModelListener(irs);
	}
	public void clearResultsSets() {
		Iterator i=_results.iterator();
		while (i.hasNext()) {
			PredictionResultsSet irs=(PredictionResultsSet)i.next();
			_ieHandler.setRemoved(new PredictionEvent(this,irs));
			_model.removeModelListener(irs);
		}
		// Cleared only after the loop, because removing inside the iteration would break the
		// iterator.
		_results.clear();
	}
	
	public int size() {
		return _results.size();
	}
	
	public boolean isEmpty() {
		return _results.isEmpty();
	}
	
	public void addPredictionListener(PredictionListener listener) {
		_ieHandler.addPredictionListener(listener);
	}
	public void removePredictionListener(PredictionListener listener) {
		_ieHandler.removePredictionListener(listener);
	}
	
	public PredictionResultsSet getActiveSet() {
		return _activeSet;
	}
	
	public void clearActiveSet() {
		_activeSet=null;
	}
	public void setActiveSet(PredictionResultsSet set) {
		_activeSet=set;
		// A selected event fires even when set is null.
		_ieHandler.setSelected(new PredictionEvent(this,set));
		
	}
	public void setActiveMode(PredictionMode mode) {
		if (_activeSet!=null) {
			_activeSet.setActiveMode(mode);
		}
	}
		
	public Set<PredictionResultsSet> getSets() {
		// The live internal set is returned, so changes made through it bypass the events and the
		// model listener registration.
		return _results;
	}
	
	public void append(PredictionResultsManager irm) {
		// Sets from the other manager are registered with this model but fire no added event.
		_results.addAll(irm.getSets());
		Iterator<PredictionResultsSet> i=irm.getSets().iterator();
		while (i.hasNext()) {
			_model.addModelListener(i.next());
		}
	}
	
	public void removeResultsSet(String name) {
		Iterator<PredictionResultsSet> i=_results.iterator();
		while (i.hasNext()) {
			PredictionResultsSet irs=i.next();
			if (irs.getName().equals(name)) {
				_results.remove(irs);
				_ieHandler.setRemoved(new PredictionEvent(this,irs));
				_model.removeModelListener(irs);
				if (_activeSet==irs) {
					_activeSet=null;
				}
				// Stopping right after the removal keeps the iterator from advancing over a
				// changed set and removes only the first set with that name.
				break;
			}
		}
	}
	
	public boolean loadResults(File file,String setName) {
		ResultsParser rp=new ResultsParser(_model);
		PredictionResultsSet irs=rp.read(file);
		// A null from the parser leaves the sets unchanged and returns false.
		if (irs != null) {
			irs.setName(setName);
			// Removing by name first makes a reload replace the earlier set of the same name and
			// clears it as active if it was.
			removeResultsSet(setName);
			addResultsSet(irs);
			return true;
		}
		return false;
	}

	public void saveResults(File file, PredictionResultsSet set) {
		ResultsParser rp=new ResultsParser(_model);
		rp.write(file,set);
	}
	
}
