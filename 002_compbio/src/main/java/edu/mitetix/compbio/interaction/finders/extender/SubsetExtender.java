/*
 * Contract for strategies that grow an annotated interactor set and return the interactors they
 * add.
 */
package edu.mitetix.compbio.interaction.finders.extender;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Set;

public interface SubsetExtender {

	public Set<Interactor> extend(AnnotatedInteractorSet is);

}
