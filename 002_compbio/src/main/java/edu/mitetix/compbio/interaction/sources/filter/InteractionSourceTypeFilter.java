/*
 * Accepts a source when its interaction type equals the type given to the constructor, which
 * replaces the UNKNOWN default.
 */
package edu.mitetix.compbio.interaction.sources.filter;

import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;

public class InteractionSourceTypeFilter implements InteractionSourceFilter {
	public InteractionType _type = InteractionType.UNKNOWN;
	
	public InteractionSourceTypeFilter(InteractionType type) {
		_type = type;
	}
	
	public boolean checkFilter(InteractionSource source) {return source.getType().equals(_type);}
}
