/*
 * Accepts only sources contained in the given set, so matching depends on the equals and hashCode
 * of the sources.
 */
package edu.mitetix.compbio.interaction.sources.filter;

import edu.mitetix.compbio.interaction.InteractionSource;

import java.util.Set;

public class InteractionSourceSetFilter implements InteractionSourceFilter {
	private Set<InteractionSource> _sources = null;
	
	public InteractionSourceSetFilter(Set<InteractionSource> sources) {
		// Kept by reference, so the caller's later changes affect matching.
		_sources = sources;
	}

	public boolean checkFilter(InteractionSource source) {
		return _sources.contains(source); 
	}
}
