/*
 * Accepts a source only when its method string exactly matches one of the configured methods.
 */
package edu.mitetix.compbio.interaction.sources.filter;

import edu.mitetix.compbio.interaction.InteractionSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class InteractionSourceMethodFilter implements InteractionSourceFilter {	
	protected Set<String> _methods = null;
	
	public InteractionSourceMethodFilter(String[] methods) {
		// A hash set makes each check a single lookup, and duplicate method names collapse into
		// one.
		_methods = new HashSet<String>(Arrays.asList(methods));
	}
	
	public boolean checkFilter(InteractionSource source) {
		return _methods.contains(source.getMethod()); 
	}
}
