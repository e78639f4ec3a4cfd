/*
 * Contract for steps that prune or annotate a module list in place, returning nothing.
 */
package edu.mitetix.compbio.interaction.finders.filter;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;

public interface ModuleFilter {

	public void filter(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm);
}
