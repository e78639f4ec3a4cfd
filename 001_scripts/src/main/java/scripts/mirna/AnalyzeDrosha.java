package scripts.mirna;
import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.ExtendedMiRNASequenceDB;
import edu.mitetix.compbio.mirna.ExtendedMiRNASequenceEntry;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirPositionsDB;
import edu.mitetix.compbio.rna.RNAStructure;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.AlignmentBlocks;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;

import pal.tree.Node;
import pal.tree.Tree;
import pal.tree.TreeTool;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.lincs.ReannotateLincs;
import scripts.mirna.cons.AnalyzeTissueConservation;

/*
 * Analyzes Drosha hairpins in miRNA alignments: locates hairpin and mature-arm positions
 * inside an alignment, scores poly-C runs near the Drosha cut, smooths similarity matrices,
 * computes dinucleotide frequencies and averages hairpin conservation.
 */
@SuppressWarnings("unused")
public class AnalyzeDrosha extends ScriptBase
{

	/**
	 * Coordinates of one miRNA inside its alignment. Fields without NoGaps are alignment column
	 * indices, and NoGaps fields are offsets in the reference row with '-' removed. Starts are
	 * inclusive, ends are exclusive, and -1 marks a region that was not located. processMir fills
	 * an instance and stores it in posMap, and the later methods read it back under the same miRNA
	 * id.
	 */
	protected class PositionsInAlignment {
		int startDroshaHairpin = -1; // Start of Drosha hairpin (3p-mature-loop-mature-5p)
		int endDroshaHairpin = -1; // end of Drosha hairpin (excluding 3p-mature which should not base pair with the rest)
		/**
		 * Ungapped offsets of the Drosha hairpin in the reference row. processMir takes them from
		 * indexOf on the gap-free sequence and then maps them to the column fields above.
		 */
		int startDroshaHairpinNoGaps = -1;
		int endDroshaHairpinNoGaps = -1;
		int startPreHairpin = -1; // Start of Drosha hairpin (3p-mature until 5p-mature)
		int endPreHairpin = -1; // end of Drosha hairpin (3p-mature until 5p-mature)
		int startPreHairpinNoGaps = -1; // Start of Drosha hairpin (3p-mature until 5p-mature)
		int endPreHairpinNoGaps = -1; // end of Drosha hairpin (3p-mature until 5p-mature)
		/**
		 * Ungapped offsets of the 3P mature arm. Both stay -1 when the arm sequence is empty or
		 * not found, and the matching column fields then stay -1 as well.
		 */
		int startMature3PNoGaps = -1;
		int endMature3PNoGaps = -1;
		int start3PMature = -1;
		int end3PMature = -1;
		/**
		 * Ungapped offsets of the 5P mature arm, with the same -1 rule as the 3P arm.
		 */
		int startMature5PNoGaps = -1;
		int endMature5PNoGaps = -1;
		int start5PMature = -1;
		int end5PMature = -1;
		/**
		 * At 0 this passes both the '+' test (>= 0) and the '-' test (<= 0) that
		 * updateRegionalConservationCounts applies before counting mature bases.
		 */
		int matureArm = 0; // -1 = 3p, +1=5p
		/**
		 * Hairpin plus flank in alignment columns. processMir sets these by walking out from the
		 * hairpin until flank non-gap bases are passed. startFlank can end at -1, which is why
		 * writeFASTA clamps it to 0.
		 */
		int startFlank = -1;
		int endFlank = -1;
		/**
		 * processMir copies this from the orientation in the position database. For '-', most
		 * methods reverse-complement the reference and count region positions from the opposite
		 * end.
		 */
		char strand = '?'; // Strand of rfam precursor within alignment
	}
	
	
	/**
	 * Array indexed by a base character. It gives the column used in the four-wide nucs, baseCons
	 * and allNucs arrays of CountsSet, and writePreferences labels those columns A, T, G, C.
	 */
	int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
	/**
	 * Maps each of the 16 uppercase DNA dinucleotides to an index from 0 to 15. calculateDiDist
	 * uses it as the index into its count array.
	 */
	Map<String, Integer> di2ind = initDi2Ind();
	/**
	 * The order A, T, G, C fixes the dinucleotide indices that initDi2Ind builds.
	 */
	public static final char[] dnaChars = {'A', 'T', 'G', 'C'};
	// Gapped dinucleotide motifs of length motifLength ('.' matches any base)
	String[] motifs = {"C...C", "C...A", "C...T", "C...G", "A...C", "T...C", "G...C", "G...G", "G...A", "G...T",
			"T...T", "T...A", "T...G", "A...A", "A...T", "A...G", "C..C.", "C..A.", "C..T.", "C..G.", "A..C.", "T..C.",
			"G..C.", "G..G.", "G..A.", "G..T.", "T..T.", "T..A.", "T..G.", "A..A.", "A..T.", "A..G.", "C.C..", "C.A..",
			"C.T..", "C.G..", "A.C..", "T.C..", "G.C..", "G.G..", "G.A..", "G.T..", "T.T..", "T.A..", "T.G..", "A.A..",
			"A.T..", "A.G..", "CC...", "CA...", "CT...", "CG...", "AC...", "TC...", "GC...", "GG...", "GA...", "GT...",
			"TT...", "TA...", "TG...", "AA...", "AT...", "AG..."};
	/**
	 * Length shared by every entry of motifs. A position can be tested only when at least this
	 * many ungapped bases follow it in transcript direction.
	 */
	int motifLength = 5;
	/**
	 * One compiled pattern per motif, filled by the instance initializer below. Index k here,
	 * index k in motifs and motif column k of every CountsSet all refer to the same motif, so
	 * reordering motifs reorders every motif output column.
	 */
	Pattern[] patterns = new Pattern[motifs.length];
	{
		// Runs once per instance. It sees motifs already assigned because field initializers and
		// this block execute in textual order.
		for (int k = 0; k < motifs.length; k++)
			patterns[k] = Pattern.compile(motifs[k]);
	}
	

	/**
	 * Assigns indices in nested order over dnaChars, with the first base in the outer loop: AA=0,
	 * AT=1, AG=2, AC=3, TA=4 and so on. A pair at dnaChars positions (i, j) therefore gets 4*i+j;
	 * for example CT is 4*3+1 = 13. Keys are uppercase only, so lowercase letters or any other
	 * characters have no entry.
	 */
	public static Map<String, Integer> initDi2Ind()
	{
		Map<String, Integer> di2ind = new HashMap<String, Integer>();
		
		int count = 0;
		for (char ch1 : dnaChars)
		{
			for (char ch2 : dnaChars)
			{
				di2ind.put(String.valueOf(ch1) + String.valueOf(ch2), count++);
			}
		}
		
		
		return di2ind;
	}

	public void prepareForUCSC()
	{
	}
	

	/**
	 * Memoized form of computeBranchLength, keyed by the string form of the species set. The key
	 * does not include the node, so one blsHash must only ever be used with one tree root; using
	 * it with another tree would return lengths computed on the first tree.
	 */
	public static double computeBranchLength(Node node, SortedSet<String> species,
			Map<String, Double> blsHash)
	{
		double bls = Double.NaN;
		// A SortedSet always prints its elements in the same order, so equal sets give equal keys;
		// for example {c, a} always becomes "[a, c]".
		String str = species.toString();
		if (blsHash.containsKey(str)) bls = blsHash.get(str);
		else
		{
			bls = computeBranchLength(node, species);
			blsHash.put(str, bls);
		}
		return bls;
	}
	
	/**
	 * Returns the total branch length of the smallest subtree connecting the given leaves, plus
	 * the branch above the starting node. Example for ((a:1,b:2):3,c:4) with a root branch of 0
	 * and species {a, c}: the inner node gives 1+3 = 4, c gives 4, and the root gives 8. An empty
	 * set, or a set that names no leaf, gives 0.
	 */
	public static double computeBranchLength(Node node, Set<String> species) 
	{
		if (node.isLeaf()) 
		{
			// Leaf identifiers are compared by their string form, so set entries must match the
			// tree labels exactly.
			if (species.contains(node.getIdentifier().toString()))
				return node.getBranchLength();
			else return 0;
		}
		else
		{
			double dSum = 0;
			for (int i = 0; i < node.getChildCount(); i++)
				dSum += computeBranchLength(node.getChild(i), species);
			// Leaving out the edge above a subtree that has no selected leaf keeps unrelated
			// lineages out of the total.
			if (dSum > 0) return dSum + node.getBranchLength();
			else return 0;
		}
	}
	
	/**
	 * The trailing arguments fill operate's excludeSet, excludeUn, filterToMirBaseFullSet,
	 * treatTandemAsOne and includeLegacyMir parameters, here null, false, false, true and 4. The
	 * drivers below vary these flags, and the drivers whose mafFile argument is null pass a FASTA
	 * file only.
	 */
	public void operateHuman() throws IOException
	{
		operate("mirdrosha/allStats.txt", "hsa", loadHG19Tree(),
				"mirdrosha/hg19.mirPreReport.txt", 
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"mirdrosha/mb17.hsa.gff",
				"mirdrosha/hg19.mb17.fa",
				"mirdrosha/hg19.mb17.maf",
				"hg19", new String[] {"mmu"}, new String[] {"mmu"}, 
				"mirdrosha/hg19.manualPres.txt",
				null, false, false, true, 4);
	}
	
	/**
	 * Same layout as operateHuman, but it passes an empty speciesA, a two-entry speciesB, and true
	 * for filterToMirBaseFullSet.
	 */
	public void operateMouse() throws IOException
	{
		operate("mirdrosha/mm9.allStats.txt", "mmu", loadMM9Tree(),
				"mirdrosha/mm9.mirPreReport.txt", 
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"mirdrosha/mb17.mm9.plus.gff",
				"mirdrosha/mm9.mb17.plus.fa",
				"mirdrosha/mm9.mb17.plus.maf", 
				"mm9", new String[0], new String[] {"hsa", "dre"}, 
				"mirdrosha/mm9.manualPres.txt",
				null, false, true, true, 4);
	}

