/*
 * Builds one set per ontology term at the given level; level 3 gives the database name "Go level
 * 3".
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;

import java.util.Collection;
import java.util.Iterator;

public class GoSingleLevelDB extends SimpleAnnotationDB{
	
	public GoSingleLevelDB(OntologyDAG ont, OntologyMapping mapping, int level){
		super("Go level "+level);
		Collection terms = ont.getTermsByLevel(level);
		Iterator i = terms.iterator();
		while(i.hasNext()){
			OntologyTerm term = (OntologyTerm)i.next();
			// A term is skipped unless it has genes of its own, yet its set is filled from the
			// whole sub-DAG (true flag). So sets can be larger than this test suggests.
			if(mapping.getGenes(term)==null || mapping.getGenes(term).isEmpty()){
				continue;
			}
			GOAnnotationSet annotSet = new GOAnnotationSet(term, mapping, true);
			_sets.put(annotSet.getTitle(), annotSet);
		}
	}
}
