/*
 * Runs a series of mouse ear-study analyses that compare vestibular epithelial (VE) and cochlea
 * (CO) samples across mRNA arrays, proteomics and miRNA two-colour arrays. Each public method is a
 * standalone pipeline: it loads species gene data and gene or background sets from text files,
 * tests them with library routines (t-tests, annotation enrichment, hypergeometric overlap, miRNA
 * target enrichment), writes tab-separated results and often opens an interactive viewer. The
 * methods share no fields; they are linked only through files. operateMRNATTest writes
 * mRNA.sets.txt and mRNA.processed.txt, which generateCombinedSets and
 * computeMRNAProteinCorrelation read. loadMiRNA2 writes newLog.txt and newAvColors.txt, which
 * analyzeDiffExpressedMiRNA and generateFAMEFigureAndResults read, so the producer must run first.
 * computeFDREnrichments and analyzeRandomEnrichments are helpers called by the pipelines; main
 * runs only operateMRNATTest.
 */
package scripts;

import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichmentResult;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.interaction.parsers.DefaultNetworkLoader;
import edu.mitetix.compbio.interaction.view.NonSymmetricSimilarityMatrixDataViewer;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleEnrichmentAnalysis;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Paths, root directory and data loading come from inherited helpers such as getRoot,
 * loadDataSimple, writeDataTextFile, readInteractionMap and filterData, so every method depends on
 * that base class being configured.
 */
public class EarAnalysis extends ScriptBase{

	/**
	 * Loads the mouse gene sets, computes their enrichments and opens the subset viewer.
	 * @throws IOException
	 */
	public void operate() throws IOException{

		Species mouseSpecies = TaxonomyUniverse.getMouse();
		// The gene database is loaded first because the network loader, annotation loader and
		// symbol lookup below all take it as input.
		GeneDB mouseDomain = new DefaultDomainLoader(getRoot()).loadDefault(mouseSpecies);
		InteractionMap im = new DefaultNetworkLoader(getRoot()).loadDefault(mouseSpecies, mouseDomain);
		// One background set serves two roles: it limits the annotation databases loaded below and
		// is the universe for the enrichment tests.
		Set<String> mouseBGSet = new HashSet<String>(OutputUtilities.readIds("EarStudy/bgset.txt"));
	
		ModuleSet sm = new ModuleSet("-");
		// Modules are read against the loaded network, so their genes become nodes of im rather
		// than of a separate map.
		sm.readClick("Y:\\user\\EarStudy\\mouse_sets.txt", im);
		
		// The annotation databases are built against the same background, which keeps category
		// sizes and the test universe consistent.
		AnnotationDBManager mouseDBs = new DefaultAnnotationDBLoader(getRoot()).loadDefault(mouseSpecies,mouseBGSet, mouseDomain);
		
		// Enrichments must be computed before the viewer is built, because the viewer is handed
		// the module set as it stands.
		sm.computeEnrichments(mouseDBs,mouseBGSet);
		// Symbols are fetched after the modules are attached, so nodes added by readClick also
		// receive them.
		im.obtainSymbols(mouseDomain);
		// A single module set is wrapped in an array because the viewer takes several sets; the
		// null arguments leave the other inputs unset.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,null,mouseSpecies,mouseDomain,mouseDBs,null, null,mouseBGSet);
		applic.startViewer();
	}

	/**
	 * Runs miRNA target enrichment analysis on the mRNA and proteomics gene sets.
	 * @throws IOException
	 */
	public void operateFAME() throws IOException{

		Species mouseSpecies = TaxonomyUniverse.getMouse();
		// The cast is needed because analyzeRandomEnrichments takes an NCBIGeneDB; it fails at run
		// time if the loader returns another GeneDB type.
		NCBIGeneDB mouseDomain = (NCBIGeneDB)new DefaultDomainLoader(getRoot()).loadDefault(mouseSpecies); 
		
		InteractionMap im = new DefaultNetworkLoader(getRoot()).loadDefault(mouseSpecies,mouseDomain);
		
		Set<String> mouseBGSet = new HashSet<String>(OutputUtilities.readIds("EarStudy/bgset.txt"));
		ModuleSet sm = new ModuleSet("-");
		sm.readClick("EarStudy/mouse_sets.txt", im);
		
		// Proteomics sets are tested against their own background rather than the mRNA one,
		// because the measurable gene universe differs between the two platforms.
		Set<String> proteomicsBGSet = new HashSet<String>(OutputUtilities.readIds("EarStudy/proteomics_bgset.txt"));
		ModuleSet proteomicsModuleSet = new ModuleSet("-");
		proteomicsModuleSet.readClick("EarStudy/proteomics_sets.txt", im);

		// Four runs give every combination of data type (mRNA, proteomics) and direction (over,
		// under), each written to its own output file.
		analyzeRandomEnrichments("EarStudy/mirna_enrich.over.txt",mouseSpecies,mouseDomain,sm,mouseBGSet,
				MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED);
		analyzeRandomEnrichments("EarStudy/mirna_enrich.under.txt",mouseSpecies,mouseDomain,sm,mouseBGSet,
				MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED);
		analyzeRandomEnrichments("EarStudy/proteomics_enrich.over.txt",mouseSpecies,mouseDomain,
				proteomicsModuleSet,proteomicsBGSet,
				MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED);
		analyzeRandomEnrichments("EarStudy/proteomics_enrich.under.txt",mouseSpecies,mouseDomain,
				proteomicsModuleSet,proteomicsBGSet,
				MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED);
	}
	
