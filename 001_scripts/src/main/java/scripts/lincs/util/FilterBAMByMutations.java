/*
 * Splits the aligned reads of a BAM file into an ".old.bam" and a ".new.bam" by counting T->C
 * changes against the reference, read in transcript sense (A->G on the opposite strand). The first
 * pass sorts each primary mapped read by its "nM" count and its per-base mismatches, and tallies
 * mutation spectra, background bases and per-position rates. It then writes four text reports. In
 * single-end mode reads are written during that pass. In paired-end mode the pass only records
 * conversions per mate, and a second pass over the whole input routes both mates of a pair
 * together.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import htsjdk.samtools.DefaultSAMRecordFactory;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.SequenceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import scripts.mirna.cons.AnalyzeTissueConservation;

public class FilterBAMByMutations {

	public FilterBAMByMutations() {
	}
	
	/**
	 * reqMuts is read only in the paired-end second pass, as the minimum sum of conversions over
	 * both mates. maskFirst skips that many bases from the read's 5' end. sense says whether the
	 * first (or only) read matches the transcript strand.
	 */
	public void processBAM(final String inBAM, final String outBAMRoot, 
			final int reqMuts,
			final int maxMuts, 
			final int maxReads, 
			final int maskFirst, 
			final boolean sense, 
			final boolean pairedEnd) throws IOException {
		
	    // SILENT validation lets records that fail htsjdk checks still be read instead of stopping
	    // the run.
	    final SamReader samReader = SamReaderFactory.make().
	    		validationStringency(ValidationStringency.SILENT).
	    		samRecordFactory(DefaultSAMRecordFactory.getInstance()).open(new File(inBAM));

	    
	    // Both writers share the input header and are marked presorted, so records must be added
	    // in the input order, which both passes keep.
	    final SAMFileWriter samWriterOld = new SAMFileWriterFactory().makeBAMWriter(samReader.getFileHeader(), 
	    		true, 
	    		new File(outBAMRoot + ".old.bam"));
	    final SAMFileWriter samWriterNew = new SAMFileWriterFactory().makeBAMWriter(samReader.getFileHeader(), 
	    		true, 
	    		new File(outBAMRoot + ".new.bam"));

	    int totalUnmapped = 0;
	    int totalSecondary = 0;
	    int totalPerfect = 0;
	    int totalSingleConv = 0;
	    int totalMultiConv = 0;
	    int totalComplex = 0;
	    int totalOtherMutOnly = 0;
	    int totalTooMany = 0;
	    int totalRecords = 0;
	    // Keyed by 5'-based read position: [0] bases seen past the mask, [1] conversions, [2]
	    // other mismatches.
	    final Map<Integer, int[]> pos2stats = new HashMap<Integer, int[]> ();
	    // Index 0 holds forward-strand alignments and index 1 reverse-strand ones, keyed by
	    // "ref->read" in transcript sense; bgTally uses the same indexing for reference bases.
	    final SortedMap<String,Integer>[] mutTally = new SortedMap[]{new TreeMap<String,Integer> (), new TreeMap<String,Integer> ()};
	    final SortedMap<Character,Integer>[] bgTally = new SortedMap[]{new TreeMap<Character,Integer> (), new TreeMap<Character,Integer> ()};
	    final SortedMap<Integer,Integer> convTally = new TreeMap<Integer,Integer> ();
	    // Per read name and mate slot (0 first, 1 second); paired mode uses these maps instead of
	    // writing in the first pass.
	    final Map<String, boolean[]> oldReads = new HashMap<String, boolean[]> ();
	    final Map<String, int[]> newReads = new HashMap<String, int[]> ();
	    for (final SAMRecord samRecord: samReader) {
	    	
	    	totalRecords++;
	    	// The counter is bumped before the test, so the record that breaks the loop is still
	    	// counted.
	    	if (totalRecords>maxReads) {
	    		break;
	    	}
	    	
	    	if (samRecord.getReadUnmappedFlag()) {
		    	totalUnmapped++;
	    		continue;
	    	}
	    	if (samRecord.isSecondaryOrSupplementary()) {
		    	totalSecondary++;
	    		continue;
	    	}
	    	
	    	// For the second mate of a pair the library strand is flipped, so its sense is the
	    	// opposite of the given flag.
	    	final boolean thisReadSense = samRecord.getReadPairedFlag() && samRecord.getSecondOfPairFlag() ? !sense : sense;
	    		    	
	    	final String str = samRecord.getReadString();
	    	String ref;
	    	// Records without the nM tag are skipped and land in no category apart from
	    	// totalRecords.
	    	if (!samRecord.hasAttribute("nM")) {
	    		continue;
	    	}
	    	final int nm = (int)samRecord.getAttribute("nM");
	    	// Zero mismatches needs no base scan and goes straight to the old output.
	    	if (nm==0) {
	    		totalPerfect++;
	    		if (pairedEnd) {
	    			if (!oldReads.containsKey(samRecord.getReadName()))
	    				oldReads.put(samRecord.getReadName(), new boolean[2]);
	    			oldReads.get(samRecord.getReadName())[samRecord.getSecondOfPairFlag()? 1:0 ] = true;
	    		}
	    		else {
	    			samWriterOld.addAlignment(samRecord);
	    		}
	    		continue;
	    	}
	    	if (nm>maxMuts) {
    			totalTooMany++;
    			continue;
	    	}
	    		    	
	    	// Rebuilds the aligned reference bases from the read and its alignment data; the base
	    	// loop needs read and reference to be the same length.
	    	ref = new String(SequenceUtil.makeReferenceFromAlignment(samRecord, false));
	    	
	    	if (str.length()!=ref.length()) {
	    		System.err.println("Read and reference don't match");
	    		continue;
	    	}
	    	
	    	int otherMut = 0;
	    	int convMut = 0;
	    	for (int i=0; i<str.length();i++) {
	    		
	    		// On the reverse strand, index i counts from the 3' end, so for a 50-base read i=0
	    		// gives readPos 49.
	    		final int readPos = samRecord.getReadNegativeStrandFlag() ? str.length()-i-1 : i;
	   
	    		if (readPos<maskFirst) {
	    			continue;
	    		}
	    		
	    		if (!pos2stats.containsKey(readPos)) {
	    			pos2stats.put(readPos, new int[3]);
	    		}
		    	// Counted before the N and gap check, so column [0] also includes bases that are
		    	// then skipped.
		    	pos2stats.get(readPos)[0]++;
		    	
	    		if (ref.charAt(i)=='0' || ref.charAt(i)=='-' ||
	    				ref.charAt(i)=='N' || str.charAt(i)=='N') {
		    		continue;
		    	}

	    		// A read is in transcript sense when its library sense and alignment strand
	    		// disagree, e.g. sense=false on a forward alignment gives true.
	    		final boolean isSense = thisReadSense != samRecord.getReadNegativeStrandFlag();
	    		// Background counts are complemented for antisense reads, so that the first letter
	    		// of a mutation key can be looked up here.
	    		CollectionUtil.incCountMap(bgTally[samRecord.getReadNegativeStrandFlag() ? 1 : 0],
	    				isSense ? ref.charAt(i) : AnalyzeTissueConservation.getDNAComplement(String.valueOf(ref.charAt(i))).charAt(0));
	    		if (str.charAt(i)==ref.charAt(i)) {
	    			continue;
	    		}
	    		
			    	String mutStr = ref.charAt(i) + "->" + str.charAt(i); // by read sense
			    	
			    	if (!isSense) {
			    		mutStr = AnalyzeTissueConservation.getDNAComplement(String.valueOf(ref.charAt(i))) +
			    				"->" +
			    				AnalyzeTissueConservation.getDNAComplement(String.valueOf(str.charAt(i)));
			    	}
			    	CollectionUtil.incCountMap(mutTally[samRecord.getReadNegativeStrandFlag() ? 1 : 0], mutStr);
			    	
			    	// Reference T read as C in sense, or A read as G on the opposite strand, is
			    	// the conversion; every other mismatch counts as other.
			    	if ((  isSense && (ref.charAt(i)=='T' && str.charAt(i)=='C'))  ||
			    			(!isSense && (ref.charAt(i)=='A' && str.charAt(i)=='G'))) {
			    		pos2stats.get(readPos)[1]++;
	    				convMut++;
			    	}
			    	else {
			    		pos2stats.get(readPos)[2]++;	
	    				otherMut++;		    		
			    	}
	    	}
	    		
	    	// Reads whose only mismatches were masked or skipped are also counted as perfect.
	    	if (otherMut==0 && convMut == 0) {
	    		if (pairedEnd) {
	    			if (!oldReads.containsKey(samRecord.getReadName()))
	    				oldReads.put(samRecord.getReadName(), new boolean[2]);
	    			oldReads.get(samRecord.getReadName())[samRecord.getSecondOfPairFlag()? 1:0 ] = true;
	    		}
	    		else {
	    			samWriterOld.addAlignment(samRecord);	    		
	    		}
	    		totalPerfect++;
	    		continue;
	    	}

	    	// Conversion-only reads go to new and feed convTally; in paired mode the count stored
	    	// is that mate's conversions.
	    	if (otherMut==0 && convMut > 0) {
		    		CollectionUtil.incCountMap(convTally, convMut);
		    		if (pairedEnd) {
		    			if (!newReads.containsKey(samRecord.getReadName()))
		    				newReads.put(samRecord.getReadName(), new int[2]);
		    			newReads.get(samRecord.getReadName())[samRecord.getSecondOfPairFlag()? 1:0 ] = convMut;
		    		}
		    		else {
			    		samWriterNew.addAlignment(samRecord);		    			
		    		}
		    		if (convMut == 1)
		    			totalSingleConv++;
		    		else 
		    			totalMultiConv++;
		    		continue;
	    	}
	    	    		
    		// Other-only mismatches go to old; only reads with both kinds get past this test.
    		if (convMut==0) {
	    		if (pairedEnd) {
	    			if (!oldReads.containsKey(samRecord.getReadName()))
	    				oldReads.put(samRecord.getReadName(), new boolean[2]);
	    			oldReads.get(samRecord.getReadName())[samRecord.getSecondOfPairFlag()? 1:0 ] = true;
	    		}
	    		else {
	    			samWriterOld.addAlignment(samRecord);
	    		}
	    		totalOtherMutOnly++;
	    		continue;
	    	}
	    		
    		if (otherMut>0) {
	    		if (pairedEnd) {
	    			if (!newReads.containsKey(samRecord.getReadName()))
	    				newReads.put(samRecord.getReadName(), new int[2]);
	    			newReads.get(samRecord.getReadName())[samRecord.getSecondOfPairFlag()? 1:0 ] = convMut;
	    		}
	    		else {
		    		samWriterNew.addAlignment(samRecord);	    			
	    		}	    		
	    		totalComplex++;
    			continue;
    		}
	    }
	    
	    final BufferedWriter bwConvMuts = OutputUtilities.openOutput(outBAMRoot + ".conv_muts.txt");
	    
	    // One row per conversion count from 1 up to the highest seen, writing 0 for counts no read
	    // had.
	    for (int convs=1; convs<=ListCalc.getMax(convTally.keySet()); convs++) {
    		bwConvMuts.write(convs + "\t" + (convTally.containsKey(convs) ? convTally.get(convs) : 0) + "\n");
	    }
	    			
	    bwConvMuts.close();
	    
	    final BufferedWriter bwMuts = OutputUtilities.openOutput(outBAMRoot + ".muts.txt");
	    for (final String mut: CollectionUtil.getUnion(mutTally[0].keySet(), mutTally[1].keySet())) {
		    bwMuts.write(mut + "\t" + (mutTally[0].containsKey(mut) ? mutTally[0].get(mut) : 0) +
		    		"\t" + (mutTally[1].containsKey(mut) ? mutTally[1].get(mut) : 0));
		    // The rate divides each strand's count by that strand's background for the reference
		    // base, e.g. 50 "T->C" over 10,000 T gives 0.50. It is written only when both strands
		    // have that base.
		    if (bgTally[1].containsKey(mut.charAt(0)) && bgTally[0].containsKey(mut.charAt(0))) {
			    bwMuts.write("\t" + String.format("%3.2f", 100f*(mutTally[0].containsKey(mut) ? mutTally[0].get(mut) : 0)/bgTally[0].get(mut.charAt(0))));
			    bwMuts.write("\t" + String.format("%3.2f", 100f*(mutTally[1].containsKey(mut) ? mutTally[1].get(mut) : 0)/bgTally[1].get(mut.charAt(0))));		    			    	
		    }
		    bwMuts.write("\n");
	    }
	    
	    bwMuts.close();
	    
	    final BufferedWriter bwByPos = OutputUtilities.openOutput(outBAMRoot + ".byPos.txt");
	    // HashMap order, so rows are not sorted by position.
	    for (final int pos: pos2stats.keySet()) {
		    bwByPos.write(pos + "\t" + pos2stats.get(pos)[0] +
		    		"\t" + pos2stats.get(pos)[1] +
		    		"\t" + pos2stats.get(pos)[2] +
		    		"\t" + String.format("%3.2f",  100d*pos2stats.get(pos)[1]/pos2stats.get(pos)[0]) +
		    		"\t" + String.format("%3.2f",  100d*pos2stats.get(pos)[2]/pos2stats.get(pos)[0]) +
		    		"\n");
	    }
	    
	    bwByPos.close();
	    
	    final BufferedWriter bwStats = OutputUtilities.openOutput(outBAMRoot + ".stats.txt");
	    // One tab-separated line: each category count, then its percentage of totalRecords.
	    bwStats.write(inBAM + "\t" +
	    	totalRecords + "\t" +
	    	totalPerfect + "\t" +
	    	String.format("%3.2f", 100d*totalPerfect/totalRecords) + "\t" +	    			
	    	totalTooMany + "\t" +
	    	String.format("%3.2f", 100d*totalTooMany/totalRecords) + "\t" +	    										
	    	totalSingleConv + "\t" + 
	    	String.format("%3.2f", 100d*totalSingleConv/totalRecords) + "\t" +	    			    		
	    	totalMultiConv + "\t" + 
	    	String.format("%3.2f", 100d*totalMultiConv/totalRecords) + "\t" +	    			    		
	    	totalOtherMutOnly + "\t" + 
	    	String.format("%3.2f", 100d*totalOtherMutOnly/totalRecords) + "\t" +	    			    		
	    	totalComplex + "\t" +
	    	String.format("%3.2f", 100d*totalComplex/totalRecords));

	    bwStats.write("\n");
	    
	    bwStats.close();

	    samReader.close();

	    // The second pass reads the whole input again, ignoring maxReads and the unmapped,
	    // secondary and nM filters, so every record goes to one of the two outputs.
	    if (pairedEnd) {
	    	
	    	System.out.println(String.format("%,d",newReads.size()) + " potential new read pairs");
	    	System.out.println(String.format("%,d",oldReads.size()) + " old read pairs");
	    	
	    	final SamReader samReader2 = SamReaderFactory.make().
	    		validationStringency(ValidationStringency.SILENT).
	    		samRecordFactory(DefaultSAMRecordFactory.getInstance()).open(new File(inBAM));

	    	// Second pass: both mates go to the new BAM if their combined conversions reach reqMuts
	    	for (final SAMRecord samRecord: samReader2) {
	    		
	    		final String readName = samRecord.getReadName();
	    		// Both mates share one decision. With conversions 1 and 0 and reqMuts 2 the sum is
	    		// 1, so the pair goes to old. A name missing from newReads also goes to old.
	    		if (!newReads.containsKey(readName) || newReads.get(readName)[0] + newReads.get(readName)[1] < reqMuts) {
	    			samWriterOld.addAlignment(samRecord);
	    		}
	    		else {
		    		samWriterNew.addAlignment(samRecord);
	    		}
	    		
	    	}
	    	samReader2.close();
 
	    }
	    
	    // The writers are closed only after the optional second pass has added its records.
	    samWriterNew.close();
	    samWriterOld.close();

	}
	/**
	 * Parses flags and runs processBAM on the input BAM and output root.
	 */
	public static final void main(final String[] args) throws IOException {
		
		final FilterBAMByMutations script = new FilterBAMByMutations();
		
		final AbstractList<String> argList = new ArrayList<String>();
		
	    int minMuts = 1; 
	    int maxMuts = 3;
	    int maxReads = Integer.MAX_VALUE;
	    int maskFirst = 0;
	    boolean sense = false;
	    // The first two arguments are always read as input BAM and output root, even though the
	    // loop below also scans them for flags.
	    String inBAM = args[0];
	    String outRoot = args[1];
	    boolean pairedEnd = false;
	    
	    for (int argInd=0; argInd<args.length; argInd++) {
    		
    		if (args[argInd].equals("-minMuts")) {
    			argInd++;
    			minMuts = Integer.parseInt(args[argInd]);
    		}
    		else if (args[argInd].equals("-maxMuts")) {
    			argInd++;
    			maxMuts = Integer.parseInt(args[argInd]);
    		}
    		else if (args[argInd].equals("-maxReads")) {
    			argInd++;
    			maxReads = Integer.parseInt(args[argInd]);
    		}
    		else if (args[argInd].equals("-maskFirst")) {
    			argInd++;
    			maskFirst = Integer.parseInt(args[argInd]);
    		}
    		else if (args[argInd].equals("-sense")) {
    			sense = true;
    		}
    		else if (args[argInd].equals("-pairedEnd")) {
    			pairedEnd = true;
    		}
    		else 
    			argList.add(args[argInd]);
	    }
	    
	    // minMuts is passed on as reqMuts.
	    script.processBAM(inBAM, outRoot, minMuts, maxMuts, maxReads, maskFirst, sense, pairedEnd);

	}
}
