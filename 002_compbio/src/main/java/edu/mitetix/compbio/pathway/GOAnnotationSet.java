/*
 * An annotation set built from an ontology term: the term ID becomes the accession and its name
 * the title. Genes come from the whole sub-DAG or the term alone.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;

public class GOAnnotationSet  extends SimpleAnnotationSet{

	public GOAnnotationSet(String acc, String title) {
		super(acc, title);
	}

	
	public GOAnnotationSet(OntologyTerm term, OntologyMapping mapping, boolean addFromSubTerms){
		super(term.getID(), term.getName());
		if(addFromSubTerms){
			setGenes(mapping.getGenesForSubDAG(term));
		}else{
			setGenes(mapping.getGenes(term));
		}
	}


}
