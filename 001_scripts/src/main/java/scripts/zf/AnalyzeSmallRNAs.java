/*
 * Annotates small-RNA sequencing reads and merges per-sample tag counts into tables. operate reads
 * one tab-separated count file and classifies each read in a fixed order: marker sequences, exact
 * mature miRNA, tRNA, snoRNA, rRNA, piRNA prefix, then trimmed or extended miRNA variants via
 * extractName. It writes a per-read annotated counts file and a miRNA-only file of sequence,
 * count, name and families, which combineTagCounts and groupByFamilies later merge across samples
 * into raw and normalised tables. loadMature2Mir builds the exact, end-trimmed and start-trimmed
 * lookup maps that extractDescription, extractDescriptionMap, extractName and scanForVariants
 * consult. analyzeTrimming and scanForVariants tabulate variant forms of chosen miRNAs, and main
 * dispatches on its first argument to the annotate, combine and trimming entry points.
 */
package scripts.zf;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirSequenceDB;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptBase;

/**
 * All the code for analyzing small RNA results.
 */
public class AnalyzeSmallRNAs extends ScriptBase {

    public void prepareRathiFastxCommands() throws IOException {
        for (String filename : OutputUtilities.readIds("/Volumes/user1/data/human/studyA/mergedFiles.txt")) {
            System.out.println("bsub -q all.q \"samtools view " + filename + " | htseq-count -q -s yes - " + "~/misc/annotations/hg19.combinedDB3.gtf >" + filename + ".comb_counts.txt\"");
        }


        for (String filename : OutputUtilities.readIds("/Volumes/user1/data/human/studyA/R1.list.txt")) {
            int pind = filename.indexOf("_001");
        }
        for (String filename : OutputUtilities.readIds("/Volumes/user1/data/human/studyA/R2.list.txt")) {
        }

    }

    
    /**
     * Lines in filesList starting with '#' are skipped, and each remaining id becomes
     * <id>.miRNA.txt, the miRNA file operate writes for that id. All of them go to groupByFamilies
     * with a normalisation threshold of 100, so a family gets a row in the .norm.txt table only
     * when its reads summed over all files reach 100.
     */
    public void analyzeTags(String filesList, String mbDir,
			                       String species, String outFile) throws IOException {
    	AbstractList<String> mirFileList = new ArrayList<String>();
    	AbstractList<String> countFileList = new ArrayList<String>();
        for (String filename : OutputUtilities.readIds(filesList)) {
            if (filename.charAt(0) == '#') {
            	continue;
            }
            mirFileList.add(filename + ".miRNA.txt");
            countFileList.add(filename + ".counts.txt");
        }

        String[] mirFileArr = new String[mirFileList.size()];
        mirFileList.toArray(mirFileArr);
        String[] countFileArr = new String[countFileList.size()];
        countFileList.toArray(countFileArr);
        groupByFamilies(mirFileArr, outFile, 100, mbDir, species);
    }

    /**
     * Same merge as analyzeTags, but ids are read from a fixed list and prefixed with a fixed
     * directory, human ("hsa") families are used, and the normalisation threshold is 1000.
     */
    public void analyzeRathiTags() throws IOException {
    	AbstractList<String> mirFileList = new ArrayList<String>();
    	AbstractList<String> countFileList = new ArrayList<String>();
        for (String filename : OutputUtilities.readIds("/Volumes/user1/data/human/studyA/uTagFiles.txt")) {
            if (filename.charAt(0) == '#') {
            	continue;
            }
            mirFileList.add("/Volumes/user1/data/human/studyA/" + filename + ".miRNA.txt");
            countFileList.add("/Volumes/user1/data/human/studyA/" + filename + ".counts.txt");
        }

        String[] mirFileArr = new String[mirFileList.size()];
        mirFileList.toArray(mirFileArr);
        String[] countFileArr = new String[countFileList.size()];
        countFileList.toArray(countFileArr);
        groupByFamilies(mirFileArr, "studyA_families.txt", 1000, "mirdrosha/", "hsa");
    }

    /**
     * Builds a printable name for an exact mature sequence. Names containing spec anywhere are
     * preferred; for example, with keys {dre-miR-7a, mmu-miR-7a} and spec "dre" the result is
     * "[dre-miR-7a]", while spec "gga" matches neither and gives both names sorted, "[dre-miR-7a,
     * mmu-miR-7a]". fams is an out-parameter that receives families of every name.
     */
    public String extractDescription(String seq, Map<String, Set<String>> mature2mir, String spec, Set<String> fams, MirFamiliesDB famDB) {
	    String name = null;
	    Set<String> dres = new TreeSet<String>();
	    // mature2mir.get(seq) must be non-null; every caller in this class checks containsKey
	    // before calling.
	    for (String mir : mature2mir.get(seq)) {
	        if (mir.indexOf(spec) >= 0) {
	            dres.add(mir);
	        }
		    // Families are collected from every miRNA sharing the sequence, not only those passing
		    // the species test, so fams can name families from other species.
		    for (String stemLoop : famDB.getStemLoopsForMature(mir)) {
			    String fam = famDB.getFamilyForId(stemLoop);
			    if (fam != null) {
			        fams.add(fam);
			    }
		    }
	    }
	    
	    if (!dres.isEmpty()) {
	        name = dres.toString();
	    } else {
	        name = mature2mir.get(seq).toString();
	    }
	    return name;
	}

    /**
     * Variant of extractDescription for the trimmed-sequence maps, whose values are the number of
     * bases removed. Each name is printed with that offset, e.g. "dre-miR-7a [2]". Species matches
     * are again preferred, and only the offsets of the chosen group are passed to incCountMap with
     * count.
     */
    public String extractDescriptionMap(String seq, Map<String, Map<String, Integer>> mature2mir, String spec, Set<String> fams, MirFamiliesDB famDB, Map<Integer, Integer> offsetCounts, int count) {
	    String name = null;
	    Set<String> dres = new TreeSet<String>();
	    Set<String> others = new TreeSet<String>();

	    Set<Integer> dreOffsets = new TreeSet<Integer>();
	    Set<Integer> otherOffsets = new TreeSet<Integer>();

	    // A single trimmed key can belong to several miRNAs with different offsets; each
	    // contributes its own name and offset.
	    for (String mir : mature2mir.get(seq).keySet()) {
	        if (mir.indexOf(spec) >= 0) {
	            dres.add(mir + " [" + mature2mir.get(seq).get(mir) + "]");
	            dreOffsets.add(mature2mir.get(seq).get(mir));
	        } else {
	        	others.add(mir + " [" + mature2mir.get(seq).get(mir) + "]");
	            otherOffsets.add(mature2mir.get(seq).get(mir));
	        }
	        for (String stemLoop : famDB.getStemLoopsForMature(mir)) {
	            String fam = famDB.getFamilyForId(stemLoop);
	            if (fam != null) {
	                    fams.add(fam);
	            }
	        }
	    }
	    
	    // When species matches exist, offsets of other species are left out of offsetCounts, so
	    // the tally follows the name that is returned.
	    if (!dres.isEmpty()) {
	        name = dres.toString();
	        for (int offset : dreOffsets) {
	            CollectionUtil.incCountMap(offsetCounts, offset, count);
	        }
	    } else {
	        name = others.toString();
	        for (int offset : otherOffsets) {
	            CollectionUtil.incCountMap(offsetCounts, offset, count);
	        }
	    }
	    return name;
	}

    // TODO move this MB-specific code somewhere where it belongs
	public void loadMature2Mir(MirSequenceDB seqDB, Map<String, Set<String>> mature2mir,
                               Map<String, Map<String, Integer>> matureEndTrim2mir,
                               Map<String, Map<String, Integer>> matureStartTrim2mir) {
	    // Fills the three caller-supplied maps from every miRNA in seqDB, with U replaced by T so
	    // keys compare directly with DNA-alphabet reads. mature2mir maps each full sequence to
	    // every name sharing it; matureEndTrim2mir maps each copy with 1 to 8 bases cut from the
	    // end to name and bases cut; matureStartTrim2mir does the same for bases cut from the
	    // start. Example: a 22-base mature adds end-trimmed keys of lengths 21 down to 14 with
	    // values 1 to 8. The maps are only added to, so callers pass fresh ones.
	    for (String mir : seqDB.getMiRNAs()) {
	        String seq = seqDB.getSequence(mir).replace("U", "T");
	        if (!mature2mir.containsKey(seq)) {
	            mature2mir.put(seq, new TreeSet<String>());
	        }
	        mature2mir.get(seq).add(mir);
	        for (int rem = 1; rem <= 8; rem++) {
	            String substr = seq.substring(0, seq.length() - rem);
	            if (!matureEndTrim2mir.containsKey(substr)) {
	                matureEndTrim2mir.put(substr, new TreeMap<String, Integer>());
	            }
	            matureEndTrim2mir.get(substr).put(mir, rem);
	        }
	        for (int rem = 1; rem <= 8; rem++) {
	            String substr = seq.substring(rem, seq.length());
	            if (!matureStartTrim2mir.containsKey(substr)) {
	                matureStartTrim2mir.put(substr, new TreeMap<String, Integer>());
	            }
	            matureStartTrim2mir.get(substr).put(mir, rem);
	        }
	    }
	}

