package scripts.lincs;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.lincs.global.LincRNAMetaGeneAnalysis;
import scripts.zf.AnalyzeChromatinMarks;

public class AnalyzeLincRNATranslation extends ScriptBase {


	/**
	 * Reader and shift arrays are interleaved per sample, with the plus strand at index 2k and the
	 * minus strand at 2k+1. The loop runs over name.length, so readerBase and shifts must be at
	 * least that long.
	 */
	public void identifyMouseTISites(String[] readerBase, String name[], int shifts[], String outRoot, 
									 boolean testLincs, boolean testUTRs) throws IOException {				
		/** INPUT **/
		BBFileReader[] ltmReaders = new BBFileReader[readerBase.length*2];
		BBFileReader[] cyhReaders = new BBFileReader[readerBase.length*2];
		int[] perShifts = new int[readerBase.length*2];
		
		for (int k = 0; k < name.length; k++) {
			ltmReaders[k*2] = new BBFileReader(readerBase[k] + ".LTM.plus.bw");
			ltmReaders[k*2+1] = new BBFileReader(readerBase[k] + ".LTM.minus.bw");		
		
			cyhReaders[k*2] = new BBFileReader(readerBase[k] + ".CYH.plus.bw");
			cyhReaders[k*2+1] = new BBFileReader(readerBase[k] + ".CYH.minus.bw");
			
			perShifts[k*2] = shifts[k];
			// The shift is negated for the minus strand so that the same offset moves the signal
			// the same way along the transcript on both strands.
			perShifts[k*2+1] = -shifts[k];
		}
		
		/** ANALYSIS **/
		LocatedGeneDb manual = IdentifyRNASeqBasedLincRNAs.loadMouseManual();
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadMouseGenes();
		genes.removeNonCoding(0);
		
		if (testLincs) {
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadMouseLincs();
			lincs.removeExonicOverlapping(genes,true);
			identifyTISites(lincs, manual, "/home/labs/examplelab/shared/data/lincComp/mm9.lincs.unmasked.fa.gz", outRoot + "_lincs.txt",ltmReaders, cyhReaders, perShifts,name);
		}
		if (testUTRs) {
			identifyTISites(genes,manual, "/home/labs/examplelab/shared/data/lincComp/mm9.coding.fa.gz",outRoot + ".txt",ltmReaders, cyhReaders, perShifts,name);
		}
	}
	
	/**
	 * Writes one row per LTM local maximum per gene, classified against the annotated CDS start,
	 * then prints summary counts. The reader and shift arrays must hold two entries (plus and
	 * minus) for each name in sampleNames.
	 */
	public void identifyTISites(LocatedGeneDb db, LocatedGeneDb humanManual, String faFile, String outFile, 
								BBFileReader[] ltmReaders, BBFileReader[] cyhReaders, int[] shifts,
								String[] sampleNames) throws IOException {		
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile,OutputUtilities.CompressionType.GZIP);
		System.out.println("Finished loading " + seqs.size() + " sequences");
		
		int maxToRead = Integer.MAX_VALUE;
		float minLTMThres = 10;
		int thres = 0;
		int nReaders = ltmReaders.length/2;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		int genesSeen = 0;
		int withoutPeak = 0;
		int withoutProperPeak = 0;
		int withAnnotatedCDS = 0;
		int totalTIS = 0;
		
