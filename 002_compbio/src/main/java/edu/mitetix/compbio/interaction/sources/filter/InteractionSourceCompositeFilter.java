/*
 * Combines several filters with logical AND. A source passes only if every held filter accepts it,
 * and filters can be added after construction.
 */
package edu.mitetix.compbio.interaction.sources.filter;

import edu.mitetix.compbio.interaction.InteractionSource;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class InteractionSourceCompositeFilter implements InteractionSourceFilter {
	private AbstractList<InteractionSourceFilter> _filters =  new ArrayList<InteractionSourceFilter>();
	
	public InteractionSourceCompositeFilter() {}
	
	public InteractionSourceCompositeFilter(Collection<InteractionSourceFilter> filters) {
		// Copies the given filters into the internal list, so later changes to the caller's
		// collection do not affect this filter.
		_filters.addAll(filters);
	}
	
	public InteractionSourceCompositeFilter(InteractionSourceFilter[] filters) {
		_filters.addAll(Arrays.asList(filters));
	}
	
	public InteractionSourceCompositeFilter(InteractionSourceFilter aFilter) {
		_filters.add(aFilter);
	}
	
	/**
	 * Stops at the first rejecting filter, so later filters are not called. With no filters held,
	 * every source passes.
	 */
	public boolean checkFilter(InteractionSource source) {
		for(InteractionSourceFilter filter : _filters) {
			if (!filter.checkFilter(source))
				return false;
		}
		return true;
	}
	
	public void addFilter(InteractionSourceFilter filter) {
		_filters.add(filter);
	}	
}
