/*
 * Prepares a human interaction network and one expression matrix, then opens a SubsetAnalyzer
 * viewer on them with no modules. operate loads and trims the network, reads the matrix, attaches
 * Entrez gene symbols, collapses rows by symbol and standardizes the values. It then labels three
 * condition series and passes everything, with a human annotation database, to the viewer.
 * testPanel shows a DegasConfigurationPanel alone in a frame, and main calls only operate.
 */
package scripts.degas;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.config.DegasConfigurationPanel;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.Set;

import javax.swing.JFrame;

import scripts.ScriptBase;

/**
 * GUI script for the DegasApplication for benchmarking purposes
 */
public class DegasGUIBenchmark extends ScriptBase {	
	public void operate() throws IOException {	
		
		// initialize the data
		Species species = null;		
		NCBIGeneDB domain = null;
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);
		
		InteractionMap im = readInteractionMap("hsaIM_050707.bin"); 
		// Abundant sources are removed with parameter 200, then singletons; reindexing runs after
		// both removals.
		im.removeAbundantSources(200, false);
		im.removeSingletons();
		im.reindexInteractors();
		
		
		// load the data
		ExtendedDataMatrix boroveki05 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Boroveki05");
		
		readData(getRoot() + "expression/hsa/HD/Krainc_HG-U133.bin", boroveki05);
		// Symbols come from converting HG-U133 probe ids to Entrez Gene ids, and the collapse step
		// below groups rows by these symbols.
		boroveki05.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));

		MatrixCollapsor collapsor = new MatrixCollapsor();
		boroveki05 = collapsor.collapseBySymbol(boroveki05);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(boroveki05);
		mdn.setFloorCeiling(15f, 30000f);
		standardize(boroveki05);
		
		// build empty up/down/ratio matrices
		ExtendedDataMatrix up = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix down = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix ratio = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		// Add all ids to the matrices
		for(int k = 0; k < boroveki05.sizeProbes(); k++){
			up.addRow(boroveki05.getProbeId(k), boroveki05.getSymbol(k), new float[0]);
			down.addRow(boroveki05.getProbeId(k), boroveki05.getSymbol(k), new float[0]);
			ratio.addRow(boroveki05.getProbeId(k), boroveki05.getSymbol(k), new float[0]);
		}
		// The ranges abut, giving 14 Normal, 5 Pre and 12 HD conditions when the end bound is
		// exclusive; the labels assume the conditions come in this order.
		boroveki05.setConditionSeries(0,14,"Normal");
		boroveki05.setConditionSeries(14,19,"Pre");
		boroveki05.setConditionSeries(19,31,"HD");
		// The ids of the collapsed matrix become the background set handed to the analyzer.
		Set<String> bgSet = boroveki05.getProbeIdsSet();
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		//open the viewer on the data
		SubsetAnalyzer applic= new SubsetAnalyzer(new ModuleSet[0],im,boroveki05,species,domain,paths,null,null,bgSet);
		applic.startViewer();
	}
	
	/**
	 * Builds the panel with a null argument and shows it in a packed frame.
	 */
	public void testPanel(){
		DegasConfigurationPanel panel = new DegasConfigurationPanel(null);
		JFrame frame = new JFrame();		
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}
	
	public static final void main(String[] args)
	throws IOException {
		DegasGUIBenchmark script = new DegasGUIBenchmark();
		script.operate();
		
	}
	
	
}
