/*
 * Writes TANGO annotation files for yeast. It loads the yeast gene domain and GO, restricts the
 * inherited ontology field _bpont to the molecular_function root, parses the SGD association file
 * against that domain and ontology into a fresh mapping, and writes it out.
 */
package scripts;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

public class GenerateTANGOAnnotFiles extends ScriptBase {

	@Override
	public void operate() throws IOException {
		GeneDB domain = loadSCEDomain();
		DefaultAnnotationDBLoader dbLoader = new DefaultAnnotationDBLoader(getRoot());
		
		dbLoader.loadGO(null);
		// Terms outside the molecular_function root are dropped, and the terms are reindexed
		// before the mapping is built on them.
		_bpont.restrictRoots(_bpont.getRoot("molecular_function"));
		_bpont.reindexTerms();
		_bpmapping = new OntologyMapping();
		// This path is relative to the working directory, not to getRoot().
		_bpmapping.parseUsingDomain("moredata/gene_association.sgd",OutputUtilities.CompressionType.UNCOMPRESSED, domain, _bpont, 1);
		_bpmapping.writeTANGO("annots/major","annots/yeast/varob.txt");
	}

	public static void main(String[] args) throws IOException {
		GenerateTANGOAnnotFiles script = new GenerateTANGOAnnotFiles();
		script.operate();
	}

}
