/*
 * Prepares and views mouse preimplantation data in a SubsetAnalyzer session. loadZeng loads two
 * expression files and maps each file's probes to Ensembl genes, then Entrez genes. It joins and
 * collapses them, records every surviving gene as the background set and then keeps only genes
 * passing value and ratio thresholds. loadSession opens a saved session, loads miRNA target
 * predictions, adds id-list modules and a clustering module set, and registers the Zeng matrix
 * with zengBG as the active background before starting the viewer. loadZeng must therefore run
 * before zengBG is used.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class MousePreimplantation extends ScriptBase {
	
	/**
	 * Entrez gene ids of the collapsed Zeng matrix before value filtering; null until loadZeng has
	 * run.
	 */
	Set<String> zengBG = null ;	
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method loadMouseAnnotations(NCBIGeneDB) in the type DefaultAnnotationDBLoader is not applicable for the arguments (Set<String>, NCBIGeneDB)\n") ;
	}
	
	
	public ExtendedDataMatrix loadZeng () throws IOException {
		ExtendedDataMatrix zeng2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,
			"Zeng") ;
		loadDataSimple( getRoot() + "expression/mmu/Preimplantation/Zeng2.txt",
			zeng2,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION) ;
		
		ExtendedDataMatrix zeng3 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,
				"Zeng") ;
		loadDataSimple( getRoot() + "expression/mmu/Preimplantation/Zeng3.txt",
			zeng3,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION) ;
			
		TranslationUtilities.loadMapping(getRoot() + "homology/Ensembl/Human_Mouse.homologs.ensembl.txt", " ", 2, 1) ;
		TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MGU74A2_Affy2Ens45s.txt") ;
		Map<String,String> u430A2Ens = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MGU430A2_Affy2Ens45s.txt") ;
		Map<String,String> u430B2Ens = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MGU430B_Affy2Ens45s.txt") ;
		
		// Symbols from the files are discarded; each matrix then takes Ensembl ids from the probe
		// mapping loaded for its own file.
		zeng2.clearSymbols() ;
		zeng3.clearSymbols() ;		
		
		zeng2.obtainSymbols(u430A2Ens) ;
		zeng3.obtainSymbols(u430B2Ens) ;
			
		ExtendedDataMatrix joined = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION) ;		
		MatrixDataMerger merger = new MatrixDataMerger() ;
		// Rows of both matrices go into joined, which relies on the two files sharing the same
		// conditions.
		merger.joinMatricesWithIdenticalConditions(zeng2, zeng3, joined) ;
		
		MatrixCollapsor collapsor = new MatrixCollapsor() ;
		// The first collapse gives one row per Ensembl id. Those ids are replaced by mouse Entrez
		// ids and collapsed again, so joined rows end up with one row per Entrez gene.
		ExtendedDataMatrix collapsed = collapsor.collapseBySymbol(joined) ;
		collapsed.clearSymbols() ;
		collapsed.obtainSymbols(StandardIdentifierConversions.getConversion(TaxonomyUniverse.getMouse(),
			IdentifierType.ENSEMBL_GENE,IdentifierType.ENTREZ_GENE)) ;
		collapsed = collapsor.collapseBySymbol(collapsed) ;
		// Taken before the filters below, so the background also holds genes that the thresholds
		// remove.
		zengBG = collapsed.getProbeIdsSet() ;
		// Two filters run in turn: first a threshold of 200 on ABSOLUTE_VALUE, then a threshold of
		// 2 on MAX_MIN_RATIO. For example, a gene whose highest value is 600 and lowest is 250 has
		// a ratio of 2.4 and clears the second threshold.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(
			MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.ABSOLUTE_VALUE, 200) ;
		collapsed = mdvf.filter(collapsed) ;
		
		mdvf = new MatrixDataValuesFilter(
			MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 2) ;
		collapsed = mdvf.filter(collapsed) ;
		
		System.out.println("Filtered data matrix contains: " + collapsed.sizeProbes()) ;
		
		return collapsed ;
	}

	public void loadSession () throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer(false);
		applic.loadSession("sessions/mmu_Hamatani.zip", new ProgressManager(true), true);
		ExtendedDataMatrix expMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple( getRoot() + "expression/mmu/Preimplantation/Hamatani_simple.txt",
				expMat,false,MissingValueEstimator.EstimationMethod.GENE_AVERAGE) ;
		// The cast assumes the session's gene database is an NCBIGeneDB; any other type raises a
		// ClassCastException here.
		MiRNAUtilities.loadTargetScan4ConservedPredictions(applic.getSpecies(),
				false, true, false, (NCBIGeneDB) applic.getGeneDB()) ;
		// The anonymous manipulator lowercases every string passed to it while the tab-separated
		// family table is mapped on columns 1 and 2.
		TranslationUtilities.loadMapping(getRoot() + "interactions/hsa/miRNA/TargetScan4/miR_Family_info.txt", "\t", 1,2,
				new StringManipulator() {
					public String manipulate(String inStr) {
						return (inStr.toLowerCase()) ;						
					}
			}, null) ;
		
		// Ids read from each file are resolved, or added, as interactors of the session's
		// interaction map, and each list becomes one module in subset manager 0.
		applic.getSubsetManager(0).addModule(new Module("All", applic.getInteractionMap(), applic.getInteractionMap().getOrAddInteractors(
				OutputUtilities.readIds(getRoot() + "expression/mmu/Preimplantation/cl.motif9.ids.txt"))));
		applic.getSubsetManager(0).addModule(new Module("CWM", applic.getInteractionMap(),applic.getInteractionMap().getOrAddInteractors(
				OutputUtilities.readIds(getRoot() + "expression/mmu/Preimplantation/cl.motif9.cwm.txt"))));
		// This call also fills zengBG, which addBGSet below needs.
		ExtendedDataMatrix zeng = loadZeng() ;
		zeng.setName("Zeng") ;
		standardize(zeng) ;
		
		ModuleSet smZeng = new ModuleSet("Zeng k8") ;
		// Modules are read from zeng_k8.txt against the session's interaction map and added as a
		// separate module set.
		smZeng.readClick("zeng_k8.txt", applic.getInteractionMap()) ;
		applic.addModuleSet(smZeng, null) ;
		
		applic.addBGSet("Zeng", zengBG);
		applic.setActiveBGSetName("Zeng");
		
		applic.addMatrixData(zeng) ;
		
		// Called last, after the modules, background and matrix have been registered with the
		// analyzer.
		applic.startViewer() ;
	}
	public static final void main(String[] args) throws IOException {
		MousePreimplantation script = new MousePreimplantation() ;
		script.loadSession() ;
	}
}
