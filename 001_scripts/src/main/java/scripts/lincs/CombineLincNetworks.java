package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.mirna.cons.AnalyzeTissueConservation;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Script for generating networks of lncRNAs miRNAs
 * Also contain routine for analyzing CLIP datasets
 *
 */
public class CombineLincNetworks {
	
	/**
	 * Do the actual combination of a two-level map of evidences between all pairs of miRNA and lncRNA 
	 * by adding the pairs listed in a file to this object
	 * 
	 * @param map - a two-level map whose key for the outside level is the miRNA name and the inside level is the lncRNA name
	 * It maps to an int array (one position per edge source) for a single lncRNA-miRNA pair
	 * Each position in the array contains -1 (no information), 0 (non-edge) or 1 (edge) for that source
	 * @param filename
	 * @param numSources - number of edge sources used
	 * @param ind - index of the source we're now working on
	 * @param lincFirst - indicates whether the first column in this file contains lncRNA name (rather than miRNAs)
	 * @param val - the value (0 or 1) that we are going to add to the matrix using this file
	 * @param allMirs - collection of all miRNAs  
	 * @param allLincs - collection of all lncRNAs
	 * @return the number of rows read from the file
	 * @throws IOException 
	 */
	public int updateBasedOnFile(Map<String, Map<String, int[]>> map, String filename, int numSources, 
			int ind, boolean lincFirst, int val, Set<String> allMirs, Set<String> allLincs) throws IOException {
		int found = 0;
		String[][] table = OutputUtilities.readStringTable(filename, false);
		for (String[] row: table){
			// lincFirst selects the column order: when true the lncRNA is in column 0 and the
			// miRNA in column 1.
			String mir = lincFirst ? row[1] : row[0];
			String target = lincFirst? row[0] : row[1];
			
			if (!map.containsKey(mir)){
				map.put(mir, new TreeMap<String, int[]>());
			} 
			if (!map.get(mir).containsKey(target)){
				int[] newVals = new int[numSources];
				// Every other source starts at -1, so a pair first seen in one source reads as "no
				// information" for all the rest.
				Arrays.fill(newVals, -1);
				map.get(mir).put(target, newVals);
			}
			
			// A later write to the same source index overwrites an earlier one. For a given index
			// the last file read decides the pair's value.
			map.get(mir).get(target)[ind] = val;
			// The non-edge pass passes null here, so the returned miRNA and lncRNA counts come
			// only from the edge file. allLincs must be non-null whenever allMirs is.
			if (allMirs != null){
				allMirs.add(mir);
				allLincs.add(target);
			}
			found++;
		}
		return found;
	}
	
	
	/**
	 * Update the network based on two input files 
	 * 
	 * @param map
	 * @param filename
	 * @param nonFilename
	 * @param numSources
	 * @param ind
	 * @param lincFirst
	 * @return an int array containing the number of updated edges, non-edges plus the number of all miRNAs in this dataset
	 *  and the number of all lncRNA targets
	 * @throws IOException
	 */
	public int[] updateNetwork(Map<String, Map<String, int[]>> map, String filename, String nonFilename, int numSources, int ind, boolean lincFirst) throws IOException
	{
		int non = 0;
		int yes = 0;
		Set<String> allMirs = new HashSet<String>();
		Set<String> allLincs = new HashSet<String>();
		
		// The non-edge file is read before the edge file so that a pair listed in both ends as 1
		// (edge) for this source.
		if (nonFilename != null){
			// Non-edge files are always read with the miRNA in the first column, whatever
			// lincFirst says for the edge file.
			non += this.updateBasedOnFile(map, nonFilename, numSources, ind, /*lincFirst*/ false, 0, null, null);
		}
		yes += this.updateBasedOnFile(map, filename, numSources, ind, lincFirst, 1, allMirs, allLincs);
		System.out.println(allMirs);
		return new int[] {yes, non, allMirs.size(), allLincs.size()};
	}
	
