package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.AlignmentBlocks;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import htsjdk.samtools.liftover.LiftOver;
import htsjdk.samtools.util.Interval;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import pal.tree.Tree;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincSequenceSimilarity;
import scripts.lincs.LincUtils;
import scripts.lincs.chicken.AnalyzeChicken;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.mirna.AnalyzeDrosha;

/**
 * Analyzes multiple alignment results
 */
public class LincRNAAlignmentAnalysis {

	/**
	 * Relative paths of per-species MAF files; each ends in ".gz", and analyzeLincConservation
	 * picks gzip decoding from that suffix.
	 */
	public static final String humanMAF = "human/combinedDB5.maf.gz";
	public static final String humanCodingMAF = "human/sequence/maf/100way/hg19.coding.maf.gz";
	public static final String zfMAF = "zf/sequence/dr7.merge_v1.exons.maf.gz";
	public static final String ggMAF = "chicken/lincs/gg3.merge_v3.lincs.f1.maf.gz";
	public static final String sticklebackMAF = "stickleback/sequence/merge_v1.lincs.f1.exons.maf.gz";
	public static final String lizardMAF = "lizard/sequence/merge_v1.lincs.f1.maf.gz";
	public static final String dm3MAF = "fly/maf/dm3.multiz15.maf.gz";
	public static final String xenopusMAF = "xenopus/merge_v1.lincs.f1.exons.maf.gz";
	public static final String opossumMAF = "opossum/sequence/merge_v1.lincs.f1.exons.maf.gz";
	public static final String marmosetMAF = "marmoset/maf/cj3.lincs.13way.maf.gz";
	public static final String mouseMAF = "mouse/sequence/maf/60way/mm10.merge_v4.exons.maf.gz";

	/**
	 * Computes general statistics about the alignment of a segment of sequence
	 * @param genes Set of genes against which to annotate the segment
	 * @param pos Position of the sequence
	 * @param flags List of flags to track how we catgorize the position
	 * @param origOrient Orientation of the original sequence that is aligned to us
	 * @return List of information about how the segment aligns to the different other genes
	 */
	public AbstractList<Object[]> annotateSegment(LocatedGeneDb genes, GenePositionInfo pos, Set<String> flags, char origOrient) {
		// Each row is {label, gene identifier, gene name, overlap}; analyzeLincConservation reads
		// index 0 as the grouping key and index 3 as a Number, so any new row must keep this
		// shape.
		AbstractList<Object[]> outList = new ArrayList<Object[]>();

		// Remembers an antisense gene that the segment overlaps only in its introns; it is
		// reported only if no gene on the chromosome gave an exonic row, and when several qualify
		// the last one iterated wins.
		LocatedGene inSomeIntron = null;

		//Look through known genes for probable location 
		for (LocatedGene gene : genes.getGenesByChr(pos.getChromosome())) {
			// Inclusive interval test: a gene spanning 100-200 against a segment at 201-300 gives
			// 200 < 201, so the gene is skipped; any shared base counts as overlap.
			if (gene.getEnd() < pos.getStart() || pos.getEnd() < gene.getStart()) {
				//No overlap with this gene
			} else {
				//Find out if we're on the sense or antisense strand 
				char myStrand = origOrient;
				// The strand of the aligned segment is the query's strand, flipped when the
				// informant position lies on '-'; for example a '+' query aligned to a '-'
				// informant block gives '-', which is then compared to the gene strand.
				if (pos.getOrientation()=='-') {
					if (myStrand=='+') {
						myStrand = '-';
					} else {
						myStrand = '+';
					}
				}
				// Strand letters are compared directly, so a gene whose orientation is neither '+'
				// nor '-' always counts as antisense.
				boolean antisense = myStrand!=gene.getOrientation();

				//Find out if we're exonic or intronic and how we match the gene annotation
				long exonicOverlap = 0;
				// Sums the overlap with every exon, so the total counts bases shared with the
				// gene's exons, not with the whole gene span.
				for (long[] exon : gene.getExons()) {
					exonicOverlap+=pos.getOverlap(exon[0], exon[1]);
				}
				//no exonic overlap
				if (exonicOverlap==0) {
					//Only interesting to report if antisense
					if (antisense) {
						inSomeIntron = gene;
					}
				} else  {
					// The same total exonic overlap is stored in every row for this gene,
					// whichever region (CDS or UTR) triggered the row.
					float numberOfBases = (float)exonicOverlap;					

					// A gene whose CDS start equals its CDS end has no coding span and is labelled
					// noncoding; the CDS and UTR branches below are then never tried.
					if (gene.getCdsStart()==gene.getCdsEnd()) {
						if (antisense) {
							flags.add("AS_Noncoding");
							outList.add(new Object[] {"AS_Noncoding",gene.getIdentifier(),gene.getName(),numberOfBases});
						} else {
							flags.add("Noncoding");
							// Most labels end in a space while the flag strings do not;
							// postProcessConservationFile searches the written cells for "CDS "
							// with the space, so the trailing space is part of the report format.
							outList.add(new Object[] {"Noncoding ",gene.getIdentifier(),gene.getName(),numberOfBases});
						}
					} else if (pos.getOverlap(gene.getCdsStart(), gene.getCdsEnd())>0) {
						if (antisense) {
							flags.add("AS_CDS");
							outList.add(new Object[] {"AS_CDS ",gene.getIdentifier(),gene.getName(),numberOfBases});
						} else {
							flags.add("CDS");
							outList.add(new Object[] {"CDS ",gene.getIdentifier(),gene.getName(),numberOfBases});
						}
					} else if (gene.getOrientation()=='+' && pos.getOverlap(gene.getStart(), gene.getCdsStart())>0) {
						if (antisense) {
							flags.add("AS_5'UTR");
							outList.add(new Object[] {"AS_5'UTR ",gene.getIdentifier(),gene.getName(),numberOfBases});
						} else {
							flags.add("5'UTR");
							outList.add(new Object[] {"5'UTR ",gene.getIdentifier(),gene.getName(),numberOfBases});
						}
					} else if (gene.getOrientation()=='-' && pos.getOverlap(gene.getCdsEnd(), gene.getEnd())>0) {
						if (antisense) {
							flags.add("AS_5'UTR");
							outList.add(new Object[] {"AS_5'UTR ",gene.getIdentifier(),gene.getName(),numberOfBases});
						} else {
							flags.add("5'UTR");
							outList.add(new Object[] {"5'UTR ",gene.getIdentifier(),gene.getName(),numberOfBases});
						}
					} else if (gene.getOrientation()=='+' && pos.getOverlap(gene.getCdsEnd(), gene.getEnd())>0) {
						if (antisense) {
							flags.add("AS_3'UTR");
							outList.add(new Object[] {"AS_3'UTR ",gene.getIdentifier(),gene.getName(),numberOfBases});
						} else {
							flags.add("3'UTR");
							outList.add(new Object[] {"3'UTR ",gene.getIdentifier(),gene.getName(),numberOfBases});
						}
					} else if (gene.getOrientation()=='-' && pos.getOverlap(gene.getStart(), gene.getCdsStart())>0) {
						if (antisense) {
							flags.add("AS_3'UTR");
							outList.add(new Object[] {"AS_3'UTR ",gene.getIdentifier(),gene.getName(),numberOfBases});
						} else {
							flags.add("3'UTR");
							outList.add(new Object[] {"3'UTR ",gene.getIdentifier(),gene.getName(),numberOfBases});
						}
					} 
					
					// Added for every gene with exonic overlap, including those that already got a
					// specific row, so a CDS hit yields both a "CDS " and an "Other exonic " row
					// with equal base counts.
					if (antisense) {
						flags.add("AS_Other exonic");
						outList.add(new Object[] {"AS_Other exonic ",gene.getIdentifier(),gene.getName(),numberOfBases});
					} else {
						flags.add("Other exonic");
						outList.add(new Object[] {"Other exonic ",gene.getIdentifier(),gene.getName(),numberOfBases});
					}
				}
			}
		}

		// Intronic is chosen only when no gene produced an exonic row; its overlap is the integer
		// 1, so it passes analyzeLincConservation's "> 0" filter, while the Intergenic row's 0 is
		// dropped there and never reaches the report.
		if (outList.isEmpty() && inSomeIntron!=null) {
			flags.add("Intronic");
			outList.add(new Object[] {"Intronic", inSomeIntron.getIdentifier(), inSomeIntron.getName(),1});
		} else if (outList.isEmpty()) {
			flags.add("Intergenic");
			outList.add(new Object[] {"Intergenic", "", "", 0});
		}

		return outList;
	}


