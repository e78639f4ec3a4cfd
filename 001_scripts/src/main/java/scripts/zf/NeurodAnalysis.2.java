package scripts.zf;
import edu.mitetix.compbio.chipseq.GeneDivisions;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * Builds mouse gene modules from peak, motif, zebrafish, transfection and knockout data, tests
 * them for enrichment, and opens them in a viewer.
 */
public class NeurodAnalysis extends ScriptBase {
	
	String[] motifNames = {"E-Box","E-Box.CREB.","CREBMouse","CREBZF","CREBAny","GABPA","Sp1"};
	

	/**
	 * Order matters: datasets are loaded and thresholded first, modules built next, annotation
	 * databases assembled and restricted, enrichments computed, and only then is the viewer
	 * started.
	 */
	public void operateMouse() throws IOException {
		Species mouse = TaxonomyUniverse.getMouse();
		InteractionMap im = new InteractionMap("-");
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(mouse);
		// Load relevant datasets
		MatrixDataNormalizer mdn = null;

		AbstractList<ExtendedDataMatrix> neuralDatas = new ArrayList<ExtendedDataMatrix>();
		processNeuralDatasets(neuralDatas);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/multi/mouse/geneatlas_MOE430_20090327.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		mdn = new MatrixDataNormalizer(expData);
		// Values are bounded to the 30–30000 range before series are averaged, so extreme
		// intensities do not dominate the averages.
		mdn.setFloorCeiling(30, 30000);
		expData = AnalyzeTissueConservation.averageSeries(expData);
		// Probe IDs map to Entrez genes. Symbols must be present before the later
		// collapseBySymbol.
		expData.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MG430_2.0_Probe2EntrezGene.txt"));
		
		Map<String,String> ens2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/mm9.ens60.2gene.txt");
		
		Set<String> zfOrthologsBG = new HashSet<String>();
		// zfOrthologsBG is filled by this call and later serves as the background for the
		// zebrafish enrichments and that database's relevant genes.
		Set<String>[] zfSets = this.loadZFSetsInMouse(new String[0], new String[] { "W:\\researcher\\zf\\datasets\\reports\\dr.up_genes.txt", "W:\\researcher\\zf\\datasets\\reports\\dr.down_genes.txt", 
				"W:\\researcher\\zf\\datasets\\reports\\dr.high_exp.txt", "W:\\researcher\\zf\\datasets\\reports\\dr.promoter_neurod.txt",
				"W:\\researcher\\zf\\datasets\\reports\\dr.internal_neurod.txt",
			    "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.core.txt",
			    "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.extended.txt", "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.close.txt", "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.exon.txt",
			    "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ.core.txt", "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ.extended.txt", "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ.close.txt",
			    "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ.exon.txt"}, zfOrthologsBG, false, true);
		
		ExtendedDataMatrix neuroDdata = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "NeuroD panc.");
		loadDataSimple("W:\\researcher\\zf\\arrays\\GSE7884_series_matrix.txt", neuroDdata, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		neuroDdata.obtainSymbols(TranslationUtilities.loadMapping("W:\\researcher\\zf\\arrays\\GPL1884.txt", "\t", 1, 10));	
		// After collapsing, each row is one symbol, so the count printed next is distinct genes,
		// not probes.
		neuroDdata = collapsor.collapseBySymbol(neuroDdata);
		System.out.println("NeuroD data has " + neuroDdata.sizeProbes());
		
		ExtendedDataMatrix nrg3Plusdata = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "nrg3+ time series");
		loadDataSimple("zf/arrays/ngn3positive.txt", nrg3Plusdata, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		nrg3Plusdata.obtainSymbols(domain);
		
		Set<String> neurogeninUp = new HashSet<String>();
		Set<String> neurogeninDown = new HashSet<String>();
		Set<String> neurod1Up = new HashSet<String>();
		Set<String> neurod1Down = new HashSet<String>();

		// Fold-change cutoff in log2 units: log2(1.5) is about 0.585, so a gene must change at
		// least 1.5-fold either way to enter the up or down sets.
		double thres = Math.log(1.5) / Math.log(2);
		this.analyzePancTransfections(neuroDdata, neurogeninUp, neurogeninDown, neurod1Up, neurod1Down, thres);
		
		ExtendedDataMatrix neuroDKOdata = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "NeuroD KO");
		loadDataSimple("zf/arrays/neuroD_KO.txt", neuroDKOdata, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		neuroDKOdata.obtainSymbols(domain);
		Set<String> koUp = new HashSet<String>();
		Set<String> koDown = new HashSet<String>();
			
		analyzeNeurodKO(neuroDKOdata, koUp, koDown, thres);
		
		ExtendedDataMatrix neuroDKOPinealData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "NeuroD KO in pineal gland");
		loadDataSimple("zf/arrays/GSE6030.txt", neuroDKOPinealData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		Map<String,String> conv430 = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MG430_2.0_Probe2EntrezGene.txt");
		neuroDKOPinealData.obtainSymbols(conv430);
		// The same 30–30000 bounds are applied before collapsing, so collapsed profiles average
		// bounded values.
		mdn = new MatrixDataNormalizer(neuroDKOPinealData);
		mdn.setFloorCeiling(30, 30000);
		neuroDKOPinealData = collapsor.collapseBySymbol(neuroDKOPinealData);
		// Symbols are reassigned from the gene database after collapsing, so rows use the same
		// identifiers as the other datasets.
		neuroDKOPinealData.obtainSymbols(domain);
		Set<String> koPinealUp = new HashSet<String>();
		Set<String> koPinealDown = new HashSet<String>();
		// The pineal data uses a looser cutoff, log2(1.4), about 0.485. The float literal makes it
		// differ very slightly from the double log2(1.4).
		thres = Math.log(1.4f) / Math.log(2);
		this.analyzeNeurodKOPineal(neuroDKOPinealData, koPinealUp, koPinealDown, thres);
			
			
		// The mouse gene universe: every gene reachable from the Ensembl-to-gene mapping.
		Set<String> allGenes = new HashSet<String>(ens2gene.values());
		LocatedGeneDb mouseGenes = LocatedGeneDb.readBinary(getRoot() + "annotation/mmu/mm9.ens59.proteinCoding.bin");
		for (String id : mouseGenes.getIdentifiers()) {
			if (ens2gene.containsKey(id)) {
				allGenes.add(ens2gene.get(id));
			}
		}
		
		Set<String> bgSet = allGenes;
		
		ModuleSet sm = new ModuleSet("Modules");
		ModuleSet smZF = new ModuleSet("Modules from ZF");
		
		HashMap<String, String> esPeakNames = new HashMap<String, String>();
		esPeakNames.put("HS_1","HS_1");
		esPeakNames.put("HS_2", "HS_2");
		esPeakNames.put("HS_3", "HS_3");
		esPeakNames.put("CoC_2", "CoC_2");
		esPeakNames.put("CoC_3", "CoC_3");
		esPeakNames.put("Control_1", "Control_1");
		esPeakNames.put("Control_2", "Control_2");
		esPeakNames.put("Control_3", "Control_3");
		
		// HashMap iteration order is unspecified, so the order of modules in sm can change between
		// runs or JVMs. Keys and display names are identical here.
		for (String peakName : esPeakNames.keySet()) {
			System.out.println(peakName);
			GeneDivisions div = loadAndConvert("W:\\researcher\\zf\\datasets\\reports\\" + peakName, ens2gene);
			String niceName = esPeakNames.get(peakName);
			sm.addModule(new Module(niceName + " core promoter", im, im.getOrAddInteractors(div.core)));
			sm.addModule(new Module(niceName + " extended promoter", im, im.getOrAddInteractors(div.extended)));
			sm.addModule(new Module(niceName + " close", im, im.getOrAddInteractors(div.close)));
			sm.addModule(new Module(niceName + " intron", im, im.getOrAddInteractors(div.intron)));
			sm.addModule(new Module(niceName + " exon", im, im.getOrAddInteractors(div.exons)));
		}
		// Each motif contributes only core and extended promoter modules, read from files named
		// "mNeurod." plus the motif name.
		for (int k = 0; k < motifNames.length; k++) {
			GeneDivisions div = loadAndConvert("W:\\researcher\\zf\\datasets\\reports\\mNeurod." + motifNames[k], ens2gene);
			sm.addModule(new Module("mNeurod." + motifNames[k] + " core promoter", im, im.getOrAddInteractors(div.core)));
			sm.addModule(new Module("mNeurod." + motifNames[k] + " extended promoter", im, im.getOrAddInteractors(div.extended)));
		}
		
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadMouseAnnotations(domain);
		
		ModuleSet smPanceratic = new ModuleSet("Pancreatic transfections");
		// Intersecting with allGenes keeps every module inside the mouse gene universe used as the
		// main background.
		smPanceratic.addModule(new Module("Neurogenin up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, neurogeninUp))));
		smPanceratic.addModule(new Module("Neurogenin down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, neurogeninDown))));
		smPanceratic.addModule(new Module("NeuroD1+ up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, neurod1Up))));
		smPanceratic.addModule(new Module("NeuroD1+ down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, neurod1Down))));
		
		ModuleSet smNeuroDKO = new ModuleSet("NeuroD KO");
		smNeuroDKO.addModule(new Module("NeuroD1 KO up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, koUp))));
		smNeuroDKO.addModule(new Module("NeuroD1 KO down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, koDown))));
		smNeuroDKO.addModule(new Module("NeuroD1 pineal KO up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, koPinealUp))));
		smNeuroDKO.addModule(new Module("NeuroD1 pineal KO down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, koPinealDown))));
		
		sm.addModule(new Module("P19 NeuroD1 qPCR up", im, im.getOrAddInteractors(OutputUtilities.readIds("W:\\researcher\\zf\\annotations\\mouse.neurod1.qpcr.txt"))));
		
		// Indexes into zfSets follow the order of the file list passed to loadZFSetsInMouse.
		// Reordering or inserting files there shifts every module below.
		smZF.addModule(new Module("ZF NeuroD1 up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[0]))));
		smZF.addModule(new Module("ZF NeuroD1 down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[1]))));
		smZF.addModule(new Module("ZF Highly expressed", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[2]))));
		smZF.addModule(new Module("ZF NeuroD1 core", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[5]))));
		smZF.addModule(new Module("ZF NeuroD1 extended", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[6]))));
		smZF.addModule(new Module("ZF NeuroD1 close", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[7]))));
		smZF.addModule(new Module("ZF NeuroD1 exon", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[8]))));
		smZF.addModule(new Module("ZF NeuroD1 HQ core", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[9]))));
		smZF.addModule(new Module("ZF NeuroD1 HQ extended", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[10]))));
		smZF.addModule(new Module("ZF NeuroD1 HQ close", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[11]))));
		smZF.addModule(new Module("ZF NeuroD1 HQ exon", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[12]))));

		SimpleAnnotationDB ourDB = new SimpleAnnotationDB("Our sets");
		for (Module m : sm.getModules()) {
			ourDB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), m.getNodeIdentifiers()));
		}
		SimpleAnnotationDB zfOurDB = new SimpleAnnotationDB("Zebrafish sets");
		for (Module m : smZF.getModules()) {
			zfOurDB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), m.getNodeIdentifiers()));
		}
		// The zebrafish sets are tested against orthologs only, since genes without a zebrafish
		// counterpart could never appear in them.
		zfOurDB.setDBRelevantGenes(zfOrthologsBG);
		
		SimpleAnnotationDB pancTransDB = new SimpleAnnotationDB("Pancreatic trans.");
		for (Module m : smPanceratic.getModules()) {
			pancTransDB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), m.getNodeIdentifiers()));
		}
		// Limits this database's universe to genes measured on the transfection array.
		pancTransDB.setDBRelevantGenes(neuroDdata.getProbeIdsSet());
		
		SimpleAnnotationDB neuroDKODB = new SimpleAnnotationDB("NeuroD KO");
		for (Module m : smNeuroDKO.getModules()) {
			neuroDKODB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), m.getNodeIdentifiers()));
		}
		neuroDKODB.setDBRelevantGenes(neuroDKOdata.getProbeIdsSet());
		
		SimpleAnnotationDB pancExpDB = new SimpleAnnotationDB("Pancreatic exp.");
		
		// Collapsing happens only now, after symbols were attached, so that the tissue sets are
		// built per gene rather than per probe.
		expData = collapsor.collapseBySymbol(expData);
		expData.setName("Tissue");

		SimpleAnnotationDB tissueDB = buildExpressionBasedDB(expData);
		paths.addDB(tissueDB, false);
		paths.addDB(ourDB, true);
		paths.addDB(zfOurDB, true);
		paths.addDB(pancTransDB, true);
		paths.addDB(neuroDKODB, true);
		paths.addDB(pancExpDB, true);
		
		paths.addDB(SimpleAnnotationDB.loadAnnotationDB("W:\\researcher\\zf\\annotations\\mouse.tf_induced.txt", "Induced TFs", 1, 2, domain), true);
		
		paths.addDB(loadMikkelsen(domain), true);
		
		im.obtainSymbols(domain);
		// Annotations are cut to bgSet before any enrichment, so every module set sees the same
		// trimmed databases. Each set still passes its own background below.
		paths.restrictToGenes(bgSet);
		
		// Each module set is tested against the genes its source could detect: mouse genes,
		// zebrafish orthologs, or the probes on each array.
		sm.computeEnrichments(paths, bgSet);
		smZF.computeEnrichments(paths, zfOrthologsBG);
		smNeuroDKO.computeEnrichments(paths, neuroDKOdata.getProbeIdsSet());
		smPanceratic.computeEnrichments(paths, neuroDdata.getProbeIdsSet());
		
		// Standardizing comes after the tissue database and enrichments, so those use
		// unstandardized expression levels.
		standardize(expData);
		
		esPeakNames.put("mNeuroD1 E13", "NeuroD1_E");
		esPeakNames.put("mNeuroD1 P19", "NeuroD1_P19");
		esPeakNames.put("mNeurod+E2f1", "NeuroD1+E2f1");
		esPeakNames.put("mNeurod-E2f1", "NeuroD1-E2f1");
		esPeakNames.put("mNeuroDP19+E2f1", "NeuroD1_P19+E2f1");
		esPeakNames.put("mNeuroDP19-E2f1", "NeuroD1_P19-E2f1");
		esPeakNames.put("E2f1", "E2f1 (ESC)");
		esPeakNames.put("E2f1-mNeuroD1", "E2f1-mNeuroD1");

		generatePercentages(sm, paths.getDB("Tissue based sets"), new String[] {"Neuro2a up", "Neuro2a down", "Cerebellum up", 
				"Cerebellum down", "Eyecup up", "Eyecup down", "OlfactoryBulb up", "OlfactoryBulb down", "Pancreas up", "Pancreas down", "Heart up", "Heart down", "Intestine up", "Intestine down", 
				"Testis up", "Testis down", "Ovary up", "Ovary down", "ESC up", "ESC down"}, new String[] {	"NeuroD1_E core promoter", "NeuroD1_P19 core promoter", 
				"NeuroD1+E2f1 core promoter", "NeuroD1-E2f1 core promoter", "E2f1-mNeuroD1 core promoter"}, bgSet, "W:\\researcher\\zf\\datasets\\reports\\mouseExpPerc.txt");
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm, smZF, smPanceratic, smNeuroDKO}, im, expData, mouse, domain, paths, null, null, bgSet);
		applic.addMatrixData(neuroDdata);
		applic.addMatrixData(neuroDKOdata);
		applic.addMatrixData(neuroDKOPinealData);
		applic.addMatrixData(nrg3Plusdata);

		// Symbols are attached to the neural datasets only here, just before they are handed to
		// the viewer.
		for (ExtendedDataMatrix neuralData : neuralDatas) {
			neuralData.obtainSymbols(domain);
			applic.addMatrixData(neuralData);
		}

		applic.startViewer();
	}
	
	/**
	 * Writes only the rows of expData whose IDs are in ids, without symbol or series columns.
	 */
	public void prepareNeuralAverages(ExtendedDataMatrix expData, String name, Collection<String> ids, String filename) throws IOException {
		ExtendedDataMatrix filData = this.filterData(expData, ids);
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.setWriteSeries(false);
		efw.writeData(filename, filData);
	}
	
}