	public void operateZebrafish() throws IOException
	{
		operate("mirdrosha/dre.allStats.txt", "dre", loadCE9Tree(),
				"mirdrosha/dre.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"mirdrosha/mb17.dre.gff",
				"mirdrosha/mb17.dre.fa", 
				null,
				"dre", new String[0], new String[0], 
				"mirdrosha/dre.manualPres.txt",
				null, true, false, true, 4);
	}
	
	
	/**
	 * Prints each family that has a dme member and also an hsa or mmu member, followed by whatever
	 * getFamilyIds returns for cel, which may be null. It uses the family file from the other
	 * database release than most drivers.
	 */
	public void analyzeElegansFamilies() throws IOException
	{
		MirFamiliesDB famDB = new MirFamiliesDB("mirdrosha/mb18.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
		
		for (String fam : famDB.getFamilyIds())
		{
			if (famDB.getFamilyIds(fam, "dme") == null) continue;
			
			if (famDB.getFamilyIds(fam, "hsa") == null &&
					famDB.getFamilyIds(fam, "mmu") == null) continue;
			
			System.out.println(fam + "\t" + famDB.getFamilyIds(fam, "cel"));
		}
	}
	
	public void operateElegans() throws IOException
	{
		operate("mirdrosha/ce9.allStats.txt", "cel", loadCE9Tree(),
				"mirdrosha/ce9.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"mirdrosha/mb17.cel.gff", 
				"mirdrosha/ce9.mb17.fa", 
				"mirdrosha/ce9.mb17.maf",
				"ce9", new String[0], new String[0],
				"mirdrosha/ce9.manualPres.txt", 
				null, true, false, true, 4);
	}


	public void operateBriggsae() throws IOException
	{
		operate("mirdrosha/cbr.allStats.txt", "cbr", loadCE9Tree(),
				"mirdrosha/cbr.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"mirdrosha/mb17.cbr.gff", 
				"mirdrosha/mb17.cbr.fa", 
				null,
				"cbr", new String[0], new String[0],
				"mirdrosha/cbr.manualPres.txt", 
				null, true, false, true, 4);
	}
	
	public void operateMelanogaster() throws IOException
	{
		operate("mirdrosha/dm3.allStats.txt", "dme", loadDM3Tree(),
				"mirdrosha/dm3.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"mirdrosha/mb17.dme.gff", 
				"mirdrosha/dm3.mb17.fa", 
				"mirdrosha/dm3.mb17.maf", 
				"dm3", new String[0], new String[0],
					"mirdrosha/dm3.manualPres.txt", 
				null, true, false, true, 4);
	}
	
	public void operateMosquito() throws IOException
	{
		operate("mirdrosha/aga.allStats.txt", "aga", loadDM3Tree(),
				"mirdrosha/aga.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"mirdrosha/mb17.aga.gff", 
				"mirdrosha/mb17.aga.fa", 
				null, 
				"aga", new String[0], new String[0],
				"mirdrosha/aga.manualPres.txt", 
				null, true, false, true, 0);
	}
	
	public void operatePlanaria() throws IOException
	{
		operate("mirdrosha/sme.allStats.txt", "sme", loadDM3Tree(),
				"mirdrosha/sme.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"W:\\jdoe\\mirdrosha\\sme.gff.txt", 
				"mirdrosha/mb17.sme.fa", 
				null, 
				"sme", new String[0], new String[0],
				"mirdrosha/sme.manualPres.txt", 
				null, true, true, false, 0);
	}
	
	public void operateDaphnia() throws IOException
	{
		operate("mirdrosha/dpu.allStats.txt", "dpu", loadDM3Tree(),
				"mirdrosha/dpu.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"W:\\jdoe\\mirdrosha\\dpu.gff", 
				"mirdrosha/mb17.dpu.fa", 
				null, 
				"dpu", new String[0], new String[0],
				"mirdrosha/dpu.manualPres.txt", 
					null, true, true, false, 0);
	}
	
	public void operatePPC() throws IOException
	{
		operate("mirdrosha/ppc.allStats.txt", "ppc", loadDM3Tree(),
				"mirdrosha/ppc.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"W:\\jdoe\\mirdrosha\\ppc.gff", 
				"mirdrosha/mb17.ppc.fa", 
				null, 
				"ppc", new String[0], new String[0],
				"mirdrosha/ppc.manualPres.txt", 
					null, true, true, false, 0);
	}
	
	public void operateNematostella() throws IOException
	{
		operate("mirdrosha/nve.allStats.txt", "nve", loadDM3Tree(),
				"mirdrosha/nve.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"W:\\jdoe\\mirdrosha\\nve.gff", 
				"mirdrosha/mb17.nve.fa", 
				null, 
				"nve", new String[0], new String[0],
				"mirdrosha/nve.manualPres.txt", 
					null, true, true, false, 0);
	}
	
	public void operateMollusc() throws IOException
	{
		operate("mirdrosha/lgi.allStats.txt", "lgi", loadDM3Tree(),
				"mirdrosha/lgi.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"W:\\jdoe\\mirdrosha\\lgi.gff", 
				"mirdrosha/mb17.lgi.fa", 
				null, 
				"lgi", new String[0], new String[0],
				"mirdrosha/lgi.manualPres.txt", 
					null, true, true, false, 0);
	}
	
	public void operateCapitella() throws IOException
	{
		operate("mirdrosha/cte.allStats.txt", "cte", loadDM3Tree(),
				"mirdrosha/cte.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"W:\\jdoe\\mirdrosha\\cte.gff", 
				"mirdrosha/mb17.cte.fa", 
				null, 
				"cte", new String[0], new String[0],
				"mirdrosha/cte.manualPres.txt", 
				null, true, true, false, 0);
	}
	
	public void operateCiona() throws IOException
	{
		operate("mirdrosha/cin.allStats.txt", "cin", loadDM3Tree(),
				"mirdrosha/cin.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat",
				"mirdrosha/cin.gff", 
				"mirdrosha/mb17.cin.fa", 
				null, 
				"cin", new String[0], new String[0],
				"mirdrosha/cin.manualPres.txt", 
				null, true, true, false, 0);
	}
	
	public void operateAsu() throws IOException
	{
		operate("mirdrosha/asu.allStats.txt", "asu", loadDM3Tree(),
				"mirdrosha/asu.mirPreReport.txt",
				"mirdrosha/mb18.miFAM.dat",
				"mirdrosha/mb18.miRNA.dat",
				"mirdrosha/asu.gff", 
				"mirdrosha/mb17.asu.fa", 
				null, 
				"asu", new String[0], new String[0],
				"mirdrosha/asu.manualPres.txt", 
				null, true, true, false, 0);
	}
	
	public void operateBma() throws IOException
	{
		operate("mirdrosha/bma.allStats.txt", "bma", loadDM3Tree(),
				"mirdrosha/bma.mirPreReport.txt",
				"mirdrosha/mb18.miFAM.dat",
				"mirdrosha/mb18.miRNA.dat",
				"mirdrosha/bma.gff", 
				"mirdrosha/mb17.bma.fa", 
				null, 
				"bma", new String[0], new String[0],
				"mirdrosha/bma.manualPres.txt", 
				null, true, true, false, 0);
	}
	
	public void operate(String statsFile,
						String speciesCode,
						Tree tree,
						String mirPreReportFile,
						String famFile,
						String mirnaFile,
						String gffFile,
						String faFile,
						String mafFile,
						String genomeName,
						String[] speciesA,
						String[] speciesB,
						String manualPresFile,
						Set<String> excludeSet,
						boolean excludeUn,
						boolean filterToMirBaseFullSet,
						boolean treatTandemAsOne, 
						int includeLegacyMir
						) throws IOException
	{			
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	

	/**
	 * Runs the single-file form over each species' statistics table in turn. Each call needs a
	 * matching .selectedHairpins.txt file beside its table.
	 */
	public void extractHairpinSequences() throws IOException
	{
	
		extractHairpinSequences("mirdrosha/allStats.txt");
		extractHairpinSequences("mirdrosha/dre.allStats.txt");
		extractHairpinSequences("mirdrosha/aga.allStats.txt");
		extractHairpinSequences("mirdrosha/dpu.allStats.txt");
		extractHairpinSequences("mirdrosha/bma.allStats.txt");
		extractHairpinSequences("mirdrosha/dm3.allStats.txt");
		extractHairpinSequences("mirdrosha/cin.allStats.txt");
		extractHairpinSequences("mirdrosha/lgi.allStats.txt");
		extractHairpinSequences("mirdrosha/cte.allStats.txt");
		extractHairpinSequences("mirdrosha/asu.allStats.txt");
		extractHairpinSequences("mirdrosha/sme.allStats.txt");
		extractHairpinSequences("mirdrosha/ce9.allStats.txt");
		extractHairpinSequences("mirdrosha/cbr.allStats.txt");
		extractHairpinSequences("mirdrosha/ppc.allStats.txt");
		extractHairpinSequences("mirdrosha/nve.allStats.txt");
	}
	
	/**
	 * For every selected hairpin found in the statistics table, writes its id, the first column of
	 * its selection row, and column 8 of its statistics row. In the layout that
	 * computeConservationProfile writes, column 8 holds the oriented pre-miRNA sequence. Both
	 * tables are read without a header flag, so a header row is kept as an ordinary entry.
	 */
	public void extractHairpinSequences(String file) throws IOException
	{
		String[][] fullTable = OutputUtilities.readStringTable(file, false);
		BufferedWriter bw = 
			OutputUtilities.openOutput(file + ".selectedHairpins.fa");
		// Indexes statistics rows by their first column. A repeated id keeps the last row read.
		Map<String, String[]> tableMap = new HashMap<String, String[]>();
		for (String[] row : fullTable)
		{
			tableMap.put(row[0], row);
		}
		
		String[][] selectedTable = 
			OutputUtilities.readStringTable(file + ".selectedHairpins.txt", 
					false);
		for (String[] row : selectedTable)
		{
			// Rows whose column 3 is empty or holds the text "null" are skipped. In the layout
			// extractAlignments writes, family rows carry the representative miRNA in column 3
			// (null when no member was processed). Rows starting with "-" carry the miRNA in
			// column 1 and its aligned-species map in column 3.
			if (row[3] == null || row[3].equals("null")) continue;
			String id = row[0].equals("-") ? row[1] : row[3];
			String[] fullRow = tableMap.get(id);
			if (fullRow != null)
			{
				bw.write(id + "\t" + row[0] + "\t" + fullRow[8] + "\n");
			}
		}
		bw.close();
	}
	
	/**
	 * Writes one FASTA record per aligned miRNA, containing the hairpin and its flanks from the
	 * reference row with gaps dropped. posMap must hold an entry for every alignMap key, or the
	 * strand lookup fails.
	 */
	public void writeFASTA(Map<String, MultipleAlignment> alignMap,
			Map<String, PositionsInAlignment> posMap) throws IOException
	{
		BufferedWriter bw = OutputUtilities.openOutput("mirdrosha/hairpinAndFlank.fa");
		
		for (String mir : alignMap.keySet())
		{
			MultipleAlignment msa = alignMap.get(mir);
			PositionsInAlignment posAlign = posMap.get(mir);			
			bw.write(">" + mir + "\n");
			String seq = msa.getSeq().toUpperCase();
			// On '+' the columns are written left to right. Any other strand value takes the
			// reverse-complement branch.
			if (posAlign.strand == '+')
			{
				for (int i = Math.max(0, posAlign.startFlank); i < posAlign.endFlank; i++)
				{
					char c = seq.charAt(i);
					if (c == '-') continue;
					bw.write(String.valueOf(c));
				}
			}
			else
			{
				// Walking from the last column down and complementing each base yields the
				// minus-strand sequence read 5' to 3'. endFlank is exclusive, hence the -1.
				for (int i = posAlign.endFlank - 1; i >= Math.max(0, posAlign.startFlank); i--)
				{
					char c = seq.charAt(i);
					if (c == '-') continue;
					bw.write(String.valueOf(getDNAReverseComplement(c)));
				}
			}
			bw.write("\n");
		}
		
		bw.close();
	}
	
	/**
	 * Reads the tree file with PAL's TreeTool and reroots it using the named leaf as outgroup. The
	 * other three loaders differ only in the file and the leaf name.
	 */
	public static Tree loadHG19Tree() throws IOException
	{
		Tree tree = TreeTool.readTree(new FileReader("mirdrosha/vertebrate.tree"));
		tree = TreeTool.getRooted(tree, new String[] {"hg19"});
		return tree;
	}
	
	public static Tree loadMM9Tree() throws IOException
	{
		Tree tree = TreeTool.readTree(new FileReader("mirdrosha/mm9.tree"));
		tree = TreeTool.getRooted(tree, new String[] {"mm9"});
		return tree;
	}

	public static Tree loadCE9Tree() throws IOException
	{
		Tree tree = TreeTool.readTree(new FileReader("mirdrosha/ce9.tree"));
		tree = TreeTool.getRooted(tree, new String[] {"ce9"});
		return tree;
	}

	public static Tree loadDM3Tree() throws IOException
	{
		Tree tree = TreeTool.readTree(new FileReader("mirdrosha/dm3.tree"));
		tree = TreeTool.getRooted(tree, new String[] {"dm3"});
		return tree;
	}
	/**
	 * ORs the results over all children recursively, so the whole subtree is visited even after a
	 * match is found.
	 */
	public boolean hasHuman(Node node)
	{
		if (node.isLeaf() && node.getIdentifier().equals("hg18"))
			return true;
		
		boolean found = false;
		for (int i = 0; i < node.getChildCount(); i++)
			found |= hasHuman(node.getChild(i));
		
		return found;
	}
	
	/**
	 * Stores each leaf's distance from the starting node in outMap, under its identifier string.
	 * The starting node's own branch length is included; for example, a leaf reached through
	 * branches 0.2 and 0.3 below a root with branch length 0 maps to 0.5. Pass 0 as curDepth at
	 * the root.
	 */
	public void computeDistancesToRoot(Node root, double curDepth, 
			Map<String, Double> outMap)
	{
		if (root.isLeaf())
			outMap.put(root.getIdentifier().toString(), 
					curDepth + root.getBranchLength());
		for (int i = 0; i < root.getChildCount(); i++)
		{
			computeDistancesToRoot(root.getChild(i), 
					curDepth + root.getBranchLength(),
					outMap);
		}
	}
	
	/**
	 * Writes each alignment's toString form to its own file named after the miRNA id, replacing
	 * any earlier file with that name.
	 */
	public void writeAlignments(Map<String, MultipleAlignment> alignMap) throws IOException
	{
		for (String mir : alignMap.keySet())
		{
			MultipleAlignment align = alignMap.get(mir);
			BufferedWriter bw = 
				OutputUtilities.openOutput("mirdrosha/aligns/" + mir + ".txt");
			bw.write(align.toString());
			bw.close();
		}
	}

	/**
	 * Only the four Watson-Crick pairs on uppercase DNA letters count. G-T wobble pairs, 'U' and
	 * lowercase letters all return false.
	 */
	public boolean areBasePairing(char c1, char c2)
	{
		if (c1 == 'A' && c2 == 'T' || c1 == 'T' && c2 == 'A' || 
				c1 == 'G' && c2 == 'C' || c1 == 'C' && c2 == 'G')
			return true;
		else return false;
	}

	// input: start/end should not be in a gap
	// note: if start > end - reverse complement 

	public NonSymmetricSimilarityMatrix<Integer,Integer>[] computeBasepairingProfile(MultipleAlignment alignMap, Set<String> goodInfos, int start1, int end1, int start2, int end2, int lookAround, 
			Map<String,Double> distToRoot) {
		// Returns two matrices indexed by ungapped offsets from start1 (rows) and from start2
		// (columns). Element 0 sums sequence weights where the two bases pair, and element 1 sums
		// the weights of every compared pair, so their ratio is a weighted pairing frequency. A
		// range runs backwards when its start exceeds its end, and its offsets are then counted
		// downward from the start.
		int diff1 = 1;
		int diff2 = 1;
		
		// Row and column labels. A forward range yields end minus start labels starting at 0; a
		// reversed range includes its end and yields start minus end plus 1 labels.
		AbstractList<Integer> l1 = new ArrayList<Integer>();
		AbstractList<Integer> l2 = new ArrayList<Integer>();
		if (start1 > end1) {
			diff1 = -1;
			for (int i = start1; i >= end1; i--) {
				l1.add(Math.abs(i-start1));
			}
		} else {
			for (int i = start1; i < end1; i++) {
				l1.add(Math.abs(i-start1));
			}			
		}
		if (start2 > end2) {
			diff2 = -1;
			for (int j = start2; j >= end2; j--) {
				l2.add(Math.abs(j-start2));
			}
		} else {
			for (int j = start2; j < end2; j++) {
				l2.add(Math.abs(j-start2));
			}			
		}
		
		int totalPairs = 0;
		NonSymmetricSimilarityMatrix<Integer,Integer> pairMap = 
			new NonSymmetricSimilarityMatrix<Integer,Integer>(l1, l2);
		NonSymmetricSimilarityMatrix<Integer,Integer> countMap = 
			new NonSymmetricSimilarityMatrix<Integer,Integer>(l1, l2);
		
		// Weights are keyed by the aligned sequence string. Informants with identical rows
		// therefore collapse into one entry holding the last weight, and the reference, put last
		// with weight 1, replaces any informant row equal to it. Each good informant needs an
		// entry in distToRoot, or the unboxing throws.
		Map<String,Float> seq2weight = new HashMap<String,Float>();
		for (String informant : alignMap.getInformantSpecies()) {
			if (!goodInfos.contains(informant)) {
				continue;
			}
			float wSpecies = (float) (double) distToRoot.get(informant);
			String seq = alignMap.getInformant(informant);
			seq2weight.put(seq,wSpecies);
		}
		seq2weight.put(alignMap.getSeq(),1.0f);
		
		// Gap totals over each whole range are needed before the pair loop, because a reversed
		// range numbers its bases from the far end.
		for (String seq : seq2weight.keySet()) {
			float wSpecies = seq2weight.get(seq);
			
			int allGaps1 = 0;
			for (int i = Math.max(0,Math.min(start1,end1)); i < Math.min(Math.max(start1,end1),seq.length()); i++) {
				// in range
				if (seq.charAt(i) == '-') {
					allGaps1++;
				}
			}
			
			int allGaps2 = 0;
			for (int j = Math.max(0,Math.min(end2,start2)); j < Math.min(seq.length(),Math.max(start2,end2)); j++) {
				// in range
				if (seq.charAt(j) == '-') {
					allGaps2++;
				}
			}
			
			int gaps1 = 0;
			int min1 = Math.max(0,Math.min(start1,end1));
			int max1 = Math.min(Math.max(start1,end1),seq.length());
			for (int i = min1; i < max1; i++) {			
				int gaps2 = 0;
				char c1 = seq.charAt(i);
				if (c1 == '-') {
					gaps1++;
					continue;
				}
				// Forward ranges subtract the gaps seen so far; for example, start1=10 with column
				// 11 a gap gives columns 10, 12 and 13 the offsets 0, 1 and 2. Reversed ranges
				// still scan left to right, so they subtract the gaps lying above this column
				// instead, which is allGaps1 minus the gaps1 counted below it.
				int ind1 = Math.abs(i-start1)-gaps1;
				if (start1 > end1) {
					ind1 = Math.abs(i-start1)-(allGaps1-gaps1);
				}
				int min2 = Math.max(0,Math.min(end2,start2));
				int max2 = Math.min(Math.max(start2,end2),seq.length());
				for (int j = min2; j < max2; j++) {
					int ind2 = Math.abs(j-start2)-gaps2;
					if (start2 > end2) {
						ind2 = Math.abs(j-start2)-(allGaps2-gaps2);
					}
					char c2 = seq.charAt(j);
					if (c2 == '-') {
						gaps2++;
						continue;
					}
					
					// With lookAround 0 the loop only reaches k=0, which is skipped, so only exact
					// pairs count. With a larger value, a mismatch still counts when c1 pairs with
					// a base up to lookAround columns away in the second range, or when c2 pairs
					// with a base near i in the first range. A neighbouring gap never pairs.
					if (!areBasePairing(c1, c2)) {
						for (int k = -lookAround; k <= lookAround; k++) {
							if (k == 0) {
								continue;
							}
							if ((j+k >= min2 && j+k < max2 && areBasePairing(c1, seq.charAt(j+k))) 
									|| (i+k >= min1 && i+k < max1 && areBasePairing(c2, seq.charAt(i+k)))) {
								pairMap.setSimilarity(ind1, ind2, pairMap.getSimilarity(ind1, ind2)+wSpecies);
								totalPairs++;
								break;
							}
						}
					} else {
						pairMap.setSimilarity(ind1, ind2, pairMap.getSimilarity(ind1, ind2)+wSpecies);
						totalPairs++;
					}
					// Every compared non-gap pair adds to the count matrix, whether it pairs or
					// not, giving the denominator for pairMap.
					countMap.setSimilarity(ind1, ind2, countMap.getSimilarity(ind1, ind2)+wSpecies);
				}		
			}
		}

		NonSymmetricSimilarityMatrix<Integer,Integer>[] outPair = new NonSymmetricSimilarityMatrix[2];
		outPair[0] = pairMap;
		outPair[1] = countMap;
		return outPair;
	}

	
	
	/**
	 * Returns the informant species that are aligned (non-gap in both the reference
	 * and the informant) along at least 70% of the non-gap reference positions in the range.
	 * 
	 * @param align
	 * @param startHairpinInAlign
	 * @param endHairpinInAlign
	 * @return
	 */
	protected static SortedSet<String> identifyAlignableInformants(
			MultipleAlignment align, 
			int startHairpinInAlign, int endHairpinInAlign) {
		SortedSet<String> outSet = new TreeSet<String>();

		// The denominator is the number of non-gap reference bases in the range, with a negative
		// start clamped to 0. The end must lie within the sequence and not below the clamped
		// start, or substring throws. With no reference bases, nonSpace is also 0 and 0/0 gives
		// NaN, which fails the test, so the result is empty.
		int len = align.getSeq().substring(Math.max(0,startHairpinInAlign),endHairpinInAlign).replace("-","").length();
		
		for (String species : align.getInformantSpecies()) {
			String info = align.getInformant(species);
			int nonSpace = 0;
			for (int i = startHairpinInAlign; i < endHairpinInAlign; i++) {
				if (i < 0) {
					continue;
				}
				if (align.getSeq().charAt(i) != '-' && info.charAt(i) != '-') {
					nonSpace++;
				}
			}
			float frac = (float) nonSpace/(float) len;
			// Example: with 60 reference bases, 43 columns where the informant also has a base
			// gives 0.717, which passes; 41 such columns give 0.683, which does not.
			if (frac >= .7f) {
				outSet.add(species);
			}
		}
		return outSet;
	}


	protected char getDNAReverseComplement(char c) {
		return AnalyzeTissueConservation.getDNAReverseComplement(c);
	}

	protected String getDNAReverseComplement(String s) {
		return AnalyzeTissueConservation.getDNAReverseComplement(s);
	}

	
	/**
	 * Adds one observed base and its conservation ratio at a region position. On '-' the position
	 * is mirrored to totalLenth-1-pos and the base is complemented, so the arrays read in
	 * transcript 5' to 3' order; with totalLenth 60, the first column counts at index 59. A
	 * mirrored index below 0 is dropped. On '+' pos is used directly and must be below the
	 * 500-entry array size.
	 */
	protected void updateCounts(char c, int totalLenth, int pos, char strand, double consRatio, CountsSet counts) {
		if (strand == '-') {
			int ind = totalLenth-1-pos;
			if (ind < 0) {
				return;
			}
			char revC = getDNAReverseComplement(c);
			counts.cons[ind] += consRatio;
			counts.baseCons[ind][c2ind[revC]] += consRatio;
			counts.totals[ind]++;						
			counts.nucs[ind][c2ind[revC]]++;
			counts.allNucs[c2ind[revC]]++;		
		} else {
			counts.cons[pos] += consRatio;
			counts.baseCons[pos][c2ind[c]] += consRatio;
			counts.totals[pos]++;						
			counts.nucs[pos][c2ind[c]]++;
			counts.allNucs[c2ind[c]]++;
		}
	}

	/**
	 * Motif version of updateCounts, with the same mirroring on '-'. The caller already computed
	 * the matches on transcript-oriented sequence, so nothing is complemented here. motifTotals
	 * counts every testable position and is the denominator for motif frequencies.
	 */
	protected void updateMotifCounts(int totalLenth, int pos, char strand,
			boolean motifPossible, boolean[] matches, double[] consRatios, CountsSet counts) {
		if (!motifPossible) {
			return;
		}
		if (strand == '-') {
			int ind = totalLenth-1-pos;
			if (ind < 0) {
				return;
			}
			counts.motifTotals[ind]++;
			for (int k = 0; k < motifs.length; k++) {
				if (matches[k]) {
					counts.motifCounts[ind][k]++;
					counts.motifCons[ind][k] += consRatios[k];
					counts.motifConsList[ind][k].add(consRatios[k]);
				}
			}
		} else {
			counts.motifTotals[pos]++;
			for (int k = 0; k < motifs.length; k++) {
				if (matches[k]) {
					counts.motifCounts[pos][k]++;
					counts.motifCons[pos][k] += consRatios[k];
					counts.motifConsList[pos][k].add(consRatios[k]);
				}
			}
		}
	}


	protected void updateRegionalConservationCounts(
			String mir,
			MultipleAlignment align,
			SortedSet<String> goodInfos, 
			Map<String, Double> dist2Root,
			Tree tree, 
			char strand,
			String hsaSeq,
			String preSeq,
			String mature5PSeq,
			String mature3PSeq,
			String upstreamSeq,			
			String upstreamFromPreSeq,
			String loopSeq, 
			PositionsInAlignment posAlign, 
			CountsSet hairpin,
			CountsSet hairpinRev,
			CountsSet mature, 
			CountsSet matureRev, 
			CountsSet upstream, 
			CountsSet downstream,
			CountsSet pre,
			CountsSet upstreamFromPre, 
			CountsSet downstreamFromPre,
			CountsSet loop,
			CountsSet loopRev,
			Map<String, Double> blsHash, 
			BufferedWriter bwStats) throws IOException {
		// Walks every alignment column once, skipping gap or N in the reference. For each base it
		// computes a conservation ratio and motif matches, then adds them to every region set
		// whose column range covers it, with a running position counter per region. The region
		// sets are shared across calls, so counts accumulate over all miRNAs. At the end it
		// appends two tab-prefixed values to bwStats, so the writer must be inside the current
		// row.
		int curHairpinPos = 0;
		int curPrePos = 0;
		int curMature5PPos = 0;
		int curMature3PPos = 0;		
		// Upstream positions count down from the upstream length minus 1, so index 0 falls on the
		// base next to the pre-miRNA start. With 40 upstream bases, the first column gets index 39
		// and the last gets 0.
		int curUpstreamFromPrePos = upstreamFromPreSeq.length()-1;
		// Downstream positions count up from 0, starting at the first base at or after the
		// pre-miRNA end.
		int curDownstreamFromPrePos = 0;
		int curLoopPos = 0;

		String seq = align.getSeq().toUpperCase();

		// Branch length spanned by all informants used here. Each per-base ratio divides by it,
		// and a total of 0 yields a ratio of 0 instead of a division.
		double allBLS = computeBranchLength(tree.getRoot(), goodInfos, blsHash);
		// Per-miRNA copies of the flank ratios, used only for the two 10-base averages written at
		// the end. The size of 500 matches the CountsSet array length.
		double[] myUpstreamFromPreCons = new double[500];
		double[] myDownstreamFromPreCons = new double[500];
		
		for (int pos = 0; pos < align.getSeq().length(); pos++) {
			char c = seq.charAt(pos);
			if (c == '-' || c == 'N') {
				continue;
			}

			char revC = getDNAReverseComplement(c);
			
			TreeSet<String> consSpecies = new TreeSet<String>();
			
			// An informant conserves the base when it has the same uppercase letter in this
			// column. Its own gaps and N are ignored.
			for (String sp : goodInfos) {
				String info = align.getInformant(sp).toUpperCase();
				char infoC = info.charAt(pos);
				if (infoC == '-' || infoC == 'N') {
					continue;
				}
				if (infoC == c) {
					consSpecies.add(sp);
				}
			}
			consSpecies.retainAll(goodInfos);
			
			double consBLS = computeBranchLength(tree.getRoot(), consSpecies, blsHash);
			// Example: matching informants spanning 1.2 of 2.0 total branch length give a ratio of
			// 0.6.
			double blsRatio = (allBLS > 0 ? consBLS/allBLS : 0);
			
			// Text following this base in transcript direction. On '+' it is the suffix from this
			// column; on '-' it is the reverse complement of everything up to and including this
			// column, whose first letter is the complement of c.
			String followStr = null;
			if (strand == '+') {
				followStr = seq.substring(pos);
			} else {
				followStr = getDNAReverseComplement(seq.substring(0,pos+1));
			}
			String cleanFollowStr = followStr.replace("-","");
			boolean[] motifMatches = new boolean[motifs.length];
			double[] motifCons = new double[motifs.length];
			boolean motifPossible = false;
			// A position is testable only when at least motifLength ungapped bases follow and none
			// of the first five is N. Bases near the alignment end therefore never enter the motif
			// totals.
			if (cleanFollowStr.length() >= motifLength && cleanFollowStr.substring(0,motifLength).indexOf("N") == -1) {
				motifPossible = true;
				if (mir.equals("hsa-mir-16-1") && curDownstreamFromPrePos > 10 && curDownstreamFromPrePos < 14) {
					int i = 1;
				}
				// find scans from the start of the string, so it returns a match at 0 whenever one
				// exists, and start()==0 keeps only matches beginning at this base. For each
				// matching motif the informants are re-tested on their own rows. motifCons[k]
				// becomes the branch-length share of the informants whose ungapped window also
				// begins with the motif.
				for (int k = 0; k < motifs.length; k++) {
					Matcher m = patterns[k].matcher(cleanFollowStr);
					if (m.find()) {	
						if (m.start() == 0) {					
							motifMatches[k] = true;
							consSpecies.clear();
							for (String sp : goodInfos) {
								String info = null;
								// Informant windows span up to 20 columns forward on '+', or on
								// '-' the 22 columns ending at this one before reverse
								// complementing. After gaps are removed, a window that is too
								// short cannot match.
								if (strand == '+') {
									info = align.getInformant(sp).toUpperCase().substring(pos, Math.min(align.getInformant(sp).length(),pos+20));
								} else {
									info = getDNAReverseComplement(align.getInformant(sp).toUpperCase().substring(Math.max(0,pos-21),pos+1));
								}
								info = info.replace("-", "");
								Matcher mInfo = patterns[k].matcher(info);
								if (mInfo.find() && mInfo.start() == 0) {
									consSpecies.add(sp);
								}
							}
							double motifBLS = computeBranchLength(tree.getRoot(), consSpecies, blsHash);
							motifCons[k] = (allBLS > 0 ? motifBLS/allBLS : 0);
						}
					}
				}
			}
			
			// Flanking regions are counted only when the pre-miRNA was located.
			if (posAlign.startPreHairpin != -1) {
				// Columns after the pre-miRNA are downstream on '+' but upstream of the transcript
				// on '-'. On '-' they therefore go to upstreamFromPre with the complemented base.
				// Both counters start at the base adjacent to the pre-miRNA, so index 0 is the
				// nearest flank base on either strand.
				if (pos >= posAlign.endPreHairpin) {
					// Positions past 500 and NaN ratios are skipped. The counter still advances
					// below, so indices stay equal to the distance from the pre-miRNA.
					if (curDownstreamFromPrePos < downstreamFromPre.cons.length && !Double.isNaN(blsRatio)) {
						if (strand == '+') {
							downstreamFromPre.cons[curDownstreamFromPrePos] += blsRatio;
							downstreamFromPre.baseCons[curDownstreamFromPrePos][c2ind[c]] += blsRatio;	
							myDownstreamFromPreCons[curDownstreamFromPrePos] += blsRatio;
							downstreamFromPre.totals[curDownstreamFromPrePos]++;						
							downstreamFromPre.nucs[curDownstreamFromPrePos][c2ind[c]]++;
							downstreamFromPre.allNucs[c2ind[c]]++;	
							if (motifPossible) {
								for (int k = 0; k < motifs.length; k++) {
									if (motifMatches[k]) {
										downstreamFromPre.motifCounts[curDownstreamFromPrePos][k]++;
										downstreamFromPre.motifCons[curDownstreamFromPrePos][k] += motifCons[k];
										downstreamFromPre.motifConsList[curDownstreamFromPrePos][k].add(motifCons[k]);
									}
								}
								downstreamFromPre.motifTotals[curDownstreamFromPrePos]++;	
							}
						} else {
							if (mir.equals("hsa-mir-16-1") && curDownstreamFromPrePos == 13) {
								int i = 1;
							}
							upstreamFromPre.cons[curDownstreamFromPrePos] += blsRatio;
							upstreamFromPre.baseCons[curDownstreamFromPrePos][c2ind[revC]] += blsRatio;	
							myUpstreamFromPreCons[curDownstreamFromPrePos] += blsRatio;
							upstreamFromPre.totals[curDownstreamFromPrePos]++;						
							upstreamFromPre.nucs[curDownstreamFromPrePos][c2ind[revC]]++;
							upstreamFromPre.allNucs[c2ind[revC]]++;	
							if (motifPossible) {
								for (int k = 0; k < motifs.length; k++) {
									if (motifMatches[k]) {
										upstreamFromPre.motifCounts[curDownstreamFromPrePos][k]++;
										upstreamFromPre.motifCons[curDownstreamFromPrePos][k] += motifCons[k];
										upstreamFromPre.motifConsList[curDownstreamFromPrePos][k].add(motifCons[k]);
									}
								}
								upstreamFromPre.motifTotals[curDownstreamFromPrePos]++;		
							}
						}
					}
					curDownstreamFromPrePos++;
				} else if (pos < posAlign.startPreHairpin) {
					if (curUpstreamFromPrePos < upstreamFromPre.cons.length && !Double.isNaN(blsRatio)) {
						if (strand == '+') {
							upstreamFromPre.cons[curUpstreamFromPrePos] += blsRatio;
							upstreamFromPre.baseCons[curUpstreamFromPrePos][c2ind[c]] += blsRatio;	
							myUpstreamFromPreCons[curUpstreamFromPrePos] += blsRatio;
							upstreamFromPre.totals[curUpstreamFromPrePos]++;						
							upstreamFromPre.nucs[curUpstreamFromPrePos][c2ind[c]]++;
							upstreamFromPre.allNucs[c2ind[c]]++;	
							if (motifPossible) {
								for (int k = 0; k < motifs.length; k++) {
									if (motifMatches[k]) {
										upstreamFromPre.motifCounts[curUpstreamFromPrePos][k]++;
										upstreamFromPre.motifCons[curUpstreamFromPrePos][k] += motifCons[k];
										upstreamFromPre.motifConsList[curUpstreamFromPrePos][k].add(motifCons[k]);
									}
								}
								upstreamFromPre.motifTotals[curUpstreamFromPrePos]++;	
							}
						} else {
							downstreamFromPre.cons[curUpstreamFromPrePos] += blsRatio;
							downstreamFromPre.baseCons[curUpstreamFromPrePos][c2ind[revC]] += blsRatio;
							myDownstreamFromPreCons[curUpstreamFromPrePos] += blsRatio;
							downstreamFromPre.totals[curUpstreamFromPrePos]++;						
							downstreamFromPre.nucs[curUpstreamFromPrePos][c2ind[revC]]++;
							downstreamFromPre.allNucs[c2ind[revC]]++;		
							if (motifPossible) {
								for (int k = 0; k < motifs.length; k++) {
									if (motifMatches[k]) {
										downstreamFromPre.motifCounts[curUpstreamFromPrePos][k]++;
										downstreamFromPre.motifCons[curUpstreamFromPrePos][k] += motifCons[k];
										downstreamFromPre.motifConsList[curUpstreamFromPrePos][k].add(motifCons[k]);
									}
								}
								downstreamFromPre.motifTotals[curUpstreamFromPrePos]++;	
							}
						}
					}
					curUpstreamFromPrePos--;
				}
			}

			// Pre-miRNA positions go through updateCounts, which mirrors them on '-' using the pre
			// length, so index 0 is always the transcript 5' end of the pre-miRNA.
			if (pos >= posAlign.startPreHairpin && pos < posAlign.endPreHairpin) {
				updateCounts(c, preSeq.length(), curPrePos, strand, blsRatio, pre);
				updateMotifCounts(preSeq.length(), curPrePos, strand, motifPossible, motifMatches, motifCons, pre);
				curPrePos++;
			}
			// Each hairpin base is counted twice: in hairpin by its distance from the 5' end, and
			// in hairpinRev at the mirrored index. hairpinRev index 0 is therefore the hairpin's
			// 3' end on either strand.
			if (pos >= posAlign.startDroshaHairpin && pos < posAlign.endDroshaHairpin) {
				updateCounts(c, hsaSeq.length(), curHairpinPos, strand, blsRatio, hairpin);				
				updateCounts(c, hsaSeq.length(), hsaSeq.length()-curHairpinPos-1, strand, blsRatio, hairpinRev);
				updateMotifCounts(hsaSeq.length(), curHairpinPos, strand, motifPossible, motifMatches, motifCons, hairpin);
				updateMotifCounts(hsaSeq.length(), hsaSeq.length()-curHairpinPos-1, strand, motifPossible, motifMatches, motifCons, hairpinRev);
				curHairpinPos++;				
			}

			// Both mature arms feed the same mature set, each indexed from its own first base, so
			// position k mixes the two arms.
			if (pos >= posAlign.start5PMature && pos < posAlign.end5PMature && 
					((strand == '+' && posAlign.matureArm >= 0) || (strand == '-' && posAlign.matureArm <= 0))) {
				updateCounts(c, mature5PSeq.length(), curMature5PPos, strand, blsRatio, mature);				
				updateMotifCounts(mature5PSeq.length(), curMature5PPos, strand, motifPossible, motifMatches, motifCons, mature);
				curMature5PPos++;				
			}

			if (pos >= posAlign.start3PMature && pos < posAlign.end3PMature && 
					((strand == '+' && posAlign.matureArm >= 0) || (strand == '-' && posAlign.matureArm <= 0))) {
				updateCounts(c, mature3PSeq.length(), curMature3PPos, strand, blsRatio, mature);				
				updateMotifCounts(mature3PSeq.length(), curMature3PPos, strand, motifPossible, motifMatches, motifCons, mature);
				curMature3PPos++;
			}

			// On '+' the loop lies between the 5P end and the 3P start. An empty loop sequence
			// skips the loop counts; computeConservationProfile leaves it empty when any arm end
			// is missing or the arms overlap.
			if (strand == '+' && pos >= posAlign.end5PMature && pos < posAlign.start3PMature) {	
				if (!loopSeq.isEmpty()) {
					updateCounts(c, loopSeq.length(), curLoopPos, strand, blsRatio, loop);
					updateCounts(c, loopSeq.length(), loopSeq.length()-curLoopPos-1, strand, blsRatio, loopRev);
					updateMotifCounts(loopSeq.length(), curLoopPos, strand, motifPossible, motifMatches, motifCons, loop);
					updateMotifCounts(loopSeq.length(), loopSeq.length()-curLoopPos-1, strand, motifPossible, motifMatches, motifCons, loopRev);
					curLoopPos++;
				}
			}
			// On '-' the 3P arm lies to the left in the alignment, so the loop is the columns
			// between its end and the 5P start.
			if (strand == '-' && pos >= posAlign.end3PMature && pos < posAlign.start5PMature) {	
				updateCounts(c, loopSeq.length(), curLoopPos, strand, blsRatio, loop);
				updateCounts(c, loopSeq.length(), loopSeq.length()-1-curLoopPos, strand, blsRatio, loopRev);
				updateMotifCounts(loopSeq.length(), curLoopPos, strand, motifPossible, motifMatches, motifCons, loop);
				updateMotifCounts(loopSeq.length(), loopSeq.length()-curLoopPos-1, strand, motifPossible, motifMatches, motifCons, loopRev);
				curLoopPos++;
			}
		}
		
		// Averages flank indices 10 to 19, which is ten positions, dividing by 10 even when some
		// were never recorded and remain 0. For example, a ratio of 0.5 at all ten upstream
		// positions gives 0.5. These two values fill the "Upstream 10bp cons." and "Downstream
		// 10bp cons." columns.
		double sumUpCons = 0;
		double sumDownCons = 0;
		for (int i = 10; i < 20; i++) {
			sumUpCons += myUpstreamFromPreCons[i]/10.0;
			sumDownCons += myDownstreamFromPreCons[i]/10.0;
		}
		bwStats.write("\t"+sumUpCons+"\t"+sumDownCons);
	}
	
	/**
	 * Reverses the characters without complementing them. computeConservationProfile uses it to
	 * read an upstream flank outward from the pre-miRNA start.
	 */
	public static String reverseSequence(String str){
		StringBuffer sb = new StringBuffer();
		for(int i = str.length()-1; i >= 0; i--){
			sb.append(str.charAt(i));
		}
		return sb.toString();
	}

    /**
     * Extracts the hairpin sequences from the mb18.hairpin.fa file and writes
     * the hairpins of the given species to their own file.
     * @param species three-letter species prefix of the hairpin headers
     * @throws IOException
     */
    public void extractHairpins(String species) throws IOException{
        BasicSequenceContainer seqs = new BasicSequenceContainer();
        seqs.readSequences("W:\\user1\\mirdrosha\\mb18.hairpin.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
        BufferedWriter bw = OutputUtilities.openOutput("W:\\user1\\mirdrosha\\mb18."+species+".hairpin.fa");
        for (String header : seqs.getAllHeaders()){
            // The species prefix is the first three characters of the header, and a header shorter
            // than that makes substring throw. Only the first sequence stored under each header is
            // written, with gaps removed.
            if (header.substring(0,3).equals(species)){
                bw.write(">"+header+"\n"+seqs.getSequence(header).iterator().next().getSeq().replace("-", "")+"\n");
            }
        }
        bw.close();
    }


    public void computeConservationProfile(String species, String outFile, Map<String, MultipleAlignment> alignMap,
                                           Map<String, PositionsInAlignment> posMap, Map<String, double[]> hairpinAvConsMap,
                                           Map<String, Map<String,Integer>> hairpinAlignSpeciesSetMap,
                                           String[] flagSpecies, Map<String, boolean[]> hairpinFlagMap,
                                           ExtendedMiRNASequenceDB db, MirFamiliesDB famDB, MirPositionsDB posDB,
                                           Map<String, Double> distToRoot, Tree tree, Map<String, Double> blsHash,
                                           Map<String, String[]> mir2preAnnot) throws IOException {

        int lookAround = 0;
        int flankLength = 50;
        // Accumulators shared by all miRNAs in this run. updateRegionalConservationCounts adds to
        // hairpin, hairpinRev, mature, loop, loopRev, pre, upstreamFromPre and downstreamFromPre,
        // and writePreferences reports them after the loop.
        CountsSet hairpin = new CountsSet();
        CountsSet hairpinRev = new CountsSet();
        CountsSet mature = new CountsSet();
        CountsSet matureRev = new CountsSet();
        CountsSet loop = new CountsSet();
        CountsSet loopRev = new CountsSet();
        CountsSet upstream = new CountsSet();
        CountsSet downstream = new CountsSet();
        CountsSet pre = new CountsSet();
        CountsSet upstreamFromPre = new CountsSet();
        CountsSet downstreamFromPre = new CountsSet();
        AbstractList<Integer> lInds = new ArrayList<Integer>();
        for (int i = 0; i < 100; i++){
            lInds.add(i);
        }
        AbstractList<Integer> lShortInds = new ArrayList<Integer>();
        for (int i = 0; i < 50; i++){
            lShortInds.add(i);
        }
        int count = 0;
        BufferedWriter bwStats = OutputUtilities.openOutput(outFile);
        // The header order must match the per-row writes below. It runs: the fixed sequence
        // columns, one column per flag species, the flank sequences and annotation fields, the
        // upstream and downstream motif columns, the two 10bp averages appended by
        // updateRegionalConservationCounts, and finally the three motif flags.
        bwStats.write("miRNA\tStrand\tMature 5P\tMature 5P length\tMature 3P\tMature 3P length\tLoop\tLoop length\tHairpin\tHairpin length");
        for (String speciesName : flagSpecies){
            bwStats.write("\t"+speciesName);
        }
        bwStats.write("\t5' sequence\t5' sequence reversed\t3' sequence\tHairpin conservation\tMeasured from arm\tPairs in stem\tDistance from mature end to hairpin end");
        bwStats.write("\tUpstream 14 is U"+"\t"+"Upstream 15 is U"+"\t"+"Downstream Cs"+"\t"+"Downstream CNNC"+"\t"+"CNNC positions"+"\t"+"Has Positioned CNNC"+"\t"+"Upstream 10bp cons."+"\t"+"Downstream 10bp cons.");
        bwStats.write("\tUG(-14)"+"\t"+"CNNC(16-18)"+"\t"+"GUG or UGU at P22-24");
        bwStats.write("\n");

        // Receives one line per CNNC found at downstream indices 14 to 22, holding its start index
        // and the downstream sequence before it.
        BufferedWriter bwCNNC = OutputUtilities.openOutput(outFile+".cnnc.txt");

        AbstractList<Integer> allCNNCPoses = new ArrayList<Integer>();
        Map<String, Integer> cnncMatches = new HashMap<String, Integer>();

        // Every alignMap key needs a posMap entry. A miRNA whose stored conservation is null is
        // skipped below.
        for (String mir : alignMap.keySet()){
            MultipleAlignment align = alignMap.get(mir);
            if (mir.equals("hsa-mir-433")){
                int i = 1;
            }
            PositionsInAlignment posAlign = posMap.get(mir);
            // pick only informants which have alignments to the hairpin
            SortedSet<String> goodInfos = identifyAlignableInformants(align,posAlign.startPreHairpin, posAlign.endPreHairpin);
            double[] hairpinAvCons = hairpinAvConsMap.get(mir);
            if(hairpinAvCons == null){ // no conservation data for this hairpin, don't count it
                continue;
            }
            Map<String, Integer> hairpinAlignSpeciesSet = hairpinAlignSpeciesSetMap.get(mir);
            // Flank strings are uppercase and ungapped. The pre-miRNA flanks are empty when the
            // pre was not located. The Drosha hairpin substrings need the hairpin's columns, which
            // processMir always sets before it stores an entry.
            String upstreamFromPreSeq = posAlign.startPreHairpin > -1?align.getSeq().toUpperCase().substring(0,posAlign.startPreHairpin).replace("-", ""):"";
            String upstreamSeq = align.getSeq().toUpperCase().substring(0,posAlign.startDroshaHairpin).replace("-","");
            String downstreamSeq = align.getSeq().toUpperCase().substring(posAlign.endDroshaHairpin).replace("-","");
            String downstreamFromPreSeq = posAlign.endPreHairpin > -1? align.getSeq().toUpperCase().substring(posAlign.endPreHairpin).replace("-",""):"";
            String hsaSeq = align.getSeq().toUpperCase().substring(posAlign.startDroshaHairpin, posAlign.endDroshaHairpin).replace("-","");
            String mature5PSeq = "";
            String mature3PSeq = "";
            String loopSeq = "";
            
            // On '+' the 5P arm lies left of the 3P arm. The three sequences are filled only when
            // all four arm ends are known and the 5P end comes before the 3P start. On '-' the
            // test is mirrored: the 5P start must lie right of the 3P end.
            if (posAlign.strand == '+'){ // sense strand
                if ((posAlign.start5PMature== -1)||(posAlign.start3PMature == -1)||
                		(posAlign.end5PMature== -1)||(posAlign.end3PMature == -1)||
                		(posAlign.end5PMature >= posAlign.start3PMature)){
                	// do nothing, stays empty
                }else{
                    mature5PSeq = align.getSeq().toUpperCase().substring(posAlign.start5PMature,posAlign.end5PMature).replace("-","");
                    loopSeq = align.getSeq().toUpperCase().substring(posAlign.end5PMature, posAlign.start3PMature).replace("-","");
                    mature3PSeq= align.getSeq().toUpperCase().substring(posAlign.start3PMature,posAlign.end3PMature).replace("-","");
                }
            }else{
            	if ((posAlign.start5PMature== -1)||(posAlign.start3PMature == -1)||
                		(posAlign.end5PMature== -1)||(posAlign.end3PMature == -1)||
                		(posAlign.start5PMature <= posAlign.end3PMature)){
                	// do nothing, stays empty
                }else{
                    mature5PSeq = align.getSeq().toUpperCase().substring(posAlign.start5PMature,posAlign.end5PMature).replace("-","");
                    loopSeq = align.getSeq().toUpperCase().substring(posAlign.end3PMature, posAlign.start5PMature).replace("-","");
                    mature3PSeq= align.getSeq().toUpperCase().substring(posAlign.start3PMature,posAlign.end3PMature).replace("-","");
                }
            }

            String preSeq ="";
            if (posAlign.startPreHairpin > -1){
                preSeq = align.getSeq().toUpperCase().substring(posAlign.startPreHairpin,posAlign.endPreHairpin).replace("-","");
            }

            // Starts the row. Every later write appends tab-prefixed fields to it.
            bwStats.write(mir+"\t"+posAlign.strand);
            
            String mature5PSeq_oriented = "";
            String mature3PSeq_oriented = "";
            String loopSeq_oriented = "";
            String preSeq_oriented = "";
            int isUG = 0;
            int isUGU = 0;
            int isCNNC = 0;
            
            // Both flanks in transcript orientation as RNA: on '+', the alignment's own flanks
            // with T replaced by U; on '-', the reverse complement of the opposite alignment
            // flank. strandedDownstream begins with the base after the pre-miRNA's 3' end, and
            // strandedUpstream ends with the base before its 5' end.
            String strandedDownstream = posAlign.strand == '+' ? 
        			downstreamFromPreSeq.replace("T","U") : AnalyzeTissueConservation.getRNAReverseComplement(upstreamFromPreSeq);
            String strandedUpstream = posAlign.strand == '+' ?  
        			upstreamFromPreSeq.replace("T","U") : AnalyzeTissueConservation.getRNAReverseComplement(downstreamFromPreSeq);	
            // Reversing puts the base just before the pre-miRNA start at index 0, so index 13 is
            // the 14th base upstream.
            String revUpstream = reverseSequence(strandedUpstream);
                 
            if (posAlign.strand == '+'){
            	mature5PSeq_oriented = mature5PSeq;
	            mature3PSeq_oriented = mature3PSeq;
	            loopSeq_oriented = loopSeq;
	            preSeq_oriented = preSeq;
	            
    			// On '+' the sequences are stored as DNA and converted here by replacing T with U.
    			// The '-' branch writes the results of getRNAReverseComplement unchanged.
    			bwStats.write("\t"+mature5PSeq_oriented.replace("T","U")+"\t"+mature5PSeq.length());
    			bwStats.write("\t"+mature3PSeq_oriented.replace("T","U")+"\t"+mature3PSeq.length());
    			bwStats.write("\t"+loopSeq_oriented.replace("T","U")+"\t"+loopSeq.length());
    			bwStats.write("\t"+preSeq_oriented.replace("T","U")+"\t"+preSeq.length());
    	        // One column per flag species: the flags that extractAlignments stored for this
    	        // miRNA, or "Not in miRBase" for each species when none were stored.
    	        if (hairpinFlagMap.containsKey(mir)){
    	            for (int k = 0; k < (hairpinFlagMap.get(mir)).length; k++){
    	                bwStats.write("\t"+hairpinFlagMap.get(mir)[k]);
    	            }
    	        }else{
    	            for (String spec : flagSpecies){
    	                bwStats.write("\t"+"Not in miRBase");
    	            }// for species
    	        } // flag - else

    			bwStats.write("\t"+strandedUpstream+"\t"+revUpstream+"\t"+strandedDownstream);
            }else{
            	mature5PSeq_oriented = AnalyzeTissueConservation.getRNAReverseComplement(mature5PSeq);
	            mature3PSeq_oriented = AnalyzeTissueConservation.getRNAReverseComplement(mature3PSeq);
	            loopSeq_oriented = AnalyzeTissueConservation.getRNAReverseComplement(loopSeq);
	            preSeq_oriented = AnalyzeTissueConservation.getRNAReverseComplement(preSeq);
	            
            	bwStats.write("\t"+mature5PSeq_oriented+"\t"+mature5PSeq.length());
            	bwStats.write("\t"+mature3PSeq_oriented+"\t"+mature3PSeq.length());
            	bwStats.write("\t"+loopSeq_oriented+"\t"+loopSeq.length());
            	bwStats.write("\t"+preSeq_oriented+"\t"+preSeq.length());
    	        if (hairpinFlagMap.containsKey(mir)){
    	            for (int k = 0; k < (hairpinFlagMap.get(mir)).length; k++){
    	                bwStats.write("\t"+hairpinFlagMap.get(mir)[k]);
    	            }
    	        }else{
    	            for (String spec : flagSpecies){
    	                bwStats.write("\t"+"Not in miRBase");
    	            }// for species
    	        } // flag - else
    			bwStats.write("\t"+strandedUpstream+"\t"+revUpstream+"\t"+strandedDownstream);
            }
            
	        // Summary for each hairpin: average conservation, measured arm, pairs in stem, distance from mature end to hairpin end
            bwStats.write("\t"+hairpinAvCons[0]+"\t"+mir2preAnnot.get(mir)[1]+"\t"+mir2preAnnot.get(mir)[2]+"\t"+mir2preAnnot.get(mir)[3]);
            
            
            // add upstream 
            if (strandedUpstream.length() > 14){
                // isUG stays 0 when the upstream flank has 14 bases or fewer. It becomes -1 when
                // the flank is testable, and 1 when reversed indices 12 and 13 are G and U,
                // meaning the transcript reads U at -14 followed by G at -13.
                isUG = -1;
                if (revUpstream.charAt(12) == 'G' && revUpstream.charAt(13) == 'U'){
                	isUG = 1;
                }
            	// Writes 1 when the 14th upstream base (index 13) is U; the next column does the
            	// same for the 15th base.
            	bwStats.write("\t"+(revUpstream.charAt(13) == 'U' ? 1 : 0));// for upstream 14
                bwStats.write("\t"+(revUpstream.charAt(14) == 'U' ? 1 : 0));// for upstream 15
            }else{
            	// Two empty fields keep the columns aligned when the flank is short.
            	bwStats.write("\t"+"\t");
            }
            
            // add downstream
            if (strandedDownstream.length() > 25){
                // Downstream features, which need more than 25 bases: the C count over indices 11
                // to 19, the CNNC count over the first 25 bases, and CNNC starts over indices 14
                // to 22, whose offsets are relative to index 14.
                bwStats.write("\t"+LincUtils.countInstances(strandedDownstream.substring(11,20),Pattern.compile("C"), true));
                bwStats.write("\t"+LincUtils.countInstances(strandedDownstream.substring(0,25),Pattern.compile("C..C"),true));
                AbstractList<Integer> cnncPoses = LincUtils.listInstances(strandedDownstream.substring(0, 25), Pattern.compile("C..C"), true);
                AbstractList<Integer> positionedCnncPoses = LincUtils.listInstances(strandedDownstream.substring(14, 23), Pattern.compile("C..C"), true);
                AbstractList<String> myCNNCMatches = LincUtils.listInstanceMatches(strandedDownstream.substring(14, 23), Pattern.compile("C..C"), true);
                // A wider ten-character context around CNNC, searched over indices 11 to 25 and
                // printed to standard output per miRNA.
                AbstractList<String> myExtendedCNNCMatches = LincUtils.listInstanceMatches(strandedDownstream.substring(11, 26), Pattern.compile("...C..C..."), true);
                for (String match : myCNNCMatches){
                    CollectionUtil.incCountMap(cnncMatches,match);
                }
                for (String ematch : myExtendedCNNCMatches){
                    System.out.println(mir+"\t"+ematch);
                }

                // define and print CNNC
                for (int pos : positionedCnncPoses){
                    // 14+pos converts a window offset back to a downstream index. The line also
                    // carries the downstream prefix before that CNNC.
                    bwCNNC.write(new StringBuilder(String.valueOf(14+pos)).append("\t").append(strandedDownstream.substring(0,14+pos)).append("\n").toString());
                }

                bwStats.write("\t");
                // isCNNC becomes 1 when a window offset is 1 to 3, meaning a CNNC starts at
                // downstream index 15, 16 or 17. That is positions 16 to 18 in 1-based numbering,
                // as the header says. Otherwise it is -1, or 0 when the flank is too short.
                isCNNC = -1;
                for (int positionedCNNC : positionedCnncPoses){
                	bwStats.write(String.valueOf(14+positionedCNNC)+";");
                	if (positionedCNNC >= 1 && positionedCNNC <=3){
                		isCNNC = 1;
                	}
                }
                // Offsets within the first 25 downstream bases feed the position histogram printed
                // after the loop.
                allCNNCPoses.addAll(cnncPoses);
                bwStats.write("\t"+(positionedCnncPoses.size() > 0 ? 1 : 0));
            }else{
            	// Four empty fields replace the four downstream columns.
            	bwStats.write("\t"+"\t"+"\t"+"\t");
            }

            // GUG/UGU
            if (preSeq.length() > 25){
                // Indices 21..25 cover pre positions 22-26, so a triplet match starts at position
                // 22, 23 or 24. The oriented precursor is read with U turned back to T.
                String loopRelevant = preSeq_oriented.replace("U","T").substring(21,26);
                // isUGU stays 0 when the precursor has 25 bases or fewer.
                isUGU = (loopRelevant.indexOf("TGT") > -1 || loopRelevant.indexOf("GTG") > -1)? 1 : -1;
            }
            
            // This call must come after the columns above and before the final three flags,
            // because it appends the two 10bp averages to this same row. It also adds this miRNA
            // to all the shared CountsSet accumulators.
            updateRegionalConservationCounts(mir, align, goodInfos,
                    distToRoot, tree, posAlign.strand, hsaSeq, preSeq, 
                    mature5PSeq, mature3PSeq, upstreamSeq, upstreamFromPreSeq, 
                    loopSeq, posAlign, hairpin, hairpinRev,
                    mature, matureRev, upstream, downstream, 
                    pre, upstreamFromPre, downstreamFromPre, 
                    loop, loopRev, blsHash, bwStats);
            bwStats.write("\t"+isUG+"\t"+isCNNC+"\t"+isUGU);
            
            bwStats.write("\n");
        }
        bwStats.close();
        bwCNNC.close();
        // Histogram of CNNC start offsets within the first 25 downstream bases, across all miRNAs.
        Map<Integer, Integer> cnncCounts = new HashMap<Integer,Integer>();
        for (int pos : allCNNCPoses){
            CollectionUtil.incCountMap(cnncCounts,pos);
        }

        System.out.println("CNNC counts");
        for (int pos : cnncCounts.keySet()){
            System.out.println(new StringBuilder(String.valueOf(pos)).append("\t").append(cnncCounts.get(pos)).toString());
        }
        System.out.println("CNNC matches");
        for (String match : cnncMatches.keySet()){
            System.out.println(new StringBuilder(match).append("\t").append(cnncMatches.get(match)).toString());
        }


        // Each summary prints positions in order until the first one observed in fewer than 10
        // miRNAs; later positions are not printed even if they are better covered. The flank and
        // loop summaries start at index 1 and label each line with the index, while the others
        // label it with index+1.
        for (int j = 0; j < mature.totals.length; j++){
            if (mature.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("Mature ").append(j+1).append("\t").append(mature.getConsRatio(j)).append("\t").append(mature.totals[j]).toString());
        }
        
        for (int j = 0; j < pre.totals.length; j++){
            if (pre.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("pre-miRNA ").append(j+1).append("\t").append(pre.getConsRatio(j)).append("\t").append(pre.totals[j]).toString());
        }
        
        for (int j = 0; j < downstreamFromPre.totals.length; j++){
            if (downstreamFromPre.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("D/S from pre ").append(j+1).append("\t").append(downstreamFromPre.getConsRatio(j)).append("\t").append(downstreamFromPre.totals[j]).toString());
        }
        
        for (int j = 1; j < upstreamFromPre.totals.length; j++){
            if (upstreamFromPre.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("U/S from pre ").append(j).append("\t").append(upstreamFromPre.getConsRatio(j)).append("\t").append(upstreamFromPre.totals[j]).toString());
        }
        
        for (int j = 0; j < downstream.totals.length; j++){
            if (downstream.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("ANNB D/S from pre ").append(j+1).append("\t").append(downstreamFromPre.getConsRatio(j)).append("\t").append(downstreamFromPre.totals[j]).toString());
        }
        
        for (int j = 1; j < upstream.totals.length; j++){
            if (upstream.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("ANNB U/S from pre ").append(j).append("\t").append(upstreamFromPre.getConsRatio(j)).append("\t").append(upstreamFromPre.totals[j]).toString());
        }
        
        for (int j = 1; j < loop.totals.length; j++){
            if (loop.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("Loops ").append(j).append("\t").append(loop.getConsRatio(j)).append("\t").append(loop.totals[j]).toString());
        }
        
        for (int j = 1; j < loopRev.totals.length; j++){
            if (loopRev.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("Loop (3'->5') ").append(j).append("\t").append(loopRev.getConsRatio(j)).append("\t").append(loopRev.totals[j]).toString());
        }

        // One output set per region. pre, mature and matureRev report each of their 500 positions
        // on its own, and loopSingles reports the first 15 loop positions.
        writePreferences("mirdrosha/"+species+"pre", pre, hairpin.nucs.length);
        writePreferences("mirdrosha/"+species+"mature",mature, mature.nucs.length);
        writePreferences("mirdrosha/"+species+"matureRev",matureRev, matureRev.nucs.length);
        writePreferences("mirdrosha/"+species+"loopSingles",loop,15);

        String loopFile = "mirdrosha/"+species+"loop";
        // Pools loop positions in consecutive triples, from 0-2 up to 12-14. Each output row is
        // labelled with the window's first index.
        int[][] loopGroups = new int[5][];
        loopGroups[0] = new int[]{0,1,2};
        loopGroups[1] = new int[]{3,4,5};
        loopGroups[2] = new int[]{6,7,8};
        loopGroups[3] = new int[]{9,10,11};
        loopGroups[4] = new int[]{12,13,14};
        writePreferences(loopFile,loop, loopGroups);


        String loopDiFile = "mirdrosha/"+species+"loopDi";
        // Pools the same loop counts in pairs over positions 0 to 11.
        int[][] diGroups = new int[6][];
        diGroups[0] = new int[]{0,1};
        diGroups[1] = new int[]{2,3};
        diGroups[2] = new int[]{4,5};
        diGroups[3] = new int[]{6,7};
        diGroups[4] = new int[]{8,9};
        diGroups[5] = new int[]{10,11};
        writePreferences(loopDiFile,loop, diGroups);

        String loopRevFile = "mirdrosha/"+species+"loopRev";
        int[][] loopRevGroups = new int[2][];
        loopRevGroups[0] = new int[]{0,1,2};
        loopRevGroups[1] = new int[]{3,4,5};
        writePreferences(loopRevFile,loopRev, loopRevGroups);

        
        // Upstream flank positions 0 to 29 are reported each on its own. The next two calls add
        // downstream indices 15 to 18 pooled into one row, and the first 30 downstream positions
        // each alone.
        writePreferences("mirdrosha/"+species+"upstream",upstreamFromPre, 30);

        writePreferences("mirdrosha/"+species+"downstream",downstreamFromPre, new int[][]{{15,16,17,18}});

        writePreferences("mirdrosha/"+species+"downstreamSingles",downstreamFromPre, 30);

    }

    /**
     * Computes the Pearson chi-square of four base counts against expected frequencies scaled by
     * tot, and passes it with 3 degrees of freedom to TailProbs.probChiSquare; writePreferences
     * treats the result as a p-value. Example: counts 40, 10, 25, 25 out of 100 with all
     * frequencies 0.25 give 25 expected each and a statistic of (225+225)/25 = 18.
     */
    public double computeChiSq(int[] counts, float[] exp, int tot){
        double chiSqES = Double.NaN;
        float[] expCounts = new float[exp.length];
        for (int i = 0; i < expCounts.length; i++){
            expCounts[i] = exp[i]*tot;
        }
        double esX = 0;
        for (int i = 0; i < expCounts.length; i++){
            esX += Math.pow(expCounts[i]-counts[i],2)/expCounts[i];
        }
        chiSqES = TailProbs.probChiSquare(esX,3);
        return chiSqES;
    }

    // writes the preferences of each of the first topReported positions on its own
    protected void writePreferences(String filename, CountsSet prefs, int topReported) throws IOException{
        // Builds one single-position window per index. topReported must not exceed the 500
        // positions of a CountsSet.
        int[][] poses = new int[topReported][];
        for (int i = 0; i < topReported; i++){
            poses[i] = new int[]{i};
        }
        writePreferences(filename, prefs, poses);
    }

    /**
     * Writes seven tables for a CountsSet, one row per window. They hold base fractions per
     * position, base and motif conservation as log2 ratios against the alternatives, motif
     * Wilcoxon p-values, raw motif conservation, and motif counts both raw and normalised.
     * Positions with fewer than 10 observed bases are skipped, so a window with no such position
     * still writes a row built from zero sums.
     */
    protected void writePreferences(String filename, CountsSet prefs,
                        int[][] positionWindows) throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput(filename + "_main.txt");
        BufferedWriter bwBaseCons = OutputUtilities.openOutput(filename
                        + "_baseCons.txt");
        BufferedWriter bwMotifCons = OutputUtilities.openOutput(filename + "_motifCons.txt");
        BufferedWriter bwMotifConsPVal = OutputUtilities.openOutput(filename + "_motifConsPVal.txt");
        BufferedWriter bwMotifConsNorm = OutputUtilities.openOutput(filename + "_motifConsNom.txt");
        BufferedWriter bwMotifCounts = OutputUtilities.openOutput(filename + "_motifCounts.txt");
        BufferedWriter bwMotifCountsNorm = OutputUtilities.openOutput(filename + "_motifCountsNorm.txt");
        bw.write("Pos\tA\tT\tG\tC\n");
        bwMotifCons.write("Pos");
        bwMotifConsNorm.write("Pos");
        bwMotifConsPVal.write("Pos");
        bwMotifCountsNorm.write("Pos");
        for (int k = 0; k < motifs.length; k++) {
            bwMotifCons.write("\t" + motifs[k]);
            bwMotifConsPVal.write("\t" + motifs[k]);
            bwMotifConsNorm.write("\t" + motifs[k]);
            bwMotifCounts.write("\t" + motifs[k]);
            bwMotifCountsNorm.write("\t" + motifs[k]);
        }
        bwMotifCons.write("\n");
        bwMotifConsPVal.write("\n");
        bwMotifConsNorm.write("\n");
        bwMotifCountsNorm.write("\n");
        bwMotifCounts.write("\n");
        // Background base frequencies over the whole region, used as the chi-square expectation at
        // every position.
        float[] expNucs = new float[prefs.allNucs.length];
        for (int j = 0; j < expNucs.length; j++) {
                expNucs[j] = ((float)prefs.allNucs[j]) / VecCalc.sum(prefs.allNucs);
        }
 
        AbstractList<Double>  pVals = new ArrayList<Double>();
        AbstractList<Integer> positions = new ArrayList<Integer>();
        
        for (int[] window : positionWindows) {
                bwMotifCons.write(String.valueOf(window[0]));
                bwMotifConsPVal.write(String.valueOf(window[0]));
                bwMotifConsNorm.write(String.valueOf(window[0]));
                bwMotifCounts.write(String.valueOf(window[0]));
                bwMotifCountsNorm.write(String.valueOf(window[0]));
                bwBaseCons.write(String.valueOf(window[0]));
                double[] myBaseCons = new double[4];
                double[] otherBaseCons = new double[4];
                double[] myMotifCons = new double[motifs.length];
                int[] myMotifCounts = new int[motifs.length];
                double[] otherMotifCons = new double[motifs.length];
                int[] otherMotifCount = new int[motifs.length];
                double myMotifTotals = 0;
                AbstractList[] allOtherMotifCons = new ArrayList[motifs.length];
                AbstractList[] allMyMotifCons = new ArrayList[motifs.length];
                for (int m = 0; m < motifs.length; m++) {
                    allOtherMotifCons[m] = new ArrayList<Double>();
                    allMyMotifCons[m] = new ArrayList<Double>();
                }
                // The main table lists each qualifying position of the window separately, 1-based.
                // The other tables pool all of them into one row.
                for (int pos : window) {
                    int tot = VecCalc.sum(prefs.nucs[pos]);
                    if (tot >= 10) {
                            float fracA = ((float) prefs.nucs[pos][0] / tot);
                            float fracT = ((float) prefs.nucs[pos][1] / tot);
                            float fracG = ((float) prefs.nucs[pos][2] / tot);
                            float fracC = ((float) prefs.nucs[pos][3] / tot);
                            double chiSq = computeChiSq(prefs.nucs[pos], expNucs, tot);
                            bw.write((pos + 1) + "\t" + fracA + "\t" + fracT + "\t"
                                            + fracG + "\t" + fracC + "\t" + chiSq + "\n");
                            // otherBaseCons[k] adds the average of the other three bases' mean
                            // conservation, and myBaseCons[k] adds this base's own mean. Example:
                            // means of 0.6 for A and 0.3 for T, G and C give 0.6 against 0.3,
                            // which is written below as log2 2 = 1.
                            for (int k = 0; k < 4; k++) {
                                for (int l = 0; l < 4; l++) {
                                    if (k != l) {
                                        otherBaseCons[k] += prefs.baseCons[pos][l] / (3*prefs.nucs[pos][l]);
                                    }						
                                }
                                myBaseCons[k] += prefs.baseCons[pos][k] / (prefs.nucs[pos][k]);
                            }					
                            // For motif k, pools the conservation sums, counts and per-instance
                            // values of all other motifs as the comparison, and those of motif k
                            // itself separately.
                            for (int k = 0; k < motifs.length; k++) {
                                for (int l = 0; l < motifs.length; l++) {
                                    if (k != l) {
                                        otherMotifCons[k] += prefs.motifCons[pos][l];
                                        otherMotifCount[k] += prefs.motifCounts[pos][l];
                                        allOtherMotifCons[k].addAll(prefs.motifConsList[pos][l]);
                                    }						
                                }	
                                allMyMotifCons[k].addAll(prefs.motifConsList[pos][k]);
                                myMotifCons[k] += prefs.motifCons[pos][k];
                                myMotifCounts[k] += prefs.motifCounts[pos][k];
                            }					
                            // Each position that has a chi-square value is recorded for the
                            // multiple-testing cutoff after the loop.
                            myMotifTotals += prefs.motifTotals[pos];
                            pVals.add(chiSq);
                            positions.add(pos+1);
                    }
                }
                for (int k = 0; k < 4; k++) {
                    bwBaseCons.write("\t" + (Math.log(myBaseCons[k] / otherBaseCons[k])/Math.log(2)));
                }
                for (int k = 0; k < motifs.length; k++) {
                    // Mean conservation of the other motifs. myCons is the same mean for motif k,
                    // and the normalised column is log2 of their ratio. The p-value comes from
                    // ReannotateLincs.computeWilcoxon on the two value lists; it stays NaN,
                    // written as an empty field, when either list is empty.
                    otherMotifCons[k] /= otherMotifCount[k];
                    double pval = Double.NaN;
                    if (!allMyMotifCons[k].isEmpty()&&!allOtherMotifCons[k].isEmpty())
                        pval = ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(allOtherMotifCons[k]), ListCalc.getFloatArr(allMyMotifCons[k]));						
                    double myCons = myMotifCons[k] / myMotifCounts[k];					
                    
                    bwMotifCons.write("\t" + (myCons));
                    bwMotifConsPVal.write("\t" + (Double.isNaN(pval)? "" : pval));
                    bwMotifConsNorm.write("\t" + ((Math.log(myCons / otherMotifCons[k])/Math.log(2))));
                    bwMotifCounts.write("\t" + (myMotifCounts[k]));
                    // Normalised count: occurrences of motif k per testable motif position in the
                    // window.
                    bwMotifCountsNorm.write("\t"
                                    + (myMotifCounts[k] / myMotifTotals));
                }
                bwBaseCons.write("\n");
                bwMotifCons.write("\n");
                bwMotifConsNorm.write("\n");
                bwMotifConsPVal.write("\n");
                bwMotifCounts.write("\n");
                bwMotifCountsNorm.write("\n");
        }			
        
        if (pVals.size()>0) {
        	// step-up cutoff at rate 0.1 over the ranked p-values
        	int[] ranks = VecCalc.sortWithRanks(ListCalc.getDoubleArr(pVals));
        	// maxSig ends at the largest rank i whose p-value is below 0.1*(i+1)/n, and every
        	// entry up to it is reported. Example with p-values 0.01, 0.04 and 0.2 in ascending
        	// order and n = 3: the thresholds are 0.033, 0.067 and 0.1, so maxSig = 1 and two
        	// positions are printed.
        	int maxSig = -1;
	        for (int i=0;i<ranks.length;i++) {
	        	if (pVals.get(ranks[i])<0.1*(i+1)/pVals.size()) {
	        		maxSig=i;
	        	}
	        }
	        System.out.println((maxSig+1) + " significant positions in " + filename);
	        for (int i=0;i<=maxSig;i++) {
	        	System.out.println(positions.get(ranks[i]) + "\t" + pVals.get(ranks[i]));        	
	        }
        }
        
        bw.close();
        bwBaseCons.close();
        bwMotifCons.close();
        bwMotifConsNorm.close();
        bwMotifConsPVal.close();
        bwMotifCounts.close();
        bwMotifCountsNorm.close();

    }
	
	/**
	 * Correlates every pair of matrices over their shared top-left block, using the smaller row
	 * count and the smaller column count. It then clusters the resulting miRNA similarity matrix
	 * hierarchically and opens a viewer with rows in leaf order. The diagonal compares each matrix
	 * with itself.
	 */
	public void clusterByFlankingAvs(Map<String,NonSymmetricSimilarityMatrix<Integer,Integer>> mir2flankingAvs) {
		AbstractList<String> mirList = new ArrayList<String>(mir2flankingAvs.keySet());
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(mirList);
		
		for (int i=0;i<simMat.size();i++) {
			String mir1 = mirList.get(i);
			NonSymmetricSimilarityMatrix<Integer,Integer> mat1 = mir2flankingAvs.get(mir1);
			for (int j=0;j<simMat.size();j++) {
				String mir2 = mirList.get(j);
				NonSymmetricSimilarityMatrix<Integer,Integer> mat2 = mir2flankingAvs.get(mir2);
				AbstractList<Float> vals1 = new ArrayList<Float>();
				AbstractList<Float> vals2 = new ArrayList<Float>();
				for (int k=0;k<Math.min(mat1.sizeRows(), mat2.sizeRows());k++) {
					for (int l=0;l<Math.min(mat1.sizeColumns(), mat2.sizeColumns());l++) {
						vals1.add(mat1.getSimilarity(k, l));
						vals2.add(mat2.getSimilarity(k, l));
					}
				}
				float[] valArr1 = ListCalc.getFloatArr(vals1);
				float[] valArr2 = ListCalc.getFloatArr(vals2);
				float corr = VecCalc.calcCorrelationCoefficient(valArr1, valArr2);
				simMat.setSimilarity(i, j, corr);				
			}
		}
		
		SimilarityHierarchical simHier = new SimilarityHierarchical(simMat,2);
		simHier.operate();
		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null,null);
		smdv.adjustToMatrix("Flanking",simMat, simHier.getLeafsOrder(), null,null);
		smdv.setVisible(true);
	}
	
