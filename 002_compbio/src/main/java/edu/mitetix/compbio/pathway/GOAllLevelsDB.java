/*
 * Builds one set per ontology term that has a gene entry, each holding the genes of the term's
 * whole sub-DAG. Terms with a null mapping are skipped; empty ones are kept.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;

import java.util.Set;

public class GOAllLevelsDB  extends SimpleAnnotationDB{
	
	public GOAllLevelsDB(String name, OntologyDAG ont, OntologyMapping mapping, Set<String> effGenes){
		super(name);
		// effGenes is stored by reference as this database's relevant-gene set.
		_dbRelevantGenes = effGenes;
		for(OntologyTerm term :  ont.getTerms()){
			if(mapping.getGenes(term) == null){
				continue;
			}
			GOAnnotationSet annotSet = new GOAnnotationSet(term, mapping, true);
			// Keyed by title, so a later term with the same name replaces the earlier set.
			_sets.put(annotSet.getTitle(), annotSet);
		}
	}	


}