	public void analyzeZFLincConservation(String chainRoot, String dataRoot) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeLincConservation(String, String, String, boolean, LocatedGeneDb, SortedMap<String,LocatedGeneDb[]>, SortedMap<String,String[]>, LiftOver[], Map<String,LiftOver[]>, Map<String,boolean[]>, LocatedGeneDb) in the type LincRNAAlignmentAnalysis is not applicable for the arguments (String, String, boolean, LocatedGeneDb, SortedMap<String,LocatedGeneDb[]>, SortedMap<String,String[]>, null, Map<String,LiftOver[]>, SortedMap<String,boolean[]>, LocatedGeneDb)\n");
	}


	public void analyzeHumanLincConservation(String chainRoot, String dataRoot) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeLincConservation(String, String, String, boolean, LocatedGeneDb, SortedMap<String,LocatedGeneDb[]>, SortedMap<String,String[]>, LiftOver[], Map<String,LiftOver[]>, Map<String,boolean[]>, LocatedGeneDb) in the type LincRNAAlignmentAnalysis is not applicable for the arguments (String, String, boolean, LocatedGeneDb, SortedMap<String,LocatedGeneDb[]>, SortedMap<String,String[]>, null, Map<String,LiftOver[]>, SortedMap<String,boolean[]>, LocatedGeneDb)\n");
	}

	/**
	 * Analysis of what part of a probed GENCODE BED file is conserved and where.
	 */
	public void analyzeHumanGencodeConservation(String bedFile, String chainRoot, String dataRoot) throws IOException {
		// The query lncRNAs come from the given BED file as human genes; reorderExons runs before
		// analysis because exon indexes are written into the report's "exons" columns.
		LocatedGeneDb domains = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),bedFile);
		domains.reorderExons();
		LocatedGeneDb lincManual = IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		System.out.println("Loading annotations in other species...");
		// Each informant key maps to {genes, lncRNAs, transcriptome}; the array order must match
		// the labels in dbNameMap, because label i names the report columns filled from database
		// i.
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		dbMap.put("mm10",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMouseGenes(),AnalyzeDevelopmentalTFs.loadMouseLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("mm9")});
		dbMap.put("rheMac3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadRhesusGenes(),AnalyzeDevelopmentalTFs.loadRhesusLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("rm3")});
		dbMap.put("latCha1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadCoelacanthGenes(),AnalyzeDevelopmentalTFs.loadCoelacanthLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("lc1")});
		dbMap.put("danRer7",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadZebrafishGenes(),AnalyzeDevelopmentalTFs.loadZebrafishLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("dr7")});
		dbMap.put("canFam3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadDogGenes(),AnalyzeDevelopmentalTFs.loadDogLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("cf3")});
		dbMap.put("gasAcu1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadSticklebackGenes(),AnalyzeDevelopmentalTFs.loadSticklebackLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("ga1")});
		dbMap.put("monDom5",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadOpossumGenes(),AnalyzeDevelopmentalTFs.loadOpossumLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("md5")});
		dbMap.put("anoCar2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadLizardGenes(),AnalyzeDevelopmentalTFs.loadLizardLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("ac2")});
		dbMap.put("oryCun2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadRabbitGenes(),AnalyzeDevelopmentalTFs.loadRabbitLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("oc2")});
		dbMap.put("oryLat2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMedakaGenes(),AnalyzeDevelopmentalTFs.loadMedakaLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("ol2")});
		dbMap.put("galGal4",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadChickenGenes(),AnalyzeDevelopmentalTFs.loadChickenLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("gg4")});
		dbMap.put("oreNil2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadTilapiaGenes(),AnalyzeDevelopmentalTFs.loadTilapiaLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("ot2")});
		dbMap.put("oviAri3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadSheepGenes(),AnalyzeDevelopmentalTFs.loadSheepLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("oa3")});
		dbMap.put("musFur1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadFerretGenes(),AnalyzeDevelopmentalTFs.loadFerretLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("mf1")});
		dbMap.put("lepOcu1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadGarGenes(),AnalyzeDevelopmentalTFs.loadGarLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("lo1")});
		dbMap.put("calJac3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMarmosetGenes(),AnalyzeDevelopmentalTFs.loadMarmosetLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("cj3")});

		// Needs an entry for every dbMap key with at least as many labels as databases, since the
		// report header looks labels up by the same index.
		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("mm10", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("latCha1", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("danRer7", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("canFam3", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("gasAcu1", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("monDom5", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("anoCar2", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("oryCun2", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("oryLat2", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("galGal4", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("oreNil2", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("rheMac3", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("oviAri3", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("musFur1", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("lepOcu1", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("calJac3", new String[] {"Ensembl","Lincs","Transcriptome"});

		// analyzeLincConservation looks this map up by informant species and prints alignment
		// blocks only where the flag at a database's index is true; every flag here is false.
		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();
		doDetailedReport.put("hg19", new boolean[] {false,false,false,false,false,false});
		
		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();

		// Informant segments from mm10 pass through this chain before annotation; species without
		// an entry are annotated in their MAF coordinates unchanged.
		LiftOver liftOverMouse = new LiftOver(new File(chainRoot + "chains/mm10ToMm9.over.chain"));
		liftOvers.put("mm10", new LiftOver[] {liftOverMouse});
		
		// perChr is true, so the MAF argument is a prefix and one file per chromosome is read; a
		// null baseLift leaves the query exons in their own coordinates.
		analyzeLincConservation("hg19.gencode.consReport.txt", "/home/labs/labgroup/shared/data/human/sequence/maf/full", "hg19", true, domains, dbMap, dbNameMap,null, liftOvers, doDetailedReport,lincManual);
	}
		
	
	/**
	 * Analysis of what part of a BED file of lncRNAs is conserved and where,
	 * using the species, lncRNA annotations and chain files listed in a species table.
	 */
	public void analyzeCustomConservation(String specFile, String bedFile, String mafRoot,String outFile) throws IOException {
		// Compression is chosen from a ".gz" suffix, and the file is split on tabs.
		LocatedGeneDb lncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),bedFile,true,bedFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		
		System.out.println("Loading annotations in other species...");
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		// Species table rows: column 1 is the prefix of "<prefix>.lncRNAs.bed", column 2 the
		// informant assembly name as it appears in the MAF, and an optional column 3 a
		// comma-separated list of chain files applied in order; column 0 is not read.
		String[][] specTable = OutputUtilities.readStringTable(specFile, false);
		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();

		for (String[] specRow : specTable) {
			// Each species gets a single database, matched by the single "Lincs" label, so the
			// report has one annotation column pair per species.
			dbMap.put(specRow[2] , new LocatedGeneDb[] {LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),specRow[1]+".lncRNAs.bed")});			
			dbNameMap.put(specRow[2], new String[] {"Lincs"});
			// The length check lets three-column rows through without chains; an empty fourth
			// column also means no liftover.
			if (specRow.length>3 && !specRow[3].equals("")) {
				String[] chainFiles = specRow[3].split(",");
				LiftOver[] lifts = new LiftOver[chainFiles.length];
				for (int j=0;j<lifts.length;j++) {
					lifts[j] = new LiftOver(new File(chainFiles[j]));
				}
				liftOvers.put(specRow[2], lifts);
			}
		}
		
		// An empty detail map disables the aligned-block output, and an empty manual database
		// gives the manual-annotation column nothing to match.
		analyzeLincConservation(outFile, mafRoot, "hg19", true, lncRNAs, dbMap, dbNameMap,null, liftOvers, new TreeMap<String,boolean[]>(),new LocatedGeneDb(TaxonomyUniverse.getHuman()));
	}

	
	public void annotateRepeatAge() throws IOException {
		// speciesMap maps each informant name to a clade group; group2count counts the species per
		// group and becomes the denominator of the percentages below.
		Map<String,String> speciesMap = TranslationUtilities.loadMapping("speciesMap.txt");
		Map<String,Integer> group2count = new HashMap<String,Integer>();
		for (String species : speciesMap.keySet()) {
			CollectionUtil.incCountMap(group2count,speciesMap.get(species));
		}
		
		LocatedGeneDb allRepeats = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb humanSpecific = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb primateSpecific = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb euarchontogliresSpecific = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb mammalSpecific = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb deep = new LocatedGeneDb(TaxonomyUniverse.getHuman());

		
		// Reads chromosome names, then each "<chr>.repeat_age.txt" in the layout analyzeRepeatAge
		// writes: position, class, family, name, length, informant count, and a bracketed
		// informant list.
		for (String chr : OutputUtilities.readIds("chrNames.txt")) {
			System.out.println(chr);
			String[][] table = OutputUtilities.readStringTable(chr + ".repeat_age.txt",false);
			for (String[] row : table) {
				GenePositionInfo pos = GenePositionInfo.parse(row[0]);
				// The identifier packs position, class, family and name joined by "|", and the
				// gene is a single exon spanning the repeat with zero CDS bounds.
				LocatedGene gene = new LocatedGene(chr,pos,pos.getPositionString() + "|" + row[1] + "|"+ row[2] + "|" + row[3],pos.getPositionString(),0,0,LincUtils.buildSingleExon(pos.getStart(),pos.getEnd()),null);
				allRepeats.addGene(gene);
				
				// When the count in column 5 is 0, column 6 is empty, so the list is parsed only
				// for nonzero counts.
				int specs = Integer.parseInt(row[5]);
				if (specs!=0) {
					Map<String,Integer> groups = new TreeMap<String,Integer>();
					// Strips the brackets of a Java set printout and splits on ", "; for example
					// "[mm9, canFam2]" yields two names.
					for (String spec : row[6].substring(1,row[6].length()-1).split(", ")) {
						if (!speciesMap.containsKey(spec)) {
							// One informant absent from speciesMap aborts the whole run, leaving
							// no output files written.
							throw new IllegalStateException("Unknown species " + spec);
						}
						CollectionUtil.incCountMap(groups, speciesMap.get(spec));
					}
					//deep
					if ((groups.keySet().contains("Vertebrate")||groups.keySet().contains("Fish")||groups.keySet().contains("Aves")||groups.keySet().contains("Sarcopterygii"))) {
						int totalVert = (groups.containsKey("Vertebrate") ? groups.get("Vertebrate"):0) + (groups.containsKey("Fish") ? groups.get("Fish"):0)+ (groups.containsKey("Aves") ? groups.get("Aves"):0)+ (groups.containsKey("Sarcopterygii") ? groups.get("Sarcopterygii"):0);
						if (totalVert>=3) {
							deep.addGene(gene);
							continue;
						}
					}
					if (groups.keySet().contains("Laurasiatheria")) {
						// Percentage of the group's species present, computed in float to avoid
						// integer division; 4 of 12 Laurasiatheria species gives 33.3, at least
						// 30, so the repeat is binned as mammal-specific.
						if (100f*groups.get("Laurasiatheria")/group2count.get("Laurasiatheria") >=30) {
							mammalSpecific.addGene(gene);
							continue;
						}
					}
					if (groups.keySet().contains("Afrotheria")) {
						if (100f*groups.get("Afrotheria")/group2count.get("Afrotheria") >=30) {
							mammalSpecific.addGene(gene);
							continue;
						}
					}
					if (groups.keySet().contains("Mammal")) {
						if (100f*groups.get("Mammal")/group2count.get("Mammal") >=30) {
							mammalSpecific.addGene(gene);
							continue;
						}
					}
					// Euarchontoglires uses the same 30 percent rule but its own bin.
					if (groups.containsKey("Euarchontoglires")) {
						if (100f*groups.get("Euarchontoglires")/group2count.get("Euarchontoglires") >=30) {
							euarchontogliresSpecific.addGene(gene);
							continue;
						}
					}
					// Any Primate informant suffices here, with no threshold.
					if (groups.keySet().contains("Primate")) {
						primateSpecific.addGene(gene);
						continue;
					}
					
					// Reached when groups were found but no rule fired, for example 2 of 10 Mammal
					// species (20 percent) and no primate, so such repeats share the
					// human-specific bin with repeats that have no informants.
					humanSpecific.addGene(gene);
				} else {
					humanSpecific.addGene(gene);
				}
			}
		}
		
		// allRepeats holds every repeat, while the other five files are disjoint because each
		// repeat is added to exactly one bin.
		LincUtils.writeBEDFile(allRepeats, "all_repeats.bed", "");
		LincUtils.writeBEDFile(humanSpecific, "human_specific_repeats.bed", "");
		LincUtils.writeBEDFile(primateSpecific, "primate_specific_repeats.bed", "");
		LincUtils.writeBEDFile(euarchontogliresSpecific, "euarchontoglires_specific_repeats.bed", "");
		LincUtils.writeBEDFile(mammalSpecific, "mammal_specific_repeats.bed", "");
		LincUtils.writeBEDFile(deep, "deep_repeats.bed", "");
	}
	
	public void analyzeRepeatAge(String chr, String mafFile, String sourceSpecies,String repFile,String outFile) throws IOException {
		// Loads the gzip repeat annotation, grouped into bins per chromosome, which the loop below
		// walks.
		RepeatCollection reps = LincRNARepeatAnalysis.loadRepeats(repFile,OutputUtilities.CompressionType.GZIP,false);
		
		System.out.println("Reading alignments...");
		AlignmentBlocks blocks = new AlignmentBlocks();
		// The whole MAF is read into memory once for the one chromosome named by chr, with no
		// species filter.
		blocks.readFromMAF(mafFile, OutputUtilities.CompressionType.GZIP, sourceSpecies, null);
		System.out.println("Done");

		BufferedWriter bw = OutputUtilities.openOutput(outFile);

		int binCount=1;
		for (long bin : reps.getBins(chr)) {
			System.out.println(bin + " " + binCount++ + "/" + reps.getBins(chr).size());
			for (RepeatInfo rep : reps.getReps(chr,bin)) {
				// The descriptive columns are written before the alignment lookup so every repeat
				// gets a line even when nothing aligns.
				bw.write(rep.getPosition().getPositionString() + "\t" + rep.getRepClass() + "\t" + rep.getRepFamily() + "\t" + rep.getRepName() + "\t" + rep.getLength());
				MultipleAlignment align = blocks.getAlignment(rep.getPosition());
				// No covering alignment: count 0 and an empty list, which annotateRepeatAge reads
				// as zero informants.
				if (align==null) {
					bw.write("\t0\t\n");
					continue;
				} 
				Set<String> mySpecs = new TreeSet<String>();
				AbstractList<MultipleAlignment> myblocks = new ArrayList<MultipleAlignment>();
				AbstractList<Long> starts = new ArrayList<Long>();
				// Fills myblocks with the alignment blocks covering the repeat; the species counts
				// below come from these blocks rather than from align.
				blocks.getAlignmentBlocks(rep.getPosition(), myblocks, starts);
				// A covering alignment with no reference sequence or no informants is treated like
				// no alignment.
				if (align.getSeq()==null || align.getInformantSpecies().isEmpty()){
					bw.write("\t0\t\n");
					continue;
				}
				// Sums ungapped informant bases over all blocks; a species is kept at 50 or more,
				// so blocks giving 30 and 25 bases (55) keep it, and 30 and 19 (49) drop it.
				Map<String,Integer> species2size = new HashMap<String,Integer>();
				for (MultipleAlignment block : myblocks) {
					for (String spec : block.getInformantSpecies()) {
						int len = block.getInformant(spec).replace("-", "").length();
						CollectionUtil.incCountMap(species2size, spec,len);
					}
				}
				for (String spec : species2size.keySet()) {
					if (species2size.get(spec)>=50) {
						mySpecs.add(spec);
					}
				}
				// TreeSet prints sorted names as "[a, b]", the exact form annotateRepeatAge strips
				// and splits.
				bw.write("\t" + mySpecs.size() + "\t" + mySpecs +  "\n");
			}
		}

		bw.close();
	}
	
	/**
	 * Takes as input a combined table, goes through all the members, and for each column identifies 
	 * what the statue of the member is
	 */
	public void annotateCombinedTableWithConservedPseudoconserved(String outFile, String combinedTableFile,String alignmentFile, String[] specNames) throws IOException {
		// getLatestTableHeader returns the header of the most recent table read, so each header
		// must be captured right after its own read and before the next load.
		String[][] table = OutputUtilities.readStringTable(combinedTableFile,true);
		List<String> combHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Loads the alignment report written by analyzeLincConservation into a map that the member
		// IDs below are looked up in.
		Map<String,String[]> rowMap = OutputUtilities.loadTableMap(alignmentFile, 1);
		List<String> alignHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID");
		// Output has one column per species name given, in the order given.
		for (int specInd=0;specInd<specNames.length;specInd++){
			bw.write("\t" + specNames[specInd]);
		}
		bw.write("\n");

		
		System.out.println(combHeaders.indexOf("ID"));
		
		
		for (String[] row :  table) {
			// Rows whose ID contains "Short" or "EnsAS" are dropped entirely and get no output
			// line.
			if (row[combHeaders.indexOf("ID")].indexOf("Short")>-1 || row[combHeaders.indexOf("ID")].indexOf("EnsAS")>-1) {
				continue;
			}
			// Counters are per species and summed over all members of the combined row.
			int[] countsAlignable = new int[specNames.length];
			int[] countsCoding = new int[specNames.length];
			int[] countsTranscribed = new int[specNames.length];
			int[] countsLincs = new int[specNames.length];

			
			
			// The ID cell lists member IDs joined by "$$$" (escaped because "$" is a regex
			// anchor); members missing from the alignment report are ignored.
			for (String id : row[combHeaders.indexOf("ID")].split("\\$\\$\\$")) {
				if (!rowMap.containsKey(id)) {
					continue;
				}
				String[] alignRow = rowMap.get(id);
				for (int specInd=0;specInd<specNames.length;specInd++){
					String specName = specNames[specInd];
					// Columns are found by the exact header names analyzeLincConservation writes;
					// the length checks below skip a column that lies past the end of a short row.
					int lincCol = alignHeaders.indexOf(specName + " annot Lincs");
					int codingCol = alignHeaders.indexOf(specName + " annot Ensembl");
					int transcribedCol = alignHeaders.indexOf(specName + " annot Transcriptome");
					int alignableBases = Integer.parseInt(alignRow[alignHeaders.indexOf(specName + " alignable")]);
					// A member with fewer than 20 alignable bases to this species adds nothing for
					// it; 19 is skipped, 20 counts.
					if (alignableBases<20) {
						continue;
					}
					countsAlignable[specInd]++;
					
					if (lincCol<alignRow.length) {
						// Every non-blank sense token that is not intronic counts as an aligned
						// lncRNA hit.
						for (String codingTok:alignRow[lincCol].split("&&&") ){
							if (codingTok.trim().length()==0) {
								continue;
							}
							if (codingTok.indexOf("AS_")>-1 || codingTok.indexOf("Intronic")>-1) {
								continue;
							}
							countsLincs[specInd]++;
						}
					}
					
					if (codingCol<alignRow.length) {
						// Only sense tokens whose label contains "CDS" count as coding, so "Other
						// exonic", "Noncoding" and UTR tokens do not.
						for (String codingTok:alignRow[codingCol].split("&&&") ){
							if (codingTok.indexOf("AS_")>-1 || codingTok.indexOf("Intronic")>-1) {
								continue;
							}
							if (codingTok.indexOf("CDS")>-1) {
								countsCoding[specInd]++;
							}
						}
					}
					
					if (transcribedCol<alignRow.length) {
						for (String codingTok:alignRow[transcribedCol].split("&&&") ){
							if (codingTok.trim().length()==0) {
								continue;
							}
							if (codingTok.indexOf("AS_")>-1 || codingTok.indexOf("Intronic")>-1) {
								continue;
							}
							countsTranscribed[specInd]++;
						}
					}
				}
			}
			
			// The first column of the combined row is written as the output ID.
			bw.write(row[0]);
			for (int specInd=0;specInd<specNames.length;specInd++){
				bw.write("\t");
				// Precedence per species: no alignable member leaves the cell empty, then
				// ConservedLinc, then ConservedInOther whenever the row's "Ortholog cluster" cell
				// is non-empty, then AlignCoding, AlignTranscribed and None; a species with
				// alignable members, no lncRNA hits, a filled cluster cell and 2 coding hits gets
				// ConservedInOther.
				if (countsAlignable[specInd]==0) {
				} else if (countsLincs[specInd]>0){
					bw.write("ConservedLinc");
				} else if (!row[combHeaders.indexOf("Ortholog cluster")].equals("")) {
					bw.write("ConservedInOther");
				} else if (countsCoding[specInd]>0) {
					bw.write("AlignCoding");
				} else if (countsTranscribed[specInd]>0) {
					bw.write("AlignTranscribed");
				} else {
					bw.write("None");
				}
			}
			bw.write("\n");
			
		}
		bw.close();
		
	}

	
	/**
	 * Analysis of what part of the HSC BED file is conserved and where.
	 */
	public void analyzeHumanHSCConservation(String chainRoot, String dataRoot) throws IOException {
		// The query set is read from "HSC.combined.bed" in the working directory, and its exons
		// are reordered like the other entry points.
		LocatedGeneDb domains = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),"HSC.combined.bed");
		domains.reorderExons();
		LocatedGeneDb lincManual = IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		// Only one informant species is annotated, with all three database kinds.
		dbMap.put("danRer7",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadZebrafishGenes(),AnalyzeDevelopmentalTFs.loadZebrafishLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("dr7")});
		
		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("danRer7", new String[] {"Ensembl","Lincs","Transcriptome"});
		
		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();
		doDetailedReport.put("hg19", new boolean[] {false,false,false,false,false,false});
		
		// Only progress messages; the MAF is actually read inside analyzeLincConservation.
		System.out.println("Reading alignments...");
		System.out.println("Done");
		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();
		// Applied only to informant segments whose species is named mm10.
		LiftOver liftOverMouse = new LiftOver(new File(chainRoot + "chains/mm10ToMm9.over.chain.gz"));
		liftOvers.put("mm10", new LiftOver[] {liftOverMouse});

		// perChr is false, so the single MAF file is loaded once with "mm10" as the reference
		// species name.
		analyzeLincConservation("hepatic.consReport.txt", "hepatic.maf.gz", "mm10", false, domains, dbMap, dbNameMap,null, liftOvers, doDetailedReport,lincManual);
	}
		
	/**
	 * Analysis of what part of the reconstructed human coding genes is conserved and where.
	 */
	public void analyzeHumanCodingConservation(String chainRoot, String dataRoot) throws IOException {
		// The query set is the reconstructed coding genes, so the report measures coding
		// conservation with the same machinery used for lncRNAs.
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadReconstructedCoding("hg19");	
		domains.reorderExons();
		// An empty manual database leaves the manual-annotation column with nothing to match.
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		
		// Two databases per species, so every species gets two annotation column pairs, labelled
		// "Ensembl" and "Lincs" below.
		dbMap.put("mm10",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMouseGenes(),AnalyzeDevelopmentalTFs.loadMouseLincs()});
		dbMap.put("rheMac3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadRhesusGenes(),AnalyzeDevelopmentalTFs.loadRhesusLincs()});
		dbMap.put("latCha1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadCoelacanthGenes(),AnalyzeDevelopmentalTFs.loadCoelacanthLincs()});
		dbMap.put("danRer7",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadZebrafishGenes(),AnalyzeDevelopmentalTFs.loadZebrafishLincs()});
		dbMap.put("canFam3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadDogGenes(),AnalyzeDevelopmentalTFs.loadDogLincs()});
		dbMap.put("gasAcu1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadSticklebackGenes(),AnalyzeDevelopmentalTFs.loadSticklebackLincs()});
		dbMap.put("monDom5",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadOpossumGenes(),AnalyzeDevelopmentalTFs.loadOpossumLincs()});
		dbMap.put("anoCar2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadLizardGenes(),AnalyzeDevelopmentalTFs.loadLizardLincs()});
		dbMap.put("oryCun2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadRabbitGenes(),AnalyzeDevelopmentalTFs.loadRabbitLincs()});
		dbMap.put("oryLat2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMedakaGenes(),AnalyzeDevelopmentalTFs.loadMedakaLincs()});
		dbMap.put("galGal4",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadChickenGenes(),AnalyzeDevelopmentalTFs.loadChickenLincs()});
		dbMap.put("oreNil2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadTilapiaGenes(),AnalyzeDevelopmentalTFs.loadTilapiaLincs()});
		dbMap.put("oviAri3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadSheepGenes(),AnalyzeDevelopmentalTFs.loadSheepLincs()});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("mm10", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("latCha1", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("danRer7", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("canFam3", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("gasAcu1", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("monDom5", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("anoCar2", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("oryCun2", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("oryLat2", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("galGal4", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("oreNil2", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("rheMac3", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("oviAri3", new String[] {"Ensembl","Lincs"});

		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();
		doDetailedReport.put("hg19", new boolean[] {false,false,false,false,false,false});
	
		System.out.println("Reading alignments...");
		System.out.println("Done");

		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();
		LiftOver liftOverMouse = new LiftOver(new File(chainRoot + "chains/mm10ToMm9.over.chain.gz"));
		liftOvers.put("mm10", new LiftOver[] {liftOverMouse});
		
		// The MAF path is appended to dataRoot, so dataRoot must end with a path separator.
		analyzeLincConservation("hg19.coding.consReport2.txt", dataRoot + "human/sequence/maf/100way/hg19.coding.maf.gz","hg19", false, domains, dbMap, dbNameMap,null,liftOvers,doDetailedReport,lincManual);
	}

	
	public void analyzeChickenLincConservation(String chainRoot, String dataRoot) throws IOException {
		// Chicken lncRNAs are the query set; the manual annotation comes from the chicken-specific
		// loader.
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadChickenLincs();
		domains.reorderExons();
		LocatedGeneDb lincManual = AnalyzeChicken.loadManual();
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		// Keys are the assembly names written in the MAF, so the older assemblies here are brought
		// onto newer coordinates through the chains registered below.
		dbMap.put("hg18",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadHumanGenes(),AnalyzeDevelopmentalTFs.loadHumanLincs()});
		dbMap.put("xenTro2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadFrogGenes(),AnalyzeDevelopmentalTFs.loadFrogLincs()});
		dbMap.put("monDom4",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadOpossumGenes(),AnalyzeDevelopmentalTFs.loadOpossumLincs()});
		dbMap.put("mm8",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMouseGenes(),AnalyzeDevelopmentalTFs.loadMouseLincs()});
		dbMap.put("danRer4",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadZebrafishGenes(),AnalyzeDevelopmentalTFs.loadZebrafishLincs()});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("hg18", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("mm8", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("xenTro2", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("monDom4", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("danRer4", new String[] {"Ensembl","Lincs"});

		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();
		
		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();

		LiftOver liftOver2 = new LiftOver(new File(chainRoot + "chains/mm8ToMm9.over.chain.gz"));
		liftOvers.put("mm8", new LiftOver[] {liftOver2});

		liftOvers.put("hg18", new LiftOver[] {new LiftOver(new File(chainRoot + "chains/hg18ToHg19.over.chain.gz"))});
		liftOvers.put("xenTro2",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/xenTro2ToXenTro3.over.chain.gz"))}); 
		LiftOver zfliftOver1 = new LiftOver(new File(chainRoot + "chains/danRer4ToDanRer5.over.chain.gz"));
		LiftOver zfliftOver2 = new LiftOver(new File(chainRoot + "chains/danRer5ToDanRer6.over.chain.gz"));
		LiftOver zfliftOver3 = new LiftOver(new File(chainRoot + "chains/danRer6ToDanRer7.over.chain.gz"));
		// Chains run in array order, each output feeding the next: danRer4 to 5, 5 to 6, then 6 to
		// 7; a failure at any step drops the segment.
		liftOvers.put("danRer4", new LiftOver[] {zfliftOver1,zfliftOver2,zfliftOver3});
		liftOvers.put("monDom4",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/monDom4ToMonDom5.over.chain.gz"))});

		// The query exons are lifted from galGal4 to galGal3 before lookup, so they are searched
		// in galGal3 coordinates; an exon that fails to lift is skipped but still counts in the
		// exonic length used for the percentages.
		LiftOver[] baseLift = new LiftOver[] {new LiftOver(new File(chainRoot + "chains/galGal4ToGalGal3.over.chain.gz"))};
		// The reference name "galGal4" is passed to the MAF reader together with the lifted query
		// coordinates.
		analyzeLincConservation("gg4.chickenConsReport.txt", dataRoot + "chicken/lincs/gg3.merge_v3.lincs.f1.maf.gz", "galGal4", false, domains, dbMap, dbNameMap,baseLift, liftOvers, doDetailedReport,lincManual);
	}

	
	public void analyzeSticklebackLincConservation(String chainRoot, String dataRoot) throws IOException {
		// Stickleback lncRNAs are the query set; an empty manual database leaves that column with
		// nothing to match.
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadSticklebackLincs();
		domains.reorderExons();
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getStickleback());
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		// Three databases per informant, so the report gains Transcriptome columns for each
		// species.
		dbMap.put("hg18",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadHumanGenes(),AnalyzeDevelopmentalTFs.loadHumanLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("hg19")});
		dbMap.put("galGal3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadChickenGenes(),AnalyzeDevelopmentalTFs.loadChickenLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("gg4")});
		dbMap.put("mm8",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMouseGenes(),AnalyzeDevelopmentalTFs.loadMouseLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("mm9")});
		dbMap.put("danRer4",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadZebrafishGenes(),AnalyzeDevelopmentalTFs.loadZebrafishLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("dr7")});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("hg18", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("mm8", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("galGal3", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("danRer4", new String[] {"Ensembl","Lincs","Transcriptome"});

		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();
		
		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();

		LiftOver liftOver2 = new LiftOver(new File(chainRoot + "chains/mm8ToMm9.over.chain.gz"));
		liftOvers.put("mm8", new LiftOver[] {liftOver2});

		liftOvers.put("hg18", new LiftOver[] {new LiftOver(new File(chainRoot + "chains/hg18ToHg19.over.chain.gz"))});
		liftOvers.put("xenTro2",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/xenTro2ToXenTro3.over.chain.gz"))}); 
		// The galGal3 informant segments are lifted to galGal4 coordinates before being annotated.
		liftOvers.put("galGal3",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/galGal3ToGalGal4.over.chain.gz"))}); 
		LiftOver zfliftOver1 = new LiftOver(new File(chainRoot + "chains/danRer4ToDanRer5.over.chain.gz"));
		LiftOver zfliftOver2 = new LiftOver(new File(chainRoot + "chains/danRer5ToDanRer6.over.chain.gz"));
		LiftOver zfliftOver3 = new LiftOver(new File(chainRoot + "chains/danRer6ToDanRer7.over.chain.gz"));
		// danRer4 segments pass through three chains in sequence, as in the chicken run.
		liftOvers.put("danRer4", new LiftOver[] {zfliftOver1,zfliftOver2,zfliftOver3});

		analyzeLincConservation("ga1.sticklebackConsReport.txt", dataRoot + "stickleback/sequence/merge_v1.lincs.f1.exons.maf.gz", "gasAcu1", false, domains, dbMap, dbNameMap,null, liftOvers, doDetailedReport,lincManual);
	}
		

	
	public void analyzeLizardLincConservation(String chainRoot, String dataRoot) throws IOException {
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadLizardLincs();
		domains.reorderExons();
		// The manual annotation set comes from the generic loader for the lizard taxonomy.
		LocatedGeneDb lincManual = AnalyzeDevelopmentalTFs.loadManual(TaxonomyUniverse.getLizard());
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		dbMap.put("galGal3",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadChickenGenes(),AnalyzeDevelopmentalTFs.loadChickenLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("gg4")});
		dbMap.put("hg19",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadHumanGenes(),AnalyzeDevelopmentalTFs.loadHumanLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("hg19")});
		dbMap.put("mm9",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMouseGenes(),AnalyzeDevelopmentalTFs.loadMouseLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("mm9")});
		dbMap.put("gasAcu1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadSticklebackGenes(),AnalyzeDevelopmentalTFs.loadSticklebackLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("ga1")});
		dbMap.put("xenTro2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadFrogGenes(),AnalyzeDevelopmentalTFs.loadFrogLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("xt3")});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("hg19", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("mm9", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("galGal3", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("gasAcu1", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("xenTro2", new String[] {"Ensembl","Lincs","Transcriptome"});

		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();
		// Only two informant species get chains; the rest are annotated in the coordinates their
		// MAF blocks carry.
		liftOvers.put("xenTro2",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/xenTro2ToXenTro3.over.chain.gz"))}); 
		liftOvers.put("galGal3",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/galGal3ToGalGal4.over.chain.gz"))}); 

		// An empty detail map means no aligned blocks are written and the ".details.txt" file
		// stays empty.
		analyzeLincConservation("ac2.lizardConsReport.txt", dataRoot + "lizard/sequence/merge_v1.lincs.f1.maf.gz", "anoCar2", false, domains, dbMap, dbNameMap,null, liftOvers, new HashMap<String,boolean[]>(),lincManual);
	}
			
	public void analyzeFlyLincConservation(String chainRoot, String dataRoot) throws IOException {
		// Fly lncRNAs are the query set, with a manual annotation loaded for the fly taxonomy.
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadDroMelLincs();
		domains.reorderExons();
		LocatedGeneDb lincManual = AnalyzeDevelopmentalTFs.loadManual(TaxonomyUniverse.getFly());
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		// Each informant maps to genes, lncRNAs and a transcriptome loaded under the given
		// assembly code.
		dbMap.put("dp4",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadDroPseGenes(),AnalyzeDevelopmentalTFs.loadDroPseLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("dp3")});
		dbMap.put("droSim1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadDroSimGenes(),AnalyzeDevelopmentalTFs.loadDroSimLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("droSim1")});
		dbMap.put("droYak2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadDroYakGenes(),AnalyzeDevelopmentalTFs.loadDroYakLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("droYak2")});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("dp4", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("droSim1", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("droYak2", new String[] {"Ensembl","Lincs","Transcriptome"});

		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();

		// dp4 informant segments pass through a single chain before annotation.
		liftOvers.put("dp4",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/dp4ToDp3.over.chain.gz"))}); 

		analyzeLincConservation("dm3.flyConsReport.txt", dataRoot + "fly/maf/dm3.multiz15.maf.gz", "dm3", false, domains, dbMap, dbNameMap,null, liftOvers, new HashMap<String,boolean[]>(),lincManual);
	}
		
	
	public void analyzeMedakaLincConservation(String chainRoot, String dataRoot) throws IOException {
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadMedakaLincs();
		domains.reorderExons();
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getMedaka());
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		// Two informants with two databases each, so the report has no Transcriptome columns.
		dbMap.put("danRer5",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadZebrafishGenes(),AnalyzeDevelopmentalTFs.loadZebrafishLincs()});
		dbMap.put("gasAcu1",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadSticklebackGenes(),AnalyzeDevelopmentalTFs.loadSticklebackLincs()});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("danRer5", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("gasAcu1", new String[] {"Ensembl","Lincs"});

		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();

		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();
		LiftOver zfliftOver2 = new LiftOver(new File(chainRoot + "chains/danRer5ToDanRer6.over.chain.gz"));
		LiftOver zfliftOver3 = new LiftOver(new File(chainRoot + "chains/danRer6ToDanRer7.over.chain.gz"));
		// danRer5 segments pass through two chains in order, 5 to 6 then 6 to 7.
		liftOvers.put("danRer5", new LiftOver[] {zfliftOver2,zfliftOver3});

		analyzeLincConservation("ol2.medakaConsReport.txt", dataRoot + "medaka/sequence/oryLat2.5way.maf.gz", "oryLat2", false, domains, dbMap, dbNameMap,null, liftOvers, doDetailedReport,lincManual);
	}
	
	public void analyzeXenopusLincConservation(String chainRoot, String dataRoot) throws IOException {
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadFrogLincs();
		domains.reorderExons();
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getFrog());
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		// Six informants with gene and lncRNA databases only.
		dbMap.put("hg19" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadHumanGenes(),AnalyzeDevelopmentalTFs.loadHumanLincs()});
		dbMap.put("galGal3" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadChickenGenes(),AnalyzeDevelopmentalTFs.loadChickenLincs()});
		dbMap.put("mm9" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMouseGenes(),AnalyzeDevelopmentalTFs.loadMouseLincs()});
		dbMap.put("danRer7" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadZebrafishGenes(),AnalyzeDevelopmentalTFs.loadZebrafishLincs()});
		dbMap.put("monDom5",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadOpossumGenes(),AnalyzeDevelopmentalTFs.loadOpossumLincs()});
		dbMap.put("anoCar2",new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadLizardGenes(),AnalyzeDevelopmentalTFs.loadLizardLincs()});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("hg19", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("mm9", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("galGal3", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("danRer7", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("anoCar2", new String[] {"Ensembl","Lincs"});
		dbNameMap.put("monDom5", new String[] {"Ensembl","Lincs"});

		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();

		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();
		// Only galGal3 segments are lifted; the other informants are annotated as their MAF blocks
		// give them.
		liftOvers.put("galGal3", new LiftOver[] {new LiftOver(new File(chainRoot + "chains/galGal3ToGalGal4.over.chain.gz"))});

		analyzeLincConservation("xt3.xenopusConsReport.txt", dataRoot + "xenopus/merge_v1.lincs.f1.exons.maf.gz", "xenTro3", false, domains, dbMap, dbNameMap,null, liftOvers, doDetailedReport,lincManual);
	}

	
	public void analyzeOpossumLincConservation(String chainRoot, String dataRoot) throws IOException {
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadOpossumLincs();
		domains.reorderExons();
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getOpossum());
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		// Five informants with three databases each, so each species gets three annotation column
		// pairs.
		dbMap.put("hg18" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadHumanGenes(),AnalyzeDevelopmentalTFs.loadHumanLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("hg19")});
		dbMap.put("galGal3" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadChickenGenes(),AnalyzeDevelopmentalTFs.loadChickenLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("gg4")});
		dbMap.put("mm9" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMouseGenes(),AnalyzeDevelopmentalTFs.loadMouseLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("mm9")});
		dbMap.put("danRer5" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadZebrafishGenes(),AnalyzeDevelopmentalTFs.loadZebrafishLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("dr7")});
		dbMap.put("xenTro2" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadFrogGenes(),AnalyzeDevelopmentalTFs.loadFrogLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("xt3")});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("hg18", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("mm9", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("galGal3", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("xenTro2", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("danRer5", new String[] {"Ensembl","Lincs","Transcriptome"});

		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();

		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();

		LiftOver liftOver1 = new LiftOver(new File(chainRoot + "chains/danRer5ToDanRer6.over.chain.gz"));
		LiftOver liftOver2 = new LiftOver(new File(chainRoot + "chains/danRer6ToDanRer7.over.chain.gz"));
		// danRer5 segments pass through two chains in order, 5 to 6 then 6 to 7.
		liftOvers.put("danRer5", new LiftOver[] {liftOver1,liftOver2});
		
		liftOvers.put("hg18",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/hg18ToHg19.over.chain.gz"))});
		liftOvers.put("xenTro2",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/xenTro2ToXenTro3.over.chain.gz"))}); 
		liftOvers.put("galGal3",new LiftOver[] {new LiftOver(new File(chainRoot + "chains/galGal3ToGalGal4.over.chain.gz"))}); 

		analyzeLincConservation("md5.opossumConsReport.txt", dataRoot + "opossum/sequence/merge_v1.lincs.f1.exons.maf.gz", "monDom5", false, domains, dbMap, dbNameMap,null, liftOvers, doDetailedReport,lincManual);
	}

	
	public void analyzeMarmosetLincConservation(String chainRoot, String dataRoot) throws IOException {
		LocatedGeneDb domains = AnalyzeDevelopmentalTFs.loadMarmosetLincs();
		domains.reorderExons();
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getOpossum());
		SortedMap<String,LocatedGeneDb[]> dbMap = new TreeMap<String,LocatedGeneDb[]>();
		// Five informants with three databases each; canFam2 segments are lifted by the chain
		// below before annotation.
		dbMap.put("hg19" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadHumanGenes(),AnalyzeDevelopmentalTFs.loadHumanLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("hg19")});
		dbMap.put("rheMac3" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadRhesusGenes(),AnalyzeDevelopmentalTFs.loadRhesusLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("rm3")});
		dbMap.put("mm9" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadMouseGenes(),AnalyzeDevelopmentalTFs.loadMouseLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("mm9")});
		dbMap.put("canFam2" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadDogGenes(),AnalyzeDevelopmentalTFs.loadDogLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("cf3")});
		dbMap.put("monDom5" , new LocatedGeneDb[] {AnalyzeDevelopmentalTFs.loadOpossumGenes(),AnalyzeDevelopmentalTFs.loadOpossumLincs(),AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome("md5")});

		SortedMap<String,String[]> dbNameMap = new TreeMap<String,String[]>();
		dbNameMap.put("hg19", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("mm9", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("rheMac3", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("canFam2", new String[] {"Ensembl","Lincs","Transcriptome"});
		dbNameMap.put("monDom5", new String[] {"Ensembl","Lincs","Transcriptome"});

		SortedMap<String, boolean[]> doDetailedReport = new TreeMap<String,boolean[]>();

		Map<String,LiftOver[]> liftOvers = new HashMap<String,LiftOver[]>();

		LiftOver liftOver1 = new LiftOver(new File(chainRoot + "chains/canFam2ToCanFam3.over.chain.gz"));
		liftOvers.put("canFam2", new LiftOver[] {liftOver1});
		
		analyzeLincConservation("cj3.marmosetConsReport.txt", dataRoot + "marmoset/maf/cj3.lincs.13way.maf.gz", "calJac3", false, domains, dbMap, dbNameMap,null, liftOvers, doDetailedReport,lincManual);
	}


	/**
	 * Reports for each linc how much of its exonic sequence is alignable to each other species
	 * and how the aligned sequence is annotated in the other species' gene databases.
	 */
	public void analyzeLincConservation(String filename, String mafFile, String refSpec, boolean perChr, LocatedGeneDb lincDB,SortedMap<String,LocatedGeneDb[]> dbMap, SortedMap<String,String[]> dbNameMap,LiftOver[] baseLift, Map<String,LiftOver[]> liftOvers,Map<String,boolean[]> doDetailedReport,LocatedGeneDb lincManual) throws IOException {
		// Run-wide tallies printed in the summary at the end.
		int total = 0;
		int withSomeAlignment = 0;
		// Three outputs share the filename stem: the main report, ".details.txt" listing lncRNAs
		// with at least one exon whose blocks were written out, and ".aligns.txt" holding those
		// blocks.
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		BufferedWriter bwDetails = OutputUtilities.openOutput(filename + ".details.txt");

		BufferedWriter bwDetailedAligns = OutputUtilities.openOutput(filename + ".aligns.txt");

		// Per species the header adds "alignable" and "alignable%", then for each database label
		// an "annot <label>" and an "annot <label> exons" column; downstream readers locate
		// columns by these exact names.
		bw.write("ID\tName\tAnnot\tPosition\tStrand\tTotal alignable\tAlignable %");
		//Fill out statistics header
		SortedMap<String,SortedMap<String,Integer>[]> countStats = new TreeMap<String,SortedMap<String,Integer>[]>();
		for (String spec : dbMap.keySet()) {
			// countStats[spec][k] maps each annotation category to the number of lncRNAs that had
			// it for that species and database; flags are sets, so a lncRNA adds at most 1 per
			// category.
			countStats.put(spec, (SortedMap<String,Integer>[])new SortedMap[dbMap.get(spec).length]);
			for (int k=0;k<dbMap.get(spec).length;k++) {
				countStats.get(spec)[k] = new TreeMap<String,Integer>();
			}
			// Header columns follow dbMap's sorted key order; the rows below iterate alignTots, a
			// TreeMap with the same keys, so columns and values line up.
			bw.write("\t"+spec + " alignable\t"+ spec + " alignable%");
			for (int dbInd=0;dbInd<dbMap.get(spec).length;dbInd++) {
				bw.write("\t"+spec + " annot " +dbNameMap.get(spec)[dbInd]);
				bw.write("\t"+spec + " annot " +dbNameMap.get(spec)[dbInd]+" exons");
			}
		}
		bw.write("\n");
		
		AlignmentBlocks blocks = null;
		// Either the whole MAF is loaded once, or one file per chromosome named
		// "<mafFile>.<chr>.maf.gz" replaces the previous chromosome's blocks, keeping only one
		// chromosome in memory.
		if (!perChr) {
			blocks = new AlignmentBlocks();
			blocks.readFromMAF(mafFile, mafFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, refSpec, dbNameMap.keySet());
		}


		for (String chr : lincDB.getChrNames()) {
			System.out.println("Anaylyzing " + chr);
			if (perChr) {
				blocks = new AlignmentBlocks();
				blocks.readFromMAF(mafFile + "." + chr + ".maf.gz", OutputUtilities.CompressionType.GZIP, refSpec, dbNameMap.keySet());
			}
			for (LocatedGene linc : lincDB.getGenesByChr(chr)) {				
				total++;
				if (linc.getIdentifier().equals("TCONS_00066612")) {
					System.out.println("HERE1");
				}
				long totalAlignable=0;
				// Per-lncRNA state, rebuilt for each lncRNA: aligned base totals per species,
				// annotation rows grouped by label, the exon indexes behind each row, and category
				// flags.
				SortedMap<String,Long> alignTots = new TreeMap<String,Long>();
				SortedMap<String,Map<String,AbstractList<Object[]>>[]> annots = new TreeMap<String,Map<String,AbstractList<Object[]>>[]>();
				SortedMap<String,Map<String,AbstractList<Integer>>[]> annotExons = new TreeMap<String,Map<String,AbstractList<Integer>>[]>();


				for (String spec : dbMap.keySet()) {
					// Starting every species at 0 means a species with no alignment still writes a
					// 0 column and the row keeps the header's column count.
					alignTots.put(spec,0l);
					annots.put(spec,(Map<String,AbstractList<Object[]>>[])new Map[dbMap.get(spec).length]);
					annotExons.put(spec,(Map<String,AbstractList<Integer>>[])new Map[dbMap.get(spec).length]);

					for (int k=0;k<dbMap.get(spec).length;k++) {
						annots.get(spec)[k]  = new HashMap<String,AbstractList<Object[]>>();
						annotExons.get(spec)[k]  = new HashMap<String,AbstractList<Integer>>();
					}
				}

				Map<String,Set<String>[]> flags = new HashMap<String,Set<String>[]>();
				for (String spec : dbMap.keySet()) {
					flags.put(spec, (Set<String>[])new Set[dbMap.get(spec).length]);
					for (int k=0;k<dbMap.get(spec).length;k++) {
						flags.get(spec)[k] = new TreeSet<String>();
					}
				}

				// Counts exons for which at least one block was written to the aligns file.
				int properExons = 0;

				// ID, name and manual annotation; this prefix starts the line in all three
				// outputs.
				String header = linc.getIdentifier() + "\t" + linc.getName() + "\t" + LincUtils.getManualAnnot(linc.getPosition(), lincManual);
				
				for (int exonInd=0;exonInd<linc.sizeExons();exonInd++) {
					long[] exon = linc.getExon(exonInd);

						// Each exon becomes a position carrying the lncRNA's strand, which
						// translateWithLiftOvers uses to set the strand of the lifted result.
						GenePositionInfo pos = new GenePositionInfo(linc.getChrName(), exon[0], exon[1], linc.getOrientation());
						if (baseLift!=null) {
							pos = translateWithLiftOvers(pos, baseLift);
							// An exon that cannot be lifted adds no alignable bases, yet its
							// length stays in the exonic-length denominator of the percentages.
							if (pos==null) {
								continue;
							}
						}
						if (linc.getIdentifier().equals("TCONS_00066612")) {
							System.out.println("HERE2");
						}
						// A null alignment means nothing covers the exon, and the exon is skipped.
						MultipleAlignment align = blocks.getAlignment(pos);
						
						if (align!=null){
							AbstractList<MultipleAlignment> myblocks = new ArrayList<MultipleAlignment>();
							AbstractList<Long> starts = new ArrayList<Long>();					
							// Fills the separate blocks covering the exon; per-column work uses
							// these blocks, while align only decides which informant species are
							// examined.
							blocks.getAlignmentBlocks(pos, myblocks, starts);

							if (align.getSeq()==null || align.getInformantSpecies().isEmpty()){
								continue;
							}
							System.out.println(align.getInformantSpecies());
							
							// One flag per alignment column per block, set when any informant has
							// a base opposite a reference base; all species share it, so
							// totalAlignable counts the union of their alignments rather than a
							// sum.
							AbstractList<boolean[]> isAlign = new ArrayList<boolean[]>();
							boolean reportDetails = false;
							//Record what parts of the blocks are alignable
							for (MultipleAlignment block : myblocks) {
								isAlign.add(new boolean[block.getSeq().length()]);
							}

							// Species come from the combined alignment; names outside dbMap, or
							// with no ungapped bases there, are skipped.
							for (String spec : align.getInformantSpecies()) {
								if (!alignTots.containsKey(spec)) {
									continue;
								}
								long len = align.getInformant(spec).replace("-", "").length();
								
								if (!dbMap.containsKey(spec)) {
									continue;
								}
								if (len==0){
									continue;
								}
								for (int blockInd=0;blockInd<myblocks.size();blockInd++) {
									MultipleAlignment block = myblocks.get(blockInd);
									String refSeq = block.getSeq();
									String infoSeq = block.getInformant(spec);
									// Counts columns where both reference and informant have a
									// base: reference "AC-GT" against informant "A--GA" matches
									// columns 0, 3 and 4, giving 3.
									int alignedToInformant = 0;
									if (infoSeq!=null) {
										int blockLen = infoSeq.replace("-", "").length();
										if (blockLen>0) {
											for (int i=0;i<infoSeq.length();i++) {
												if (infoSeq.charAt(i)!='-' && refSeq.charAt(i)!='-') {
													isAlign.get(blockInd)[i] = true;
													alignedToInformant++;
												}
											}

											// If the informant segment cannot be lifted,
											// "continue" skips its annotation and also the running
											// total below, while its columns are already marked in
											// isAlign, so totalAlignable still includes them.
											GenePositionInfo segPos = translateWithLiftOvers(block.getInformantPos(spec),liftOvers,spec);
											if (segPos==null) {
												continue;
											}

											for (int k=0;k<annots.get(spec).length;k++) {												
												LocatedGeneDb otherDB = dbMap.get(spec)[k];
												// The lncRNA's own strand goes in as origOrient;
												// annotateSegment flips it when the informant block
												// lies on '-'.
												AbstractList<Object[]>  myAnnots = this.annotateSegment(otherDB, segPos, flags.get(spec)[k],linc.getOrientation());
												for (Object[] annot : myAnnots) {

													// Rows with zero overlap are dropped, which removes
													// every Intergenic row.
													if (((Number)annot[3]).floatValue()<=0) {
														continue;
													}
													// Detail output is switched on by any kept row whose
													// species and database index are flagged in
													// doDetailedReport.
													if (doDetailedReport.containsKey(spec) && doDetailedReport.get(spec)[k]) {
														reportDetails= true;
													}
													if (!annots.get(spec)[k].containsKey(annot[0])) {
														annots.get(spec)[k].put(annot[0].toString(), new ArrayList<Object[]>());
														annotExons.get(spec)[k].put(annot[0].toString(), new ArrayList<Integer>());
													}													
													
													annots.get(spec)[k].get(annot[0].toString()).add(annot);
													// The exon index is added once per row, so an exon
													// can appear several times; the TreeSet built during
													// output removes the repeats.
													annotExons.get(spec)[k].get(annot[0].toString()).add(exonInd);
												}
											}
										}
									}
									alignTots.put(spec, alignTots.get(spec)+alignedToInformant);
								}															
							}
							
							// Each marked column has a reference base, so totalAlignable counts
							// reference bases aligned to at least one species, summed over all
							// exons.
							boolean[] blockAlignable = new boolean[myblocks.size()];
							int curAlignStart=-1;
							for (int blockInd=0;blockInd<myblocks.size();blockInd++) {								
								boolean[] is = isAlign.get(blockInd);
								for (boolean b : is) {
									if (b) {
										totalAlignable++;
										blockAlignable[blockInd] = true;
									} 
								}
							}
							// Writes the header and exon index, then every block that has an
							// aligned column and spans at least 5 alignment columns; the exon
							// counts toward properExons only if some block was written.
							if (reportDetails) {
								int properBlocks = 0;								
								bwDetailedAligns.write(header + "\t" + exonInd + "\n");
								for (int blockInd=0;blockInd<myblocks.size();blockInd++) {								
									if (blockAlignable[blockInd]) {
										MultipleAlignment block = myblocks.get(blockInd);
										if (block.getSeq().length()>=5) {
											properBlocks++;
											bwDetailedAligns.write(block.toString() + "\n");
										}
									}
								}
								if (properBlocks>0) {
									properExons++;
								}
							}
						}
				}
				if (properExons>0) {
					bwDetails.write(header + "\t" + properExons + "\n");					
				}				
				if (totalAlignable>0) {
					withSomeAlignment++;
				}
				// The alignable fraction divides by the exonic length; 150 aligned bases in a
				// 600-base exonic length gives 0.25.
				bw.write(header + "\t" + linc.getPositionString() + "\t" + linc.getOrientation() + "\t" + totalAlignable + "\t" +  ((float)totalAlignable/linc.getExonicLength()));

				for (String spec : alignTots.keySet()) {
					bw.write("\t" + alignTots.get(spec) + "\t" + ((float)alignTots.get(spec)/linc.getExonicLength()));
					for (int k=0;k<countStats.get(spec).length;k++) {							
						// Category counts are raised only for species that aligned at least one
						// base to this lncRNA.
						if (alignTots.get(spec)>0) {
							for (String category : flags.get(spec)[k]) {
								CollectionUtil.incCountMap(countStats.get(spec)[k],category);								
							}
						}
						bw.write("\t");

						// Rows are condensed by label, ID and name, summing their overlaps: a "CDS
						// " hit on one gene in two blocks with 40 and 25 bases becomes "CDS
						// $|$id$|$name$|$65".
						Map<String,Integer> annotToTotals = new TreeMap<String,Integer>();
						Set<Integer> annotatedExons = new TreeSet<Integer>();

						//Condense list of annotations for output
						for (String annotType : annots.get(spec)[k].keySet()) {							
							annotatedExons.addAll(annotExons.get(spec)[k].get(annotType));
							for (Object[] annot :  annots.get(spec)[k].get(annotType)) {
								String annotStr = annot[0]+"$|$"+annot[1]+"$|$"+annot[2];
								// intValue truncates the float overlap toward zero before summing.
								CollectionUtil.incCountMap(annotToTotals,annotStr,((Number)annot[3]).intValue());
							}
						}

						// Keys are written in sorted order joined by "&&&", followed by the sorted
						// set of exon indexes such as "[0, 2]".
						boolean first = true;
						for (String key : annotToTotals.keySet()) {
							if (!first) {
								bw.write("&&&");
							}	
							first = false;
							bw.write(key + "$|$" +annotToTotals.get(key));
							
						}
						bw.write("\t" + annotatedExons);
					}
				}

				bw.write("\n");
				
			}
		}
		System.out.println(total + " total lincRNAs");
		System.out.println(withSomeAlignment + " have some alignable sequence");
		for (String spec : countStats.keySet()) {
			for (int k=0;k<countStats.get(spec).length;k++) {
				for (String category : countStats.get(spec)[k].keySet()) {
					// Intergenic tallies are left out of the printed summary.
					if (category.equals("Intergenic")) {
						continue;
					}
					System.out.println(spec  + "\t" + dbNameMap.get(spec)[k] + "\t" + category + "\t" + countStats.get(spec)[k].get(category));
				}
			}
		}
		// All three writers are closed only after every chromosome is done, so an exception
		// partway through leaves them unclosed.
		bw.close();
		bwDetailedAligns.close();
		bwDetails.close();
	}
	

	/**
	 * Uses liftOvers to translate a segment one chr/position to another chr/position
	 * @param segPos Current position of the segment
	 * @param liftOvers Lists of liftOvers to execite
	 * @param spec Species we are liftingover from
	 * @return position after liftOvering
	 */
	public static GenePositionInfo translateWithLiftOvers(GenePositionInfo segPos, Map<String, LiftOver[]> liftOvers, String spec) {
		// A species without a chain entry gets the same position object back, unchanged.
		if (liftOvers.containsKey(spec)) {
			return translateWithLiftOvers(segPos,liftOvers.get(spec));
		} else {
			return segPos;
		}
	}


	/**
	 * Uses liftOvers to translate a segment one chr/position to another chr/position
	 * @param segPos Current position of the segment
	 * @param liftOvers Lists of liftOvers to execite
	 * @return position after liftOvering
	 */
	public static GenePositionInfo translateWithLiftOvers(GenePositionInfo segPos, LiftOver[] liftOvers) {
		try {
			// The interval is built on the positive strand with an empty name, and its long
			// coordinates are cast to int.
			Interval val = new Interval(segPos.getChromosome(),(int)segPos.getStart(),(int)segPos.getEnd(),false,""); 
			System.out.println("Lifting " + val + " " + val.isNegativeStrand());
			// Each chain is applied to the previous output in array order; the first null result
			// stops the loop.
			for (LiftOver liftOver : liftOvers) {
				val = liftOver.liftOver(val);
				if (val==null) {
					break;
				}
			}		
			if (val==null) {
				return null;
			} else {
				System.out.println("Lifted to " + val + " " + val.isNegativeStrand());
				char strand ='+';
				// The result is '-' exactly when the input strand being '+' disagrees with the
				// lifted interval being positive: '+' input lifted to the negative strand gives
				// '-', '-' input staying positive gives '-', and '-' input lifted to negative
				// gives '+'.
				if ((segPos.getOrientation()=='+') != val.isPositiveStrand()) {
					strand = '-';
				}
				// The chromosome comes from the lifted interval, so a segment can move to a
				// different sequence name.
				segPos = new GenePositionInfo(val.getSequence(),val.getStart(),val.getEnd(),strand);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
		return segPos;
	}


	public void analyzeMouseKornfeldConservation(String specFile,String chainRoot, String dataRoot, String outFileRoot) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeLincConservation(String, String, String, boolean, LocatedGeneDb, SortedMap<String,LocatedGeneDb[]>, SortedMap<String,String[]>, LiftOver[], Map<String,LiftOver[]>, Map<String,boolean[]>, LocatedGeneDb) in the type LincRNAAlignmentAnalysis is not applicable for the arguments (String, String, boolean, LocatedGeneDb, SortedMap<String,LocatedGeneDb[]>, SortedMap<String,String[]>, null, Map<String,LiftOver[]>, Map<String,boolean[]>, LocatedGeneDb)\n");
	}


	public void analyzeMouseLincConservation(String chainRoot, String dataRoot) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeLincConservation(String, String, String, boolean, LocatedGeneDb, SortedMap<String,LocatedGeneDb[]>, SortedMap<String,String[]>, LiftOver[], Map<String,LiftOver[]>, Map<String,boolean[]>, LocatedGeneDb) in the type LincRNAAlignmentAnalysis is not applicable for the arguments (String, String, boolean, LocatedGeneDb, SortedMap<String,LocatedGeneDb[]>, SortedMap<String,String[]>, LiftOver[], Map<String,LiftOver[]>, Map<String,boolean[]>, LocatedGeneDb)\n");
	}
	
	public void postProcessConservationFiles() throws IOException {
		// Runs the post-processing on a single fixed report path.
		postProcessConservationFile("lincs/opossum/md5.opossumConsReport.txt");
	}


	/**
	 * The conservation files have a lot of output per linc and it's not easy to summarize.
	 * This tool takes the conservation file and outputs for each linc a short category 
	 */
	public void postProcessConservationFile(String filename) throws IOException {
		String[][] table = OutputUtilities.readStringTable(filename, true);

		// The header must be taken right after reading this table, since getLatestTableHeader
		// reflects the last read.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		BufferedWriter bw = OutputUtilities.openOutput(filename + ".processed.txt");
		TreeMap<String,Integer> catCountMap = new TreeMap<String,Integer>();
		bw.write("Category\t" + OutputUtilities.getLatestTableHeader() +"\n");
		
		//Get a list of species for which we have Ensembl and Lincs for
		Set<String> specsEns = new HashSet<String>();
		Set<String> specsLincs = new HashSet<String>();
		for (String header : headers) {
			if (header.indexOf("Ensembl")>-1) {
				specsEns.add(header.split(" ")[0]);
			}
			if (header.indexOf("Lincs")>-1) {
				specsLincs.add(header.split(" ")[0]);
			}
		}
		Set<String> specs = CollectionUtil.getOverlap(specsEns,specsLincs);
	
		for (String[] row : table) {
			String cat = "";
			// Precedence: an ID containing "EnsASCoding" is "AS"; otherwise a total alignable
			// count of 10 or less is "Species specific" (10 qualifies, 11 does not); all other
			// rows are examined per species.
			if (row[0].indexOf("EnsASCoding")>-1) {
				cat = "AS";
			} else if (Integer.parseInt(row[headers.indexOf("Total alignable")])<=10) {
				cat = "Species specific";
			} else {
				cat="No annots";
				boolean hasCDS = false;
				boolean hasLincs = false;
				for (String spec : specs) {
					// Species with no aligned bases are ignored; any species that aligns at all
					// turns the category into "Some annots", even if it has no annotation tokens.
					if (Integer.parseInt(row[headers.indexOf(spec + " alignable")])==0) {
						continue;
					}
					cat = "Some annots";
					int ensInd = headers.indexOf(spec + " annot Ensembl"); 
					
					if (row.length>ensInd) {
							// Matches "CDS " with its trailing space, which occurs in both "CDS "
							// and "AS_CDS " tokens, so antisense coding overlaps also set the
							// flag.
							if (row[ensInd].indexOf("CDS ")>-1) {
								hasCDS=true;
							}
					}
					int lincInd = headers.indexOf(spec + " annot Lincs"); 
					if (row.length>lincInd) {
						// Any non-empty Lincs cell sets the flag, whether its tokens are sense,
						// antisense or intronic.
						if (row[lincInd].length()>0) {
							hasLincs=true;
						}
					}
				}
				
				// Suffixes stack, giving for example "Some annots|Ens|Lincs".
				if (hasCDS) {
					cat+="|Ens";
				}
				if (hasLincs) {
					cat+="|Lincs";
				}
			}
			// Tallies are printed at the end in the TreeMap's sorted category order.
			CollectionUtil.incCountMap(catCountMap,cat);
			bw.write(cat);
			for (String tok : row) {
				bw.write("\t" + tok);
			}
			bw.write("\n");
		}
		bw.close();
		for (String cat : catCountMap.keySet()) {
			System.out.println(cat + "\t" + catCountMap.get(cat));
		}
		
	}

	
	public void computeGenomeAlignability() throws IOException {
	}
	
	
	public void computeGenomeAlignability(String mafRoot, String species2) throws IOException {
		// Column 0 is a chromosome name and column 1 its length; each chromosome's MAF is read
		// from "<mafRoot><chr>.maf.gz".
		String[][] table = OutputUtilities.readStringTable("/lab/labshare_data/ucsctracks/hg19.chrom.sizes.reduced",false);
		long totalAlign = 0;
		long totalLen=0;
		for (String[] row : table) {
			AlignmentBlocks b = new AlignmentBlocks();
			// Asks for the blocks in which the second species aligns to the hg19 reference,
			// returned as start and end pairs.
			AbstractList<long[]>  chains = b.retrieveAlignableBlocks(mafRoot + row[0] + ".maf.gz", OutputUtilities.CompressionType.GZIP, "hg19", species2);
			totalLen+=Long.parseLong(row[1]);
			AbstractList<long[]> nrRegions = new ArrayList<long[]>();
			// Passes the block list through LincUtils.unifyRegions into nrRegions, and only those
			// regions are summed as end minus start.
			LincUtils.unifyRegions(nrRegions,chains);
			for (long[] nrExon : nrRegions) {
				totalAlign += nrExon[1]-nrExon[0]; 
			}
		}
		// Prints aligned and total lengths with thousands separators and the aligned percentage.
		System.out.println(String.format("%,d", totalAlign) + "/" + String.format("%,d", totalLen) + " " + (100f*totalAlign/totalLen));
	}


	/**
	 * Prints the branch lengths between hg19 and several other species in the hg19 tree
	 */
	public void computeDistances() throws IOException {
		// Each line passes the pair {hg19, species} to AnalyzeDrosha.computeBranchLength, starting
		// from the tree root, and prints the result after the label written before it.
		Tree tree = AnalyzeDrosha.loadHG19Tree();
		
		System.out.println("mm9 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","mm9"}))));
		System.out.println("otoGar1 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","otoGar1"}))));
		System.out.println("micMur1 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","micMur1"}))));

		System.out.println("pt3 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","panTro2"}))));
		System.out.println("gg3 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","galGal3"}))));
		System.out.println("dr6 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","danRer6"}))));
		System.out.println("xt2 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","xenTro2"}))));
		System.out.println("md5 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","monDom5"}))));
		System.out.println("tarSys1 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","tarSyr1"}))));
		System.out.println("dasNov2 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","dasNov2"}))));
		System.out.println("calJac1 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","calJac1"}))));
		System.out.println("canFam2 " + AnalyzeDrosha.computeBranchLength(tree.getRoot(), new HashSet<String>(Arrays.asList(new String[] {"hg19","canFam2"}))));
	}
	

	public void combinedAlignmentWithBLAST(String outFile, String bedFile, String alignOut, String blastOut, String targetSpecies,String targetSpec) throws IOException {
		// Query lncRNAs come from the BED file, hg19 manual annotations label the clusters, and
		// targetSpec selects the target species' lncRNAs whose IDs the hits name.
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),bedFile);
		LocatedGeneDb manual = AnalyzeDevelopmentalTFs.loadManual("hg19");
		
		LocatedGeneDb targets = AnalyzeDevelopmentalTFs.loadLincs(targetSpec);
		
		Map<String,Map<String,AbstractList<Double>>> scoreMap = new HashMap<String, Map<String,AbstractList<Double>>>();
		Map<String,Map<String,AbstractList<Object[]>>> rowMap = new HashMap<String, Map<String,AbstractList<Object[]>>>();
		
		// Fills scoreMap and rowMap from the BLAST output with the threshold 0.00001 passed
		// through; the key sets of scoreMap's inner maps are used below as target IDs hit by each
		// query.
		int simPairs = LincSequenceSimilarity.loadBlastTable(blastOut, scoreMap, rowMap, db, targets,0.00001, false,OutputUtilities.CompressionType.UNCOMPRESSED,false);		
		System.out.println(scoreMap.keySet());

		System.out.println(simPairs + " BLAST similar pairs");
		
		// Loads the alignment report from analyzeLincConservation, then takes its header at once;
		// the target's Lincs column is found by the name "<targetSpecies> annot Lincs".
		Map<String, String[]> tableMap = OutputUtilities.loadTableMap(alignOut,1);
		List<String> tableHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int lincColumn = tableHeaders.indexOf(targetSpecies + " annot Lincs");
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String chr : db.getChrNames()) {
			System.out.println(chr);
			// Overlapping query genes on the chromosome are grouped, and each group produces at
			// most one output line.
			Collection<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db,chr,false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				long minStart = Long.MAX_VALUE;
				long maxEnd=0;
				AbstractList<String[]> alignRows = new ArrayList<String[]>();
				Set<String> blastHits = new TreeSet<String>();
				Set<String> alignHits = new TreeSet<String>();
				Set<String> ids = new TreeSet<String>();
				

				for (LocatedGene linc : cluster) {
					ids.add(linc.getIdentifier());
					minStart = Math.min(minStart, linc.getStart());
					maxEnd = Math.max(maxEnd, linc.getEnd());
					if (tableMap.containsKey(linc.getIdentifier())) {
						String[] row = tableMap.get(linc.getIdentifier());
						// A lncRNA without a Lincs cell hits "continue", which also skips its
						// BLAST hits below, so only lncRNAs missing from the report have their
						// BLAST hits collected without an alignment check.
						if (row.length<=lincColumn || row[lincColumn].equals("")) {
							continue;
						}
						// Each sense, non-intronic token adds the whole report row to alignRows,
						// so alignRows.size() counts tokens, and adds the target ID, the second
						// "$|$" field of "label$|$id$|$name$|$bases".
						for (String alignTok: row[lincColumn].split("&&&")) {
							if (alignTok.indexOf("Intronic")>-1 || alignTok.indexOf("AS_")>-1 ) {
								continue;
							}
							alignRows.add(tableMap.get(linc.getIdentifier()));
							String[] subToks = alignTok.split("\\$\\|\\$");
							alignHits.add(subToks[1]);
						}
					}
					if (scoreMap.containsKey(linc.getIdentifier())) {
						blastHits.addAll(scoreMap.get(linc.getIdentifier()).keySet());
					}
				}

			
				// Clusters with no alignment or BLAST hit are not written.
				if (alignHits.isEmpty() && blastHits.isEmpty()) {
					continue;
				}
				Map<String,GenePositionInfo> poses = new HashMap<String, GenePositionInfo>();
				//Get Positions
				for (String id : CollectionUtil.getUnion(alignHits, blastHits)) {										
					LocatedGene target = targets.getGeneByID(id);
					// Hit IDs missing from the target database are reported on stderr and left out
					// of the spans.
					if (target==null) {
						System.err.println("No position for " + id);
						continue;
					}
					if (!poses.containsKey(target.getChrName())) {
						poses.put(target.getChrName(), new GenePositionInfo(target.getChrName(),target.getStart(),target.getEnd(),'+'));
					} else {
						poses.put(target.getChrName(), new GenePositionInfo(target.getChrName(),
								Math.min(poses.get(target.getChrName()).getStart(),target.getStart()),
								Math.max(poses.get(target.getChrName()).getEnd(),target.getEnd()),
								'+'));
					}
				}
				
				// Columns: cluster span, member IDs, manual annotation, aligned-token count,
				// alignment hit count and set, BLAST hit count and set, and the per-chromosome
				// target spans.
				bw.write(chr + ":" + minStart + "-" + maxEnd);
				bw.write("\t" + ids.toString());		
				bw.write("\t" + LincUtils.getManualAnnot(new GenePositionInfo(chr, minStart, maxEnd, '+'), manual));
				bw.write("\t" + alignRows.size());
				bw.write("\t" + alignHits.size());
				bw.write("\t" + alignHits);
				bw.write("\t" + blastHits.size());
				bw.write("\t" + blastHits);
				bw.write("\t" + poses.toString());
				
				bw.write("\n");
				
			}
		}
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException {
		LincRNAAlignmentAnalysis script = new LincRNAAlignmentAnalysis();

		// With no arguments only the usage line is printed.
		if (args.length==0) {
			System.out.println("LincRNAAlignmentAnalysis SPECIES DATA_ROOT CHAIN_ROOT");
		} else if (args[0].equals("combine_with_blast")) {
			script.combinedAlignmentWithBLAST(args[1],args[2],args[3], args[4],args[5],args[6]);
		} else if (args[0].equals("annotate_combined_conserved")) {
			script.annotateCombinedTableWithConservedPseudoconserved(args[1],args[2],args[3],args[4].split(","));
		} else if (args[0].equals("analyze_repeat_age")) {
			script.analyzeRepeatAge(args[1],args[2],args[3],args[4],args[5]);
			
		} else if (args[0].equals("annotate_repeat_age")) {
			script.annotateRepeatAge();

		} else {
			// Other modes read args[1] as dataRoot and args[2] as chainRoot, while the species
			// methods take them as (chainRoot, dataRoot); both are used as string prefixes, so
			// they need a trailing separator.
			String dataRoot = args[1];
			String chainRoot = args[2];
			if (args[0].equals("custom")) {
				// "custom" reads args[1] to args[4] as species table, BED file, MAF prefix and
				// output file rather than as the two roots.
				script.analyzeCustomConservation(args[1],args[2],args[3],args[4]);
			} else if (args[0].equals("hg19")) {
				script.analyzeHumanLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("hg19_gencode")) {
				script.analyzeHumanGencodeConservation(args[3],chainRoot, dataRoot);
			} else if (args[0].equals("hg19_coding")) {
				script.analyzeHumanCodingConservation(chainRoot, dataRoot);
			} else if (args[0].equals("hg19_hsc")) {
				script.analyzeHumanHSCConservation(chainRoot, dataRoot);
			} else if (args[0].equals("ol2")) {
				script.analyzeMedakaLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("mm9")) {
				script.analyzeMouseLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("mm10_collab")) {
				script.analyzeMouseKornfeldConservation(args[3],chainRoot, dataRoot,args[4]);
			} else if (args[0].equals("gg4")) {
				script.analyzeChickenLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("dr7")) {
				script.analyzeZFLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("ga1")) {
				script.analyzeSticklebackLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("xt3")) {
				script.analyzeXenopusLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("md5")) {
				script.analyzeOpossumLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("cj3")) {
				script.analyzeMarmosetLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("ac2")) {
				script.analyzeLizardLincConservation(chainRoot, dataRoot);
			} else if (args[0].equals("dm3")) {
				script.analyzeFlyLincConservation(chainRoot, dataRoot);
			} else {
				// Any unrecognised mode stops with an exception.
				throw new IllegalStateException("Unknown species " + args[0]);
			}
		}
	}

}
