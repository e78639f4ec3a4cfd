package scripts.lincs;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import scripts.ScriptBase;
import scripts.lincs.global.PrepareCombinedLincTables;
import scripts.lincs.util.FetchExonUnion;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * A collection of scripts and analysis pipelines for lincRNA origin analyses, and other analyses to do with lincRNAs.
 *
 */
public class LincRNAOriginAnalysis extends ScriptBase {
	/**
	 * Links human and mouse synteny rows that share a lost gene. Each row's lost-transcript lists
	 * in six key species are translated to gene IDs (ENSG). Two index passes build gene-to-row
	 * maps for each species, and two lookup passes then collect, for every row of one species, the
	 * row keys (column 0) of the other species that share any such gene. The two resulting maps
	 * are written as humanInMouse.txt and mouseInHuman.txt, and matched/total counts are printed.
	 */
	public void analyzeHumanMouseShared() throws IOException {
		String[][] syntenyCompiledHG = OutputUtilities.readStringTable("syntenyCombined.table.txt", true);
		List<String> syntenyHeadersHG = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] syntenyCompiledMM = OutputUtilities.readStringTable("syntenyCombined_mm.table.txt", true);
		List<String> syntenyHeadersMM = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// One transcript-to-gene map per key species, loaded from "<spec>.enst2ensg.txt". A
		// transcript is only resolved against the map of the species whose column it came from.
		Map<String, Map<String, String>> enst2ensg = new HashMap<String, Map<String,String>>();
		String[] keySpecies = new String[] {"cf3","md5","gg4","ac2","xt3","lc1"};
		for (String spec : keySpecies) {
			enst2ensg.put(spec, TranslationUtilities.loadMapping(spec+".enst2ensg.txt"));
		}
		// Gene ID to the set of row keys whose lost genes include it. These maps are filled
		// completely before the lookup passes below, which need the other species' full index.
		Map<String, Set<String>> allHumanGLCPs = new TreeMap<String, Set<String>>();
		Map<String, Set<String>> allMouseGLCPs = new TreeMap<String, Set<String>>();

		for (String[] syntenyRowHG : syntenyCompiledHG) {
			for (String spec : keySpecies) {
				// The column holds a bracketed, comma-space list such as "[ENST1, ENST2]".
				// Stripping the brackets and splitting gives the individual IDs. An empty list
				// "[]" leaves a single empty-string token in the set.
				Set<String> ensts = new TreeSet<String>(Arrays.asList(syntenyRowHG[syntenyHeadersHG.indexOf(spec+".lost_genes IDs")].replace("[", "").replace("]", "").split(", ")));
				for (String ensg : TranslationUtilities.translate(ensts, enst2ensg.get(spec))) {
					CollectionUtil.addToMultiMap(ensg, syntenyRowHG[0], allHumanGLCPs);
				}
			}
		}
		// Same indexing for the mouse table. Its column names carry the "_mm" suffix, so the human
		// header names cannot be reused here.
		for (String[] syntenyRowMM : syntenyCompiledMM) {
			for (String spec : keySpecies) {
				Set<String> ensts = new TreeSet<String>(Arrays.asList(syntenyRowMM[syntenyHeadersMM.indexOf(spec+".lost_genes_mm IDs")].replace("[", "").replace("]", "").split(", ")));
				for (String ensg : TranslationUtilities.translate(ensts, enst2ensg.get(spec))) {
					CollectionUtil.addToMultiMap(ensg, syntenyRowMM[0], allMouseGLCPs);
				}
			}
		}
		
		Set<String> allHuman = new TreeSet<String>();
		Set<String> allMouse = new TreeSet<String>();
		Map<String, Set<String>> mouseInHuman = new TreeMap<String, Set<String>>();
		Map<String, Set<String>> humanInMouse = new TreeMap<String, Set<String>>();
		
		// Lookup pass for human rows: every lost gene that also occurs in the mouse index
		// contributes all mouse row keys filed under it, pooled across the six key species.
		for (String[] syntenyRowHG : syntenyCompiledHG) {
			Set<String> found = new TreeSet<String>();
			for (String spec : keySpecies) {
				Set<String> ensts = new TreeSet<String>(Arrays.asList(syntenyRowHG[syntenyHeadersHG.indexOf(spec+".lost_genes IDs")].replace("[", "").replace("]", "").split(", ")));
				Set<String> ensgs = TranslationUtilities.translate(ensts, enst2ensg.get(spec));
				for (String ensg : CollectionUtil.getOverlap(ensgs, allMouseGLCPs.keySet())) {
					found.addAll(allMouseGLCPs.get(ensg));
				}	
			}
			// A row with no shared gene is still counted in allHuman but gets no map entry, so the
			// printed ratio is matched rows over all rows, e.g. 40/250.
			if (!found.isEmpty()) {humanInMouse.put(syntenyRowHG[0], found);}
			allHuman.add(syntenyRowHG[0]);
		}
		System.out.println(humanInMouse.size()+"/"+allHuman.size()+" human GLCP-derived found in mouse");
		OutputUtilities.writeConversionMultiMap(humanInMouse, "humanInMouse.txt");
		