	/**
	 * Translates the mouse gene sets to human genes and opens the subset viewer on them.
	 * @throws IOException
	 */
	public void operateHuman() throws IOException{

		Species humanSpecies = TaxonomyUniverse.getHuman();
		GeneDB humanDomain = new DefaultDomainLoader(getRoot()).loadDefault(humanSpecies);
		
		// This empty map only collects the mouse-identifier nodes created while reading the mouse
		// sets; those nodes are then translated onto the human map im.
		InteractionMap imMouse = new InteractionMap("-");
		InteractionMap im = readInteractionMap("hsaIM_PPIECREL_141107.bin");		
		
		// The three mappings are chained in the order given by buildPipe, and the final pipe2
		// converts each mouse identifier used below into a human one.
		Map<String,String> mouseLL2mouseEns = TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/Ensembl_v45/Mm.Ensid-LLid.v45.txt", " ", 2, 1);
		Map<String,String> humanEns2mouseEns = TranslationUtilities.loadMapping(getRoot()+"homology/Ensembl/Human_Mouse.homologs.ensembl.txt", " ", 2, 1);
		Map<String,String> humanEns2LL = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Ens45s2Gene.txt");
		Map<String,String> pipe1 = TranslationUtilities.buildPipe(mouseLL2mouseEns, humanEns2mouseEns);
		Map<String,String> pipe2 = TranslationUtilities.buildPipe(pipe1, humanEns2LL);

		Set<String> humanBGSet = new HashSet<String>(OutputUtilities.readIds("EarStudy/bgset.txt"));
		// translate returns a Set, so mouse identifiers that map to the same human gene count once
		// and the printed size can be smaller than the file's row count.
		humanBGSet = TranslationUtilities.translate(humanBGSet, pipe2);
		System.out.println("BGSet has "+humanBGSet.size());

		ModuleSet smMouse = new ModuleSet("-");
		smMouse.readClick("EarStudy/mouse_sets.txt", imMouse);
		ModuleSet sm = new ModuleSet("-");
		// Each mouse module is rebuilt on the human map with the same title, using the translated
		// identifiers as its members.
		for (Module is : smMouse.getModules()){
			sm.addModule(new Module(is.getTitle(),im,im.getOrAddInteractors(TranslationUtilities.translate(is.getNodeIdentifiers(), pipe2))));
		}
		
		// Despite its name, mouseDBs is loaded for the human species, background and gene
		// database.
		AnnotationDBManager mouseDBs = new DefaultAnnotationDBLoader(getRoot()).loadDefault(humanSpecies, humanBGSet,humanDomain);
		
		sm.computeEnrichments(mouseDBs,humanBGSet);
		im.obtainSymbols(humanDomain);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,null,humanSpecies,humanDomain,mouseDBs,null, null,humanBGSet);
		applic.startViewer();
	}
	
	
	/**
	 * Computes FDR-corrected enrichments of the proteomics gene sets and opens the subset viewer.
	 * @throws IOException
	 */
	public void showProteomicsGenes() throws IOException{

		Species mouseSpecies = TaxonomyUniverse.getMouse();
		GeneDB mouseDomain = new DefaultDomainLoader(getRoot()).loadDefault(mouseSpecies);
		
		// An empty map is enough here because no network is loaded; reading the sets only creates
		// bare nodes for the viewer.
		InteractionMap im = new InteractionMap("-");
				
		Set<String> proteomicsBGSet = new HashSet<String>(OutputUtilities.readIds("EarStudy/proteomics_bgset.txt"));
		System.out.println("BGSet has "+proteomicsBGSet.size());
		ModuleSet sm = new ModuleSet("-");
		sm.readClick("EarStudy/proteins.sets.txt", im);
		
		AnnotationDBManager mouseDBs = new DefaultAnnotationDBLoader(getRoot()).loadDefault(mouseSpecies, proteomicsBGSet,mouseDomain);
		
		// computeEnrichments must run first: computeFDREnrichments reads the uncorrected results
		// from each module and keeps them for the databases it does not recompute.
		sm.computeEnrichments(mouseDBs, proteomicsBGSet);
		
		// Databases 0, 1 and 2 are paired with the biological_process, molecular_function and
		// cellular_component annotation sets, and each is tested at FDR 0.05 with a minimum size
		// of 3.
		computeFDREnrichments("proteins",sm, mouseDBs, 0, 0.05f,3,proteomicsBGSet,
				mouseDBs.getDB(0).getAnnotationSet("biological_process").getGenes());
		computeFDREnrichments("proteins",sm, mouseDBs, 1, 0.05f,3,proteomicsBGSet,
				mouseDBs.getDB(1).getAnnotationSet("molecular_function").getGenes());
		computeFDREnrichments("proteins",sm, mouseDBs, 2, 0.05f,3,proteomicsBGSet,
				mouseDBs.getDB(2).getAnnotationSet("cellular_component").getGenes());

		im.obtainSymbols(mouseDomain);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,null,mouseSpecies,mouseDomain,mouseDBs,null, null,proteomicsBGSet);
		applic.startViewer();
	}
	
	/**
	 * Combines the mRNA and proteomics gene sets, reports their overlaps and opens the subset viewer.
	 * @throws IOException
	 */
	public void generateCombinedSets() throws IOException{
		Species mouseSpecies = TaxonomyUniverse.getMouse();
		GeneDB mouseDomain = new DefaultDomainLoader(getRoot()).loadDefault(mouseSpecies);
		
		InteractionMap im = new InteractionMap("-");
				
		Set<String> proteomicsBGSet = new HashSet<String>(OutputUtilities.readIds("EarStudy/proteomics_bgset.txt"));
		System.out.println("BGSet has "+proteomicsBGSet.size());

		ModuleSet smProteins = new ModuleSet("-");
		smProteins.readClick("EarStudy/proteins.sets.txt", im);
		
		ModuleSet smMRNA = new ModuleSet("-");
		smMRNA.readClick("EarStudy/mRNA.sets.txt", im);
		// This background belongs to the mRNA platform and is the universe for the overlap tests
		// below.
		Set<String> mRNABG = new HashSet<String>(OutputUtilities.readIds("EarStudy/bgSet.txt"));

		ModuleSet smCombined = new ModuleSet("-");
		smCombined.addModule(smMRNA.getSubset(0));
		smCombined.addModule(smMRNA.getSubset(1));
		
		// Index 0 is taken as VE and index 1 as CO; for mRNA.sets.txt this matches the order in
		// which operateMRNATTest adds VE_MRNA and CO_MRNA.
		Set<String> veMRNA = smMRNA.getSubset(0).getNodeIdentifiers();
		Set<String> coMRNA = smMRNA.getSubset(1).getNodeIdentifiers();
		Set<String> veProteins = smProteins.getSubset(0).getNodeIdentifiers();
		Set<String> coProteins = smProteins.getSubset(1).getNodeIdentifiers();

		// Proteins are first restricted to the mRNA background, so the overlap tests count only
		// genes that the mRNA arrays could have reported.
		Set<String> veProteinInmBG = CollectionUtil.getOverlap(veProteins, mRNABG);
		Set<String> coProteinInmBG = CollectionUtil.getOverlap(coProteins, mRNABG);
		
		Set<String> bothVE = CollectionUtil.getOverlap(veProteinInmBG, veMRNA);
		Set<String> bothCO = CollectionUtil.getOverlap(coProteinInmBG, coMRNA);
	
		// Each test passes the background size, the mRNA set size, the restricted protein set size
		// and the observed overlap. For example, with a background of 10000, 200 mRNA genes and
		// 150 proteins, the expected overlap is 200*150/10000 = 3, so an overlap of 20 gives a
		// very small p.
		System.out.println("VE overlap p: "+TailProbs.probHyperGeometric(mRNABG.size(),veMRNA.size(),
				veProteinInmBG.size(),bothVE.size())+" "+bothVE.size()+" genes");
		System.out.println("CO overlap p: "+TailProbs.probHyperGeometric(mRNABG.size(),coMRNA.size(),
				coProteinInmBG.size(),bothCO.size())+" "+bothCO.size()+" genes");

		{
			// These cross tests pair sets of opposite direction (VE mRNA with CO proteins and the
			// reverse), using the same hypergeometric call.
			int o1 = CollectionUtil.sizeOverlap(veMRNA, coProteinInmBG);
			System.out.println("Cross p1: "+TailProbs.probHyperGeometric(mRNABG.size(),veMRNA.size(),
					coProteinInmBG.size(),o1)+" "+o1+" genes");
			int o2 = CollectionUtil.sizeOverlap(coMRNA, veProteinInmBG);
			System.out.println("Cross p2: "+TailProbs.probHyperGeometric(mRNABG.size(),coMRNA.size(),
					veProteinInmBG.size(),o2)+" "+o2+" genes");
		}
		
		// These sets use the full protein sets, not the background-restricted ones, so proteins
		// absent from the mRNA data also count as protein-only.
		Set<String> pVEOnly = CollectionUtil.getSubtraction(veProteins, veMRNA);
		Set<String> pCOOnly = CollectionUtil.getSubtraction(coProteins, coMRNA);
		
		ModuleSet sm = new ModuleSet("Combined");
		// These eight titles are the set names that generateFAMEFigureAndResults lists as its
		// matrix columns.
		sm.addModule(new Module("VE_BOTH",im,im.getOrAddInteractors(bothVE)));
		sm.addModule(new Module("CO_BOTH",im,im.getOrAddInteractors(bothCO)));
		sm.addModule(new Module("P_VE_ONLY",im,im.getOrAddInteractors(pVEOnly)));
		sm.addModule(new Module("P_CO_ONLY",im,im.getOrAddInteractors(pCOOnly)));
		sm.addModule(new Module("P_VE",im,im.getOrAddInteractors(veProteins)));
		sm.addModule(new Module("P_CO",im,im.getOrAddInteractors(coProteins)));
		sm.addModule(new Module("MRNA_VE",im,im.getOrAddInteractors(veMRNA)));
		sm.addModule(new Module("MRNA_CO",im,im.getOrAddInteractors(coMRNA)));
		sm.writeClick("EarStudy/combined_sets.txt");
		
		//loading mouse mRNA matrix
		ExtendedDataMatrix mouseMRNAMatrix = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Missing matrix values are filled by zero estimation while the file is loaded.
		loadDataSimple("EarStudy/mRNA.txt",mouseMRNAMatrix,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		AnnotationDBManager mouseDBs = new DefaultAnnotationDBLoader(getRoot()).loadDefault(mouseSpecies,proteomicsBGSet, mouseDomain);
		// Enrichment uses the proteomics background, while the viewer below gets the union of both
		// backgrounds.
		sm.computeEnrichments(mouseDBs, proteomicsBGSet);

		im.obtainSymbols(mouseDomain);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		// Probe rows that share a symbol are collapsed into one row per symbol by the chosen
		// method. Symbols are then fetched for the collapsed matrix, because it is a new object.
		ExtendedDataMatrix colMouseMRNAMatrix = collapsor.collapseBySymbol(mouseMRNAMatrix);
		colMouseMRNAMatrix.obtainSymbols(mouseDomain);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,null,mouseSpecies,mouseDomain,mouseDBs,
				null,null,CollectionUtil.getUnion(proteomicsBGSet, mRNABG));
		// The expression matrix is attached before startViewer so the viewer can show mRNA values
		// next to the combined sets.
		applic.addMatrixData(colMouseMRNAMatrix);
		
		applic.startViewer();
	}
	
	
	
	/**
	 * Translates the mouse proteomics gene sets to human genes and opens the subset viewer on them.
	 * @throws IOException
	 */
	public void operateProteomicsHuman() throws IOException{

		Species humanSpecies = TaxonomyUniverse.getHuman();
		GeneDB humanDomain = new DefaultDomainLoader(getRoot()).loadDefault(humanSpecies);
		
		InteractionMap imMouse = new InteractionMap("-");
		InteractionMap im = readInteractionMap("hsaIM_PPIECREL_141107.bin");		
		
		// This is the same mouse-to-human pipeline as in operateHuman, here applied to the
		// proteomics background and sets.
		Map<String,String> mouseLL2mouseEns = TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/Ensembl_v45/Mm.Ensid-LLid.v45.txt", " ", 2, 1);
		Map<String,String> humanEns2mouseEns = TranslationUtilities.loadMapping(getRoot()+"homology/Ensembl/Human_Mouse.homologs.ensembl.txt", " ", 2, 1);
		Map<String,String> humanEns2LL = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Ens45s2Gene.txt");
		Map<String,String> pipe1 = TranslationUtilities.buildPipe(mouseLL2mouseEns, humanEns2mouseEns);
		Map<String,String> pipe2 = TranslationUtilities.buildPipe(pipe1, humanEns2LL);

		Set<String> humanBGSet = new HashSet<String>(OutputUtilities.readIds("Y:\\user\\EarStudy\\proteomics_bgset.txt"));
		humanBGSet = TranslationUtilities.translate(humanBGSet, pipe2);
		System.out.println("BGSet has "+humanBGSet.size());

		ModuleSet smMouse = new ModuleSet("-");
		smMouse.readClick("Y:\\user\\EarStudy\\proteomics_sets.txt", imMouse);
		ModuleSet sm = new ModuleSet("-");
		for (Module is : smMouse.getModules()){
			sm.addModule(new Module(is.getTitle(),im,im.getOrAddInteractors(TranslationUtilities.translate(is.getNodeIdentifiers(), pipe2))));
		}
		
		// As in operateHuman, the variable named mouseDBs holds human annotation databases.
		AnnotationDBManager mouseDBs = new DefaultAnnotationDBLoader(getRoot()).loadDefault(humanSpecies, humanBGSet,humanDomain);
		
		sm.computeEnrichments(mouseDBs,humanBGSet);
		im.obtainSymbols(humanDomain);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,null,humanSpecies,humanDomain,mouseDBs,null, null,humanBGSet);
		applic.startViewer();
	}
		

			
 	/**
 	 * Replaces the uncorrected results of one annotation database in every module with
 	 * FDR-corrected ones. Module genes and the background are each restricted to genes annotated
 	 * in that database root, and the enrichment is then rerun with the threshold and minimum size
 	 * given. The raw and the corrected p-values are written to separate files. Each module must
 	 * already carry results for every database, because all other indices are copied back from it.
 	 */
 	public void computeFDREnrichments(String name, ModuleSet sm, AnnotationDBManager annDB, 
 			int dbInd, float thres, int minSize, Set<String> bgSet, 
 			Set<String> dbRelevant) throws IOException{

 		// Entry i of this list belongs to module i; the loop further down relies on reses.get(i)
 		// keeping the same order.
 		AbstractList<Collection<String>> setList = new ArrayList<Collection<String>>();
 		
 		// For example, name "mRNA" with dbInd 1 gives the file EarStudy/mRNA.1.txt, and the
 		// corrected file below becomes EarStudy/mRNA.1.fdr.txt.
 		BufferedWriter bw1 = OutputUtilities.openOutput("EarStudy/"+name+"."+dbInd+".txt");

 		for (int i=0;i<sm.size();i++){
 			Module is = sm.getSubset(i);
 			for (String cat : is.getAnnotationData(dbInd).getCategories()){
 				// These are the uncorrected p-values left by the earlier computeEnrichments call.
 				bw1.write(is.getTitle()+"\t"+cat+"\t"+is.getAnnotationData(dbInd).getPValue(cat)+"\n");
 			}
 			
 			// Genes without any annotation in this root are dropped, so they neither enlarge the
 			// set nor dilute the test.
 			setList.add(CollectionUtil.getOverlap(dbRelevant,is.getNodeIdentifiers()));
 		}
 		bw1.close();
 		
		// The background is trimmed the same way, so the set and the universe share one gene
		// space.
		Set<String> bgRelevant = CollectionUtil.getOverlap(dbRelevant,bgSet);
		SimpleEnrichmentAnalysis sea = new SimpleEnrichmentAnalysis();
		AbstractList<EnrichmentResult> reses = sea.computeEnrichments(setList, bgRelevant, annDB.getDB(dbInd), thres, 
				minSize, MultipleTestingCorrection.FDR);

		BufferedWriter bw2 = OutputUtilities.openOutput("EarStudy/"+name+"."+dbInd+".fdr.txt");

		int enriched = 0;
		for (int i=0;i<sm.size();i++){
			Module is = sm.getSubset(i);
			EnrichmentResult res = reses.get(i);
			// A module counts as enriched when at least one category passes the FDR threshold.
			if (res.sizeCategories()>0) enriched++;
			for (String cat : res.getCategories()){
				bw2.write(sm.getSubset(i).getTitle()+"\t"+cat+"\t"+res.getPValue(cat)+"\n");
			}
			// Replace only the results of the tested database, keep the others
			EnrichmentResult[] newRes = new EnrichmentResult[annDB.size()];
			for (int k=0;k<newRes.length;k++){
				if (k==dbInd){
					newRes[k]=res;
				}
				else{
					newRes[k]=(is.getAnnotationData(k));
				}
			}
			// The whole array is set at once, with only the dbInd slot changed, so results for the
			// other databases stay in place.
			is.setEnrichmentResults(newRes, annDB);
		}
		bw2.close();
		
		// The percentage is computed in float; for example, 2 enriched modules out of 3 prints
		// 66.666664%.
		System.out.println("Found enrichments passing FDR<"+thres+" in "+enriched+"/"+sm.size()+
				" modules ("+(100.0f*enriched/sm.size())+"%)");

	}

	
	
	/**
	 * Main analysis of mRNA data
	 *  
	 * @throws IOException
	 */
	public void operateMRNATTest(float pThres, float ratioThres) throws IOException{
		Species mouseSpecies = TaxonomyUniverse.getMouse();
		NCBIGeneDB mouseDomain = (NCBIGeneDB)new DefaultDomainLoader(getRoot()).loadDefault(mouseSpecies);

		// The true flag skips the header row, so every remaining row is a probe.
		String[][] mRNAData = OutputUtilities.readStringTable("EarStudy/mRNA.txt",true);
		ExtendedDataMatrix mRNAExpData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		Map<String,String> probe2LL = new HashMap<String,String>();
		Set<String> bgSet = new HashSet<String>();
		
		for (int k=0;k<mRNAData.length;k++){
			
			// Each row must hold 14 columns: probe id, gene id, six intensity values in columns 2
			// to 7 and six presence calls in columns 8 to 13.
			if (mRNAData[k].length!=14)
				throw new IllegalStateException("Something is wrong here!");
			// The gene id goes into the background before the presence filter, so probes that are
			// skipped below still count toward the universe.
			bgSet.add(mRNAData[k][1]);
			
			// Skip probes that are not called present in any sample
			boolean allAbsent  = true;
			// A single "P" call in any of the six samples is enough to keep the probe.
			for (int j=8;j<14;j++){
				String presence = mRNAData[k][j];
				if (presence.equals("P")){
					allAbsent = false;
					break;
				}	
			}
			if (allAbsent) continue;
			
			float[] prof =new float[6];
			
			for (int j=0;j<6;j++){
				// Intensities sit two columns to the right of their index, so prof[0] is column 2
				// and prof[5] is column 7.
				prof[j] = Float.parseFloat(mRNAData[k][j+2]);
			}
			String symb= mRNAData[k][1];
			// The probe-to-gene map gets entries only for probes with a non-empty gene id; probes
			// without one are still added to the matrix.
			if (!mRNAData[k][1].equals("")){
				mouseDomain.getEntry(mRNAData[k][1]);
				probe2LL.put(mRNAData[k][0],mRNAData[k][1]);
			}
			mRNAExpData.addRow(mRNAData[k][0],symb, prof);
		}
				
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(mRNAExpData);
		// Intensities are bounded by a floor of 15 and a ceiling of 45000 before anything is
		// written.
		mdn.setFloorCeiling(15,45000);
		
		System.out.println("Built a matrix with "+mRNAExpData.sizeProbes()+" probes");
		
		// The first three columns form series C and the last three series V; the tests below
		// compare V against C by these names.
		mRNAExpData.setConditionTitles(new String[]
		  {"C1","C2","C3","V1","V2","V3"});
		mRNAExpData.setConditionSeries(new String[]
		   {"C","C","C","V","V","V"});
		
		// The file is written before normalizeLog, so it holds unlogged values;
		// computeMRNAProteinCorrelation reads it and forms its own ratio and log.
		writeDataTextFile("EarStudy/mRNA.processed.txt",
				mRNAExpData,true);
		
		// Log normalisation comes after the file is written and before the tests, which therefore
		// run on log values.
		mdn.normalizeLog();
		
		// Differentially expressed probes must pass both the t-test and the ratio threshold
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.DIFFERENCE,MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.UP_REGULATED);
		// Only probes passing both the t-test and the difference test stay. With ratioThres 1.3
		// the difference threshold is ln 1.3, about 0.262.
		Collection<String> upProbes = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(mRNAExpData, "V", "C", pThres),
				ratioUp.getDifferentiallyExpressed(mRNAExpData, "V", "C", (float)Math.log(ratioThres)));
		System.out.println(upProbes.size()+" up probes");
		
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.DOWN_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.DIFFERENCE,MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.DOWN_REGULATED);
		Collection<String> downProbes = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(mRNAExpData, "V", "C", pThres),
				ratioDown.getDifferentiallyExpressed(mRNAExpData, "V", "C", (float)Math.log(ratioThres)));
		System.out.println(downProbes.size()+" down probes");
		
		InteractionMap im = new InteractionMap("-");
		ModuleSet smProbes = new ModuleSet();
		
		BufferedWriter bw = OutputUtilities.openOutput("EarStudy/mRNA.diffExp.txt");
		for (String upProbe : upProbes){
			String symbol = "";
			// Probes without a gene id are written with an empty symbol column.
			if (probe2LL.containsKey(upProbe)) symbol = probe2LL.get(upProbe);
			// Up-regulated probes are higher in series V than C, so they are labelled as up in
			// vestibular epithelial, and down-regulated ones below as up in cochlea.
			bw.write(upProbe+"\t"+symbol+"\tUp in vestibular epithelial\n");
		}
		for (String downProbe : downProbes){
			String symbol = "";
			if (probe2LL.containsKey(downProbe)) symbol = probe2LL.get(downProbe);
			bw.write(downProbe+"\t"+symbol+"\tUp in cochlea\n");
		}
		bw.close();
		
		// Probe ids are translated to gene ids through probe2LL. VE_MRNA is added first and
		// CO_MRNA second, which is the order generateCombinedSets reads by index.
		smProbes.addModule(new Module("VE_MRNA",im,im.getOrAddInteractors(TranslationUtilities.translate(upProbes, probe2LL))));
		smProbes.addModule(new Module("CO_MRNA",im,im.getOrAddInteractors(TranslationUtilities.translate(downProbes, probe2LL))));
		smProbes.writeClick("EarStudy/mRNA.sets.txt");
		
		// The mRNA background here covers every row of the file, including probes dropped by the
		// presence filter.
		AnnotationDBManager mouseDBs = new DefaultAnnotationDBLoader(getRoot()).loadDefault(mouseSpecies, bgSet, mouseDomain);
		smProbes.computeEnrichments(mouseDBs, bgSet);
		im.obtainSymbols(mouseDomain);
		
		// This runs the same three FDR passes as showProteomicsGenes, writing files prefixed with
		// "mRNA".
		computeFDREnrichments("mRNA",smProbes, mouseDBs, 0, 0.05f,3,bgSet,
				mouseDBs.getDB(0).getAnnotationSet("biological_process").getGenes());
		computeFDREnrichments("mRNA",smProbes, mouseDBs, 1, 0.05f,3,bgSet,
				mouseDBs.getDB(1).getAnnotationSet("molecular_function").getGenes());
		computeFDREnrichments("mRNA",smProbes, mouseDBs, 2, 0.05f,3,bgSet,
				mouseDBs.getDB(2).getAnnotationSet("cellular_component").getGenes());
		
		// The viewer receives the log-normalised matrix, so it shows the same values that the
		// tests used.
		SubsetAnalyzer applicProbes = new SubsetAnalyzer(new ModuleSet[]{smProbes},im,mRNAExpData,mouseSpecies,mouseDomain,
				mouseDBs,null,null,bgSet);
		applicProbes.startViewer();
	}
	

	
	/**
	 * Loads the conserved target predictions for the species and keeps only targets inside the
	 * background. It then tests each miRNA on its own against each module's targeted genes in the
	 * direction dir, and writes one tab-separated row per result to filename. The numeric
	 * arguments passed to the enrichment object are fixed here and not derived from the inputs.
	 */
	public void analyzeRandomEnrichments(String filename, Species species, NCBIGeneDB domain, ModuleSet sm
			, Set<String> bgSet, MiRNATargetEnrichment.EnrichmentDirection dir) throws IOException{

		TargetScanParser tsp = new TargetScanParser();
		MiRNATargetDB targetscan5 = tsp.loadTargetScan5ConservedPredictions(species, getRoot()+"interactions/mmu/miRNA/TargetScan5/", 
				false, true,domain, 0f);
		// Targets are trimmed to the background before the sets are built, so the target universe
		// and the gene sets share the same genes.
		targetscan5.retainTargets(bgSet);
		
		Map<String,Collection<String>> interests = new HashMap<String,Collection<String>>();
		for (String mir : targetscan5.getMiRNAs()){
			// Each miRNA forms its own singleton group, so results are reported per miRNA and not
			// per family.
			interests.put(mir,Collections.singleton(mir));
		}
		
		Map<String,Collection<String>> sets = new HashMap<String,Collection<String>>();
		for (Module is : sm.getModules()){
			// Each module is reduced to its members that are targets of at least one retained
			// miRNA, keyed by module title.
			sets.put(is.getTitle(),CollectionUtil.getOverlap(targetscan5.getTargets(),is.getNodeIdentifiers()));
		}
		
		MiRNATargetEnrichment mte = new MiRNATargetEnrichment(targetscan5, interests, sets, 2000, bgSet, domain, 2, 0f, true, dir);
		// The results must be computed before getResults is read below.
		mte.operate();
		
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		
	
		for (MiRNATargetEnrichmentResult mter : mte.getResults()){
			// Columns, in order: target set, miRNA set, total targets, targeted targets, target
			// symbols, expected count, enrichment, p-value and z-score.
			bw.write(mter.getTargetSet()	
			  +"\t"+mter.getMiRNASet()
			  +"\t"+mter.getTotalTargets()
			  +"\t"+mter.getTotalTargetedTargets()
			  +"\t"+mter.getTargetSymbols()
			  +"\t"+mter.getExpected()
			  +"\t"+mter.getEnrichment()
			  +"\t"+mter.getPvalue()
			  +"\t"+mter.getZscore()
			  +"\n");
		}
			
		bw.close();
	}
	
	
	
	
	
	/**
	 * Reads six two-colour array tables, averages the duplicate spots of each feature within each
	 * array, keeps mouse features and normalises the separate red and green channels. It then
	 * rebuilds per-array log2 ratios and averages each dye-swap pair. Both results are written as
	 * newLog.txt and newAvColors.txt for analyzeDiffExpressedMiRNA and
	 * generateFAMEFigureAndResults, and their condition correlations are shown in viewers.
	 */
	public void loadMiRNA2() throws IOException{
		
		String[][][] mats = new String[6][][];
		for (int k=0;k<6;k++){
			mats[k] = OutputUtilities.readStringTable("EarStudy/mir2/array"+(k+1)+".txt",true);
		}
		// The header comes from the last table read, so all six arrays are assumed to share one
		// column layout.
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		
		// indexOf returns -1 for a header that is absent, and the later parse of that column then
		// fails with an index exception.
		int greenMeanCol = Arrays.asList(headerToks).indexOf("F532 Mean");
		int redMeanCol = Arrays.asList(headerToks).indexOf("F635 Mean");
		int greenToRedRatioCol = Arrays.asList(headerToks).indexOf("Log Ratio (532/635)");
		int redToGreenRatioCol = Arrays.asList(headerToks).indexOf("Log Ratio (635/532)");
		
		
		
		// The map is keyed by column 1 and sorted by it; when an id appears more than once, the
		// column 0 text from the last row read wins.
		Map<String,String> allIds = new TreeMap<String,String>();
		
		for (int k=0;k<mats.length;k++){
			for (int j=0;j<mats[k].length;j++){
				allIds.put(mats[k][j][1],mats[k][j][0]);
			}
		}
		
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix avData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix sepData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		expData.setConditionTitles(new String[]{"repeat1_red-co_green-vs.txt","repeat1_red-vs_green-co.txt",
				"repeat2_red-co_green-vs.txt","repeat2_red-vs_green-co.txt","repeat3_red-co_green-vs.txt","repeat3_red-vs_green-co.txt"});
		sepData.setConditionTitles(new String[]{"repeat1_red-co","repeat1_green-vs.txt","repeat1_red-vs","repeat1_green-co.txt",
				"repeat2_red-co","repeat2_green-vs.txt","repeat2_red-vs","repeat2_green-co.txt",
				"repeat3_red-co","repeat3_green-vs.txt","repeat3_red-vs","repeat3_green-co.txt"});
		avData.setConditionTitles(new String[]{"repeat1","repeat2","repeat3"});
		
		
		// Averaging the spots of each id within every array
		for (String id : allIds.keySet()){
			float[] expProf = new float[6];
			float[] sepProf = new float[12];
			float[] avProf = new float[3];
			
			// For array k, every spot carrying this id is summed and then divided by the spot
			// count to give a per-array mean.
			for (int k=0;k<mats.length;k++){
				float sumRatio = 0f;
				float count = 0f;
				float sumRed = 0f;
				float sumGreen = 0f;
				for (int j=0;j<mats[k].length;j++){
					if (mats[k][j][1].equals(id)){
						
						// Even k (arrays 1, 3 and 5) reads the 532/635 ratio and odd k reads
						// 635/532. Given the channel layout in the condition titles, both
						// orientations then express VE over CO.
						if (k%2==0)
							sumRatio+=Float.parseFloat(mats[k][j][greenToRedRatioCol]);
						else
							sumRatio+=Float.parseFloat(mats[k][j][redToGreenRatioCol]);
						
						sumRed+=Float.parseFloat(mats[k][j][redMeanCol]);
						sumGreen+=Float.parseFloat(mats[k][j][greenMeanCol]);
						count++;
					}
				}
				// An id that is missing from array k leaves count at 0, so 0/0 puts NaN in that
				// column.
				expProf[k]=sumRatio/count;
				// Red and green means for array k go to slots 2k and 2k+1; for example, array 3
				// (k=2) fills slots 4 and 5.
				sepProf[k*2]=sumRed/count;
				sepProf[k*2+1]=sumGreen/count;
			}
			
			// Arrays 1-2, 3-4 and 5-6 are the dye-swap pairs of repeats 1, 2 and 3, and each pair
			// is averaged.
			avProf = new float[]{
					(expProf[0]+expProf[1])/2,
					(expProf[2]+expProf[3])/2,
					(expProf[4]+expProf[5])/2
			};
		
			expData.addRow(id, allIds.get(id), expProf);
			avData.addRow(id, allIds.get(id), avProf);
			sepData.addRow(id, allIds.get(id), sepProf);
		}
		
		Set<String> mmuProbes = new HashSet<String>();
		for (int k=0;k<expData.sizeProbes();k++){
			String symb = expData.getSymbol(k);
			// The matrix symbol is the column 0 text, so the filter keeps features whose column 0
			// begins with "mmu"; a symbol shorter than 3 characters throws.
			if (symb.substring(0,3).equals("mmu")){
				mmuProbes.add(expData.getProbeId(k));				
			}
		}
		MatrixDataFilter mdf = new MatrixDataFilter();
		// The same id filter is applied to all three matrices so their rows stay aligned.
		mdf.setGeneIdFilter(mmuProbes);
		expData = mdf.filter(expData);
		avData = mdf.filter(avData);
		sepData = mdf.filter(sepData);
		
		MissingValueEstimator mve = new MissingValueEstimator(expData);
		mve.estimate(MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);
		
		mve = new MissingValueEstimator(sepData);
		mve.estimate(MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);
		
		
		//Normalizing the separate channel intensities
		float[] colSums = new float[sepData.sizeConditions()];
		for (int k=0;k<sepData.sizeProbes();k++){
			float[] prof = sepData.getDataRow(k);
			
			for (int j=0;j<sepData.sizeConditions();j++)
				colSums[j]+=prof[j];
		}
		
		float totalSum = VecCalc.sum(colSums);
		
		for (int k=0;k<sepData.sizeProbes();k++){
			float[] prof = sepData.getDataRow(k);
			
			for (int j=0;j<sepData.sizeConditions();j++)
				prof[j]/= (colSums[j]/totalSum);
		}

		//Computing separate log-ratios
		ExtendedDataMatrix newLog = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		newLog.setConditionTitles(expData.getConditionTitles());
		
		for (int k=0;k<sepData.sizeProbes();k++){
			float[] prof = sepData.getDataRow(k);
			// Each new value is log2 of red over green for one array; for example, red 400 and
			// green 100 give log2 4 = 2. Because the dyes swap between paired arrays, the ratios
			// alternate in orientation.
			float[] new_prof = new float[]{
					(float)(Math.log(prof[0]/prof[1])/Math.log(2)),
					(float)(Math.log(prof[2]/prof[3])/Math.log(2)),
					(float)(Math.log(prof[4]/prof[5])/Math.log(2)),
					(float)(Math.log(prof[6]/prof[7])/Math.log(2)),
					(float)(Math.log(prof[8]/prof[9])/Math.log(2)),
					(float)(Math.log(prof[10]/prof[11])/Math.log(2))};
			
			newLog.addRow(sepData.getProbeId(k), sepData.getSymbol(k), new_prof);
		}
		
		mve = new MissingValueEstimator(newLog);
		mve.estimate(MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(newLog);
		// Pearson correlation between the six condition columns shows how well the replicate and
		// dye-swap arrays agree.
		SimilarityMatrix<String> simMat = mda.getConditionSimilarity(CorrelationType.PEARSON_CORRELATION);
		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null,null);
		smdv.adjustToMatrix("ears", simMat);
		smdv.setVisible(true);


		writeDataTextFile("EarStudy/mir2/newLog.txt",newLog);

		//Computing average color difference for replicates

		ExtendedDataMatrix newAvColors = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		newAvColors.setConditionTitles(new String[]{"r1","r2","r3"});
		
		for (int k=0;k<newLog.sizeProbes();k++){
			float[] prof = newLog.getDataRow(k);
			
			// Subtracting the second array of each pair flips it to the first array's orientation,
			// and halving averages the two. For example, values of 1 and -0.8 give 0.9.
			newAvColors.addRow(newLog.getProbeId(k), newLog.getSymbol(k), new float[]{
					(prof[0]-prof[1])/2,
					(prof[2]-prof[3])/2,
					(prof[4]-prof[5])/2
			});
		}
		
		mda = new MatrixDataAnalyzer(newAvColors);
		simMat = mda.getConditionSimilarity(CorrelationType.PEARSON_CORRELATION);
		smdv = new SimilarityMatrixDataViewer<String>(null,null);
		smdv.adjustToMatrix("ears", simMat);
		smdv.setVisible(true);


		writeDataTextFile("EarStudy/mir2/newAvColors.txt",newAvColors);		
	}

	
	
	/**
	 * Reads six named array files whose rows are matched by position, fills ratio, averaged and
	 * separate-channel matrices, normalises the separate channels of mouse probes and rebuilds
	 * per-array log2 ratios. The result is written to newLog.txt with a condition-correlation
	 * viewer; no averaged-colour output is produced here.
	 */
	public void loadMiRNA() throws IOException{
		
		String[][] rep1cv = OutputUtilities.readStringTable("EarStudy/mir/repeat1_red-co_green-vs.txt",true);
		// Only the first file's header is read, and its column positions are used for all six
		// tables.
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		
		String[][] rep1vc = OutputUtilities.readStringTable("EarStudy/mir/repeat1_red-vs_green-co.txt",true);
		String[][] rep2cv = OutputUtilities.readStringTable("EarStudy/mir/repeat2_red-co_green-vs.txt",true);
		String[][] rep2vc = OutputUtilities.readStringTable("EarStudy/mir/repeat2_red-vs_green-co.txt",true);
		String[][] rep3cv = OutputUtilities.readStringTable("EarStudy/mir/repeat3_red-co_green-vs.txt",true);
		String[][] rep3vc = OutputUtilities.readStringTable("EarStudy/mir/repeat3_red-vs_green-co.txt",true);
		
		int greenMeanCol = Arrays.asList(headerToks).indexOf("F532 Mean");
		int redMeanCol = Arrays.asList(headerToks).indexOf("F635 Mean");
		int greenToRedRatioCol = Arrays.asList(headerToks).indexOf("Log Ratio (532/635)");
		int redToGreenRatioCol = Arrays.asList(headerToks).indexOf("Log Ratio (635/532)");
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix avData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix sepData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		expData.setConditionTitles(new String[]{"repeat1_red-co_green-vs.txt","repeat1_red-vs_green-co.txt",
				"repeat2_red-co_green-vs.txt","repeat2_red-vs_green-co.txt","repeat3_red-co_green-vs.txt","repeat3_red-vs_green-co.txt"});
		sepData.setConditionTitles(new String[]{"repeat1_red-co","repeat1_green-vs.txt","repeat1_red-vs","repeat1_green-co.txt",
				"repeat2_red-co","repeat2_green-vs.txt","repeat2_red-vs","repeat2_green-co.txt",
				"repeat3_red-co","repeat3_green-vs.txt","repeat3_red-vs","repeat3_green-co.txt"});
		avData.setConditionTitles(new String[]{"repeat1","repeat2","repeat3"});
		
		
		// Row k of every table is assumed to describe the same probe. The probe ids of the first
		// two tables are compared at the end of each iteration, and a mismatch throws
		// IllegalStateException.
		for (int k=0;k<rep1cv.length;k++){
			float[] prof = new float[]{
					Float.parseFloat(rep1cv[k][greenToRedRatioCol]),
					Float.parseFloat(rep1vc[k][redToGreenRatioCol]),
					Float.parseFloat(rep2cv[k][greenToRedRatioCol]),
					Float.parseFloat(rep2vc[k][redToGreenRatioCol]),
					Float.parseFloat(rep3cv[k][greenToRedRatioCol]),
					Float.parseFloat(rep3vc[k][redToGreenRatioCol])
			};
			float[] av_prof = new float[]{
					(prof[0]+prof[1])/2,
					(prof[2]+prof[3])/2,
					(prof[4]+prof[5])/2
			};
			
			float[] sep_prof = new float[]{
					Float.parseFloat(rep1cv[k][redMeanCol]),
					Float.parseFloat(rep1cv[k][greenMeanCol]),
					Float.parseFloat(rep1vc[k][redMeanCol]),
					Float.parseFloat(rep1vc[k][greenMeanCol]),
					Float.parseFloat(rep2cv[k][redMeanCol]),
					Float.parseFloat(rep2cv[k][greenMeanCol]),
					Float.parseFloat(rep2vc[k][redMeanCol]),
					Float.parseFloat(rep2vc[k][greenMeanCol]),
					Float.parseFloat(rep3cv[k][redMeanCol]),
					Float.parseFloat(rep3cv[k][greenMeanCol]),
					Float.parseFloat(rep3vc[k][redMeanCol]),
					Float.parseFloat(rep3vc[k][greenMeanCol])
			};
			
			// Here column 0 is the probe id and column 1 the symbol, while loadMiRNA2 keys its
			// rows by column 1.
			expData.addRow(rep1cv[k][0], rep1cv[k][1], prof);
			avData.addRow(rep1cv[k][0], rep1cv[k][1], av_prof);
			sepData.addRow(rep1cv[k][0], rep1cv[k][1], sep_prof);
			
			
			if (!rep1cv[k][0].equals(rep1vc[k][0]))
				throw new IllegalStateException("Something wrong");
		}
		Set<String> mmuProbes = new HashSet<String>();
		for (int k=0;k<expData.sizeProbes();k++){
			String probe = expData.getProbeId(k);
			// The mmu prefix is tested on the probe id, and only sepData is filtered by it.
			if (probe.substring(0,3).equals("mmu")){
				mmuProbes.add(probe);
				
			}
		}
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(mmuProbes);
		sepData = mdf.filter(sepData);
		
		//Normalizing the separate channel intensities
		float[] colSums = new float[sepData.sizeConditions()];
		// This is the same column normalisation as in loadMiRNA2: each column is scaled until it
		// sums to the grand total.
		for (int k=0;k<sepData.sizeProbes();k++){
			float[] prof = sepData.getDataRow(k);
			
			for (int j=0;j<sepData.sizeConditions();j++)
				colSums[j]+=prof[j];
		}
		
		float totalSum = VecCalc.sum(colSums);
		
		for (int k=0;k<sepData.sizeProbes();k++){
			float[] prof = sepData.getDataRow(k);
			
			for (int j=0;j<sepData.sizeConditions();j++)
				prof[j]/= (colSums[j]/totalSum);
		}

		//Computing separate log-ratios
		ExtendedDataMatrix newLog = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		newLog.setConditionTitles(expData.getConditionTitles());
		
		for (int k=0;k<sepData.sizeProbes();k++){
			float[] prof = sepData.getDataRow(k);
			// Same per-array log2 red/green ratios as in loadMiRNA2.
			float[] new_prof = new float[]{
					(float)(Math.log(prof[0]/prof[1])/Math.log(2)),
					(float)(Math.log(prof[2]/prof[3])/Math.log(2)),
					(float)(Math.log(prof[4]/prof[5])/Math.log(2)),
					(float)(Math.log(prof[6]/prof[7])/Math.log(2)),
					(float)(Math.log(prof[8]/prof[9])/Math.log(2)),
					(float)(Math.log(prof[10]/prof[11])/Math.log(2))};
			
			newLog.addRow(sepData.getProbeId(k), sepData.getSymbol(k), new_prof);
		}
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(newLog);
		SimilarityMatrix<String> simMat = mda.getConditionSimilarity(CorrelationType.PEARSON_CORRELATION);
		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null,null);
		smdv.adjustToMatrix("ears", simMat);
		smdv.setVisible(true);


		writeDataTextFile("EarStudy/mir/newLog.txt",newLog);
		
	}
	
	
	public void analyzeDiffExpressedMiRNA() throws IOException{
		
		//Load the newly-obtained average color difference data
		
		ExtendedDataMatrix newAvColors = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Averaged log-ratios");
		// The input is the averaged dye-swap matrix that loadMiRNA2 writes.
		loadDataSimple("EarStudy/mir2/newAvColors.txt",newAvColors,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// All three replicate columns share one series, because the single-sample test is given a
		// single series name.
		newAvColors.setConditionSeries(new String[]{"Ser","Ser","Ser"});

		// Omit the mismatch control probes
		Set<String> legalIds = new HashSet<String>();
		for (int k=0;k<newAvColors.sizeProbes();k++){
			String symb = newAvColors.getSymbol(k);
			// Any symbol containing "MM" is excluded from both matrices.
			if (symb.indexOf("MM")==-1) legalIds.add(newAvColors.getProbeId(k));
		}
		newAvColors = filterData(newAvColors, legalIds);
		
		ExtendedDataMatrix newLog = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Separate log-ratios");
		loadDataSimple("EarStudy/mir2/newLog.txt",newLog,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		newLog = filterData(newLog, legalIds);
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,
				TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,
				TTestAnalysis.Direction.DOWN_REGULATED);
		
		// Both tests use p 0.05 with no multiple-testing correction.
		AbstractList<String> up = ttaUp.getSingleSampleDifferentiallyExpressed(newAvColors, "Ser", 0.05f);
		AbstractList<String> down = ttaDown.getSingleSampleDifferentiallyExpressed(newAvColors, "Ser", 0.05f);
		
		Species mouseSpecies = TaxonomyUniverse.getMouse();
		GeneDB mouseDomain = new DefaultDomainLoader(getRoot()).loadDefault(mouseSpecies);
		
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet("-");
		// The fold threshold 1.25 expressed in log2 units is about 0.322.
		double thres = Math.log(1.25)/Math.log(2);
	
		BufferedWriter bw = OutputUtilities.openOutput("EarStudy/diffMiRNA.txt");
		
		Set<String> upMirs = new HashSet<String>();
		for (String upProbe : up){
			int ind = newAvColors.getProbeIndex(upProbe);
			
			float[] prof = newAvColors.getDataRow(ind);
			float av = VecCalc.average(prof);
			// A probe that passes the t-test is also dropped when its mean log2 ratio is below the
			// threshold; for example, a mean of 0.2 (fold about 1.15) is skipped.
			if (av<thres) continue;
			
			String symb = newAvColors.getSymbol(ind);
			upMirs.add(symb);
			// Each output row holds direction, symbol, p-value, mean log2 ratio and fold; for
			// example, a mean of 0.5 gives a fold of 2^0.5, about 1.414.
			bw.write("Up\t"+symb+"\t"+ttaUp.getPValues()[ind]+"\t"+av+"\t"+Math.pow(2., av)+"\n");
		}

		Set<String> downMirs = new HashSet<String>();
		for (String downProbe : down){
			int ind = newAvColors.getProbeIndex(downProbe);

			String symb = newAvColors.getSymbol(ind);
			float[] prof = newAvColors.getDataRow(ind);
			float av = VecCalc.average(prof);
			// Down probes are kept only at a mean of -0.322 or lower, the mirror of the up rule.
			if (av>-thres) continue;
			
			downMirs.add(symb);
			bw.write("Down\t"+symb+"\t"+ttaDown.getPValues()[ind]+"\t"+av+"\t"+Math.pow(2., av)+"\n");
		}
		bw.close();
		
		
		// Counts come from symbol sets, so several probes sharing one symbol count once.
		System.out.println(upMirs.size()+" up regulated");
		System.out.println(downMirs.size()+" down regulated");
		
	}
	
	
	public void computeMRNAProteinCorrelation() throws IOException{
		
		// For every gene keep the log2 ratio with the largest magnitude
		SimpleAttribSet proteinRatios = new SimpleAttribSet("Protein");
		for (String[] protRow : OutputUtilities.readStringTable("EarStudy/proteins.summary.txt",true)){
			String id = protRow[0];
			double proteinRatio = Math.log(Float.parseFloat(protRow[6]))/Math.log(2);
			
			if (proteinRatio==0 || Double.isInfinite(proteinRatio) || Double.isNaN(proteinRatio)) continue;
			
			if (Double.isNaN(proteinRatios.getAttrib(id)) || Math.abs(proteinRatios.getAttrib(id))
					< Math.abs(proteinRatio)) 
				proteinRatios.setAttrib(id, (float)proteinRatio);
		}
		
		SimpleAttribSet mRNARatios = new SimpleAttribSet("mRNA");
		boolean first = true;
		for (String[] protRow : OutputUtilities.readStringTable("EarStudy/mRNA.processed.txt",true)){
			if (first) {first = false;continue;}
			String id = protRow[1];
			double mRNARatio = Math.log(
					(Float.parseFloat(protRow[5])+
					Float.parseFloat(protRow[6])+
					Float.parseFloat(protRow[7])) /
					(Float.parseFloat(protRow[2])+
					Float.parseFloat(protRow[3])+
					Float.parseFloat(protRow[4])
					))/Math.log(2);
			
			if (mRNARatio==0 || Double.isInfinite(mRNARatio) || Double.isNaN(mRNARatio)) continue;
			
			if (Double.isNaN(mRNARatios.getAttrib(id)) || Math.abs(mRNARatios.getAttrib(id))
					< Math.abs(mRNARatio)) 
				mRNARatios.setAttrib(id, (float)mRNARatio);
		}
		
		System.out.println((CollectionUtil.sizeOverlap(proteinRatios.getAllIds(), mRNARatios.getAllIds()))
				+" genes with both mRNA and protein ratios!");
		
		System.out.println("Correlation is "+mRNARatios.calculateCorrelation(proteinRatios));
		
		BufferedWriter bw = OutputUtilities.openOutput("EarStudy/mRNA.vs.protein.txt");
		for (String id : CollectionUtil.getOverlap(proteinRatios.getAllIds(), mRNARatios.getAllIds())){
			bw.write(id+"\t"+proteinRatios.getAttrib(id)+"\t"+mRNARatios.getAttrib(id)+"\n");
		}
		bw.close();
	}
	
	
	/**
	 * Filters precomputed family-level over- and under-representation tables to families present
	 * on the miRNA array, writes the filtered rows and collects significant families and sets. It
	 * then builds a family-by-set heatmap of signed -log10 p-values over the eight combined set
	 * names and shows it.
	 */
	public void generateFAMEFigureAndResults() throws IOException
	{
		String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted.EAR_SETS.SINGLE.Over represented.10090.txt.gz",
				true, OutputUtilities.CompressionType.GZIP);
		String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted.EAR_SETS.SINGLE.Under represented.10090.txt.gz",
				true, OutputUtilities.CompressionType.GZIP);

		ExtendedDataMatrix newLog = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Separate log-ratios");
		loadDataSimple("EarStudy/mir2/newLog.txt",newLog,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		AbstractList<String> mirs = new ArrayList<String>(OutputUtilities.readIds("EarStudy/diffMiRNA.txt",2));
		// The mapping takes miRNA name to family from the tab-separated family table, and families
		// are lower-cased below so they match the table keys.
		Map<String,String> mir2fam = TranslationUtilities.loadMapping(getRoot()+"interactions/mmu/miRNA/TargetScan5/miR_Family_Info.txt", "\t", 4, 1);	
		
		Set<String> famsOnChip = new TreeSet<String>();
		// A family counts as on the chip when at least one array symbol maps to it; unmapped
		// symbols are ignored.
		for (String mir : (Iterable<String>) newLog.getSymbols()){
			if (!mir2fam.containsKey(mir)) continue; 
			famsOnChip.add(mir2fam.get(mir).toLowerCase());
		}
		System.out.println(famsOnChip.size()+" families on the microarray");
		
		Set<String> sigOverFams = new TreeSet<String>();
		Set<String> sigOverSets = new TreeSet<String>();
		int pOverEnrichmets = 0;
		Map<String,Map<String,Double>> overMap = new HashMap<String, Map<String,Double>>();
		BufferedWriter bwOverNew = OutputUtilities.openOutput("EarStudy/FAME.over.txt");
		for (String[] overRow : overTable)
			if (famsOnChip.contains(overRow[0])){
				for (int j = 0; j < overRow.length; j++)
					bwOverNew.write(overRow[j] + "\t");
				bwOverNew.write("\n");
			
			
				// In these tables column 0 is the family, column 2 the set name and column 8 the
				// p-value.
				float p = Float.parseFloat(overRow[8]);
				if (p<0.05f){
					sigOverFams.add(overRow[0]);
					sigOverSets.add(overRow[2]);
					if (overRow[2].charAt(0)=='P' || overRow[2].indexOf("BOTH")>0) pOverEnrichmets++;
				}
				if (!overMap.containsKey(overRow[0])) 
					overMap.put(overRow[0], new HashMap<String, Double>());
				// The score is -log10 p, so p 0.01 gives 2; a later row for the same family and
				// set replaces the earlier one.
				overMap.get(overRow[0]).put(overRow[2], -Math.log10(p));
			}
		bwOverNew.close();
		System.out.println("Significant over-representation of "+sigOverFams.size()+" in "+sigOverSets.size()+" sets");
		
		
		Set<String> sigUnderFams = new TreeSet<String>();
		Set<String> sigUnderSets = new TreeSet<String>();
		Map<String,Map<String,Double>> underMap = new HashMap<String, Map<String,Double>>();
		BufferedWriter bwUnderNew = OutputUtilities.openOutput("EarStudy/FAME.under.txt");
		for (String[] underRow : underTable){
			if (famsOnChip.contains(underRow[0])){
				for (int j = 0; j < underRow.length; j++)
					bwUnderNew.write(underRow[j] + "\t");
				bwUnderNew.write("\n");
				
				float p = Float.parseFloat(underRow[8]);
				if (p<=0.05f){
					sigUnderFams.add(underRow[0]);
					sigUnderSets.add(underRow[2]);
				}
				
				if (!underMap.containsKey(underRow[0])) 
					underMap.put(underRow[0], new HashMap<String, Double>());
				underMap.get(underRow[0]).put(underRow[2], -Math.log10(p));
			}
		}
		bwUnderNew.close();
		System.out.println("Significant under-representation of "+sigUnderFams.size()+" in "+sigUnderSets.size()+" sets");
		
		// Over-representation is shown as positive and under-representation as negative -log10(p)
		AbstractList<String> mirList = new ArrayList<String>(CollectionUtil.getUnion(sigOverFams, sigUnderFams));
		Collections.sort(mirList);
		// These eight names match the module titles that generateCombinedSets writes.
		AbstractList<String> setList = new ArrayList<String>(Arrays.asList(new String[]{
				"MRNA_CO","P_CO","CO_BOTH","P_CO_ONLY","MRNA_VE","P_VE","VE_BOTH","P_VE_ONLY"
		}));
		NonSymmetricSimilarityMatrix<String,String> simMat = new NonSymmetricSimilarityMatrix<String, String>(mirList,setList);
		// Cells start at 0 and stay 0 unless one direction wins and passes the cut-off.
		simMat.fill(0f);
		for (int i=0;i<mirList.size();i++)
			for (int j=0;j<setList.size();j++){
				String mir = mirList.get(i);
				String set = setList.get(j);
				
				double overP = 0; 
				if (overMap.containsKey(mir)&&overMap.get(mir).containsKey(set)) overP=overMap.get(mir).get(set);
				double underP = 0;
				if (underMap.containsKey(mir)&&underMap.get(mir).containsKey(set)) underP=underMap.get(mir).get(set);
				
				// The larger score wins, and it is kept only if it is at least -log10 0.05, about
				// 1.301. For example, over 2.0 and under 0.5 give +2.0, while over 1.0 and under
				// 0.4 leave 0. Equal scores also leave 0.
				if (overP>underP)
					if (overP>=-Math.log10(0.05f))
						simMat.setSimilarity(i, j, (float)overP);
				
				if (underP>overP)
					if (underP>=-Math.log10(0.05f))
						simMat.setSimilarity(i, j, (float)-underP);
			}
		
		NonSymmetricSimilarityMatrixDataViewer nssmdv = new NonSymmetricSimilarityMatrixDataViewer(null);
		nssmdv.adjustToMatrix("-", simMat, null,null);
		nssmdv.setVisible(true);
	}
		
	/**
	 * Counts how many arrays detect each mouse miRNA probe in each tissue, using the per-channel
	 * percentage of pixels above background. It prints the probes detected in CO, in VE, in both
	 * and in either.
	 */
	public void analyzeDetectableMiRNAs() throws IOException{
		String[][][] mats = new String[6][][];
		
		Map<String,Integer> detCO = new HashMap<String,Integer>();
		Map<String,Integer> detVE = new HashMap<String,Integer>();
		for (int k=0;k<6;k++){
			mats[k] = OutputUtilities.readStringTable("EarStudy/mir2/array"+(k+1)+".txt",true);
			// The header is read for each array, so each table may place the detection columns
			// differently.
			String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
			
			int greenCol1 = Arrays.asList(headerToks).indexOf("% > B532+2SD");
			int redCol1 = Arrays.asList(headerToks).indexOf("% > B635+2SD");
			
			Map<String,Integer> detGreen = new HashMap<String,Integer>();
			Map<String,Integer> detRed = new HashMap<String,Integer>();
			
			for (String[] row : mats[k]){
				// Probes outside the mmu prefix are skipped, as are those containing "MM" after
				// the first character.
				if (!row[0].substring(0,3).equals("mmu")) continue; 
				if (row[0].indexOf("MM")>0) continue;
				int pGreen = Integer.parseInt(row[greenCol1]);
				// A spot counts as detected in a channel when more than 95 percent of its pixels
				// clear the background threshold; detections are tallied per probe id.
				if (pGreen>95){
					if (!detGreen.containsKey(row[0])) detGreen.put(row[0],1);
					else detGreen.put(row[0], detGreen.get(row[0])+1);
				}
				
				int pRed = Integer.parseInt(row[redCol1]);
				if (pRed>95){
					if (!detRed.containsKey(row[0])) detRed.put(row[0],1);
					else detRed.put(row[0], detRed.get(row[0])+1);
				}
			}
			// Even arrays have VE in green and CO in red, odd arrays the opposite
			for (String id : detGreen.keySet()){
				int count = detGreen.get(id);
				// A probe is detected on an array only if at least two of its spots pass in that
				// channel.
				if (count<2) continue;
				if (k%2==0){
					if (!detVE.containsKey(id)) detVE.put(id, 1);
					else detVE.put(id, detVE.get(id)+1);
				}
				else{
					if (!detCO.containsKey(id)) detCO.put(id, 1);
					else detCO.put(id, detCO.get(id)+1);
				}
			}
			for (String id : detRed.keySet()){
				int count = detRed.get(id);
				if (count<2) continue;
				// The red channel maps the other way round from green, so each array adds at most
				// one count to VE and one to CO for each probe.
				if (k%2==0){
					if (!detCO.containsKey(id)) detCO.put(id, 1);
					else detCO.put(id, detCO.get(id)+1);
				}
				else{
					if (!detVE.containsKey(id)) detVE.put(id, 1);
					else detVE.put(id, detVE.get(id)+1);
				}
			}
			
		}
		
		Set<String> mirsInCO = new TreeSet<String>();
		for (String id : detCO.keySet()){
			// Across six arrays each tissue can reach 6 counts, so more than 4 means detection on
			// at least 5 arrays.
			if (detCO.get(id)>4) mirsInCO.add(id);
		}
		Set<String> mirsInVE = new TreeSet<String>();
		for (String id : detVE.keySet()){
			if (detVE.get(id)>4) mirsInVE.add(id);
		}
		
		for (String id : mirsInCO) System.out.println("CO\t"+id);
		for (String id : mirsInVE) System.out.println("VE\t"+id);

		System.out.println("Detected in CO: "+mirsInCO.size());
		System.out.println("Detected in VE: "+mirsInVE.size());
		System.out.println("Detected in both: "+CollectionUtil.sizeOverlap(mirsInCO,mirsInVE));
		System.out.println("Detected in either: "+CollectionUtil.sizeUnion(mirsInCO,mirsInVE));
				
	}
	
	public static final void main(String[] args) throws IOException
	{
		EarAnalysis script = new EarAnalysis();
		// The arguments set p 0.05 and a fold threshold of 1.3 for the mRNA differential
		// expression run.
		script.operateMRNATTest(0.05f,1.3f);
	}
	
}
