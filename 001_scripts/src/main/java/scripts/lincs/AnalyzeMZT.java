/*
 * Builds gene sets for a study of the maternal-to-zygotic transition from expression tables and
 * writes them as module files, then reads such files back to compare the sets. Human and mouse
 * array data are loaded, clamped and collapsed twice, first through a probe mapping and then
 * through an inverted ortholog map onto zebrafish IDs. addSets and getNodes then keep genes that
 * pass both a t-test and a two-fold ratio cutoff, and pair each set with a background module of
 * the same title. Zebrafish RNA-Seq, array and sequencing tables are split into
 * condition-specific, biased, present, absent and changing sets by fixed thresholds. Later steps
 * read files written by earlier ones: main runs only analyzeGenesWithShortUTRs, which reads
 * lincs/devSets.txt and mzt/solidSets.txt, so generateExpressionGroups and analyzeSolidData must
 * have run first.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.view.NonSymmetricSimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import scripts.ScriptBase;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Relies on ScriptBase for loadDataSimple, setFloorCeiling and getRoot, which build and clamp
 * matrices and resolve input paths.
 */
public class AnalyzeMZT extends ScriptBase {
	
	/**
	 * Inverts a one-to-many map so that each member value points back to its key. If a value sits
	 * under several keys, the key iterated last wins, and HashMap order is unspecified: {A:{x,y},
	 * B:{y}} gives x->A, and y goes to either A or B.
	 */
	protected Map<String, String> reverseMap(Map<String, Set<String>> map) {
		Map<String, String> outMap = new HashMap<String, String>();
		for (String id : map.keySet()) {
			for (String val : map.get(id)) {
				outMap.put(val, id);
			}
		}		
		return outMap;		
	}	
	
	/**
	 * Returns the matrix and also writes it to base.suffix.txt, which is the only lasting output
	 * when callers ignore the return value.
	 */
	public ExtendedDataMatrix loadCrossData(String base, String suffix, Map<String,String> transMap, Map<String,String> humanENSG_2_zfENST, boolean logged) throws IOException {
		MatrixCollapsor hCollapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		ExtendedDataMatrix humanDev = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Reads base + ".txt" with zero estimation, so missing cells become 0 and are then raised
		// to the floor of 30 below.
		loadDataSimple(base + ".txt", humanDev, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(humanDev);
		// normalizePow(2) runs only for inputs flagged as logged and before the clamp, so the 30
		// to 30000 bounds act on the values it produces.
		if (logged) {
			mdn.normalizePow(2);
		}
		setFloorCeiling(humanDev, 30f, 30000f);		
		// The first mapping turns probe IDs into transMap values, and collapsing keeps, for each
		// value, the row chosen by SELECT_HIGHEST_CONDITION_VALUE, so several probes for one gene
		// become one row.
		humanDev.obtainSymbols(transMap);
		humanDev = hCollapsor.collapseBySymbol(humanDev);
		// Symbols must be cleared before the second mapping, or the ortholog map would be joined
		// with the first mapping's symbols. The second collapse then merges rows that meet at the
		// same zebrafish ID.
		humanDev.clearSymbols();
		humanDev.obtainSymbols(humanENSG_2_zfENST);
		humanDev = hCollapsor.collapseBySymbol(humanDev);
		humanDev.writeTabDelimited(base + "." + suffix + ".txt");
		return humanDev;
	}

	/**
	 * Its only effect is the file loadCrossData writes for the human series; the returned matrix
	 * is dropped.
	 */
	public void generateHumanSets() throws IOException {
		Set<String> zfWithHumanOrth = new HashSet<String>();
		Map<String,Set<String>> humanHomologs = new HashMap<String, Set<String>>();
		String[][] hgHomTable = OutputUtilities.readStringTable("zf/dr7.ens60.hom2human.txt",true);
		// humanHomologs is handed to loadHomologsForColocation together with the table and then
		// inverted, so each ortholog ID maps back to its zebrafish key.
		AnalyzeChromatinMarks.loadHomologsForColocation(hgHomTable,zfWithHumanOrth,null,humanHomologs, true);
		Map<String, String> humanENSG_2_zfENST = reverseMap(humanHomologs);
		loadCrossData(getRoot() + "expression/mzt/GSE18290-GPL570_series_matrix","zfEns60", TranslationUtilities.loadMapping(getRoot() + "expression/mzt/GPL570_affy2ensg.txt","\t",2,1),humanENSG_2_zfENST,false);
		
	}
	

	public void generateMouseSets() throws IOException {
		Set<String> zfWithMouseOrth = new HashSet<String>();
		Map<String,Set<String>> mouseHomologs = new HashMap<String, Set<String>>();
		String[][] mmHomTable = OutputUtilities.readStringTable("zf/dr7.ens60.hom2mouse.txt",true);
		AnalyzeChromatinMarks.loadHomologsForColocation(mmHomTable,zfWithMouseOrth,null,mouseHomologs, false);
		Map<String, String> mouseENSG_2_zfENST = reverseMap(mouseHomologs);		
		// Two probe mappings are loaded because the series use different arrays: the GSE1744
		// series goes through aff20_2, and every other series goes through aff20.
		Map<String,String> aff20 = TranslationUtilities.loadMapping(getRoot() + "expression/mzt/GPL339_affy2ensg.txt","\t",1,2);
		Map<String,String> aff20_2 = TranslationUtilities.loadMapping(getRoot() + "expression/mzt/GPL339_430A_affy2ensg.txt","\t",1,2);
		ExtendedDataMatrix devData = loadCrossData(getRoot() + "expression/mzt/GSE18290-GPL339_series_matrix","zfEns60", aff20, mouseENSG_2_zfENST, false);
		// Only the GV/MII series is loaded with logged set to true, so only it goes through
		// normalizePow(2) before the clamp.
		ExtendedDataMatrix oocyteMatureData = loadCrossData(getRoot() + "expression/mzt/GSE5668_series_matrix","zfEns60", aff20, mouseENSG_2_zfENST, true);
		ExtendedDataMatrix oocyte1CellData = loadCrossData(getRoot() + "expression/mzt/GSE3962_series_matrix","zfEns60", aff20, mouseENSG_2_zfENST, false);
		ExtendedDataMatrix oocyteToBlastoData = loadCrossData(getRoot() + "expression/mzt/GSE1744_series_matrix","zfEns60", aff20_2, mouseENSG_2_zfENST, false);
		
		// buildPipe chains probe->ortholog->zebrafish. The values of the resulting map are used
		// below as the background, meaning every zebrafish ID the array can reach.
		Map<String,String> affy_430_2_2_zf = TranslationUtilities.buildPipe(aff20, mouseENSG_2_zfENST);
		Map<String,String> affy_430a_2_zf = TranslationUtilities.buildPipe(aff20_2, mouseENSG_2_zfENST);
		
		// The t-test pair and the ratio pair are combined by getNodes, so a gene must pass both
		// the p cutoff and the fold cutoff in the same direction.
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);		
		
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);
		

