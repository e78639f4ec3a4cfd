/*
 * Accepts a source when its source name equals the configured string, using a case-sensitive
 * String.equals comparison.
 */
package edu.mitetix.compbio.interaction.sources.filter;

import edu.mitetix.compbio.interaction.InteractionSource;

public class InteractionSourceSourceFilter implements InteractionSourceFilter {
	protected String _source = null;
	
	public InteractionSourceSourceFilter(String source) {
		_source = source;
	}
	
	public boolean checkFilter(InteractionSource source) {
		return source.getSource().equals(_source);
	}
}
