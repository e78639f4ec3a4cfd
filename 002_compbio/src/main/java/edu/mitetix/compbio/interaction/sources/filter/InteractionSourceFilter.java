/*
 * Predicate that decides whether an interaction source is kept.
 */
package edu.mitetix.compbio.interaction.sources.filter;

import edu.mitetix.compbio.interaction.InteractionSource;

public interface InteractionSourceFilter {
	public boolean checkFilter(InteractionSource source);
}