		// One InteractionMap is shared by every module, so the same zebrafish ID becomes a single
		// interactor across all the sets written below.
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();
		ModuleSet smBG = new ModuleSet();
		
		// The series titles given here ("Oocyte", "1-Cell", …) must match the condition titles in
		// each loaded matrix exactly, because the tests look up conditions by these strings.
		addSets("Mouse: Oocyte->1-cell (o2b)", affy_430a_2_zf.values(), oocyteToBlastoData, im, "Oocyte","1-Cell", sm, smBG, ttaUp, ttaDown, ratioUp, ratioDown);
		addSets("Mouse: Oocyte->2-cell (o2b)", affy_430a_2_zf.values(), oocyteToBlastoData,im, "Oocyte","2-Cell", sm, smBG, ttaUp, ttaDown, ratioUp, ratioDown);
		addSets("Mouse: 1-cell->2-cell (o2b)", affy_430a_2_zf.values(), oocyteToBlastoData,im, "1-Cell","2-Cell", sm, smBG, ttaUp, ttaDown, ratioUp, ratioDown);
		addSets("Mouse: 1-cell->Blastocyst (o2b)", affy_430a_2_zf.values(),oocyteToBlastoData, im, "1-Cell","Blastocyst", sm, smBG, ttaUp, ttaDown, ratioUp, ratioDown);
		
		addSets("Mouse: 1-cell->Blastocyst (dev)", affy_430_2_2_zf.values(),devData, im, "mouse_embryo_at_1_cell_stage,_","mouse_blastocyst,_", sm, smBG, ttaUp, ttaDown, ratioUp, ratioDown);
		
