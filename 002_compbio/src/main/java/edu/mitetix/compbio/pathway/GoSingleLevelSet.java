/*
 * Annotation set for one ontology term, always filled with the genes of the term's whole sub-DAG.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;

public class GoSingleLevelSet  extends SimpleAnnotationSet{

	public GoSingleLevelSet(String acc, String title) {
		super(acc, title);
	}

	
	public GoSingleLevelSet(OntologyTerm term, OntologyMapping mapping){
		super(term.getID(), term.getName());
		setGenes(mapping.getGenesForSubDAG(term));
	}


}