	/**
	 * Writes one table row per family that has members in the analysed species and in every
	 * required species, and fills the caller's maps through processMir for each member. With
	 * familyBest, only the member with the highest average conservation stays in the maps;
	 * otherwise all processed members stay and the last one is reported. With addOthers, annotated
	 * miRNAs not met in a used family are processed too and written with "-" in the first column.
	 */
	public void extractAlignments(String tableFile, String species, MirFamiliesDB famDB, ExtendedMiRNASequenceDB db, MirPositionsDB posDB, AlignmentBlocks blocks, int flank, Map<String, MultipleAlignment> alignMap, 
			Map<String, PositionsInAlignment> posMap, Map<String, double[]> hairpinAvConsMap, Map<String, Map<String,Integer>> hairpinAlignSpeciesSet, Map<String, boolean[]> hairpinFlagConsMap,  Map<String, Double> distToRoot, 
			String[] reqSpecies, String[] flagSpecies, Tree tree, Map<String, Double> blsHash, Map<String, String[]> mir2preAnnot, Set<String> fams, boolean familyBest, boolean addOthers) throws IOException {

		BufferedWriter bw = OutputUtilities.openOutput(tableFile);
		
		int usedFams = 0;
		int usedMirs = 0;
		Set<String> seenMirs = new HashSet<String>(); 
		for (String fam : fams) {
			if (fam.equals("mir-449")) {
				int i = 1;
			}
			// Families with no member in the analysed species are skipped without writing a row.
			Set<String> humanMirs = famDB.getFamilyIds(fam, species);
			if (humanMirs==null || humanMirs.isEmpty())
				continue;
			Set<String> otherSpeciesMembers = new HashSet<String>();
			boolean hasAllSpecies = true;
			for (String req : reqSpecies) {
				Set<String> reqMirs = famDB.getFamilyIds(fam, req);
				if (reqMirs==null||reqMirs.isEmpty()) {
					hasAllSpecies = false;
					break;
				}
				otherSpeciesMembers.addAll(reqMirs);
			}
			if (!hasAllSpecies)
				continue;
			bw.write(fam);
			bw.write("\t" + humanMirs);
			bw.write("\t" + otherSpeciesMembers);
			// One flag per flag species, true when the family has a member in that species. The
			// same array is shared by reference by every member's entry in hairpinFlagConsMap, and
			// members get it even when processMir fails.
			boolean[] flags = new boolean[flagSpecies.length];
			for (int speInd=0;speInd<flagSpecies.length;speInd++)  {
				String spe = flagSpecies[speInd];
				flags[speInd] = (famDB.getFamilyIds(fam, spe)==null||famDB.getFamilyIds(fam, spe).isEmpty()) ? false : true;				
			}
			usedFams++;
			usedMirs+= humanMirs.size();
			String mirRep = null;
			double[] bestCons = null;
			for (String mir : famDB.getFamilyIds(fam, species)) {		
				seenMirs.add(mir);
				hairpinFlagConsMap.put(mir, flags);
				double[] cons = processMir(mir,mir2preAnnot, db, posDB, famDB, flank, blocks, distToRoot, tree, 
						blsHash, alignMap, posMap, hairpinAvConsMap, hairpinAlignSpeciesSet);
				if (cons==null)
					continue;
				// keep only the best-conserved member of the family
				if (familyBest) {
					// A strictly higher score evicts the previous representative from all four
					// maps. An equal or lower score evicts this member instead, so ties keep the
					// earlier member. Example: scores 0.4, 0.6 and 0.5 leave only the 0.6 member.
					if (bestCons!=null && cons[0]>bestCons[0]) {
						posMap.remove(mirRep);
						alignMap.remove(mirRep);
						hairpinAvConsMap.remove(mirRep);
						hairpinAlignSpeciesSet.remove(mirRep);
					} else if (bestCons!=null) {
						posMap.remove(mir);
						alignMap.remove(mir);
						hairpinAvConsMap.remove(mir);
						hairpinAlignSpeciesSet.remove(mir);
						continue;
					}
				}
				bestCons = cons;
				mirRep = mir;
			}
			// The representative columns are empty or "null" when no member of the family was
			// processed.
			bw.write("\t" + mirRep);
			bw.write("\t" + (mirRep!=null?bestCons[0]:""));	
			bw.write("\t" + hairpinAlignSpeciesSet.get(mirRep));
			bw.write("\t" + (mirRep!=null?(posMap.get(mirRep).end5PMature-posMap.get(mirRep).start5PMature):""));
			bw.write("\t" + (mirRep!=null?(posMap.get(mirRep).end3PMature-posMap.get(mirRep).start3PMature):""));
			// Column 11 of the pre annotation, written only when the row has that column and it is
			// not null.
			bw.write("\t" + (mir2preAnnot.get(mirRep)!=null && mir2preAnnot.get(mirRep).length>=12&&mir2preAnnot.get(mirRep)[11]!=null ?  mir2preAnnot.get(mirRep)[11] : ""));
			bw.write("\n");
		}
		int addMirs=0;
		if (addOthers) {
			
			// Candidates are annotated miRNAs that were not seen as members of a used family.
			// Their rows are written even when processMir fails, and then hold null or empty
			// fields.
			for (String mir : CollectionUtil.getSubtraction(mir2preAnnot.keySet(),seenMirs)) {
				double[] cons = processMir(mir,mir2preAnnot, db, posDB, famDB, flank, blocks, distToRoot, tree, 
						blsHash, alignMap, posMap, hairpinAvConsMap, hairpinAlignSpeciesSet);
				if (cons!=null) {
					addMirs++;
				}
				bw.write("-\t" + mir);
				bw.write("\t");	
				bw.write("\t" + hairpinAlignSpeciesSet.get(mir));
				bw.write("\t" + (mir!=null && posMap.containsKey(mir) ?(posMap.get(mir).end5PMature-posMap.get(mir).start5PMature):""));
				bw.write("\t" + (mir!=null && posMap.containsKey(mir)?(posMap.get(mir).end3PMature-posMap.get(mir).start3PMature):""));	
				bw.write("\t" + (mir2preAnnot.get(mir)!=null && mir2preAnnot.get(mir).length>=12&&mir2preAnnot.get(mir)[11]!=null ?  mir2preAnnot.get(mir)[11] : ""));
				bw.write("\n");
			}
		}
		bw.close();
		System.out.println(posMap.size() + " miRNAs will be analyzed from " + usedFams + " used fams with " + usedMirs + " mirs. " + addMirs + " additional miRNAs not in miRBase");
	}