		addSets("Mouse: GV->MII", affy_430_2_2_zf.values(), oocyteMatureData, im, "GV","MII", sm, smBG, ttaUp, ttaDown, ratioUp, ratioDown);
		addSets("Mouse: MII->1-cell (polysomes)", affy_430_2_2_zf.values(), oocyte1CellData, im, "MII","1-cell", sm, smBG, ttaUp, ttaDown, ratioUp, ratioDown);
		
		
		// Each foreground module in mouseSets.txt has a background module with the same title in
		// mouseSets.bg.txt.
		sm.writeClick("mzt/mouseSets.txt");
		smBG.writeClick("mzt/mouseSets.bg.txt");
	}
	
	
	public void generateExpressionGroups() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/ensExpTable.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();
		@SuppressWarnings("unchecked")
		Set<String>[] tsSets = new Set[10];			
		for (int i=0;i<tsSets.length;i++) {
			tsSets[i] = new HashSet<String>();
		}
		int ovaryInd = expData.getConditionIndex("ovary");
		int adultMaleInd = expData.getConditionIndex("adult_male");
		int adultFemaleInd = expData.getConditionIndex("adult_female");
		int maleHeadInd = expData.getConditionIndex("male_head");
		int femaleHeadInd = expData.getConditionIndex("female_head");
		Set<String> maleBiased = new HashSet<String>();
		Set<String> femaleBiased = new HashSet<String>();
		
		Set<String> brainMaleBiased = new HashSet<String>();
		Set<String> brainFemaleBiased = new HashSet<String>();

		Set<String> ovaryEnrichedRNASeq = new HashSet<String>();
		
		Set<String> maleHeadEnriched = new HashSet<String>();
		Set<String> femaleHeadEnriched = new HashSet<String>();
		for (int i=0;i<expData.sizeProbes();i++) {
			String id =expData.getProbeId(i);
			float[] prof = expData.getDataRow(i);
			// Genes with no value of at least 1 are skipped entirely, so they enter none of the
			// sets below.
			if (VecCalc.getMax(prof) < 1) continue;
			// The median is floored at 1 so that low medians do not inflate the fold: with median
			// 3, a value of 6 gives 6/3 = 2 and counts as specific to that condition; with median
			// 0.2, the divisor becomes 1.
			float med = Math.max(1,VecCalc.getPercentile(50, prof));
			for (int j=0;j<prof.length;j++) {
				if (prof[j]/med >=2) {
					tsSets[j].add(id);
				}
			}
			// The float division is by the comparison value. A zero denominator gives Infinity,
			// which passes the > 2 test, so a gene above 1 in the numerator that is absent in the
			// other condition is still counted.
			if (prof[ovaryInd] > 1 && prof[ovaryInd]/prof[adultFemaleInd] > 2) {
				ovaryEnrichedRNASeq.add(id);
			}
			if (prof[adultMaleInd] > 1 && prof[adultMaleInd]/prof[adultFemaleInd] > 2) {
				maleBiased.add(id);
			}
			if (prof[adultFemaleInd] > 1 && prof[adultFemaleInd]/prof[adultMaleInd] > 2) {
				femaleBiased.add(id);
			}
			if (prof[maleHeadInd] > 1 && prof[maleHeadInd]/prof[adultMaleInd] > 2) {
				maleHeadEnriched.add(id);
			}
			if (prof[femaleHeadInd] > 1 && prof[femaleHeadInd]/prof[adultFemaleInd] > 2) {
				femaleHeadEnriched.add(id);
			}
			
			// The head comparisons use the same rule: more than 1 in the first column and more
			// than twice the second, for example 5 against 2 gives 2.5.
			if (prof[femaleHeadInd] > 1 && prof[femaleHeadInd]/prof[maleHeadInd] > 2) {
				brainFemaleBiased.add(id);
			}
			if (prof[maleHeadInd] > 1 && prof[maleHeadInd]/prof[femaleHeadInd] > 2) {
				brainMaleBiased.add(id);
			}
			
		}
		for (int i=0;i<tsSets.length;i++) {
			sm.addModule(new Module(expData.getConditionTitle(i) + " specific",im,im.getOrAddInteractors(tsSets[i])));
		}
		sm.addModule(new Module("Male biased (RNA-Seq)",im,im.getOrAddInteractors(maleBiased)));
		sm.addModule(new Module("Female biased (RNA-Seq)",im,im.getOrAddInteractors(femaleBiased)));
		sm.addModule(new Module("Ovary enriched (RNA-Seq)",im,im.getOrAddInteractors(ovaryEnrichedRNASeq)));
		
		sm.addModule(new Module("Male head enriched (RNA-Seq)",im,im.getOrAddInteractors(maleHeadEnriched)));
		sm.addModule(new Module("Female head enriched (RNA-Seq)",im,im.getOrAddInteractors(femaleHeadEnriched)));
		sm.addModule(new Module("Brain male biased (RNA-Seq)",im,im.getOrAddInteractors(brainMaleBiased)));
		sm.addModule(new Module("Brain female biased (RNA-Seq)",im,im.getOrAddInteractors(brainFemaleBiased)));
		
		sm.writeClick("lincs/zfSets.txt");
		
		ModuleSet smGonads = new ModuleSet();
		ModuleSet smGonadsBG = new ModuleSet();		
		ExtendedDataMatrix gonadData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// The gonad array is mapped to transcript IDs and collapsed, so its probe ID set below is
		// made of zebrafish IDs, the same space as the sets above.
		loadDataSimple("W:\\labuser\\zf\\arrays\\gonads.txt", gonadData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION); 
		
		gonadData.obtainSymbols(TranslationUtilities.loadMapping("W:\\labuser\\zf\\arrays\\affy2enst.txt"));
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		gonadData = collapsor.collapseBySymbol(gonadData);
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);		
		
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);		
		
		
		// The gonad probe set is used as the background for each comparison, so the background
		// covers the full collapsed array.
		addSets("Testis vs. Male", gonadData.getProbeIdsSet(), gonadData, im, "Testis","Male", smGonads, smGonadsBG, ttaUp, ttaDown, ratioUp, ratioDown);
		addSets("Ovary vs. Female", gonadData.getProbeIdsSet(), gonadData, im, "Ovary","Female", smGonads, smGonadsBG, ttaUp, ttaDown, ratioUp, ratioDown);
		addSets("Testis vs. Ovary", gonadData.getProbeIdsSet(), gonadData, im, "Testis","Ovary", smGonads, smGonadsBG, ttaUp, ttaDown, ratioUp, ratioDown);
		addSets("Male vs. Female", gonadData.getProbeIdsSet(), gonadData, im, "Male","Female", smGonads, smGonadsBG, ttaUp, ttaDown, ratioUp, ratioDown);
		
		smGonads.writeClick("lincs/gonadSets.txt");
		smGonadsBG.writeClick("lincs/gonadSets.bg.txt");
		gonadData.writeTabDelimited("lincs/gonadExpData.txt");
		
		ExtendedDataMatrix devData  = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Development");
		loadDataSimple("W:\\labuser\\zf\\arrays\\GSE24616.quantile.txt", devData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// Symbols are taken from columns 1 and 13 of the platform file, and the data are collapsed
		// before the floor of 10 and ceiling of 30000 are applied.
		devData.obtainSymbols(TranslationUtilities.loadMapping("W:\\labuser\\zf\\arrays\\GPL6457-48381.txt","\t",1,13));
		devData = collapsor.collapseBySymbol(devData);
		MatrixDataNormalizer mdnDev = new MatrixDataNormalizer(devData);
		mdnDev.setFloorCeiling(10f, 30000f);
		ModuleSet smDev = new ModuleSet();
		// These development sets use a looser p cutoff of 0.05 than addSets, which uses 0.005; the
		// fold cutoff of 2.0 is the same. Each "reduced" set pairs the up tests and each "induced"
		// set pairs the down tests for the two named conditions.
		smDev.addModule(new Module("Egg->Zygote reduced",im,getNodes(im, devData, ttaUp, ratioUp, "egg_0min_","zygote_15min_",0.05f, 2.0f)));
		smDev.addModule(new Module("Egg->Zygote induced",im,getNodes(im, devData, ttaDown, ratioDown, "egg_0min_","zygote_15min_",0.05f, 2.0f)));
		smDev.addModule(new Module("Zygote->4h reduced",im,getNodes(im, devData, ttaUp, ratioUp, "zygote_15min_","blastula_3h20min_",0.05f, 2.0f)));
		smDev.addModule(new Module("Zygote->4h induced",im,getNodes(im, devData, ttaDown, ratioDown, "zygote_15min_","blastula_3h20min_",0.05f, 2.0f)));
		smDev.addModule(new Module("4h->6h reduced",im,getNodes(im, devData, ttaUp, ratioUp, "blastula_3h20min_","gastrula_6h_",0.05f, 2.0f)));
		smDev.addModule(new Module("4h->6h induced",im,getNodes(im, devData, ttaDown, ratioDown, "blastula_3h20min_","gastrula_6h_",0.05f, 2.0f)));
		ModuleSet smDevBG = new ModuleSet();
		// Every background module holds the whole collapsed ID set, so its contents do not depend
		// on its title.
		smDevBG.addModule(new Module("Egg->Zygote reduced",im,im.getOrAddInteractors(devData.getProbeIdsSet())));
		smDevBG.addModule(new Module("Egg->Zygote induced",im,im.getOrAddInteractors(devData.getProbeIdsSet())));
		smDevBG.addModule(new Module("Egg->4h reduced",im,im.getOrAddInteractors(devData.getProbeIdsSet())));
		smDevBG.addModule(new Module("Egg->4h induced",im,im.getOrAddInteractors(devData.getProbeIdsSet())));
		smDevBG.addModule(new Module("Zygote->4h reduced",im,im.getOrAddInteractors(devData.getProbeIdsSet())));
		smDevBG.addModule(new Module("Zygote->4h induced",im,im.getOrAddInteractors(devData.getProbeIdsSet())));
		smDevBG.addModule(new Module("4h->6h reduced",im,im.getOrAddInteractors(devData.getProbeIdsSet())));
		smDevBG.addModule(new Module("4h->6h induced",im,im.getOrAddInteractors(devData.getProbeIdsSet())));
		smDev.writeClick("lincs/devSets.txt");
		smDevBG.writeClick("lincs/devSets.bg.txt");		
	}
	
	
	/**
	 * Each token's first space-separated word is taken as the ID. That word must be at least seven
	 * characters long for the prefix check, and only IDs starting with ENSDART go on.
	 */
	public void extractKnownUTR(String[] geneToks, BasicSequenceContainer sequences, LocatedGeneDb knownCombined, BufferedWriter bwUTRs,LocatedGeneDb allUTRs,BufferedWriter bwBG) throws IOException {		
		for (String geneID : geneToks) {
			geneID = geneID.split(" ")[0];
			if (!geneID.substring(0,7).equals("ENSDART")) continue;
			if ((sequences.getSequence(geneID)) == null) continue;
			// Only the first sequence stored under the ID is used.
			String seq = sequences.getSequence(geneID).iterator().next().getSeq();
			// Placeholder text and sequences shorter than 20 are skipped before anything is
			// written, so none of the three outputs receives those IDs.
			if (seq.equals("Sequence unavailable")||seq.length()<20) continue;
			LocatedGene gene = knownCombined.getGeneByID(geneID);
			if (gene==null) continue;
			// The FASTA record is written before the UTR exons are built, and the background ID is
			// written after the gene is added, so all three outputs hold the same IDs.
			bwUTRs.write(">" + geneID + "\n" + seq + "\n");
			AbstractList<long[]> exons = new ArrayList<long[]>();
			// On the + strand, the 3' UTR runs from cds3 to the gene end. Exons ending before cds3
			// are dropped and the others are clipped at the start: with cds3=500, the exons
			// [100,300] and [450,800] give [500,800].
			if (gene.getOrientation()=='+') {
				for (long[] exon : gene.getExons()) {
					if (exon[1]<gene.getCds3()) continue;
					exons.add(new long[]{Math.max(exon[0], gene.getCds3()),exon[1]});
				}	
				allUTRs.addGene(gene.getChrName(), geneID, gene.getCds3(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), 0, 0, exons, new HashMap <String, String>());							
			} else {
				// On the - strand, the UTR runs from the gene start to cds3, so exons starting
				// after cds3 are dropped and the others are clipped at the end: with cds3=500,
				// [450,800] becomes [450,500].
				for (long[] exon : gene.getExons()) {
					if (exon[0]>gene.getCds3()) continue;
					exons.add(new long[]{exon[0],Math.min(exon[1], gene.getCds3())});
				}
				allUTRs.addGene(gene.getChrName(), geneID, gene.getStart(), gene.getCds3(), gene.getOrientation(), gene.getName(), gene.getDescription(), 0, 0, exons, new HashMap <String, String>());				
			}
			bwBG.write(geneID + "\n");
		}						
	}
	
	public void prepareAllegroInput() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method extractEnds(String[], int, long[], Set<String>) in the type Analyze3PSeq is not applicable for the arguments (String[], int, long[])\n");
	}
	
	public void build3UTRAlignment() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method writeTargetScanInput(BufferedWriter, LocatedGene, Species, String, Map<String,String>, Map<String,String>) in the type LincUtils is not applicable for the arguments (BufferedWriter, LocatedGene, Species, String, Map<String,String>)\n");
	}
	
	/**
	 * Returns the interactors for genes in the intersection of both tests, where tta is
	 * thresholded at thres1 and ratio at thresRatio, so a gene passing only one test is left out.
	 * For example, with a 0.05 p cutoff and a 2.0 fold cutoff, the gene needs both.
	 */
	protected Set<Interactor> getNodes(InteractionMap im, ExtendedDataMatrix expData, TTestAnalysis tta, TTestAnalysis ratio, String ser1,String ser2,float thres1, float thresRatio) {
		return im.getOrAddInteractors(CollectionUtil.getOverlap(tta.getDifferentiallyExpressed(expData, ser1, ser2, thres1),ratio.getDifferentiallyExpressed(expData, ser1, ser2, thresRatio)));
	}
	
	
	/**
	 * Adds one "down" and one "up" module to sm using p < 0.005 and a two-fold cutoff, and adds
	 * two modules with the same titles holding all of bgSet to smBG, so foreground and background
	 * line up by title.
	 */
	public void addSets(String name, Collection<String> bgSet, ExtendedDataMatrix expData, InteractionMap im, String ser1,String ser2, ModuleSet sm, ModuleSet smBG, TTestAnalysis ttaUp, TTestAnalysis ttaDown, TTestAnalysis ratioUp, TTestAnalysis ratioDown) {
		sm.addModule(new Module(name + " down",im, getNodes(im, expData, ttaDown, ratioDown, ser1,ser2,0.005f, 2.0f)));
		sm.addModule(new Module(name + " up",im, getNodes(im, expData, ttaUp, ratioUp, ser1,ser2,0.005f,2.0f)));
		smBG.addModule(new Module(name + " down",im, im.getOrAddInteractors(bgSet)));
		smBG.addModule(new Module(name + " up",im, im.getOrAddInteractors(bgSet)));
	}	
	

	
	public BasicSequenceContainer analyzeSequences(String name, BasicSequenceContainer container,Pattern[] patterns,int startIgnored,int endIgnored,AbstractList<String> names,AbstractList<double[]> values) {
		throw new Error("Unresolved compilation problem: \n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n");
	}
	
	/**
	 * Keeps, in header order, the first sequence of each header that appears in ids; IDs with no
	 * header are ignored.
	 */
	public BasicSequenceContainer extractSeqs(BasicSequenceContainer allUTRs, Set<String> ids) throws IOException {
		BasicSequenceContainer outSeqs =  new BasicSequenceContainer();
		for (String header : allUTRs.getAllHeaders()) {
			if (!ids.contains(header)) continue;
			outSeqs.addSequence(allUTRs.getSequence(header).iterator().next());
		}
		return outSeqs;
	}
	
	/**
	 * Drops the first five characters of each header and splits the rest on ",_". Each resulting
	 * ID gets its own copy of the sequence, so a header whose remainder is ENSDART1,_ENSDART2
	 * yields two records with the same sequence.
	 */
	public BasicSequenceContainer convertNames(BasicSequenceContainer seqs) {
		BasicSequenceContainer outSeqs =  new BasicSequenceContainer();
		for (String id : seqs.getAllHeaders()) {
			String seq = seqs.getSequence(id).iterator().next().getSeq();			
			for (String ens : id.substring(5).split(",_")) {
				outSeqs.addSequence(new BasicSequence(ens, seq));
			}			
		}
		return outSeqs;
	}
	
	
	public void analyzeMiRNASites(BasicSequenceContainer container) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n");
	}	
	
	public void analyzeSimpleMotifs() throws IOException {
		int i = 0;
		// With lastIgnored at 0, every analyzeSequences call below gets 0 for both ignored ranges.
		int lastIgnored = 0;
		BasicSequenceContainer aUTRs = new BasicSequenceContainer();
		aUTRs.readSequences("mzt/aUTR.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer cUTRs = new BasicSequenceContainer();
		cUTRs.readSequences("mzt/cUTR.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer allUTRs = new BasicSequenceContainer();		
		allUTRs.readSequences("mzt/dr7.allUTRs.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		InteractionMap im = new InteractionMap("-");
		AbstractList<String> eNames = new ArrayList<String>();		
		System.out.print("Name\t# Seqs\tAv. length\tA\tU\tG\tC");
		// The motifs and motifNames arrays are parallel: entry i of one labels entry i of the
		// other, and the columns of the matrix come from motifNames, so adding or reordering a
		// motif means changing both arrays.
		String[] motifs = {"AGCACTT|GCACTTA","TTTTA[AC]T|TTTTAT","(TTTTA[AC]T|TTTTAT).{1,50}(TTTTA[AC]T|TTTTAT).{0,150}AATAAA" //CPEx2
				,"(TTTTA[AC]T|TTTTAT).{1,50}(TTTTA[AC]T|TTTTAT).{1,50}(TTTTA[AC]T|TTTTAT).{0,150}AATAAA" //CPEx3
				,"TTTTA[AC]T.{1,40}A[AT]TAAA" //CPE-Hex
				,"TGT.TGT.TGT" //EDEN
				,"CTACCTC|TACCTCA" //let-7
				,"GGGGG"
				,"CCCCC"
				,"TGT.T"
				,"TGTA.AT" //Pum
				,"TGTA.AT.{15,30}AAAAT[TC]A.{0,150}AATAAA" //Pum-CPE
				,"A[AT]TAAAA" //PAS
				,"CAATA[GC]T" //Mushashi
				,"TT[CG]TT" //DAZ
				,"TTCAG" //UUCAG
				};
		
		String[] motifNames = {"miR-430","CPE","CPEx2","CPEx3","CPE-Hex","EDEN","let-7","GGGGG","CCCCC" , "TGT.T", "Pum", "Pum-CPE","PAS","Mushashi","DAZ","UUCAG"};
		for (String motif : motifNames) {
			System.out.print("\t" + motif);
		}
		System.out.println();
		Pattern[] pats = new Pattern[motifs.length];
		for (i=0;i<motifs.length;i++) {			
			pats[i] = Pattern.compile(motifs[i]);
			eNames.add(motifNames[i]);
		}
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<double[]> vals = new ArrayList<double[]>();
		// The first call must stay first, because element 0 of vals is taken below as the baseline
		// that every other row is compared against.
		analyzeSequences("all UTRs",allUTRs, pats, 0,lastIgnored,names,vals);
		analyzeSequences("aUTRs",aUTRs, pats, lastIgnored,lastIgnored,names,vals);
		analyzeSequences("cUTRs",cUTRs, pats, 0,lastIgnored,names,vals);
		ModuleSet sm = new ModuleSet();
		// Reading both files into one ModuleSet means the module loop below covers the sets from
		// both.
		sm.readClick("mzt/solidSets.txt", im);	
		sm.readClick("mzt/prefStableSets.txt", im);
		
		convertNames(cUTRs);
		allUTRs.writeSequences("mzt/allUTRs.fa");		
		OutputUtilities.writeIds(allUTRs.getAllHeaders(), "mzt/allIds.txt");
		System.out.println("ind.");
		for (Module m : sm.getModules()) {			
			// Each module's IDs select UTRs from the full collection, and the IDs found are also
			// written to a file named after the module title with ">" removed, so that the name is
			// usable as a filename.
			BasicSequenceContainer myUTRs = extractSeqs(allUTRs,m.getNodeIdentifiers());
			OutputUtilities.writeIds(myUTRs.getAllHeaders(), "mzt/" + m.getTitle().replace(">","") + ".ids.txt");
			analyzeSequences(m.getTitle(), myUTRs, pats, 0,lastIgnored,names,vals);
		}		
		// The baseline row is removed from both lists so that the matrix rows start with the first
		// comparison and names stays aligned with vals.
		double[] baseVec = vals.get(0);
		names.remove(0);
		vals.remove(0);
		NonSymmetricSimilarityMatrix<String, String> simMat = new NonSymmetricSimilarityMatrix<String, String>(names, eNames);
		for (i=0;i<names.size();i++) {
			for (int j=0;j<vals.get(i).length;j++) {
				// Each cell is log2 of the row value over the baseline: 0.8 against 0.4 gives
				// log2(2) = 1. A baseline of 0 gives an infinite or NaN cell.
				simMat.setSimilarity(i,j,(float)(Math.log(vals.get(i)[j]/baseVec[j])/Math.log(2))); 
			}		
		}
		NonSymmetricSimilarityMatrixDataViewer nssmdv = new NonSymmetricSimilarityMatrixDataViewer(null);
		nssmdv.adjustToMatrix("=", simMat);
		nssmdv.setVisible(true);
	}
	public void analyzeSolidData() throws IOException {
		ExtendedDataMatrix solidData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("mzt/solid.ens60.tracking.exp.txt", solidData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION); 
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();
		// All five modules are created for each condition before the scan, because getSubset below
		// looks them up by title.
		for (int i=0;i<solidData.sizeConditions();i++) {
			String cond = solidData.getConditionTitle(i);
			sm.addModule(new Module(cond + " high",im));
			sm.addModule(new Module(cond + " absent",im));
			sm.addModule(new Module(cond + " present",im));
			sm.addModule(new Module(cond + " increased",im));
			sm.addModule(new Module(cond + " decreased",im));
		}		
		for (int i=0;i<solidData.sizeProbes();i++) {
			String id = solidData.getProbeId(i);
			float[] prof = solidData.getDataRow(i);
			for (int j =0;j<prof.length;j++) {
				// Zero is "absent" and values above 0.5 are "present"; a value in between, such as
				// 0.3, is neither.
				if (prof[j]==0) {
					sm.getSubset(solidData.getConditionTitle(j) + " absent").addNode(im.getOrAddInteractor(id));
				} else if (prof[j] > 0.5) {
					sm.getSubset(solidData.getConditionTitle(j) + " present").addNode(im.getOrAddInteractor(id));
				}
				if (prof[j] > 10) {
					sm.getSubset(solidData.getConditionTitle(j) + " high").addNode(im.getOrAddInteractor(id));
				}
				// A rise needs the value above 3 and more than three times the previous one, with
				// the previous value floored at 0.5: 1 then 4 gives 4/1 = 4, so the gene counts as
				// increased. The first condition has no previous value and never enters either
				// set.
				if ((prof[j] > 3) && (j > 0) && (prof[j]/Math.max(0.5f,prof[j-1])>3)) {
					sm.getSubset(solidData.getConditionTitle(j) + " increased").addNode(im.getOrAddInteractor(id));
				} else if ((j > 0) && (prof[j-1] > 3) && (Math.max(1f,prof[j])/prof[j-1] < 1/3f)) {
					sm.getSubset(solidData.getConditionTitle(j) + " decreased").addNode(im.getOrAddInteractor(id));
				}
			}
		}
		sm.writeClick("mzt/solidSets.txt");
	}
	public void analyzeGenesWithShortUTRs() throws IOException {
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		ExtendedDataMatrix devData  = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Development");
		loadDataSimple("mzt/GSE24616_series_matrix.txt", devData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix devDataN1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Development");
		// Builds a matrix of log2 changes relative to the first condition, using raw values taken
		// before any mapping or clamping: [2, 4, 1] becomes [1, -1]. Rows whose first value is
		// below 0.1 are left out.
		for (int k=0;k<devData.sizeProbes();k++) {
			float[] prof = devData.getDataRow(k);
			float[] newProf =new float[prof.length-1];
			if (prof[0] < 0.1) continue;
			for (int j=1;j<prof.length;j++) {
				newProf[j-1] = (float)(Math.log(prof[j]/prof[0])/Math.log(2));
			}
			devDataN1.addRow(devData.getProbeId(k), devData.getSymbol(k), newProf);
		}
		ExtendedDataMatrix solidData  = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Solid");
		loadDataSimple("mzt/solid.ens60.tracking.exp.txt", solidData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix solidDataN1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"solidelopment");
		// Five titles are set for the derived matrix, matching a solid table with six conditions,
		// one of which is the reference and is removed.
		solidDataN1.setConditionTitles(new String[]{"1cell","16cell","128cell","3.5h","5.5h"});
		for (int k=0;k<solidData.sizeProbes();k++) {
			float[] prof = solidData.getDataRow(k);
			float[] newProf =new float[prof.length-1];
			if (prof[0] < 0.1) continue;
			for (int j=1;j<prof.length;j++) {
				newProf[j-1] = (float)(Math.log(prof[j]/prof[0])/Math.log(2));
			}
			solidDataN1.addRow(solidData.getProbeId(k), solidData.getSymbol(k), newProf);
		}
		
		// Mapping, collapsing and clamping happen only after the derived matrices are built, so
		// those matrices keep one row per original probe.
		devData.obtainSymbols(TranslationUtilities.loadMapping("mzt/GPL6457-48381.txt","\t",1,13));
		devData = collapsor.collapseBySymbol(devData);		
		
		MatrixDataNormalizer mdnDev = new MatrixDataNormalizer(devData);		
		mdnDev.setFloorCeiling(10f, 30000f);
		Species species = TaxonomyUniverse.getZebrafish();		
		Map<String, String> id2name = TranslationUtilities.loadMapping(getRoot() + "conversion/dre/ens60.enst2name.txt"); 
		new SimpleGeneDB(species,id2name);
		InteractionMap im = new InteractionMap("-");
		
		ModuleSet sm = new ModuleSet("-");
		// The "-" passed to the ModuleSet constructor matches the separator of the shared
		// InteractionMap.
		sm.readClick("mzt/prefStableSets.txt", im);
		sm.addModule(new Module("Stable",im, im.getOrAddInteractors(OutputUtilities.readIds("zf/singleEndInOvary.stable.txt"))));
		sm.addModule(new Module("Unstable",im, im.getOrAddInteractors(OutputUtilities.readIds("zf/singleEndInOvary.unstable.txt"))));
		sm.addModule(new Module("No clusters",im, im.getOrAddInteractors(OutputUtilities.readIds("zf/noClustersInOvary.txt"))));
		ModuleSet otherSets = new ModuleSet();
		// These files come from generateExpressionGroups and analyzeSolidData. The titles
		// "Maternal present", "1cell present" and "16cell present" looked up below must exist in
		// them.
		otherSets.readClick("lincs/devSets.txt", im);
		otherSets.readClick("mzt/solidSets.txt", im);
		otherSets.readClick("mzt/prefStableSets.txt", im);
		AnnotationDBManager paths = new AnnotationDBManager();
		SimpleAnnotationDB ourDB = new SimpleAnnotationDB("Our");
		for (Module m: otherSets.getModules()) {
			ourDB.addAnnotationSet(new SimpleAnnotationSet(m.getName(), m.getName(), m.getNodeIdentifiers()));			
		}
		paths.addDB(ourDB,true);
		for (Module m : sm.getModules()) {
			Set<String> maternalPresent = CollectionUtil.getOverlap(m.getNodeIdentifiers(), otherSets.getSubset("Maternal present").getNodeIdentifiers());
			Set<String> cell1Present = CollectionUtil.getOverlap(m.getNodeIdentifiers(), otherSets.getSubset("1cell present").getNodeIdentifiers());
			Set<String> cell16Present = CollectionUtil.getOverlap(m.getNodeIdentifiers(), otherSets.getSubset("16cell present").getNodeIdentifiers());
			
			int cell1Decreased = 0;
			int cell16Decreased = 0;
			for (String id : maternalPresent) {
				float[] prof = solidData.getDataRow(solidData.getProbeIndex(id));
				// A gene counts as decreased at a stage when it falls below half its first-column
				// value: 10 then 4 counts. A gene decreased at both stages adds to both counters.
				if (prof[1] < 0.5*prof[0]) cell1Decreased++;
				if (prof[2] < 0.5*prof[0]) cell16Decreased++;
			}
			
			// Each fraction divides by the module size, so an empty module prints NaN. The fifth
			// column subtracts both decrease counts from the maternal count, so a gene decreased
			// at both stages is subtracted twice.
			System.out.println(m.getTitle() + "\t" + m.size() + "\t" + maternalPresent.size() + "\t" + (m.size()-maternalPresent.size())/(float)m.size() + "\t" + (maternalPresent.size()-cell1Decreased-cell16Decreased)/(float)m.size() + "\t" + cell1Decreased + "\t" +cell1Decreased/(float)m.size() + "\t" + cell16Decreased + "\t" +cell16Decreased/(float)m.size() + "\t" + cell1Present.size() + "\t" + cell1Present.size()/(float)m.size() + "\t" + cell16Present.size() + "\t" +cell16Present.size()/(float)m.size());
		}
	}
	
	
	/**
	 * Runs only analyzeGenesWithShortUTRs, which expects the set files from the other steps to
	 * already exist.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeMZT script = new AnalyzeMZT();
		script.analyzeGenesWithShortUTRs();
	}
}
