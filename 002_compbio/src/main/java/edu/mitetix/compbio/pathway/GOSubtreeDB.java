/*
 * Builds one set per term under the given subtree root, named "Go subtree " plus that id.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;

import java.util.HashSet;

public class GOSubtreeDB  extends SimpleAnnotationDB{

	public GOSubtreeDB(OntologyDAG ont, OntologyMapping mapping, String subtree, boolean addChildren){
		super("Go subtree "+subtree);
		HashSet<OntologyTerm> terms = new HashSet<OntologyTerm>();
		ont.getTerm(subtree).getSubtreeTerms(terms);
		for(OntologyTerm term :  terms){
			// The skip test looks only at the term's own genes, even when addChildren would pull
			// genes from its sub-DAG, so a term with none of its own is dropped.
			if(mapping.getGenes(term)==null || mapping.getGenes(term).isEmpty()){
				continue;
			}
			GOAnnotationSet annotSet = new GOAnnotationSet(term, mapping, addChildren);
			// Keyed by title; terms sharing a name leave only the last set put.
			_sets.put(annotSet.getTitle(), annotSet);
		}
	}	
}