    /**
     * Locates one miRNA in its alignment and stores the alignment, positions, conservation and
     * species counts under its id. It returns null without storing anything when the sequence
     * entry, the pre annotation, the genomic position or the pre sequence is missing, or when the
     * hairpin is not in the alignment. It returns null after storing when the pre-miRNA itself
     * cannot be placed.
     */
    protected double[] processMir(String mir, Map<String, String[]> mir2preAnnot,
            ExtendedMiRNASequenceDB db, MirPositionsDB posDB, MirFamiliesDB famDB,
            int flank, AlignmentBlocks blocks, Map<String, Double> distToRoot,
            Tree tree, Map<String, Double> blsHash, Map<String,MultipleAlignment> alignMap,
            Map<String,PositionsInAlignment> posMap, Map<String, double[]> hairpinAvConsMap,
            Map<String, Map<String, Integer>> consCountSetsMap) {
        // One identifier is rejected before any lookup.
        if (mir.equals("hsa-mir-3120")) {
            return null;
        }
        if (mir.equals("cbr-lsy-6")) {
            int i = 1;
        }
        if (!db.getIDs().contains(mir)) {
            System.err.println("No sequence data for " + mir);
            return null;
        }
        if (!mir2preAnnot.containsKey(mir)) {
            System.err.println("No pre re-annotation for " + mir);
            return null;
        }
        if (posDB.getPosition(mir) == null) {
            System.err.println("No position for " + mir);
            return null;
        }
        PositionsInAlignment posAlign = new PositionsInAlignment();
        
        GenePositionInfo pos = posDB.getPosition(mir);
        // Extends the genomic window by flank bases on each side before fetching the alignment
        // block.
        GenePositionInfo posFlank = new GenePositionInfo(pos.getChromosome(),
                pos.getStart() - flank,
                pos.getEnd() + flank,
                pos.getOrientation());

        MultipleAlignment msa = blocks.getAlignment(posFlank);
        Set<String> matures = new HashSet<String>();
        if (famDB.getMatures(mir) != null) {
            matures = famDB.getMatures(mir);
        }
        posAlign.strand = posDB.getPosition(mir).getOrientation();


        // Annotation columns as used here: 4 is the hairpin, 6 the pre-miRNA, and 7 and 8 the 5P
        // and 3P matures, all converted to DNA. On '-' each is reverse-complemented, because the
        // alignment reference is searched in its own forward orientation.
        String[] preAnnot = mir2preAnnot.get(mir);
        String droshaHairpinSeq = (preAnnot[4] != null) ? (preAnnot[4].replace("U", "T")) : "";
        if (posAlign.strand== '-') {
            droshaHairpinSeq = AnalyzeTissueConservation.getDNAReverseComplement(droshaHairpinSeq);
        }
            
        String preSeq = "";
        if (preAnnot.length > 6 && !preAnnot[6].equals("")) {
            preSeq = preAnnot[6].replace("U","T");
            if (posAlign.strand == '-') {
                preSeq = AnalyzeTissueConservation.getDNAReverseComplement(preSeq);
            }

            // When no alignment block exists, a single-row alignment is built from the stored
            // upstream, hairpin and downstream sequence. On '-' it is reverse-complemented to
            // match the orientation above.
            if (msa == null || msa.getSeq() == null) {
                msa = new MultipleAlignment(mir);
                if (posAlign.strand == '-') {
                    msa.setSeq(AnalyzeTissueConservation.getDNAReverseComplement(
                            db.getEntry(mir).getUpstream()
                            + db.getEntry(mir).getSeq()
                            + db.getEntry(mir).getDownstream()).replace("U", "T"));
                } else {
                    msa.setSeq((db.getEntry(mir).getUpstream()
                            + db.getEntry(mir).getSeq()
                            + db.getEntry(mir).getDownstream()).replace("U", "T"));
                }
            }
            String alignSeq = msa.getSeq().toUpperCase().replace("-", "");
            // The hairpin must occur in the ungapped reference. indexOf takes the first
            // occurrence, both here and for every other region.
            if (alignSeq.indexOf(droshaHairpinSeq) == -1) {
                System.out.println("Mirbase sequence not in alignment for " + mir);
                System.out.println("Mirbase:" + droshaHairpinSeq);
                System.out.println("Alignment:" + alignSeq);
                return null;
            }
            String mature5PSeq = "";
            String mature3PSeq = "";
            if (preAnnot.length > 7) {
                mature5PSeq = preAnnot[7].replace("U", "T");
                if (posAlign.strand== '-' && msa!=null) {
                    mature5PSeq = AnalyzeTissueConservation.getDNAReverseComplement(mature5PSeq);
                }
            }
            
            if (preAnnot.length > 8) {
                mature3PSeq = preAnnot[8].replace("U", "T");
                if (posAlign.strand== '-' && msa!=null) {
                    mature3PSeq = AnalyzeTissueConservation.getDNAReverseComplement(mature3PSeq);
                }
            }
            mature5PSeq= mature5PSeq.replace("U", "T");
            if (!mature5PSeq.isEmpty()) {
                // A mature end is set only when its start was found, so both stay -1 for a missing
                // arm.
                posAlign.startMature5PNoGaps = alignSeq.indexOf(mature5PSeq);
            }
            if(posAlign.startMature5PNoGaps!=-1) {
                posAlign.endMature5PNoGaps = alignSeq.indexOf(mature5PSeq)+mature5PSeq.length();
            }
            if (!mature3PSeq.isEmpty()) {
                posAlign.startMature3PNoGaps = alignSeq.indexOf(mature3PSeq);
            }
            if(posAlign.startMature3PNoGaps!=-1) {
                posAlign.endMature3PNoGaps = alignSeq.indexOf(mature3PSeq)+mature3PSeq.length();
            }
            // The offsets found by indexOf are ungapped; the loop below converts them to alignment
            // columns.
            posAlign.startDroshaHairpinNoGaps = alignSeq.indexOf(droshaHairpinSeq);
            posAlign.endDroshaHairpinNoGaps = alignSeq.indexOf(droshaHairpinSeq)+droshaHairpinSeq.length();
            if (!preSeq.equals("")) {
                posAlign.startPreHairpinNoGaps = alignSeq.indexOf(preSeq);
                posAlign.endPreHairpinNoGaps = alignSeq.indexOf(preSeq)+preSeq.length();
            }
            
            // map ungapped positions to alignment columns
            int cur = 0;
            // Each non-gap column advances cur, and a column is recorded when cur equals an
            // offset. An exclusive end therefore maps to the column of the next base, so gap
            // columns just before it fall inside the region. Example: a reference reading A C - G
            // T with hairpin offsets 1 to 3 gives start column 1 and end column 4.
            for (int i = 0; i < msa.getSeq().length(); i++) {
                if (msa.getSeq().charAt(i) != '-') {
                    if (cur==posAlign.startDroshaHairpinNoGaps ) {
                        posAlign.startDroshaHairpin = i;
                    }
                    if (cur == posAlign.endDroshaHairpinNoGaps) {
                        posAlign.endDroshaHairpin = i;
                    }
                    if (cur==posAlign.startMature5PNoGaps ) {
                        posAlign.start5PMature = i;
                    }
                    if (cur == posAlign.endMature5PNoGaps) {
                        posAlign.end5PMature = i;
                    }

                    if (cur == posAlign.startMature3PNoGaps) {
                        posAlign.start3PMature = i;
                    }
                    if (cur == posAlign.endMature3PNoGaps) {
                        posAlign.end3PMature = i;
                    }
                    
                    if (cur == posAlign.startPreHairpinNoGaps) {
                        posAlign.startPreHairpin = i;
                    }
                    if (cur == posAlign.endPreHairpinNoGaps) {
                        posAlign.endPreHairpin = i;
                    }

                    cur++;
                }
            }
            // An end equal to the ungapped length has no following base, so it maps to the
            // alignment length instead.
            if (cur == posAlign.endDroshaHairpinNoGaps) {
                posAlign.endDroshaHairpin = msa.getSeq().length();
            }
            if (cur == posAlign.endMature3PNoGaps) {
                posAlign.end3PMature = msa.getSeq().length();
            }
            if (cur == posAlign.endPreHairpinNoGaps) {
                posAlign.endPreHairpin = msa.getSeq().length();
            }

            // endFlank moves right from the hairpin end until flank non-gap columns are passed or
            // the alignment ends. startFlank walks left the same way, counting the hairpin's first
            // column as its first step, and can reach -1.
            posAlign.endFlank = posAlign.endDroshaHairpin;
            int toFlank = flank;
            while (toFlank > 0 && posAlign.endFlank < msa.getSeq().length()) {
                if (msa.getSeq().charAt(posAlign.endFlank) != '-') {
                    toFlank--;
                }
                posAlign.endFlank++;
            }

            posAlign.startFlank = posAlign.startDroshaHairpin;
            toFlank = flank;
            while (toFlank > 0 && posAlign.startFlank > -1) {
                if (msa.getSeq().charAt(posAlign.startFlank) != '-') {
                    toFlank--;
                }
                posAlign.startFlank--;
            }

            SortedMap<String,Integer> consCountMap = new TreeMap<String,Integer>();
            // A null result means the pre-miRNA was not located. It is still stored below, and
            // computeConservationProfile skips miRNAs whose stored conservation is null.
            double[] cons = computeAverageHairpinConservation(msa, posAlign, distToRoot,tree,blsHash,consCountMap);

            posMap.put(mir, posAlign);
            alignMap.put(mir, msa);
            hairpinAvConsMap.put(mir, cons);
            consCountSetsMap.put(mir, consCountMap);

            return cons;
        } else {
            System.err.println("No pre re-annotation for " + mir);
            return null;
        }

    }


