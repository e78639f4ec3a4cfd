/*
 * Builds and browses interactive gene-set sessions around miRNA target predictions. operate keeps
 * human miRNAs whose sequence contains AAGUGC, turns each one's PITA targets that have a strong
 * site into a module scored by conservation, computes annotation enrichments and saves a session
 * file. loadSession reopens that file and adds mouse and human expression matrices, click-derived
 * modules and a reloaded miRNA annotation, then opens the viewer. loadMouseTargets builds a
 * separate mouse session from ratio and collapsed expression data, click modules and
 * treatment-regulated gene sets. main picks between the first two, so a session must be saved with
 * "new" before the default path can load it.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetSiteInfo;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirSequenceDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeRepeatTargets extends ScriptBase {
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void operate() throws IOException{
	  // prepare repeats
	  MirFamiliesDB miFam = new MirFamiliesDB(getRoot()+"annotation/hsa/miRNA/raw/miFam.dat", getRoot()+"annotation/hsa/miRNA/raw/miRNA.dat");
	  // Sequences are looked up by miRNA name below, and a miRNA with no sequence here is skipped.
	  MirSequenceDB seqDB = new MirSequenceDB(getRoot()+"annotation/hsa/miRNA/raw/miRNA.dat", MirSequenceDB.FileFormat.MIRBASE);
	  
	  // load miRNA - target DB
	  Species species = TaxonomyUniverse.getHuman();
	  NCBIGeneDB domain = loadHSADomain(species);
	  MiRNATargetDB pita =MiRNAUtilities.loadTargetsForGenes(MiRNAUtilities.PredictionType.PITA_FLANK_ALL, domain);
	  
	  // Every predicted target of any miRNA forms this background. It seeds the interaction map
	  // and is also the universe for enrichment testing.
	  Set<String> bgSet = pita.getTargets();
	  System.out.println(bgSet.size()+" targets overall");
	  
	  InteractionMap im = new InteractionMap("-");
	  im.getOrAddInteractors(bgSet); // add whole background for enrichment computation
    // One line per miRNA–target pair goes to temp.txt, listing each site's two scores, whether or
    // not the pair passes the filter below.
    BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
	  ModuleSet sm = new ModuleSet("-");
	  for (String mir: pita.getMiRNAs()){
	  	String seq = seqDB.getSequence(mir);
	  	// The null check runs first, so indexOf is never called on a missing sequence.
	  	if(seq==null || seq.indexOf("AAGUGC")==-1){
		  	continue;
		  }
	    System.out.println(mir);
	  	Set<Interactor> nodes = new HashSet<Interactor>();
	  	Map<Interactor, Float> consScores = new HashMap<Interactor, Float>();
	  	for (String target: pita.getTargets(mir)){
	  		bw.write(mir+"\t"+target+"\t");
	  		MiRNATargetSiteInfo siteInfo = pita.getSiteInfo(mir, target);
	  		// A target qualifies when at least one site has a first score below -5. bestCons keeps
	  		// the highest second score among those sites only, and stays 0 when all of them are
	  		// non-positive.
	  		boolean goodEnough=false;
	  		float bestCons=0;
	  		// This returns the interactor already created for the background, since every target
	  		// of pita is in bgSet.
	  		Interactor n = im.getOrAddInteractor(target);
	  		if (mir.equals("hsa-mir-302b") && target.equals("26025")){
	  			int i = 1;
	  		}
	  		// Sites (-3, 0.9), (-7, 0.4), (-12, 0.6) qualify the target with bestCons 0.6; the 0.9
	  		// is ignored because -3 is not below -5.
	  		for (int k=0; k<siteInfo.getSiteScores().size(); k++){
	  			float delta = siteInfo.getSiteScores().get(k)[0];
	  			float cons =  siteInfo.getSiteScores().get(k)[1];
	  			bw.write(delta+"\t"+cons+"\t");
	  			if (delta<-5){
	  				goodEnough=true;
	  				if (cons>bestCons) bestCons=cons;
	  			}
	  		}
	  		bw.write("\n");
	  		if (goodEnough){
	  			consScores.put(n, bestCons);
	  			nodes.add(n);
	  		}
	  	}
	  	// A module is created for every selected miRNA, even one left with no qualifying targets.
	  	Module is = new Module(mir, im, nodes);
	  	sm.addModule(is);
			// Conservation scores are keyed by the same Interactor objects placed in the module's
			// node set.
			is.addCustomScores("Conservation", consScores);
	  }
	  bw.close();
		System.out.println(sm.getAllInteractors().size()+" interesting targets");

    // Annotations use the same domain as the predictions, and enrichment is tested against the
    // predicted-target background rather than all genes.
    AnnotationDBManager paths = initHumanAnnotations(domain);
    sm.computeEnrichments(paths, bgSet);    
	  SubsetAnalyzer applic = new SubsetAnalyzer(true, new ModuleSet[]{sm}, im, null, species, domain, paths, null, null, bgSet);
    // The session is saved to the relative path that loadSession reads back.
    applic.saveSession("sessions/repeats.zip", new ProgressManager(false));
  }	
  
	  
	//////////////////////////////////////////////////////////////////////////////////////////////////////
  @SuppressWarnings("rawtypes")
public void loadSession() throws IOException{
  	SubsetAnalyzer applic = new SubsetAnalyzer();
  	// This reopens the session saved by operate; the interaction map and gene DB used below come
  	// from it.
  	applic.loadSession("sessions/repeats.zip", new ProgressManager(false), true);  	
  	
  	// add mouse expression data
  	MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
  	InteractionMap im = applic.getInteractionMap();
  	ExtendedDataMatrix mouseData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/mouse/mouseembryosfull.txt", mouseData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);
    Map<String, String> probe2mouse = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/StemCellRelated/mouse/u74av2_2_Ens47.txt", "\t", 1, 2);
    mouseData.obtainSymbols(probe2mouse);
    ExtendedDataMatrix forRatioData = collapsor.collapseBySymbol(mouseData);
    logTransform(forRatioData);
    Map<String, String> mouse2human = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/StemCellRelated/mouse/Ens47_mouse_2_human.txt", "\t", 3, 2);
    Map<String, String> human2gene = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/StemCellRelated/mouse/Ens47_2_EntrezGene.txt", "\t", 1, 2);
    // Chaining probe-to-mouse with mouse-to-human, and then with human-to-gene, maps probes
    // straight to gene identifiers like those in the session map.
    Map<String, String> pipe1 = TranslationUtilities.buildPipe(probe2mouse, mouse2human);
    Map<String, String> pipe2 = TranslationUtilities.buildPipe(pipe1, human2gene);
    // The composed mapping replaces the symbols, and the matrix is then collapsed per gene by
    // profile averaging.
    mouseData.obtainSymbols(pipe2);
    mouseData = collapsor.collapseBySymbol(mouseData);
    logTransform(mouseData);
    // The file is written after the log transform but before standardize, so it holds log-scale
    // rather than standardized values.
    writeDataTextFile(getRoot()+"expression/hsa/StemCellRelated/mouse/mouseembryos_translated.txt", mouseData);
    standardize(mouseData);
    applic.addMatrixData(mouseData);
    
    // add Dobson04
	  ExtendedDataMatrix dobson = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Dobson");
	  loadDataSimple(getRoot()+"expression/hsa/StemCells/Dobson04/Dobson04.txt", dobson, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
	  dobson.obtainSymbols(TranslationUtilities.loadMapping(getRoot()+"expression/hsa/StemCells/Dobson04/conversion.txt"));
	  dobson = collapsor.collapseBySymbol(dobson);
	  // Rows are limited to identifiers in the session's gene DB, so they line up with the
	  // session's interactors.
	  dobson = filterData(dobson, ((NCBIGeneDB)applic.getGeneDB()).getAllIdentifiers());
	  // Each series ends where the next begins, so the five labels cover the first 22 columns
	  // without gaps if the end index is exclusive.
	  dobson.setConditionSeries(0,5,"PO");
	  dobson.setConditionSeries(5,7,"SO2");
	  dobson.setConditionSeries(7,14,"D1");
	  dobson.setConditionSeries(14,17,"D2");
	  dobson.setConditionSeries(17,22,"D3");
	  
	  // add Dobson04 click
	  ModuleSet smDobsonClick = new ModuleSet();
	  smDobsonClick.readClick(getRoot()+"expression/hsa/StemCells/Dobson04/Dobson04.click.txt", im);
	  // Modules read against the session map are joined into the first subset manager as a named
	  // set.
	  applic.getSubsetManager(0).join(smDobsonClick, "DobsonClick");
	  
	  // add mouse clicks
    ModuleSet smMouseClick = new ModuleSet();
    ModuleSet smMouseTranslated = new ModuleSet();
    // A separate map receives the raw mouse identifiers, so only translated identifiers reach the
    // session map.
    InteractionMap dummyIM = new InteractionMap("-");
    smMouseClick.readClick(getRoot()+"expression/hsa/StemCellRelated/mouse/mouse_ratios.click.txt", dummyIM);
    Map<String, String> mapMouseEns2HumanLL = TranslationUtilities.buildPipe(mouse2human, human2gene);
    // Each mouse module is rebuilt on the session map under its original title, with identifiers
    // translated through mouse2human and then human2gene.
    for (Module is: smMouseClick.getModules()) smMouseTranslated.addModule(new Module(is.getTitle(), im, im.getOrAddInteractors(TranslationUtilities.translate(is.getNodeIdentifiers(), mapMouseEns2HumanLL))));
    applic.getSubsetManager(0).join(smMouseTranslated, "MouseClick");
	  AnnotationDBManager paths = initHumanAnnotations((NCBIGeneDB)applic.getGeneDB());
	  
	  // update MiRNA database
	  MiRNATargetDB db =MiRNAUtilities.loadTargetsForGenes(MiRNAUtilities.PredictionType.PITA_FLANK_ALL, (NCBIGeneDB)applic.getGeneDB());
    SimpleAnnotationDB dbAnnot = db.buildAnnotationDB();
	  paths.addDB(dbAnnot, false);
	  applic.setAnnotationDBs(paths);
	  // This runs after both click sets are joined, so their modules are scored too. The
	  // background here is every identifier in the session map, not the predicted-target set that
	  // operate used.
	  applic.getSubsetManager(0).computeEnrichments(paths, im.getIdentifiers());
	  applic.addBGSet("Mouse BG", mouseData.getProbeIdsSet());
	  applic.addMatrixData(dobson);
    applic.startViewer();
  }
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
  public void analyzeMouseClusters() throws IOException{
    throw new Error("Unresolved compilation problem: \n\tThe method analyzeRandomizedEnrichments(String, AnnotationDB[], ModuleSet, int, HashMap<String,String>, Set<String>) is undefined for the type hESCSeedClustersMRNAAnalysis\n");
  }

	//////////////////////////////////////////////////////////////////////////////////////////////////////
  public void analyzeHumanClusters() throws IOException{
    throw new Error("Unresolved compilation problem: \n\tThe method analyzeRandomizedEnrichments(String, AnnotationDB[], ModuleSet, int, HashMap<String,String>, Set<String>) is undefined for the type hESCSeedClustersMRNAAnalysis\n");
  }
  
	//////////////////////////////////////////////////////////////////////////////////////////////////////
  public void analyzeHumanGO() throws IOException{
    throw new Error("Unresolved compilation problem: \n\tThe method analyzeRandomizedEnrichments(String, AnnotationDB[], ModuleSet, int, HashMap<String,String>, Set<String>) is undefined for the type hESCSeedClustersMRNAAnalysis\n");
  }
  
  
//////////////////////////////////////////////////////////////////////////////////////////////////////
  @SuppressWarnings("rawtypes")
  public void loadMouseTargets() throws IOException {
	
  	// prepare all data for viewer browsing
  	MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
  	// This space-separated mapping translates mouse identifiers and is reused for both matrices
  	// and both click sets.
  	Map<String, String> mouse2ll = TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/Ensembl_v45/Mm.Ensid-LLid.v45.txt", " ");
	  ExtendedDataMatrix ratiosData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Ratios");
    loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/mouse/mouse_ratios.txt", ratiosData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
    // Existing symbols are cleared first, so only the mouse2ll mapping decides how rows are
    // collapsed.
    ratiosData.clearSymbols();
    ratiosData.obtainSymbols(mouse2ll);
    ratiosData = collapsor.collapseBySymbol(ratiosData);
  	ExtendedDataMatrix collapsedData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Collapsed");
    loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/mouse/mouse_collapsed.txt", collapsedData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
    collapsedData.clearSymbols();
    collapsedData.obtainSymbols(mouse2ll);
    collapsedData = collapsor.collapseBySymbol(collapsedData);
    
  	// get standard click
    ModuleSet smMouseClick = new ModuleSet();
    ModuleSet sm = new ModuleSet();
    InteractionMap im = new InteractionMap("-");
    // Both click sets are read against one map. Their modules are rebuilt with translated
    // identifiers and prefixed Standard or Ratios, so titles from the two sets stay distinct.
    smMouseClick.readClick(getRoot()+"expression/hsa/StemCellRelated/mouse/mouse_collapsed.click.txt", im);
    standardize(ratiosData);
    ModuleSet smRatiosClick = new ModuleSet();
    smRatiosClick.readClick(getRoot()+"expression/hsa/StemCellRelated/mouse/mouse_ratios.click.txt", im);
    for (Module is: smMouseClick.getModules()) sm.addModule(new Module("Standard "+is.getTitle(), im, im.getOrAddInteractors((TranslationUtilities.translate(is.getNodeIdentifiers(), mouse2ll)))));
    for (Module is: smRatiosClick.getModules()) sm.addModule(new Module("Ratios "+is.getTitle(), im, im.getOrAddInteractors((TranslationUtilities.translate(is.getNodeIdentifiers(), mouse2ll)))));
    
    // milrinone analyis
    Set<String> bgSet = ratiosData.getProbeIdsSet();
	  Species species = TaxonomyUniverse.getMouse();

	  NCBIGeneDB domain = new NCBIGeneDB(species);
	  AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, bgSet, domain); 
    // The PITA and TargetScan predictions each become an annotation DB, which is added to the
    // manager just before enrichment.
    MiRNATargetDB db = MiRNAUtilities.loadPITAPredictions(getRoot()+"interactions/mmu/miRNA/PITA/PITA_sites_mm8_all_3_15.tab.gz", TaxonomyUniverse.getMouse(), true, -5);
    SimpleAnnotationDB dbAnnot = db.buildAnnotationDB();
    MiRNATargetDB targetscan =MiRNAUtilities.loadTargetScan4ConservedPredictions(species, false, true,false, domain);
    SimpleAnnotationDB dbtargetscan = targetscan.buildAnnotationDB();
    
    ExtendedDataMatrix milrinone = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);    
    // Missing values here are estimated from gene averages, unlike the zero estimation used for
    // the other matrices.
    loadDataSimple(getRoot()+"expression/mmu/Preimplantation/GSE4508-Milrinone.txt", milrinone, false, MissingValueEstimator.EstimationMethod.GENE_AVERAGE);
    Map<String, String> mgu4302Gene = TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/MGU430_2_Affy2LLids.txt");
    milrinone.clearSymbols();
    milrinone.obtainSymbols(mgu4302Gene);
    milrinone = collapsor.collapseBySymbol(milrinone);
    // The control range ends at the column where the treated range starts, splitting eight columns
    // into two groups of four if the end index is exclusive.
    milrinone.setConditionSeries(0, 4, "control");
    milrinone.setConditionSeries(4, 8, "Milrinone");
    logTransform(milrinone);
    
    TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
    TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);
    TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
    TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);
    // A gene enters a set only if it passes both the uncorrected t-test at cutoff 0.1 and the
    // ratio test at cutoff 1.1 in the same direction. Failing either test keeps it out.
    Set<String> mUp = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(milrinone, "Milrinone", "control", 0.1f), ratioUp.getDifferentiallyExpressed(milrinone, "Milrinone", "control", 1.1f));
    Set<String> mDown = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(milrinone, "Milrinone", "control", 0.1f), ratioDown.getDifferentiallyExpressed(milrinone, "Milrinone", "control", 1.1f));
    sm.addModule(new Module("Milrinone up",  im, im.getOrAddInteractors(mUp)));
    sm.addModule(new Module("Milrinone down",  im, im.getOrAddInteractors(mDown)));
    
    paths.addDB(dbAnnot, false);
    paths.addDB(dbtargetscan, false);
    // Enrichment includes the two miRNA annotation DBs added just above and is tested against the
    // ratio background.
    sm.computeEnrichments(paths, bgSet);
    im.obtainSymbols(domain);
	  // The ratio matrix is passed as the main matrix; the collapsed matrix is standardized and
	  // added afterwards as a second one.
	  SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, ratiosData, species, domain, paths, null, null, bgSet);
    standardize(collapsedData);
	  applic.addMatrixData(collapsedData);
    applic.startViewer();
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  public static final void main(String[] args) throws IOException{
    AnalyzeRepeatTargets script = new AnalyzeRepeatTargets();
    // Passing "new" rebuilds and saves the session; any other call reloads sessions/repeats.zip,
    // which must already exist.
    if (args.length>0 && args[0].equals("new")) script.operate();
    else script.loadSession();
  }
  
}