	// TODO make simple marker matching separate from settings
	// TODO move this MB-specific code somewhere where it belongs
	public void operate(String mirdroshaRoot, String tRNAFile, String snoRNAFile, String rRNAFile, String piRNAFile,
			               String spec, String filename, String outFile, String miRNAfile,
			               boolean flipToks, boolean cutadapt) throws IOException {
	    // extractName only writes into stats when it is given a family, and operate passes null,
	    // so this array stays all zero here.
	    int[] stats = new int[5];

	    // The input is read line by line; the two writers receive every annotated read and the
	    // miRNA-only subset, and all three are closed at the end.
	    BufferedReader br = OutputUtilities.openInput(filename);
	    BufferedWriter bw = OutputUtilities.openOutput(outFile);
	    BufferedWriter bwMirs = OutputUtilities.openOutput(miRNAfile);
	    
	    // mirdroshaRoot is concatenated directly with the file names, so it must end with a path
	    // separator.
	    MirFamiliesDB famDB = new MirFamiliesDB(mirdroshaRoot + "mb18.miFam.dat",
	                                            mirdroshaRoot + "mb18.miRNA.dat");
	    
	    MirSequenceDB seqDB = new MirSequenceDB(mirdroshaRoot + "mb18.miRNA.dat", MirSequenceDB.FileFormat.MIRBASE);

	    // In each reference container, only the first sequence stored under each header is
	    // searched below.
	    BasicSequenceContainer tRNAs = new BasicSequenceContainer();
	    tRNAs.readSequences(tRNAFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer rRNAs = new BasicSequenceContainer();
		rRNAs.readSequences(rRNAFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		BasicSequenceContainer piRNAs = new BasicSequenceContainer();
		piRNAs.readSequences(piRNAFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		Set<String> piRNASet = new HashSet<String>();
		int piCount = 0;
		for (String header : piRNAs.getAllHeaders()) {
		    // Only using first 24 bp -- trimming off tags
			String piSeq = piRNAs.getSequence(header).iterator().next().getSeq().trim().replace("U", "T");
			// Math.min keeps entries shorter than 24 bases whole; identical prefixes collapse in
			// the set, so the printed set size can be below piCount.
			piRNASet.add(piSeq.substring(0, Math.min(piSeq.length(), 24)));
			++piCount;
		}
		System.out.println(piRNASet.size() + " piRNAs loaded from " + piCount + " entries");

		BasicSequenceContainer snoRNAs = new BasicSequenceContainer();
		snoRNAs.readSequences(snoRNAFile, OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer rRNARepeats = new BasicSequenceContainer();
		rRNARepeats.readSequences(rRNAFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		Map<String, Set<String>> mature2mir = new HashMap<String, Set<String>>();
	    Map<String, Map<String, Integer>> matureEndTrim2mir = new HashMap<String, Map<String, Integer>>();
	    Map<String, Map<String, Integer>> matureStartTrim2mir = new HashMap<String, Map<String, Integer>>();

	    // Built once per run; every read below is looked up in these maps.
	    loadMature2Mir(seqDB, mature2mir, matureEndTrim2mir, matureStartTrim2mir);
	    
	    // The total* variables add read counts, and the unique* variables count distinct input
	    // lines, one per sequence.
	    int totalMarker = 0;
	    int uniqueMarker = 0;
	    int totalUnknown = 0;
	    int uniqueUnknown = 0;
		int totalMiRNA = 0;
		int uniqueMiRNA = 0;
		int totalTRNA = 0;
		int uniqueTRNA = 0;
		int totalSNORNA = 0;
		int uniqueSNORNA = 0;
		int totalRRNA = 0;
		int totalPiRNA = 0;
		int uniqueRRNA = 0;
		int uniquePiRNA = 0;
		
	    String line = "";
	    Map<Integer, Integer> startOffsets = new TreeMap<Integer, Integer>();
	    Map<Integer, Integer> endOffsets = new TreeMap<Integer, Integer>();
	    // Lines with a count below 1 are dropped before any check.
	    int minCount = 1;
	    int lineCount = 0;

	    // A fixed two-slot buffer that Strings.splitIntoBuffer refills for each line.
	    String[] toks = new String[2];
	    while (line != null) {
	        line = br.readLine();
	        if (line == null) {
	            break;
	        }
	        boolean report = true;

	        Strings.splitIntoBuffer(line, "\t", toks);
	        // flipToks selects the column layout: true means count first and sequence second, the
	        // layout that combineTagCounts later reads back from this method's counts file.
	        int count = Integer.parseInt(toks[flipToks ? 0 : 1]);
	        if (!flipToks && toks.length > 2) {
	            count = Integer.parseInt(toks[3]);
	        }
	        if (count < minCount) {
	            continue;
	        }
	        
	        ++lineCount;
	        
	        
	        String seq = toks[flipToks ? 1: 0];

	        // Blank sequences are dropped without being written to either output.
	        if (seq.trim().equals("")) {
	            continue;
	        }

	        int tag;
	        // With cutadapt, the read is taken from the first column and cut before the first
	        // TCGTAT; lines lacking it are written as "No tag" and left out of every total.
	        if (cutadapt) {
	            tag = toks[0].indexOf("TCGTAT");
	            if (tag == -1) {
	                bw.write(line + "\tNo tag\n");
	                continue;
	            }
	            seq = toks[0].substring(0, tag);
	        }

	        if (seq.equals("AAAGTGCTATCAAGTTGGGGTAT")) {
	            int q = 1;
	        }

	        // Reads under 15 bases are written as too short and excluded from every total. This
	        // also means the one-base-trimmed core used in the reference searches below always has
	        // at least 13 bases.
	        if (seq.length() < 15) {
	            bw.write(line + "\tToo short " + seq + "\n");
	            continue;
	        }

	        // Markers = adaptors, tails, linkers
	        if (seq.indexOf("GCGTGTAGGGATCCAAA") > -1 ||
	             seq.indexOf("TAACGCGGCCGCTCTACAATAG") > -1 ||
	             seq.indexOf("GCCGCTCTACAATAGTGA") > -1 ||
	             seq.indexOf("GGAATTCT") > -1) {
	            // Containing any of the four sequences anywhere marks the read as a marker before
	            // any annotation, so such reads never count as miRNA.
	            bw.write(line + "\tMarker" + "\n");
	            totalMarker += count;
	            ++uniqueMarker;
	            continue;
	        }



	        // Filled by the description helpers with the families of every matched miRNA and
	        // written to the miRNA file.
	        Set<String> fams = new HashSet<String>();

	        String name = null;
	        // Stays -1 unless a reference search finds the read's core; a search that finds
	        // nothing also leaves -1, the value written for miRNA, piRNA and unknown reads.
	        int hitInd = -1;

	        // Exact miRNA matches are tested first, so a mature sequence that also occurs inside a
	        // tRNA or rRNA is still called miRNA.
	        if (mature2mir.containsKey(seq)) {
	            name = extractDescription(seq, mature2mir, spec, fams, famDB);
	            totalMiRNA += count;
	            ++uniqueMiRNA;
	        } else {
	        	// name is still null in this branch; the repeated null checks stop each later
	        	// class once an earlier one has matched.
	        	if (name == null) {
	        		for (String header : tRNAs.getAllHeaders()) {
	        			String tRNAseq = tRNAs.getSequence(header).iterator().next().getSeq();
	        			// The read minus its first and last base is looked for as a substring, so
	        			// one extra or different base at either end still hits. Example: a 20-base
	        			// read searches its 18-base core and hitInd is where that core starts in
	        			// the tRNA. The first matching header wins and its first space-separated
	        			// word becomes the name.
	        			hitInd = tRNAseq.indexOf(seq.substring(1, seq.length() - 1));
	        			if (hitInd > -1) {
	        			   name = header.split(" ")[0];
	                       totalTRNA += count;
	                       ++uniqueTRNA;
		        	       // report=false keeps tRNA, snoRNA, rRNA and piRNA reads out of the
		        	       // miRNA file while they are still written to the counts file.
		        	       report = false;
	        			   break;
	        			}
	        		}
	        	}
	        	if (name == null) {
	                for (String header : snoRNAs.getAllHeaders()) {
	                    String snoRNASeq = snoRNAs.getSequence(header).iterator().next().getSeq();
	                    hitInd = snoRNASeq.indexOf(seq.substring(1, seq.length() - 1));
	                    if (hitInd > -1) {
	                       // snoRNA hits keep the whole header as their name.
	                       name = header;
	                       totalSNORNA += count;
	                       ++uniqueSNORNA;
	                       report = false;
	                       break;
	                    }
	                }
	            }
	        	if (name == null) {
	        		for (String header : rRNAs.getAllHeaders()) {
	        			String rRNAseq = rRNAs.getSequence(header).iterator().next().getSeq();
	        			hitInd = rRNAseq.indexOf(seq.substring(1, seq.length() - 1));
	        			if (hitInd > -1) {
	        			   // All rRNA hits share one label, so the counts file does not record
	        			   // which rRNA entry matched.
	        			   name = "rRNA";
	                       totalRRNA += count;
	                       ++uniqueRRNA;
		        	       report = false;
	        			   break;
	        			}
	        		}
	        	}
	        	if (name == null) {
	        		for (String header : rRNARepeats.getAllHeaders()) {
	        			String rRNAseq = rRNARepeats.getSequence(header).iterator().next().getSeq();
	        			hitInd = rRNAseq.indexOf(seq.substring(1, seq.length() - 1));
	        			if (hitInd > -1) {
		        			
	        			   // Hits in this container add to the same rRNA totals as the container
	        			   // above but carry their own label.
	        			   name = "rRNA repeats";
	                       totalRRNA += count;
	                       ++uniqueRRNA;
		        	       report = false;
	        			   break;
	        			}
	        		}
	        	}
		        // Looked up by the same 24-base prefix used to build piRNASet: a 26-base read is
		        // tested on its first 24 bases, and a 20-base read on all 20.
		        if (name == null && piRNASet.contains(seq.substring(0, Math.min(seq.length(), 24)))) {
		        	name = "piRNA";
		            totalPiRNA += count;
		            ++uniquePiRNA;
		            report = false;
		        }
	            if (name == null) {
	                // Last resort: 3' or 5' extensions of 1 to 4 bases and 1 to 8 base trims of
	                // known matures. The null family and empty iStats keep extractName from
	                // tallying anything.
	                name = extractName(seq, 0, new int[0], mature2mir, matureEndTrim2mir,
	                                   matureStartTrim2mir, spec, famDB, stats, new int[0][], fams,
	                                   null, startOffsets, endOffsets);
	                if (name != null) {
	                    totalMiRNA += count;
	                    ++uniqueMiRNA;
	                }
	            }
	        }
	        // Reads matching nothing are counted as unknown and written with the name "null".
	        if (name == null) {
	            totalUnknown += count;
	            ++uniqueUnknown;
	        }

	        // Every classified read is written with its original columns, then name and hitInd, so
	        // in the flipped layout the name lands in column 3 and the hit index in column 4.
	        bw.write(line + "\t" + name + "\t" + hitInd + "\n");

	        // Each miRNA-file line is sequence, count, name, then each family followed by ';';
	        // groupByFamilies reads these four columns.
	        if (name != null && report) {
	            bwMirs.write(seq + "\t" + count + "\t" + name + "\t");
	            for (String fam : fams) {
	                bwMirs.write(fam + ";");
	            }
	            bwMirs.write("\n");
	        }

	    }
	    // Percentages of all counted reads; for example, marker 10, miRNA 70 and unknown 20 give
	    // 10.0, 70.0 and 20.0. If no read reached a category, total is zero and float division
	    // prints NaN.
	    int total = totalMarker + totalMiRNA + totalTRNA + totalSNORNA + totalRRNA + totalUnknown + totalPiRNA;
	    System.out.println("ID\tMarker\tmiRNA\ttRNA\tsnoRNA\trRNA\tpiRNA\tUnknown\tFrac.Marker\tFrac.miRNA\tFrac.tRNA\tFrac.snoRNA\tFrac.rRNA\tFrac.piRNA\tFrac.Unknown");
	    float fracMarker = 100f * totalMarker / total;
	    float fracMiRNA = 100 * (float)totalMiRNA / total;
	    float fracTRNA = 100 * (float)totalTRNA / total;
	    float fracSNORNA = 100 * (float)totalSNORNA / total;
	    float fracRRNA = 100 * (float)totalRRNA / total;
	    float fracPiRNA = 100 * (float)totalPiRNA / total;
	    float fracUnknown = 100 * (float)totalUnknown / total;
	    // The same percentages over distinct sequences instead of read counts.
	    int uniqueTotal = uniqueMarker + uniqueMiRNA + uniqueTRNA + uniqueSNORNA + uniqueRRNA + uniqueUnknown + uniquePiRNA;
	    float fracUniqueMarker = 100f * uniqueMarker / uniqueTotal;
	    float fracUniqueMiRNA = 100 * (float)uniqueMiRNA / uniqueTotal;
	    float fracUniqueTRNA = 100 * (float)uniqueTRNA / uniqueTotal;
	    float fracUniqueSNORNA = 100 * (float)uniqueSNORNA / uniqueTotal;
	    float fracUniqueRRNA = 100 * (float)uniqueRRNA / uniqueTotal;
	    float fracUniquePiRNA = 100 * (float)uniquePiRNA / uniqueTotal;
	    float fracUniqueUnknown = 100 * (float)uniqueUnknown / uniqueTotal;
	    // The two printed rows share one header: the first holds read totals, the second
	    // distinct-sequence counts.
	    System.out.println(filename + "\t" + totalMarker + "\t" + totalMiRNA + "\t" + totalTRNA + "\t" + totalSNORNA + "\t" + totalRRNA + "\t" + totalPiRNA + "\t" + totalUnknown + "\t" + fracMarker + "\t" + fracMiRNA + "\t" + fracTRNA + "\t" + fracSNORNA + "\t" + fracRRNA + "\t" + fracPiRNA + "\t" + fracUnknown + "\n");
	    System.out.println(filename + "\t" + uniqueMarker + "\t" + uniqueMiRNA + "\t" + uniqueTRNA + "\t" + uniqueSNORNA + "\t" + uniqueRRNA + "\t" + uniquePiRNA + "\t" + uniqueUnknown + "\t" + fracUniqueMarker + "\t" + fracUniqueMiRNA + "\t" + fracUniqueTRNA + "\t" + fracUniqueSNORNA + "\t" + fracUniqueRRNA + "\t" + fracUniquePiRNA + "\t" + fracUniqueUnknown +  "\n");

	    bw.close();
	    bwMirs.close();
	    br.close();
	}
 	
	/**
	 * Merges miRNA files written by operate into three tables. outFile has every family's total
	 * and per-file counts. .norm.txt has per-file percentages of each file's total, and only for
	 * families whose total reaches minTotalForNorm. .reads.txt has individual reads whose summed
	 * count reaches 100. Families with no member in species, according to famDB, are left out.
	 */
	public void groupByFamilies(String[] filenames, String outFile, int minTotalForNorm, String mbDir, String species) throws IOException {
	    MirFamiliesDB famDB = new MirFamiliesDB(mbDir + "mb18.miFam.dat",
	                                            mbDir + "mb18.miRNA.dat");
	
	    // The per-read threshold is fixed here and is separate from minTotalForNorm.
	    int minReadCount = 100;
	    // Per-file maps share their index with filenames; totals below uses the same index.
	    Map<String, Integer>[] famCounts = new Map[filenames.length];
	    Map<String, Integer>[] readCounts = new Map[filenames.length];
	    Map<String, String> read2fams = new HashMap<String, String>();
	    Map<String, String> read2desc = new HashMap<String, String>();
	
	    for (int k = 0; k < filenames.length; ++k) {
	        famCounts[k] = new HashMap<String, Integer>();
	        readCounts[k] = new HashMap<String, Integer>();
	    }
	
	    int[] totals = new int[famCounts.length];
	
	
	    for (int k = 0; k < filenames.length; ++k) {
	        BufferedReader br = OutputUtilities.openInput(filenames[k]);
	        String line = br.readLine();
	        String[] toks = new String[4];
	        while (line != null) {
	            Strings.splitIntoBuffer(line, "\t", toks);
	            int count = Integer.parseInt(toks[1]);
	            // A read's count is added to every family in its list, so a read in two families
	            // counts once for each family but only once in totals. Example: "fam1;fam2;" with
	            // count 5 adds 5 to each family. An empty family field yields the key "", which is
	            // skipped at output.
	            for (String fam : toks[3].split(";")) {
	                CollectionUtil.incCountMap(famCounts[k], fam, count);
	            }
	            CollectionUtil.incCountMap(readCounts[k], toks[0], count);
	            // When a read appears in several files, the families and description from the last
	            // file read are kept.
	            read2fams.put(toks[0], toks[3]);
	            read2desc.put(toks[0], toks[2]);
	
	            // totals include every line, even reads whose families are later dropped, so
	            // normalised values are shares of all reads in each miRNA file.
	            totals[k] += count;
	
	            line = br.readLine();
	        }
	        br.close();
	    }
	
	
	    Set<String> allFams = new HashSet<String>();
	    Set<String> allReads = new HashSet<String>();
	
	    for (int k = 0; k < filenames.length; ++k) {
	        allFams.addAll(famCounts[k].keySet());
	    }
	
	    BufferedWriter bwInd = OutputUtilities.openOutput(outFile + ".reads.txt");
	    BufferedWriter bw = OutputUtilities.openOutput(outFile);
	    BufferedWriter bwNorm = OutputUtilities.openOutput(outFile + ".norm.txt");
	
	    bw.write("Family\tTotal");
	    bwNorm.write("Family\tTotal");
	    bwInd.write("Read\tLength\tFamilies\tDescription\tTotal");
	    for (int k = 0; k < filenames.length; ++k) {
	        bw.write("\t" + filenames[k] + " reads");
	        bwNorm.write("\t" + filenames[k] + " norm.");
	        bwInd.write("\t" + filenames[k] + " reads\t" + filenames[k] + " norm.");
	    }
	    bw.write("\n");
	    bwNorm.write("\n");
	    bwInd.write("\n");
	
	    for (String fam : allFams) {
	        // Families named "" and families with no ids for the requested species are left out of
	        // both family tables.
	        if (fam.equals("") || famDB.getFamilyIds(fam, species) == null || famDB.getFamilyIds(fam, species).isEmpty()) {
	            continue;
	        }
	        bw.write(fam);
	
	        int allCount = 0;
	        for (int k = 0; k < famCounts.length; ++k) {
	            if (famCounts[k].containsKey(fam)) {
	                allCount += famCounts[k].get(fam);
	            }
	        }
	        bw.write("\t" + allCount);
	        // The raw table lists every kept family; the normalised table adds a row only when the
	        // family total reaches minTotalForNorm.
	        if (allCount >= minTotalForNorm) {
	            bwNorm.write(fam);
	            bwNorm.write("\t" + allCount);
	        }
	
	
	        for (int k = 0; k < famCounts.length; ++k) {
	            // A family absent from a file leaves an empty cell in the raw table and 0 in the
	            // normalised one.
	            bw.write("\t" + (famCounts[k].containsKey(fam) ? famCounts[k].get(fam) : ""));
	            if (allCount >= minTotalForNorm) {
	                // Example: 250 of a file's 10000 reads prints 2.50000.
	                bwNorm.write("\t" + String.format("%2.5f", 100f * (famCounts[k].containsKey(fam) ? (float)famCounts[k].get(fam) / totals[k] : 0f)));
	            }
	        }
	        bw.write("\n");
	        if (allCount >= minTotalForNorm) {
	            bwNorm.write("\n");
	        }
	
	    }
	
	    for (int k = 0; k < filenames.length; ++k) {
	        allReads.addAll(readCounts[k].keySet());
	    }
	    for (String read : allReads) {
	        int allCount = 0;
	        for (int k = 0; k < readCounts.length; ++k) {
	            if (readCounts[k].containsKey(read)) {
	                allCount += readCounts[k].get(read);
	            }
	        }
	        // Reads are filtered on their count summed over all files, not per file.
	        if (allCount >= minReadCount) {
	            bwInd.write(read + "\t" + read.length() + "\t" + read2fams.get(read) + "\t" + read2desc.get(read));
	            bwInd.write("\t" + allCount);
	
	            for (int k = 0; k < readCounts.length; ++k) {
	                bwInd.write("\t" +  (readCounts[k].containsKey(read) ? readCounts[k].get(read) : 0));
	                // The ternary promotes the count to float. A present read with 50 reads in a
	                // file totalling 999 gives 50/1000 = 0.05, and an absent read gets a
	                // pseudo-count of 1, giving 0.001.
	                bwInd.write("\t" +  ((readCounts[k].containsKey(read) ? readCounts[k].get(read) : 1f) / (totals[k] + 1)));
	            }
	            bwInd.write("\n");
	        }
	    }
	    
	    bw.close();
	    bwInd.close();
	    bwNorm.close();
	}
	
	/**
	 * Merges counts files written by operate (flipped layout) into one .reads.txt table of reads
	 * whose summed count is at least minReadCount, with per-file raw and normalised columns as in
	 * groupByFamilies.
	 */
	public void combineTagCounts(String[] filenames,
			                            String outFile,
	                                    int minReadCount) throws IOException {
		Map<String, Integer>[] readCounts = new Map[filenames.length];
	    Map<String, String> read2desc = new HashMap<String, String>();
	    Map<String, String> read2HitInd = new HashMap<String, String>();
	
	    for (int k = 0; k < filenames.length; ++k) {
	        readCounts[k] = new HashMap<String, Integer>();
	    }
	
	    int[] totals = new int[filenames.length];
	
	    for (int k = 0; k < filenames.length; ++k) {
	        BufferedReader br = OutputUtilities.openInput(filenames[k]);
	        String line = br.readLine();
	        String[] toks = new String[5];
	        while (line != null) {
	            Strings.splitIntoBuffer(line, "\t", toks);
	            // Column 0 is the count and column 1 the read; the annotation name and hit index
	            // follow in columns 2 and 3.
	            int count = Integer.parseInt(toks[0]);
	            CollectionUtil.incCountMap(readCounts[k], toks[1], count);
	            if (toks.length > 2) {
	                read2desc.put(toks[1], toks[2]);
	            }
	            // A hit index is stored only when present and not -1, and the last file read wins;
	            // reads without one get an empty cell.
	            if (toks.length > 3 && toks[3] != null && !toks[3].equals("-1")) {
	                read2HitInd.put(toks[1], toks[3]);
	            }
	            totals[k] += count;
	
	            line = br.readLine();
	        }
	        br.close();
	    }
	
	    Set<String> allReads = new HashSet<String>();
	
	    BufferedWriter bwInd = OutputUtilities.openOutput(outFile + ".reads.txt");
	    bwInd.write("Read\tLength\tDescription\tHitIndex\tTotal");
	    for (int k = 0; k < filenames.length; ++k) {
	        bwInd.write("\t" + filenames[k] + " reads\t" + filenames[k] + " norm.");
	    }
	    bwInd.write("\n");
	    for (int k = 0; k < filenames.length; ++k) {
	        allReads.addAll(readCounts[k].keySet());
	    }
	    for (String read : allReads) {
	        int allCount = 0;
	        for (int k = 0; k < readCounts.length; ++k) {
	            if (readCounts[k].containsKey(read)) {
	                allCount += readCounts[k].get(read);
	            }
	        }
	        // minReadCount applies to the sum over all files.
	        if (allCount >= minReadCount) {
	            bwInd.write(read + "\t" + read.length() + "\t" + read2desc.get(read) + "\t" + (read2HitInd.containsKey(read) ? read2HitInd.get(read) : ""));
	            bwInd.write("\t" + allCount);
	
	            for (int k = 0; k < readCounts.length; ++k) {
	                bwInd.write("\t" +  (readCounts[k].containsKey(read) ? readCounts[k].get(read) : 0));
	                // Same pseudo-count normalisation as groupByFamilies: count / (file total +
	                // 1), with 1 used when the read is missing from that file.
	                bwInd.write("\t" +  ((readCounts[k].containsKey(read) ? readCounts[k].get(read) : 1f) / (totals[k] + 1)));
	            }
	            bwInd.write("\n");
	        }
	    }
	    
	    bwInd.close();
	}

	/**
	 * Names a read that is not an exact mature sequence. It tries, in order, 3' extension, 5'
	 * extension, end trim and start trim, and stops at the first that matches. When fam is given
	 * and the match's families contain it, reads and each iReads entry are added to slots 1 to 5
	 * of stats and iStats, in the order listed by the index comment in scanForVariants. fams
	 * returns the families of the match.
	 */
	public String 	extractName(String seq, int reads, int[] iReads, Map<String, Set<String>> mature2mir, Map<String, Map<String, Integer>> matureEndTrim2mir, 
                                       Map<String, Map<String, Integer>> matureStartTrim2mir, String spec, 
	                                   MirFamiliesDB famDB, int[] stats, int[][] iStats, 
	                                   Set<String> fams, String fam, 
	                                   Map<Integer, Integer> startOffsets, Map<Integer, Integer> endOffsets) {
	    String name = null;
	
	    // name is still null here; each later stage runs only if every earlier one failed.
	    if (name == null) {
	        // Removes 1 to 4 trailing bases and stops at the first prefix that is an exact mature,
	        // so the shortest extension wins. Example: a 24-base read that is a 22-base mature
	        // plus "AA" fails at rem=1 and matches at rem=2, giving "[name] +AA".
	        for (int rem = 1; rem <= 4; rem++) {
	            String subseq = seq.substring(0, seq.length() - rem);
	            if (mature2mir.containsKey(subseq)) {
	                name = extractDescription(subseq, mature2mir, spec, fams, famDB) + " +" + seq.substring(seq.length() - rem);
	                // Tallies only when the match belongs to the expected family; a read from
	                // another family is named but not counted.
	                if (fam != null && fams.contains(fam)) {
	                    stats[1] += reads;
	                    for (int i = 0; i < iStats.length; i++) {
	                        iStats[i][1] += iReads[i];
	                    }
	                }
	                break;
	            }
	        }
	    }
	
	    if (name == null) {
	        // Removes 1 to 4 leading bases; a read of "G" followed by a mature is named "[name]
	        // G+".
	        for (int rem = 1; rem <= 4; rem++) {
	            String subseq = seq.substring(rem, seq.length());
	            if (mature2mir.containsKey(subseq)) {
	                name = extractDescription(subseq, mature2mir, spec, fams, famDB) + " " + seq.substring(0, rem) + "+";
	                if (fam != null && fams.contains(fam)) {
	                    stats[2] += reads;
	                    for (int i = 0; i < iStats.length; i++) {
	                        iStats[i][2] += iReads[i];
	                    }
	                }
	                break;
	            }
	        }
	    }
	
	    // The read equals some mature with 1 to 8 bases cut from its end; the offsets map is local
	    // to this call.
	    if (name == null && matureEndTrim2mir.containsKey(seq)) {
	        Map<Integer, Integer> myEndOffsets = new HashMap<Integer, Integer>();
	        name = extractDescriptionMap(seq, matureEndTrim2mir, spec, fams, famDB, myEndOffsets, reads) + " end trimmed";
	        if (fam != null && fams.contains(fam)) {
	            stats[3] += reads;
	            for (int i = 0; i < iStats.length; i++) {
	                iStats[i][3] += iReads[i];
	            }
	            
	        }
	    }
	
	    // The read equals some mature with 1 to 8 bases cut from its start.
	    if (name == null && matureStartTrim2mir.containsKey(seq)) {
	        Map<Integer, Integer> myStartOffsets = new HashMap<Integer, Integer>();
	        name = extractDescriptionMap(seq, matureStartTrim2mir, spec, fams, famDB, myStartOffsets, reads) + " start trimmed";
	        if (fam != null && fams.contains(fam)) {
	            
	            // A match that lies 1 to 3 bases into the mature counts as slot 4, and anything
	            // deeper as slot 5. Example: a read missing the mature's first 2 bases goes to
	            // slot 4, one missing 5 bases to slot 5.
	            if (myStartOffsets.containsKey(1) || myStartOffsets.containsKey(2) || myStartOffsets.containsKey(3)) {
	                stats[4] += reads;
	                for (int i = 0; i < iStats.length; i++) {
	                    iStats[i][4] += iReads[i];
	                }
	            } else {
	                stats[5] += reads;
	                for (int i = 0; i < iStats.length; i++) {
	                    iStats[i][5] += iReads[i];
	                }
	            }
	            
	        }
	    }

	    // Flag hits annotated to a family other than the expected one
	    if (fam != null && !fams.contains(fam) && !fams.isEmpty()) {
	        // fams is filled only when a stage matched, so an unmatched read is returned as null
	        // without this prefix.
	        name = "Wrong family: " + fams.toString() + " | " + name;
	    }

	    return name;
	}

	/**
	 * Joins several tab tables by their first column (the sequence) and writes, for each sequence,
	 * its count and its fraction of each file's total to a fixed output path, with the annotation
	 * name last.
	 */
	public void compareFiles(String[] filenames) throws IOException {
	    Map<String, List<String[]>>[] map2row = new Map[filenames.length];
	    long[] totals = new long[filenames.length];
	
	    Set<String> allSeqs = new HashSet<String>();
	
	    for (int k = 0; k < filenames.length; ++k) {
	        map2row[k] = new HashMap<String, List<String[]>>();
	        // The same sequence may appear on several rows of one file; all of them are kept and
	        // summed below.
	        for (String[] row : OutputUtilities.readStringTable(filenames[k], false)) {
	            if (!map2row[k].containsKey(row[0])) {
	                map2row[k].put(row[0], new ArrayList<String[]>());
	            }
	            map2row[k].get(row[0]).add(row);
	            allSeqs.add(row[0]);
	            if (!row[1].equals("")) {
	                totals[k] += Integer.parseInt(row[1]);
	            }
	        }
	    }
	    BufferedWriter bw = OutputUtilities.openOutput("zf/compareSmallRNAs.txt");
	
	
	    for (String seq : allSeqs) {
	        String name = null;
	        String line = seq;
	        for (int k = 0; k < filenames.length; ++k) {
	            if (map2row[k].containsKey(seq)) {
	                int totalCounts = 0;
	                for (String[] row : map2row[k].get(seq)) {
	                    // The name comes from rows with exactly three columns; across files the
	                    // last such row wins, and a sequence with none is written with "null".
	                    if (row.length == 3) {
	                        name = row[2];
	                    }
	                    totalCounts += Integer.parseInt(row[1]);
	                }
	                // Example: 40 reads in a file with total 8000 writes 40 and 0.005; a file
	                // lacking the sequence writes 0 and 0.
	                line = line + "\t" + totalCounts + "\t" + ((float)totalCounts / totals[k]);
	            } else {
	                line = line + "\t0\t0";
	            }
	        }
	        bw.write(line + "\t" + name + "\n");
	    }
	    
	    bw.close();
	
	}

	/**
	 * Tabulates 3' trimming and tailing of each spec mature miRNA across filenames, writing
	 * <spec>.trimming.txt. Reads are first kept only if they contain a 10-base core of some
	 * mature, then each mature is compared with its trimmed and tailed forms.
	 */
	public void analyzeTrimming(String spec, String[] filenames, boolean[] removeTags,
			                          String mirdroshaRoot) throws IOException {
		MirSequenceDB seqDB = new MirSequenceDB(mirdroshaRoot + "mb18.miRNA.dat", MirSequenceDB.FileFormat.MIRBASE);
	    HashSet<String> filter = new HashSet<String>();
	    for (String mir : seqDB.getMiRNAs()) {
	        // The species code is compared with the first three characters of the miRNA name,
	        // unlike the substring test used elsewhere.
	        if (!mir.substring(0, 3).equals(spec)) {
	            continue;
	        }
	        // The filter holds bases 3 to 12 of each mature, a 10-base window that trimmed and
	        // extended forms of the same miRNA keep.
	        filter.add(seqDB.getSequence(mir).replace("U", "T").substring(3, 13));
	    }
	    System.out.println("Built filter with " + filter.size());
	    Map<String, Integer>[] seq2count = new Map[filenames.length];
	
	    for (int k = 0; k < filenames.length; ++k) {
	        seq2count[k] = new HashMap<String, Integer>();
	        for (String[] row : OutputUtilities.readStringTable(filenames[k], false)) {
	            String seq = row[1];
	            boolean hasFilter = false;
	
	            // With tag removal, the read is cut at the first 'P' if present, otherwise before
	            // the first TCGTAT; reads with neither are dropped.
	            if (removeTags[k]) {
	                int ptag = row[1].indexOf("P");
	                if (ptag > -1) {
	                    seq = row[1].substring(0, ptag);
	                } else {
	                    int tag = row[1].indexOf("TCGTAT");
	                    if (tag == -1) {
	                        continue;
	                    }
	                    seq = row[1].substring(0, tag);
	                }
	            }
	            if (seq.length() < 15) {
	                continue;
	            }

                // Linear scan over every filter window for each read; one hit is enough.
                for (String fSeq : filter) {
                    if (seq.indexOf(fSeq) > -1) {
                        hasFilter = true;
                        break;
                    }
                }
	            if (!hasFilter) {
	                continue;
	            }
	            int count = Integer.parseInt(row[0]);
                if (!seq2count[k].containsKey(seq)) {
                    seq2count[k].put(seq, count);
                } else {
                    seq2count[k].put(seq, seq2count[k].get(seq) + count);
                }
	        }
	        System.out.println(seq2count[k].size() + " filtered sequences");
	    }
	
	    // Per-file totals count only reads exactly equal to a mature, so fracCount is a share of
	    // exact-mature reads, not of all reads.
	    int[] totalCounts = new int[filenames.length];
	    for (String mir : seqDB.getMiRNAs()) {
	        if (!mir.substring(0, 3).equals(spec)) {
	            continue;
	        }
	        String seq = seqDB.getSequence(mir).replace("U", "T");
	        for (int k = 0; k < filenames.length; ++k) {
	            if (seq2count[k].containsKey(seq)) {
	                totalCounts[k] += seq2count[k].get(seq);
	            }
	        }
	    }
	
	    BufferedWriter bw = OutputUtilities.openOutput(spec + ".trimming.txt");
	    for (String mir : seqDB.getMiRNAs()) {
	        if (!mir.substring(0, 3).equals(spec)) {
	            continue;
	        }
	        String seq = seqDB.getSequence(mir).replace("U", "T");
	        bw.write(mir + "\t" + seq);
	        for (int k = 0; k < filenames.length; ++k) {
	            if (!seq2count[k].containsKey(seq)) {
	                // Fourteen zero columns keep the row aligned with files where the mature was
	                // seen.
	                bw.write("\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0");
	            } else {
	                int count = seq2count[k].get(seq);
	                float fracCount = (float)count / totalCounts[k];
	                int countTrim1 = 0;
	                if (seq2count[k].containsKey(seq.substring(0, seq.length() - 1))) {
	                    countTrim1 = seq2count[k].get(seq.substring(0, seq.length() - 1));
	                }
	                // Percentages below are relative to the exact mature's count; e.g. 50
	                // one-base-trimmed reads against 200 exact ones gives 25.0.
	                float fracTrim1 = 100f * countTrim1 / count;
	
	                int countTrim2 = 0;
	                if (seq2count[k].containsKey(seq.substring(0, seq.length() - 2))) {
	                    countTrim2 = seq2count[k].get(seq.substring(0, seq.length() - 2));
	                }
	                float fracTrim2 = 100f * countTrim2 / count;
	
	                int countT = 0;
	                if (seq2count[k].containsKey(seq + "T")) {
	                    countT = seq2count[k].get(seq + "T");
	                }
	                int countA = 0;
	                if (seq2count[k].containsKey(seq + "A")) {
	                    countA = seq2count[k].get(seq + "A");
	                }
	                float fracA = 100f * countA / count;
	                float fracT = 100f * countT / count;
	
	                int trim1AndT = 0;
	                // The last base is replaced by T only when it is not already T; otherwise the
	                // replaced form equals the mature itself and exact reads would be counted
	                // again.
	                if (seq.charAt(seq.length() - 1) != 'T' &&
	                    seq2count[k].containsKey(seq.substring(0, seq.length() - 1) + "T")) {
	                    trim1AndT = seq2count[k].get(seq.substring(0, seq.length() - 1) + "T");
	                }
	                float fracTrim1AndT = 100f * trim1AndT / count;
	
	                int trim1AndA = 0;
	                if (seq.charAt(seq.length() - 1) != 'A' &&
	                    seq2count[k].containsKey(seq.substring(0, seq.length() - 1) + "A")) {
	                    trim1AndA = seq2count[k].get(seq.substring(0, seq.length() - 1) + "A");
	                }
	                float fracTrim1AndA = 100f * trim1AndA / count;
	
	                bw.write("\t" + count + "\t" + fracCount +
	                         "\t" + countTrim1 + "\t" + fracTrim1 +
	                         "\t" + countTrim2 + "\t" + fracTrim2 +
	                         "\t" + countT + "\t" + fracT +
	                         "\t" + countA + "\t" + fracA +
	                         "\t" + trim1AndT + "\t" + fracTrim1AndT +
	                         "\t" + trim1AndA + "\t" + fracTrim1AndA
	                        );
	            }
	        }
	        bw.write("\n");
	    }
	    bw.close();
	}

	/**
	 * Counts occurrences of AGCACTT in each sequence of a fixed FASTA file, prints headers with
	 * more than five, and then the number of sequences with at least one.
	 */
	public void findTargets() throws IOException {
	    BasicSequenceContainer seqs = new BasicSequenceContainer();
	    seqs.readSequences("\\\\fileserver.example\\solexa_lab3\\user1\\zf\\dr7\\sequence\\dr7.ens60.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
	
	    System.out.println("Finished reading " + seqs.size() + " sequences.");
	    Pattern pat = Pattern.compile("AGCACTT");
	
	    int seqsWithPat = 0;
	    int count = 0;
	    for (String header : seqs.getAllHeaders()) {
	        String seq = seqs.getSequence(header).iterator().next().getSeq();
	        Matcher seqMatch = pat.matcher(seq);
	        boolean hasMatch = false;
	        int matches = 0;
	        // find resumes after the end of each match, so occurrences are counted without
	        // overlap.
	        while (seqMatch.find()) {
	            matches++;
	        }
	        if (matches > 0) {
	            seqsWithPat++;
	        }
	        if (matches > 5) {
	            System.out.println(header + "\t" + matches);
	        }
	        int i = (count++) % 1000;
	    }
	    System.out.println(seqsWithPat + " sequences with pattern");
	}

	/**
	 * Dispatches on args[0]; without a recognised command nothing is run.
	 */
	public static final void main(String[] args) throws IOException {
	    AnalyzeSmallRNAs script = new AnalyzeSmallRNAs();
	    if (args.length > 0) {
	        // annotate expects: 1 the sample prefix, also used for the .counts.txt and .miRNA.txt
	        // outputs; 2 the miRBase directory; 3 to 6 the tRNA, snoRNA, rRNA and piRNA FASTA
	        // files; 7 the species code; 8 "true" or "false" for flipToks. Tag cutting is off.
	        if (args[0].equals("annotate")) {
	            script.operate(args[2], args[3], args[4], args[5], args[6], args[7], args[1], args[1] + ".counts.txt",
	            args[1] + ".miRNA.txt", Boolean.valueOf(args[8]), false);
	            return;
	        }

	        // combine_mirna expects a list of sample prefixes, the miRBase directory, the species
	        // code and the output file.
	        if (args[0].equals("combine_mirna")) {
	            script.analyzeTags(args[1], args[2], args[3], args[4]);
	            return;
	        }
	        // combine_tags turns each listed prefix into its .counts.txt file and merges them with
	        // the minimum summed count from args[3].
	        if (args[0].equals("combine_tags")) {
	        	AbstractList<String> files = new ArrayList<String>();
	            for (String id : OutputUtilities.readIds(args[1])) {
	                files.add(id + ".counts.txt");
	            }
	            String[] fileArr = new String[files.size()];
	            files.toArray(fileArr);
	            script.combineTagCounts(fileArr, args[2], Integer.parseInt(args[3]));  
	            return;
	        }
	        // analyze_trimming takes the species code and a list of tag-count files; tag removal
	        // is off for every file and miRBase files are read from mirdrosha/.
	        if (args[0].equals("analyze_trimming")) {
	            AbstractList<String> files = new ArrayList<String>();
	        for (String id : OutputUtilities.readIds(args[2])) {
	            files.add(id);
	        }
	        String[] fileArr = new String[files.size()];
	        files.toArray(fileArr);

	        boolean[] dummyArr = new boolean[fileArr.length];
	        Arrays.fill(dummyArr, false);

	        script.analyzeTrimming(args[1], fileArr, dummyArr, "mirdrosha/");
	        return;
	        }

	        
	    }
	    String[] filenames = new String[]{
	            "W:\\user1\\collab1\\ACAGTG-s_5_1_TagCount.txt",
	            "W:\\user1\\collab1\\ATCACG-s_5_1_TagCount.txt",
	            "W:\\user1\\collab1\\CGATGT-s_5_1_TagCount.txt",
	            "W:\\user1\\collab1\\GCCAAT-s_5_1_TagCount.txt",
	            "W:\\user1\\collab1\\TGACCA-s_5_1_TagCount.txt",
	            "W:\\user1\\collab1\\TTAGGC-s_5_1_TagCount.txt"};

	}

	/**
	 * Converts three fixed FASTA files into tag-count tables.
	 */
	public void convertFASTAToTagCounts() throws IOException {
	    convertFASTAToTagCounts("W:\\user1\\Mouse_smallRNA\\Human\\GSM518472_THP1_nuc.fasta.txt",
	                            "W:\\user1\\Mouse_smallRNA\\Human\\GSM518472_THP1_nuc.tags.txt");
	    convertFASTAToTagCounts("W:\\user1\\Mouse_smallRNA\\Human\\GSM518473_THP1_cyto.fasta.txt",
	                            "W:\\user1\\Mouse_smallRNA\\Human\\GSM518473_THP1_cyto.tags.txt");
	    convertFASTAToTagCounts("W:\\user1\\Mouse_smallRNA\\Human\\GSM518474_THP1_total.fasta.txt",
	     	                            "W:\\user1\\Mouse_smallRNA\\Human\\GSM518474_THP1_total.tags.txt");
	}

	/**
	 * Each FASTA header must hold the read count as its third '_'-separated token; a header such
	 * as "x_y_37" gives a count of 37. Only the first sequence under each header is written.
	 */
	public void convertFASTAToTagCounts(String inputFile, String outFile) throws IOException {
	    BasicSequenceContainer seqs = new BasicSequenceContainer();
	    seqs.readSequences(inputFile, OutputUtilities.CompressionType.UNCOMPRESSED);
	    BufferedWriter bw = OutputUtilities.openOutput(outFile);
	    for (String header : seqs.getAllHeaders()) {
	        String[] toks = header.split("_");
	        int count = Integer.parseInt(toks[2]);
	        bw.write(seqs.getSequence(header).iterator().next().getSeq() + "\t" + count + "\n");
	    }
	    bw.close();
	}





	/**
	 * Merges numbered replicate files for four fixed sample prefixes.
	 */
	public void combineMouseFiles() throws IOException {
	    combinedFiles("W:\\user1\\Mouse_smallRNA\\e12p5_", 4);
	    combinedFiles("W:\\user1\\Mouse_smallRNA\\e9p5_", 4);
	    combinedFiles("W:\\user1\\Mouse_smallRNA\\e7p5_", 4);
	    combinedFiles("W:\\user1\\Mouse_smallRNA\\ES", 2);
	}

	/**
	 * Merges tables in count, sequence, annotation layout into outFile and outFile.norm.txt,
	 * writing sequences whose total over all files is at least minTotal. Rows with fewer than
	 * three columns are skipped, and the annotation from the last file read is kept.
	 */
	public void combineFlippedFiles(String[] filenames, String outFile, int minTotal) throws IOException {
	    Map<String, Integer> totalCounts = new HashMap<String, Integer>();
	    Map<String, int[]> countMaps = new HashMap<String, int[]>();
	    int[] totals = new int[filenames.length];
	    Map<String, String> annotMap = new HashMap<String, String>();
	
	    for (int k = 0; k < filenames.length; ++k) {
	        for (String[] row : OutputUtilities.readStringTable(filenames[k], false)) {
	            if (row.length < 3) {
	                continue;
	            }
	            annotMap.put(row[1], row[2]);
	
	            int count = Integer.parseInt(row[0]);
	            totals[k] += count;
	            if (!totalCounts.containsKey(row[1])) {
	                totalCounts.put(row[1], count);
	            } else {
	                totalCounts.put(row[1], totalCounts.get(row[1]) + count);
	            }
	            if (!countMaps.containsKey(row[1])) {
	                countMaps.put(row[1], new int[filenames.length]);
	            }
	            countMaps.get(row[1])[k] = count;
	        }
	    }
	
	    AbstractList<Integer> cList = new ArrayList<Integer>();
	    AbstractList<String> sList = new ArrayList<String>();
	
	    for (String key : totalCounts.keySet()) {
	        sList.add(key);
	        cList.add(totalCounts.get(key));
	    }
	
	    // sList and cList are filled in the same loop, so index i in ranks refers to the same
	    // sequence in both lists.
	    int[] ranks = VecCalc.sortWithRanks(ListCalc.getComparableArr(cList));
	
	    BufferedWriter bw = OutputUtilities.openOutput(outFile);
	    BufferedWriter bwNorm = OutputUtilities.openOutput(outFile + ".norm.txt");
	    bw.write("Seq\tAnnot\tTotal");
	    bwNorm.write("Seq\tAnnot\tTotal");
	    for (String filename : filenames) {
	        bw.write("\t" + filename);
	        bwNorm.write("\t" + filename);
	    }
	    bw.write("\n");
	    bwNorm.write("\n");
	
	    // Rows are written by walking the result of sortWithRanks from its end.
	    for (int k = cList.size() - 1; k >= 0; --k) {
	        String seq = sList.get(ranks[k]);
	        if (totalCounts.get(seq) >= minTotal) {
	            bw.write(seq + "\t" + annotMap.get(seq) + "\t" + totalCounts.get(seq));
	            bwNorm.write(seq + "\t" + annotMap.get(seq) + "\t" + totalCounts.get(seq));
	            for (int j = 0; j < filenames.length; ++j) {
	                bw.write("\t" + countMaps.get(seq)[j]);
	                // Percentage of that file's total; a sequence missing from a file has 0 in its
	                // array and prints 0.0.
	                bwNorm.write("\t" + (100f * countMaps.get(seq)[j] / totals[j]));
	            }
	            bw.write("\n");
	            bwNorm.write("\n");
	        }
	    }
	
	    bw.close();
	    bwNorm.close();
	}

	/**
	 * Sums counts from prefix + "1.solexa" through prefix + number + ".solexa" (sequence, count)
	 * and writes the sums to prefix + ".solexa"; for example, prefix "e12p5_" with number 4 reads
	 * e12p5_1 to e12p5_4 and writes e12p5_.solexa.
	 */
	public void combinedFiles(String prefix, int number) throws IOException {
	    Map<String, Integer> counts = new HashMap<String, Integer>();
	    for (int k = 0; k < number; ++k) {
	        for (String[] row : OutputUtilities.readStringTable(prefix + (k + 1) + ".solexa", false)) {
	            int count = Integer.parseInt(row[1]);
	            if (!counts.containsKey(row[0])) {
	                counts.put(row[0], count);
	            } else {
	                counts.put(row[0], counts.get(row[0]) + count);
	            }
	        }
	    }
	    AbstractList<Integer> cList = new ArrayList<Integer>();
	    AbstractList<String> sList = new ArrayList<String>();
	
	    for (String key : counts.keySet()) {
	        sList.add(key);
	        cList.add(counts.get(key));
	    }
	    // Output order follows sortWithRanks walked from its end, as in combineFlippedFiles.
	    int[] ranks = VecCalc.sortWithRanks(ListCalc.getComparableArr(cList));
	
	    BufferedWriter bw = OutputUtilities.openOutput(prefix + ".solexa");
	    for (int k = cList.size() - 1; k >= 0; --k) {
	        String seq = sList.get(ranks[k]);
	        bw.write(seq + "\t" + counts.get(seq) + "\n");
	    }
	    bw.close();
	}

	/**
	 * Expands a table of sequence plus per-sample counts into one FASTA file per sample, repeating
	 * each sequence once per read.
	 */
	public void prepareFASTAFromGEOSeries(String inFile, String outFile, boolean hasHeader) throws IOException {
	    BufferedReader br = OutputUtilities.openInput(inFile);
	    String line = br.readLine();
	    // The first line fixes the number of samples; later rows are split into the same buffer.
	    String[] toks = line.split("\t");
	
	   BufferedWriter[] bw = new BufferedWriter[toks.length - 1];
	   for (int k = 0; k < bw.length; k++) {
	        bw[k] = OutputUtilities.openOutput(outFile + "_" + (k + 1) + ".fa");
	    }
	    // Without a header, the first line is also processed as data.
	    if (hasHeader) {
	        line = br.readLine();
	    }
	    while (line != null) {
	        Strings.splitIntoBuffer(line, "\t", toks);
	        String seq = toks[0];
	        for (int k = 1; k < toks.length; ++k) {
	            if (!toks[k].equals("")) {
	                int count = Integer.parseInt(toks[k]);
	                // Example: the row "ACGT\t3\t\t1" writes three ACGT records to _1.fa, none to
	                // _2.fa and one to _3.fa.
	                for (int j = 0; j < count; ++j) {
	                    bw[k - 1].write(">" + seq + "\n" + seq + "\n");
	                }
	            }
	        }
	        line = br.readLine();
	    }
	
	    for (int k = 0; k < bw.length; k++) {
	        bw[k].close();
	    }
	    br.close();
	
	}

	/**
	 * Chooses a fixed file set, linkers and thresholds for each dataset name and runs the
	 * per-miRNA scanForVariants on every matching miRNA, each dataset writing its own reads file
	 * and printing one summary row per miRNA with enough reads.
	 */
	public void scanForVariants(String species) throws IOException {
		MirSequenceDB seqDB = new MirSequenceDB("mirdrosha/mb18.miRNA.dat", MirSequenceDB.FileFormat.MIRBASE);
	    MirFamiliesDB famDB = new MirFamiliesDB("mirdrosha/mb18.miFam.dat", "mirdrosha/mb18.miRNA.dat");
	
	    // For mmu, minReadCount drops input lines under 10 reads, windows are 6 bases, and
	    // minCount keeps merged reads above 20; the other datasets pass 10 for the first two.
	    int minReadCount = 10;
	    int substr = 6;
	    int minCount = 20;
	    BufferedWriter bw;
	
	    // Starts the summary header; each dataset appends its per-file column names and ends the
	    // line.
	    System.out.print("miRNA\tFamily\tTotal\tTrimmed\tTrimmed %");
	    if (species.equals("mmu")) {
	        String[] filenames = new String[]{
	                "mir7/Mouse_smallRNA\\Brain.solexa",
	                "mir7/Mouse_smallRNA\\ES.solexa",
	                "mir7/Mouse_smallRNA\\e7p5_.solexa",
	                "mir7/Mouse_smallRNA\\e9p5_.solexa",
	                "mir7/Mouse_smallRNA\\e12p5_.solexa",
	                "mir7/Mouse_smallRNA\\ovary.solexa",
	                "mir7/Mouse_smallRNA\\testes.solexa",
	                "W:\\user1\\Mouse_smallRNA\\Brain\\Cerebellum.solexa",
	                "W:\\user1\\Mouse_smallRNA\\Brain\\Purkinje.solexa",
	                "W:\\user1\\Mouse_smallRNA\\Brain\\Camk2a.solexa",
	                "W:\\user1\\Mouse_smallRNA\\Brain\\Gad2.solexa",
	                "W:\\user1\\Mouse_smallRNA\\Brain\\Neocortex.solexa",
	                "W:\\user1\\Mouse_smallRNA\\Brain\\PV.solexa",
	                "W:\\user1\\Mouse_smallRNA\\Brain\\SST.solexa"};
	        for (int k = 0; k < filenames.length; k++) {
	            // The column name is the text between the last backslash and the last dot, e.g.
	            // "ES" for "...\\ES.solexa".
	            String name = filenames[k].substring(filenames[k].lastIndexOf('\\') + 1, filenames[k].lastIndexOf('.'));
	            System.out.print("\t" + name + " total" + "\t" + name + " trimmed" + "\t" + name + " trimmed %");
	        }
	        System.out.println();
	        bw = OutputUtilities.openOutput("mir7/mmu_nobrain.reads.txt");
	        for (String mir : seqDB.getMiRNAs()) {
	            // Only names containing both "miR" and the species code are scanned.
	            if (!mir.contains("miR") || !mir.contains("mmu")) {
	                continue;
	            }
	            boolean proper = false;
	            // A mouse miRNA is kept only if one of its families also has human members; the
	            // human dataset below applies the reverse test.
	            for (String stemLoop : famDB.getStemLoopsForMature(mir)) {
                    String fam = famDB.getFamilyForId(stemLoop);
                    if (fam != null && famDB.getFamilyIds(fam, "hsa") != null && !famDB.getFamilyIds(fam, "hsa").isEmpty()) {
                        proper = true;
                        break;
                    }
	            }
	            if (!proper) {
	                continue;
	            }
	            // The linker at position i is used for file i; the first seven files are cut at
	            // TCGTAT and the last seven at CTGTAG.
	            scanForVariants("mmu", famDB, seqDB, new String[]{mir}, filenames, 
	                            new String[]{"TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT",
	                                         "CTGTAG", "CTGTAG", "CTGTAG", "CTGTAG","CTGTAG","CTGTAG","CTGTAG"},
	                            substr, minReadCount, minCount, bw);
	        }
	        bw.close();
	    }
	
	
	    // The dre branch starts the if/else-if chain, so only one of its dataset names runs per
	    // call, while mmu and gga are tested separately.
	    if (species.equals("dre")) {
	        bw = OutputUtilities.openOutput("mir7/dre.reads.txt");
	        for (String mir : seqDB.getMiRNAs()) {
	            if (!mir.contains("miR") || !mir.contains("dre")) {
	                continue;
	            }
	
	            // A null linker leaves the third file's reads uncut.
	            scanForVariants("dre", famDB, seqDB, new String[]{mir}, 
	                            new String[]{"mir7/collab2_smallRNA\\wt24h_all.txt", "mir7/collab2_smallRNA\\wt_5d_all.txt", "mir7/collab2_smallRNA\\collab3_48hWT_all.txt"}, 
	                            new String[]{"TCGTAT","TCGTAT",null},
	                            10, 10, minCount, bw);
            }
	        bw.close();
	    } else if (species.equals("dre_run1")) {
	        bw = OutputUtilities.openOutput("mir7/dre1_run1.reads.txt");
	        String[] filenames = new String[]{"mir7/Run1\\ATCACG-s_7_1_TagCount.txt",
	                                          "mir7/Run1\\CGATGT-s_7_1_TagCount.txt",
	                                          "mir7/Run1\\TTAGGC-s_7_1_TagCount.txt",
	                                          "mir7/Run1\\TGACCA-s_7_1_TagCount.txt",
	                                          "mir7/Run1\\ACAGTG-s_7_1_TagCount.txt",
	                                          "mir7/Run1\\GCCAAT-s_7_1_TagCount.txt"};
	        String[] names = new String[] {"WT_24h",
	                                        "Oip5E1I1MO_24h",
	                                        "Oip5siteMO_24h",
	                                        "Oip5overexpress_24h",
	                                        "hybrid1_24h",
	                                        "hybrid2_24h"};
	        for (int k = 0; k < names.length; k++) {
	            String name = names[k];
	            System.out.print("\t" + name + " total" + "\t" + name + " trimmed" + "\t" + name + " trimmed %");
	        }
	        System.out.println();
	        for (String mir : seqDB.getMiRNAs()) {
	            if (!mir.contains("miR") || !mir.contains("dre")) {
	                continue;
	            }
	            scanForVariants("dre", famDB, seqDB, new String[]{mir}, 
	                            filenames, 
	                            new String[]{"TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT"},
	                            10, 10, minCount, bw);
	        }
	        bw.close();
	    } else if (species.equals("dre_run2")) {
	        bw = OutputUtilities.openOutput("mir7/dre1_run2.reads.txt");
	        String[] filenames = new String[]{"mir7/Run2\\ATCACG-s_4_1_TagCount.txt",
	                                          "mir7/Run2\\CGATGT-s_4_1_TagCount.txt",
	                                          "mir7/Run2\\TTAGGC-s_4_1_TagCount.txt"};
	        String[] names = new String[] {"WT_48h",
	                                       "Oip5E1I1MO_48h",
	                                       "Oip5siteMO_48h"};
	        for (int k = 0; k < names.length; k++) {
	            String name = names[k];
	            System.out.print("\t" + name + " total" + "\t" + name + " trimmed" + "\t" + name + " trimmed %");
	        }
	        System.out.println();
	        for (String mir : seqDB.getMiRNAs()) {
	            if (!mir.contains("miR") || !mir.contains("dre")) {
	                continue;
	            }
	            scanForVariants("dre", famDB, seqDB, new String[]{mir}, 
	                            filenames, 
	                            new String[]{"TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT"},
	                            10, 10, minCount, bw);
	        }
	        bw.close();
	    } else if (species.equals("hsa_293")) {
	        bw = OutputUtilities.openOutput("mir7/hsa_293.reads.txt");
	        String[] filenames = new String[]{"mir7/Run2\\ATCACG-s_6_1_TagCount.txt",
	                                          "mir7/Run2\\CGATGT-s_6_1_TagCount.txt",
	                                          "mir7/Run2\\TTAGGC-s_6_1_TagCount.txt",
	                                          "mir7/Run2\\TGACCA-s_6_1_TagCount.txt"};
	        String[] names = new String[] {"mock",
	                                       "siCyrano",
	                                       "GFP",
	                                       "pCS2 Cyrano"};
	        for (int k = 0; k < names.length; k++) {
	            String name = names[k];
	            System.out.print("\t" + name + " total" + "\t" + name + " trimmed" + "\t" + name + " trimmed %");
	        }
	        System.out.println();
	        for (String mir : seqDB.getMiRNAs()) {
	            if (!mir.contains("miR") || !mir.contains("hsa")) {
	                continue;
	            }
	            scanForVariants("hsa", famDB, seqDB, new String[]{mir}, 
	                            filenames, 
	                            new String[]{"TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT"},
	                            10, 10, minCount, bw);
	        }
	        bw.close();
	    } else if (species.equals("hsa_293_48h")) {
	        bw = OutputUtilities.openOutput("mir7/hsa_293_48h.reads.txt");
	        String[] filenames = new String[]{"mir7/Run293_48h\\ATCACG-s_3_1_TagCount.txt",
	                                          "mir7/Run293_48h\\CGATGT-s_3_1_TagCount.txt",
	                                          "mir7/Run293_48h\\TTAGGC-s_3_1_TagCount.txt",
	                                          "mir7/Run293_48h\\TGACCA-s_3_1_TagCount.txt",
	                                          "mir7/Run293_48h\\ACAGTG-s_3_1_TagCount.txt"};
	        String[] names = new String[] {"GFP",
	                                       "siCyrano",
	                                       "zfCyrano",
	                                       "zfCyrano_5mut",
	                                       "zfCyrano_3mut"};
	        for (int k = 0; k < names.length; k++) {
	            String name = names[k];
	            System.out.print("\t" + name + " total" + "\t" + name + " trimmed" + "\t" + name + " trimmed %");
	        }
	        System.out.println();
	        for (String mir : seqDB.getMiRNAs()) {
	            if (!mir.contains("miR") || !mir.contains("hsa")) {
	                continue;
	            }
	            scanForVariants("hsa", famDB, seqDB, new String[]{mir}, 
	                            filenames, 
	                            new String[]{"TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT"},
	                            10, 10, minCount, bw);
	        }
	        bw.close();
	    } else if (species.equals("hsa")) {
	        bw = OutputUtilities.openOutput("mir7/hsa.reads.txt");
	        String[] filenames = new String[]{"mir7/Mouse_smallRNA\\Human\\HeLa.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\HEK293.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\U2OS.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\143B.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\A549.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\H520.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\SW480.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\DLD2.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\MCF7.collab4.txt",
	                                          "mir7/Mouse_smallRNA\\Human\\MB-MDA231.collab4.txt",
	                                          "W:\\user1\\Mouse_smallRNA\\Human\\HCT215_humBrain_tagCounts.solexa"};
	        for (int k = 0; k < filenames.length; k++) {
	            String name = filenames[k].substring(filenames[k].lastIndexOf('\\') + 1, filenames[k].lastIndexOf('.'));
	            System.out.print("\t" + name + " total" + "\t" + name + " trimmed" + "\t" + name + " trimmed %");
	        }
	        System.out.println();
	        for (String mir : seqDB.getMiRNAs()) {
	            if (!mir.contains("miR") || !mir.contains("hsa")) {
	                continue;
	            }
	            boolean proper = false;
	            for (String stemLoop : famDB.getStemLoopsForMature(mir)) {
	                String fam = famDB.getFamilyForId(stemLoop);
	                if (fam != null && famDB.getFamilyIds(fam, "mmu") != null && !famDB.getFamilyIds(fam, "mmu").isEmpty()) {
	                    proper = true;
	                    break;
	                }
	            }
	            if (!proper) {
	                continue;
	            }
	
	            scanForVariants("hsa", famDB, seqDB, new String[]{mir}, 
	                            filenames, 
	                            new String[]{"TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT","TCGTAT"},
	                            10, 10, minCount, bw);
	        }
	        bw.close();
	    }
	
	    // Only the single named miRNA is scanned for this species.
	    if (species.equals("gga")) {
	        bw = OutputUtilities.openOutput("mir7/gga.reads.txt");
	        scanForVariants("gga", famDB, seqDB, new String[]{"gga-miR-7"}, 
	                        new String[]{"W:\\user1\\Mouse_smallRNA\\Chicken\\CE5_GSM270187-5799.txt",
	                                     "W:\\user1\\Mouse_smallRNA\\Chicken\\CE7.txt",
	                                     "W:\\user1\\Mouse_smallRNA\\Chicken\\CE9.txt"},
	                        new String[]{"TCGTAT","TCGTAT","TCGTAT"},
	                        10, 10, minCount, bw);
	        bw.close();
	    }
	
	}

	/**
	 * Builds four brain tag-count files, each from two or three FASTQ runs.
	 */
	public void countTags() throws IOException {
	    countTags(new String[]{"W:\\user1\\Mouse_smallRNA\\Brain\\SRR306535\\SRR306535.fastq",
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\SRR306536\\SRR306536.fastq",
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\SRR306537\\SRR306537.fastq"},
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\Gad2.solexa");
	
	    countTags(new String[]{"W:\\user1\\Mouse_smallRNA\\Brain\\SRR306538\\SRR306538.fastq",
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\SRR306539\\SRR306539.fastq",
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\SRR306540\\SRR306540.fastq"},
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\Neocortex.solexa");
	
	    countTags(new String[]{"W:\\user1\\Mouse_smallRNA\\Brain\\SRR306541\\SRR306541.fastq",
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\SRR306542\\SRR306542.fastq"},
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\PV.solexa");
	
	    countTags(new String[]{"W:\\user1\\Mouse_smallRNA\\Brain\\SRR306543\\SRR306543.fastq",
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\SRR306544\\SRR306544.fastq"},
	                           "W:\\user1\\Mouse_smallRNA\\Brain\\SST.solexa");
	}

	/**
	 * Counts identical read sequences across FASTQ files and writes sequence and count to outFile.
	 */
	public void countTags(String[] inFiles, String outFile) throws IOException {
	    HashMap<String, Integer> counts = new HashMap<String, Integer>();
	
	    for (String inFile : inFiles) {
	        BufferedReader br = OutputUtilities.openInput(inFile);
	        String line = br.readLine();
	        while (line != null) {
	            // Records are taken as four lines: header, sequence, separator, quality; only the
	            // sequence line is counted, and the next header is read at the end of the loop.
	            CollectionUtil.incCountMap(counts, br.readLine());
	            br.readLine();
	            br.readLine();
	            line = br.readLine();
	        }
	        br.close();
	    }
	
	    BufferedWriter bw = OutputUtilities.openOutput(outFile);
	
	    for (String key : counts.keySet()) {
	        bw.write(key + "\t" + counts.get(key) + "\n");
	    }
	    bw.close();
	}

	public void scanForVariants(String spec, MirFamiliesDB famDB,
			                           MirSequenceDB seqDB, String[] mirs, String[] filenames,
			                           String[] linkers, int substr,
			                           int minReadCount, int minCount,
			                           BufferedWriter bw) throws IOException {

	    // Collects reads from filenames that share a substr-base window with any of mirs, sums
	    // them per file, and writes those above minCount to bw in descending order of total with a
	    // description from the shared lookup maps. Reads of the expected family are also tallied
	    // as exact or one of five variant classes, and a summary row is printed. bw belongs to the
	    // caller, which reuses it across miRNAs and closes it.
	    Map<String, Set<String>> mature2mir = new HashMap<String, Set<String>>();
	    Map<String, Map<String, Integer>> matureEndTrim2mir = new HashMap<String, Map<String, Integer>>();
	    Map<String, Map<String, Integer>> matureStartTrim2mir = new HashMap<String, Map<String, Integer>>();
	    loadMature2Mir(seqDB, mature2mir, matureEndTrim2mir, matureStartTrim2mir);
	
	    // The expected family is taken from the first stem loop of the first miRNA that has one;
	    // it stays null if none has a family.
	    String fam = null;
	    String[] miseqs = new String[mirs.length];
	    for (int k = 0; k < miseqs.length; k++) {
	        miseqs[k] = seqDB.getSequence(mirs[k]).replace("U", "T");
	        bw.write(mirs[k] + "\t" + miseqs[k] + "\n");
	        if (fam == null) {
			    for (String stemLoop : famDB.getStemLoopsForMature(mirs[k])) {
		            fam = famDB.getFamilyForId(stemLoop);
				    if (fam != null) {
				        break;
				    }
				}
			}
	    }
	    // File names are written as each file is opened and the line is ended after the loop;
	    // nothing else is written to bw meanwhile, so the header line stays whole.
	    bw.write("Seq\tDescription\tLength\tTotal");

	
	    Map<String, int[]> countMap = new HashMap<String, int[]>();
	
	    for (int fileInd = 0; fileInd < filenames.length; fileInd++) {
	        String filename = filenames[fileInd];
	        bw.write("\t" + filename);
	        BufferedReader br = OutputUtilities.openInput(filename);

	        String line = "";
	        String[] toks = new String[2];
	        while (line != null) {
	            line = br.readLine();
	            if (line == null) {
	                br.close();
	                break;
	            }
	            // Blank, one-character and '#' lines are skipped, as is a "SEQUENCE" header row.
	            if (line.length() < 2 ||
	                line.charAt(0) == '#') {
	                continue;
	            }
	            Strings.splitIntoBuffer(line, "\t", toks);
	            if (toks[0].equals("SEQUENCE")) {
	                continue; // skip header
	            }
	            int count = Integer.parseInt(toks[1]);
	            if (count < minReadCount) {
	                continue;
	            }
	            String seq = toks[0];
	            int linkerPos = seq.length();
	            // Reads are cut at the last linker occurrence, and reads without the linker are
	            // dropped.
	            if (linkers[fileInd] != null) {
	                linkerPos = seq.lastIndexOf(linkers[fileInd]);
	                if (linkerPos == -1) {
	                    continue;
	                }
	            }
	            seq = seq.substring(0, linkerPos);
	    
	            boolean report = false;
	            for (String miseq : miseqs) {
	                // Each start position gives one window: a 22-base mature with substr 6 gives
	                // 17 windows, and one shared window is enough to keep the read.
	                for (int k = 0; k < miseq.length() - substr + 1; k++) {
	                    if (seq.indexOf(miseq.substring(k, k + substr)) > -1) {
	                        report = true;
	                        break;
	                    }
	                }
	                if (report) {
	                    break;
	                }
	            }
	            if (!report) {
	                continue;
	            }
	    
	            // One int array per read, indexed like filenames, so a read seen in several files
	            // keeps separate counts.
	            if (!countMap.containsKey(seq)) {
	                countMap.put(seq, new int[filenames.length]);
	            }
	            countMap.get(seq)[fileInd] += count;
	            
	        }
	    }
	    bw.write("\n");
	
	    AbstractList<String> seqList = new ArrayList<String>();
	    AbstractList<Integer> countList = new ArrayList<Integer>();
	    for (String key : countMap.keySet()) {
	        seqList.add(key);
	        countList.add(VecCalc.sum(countMap.get(key)));
	    }
	    // Ranks are walked from the end below to write reads in order.
	    int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(countList));

	    int[] stats = new int[6]; // 0: exact, 1: 3' extended, 2: 5' extended, 3: end trimmed, 4: start trimmed by 1-3, 5: start trimmed by more
	    int[][] iStats = new int[filenames.length][6];
	
	    Map<Integer, Integer> startOffsets = new TreeMap<Integer, Integer>();
	    Map<Integer, Integer> endOffsets = new TreeMap<Integer, Integer>();

	    // Only reads whose total strictly exceeds minCount are written and classified.
	    for (int k = ranks.length - 1; k >= 0; k--) {
	        int count = countList.get(ranks[k]);
	        if (count > minCount) {
	            String seq = seqList.get(ranks[k]);
	            int[] iCounts = countMap.get(seq);
	            String desc = "";
	    
	            Set<String> fams = new TreeSet<String>();
	    
	            if (mature2mir.containsKey(seq)) {
	                desc = extractDescription(seq, mature2mir, spec, fams, famDB);
	                // An exact match counts as slot 0 only when it belongs to the expected family.
	                // Exact matches with no family, or written with no expected family, keep their
	                // plain description, and those from another family get the "Wrong family"
	                // prefix.
	                if (fam == null || fams.contains(fam) || fams.isEmpty()) {
		                if (fam != null && fams.contains(fam)) {
		                    stats[0] += count;
		                    for (int i = 0; i < filenames.length; i++) {
		                        iStats[i][0] += iCounts[i];
		                    }
		                }
	                } else {
	                    desc = "Wrong family: " + fams.toString() + " | " + desc;
	                }
	            } else {
	                // Non-exact reads are named by extractName, which also fills slots 1 to 5 for
	                // matches in the expected family.
	                desc = extractName(seq, count, iCounts, mature2mir, matureEndTrim2mir, matureStartTrim2mir, spec, 
	                                   famDB, stats, iStats, fams, fam, startOffsets, endOffsets);
	            }
	            bw.write(seq + "\t" + desc + "\t" + seqList.get(ranks[k]).length() + "\t" + count);
	            for (int f = 0; f < filenames.length; ++f) {
	                bw.write("\t" + countMap.get(seq)[f]);
	            }
	            bw.write("\n");
	        }
	    }
	    // Flushed rather than closed, because the caller keeps writing further miRNAs to the same
	    // writer.
	    bw.flush();
	    int total = VecCalc.sum(stats);
	    // The summary row needs more than 50 tallied reads; it gives the total, the slot-5 count
	    // (start trimmed by more than 3) and that count divided by the total.
	    if (total > 50) {
	        // TODO change to fraction of ones ending in A
	        System.out.print(mirs[0] + "\t" + fam + "\t" + total + "\t" + stats[5] + "\t" + ((float)(stats[5]) / total));
	        for (int k = 0; k < filenames.length; k++) {
	            int iSum = VecCalc.sum(iStats[k]);
	            // Files with no tallied reads print empty cells so the columns stay aligned.
	            if (iSum > 0) {
	                System.out.print("\t" + iSum + "\t" + iStats[k][5] + "\t" + ((float)(iStats[k][5]) / iSum));
	            } else {
	                System.out.print("\t" + iSum + "\t\t");
	            }
	        }
	        System.out.println();
	    }

	}
}
