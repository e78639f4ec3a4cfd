/*
 * Runs several separate analyses from one script class; the command-line entry point dispatches on
 * its first argument to four of them: read-length distributions of tag files, splitting of three
 * parallel gzip read files by primer matches, mismatch summaries of pileup tables, and appending
 * per-sequence UMI counts to SAM rows. The other methods build expression-based gene sets for an
 * interactive viewer. analyzeKDArray calls analyzeSelbach and then analyzeRinn, which both fill
 * one SimpleAnnotationDB. It then derives further sets from names those two methods created,
 * computes enrichments against one shared background set and opens a SubsetAnalyzer. analyzeESTs
 * clusters alignment start and end positions, using incMap and extractFlanking, and prints the
 * frequent ones with their flanking bases.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.mirna.AnalyzeTargetingSynergy;

/**
 * loadDataSimple, getRoot and initHumanAnnotations are not defined here and come from the
 * ScriptBase hierarchy; paths built without getRoot() are resolved relative to the working
 * directory.
 */
public class MALAT1Analyze extends ScriptBase {

	
	/**
	 * Counts one occurrence of key: an absent key starts at 1, and a present key is read and
	 * rewritten one higher, so calling it three times for 42 leaves 42 -> 3.
	 */
	public void incMap(Map<Integer, Integer> map, int key) {
		if (!map.containsKey(key)) {
			map.put(key, 1);
		} else {
			map.put(key, map.get(key) + 1);
		}
	}
	