	/**
	 * Generates non-edges between each lincRNA and miRNAs that were flagged as highly expressed in PAR- and HITS-CLIP
	 * 
	 * @throws IOException
	 */
	public void generateCLIPNonEdges() throws IOException
	{
		LocatedGeneDb lincDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\labuser\\annotations\\hg18.Lab_lincs_erefseq.txt");
		
		Set<String> hekMirs = new TreeSet<String>(OutputUtilities.readIds("W:\\labuser\\annotations\\293_mirs.txt", 2));
		Set<String> helaMirs = new TreeSet<String>(OutputUtilities.readIds("W:\\labuser\\annotations\\HeLa_mirs.txt", 2));
		
		BufferedWriter bwPAR = OutputUtilities.openOutput("lincs/parCLIP.nonedges.txt");
		BufferedWriter bwHITS = OutputUtilities.openOutput("lincs/hitsCLIP.nonedges.txt");
		
		for (String chr: lincDB.getChrNames()){
			for (LocatedGene linc: lincDB.getGenesByChr(chr)){
				for (String mir: hekMirs){
					bwPAR.write(mir + "\t" + linc.getIdentifier() + "\n");
				}
				for (String mir: helaMirs){
					bwHITS.write(mir + "\t" + linc.getIdentifier() + "\n");
				}
			}
		}
		bwPAR.close();
		bwHITS.close();
	}
	
	
	public void generateConsevationNonEdges(String filename, String spec) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput("lincs/cons.nonedges.txt"); 
		
		// Taxonomy ids for the species counted as informants. An alignment needs at least three of
		// them and at least 100 non-gap bases to qualify.
		Set<String> species = new TreeSet<String>(Arrays.asList(new String[]{"9606", "10090", "9615", "10116"}));

		Map<String, MultipleAlignment> msas = MultipleAlignment.loadTargetScanAlignments(filename, OutputUtilities.CompressionType.UNCOMPRESSED,
				spec, false, null);
		
