/*
 * Negates a wrapped filter, accepting exactly the sources that it rejects and rejecting those it
 * accepts.
 */
package edu.mitetix.compbio.interaction.sources.filter;

import edu.mitetix.compbio.interaction.InteractionSource;

public class InteractionSourceReverseFilter implements InteractionSourceFilter {
	private InteractionSourceFilter _refFilter = null;
	
	public InteractionSourceReverseFilter(InteractionSourceFilter refFilter) {
		_refFilter = refFilter;
	}
	
	public boolean checkFilter(InteractionSource source) {
		return !_refFilter.checkFilter(source);
	}
}
