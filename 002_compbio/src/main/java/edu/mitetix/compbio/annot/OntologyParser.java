package edu.mitetix.compbio.annot;

import java.io.IOException;

/**
 * Generic parser for categorical curated databases (Gene Ontology and KEGG)
 */

public interface OntologyParser {
	/**
	 * Builds an OntologyDAG from the named file; read failures surface as IOException.
	 */
	public OntologyDAG parseOntology(String filename) throws IOException;
}
