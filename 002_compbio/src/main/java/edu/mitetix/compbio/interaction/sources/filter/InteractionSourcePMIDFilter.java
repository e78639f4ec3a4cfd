/*
 * Accepts a source only when its PMID is in the held collection. More PMIDs can be added after
 * construction.
 */
package edu.mitetix.compbio.interaction.sources.filter;

import edu.mitetix.compbio.interaction.InteractionSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class InteractionSourcePMIDFilter implements InteractionSourceFilter {	
	private Collection<String> _filter = null;
	
	public InteractionSourcePMIDFilter() {
		_filter = new HashSet<String>();
	}
	
	public InteractionSourcePMIDFilter(String[] filter) {
		_filter = Arrays.asList(filter);
	}
	
	public InteractionSourcePMIDFilter(Collection<String> filter) {
		// Keeps the caller's collection by reference, so the caller's later changes alter what
		// this filter accepts.
		_filter = filter;
	}
	
	public boolean checkFilter(InteractionSource source) {
		return _filter.contains(source.getPMID()); 
	}
	
	public void addPMID(String pmid) {
		_filter.add(pmid);		
	}
}
