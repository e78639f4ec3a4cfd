/*
 * Removes modules whose size lies outside the inclusive range from _minSize to _maxSize; with 3
 * and 10, sizes 3 and 10 stay while 2 and 11 go.
 */
package edu.mitetix.compbio.interaction.finders.filter;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;

import java.util.ArrayList;

public class SubsetSizeFilter implements ModuleFilter {

	private int _minSize = -1;
	private int _maxSize = -1;

	public SubsetSizeFilter(int minSize, int maxSize) {
		_minSize = minSize;
		_maxSize = maxSize;
	}

	@Override
	public void filter(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm) {
		System.out.println("Filtering subsets by size...");

		// Modules are collected first and removed afterwards, so the list is not changed while it
		// is iterated.
		ArrayList<AnnotatedInteractorSet> toremove = new ArrayList<AnnotatedInteractorSet>();

		for (AnnotatedInteractorSet is : sm.getModules()) {
			if (is.size() < _minSize || is.size() > _maxSize)
				toremove.add(is);
		}

		System.out.println("Filtering out " + toremove.size() + " subsets out of the allowed size range");

		sm.removeSubsets(toremove);
	}
}