    /**
     * Smooths along diagonals only. Each cell becomes the weighted mean of the cells (i+k, j+k)
     * for k from -len to len, with weight 1/(1+|k|)^2, and terms that fall outside the matrix are
     * dropped. Example with len=1: the weights are 1/4, 1 and 1/4, so values 2, 4, 6 give
     * (0.5+4+1.5)/1.5 = 4.
     */
    public NonSymmetricSimilarityMatrix<Integer,Integer> smoothByWindow(
            NonSymmetricSimilarityMatrix<Integer,Integer> symMat, int len) {

        NonSymmetricSimilarityMatrix<Integer,Integer> outMat = new NonSymmetricSimilarityMatrix<Integer,Integer>(
                symMat.getRowObjects(), symMat.getColumnObjects());

        for (int i = 0; i < symMat.sizeRows(); i++) {
            for (int j = 0; j < symMat.sizeColumns(); j++) {
                float count = 0, sum = 0;
                for (int k = -len; k <= len; k++) {
                    if (i + k >= 0 && i + k < symMat.sizeRows() && j + k >= 0 && j + k < symMat.sizeColumns()) {
                        float w = (1 + Math.abs(k)) * (1 + Math.abs(k));
                        sum += symMat.getSimilarity(i + k, j + k) / w;
                        count += 1 / w;
                    }
                }
                outMat.setSimilarity(i, j, sum / count);
            }
        }
        return outMat;
    }

    /**
     * Writes, per miRNA, C densities just past the hairpin's 3' end in transcript orientation.
     * These are the fractions of the first 10, 20 and 30 ungapped bases that are C, start a CC, or
     * start a CCC, followed by the mean distToRoot-weighted share of informants that keep each C.
     * A window with no C gives 0/0, written as NaN.
     */
    public void identifyPolyRCs(Map<String, MultipleAlignment> alignMap,
            Map<String, PositionsInAlignment> posMap,
            Map<String,Double> distToRoot) throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput("mirdrosha/polyrC.txt");
        
        for (String mir: alignMap.keySet()) {
            if (mir.equalsIgnoreCase("hsa-mir-204"))
                System.out.println(mir);
            MultipleAlignment align = alignMap.get(mir);
            PositionsInAlignment posAlign = posMap.get(mir);
            Map<String,String> infos = new HashMap<String,String>();
            String downStream = null;
            // On '-' the downstream side is the part of the alignment left of the hairpin start,
            // reverse-complemented. In both orientations the scan starts three columns inside the
            // hairpin.
            if (posAlign.strand == '-') {
                downStream = AnalyzeTissueConservation.getDNAReverseComplement(align.getSeq().toUpperCase().substring(0, posAlign.startDroshaHairpin+3));
                for (String species: align.getInformantSpecies()) {
                    infos.put(species, AnalyzeTissueConservation.getDNAReverseComplement(align.getInformant(species).toUpperCase().substring(0,posAlign.startDroshaHairpin+3)));
                }
            } else {
                downStream = align.getSeq().toUpperCase().substring(posAlign.endDroshaHairpin-3);
                for (String species: align.getInformantSpecies()) {
                    infos.put(species, align.getInformant(species).toUpperCase().substring(posAlign.endDroshaHairpin-3));
                }

            }
            float first10 = 0;
            float first20 = 0;
            float first30 = 0;
            float pairsFirst10 = 0;
            float pairsFirst20 = 0;
            float pairsFirst30 = 0;
            float triFirst10 = 0;
            float triFirst20 = 0;
            float triFirst30 = 0;
            double first10Cons = 0;
            double first20Cons = 0;
            double first30Cons = 0;

            int actual = 0;
            String dsWithoutGaps = downStream.replace("-","");
            // pos walks alignment columns while actual counts reference bases, so actual indexes
            // dsWithoutGaps at the same base, while informant characters are read at the column.
            // The loop stops after 30 bases or two columns before the end.
            for (int pos=0; actual < 30 && pos < downStream.length()-2; pos++) {
                char c = downStream.charAt(pos);

                double totalW = 0.0;
                double consW = 0.0;

                if (c == 'C') {
                    for (String species : infos.keySet()) {
                        double w = distToRoot.get(species);
                        String info = infos.get(species);
                        char infoC = info.charAt(pos);
                        if (infoC == '-') {
                            continue;
                        }
                        
                        if (infoC == 'C') {
                            consW+=w;
                        }
                        
                        totalW+=w;
                    }

                    // Weighted share of aligned informants carrying C. Informants with a gap here
                    // count in neither sum, and every informant needs a distToRoot entry.
                    double consRatio = consW/totalW;
                    
                    if (actual < 10) {
                        first10++;
                        first10Cons+=consRatio;
                    }
                    if (actual < 20) {
                        first20++;
                        first20Cons+=consRatio;
                    }
                    if (actual < 30) {
                        first30++;
                        first30Cons+=consRatio;
                    }
                    if (dsWithoutGaps.charAt(actual + 1) == 'C') {
                        if (actual < 10) {
                            pairsFirst10++;
                        }
                        if (actual < 20) {
                            pairsFirst20++;
                        }
                        if (actual < 30) {
                            pairsFirst30++;
                        }
                        if (dsWithoutGaps.charAt(actual + 2) == 'C') {
                            if (actual < 10) {
                                triFirst10++;
                            }
                            if (actual < 20) {
                                triFirst20++;
                            }
                            if (actual < 30) {
                                triFirst30++;
                            }

                        }
                    }
                }

                if (c != '-') {
                    actual++;
                }
            }

            // Counts are divided by the full window size; for example, 3 Cs in the first 10 bases
            // give 0.3.
            bw.write(mir + "\t" + (first10/10) + "\t" + (first20/20) + "\t" + (first30/30) + "\t" +
                    (pairsFirst10/10) + "\t" + (pairsFirst20/20) + "\t" + (pairsFirst30/30) + "\t" +
                    (triFirst10/10) + "\t" + (triFirst20/20) + "\t" + (triFirst30/30) + "\t" +
                    (first10Cons/first10) + "\t" + (first20Cons/first20) + "\t" + (first30Cons/first30) + "\n");
            
        }

