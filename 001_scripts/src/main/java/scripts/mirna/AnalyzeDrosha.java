package scripts.mirna;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Pattern;

import pal.tree.Node;
import pal.tree.Tree;
import pal.tree.TreeTool;

import scripts.ScriptBase;

public class AnalyzeDrosha extends ScriptBase
{

	/**
	 * Coordinates of one miRNA inside its alignment. -1 means unset, and the NoGaps fields count
	 * bases with gap columns skipped. In writeFASTA, startFlank and endFlank are alignment columns
	 * with the end exclusive.
	 */
	protected class PositionsInAlignment
	{
		int startDroshaHairpin = -1;
		int endDroshaHairpin = -1;
		
		int startDroshaHairpinNoGaps = -1;
		int endDroshaHairpinNoGaps = -1;
		
		int startPreHairpin = -1;
		int endPreHairpin = -1;
		
		int startPreHairpinNoGaps = -1;
		int endPreHairpinNoGaps = -1;
				
		int startMature3PNoGaps = -1;
		int endMature3PNoGaps = -1;
		
		int start3PMature = -1;
		int end3PMature = -1;
		
		int startMature5PNoGaps = -1;
		int endMature5PNoGaps = -1;
		
		int start5PMature = -1;
		int end5PMature = -1;
		
		int matureArm = 0;
		
		int startFlank = -1;
		int endFlank = -1;
		
		/**
		 * '+' reads the flank forward; any other value, including the unset '?', is written as a
		 * reverse complement.
		 */
		char strand = '?';
	}
	
	
	int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
	/**
	 * Keys are the 16 uppercase dinucleotides only; a lowercase or gap pair has no index.
	 */
	Map<String, Integer> di2ind = initDi2Ind();
	public static final char[] dnaChars = {'A', 'T', 'G', 'C'};
	// Gapped dinucleotide motifs of length motifLength ('.' matches any base)
	String[] motifs = {"C...C", "C...A", "C...T", "C...G", "A...C", "T...C", "G...C", "G...G", "G...A", "G...T",
			"T...T", "T...A", "T...G", "A...A", "A...T", "A...G", "C..C.", "C..A.", "C..T.", "C..G.", "A..C.", "T..C.",
			"G..C.", "G..G.", "G..A.", "G..T.", "T..T.", "T..A.", "T..G.", "A..A.", "A..T.", "A..G.", "C.C..", "C.A..",
			"C.T..", "C.G..", "A.C..", "T.C..", "G.C..", "G.G..", "G.A..", "G.T..", "T.T..", "T.A..", "T.G..", "A.A..",
			"A.T..", "A.G..", "CC...", "CA...", "CT...", "CG...", "AC...", "TC...", "GC...", "GG...", "GA...", "GT...",
			"TT...", "TA...", "TG...", "AA...", "AT...", "AG..."};
	/**
	 * Every entry in motifs has this many characters: two fixed bases and three '.' wildcards.
	 */
	int motifLength = 5;
	/**
	 * Sized from motifs, so motifs must stay declared above this field or its length is read
	 * before it is set.
	 */
	Pattern[] patterns = new Pattern[motifs.length];
	

	/**
	 * Index is 4*i+j over the order A, T, G, C, so AA=0, AT=1, AC=3, TA=4 and CC=15.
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
	 * Memoized wrapper. The key is the sorted set's toString, so equal sets share a key whatever
	 * order they were built in. The key does not include the node, so a map should serve only one
	 * tree.
	 */
	public static double computeBranchLength(Node node, SortedSet<String> species,
			Map<String, Double> blsHash)
	{
		double bls = Double.NaN;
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
	 * Total branch length of the subtree that joins the named leaves. An internal node adds its
	 * own branch only when some selected leaf below it contributes, so unrelated clades cost
	 * nothing. An empty set, or leaves whose branches are all zero, give 0.
	 */
	public static double computeBranchLength(Node node, Set<String> species) 
	{
		if (node.isLeaf()) 
		{
			if (species.contains(node.getIdentifier().toString()))
				return node.getBranchLength();
			else return 0;
		}
		else
		{
			double dSum = 0;
			for (int i = 0; i < node.getChildCount(); i++)
				dSum += computeBranchLength(node.getChild(i), species);
			// The root's own branch length is added too, so a tree with a nonzero root branch
			// reports it in every nonzero result.
			if (dSum > 0) return dSum + node.getBranchLength();
			else return 0;
		}
	}
	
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
	
	
	public void analyzeElegansFamilies() throws IOException
	{
		MirFamiliesDB famDB = new MirFamiliesDB("mirdrosha/mb18.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
		
		// Prints families that have dme members and also hsa or mmu members, with their cel ids,
		// which print as "null" when absent.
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
	 * Joins the selected-hairpin table to the full stats table by id and writes id, the selected
	 * row's first column and column 8 of the full row, tab-separated.
	 */
	public void extractHairpinSequences(String file) throws IOException
	{
		String[][] fullTable = OutputUtilities.readStringTable(file, false);
		BufferedWriter bw = 
			OutputUtilities.openOutput(file + ".selectedHairpins.fa");
		Map<String, String[]> tableMap = new HashMap<String, String[]>();
		for (String[] row : fullTable)
		{
			// A repeated id keeps its last row.
			tableMap.put(row[0], row);
		}
		
		String[][] selectedTable = 
			OutputUtilities.readStringTable(file + ".selectedHairpins.txt", 
					false);
		for (String[] row : selectedTable)
		{
			// Rows with no value in column 3 are skipped even when column 1 would supply the id.
			if (row[3] == null || row[3].equals("null")) continue;
			// "-" in column 0 means the id is taken from column 1 instead of column 3.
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
	 * Every key of alignMap must also be in posMap, or the strand lookup throws.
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
			if (posAlign.strand == '+')
			{
				// Clamped because startFlank stays -1 when unset. Gap characters are dropped, so
				// the output is ungapped sequence.
				for (int i = Math.max(0, posAlign.startFlank); i < posAlign.endFlank; i++)
				{
					char c = seq.charAt(i);
					if (c == '-') continue;
					bw.write(String.valueOf(c));
				}
			}
			else
			{
				// Walking the columns backward and complementing each base yields the reverse
				// complement of the same flank.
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
	
	public static Tree loadHG19Tree() throws IOException
	{
		Tree tree = TreeTool.readTree(new FileReader("mirdrosha/vertebrate.tree"));
		// Each tree is rerooted on its reference genome's leaf before use, so root-based distances
		// start from that genome.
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
	public boolean hasHuman(Node node)
	{
		// Visits every child even after a match, because the results are combined with |= rather
		// than returned early.
		if (node.isLeaf() && node.getIdentifier().equals("hg18"))
			return true;
		
		boolean found = false;
		for (int i = 0; i < node.getChildCount(); i++)
			found |= hasHuman(node.getChild(i));
		
		return found;
	}
	
	/**
	 * A leaf's value includes the branch lengths of every node on its path, both the starting
	 * node's and the leaf's own. For example, a root branch of 0.1, an inner branch of 0.2 and a
	 * leaf branch of 0.3 give 0.6 with curDepth 0.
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
	 * Only uppercase Watson-Crick DNA pairs count. G-T wobble pairs, U and lowercase letters
	 * return false.
	 */
	public boolean areBasePairing(char c1, char c2)
	{
		if (c1 == 'A' && c2 == 'T' || c1 == 'T' && c2 == 'A' || 
				c1 == 'G' && c2 == 'C' || c1 == 'C' && c2 == 'G')
			return true;
		else return false;
	}
	

	
}
