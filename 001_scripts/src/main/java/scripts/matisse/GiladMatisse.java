/*
 * Loads a human interaction network and an NCBI gene database into shared fields for MATISSE
 * liver, kidney and series analyses. init reads the network from hsaIM_050707.bin and the gene
 * info from under getRoot(). Each of the four analysis and loading methods throws an Error when
 * called. As a result, main runs init and then stops with the Error thrown by loadMatisse.
 */
package scripts.matisse;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.finders.MultiClassMatisseExecuter;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.AbstractList;

import scripts.ScriptBase;

public class GiladMatisse extends ScriptBase {
	InteractionMap im = null;
	Species species = null;
	NCBIGeneDB domain = null;

	MultiClassMatisseExecuter matisse = null;
	
	/**
	 * Must run before any method that reads im, species or domain; the network path is not
	 * prefixed with getRoot(), unlike the gene-info path.
	 */
	public void init() throws IOException {
		//Read the relevant genomic dataset.
		im = readInteractionMap("hsaIM_050707.bin");

		species = TaxonomyUniverse.getHuman();
		domain = new NCBIGeneDB(species, getRoot() + "annotation/hsa/Human.gene_info.gz");
	}
	
	
	public void analyzeLiverMatisse() throws IOException {
		// Throws an Error on every call.
		throw new Error("Unresolved compilation problem: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}

	public void analyzeKidneyMatisse() throws IOException {
		// Throws an Error on every call.
		throw new Error("Unresolved compilation problem: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}
	
	
	public AbstractList<ModuleSet> analyzeMATISSEWIthSeries(ExtendedDataMatrix matrix, boolean useSeries) throws IOException {
		// Throws an Error on every call, so it never returns a list.
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	
	
	
	public void loadMatisse() throws IOException {
		// Throws an Error on every call, so main ends with this Error after init completes.
		throw new Error("Unresolved compilation problems: \n\tThe method initHumanAnnotations(GeneDB) in the type ScriptBase is not applicable for the arguments (Set<String>, NCBIGeneDB)\n\tThe method readUCSCFeatures(String, String, String, OutputUtilities.CompressionType, boolean) in the type SysbioAnnotatedGenome is not applicable for the arguments (String, String, String, OutputUtilities.CompressionType)\n");
	}
	
	
	public static final void main(String[] args) throws IOException {
		GiladMatisse script = new GiladMatisse();
		script.init();
		script.loadMatisse();
	}

}