		int goodSeq = 0;
		for (String linc: msas.keySet()){
			MultipleAlignment msa = msas.get(linc);
			Set<String> ospecies = CollectionUtil.getOverlap(species,msa.getInformants().keySet());
			if (ospecies.size() < 3 || msa.getSeq().replace("-", "").length() < 100) 
				continue;
			goodSeq = goodSeq + 1;
			
			Collection<String> consFams = OutputUtilities.readIds("W:\\labuser\\TS\\cons_families.txt");
			// Each qualifying lncRNA gets a non-edge to every family listed in the file.
			for (String mir: consFams){
				bw.write(mir + "\t" + linc + "\n");
			}
		}
		bw.close();		
		System.out.println (goodSeq + " properly alignable lincs");
		bw.close();
	}
	

	/**
	 * Compute the number of edges common to two specific sources. Also compute the p-value.
	 * 
	 * @param map
	 * @param ind1
	 * @param ind2
	 */
	public void computeOverlap(Map<String, Map<String, int[]>> map, int ind1, int ind2){
		int valid = 0;
		int e1 = 0;
		int e2 = 0;
		int over = 0;
		for (String mir: map.keySet()){
			for (String target: map.get(mir).keySet()){
				int[] vec = map.get(mir).get(target);
				// Only pairs on which both sources have information form the background, so -1
				// entries never count as non-edges.
				if ((vec[ind1] == -1)||(vec[ind2] == -1)) continue;
				if (vec[ind1] == 1) e1++;
				if (vec[ind2] == 1) e2++;
				if ((vec[ind1] == 1)&&(vec[ind2] == 1)) over++;
				valid++;
			}	
		}
		// Hypergeometric test on valid pairs, e1 and e2 edge counts and their overlap. For
		// example, with valid=100, e1=10 and e2=20, the expected overlap is 10*20/100 = 2, so
		// over=5 gives a small p.
		double p = TailProbs.probHyperGeometric(valid, e1, e2, over);
		System.out.println(over + " common edges between " + ind1 + " and " + ind2 +  " p=" + p + " (" + valid + " valid edges " + e1 + "|" + e2 + ")");
	}

	
	
	/**
	 * Generate non-edges from rnaSeq datasets 
	 * 
	 * @throws IOException
	 */
	public void generateRNASeqNonEdges() throws IOException
	{
		String[][] table = OutputUtilities.readStringTable("W:\\labuser\\reports\\lincserefseq.human.exons.denovo.txt", true);
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/rnaSeq.nonedges.txt");
		
		for (String[] row: table){
			// Every lncRNA in the first column of the report gets non-edges to these two families.
			bw.write("miR-1/506\t" + row[0] + "\n");
			bw.write("miR-155\t" + row[0] + "\n");
		}
		bw.close();
	}
	
	
	/**
	 * This does all the analyses for the mouse lincRNAs: loading conservation, estimates of seed density and RNA-Seq data and combines them ot generate a final list
	 * 
	 * @throws IOException
	 */	
	public void operateMouse() throws IOException{
		String densEdgeFile = "lincs/mm9.finalLincs.seedDensity.edges.txt";
		String densNonEdgeFile = "lincs/mm9.finalLincs.seedDensity.nonedges.txt";
		String consFile = "W:\\labuser\\sequence\\mm9.finalLincs.30way.maf.hmrd.txt";
		
		String consNonFile = "lincs/cons.nonedges.txt";
		String rnaseqFile = "lincs/mm9.rnaseq.edges.txt";
		String rnaseqNonFile = "lincs/mm9.rnaseq.nonedges.txt";
		
		Map<String, Map<String, int[]>> map = new TreeMap<String, Map<String,int[]>>();
		int numSources = 3;
		// Source indices here are 0 conservation, 1 seed density and 2 RNA-Seq. numSources must
		// exceed the largest index.
		int[] consStats = this.updateNetwork(map, consFile, consNonFile, numSources, /*index*/0, true);
		System.out.println("Conservation: " + consStats[0] + " edges;" + consStats[1] + " non edges; " + consStats[2] + " mirs vs. " + consStats[3] + " lincs");

		int[] densStats = this.updateNetwork(map, densEdgeFile, densNonEdgeFile, numSources, /*index*/1, /*lincFirst*/false);
		System.out.println("Seed density: " + densStats[0] + " edges;" + densStats[1] + " non edges; " + densStats[2] + " mirs vs. " + densStats[3] + " lincs");

		int[] rnaseqStats = this.updateNetwork(map, rnaseqFile, rnaseqNonFile, numSources, /*index*/2, false);
		System.out.println("RNA-Seq: " + rnaseqStats[0] + " edges;" + rnaseqStats[1] + " non edges; " + rnaseqStats[2] + " mirs vs. " + rnaseqStats[3] + " lincs");

		System.out.println("Overlap between density and conservation");
		this.computeOverlap(map, 0, 1);
		
		System.out.println("Overlap between density and RNA-Seq");
		this.computeOverlap(map, 1, 2);

		System.out.println("Overlap between conservation and RNA-Seq");
		this.computeOverlap(map, 0, 2);
		
		this.generateOneNetwork("lincs/mouse.oneNetwork.txt", map);
	}
	

	
	/**
	 * This does all the analyses for the human lincRNAs: loading conservation, CLIP, array, RNA-Seq, and estimates of seed density and then combines them ot generate a final list
	 * 
	 * @throws IOException
	 */
	public void operateHuman() throws IOException
	{
		// Writes lincs/rnaSeq.nonedges.txt, which is read below for index 4, so it must run first.
		this.generateRNASeqNonEdges();
		
		this.generateCLIPNonEdges();
		
		String parClipFile = "W:\\labuser\\CLIP\\parClipReport.edges.txt";
		String hitsClipFile = "W:\\labuser\\CLIP\\hitsClipReport.edges.txt";
		String parClipNonFile = "lincs/parClip.nonedges.txt"; 
		String hitsClipNonFile = "lincs/hitsClip.nonedges.txt";
		
		String arrayFile = "W:\\labuser\\backup\\data\\Arrays\\edges.txt";
		String arrayNonFile = "W:\\labuser\\backup\\data\\Arrays\\nonedges.txt";
		
		String consFile = "W:\\labuser\\TS\\hg18.17way.lincsERefSeq.ts.cons.txt"; 
		String consNonFile = "lincs/cons.nonedges.txt";
		
		
		String rnaSeqEdgeFile = "lincs/rnaSeqEdges.txt";
		String rnaSeqNonEdgeFile = "lincs/rnaSeq.nonedges.txt";
		
	    String densEdgeFile = "lincs/seedDensity.edges.txt";
	    String densNonEdgeFile = "lincs/seedDensity.nonedges.txt";
	    int numSources = 6;
	    
	    Map<String, Map<String, int[]>> map = new TreeMap<String, Map<String,int[]>>();
	    // Source indices here are 0 conservation, 1 PAR-CLIP, 2 HITS-CLIP, 3 array, 4 RNA-Seq and
	    // 5 seed density. These must match the computeOverlap calls below.
	    int[] consStats = this.updateNetwork(map, consFile, consNonFile, numSources, /*index*/0, true);
		System.out.println("Conservation: " + consStats[0] + " edges;" + consStats[1] + " non edges; " + consStats[2] + " mirs vs. " + consStats[3] + " lincs");

		int[] parStats = this.updateNetwork(map, parClipFile, parClipNonFile, numSources, /*index*/1, false);
		System.out.println("PAR-CLIP: " + parStats[0] + " edges;" + parStats[1] + " non edges; " + parStats[2] + " mirs vs. " + parStats[3] + " lincs");

		int [] hitsStats = this.updateNetwork(map, hitsClipFile, hitsClipNonFile, numSources, /*index*/2, false);
		System.out.println("HITS-CLIP: " + hitsStats[0] + " edges;" + hitsStats[1] + " non edges; " + hitsStats[2] + " mirs vs. " + hitsStats[3] + " lincs");

		int[] arrayStats = this.updateNetwork(map, arrayFile, arrayNonFile, numSources, /*index*/3, false);
		System.out.println("Array: " + arrayStats[0] + " edges;" + arrayStats[1] + " non edges; " + arrayStats[2] + " mirs vs. " + arrayStats[3] + " lincs");


		int[] seqStats = this.updateNetwork(map, rnaSeqEdgeFile, rnaSeqNonEdgeFile, numSources, /*index*/4, false);
		System.out.println("RNA-Seq: " + seqStats[0] + " edges;" + seqStats[1] + " non edges; " +  seqStats[2] + " mirs vs. " + seqStats[3] + " lincs");

		int[] densStats = this.updateNetwork(map, densEdgeFile, densNonEdgeFile, numSources, /*index*/5, /*lincFirst*/false);
		System.out.println("Seed density: " + densStats[0] + " edges;" + densStats[1] + " non edges; " + densStats[2] + " mirs vs. " + densStats[3] + " lincs");
	
		
		/* ================================= overlap ===============================*/
		System.out.println("Overlap between array and RNA-Seq");
		this.computeOverlap(map, 3, 4);
		
		System.out.println("Overlap between conserved and array");
		this.computeOverlap(map, 0, 3);
		
		System.out.println("Overlap PAR-CLIP and HITS-CLIP");
		this.computeOverlap(map, 1, 2);
		
		System.out.println("Overlap between PAR-CLIP and conserved");
		this.computeOverlap(map, 1, 0);
		
		System.out.println("Overlap between HITS-CLIP and conserved");
		this.computeOverlap(map, 2, 0);
		
		System.out.println("Overlap between HITS-CLIP and array");
		this.computeOverlap(map, 2, 3);
		
		System.out.println("Overlap between PAR-CLIP and array");
		this.computeOverlap(map, 1, 3);
		
		System.out.println("Overlap between density and array");
		this.computeOverlap(map, 5, 3);
		
		System.out.println("Overlap between density and RNA-Seq");
		this.computeOverlap(map, 5, 4);
		/* ===============================================================*/
		
		
		generateOneNetwork("lincs/human.oneNetwork.txt", map);
	}
	
	
	/**
	 * Write a network to a file - print out the total and the expansion of all the evidences
	 * 
	 * @param filename
	 * @param map
	 * @throws IOException
	 */
	public void generateOneNetwork(String filename, Map<String, Map<String, int[]>> map) throws IOException
	{		
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		
		for (String mir: map.keySet()){
			for (String target: map.get(mir).keySet()){
				int[] vec = map.get(mir).get(target);			
				// Counts only sources that report an edge (1). Pairs with no positive source are
				// not written.
				int totalSources = 0;
				for (int val: vec)
					totalSources += (val == 1) ? 1 : 0;

				if (totalSources == 0)
					continue;
				
				// Each row holds the miRNA, the target, the positive count, then one field per
				// source, left empty for -1. For example, {1,-1,0} writes
				// "mir\ttarget\t1\t1\t\t0".
				bw.write(mir + "\t" + target + "\t" + totalSources);
				for (int k = 0; k < vec.length; k++){
					if (vec[k] > -1) bw.write ("\t" + vec[k]); 
					else bw.write("\t");
				}
				bw.write("\n");
			}	
		}
		bw.close();
	}
	
	
	public void analyzePARClip() throws IOException
	{
		Species species = TaxonomyUniverse.getHuman();
		
		int range = 100;
		
		LocatedGeneDb lincDB = LocatedGeneDb.generateDb(species, "W:\\labuser\\annotations\\hg18.refseq_genes.12202010.txt");
	    
	    lincDB.removeNonCoding(0);
	    lincDB = AnalyzeChromatinMarks.extractNonRedundantLoci(lincDB);
	    
	    this.analyzePARClip("W:\\labuser\\CLIP\\CCRs\\ALL_AGO_t2c_anchored_20_20FILTERED_IGF2BPs_75.fa", "W:\\ucsctracks\\AGO_ALL.CCRs.bed", lincDB, range);
	    this.analyzePARClip("W:\\labuser\\CLIP/CCRs/miR124_TRANSFECTION_t2c_anchored_20_20FILTERED_IGF2BPs_75.fa", "W:\\ucsctracks\\AGO_mir124.CCRs.bed", lincDB, range);
	    this.analyzePARClip("W:\\labuser\\CLIP/CCRs/miR7_TRANSFECTION_t2c_anchored_20_20FILTERED_IGF2BPs_75.fa", "W:\\ucsctracks\\AGO_mir7.CCRs.bed", lincDB, range);
	}
	
	
	/**
	 * This updates the number of PAR-CLIP 7- and 6-mer seed sites for the miRNA families
	 * 
	 * @param seq
	 * @param pat
	 * @param fam
	 * @param ref
	 * @param peak
	 * @param mir2counts
	 * @param target
	 * @param edges
	 * @return a description of the matched sites with their distance from the peak
	 */
	public String updateSeedCounts(String seq, Pattern pat, String fam, long ref, long peak, Map<String, Integer> mir2counts, LocatedGene target, Map<String, Map<LocatedGene, AbstractList<Long>>> edges)
	{
		Matcher match = pat.matcher(seq);
		String out = "";
		boolean find = match.find();
		while (find)
		{
			int pos = match.start();
			// The next search starts after the end of the current match, so matches never overlap.
			find = match.find(pos + match.group().length());

			if (!edges.containsKey(fam)) edges.put(fam, new HashMap<LocatedGene, AbstractList<Long>>());
			if (!edges.get(fam).containsKey(target)) edges.get(fam).put(target, new ArrayList<Long>());
			// Stores the site's genomic coordinate, with ref taken as the coordinate of seq's
			// first base.
			edges.get(fam).get(target).add(ref + pos);

			// Signed distance from the peak. For example, ref=1000, pos=12 and peak=1020 store
			// 1012 and print "[8]".
			out += fam + " [" + (peak - ref - pos) + "]";
			if (!mir2counts.containsKey(fam)) mir2counts.put(fam, 1);
			else mir2counts.put(fam, mir2counts.get(fam) + 1);
		}
			
		return out;
	}
	
	
	/**
	 * Load the mer6 and mer7 regexp for the miRNAs from the input file into appropriate maps
	 * 
	 * @param restrictFile
	 * @param mer7
	 * @param mer6
	 * @throws IOException
	 */
	public static void loadTargetPatterns(String restrictFile, Map<String, Pattern> mer7, Map<String, Pattern> mer6)
			throws IOException 
	{
		Map<String, AbstractList<String>> mirbase = new HashMap<String, AbstractList<String>>();
	
		Set<String> helaMirs = null;
		if (restrictFile != null)
			helaMirs = new HashSet<String>(OutputUtilities.readIds(restrictFile, 2));
		
		// Only rows with taxonomy id 9606 are kept. When restrictFile is given, the family must
		// also be listed there.
		for (String[] row: OutputUtilities.readStringTable("W:\\labuser\\TS\\human/miR_Family_Info.txt", true))
			if (row[2].equals("9606") && (helaMirs == null || helaMirs.contains(row[0]))){

				// The RNA seed is turned into DNA and reverse-complemented to match target
				// sequence. For example, seed GAGGUAG becomes GAGGTAG, whose reverse complement is
				// CTACCTC.
				String seed = row[1].replace("U", "T");
				String rev = AnalyzeTissueConservation.getDNAReverseComplement(seed);
				// The 7-mer pattern is the full reverse complement or its last six bases followed
				// by A. For the example above that is "CTACCTC|TACCTCA", and the 6-mer is
				// "TACCTC".
				mer7.put(row[0], Pattern.compile(rev + "|" + rev.substring(1) + "A"));
				mer6.put(row[0], Pattern.compile(rev.substring(1)));
			}
	}


	/**
	 * Overlap PAR-CLIP data with genes to show which are enriched for seed matches
	 * This generates a bed file with PAR-CLIP peaks 
	 * and an output listing all miRNA families target sites in a subset of genes / alternative splice forms / genomic regions
	 * 
	 * @param filename
	 * @param bedFile
	 * @param lincDB
	 * @param range
	 * @throws IOException
	 */
	public void analyzePARClip(String filename, String bedFile, LocatedGeneDb lincDB, 
			int range) throws IOException
	{
		/* Load miRNA families */
		
		Map<String, Pattern> mer6 = new HashMap<String, Pattern>();
		Map<String, Pattern> mer7 = new HashMap<String, Pattern>();
		
		loadTargetPatterns("W:\\labuser\\annotations\\293_mirs.txt", mer7, mer6);
		
		File f = new File("lincs/hg18.2bit");
		TwoBitParser tbp = null;
		try {
			// If the genome file cannot be opened, the stack trace is printed and the method
			// returns without writing any output.
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace(); 
			return;
		}
		
		/* Read the CLIP clusters */
		
		Map<String, Map<LocatedGene, AbstractList<Long>>> edges = new HashMap<String, Map<LocatedGene, AbstractList<Long>>>();
		
		BufferedWriter bedFileName = OutputUtilities.openOutput(filename + ".bed");
		BufferedWriter outFile = OutputUtilities.openOutput(filename + ".lincs.txt");
		
		String curChr = null;
		BufferedReader br = OutputUtilities.openInput(filename);
		// Clusters whose positions compare equal share a key, so only the last one read is kept.
		// Output follows the map's key order, not file order.
		Map<GenePositionInfo, Long> pos2peak = new TreeMap<GenePositionInfo, Long>();
		Map<GenePositionInfo, String> pos2seq = new TreeMap<GenePositionInfo, String>();

		LocatedGeneDb ccrs = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		// Each cluster is a header line with coordinates and T2C position, followed by a sequence line
		for (String line = br.readLine(); line != null; line = br.readLine()){
	     	// The header carries "COORDS=<chr><strand>:<start>\t<end>" followed by
	     	// "|T2C_position=...:<peak>". The chromosome is that token minus its final character,
	     	// which is the strand.
	     	String[] toks = line.split("\\|COORDS=");
			String[] toks2 = toks[1].split("\\|T2C_position=");
			String[] toks3 = toks2[0].split(":");
			
			// The sequence is the line right after each header, so the file must alternate header
			// and sequence lines.
			String seq = br.readLine();			
			String chr = toks3[0].substring(0, toks3[0].length() - 1);
			char strand = toks3[0].charAt(toks3[0].length() -1);
			long start = Long.parseLong(toks2[0].split(":")[1].split("\t")[0]);
			long end = Long.parseLong(toks2[0].split(":")[1].split("\t")[1]);
			
			long peak = Long.parseLong(toks2[1].split(":")[1]);
			
			// The fifth pipe-separated field of the header is used as the identifier, name and
			// description of the cluster.
			ccrs.addGene(chr, toks[0].split("\\|")[4], start, end, strand, toks[0].split("\\|")[4], toks[0].split("\\|")[4], 0L, 0L);
			
			GenePositionInfo pos = new GenePositionInfo(chr, start, end, strand);
			pos2seq.put(pos, seq);
			pos2peak.put(pos, peak);
		}
		
		int count = 0;
		int countIn = 0;
		
		int countMer7 = 0;
		int countMer6 = 0;
		
		Set<LocatedGene> genesWith = new HashSet<LocatedGene>();
		Map<String, Integer> mir27merCounts = new HashMap<String, Integer>();
		Map<String, Integer> mir26merCounts = new HashMap<String, Integer>();
		
		
		for (GenePositionInfo pos: pos2peak.keySet()){
			// The running cluster number is the BED name field, and every cluster gets score 100.
			bedFileName.write(pos.getChromosome() + "\t" + pos.getStart() + "\t" + pos.getEnd() + "\t" + count + "\t100\t" + pos.getOrientation() + "\n");
			long peak = pos2peak.get(pos);
			String chr = pos.getChromosome();
			String seq = pos2seq.get(pos);			
			
			boolean isIn = false;
			boolean withMer7 = false;
			boolean withMer6 = false;
			for (LocatedGene linc: lincDB.getGenesByChr(chr)){
				// Genes with property Flagged equal to "1" are skipped.
				if (linc.getProps().containsKey("Flagged") && linc.getProp("Flagged").equals("1")) continue;
				for (long[] exon: linc.getExons()){
					// The peak must fall in the half-open interval [exon start, exon end). A
					// cluster that lands in several genes is counted once for each of them.
					if (peak >= exon[0] && peak < exon[1]){
						String siteSeq = seq;
						
						String mir7Desc = "";
						String mir6Desc = "";
						for (String fam: mer6.keySet()){
							// Both patterns run over the whole cluster sequence, not just the
							// bases near the peak. Every 7-mer match contains the 6-mer pattern,
							// so a 7-mer site is counted in both count maps and stored twice in
							// edges.
							String mer7Str = this.updateSeedCounts(siteSeq, mer7.get(fam), fam, pos.getStart(), peak, mir27merCounts, linc, edges);
							String mer6Str = this.updateSeedCounts(siteSeq, mer6.get(fam), fam, pos.getStart(), peak, mir26merCounts, linc, edges);
							
							mir7Desc += mer7Str;
							mir6Desc += mer6Str;
							if (!mer7Str.equals("")) withMer7 = true;
							if (!mer6Str.equals("")) withMer6 = true;
							
						}
						outFile.write( linc.getIdentifier() + "\t" + linc.getPositionString() + "\t" + linc.getName() + "\t" + linc.getDescription() + "\t" + linc.getOrientation() + "\t" + pos.getOrientation() + "\t" + peak + "\t" + mir7Desc + "\t" + mir6Desc + "\n");
						isIn = true;
						genesWith.add(linc);
					}
				}
			}
			
			count++;
			if (isIn) countIn++;
			if (withMer7) countMer7++;
			if (withMer6) countMer6++;
		}
		
		bedFileName.close();
		outFile.close();
		br.close();
		try {
			tbp.closeParser();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		
		LincUtils.writeBEDFile(ccrs, bedFile, "");
		
		BufferedWriter bwMirCounts = OutputUtilities.openOutput(filename + ".mirCounts.txt");
		// Iterating the 6-mer counts covers every family, because any family with a 7-mer hit also
		// has a 6-mer hit. Families with no 7-mer hit get 0.
		for (String mir: mir26merCounts.keySet()){
			bwMirCounts.write(mir + "\t" + mir26merCounts.get(mir) + "\t" + (mir27merCounts.containsKey(mir) ? mir27merCounts.get(mir) : 0) + "\n") ;
		}
		bwMirCounts.close();
		
		System.out.println(String.format("%,d", countIn) + "\t" +  String.format("%,d", count) + "\tclusters overlap lincRNAs\t" +  String.format("%3.2f", 100.0f * countIn / count) + "%");
		System.out.println(String.format("%,d", countMer7) + "\t" +  String.format("%,d", countIn) + "\tclusters contain 7-mer\t" +  String.format("%3.2f", 100.0f * countMer7 / countIn) + "%");
		System.out.println(String.format("%,d", countMer6) + "\t" +  String.format("%,d", countIn) + "\tclusters contain 6-mer\t" +  String.format("%3.2f", 100.0f * countMer6 / countIn) + "%");
		System.out.println(String.format("%,d", genesWith.size()) + "\t" +  String.format("%,d", lincDB.size()) + "\tgenes contain a cluster\t" + String.format("%3.2f", 100.0f * genesWith.size() / lincDB.size()) + "%");
	}
	
	/**
	 * Runs only the PAR-CLIP analysis.
	 */
	public static final void main(String[] args) throws IOException {
		
		CombineLincNetworks script = new CombineLincNetworks();
		script.analyzePARClip();
	}
}