		bw.write("Chr\tPos\tID\tName\tManual\tPosition\tStrand\tCDS length\t5'UTR length\tTIS pos");
		for(int i = 0; i < nReaders; i++){
			bw.write("\t"+sampleNames[i]+" Reads");
			}
		bw.write("\tClass\tStart delta\tEnd delta\tStart codon\tContext\tStop codon\tStop Context\tStop position\tORF length");
		for(int i = 0; i < nReaders; i++){
			bw.write("\t"+sampleNames[i]+" Captured LTM frac.\t"+sampleNames[i]+" Captured CYH frac.");
			}
		writeGCContentHeaders(bw);
		bw.write("\tLineEnd\n");
		for (String chr : db.getChrNames()) {
			if (chr.indexOf("hap") > -1) {
				continue;
			}
			
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				if (seqs.getSequence(gene.getIdentifier()) == null) {
					System.err.println("Missing sequence for " + gene.getIdentifier() + " " + gene.getPositionString());
					continue;
				}
				
				String seq = ((BasicSequence) seqs.getSequence(gene.getIdentifier()).iterator().next()).getSeq();				
				// The strand index picks the even (plus) or odd (minus) reader of each sample.
				int strandind = (gene.getOrientation() == '+' ? 0 : 1);
				Map<Long, float[]> ltmVals = new HashMap<Long, float[]>();
				Map<Long, float[]> cyhVals = new HashMap<Long, float[]>();
				
				float[] totalLTM = new float[nReaders];
				float[] totalCYH = new float[nReaders];
				
				for (long[] exon: gene.getExons()) {
					for(int readerInd = 0; readerInd < nReaders; readerInd++){
						BigWigIterator bwi = ltmReaders[readerInd*2+strandind].getBigWigIterator(gene.getChrName(), (int)exon[0], gene.getChrName(), (int)exon[1], true);
						while (bwi.hasNext()) {
							WigItem wi = bwi.next();
							if (wi == null) {
								System.err.println("Broken bwi? " + chr);
								break;
							}
							// Only LTM items of at least 10 enter the totals and the position map.
							// CYH items below are never filtered.
							if(wi.getWigValue() < minLTMThres)
								continue;
							
							totalLTM[readerInd] += wi.getWigValue();
							for (long pos = wi.getStartBase(); pos < wi.getEndBase(); pos++) {
								long shiftedPos = pos + shifts[readerInd*2+strandind];
								if (!ltmVals.containsKey(shiftedPos)) {
									ltmVals.put(shiftedPos, new float[nReaders]);
								}
								// A later item covering the same shifted position overwrites the
								// earlier value rather than adding to it.
								ltmVals.get(shiftedPos)[readerInd] = wi.getWigValue();
							}
						}
						bwi = cyhReaders[readerInd*2+strandind].getBigWigIterator(gene.getChrName(), (int)exon[0], gene.getChrName(), (int)exon[1], true);
						while (bwi.hasNext()) {
							WigItem wi = bwi.next();
							if(wi == null){
								System.err.println("Broken bwi? " + chr);
								break;
							}						
							totalCYH[readerInd] += wi.getWigValue();
							for (long pos = wi.getStartBase(); pos < wi.getEndBase(); pos++) {
								long shiftedPos = pos + shifts[readerInd*2+strandind];
								if (!cyhVals.containsKey(shiftedPos)) {
									cyhVals.put(shiftedPos, new float[nReaders]);
								}
								cyhVals.get(shiftedPos)[readerInd] = wi.getWigValue();
							}
						}
					}	
				}
				
				// A gene is dropped if no LTM signal passed the threshold, or if every sample's
				// LTM or CYH total is below 5.
				if (ltmVals.isEmpty() || (VecCalc.getMax(totalCYH) < 5) || (VecCalc.getMax(totalLTM) < 5)) {
					withoutPeak++;
					continue;
				}
				
				boolean seenAnnotatedCDS = false;
				boolean seenDownstreamCDS = false;
				boolean seenUpstreamCDS = false;
				Set<Long> properPeaks = new HashSet<Long>();
				// HashMap order means peak rows within a gene are not written in coordinate order.
				for (long ltmPos : ltmVals.keySet()) {
					// the value we're looking at. Now we split on the different readers
					float[] myVals = ltmVals.get(ltmPos);
					float[] fractionLTM = new float[nReaders];
					float[] fractionCYH = new float[nReaders];
					float[] fractionDiff = new float[nReaders];
					for(int k = 0; k < fractionLTM.length; k++){
						// A sample with zero LTM total leaves its three fractions at 0.
						if (totalLTM[k] != 0)
						{
							fractionLTM[k] = myVals[k]/totalLTM[k];
							fractionCYH[k]= cyhVals.containsKey(ltmPos) ? cyhVals.get(ltmPos)[k]/totalCYH[k] : 0;
							fractionDiff[k] = fractionLTM[k] - fractionCYH[k];
						}							
					}
					
					// keep only positions that are a local maximum within 3 bases
					float mySum = VecCalc.sum(myVals);
					boolean notMax = false;
					// Only a strictly larger neighbour within 3 bases disqualifies a position, so
					// equal neighbouring peaks are both kept.
					for (long closePos = ltmPos - 3; closePos <= ltmPos + 3; closePos++) {
						if (closePos == ltmPos) {
							continue;
						}
						if (ltmVals.containsKey(closePos)) {
							if (VecCalc.sum(ltmVals.get(closePos)) > mySum) {notMax = true;}
						}							
					}
					
					if (notMax) {// stop checks since enough to invalidate
						continue;
					}
					
					
					// A gene whose CDS start equals its CDS end gets a CDS start of 0. On the
					// minus strand the 5' CDS end is stepped back one base before mapping.
					long cdsStartPos = gene.getCdsStart() == gene.getCdsEnd() ? 0 : extractPositionInMature(gene, gene.getOrientation() == '+' ? gene.getCds5() : gene.getCds5() - 1);
					if (cdsStartPos == 1) {
						continue;
					}
					
					int predictedPos = extractPositionInMature(gene, ltmPos); 
					// Peaks in the last 20 bases of the mature sequence, or off the transcript
					// (negative), are skipped. For a length of 100, position 80 is kept and 81 is
					// not.
					if ((predictedPos > seq.length() - 20) || (predictedPos < 0)) {
						continue;
					}
					
					// find start/stop
					int stopPos = -1;
					long uORFStop = -1;
					int orfLength = 0;
					String stopCodon = "";
					
					// This scans in frame from the peak. orfLength counts codons before the stop,
					// and stopPos is the base just after the stop codon. For "ATGAAATAG" from 0,
					// stopPos is 9 and orfLength is 2. With no stop found, stopPos stays -1 and
					// stopCodon stays empty.
					for (int j = predictedPos; j < seq.length() - 2; j += 3) {
						String codon = seq.substring(j, j + 3);
						if (codon.equals("TAG") || codon.equals("TGA") || codon.equals("TAA")) {
							stopCodon = codon;
							stopPos = j + 3; // stopCodon found
							uORFStop = extractRelativePosition(gene, stopPos);
							break;
						}
						orfLength++; // extend
					}
					
					bw.write(chr + "\t" + ltmPos + "\t" + gene.getIdentifier() + "\t" + gene.getName() + "\t" +
							 AnalyzeChromatinMarks.getManualAnnot(gene.getPosition(), humanManual) + "\t" +
							 gene.getPositionString() + "\t" + gene.getOrientation() + "\t" + gene.getCDSExonicLength() + 
							 "\t" + gene.get5UTRExonicLength());
					bw.write("\t" + predictedPos);
					for(int readerInd = 0;readerInd<nReaders;readerInd++){
						bw.write("\t" + ltmVals.get(ltmPos)[readerInd]);
					}
					
					String posClass = "";
					int startDelta = (int)(predictedPos - cdsStartPos);
					int endDelta = (int)(stopPos - cdsStartPos);
					// A start within 2 bases of the annotated CDS start on either side counts as
					// annotated.
					if (Math.abs(startDelta) <= 2) {
						posClass = "Annotated";
						seenAnnotatedCDS = true;
					} else if (startDelta < 0) {
						posClass = "Upstream";
						if (uORFStop > -1) {
							// The uORF stop is compared in genomic coordinates against the CDS
							// bounds, to decide whether the upstream ORF runs into the CDS.
							if ((uORFStop >= gene.getCdsStart()) && (uORFStop <= gene.getCdsEnd())) {
							   // Java's % gives 0 for any negative multiple of 3. For example, a
							   // delta of -9 is in frame and -10 is out of frame.
							   if (startDelta % 3 == 0) {
								   posClass = "OverlappingInFrame";
							   } else  {
								   posClass = "OverlappingOutOfFrame";
							   }								   
							} 
						}						
					} else if (startDelta < gene.getCDSExonicLength()) {
						posClass = "Truncated";
					} else {
						posClass = "3'UTR";
					}
					// Deltas are written negated, so upstream starts appear as positive numbers.
					bw.write("\t" + posClass + "\t" + (-startDelta) + "\t" + (-endDelta));
					bw.write("\t" + seq.substring(predictedPos, Math.min(seq.length(), predictedPos + 3)));
					// The context spans 4 bases before to 9 after the start, clipped at the
					// sequence ends.
					bw.write("\t" + seq.substring(Math.max(0, predictedPos - 4), Math.min(seq.length(), predictedPos + 10)));
					bw.write("\t" + stopCodon);
					// The context spans 7 bases on each side of stopPos. With stopPos -1, this
					// prints the first 6 bases.
					bw.write("\t" + seq.substring(Math.max(0, stopPos - 7), Math.min(seq.length(), stopPos + 7)));
					bw.write("\t" + stopPos);
					bw.write("\t" + orfLength);
					for(int readerInd = 0;readerInd <nReaders;readerInd++){
						bw.write("\t"+fractionLTM[readerInd]+"\t"+fractionCYH[readerInd]);
					}
					writeGCContent(bw,seq,predictedPos,true,stopPos);
					// The "X" fills the LineEnd column declared in the header.
					bw.write("\tX\n");
					properPeaks.add(ltmPos);
					totalTIS++;
				}
				
				// Genes that had signal but no peak surviving the filters are counted apart from
				// genes without signal.
				if (properPeaks.isEmpty()) {
					withoutProperPeak++;
					continue;
				} 
				
				genesSeen++;
				
				if (seenAnnotatedCDS) {
					withAnnotatedCDS++;
				}
				
				// maxToRead is Integer.MAX_VALUE here, so this only stops early if that value is
				// lowered. The outer check repeats the break for the chromosome loop.
				if (genesSeen >= maxToRead) {
					break;
				}
			}	
			if (genesSeen >= maxToRead) {
				break;
			}
		}
		bw.close();
		System.out.println(genesSeen + " genes seen");
		
		System.out.println(withAnnotatedCDS + " genes with annotated CDS start seen");
		
		System.out.println(withoutPeak + " without LTM peak");
		System.out.println(withoutProperPeak + " without proerply enriched LTM peak");
		
		System.out.println(totalTIS + " TISes seen");
	}

	public void analyzeHumanTISites(String root, boolean analyzeLincs,boolean analyzeUTRs) throws IOException{
		Map<String,BBFileReader[][]> readers = loadHumanReaders();
		
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		genes.removeNonCoding(0);
		BBFileReader phyloPReader = new BBFileReader("/home/labs/examplelab/exampleuser/ucsctracks/hg19/hg19.phyloP46way.bw");
		System.out.println("Finished initializing phyloP reader");
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		if (analyzeLincs) {
			analyzeTISites(root + "_lincs.txt", false, lincs,
					 	   BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/hg19.lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED),
					 	   readers,
					 	   new BBFileReader[] {phyloPReader}); 
		}
		if (analyzeUTRs) {
			analyzeTISites(root + ".txt", true, genes, 
					 	   BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/hg19.coding.fa.gz", OutputUtilities.CompressionType.GZIP),
					 	   readers,
					 	   new BBFileReader[] {phyloPReader}); 
		}
	}
	
	public void analyzeMouseTISites(String root, boolean analyzeLinc, boolean analyzeUTR) throws IOException {
		Map<String,BBFileReader[][]> readers = loadMouseReaders();
		
		LocatedGeneDb genes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),"mm9.refseq_genes.072712.txt");	

		genes.removeNonCoding(0);
		
		BBFileReader phyloPReader = new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/mm9.vert.phyloP.30way.bw");
		Map<String, Map<String, String>> mouseExtraData = new HashMap<String, Map<String, String>>();
		compileMouseExtraData(mouseExtraData);
		
		if (analyzeLinc) {
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadMouseLincs();		
			analyzeTISites(root + "_lincs.txt", false, lincs,
				 	   BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/mm9.lincs.unmasked.fa.gz", OutputUtilities.CompressionType.GZIP),
				 	   readers,
				 	   new BBFileReader[] {phyloPReader});
		}
		
		if (analyzeUTR) {
			analyzeTISites(root + ".txt", true, genes, 
					 	   BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/mm9.coding.fa.gz", OutputUtilities.CompressionType.GZIP),
					 	   readers,
					 	   new BBFileReader[] {phyloPReader});
		}
		
	}
	
	/**
	 * These five headers must stay in the order of the five values written by
	 * writeUORFStartStopConservation.
	 */
	protected void writeUORFStartStopConservationHeaders(BufferedWriter bw) throws IOException{
		bw.write("\tStart cons phyloP\tPre-Start cons phyloP\tPost-Start cons phyloP\tStop cons phyloP\tMid-ORF cons phyloP");
	}
	
	protected void writeUORFStartStopConservation(BufferedWriter bw, LocatedGene uORFGene, BBFileReader[] consReader) throws IOException{
		// With no uORF, five empty cells keep the columns aligned with the headers.
		if(uORFGene==null){
			bw.write("\t\t\t\t\t");
			return;
			}
		
		long absStartPos = uORFGene.getStart();
		long absStopPos = uORFGene.getEnd();
		
		double startCodonCons = Double.NaN;
		double stopCodonCons = Double.NaN;
		double preStartCons = Double.NaN;
		double postStartCons = Double.NaN;
		double midORFCons = Double.NaN;
		
		// On the plus strand the start codon is [start, start+3) and the stop codon is [end-3,
		// end). The 4 bases before the start codon and the 4 after it are taken as flanks.
		if(uORFGene.getOrientation() == '+'){
			startCodonCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStartPos, absStartPos + 3, uORFGene.getOrientation()));
			preStartCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStartPos - 4, absStartPos, uORFGene.getOrientation()));
			postStartCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStartPos + 3, absStartPos + 7, uORFGene.getOrientation()));
			stopCodonCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStopPos-3, absStopPos, uORFGene.getOrientation()));
		} else{
			// On the minus strand the start codon lies at the high end, so the regions are
			// mirrored. Pre-start lies above the end, post-start is the 4 bases below the start
			// codon, and the stop codon sits at the low end.
			startCodonCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStopPos-3, absStopPos, uORFGene.getOrientation()));
			preStartCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStopPos, absStopPos + 4, uORFGene.getOrientation()));
			postStartCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStopPos - 7, absStopPos-3, uORFGene.getOrientation()));
			stopCodonCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStartPos, absStartPos + 3, uORFGene.getOrientation()));			
			}
		
		// The mid-ORF average needs more than 12 exonic bases, because 6 bases are trimmed at each
		// end before averaging.
		if(uORFGene.getExonicLength()> 12)
			{
			midORFCons = 0;
			int nBases = 0;
			AbstractList<long[]> midExons = null;
			if(uORFGene.getOrientation() == '+'){
				midExons = uORFGene.getExons(absStartPos + 6, absStopPos -6); // Exons between START+6 and STOP -6
				}
			else{
				midExons = uORFGene.getExons(absStopPos + 6, absStartPos - 6); // Exons between START+6 and STOP-6, accounting for negative strand
				}
			for(long[] midExon : midExons){
				// Empty or inverted exon pieces from the trimmed range are ignored.
				if(midExon[1] > midExon[0]){
				int exonLen = (int) (midExon[1] - midExon[0]);
				// Each exon's average is weighted by its length, giving a per-base mean across
				// exons. A NaN from any exon makes the whole sum NaN.
				midORFCons += LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), midExon[0], midExon[1], uORFGene.getOrientation()))*exonLen;
				nBases+=exonLen;
				}
			}
			// Fewer than 3 remaining bases, or a NaN sum, reports no mid-ORF value.
			if(nBases >= 3 && !Double.isNaN(midORFCons)){
				midORFCons/=nBases;
				}
			else {
				midORFCons = Double.NaN;
				}
			}
		
		// NaN values are written as empty cells.
		bw.write("\t"+(Double.isNaN(startCodonCons) ? "" : startCodonCons) + 
				 "\t"+(Double.isNaN(preStartCons) ? "" : preStartCons) +
				 "\t"+(Double.isNaN(postStartCons) ? "" : postStartCons) +
				 "\t"+(Double.isNaN(stopCodonCons) ? "" : stopCodonCons) +
				 "\t"+(Double.isNaN(midORFCons) ? "" : midORFCons));
		}	
}