        bw.close();
    }

    /**
     * Returns the frequency of each of the 16 dinucleotides over all ungapped reference rows,
     * using the full alignments including flanks. Every alignMap key needs a position entry, and
     * the sequences must contain only A, C, G and T, since other letters have no di2ind index.
     * With no pairs at all, each frequency is 0/0.
     */
    public float[] calculateDiDist(Map<String, MultipleAlignment> alignMap,MirPositionsDB posDB) {
        int[] counts = new int[16];

        int totalDis = 0;
        
        for (String mir: alignMap.keySet()) {
             String seq = alignMap.get(mir).getSeq().toUpperCase().replace("-", "");
             char strand = posDB.getPosition(mir).getOrientation();
             if (strand== '-') {
                 // On '-', the pair is reverse-complemented before it is indexed.
                 for (int i = 1; i < seq.length(); i++) {
                     // Example: a reference reading AG on '-' reads CT on the transcript and adds
                     // to index 13.
                     String di = getDNAReverseComplement(seq.charAt(i))+""+getDNAReverseComplement(seq.charAt(i-1));
                     int diInd = di2ind.get(di);
                     counts[diInd]++;
                     totalDis++;
                 }
             }
             else
                for (int i=0; i<seq.length()-1; i++) {
                    final String di = seq.charAt(i)+""+seq.charAt(i+1);
                    int diInd = di2ind.get(di);
                    counts[diInd]++;
                    totalDis++;
                }
        }

        float[] out = new float[16];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((float)counts[i])/totalDis;
        }
        return out;
    }

    /**
     * Returns a one-element array holding the mean, over the non-gap reference columns of the
     * pre-miRNA, of the branch length spanned by informants carrying the same base. This is an
     * absolute length, not divided by the total; for example, columns scoring 0.5, 0.5 and 0.2
     * give 0.4. It returns null when the pre-miRNA start is unknown, and NaN when the range has no
     * reference base. countAlignSpecies receives per-species counts as a side effect.
     */
    public double[] computeAverageHairpinConservation(MultipleAlignment align,
            PositionsInAlignment posAlign, Map<String,Double> distToRoot,Tree tree,Map<String,Double> blsHash, SortedMap<String,Integer> countAlignSpecies) {
        
        if (posAlign.startPreHairpin < 0)
            return null;
        
        String seq = align.getSeq().toUpperCase();
        double blsSum = 0.0;
        int countPos = 0;
        
        Set<String> goodInfos = identifyAlignableInformants(align, posAlign.startPreHairpin, posAlign.endPreHairpin);
        SortedSet<String> consSpecies = new TreeSet<String>();
        SortedSet<String> alignSpecies = new TreeSet<String>();
        for (int i=posAlign.startPreHairpin; i<posAlign.endPreHairpin; i++) {
            char c = seq.charAt(i);
            if (c != '-') {
                countPos++;

                consSpecies.clear();
                for (String species : goodInfos) {
                    char infoC = align.getInformant(species).toUpperCase().charAt(i);
                    // Gap columns in the reference are skipped above, so an informant gap never
                    // matches. Case is ignored because of toUpperCase.
                    if (infoC == c) {
                        consSpecies.add(species);
                    }
                    if (infoC != '-') {
                        alignSpecies.add(species);
                    }
                }

                for (String species : alignSpecies) {
                    CollectionUtil.incCountMap(countAlignSpecies, species);
                }
                
                double consBLS = computeBranchLength(tree.getRoot(),consSpecies,blsHash);
                blsSum+=consBLS;
            }
        }
        
        
        return new double[] {blsSum/countPos};
    }

	private static int[] $SWITCH_TABLE$scripts$mirna$MiRNAMatisse$DataSet;

	/**
	 * For each miRNA with a fold, writes its strand, fold length, pair count and paired
	 * percentage. It then writes counts of pairs inside the Drosha hairpin, pairs joining the 10
	 * or 20 bases before the hairpin to those after it, and pairs within one of those flanks, each
	 * also as a percentage. Base percentages use 200 times pairs over length because each pair
	 * covers two bases; for example, 30 pairs in 80 bases give 75.
	 */
	public void analyzeRNAStructures(Map<String, MultipleAlignment> alignMap,
			Map<String, PositionsInAlignment> posMap,
			Map<String, RNAStructure> structs) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("mirdrosha/structure_sum.txt");
		for (String mir : alignMap.keySet()) {
			if (mir.equals("hsa-mir-340")) {
				int i = 1;
			}
			MultipleAlignment align = alignMap.get(mir);
			PositionsInAlignment posAlign = posMap.get(mir);
			RNAStructure struct = structs.get(mir);
			if (struct == null) {
				System.err.println("Missing struct for " + mir);
				continue;
			}
			String structSeq = struct.getSeq().replace('U', 'T');
			String alignSeq = align.getSeq().toUpperCase().replace("-", "");
			int pos = -1;
			// The fold's offset in the ungapped reference. On '-' the reference is
			// reverse-complemented first, and pos is moved to the end of the fold, so fold indices
			// are subtracted from it below.
			if (posAlign.strand == '+') {
				pos = alignSeq.indexOf(structSeq);
			} else {
				alignSeq = AnalyzeTissueConservation.getDNAReverseComplement(alignSeq);
				pos = alignSeq.indexOf(structSeq);
				if (pos != -1) pos += structSeq.length();
			}
			if (pos == -1) {
				System.err.println("Can't find sequence in alignment for " + mir);
				continue;
			}

			bw.write(mir);
			bw.write("\t" + posAlign.strand);
			bw.write("\t" + structSeq.length());
			bw.write("\t" + struct.getPairs().size());
			float pairFrac = 200f * struct.getPairs().size() / structSeq.length();
			bw.write("\t" + pairFrac);

			int pairsInHairpin = 0;
			int pairsInDroshaStem10 = 0;
			int pairsInDroshaStem20 = 0;
			int pairsInClamps10 = 0;
			int pairsInClamps20 = 0;
			for (int[] pair : struct.getPairs()) {
				boolean firstPostDrosha = false;
				boolean secondPostDrosha = false;
				int[] dists = { 10, 20, 30 };
				boolean[] firstUpstream = new boolean[dists.length];
				boolean[] firstDownstream = new boolean[dists.length];
				boolean[] secondUpstream = new boolean[dists.length];
				boolean[] secondDownstream = new boolean[dists.length];

				if (posAlign.strand == '+') {
					int[] paircor = { pair[0] + pos, pair[1] + pos };
					firstPostDrosha = paircor[0] >= pos + posAlign.startDroshaHairpinNoGaps
							&& paircor[0] < pos + posAlign.endDroshaHairpinNoGaps;
					secondPostDrosha = paircor[1] >= pos + posAlign.startDroshaHairpinNoGaps
							&& paircor[1] < pos + posAlign.endDroshaHairpinNoGaps;
					for (int i = 0; i < dists.length; i++) {
						firstUpstream[i] = paircor[0] >= posAlign.startDroshaHairpinNoGaps - dists[i]
								&& paircor[0] < pos + posAlign.startDroshaHairpinNoGaps;
						secondUpstream[i] = paircor[1] >= posAlign.startDroshaHairpinNoGaps - dists[i]
								&& paircor[1] < pos + posAlign.startDroshaHairpinNoGaps;
						firstDownstream[i] = paircor[0] >= posAlign.endDroshaHairpinNoGaps
								&& paircor[0] < pos + posAlign.endDroshaHairpinNoGaps + dists[i];
						secondDownstream[i] = paircor[1] >= posAlign.endDroshaHairpinNoGaps
								&& paircor[1] < pos + posAlign.endDroshaHairpinNoGaps
										+ dists[i];
					}
				} else {
					int[] paircor = { pos - pair[0], pos - pair[1] };
					firstPostDrosha = paircor[0] >= posAlign.startDroshaHairpinNoGaps
							&& paircor[0] < posAlign.endDroshaHairpinNoGaps;
					secondPostDrosha = paircor[1] >= posAlign.startDroshaHairpinNoGaps
							&& paircor[1] < posAlign.endDroshaHairpinNoGaps;
					for (int i = 0; i < dists.length; i++) {
						firstUpstream[i] = paircor[0] > posAlign.endDroshaHairpinNoGaps
								&& paircor[0] <= posAlign.endDroshaHairpinNoGaps + dists[i];
						secondUpstream[i] = paircor[1] > posAlign.endDroshaHairpinNoGaps
								&& paircor[1] <= posAlign.endDroshaHairpinNoGaps
										+ dists[i];
						firstDownstream[i] = paircor[0] >= posAlign.startDroshaHairpinNoGaps
								- dists[i]
								&& paircor[0] < posAlign.startDroshaHairpinNoGaps;
						secondDownstream[i] = paircor[1] >= posAlign.startDroshaHairpinNoGaps
								- dists[i]
								&& paircor[1] < posAlign.startDroshaHairpinNoGaps;
					}
				}

				// Stem pairs join the upstream flank to the downstream flank within the same
				// distance, and clamp pairs have both ends in one flank.
				if (firstPostDrosha && secondPostDrosha) {
					pairsInHairpin++;
				}
				if (firstUpstream[0] && secondDownstream[0]) {
					pairsInDroshaStem10++;
				}
				if (firstUpstream[1] && secondDownstream[1]) {
					pairsInDroshaStem20++;
				}
				if ((firstUpstream[0] && secondUpstream[0]) ||
						(firstDownstream[0] && secondDownstream[0])) {
					pairsInClamps10++;
				}
				if ((firstUpstream[1] && secondUpstream[1]) ||
						(firstDownstream[1] && secondDownstream[1])) {
					pairsInClamps20++;
				}
			}
			int lenHairpin = posAlign.endDroshaHairpinNoGaps
					- posAlign.startDroshaHairpinNoGaps;

			bw.write("\t" + lenHairpin);
			bw.write("\t" + pairsInHairpin);
			float pairInHairpinFrac = 200f * pairsInHairpin / lenHairpin;
			bw.write("\t" + pairInHairpinFrac);
			bw.write("\t" + pairsInDroshaStem10);
			float pairsInDroshaStem10Frac = 100f * pairsInDroshaStem10 / 10;
			bw.write("\t" + pairsInDroshaStem10Frac);
			bw.write("\t" + pairsInDroshaStem20);
			float pairsInDroshaStem20Frac = 100f * pairsInDroshaStem20 / 20;
			bw.write("\t" + pairsInDroshaStem20Frac);
			bw.write("\t" + pairsInClamps10);
			float pairsInClamps10Frac = 100f * pairsInClamps10 / 10;
			bw.write("\t" + pairsInClamps10Frac);
			bw.write("\t" + pairsInClamps20);
			float pairsInClamps20Frac = 100f * pairsInClamps20 / 20;
			bw.write("\t" + pairsInClamps20Frac);

			bw.write("\n");

		}
		bw.close();
	}

	/**
	 * Loads one expression matrix per dataset, chosen by the constant's ordinal plus one. Cases 1
	 * to 8 are handled, and anything else throws IllegalStateException. minSig is used only by
	 * case 1.
	 */
	public ExtendedDataMatrix loadmiRNAExpFile(MiRNAMatisse.DataSet dataset, float minSig)
			throws IOException {
		// case numbers come from the DataSet switch table, indexed by ordinal
		switch (dataset.ordinal() + 1) {
			case 1: {
				return MiRNAMatisse.loadSCD(minSig, false);
			}
			case 2: {
				ExtendedDataMatrix brain = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(getRoot()
						+ "expression/mmu/miRNA/Brain/miRNA.txt",
						brain, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				return brain;
			}

			case 3: {
				ExtendedDataMatrix landgraph = MiRNAUtilities.loadmiRNAExpFile(
						getRoot()
								+ "expression/hsa/miRNA/Landgraf07/hsa_counts_filtered.txt",
						0, 0f, false, true);
				return landgraph;
			}
			case 4: {
				ExtendedDataMatrix tissueData = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(
						getRoot()
								+ "expression/hsa/miRNA/ABI/copy_numbers_filtered.txt",
						tissueData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
				return tissueData;
			}
			case 5:
				ExtendedDataMatrix lu = MiRNAMatisse.loadLu();
				return lu;
			case 6: {
				ExtendedDataMatrix miRNA1 = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(getRoot()
						+ "expression/hsa/miRNA/matched/Brain/GSE15745-GPL8178_series_matrix-1.txt",
						miRNA1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				ExtendedDataMatrix miRNA2 = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(getRoot()
						+ "expression/hsa/miRNA/matched/Brain/GSE15745-GPL8178_series_matrix-2.txt",
						miRNA2, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				ExtendedDataMatrix miRNA3 = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(getRoot()
						+ "expression/hsa/miRNA/matched/Brain/GSE15745-GPL8178_series_matrix-3.txt",
						miRNA3, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				MatrixDataMerger mdm = new MatrixDataMerger();
				ExtendedDataMatrix miRNA = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				mdm.merge(new MatrixData[] { miRNA1, miRNA2, miRNA3 }, miRNA,
						Float.NaN, false);
				Map<String, String> mirProbe2MiRNA = TranslationUtilities
						.loadMapping(getRoot()
								+ "expression/hsa/miRNA/matched/GPL8178_humanMI_V1_R2_XS0000122-MAP.txt");
				// Symbols are reset and then set only for probes whose mapped name contains "miR"
				// after index 1; for example, hsa-miR-21 has it at index 4. Rows are then
				// collapsed by symbol, averaging their profiles.
				miRNA.clearSymbols();
				for (int i = 0; i < miRNA.sizeProbes(); i++) {
					String mir = mirProbe2MiRNA.get(miRNA.getProbeId(i));
					if (mir != null && mir.indexOf("miR") > 1) {
						miRNA.setSymbol(i, mir);
					}
				}
				MatrixCollapsor avCollapsor = new MatrixCollapsor(
						MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
				miRNA = avCollapsor.collapseBySymbol(miRNA);
				System.out.println("Human brain: " + miRNA.sizeProbes() + " miRNAs");
				return miRNA;
			}
			case 7: {
				ExtendedDataMatrix nci60 = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(
						getRoot()
								+ "expression/hsa/miRNA/NCI60/NCI60_collapsed.txt",
						nci60, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				MatrixDataNormalizer mdnNCI60 = new MatrixDataNormalizer(nci60);
				// Values are limited to 15..30000, rows are kept by a max/min ratio threshold of
				// 1.5, and the result is standardized.
				mdnNCI60.setFloorCeiling(15f, 30000f);
				MatrixDataValuesFilter mdvfNCI60 = new MatrixDataValuesFilter(
						MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
						PatternDescriptorType.MAX_MIN_RATIO, 1.5f);
				nci60 = mdvfNCI60.filter(nci60);
				standardize(nci60);
				return nci60;
			}
			case 8: {
				ExtendedDataMatrix rawData = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(
						getRoot()
						+ "expression/hsa/miRNA/matched/Myeloma/GSE17306-miRNA.txt",
						rawData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
				ExtendedDataMatrix outData = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				outData.setConditionTitles(rawData.getConditionTitles());
				for (int i = 0; i < rawData.sizeProbes(); i++) {
					String id = rawData.getProbeId(i);
					// Keeps probes starting with "hsa" that are non-zero in at least 10% of
					// conditions; with 20 conditions a row needs two non-zero values. Ids are
					// lowercased for the row key.
					if (id.length() >= 4 && id.substring(0, 3).equals("hsa")) {
						float[] prof = rawData.getDataRow(i);
						int nonZero = 0;
						for (float v : prof) {
							if (v != 0) {
								nonZero++;
							}
						}
						if (nonZero < 0.1f * prof.length) {
							continue;
						}
						outData.addRow(id.toLowerCase(), id, prof);
					}
				}
				return outData;
			}
			default:
				throw new IllegalStateException("Unknown dataset " + dataset);
		}
	}

	/**
	 * Returns the miRNA matrix from loadmiRNAExpFile, loaded with minSig 100, paired with an mRNA
	 * matrix for the same dataset. Datasets without a case here throw IllegalStateException, after
	 * the miRNA matrix has already been loaded.
	 */
	public ExtendedDataMatrix[] loadMatchedData(MiRNAMatisse.DataSet dataset) throws IOException {
		ExtendedDataMatrix miRNA = loadmiRNAExpFile(dataset,100);
		
		// case numbers follow the switch table's mapping of the dataset constants
		switch (dataset.ordinal() + 1) {
		case 1: {
			return new ExtendedDataMatrix[] {miRNA, MiRNAUtilities.loadmRNAExpFile(100)};
		}
		
		case 2: {
			ExtendedDataMatrix brain = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/mmu/miRNA/Brain/miRNA.txt", brain, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			return new ExtendedDataMatrix[] {miRNA, brain};
		}
		
		case 5 : {
			ExtendedDataMatrix lu = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			ExtendedDataMatrix preMRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/LuRamaswamy/mRNA.txt", preMRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			
			// map probes to genes
			Map<String,String> mRNAmap = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/Hu35KsubA68002Gene.txt");
			
			ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			mRNA.setConditionTitles(preMRNA.getConditionTitles());
			for(int k = 0; k < preMRNA.sizeProbes(); k++) {
				// Probe ids are expected to contain '/' with the probe name after it. Rows whose
				// probe maps to no gene are dropped.
				String probe = preMRNA.getProbeId(k).split("/")[1];
				String geneid = mRNAmap.get(probe);
				if (geneid != null) mRNA.addRow(geneid, probe, preMRNA.getDataRow(k));
			}
			
			MatrixCollapsor collapsor = new MatrixCollapsor();
			lu = collapsor.collapse(mRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
			System.out.println("mRNA data has " + mRNA.sizeProbes() + " genes");

			
			return new ExtendedDataMatrix[] {miRNA, lu};
		}
		
		case 6 : {
			ExtendedDataMatrix mRNA1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/matched/Brain/GSE15745-GPL6104_series_matrix-1.txt", mRNA1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			ExtendedDataMatrix mRNA2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/matched/Brain/GSE15745-GPL6104_series_matrix-2.txt", mRNA2, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			ExtendedDataMatrix mRNA3 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/matched/Brain/GSE15745-GPL6104_series_matrix-3.txt", mRNA3, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			
			// merge
			MatrixDataMerger mdm = new MatrixDataMerger();
			ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			mdm.merge(new MatrixData[] {mRNA1, mRNA2, mRNA3}, mRNA, Float.NaN, false);
			
			// collapse by symbol
			mRNA.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/GPL6104-20626.txt", "\t", 1, 10));
			
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
			mRNA = collapsor.collapseBySymbol(mRNA);
			
			System.out.println(miRNA.sizeConditions() + " and " + mRNA.sizeConditions() + " conditions");
			
			// reorder so that corresponding conditions will be matched

			// find conditions common to miRNA and mRNA
			Set<String> mirConds = new TreeSet<String>(Arrays.asList(miRNA.getConditionTitles()));
			Set<String> mrnaConds = new TreeSet<String>(Arrays.asList(mRNA.getConditionTitles()));
			Set<String> commonSamples = new TreeSet<String>(CollectionUtil.getOverlap(mirConds, mrnaConds));
			Set<String> matchedSamples = new HashSet<String>();
			
			// Both matrices are cut to the common samples and then reordered by the sorted list of
			// common samples, so that column i names the same sample in both outputs.
			MatrixDataFilter mdf = new MatrixDataFilter();
			mdf.setConditionFilter(commonSamples);
			miRNA = mdf.filter(miRNA);
			mRNA = mdf.filter(mRNA);
						
			System.out.println(CollectionUtil.sizeOverlap(mirConds, mrnaConds) + " common samples");

			ExtendedDataMatrix mirReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			ExtendedDataMatrix mrnaReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
						
			// The index arrays are sized by the filtered mRNA condition count and filled in the
			// sorted order of the common samples in the TreeSet.
			int[] mirRanks = new int[mRNA.sizeConditions()];
			int[] mrnaRanks = new int[mRNA.sizeConditions()];
			
			int count = 0;
			for(String cond : commonSamples) {
				mirRanks[count] = miRNA.getConditionIndex(cond);
				mrnaRanks[count] = mRNA.getConditionIndex(cond);
				count++;
			}
			mdf.reorderConditions(miRNA, mirReordered, mirRanks);
			mdf.reorderConditions(mRNA, mrnaReordered, mrnaRanks);
			System.out.println(Arrays.asList(mirReordered.getConditionTitles()).toString());
			System.out.println(Arrays.asList(mrnaReordered.getConditionTitles()).toString());
			
			return new ExtendedDataMatrix[] {mirReordered, mrnaReordered};
		}
		
		case 8 : {
			ExtendedDataMatrix preMRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/matched/Myeloma/GSE17306-mRNA.txt", preMRNA, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			
			preMRNA.obtainSymbols(StandardIdentifierConversions.getConversion(
					TaxonomyUniverse.getHuman(), 
					IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, 
					IdentifierType.ENTREZ_GENE));
			
			// power normalization
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(preMRNA);
			// Power normalization with exponent 2.0, applied before rows are collapsed by symbol.
			mdn.normalizePow(2.0);
			
			MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
			return new ExtendedDataMatrix[] {miRNA, collapse.collapseBySymbol(preMRNA)};
		}
		
		default : {
			throw new IllegalStateException("Unknown dataset " + dataset);
		}        
        }
	}
	
	public void predictBiogenesisRegulators() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from Set<String> to String\n");
	}
	
	public void prepareCommands() throws IOException {
		int groupSize = 500000;
		
		int groups = 1 + 20000000 / groupSize;
		
		for(int group = 0; group < groups; group++) {
			String[] libs = new String[] {
					"ATG", "REF", "CAT"
			};
			for(String lib : libs) {
				String logName = lib + ".structs." + group + ".log";
				System.out.println("bsub -o " + logName + " \"sed -n " +
						(1 + group * groupSize) +
						"," + (1 + (group+1) * groupSize) +
						"p " + lib + ".txt | RNAfold -circ -noLP -d2 -noPS > " + lib + ".structs." + group + ".txt\"");
			}
		}

	}
	
	/**
	 * Parses dot-bracket notation with a stack of open positions. Each ')' closes the most recent
	 * '(' and both indices map to each other; for example, "((..))" gives 0<->5 and 1<->4. Other
	 * characters stay unpaired. A surplus ')' fails on the empty list, and an unclosed '(' throws
	 * IllegalStateException.
	 */
	public Map<Integer,Integer> getPairingMap(String struct) {
		Map<Integer,Integer> outMap = new HashMap<Integer, Integer>();
		ArrayList<Integer> starts = new ArrayList<Integer>();
		for(int i = 0; i < struct.length(); i++) {
			if (struct.charAt(i) == '(') starts.add(i);
			else if (struct.charAt(i) == ')') {
				int start = starts.get(starts.size()-1);
				outMap.put(start, i);
				outMap.put(i, start);
				starts.remove(starts.size()-1);
			}
		}
		if (starts.isEmpty()) return outMap;
		else throw new IllegalStateException("Something is wrong here!");
	}
	
	/**
	 * Rewrites each FASTA record with its sequence as uppercase RNA letters and its header reduced
	 * to the fifth '_'-separated field. Headers with fewer fields make the index fail.
	 */
	public void repairUCSCFile(String inFile, String outFile) throws IOException {
		BasicSequenceContainer bsc = new BasicSequenceContainer();
		bsc.readSequences(inFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String header : bsc.getAllHeaders()) {
			String seq = bsc.getSequence(header).iterator().next().getSeq().toUpperCase(); 
			seq = seq.replace('T', 'U');
			String mir = header.split("_")[4];
			if (mir.equals("mmu-mir-3084")) {
				@SuppressWarnings("unused")
				int i = 1;
			}
			bw.write(">" + mir + "\n");
			bw.write(seq + "\n");
		}
		bw.close();
	}

	/**
	 * Arguments in order: the folds file, a BED file of hairpin loci, the assembly name, the
	 * miRBase species prefix, the mature FASTA, the output report, the family file and the miRNA
	 * data file. The other annotate methods differ only in these values.
	 */
	public void annotateHumanPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.hg19.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.hg19.extended.bed",
				"hg19", 
				"hsa",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/hg19.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}

	public void annotateZebrafishPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.dre.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.dre.bed",
				"dre", 
				"dre",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/dre.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateMosquitoPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.aga.hairpinPlus20.folds.txt", 
				"mirdrosha/aga.mirbase.bed",
				"aga", 
				"aga",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/aga.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	} 
	
	public void annotateMousePres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.mm9.hairpinPlus20.plus.folds.txt", 
				"mirdrosha/mb17.mm9.plus.bed",
				"mm9", 
				"mmu",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/mm9.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	} 

	public void annotateElegansPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.ce9.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.ce9.extended.bed",
				"ce9", 
				"cel",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/ce9.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	} 

	public void annotateBriggsaePres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.cbr.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.cbr.bed",
				"cb3", 
				"cbr",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/cbr.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateMelanogasterPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.dm3.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.dm3.extended.bed",
				"dm3", 
				"dme",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/dm3.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}

	public void annotatePlanariaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.sme.hairpinPlus20.folds.txt", 
				"mirdrosha/sme.mirbase.bed",
				"sme", 
				"sme",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/sme.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateDaphniaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.dpu.hairpinPlus20.folds.txt", 
				"mirdrosha/dpu.mirbase.bed",
				"dpu", 
				"dpu",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/dpu.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateNematostellaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.nve.hairpinPlus20.folds.txt", 
				"mirdrosha/nve.mirbase.bed",
				"nve", 
				"nve",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/nve.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateMolluscPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.lgi.hairpinPlus20.folds.txt", 
				"mirdrosha/lgi.mirbase.bed",
				"lgi", 
				"lgi",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/lgi.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateCapitellaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.cte.hairpinPlus20.folds.txt", 
				"mirdrosha/cte.mirbase.bed",
				"cte", 
				"cte",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/cte.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateCionaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.cin.hairpinPlus20.folds.txt", 
				"mirdrosha/cin.mirbase.bed",
				"cin", 
				"cin",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/cin.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateAsuPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.asu.hairpinPlus20.folds.txt", 
				"mirdrosha/asu.mirbase.bed",
				"asu", 
				"asu",
				"mirdrosha/mb18.mature.fa.gz",
				"mirdrosha/asu.mirPreReport.txt",
				"mirdrosha/mb18.miFAM.dat",		// mb18!
				"mirdrosha/mb18.miRNA.dat");	// mb18!
	}

	public void annotateBmaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.bma.hairpinPlus20.folds.txt", 
				"mirdrosha/bma.mirbase.bed",
				"bma", 
				"bma",
				"mirdrosha/mb18.mature.fa.gz",
				"mirdrosha/bma.mirPreReport.txt",
				"mirdrosha/mb18.miFAM.dat",		// mb18!
				"mirdrosha/mb18.miRNA.dat");	// mb18!
	}
	
	public void annotatePPCPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.ppc.hairpinPlus20.folds.txt", 
				"mirdrosha/ppc.mirbase.bed",
				"ppc", 
				"ppc",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/ppc.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}

	public void appendVikramsPositions() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method writeGFF(String) is undefined for the type LocatedGeneDb\n");
	}
	
	
	/**
	 * Writes one report row per hairpin of the species. A row holds the arm used for measuring,
	 * the stem paired beyond that mature end and its distance, the pre-miRNA ends inferred from
	 * the fold, the pre sequence adjusted to a 2-base overhang with its flanks, the mature
	 * sequences, and the overhang measures. A hairpin without a BED location or mature annotations
	 * gets an error line and is skipped.
	 */
	public void annotatePres(String foldsFile, String extendedBed, String ucscSpecies, String mbSpecies, String matureFA, String outFile,String famFile,String datFile) throws IOException{
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),extendedBed,false);
		Map<String,String[]> seqAndStruct = new HashMap<String,String[]>();
		String[][] sTable = OutputUtilities.readStringTable(foldsFile,false);
		// Fold rows come in triples: a header starting with '>', the sequence, and the dot-bracket
		// structure. A header without '>' means the triples are out of step and stops the run.
		// Only headers whose characters 1 to 3 equal the species prefix are kept, keyed by the
		// first space-separated word.
		for(int i=0; i<sTable.length; i+=3) {
			if (sTable[i][0].charAt(0)!='>') throw new IllegalStateException("Corrupt? " + sTable[i][0]);
			if (!sTable[i][0].substring(1,4).equals(mbSpecies)) continue;
			seqAndStruct.put(sTable[i][0].split(" ")[0].substring(1), new String[] {sTable[i+1][0],sTable[i+2][0]});
		}
		
		BasicSequenceContainer matures = new BasicSequenceContainer();
		matures.readSequences(matureFA, OutputUtilities.CompressionType.GZIP);
		Map<String,String> mature2seq = new HashMap<String,String>();
		for(String header : matures.getAllHeaders()) {
			mature2seq.put(header.split(" ")[0],matures.getSequence(header).iterator().next().getSeq());
		}
		
		MirFamiliesDB famDB = new MirFamiliesDB(famFile,datFile);
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Hairpin\tMeasured from arm\tPairs in stem\tDistance from mature end to hairpin end\tHairpin sequence\t5P mature Seq\t3P mature seq\n");
		
		Set<String> famedIds = new HashSet<String>();
		Map<String,Set<String>> famMap = new HashMap<String,Set<String>>();
		// Groups hairpins by family. Hairpins with a fold but no family join as singleton families
		// under their own id.
		for(String fam : new TreeSet<String>(famDB.getFamilyIds())) {
			if (famDB.getFamilyIds(fam, mbSpecies)==null) continue;
			famedIds.addAll(famDB.getFamilyIds(fam, mbSpecies));
			famMap.put(fam, famDB.getFamilyIds(fam, mbSpecies));
		}
		for(String mir : CollectionUtil.getSubtraction(seqAndStruct.keySet(),famedIds)) {
			if (!mir.substring(0, 3).equals(mbSpecies)) continue;
			famMap.put(mir,Collections.singleton(mir));
		}
		
		for(String fam : famMap.keySet()) {
			for(String hairpin : famMap.get(fam)) {
				if (hairpin.equals("hsa-mir-107")) {
					int k = 1;
				}
				
				LocatedGene loc = db.getGeneByID(hairpin);
				if (loc==null) {
					System.err.println("No location for " + hairpin);
					continue;
				}
				
				String seq = seqAndStruct.get(hairpin)[0].replace("T", "U");
				String struct = seqAndStruct.get(hairpin)[1];
				Map<Integer,Integer> pairMap = getPairingMap(struct);
				
				int measured5P=-1, measured3P=-1;
				int mature5Pend = -1, mature3Pstart = -1;
				
				if (famDB.getMatures(hairpin)==null) {
					System.err.println("No matures for " +hairpin +"?");
					continue;
				}
				
				for(String mature : famDB.getMatures(hairpin)) {
					MirFamiliesDB.MatureInfo mInfo = famDB.getMatureInfo(hairpin, mature);
					
					String mSeq = mature2seq.get(mature);
					
					// Mature coordinates from the family database are shifted by 19 at the start
					// and 20 at the end, for either orientation; for example, start 5 and end 26
					// cover fold indices 24 up to 46, exclusive. A mismatch with the mature FASTA
					// is only reported. When several matures lie on one arm, the last one read
					// wins.
					int annotStart = loc.getOrientation()=='+' ? 1+18+mInfo.getStart() : 1+18+mInfo.getStart();
					int annotEnd = loc.getOrientation()=='-' ? 1+18+1+mInfo.getEnd() : 1+18+1+mInfo.getEnd();
					
					String shouldSeq = seq.substring(annotStart,Math.min(seq.length(),annotEnd));
					
					if (!mSeq.equals(shouldSeq)) System.err.println(mature+"\t"+mInfo.getArm() + "\t" + loc.getOrientation() + "\t" + mSeq + "\t" + shouldSeq);
					
					int fromHere = seq.indexOf(mSeq);
					if (mInfo.getArm()==MirFamiliesDB.HairpinArm.P5) {
						measured5P = annotStart;
						mature5Pend = annotEnd;
					} else {
						mature3Pstart = annotStart;
						measured3P = annotEnd;
					}
				}
				int lastPaired = -1, lastMate = -1;
				int stemPaired = 0;
				int preStart = -1, preEnd = -1;
				
				// Measuring from the 5P arm: among the 15 positions from measured5P back by 14,
				// positions pairing with a base more than 40 beyond measured5P are counted, and
				// lastPaired ends at the lowest one. The stem is then extended outward while each
				// next base pairs one position further along on the mate side.
				if (measured5P!=-1) {
					preStart = measured5P;
					if (measured3P != -1) preEnd = measured3P;
					for(int i=measured5P; i>=measured5P-14; i--) {
						Integer mate = pairMap.get(i);
						if (mate!=null && mate>measured5P+40) {
							lastPaired = i;
							lastMate = mate;
							stemPaired++;
						}
					}
					
					// With no pair found, lastPaired is -1, the lookup of -2 returns null, and the
					// check below reports the hairpin as having no stem.
					while(true) {
						Integer nextMate = pairMap.get(lastPaired-1);
						if (nextMate==null || nextMate!=lastMate+1) break;
						lastMate = nextMate;
						lastPaired--;
						stemPaired++;
					}
					if (lastPaired==-1) {
						System.err.println("No stem in "  + hairpin);
						continue;
					}
					
					// Writes the stem length, the number of bases between the outermost paired
					// base and the mature start, and the stem sequence from that base through its
					// mate, inclusive.
					bw.write(hairpin + "\t5P\t" + stemPaired + "\t" + (measured5P-lastPaired) + "\t" + seq.substring(lastPaired,lastMate+1));
				} else {
					// The 3P arm mirrors the search: 13 positions forward from measured3P,
					// partners more than 40 bases before it, and extension outward to the right.
					preEnd = measured3P;
					for(int i=measured3P; i<=measured3P+12; i++) {
						Integer mate = pairMap.get(i);
						if (mate!=null && mate<measured3P-40) {
							lastPaired = i;
							lastMate = mate;
							stemPaired++;
						}
					}
					while(true) {
						Integer nextMate = pairMap.get(lastPaired+1);
						if (nextMate==null || nextMate!=lastMate-1) break;
						lastMate = nextMate;
						lastPaired++;
						stemPaired++;
					}
					if (lastPaired==-1) {
						System.err.println("No stem in "  + hairpin);
						continue;
					}
					
					bw.write(hairpin + "\t3P\t" + stemPaired + "\t" + (lastPaired-measured3P) + "\t"+seq.substring(lastMate, lastPaired+1));
				}
				bw.write("\t");
				
				String mature5P="", mature3P="";
				
				// When both arms are annotated, they give both pre ends directly. With one arm,
				// the other end comes from the partner of the known end shifted by a few bases,
				// and the missing mature starts from the partner of the known mature's last bases;
				// for example, if the last 5P mature base pairs with index 60, the 3P mature
				// starts at 62.
				if (preStart!=-1 && preEnd!=-1) {
					bw.write("both ends");
					mature5P = seq.substring(preStart, mature5Pend);
					mature3P = seq.substring(mature3Pstart, preEnd);
				} else if (preStart!=-1) {
					mature5P = seq.substring(preStart, mature5Pend);
					if (pairMap.get(preStart)!=null && pairMap.get(preStart)>=preStart) {
						preEnd = Math.min(seq.length(),pairMap.get(preStart)+3);
						bw.write("5' end");
					} else if (pairMap.get(preStart+1)!=null && pairMap.get(preStart+1)>=preStart+1) {
						preEnd = pairMap.get(preStart+1)+4;
						bw.write("5' end (+shift)");
					}
					
					int startMature3P = -1;
					if (pairMap.containsKey(mature5Pend-1)) startMature3P=pairMap.get(mature5Pend-1)+2;
					if (startMature3P==-1 && pairMap.containsKey(mature5Pend-2)) startMature3P=pairMap.get(mature5Pend-2)+1;
					if (startMature3P==-1 && pairMap.containsKey(mature5Pend-3)) startMature3P=pairMap.get(mature5Pend-3)+2; else if (startMature3P==-1 && preEnd!=-1) {
						startMature3P=preEnd-mature5P.length();
					}
					if (startMature3P!=-1 && preEnd>startMature3P) {
						mature3P = seq.substring(startMature3P,preEnd);
					}
					// A derived 3P mature more than 5 bases longer than the 5P mature is cut to
					// the 5P length, keeping its 3' end.
					if (mature3P.length()>mature5P.length()+5) {
						mature3P = mature3P.substring(mature3P.length()-mature5P.length());
					}
				} else if (preEnd!=-1) {
					mature3P = seq.substring(mature3Pstart, preEnd);
					if (pairMap.get(preEnd-3)!=null && pairMap.get(preEnd-3)<=preEnd) {
						preStart = pairMap.get(preEnd-3);						
						String ttt = seq.substring(preStart,Math.min(seq.length(),preStart+20));
						bw.write("3' end");
					} else if (pairMap.get(preEnd-4)!=null && pairMap.get(preEnd-4)<=preEnd-1) {
						preStart = pairMap.get(preEnd-4)-1;						
						String ttt = seq.substring(preStart,Math.min(seq.length(),preStart+20));
						bw.write("3' end");
					} else if (pairMap.get(preEnd-5)!=null && pairMap.get(preEnd-5)<=preEnd-1) {
						preStart = pairMap.get(preEnd-5)-2;
						String ttt = seq.substring(preStart,Math.min(seq.length(),preStart+20));
						bw.write("3' end");
					}
					int endMature5P = -1;
					if (pairMap.containsKey(mature3Pstart)) endMature5P=pairMap.get(mature3Pstart)+3;
					if (endMature5P==-1 && pairMap.containsKey(mature3Pstart+1)) endMature5P=pairMap.get(mature3Pstart+1)+4;
					if (endMature5P==-1 && pairMap.containsKey(mature3Pstart+2)) endMature5P=pairMap.get(mature3Pstart+2)+5; else if (preStart!=-1) {
						endMature5P=preStart+mature3P.length();
					}
					
					if (endMature5P!=-1 && preStart!=-1 && preStart<endMature5P) {
						mature5P = seq.substring(preStart, endMature5P);
					}
					
					
					// Likewise, a long derived 5P mature keeps only its first bases, up to the 3P
					// length.
					if (mature5P.length()>mature3P.length()+5) {
						mature5P = mature5P.substring(0,mature3P.length());
					}
				}
				
				// oldDiff measures how far the 3' end extends past the partner of the 5' end:
				// preEnd minus that partner minus 1. For example, preStart pairing with 57 and
				// preEnd 60 gives 2. If preStart is unpaired, the next one or two bases are tried
				// with the offset corrected; otherwise the value is "Unpaired".
				String oldDiff = "-";
				if (preStart!=-1 && preEnd!=-1) {
					if (preStart!=-1 && preEnd!=-1) {
						if (pairMap.containsKey(preStart)) {
							oldDiff = String.valueOf(preEnd-pairMap.get(preStart)-1);
						} else if (pairMap.containsKey(preStart+1)) {
							oldDiff = String.valueOf(preEnd-pairMap.get(preStart+1)-2);
						} else if (pairMap.containsKey(preStart+2)) {
							oldDiff = String.valueOf(preEnd-pairMap.get(preStart+2)-3);
						} else {
							oldDiff = "Unpaired";
						}
					}
					
					int delta = -1000;
					if (pairMap.containsKey(preStart)) {
						delta = preEnd-pairMap.get(preStart)-1;
					} else if (pairMap.containsKey(preStart+1)) {
						delta = preEnd-pairMap.get(preStart+1)-2;
					} else if (pairMap.containsKey(preStart+2)) {
						delta = preEnd-pairMap.get(preStart+2)-3;
					}
					// Shifts preEnd so that the overhang measured above becomes 2. Delta -1 adds
					// 3, 0 adds 2, 1 adds 1, 3 subtracts 1, 4 subtracts 2 and 5 subtracts 3. A
					// delta of 2, or any other value including -1000 for an unpaired start, leaves
					// preEnd unchanged.
					switch(delta) {
					case -1: 
						preEnd+=3;
						break;
					case 0:
						preEnd+=2;
						break;
					case 1:
						preEnd+=1;
						break;
					case 3:
						preEnd-=1;
						break;
					case 4:
						preEnd-=2;
						break;
					case 5:
						preEnd-=3;
					}
					
					
					String preSeq = seq.substring(preStart,Math.min(seq.length(), preEnd));
					String upstreamPre = seq.substring(0,preStart);
					String downstreamPre = seq.substring(Math.min(seq.length(),preEnd));
					// The upstream flank is written reversed, so it reads outward from the pre
					// start.
					bw.write("\t" + preSeq + "\t" + reverse(upstreamPre)+"\t"+downstreamPre);
				} else {
					bw.write("\t\t\t");
				}
				
				bw.write("\t" + mature5P + "\t"+mature3P+"\t"+mature5P.length()+"\t" + mature3P.length());
				
				if (mature3Pstart!=-1 && mature5Pend!=-1) {
					bw.write("\t" + (mature3Pstart-mature5Pend));
				} else {
					bw.write("\t");
				}
				
				bw.write("\t" + oldDiff);

				// The final column repeats the overhang measure using the adjusted preEnd.
				if (preStart!=-1 && preEnd!=-1) {
					if (pairMap.containsKey(preStart)) {
						bw.write("\t" + (preEnd-pairMap.get(preStart)-1));
					} else if (pairMap.containsKey(preStart+1)) {
						bw.write("\t" + (preEnd-pairMap.get(preStart+1)-2));
					} else if (pairMap.containsKey(preStart+2)) {
						bw.write("\t" + (preEnd-pairMap.get(preStart+2)-3));
					} else {
						bw.write("\tUnpaired");
					}
				}
				bw.write("\n");
			
			}
		}
		
		bw.close();
		
	}
	
	
	protected String reverse(String input) {
		StringBuffer sb = new StringBuffer();
		for(int i=input.length()-1; i>=0; i--) {
			sb.append(input.charAt(i));
		}
		return sb.toString();
	}


	public void postProcessLoopSequence() throws IOException {
		String fileName = "mirdrosha/allStats.txt";
		postProcessLoopSequence(fileName);
	}
	
	/**
	 * Counts bases over whole loop sequences, and 2-, 3- and 4-mers starting in the first three
	 * loop positions. For each k-mer it prints the log2 observed frequency, the log2 frequency
	 * expected from independent base frequencies, and their difference. A k-mer starts at k only
	 * while k < length minus the k-mer size, so a loop of length 5 yields 3-mers at 0 and 1 only.
	 * Example: a 2-mer seen at 1/16 of 2-mer starts, with both bases at 0.25, gives -4 against -4
	 * and a difference of 0.
	 */
	public void postProcessLoopSequence(String fileName) throws IOException {
		String[][] table = OutputUtilities.readStringTable(fileName, true);
		
		// The column is found by header name, so the table must have a "Loop" header.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int loopInd = headers.indexOf("Loop");
		
		Map<String,Integer> baseCounts = new HashMap<String,Integer>();
		Map<String,Integer> twoMerCounts = new HashMap<String,Integer>();
		Map<String,Integer> threeMerCounts = new HashMap<String,Integer>();
		Map<String,Integer> fourMerCounts = new HashMap<String,Integer>();
		
		int totalThreeMers=0;
		int totalFourMers = 0;
		int totalTwoMers = 0;
		int lookOut = 3;
		
		for(String[] row : table) {
			
			String loopSeq = row[loopInd];
			
			for(int j=0; j<loopSeq.length(); j++) {
				CollectionUtil.incCountMap(baseCounts, loopSeq.substring(j,j+1));
			}
			for(int k=0; k<Math.min(lookOut,loopSeq.length()-3); k++) {
				String subseq = loopSeq.substring(k,k+3);				
				CollectionUtil.incCountMap(threeMerCounts, subseq);				
				totalThreeMers++;
			}
			for(int k=0; k<Math.min(lookOut,loopSeq.length()-2); k++) {
				String subseq = loopSeq.substring(k,k+2);				
				CollectionUtil.incCountMap(twoMerCounts, subseq);				
				totalTwoMers++;
			}
			for(int k=0; k<Math.min(lookOut,loopSeq.length()-4); k++) {
				String subseq = loopSeq.substring(k,k+4);				
				CollectionUtil.incCountMap(fourMerCounts, subseq);				
				totalFourMers++;
			}
		}
		
		int totalBases = 0;
		for(String base : baseCounts.keySet()) totalBases += baseCounts.get(base);
		
		System.out.println("4mers");
		for(String key : fourMerCounts.keySet()) {
			double exp = 0;
			for(int i=0; i<4; i++) {
				exp += Math.log((double) baseCounts.get(key.substring(i,i+1)) / totalBases) / Math.log(2);
			}
			double obs = Math.log((double) fourMerCounts.get(key) / totalFourMers) / Math.log(2);
			System.out.println(key+"\t"+fourMerCounts.get(key) + "\t" + obs + "\t" + exp + "\t" +(obs-exp));
		}
		
		
		System.out.println("3mers");
		for(String key : threeMerCounts.keySet()) {
			double exp = 0;
			for(int i=0; i<3; i++) {
				exp += Math.log((double) baseCounts.get(key.substring(i,i+1)) / totalBases) / Math.log(2);
			}
			double obs = Math.log((double) threeMerCounts.get(key) / totalThreeMers) / Math.log(2);
			System.out.println(key+"\t"+threeMerCounts.get(key) + "\t" + obs + "\t" + exp + "\t" +(obs-exp));
		}
		
		System.out.println("2mers");
		for(String key : twoMerCounts.keySet()) {
			double exp = 0;
			for(int i=0; i<2; i++) {
				exp += Math.log((double) baseCounts.get(key.substring(i,i+1)) / totalBases) / Math.log(2);
			}
			double obs = Math.log((double) twoMerCounts.get(key) / totalTwoMers) / Math.log(2);
			System.out.println(key+"\t"+twoMerCounts.get(key) + "\t" + obs + "\t" + exp + "\t" +(obs-exp));
		}
		
	}
	
	/**
	 * Prints all 256 four-base strings, built in A, T, G, C order, each as a comma-prefixed quoted
	 * item.
	 */
	protected void printOptions() {
		for(char first : new char[] {'A','T','G','C'}) {
			for(char second : new char[] {'A','T','G','C'}) {
				for(char third : new char[] {'A','T','G','C'}) {
					for(char fourth : new char[] {'A','T','G','C'}) {
						System.out.print(",\"" + first + second + third + fourth + "\"");
					}
				}
			}
		}
	}
	
	
	
	public void extractPlanariaSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\sme.supercontigs.2bit", "W:\\labuser\\mirdrosha\\sme.gff.txt", "sme");
	}
	
	public void extractMoquitoSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\agambiae.2bit", "mirdrosha/mb17.aga.gff", "aga");
	}

	public void extractDaphniaSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\Daphnia_pulex.2bit", "W:\\labuser\\mirdrosha\\dpu.gff", "dpu");
	}
	
	public void extractAsuSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\asu.2bit", "mirdrosha/asu.gff", "asu");
	}
	
	public void extractBmaSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\bma.2bit", "mirdrosha/bma.gff", "bma");
	}
	
	public void extractPPCSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\Pristionchus.2bit", "W:\\labuser\\mirdrosha\\ppc.gff", "ppc");
	}
	
	public void extractCapitellaSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\Capitella.2bit", "W:\\labuser\\mirdrosha\\cte.gff", "cte");
	}
	
	public void extractCionaSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\ciona.2bit", "mirdrosha/cin.gff", "cin");
	}
	
	public void extractNematostellaSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\Nemve1.2bit", "W:\\labuser\\mirdrosha\\nve.gff", "nve");
	}
	
	public void extractMolluscSequences() throws IOException {
		extractSequences("W:\\labuser\\mirdrosha\\Lotgi1.2bit", "W:\\labuser\\mirdrosha\\lgi.gff", "lgi");
	}

	/**
	 * For each miRNA position, loads a fragment starting 21 bases before it and 41 bases longer
	 * than it, plus a wider one starting 101 before and 201 longer. It reverse-complements both on
	 * '-' and writes them as RNA to two FASTA files. The positions are also collected and written
	 * to a BED file.
	 */
	public void extractSequences(String twoBitFile, String gffFile, String org) throws IOException {
		MirPositionsDB posDB = new MirPositionsDB(gffFile, MirPositionsDB.FileFormat.MIRBASE, null, null, false, false);
		BufferedWriter bw = OutputUtilities.openOutput("W:\\labuser\\mirdrosha\\mb17." + org + ".hairpinPlus20.fa");
		BufferedWriter bwPlus100 = OutputUtilities.openOutput("mirdrosha/mb17." + org + ".fa");
		File f = new File(twoBitFile);
		String curChr = null;

		LocatedGeneDb db = new LocatedGeneDb(TaxonomyUniverse.getHuman());

		TwoBitParser tbp = null;
		// If the 2bit file cannot be opened, both outputs are closed and nothing else is written.
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			bw.close();
			bwPlus100.close();
			return;
		}

		for (String mir : posDB.getIds()) {
			GenePositionInfo pos = posDB.getPosition(mir);
			// A chromosome that cannot be selected skips only that miRNA.
			if (pos.getChromosome() != curChr) {
				try {
					tbp.close();
					tbp.setCurrentSequence(pos.getChromosome());
				} catch (Exception exp) {
					System.err.println(exp.getMessage());
					continue;
				}
			}
			AbstractList<long[]> exons = new ArrayList<long[]>();
			exons.add(new long[] {pos.getStart(), pos.getEnd()});
			db.addGene(new LocatedGene(mir, pos, mir, mir, 0, 0, exons, new HashMap<>()));
			String str = tbp.loadFragment(pos.getStart() - 21, (int) pos.getLength() + 41);
			if (pos.getOrientation() == '-') {
				str = AnalyzeTissueConservation.getDNAReverseComplement(str);
			}
			String strExtend = null;
			// A failed wide fetch skips the miRNA before either of its records is written. A
			// failed narrow fetch above propagates its IOException instead.
			try {
				strExtend = tbp.loadFragment(pos.getStart() - 101, (int) pos.getLength() + 201);
				if (pos.getOrientation() == '-') {
					strExtend = AnalyzeTissueConservation.getDNAReverseComplement(strExtend);
				}				
			} catch (IOException exp) {
				System.out.println("Error fetching " + (pos.getStart() - 101) + " " + (pos.getLength() + 201));
				exp.printStackTrace();
				continue;
			}
			bw.write(">" + mir + "\n" + str.replace("T", "U") + "\n");
			bwPlus100.write(">" + mir + " pos=" + pos.toString() + "\n" + strExtend.replace("T", "U") + "\n");
		}
		LincUtils.writeBEDFile(db, "mirdrosha/" + org + ".mirbase.bed", "");
		bw.close();
		bwPlus100.close();
		try { tbp.closeParser(); } catch (Exception exp) { throw new IOException(exp); }
	}
	
	/**
	 * Turns tabular BLAST hits into GFF-style miRNA lines. It keeps only the first hit per query
	 * with 100.00% identity in column 2 and zero in column 4. Columns 8 and 9 are the subject
	 * start and end: their order gives the strand, and their min and max give the coordinates.
	 */
	public void reformatBLASTOutput(String filename, String outFile) throws IOException {
		Set<String> seen = new TreeSet<String>();
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			String mir = row[0];
			String chr = row[1];
			if (row[2].equals("100.00") && row[4].equals("0")) {
				if (!seen.contains(mir)) {
					seen.add(mir);
					int start = Integer.parseInt(row[8]);
					int end = Integer.parseInt(row[9]);
					bw.write(chr + "\t.\tmiRNA\t" + Math.min(start, end) + "\t" + Math.max(start, end) +
							 "\t.\t" + (start < end ? "+" : "-") + "\t.\tACC=\"MI\"; ID=\"" + mir + "\"\n");						
				}			
			}
		}
		bw.close();
	}
	
	public void analyzeSRSFs() throws IOException {
		analyzeCLIPAroundMiRNAs("SRSF3");
	}
	
	/**
	 * Splits count rows (chromosome, strand, position, reads) into plus and minus wig-style files.
	 * Plus rows span pos-1 to pos, and minus rows span pos+1 to pos+2 with the read count negated.
	 */
	public void prepareWig(String name) throws IOException {
		BufferedWriter bwPos =  OutputUtilities.openOutput("W:\\ucsctracks\\mm9\\srsf\\" + name + ".pos.wig");
		BufferedWriter bwNeg =  OutputUtilities.openOutput("W:\\ucsctracks\\mm9\\srsf\\" + name + ".neg.wig");
		for (String[] parts : OutputUtilities.readStringTable("mirdrosha/" + name + ".counts.txt", false)) {
			long pos = Long.parseLong(parts[2]);
			int reads = Integer.parseInt(parts[3]);
			if (parts[1].charAt(0) == '+') {
				bwPos.write(parts[0] + "\t" + (pos - 1) + "\t" + pos + "\t" + reads + "\n");					
			} else {
				bwNeg.write(parts[0] + "\t" + (pos + 1) + "\t" + (pos + 2) + "\t-" + reads + "\n");									
			}
		}
		bwPos.close();
		bwNeg.close();		
	}
	
	/**
	 * Places crosslink read positions around each selected mouse miRNA, relative to its pre-miRNA
	 * ends. It prints one line per miRNA, followed by genome-wide histograms of the strongest
	 * sites' offsets. The pre-miRNA is located by finding column 8 of the statistics row inside
	 * the stored hairpin-with-flank sequence.
	 */
	public void analyzeCLIPAroundMiRNAs(String name) throws IOException {
		int minReadsPerSite = 1;
		String famFile    = "mirdrosha/mb17.miFAM.dat";
		String datFile    = "mirdrosha/mb17.miRNA.dat";
		String posFile    = "mirdrosha/mb17.mm9.plus.gff";
		MirFamiliesDB famDB = new MirFamiliesDB(famFile, datFile);
		MirPositionsDB posDB = new MirPositionsDB(posFile, MirPositionsDB.FileFormat.MIRBASE, null, null, false, true);
		Set<String> selectedMirs = new HashSet<String>(OutputUtilities.readIds("mirdrosha/selectedMirs.txt"));
		String faFile = "mirdrosha/mm9.mb17.plus.fa";
		
		Map<String, Double> mir2expression = new HashMap<String, Double>();
		// Expression per hairpin sums the cloning counts of its matures, over all hairpins each
		// mature can come from. Rows with a count of zero are skipped.
		for (String[] parts : OutputUtilities.readStringTable("mirdrosha/P19.cloning.txt", true)){
			if (!parts[1].equals("0")) {
				for (String hairpin : famDB.getStemLoopsForMature(parts[0])) {
					CollectionUtil.incCountMapD(mir2expression, hairpin, Float.parseFloat(parts[1]));	
				}
			}

		}
		
		ExtendedMiRNASequenceDB db = new ExtendedMiRNASequenceDB(faFile, datFile, 4);

		BufferedWriter bwPres = OutputUtilities.openOutput("W:\\ucsctracks\\mm9.preMirs.bed");
		
		// per chromosome: [plus strand, minus strand] maps of 10kb bin -> position -> reads
		Map<String, Map<Long, Map<Long, Integer>>[]> bindMaps = 
				new HashMap<String, Map<Long, Map<Long, Integer>>[]>(); 
		// Sites are binned by position/10000; for example, 1234567 goes to bin 123, so the window
		// scan below only looks at a few bins. A repeated site overwrites the earlier count, and
		// sites below minReadsPerSite are dropped.
		for (String[] parts : OutputUtilities.readStringTable("mirdrosha/" + name + ".cdnas.txt", false)) {
			String chr = parts[0];
			if (!bindMaps.containsKey(chr)) {
				bindMaps.put(chr, new Map[] {
						new HashMap<Long, Map<Long, Integer>>(),
						new HashMap<Long, Map<Long, Integer>>()});
			}
			long pos = Long.parseLong(parts[2]);
			long bin = pos / 10000;
			int reads = Integer.parseInt(parts[4]);
			if (reads < minReadsPerSite) {
				continue;
			}
			if (parts[1].charAt(0) == '+') {
				if (!bindMaps.get(chr)[0].containsKey(bin)) {
					bindMaps.get(chr)[0].put(bin, new HashMap<Long, Integer>());
				}
				bindMaps.get(chr)[0].get(bin).put(pos, reads);
			} else {
				if (!bindMaps.get(chr)[1].containsKey(bin)) {
					bindMaps.get(chr)[1].put(bin, new HashMap<Long, Integer>());
				}
				bindMaps.get(chr)[1].get(bin).put(pos, reads);
			}
		}
		
		Map<String, String[]> mir2stats = new HashMap<String, String[]>();
		for (String[] parts : OutputUtilities.readStringTable("mirdrosha/mm9.allStats.txt", true)) {
			mir2stats.put(parts[0], parts);
		}
		
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(new File("lincs/mm9.2bit"));
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}

		
		Map<String, Set<String>> chr2mirs = new HashMap<String, Set<String>>();
		for (String mir : posDB.getIds()) {
			CollectionUtil.addToMultiMap(posDB.getPosition(mir).getChromosome(), mir, chr2mirs);
		}
		
		TreeMap<Long, Double> globalPoses3 = new TreeMap<Long, Double>(); 
		TreeMap<Long, Double> globalPoses5 = new TreeMap<Long, Double>(); 

		for (String chr : chr2mirs.keySet()) {
			try {
				tbp.close();
				tbp.setCurrentSequence(chr);
			} catch (Exception exp) {
				System.err.println(exp.getMessage());
				continue;
			}
			for (String mir : chr2mirs.get(chr)) {
				if (!selectedMirs.contains(mir)) {
					continue;
				}
				if (mir.equals("mmu-mir-15a")) {
					int i = 1;
				}
				ExtendedMiRNASequenceEntry entry = db.getEntry(mir);
				if (entry == null || !mir2stats.containsKey(mir)) {
					continue;
				}
				String[] stats = mir2stats.get(mir);
				String fseq = entry.getSeq();
				String pre = stats[8].replace("U", "T");
				// offset1 is the pre-miRNA start within the stored sequence, and offset2 is the
				// number of bases after its end. For example, a 110-base entry with a 60-base pre
				// at 20 gives an offset2 of 30. Both are -1 when the pre is not found.
				int offset1 = fseq.indexOf(pre);
				int offset2 = offset1 == -1 ? -1 : fseq.length() - offset1 - pre.length();
				GenePositionInfo pos = posDB.getPosition(mir);
				long start = -1;
				long end = -1;
				if (pos.getOrientation() == '+'){
					start = pos.getStart() + offset1 - 2;
					end = pos.getEnd() - offset2 - 1;
				} else {
					start = pos.getEnd() - offset1;
					end = pos.getStart() + offset2 - 1;					
				}
				bwPres.write(chr + "\t" + Math.min(start, end) + "\t" + Math.max(start, end) + 
						"\t" + mir + "\t1000\n");

				int myTotalBinds = 0;
				int myDownstreamBinds = 0;
				// Only reads within 20 bases of the precursor locus ends, on the miRNA's strand,
				// are examined.
				long extStart = pos.getStart() - 20;
				long extEnd = pos.get3End() + 20;
				long midPoint = (pos.getStart() + pos.getEnd()) / 2;
				long startBin = extStart / 10000;
				long endBin = extEnd / 10000;
				int maxPosReads = 0;
				TreeMap<Long, Integer> allPosesRel3 = new TreeMap<Long, Integer>();
				TreeMap<Long, Integer> allPosesRel5 = new TreeMap<Long, Integer>();
				int strandind = pos.getOrientation() == '+' ? 0 : 1;
				AbstractList<Long> maxRelPos3cleave = new ArrayList<Long>();
				AbstractList<Long> maxRelPos5cleave = new ArrayList<Long>();
				AbstractList<Long> maxPoses = new ArrayList<Long>();
				for (long bin = startBin; bin <= endBin; ++bin) {
					if (!bindMaps.get(pos.getChromosome())[strandind].containsKey(bin)) {
						continue;
					}
					for (long bindPos : bindMaps.get(pos.getChromosome())[strandind].get(bin).keySet()) {
						if (bindPos >= extStart && bindPos <= extEnd) {
							int reads = bindMaps.get(chr)[strandind].get(bin).get(bindPos);
							
							// Offsets of a site from the pre-miRNA 3' and 5' ends, signed along
							// the transcript. On '-' the subtraction is reversed, and each strand
							// uses fixed shifts.
							long relPos3cleave = Integer.MAX_VALUE;
							if (pos.getOrientation() == '+') {
								relPos3cleave = bindPos - (pos.get3End() - offset2);
							} else {
								relPos3cleave = pos.get3End() + offset2 - bindPos - 3;
								
							}
							long relPos5cleave = Integer.MAX_VALUE;
							if (pos.getOrientation() == '+') {
								relPos5cleave = bindPos - (pos.get5End() + offset1) + 1;
							} else {
								relPos5cleave = pos.get5End() - offset1 - bindPos - 2;
								
							}

							myTotalBinds += reads;
							// On either strand, reads past the 3' end of the pre-miRNA count as
							// downstream.
							if (pos.getOrientation() == '+' && relPos3cleave > 0) {
								myDownstreamBinds += reads;
							}
							if (pos.getOrientation() == '-' && relPos3cleave > 0) {
								myDownstreamBinds += reads;
							}
						
							// Tracks the sites with the most reads, keeping every tie.
							if (reads > maxPosReads) {
								maxPoses.clear();
								maxPoses.add(bindPos);
								maxPosReads = reads;
								maxRelPos3cleave.clear();
								maxRelPos5cleave.clear();
								
								maxRelPos3cleave.add(relPos3cleave);
								maxRelPos5cleave.add(relPos5cleave);

							} else if (reads == maxPosReads) {
								maxPoses.add(bindPos);
								maxRelPos3cleave.add(relPos3cleave);
								maxRelPos5cleave.add(relPos5cleave);
							}
							if (reads > 0) {
								allPosesRel3.put(relPos3cleave, reads);
								allPosesRel5.put(relPos5cleave, reads);
							}
						}
					}
				}
				long minRelPos3 = Integer.MAX_VALUE;
				for (long relPos3 : allPosesRel3.keySet()) {
					if (Math.abs(relPos3) < Math.abs(minRelPos3)) {
						minRelPos3 = relPos3;
					}
				}
				long minRelPos5 = Integer.MAX_VALUE;
				for (long relPos5 : allPosesRel5.keySet()) {
					if (Math.abs(relPos5) < Math.abs(minRelPos5)) {
						minRelPos5 = relPos5;
					}
				}
				// Each miRNA adds a total weight of 1 to the global histograms, split evenly over
				// its tied top sites; two ties add 0.5 each.
				if (maxPosReads >= minReadsPerSite) {
					float w = 1.0f / maxRelPos3cleave.size();
					for (long cpos : maxRelPos3cleave) {
						CollectionUtil.incCountMapD(globalPoses3, cpos, w);
					}
					for (long cpos : maxRelPos5cleave) {
						CollectionUtil.incCountMapD(globalPoses5, cpos, w);
					}
				}
				System.out.print(mir + "\t" + (mir2expression.containsKey(mir) ? mir2expression.get(mir) : 0) + "\t" +
						pos + "\t" + myTotalBinds + "\t" + myDownstreamBinds);
				AbstractList<String> seqs = new ArrayList<String>();
				boolean maxInWindow = false;
				try {
					for (long maxPos : maxPoses) {
						// Twelve bases of genome context around each top site. Fetch errors are
						// ignored, which leaves the list shorter.
						seqs.add(pos.getOrientation() == '+' ? tbp.loadFragment(maxPos - 6, 12) : 
							AnalyzeTissueConservation.getDNAReverseComplement(tbp.loadFragment(maxPos - 5, 12)));
					}
				} catch (Exception e) {}
				if (myTotalBinds > 0) {
					if (offset2 != -1) {
						System.out.print("\t" + maxRelPos3cleave);	
					} else {
						System.out.print("\tCan't locate pre-");
					}
					for (long maxRelPos : maxRelPos3cleave) {
						// YES when any top site lies 15 to 20 bases past the pre-miRNA 3' end.
						if (maxRelPos >= 15 && maxRelPos <= 20) {
							maxInWindow = true;
						}
					}
					System.out.print("\t" + allPosesRel5.toString());
					System.out.print("\t" + allPosesRel3.toString());
									
				} else {
					System.out.print("\t\t\t");
				}
				System.out.print("\t" + seqs.toString().toUpperCase());
				System.out.print("\t" + (stats[24].equals("1") ? "YES" : "NO") + "\t" + stats[23]);
				System.out.print("\t" + (maxInWindow ? "YES" : "NO"));
 				System.out.println("\t" + (seqs.isEmpty() ? "" : (1.0f / seqs.size())));
			}
		}
		bwPres.close();
		System.out.println("Relative to 3' end:");
		// The histograms print every offset from -100 to 100, with 0 for offsets never seen.
		for (long pos = -100; pos <= 100; ++pos) {
			if (!globalPoses3.containsKey(pos)) {
				System.out.println(pos + "\t" + 0);
			} else {
				System.out.println(pos + "\t" + globalPoses3.get(pos));
			}
		}
		System.out.println("Relative to 5' end:");
		for (long pos = -100; pos <= 100; ++pos) {
			if (!globalPoses5.containsKey(pos)) {
				System.out.println(pos + "\t" + 0);
			} else {
				System.out.println(pos + "\t" + globalPoses5.get(pos));
			}
		}
		
	}
	
	/**
	 * Returns the miRNAs that lie on the same strand as a multi-exon gene they overlap, without
	 * touching any of its exons. Single-exon genes are ignored.
	 */
	public Set<String> findIntronicMiRNAs() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.readBinary("rnaloc/mm9.combinedDB2.bin");
		genes.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), 
				"lincs/neuro/mm9.refseq_genes.032012.txt"));
		genes.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), 
				"lincs/neuro/mm9.ens_genes.032012.txt"));
		MirPositionsDB posDB = new MirPositionsDB("mirdrosha/mb17.mm9.plus.gff", MirPositionsDB.FileFormat.MIRBASE, null, null, false, true);
		Set<String> outSet = new HashSet<String>();
		for (String mir1 : posDB.getIds()) {
			GenePositionInfo pos1 = posDB.getPosition(mir1);
			for (LocatedGene gene : genes.getGenesByChr(pos1.getChromosome())) {
				if (gene.sizeExons() == 1) {
					continue;
				}
				if (gene.getOrientation() != pos1.getOrientation()) {
					continue;
				}
				if (gene.getOverlap(pos1) == 0) {
					continue;
				}
				if (gene.getExonOverlap(pos1.getStart(), pos1.getEnd()) > 0) {
					continue;
				}
				outSet.add(mir1);
			}
		}
		return outSet;
	}
	
	/**
	 * Returns every miRNA that has another on the same strand with its nearest ends within 10000
	 * bases. The compareTo test visits each unordered pair once. Example: one ending at 5000 and
	 * another starting at 12000 are 7000 apart, so both join.
	 */
	public Set<String> findClusteredMiRNAs() throws IOException {
		MirPositionsDB posDB = new MirPositionsDB("mirdrosha/mb17.mm9.plus.gff", MirPositionsDB.FileFormat.MIRBASE, null, null, false, true);
		Set<String> outSet = new HashSet<String>();
		for (String mir1 : posDB.getIds()) {
			for (String mir2 : posDB.getIds()) {
				if (mir1.compareTo(mir2) <= 0) {
					continue;
				}
				GenePositionInfo pos1 = posDB.getPosition(mir1);
				GenePositionInfo pos2 = posDB.getPosition(mir2);
				if (pos1.getOrientation() != pos2.getOrientation()) {
					continue;					
				}
				if (Math.min(Math.abs(pos1.getStart() - pos2.getEnd()), 
						Math.abs(pos1.getEnd() - pos2.getStart())) > 10000) {
					continue;
				}
				outSet.add(mir1);
				outSet.add(mir2);
			}
		}
		return outSet;
	}

	 /**
	  * Assigns each miRNA in the summary table to a category based on reads (at least 2 counts as
	  * expressed), the crosslink count and the downstream crosslink count. It then prints per
	  * category the mean of CNNC presence, reads, crosslinks at CNNC or at one C, clustering,
	  * intronic location and crosslinks.
	  */
	 public void analyzeSRp20Summary() throws IOException {
		 Set<String> clustered = findClusteredMiRNAs();
		 Set<String> intronic = findIntronicMiRNAs();
		 Map<String,float[]> statMap = new TreeMap<String,float[]>(); 
		 for (String[] vals : OutputUtilities.readStringTable("mirdrosha/srp20.txt", true))  {
			 String mir = vals[0]; 
			 float reads = Float.parseFloat(vals[1]);
			 int crosslinks = Integer.parseInt(vals[3]);
			 int dsCrosslinks = Integer.parseInt(vals[4]);
			 boolean cnnc = vals[9].equals("YES");
			 boolean isClustered = clustered.contains(mir);
			 boolean isIntronic = intronic.contains(mir);
			 // Column 8 is a context string. A CNNC is recognised when characters 3 and 6, or
			 // characters 2 and 5, are both C.
			 boolean crosslinkAtCNNC = !vals[8].equals("") && vals[8].charAt(3) == 'C' && vals[8].charAt(6) == 'C';
			 crosslinkAtCNNC |= !vals[8].equals("") && vals[8].charAt(2) == 'C' && vals[8].charAt(5) == 'C';
			 boolean crosslinkAtFirstC = !vals[8].equals("") && (vals[8].charAt(3) == 'C' ||  vals[8].charAt(2) == 'C');
			 boolean crosslinkAtSecondC = !vals[8].equals("") && (vals[8].charAt(6) == 'C' ||  vals[8].charAt(5) == 'C');
			 String cat = "Other";
			 if (reads >= 2)  {
				 if (crosslinks > 0) {
					 if (dsCrosslinks > 0) 
						 cat = "Expressed & Downstream Crosslink";
					 else
						 cat = "Expressed & Only upstream Crosslink";
				 } else {
					 cat = "Expressed without crosslink";
				 }
			 } else {
				 if (crosslinks > 0) {
					 cat = "Not expressed & Crosslinked";
				 } else {
					 cat = "Not expressed & No Crosslink";
				 } 
			 }
			 if (!statMap.containsKey(cat))
				 statMap.put(cat, new float[10]); 
			 statMap.get(cat)[0]++;
			 statMap.get(cat)[1] += (cnnc ? 1: 0);
			 statMap.get(cat)[2] += reads;
			 statMap.get(cat)[3] += (crosslinkAtCNNC ? 1: 0);
			 statMap.get(cat)[4] += ((!crosslinkAtCNNC && crosslinkAtFirstC) ? 1: 0);
			 statMap.get(cat)[5] += ((!crosslinkAtCNNC && crosslinkAtSecondC) ? 1: 0);
			 statMap.get(cat)[6] += (isClustered ? 1: 0);
			 statMap.get(cat)[7] += (isIntronic ? 1: 0);
			 statMap.get(cat)[8] += crosslinks;
			if (cat.equals("Expressed & Downstream Crosslink"))
				System.out.println(mir + "\t" + isClustered + "\t" + isIntronic);
		 }
		 System.out.println("Group\tmiRNAs\t% CNNC\tAverage reads\tFraction crosslinked at CNNC\tFraction crosslinked at CNNX\tFraction crosslinked at XNNC\tFraction clustered\tFraction intronic\tAverage crosslinks");
		 for (String cat : statMap.keySet()) {
			 float mtotal = statMap.get(cat)[0];
			 System.out.println(cat + "\t" + mtotal + "\t" + (statMap.get(cat)[1]/mtotal) + "\t" + 
					 (statMap.get(cat)[2]/mtotal) + "\t" +(statMap.get(cat)[3]/mtotal)+ "\t" +(statMap.get(cat)[4]/mtotal)+ "\t" +(statMap.get(cat)[5]/mtotal)+ "\t" + 
					 (statMap.get(cat)[6]/mtotal)+ "\t" +(statMap.get(cat)[7]/mtotal)+ "\t" +(statMap.get(cat)[8]/mtotal));
		 }
	 }
	 
	
	 
	 /**
	  * Tests CNNC starting at positions 15 to 18 of column 12 (column 13 for the human table)
	  * against 100000 shuffles.
	  */
	 public void compareToShuffledCNNC() throws IOException {
		 int col = 12;
		 int startPos = 15;
		 int endPos = 18;
		 Pattern cnnc = Pattern.compile("C..C");
		 int motifLen = 4;
		 int nShuffled = 100000;
		 compareToShuffled(col, col+1, startPos, endPos, cnnc, motifLen, nShuffled);
	 }
	 
	 /**
	  * Tests GU at position 12 of column 11 (column 12 for the human table).
	  */
	 public void  compareToShuffledUG() throws IOException {
		 int col = 11;
		 int startPos = 12;
		 int endPos = 12;
		 Pattern cnnc = Pattern.compile("GU");
		 int motifLen = 2;
		 int nShuffled = 100000;
		 compareToShuffled(col, col+1, startPos, endPos, cnnc, motifLen, nShuffled);
	 }
	 
	 /**
	  * Tests UGU or GUG starting at positions 21 to 23 of column 8, in every table.
	  */
	 public void  compareToShuffledLoopMotif() throws IOException {
		 int col = 8;
		 int startPos = 21;
		 int endPos = 23;
		 Pattern cnnc = Pattern.compile("(UGU)|(GUG)");
		 int motifLen = 3;
		 int nShuffled = 100000;
		 compareToShuffled(col, col, startPos, endPos, cnnc, motifLen, nShuffled);
	 }
	 
	 /**
	  * Runs the test on each species' statistics table and its shuffled file. Only the human table
	  * uses hsaCol.
	  */
	 public  void compareToShuffled(int col, int hsaCol, int startPos, int endPos, Pattern cnnc, int motifLen, int nShuffled) throws IOException {
		 compareToShuffled("Human", "mirdrosha/allStats.txt", "W:\\researcher\\mirdrosha/allStats.txt." + (hsaCol)  + ".seqs.shuffled.fa.gz", hsaCol, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Danio rerio (Zebrafish)", "mirdrosha/dre.allStats.txt", "W:\\researcher\\mirdrosha/dre.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Anopheles gambiae (Mosquito)", "mirdrosha/aga.allStats.txt", "W:\\researcher\\mirdrosha/aga.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Daphnia pulex", "mirdrosha/dpu.allStats.txt", "W:\\researcher\\mirdrosha/dpu.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Brugia malayi", "mirdrosha/bma.allStats.txt", "W:\\researcher\\mirdrosha/bma.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Drosophila melanogaster", "mirdrosha/dm3.allStats.txt", "W:\\researcher\\mirdrosha/dm3.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Ciona intestinalis", "mirdrosha/cin.allStats.txt", "W:\\researcher\\mirdrosha/cin.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Lottia gigantea", "mirdrosha/lgi.allStats.txt", "W:\\researcher\\mirdrosha/lgi.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Capitella teleta", "mirdrosha/cte.allStats.txt", "W:\\researcher\\mirdrosha/cte.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Ascaris suum", "mirdrosha/asu.allStats.txt", "W:\\researcher\\mirdrosha/asu.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Schmidtea mediterranea", "mirdrosha/sme.allStats.txt", "W:\\researcher\\mirdrosha/sme.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Caenorhabditis elegans", "mirdrosha/ce9.allStats.txt", "W:\\researcher\\mirdrosha/ce9.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Caenorhabditis briggsae", "mirdrosha/cbr.allStats.txt", "W:\\researcher\\mirdrosha/cbr.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Pristionchus pacificus", "mirdrosha/ppc.allStats.txt", "W:\\researcher\\mirdrosha/ppc.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
		 compareToShuffled("Nematostella vectensis", "mirdrosha/nve.allStats.txt", "W:\\researcher\\mirdrosha/nve.allStats.txt." + col  + ".seqs.shuffled.fa.gz", col, startPos, endPos, cnnc, motifLen, nShuffled);
	 }
	 
	 /**
	  * Counts the selected hairpins whose motif starts between startPos and endPos of the chosen
	  * column, then counts the same for each numbered shuffle, and prints an empirical p-value
	  * from StatUtils. The window is startPos up to endPos+motifLen, for example 15 to 22 for
	  * CNNC, so matches can start at 15 to 18. Sequences containing N, or too short for the
	  * window, are dropped.
	  */
	 public void compareToShuffled(String name, String filename, String shuffFile, int col, int startPos, int endPos, Pattern motif, int motifLen, int nShuffled) throws IOException {
		 String[][] selectedTable =  OutputUtilities.readStringTable(filename + ".selectedHairpins.txt", false);
		 Set<String> selectedIDs = new HashSet<String>();
		 for (String[] row : selectedTable) {
			 if (row[3] == null || row[3].equals("null"))
				 continue;
			 String id = row[0].equals("-") ? row[1] : row[3];
			 selectedIDs.add(id);
		 }
		 AbstractList<String> seqs = new ArrayList<String>();
		 Map<String, String> seqMap = new HashMap<String,String>();
		 AbstractList<String> names = new ArrayList<String>();
		 int actualMatches = 0;
		 int seqLen = 0;
		 Set<String> seenReal = new HashSet<String>();
		 String[][] table = OutputUtilities.readStringTable(filename, true);
		 int allSelected = 0;
		 BufferedWriter bw = OutputUtilities.openOutput(filename + "." + col + ".seqs.fa");
		 for (String vals[] : table) {
			if (!selectedIDs.contains(vals[0]))
				continue;
			seenReal.add(vals[0]);
			String seq = vals[col];
			if (seq.indexOf("N") > -1)
				continue;
			if (endPos + motifLen > seq.length())
					continue;
			allSelected++;
			String substr = seq.substring(startPos, endPos + motifLen);
			Matcher m = motif.matcher(substr);
			if (m.find())
				actualMatches++;
			bw.write(">" + vals[0] + "\n" + seq + "\n");
			names.add(vals[0]);
			seqs.add(seq);
			seqMap.put(vals[0], seq);
		 }
		 bw.close();
		 
		  // Need to execute "bsub python dinucShuffle.py 100 seqs.fa seqs.shuffled.fa"
		  System.out.println("bsub python dinucShuffle.py 100 " + filename + "." + col + ".seqs.fa " + filename + "." + col + ".seqs.shuffled.fa");
		  // rcounts[k] totals the motif hits of shuffle k over all selected hairpins, so the k
		  // read from a header must be below nShuffled. The file holds two lines per record, a
		  // header ">name|k" and a sequence, and each shuffled sequence must reach the window end.
		  float rcounts[] = new float[nShuffled];
		  BufferedReader br = OutputUtilities.openInput(shuffFile, OutputUtilities.CompressionType.GZIP);
		  String line =  br.readLine(); 
		  int count = 0;
		  int randoms = 0;
		  Set<String> seenRandom = new HashSet<String>();
		  while (line != null) {
			  if (count++ % 1000000 == 0)
				  System.out.println(count);
			  String seqLine = br.readLine();
			  // Header lines have the form ">name|shuffleIndex"
			  String seqName = line.substring(1).split("\\|")[0];
			  if (!selectedIDs.contains(seqName)) {
				  line =  br.readLine(); 
				  continue;
			  }
			  seenRandom.add(seqName);
			  int k = Integer.parseInt(line.substring(1).split("\\|")[1]);
			  String seq = seqMap.get(seqName);
			  String shuffled = seqLine;
			  String substr = shuffled.substring(startPos, endPos + motifLen); 
			  if (motif.matcher(substr).find()) {
				rcounts[k]++;
			  }
			  randoms++;
			  line =  br.readLine(); 
		  }
		  
		  // Reports selected hairpins that have no shuffled copies.
		  if (!CollectionUtil.getSubtraction(seenReal, seenRandom).isEmpty())
			  System.err.println(CollectionUtil.getSubtraction(seenReal, seenRandom));
		  
		  float rAverage = VecCalc.average(rcounts);
		  System.out.println(allSelected + "\t" + randoms);
		  float pval = StatUtils.calculateEmpiricPval(actualMatches,  rcounts, nShuffled, 1);
		  // A p-value of 0 is printed as less than 1/nShuffled.
		  String pvalStr = (pval == 0 ? "<" + (1f/nShuffled) : pval + "");
		  System.out.println(name + "\t" + actualMatches + "\t" + 100f * actualMatches/allSelected + "\t" + rAverage + "\t" + 100 * rAverage/allSelected  + "\t" +  pvalStr);
	 }
	 
	 public void analyzeMappedTags() throws IOException {
		  analyzeOliviaMappedTags("GTCG", "\\\\htdata.example\\solexa_lab\\user1\\unknwon-s_3_sequence.txt",
                  "\\\\htdata.example\\solexa_lab\\user1\\RT23_sorted.bam", "mirdrosha/RT23.txt");
	 }
	 
	 public void analyzeMappedTags(String tag, String inputFile, String bamFile) throws IOException {
		 throw new Error("Unresolved compilation problems: \n\tSAMFileReader cannot be resolved to a type\n\tSAMFileReader cannot be resolved to a type\n\tSAMRecord cannot be resolved to a type\n");
	 }
	 
	 
	 public void analyzeOliviaMappedTags(String tag, String inputFile, String bamFile, String outputFile) throws IOException {
		 throw new Error("Unresolved compilation problems: \n\tSAMFileReader cannot be resolved to a type\n\tSAMFileReader cannot be resolved to a type\n\tSAMRecord cannot be resolved to a type\n");
	 }
	  /**
	   * Writes hairpin, mature and seed sequences and coordinates of the human miRNAs
	   * @throws IOException
	   */
	  public void prepareForEran() throws IOException{
		  // For a GFF3 file, writes a record with a coordinate line for each hairpin (primary
		  // transcript rows) and for each mature, plus the seed taken from each mature. Starts are
		  // made 0-based by subtracting 1, the fragment length is end minus that start, and
		  // minus-strand sequences are reverse-complemented.
		  TwoBitParser tbp = null;
		  try {
			  tbp = new TwoBitParser(new File("rnaloc/hg19.2bit"));
		  } catch (Exception exp) {
			  exp.printStackTrace();
			  return;
		  }
	
		  
		  BufferedWriter bw = OutputUtilities.openOutput("mirdrosha/forEran.txt");
		  String chr = "";
		  for (String gffRow[] : OutputUtilities.readStringTable("mirdrosha/mb19.hsa.gff3", false)) {
			  if (gffRow[0].charAt(0) == '#')
				  continue;
			  // Switches the sequence source whenever the chromosome column changes; a failure
			  // aborts the run with an IOException.
			  if (!gffRow[0].equals(chr)) {
				  tbp.close();
				  try { tbp.setCurrentSequence(gffRow[0]); } catch (Exception exp) { throw new IOException(exp); }
				  chr = gffRow[0];
			  }
			  if (gffRow[2].equals("miRNA_primary_transcript")) {
				  String id = gffRow[8].split("Name=")[1];
				  bw.write(">" + id + "_hairpin\n");
				  bw.write(gffRow[0] + ":" + gffRow[3] + "-" + gffRow[4] + "(" + gffRow[6] + ")\n");
				  long start = Long.parseLong(gffRow[3]) - 1;
				  long end = Long.parseLong(gffRow[4]);
				  String seq = tbp.loadFragment(start, (int)(end-start)).toUpperCase();
				  if (gffRow[6].equals("-"))
					  seq = this.getDNAReverseComplement(seq);
				  bw.write(seq + "\n");
			  }
			  if (gffRow[2].equals("miRNA")) {
				  String id = gffRow[8].split("Name=")[1].split(";derives_from")[0];
				  bw.write(">" + id + "_mature\n");
				  long start = Long.parseLong(gffRow[3]) - 1;
				  long end = Long.parseLong(gffRow[4]);
				  bw.write(gffRow[0] + ":" + gffRow[3] + "-" + gffRow[4] + "(" + gffRow[6] + ")\n");
				  String seq = "";
				  if (gffRow[6].equals("-")) {
					  seq = tbp.loadFragment(start, (int)(end-start)).toUpperCase();
					  seq = this.getDNAReverseComplement(seq);
				  }
				 else
					 seq = tbp.loadFragment(start, (int)(end-start)).toUpperCase();
				  bw.write(seq + "\n");
				  bw.write(">" + id + "_seed\n");
				  String seed = "";
				  if (gffRow[6].equals("+"))
					  bw.write(gffRow[0] + ":" + (start+1) + "-" + (start+8) + "(" + gffRow[6] + ")\n");
				  else
					  bw.write(gffRow[0] + ":" + (end-8) + "-" + (end-1) + "(" + gffRow[6] + ")\n");
				  // The seed is characters 2 to 8 of the oriented mature, which are indices 1 to
				  // 7.
				  seed = seq.substring(1, 8);
				  bw.write(seed + "\n");
			  }

		  }
		  tbp.close();
		  bw.close();
	  }
	  
	  /**
	   * Only constructs an instance.
	   */
	  public static final void main(String[] args) throws IOException {
			new AnalyzeDrosha();
	}

	/**
	 * Counts for every motif
	 */
	protected class CountsSet {
		protected double cons[] = new double[500];
		protected double baseCons[][] = new double[500][4];
		protected double motifCons[][];
		protected AbstractList<Double> motifConsList[][];
		protected double totals[];
		protected double motifTotals[];
		protected int nucs[][];
		protected int motifCounts[][];
		protected int allNucs[];
		

		
		CountsSet() {
			motifCons = new double[500][motifs.length];
			motifConsList = new AbstractList[500][motifs.length];
			for (int i =0; i < motifConsList.length; i++)
				for (int j = 0; j < motifs.length; j++)
					motifConsList[i][j] = new ArrayList<Double>();
			totals = new double[500];
			motifTotals = new double[500];
			nucs = new int[500][4];
			motifCounts = new int[500][motifs.length];
			allNucs = new int[4];
		}
		
		/**
		 * Mean conservation at a position, which is NaN when the position was never observed.
		 */
		double getConsRatio(int pos) {
			return cons[pos]/totals[pos];
		}
	}
}
