package scripts.mirna;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptBase;

public class AnalyzeDrosha extends ScriptBase {
	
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
			 // Both checks guard against an empty field before charAt, but a non-empty field still
			 // needs at least 7 characters. The C pair is accepted at 3 and 6 or one position
			 // earlier at 2 and 5.
			 boolean crosslinkAtCNNC = !vals[8].equals("") && vals[8].charAt(3) == 'C' && vals[8].charAt(6) == 'C';
			 crosslinkAtCNNC |= !vals[8].equals("") && vals[8].charAt(2) == 'C' && vals[8].charAt(5) == 'C';
			 boolean crosslinkAtFirstC = !vals[8].equals("") && (vals[8].charAt(3) == 'C' ||  vals[8].charAt(2) == 'C');
			 boolean crosslinkAtSecondC = !vals[8].equals("") && (vals[8].charAt(6) == 'C' ||  vals[8].charAt(5) == 'C');
			 String cat = "Other";
			 // At least 2 reads counts as expressed. Downstream crosslinks are looked at only when
			 // there is some crosslink at all.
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
			 // Single-C counts exclude rows already counted as a full CNNC crosslink, so slots 3,
			 // 4 and 5 never count the same row twice.
			 statMap.get(cat)[4] += ((!crosslinkAtCNNC && crosslinkAtFirstC) ? 1: 0);
			 statMap.get(cat)[5] += ((!crosslinkAtCNNC && crosslinkAtSecondC) ? 1: 0);
			 statMap.get(cat)[6] += (isClustered ? 1: 0);
			 statMap.get(cat)[7] += (isIntronic ? 1: 0);
			 statMap.get(cat)[8] += crosslinks;
			if (cat.equals("Expressed & Downstream Crosslink"))
				System.out.println(mir + "\t" + isClustered + "\t" + isIntronic);
		 }
		 System.out.println("Group\tmiRNAs\t% CNNC\tAverage reads\tFraction crosslinked at CNNC\tFraction crosslinked at CNNX\tFraction crosslinked at XNNC\tFraction clustered\tFraction intronic\tAverage crosslinks");
		 // TreeMap keys print the categories in alphabetical order, not in the order they were
		 // first seen.
		 for (String cat : statMap.keySet()) {
			 // A category enters the map only when a row is counted, so mtotal is at least 1 and
			 // the ratios never divide by zero.
			 float mtotal = statMap.get(cat)[0];
			 System.out.println(cat + "\t" + mtotal + "\t" + (statMap.get(cat)[1]/mtotal) + "\t" + 
					 (statMap.get(cat)[2]/mtotal) + "\t" +(statMap.get(cat)[3]/mtotal)+ "\t" +(statMap.get(cat)[4]/mtotal)+ "\t" +(statMap.get(cat)[5]/mtotal)+ "\t" + 
					 (statMap.get(cat)[6]/mtotal)+ "\t" +(statMap.get(cat)[7]/mtotal)+ "\t" +(statMap.get(cat)[8]/mtotal));
		 }
	 }
	 
	
	 
	 public void compareToShuffledCNNC() throws IOException {
		 int col = 12;
		 int startPos = 15;
		 int endPos = 18;
		 Pattern cnnc = Pattern.compile("C..C");
		 int motifLen = 4;
		 int nShuffled = 100000;
		 compareToShuffled(col, col+1, startPos, endPos, cnnc, motifLen, nShuffled);
	 }
	 
	 public void  compareToShuffledUG() throws IOException {
		 int col = 11;
		 int startPos = 12;
		 int endPos = 12;
		 // startPos equals endPos and the window is exactly 2 bases, so GU must begin at position
		 // 12.
		 Pattern cnnc = Pattern.compile("GU");
		 int motifLen = 2;
		 int nShuffled = 100000;
		 compareToShuffled(col, col+1, startPos, endPos, cnnc, motifLen, nShuffled);
	 }
	 
	 public void  compareToShuffledLoopMotif() throws IOException {
		 int col = 8;
		 int startPos = 21;
		 int endPos = 23;
		 Pattern cnnc = Pattern.compile("(UGU)|(GUG)");
		 int motifLen = 3;
		 int nShuffled = 100000;
		 compareToShuffled(col, col, startPos, endPos, cnnc, motifLen, nShuffled);
	 }
	 
	 public  void compareToShuffled(int col, int hsaCol, int startPos, int endPos, Pattern cnnc, int motifLen, int nShuffled) throws IOException {
		 // The human table is read at hsaCol while the other species use col. For CNNC and GU the
		 // human column is one further right; the loop motif uses the same column for all.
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
	 
	 public void compareToShuffled(String name, String filename, String shuffFile, int col, int startPos, int endPos, Pattern motif, int motifLen, int nShuffled) throws IOException {
		 String[][] selectedTable =  OutputUtilities.readStringTable(filename + ".selectedHairpins.txt", false);
		 Set<String> selectedIDs = new HashSet<String>();
		 for (String[] row : selectedTable) {
			 // Rows with no fourth-column ID, either null or the text "null", are not selected.
			 // When the first column is "-", the second column supplies the ID.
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
			// Sequences with any N are skipped and are never written to the FASTA file.
			if (seq.indexOf("N") > -1)
				continue;
			// Rows whose sequence is too short for the window are dropped before counting, so
			// allSelected counts only sequences that were actually tested.
			if (endPos + motifLen > seq.length())
					continue;
			allSelected++;
			// The window runs from startPos to endPos + motifLen, so a match may start anywhere
			// from startPos to endPos and still lie wholly inside it. For CNNC that is 15 to 18,
			// giving substring(15, 22), 7 bases.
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
		  float rcounts[] = new float[nShuffled];
		  // This reads a shuffled file made beforehand; the command printed above is only shown
		  // and is not run here.
		  BufferedReader br = OutputUtilities.openInput(shuffFile, OutputUtilities.CompressionType.GZIP);
		  String line =  br.readLine(); 
		  int count = 0;
		  int randoms = 0;
		  Set<String> seenRandom = new HashSet<String>();
		  // Records come in pairs: a header line, then a sequence line.
		  while (line != null) {
			  // Progress is printed at records 1, 1000001, 2000001 and so on, because count is
			  // incremented after the test.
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
			  // The index after "|" selects which shuffle round gets the hit, so it must lie
			  // between 0 and nShuffled - 1.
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
		  
		  // This lists selected IDs that had real sequences but no shuffled copies.
		  if (!CollectionUtil.getSubtraction(seenReal, seenRandom).isEmpty())
			  System.err.println(CollectionUtil.getSubtraction(seenReal, seenRandom));
		  
		  float rAverage = VecCalc.average(rcounts);
		  System.out.println(allSelected + "\t" + randoms);
		  float pval = StatUtils.calculateEmpiricPval(actualMatches,  rcounts, nShuffled, 1);
		  // An empirical p-value of 0 is shown as a bound instead; with 100000 shuffles this
		  // prints "<1.0E-5".
		  String pvalStr = (pval == 0 ? "<" + (1f/nShuffled) : pval + "");
		  // If allSelected is 0, the float divisions print NaN or Infinity instead of throwing.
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
		  // If the 2bit file cannot be opened, nothing is written.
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
			  // The reader is closed and repositioned only when the chromosome changes between
			  // rows.
			  if (!gffRow[0].equals(chr)) {
				  tbp.close();
				  tbp.setCurrentSequence(gffRow[0]);
				  chr = gffRow[0];
			  }
			  if (gffRow[2].equals("miRNA_primary_transcript")) {
				  String id = gffRow[8].split("Name=")[1];
				  bw.write(">" + id + "_hairpin\n");
				  bw.write(gffRow[0] + ":" + gffRow[3] + "-" + gffRow[4] + "(" + gffRow[6] + ")\n");
				  // GFF coordinates are 1-based and inclusive. Subtracting 1 from the start gives
				  // a 0-based start with length end - start; for example, 3-5 becomes start 2,
				  // length 3.
				  long start = Long.parseLong(gffRow[3]) - 1;
				  long end = Long.parseLong(gffRow[4]);
				  String seq = tbp.loadFragment(start, (int)(end-start)).toUpperCase();
				  // Minus-strand fragments are reverse-complemented so they read 5' to 3'.
				  if (gffRow[6].equals("-"))
					  seq = this.getDNAReverseComplement(seq);
				  bw.write(seq + "\n");
			  }
			  if (gffRow[2].equals("miRNA")) {
				  // Mature names stop at ";derives_from", while hairpin names keep everything
				  // after "Name=".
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
				  // The seed is taken as mature bases 2 through 8, which is 7 characters.
				  seed = seq.substring(1, 8);
				  bw.write(seed + "\n");
			  }

		  }
		  tbp.close();
		  bw.close();
	  }
	  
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
			// The motif dimension takes its size from motifs, so that array must be set before a
			// CountsSet is built. Every per-position array has room for 500 positions.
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
		
		double getConsRatio(int pos) {
			// A position with zero totals gives NaN or Infinity.
			return cons[pos]/totals[pos];
		}
	}
	
	// Positions within the alignment of the miRNA
	protected class PositionsInAlignment {
		/**
		 * -1 marks a coordinate that has not been found yet, and '?' marks an unknown strand.
		 */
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
		int endFlank =-1;
		char strand = '?';
	}
}