	/**
	 * Reads one reference sequence and a table of alignments to it, then counts how many
	 * alignments begin and end at each genomic position. Alignments with more than 7 unaligned
	 * query bases at a side are also counted as untemplated there. For positions seen more than 15
	 * times, it prints the count, the untemplated count, their ratio and 20 bases on each side.
	 */
	public void analyzeESTs(String name, String fname, String seqFile, char strand) throws IOException{
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(seqFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		// Only the first record of seqFile is used; its header's second space-separated token must
		// contain '=' and the text after it is parsed as the gene position.
		BasicSequence seq = seqs.getSequences().get(0);
		GenePositionInfo pos = new GenePositionInfo(seq.getHeader().split(" ")[1].split("=")[1], strand);
		String[][] mouseESTs = OutputUtilities.readStringTable(fname, true);
		// getLatestTableHeader describes the table read last, so it must follow readStringTable; a
		// missing column name gives indexOf -1 and an out-of-range index on every row.
		List<String> mouseESTHeader = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<Integer,Integer> pos2end = new TreeMap<Integer, Integer>();
		Map<Integer,Integer> pos2endUntem = new TreeMap<Integer, Integer>();		
		Map<Integer,Integer> pos2start = new TreeMap<Integer, Integer>();
		Map<Integer,Integer> pos2startUntem = new TreeMap<Integer, Integer>();
		
		for (String[] row : mouseESTs) {
			// The default assignment is for the minus strand, where the transcript starts at
			// tEnd-1 and ends at tStart; e.g. tStart=100, tEnd=150 gives start=149, end=100, while
			// '+' gives start=100, end=149.
			int start = Integer.parseInt(row[mouseESTHeader.indexOf("tEnd")]) - 1;
			int end = Integer.parseInt(row[mouseESTHeader.indexOf("tStart")]);
			if (strand == '+') {
				start = Integer.parseInt(row[mouseESTHeader.indexOf("tStart")]); 
				end = Integer.parseInt(row[mouseESTHeader.indexOf("tEnd")]) - 1;
			}
			// qEndHang is the count of query bases after the aligned part (qSize - qEnd) and
			// qStartHang the count before it (qStart); e.g. qSize=60, qEnd=50 gives 10, which
			// exceeds 7 and marks the end as untemplated.
			int qEndHang = Integer.parseInt(row[mouseESTHeader.indexOf("qSize")]) - Integer.parseInt(row[mouseESTHeader.indexOf("qEnd")]);
			int qStartHang = Integer.parseInt(row[mouseESTHeader.indexOf("qStart")]);
			// Every alignment counts toward its end position, whatever its overhang.
			incMap(pos2end, end);
			if (qStartHang > 7) {
				incMap(pos2startUntem, start);
			}
			if (qEndHang > 7) {
				incMap(pos2endUntem, end);
			}
			// Same counting as incMap, written inline for start positions.
			if (!pos2start.containsKey(start)) {
				pos2start.put(start, 1);
			} else {
				pos2start.put(start, pos2start.get(start) + 1);
			}
		}
		System.out.println(name + " Frequent starts:");
		// TreeMap keys come out in ascending position order; a count must be at least 16 to print.
		for (int start : pos2start.keySet()) {
			if (pos2start.get(start)>15) {
				String[] flanks = extractFlanking(seq, pos, start, 20);
				// A position with no untemplated alignments has no key in the untemplated map and
				// reports 0, so the printed fraction is 0.0 rather than failing; e.g. 20
				// alignments with 5 untemplated prints 0.25.
				int untemp = pos2startUntem.containsKey(start) ? pos2startUntem.get(start): 0;
				System.out.println(start+"\t"+pos2start.get(start)+"\t"+untemp+"\t"+(float)(untemp)/(pos2start.get(start))+"\t"+flanks[0]+"\t"+flanks[1]);
			}
		}
		System.out.println(name + " Frequent ends:");
		for (int end: pos2end.keySet()) {
			if (pos2end.get(end)>15) {
				String[] flanks = extractFlanking(seq, pos, end,20);
				int untemp = pos2endUntem.containsKey(end) ? pos2endUntem.get(end): 0;				
				System.out.println(end+"\t"+pos2end.get(end)+"\t"+untemp+"\t"+(float)(untemp)/(pos2end.get(end))+"\t"+flanks[0]+"\t"+flanks[1]);
			}
		}		
	}
	/**
	 * Turns a genomic coordinate into an offset within seq using pos and returns {bases before,
	 * bases after}, each up to flank long and limited by the sequence ends. The minus branch
	 * measures from pos.getEnd() and shifts one base left; the plus branch measures from
	 * pos.getStart().
	 */
	public String[] extractFlanking(BasicSequence seq, GenePositionInfo pos, long end, int flank) {
		if (pos.getOrientation() == '-') {
			// Minus strand: offset = getEnd() - end; e.g. getEnd()=2000, end=1950, flank=20 gives
			// offset 50, slices [29,49) and [49,69).
			int start2 = Math.max(0,(int)(pos.getEnd()-end)-1);
			
			int end2 = Math.min((int)(pos.getEnd()-end+flank)-1, seq.getSeq().length());
			return new String[]{seq.getSeq().substring(Math.max(0,(int)(pos.getEnd()-end-flank)-1), Math.min(seq.getSeq().length(), (int)(pos.getEnd()-end)-1)),seq.getSeq().substring(Math.min(start2, seq.getSeq().length()),Math.min(end2,seq.getSeq().length()))};
		} else {
			// Plus strand: offset = end - getStart(); e.g. getStart()=1000, end=1050, flank=20
			// gives [30,50) and [50,70), with both upper limits capped at the sequence length.
			int start1 = Math.max(0,(int)(end-pos.getStart()-flank));
			int end1 = Math.max(0,Math.min((int)(end-pos.getStart()),seq.getSeq().length()));
			int end2 = Math.max(0, Math.min(seq.getSeq().length(), (int)(end-pos.getStart()+flank)));
			return new String[]{seq.getSeq().substring(start1,end1),seq.getSeq().substring(end1,end2)};
		}
	}
	/**
	 * Builds gene sets from a four-column knockdown series and from several external datasets,
	 * computes their enrichment against the genes that survive collapsing, and opens the
	 * interactive viewer with the knockdown profile and the matrix returned by analyzeRinn.
	 */
	public void analyzeKDArray() throws IOException {
		
		ExtendedDataMatrix kdData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/hsa/MALAT1/GSE20506.txt", kdData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		kdData.clearSymbols();
		// Probe symbols are replaced with values from columns 1 and 9 of the platform table, so
		// rows without an entry there are skipped below.
		kdData.obtainSymbols(TranslationUtilities.loadMapping(getRoot()+"expression/hsa/MALAT1/GPL4133-26578.txt", "\t", 1, 9));
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain=(NCBIGeneDB)(new DefaultDomainLoader(getRoot())).loadDefault(human);
		
		Set<String> upRegulated = new HashSet<String>();
		Set<String> downRegulated = new HashSet<String>();
		ExtendedDataMatrix kdAvData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		kdAvData.setConditionTitles(new String[]{"1","2","3","4"});
		for (int k=0; k<kdData.sizeProbes(); k++) {
			String geneid = kdData.getSymbol(k);
			// Rows whose symbol is the empty string are left out of both the gene sets and the
			// averaged matrix.
			if (!geneid.equals("")) {
				float[] prof = kdData.getDataRow(k);
				// Columns 1 and 3 are negated before averaging; e.g. {0.6, -0.5, 0.4, -0.3}
				// becomes {0.6, 0.5, 0.4, 0.3} with average 0.45 > 0.4, so the gene is
				// up-regulated. The cut-offs are asymmetric: averages between -0.2 and 0.4 join
				// neither set but are still added to the matrix.
				float[] newRow = new float[]{prof[0], - prof[1], prof[2] , -prof[3]};
				float av = VecCalc.average(newRow);
				if (av > 0.4) {
					upRegulated.add(geneid);
				} else if (av < -0.2){
					downRegulated.add(geneid);
				}
				kdAvData.addRow(geneid,geneid,newRow);
			}
		}
		// Rows were added with the gene id as probe id, so collapsing by probe merges all probes
		// of one gene into one row using PROFILE_AVERAGE.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		kdAvData = collapsor.collapse(kdAvData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		kdAvData.obtainSymbols(domain);
		kdAvData.writeTabDelimited(getRoot()+"expression/hsa/MALAT1/GSE20506.prof.txt");
		// One InteractionMap holds the interactors of every module added below;
		// getOrAddInteractors registers ids not yet in it.
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();
		sm.addModule(new Module("Up-regulated",im,im.getOrAddInteractors(upRegulated)));
		sm.addModule(new Module("Down-regulated",im,im.getOrAddInteractors(downRegulated)));

		// This gene set is the background for the Selbach filter, for the enrichments and for the
		// viewer.
		Set<String> bgSet = kdAvData.getProbeIdsSet();
		// analyzeSelbach must run first: the "specific" sets and the LOC647979 overlaps below look
		// up set names it creates.
		SimpleAnnotationDB sigDB = analyzeSelbach(bgSet);

		// analyzeRinn adds its Up and Down sets to sigDB as well and returns a gene-level matrix
		// passed to the viewer.
		ExtendedDataMatrix rinnData = analyzeRinn(bgSet, sigDB);
		rinnData.setName("Rinn");

		Set<String> pummAll = new HashSet<String>();
		Set<String> pummHQ = new HashSet<String>();
		Map<String,String> refseq2gene = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.REFSEQ,IdentifierType.ENTREZ_GENE);
		
		Set<String> pumBG = new HashSet<String>();

		// Each row of the Pum1 table lists space-separated RefSeq ids in column 2 and a score in
		// column 4. Every id that converts to a gene joins the background; a score above 0 adds it
		// to the all-targets set and above 3 also to the high-quality set. For example, a score of
		// 2.5 joins the first set only, so the high-quality set is always a subset of the
		// all-targets set.
		for (String[] row : OutputUtilities.readStringTable("lincs/KeenePum1.txt", true)) {
			for (String refseq : row[2].trim().split(" ")) {
				String geneid = refseq2gene.get(refseq);
				if (geneid!=null) {
					pumBG.add(geneid);
					float lod = Float.parseFloat(row[4]);
					if (lod>0f) {
						pummAll.add(geneid);
					}
					if (lod>3) {
						pummHQ.add(geneid);
					}
				}
			}
		}	
		sm.addModule(new Module("Pum1 all targets",im,im.getOrAddInteractors(pummAll)));	
		sm.addModule(new Module("Pum1 HQ targets",im,im.getOrAddInteractors(pummHQ)));
		// pumDB carries its own background, pumBG, rather than bgSet.
		SimpleAnnotationDB pumDB = new SimpleAnnotationDB("Pum");
		pumDB.addAnnotationSet(new SimpleAnnotationSet("Pum1 all targets","Pum1 all targets", pummAll));
		pumDB.addAnnotationSet(new SimpleAnnotationSet("Pum1 HQ targets","Pum1 HQ targets", pummHQ));	
		pumDB.setDBRelevantGenes(pumBG);
		
		// Each "specific" set is one miRNA's set minus the union of the same direction's sets for
		// the other four, so a gene changed by any other miRNA is removed.
		sigDB.addAnnotationSet(new SimpleAnnotationSet("mir-1 specific Down","mir-1 specific Down",CollectionUtil.getSubtraction(sigDB.getAnnotationSet("mir-1 Down").getGeneIds(),
				CollectionUtil.getUnion(sigDB.getAnnotationSet("mir-155 Down").getGeneIds(),sigDB.getAnnotationSet("mir-16 Down").getGeneIds(),
						sigDB.getAnnotationSet("mir-30a Down").getGeneIds(),sigDB.getAnnotationSet("let-7b Down").getGeneIds()))));	
		sigDB.addAnnotationSet(new SimpleAnnotationSet("mir-1 specific Up","mir-1 specific Up",CollectionUtil.getSubtraction(sigDB.getAnnotationSet("mir-1 Up").getGeneIds(),
				CollectionUtil.getUnion(sigDB.getAnnotationSet("mir-155 Up").getGeneIds(),sigDB.getAnnotationSet("mir-16 Up").getGeneIds(),
						sigDB.getAnnotationSet("mir-30a Up").getGeneIds(),sigDB.getAnnotationSet("let-7b Up").getGeneIds()))));	
		sigDB.addAnnotationSet(new SimpleAnnotationSet("mir-155 specific Down","mir-155 specific Down",CollectionUtil.getSubtraction(sigDB.getAnnotationSet("mir-155 Down").getGeneIds(),
				CollectionUtil.getUnion(sigDB.getAnnotationSet("mir-1 Down").getGeneIds(),sigDB.getAnnotationSet("mir-16 Down").getGeneIds(),
						sigDB.getAnnotationSet("mir-30a Down").getGeneIds(),sigDB.getAnnotationSet("let-7b Down").getGeneIds()))));
		sigDB.addAnnotationSet(new SimpleAnnotationSet("mir-155 specific Up","mir-155 specific Up",CollectionUtil.getSubtraction(sigDB.getAnnotationSet("mir-155 Up").getGeneIds(),
				CollectionUtil.getUnion(sigDB.getAnnotationSet("mir-1 Up").getGeneIds(),sigDB.getAnnotationSet("mir-16 Up").getGeneIds(),
						sigDB.getAnnotationSet("mir-30a Up").getGeneIds(),sigDB.getAnnotationSet("let-7b Up").getGeneIds()))));

		// Iterates a sorted copy of the names, so modules are added alphabetically and the Rinn
		// and derived sets are included; empty and null ids are removed before each module is
		// built.
		for (String name : new TreeSet<String>(sigDB.getAnnotationNames())) {
			AnnotationSet sas = sigDB.getAnnotationSet(name);
			Set<String> ids = new HashSet<String>(sas.getGeneIds());
			ids.remove("");
			ids.remove(null);
			sm.addModule(new Module(sas.getTitle(), im, im.getOrAddInteractors(ids)));
		}		
		ModuleSet loc647979Sets = new ModuleSet();
		// readClick loads module definitions from the file into the same InteractionMap, and join
		// merges them into sm under the given label.
		loc647979Sets.readClick("lincs/LOC647979.sets.txt", im);
		sm.join(loc647979Sets, "LOC647979");
		// Symbols are fetched after all modules have added their interactors, so every interactor
		// added so far gets a symbol.
		im.obtainSymbols(domain);

		// These overlaps depend on the joined file providing subsets titled "LOC647979KD down
		// 1.25-fold" and "LOC647979KD up 1.25-fold".
		sm.addModule(new Module("mir-155 down AND LOC647979 down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(sm.getSubset("mir-155 Down").getGeneIds(), sm.getSubset("LOC647979KD down 1.25-fold").getGeneIds()))));
		sm.addModule(new Module("mir-155 up AND LOC647979 up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(sm.getSubset("mir-155 Up").getGeneIds(), sm.getSubset("LOC647979KD up 1.25-fold").getGeneIds()))));	
		AnnotationDBManager paths =initHumanAnnotations(domain);
		
		// The custom databases join the standard human annotations so the enrichment step tests
		// the modules against them too.
		paths.addDB(sigDB, true);
		paths.addDB(pumDB, true);
		sm.computeEnrichments(paths, bgSet);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,kdAvData,human,domain,paths,null,null,bgSet);
		applic.addMatrixData(rinnData);		
		applic.startViewer();
	}
	
	/**
	 * Turns six mouse array columns into three half-differences of adjacent pairs and keeps a gene
	 * only if at least two pairs are present. It marks genes up or down by their average on a log2
	 * scale of ±log2(1.4), about ±0.485, and shows the enrichments in the viewer.
	 */
	public void analyzeArray() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/mmu/MALAT1/GSE19928_series_matrix.txt", expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		ExtendedDataMatrix avData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		avData.setConditionTitles(new String[]{"A","B","C"});
		Map<String,String> probe2gene = TranslationUtilities.loadMapping(getRoot()+"expression/mmu/MALAT1/GPL4134-5647.txt", "\t", 1, 9);
		Set<String> upGenes = new HashSet<String>();
		Set<String> downGenes = new HashSet<String>();
		double upThres = Math.log(1.4)/Math.log(2);
		double downThres = Math.log(1/1.4)/Math.log(2);
		for (int k=0; k<expData.sizeProbes(); k++) {
			// Probes missing from the platform mapping are skipped.
			String gene = probe2gene.get(expData.getProbeId(k));
			if (gene!=null) {
				float[] prof = expData.getDataRow(k);
				int nonNaN = 0;
				float[] newProf = new float[3];
				Arrays.fill(newProf, Float.NaN);
				if (!Float.isNaN(prof[0]) && !Float.isNaN(prof[1])) {
					// Each pair becomes (first - second)/2; e.g. 2.0 and 0.8 give 0.6. A pair
					// containing NaN leaves NaN in its slot.
					newProf[0] = (prof[0] - prof[1])/2f;
					nonNaN++;
				}
				if (!Float.isNaN(prof[2]) && !Float.isNaN(prof[3])) {
					newProf[1] = (prof[2] - prof[3])/2f;
					nonNaN++;
				}
				if (!Float.isNaN(prof[4]) && !Float.isNaN(prof[5])) {
					newProf[2] = (prof[4] - prof[5])/2f;
					nonNaN++;
				}
				// With only two valid pairs, the third slot stays NaN, and how VecCalc.average
				// treats it decides whether the gene is classified.
				if (nonNaN > 1) {
					avData.addRow(gene,gene,newProf);
					float av = VecCalc.average(newProf);
					if (av>upThres) {
						upGenes.add(gene);
					} else if (av<downThres) {
						downGenes.add(gene);
					}
				}
			}
		}
		// Up and Down were filled per probe before collapsing, so a gene whose probes disagree can
		// end up in both sets.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		avData = collapsor.collapseBySymbol(avData);
		System.out.println("Averaged data has "+avData.sizeProbes()+" genes");
		Species mouse= TaxonomyUniverse.getMouse();
		NCBIGeneDB domain=(NCBIGeneDB)(new DefaultDomainLoader(getRoot())).loadDefault(mouse);
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();
		sm.addModule(new Module("Up",im,im.getOrAddInteractors(upGenes)));
		sm.addModule(new Module("Down",im,im.getOrAddInteractors(downGenes)));
		im.obtainSymbols(domain);
		avData.obtainSymbols(domain);
		AnnotationDBManager paths = (new DefaultAnnotationDBLoader(getRoot())).loadMouseAnnotations(domain);
		// The background is the set of gene ids left after collapsing.
		sm.computeEnrichments(paths, avData.getProbeIds());		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,avData,mouse,domain,paths,null,null,avData.getProbeIdsSet());
		applic.startViewer();	
	}		
		/**
		 * Loads a knockdown series, raises values with normalizePow(2.0) and maps Affymetrix
		 * probes to Entrez genes. For each knockdown, it keeps probes that pass both a t-test at
		 * 0.05 and a ratio test at 1.5 against the matching control group. Those probes become
		 * gene sets in outDB. It returns the matrix collapsed to one row per gene.
		 */
		public ExtendedDataMatrix analyzeRinn(Set<String> bgSet, SimpleAnnotationDB outDB) throws IOException {
		ExtendedDataMatrix filtered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/GSE16226-GPL570_series_matrix.txt", filtered, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);				
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(filtered);
		mdn.normalizePow(2.0);
		filtered.clearSymbols();		
		Map<String,String> trans = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),IdentifierType.AFFYMETRIX_HG_U133_PLUS_2,IdentifierType.ENTREZ_GENE);				
		filtered.obtainSymbols(trans);
		// The ratio tests use 1.5, and the t-tests use 0.05; a probe must pass both because the
		// two results are intersected.
		float thres = 1.5f;
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.DOWN_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.DOWN_REGULATED);		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.UP_REGULATED);

		
		// Sets named Up come from the DOWN_REGULATED tests and sets named Down from the
		// UP_REGULATED tests, with the control group passed first. Group names must match the
		// condition labels in the file. Probe ids are converted to genes only after the
		// intersection.
		outDB.addAnnotationSet(new SimpleAnnotationSet("Tns1 Up", "Tns1 Up",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"SCRA/B/C", "TNS1",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"SCRA/B/C", "TNS1", thres)), trans)));
		
		outDB.addAnnotationSet(new SimpleAnnotationSet("Foxf1 Up", "Foxf1 Up",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"SCRA/B/C", "Foxf1",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"SCRA/B/C", "Foxf1", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Zfp161 Up","Zfp161 Up",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"SCRA/B/C", "Zfp161",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"SCRA/B/C","Zfp161", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Mtx Up", "Mtx Up", TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Mtx",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Mtx", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Irx Up", "Irx Up",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Irx",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Irx", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Stxbp Up", "Stxbp Up",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Stxbp",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Stxbp", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Hotair Up","Hotair Up", TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Hotair",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Hotair", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("LungTug1 Up", "LungTug1 Up", TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"Lung Scramble", "Lung Tug1",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"Lung Scramble", "Lung Tug1", thres)), trans)));	
		outDB.addAnnotationSet(new SimpleAnnotationSet("Foot Tug1 Up", "Foot Tug1 Up",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(filtered,"Foot Scramble", "Foot Tug1",0.05f),ratioDown.getDifferentiallyExpressed(filtered,"Foot Scramble", "Foot Tug1", thres)), trans)));	

		outDB.addAnnotationSet(new SimpleAnnotationSet("Tns1 Down", "Tns1 Down",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"SCRA/B/C", "TNS1",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"SCRA/B/C", "TNS1", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Foxf1 Down","Foxf1 Down", TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"SCRA/B/C", "Foxf1",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"SCRA/B/C", "Foxf1", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Zfp161 Down", "Zfp161 Down", TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"SCRA/B/C", "Zfp161",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"SCRA/B/C","Zfp161", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Mtx Down", "Mtx Down",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Mtx",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Mtx", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Irx Down", "Irx Down",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Irx",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Irx", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Stxbp Down", "Stxbp Down",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Stxbp",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Stxbp", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("Hotair Down","Hotair Down", TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Hotair",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"SCR1/2/3", "Hotair", thres)), trans)));
		outDB.addAnnotationSet(new SimpleAnnotationSet("LungTug1 Down", "LungTug1 Down", TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"Lung Scramble", "Lung Tug1",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"Lung Scramble", "Lung Tug1", thres)), trans)));	
		outDB.addAnnotationSet(new SimpleAnnotationSet("Foot Tug1 Down", "Foot Tug1 Down",TranslationUtilities.translate(CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(filtered,"Foot Scramble", "Foot Tug1",0.05f),ratioUp.getDifferentiallyExpressed(filtered,"Foot Scramble", "Foot Tug1", thres)), trans)));	
		// Collapsing comes last because the sets above are built from probe-level results.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		filtered = collapsor.collapseBySymbol(filtered);
		return filtered;
		
	}
	
	/**
	 * Loads Selbach's mRNA table, raises values with normalizePow(2.0), maps probes to genes and,
	 * for genes in bgSet, compares columns 1, 3, 5, 7 and 9 with the mean of control columns 10
	 * and 11 on a log2 scale. ratio = 2 makes the cut-offs exactly -1 and +1. The ten resulting
	 * sets are returned under fixed titles.
	 */
	public SimpleAnnotationDB analyzeSelbach(Set<String> bgSet) throws IOException {
		float ratio = 2;
		float downThres = (float)(Math.log(1/ratio)/Math.log(2.0));
		float upThres = (float)(Math.log(ratio)/Math.log(2.0));
		
		ExtendedDataMatrix filtered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/Arrays/Selbach/SelbachMRNA.proc.txt", filtered, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);				
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(filtered);
		mdn.normalizePow(2.0);	
		filtered.clearSymbols();		
		filtered.obtainSymbols(StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),IdentifierType.AFFYMETRIX_HG_U133_PLUS_2,IdentifierType.ENTREZ_GENE));
		Set<String> let7 = new HashSet<String>();
		Set<String> mir1 = new HashSet<String>();
		Set<String> mir155 = new HashSet<String>();
		Set<String> mir16 = new HashSet<String>();
		Set<String> mir30a = new HashSet<String>();
		Set<String> let7Up = new HashSet<String>();
		Set<String> mir1Up = new HashSet<String>();
		Set<String> mir155Up = new HashSet<String>();
		Set<String> mir16Up = new HashSet<String>();
		Set<String> mir30aUp = new HashSet<String>();

		for (int i=0; i<filtered.sizeProbes();i++) {
			if (!filtered.getSymbol(i).equals("") && bgSet.contains(filtered.getSymbol(i))) {
				filtered.getProbeId(i);
				float[] prof = filtered.getDataRow(i);
				// A row is skipped if no value reaches 50, or below if the control mean is under
				// 20.
				if (VecCalc.getMax(prof) <50) {
					continue;
				}
				float controlAv = (prof[10]+prof[11])/2f;
				if (controlAv<20) {
					continue;
				}
				// 2*x/(c10+c11) equals x divided by the control mean; e.g. x=25 with controls 70
				// and 50 gives log2(25/60) ≈ -1.26, so the gene is Down, while x=30 gives exactly
				// -1 and falls in neither set. A zero value gives negative infinity and is counted
				// as Down.
				double ratiolet7 = Math.log(2f*prof[1]/(prof[10]+prof[11]))/Math.log(2.0);
				if (ratiolet7 < downThres) {
					let7.add(filtered.getSymbol(i));
				} else if (ratiolet7 > upThres) {
					let7Up.add(filtered.getSymbol(i));
				}
				double ratiomir1 = Math.log(2f*prof[3]/(prof[10]+prof[11]))/Math.log(2.0);
				if (ratiomir1 < downThres) {
					mir1.add(filtered.getSymbol(i));
				} else if (ratiomir1 > upThres) {
					mir1Up.add(filtered.getSymbol(i));
				}
				double ratiomir155 = Math.log(2f*prof[5]/(prof[10]+prof[11]))/Math.log(2.0);
				if (ratiomir155 < downThres) {
					mir155.add(filtered.getSymbol(i));
				} else if (ratiomir155 > upThres) {
					mir155Up.add(filtered.getSymbol(i));
				}
				double ratiomir16 = Math.log(2f*prof[7]/(prof[10]+prof[11]))/Math.log(2.0);
				if (ratiomir16 < downThres) {
					mir16.add(filtered.getSymbol(i));
				} else if (ratiomir16 > upThres) {
					mir16Up.add(filtered.getSymbol(i));					
				}
				double ratiomir30a = Math.log(2f*prof[9]/(prof[10]+prof[11]))/Math.log(2.0);
				if (ratiomir30a < downThres) {
					mir30a.add(filtered.getSymbol(i));
				} else if (ratiomir30a > upThres) {
					mir30aUp.add(filtered.getSymbol(i));
				}
				
			}
		}
		// analyzeKDArray looks these sets up by exact title, so renaming one here breaks the later
		// lookups.
		SimpleAnnotationDB outDB = new SimpleAnnotationDB("Selbach");
		outDB.addAnnotationSet(new SimpleAnnotationSet("let-7b Down", "let-7b Down", let7));
		outDB.addAnnotationSet(new SimpleAnnotationSet("mir-1 Down", "mir-1 Down", mir1));
		outDB.addAnnotationSet(new SimpleAnnotationSet("mir-16 Down", "mir-16 Down", mir16));
		outDB.addAnnotationSet(new SimpleAnnotationSet("mir-155 Down", "mir-155 Down", mir155));
		outDB.addAnnotationSet(new SimpleAnnotationSet("mir-30a Down", "mir-30a Down", mir30a));
		outDB.addAnnotationSet(new SimpleAnnotationSet("let-7b Up", "let-7b Up", let7Up));
		outDB.addAnnotationSet(new SimpleAnnotationSet("mir-1 Up", "mir-1 Up", mir1Up));
		outDB.addAnnotationSet(new SimpleAnnotationSet("mir-16 Up", "mir-16 Up", mir16Up));
		outDB.addAnnotationSet(new SimpleAnnotationSet("mir-155 Up", "mir-155 Up", mir155Up));
		outDB.addAnnotationSet(new SimpleAnnotationSet("mir-30a Up", "mir-30a Up", mir30aUp));
		return outDB;
	}

	// Returns the first offset in seq where query matches with at most mms mismatches, or -1.
	protected int checkMatch(String seq, String query, int mms) throws IOException {
		// If query is longer than seq, the loop does not run and -1 is returned. Counting
		// stops once mismatches exceed mms.
		for (int i=0; i<=seq.length()-query.length();i++) {
			// Mismatches are counted afresh for each offset.
			int myMM = 0;
			for (int j=0; j<query.length();j++) {
				if (seq.charAt(i+j)!=query.charAt(j)) {
					myMM++;
				}
				// Stops comparing this offset as soon as the limit is passed.
				if (myMM>mms) {
					break;
				}
			}
			// Returns the first offset that finishes within the limit; e.g. seq "ACGTT", query
			// "CGA", mms 1: offset 0 reaches 2 mismatches and is abandoned, offset 1 has one (T vs
			// A) and is returned.
			if (myMM<=mms) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Reads three gzip read files per index in lockstep, four lines per record, and checks R1 for
	 * one primer and R3 for another, each allowing 2 mismatches. Records with both matches go to
	 * paired outputs, with R1 also trimmed at the primer offset. Records matching only one primer
	 * go to separate triples of files, and the rest are discarded. It prints counts and the ratio
	 * of written records to distinct sequence triples.
	 */
	public void analyzePairedReads(String[] filesR1, String[] filesR2, String[] filesR3,String name) throws IOException {
		int totalPaired = 0;
		int only1 = 0;
		int only2 = 0;
		
		BufferedWriter bw1 = OutputUtilities.openOutput(name+".R1.fastq");
		BufferedWriter bwTrim1 = OutputUtilities.openOutput(name+".trimR1.fastq");
		BufferedWriter bw2 = OutputUtilities.openOutput(name+".R2.fastq");
		BufferedWriter bw3 = OutputUtilities.openOutput(name+".R3.fastq");
		BufferedWriter bw1Only1 = OutputUtilities.openOutput(name+".1only1.fastq");
		BufferedWriter bw1Only2 = OutputUtilities.openOutput(name+".1only2.fastq");
		BufferedWriter bw1Only3 = OutputUtilities.openOutput(name+".1only3.fastq");		
		BufferedWriter bw2Only1 = OutputUtilities.openOutput(name+".2only1.fastq");
		BufferedWriter bw2Only2 = OutputUtilities.openOutput(name+".2only2.fastq");
		BufferedWriter bw2Only3 = OutputUtilities.openOutput(name+".2only3.fastq");		
		Set<String> uniqueCombos = new HashSet<String>();
		int totalCombos = 0;
		// The three arrays are indexed together, so R2 and R3 must have at least as many entries
		// as R1.
		for (int ind=0; ind<filesR1.length; ind++) {
			BufferedReader br1 = OutputUtilities.openInput(filesR1[ind], OutputUtilities.CompressionType.GZIP);
			BufferedReader br2 = OutputUtilities.openInput(filesR2[ind], OutputUtilities.CompressionType.GZIP);
			BufferedReader br3 = OutputUtilities.openInput(filesR3[ind], OutputUtilities.CompressionType.GZIP);		
			while (true) {
				String head1 = br1.readLine();
				String head2 = br2.readLine();
				String head3 = br3.readLine();
				// End of input is detected on R1 alone; R2 and R3 are expected to end at the same
				// record.
				if (head1 == null) {
					br1.close();
					br2.close();
					br3.close();
					break;
				}
	
				String seq1 = br1.readLine();
				String seq2 = br2.readLine();
				String seq3 = br3.readLine();
				int match1 = checkMatch(seq1, "CGCTTTGTTGTCTCT", 2);
				int match2 = checkMatch(seq3, "CCTTTAGTCTTTTCC", 2);
				if (match1 >=0 && match2 >=0) {
					totalPaired++;
					// In the paired outputs, the R1 header gets "_" plus the R2 sequence and the
					// R3 header gets "_" plus the R2 header.
					bw1.write(head1+"_"+seq2+"\n");
					bwTrim1.write(head1+"_"+seq2+"\n");
					bw2.write(head2+"\n");
					bw3.write(head3+"_"+head2+"\n");
					bw1.write(seq1+"\n");
					// The trimmed copy drops the bases before the primer match, and the fourth
					// record line is cut at the same offset so both stay the same length.
					bwTrim1.write(seq1.substring(match1)+"\n");
					bw2.write(seq2+"\n");
					bw3.write(seq3 +"\n");
					// The third and fourth lines of the R1 record are read here because they are
					// written to two files.
					String line3 = br1.readLine();
					String line4 = br1.readLine();
					bw1.write(line3+"\n");
					bwTrim1.write(line3+"\n");
					bw1.write(line4+"\n");
					bwTrim1.write(line4.substring(match1)+"\n");
					bw2.write(br2.readLine()+"\n");
					bw2.write(br2.readLine()+"\n");
					bw3.write(br3.readLine()+"\n");
					bw3.write(br3.readLine()+"\n");
					totalCombos++;
					uniqueCombos.add((seq1+":"+seq2+":"+seq3));
					
				} else if (match1 >=0) {
					only1++;
					// In the single-primer branches, the R1 header gets the R2 header appended
					// instead of the R2 sequence.
					bw1Only1.write(head1+"_"+head2+"\n");
					bw1Only2.write(head2+"\n");
					bw1Only3.write(head3+"_"+head2+"\n");
					bw1Only1.write(seq1+"\n");
					bw1Only2.write(seq2+"\n");
					bw1Only3.write(seq3+"\n");
					bw1Only1.write(br1.readLine()+"\n");
					bw1Only1.write(br1.readLine()+"\n");
					bw1Only2.write(br2.readLine()+"\n");
					bw1Only2.write(br2.readLine()+"\n");
					bw1Only3.write(br3.readLine()+"\n");
					bw1Only3.write(br3.readLine()+"\n");
					totalCombos++;
					uniqueCombos.add((seq1+":"+seq2+":"+seq3));					
				} else if (match2 >=0) {
					only2++;
					bw2Only1.write(head1+"_"+head2+"\n");
					bw2Only2.write(head2+"\n");
					bw2Only3.write(head3+"_"+head2+"\n");
					bw2Only1.write(seq1+"\n");
					bw2Only2.write(seq2+"\n");
					bw2Only3.write(seq3+"\n");
					bw2Only1.write(br1.readLine()+"\n");
					bw2Only1.write(br1.readLine()+"\n");
					bw2Only2.write(br2.readLine()+"\n");
					bw2Only2.write(br2.readLine()+"\n");
					bw2Only3.write(br3.readLine()+"\n");
					bw2Only3.write(br3.readLine()+"\n");
					totalCombos++;
					uniqueCombos.add((seq1+":"+seq2+":"+seq3));					
				} else {					
					// Unmatched records still have their last two lines read so the three readers
					// stay aligned on record boundaries.
					br1.readLine();
					br1.readLine();
					br2.readLine();
					br2.readLine();
					br3.readLine();
					br3.readLine();
				}
			}
		}
		bw1.close();
		bwTrim1.close();
		bw2.close();
		bw3.close();
		bw1Only1.close();
		bw1Only2.close();
		bw1Only3.close();
		bw2Only1.close();
		bw2Only2.close();
		bw2Only3.close();
		
		System.out.println("Found " +totalPaired +" paired");
		System.out.println("Found " +only1+" only R1");
		System.out.println("Found " +only2+" only R3");
		// "%, d" prints with grouping separators; the next line divides total by unique, e.g. 1000
		// written over 250 distinct triples prints 4.00.
		System.out.println(String.format("%, d", uniqueCombos.size())+ " / " +String.format("%, d", totalCombos));
		System.out.println(String.format("%3.2f", 1f*totalCombos/uniqueCombos.size())+" complexity");
	}
	/**
	 * Maps each read name in a FASTQ file to its UMI, then appends to every SAM row with more than
	 * nine columns the number of distinct UMIs seen among all rows sharing its tenth column, which
	 * in SAM is the read sequence.
	 */
	public void addUmiSam(String inFile, String fastqFile, String outFile) throws IOException{
		BufferedReader br = OutputUtilities.openInput(fastqFile);
		String header = br.readLine();
		Map<String,String> readName2Umi = new HashMap<String,String>();
		while (header != null) {
			br.readLine();
			br.readLine();
			br.readLine();
			// The read name is the first space-separated token without its first character, and
			// the UMI is the text between the first and second '_'; e.g. "@r7 1:N_ACGT" gives r7
			// -> ACGT.
			readName2Umi.put(header.split(" ")[0].substring(1), header.split("_")[1]);
			header = br.readLine();
		}
		String[][] samTable = OutputUtilities.readStringTable(inFile, false);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		Map<String,Set<String>> countMap = new HashMap<String,Set<String>>();
		// A first full pass is needed because each row's count depends on every row with the same
		// sequence.
		for (String[] row : samTable) {
			if (row.length > 9) {
				String umi = readName2Umi.get(row[0]);
				CollectionUtil.addToMultiMap(row[9], umi, countMap);
			}
		}
		for (String[] rows : samTable) {
			// Rows with nine or fewer columns, such as SAM header lines, are left out of the
			// output.
			if (rows.length > 9) {
				bw.write(rows[0]);
				for (int k=1; k<rows.length;k++){
					bw.write("\t"+rows[k]);
				}
				bw.write("\t"+countMap.get(rows[9]).size());
				bw.write("\n");				
			}
		}
		bw.close();
	}
	/**
	 * Rewrites pileup rows as chromosome, position, reference and depth, followed by match and
	 * mismatch counts with their percentages of depth and per-base mismatch counts. Per-base
	 * shares of the mismatches are added only when at least 10 mismatches were seen.
	 */
	public void analyzeMPileUp(String inFile, String outFile) throws IOException{
		String[][] table = OutputUtilities.readStringTable(inFile, false);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Chrom\tPos\tReference\tDepth\tMatches\tMatchFrac");
		bw.write("\tMismatches\tMismatchFrac\tA\tT\tG\tC");
		bw.write("\tA_FracOfMM\tT_FracOfMM\tG_FracOfMM\tC_FracOfMM");
		bw.write("\n");
		for (String[] row : table){
			for (int k=0; k<4; k++) {
				if (k>0) {
					bw.write("\t");
				}
				bw.write(row[k]);
			}			
			int dp = Integer.parseInt(row[3]);
			int match = 0;
			// c2ind converts a base character to its column among the four counts; the shown code
			// gives no evidence whether its order is the A, T, G, C order used in the header.
			int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
			int[] mmCounts = new int[4];
			int totalMM = 0;
			if (row.length > 4){
				for (byte c : row[4].getBytes()) {
					// '.' and ',' count as matches and base letters of either case as mismatches;
					// any other character in the base column is ignored.
					if (c=='.' || c==',') {
						match++;
					}
					if (c=='a' || c=='A' || c=='t' || c=='T'|| c=='c'|| c=='C'|| c=='g'|| c=='G') {
						mmCounts[c2ind[c]]++;
						totalMM++;
					}
				}
			}
			// For example, depth 40 with 30 matches and 8 mismatches gives 75.0 and 20.0. A depth
			// of 0 divides by zero in float and prints NaN or Infinity.
			float matchFrac = 100f*match/dp;
			float mmFrac = 100f*totalMM/dp;
			bw.write("\t"+match+"\t"+matchFrac);
			bw.write("\t"+totalMM+"\t"+mmFrac);
			for (int k=0; k<4; k++) {
				bw.write("\t"+mmCounts[k]);				
			}
			for (int k=0; k<4; k++) {
				// Rows with fewer than 10 mismatches get no share columns, so rows in the output
				// can differ in column count.
				if (totalMM>=10) {
					bw.write("\t"+(100f*mmCounts[k]/totalMM));
				}
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * For each name in namesFile, reads its read1 and read2 tag tables and writes two tables over
	 * every length seen anywhere: raw counts to lenStats.txt, and counts divided by that file's
	 * total to lenStatsNorm.txt.
	 */
	public void analyzeDistributions(String namesFile) throws IOException {
		AbstractList<String> names = OutputUtilities.readIds(namesFile);
		Set<Integer> allLengths = new TreeSet<Integer>();
		Map[] lengthDistrib1 = new Map[names.size()];
		Map[] lengthDistrib2 = new Map[names.size()];
		int[] totals1 = new int[names.size()];
		int[] totals2 = new int[names.size()];
		for (int ind=0; ind<names.size(); ind++) {
			String name = names.get(ind);
			String[][] table1 = OutputUtilities.readStringTable(name+".read1.tags.txt",false);
			String[][] table2 = OutputUtilities.readStringTable(name+".read2.tags.txt",false);
			lengthDistrib1[ind] = new TreeMap<Integer,Integer>();
			lengthDistrib2[ind] = new TreeMap<Integer,Integer>();
			// The totals start at zero and each index is visited once, so += acts as plain
			// assignment.
			totals1[ind] += processTable(table1, lengthDistrib1[ind]);
			totals2[ind] += processTable(table2, lengthDistrib2[ind]);
			allLengths.addAll(lengthDistrib1[ind].keySet());
			allLengths.addAll(lengthDistrib2[ind].keySet());			
		}		
		BufferedWriter bw = OutputUtilities.openOutput("lenStats.txt");		
		BufferedWriter bwNorm = OutputUtilities.openOutput("lenStatsNorm.txt");			
		bw.write("Length");
		bwNorm.write("Length");
		for (String name: names) {
			bw.write("\t"+name+".R1");
			bwNorm.write("\t"+name+".R1");
			bw.write("\t"+name+".R2");
			bwNorm.write("\t"+name+".R2");
			
		}
		bw.write("\n");		
		bwNorm.write("\n");		
		for (int len : allLengths) {
			bw.write(String.valueOf(len));
			bwNorm.write(String.valueOf(len));
			for (int ind=0; ind<names.size(); ind++) {
				// A length absent for one sample writes 0 in both tables; e.g. 50 tags of a length
				// out of 200 total writes 50 and 0.25.
				if (lengthDistrib1[ind].containsKey(len)) {
					bw.write("\t"+lengthDistrib1[ind].get(len));
					bwNorm.write("\t"+(1f*(Integer)lengthDistrib1[ind].get(len) /totals1[ind]));				
				} else {
					bw.write("\t0");
					bwNorm.write("\t0");					
				}
				if (lengthDistrib2[ind].containsKey(len)) {
					bw.write("\t"+lengthDistrib2[ind].get(len));
					bwNorm.write("\t"+(1f*(Integer)lengthDistrib2[ind].get(len) /totals2[ind]));					
				} else {
					bw.write("\t0");
					bwNorm.write("\t0");
				}
			}
			bw.write("\n");
			bwNorm.write("\n");			
		}
		bw.close();
		bwNorm.close();
	}
	
	/**
	 * Each row's first column, once trimmed, holds a count and a tag separated by one space; the
	 * tag's length gets the count added in lenthDistrib. Rows with fewer than two tokens or an 'N'
	 * in the tag are skipped; e.g. "12 ACGTAC" adds 12 at length 6. It returns the sum of counted
	 * tags.
	 */
	protected int processTable(String[][] table, Map<Integer,Integer> lenthDistrib) throws IOException {
		int totalOut =0;
		for (String[] row : table) {
			String[] toks = row[0].trim().split(" ");
			if (toks.length < 2 || toks[1].indexOf("N") > -1) {
			} else {
				int count = Integer.parseInt(toks[0]);
				CollectionUtil.incCountMap(lenthDistrib, toks[1].length(), count);
				totalOut +=count;
			}
		}
		return totalOut;
	}
	
	/**
	 * args[0] selects the command; at least one argument is required, and an unknown command does
	 * nothing. filter_reads takes three comma-separated file lists and an output prefix. The other
	 * commands take input and output paths in the order their methods declare.
	 */
	public static final void main(String[] args) throws IOException {
		MALAT1Analyze script = new MALAT1Analyze();
		if (args[0].equals("analyze_distribs")) {
			script.analyzeDistributions(args[1]);
		} else if (args[0].equals("filter_reads")) {
			script.analyzePairedReads(args[1].split(","),args[2].split(","),args[3].split(","), args[4]);
		} else if (args[0].equals("analyze_mpileup")) {
			script.analyzeMPileUp(args[1],args[2]);
		} else if (args[0].equals("add_umi_counts")) {
			script.addUmiSam(args[1], args[2], args[3]);
		}
	}


}