		// Mirror pass for mouse rows against the human index built above.
		for (String[] syntenyRowMM : syntenyCompiledMM) {
			Set<String> found = new TreeSet<String>();
			for (String spec : keySpecies) {
				Set<String> ensts = new TreeSet<String>(Arrays.asList(syntenyRowMM[syntenyHeadersMM.indexOf(spec+".lost_genes_mm IDs")].replace("[", "").replace("]", "").split(", ")));
				Set<String> ensgs = TranslationUtilities.translate(ensts, enst2ensg.get(spec));
				for (String ensg : CollectionUtil.getOverlap(ensgs, allHumanGLCPs.keySet())) {
					found.addAll(allHumanGLCPs.get(ensg));
				}	
			}
			if (!found.isEmpty()) {mouseInHuman.put(syntenyRowMM[0], found);}
			allMouse.add(syntenyRowMM[0]);
		}
		System.out.println(mouseInHuman.size()+"/"+allMouse.size()+" mouse GLCP-derived found in human");
		OutputUtilities.writeConversionMultiMap(mouseInHuman, "mouseInHuman.txt");
		
				
	}
	
	/**
	 * Pairs human XLOCs with mouse XLOCs from two sources, shared conservation clusters and the
	 * synteny pairs in humanInMouse.txt. For each human XLOC it finds the tissues where it is
	 * expressed at or above 0.2 in any column, does the same for each mouse partner, and writes
	 * one line per partner that shares at least one tissue name. Human XLOCs are admitted only if
	 * listed in xlocsInMouse.txt.
	 */
	public void analyzeLncRNAConservationOfExpression() throws IOException {
		Set<String> xlocsHuman = new HashSet<String>(OutputUtilities.readIds("/home/labs/labgroup/shared/data/lincOrigins/xlocsInMouse.txt"));
		Map<String, Map<String,String>> humanToMouse = new HashMap<String, Map<String,String>>();
		String[][] clusterTable = OutputUtilities.readStringTable("Roe_clusters.txt",true);
		List<String> clusterHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] hgExpTable = OutputUtilities.readStringTable("/home/labs/labgroup/shared/data/combinedTables/hg19.combinedTable.txt",true);
		List<String> hgExpHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> hgXLOCMap = new HashMap<String, String[]>();
		// Column 1 of the combined table holds transcript tokens joined by "$$$", each
		// '|'-separated with the XLOC in the third field. Every XLOC of a row points to that whole
		// row. If an XLOC appears in two rows, the later row wins.
		for (String[] row : hgExpTable) {
			for (String tok : row[1].split(Pattern.quote("$$$"))) {
				String xloc = tok.split("\\|")[2];
				hgXLOCMap.put(xloc, row);
			}
		}
		String[][] mmExpTable = OutputUtilities.readStringTable("/home/labs/labgroup/shared/data/combinedTables/mm9.combinedTable.txt",true);
		List<String> mmExpHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> mmXLOCMap = new HashMap<String, String[]>();
		for (String[] row : mmExpTable) {
			for (String tok : row[1].split(Pattern.quote("$$$"))) {
				String xloc = tok.split("\\|")[2];
				mmXLOCMap.put(xloc, row);
			}
		}
		Map<String, Collection<Integer>> humanTissues = new TreeMap<String, Collection<Integer>>();
		// Renames sample labels to shared tissue names, so human and mouse columns can be matched
		// by name. For example, mouse "CNSE14", "CNSE18" and "Cbellum" all become "Brain", and
		// "Lgint" becomes "Colon". Labels not listed keep their own name.
		Map<String, String> transMap = new TreeMap<String, String>();
		transMap.put("WBrainE14half", "Brain");
		transMap.put("LiverE18", "Liver");
		transMap.put("LiverE14", "Liver");
		transMap.put("LiverE14half", "Liver");
		transMap.put("Duod", "Duodenum");
		transMap.put("Lgint", "Colon");
		transMap.put("Smint", "Small_intestine");
		transMap.put("CNSE11half", "Brain");
		transMap.put("CNSE14", "Brain");
		transMap.put("CNSE18", "Brain");
		transMap.put("Cbellum", "Brain");
		transMap.put("Flobe", "Brain");
		transMap.put("TestisDoe", "Testis");
		// Groups expression columns by tissue name. Columns with either human prefix (8 and 4
		// characters long) fold into the same tissue key, so two columns both named "Liver" after
		// their prefixes share one entry holding both indices.
		for (int i = 0; i < hgExpHeaders.size(); i++) {
			if (hgExpHeaders.get(i).startsWith("BodyMap/")) {
				String tissue = hgExpHeaders.get(i).substring(8);
				if (transMap.containsKey(tissue)) {tissue = transMap.get(tissue);}
				if (!humanTissues.containsKey(tissue)) {humanTissues.put(tissue, new ArrayList<Integer>());}
				humanTissues.get(tissue).add(i);
			}
			if (hgExpHeaders.get(i).startsWith("HPA/")) {
				String tissue = hgExpHeaders.get(i).substring(4);
				if (transMap.containsKey(tissue)) {tissue = transMap.get(tissue);}
				if (!humanTissues.containsKey(tissue)) {humanTissues.put(tissue, new ArrayList<Integer>());}
				humanTissues.get(tissue).add(i);
			}
		}
		Map<String, Collection<Integer>> mouseTissues = new TreeMap<String, Collection<Integer>>();
		// Only mouse columns with the 5-character "CSHL/" prefix are used.
		for (int i = 0; i < mmExpHeaders.size(); i++) {
			if (mmExpHeaders.get(i).startsWith("CSHL/")) {
				String tissue = mmExpHeaders.get(i).substring(5);
				if (transMap.containsKey(tissue)) {tissue = transMap.get(tissue);}
				if (!mouseTissues.containsKey(tissue)) {mouseTissues.put(tissue, new ArrayList<Integer>());}
				mouseTissues.get(tissue).add(i);
			}
		}
		// The "Human" and "Mouse" cluster cells list transcripts joined by "$|$". A token with
		// fewer than three '|' fields carries no XLOC and is skipped.
		for (String[] clusterRow: clusterTable) {
			for (String tok : clusterRow[clusterHeaders.indexOf("Human")].split(Pattern.quote("$|$"))) {
				if (tok.split("\\|").length>=3) {
					String xlocHuman = tok.split("\\|")[2];
					// Once a human XLOC qualifies, every mouse XLOC of the same cluster row is
					// paired with it. The pair is labelled with the cluster ID from column 0.
					if (xlocsHuman.contains(xlocHuman)) {
						for (String tok2 : clusterRow[clusterHeaders.indexOf("Mouse")].split(Pattern.quote("$|$"))) {
							if (tok2.split("\\|").length>=3) {
								String xlocMouse = tok2.split("\\|")[2];
								if (!humanToMouse.containsKey(xlocHuman)) {humanToMouse.put(xlocHuman, new TreeMap<String, String>());}
								humanToMouse.get(xlocHuman).put(xlocMouse, "ConservationCluster#"+clusterRow[0]);
							}
						}
					}
				}
			}
		}
		System.out.println(humanToMouse.size()+"/"+xlocsHuman.size()+" XLOCs mapped to mouse XLOCs");
		Map<String, Set<String>> corresponding = TranslationUtilities.loadMultiMapping("humanInMouse.txt");
		// Synteny pairs are added after the cluster pairs. A pair found by both sources keeps only
		// the later label, "Syntenic with the same GLCP", because put overwrites.
		for (String xlocHuman : corresponding.keySet()) {
			for (String xlocMouse : corresponding.get(xlocHuman)) {
				if (!humanToMouse.containsKey(xlocHuman)) {humanToMouse.put(xlocHuman, new TreeMap<String, String>());}
				humanToMouse.get(xlocHuman).put(xlocMouse, "Syntenic with the same GLCP");
			}
		}
		Set<String> allHumanTissues = new TreeSet<String>(); 
		Set<String> allMouseTissues = new TreeSet<String>();
		int withMatchingTissue = 0;
		// Expression cut-off. An empty cell counts as not expressed. A tissue counts if any of its
		// columns reaches the cut-off, e.g. values "0.1" and "0.3" make the tissue expressed. A
		// non-numeric cell makes parseFloat throw.
		float minExp = (float) 0.2;
		BufferedWriter bwOutput = OutputUtilities.openOutput("expressionConservation.txt");
		for (String xlocHuman : humanToMouse.keySet()) {
			Map<String, Set<String>> matchingTissue = new TreeMap<String, Set<String>>();
			// A human XLOC without an expression row is skipped, but it stays in humanToMouse, so
			// it still counts in the denominator of the final percentage.
			if (!hgXLOCMap.containsKey(xlocHuman)) {
				System.out.println("Missing human expression for "+xlocHuman);
				continue;
			}
			Set<String> myHumanTissues = new TreeSet<String>();
			String[] humanStats = hgXLOCMap.get(xlocHuman);
			for (String tissue : humanTissues.keySet()) {
				for (int ind : humanTissues.get(tissue)) {
					if (!(humanStats[ind].equals("")) && Float.parseFloat(humanStats[ind]) >= minExp) {
						myHumanTissues.add(tissue);
					}
				}
			}
			allHumanTissues.addAll(myHumanTissues);
			for (String xlocMouse : humanToMouse.get(xlocHuman).keySet()) {
				if (!mmXLOCMap.containsKey(xlocMouse)) {
					System.out.println("Missing mouse expression for "+xlocMouse);
					continue;
				}
				String[] mouseStats = mmXLOCMap.get(xlocMouse);
				Set<String> myMouseTissues = new TreeSet<String>();
				for (String tissue : mouseTissues.keySet()) {
					for (int ind : mouseTissues.get(tissue)) {
						if (!(mouseStats[ind].equals("")) && Float.parseFloat(mouseStats[ind]) >= minExp) {
							myMouseTissues.add(tissue);
						}
					}
				}
				allMouseTissues.addAll(myMouseTissues);
				// For each mouse partner, keeps only the tissues it shares with the human XLOC.
				// Partners with no shared tissue are left out of matchingTissue.
				if (CollectionUtil.sizeOverlap(myHumanTissues, myMouseTissues)>0) {
					matchingTissue.put(xlocMouse, CollectionUtil.getOverlap(myHumanTissues, myMouseTissues));
				}
			}
			if (!matchingTissue.isEmpty()) {
				for (String xlocMouse : matchingTissue.keySet()) {
					bwOutput.write(xlocHuman);
					// The second column intersects the human tissues with allMouseTissues, which
					// at this point holds every mouse tissue seen so far in the loop, including
					// those of earlier human XLOCs.
					bwOutput.write("\t"+CollectionUtil.getOverlap(myHumanTissues, allMouseTissues));
					bwOutput.write("\t"+humanToMouse.get(xlocHuman).get(xlocMouse));
					bwOutput.write("\t"+xlocMouse);
					bwOutput.write("\t"+CollectionUtil.getOverlap(myHumanTissues, matchingTissue.get(xlocMouse)));
					bwOutput.write("\n");
				}
				// Counts human XLOCs with at least one matching partner, not human-mouse pairs. A
				// human XLOC with three matching partners writes three lines but adds 1 here.
				withMatchingTissue++;
			}
			
		}
		bwOutput.close();
		// Float arithmetic, so 45 of 120 prints 37.50%. An empty humanToMouse gives 0/0, which
		// prints NaN.
		System.out.println(withMatchingTissue+"/"+humanToMouse.size()+" are expressed in matching tissues "+String.format("%3.2f%%", 100f*withMatchingTissue/humanToMouse.size()));
		System.out.println("Human:");
		// Lists every tissue name seen in each species, starred when the other species also has
		// it, showing which names actually line up across species.
		for (String humanTissue : allHumanTissues) {
			System.out.println(humanTissue+" "+(allMouseTissues.contains(humanTissue)?"*":""));
		}
		System.out.println("Mouse:");
		for (String mouseTissue : allMouseTissues) {
			System.out.println(mouseTissue+" "+(allHumanTissues.contains(mouseTissue)?"*":""));
		}
	}

	/**
	 * Analyze lncRNA conservation across species.
	 *
	 */
	public void analyzeLncRNAConservation(String lincFile, String faFile) throws Exception {
		//Load the genome sequence
		TwoBitParser tbp = new TwoBitParser(new File(faFile));
		// Splits the human synteny rows by whether "mm9" appears in their sequence-similar species
		// list. The transcripts of XLOCs lacking mouse similarity go to notInMouse.bed and
		// notInMouse.fa, and XLOCs with mouse similarity go to xlocsInMouse.txt. Per-species row
		// counts are printed as percentages. The mouse table is then split the same way by "hg19",
		// producing xlocsInHuman.txt.
		String[][] syntenyCompiled = OutputUtilities.readStringTable("syntenyCombined.table.txt", true);
		List<String> syntenyHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), lincFile, true, lincFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		Set<String> XLOCsNotInMouse = new TreeSet<>();
		Set<String> XLOCsInMouse = new TreeSet<>();
		Map<String, Integer> specCount = new TreeMap<>();
		// The species cell is a bracketed list such as "[mm9, gg4]". Each species listed
		// increments specCount, and the printed share is its count over all rows, e.g. 30 of 120
		// rows prints 25.00%.
		for (String[] table : syntenyCompiled) {
			String consStr = table[syntenyHeaders.indexOf("ClusterSeqSimilarSpecies")];
			Set<String> mySpecs = new TreeSet<>();
			for (String spec : consStr.replace("[", "").replace("]", "").split(", ")) {
				mySpecs.add(spec);
				CollectionUtil.incCountMap(specCount, spec);
			}
			if (!mySpecs.contains("mm9")) {XLOCsNotInMouse.add(table[0]);} else {XLOCsInMouse.add(table[0]);}
		}
		BasicSequenceContainer notInMouseSeqs = new BasicSequenceContainer();
		LocatedGeneDb notInMouse = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		// setCurrentSequence selects the chromosome before any sequence of its genes is read
		// through loadSequence.
		for (String chr : lincs.getChrNames()) {
			tbp.setCurrentSequence(chr);
			for (LocatedGene gene : lincs.getGenesByChr(chr)) {
				// Every transcript whose XLOC (third identifier field) lacks mouse similarity is
				// kept, together with its genomic sequence.
				String xloc = gene.getIdentifier().split("\\|")[2];
				if (XLOCsNotInMouse.contains(xloc)) {
					notInMouse.addGene(gene);
					notInMouseSeqs.addSequence(new BasicSequence(gene.getIdentifier(), LincUtils.loadSequence(tbp, gene, null, null)));
				}
			}
			tbp.close();
		}
		OutputUtilities.writeIds(XLOCsInMouse, "xlocsInMouse.txt");
		LincUtils.writeBEDFile(notInMouse, "notInMouse.bed", "");
		notInMouseSeqs.writeSequences("notInMouse.fa");
		for (String spec : specCount.keySet()) {
			System.out.println(spec + "\t" + specCount.get(spec) + "\t" + String.format("%3.2f", 100.0f*specCount.get(spec)/syntenyCompiled.length) + "%");
		}
		// The mouse pass reuses specCount, so its species counts add onto the human ones; these
		// counts are not printed again.
		syntenyCompiled = OutputUtilities.readStringTable("syntenyCombined_mm.table.txt", true);
		syntenyHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Mouse lincRNAs are read from a fixed uncompressed BED. Only the XLOC split from the
		// table is written out.
		lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/grouplab/shared/ucsctracks/mm9/merge_v4.lincs.f1.pure.bed", true, CompressionType.UNCOMPRESSED,"\t");
		Set<String> XLOCsNotInHuman = new TreeSet<>();
		Set<String> XLOCsInHuman = new TreeSet<>();
		for (String[] table : syntenyCompiled) {
			String consStr = table[syntenyHeaders.indexOf("ClusterSeqSimilarSpecies")];
			Set<String> mySpecs = new TreeSet<>();
			for (String spec : consStr.replace("[", "").replace("]", "").split(", ")) {
				mySpecs.add(spec);
				CollectionUtil.incCountMap(specCount, spec);
			}
			if (!mySpecs.contains("hg19")) {XLOCsNotInHuman.add(table[0]);} else {XLOCsInHuman.add(table[0]);}
		}
		OutputUtilities.writeIds(XLOCsInHuman, "xlocsInHuman.txt");
	}

	/**
	 * Annotate a merged lncRNA table with overlapping GENCODE transcripts, translation evidence and conservation beyond the first exon.
	 */
	public void annotateMergedTable(String tableFile, String specName, String columnAnnotationFile, String conservedBeyondFile, String outFile) throws IOException {
		// ORF calls; they are consulted only for hg19, to flag lncRNA exons covered by a called
		// coding region on the same strand.
		LocatedGeneDb orfs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/grouplab/shared/data/human/ribo/ORF_calls_mono_unscaled_rdlen_W_histop_ATG100_20150322_all_ORFs.sbed");
		//Load the Ohler-associated lncRNAs
		SortedSet<String> ohlerIDsRaw = new TreeSet<>(OutputUtilities.readIds("/home/labs/grouplab/shared/data/lincOrigins/ohler_w_ORF_hek.txt",3));
		// Transcript IDs from two lists, read from column 3. They are compared below against
		// GENCODE IDs with the part from the first '_' onward removed.
		ohlerIDsRaw.addAll(OutputUtilities.readIds("/home/labs/grouplab/shared/data/lincOrigins/ohler_w_ORF_gao.txt",3));
		LocatedGeneDb gencode = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		Set<String> conservedBeyond = new HashSet<>(OutputUtilities.readIds(conservedBeyondFile));
		Map<String, Set<LocatedGene>> geneToTrans = new HashMap<>();
		// The GENCODE annotation is chosen by species name. For any other species, gencode stays
		// an empty database, so the chromosome check below skips every gene and the GENCODE
		// columns stay empty.
		if (specName.equals("mm10")) {
			gencode = LincUtils.parseCuffMergeGTF("/home/labs/grouplab/shared/data/mouse/gencode.vM10.annotation.gtf", CompressionType.UNCOMPRESSED, geneToTrans);
		} else if (specName.equals("hg19")) {
			gencode = LincUtils.parseCuffMergeGTF("/home/labs/grouplab/user1/data/human/gencode.v25lift37.annotation.gtf",CompressionType.UNCOMPRESSED, geneToTrans);
			System.out.println(gencode.getGeneByID("ENST00000538519.3_1").getProps());
		}
		LocatedGeneDb lncDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "aux/" + specName + ".consLincs.bed.gz", true, CompressionType.GZIP, "\t");
		String[][] table = OutputUtilities.readStringTable(tableFile, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Each row of the column annotation file describes one output column. Field 0 is the
		// source header, field 1 the output header, field 2 is "TRUE" when species codes should be
		// replaced by common names, and an optional field 3 names an mm10 source column.
		String[][] columnAnnot = OutputUtilities.readStringTable(columnAnnotationFile, false);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		boolean first = true;
		// Writes the output header. The six new columns are inserted just before the third
		// annotated column (colInd 2), so they sit between the second and third annotated columns;
		// the data loop below inserts them at the same spot.
		for (int colInd=0;colInd < columnAnnot.length;colInd++) {
			String[] row = columnAnnot[colInd];
			if (colInd == 2) {
				bw.write("\tGENCODE transcript IDs\tGENCODE gene IDs\tGENCODE symbols\tConservation beyond first exon\tTranslated regions in HFF\tTranslated regions in HEK293");
			}
			if (!first) {bw.write("\t");}
			first = false;
			bw.write(row[1]);
		}
		bw.write("\n");
		BufferedWriter bwWithOrf = OutputUtilities.openOutput(specName + ".withOrf.txt");
		for (String[] row : table) {
			Set<String> gencodeIDs = new TreeSet<>();
			Set<String> gencodeGenes = new TreeSet<>();
			Set<String> gencodeSymbols = new TreeSet<>();
			Set<String> translatedRegionsHFF = new TreeSet<>();
			boolean translatedOhler = false;
			// Column 1 is a bracketed ID list; the brackets are cut with substring and the IDs
			// split on ", ". Each ID is looked up in the conserved lncRNA BED.
			for (String id : row[1].substring(1, row[1].length()-1).split(", ")) {
				LocatedGene gene = lncDB.getGeneByID(id);
				// For hg19, each same-strand ORF whose CDS overlaps the lncRNA exons is logged to
				// <spec>.withOrf.txt and recorded as "chr:cdsStart-cdsEnd".
				if (specName.equals("hg19") && orfs.getChrNames().contains(gene.getChrName())) {
					for (LocatedGene orfGene : orfs.getGenesByChr(gene.getChrName())) {
						if (orfGene.getOrientation() == gene.getOrientation() && orfGene.getCDSExonOverlap(gene) > 0) {
							bwWithOrf.write(row[0] + "\t" + gene.getIdentifier() + "\t" + orfGene.getIdentifier() + "\t" +  gene.getPositionString() + "\n");
							translatedRegionsHFF.add(orfGene.getChrName() + ":" + orfGene.getCdsStart() + "-" + orfGene.getCdsEnd());
						}
					}
				}
				if (!gencode.getChrNames().contains(gene.getChrName())) {continue;}
				for (LocatedGene gencodeGene : gencode.getGenesByChr(gene.getChrName())) {
					// A GENCODE transcript matches only if it is on the same strand, has no coding
					// exonic length, and shares at least 200 exonic bases with the lncRNA.
					if (gene.getOrientation() == gencodeGene.getOrientation() && gencodeGene.getCDSExonicLength() == 0L && gencodeGene.getExonOverlap(gene) >= 200) {
						if (ohlerIDsRaw.contains(gencodeGene.getIdentifier().split("_")[0])) {translatedOhler = true;} //compare IDs without the suffix after '_'
						gencodeIDs.add(gencodeGene.getIdentifier());
						gencodeGenes.add(gencodeGene.getName());
						if (gencodeGene.getProp("gene_name") != null) {gencodeSymbols.add(gencodeGene.getProp("gene_name"));}
					}
				}
			}
			// Data columns follow the same order as the header. first is reset so that no tab
			// precedes the first cell of each line.
			first = true;
			for (int colInd=0;colInd < columnAnnot.length;colInd++) {
				String[] annotRow = columnAnnot[colInd];
				if (colInd == 2) {
					// A TreeSet prints as "[a, b]"; cutting the first and last characters leaves
					// "a, b", and an empty set leaves "".
					bw.write("\t" + gencodeIDs.toString().substring(1,gencodeIDs.toString().length()-1));
					bw.write("\t" + gencodeGenes.toString().substring(1,gencodeGenes.toString().length()-1));
					bw.write("\t" + gencodeSymbols.toString().substring(1,gencodeSymbols.toString().length()-1));
					bw.write("\t" + conservedBeyond.contains(row[0]));
					bw.write("\t" + translatedRegionsHFF.toString());
					bw.write("\t" + translatedOhler);
				}
				if (!first) {bw.write("\t");}
				first = false;
				String colName = annotRow[0];
				// For mm10, a non-empty fourth field replaces the source column name, so one
				// annotation file can serve both species.
				if (annotRow.length > 3 && specName.equals("mm10") && !annotRow[3].equals("")) {
					colName = annotRow[3];
				}
				// The separating tab has already been written, so a missing column yields an empty
				// cell and the columns stay aligned with the header.
				if (headers.indexOf(colName) == -1) {
					System.err.println("Missing column for " + colName);
					continue;
				}
				String str = row[headers.indexOf(colName)];
				// Flagged columns lose their brackets and have species codes replaced, e.g. "[gg4,
				// cf3]" becomes "Chicken, Dog".
				if (annotRow.length > 2 && annotRow[2].equals("TRUE")) {
					str = str.replace("[", "");
					str = str.replace("]", "");
					str = str.replace("gg4", "Chicken");
					str = str.replace("ac2", "Lizard");
					str = str.replace("cf3", "Dog");
					str = str.replace("lc1", "Coelacanth");
					str = str.replace("md5", "Opossum");
					str = str.replace("xt3", "X. tropicalis");
				}
				bw.write(str);
			}
			bw.write("\n");
		}
		bw.close();
		bwWithOrf.close();
	}

	/**
	 * Compute the longest ORF and the longest ATG-initiated ORF of each sequence in a FASTA file.
	 * @param faFile Input sequences.
	 * @param outFile Output file
	 */
	public void computeLongestORFs(String faFile, String outFile) throws IOException {
		// For every FASTA record, finds the longest stop-free stretch in any of three frames and
		// the longest stretch starting at an ATG recorded for a stop. It writes the header, the
		// sequence length and both lengths.
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, faFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		int count = 0;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String header : seqs.getAllHeaders()) {
			// count is tested before it is incremented, so progress prints at 1/N, 101/N, 201/N
			// and so on.
			if ((count++ % 100) == 0) {System.out.println(count + "/" + seqs.size());}
			String fullSeq = seqs.getSequence(header).iterator().next().getSeq();
			// Per-frame stop, start-codon and stop-to-start lists, three slots each, filled by
			// RPFAnalysis.extractORFs.
			AbstractList<Long>[] stops = new AbstractList[3];
			AbstractList<Long>[] atgs = new AbstractList[3];
			AbstractList<Long>[] ctgs = new AbstractList[3];
			AbstractList<Long>[] gtgs = new AbstractList[3];
			Map<Long, Long>[] stop2atg = new Map[3];
			Map<Long, Long>[] stop2ctg = new Map[3];
			Map<Long, Long>[] stop2gtg = new Map[3];
			for (int k=0;k < 3;k++) {
				stops[k] = new ArrayList<>();
				atgs[k] = new ArrayList<>();
				ctgs[k] = new ArrayList<>();
				gtgs[k] = new ArrayList<>();
				stop2atg[k] = new HashMap<>();
				stop2ctg[k] = new HashMap<>();
				stop2gtg[k] = new HashMap<>();
			}
			// Identity position map: positions reported back by extractORFs are plain indices into
			// fullSeq, so they can be subtracted from its length directly.
			Map<Integer, Long> fakePos2Pos = new HashMap<>();
			for (int k=0;k < fullSeq.length();k++) {fakePos2Pos.put(k, (long)k);}
			RPFAnalysis.extractORFs(fullSeq, stops, atgs, ctgs, gtgs, fakePos2Pos, stop2atg, stop2ctg, stop2gtg);
			long maxATGORF = 0, maxORF = 0, maxORFStart = 0, maxORFStop = 0;
			int maxORFFrame = -1, maxATGORFFrame = -1;
			long maxATGORFStart = 0, maxATGORFStop = 0;
			for (int frame=0;frame < 3;frame++) {
				// Each frame scans its stops in list order. A stretch runs from curStart to the
				// stop, then restarts three bases after it (one codon). Example: stops at 30 and
				// 90 give stretches of 30 and 57.
				long curStart = 0;
				for (int stopInd=0;stopInd < stops[frame].size();stopInd++) {
					long stop = stops[frame].get(stopInd);
					if (stop - curStart > maxORF) {
						maxORF = stop - curStart; maxORFStart = curStart; maxORFStop = stop; maxORFFrame = frame;
					}
					// A value of -1 marks a stop with no start codon recorded. Otherwise the ORF
					// runs from that ATG to the stop, e.g. ATG at 12 and stop at 90 give 78.
					if (stop2atg[frame].get(stop) != -1) { //Record maximal ATG there and move on
						long atg = stop2atg[frame].get(stop);
						if (stop - atg > maxATGORF) {
							maxATGORF = stop - atg; maxATGORFFrame = frame; maxATGORFStart = atg; maxATGORFStop = stop;
						}
					}
					curStart = stop + 3;
				}
				//After last stop codon record longest ORF as well
				if (fullSeq.length() - curStart > maxORF) {
					maxORF = fullSeq.length() - curStart; maxORFStart = curStart; maxORFStop = fullSeq.length();
					maxORFFrame = frame;
				}
				// An ATG recorded under key -1 has no downstream stop in this frame, so its ORF is
				// measured to the end of the sequence.
				if (stop2atg[frame].containsKey(-1L)) {
					long atg = stop2atg[frame].get(-1L);
					if (fullSeq.length() - atg > maxATGORF) {
						maxATGORF = fullSeq.length() - atg; maxATGORFStart = atg; maxATGORFStop = fullSeq.length();
						maxATGORFFrame = frame;
					}
				}
			}
			// Only the two lengths are written; the starts, stops and frames tracked above are
			// not.
			bw.write(header + "\t" + fullSeq.length() + "\t" + maxORF + "\t" + maxATGORF + "\n");
		}
		bw.close();
	}

	/**
	 * Classify pseudogenes as expressed and not expressed.
	 * @param rsemTable - RSEM results table.
	 * @param pseudoGeneBed - Pseudogene annotation file.
	 */
	public void identifyExpressedPseudogenes(String rsemTable, String pseudoGeneBed) throws IOException {
		// Splits the genes of a pseudogene BED by expression. A gene counts as expressed when the
		// largest value in its expression row is at least 1.0. It writes both ID lists and a
		// two-column status table named after the BED file.
		List<String> expressedENSGs = new ArrayList<>();
		List<String> notExpressedENSGs = new ArrayList<>();
		Map<String, String[]> expTable = OutputUtilities.loadTableMap(rsemTable, 1, true);
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), pseudoGeneBed, true, pseudoGeneBed.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		for (String chr : db.getChrNames()) {
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				// The gene ID is the second '|' field of the BED identifier. A gene with several
				// transcripts is classified once per transcript, so it can appear repeatedly in
				// the lists.
				String ensg = gene.getIdentifier().split("\\|")[1];
				if (!expTable.containsKey(ensg)) {System.err.println("Missing expression profile for " + ensg); continue;}
				String[] expRow = expTable.get(ensg);
				// The first cell of the expression row is skipped and the rest are parsed as
				// floats. An empty or non-numeric cell throws NumberFormatException.
				float[] expProf = new float[expRow.length-1];
				for (int k=1;k < expRow.length;k++) {
					expProf[k-1] = Float.parseFloat(expRow[k]);
				}
				if (VecCalc.getMax(expProf) >= 1.0f) {expressedENSGs.add(ensg);}
				else {notExpressedENSGs.add(ensg);}
			}
		}
		OutputUtilities.writeIds(expressedENSGs,pseudoGeneBed + ".expressed.txt");
		OutputUtilities.writeIds(notExpressedENSGs, pseudoGeneBed + ".notExpressed.txt");
		System.out.println(expressedENSGs.size() + " expressed ENSGs");
		System.out.println(notExpressedENSGs.size() + " not expressed ENSGs");
		BufferedWriter bwStatus = OutputUtilities.openOutput(pseudoGeneBed + ".expressionStatus.txt");
		bwStatus.write("ENSG\tExpression status\n");
		for (String ensg : expressedENSGs) {bwStatus.write(ensg + "\tExpressed\n");}
		for (String ensg : notExpressedENSGs) {bwStatus.write(ensg + "\tNot expressed\n");}
		bwStatus.close();
	}

	/**
	 * This is meant to convert the cryptic hmmer output into a simple table
	 * @param coreFile
	 * @throws IOException
	 */
	public void simplifyHmmerTables(String coreFile) throws IOException{
		// Reads the two whitespace-split tables "<core>.A.tblout" and "<core>.B.tblout" and writes
		// one line per hit. The line holds the first two '|' fields of column 2, the domain from
		// column 0 and the E-value from column 4. A column-2 value without a '|' makes the second
		// split index fail.
		BufferedWriter bw = OutputUtilities.openOutput(coreFile + ".txt");
		for(String db:new String[]{"A","B"}){
			for(String[] line:OutputUtilities.readStringTable(coreFile + "." + db + ".tblout", false, OutputUtilities.CompressionType.UNCOMPRESSED, "\\s+")){
				String geneid = line[2];
				String domain = line[0];
				String eVal = line[4];
				bw.write(geneid.split("\\|")[0] + "\t" + geneid.split("\\|")[1] + "\t" + domain + "\t" + eVal + "\n");
			}
		}
		bw.close();
	}
	/**
	 * Extracts from the peptide FASTA file the peptides encoded by the
	 * transcripts listed in lostENST
	 * @throws IOException
	 */
	public void extractPeptides(String peptideFA, String lostENST, String outName) throws IOException{
		// Keeps each peptide record whose second '|' header field is a listed transcript, and
		// writes the kept records to outName in input order.
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(peptideFA, peptideFA.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer outSeqs = new BasicSequenceContainer();
		Set<String> enstSet = new HashSet<String>(OutputUtilities.readIds(lostENST));

		for(BasicSequence seq:seqs.getSequences()){
			// Headers with fewer than two '|' fields are echoed to stderr. The lookup just below
			// still indexes the second field of every header.
			if(seq.getHeader().split("\\|").length<2) System.err.println(seq.getHeader());

			if(enstSet.contains(seq.getHeader().split("\\|")[1])){
				outSeqs.addSequence(seq);
			}
		}
		outSeqs.writeSequences(outName);
	}	
	
	/**
	 * Groups the lost transcripts into clusters of neighbouring genes (within maxDist)
	 * and reports the clusters whose members all share a single known family
	 * @throws IOException
	 */
	public void analyzeLostClusters(String lostENSTFile, String specName, long maxDist) throws IOException {
		// Groups the listed lost transcripts into runs of nearby genes on each chromosome and
		// prints every run of two or more with member names, family count, families and family
		// descriptions. A run counts as redundant when its members carry exactly one known family.
		AbstractList<String> enstList = OutputUtilities.readIds(lostENSTFile);
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), specName+".ens.bed", true, OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		Map<String,String> enst2name = TranslationUtilities.loadMapping(specName+".enst2name.txt");
		// Drops every transcript not listed, so distances below are measured only between lost
		// transcripts.
		db.retainAll(enstList);
		// Transcript ID to family IDs (column 8) and to family descriptions (column 7), both keyed
		// by column 2 of the same tab-delimited file.
		Map<String,Set<String>> gene2fam = TranslationUtilities.loadMultiMapping(specName+".ensData1.txt", "\t", 2, 8);
		Map<String,Set<String>> gene2famDesc = TranslationUtilities.loadMultiMapping(specName+".ensData1.txt", "\t", 2, 7);

		
		int allClusters = 0;
		int redClusters = 0;
		int allGenes = 0;
		int redGenes = 0;
		
		for(String chr:db.getChrNames()) {
			AbstractList<LocatedGene> geneList = new ArrayList<LocatedGene>(db.getGenesByChr(chr));
			AbstractList<LocatedGene> cluster = new ArrayList<LocatedGene>();
			// The last pass, k == geneList.size(), has no gene and only closes the last cluster.
			for(int k=0;k<=geneList.size();k++) {
				LocatedGene gene = k<geneList.size() ? geneList.get(k) : null;
				if(gene!=null) allGenes++;
				// A new run starts at the first gene, after the last gene (null), or when the gene
				// starts more than maxDist after the previous member's end. With maxDist 1000 and
				// a previous end of 5000, a start at 6000 joins and one at 6001 starts a new run.
				if(gene==null || cluster.isEmpty() || gene.getStart() > cluster.get(cluster.size()-1).getEnd() + maxDist) {
					if(cluster.size()>1) {
						allClusters++;
						AbstractList<String> geneNames = new ArrayList<String>();
						TreeSet<String> fams = new TreeSet<String>();
						TreeSet<String> famDescs = new TreeSet<String>();
						for(LocatedGene member:cluster) {
							if(gene2fam.containsKey(member.getIdentifier())){
								for(String fam:gene2fam.get(member.getIdentifier())){
									// An empty family ID becomes "UNKNOWN", which blocks the
									// redundant count. A member absent from gene2fam adds nothing,
									// so it does not block.
									if(fam.length()>0)
										fams.add(fam);
									else
										fams.add("UNKNOWN");
								}
								for(String famDesc:gene2famDesc.get(member.getIdentifier())){
									if(famDesc.length()>0)
										famDescs.add(famDesc);
								}
							}
							geneNames.add(enst2name.get(member.getIdentifier()));
						}
						// All members but one count as redundant, e.g. a run of three same-family
						// genes adds 2 to redGenes.
						if (fams.size()==1 && !fams.contains("UNKNOWN")) {
							redClusters += 1;
							redGenes += cluster.size()-1;
						}
						System.out.println(cluster+"\t"+geneNames+"\t"+fams.size()+"\t"+fams+"\t"+famDescs);
					} 
					// On the final pass this clears the run and adds the null gene, but the loop
					// then ends and the next chromosome starts a new list.
					cluster.clear();
					cluster.add(gene);
				} else {
					cluster.add(gene);
				}
			}
		}
		// allClusters counts only runs of two or more, while allGenes counts every lost
		// transcript.
		System.out.println(redClusters+"/"+allClusters+" clusters contain redundant genes");
		System.out.println(redGenes+"/"+allGenes+" genes are redundant");
	}
	/**
	 * Selects transcripts whose gene and transcript type both contain "unprocessed_pseudogene",
	 * drops short single-exon ones, renames them to id|ENSG|ENSG, and writes their masked and
	 * unmasked sequences and BED. It also builds one merged gene per ENSG from the union of its
	 * transcripts' exons. Finally it writes nRand randomly placed sets under aux/rand.
	 */
	public void buildUnprocessedPseudogeneSet(String ensData1File, String bedFile, String spec, String outFile, int nRand) throws Exception {
		// A single-exon transcript with 499 exonic bases is dropped; one with two or more exons is
		// kept at any length.
		long minSingleExon = 500;
		
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true);
		new TwoBitParser(new File(genomeFile));
		String unmaskedGenomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, false);
		new TwoBitParser(new File(unmaskedGenomeFile));
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		String[][] ensData1Table = OutputUtilities.readStringTable(ensData1File, true);
		List<String> ensData1Headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Picks whichever spelling of the type headers the table carries, "Gene type" or "Gene
		// Biotype", and likewise for transcript type.
		int geneTypeColumn = ensData1Headers.indexOf("Gene type")>-1?ensData1Headers.indexOf("Gene type"):ensData1Headers.indexOf("Gene Biotype");
		int transcriptTypeColumn = ensData1Headers.indexOf("Transcript type")>-1?ensData1Headers.indexOf("Transcript type"):ensData1Headers.indexOf("Transcript Biotype");
		
		Map<String,AbstractList<LocatedGene>> ensg2Genes = new TreeMap<String, AbstractList<LocatedGene>>();
		for(String[] row:ensData1Table) {
			// Column 1 is the transcript ID. Rows whose transcript is absent from the BED are
			// skipped before any type test.
			if(db.getGeneByID(row[1])==null) continue;

			if(row[geneTypeColumn].indexOf("unprocessed_pseudogene")>-1 && row[transcriptTypeColumn].indexOf("unprocessed_pseudogene")>-1) {
				LocatedGene gene = db.getGeneByID(row[1]);
				// skip short single-exon pseudogenes
				if(gene.sizeExons()==1 && gene.getExonicLength() < minSingleExon) continue;
			
				// The renamed identifier is set on the same object that was stored in ensg2Genes
				// and outDB, so both see the new name.
				String newID = gene.getIdentifier() + "|" + row[0]+"|"+row[0];
				if(!ensg2Genes.containsKey(row[0])) ensg2Genes.put(row[0], new ArrayList<LocatedGene>());
				ensg2Genes.get(row[0]).add(gene);
				gene.setIdentifier(newID);
				outDB.addGene(gene);
			}
		}
		LincUtils.fetchSequences(outDB, genomeFile, outFile+".masked_sequences.fa");
		LincUtils.fetchSequences(outDB, unmaskedGenomeFile, outFile+".unmasked_sequences.fa");
		System.out.println("Extracted "+outDB.size()+" pseudogenes");
		LocatedGeneDb nrGenes = new LocatedGeneDb(TaxonomyUniverse.getHuman());

		// one non-redundant gene per ENSG, built from the union of its transcripts' exons
		for(String ensg:ensg2Genes.keySet()) {
			// Exons of all transcripts of the ENSG are pooled and merged by unifyRegions.
			// Chromosome and strand come from the last transcript, and the merged span runs from
			// the first merged exon's start to the last one's end.
			AbstractList<long[]>  exons = new ArrayList<long[]>();
			String chr=null;
			char orient=' ';
			for(LocatedGene gene:ensg2Genes.get(ensg)) {
				chr = gene.getChrName();
				orient = gene.getOrientation();
				exons.addAll(gene.getExons());
			}
			AbstractList<long[]> nrExons = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrExons, exons);
			LocatedGene nrGene = new LocatedGene(ensg, new GenePositionInfo(chr, nrExons.get(0)[0], nrExons.get(nrExons.size()-1)[1], orient), ensg, ensg, 0, 0, nrExons, null);
			nrGenes.addGene(nrGene);
		}
		LincUtils.fetchSequences(nrGenes, genomeFile, outFile+".usequences.fa");
		LincUtils.fetchSequences(nrGenes, unmaskedGenomeFile, outFile+".unmasked_usequences.fa");
		LincUtils.writeBEDFile(nrGenes, outFile+".usequences.bed","");
		
		LincUtils.writeBEDFile(outDB, outFile+".bed.gz","",true, false, OutputUtilities.CompressionType.GZIP);
		LocatedGeneDb coding = AnalyzeDevelopmentalTFs.loadReconstructedCoding(spec);
		// Each iteration draws random regions for the pseudogenes with
		// generateRandomDomainRegions, given the coding genes and chromosome sizes. The second
		// returned database is written as binary, gzipped BED and tab-delimited files numbered
		// from 1.
		for(int iter=0;iter<nRand;iter++){
			System.out.println("Rand "+(iter+1));
			System.out.println("%-%-%- Random iteration" + iter);
			LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(outDB, coding, TranslationUtilities.loadMapping("/home/labs/genomelab/shared/ucsctracks/"+spec+"/"+spec+".chrom.sizes"));
			rands[1].writeBinary("aux/rand/" + spec + ".randPseudo"+(iter+1)+".bin");
			LincUtils.writeBEDFile(rands[1], "aux/rand/" + spec + ".randPseudo"+(iter+1)+".bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
			rands[1].writeTabDelimited("aux/rand/" + spec + ".randPseudo"+(iter+1)+".txt");
		}

	}
	/**
	 * Clusters overlapping transcripts per chromosome and cuts promoter windows at their distinct
	 * 5' ends with extractPromoters. Each cluster is named by the ENSG in the second identifier
	 * field, and results go to <outBase>.bed and <outBase>.fa.
	 */
	public void extractPseudogenePromoters(String bedFile, String spec, String outBase) throws Exception{
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		
		BasicSequenceContainer promoterSeqs = new BasicSequenceContainer();
		LocatedGeneDb promoters = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for(String chr:db.getChrNames()){
			tbp.setCurrentSequence(chr);
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db, chr, false);
			for(SortedSet<LocatedGene> cluster:clusters) {
				String ensg = "";
				// The loop leaves the ENSG of the last member of the sorted cluster as the name.
				for(LocatedGene gene:cluster) {ensg = gene.getIdentifier().split("\\|")[1];}
				extractPromoters(chr, cluster, ensg, promoterSeqs, tbp, promoters);
			}
			tbp.close();
		}
		LincUtils.writeBEDFile(promoters,  outBase+".bed","");
		promoterSeqs.writeSequences(outBase+".fa");
	}
	/**
	 * Rejects a sequence when at least half of its characters are upper-case 'N', using integer
	 * halving. For length 11 the limit is 5, so 5 N's reject it. An empty sequence is rejected
	 * since 0 >= 0. Lower-case 'n' is not counted.
	 */
	protected boolean isUsefulSequence(String sequence) {
		int countN = 0;
		for(int k=0;k<sequence.length();k++) {
			if(sequence.charAt(k)=='N') countN++;
		}
		if(countN >= sequence.length()/2)
			return false;
		return true;
	}

	/**
	 * For each coding/lincRNA pair in intactFile, writes per-pair FASTA files and six csh scripts.
	 * The scripts run ssearch36, blastn and tblastx on the transcripts, the lincRNA flanking
	 * windows and every promoter pairing, and the random scripts repeat the runs against other
	 * pairs' sequences as background. Each script ends by merging its outputs and running the
	 * LincSequenceSimilarity parsers. Pairs are numbered from 1 in file names.
	 */
	public void extractSequencePairs(String specQuery,
										String specTarget,
										String intactFile, 
										String codingFasta, 
										String codingBED,
										String lincFasta,
										String lincBED,
										String lincWindowFasta, 
										String lincWindowBED,
										String codingPromoters, 
										String codingPromoterBED,
										String lincPromoters, 
										String lincPromoterBED,
										String outDir,
										String outRoot) throws IOException {

		// Fixed seed, so the random partners chosen below are the same on every run.
		Random random = new Random(13);		
		System.out.println("OUTPUT_DIR: " + outDir);
		System.out.println("OUTPUT_ROOT: " + outRoot);

		BasicSequenceContainer codingSeqs = 
				BasicSequenceContainer.fromFASTA(codingFasta, OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer lincSeqs =
				BasicSequenceContainer.fromFASTA(lincFasta, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		BasicSequenceContainer lincWindowSeqs = 
				BasicSequenceContainer.fromFASTA(lincWindowFasta, OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer codingPromoterSeqs =
				BasicSequenceContainer.fromFASTA(codingPromoters, OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer lincPromoterSeqs =
				BasicSequenceContainer.fromFASTA(lincPromoters, OutputUtilities.CompressionType.UNCOMPRESSED);

		Map<String,AbstractList<BasicSequence>> codingPromoterMap = 
				new HashMap<String,AbstractList<BasicSequence>>();
		// Coding promoters are keyed by the header part before the first '_', and sequences
		// failing isUsefulSequence are dropped.
		for(BasicSequence seq : codingPromoterSeqs.getSequences()) {
			if(!isUsefulSequence(seq.getSeq())) continue;
			
			String ensg = seq.getHeader().split("_")[0];
			if(!codingPromoterMap.containsKey(ensg)) codingPromoterMap.put(ensg, new ArrayList<BasicSequence>());
			codingPromoterMap.get(ensg).add(seq);
		}
		Map<String,AbstractList<BasicSequence>> lincPromoterMap = 
				new HashMap<String,AbstractList<BasicSequence>>();
		for(BasicSequence seq : lincPromoterSeqs.getSequences()) {
			if(!isUsefulSequence(seq.getSeq())) continue;
			
			// the last two "_" separated tokens of the header are dropped to get the locus name
			String[] toks = seq.getHeader().split("_");
			// Example: header "XLOC_001_chr1:500_+" splits into four tokens; the first two are
			// rejoined to give "XLOC_001", matching names written by extractPromoters.
			String xloc = "";
			for(int k = 0; k < toks.length - 2; k++) {
				if(!xloc.isEmpty()) xloc += "_";
				xloc += toks[k];
			}
			if(!lincPromoterMap.containsKey(xloc)) lincPromoterMap.put(xloc, new ArrayList<BasicSequence>());
			lincPromoterMap.get(xloc).add(seq);
		}
		
		//ENSG => {sequence}
		Map<String,String[]> codingMap = new HashMap<String,String[]>();
		for(BasicSequence seq : codingSeqs.getSequences()){
			// Keyed by the first word of the header. Upper-case 'N' is written as lower-case 'n'
			// in every sequence passed on.
			codingMap.put(seq.getHeader().split(" ")[0], new String[] {seq.getSeq().replace("N","n")});
		}

		//XLOC => {sequence,sequence flanking windows}
		Map<String,String[]> lincMap = new HashMap<String,String[]>();
		for(BasicSequence seq : lincSeqs.getSequences()){
			String lincName = seq.getHeader().split(" ")[0];
			String xloc = lincName;
			// A lincRNA with no window record gets an empty window sequence. That later suppresses
			// its .3.fa file and every window command for it.
			String windowSeq = (lincWindowSeqs.getAllHeaders().contains(lincName) ? lincWindowSeqs.getSequence(lincName).iterator().next().getSeq().replace("N","n") : "");
			lincMap.put(xloc, new String[] {seq.getSeq().replace("N","n"), windowSeq});
		}
		
		Set<String> writtenPairs = new HashSet<String>();
		
		BufferedWriter bwLAlignCommands = 
				OutputUtilities.openOutput(outDir + outRoot + ".lalign.csh");
		BufferedWriter bwLAlignCommandsRandom = 
				OutputUtilities.openOutput(outDir + outRoot + ".lalign_random.csh");
		BufferedWriter bwBLASTNCommands = 
				OutputUtilities.openOutput(outDir + outRoot + ".blastn.csh");
		BufferedWriter bwBLASTNCommandsRandom = 
				OutputUtilities.openOutput(outDir + outRoot + ".blastn_random.csh");
		BufferedWriter bwTBLASTXCommands = 
				OutputUtilities.openOutput(outDir + outRoot + ".tblastx.csh");
		BufferedWriter bwTBLASTXCommandsRandom = 
				OutputUtilities.openOutput(outDir + outRoot + ".tblastx_random.csh");
				
		AbstractList<BasicSequence> lincSeqList = new ArrayList<BasicSequence>();
		AbstractList<BasicSequence> lincWindowSeqList = new ArrayList<BasicSequence>();
		AbstractList<BasicSequence> codingSeqList = new ArrayList<BasicSequence>();

		AbstractList<BasicSequence> lincPromoterList = new ArrayList<BasicSequence>();
		AbstractList<BasicSequence> codingPromoterList = new ArrayList<BasicSequence>();

		// Each row pairs a coding ID (column 0) with a lincRNA identifier (column 1) whose third
		// '|' field is the XLOC key.
		for(String[] row : OutputUtilities.readStringTable(intactFile, false)) {
			String codingHeader = row[0]; 
			String lincHeader = row[1]; 
			String xloc = lincHeader.split("\\|")[2]; 
							
			if(!codingMap.containsKey(codingHeader)) {
				System.out.println("Missing coding sequence " + codingHeader);
				continue;
			}
			// A missing promoter is only reported. The pair still gets its sequence files, but the
			// promoter loop below is skipped for it.
			if(!codingPromoterMap.containsKey(codingHeader)) {
				System.out.println("Missing promoter sequence " + codingHeader);
			}
			if(!lincMap.containsKey(xloc)) {
				System.out.println("Missing lincRNA sequence " + xloc);
				continue;
			}
			if(!lincPromoterMap.containsKey(xloc)) {
				System.out.println("Missing lincRNA promoter " + xloc);
			}
			
			// A repeated coding/XLOC pair is entered once. The three sequence lists grow together,
			// so one index addresses the same pair in each.
			if(writtenPairs.contains(codingHeader + "," + xloc)) continue;
			codingSeqList.add(new BasicSequence(codingHeader, codingMap.get(codingHeader)[0]));
			lincSeqList.add(new BasicSequence(xloc, lincMap.get(xloc)[0]));
			lincWindowSeqList.add(new BasicSequence(xloc, lincMap.get(xloc)[1]));
			writtenPairs.add(codingHeader + "," + xloc);
			if(!codingPromoterMap.containsKey(codingHeader)) continue;
			if(!lincPromoterMap.containsKey(xloc)) continue;
			// Every coding promoter is paired with every lincRNA promoter, e.g. 2 × 3 gives 6
			// entries. The two promoter lists stay index-aligned.
			for(BasicSequence codingPromoter : codingPromoterMap.get(codingHeader)) {
				for(BasicSequence lincPromoter : lincPromoterMap.get(xloc)) {
					codingPromoterList.add(new BasicSequence(codingPromoter.getHeader(), codingPromoter.getSeq().replace("N","n")));
					lincPromoterList.add(new BasicSequence(lincPromoter.getHeader(), lincPromoter.getSeq().replace("N","n")));					
				}
			}
		}
		System.out.println("Finished writing actual pairs");

		// Number of random background comparisons written per pair.
		int randIters = 10; 
		for(int pairInd = 0; pairInd < lincSeqList.size(); pairInd++){		
			BasicSequence lincSeq = lincSeqList.get(pairInd);
			BasicSequence lincWindowSeq = lincWindowSeqList.get(pairInd);
			BasicSequence codingSeq = codingSeqList.get(pairInd);

			bwLAlignCommands.write("echo " +(pairInd+1)+"\n");
			bwBLASTNCommands.write("echo " +(pairInd+1)+"\n");
			bwTBLASTXCommands.write("echo "+(pairInd+1)+"\n");

			//First file -- protein coding transcript
			BufferedWriter bw1 =
					OutputUtilities.openOutput(outDir + outRoot + ".pair" + (pairInd+1) + ".1.fa");
			bw1.write(">" + codingSeq.getHeader() + "\n" + codingSeq.getSeq() + "\n");
			bw1.close();

			//Second file -- lincRNA transcript
			BufferedWriter bw2 =
					OutputUtilities.openOutput(outDir + outRoot + ".pair" + (pairInd+1) + ".2.fa");
			bw2.write(">" + lincSeq.getHeader() + "\n" + lincSeq.getSeq() + "\n");
			bw2.close();

			//Third file -- lincRNA flanking window
			if(lincWindowSeq.sizeSeq() > 0) {
				BufferedWriter bw3 =
						OutputUtilities.openOutput(outDir + outRoot + ".pair" + (pairInd+1) + ".3.fa");
				bw3.write(">" + lincWindowSeq.getHeader() + "\n" + lincWindowSeq.getSeq() + "\n");
				bw3.close();
			}					

			// Each ssearch36 job is submitted with bsub -K in the background ('&'). The closing
			// "wait" in this script holds the merge steps until all jobs have returned.
			bwLAlignCommands.write("bsub -o " + (pairInd+1) + 
						".log -K \"ssearch36 -S -3 -E 1e-4 " +
						outRoot + ".pair" + (pairInd+1) + 
						".1.fa " + outRoot + ".pair" + (pairInd+1) + ".2.fa > " +  
						outRoot + ".lalign_out" + (pairInd+1) + ".txt\" &\n");
			// makeblastdb turns the lincRNA file into a database for blastn here and for tblastx
			// in the other script. Neither the tblastx script nor the random scripts build
			// databases, so this script must run first.
			bwBLASTNCommands.write(
						"makeblastdb -in " + outRoot + ".pair" + (pairInd+1) + 
						".2.fa -dbtype nucl\n"); 
			bwBLASTNCommands.write(
						"blastn -task blastn-short -word_size 8 -query " + 
						outRoot + ".pair" + (pairInd+1) + ".1.fa -db " + 
						outRoot + ".pair" + (pairInd+1) + 
						".2.fa -strand plus -out " + outRoot + ".blastn_out" + (pairInd+1) + 
						".txt -outfmt 7 -evalue 1e-5\n"); 
			bwTBLASTXCommands.write(
						"tblastx -word_size 2 -query " + outRoot + 
						".pair" + (pairInd+1) + ".1.fa -db " + outRoot + ".pair" + 
						(pairInd+1) + ".2.fa -strand plus -out " + outRoot + 
						".tblastx_out" + (pairInd+1) + ".txt -outfmt 7 -evalue 1e-5\n");

			if(lincWindowSeq.sizeSeq() > 0) {
				bwLAlignCommands.write("bsub -o " + (pairInd+1) + 
						".log -K \"ssearch36 -S -3 -E 1e-4 " +
						outRoot + ".pair" + (pairInd+1) + 
						".1.fa " + outRoot + ".pair" + (pairInd+1) + ".3.fa > " +  
						outRoot + ".lalign_window" + (pairInd+1) + ".txt\" &\n");
				bwBLASTNCommands.write(
						"makeblastdb -in " + outRoot + ".pair" + (pairInd+1) + 
						".3.fa -dbtype nucl\n"); 
				bwBLASTNCommands.write(
						"blastn -task blastn-short -word_size 8 -query " + 
						outRoot + ".pair" + (pairInd+1) + ".1.fa -db " + 
						outRoot + ".pair" + (pairInd+1) + 
						".3.fa -strand plus -out " + outRoot + ".blastn_window" + (pairInd+1) + 
						".txt -outfmt 7 -evalue 1e-5\n"); 
				bwTBLASTXCommands.write(
						"tblastx -word_size 2 -query " + outRoot + 
						".pair" + (pairInd+1) + ".1.fa -db " + outRoot + ".pair" + 
						(pairInd+1) + ".3.fa -strand plus -out " + outRoot + 
						".tblastx_window" + (pairInd+1) + ".txt -outfmt 7 -evalue 1e-5\n");
			}
			
			// The echo lines in the random scripts show the 0-based pair index, while file names
			// use the 1-based index.
			bwLAlignCommandsRandom.write("echo Pair " + pairInd + " " + randIters
					+ " randoms\n");
			bwBLASTNCommandsRandom.write("echo Pair " + pairInd + " " + randIters
					+ " randoms\n");
			bwTBLASTXCommandsRandom.write("echo Pair " + pairInd + " " + randIters
					+ " randoms\n");
			System.out.println(lincSeqList.size());
			// With a single pair no different partner exists and the while loop below would never
			// end, so random commands are skipped.
			if(lincSeqList.size() < 2) {
				System.err.println("Not enough to pick random pairs");
				continue;
			}
			for(int randIter = 0; randIter < randIters;randIter++) {
				// pick another pair at random as a background
				int randInd = pairInd;
				while(randInd == pairInd) randInd = random.nextInt(lincSeqList.size());
				
				// The random window comparison is written only when the randomly chosen pair has a
				// window file. The query is always this pair's coding file.
				if(lincWindowSeqList.get(randInd).sizeSeq() > 0) {
					bwLAlignCommandsRandom.write("bsub -o " + (randIter+1) + 
							".log -K \"ssearch36 -S -3 -E 1e-4 " +
							outRoot + ".pair" + (pairInd+1) + 
							".1.fa " + outRoot + ".pair" + (randInd+1) + ".3.fa > " +  
							outRoot + ".random_window_lalign_out" + (pairInd+1) + "_" + randIter + 
							".txt\" &\n");
					bwBLASTNCommandsRandom.write(
							"blastn -task blastn-short -word_size 8 -query " + 
							outRoot + ".pair" + (pairInd+1) + ".1.fa -db " + 
							outRoot + ".pair" + (randInd+1) + 
							".3.fa -strand plus -out " + outRoot + ".random_window_blastn_out" + 
							(pairInd+1) + "_" + randIter + 
							".txt -outfmt 7 -evalue 1e-5\n"); 
					bwTBLASTXCommandsRandom.write(
							"tblastx -word_size 2 -query " + outRoot + 
							".pair" + (pairInd+1) + ".1.fa -db " + outRoot + ".pair" + 
							(randInd+1) + ".3.fa -strand plus -out " + outRoot + 
							".random_window_tblastx_out" + (pairInd+1) + "_" + randIter + 
							".txt -outfmt 7 -evalue 1e-5\n");

				}
				
				bwLAlignCommandsRandom.write("bsub -o " + (randIter+1) + 
						".log -K \"ssearch36 -S -3 -E 1e-4 " +
						outRoot + ".pair" + (pairInd+1) + 
						".1.fa " + outRoot + ".pair" + (randInd+1) + ".2.fa > " +  
						outRoot + ".random_lalign_out" + (pairInd+1) + "_" + randIter + 
						".txt\" &\n");
				bwBLASTNCommandsRandom.write(
						"blastn -task blastn-short -word_size 8 -query " + 
						outRoot + ".pair" + (pairInd+1) + ".1.fa -db " + 
						outRoot + ".pair" + (randInd+1) + 
						".2.fa -strand plus -out " + outRoot + ".random_blastn_out" + 
						(pairInd+1) + "_" + randIter + 
						".txt -outfmt 7 -evalue 1e-5\n"); 
				bwTBLASTXCommandsRandom.write(
						"tblastx -word_size 2 -query " + outRoot + 
						".pair" + (pairInd+1) + ".1.fa -db " + outRoot + ".pair" + 
						(randInd+1) + ".2.fa -strand plus -out " + outRoot + 
						".random_tblastx_out" + (pairInd+1) + "_" + randIter + 
						".txt -outfmt 7 -evalue 1e-5\n");
			}
		}
		
		// Promoter pairs have their own 1-based numbering and files ".promoterN.1.fa" (coding) and
		// ".promoterN.2.fa" (lincRNA).
		for(int promoterPairInd = 0; promoterPairInd < lincPromoterList.size(); promoterPairInd++) {
			BasicSequence codingPromoter = codingPromoterList.get(promoterPairInd);
			BasicSequence lincPromoter = lincPromoterList.get(promoterPairInd);
			BufferedWriter bwPromoter1 = 
					OutputUtilities.openOutput(outDir + outRoot + ".promoter" + (promoterPairInd+1) +
							".1.fa");
			bwPromoter1.write(">" + codingPromoter.getHeader() + "\n" + codingPromoter.getSeq() + "\n");
			bwPromoter1.close();

			BufferedWriter bwPromoter2 = 
					OutputUtilities.openOutput(outDir + outRoot + ".promoter" + (promoterPairInd+1) +
							".2.fa");
			bwPromoter2.write(">" + lincPromoter.getHeader() + "\n" + lincPromoter.getSeq() + "\n");
			bwPromoter2.close();

			bwLAlignCommands.write("bsub -o " + (promoterPairInd+1) + 
					".log -K \"ssearch36 -S -3 -E 1e-4 " +
					outRoot + ".promoter" + (promoterPairInd+1) + 
					".1.fa " + outRoot + ".promoter" + (promoterPairInd+1) + ".2.fa > " +  
					outRoot + ".lalign_promoter_out" + (promoterPairInd+1) + 
					".txt\" &\n");
			bwBLASTNCommands.write(
					"makeblastdb -in " + outRoot + ".promoter" + (promoterPairInd+1) + 
					".2.fa -dbtype nucl\n"); 
			bwBLASTNCommands.write(
					"blastn -task blastn-short -word_size 8 -query " + 
					outRoot + ".promoter" + (promoterPairInd+1) + 
					".1.fa -db " + outRoot + ".promoter" + (promoterPairInd+1) + 
					".2.fa -strand plus -out " + outRoot + ".blastn_promoter_out" + (promoterPairInd+1) + 
					".txt -outfmt 7 -evalue 1e-5\n"); 
			bwTBLASTXCommands.write(
					"tblastx -word_size 2 -query " + outRoot + 
					".promoter" + (promoterPairInd+1) + ".1.fa -db " + outRoot + ".promoter" + 
					(promoterPairInd+1) + ".2.fa -strand plus -out " + outRoot + 
					".tblastx_promoter_out" + (promoterPairInd+1) + ".txt -outfmt 7 -evalue 1e-5\n");

			bwLAlignCommandsRandom.write("echo Promoter pair " + promoterPairInd + "\n");
			bwBLASTNCommandsRandom.write("echo Promoter pair " + promoterPairInd + "\n");
			bwTBLASTXCommandsRandom.write("echo Promoter pair " + promoterPairInd + "\n");
			
			System.out.println(codingSeqList.size());
			// The promoter background needs at least two promoter pairs, for the same reason as
			// the transcript guard above.
			if(lincPromoterList.size() < 2) {
				System.err.println("Not enough to pick random pairs");
				continue;
			}

			for(int randIter = 0; randIter < randIters;randIter++) {
				// pick another promoter pair at random as a background
				int randInd = promoterPairInd;
				while(randInd == promoterPairInd) randInd = random.nextInt(lincPromoterList.size());

				bwLAlignCommandsRandom.write("bsub -o " + (randIter+1) + 
						".log -K \"ssearch36 -S -3 -E 1e-4 " +
						outRoot + ".promoter" + (promoterPairInd+1) + 
						".1.fa " + outRoot + ".promoter" + (randInd+1) + ".2.fa > " +  
						outRoot + ".random_lalign_promoter_out" + (promoterPairInd+1) + "_" + randIter + 
						".txt\" &\n");
				bwBLASTNCommandsRandom.write(
						"blastn -task blastn-short -word_size 8 -query " + 
						outRoot + ".promoter" + (promoterPairInd+1) + ".1.fa -db " + 
						outRoot + ".promoter" + (randInd+1) + 
						".2.fa -strand plus -out " + outRoot + ".random_blastn_promoter_out" + 
						(promoterPairInd+1) + "_" + randIter + 
						".txt -outfmt 7 -evalue 1e-5\n"); 
				bwTBLASTXCommandsRandom.write(
						"tblastx -word_size 2 -query " + outRoot + 
						".promoter" + (promoterPairInd+1) + ".1.fa -db " + outRoot + ".promoter" + 
						(randInd+1) + ".2.fa -strand plus -out " + outRoot + 
						".random_tblastx_promoter_out" + (promoterPairInd+1) + "_" + randIter + 
						".txt -outfmt 7 -evalue 1e-5\n");
			}
		}
		
		// Closing steps: concatenate per-pair outputs while dropping '#' comment lines, delete the
		// per-pair files, then parse each merged file against its FASTA and BED inputs.
		bwBLASTNCommands.write("echo \"Waiting for jobs to finish....\"\n");		
		
		bwBLASTNCommands.write("cat " + 
				outRoot + ".blastn_out*.txt  | grep -v \"#\" > " +
				outRoot + ".blastn_all.txt\n");
		
		bwBLASTNCommands.write("cat " +
				outRoot + ".blastn_window*.txt  | grep -v \"#\" > " +
				outRoot + ".blastn_window_all.txt\n");

		bwBLASTNCommands.write("cat " +
				outRoot + ".blastn_promoter_out*.txt  | grep -v \"#\" > " +
				outRoot + ".blastn_promoter_all.txt\n");

		bwBLASTNCommands.write("rm -f " + outRoot + ".blastn_out*.txt\n");
		bwBLASTNCommands.write("rm -f " + outRoot + ".blastn_window*.txt\n");
		bwBLASTNCommands.write("rm -f " + outRoot + ".blastn_promoter_out*.txt\n");
		
		bwBLASTNCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".blastn_all.txt " + 
				codingFasta + " " + codingBED  + " " + 
				lincFasta + " " + lincBED + " " + 
				outRoot + ".blastn\n");
 
		bwBLASTNCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".blastn_window_all.txt " + 
				codingFasta  + " " +
 				codingBED  + " " +
				lincWindowFasta  + " " +
				lincWindowBED  + " " +
				outRoot + ".blastn_window\n");
 
		bwBLASTNCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".blastn_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + ".blastn_promoter\n");
 
		bwBLASTNCommands.close();
		
		bwTBLASTXCommands.write("echo \"Waiting for jobs to finish....\"\n");		
		bwTBLASTXCommands.write("cat " + 
				outRoot + ".tblastx_out*.txt  | grep -v \"#\" > " + 
				outRoot + ".tblastx_all.txt\n");
		
		bwTBLASTXCommands.write("cat " + 
				outRoot + ".tblastx_window*.txt  | grep -v \"#\" > " + 
				outRoot + ".tblastx_window_all.txt\n");

		bwTBLASTXCommands.write("cat " + 
				outRoot + ".tblastx_promoter_out*.txt  | grep -v \"#\"  > " + 
				outRoot + ".tblastx_promoter_all.txt\n");

		bwTBLASTXCommands.write("rm -f " + outRoot + ".tblastx_out*.txt\n");
		bwTBLASTXCommands.write("rm -f " + outRoot + ".tblastx_window*.txt\n");
		bwTBLASTXCommands.write("rm -f " + outRoot + ".tblastx_promoter_out*.txt\n");

		bwTBLASTXCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".tblastx_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + ".tblastx\n");

		bwTBLASTXCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".tblastx_window_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincWindowFasta + " " + lincWindowBED + " " 
				+ outRoot + ".tblastx_window\n");

		bwTBLASTXCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".tblastx_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + ".tblastx_promoter\n");

		bwTBLASTXCommands.close();

		// The LALIGN and random scripts wait for their background bsub jobs before concatenating
		// outputs.
		bwLAlignCommands.write("echo \"Waiting for jobs to finish....\"\n");
		bwLAlignCommandsRandom.write("echo \"Waiting for jobs to finish....\"\n");
		bwBLASTNCommandsRandom.write("echo \"Waiting for jobs to finish....\"\n");
		bwTBLASTXCommandsRandom.write("echo \"Waiting for jobs to finish....\"\n");

		bwLAlignCommands.write("wait\n");		
		bwLAlignCommandsRandom.write("wait\n");
		bwBLASTNCommandsRandom.write("wait\n");
		bwTBLASTXCommandsRandom.write("wait\n");

		// LALIGN outputs are concatenated as they are, without dropping '#' lines.
		bwLAlignCommands.write("cat " + 
				outRoot + ".lalign_out*.txt > " + 
				outRoot + ".align_all.txt\n");

		bwLAlignCommands.write("cat " + 
				outRoot + ".lalign_promoter_out*.txt > " + 
				outRoot + ".align_promoter_all.txt\n");

		bwLAlignCommands.write("cat " + 
				outRoot + ".lalign_window*.txt > " + 
				outRoot + ".align_window_all.txt\n");
		
		bwLAlignCommands.write("rm -f " + outRoot + ".lalign_out*.txt\n");
		bwLAlignCommands.write("rm -f " + outRoot + ".lalign_window*.txt\n");
		bwLAlignCommands.write("rm -f " + outRoot + ".lalign_promoter_out*.txt\n");

		bwLAlignCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + outRoot + ".align_all.txt " + 
				codingFasta + " " + codingBED + " " + 
				lincFasta + " " + lincBED + " " +		
				outRoot + "\n");

		bwLAlignCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + outRoot + ".align_window_all.txt " + 
				codingFasta + " " + codingBED + " " +
				lincWindowFasta + " " +
				lincWindowBED + " " +
				outRoot + "_window\n");

		bwLAlignCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + outRoot + ".align_promoter_all.txt " + 
				codingPromoters + " " + codingPromoterBED + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + "_promoter\n");

		// The parse steps write query and target segment BEDs. Here they are converted to bigBed
		// using each species' chromosome sizes, then copied with scp.
		bwLAlignCommands.write("bedToBigBed " + 
		outRoot + ".querySegments.bed ~/ucsctracks/" + specQuery + "/" + specQuery + ".chrom.sizes  " +
		outRoot + ".querySegments.bb\n");

		bwLAlignCommands.write("bedToBigBed " + 
		outRoot + ".targetSegments.bed ~/ucsctracks/" + specTarget + "/" + specTarget + ".chrom.sizes  " +
		outRoot + ".targetSegments.bb\n");
		
		bwLAlignCommands.write("bedToBigBed " + 
				outRoot + "_promoter.querySegments.bed ~/ucsctracks/" + specQuery + "/" + specQuery + ".chrom.sizes  " +
				outRoot + "_promoter.querySegments.bb\n");

		bwLAlignCommands.write("bedToBigBed " + 
				outRoot + "_promoter.targetSegments.bed ~/ucsctracks/" + specTarget + "/" + specTarget + ".chrom.sizes  " +
				outRoot + "_promoter.targetSegments.bb\n");

		bwLAlignCommands.write("scp " + outRoot + "*query*bb ftp-host.example:pub/" + specQuery + "/\n"); 
		bwLAlignCommands.write("scp " + outRoot + "*target*bb ftp-host.example:pub/" + specTarget + "/\n"); 
		bwLAlignCommands.close();
		bwBLASTNCommands.close();
		bwTBLASTXCommands.close();

		// Random-background outputs are merged and parsed under "_random" names, so they never mix
		// with the real pair outputs.
		bwLAlignCommandsRandom.write("cat " + 
				outRoot + ".random_lalign_out*.txt > " + 
				outRoot + ".random_align_all.txt\n");

		bwLAlignCommandsRandom.write("cat " + 
				outRoot + ".random_window_lalign_out*.txt > " + 
				outRoot + ".random_window_align_all.txt\n");

		bwLAlignCommandsRandom.write("cat " + 
				outRoot + ".random_lalign_promoter_out*.txt > " + 
				outRoot + ".random_align_promoter_all.txt\n");
		
		bwLAlignCommandsRandom.write("rm -f " + outRoot + ".random_lalign_out*.txt\n");
		bwLAlignCommandsRandom.write("rm -f " + outRoot + ".random_window_lalign_out*.txt\n");
		bwLAlignCommandsRandom.write("rm -f " + outRoot + ".random_lalign_promoter_out*.txt\n");

		bwLAlignCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + 
				outRoot + ".random_align_all.txt " + 
				codingFasta + " " + codingBED + " " + 
				lincFasta + " " + lincBED + " " + 
				outRoot + "_random\n");

		bwLAlignCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + 
				outRoot + ".random_window_align_all.txt " + 
				codingFasta + " " + codingBED + " " +
				lincWindowFasta + " " + lincWindowBED + " " +
				outRoot + "_window_random\n");

		bwLAlignCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + 
				outRoot + ".random_align_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + "_promoters_random\n");

		bwBLASTNCommandsRandom.write("cat " + 
				outRoot + ".random_blastn_out*.txt | grep -v \"#\" > " +
				outRoot + ".random_blastn_all.txt\n");

		bwBLASTNCommandsRandom.write("cat " + 
				outRoot + ".random_window_blastn_out*.txt | grep -v \"#\" > " +
				outRoot + ".random_window_blastn_all.txt\n");

		bwBLASTNCommandsRandom.write("cat " + 
				outRoot + ".random_blastn_promoter_out*.txt | grep -v \"#\"  > " +
				outRoot + ".random_blastn_promoter_all.txt\n");

		bwBLASTNCommandsRandom.write("rm -f " + outRoot + ".random_blastn_out*.txt\n");
		bwBLASTNCommandsRandom.write("rm -f " + outRoot + ".random_window_blastn_out*.txt\n");
		bwBLASTNCommandsRandom.write("rm -f " + outRoot + ".random_blastn_promoter_out*.txt\n");
		
		bwBLASTNCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_blastn_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + "_blastn_random\n");

		bwBLASTNCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_window_blastn_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincWindowFasta + " " + lincWindowBED + " " 
				+ outRoot + "_window_blastn_random\n");

		bwBLASTNCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_blastn_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + "_blastn_promoters_random\n");
		
		bwTBLASTXCommandsRandom.write("cat " + 
				outRoot + ".random_tblastx_out*.txt  | grep -v \"#\" > " + 
				outRoot + ".random_tblastx_all.txt\n");
		
		bwTBLASTXCommandsRandom.write("cat " + 
				outRoot + ".random_window_tblastx_out*.txt  | grep -v \"#\" > " + 
				outRoot + ".random_window_tblastx_all.txt\n");

		bwTBLASTXCommandsRandom.write("cat " + 
				outRoot + ".random_tblastx_promoter_out*.txt | grep -v \"#\"  > " + 
				outRoot + ".random_tblastx_promoter_all.txt\n");

		bwTBLASTXCommandsRandom.write("rm -f " + outRoot + ".random_tblastx_out*.txt\n");
		bwTBLASTXCommandsRandom.write("rm -f " + outRoot + ".random_window_tblastx_out*.txt\n");
		bwTBLASTXCommandsRandom.write("rm -f " + outRoot + ".random_tblastx_promoter_out*.txt\n");

		bwTBLASTXCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_tblastx_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + "_tblastx_random\n");

		bwTBLASTXCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_window_tblastx_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincWindowFasta + " " + lincWindowBED + " " 
				+ outRoot + "_window_tblastx_random\n");

		bwTBLASTXCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_tblastx_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + "_tblastx_promoters_random\n");
		
		bwLAlignCommandsRandom.close();
		bwBLASTNCommandsRandom.close();
		bwTBLASTXCommandsRandom.close();
	}

	/**
	 * Removes from lincs every gene absent from fullTable, every gene whose identifier contains
	 * "EnsAS", and every gene whose conservation label is not accepted or whose tandem-repeat
	 * fraction exceeds 0.5. Retained and removed rows are counted by the distinct column-0 values
	 * of their table rows.
	 */
	public void restrictLincRNAs(LocatedGeneDb lincs, Map<String, String[]> fullTable, Set<String> acceptableConservations, List<String> headers) {
		Set<String> conses = new TreeSet<String>();
		// Genes are collected and removed after the scan, so the chromosome gene lists are not
		// changed while being iterated.
		Collection<LocatedGene> toRemove = new HashSet<LocatedGene>(); 
		Set<String> removed = new HashSet<String>(); 
		Set<String> remaining = new HashSet<String>();
		for (String chr : lincs.getChrNames()) {
			for (LocatedGene lincGene : lincs.getGenesByChr(chr)) {
				// Drop genes missing from the table and antisense genes
				if (!fullTable.containsKey(lincGene.getIdentifier()) || lincGene.getIdentifier().indexOf("EnsAS") > -1) {
					toRemove.add(lincGene);
					continue;
				}
				String[] row = fullTable.get(lincGene.getIdentifier());
				String tandemFrac = row[headers.indexOf("TandemRepeats fraction")];
				String seqCons = row[headers.indexOf("ClusterSequenceConservation")];
				// Drop genes with a non-accepted conservation level or mostly tandem repeats
				if (!acceptableConservations.contains(seqCons) || Float.parseFloat(tandemFrac) > 0.5) {
					removed.add(row[0]);
					conses.add(seqCons);
					toRemove.add(lincGene);
					continue;
				}
				remaining.add(row[0]);
			}
		}
		lincs.removeAll(toRemove);
		System.out.println(remaining.size() + "/" + (remaining.size() + removed.size()) + " clusters retained");
		System.out.println(conses + " conservation groups excluded");
	}

	/**
	 * For hg19 and mm9: loads the lincRNAs and keeps those with one of seven accepted conservation
	 * labels. If fetchSeqs is set, writes their sequences, promoter windows and one merged-exon
	 * gene per overlap cluster. It then always writes aux/<spec>.consLincs.bed.gz, and if
	 * generateRands is set, writes nRands random sets.
	 */
	public void generateEutherianLincRNASets(boolean fetchSeqs, boolean generateRands, int maxExonLength, int nRands) throws Exception {
		String[] specs = new String[] {"hg19", "mm9"};
		for (String spec : specs) {
			Set<String> allXLOCs = new TreeSet<String>();
			System.out.println("%$%$%$% " + spec);
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(spec);
			List<String> headers = new ArrayList<String>();
			Map<String, String[]> combinedMap = PrepareCombinedLincTables.loadTableMap(spec, headers);
			restrictLincRNAs(lincs, combinedMap, new HashSet<String>(Arrays.asList("Eutherian-only Sequence", "Primate and rodent-only Sequence", "Mammalian-only Sequence",  
					"Amniote-only Sequence", "Lobe-fin-only Sequence", "Vertebrates w/shark Sequence", "Vertebrates wo/shark Sequence")), headers);
			if (fetchSeqs) {
				System.out.println("Fetching sequences...");
				String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true);
				TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
				String unmaskedGenomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, false);
				new TwoBitParser(new File(unmaskedGenomeFile));
				// Transcript sequences come from the masked genome; the unmasked genome is written
				// separately just below.
				BufferedWriter bw = OutputUtilities.openOutput("aux/" + spec + ".lincs.fa");
				BasicSequenceContainer seqs = LincUtils.fetchSequences(lincs, genomeFile);
				for (BasicSequence seq : seqs.getSequences()) {
					bw.write(">" + seq.getHeader() + "\n" + seq.getSeq() + "\n");
				}
				bw.close();
				LincUtils.fetchSequences(lincs, unmaskedGenomeFile, "aux/" + spec + ".unmasked_lincs.fa");
				System.out.println("Fetching promoters...");
				BasicSequenceContainer promoterSeqs = new BasicSequenceContainer();
				LocatedGeneDb promoters = new LocatedGeneDb(TaxonomyUniverse.getHuman());
				BasicSequenceContainer uniSeqs = new BasicSequenceContainer();
				LocatedGeneDb uniGenes = new LocatedGeneDb(TaxonomyUniverse.getHuman());  
				for (String chr : lincs.getChrNames()) {
					tbp.setCurrentSequence(chr);
					// Overlapping transcripts form one cluster, named by its sorted distinct XLOCs
					// joined with '|', e.g. {XLOC_2, XLOC_1} gives "XLOC_1|XLOC_2".
					AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincs, chr, false);
					for (SortedSet<LocatedGene> cluster : clusters) {
						Set<String> myXLOCs = new TreeSet<String>();
						for (LocatedGene gene : cluster) {
							String xloc = gene.getIdentifier().split("\\|")[2];
							myXLOCs.add(xloc);
							allXLOCs.add(xloc);
						}
						String uniName = "";
						for (String xloc : myXLOCs) {
							if (uniName.isEmpty()) {
								uniName = xloc;
								continue;
							}
							uniName +=  "|" + xloc;
						}
						// extractPromoters returns the strand of the cluster's last member, which
						// is reused for the merged gene.
						char orient = extractPromoters(chr, cluster, uniName, promoterSeqs, tbp, promoters);
						AbstractList<long[]> uniExons = FetchExonUnion.unifyExons(cluster, "");
						// Filter out long exons
						Iterator<long[]> exonIter = uniExons.iterator();
						while (exonIter.hasNext()) {
							long[] exon = exonIter.next();
							// An exon of length maxExonLength or more is dropped, e.g. with 5000
							// the exon [100,5100) goes. A cluster that loses every exon gets no
							// merged gene, but its promoters were already written above.
							if (exon[1] - exon[0] >= maxExonLength) {
								exonIter.remove();
							}
						}
						if (uniExons.isEmpty()) {
							continue;
						}
						LocatedGene combinedGene = new LocatedGene(uniName, new GenePositionInfo(chr, uniExons.get(0)[0], uniExons.get(uniExons.size()-1)[1], orient), uniName, uniName, 0, 0, uniExons, null);
						String seq = LincUtils.loadSequence(tbp, combinedGene, null, null);
						uniSeqs.addSequence(new BasicSequence(uniName, seq));
						uniGenes.addGene(combinedGene);
					}
					tbp.close();
				}
				promoterSeqs.writeSequences("aux/" + spec + ".promoters.fa");
				uniSeqs.writeSequences("aux/" + spec + ".unified.fa");
				OutputUtilities.writeIds(allXLOCs, "aux/" + spec + ".allXLOCs.txt");
				LincUtils.writeBEDFile(uniGenes, "aux/" + spec + ".unified.bed", "");
				LincUtils.writeBEDFile(promoters, "aux/" + spec + ".promoters.bed", "");
				bw.close();
			}
			// Written with or without fetchSeqs, and after filtering; this is the file
			// annotateMergedTable reads under the same name pattern.
			LincUtils.writeBEDFile(lincs, "aux/" + spec + ".consLincs.bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
			if (generateRands) {
				LocatedGeneDb coding = AnalyzeDevelopmentalTFs.loadReconstructedCoding(spec);
				for (int iter = 0; iter < nRands; ++iter) {
					System.out.println("Rand " + (iter+1));
					System.out.println("%-%-%- Random iteration" + iter);
					// Random sets are placed with the reconstructed coding genes and chromosome
					// sizes. The second database is written as binary, gzipped BED and text,
					// numbered from 1.
					LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(lincs, coding, TranslationUtilities.loadMapping("/home/labs/labgroup/shared/ucsctracks/" + spec + "/" + spec + ".chrom.sizes"));
					rands[1].writeBinary("aux/rand/" + spec + ".randLincs" + (iter+1) + ".bin");
					LincUtils.writeBEDFile(rands[1], "aux/rand/" + spec + ".rand" + (iter+1) + ".bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
					rands[1].writeTabDelimited("aux/rand/" + spec + ".randLincs" + (iter+1) + ".txt");
				}
			}
		}
	}
	
	
	/**
	 * Builds random mm10 sets from a prebuilt conserved lncRNA BED and coding BED, without
	 * restrictLincRNAs, writing the same three files per iteration as
	 * generateEutherianLincRNASets.
	 */
	public void buildMm10Rands(int nRands) throws IOException {
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "aux/mm10.consLincs.bed.gz", false, OutputUtilities.CompressionType.GZIP, "\t");
		LocatedGeneDb coding = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "mm10.merge_v4.annot.bed.coding_fixed.bed.gz", false, OutputUtilities.CompressionType.GZIP, "\t");

		for (int iter = 0; iter < nRands; ++iter) {
			System.out.println("Rand " + (iter+1));
			System.out.println("%-%-%- Random iteration" + iter);
			LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(lincs, coding, TranslationUtilities.loadMapping("/home/labs/labgroup/shared/ucsctracks/mm10/mm10.chrom.sizes"));
			rands[1].writeBinary("aux/rand/mm10.randLincs" + (iter+1) + ".bin");
			LincUtils.writeBEDFile(rands[1], "aux/rand/mm10.rand" + (iter+1) + ".bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
			rands[1].writeTabDelimited("aux/rand/mm10.randLincs" + (iter+1) + ".txt");
		}
	}
	
	/**
	 * Selects annotated transcripts whose ID (the fourth '|' field, up to ':') is listed, clusters
	 * overlapping ones per chromosome, and writes one merged-exon gene, sequence and promoter set
	 * per cluster. Listed IDs not recovered are taken from the Ensembl-derived annotation, and
	 * their sequences and promoters are added.
	 */
	public void extractFullSequences(String specName, boolean masked, String annotFile, AbstractList<String> ids, String ensFile, boolean addChr, String outBase) throws Exception {
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, masked);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		Set<String> nameSet = new HashSet<String>(ids);
		LocatedGeneDb genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), annotFile, true, (annotFile.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
		// A ".txt" file is parsed as an Ensembl table, honouring addChr; any other file is read as
		// BED.
		LocatedGeneDb ensDB = ensFile.endsWith(".txt")?LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, addChr):LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensFile);
		LocatedGeneDb newSet = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		int nClusters = 0;
		BasicSequenceContainer outSeqs = new BasicSequenceContainer();
		BasicSequenceContainer promoterSeqs = new BasicSequenceContainer();
		LocatedGeneDb promoters = new LocatedGeneDb(TaxonomyUniverse.getHuman()); 
		Set<String> recoveredIDs = new TreeSet<String>();
		for (String chr : genes.getChrNames()) {
			tbp.setCurrentSequence(chr);
			LocatedGeneDb tempSet = new LocatedGeneDb(TaxonomyUniverse.getHuman());
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				// A fourth field shorter than 4 characters, such as ".", holds no usable ID, so
				// the transcript is skipped.
				if (gene.getIdentifier().split("\\|")[3].length() < 4) {
					continue;
				}
				String id = gene.getIdentifier().split("\\|")[3].split(":")[0];
				if (nameSet.contains(id)) {
					tempSet.addGene(gene);
				}
			}
			// Clustering runs only over the selected transcripts of this chromosome.
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(tempSet, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				++nClusters;
				Set<String> myIDs = new TreeSet<String>();
				Set<String> myXLOCs = new TreeSet<String>();
				char orient = ' ';
				for (LocatedGene gene : cluster) {
					orient = gene.getOrientation();
					String id = gene.getIdentifier().split("\\|")[3].split(":")[0];
					myIDs.add(id);
					myXLOCs.add(gene.getIdentifier().split("\\|")[2].split(":")[0]);
				}
				String uniName = "";
				String uniXLOCs = "";
				for (String id : myIDs) {
					if (uniName.isEmpty()) {
						uniName = id;
					} else {
						uniName +=  "|" + id;
					}
					recoveredIDs.add(id);
				}
				for (String xloc : myXLOCs) {
					if (uniXLOCs.isEmpty()) {
						uniXLOCs = xloc;
						continue;
					}
					uniXLOCs +=  "|" + xloc;
				}
				AbstractList<long[]> uniExons = FetchExonUnion.unifyExons(cluster, "");
				LocatedGene combinedGene = new LocatedGene(uniName, new GenePositionInfo(chr, uniExons.get(0)[0], uniExons.get(uniExons.size()-1)[1], orient), uniName, uniName, 0, 0, uniExons, null);
				newSet.addGene(combinedGene);
				String seq = LincUtils.loadSequence(tbp, combinedGene, null, null);
				// The FASTA header carries the merged name, its position string and the '|'-joined
				// XLOCs, separated by spaces.
				outSeqs.addSequence(new BasicSequence(uniName + " " + combinedGene.getPositionString() + " " + uniXLOCs, seq));
				extractPromoters(chr, cluster, uniName, promoterSeqs, tbp, promoters);
			}
			tbp.close();
		}
		System.out.println("Recovered sequences for " + recoveredIDs.size() + "/" + ids.size() + " in " + nClusters);
		Set<String> uncoveredSeqs = CollectionUtil.getSubtraction(ids, recoveredIDs);
		System.out.println("Missing " + uncoveredSeqs + " will be recovered from Ensembl");
		// Only still-missing IDs are kept in ensDB before it is merged into newSet and its
		// sequences fetched.
		ensDB.retainAll(uncoveredSeqs);
		newSet.join(ensDB);
		BasicSequenceContainer extraSeqs = LincUtils.fetchSequences(ensDB, genomeFile);
		System.out.println("Got extra " + extraSeqs.size() + " sequences");
		for (String chr : ensDB.getChrNames()) {
			tbp.setCurrentSequence(chr);
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(ensDB, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				// Promoters of recovered genes are named after the first member of their cluster.
				extractPromoters(chr, cluster, cluster.iterator().next().getName(), promoterSeqs, tbp, promoters);
			}
			tbp.close();
		}
		LincUtils.writeBEDFile(newSet, outBase + ".coding.bed", "");
		LincUtils.writeBEDFile(promoters, outBase + ".promoters.bed", "");
		for (BasicSequence seq : extraSeqs.getSequences()) {
			outSeqs.addSequence(seq);
		}
		// Reports missing IDs that are not among the headers of the fetched extra sequences.
		System.out.println("Still missing " + CollectionUtil.getSubtraction(uncoveredSeqs, extraSeqs.getAllHeaders()));
		outSeqs.writeSequences(outBase + ".sequences.fa");
		promoterSeqs.writeSequences(outBase + ".promoters.fa");
		
	}
	
	/**
	 * Cuts a 700-base promoter window around each distinct 5' end of the cluster, adds it to
	 * promoters with its sequence, and returns the strand of the last member (' ' for an empty
	 * cluster).
	 */
	public char extractPromoters(String chr, SortedSet<LocatedGene> cluster, String name, BasicSequenceContainer promoterSeqs, TwoBitParser tbp, LocatedGeneDb promoters) throws IOException {
		Set<Long> startPoses = new TreeSet<Long>();
		char orient = ' ';
		// Collect distinct 5' ends, merging those closer than 200bp
		for (LocatedGene gene : cluster) {
			boolean newStart = true;
			for (long start : startPoses) {
				// A 5' end within 199 bases of any kept end is merged into it. With ends 1000,
				// 1150 and 1300 in that order, 1000 and 1300 are kept.
				if (Math.abs(start - gene.get5End()) < 200) {
					newStart = false;
				}
			}
			if (newStart) {
				startPoses.add(gene.get5End());
			}
			orient = gene.getOrientation();
		}
		for (long start : startPoses) {
			String startPos = chr + ":" + start + "_" + orient;
			LocatedGene promoterGene = null;
			// Plus strand: 500 bases upstream and 200 downstream, e.g. a 5' end at 10000 gives
			// 9500-10200. Minus strand mirrors this, giving 9800-10500, because upstream lies at
			// higher coordinates.
			if (orient == '+') {
				promoterGene = new LocatedGene(name + "_" + startPos, new GenePositionInfo(chr, start-500, start+200, orient), name + "_" + startPos, name + "_" + startPos, 0, 0, LincUtils.buildSingleExon(start-500, start+200), null);
			} else {
				promoterGene = new LocatedGene(name + "_" + startPos, new GenePositionInfo(chr, start-200, start+500, orient), name + "_" + startPos, name + "_" + startPos, 0, 0, LincUtils.buildSingleExon(start-200, start+500), null);
			}
			String promoterSeq = LincUtils.loadSequence(tbp, promoterGene, null, null);
			promoters.addGene(promoterGene);
			// Names end in "_chr:pos_strand". extractSequencePairs and loadAlignmentTable strip
			// these last two '_' fields to recover the cluster name.
			promoterSeqs.addSequence(new BasicSequence(name + "_" + startPos, promoterSeq));
		}
		return orient;
	}
	
	/**
	 * Groups alignment result rows by the ID in column 1, adding to the caller's map. Empty rows
	 * are skipped and one-field rows reported. For promoter tables, the last two '_' tokens are
	 * cut, so "XLOC_1|XLOC_2_chr1:500_+" files under "XLOC_1|XLOC_2".
	 */
	protected void loadAlignmentTable(String filename, Map<String, AbstractList<String[]>> map, boolean promoter) throws IOException {
		String[][] lalignTable = OutputUtilities.readStringTable(filename, false);
		for (String[] row : lalignTable) {
			if (row.length < 1) {
				continue;
			}
			if (row.length < 2) {
				System.out.println(filename + " Bogus row : " + row[0]);
				continue;
			}
			String id = row[1];
			if (promoter) {
				// Strip the trailing position and orientation tokens from promoter ids
				String[] toks = id.split("_");
				id = toks[0];
				for (int k = 1; k < toks.length-2; ++k) {
					id += "_" + toks[k];
				}
			}
			if (!map.containsKey(id)) {
				map.put(id, new ArrayList<String[]>());
			}
			map.get(id).add(row);
		}
	}

		/**
		 * Merges the lincRNA cluster tables with synteny, homology and alignment data
		 * and writes the combined output tables.
		 */
		public void mergeDatasets(String specName, String lncRNAbed, String syntenyListFile, String comparaRoot, String combinedTableFile, String outBase, double pvalThres, double lalignPValThres, double lalignPromPValThres, AbstractList<Map<String, String[]>> extraXLOCData, AbstractList<String[]> extraXLOCHeaders) throws IOException {
			
			//Data from the combined table
			Map<String, String[]> combinedMap=new HashMap<String, String[]>();
			// Each combined-table row is filed under every XLOC in its "$$$"-joined transcript
			// list, from the third '|' field of each.
			String[][] combinedTable=OutputUtilities.readStringTable(combinedTableFile, true);
			for (String[] row: combinedTable)
				for (String id : row[1].split("\\$\\$\\$")) 
					combinedMap.put(id.split("\\|")[2], row);
			List<String> combinedHeaders=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			
			BufferedWriter bw=OutputUtilities.openOutput(outBase+".table.txt");
			BufferedWriter bwWithSeq=OutputUtilities.openOutput(outBase+".with_seq.txt");
			
			// Header columns are written in the same order as the data cells below. Each species
			// adds eighteen: count, IDs, homologies, three LALIGN, three BLASTN and three TBLASTX
			// p-values, and six sequence columns.
			bw.write("XLOC\tIDs\tPos");
			bw.write("\tManual");
			bw.write("\tAnchor IDs");
			bw.write("\tAnchor Symbols");
			bw.write("\tOrtholog cluster");
			bw.write("\tOrthologManual");
			bw.write("\tClusterType");
			bw.write("\tClusterSequenceConservation");
			bw.write("\tClusterSequenceConservationAge");
			bw.write("\tClusterSyntenyConservation");
			bw.write("\tClusterSyntenyConservationAge");
			bw.write("\tClusterSeqSimilarSpecies");
			bw.write("\tMousePosition");
			
			
			LocatedGeneDb lincs=loadBED(lncRNAbed);

			//Parse the species list
			String[][] syntenyFiles=OutputUtilities.readStringTable(syntenyListFile, false);
			// One slot per row of the species list. Field 0 is the synteny file root, field 1 the
			// alignment file root and field 2 the species name.
			Map<String, List<String[]>>[] syntenies=new Map[syntenyFiles.length];
			Map<String, List<String[]>>[] supports=new Map[syntenyFiles.length];
			Map<String, AbstractList<String[]>>[] seqAligns=new Map[syntenyFiles.length];
			Map<String, AbstractList<String[]>>[] windowAligns=new Map[syntenyFiles.length];
			Map<String, AbstractList<String[]>>[] promAligns=new Map[syntenyFiles.length];
			
			Map<String, AbstractList<String[]>>[] seqBLASTN=new Map[syntenyFiles.length];
			Map<String, AbstractList<String[]>>[] windowBLASTN=new Map[syntenyFiles.length];
			Map<String, AbstractList<String[]>>[] promBLASTN=new Map[syntenyFiles.length];
			
			Map<String, AbstractList<String[]>>[] seqTBLASTX=new Map[syntenyFiles.length];
			Map<String, AbstractList<String[]>>[] windowTBLASTX=new Map[syntenyFiles.length];
			Map<String, AbstractList<String[]>>[] promTBLASTX=new Map[syntenyFiles.length];
			
			
			LocatedGeneDb manual=AnalyzeDevelopmentalTFs.loadManual(specName);
			
			
			Map<String, String>[] otherEnst2Ensg=new Map[syntenyFiles.length];
			Map<String, Map<String, String[]>[]>[] otherHomologs=new Map[syntenyFiles.length];
			String[] keySpecies=new String[] {"gg4", "ac2", "xt3", "lc1", "dr7", "ga1"};

			for (int ind=0; ind<syntenyFiles.length; ind++) {
				String syntenyRoot=syntenyFiles[ind][0];
				String otherSpec=syntenyFiles[ind][2];
				otherEnst2Ensg[ind]=TranslationUtilities.loadMapping(otherSpec+".enst2ensg.txt");
				otherHomologs[ind]=new HashMap<String, Map<String,String[]>[]>();
				for (int oInd=0; oInd<keySpecies.length; oInd++) {
					String[][] table=null;
					int ind1=0;
					int ind2=1;
					// The homolog file is first tried as "<other>_<key>"; on IOException the
					// reverse-named file is read with the two columns swapped, so ind1 always
					// indexes the other species' gene.
					try {
						table=OutputUtilities.readStringTable(comparaRoot+otherSpec+"_"+keySpecies[oInd]+"_ensHomologs.txt", false);
					} catch (IOException exp) {
						ind1=1; ind2=0;
						table=OutputUtilities.readStringTable(comparaRoot+keySpecies[oInd]+"_"+otherSpec+"_ensHomologs.txt", false);
					}
					for (String[] row : table) {
						if (!otherHomologs[ind].containsKey(row[ind1])) {
							Map<String, String[]>[] emptyMaps=new Map[keySpecies.length];
							for (int k=0; k<emptyMaps.length; k++) emptyMaps[k]=new HashMap<String, String[]>();
							otherHomologs[ind].put(row[ind1], emptyMaps);
						}
						// otherHomologs[ind] maps a gene of the other species to one map per key
						// species, from homolog gene to its full row.
						otherHomologs[ind].get(row[ind1])[oInd].put(row[ind2], row);
					}
				}
				bw.write("\t"+syntenyRoot+" count");
				bw.write("\t"+syntenyRoot+" IDs");
				bw.write("\t"+syntenyRoot+" homologies");
				bw.write("\t"+syntenyRoot+" min Seq. p-value");
				bw.write("\t"+syntenyRoot+" min window p-value");
				bw.write("\t"+syntenyRoot+" min Prom. p-value");
				
				bw.write("\t"+syntenyRoot+" min Seq. p-value BLASTN");
				bw.write("\t"+syntenyRoot+" min windown p-value BLASTN");
				bw.write("\t"+syntenyRoot+" min Prom. p-value BLASTN");
				
				bw.write("\t"+syntenyRoot+" min Seq. p-value TBLASTX");
				bw.write("\t"+syntenyRoot+" min window p-value TBLASTX");
				bw.write("\t"+syntenyRoot+" min Prom. p-value TBLASTX");
				
				bw.write("\t"+syntenyRoot+" minSeqPValQuerySeq");
				bw.write("\t"+syntenyRoot+" minSeqPValTargetSeq");
				bw.write("\t"+syntenyRoot+" minWindowPValQuerySeq");
				bw.write("\t"+syntenyRoot+" minWindowPValTargetSeq");
				bw.write("\t"+syntenyRoot+" minPromPValQuerySeq");
				bw.write("\t"+syntenyRoot+" minPromPValTargetSeq");
				
				// A root starting with '#' still gets its header columns, but no tables are
				// loaded, so its maps stay null.
				if (syntenyRoot.charAt(0)=='#') continue;

				syntenies[ind]=new HashMap<String, List<String[]>>();
				supports[ind]=new HashMap<String, List<String[]>>();
				
				seqAligns[ind]=new HashMap<String, AbstractList<String[]>>();
				windowAligns[ind]=new HashMap<String, AbstractList<String[]>>();
				promAligns[ind]=new HashMap<String, AbstractList<String[]>>();
				seqBLASTN[ind]=new HashMap<String, AbstractList<String[]>>();
				windowBLASTN[ind]=new HashMap<String, AbstractList<String[]>>();
				promBLASTN[ind]=new HashMap<String, AbstractList<String[]>>();
				seqTBLASTX[ind]=new HashMap<String, AbstractList<String[]>>();
				windowTBLASTX[ind]=new HashMap<String, AbstractList<String[]>>();
				promTBLASTX[ind]=new HashMap<String, AbstractList<String[]>>();
				
				//Store the synteny alignment information for this species
				String[][] table=OutputUtilities.readStringTable(syntenyRoot+".intact.txt", false);
	
				// Intact and supported synteny rows are filed by column 1, which is matched
				// against full lincRNA transcript identifiers below.
				for (String[] row : table) {
					if (!syntenies[ind].containsKey(row[1])) syntenies[ind].put(row[1], new ArrayList<String[]>());
					syntenies[ind].get(row[1]).add(row);
				}
				
				table=OutputUtilities.readStringTable(syntenyRoot+".supported.txt", false);
				
				for (String[] row : table) {
					if (!supports[ind].containsKey(row[1])) supports[ind].put(row[1], new ArrayList<String[]>());
					supports[ind].get(row[1]).add(row);
				}
				
				//Load the sequence, window and promoter alignments for this species
				String lalignRoot=syntenyFiles[ind][1];	
				loadAlignmentTable(lalignRoot+".table.txt", seqAligns[ind], false);
				loadAlignmentTable(lalignRoot+"_window.table.txt", windowAligns[ind], false);
				loadAlignmentTable(lalignRoot+"_promoter.table.txt", promAligns[ind], true);
				
				//Load the BLASTN alignments for this species
				loadAlignmentTable(lalignRoot+".blastn.table.txt", seqBLASTN[ind], false);
				loadAlignmentTable(lalignRoot+".blastn_window.table.txt", windowBLASTN[ind], false);
				loadAlignmentTable(lalignRoot+".blastn_promoter.table.txt", promBLASTN[ind], true);
				
				//Load the TBLASTX alignments for this species
				loadAlignmentTable(lalignRoot+".tblastx.table.txt", seqTBLASTX[ind], false);
				loadAlignmentTable(lalignRoot+".tblastx_window.table.txt", windowTBLASTX[ind], false);
				loadAlignmentTable(lalignRoot+".tblastx_promoter.table.txt", promTBLASTX[ind], true);
				
				System.out.println(seqAligns[ind].keySet());
			}
			
			bw.write("\tSeqSimilar\tPromSimilar");
			bw.write("\tSpecies\tSeqSimilarSpecies\tSupportSpecies");
			
			for (String[] headers : extraXLOCHeaders) 
				for (int k=1; k<headers.length; k++) bw.write("\t"+headers[k]);
			bw.write("\n");
			
			int totalClusters=0, foundClusters=0;
			int totalPromoterAndSeq=0, totalPromoterOnly=0, totalSeqOnly=0;
			for (String chr : lincs.getChrNames()) {
				// Each cluster of overlapping transcripts becomes one output row, but only if some
				// member appears in an intact synteny table.
				AbstractList<SortedSet<LocatedGene>> clusters=LincUtils.clusterByOverlaps(lincs, chr, false);
				for (SortedSet<LocatedGene> cluster: clusters) {
					totalClusters++;
					Map<String, List<String[]>>[] mySytenies=new Map[syntenyFiles.length];
					Map<String, List<String[]>>[] mySupports=new Map[syntenyFiles.length];
					Set<String> myIds=new TreeSet<String>();
					Set<String> myXLOCs=new TreeSet<String>();
					long minStart=Long.MAX_VALUE; long maxEnd=0;
					boolean found=false;
					Set<String> myAnchorSymbols=new TreeSet<String>();
					Set<String> myAnchorIDs=new TreeSet<String>();
					Set<String> mySpecies=new TreeSet<String>();
					Set<String> mySeqSpecies=new TreeSet<String>();
					Set<String> mySupportSpecies=new TreeSet<String>();
					for (LocatedGene gene : cluster) {
						maxEnd=Math.max(gene.getEnd(), maxEnd); minStart=Math.min(gene.getStart(), minStart);
						myIds.add(gene.getIdentifier()); myXLOCs.add(gene.getIdentifier().split("\\|")[2]);
						for (int ind=0; ind<syntenyFiles.length; ind++) {
							String otherSpec=syntenyFiles[ind][2];
							if (mySytenies[ind]==null) mySytenies[ind]=new TreeMap<String, List<String[]>>();
							if (supports[ind].containsKey(gene.getIdentifier()))
								mySupportSpecies.add(otherSpec);
							if (syntenies[ind].containsKey(gene.getIdentifier())) {
								found=true;
								mySpecies.add(otherSpec);
								for (String[] row : syntenies[ind].get(gene.getIdentifier())) {
									// Columns 7-12 hold anchor symbols and 13-18 anchor IDs, each
									// wrapped in one character on each side. Values of two
									// characters or fewer, such as "[]", are treated as empty.
									for (int k=7; k<13; k++)
										if (row[k].length()>2) myAnchorSymbols.add(row[k].substring(1, row[k].length()-1));
									for (int k=13; k<19; k++)
										if (row[k].length()>2) myAnchorIDs.add(row[k].substring(1, row[k].length()-1));
									// Rows are grouped by column 0, the other species' transcript,
									// later translated to its gene through otherEnst2Ensg.
									if (!mySytenies[ind].containsKey(row[0])) {
										mySytenies[ind].put(row[0], new ArrayList<String[]>());
									}				
									mySytenies[ind].get(row[0]).add(row);
								}
							}
						}
					}
					if (!found) continue;
					foundClusters++;
					// The sorted, comma-separated XLOC list is the row key, and it also matches
					// keys in the extra XLOC tables.
					String XLOCstr=myXLOCs.toString().substring(1, myXLOCs.toString().length()-1).replace(",  ", ",");
					String sampleXLOC=myXLOCs.iterator().next();
					// The combined-table values come from the first sorted XLOC. When it has no
					// row, nine '.' placeholders keep the columns aligned.
					String[] combinedRow=combinedMap.get(sampleXLOC);
					
					
					bw.write(XLOCstr+"\t"+myIds+"\t"+chr+":"+minStart+"-"+maxEnd);
					bw.write("\t"+AnalyzeChromatinMarks.getManualAnnot(new GenePositionInfo(chr, minStart, maxEnd, '+'), manual));
					bw.write("\t"+myAnchorIDs);
					bw.write("\t"+myAnchorSymbols);
					if (combinedRow!=null) {
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("Ortholog cluster")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("OrthologManual")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterType")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSequenceConservation")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSequenceConservationAge")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSyntenyConservation")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSyntenyConservationAge")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSeqSimilarSpecies")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("MousePosition")]);
					} else
						bw.write("\t.\t.\t.\t.\t.\t.\t.\t.\t.");
					boolean withSeq=false;
					boolean withProm=false;
					for (int ind=0; ind<syntenyFiles.length; ind++) {
						if (mySytenies[ind]==null) {
							bw.write("\t.\t.\t.\t.\t.\t.\t.\t.");
							continue;
						}
						bw.write("\t"+mySytenies[ind].size()+"\t"+mySytenies[ind].keySet());
						Map<String, Set<String>> myHomologies=new TreeMap<String, Set<String>>();
						// Homologies are grouped by column 2 of each homolog row, each with the
						// key species it came from.
						for (String enst : mySytenies[ind].keySet()) {
							String ensg=otherEnst2Ensg[ind].get(enst);
							if (ensg==null || !otherHomologs[ind].containsKey(ensg)) continue;
							for (int oInd=0; oInd<keySpecies.length; oInd++) {
								for (String homENSG : otherHomologs[ind].get(ensg)[oInd].keySet()) {
									String[] homRow=otherHomologs[ind].get(ensg)[oInd].get(homENSG);
									CollectionUtil.addToMultiMap(homRow[2],keySpecies[oInd], myHomologies);
								}
							}
						}
						bw.write("\t"+myHomologies);
						
						List<String> resSeqs=Arrays.asList(new String[] {".", ".", ".", ".", ".", "."});
						// resSeqs is shared by all three calls. Each call restarts its minima at
						// 1, so any later call with a p-value below 1 overwrites the stored
						// sequences.
						double[] res=analyzePvalResults(myXLOCs, seqAligns, windowAligns, promAligns, ind, syntenyFiles[ind][2], resSeqs, null);
						double minSeqPVal=res[0];
						double minWindowPVal=res[1];
						double minPromPVal=res[2];
						
						// The LALIGN sequence p-value uses lalignPValThres, while the window
						// p-value uses pvalThres.
						if (minSeqPVal<=lalignPValThres || minWindowPVal<=pvalThres) {
							mySeqSpecies.add(syntenyFiles[ind][2]);
							withSeq=true;
						}
						if (minPromPVal<=lalignPromPValThres) withProm=true;
						bw.write("\t"+minSeqPVal+"\t"+minWindowPVal+"\t"+minPromPVal);
						
						// As for LALIGN, the species goes into mySeqSpecies only through the
						// threshold tests here.
						double[] resBLASTN=analyzePvalResults(myXLOCs, seqBLASTN, windowBLASTN, promBLASTN, ind, syntenyFiles[ind][2], resSeqs, null);
						double minSeqPValBLASTN=resBLASTN[0];
						double minWindowPValBLASTN=resBLASTN[1];
						double minPromPValBLASTN=resBLASTN[2];
						
						if (minSeqPValBLASTN<=pvalThres || minWindowPValBLASTN<=pvalThres) {
							mySeqSpecies.add(syntenyFiles[ind][2]);
							withSeq=true;}
						if (minPromPValBLASTN<=pvalThres) withProm=true;
						bw.write("\t"+minSeqPValBLASTN+"\t"+minWindowPValBLASTN+"\t"+minPromPValBLASTN);
						
						double[] resTBLASTX=analyzePvalResults(myXLOCs, seqTBLASTX, windowTBLASTX, promTBLASTX, ind, syntenyFiles[ind][2], resSeqs, null);
						double minSeqPValTBLASTX=resTBLASTX[0];
						double minWindowPValTBLASTX=resTBLASTX[1];
						double minPromPValTBLASTX=resTBLASTX[2];
						

						// TBLASTX hits set withSeq, but unlike LALIGN and BLASTN they do not add
						// the species to mySeqSpecies.
						if (minSeqPValTBLASTX<=pvalThres || minWindowPValTBLASTX<=pvalThres) withSeq=true;
						if (minPromPValTBLASTX<=pvalThres) withProm=true;
						bw.write("\t"+minSeqPValTBLASTX+"\t"+minWindowPValTBLASTX+"\t"+minPromPValTBLASTX);
						
						bw.write("\t"+resSeqs.get(0)+"\t"+resSeqs.get(1)+"\t"+resSeqs.get(2)+"\t"+resSeqs.get(3)+"\t"+resSeqs.get(4)+"\t"+resSeqs.get(5));						
					}
					
					bw.write("\t"+withSeq+"\t"+withProm+"\t"+mySpecies+"\t"+mySeqSpecies+"\t"+mySupportSpecies);
					
					// Clusters with neither sequence nor promoter similarity are not written to
					// the with_seq file.
					if (withProm && withSeq) {
						bwWithSeq.write(XLOCstr+"\tBoth\n");
						totalPromoterAndSeq++;
					} else if (withProm) {
						bwWithSeq.write(XLOCstr+"\tPromoter only\n");
						totalPromoterOnly++;
					} else if (withSeq) {
						bwWithSeq.write(XLOCstr+"\tSequence only\n");
						totalSeqOnly++;
					}
					
					// Extra tables are keyed by the XLOC string. A missing key writes one '.' per
					// header column after the first.
					for (int ind=0; ind<extraXLOCData.size(); ind++) {
						if (extraXLOCData.get(ind).containsKey(XLOCstr)) {
							for (int k=1; k<extraXLOCData.get(ind).get(XLOCstr).length; k++)
								bw.write("\t"+extraXLOCData.get(ind).get(XLOCstr)[k]);
						} else {
							for (int k=1; k<extraXLOCHeaders.get(ind).length; k++)
								bw.write("\t.");
						}
						
					}
					
					bw.write("\n");
									
				}
			}
			
			// Percentages use float division; with no found clusters the syntenic shares print
			// NaN.
			System.out.println(String.format("%,d", foundClusters)+"/"+String.format("%,d", totalClusters)+" found in intact syteny");
			System.out.println(String.format("%3.2f",(100.0f*foundClusters)/totalClusters)+" % of lncRNAs");
			System.out.println(String.format("%,d", totalPromoterAndSeq)+"/"+String.format("%,d", foundClusters)+" with sequence+promoter conserved");
			System.out.println(String.format("%3.2f",(100.0f*totalPromoterAndSeq)/foundClusters)+" % of syntenic lncRNAs");
			System.out.println(String.format("%,d", totalPromoterOnly)+"/"+String.format("%,d", foundClusters)+" with promoter only conserved");
			System.out.println(String.format("%3.2f",(100.0f*totalPromoterOnly)/foundClusters)+" % of syntenic lncRNAs");
			System.out.println(String.format("%,d", totalSeqOnly)+"/"+String.format("%,d", foundClusters)+" with sequence only conserved");
			System.out.println(String.format("%3.2f",(100.0f*totalSeqOnly)/foundClusters)+" % of syntenic lncRNAs");
			bw.close();
			bwWithSeq.close();
		}

	/**
	 * For one species index, scans the sequence, window and promoter rows of every XLOC and
	 * returns the three minimum p-values, each starting at 1. Column 2 may hold several p-values
	 * joined by " | ", e.g. "0.02 | 0.001" yields 0.001. Each strictly lower p-value stores
	 * columns 3 and 4 into outSeqs slots 0-1, 2-3 or 4-5. mySeqSpecies may be null.
	 */
	protected double[] analyzePvalResults(Collection<String> myXLOCs, Map<String,AbstractList<String[]>>[] seqAligns, Map<String,AbstractList<String[]>>[] windowAligns, Map<String,AbstractList<String[]>>[] promAligns, int ind, String spec, List<String> outSeqs, Collection<String> mySeqSpecies) {
		double[] outPVals = new double[]{1,1,1};
		for (String xloc : myXLOCs) {
			if(seqAligns[ind].containsKey(xloc))
				for(String[] row: seqAligns[ind].get(xloc)) {
					String[] pvalToks = row[2].split(" \\| ");
					for(String pvalTok: pvalToks) {
						double pval = Double.parseDouble(pvalTok);
						if(pval < outPVals[0]) {
							if(mySeqSpecies != null) 
								mySeqSpecies.add(spec);
							outPVals[0] = pval;
							outSeqs.set(0, row.length > 3 ? row[3] : ".");
							outSeqs.set(1, row.length > 4 ? row[4] : ".");							
						}
					}
				}
			if(windowAligns[ind].containsKey(xloc))
				for(String[] row: windowAligns[ind].get(xloc)) {
					String[] pvalToks = row[2].split(" \\| ");
					for(String pvalTok: pvalToks) {
						double pval = Double.parseDouble(pvalTok);
						if(pval < outPVals[1]) {
							if(mySeqSpecies != null)
								mySeqSpecies.add(spec);
							outPVals[1] = pval;
							outSeqs.set(2, row.length > 3 ? row[3] : ".");
							outSeqs.set(3, row.length > 4 ? row[4] : ".");
						}
					}
				}
			if(promAligns[ind].containsKey(xloc)) 
				for(String[] row: promAligns[ind].get(xloc)) {
					String[] pvalToks = row[2].split(" \\| ");
					for(String pvalTok: pvalToks) {
						double pval = Double.parseDouble(pvalTok);
						if(pval < outPVals[2]) {
							if(mySeqSpecies != null)
								mySeqSpecies.add(spec);
							outPVals[2] = pval;
							outSeqs.set(4, row.length > 3 ? row[3] : ".");
							outSeqs.set(5, row.length > 4 ? row[4] : ".");
						}
					}										
				}
		}		
		return outPVals;
	}
	
	/**
	 * From protein-coding rows with at least eight columns (gene, transcript, type, family in
	 * column 7), sorts genes into singleton families and multi-member families. For each
	 * multi-member family with a lost gene, all members become controls, and non-lost members are
	 * sampled up to the number lost. Every gene set is written back as transcript IDs.
	 */
	public void identifyControlsForFamilyMembership(String lostGeneENSTsFile, String ensDataFile, String outRoot) throws IOException {
		Collection<String> lostENSTs = OutputUtilities.readIds(lostGeneENSTsFile);
		String[][] ensDataTable = OutputUtilities.readStringTable(ensDataFile, true);

		Map<String,String> enst2ensg = new HashMap<String,String>();
		Map<String,Set<String>> ensg2enst = new HashMap<String,Set<String>>(), ensg2fam = new HashMap<String,Set<String>>(), fam2ensg = new HashMap<String,Set<String>>();
		for(String[] row : ensDataTable) {
			if(row.length >= 8) {
				if(!row[2].equals("protein_coding"))
					continue; //Only interested in protein coding genes.
				String ensg = row[0], enst = row[1], famID = row[7];
				enst2ensg.put(enst, ensg);
				CollectionUtil.addToMultiMap(ensg, famID, ensg2fam);
				CollectionUtil.addToMultiMap(ensg, enst, ensg2enst);
				CollectionUtil.addToMultiMap(famID, ensg, fam2ensg);
			}
		}
		
		Set<String> lostENSGs = TranslationUtilities.translate(lostENSTs, enst2ensg);
		
		Set<String> singletons = new HashSet<String>(), representedMultiFamilies = new HashSet<String>();
		Map<String,Set<String>> lostMultiFamiliesMembers = new HashMap<String,Set<String>>();
		Set<String> otherMultiFamiliesMembers = new HashSet<String>(), lostSingletons = new HashSet<String>();
		for(String ensg : ensg2fam.keySet()) 
			for(String fam: ensg2fam.get(ensg)) {
				// A family with one gene makes that gene a singleton. A gene in several families
				// can be both a singleton and a multi-family member. An empty family ID is treated
				// as one family shared by all such genes.
				if(fam2ensg.get(fam).size()==1) {
					if(lostENSGs.contains(ensg))
						lostSingletons.add(ensg);
					singletons.add(ensg);
				}
				else {
					if(lostENSGs.contains(ensg)) {
						CollectionUtil.addToMultiMap(fam, ensg, lostMultiFamiliesMembers);
						representedMultiFamilies.add(fam);
					}
				}
			}
		Set<String> allFamilyControls = new HashSet<String>(), sampledFamilyControls = new HashSet<String>();
		RandomSampler sampler = new RandomSampler();
		for(String fam: fam2ensg.keySet()) {
			if(fam2ensg.get(fam).size() > 1) {
				if(!representedMultiFamilies.contains(fam)) 
					otherMultiFamiliesMembers.addAll(fam2ensg.get(fam));
				else {
					allFamilyControls.addAll(fam2ensg.get(fam));
					int lostMembers = lostMultiFamiliesMembers.get(fam).size();
					Set<String> otherMembers = CollectionUtil.getSubtraction(fam2ensg.get(fam), lostMultiFamiliesMembers.get(fam));
					// A family of five with two lost genes samples two of its other three; a
					// family of three with two lost genes takes its single other member whole.
					if(lostMembers >= otherMembers.size())
						sampledFamilyControls.addAll(otherMembers);
					else 
						sampledFamilyControls.addAll(RandomSampler.drawSubset(otherMembers, lostMembers));
				}
			}
		}
		
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, lostSingletons), outRoot+".lostSingleton.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, CollectionUtil.getUnionFromSets(lostMultiFamiliesMembers.values())), outRoot+".lostMultiFamily.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, allFamilyControls), outRoot+".multiFamilyControls.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, sampledFamilyControls), outRoot+".multiFamilyControlsSampled.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, otherMultiFamiliesMembers), outRoot+".otherMultiFamily.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, singletons), outRoot+".singletons.txt");	
	}
	
	/**
	 * Compares super-enhancer overlap across all lncRNAs, syntenic ones (IDs in column 1 of the
	 * synteny table), sequence-similar ones (SeqSimilar "TRUE") and nRands random sets. For each
	 * it prints the clusters overlapping an enhancer span by at least 100 bases out of all
	 * clusters, then the overlapping bases out of covered bases.
	 */
	public void analyzeOverlapWithSuperEnhancers(String seBEDFile, String lincFile, int nRands, String randFile) throws IOException {
		String[][] syntenyCompiled = OutputUtilities.readStringTable("syntenyCombined.table.txt", true);
		List<String> syntenyHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Set<String> synIDs = new HashSet<String>(), seqSimIDs = new HashSet<String>();
		for(String[] row: syntenyCompiled) {
			String[] ids = row[1].substring(1,row[1].length()-1).split(", ");
			synIDs.addAll(Arrays.asList(ids));
			if(row[syntenyHeaders.indexOf("SeqSimilar")].equalsIgnoreCase("TRUE")) 
				seqSimIDs.addAll(Arrays.asList(ids));
		}
		
		LocatedGeneDb enhancers = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), seBEDFile, false, seBEDFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), lincFile, true, lincFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		// Shallow copies, so narrowing the subsets with retainAll leaves lincs itself complete.
		LocatedGeneDb synLincs = lincs.getShallowCopy(), seqLincs = lincs.getShallowCopy();
		synLincs.retainAll(synIDs);
		seqLincs.retainAll(seqSimIDs);
		LocatedGeneDb[] randDBs = new LocatedGeneDb[nRands];
		// Random files are read as "<randFile><k>.bed.gz" for k from 1 to nRands.
		for(int k=0; k<nRands; k++) 
			randDBs[k] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), randFile+(k+1)+".bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
		int allReal = 0, ovReal = 0, allSyn = 0, ovSyn = 0, allSeq = 0, ovSeq = 0, allRand[] = new int[nRands], ovRand[] = new int[nRands];
		int ovRealLen = 0, ovSynLen = 0, ovSeqLen = 0, allRandLen[]  = new int[nRands], ovRandLen[] = new int[nRands];
		int fullLincLen = 0, fullSeqLen = 0, fullSynLen = 0, fullRandLen[] = new int[nRands];
		for(String chr: enhancers.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> enhancerClusters = LincUtils.clusterByOverlaps(enhancers, chr, false);
			AbstractList<long[]> enhPoses = new ArrayList<long[]>();
			for(SortedSet<LocatedGene> enhancerCluster : enhancerClusters) {
				// Overlapping enhancers are merged into one span from the smallest start to the
				// largest end.
				long minStart = Long.MAX_VALUE, maxEnd = 0;
				for(LocatedGene enhancer: enhancerCluster) {
					minStart = Math.min(enhancer.getStart(), minStart);
					maxEnd = Math.max(enhancer.getEnd(), maxEnd);
				}
				enhPoses.add(new long[]{minStart,maxEnd});
			}
			AbstractList<SortedSet<LocatedGene>> lincClusters = LincUtils.clusterByOverlaps(lincs, chr, false);
			// Only chromosomes with enhancers are visited, so lncRNA clusters elsewhere are left
			// out of every total.
			allReal += lincClusters.size();
			int[] lincStats = countOverlapping(lincClusters, enhPoses);
			ovReal += lincStats[0];
			ovRealLen += lincStats[1];
			fullLincLen += lincStats[2];
			AbstractList<SortedSet<LocatedGene>> synClusters = LincUtils.clusterByOverlaps(synLincs, chr, false);
			allSyn += synClusters.size();
			int[] synStats = countOverlapping(synClusters, enhPoses);
			ovSyn += synStats[0];
			ovSynLen += synStats[1];
			fullSynLen += synStats[2];
			AbstractList<SortedSet<LocatedGene>> seqClusters = LincUtils.clusterByOverlaps(seqLincs, chr, false);
			allSeq += seqClusters.size();
			int[] seqStats = countOverlapping(seqClusters, enhPoses);
			ovSeq += seqStats[0];
			ovSeqLen += seqStats[1];
			fullSeqLen += seqStats[2];
			for(int k=0; k<nRands; k++) {
				AbstractList<SortedSet<LocatedGene>> randClusters = LincUtils.clusterByOverlaps(randDBs[k], chr, false);
				allRand[k] += randClusters.size();
				int[] randStats = countOverlapping(randClusters, enhPoses);
				ovRand[k] += randStats[0];
				ovRandLen[k] += randStats[1];
				fullRandLen[k] += randStats[2];
			}
		}
		System.out.println(ovReal + "\t" + allReal + "\t"+ String.format("%3.2f", (100f*ovReal)/allReal));
		System.out.println(ovSyn + "\t" + allSyn + "\t"+ String.format("%3.2f", (100f*ovSyn)/allSyn));
		System.out.println(ovSeq + "\t" + allSeq + "\t"+ String.format("%3.2f", (100f*ovSeq)/allSeq));
		for(int k=0; k<nRands; k++)
			System.out.println(ovRand[k] + "\t" + allRand[k] + "\t"+ String.format("%3.2f", (100f*ovRand[k])/allRand[k]));
		System.out.println(ovRealLen + "\t" + fullLincLen + "\t"+ String.format("%3.2f", (100f*ovRealLen)/fullLincLen));
		System.out.println(ovSynLen + "\t" + fullSynLen + "\t"+ String.format("%3.2f", (100f*ovSynLen)/fullSynLen));
		System.out.println(ovSeqLen + "\t" + fullSeqLen + "\t"+ String.format("%3.2f", (100f*ovSeqLen)/fullSeqLen));
		for(int k=0; k<nRands; k++)
			System.out.println(ovRandLen[k] + "\t" + fullRandLen[k] + "\t"+ String.format("%3.2f", (100f*ovRandLen[k])/fullRandLen[k]));
	}

	/**
	 * Returns {overlapping clusters, overlapping bases, covered bases}. Example: transcripts
	 * [100,800) and [400,900) against enhancer [500,2000) give clipped overlaps [500,800) and
	 * [500,900), merged to 400 bases. The covered span merges to [100,900), 800 bases, introns
	 * included.
	 */
	protected int[] countOverlapping(AbstractList<SortedSet<LocatedGene>> lincClusters, AbstractList<long[]> enhPoses) {
		int count = 0, len = 0, totalLen = 0;
		for(SortedSet<LocatedGene> lincGene : lincClusters) {
			boolean overlapsEnh = false;
			AbstractList<long[]> overlaps = new ArrayList<long[]>(), segments = new ArrayList<long[]>();
			for(LocatedGene transcript : lincGene) {
				segments.add(new long[]{transcript.getStart(),transcript.getEnd()});
				for(long[] enh: enhPoses) {
					// Only overlaps of at least 100 bases count, and the recorded piece is clipped
					// to both intervals.
					if(transcript.getOverlap(enh[0], enh[1])>=100) {
						overlapsEnh = true;
						overlaps.add(new long[]{Math.max(enh[0],transcript.getStart()),Math.min(enh[1], transcript.getEnd())});
					}
				}
			}
			if(overlapsEnh) {
				count++;
				AbstractList<long[]> nrOverlaps = new ArrayList<long[]>();
				// Overlaps of different transcripts or enhancers are merged first, so shared bases
				// are counted once.
				LincUtils.unifyRegions(nrOverlaps, overlaps);
				for(long[] nrOverlap: nrOverlaps) 
					len += nrOverlap[1]-nrOverlap[0];
			}
			AbstractList<long[]> nrSegments = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrSegments, segments);
			for(long[] nrSegment: nrSegments) 
				totalLen += nrSegment[1]-nrSegment[0];
		}
		return new int[]{count, len, totalLen};
	}	
	
	/**
	 * Prints one bsub RSEM command per sample row: column 0 is the sample name and the other
	 * columns are run prefixes. Example: paired row ["liver a","runA","runB"] gives
	 * "runA_1.fastq.gz,runB_1.fastq.gz", then the same with "_<ind2>", ending "RSEM_liver_a".
	 * Single-end rows list only the "_1" files.
	 */
	public void prepareRSEMCommands(String sampleFile, boolean pairedEnd, String rsemFile, String fastqPath, String ind2) throws IOException {
		String[][] sampleRows = OutputUtilities.readStringTable(sampleFile, false);
		for(String[] row : sampleRows) {
			System.out.print("bsub -R rusage[mem=60000] rsem-calculate-expression --bowtie2 --p 32 --no-bam ");
			if(pairedEnd) {
				System.out.print("--paired-end ");
				for(int k=1; k<row.length; k++) {
					if(k>1) 
						System.out.print(",");
					System.out.print(fastqPath+row[k]+"_1.fastq.gz");
				}
				System.out.print(" ");
				for(int k=1; k<row.length; k++) {
					if(k>1) 
						System.out.print(",");
					System.out.print(fastqPath+row[k]+"_"+ind2+".fastq.gz");
				}
			}
			else		
				for(int k=1; k<row.length; k++) {
					if(k>1) 
						System.out.print(",");
					System.out.print(fastqPath+row[k]+"_1.fastq.gz");
				}
			System.out.println(" "+rsemFile + " RSEM_"+row[0].replace(" ", "_"));
		}
	}

	/**
	 * For each transcript, finds the windowLen-base stretch of mature sequence with the highest
	 * summed conservation from the bigWig. Every window is written to the windowCons BED, named
	 * xloc:N-count. Windows with fewer than windowLen/2 N's are merged per XLOC and written to the
	 * topCons BED and to FASTA.
	 */
	public void extractHighestConservedRegion(String spec, String bedFile,
			String consFile, int windowLen, String outBase) throws Exception {
		LocatedGeneDb subWindows = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		/// The best windows, merged per XLOC
		LocatedGeneDb windows = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true,
				bedFile.endsWith(".gz")? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t", false);
		Map<String,AbstractList<long[]>> xlocToExons = new HashMap();
		
		BBFileReader consReader = new BBFileReader(consFile);

		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));

		BufferedWriter bwStr = OutputUtilities.openOutput(outBase + ".fa");

		for (String chr : genes.getChrNames()) {
			tbp.setCurrentSequence(chr);
			System.out.println(chr);
			Map<String,AbstractList<long[]>> xlocToWindows = new HashMap();
			Map<String,Character> xlocToStrand = new HashMap();

			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				// One value per exonic base, indexed by mature offset; bases with no bigWig data
				// stay 0.
				double[] cons = new double[(int)gene.getExonicLength()];
				int bCount = 0;
				for (long[] exon : gene.getExons()) {
					BigWigIterator iter = consReader.getBigWigIterator(chr, (int)exon[0],
							chr, (int)exon[1], false);
					while (iter.hasNext()) {
						WigItem item = iter.next();
						// Each bigWig item is clipped to the exon. A base maps to bCount plus its
						// offset in the exon, e.g. exons [100,150) and [300,350) put base 310 at
						// 60.
						for (long base = Math.max(exon[0], item.getStartBase()) ; base < Math.min(exon[1], item.getEndBase()) ; base++) {
							cons[bCount + (int)(base - exon[0])] = item.getWigValue();
						}
					}
					bCount += exon[1] - exon[0];
				}
				/// Scan
				double maxCons = Double.NEGATIVE_INFINITY;
				int maxConsStart = 0;
				// Sums are recomputed for every start, and >= lets ties go to the later start. A
				// transcript shorter than windowLen runs no iteration and keeps start 0.
				for (int start = 0 ; start < cons.length - windowLen + 1 ; start++) {
					double sumCons = 0;
					for (int k = start ; k < start + windowLen ; k++) {
						sumCons += cons[k];
					}
					if (sumCons >= maxCons) {
						maxCons = sumCons;
						maxConsStart = start;
					}
				}

				/// Compute
				AbstractList<long[]> windowExons = gene.getExonsForMaturePositions(maxConsStart, maxConsStart + windowLen);
				String str = LincUtils.loadSequence(tbp, chr, windowExons, gene.getOrientation());
				tbp.reset();
				
				int nCount = 0;
				for (int k = 0 ; k < str.length() ; k++) {
					if (str.charAt(k) == 'N') {
						nCount++;
					}
				}
				String xloc = gene.getIdentifier().split("\\|")[2];

				if (xloc.equals("XLOC_002988"))
					System.out.println(xloc + "\t" + nCount + "\t" + str); ///DEBUG

				subWindows.addGene(chr, xloc + ":" + nCount, windowExons.get(0)[0], windowExons.get(windowExons.size() - 1)[1],
						gene.getOrientation(), xloc, xloc, 0, 0, windowExons, null);

				// With windowLen 100, a window with up to 49 N's passes.
				if (nCount < windowLen/2) {
					if (!xlocToWindows.containsKey(xloc)) {
						xlocToWindows.put(xloc, new ArrayList<long[]>());
					}
					xlocToWindows.get(xloc).addAll(windowExons);
					xlocToStrand.put(xloc, gene.getOrientation());
				}
			}
			// Passing windows of all transcripts of one XLOC are merged into one gene, which takes
			// the strand of the last transcript that passed.
			for (String xloc : xlocToWindows.keySet()) {
				AbstractList<long[]> myExons = xlocToWindows.get(xloc);
				AbstractList<long[]> nrExons = new ArrayList();
				LincUtils.unifyRegions(nrExons, myExons);
				LocatedGene window = windows.addGene(chr, xloc, nrExons.get(0)[0], nrExons.get(nrExons.size() - 1)[1],
						(char)xlocToStrand.get(xloc), xloc, xloc, 0, 0, nrExons, null);
				String str = LincUtils.loadSequence(tbp, window, null, null);
				bwStr.write(">" + xloc + "\n" + str + "\n");
				tbp.reset();
			}
			tbp.close();
		}						
		LincUtils.writeBEDFile(windows, outBase + ".topCons." + windowLen + ".bed.gz", "", true, false, CompressionType.GZIP);
		LincUtils.writeBEDFile(subWindows, outBase + ".windowCons." + windowLen + ".bed.gz", "", true, false, CompressionType.GZIP);
		bwStr.close();		
	}
	
	/**
	 * Counts distinct XLOCs with any transcript that overlaps a region on its chromosome by at
	 * least one base.
	 */
	protected int countXLOCsOverlapping(LocatedGeneDb lncRNAs, LocatedGeneDb regions) {
		HashSet<String> xlocs = new HashSet();
		for (LocatedGene gene : lncRNAs.getAllGenes()) {
			String xloc = gene.getIdentifier().split("\\|")[2];
			for (LocatedGene region : regions.getGenesByChr(gene.getChrName())) {
				if (region.getOverlap(gene.getPosition()) > 0) {
					xlocs.add(xloc);
				}
			}
		}
		return xlocs.size();
	} 
	
	/**
	 * Counts conserved lncRNA XLOCs overlapping breakpoints, both for all of them and for the
	 * subset whose XLOC is in column 0 of the synteny table, and prints a hypergeometric p-value.
	 * It then compares these counts with randomIters shuffles of the breakpoints, and with
	 * shuffles of the subset's positions, via averages and empirical p-values.
	 */
	public void analyzeBreakpointsByShuffle(int randomIters) throws IOException {
		System.out.println("Will perform " + randomIters + " random iterations");
		LocatedGeneDb breakpoints = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
				"/home/labs/examplelab/shared/data/lincOrigins/hg19.Breakpoints.Kemkemer.bed", false);
		LocatedGeneDb lncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
				"/home/labs/examplelab/shared/data/lincOrigins/aux/hg19.consLincs.bed.gz", true, CompressionType.GZIP, "\t");
		String[][] syntenyTable = OutputUtilities.readStringTable("/home/labs/examplelab/shared/data/lincOrigins/syntenyCombined.table.txt", true);
		Set<String> allXLOCs = new HashSet();
		Set<String> glcpDerivedXLOCs = new HashSet(); 

		for (String[] row : syntenyTable) {
			glcpDerivedXLOCs.add(row[0]);
		}

		LocatedGeneDb glcpDerived = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (LocatedGene gene : lncRNAs.getAllGenes()) {
			String xloc = gene.getIdentifier().split("\\|")[2];
			allXLOCs.add(xloc);
			if (glcpDerivedXLOCs.contains(xloc)) {
				glcpDerived.addGene(gene);
			}
		}
		System.out.println(allXLOCs.size() + " lncRNA genes");
		int ovAllBreakpoints = countXLOCsOverlapping(lncRNAs, breakpoints);
		// Float arithmetic avoids integer truncation, so 37 of 1000 prints 3.70%.
		System.out.println(ovAllBreakpoints + " " + String.format("%3.2f%%", 100f * ovAllBreakpoints/allXLOCs.size()) + " of all conserved lncRNAs overlap breakpoints");

		System.out.println(glcpDerivedXLOCs.size() + " putative GLCP-derived");
		int ovGLCPBreakpoints = countXLOCsOverlapping(glcpDerived, breakpoints); 
		System.out.println(ovGLCPBreakpoints + " " + String.format("%3.2f%%", 100f * ovGLCPBreakpoints/glcpDerivedXLOCs.size()) + " of GLCP-derived overlap breakpoints");
		
		// Passes the total XLOC count, the total overlapping, the subset size and the subset
		// overlapping.
		double pHyper = TailProbs.probHyperGeometric(allXLOCs.size(), ovAllBreakpoints, glcpDerivedXLOCs.size(), ovGLCPBreakpoints);
		System.out.println(pHyper + " Hypergeometric distribution P-value");

		float[] randOverlapsGLCP = new float[randomIters], randOverlapsRandomLNCRNAs = new float[randomIters], randOverlapsAll = new float[randomIters],
				randEnriches = new float[randomIters];
		for (int randIter = 0 ; randIter < randomIters ; randIter++) {
 			// Breakpoints are shuffled with an empty second database, so no exclusion set is
 			// given.
 			LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(breakpoints, new LocatedGeneDb(TaxonomyUniverse.getHuman()),
					TranslationUtilities.loadMapping("/home/labs/examplelab/shared/ucsctracks/hg19/hg19.chrom.sizes"));
			LocatedGeneDb[] randsLNCRNAs = AnalyzeChromatinMarks.generateRandomDomainRegions(glcpDerived, new LocatedGeneDb(TaxonomyUniverse.getHuman()),
					TranslationUtilities.loadMapping("/home/labs/examplelab/shared/ucsctracks/hg19/hg19.chrom.sizes"));
			randOverlapsGLCP[randIter] = countXLOCsOverlapping(glcpDerived, rands[0]);			
			randOverlapsAll[randIter] = countXLOCsOverlapping(lncRNAs, rands[0]);			
			// The ratio of subset to total overlaps per iteration is the background for the
			// observed ratio. An iteration with no overlaps at all gives 0/0 = NaN.
			randEnriches[randIter] = randOverlapsGLCP[randIter]/randOverlapsAll[randIter];
			
			
			// This background keeps the breakpoints fixed and randomizes the subset's positions
			// instead.
			randOverlapsRandomLNCRNAs[randIter] = countXLOCsOverlapping(randsLNCRNAs[0], breakpoints); 
		}
		float avRandom = VecCalc.average(randOverlapsGLCP);
		System.out.println(avRandom + " average random " + String.format("%3.2f%%", 100f * avRandom/glcpDerivedXLOCs.size()) + " for GLCP-derived lncRNAs");
		System.out.println(StatUtils.calculateEmpiricPval(ovGLCPBreakpoints, randOverlapsGLCP, randomIters, 1) + " P-value");

		float avRandomAll = VecCalc.average(randOverlapsAll);
		System.out.println(avRandomAll + " average random " + String.format("%3.2f%%", 100f * avRandomAll/allXLOCs.size()) + " for all lncRNAs");
		System.out.println(StatUtils.calculateEmpiricPval(ovAllBreakpoints, randOverlapsAll, randomIters, 1) + " P-value");
		
		System.out.println(StatUtils.calculateEmpiricPval(((float)ovGLCPBreakpoints)/ovAllBreakpoints, randEnriches, randomIters, 1) + " P-value for the GLCP-derived/all ratio");
		
		float avRandomLncRNAPositions =VecCalc.average(randOverlapsRandomLNCRNAs);
		System.out.println(avRandomLncRNAPositions + " average when randomizing lncRNA positions " + String.format("%3.2f%%", 100f * avRandomLncRNAPositions/glcpDerivedXLOCs.size()) + " for GLCP-derived lncRNAs");
		
		System.out.println(StatUtils.calculateEmpiricPval(ovGLCPBreakpoints, randOverlapsRandomLNCRNAs, randomIters, 1) + " P-value");
	}

	/**
	 * Dispatches on the command name in args[0]. Each branch parses the remaining arguments by
	 * position, so too few arguments throw ArrayIndexOutOfBoundsException, and an unknown command
	 * throws IllegalStateException.
	 */
	public static final void main(String[] args) throws Exception {
		LincRNAOriginAnalysis script = new LincRNAOriginAnalysis();
		if (args[0].equals("annotate_merged_table")) {
			script.annotateMergedTable(args[1], args[2], args[3], args[4], args[5]);
		} else if (args[0].equals("find_orfs")) { /// Calculate the longest ORFs
			script.computeLongestORFs(args[1], args[2]);
		} else if (args[0].equals("merge_datasets")) { 
			List<String> argList = new ArrayList();
			AbstractList<Map<String, String[]>> extraXLOCData = new ArrayList();
			AbstractList<String[]> extraXLOCHeaders = new ArrayList(); 
			for (int k = 1 ; k < args.length ; k++) {
				if (args[k].equals("-xlocData")) {
					extraXLOCData.add(OutputUtilities.loadTableMap(args[k+1], 1, true));
					// The header is read right after its table loads, and each table is matched
					// with its header by list position.
					extraXLOCHeaders.add(OutputUtilities.getLatestTableHeader().split("\t"));
					k++;
				} else {
					argList.add(args[k]);
				}
			}
			script.mergeDatasets(argList.get(0), argList.get(1),
					argList.get(2), argList.get(3), argList.get(4),
					argList.get(5), Double.parseDouble(argList.get(6)),
					Double.parseDouble(argList.get(7)), Double.parseDouble(argList.get(8)),
					extraXLOCData, extraXLOCHeaders);
		} else if (args[0].equals("simplify_hmmer")) {
			script.simplifyHmmerTables(args[1]);
		} else if (args[0].equals("identify_expressed_pseudogenes")) {
			script.identifyExpressedPseudogenes(args[1], args[2]);
		} else if (args[0].equals("extract_peptides")) {
			script.extractPeptides(args[1], args[2], args[3]);
		} else if (args[0].equals("analyze_lost_clusters")) {
			script.analyzeLostClusters(args[1], args[2], Long.parseLong(args[3]));
		} else if (args[0].equals("generate")) {
			script.generateEutherianLincRNASets(Boolean.parseBoolean(args[1]), 
					Boolean.parseBoolean(args[2]), Integer.parseInt(args[3]),
					Integer.parseInt(args[4]));
		} else if (args[0].equals("generate_mm10")) {
			script.buildMm10Rands(Integer.parseInt(args[1]));
		} else if (args[0].equals("extract_sequence_pairs")) {
			script.extractSequencePairs(args[1], args[2], args[3], 
					args[4], args[5], args[6], args[7], args[8], args[9], args[10],
					args[11], args[12], args[13], args[14], args[15]);
		} else if (args[0].equals("extract_full_coding")) {
			// Data file paths are looked up by category ("CODING", "GENES", "ADDCHR") and then by
			// species.
			Map<String,Map<String,String>> dataFiles = LincRNASyntenyAnalysis.loadDataFiles(args[1]);
			String specName = args[2];
			AbstractList<String> ids = OutputUtilities.readIds(args[3]);
            String outBase = args[4];
            String annotFile = dataFiles.get("CODING").get(specName);
            String ensFile = dataFiles.get("GENES").get(specName);
            boolean addChr = Boolean.parseBoolean(dataFiles.get("ADDCHR").get(specName));
            script.extractFullSequences(specName, true, annotFile,
					ids, ensFile, addChr, outBase);
		} else if (args[0].equals("family_controls")) {
			script.identifyControlsForFamilyMembership(args[1], args[2], args[3]);
		} else if (args[0].equals("analyze_enhancers")) {
			script.analyzeOverlapWithSuperEnhancers(args[1], args[2], Integer.parseInt(args[3]), args[4]);
		} else if (args[0].equals("extract_unprocessed_pseudogenes")) {
			script.buildUnprocessedPseudogeneSet(args[1], args[2], args[3], args[4], Integer.parseInt(args[5]));
		} else if (args[0].equals("prepare_rsem")) {
			// The second-mate file suffix defaults to "2" when no sixth argument is given.
			script.prepareRSEMCommands(args[1], Boolean.parseBoolean(args[2]), args[3], args[4], args.length > 5? args[5] : "2");
		} else if (args[0].equals("extract_pseudogene_promoters")) {
			script.extractPseudogenePromoters(args[1], args[2], args[3]);
		} else if (args[0].equals("extract_top_conserved")) {
			script.extractHighestConservedRegion(args[1], args[2], args[3], Integer.parseInt(args[4]), args[5]);
		} else if (args[0].equals("analyze_lncRNA_cons")) {
			script.analyzeLncRNAConservation(args[1], args[2]);
		} else if (args[0].equals("analyze_human_mouse_shared")) {
			script.analyzeHumanMouseShared(); 
		} else if (args[0].equals("analyze_breakpoints_by_shuffle")) {
			script.analyzeBreakpointsByShuffle(Integer.parseInt(args[1]));
		} else if (args[0].equals("analyze_cons_expression")) {
			script.analyzeLncRNAConservationOfExpression();
		} else {
			throw new IllegalStateException("Unknown command " + args[0]);
		}
	}
}
