/*
 * Annotates ChIP-seq peak positions against transcript models. createPositionsMap reads a
 * tab-separated transcript table into per-chromosome, per-strand sorted maps of TSS, TTS, exon and
 * CDS coordinates, and sums region lengths for transcripts in the canonical set. For each peak,
 * findClosestSetOfGenes calls the forward and reverse scans, which step outward from the peak
 * middle to the nearest TSS keys and record a signed distance and a region code for each gene
 * found, then merges both lists by absolute distance and tallies the nearest hit in distributions.
 * setOrgID, the window setters and createUcscCanonicalGeneSet must run before createPositionsMap,
 * and createGeneSetAssociationsToPeaks reads the per-peak gene lists that the peak calls leave
 * behind.
 */
package edu.mitetix.compbio.chipseq;

import static java.lang.Integer.signum;
import static java.lang.Math.abs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class chipSeqUtils {

	/**
	 * Region codes; each one is an index into distributions and genomicRegionsLength, which is why
	 * both arrays have exactly seven slots.
	 */
	public static final int UTR_5 = 0; 
	public static final int UTR_3 = 1; 
	public static final int EXON = 2; 
	public static final int INTRON = 3; 
	public static final int UPSTREAM_TSS = 4;
	public static final int DOWNSTREAM_TTS = 5;
	public static final int INTERGENIC = 6; 
	
	/**
	 * Values for endType: with TTS_END the downstream window endPos is measured past the
	 * transcript end instead of from the TSS.
	 */
	public static final int TSS_END = 0; 
	public static final int TTS_END = 1; 

	/**
	 * One list of chosen gene ids per findClosestSetOfGenes call, in call order; the list is added
	 * before it is filled, so later additions show through.
	 */
	private List<List<String>> peakToGenes = new  ArrayList<List<String>>(); 
	
	/**
	 * Per chromosome index, transcript id to a two-element CDS array; forward stores [cdsStart,
	 * cdsEnd], reverse stores [cdsEnd, cdsStart], so index 0 is always the CDS edge nearer the
	 * TSS.
	 */
	private List<TreeMap<String, Integer[]>> geneToCdsStartEndForward = new ArrayList<TreeMap<String, Integer[]>>(); 
	private List<TreeMap<String, Integer[]>> geneToCdsStartEndReverse = new ArrayList<TreeMap<String, Integer[]>>(); 

	/**
	 * Per chromosome index, transcript id to its exons; forward keys each exon by its start with
	 * the end as value, reverse keys by end with the start as value.
	 */
	private List<TreeMap<String,TreeMap<Integer,Integer>>> geneToExonStartEndForward = new ArrayList<TreeMap<String,TreeMap<Integer, Integer>>>();
	private List<TreeMap<String,TreeMap<Integer,Integer>>> geneToExonStartEndReverse = new ArrayList<TreeMap<String,TreeMap<Integer, Integer>>>();
	

	/**
	 * Outer index is the peak call order; each inner list runs parallel to the genes returned by
	 * the matching strand scan, holding region codes.
	 */
	private List<List<Integer>> peakToRegionForward = new  ArrayList<List<Integer>>(); 
	private List<List<Integer>> peakToRegionReverse = new  ArrayList<List<Integer>>();
	private List<List<Integer>> peakToRegion = new  ArrayList<List<Integer>>();
	
	/**
	 * Signed TSS distances, parallel to the region lists above; Integer.MAX_VALUE marks a peak
	 * with no TSS at all on that strand.
	 */
	private List<List<Integer>> peakDisFromTssForward = new  ArrayList<List<Integer>>(); 
	private List<List<Integer>> peakDisFromTssReverse = new  ArrayList<List<Integer>>();
	private List<List<Integer>> peakDisFromTss = new  ArrayList<List<Integer>>();
	
	/**
	 * Transcript id to the integer midpoint of its first accepted record, e.g. 1000 and 5000 give
	 * 3000.
	 */
	protected TreeMap<String, Integer> geneToPos = new  TreeMap<String, Integer>();

	private int orgID;
	
	protected TreeMap<String, String> mapUcsc2GeneId = new  TreeMap<String, String>(); //ucsc->gene id
	protected TreeMap<String, String> mapUcsc2Strand = new  TreeMap<String, String>(); //ucsc->strand

	/**
	 * Transcript ids read from the fifth column of the canonical file; only these add to
	 * genomicRegionsLength.
	 */
	private Set<String> ucscCanonicalGenes = new HashSet<String>();
	
	/**
	 * How many peaks had their nearest gene in each region; only the first gene per peak is
	 * counted.
	 */
	protected int[] distributions = new int[7];
	
	/**
	 * Defaults to 0, which equals TSS_END.
	 */
	private int endType;
	/**
	 * Signed upstream window; a negative value lets a peak before a TSS count as UPSTREAM_TSS, and
	 * its absolute value is added to the upstream length per canonical transcript.
	 */
	private int startPos; 
	/**
	 * Downstream window used to build each transcript's inside-gene reach (newEndPos).
	 */
	private int endPos; 

	/**
	 * Per chromosome index, TSS coordinate to transcript id; for the reverse maps the key is the
	 * transcript's higher coordinate, since that strand starts there.
	 */
	private List<TreeMap<Integer, String>> tssToGenesForward = new ArrayList<TreeMap<Integer, String>>();; 
	private List<TreeMap<Integer, String>> ttsToGenesForward = new ArrayList<TreeMap<Integer, String>>();;
	
	private List<TreeMap<Integer, String>> tssToGenesReverse = new ArrayList<TreeMap<Integer, String>>();
	private List<TreeMap<Integer, String>> ttsToGenesReverse = new ArrayList<TreeMap<Integer, String>>();

	private List<TreeMap<Integer, ttsAndGene>> tssToTtsAndGeneForward = new ArrayList<TreeMap<Integer, ttsAndGene>>(); //tss->tts and gene
	private List<TreeMap<Integer, ttsAndGene>> tssToTtsAndGeneReverse = new ArrayList<TreeMap<Integer, ttsAndGene>>(); //tss->tts and gene

	private int peak = -1;  //current peak
	
	/**
	 * Summed region lengths over canonical transcripts, truncated to int on each addition.
	 */
	protected int[] genomicRegionsLength = new int[7];
	
	/**
	 * Holds, for one TSS, the transcript's other end, its id, and newEndPos, the largest TSS
	 * distance still treated as inside the gene.
	 */
	public class ttsAndGene {
	      String gene;
	      int tts;
	      int newEndPos;
	      
	      public ttsAndGene(int tts, String gene, int newEndPos) {
	          this.tts = tts;
	          this.gene = gene;
	          this.newEndPos = newEndPos;
	      }
	      
	      public String getGene() {
	              return gene;
	      }
	      
	      public void setGene(String gene) {
	              this.gene = gene;
	      }
	      
	      public int getTts() {
	              return tts;
	      }
	      
	      public void setTts(int tts) {
	              this.tts = tts;
	      }
	      
	      public int getNewEndPos() {
	              return newEndPos;
	      }
	}
	
	/**
	 * Returns the chromosome count that sizes the per-chromosome lists; an unknown taxon gives 0,
	 * so no lists are built.
	 */
	public static int numOfchromosmByTaxon(int taxon)
	{
		if (taxon==9606) { //human 
			return 24;
		}
		else if (taxon==10090) { //mouse 
			return 21;
		}
		else if (taxon==10116) { //rat 
			return 21;
		}
		else if (taxon==4932) { //yeast
			return 16;
		}
		else if (taxon==7955) { //zebra
			return 25;
		}
		else if (taxon==6239) { //worm
			return 6;
		}
		else if (taxon==9031) { //chicken 
			return 31;
		}
		else if (taxon==7227) { //drosophila 
			return 6;
		}
		else { //unknown taxon
			return 0;
		}
	}
	
	/**
	 * Turns a chromosome suffix into a zero-based list index, or -1 when it does not match. For
	 * example with 24 human chromosomes "1" gives 0, "22" gives 21, "X" gives 22 and "Y" gives 23.
	 */
	public static int getChrNumByTaxonAndStr(int orgID, int numOfChrs, String chrSuffix){
		int chrNum =-1;
		
		if (orgID==9606 || orgID==10090) {
			if (isNumeric(chrSuffix)) {
				 chrNum = Integer.parseInt(chrSuffix)-1;
			}
			else if (chrSuffix.equals("X")) {
				chrNum = numOfChrs-2;
			}
			else if (chrSuffix.equals("Y")){
				chrNum = numOfChrs-1;
			}
		}
		if (orgID==10116){
			if (chrSuffix.equals("X")) {
				chrNum=numOfChrs-1;
			}
			else if (isNumeric(chrSuffix)) {
				chrNum = Integer.parseInt(chrSuffix)-1;
			}
			
		}
		// "32" must be tested before the numeric branch so it lands at numOfChrs-3 (28 of 31)
		// instead of index 31.
		if (orgID==9031){
			if (chrSuffix.equals("W")) {
				chrNum = numOfChrs-2;
			}
			else if (chrSuffix.equals("Z")) {
				chrNum = numOfChrs-1;
			}
			else if (chrSuffix.equals("32")) {
				chrNum = numOfChrs-3;
			}
			else if (isNumeric(chrSuffix)){
				chrNum = Integer.parseInt(chrSuffix)-1;
			}
			
		}
		if (orgID==7227) {
			if (chrSuffix.equals("2L")) {
				chrNum = 0;
			}
			else if (chrSuffix.equals("2R")) {
				chrNum = 1;
			}
			else if (chrSuffix.equals("3L")) {
				chrNum = 2;
			}
			else if (chrSuffix.equals("3R")) {
				chrNum = 3;
			}
			else if (chrSuffix.equals("4")) {
				chrNum = 4;
			}
			else if (chrSuffix.equals("X")) {
				chrNum = 5;
			}		
		}
		if (orgID==6239) {
			if (chrSuffix.equals("X")) {
				chrNum = numOfChrs-1;
			}
			for (int i=1; i<=numOfChrs-1; i++) {
				if (chrSuffix.equals(RomanNumerals(i))) {
					chrNum = i-1;
					break;
				}
			}			
		}
		if (orgID==4932) {
			for (int i=1; i<=numOfChrs; i++) {
				if (chrSuffix.equals(RomanNumerals(i))) {
					chrNum = i-1;
					break;
				}
			}
		}
		if (orgID==7955){
			if (isNumeric(chrSuffix)){
				chrNum = Integer.parseInt(chrSuffix)-1;
			}			
		}
		return chrNum;
	}
	
	/**
	 * Greedy conversion over an ordered table of X, IX, V, IV and I, so the largest symbol is
	 * taken first. For example 14 takes X and leaves 4, which becomes IV, giving "XIV"; 0 gives an
	 * empty string.
	 */
	public static String RomanNumerals(int Int) {
		LinkedHashMap<String,Integer> roman_numerals = new LinkedHashMap<String,Integer>();
		roman_numerals.put("X", 10);
		roman_numerals.put("IX", 9);
		roman_numerals.put("V", 5);
		roman_numerals.put("IV", 4);
		roman_numerals.put("I", 1);
		
		String res = "";
		for(Map.Entry<String,Integer> entry : roman_numerals.entrySet()){
			// How many times this symbol fits, followed by the remainder carried to the smaller
			// symbols.
			int matches = Int/entry.getValue();
			res += repeat(entry.getKey(), matches);
			Int = Int % entry.getValue();
		}
		return res;
	}
	
	/**
	 * Returns null for a null string and an empty string when n is zero or negative.
	 */
	public static String repeat(String s, int n) {
	    if(s == null) {
	        return null;
	    }
	    final StringBuilder sb = new StringBuilder();
	    for(int i = 0; i < n; i++) {
	        sb.append(s);
	    }
	    return sb.toString();
	}
	
	/**
	 * Accepts an optional leading minus and digits with an optional fraction, so "12" and "-3.5"
	 * pass while "2L" and "X" fail.
	 */
	public static boolean isNumeric(String str)
	{
	  return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}
	
	
	/**
	 * Maps column one to column two of each tab-separated line; a repeated key keeps the last
	 * value, and on an IOException the entries read so far remain.
	 */
	public void createUcscToGeneMap (String ucscToGenesFile) {
		try (BufferedReader reader = new BufferedReader(new FileReader(ucscToGenesFile))) {
			String line = reader.readLine();
			while (line != null) { 
				String[] linesplit = line.split("\t");
				mapUcsc2GeneId.put(linesplit[0], linesplit[1]);
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void createUcscCanonicalGeneSet(String ucscCanonicalFile)
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(ucscCanonicalFile))) {
			String line = reader.readLine();
			while (line != null) { 
				String[] linesplit = line.split("\t");
				// Each line must have at least five tab-separated fields, or indexing column 4
				// throws.
				ucscCanonicalGenes.add(linesplit[4]);
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads transcript lines with id, chromosome, strand, start, end, CDS start, CDS end and
	 * comma-separated exon starts and ends in columns 0 to 9. setOrgID must be called first,
	 * because the taxon decides both the list sizes and how chromosome names map to indices.
	 */
	public void createPositionsMap(String transcriptPositionMapFile) {
		int numOfChrs = numOfchromosmByTaxon(orgID);
		
		// Creates one empty map per chromosome for every per-strand structure, so that the
		// get(chrNum) calls below find a map.
		for (int i=0; i<numOfChrs; i++) {
			tssToGenesForward.add(i, new TreeMap<Integer, String>());
			ttsToGenesForward.add(i, new TreeMap<Integer, String>());
			tssToGenesReverse.add(i, new TreeMap<Integer, String>());
			ttsToGenesReverse.add(i, new TreeMap<Integer, String>());
			tssToTtsAndGeneForward.add(i, new TreeMap<Integer, ttsAndGene>());
			tssToTtsAndGeneReverse.add(i, new TreeMap<Integer, ttsAndGene>());
			geneToExonStartEndForward.add(i, new TreeMap<String,TreeMap<Integer, Integer>>());
			geneToExonStartEndReverse.add(i, new TreeMap<String,TreeMap<Integer, Integer>>());
			geneToCdsStartEndForward.add(i, new TreeMap<String, Integer[]>());
			geneToCdsStartEndReverse.add(i, new TreeMap<String, Integer[]>());
		}
		
		try (BufferedReader reader = new BufferedReader(new FileReader(transcriptPositionMapFile))) {
			String line = "";
			int tss;
			int tts;
		    int chrNum = -1;
		    
			while ((line=reader.readLine())!= null) { 
				String[] linesplit = line.split("\t");
							
				String ucscId = linesplit[0];
				tss = Integer.parseInt(linesplit[3]);
				tts = Integer.parseInt(linesplit[4]);
		        String[] linesplitExonStart = linesplit[8].split(",");
				String[] linesplitExonEnd = linesplit[9].split(",");

				String chr = "";
				
				if (linesplit[1].contains("chr")){ 					
					// Takes the text after the first 'r', so "chrX" gives "X"; "chr1_random" gives
					// "1_", which maps to -1, and that line is skipped.
					chr = linesplit[1].split("r")[1];
					
					chrNum = getChrNumByTaxonAndStr(orgID,numOfChrs,chr);
					
					// Skips lines that are not on a known chromosome, and transcripts whose CDS
					// start equals their CDS end.
					if (chrNum<0) continue;
					
				 	if(linesplit[5].equals(linesplit[6])) //skip elements where CDS start==CDS end, they have no CDS
					{
						continue;					
					}
					String geneId = ucscId;
					double exonLength = 0;
					double intronLength = 0; 
					double cdsLength = 0;
					double utr5Length = 0;
					double utr3Length = 0;
					
					// Window sizes added per canonical transcript, whatever its length.
					double upstreamLength = abs(startPos);
					double downstreamTtsLength = abs(endPos);
					
					mapUcsc2Strand.put(geneId, linesplit[2]); 
					
					if (linesplit[2].equals("+")) {
						//find exonlength
						int newEndPos = endPos;
						// With TTS_END the inside reach is the transcript length plus endPos, e.g.
						// 1000 to 5000 with endPos 500 gives 4500; otherwise it is endPos alone.
						if (endType==TTS_END) {
							newEndPos = tts + endPos - tss;
						}

							// A trailing comma in the exon lists yields no empty last field,
							// because String.split drops trailing empty strings, so starts and
							// ends stay paired.
							for (int i=0; i<linesplitExonStart.length; i++) { 
								if (!geneToExonStartEndForward.get(chrNum).containsKey(geneId))
								{
									geneToExonStartEndForward.get(chrNum).put(geneId, new TreeMap<Integer, Integer>());
								}
								geneToExonStartEndForward.get(chrNum).get(geneId).put(new Integer(Integer.parseInt(linesplitExonStart[i])),new Integer(Integer.parseInt(linesplitExonEnd[i])));
								
								exonLength = exonLength + Integer.parseInt(linesplitExonEnd[i]) - Integer.parseInt(linesplitExonStart[i]);
							}
						
						// Only the first CDS seen for an id is kept, while exons from later
						// records with the same id are merged into the same map.
						if (!geneToCdsStartEndForward.get(chrNum).containsKey(geneId))
						{
							geneToCdsStartEndForward.get(chrNum).put(geneId, new Integer[] {new Integer(Integer.parseInt(linesplit[5])), new Integer(Integer.parseInt(linesplit[6]))});
						}

						cdsLength = Integer.parseInt(linesplit[6]) - Integer.parseInt(linesplit[5]);

						// Forward 5' UTR runs from the transcript start to the CDS start and the
						// 3' UTR from the CDS end to the transcript end; e.g. 1000 to 5000 with
						// CDS 1200 to 4500 gives 200 and 500.
						if (cdsLength>0) {
							utr5Length = Integer.parseInt(linesplit[5]) - tss;				
							utr3Length = tts - Integer.parseInt(linesplit[6]);		
						}
						
						// Intron length is the transcript span minus both UTR lengths and the
						// summed exon length.
						intronLength = tts - tss - utr5Length - utr3Length - exonLength; 
						
						// put I in start_pos->gene_id map only if I is not there already
						if (!tssToGenesForward.get(chrNum).containsKey(tss)){
									// When several transcripts share a TSS coordinate, the first
									// one read owns it in each map.
									tssToGenesForward.get(chrNum).put(tss, geneId);
								}
								
						// put I in end_pos->gene_id map only if I is not there already
						if (!ttsToGenesForward.get(chrNum).containsKey(tts)) {	
								ttsToGenesForward.get(chrNum).put(tts, geneId);
								}
						
						if (!tssToTtsAndGeneForward.get(chrNum).containsKey(tss)) {
							tssToTtsAndGeneForward.get(chrNum).put(tss, new ttsAndGene(tts,geneId, newEndPos));
						}
						
					} 
					// reverse strand
					else {
						//find exonlength
						int newEndPos = endPos;
						// Same reach as the forward case, written from the other end: tts - tss +
						// endPos.
						if (endType==TTS_END) {
							newEndPos = tts - (tss - endPos);
						}	
						
								for (int i=0; i<linesplitExonStart.length; i++) { 
									
									if (!geneToExonStartEndReverse.get(chrNum).containsKey(geneId))
									{
										geneToExonStartEndReverse.get(chrNum).put(geneId, new TreeMap<Integer, Integer>());
									}
									
									// Reverse exons are keyed by their end so the reverse scan can
									// use ceilingEntry on the peak to find the exon that ends at
									// or above it.
									geneToExonStartEndReverse.get(chrNum).get(geneId).put(new Integer(Integer.parseInt(linesplitExonEnd[i])),new Integer(Integer.parseInt(linesplitExonStart[i])));
									 
									exonLength = exonLength + Integer.parseInt(linesplitExonEnd[i]) - Integer.parseInt(linesplitExonStart[i]);
								}
							
							if (!geneToCdsStartEndReverse.get(chrNum).containsKey(geneId))
							{
								geneToCdsStartEndReverse.get(chrNum).put(geneId, new Integer[] {new Integer(Integer.parseInt(linesplit[6])), new Integer(Integer.parseInt(linesplit[5]))});
							}
							
							cdsLength = Integer.parseInt(linesplit[6]) - Integer.parseInt(linesplit[5]);
						
							// On the reverse strand the UTRs swap: the span below the CDS is 3'
							// and the span above it is 5'.
							if (cdsLength>0) {
								utr3Length = Integer.parseInt(linesplit[5]) - tss;				
								utr5Length = tts - Integer.parseInt(linesplit[6]);		
							}
							
							intronLength = tts - tss - utr5Length - utr3Length - exonLength; 
						
						// put I in start_pos->gene_id map only if I is not there already
						if (!tssToGenesReverse.get(chrNum).containsKey(tts)){
							// Reverse transcripts are keyed by their higher coordinate (column 4),
							// and the stored other end is column 3.
							tssToGenesReverse.get(chrNum).put(tts, geneId);
								}
					
								
								// put I in end_pos->gene_id map only if I is not there already
						if (!ttsToGenesReverse.get(chrNum).containsKey(tss)) {	
									ttsToGenesReverse.get(chrNum).put(tss, geneId);
								}
						
						if (!tssToTtsAndGeneReverse.get(chrNum).containsKey(tts)) {
								tssToTtsAndGeneReverse.get(chrNum).put(tts, new ttsAndGene(tss,geneId, newEndPos));
							}	
							
					}
					// Keeps the midpoint of the first record only.
					if (!geneToPos.containsKey(geneId)) {
						geneToPos.put(geneId, (tts+tss)/2);
					}

					// Only transcripts listed in the canonical set add lengths, so
					// createUcscCanonicalGeneSet must run first or all sums stay zero.
					if (ucscCanonicalGenes.contains(geneId)) {
						genomicRegionsLength[UTR_5] += utr5Length;
						genomicRegionsLength[UTR_3] += utr3Length;
						genomicRegionsLength[EXON] += exonLength;
						genomicRegionsLength[INTRON] += intronLength;
						genomicRegionsLength[UPSTREAM_TSS] += upstreamLength;
						// The downstream window is counted only when it is measured from the TTS.
						if (endType == TTS_END) {
							genomicRegionsLength[DOWNSTREAM_TTS] += downstreamTtsLength;
						}
					}
				}
			} 

			reader.close();
						
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans forward-strand TSSs outward from middlePeak, taking at most topNumberOfClosestGenes,
	 * and records a signed distance and a region code for each. A positive distance means the peak
	 * lies downstream of the TSS, toward the gene body.
	 */
	public List<String> findClosestForwardGenes(int middlePeak, int chr,
			int topNumberOfClosestGenes, int boundDistance){

		// Adds one fresh entry per call; findClosestSetOfGenes reads it back through its own peak
		// counter.
		peakDisFromTssForward.add(new ArrayList<Integer>());
		peakToRegionForward.add(new ArrayList<Integer>());
		int lastIndex = peakToRegionForward.size()-1; 
		
		//initiate scanning position in both directions at peak middle
		boolean lowOrhighFlag = false;
		int middlePeakHigh = middlePeak;
		int middlePeakLow = middlePeak;
		List<String> res = new ArrayList<String>();

		for (int i=0; i<topNumberOfClosestGenes; i++) {
				//find gene if any with start_pos closest to the peak from above (LOW) 
				//or below (HIGH)  
				Entry<Integer, String> highTss = tssToGenesForward.get(chr).ceilingEntry(middlePeakHigh);
				// highTss is the nearest TSS at or above the upper cursor and lowTss the nearest
				// at or below the lower cursor; on the first step both cursors sit at middlePeak.
				Entry<Integer, String> lowTss = tssToGenesForward.get(chr).floorEntry(middlePeakLow);
				Integer[] lowCdsStart = null;
				Entry<Integer, Integer> lowExonStart = null;
				Entry<Integer, Integer> highExonStart = null;
				// Found before the cursor moves, this is the transcript whose TSS is at or below
				// the lower cursor; it supplies the TTS and inside reach for the region test.
				Entry<Integer, ttsAndGene> lowGeneRegion = tssToTtsAndGeneForward.get(chr).floorEntry(middlePeakLow);
				
				int distance = Integer.MAX_VALUE;
				
				
				//peak is bet two different tssToGenes 
				if (highTss!=null && lowTss!=null)
				{
						//the low tss is closest
						if (abs(middlePeakLow - lowTss.getKey()) <= abs(highTss.getKey() - middlePeakHigh)) {
							// A tie goes to the lower TSS.
							res.add(lowTss.getValue());
							distance = middlePeak - lowTss.getKey();
							lowOrhighFlag = false;
						}
						//the high tss is closest
						else if (abs(middlePeakLow - lowTss.getKey()) > abs(highTss.getKey() - middlePeakHigh)) {
							res.add(highTss.getValue());
							distance = middlePeak - highTss.getKey();
							lowOrhighFlag = true;
						}
				} 
				else if (highTss!= null){ //peak is apparent below all genes
					res.add(highTss.getValue());
					distance = middlePeak - highTss.getKey();
					lowOrhighFlag = true;
				}
				else if (lowTss!= null){//peak is apparent after all genes
					res.add(lowTss.getValue());
					distance = middlePeak - lowTss.getKey();
					lowOrhighFlag = false;
				}
				else { //peak is completely outside
					// With no TSS on the chromosome the method records MAX_VALUE and INTERGENIC
					// and returns, so the record lists can hold one entry more than the returned
					// list.
					peakDisFromTssForward.get(lastIndex).add(distance);
					peakToRegionForward.get(lastIndex).add(INTERGENIC);
					return res;
				}
				
				//set scanning position to peak middle at next position descending down from TSS...
				if (lowOrhighFlag==true) { //higher
								// Moves the cursor on the chosen side past the TSS just taken; on
								// the first step, peak 1000 with TSS 1100 moves the upper cursor
								// to 1101.
								middlePeakHigh = middlePeakHigh + abs(distance) + 1;
				}
				else { //lower
								middlePeakLow = middlePeakLow - (abs(distance) + 1);
				}
				
				//test criterion to screen top scoring genes that are too far 
				if (i>0 && (middlePeakHigh - middlePeak >= boundDistance && abs(middlePeakLow - middlePeak) >= boundDistance)) {
					// From the second gene on, once both cursors have moved at least boundDistance
					// from the peak, the last gene is dropped and the scan stops; the first gene
					// is always kept.
					res.remove(res.size()-1);
					break;
				}
				
				// Recorded only after the bound check, so distances stay parallel to res.
				peakDisFromTssForward.get(lastIndex).add(distance);

				
				// determine the region of the found genomic element
				if (lowTss!=null && lowGeneRegion!=null && abs(distance)<=abs(lowGeneRegion.getValue().getNewEndPos()) && (signum(distance)>=0 && signum(lowGeneRegion.getValue().getNewEndPos())>=0 )) { //peak is inside gene
					// The exon starting at or before the peak and the last exon of the transcript,
					// used to tell exon from intron and to find the 3' UTR.
					lowExonStart = geneToExonStartEndForward.get(chr).get(lowTss.getValue()).floorEntry(middlePeak);
					highExonStart = geneToExonStartEndForward.get(chr).get(lowTss.getValue()).lastEntry();
					lowCdsStart = geneToCdsStartEndForward.get(chr).get(lowTss.getValue());
						
					// Beyond the TTS but still within the reach, which happens only when the reach
					// extends past the TTS.
					if (middlePeak>lowGeneRegion.getValue().getTts()) { 
							peakToRegionForward.get(lastIndex).add(DOWNSTREAM_TTS); //down stream TTS
						}
						else if (middlePeak<lowCdsStart[0]) { //upstream tss --> '5 utr  
							//find exon
							if (lowExonStart!=null && middlePeak>lowExonStart.getValue()) {
								peakToRegionForward.get(lastIndex).add(INTRON);

							}
							else {
								peakToRegionForward.get(lastIndex).add(UTR_5);	
							}	
						}
						else if (middlePeak>lowCdsStart[1]) { //downstream tss --> '3 utr 
							if (middlePeak>=highExonStart.getKey()) {
								peakToRegionForward.get(lastIndex).add(UTR_3); 

							}
							else {
								peakToRegionForward.get(lastIndex).add(INTRON); 
							}
						}
						else {
							if (middlePeak<=lowExonStart.getValue()) {
								peakToRegionForward.get(lastIndex).add(EXON); 

							}
							else {
								peakToRegionForward.get(lastIndex).add(INTRON); 
							}
						}
				
				}
				else if (highTss!=null && abs(distance)<=abs(startPos) && (signum(distance)<=0 && signum(startPos)<=0)) { //upstream tss --> up stream tss   or intergenic
					// Before the TSS and within abs(startPos): a negative startPos gives
					// UPSTREAM_TSS; with startPos 0 only a distance of 0 passes, which is labelled
					// UTR_5. E.g. startPos -2000, TSS 1000, peak 900 gives distance -100 and
					// UPSTREAM_TSS.
					if (signum(startPos) < 0) {
						peakToRegionForward.get(lastIndex).add(UPSTREAM_TSS);
					} else {
						peakToRegionForward.get(lastIndex).add(UTR_5);	
					}
				}
				else {
						peakToRegionForward.get(lastIndex).add(INTERGENIC);
				}
		}
		return res;
	}
	
	/**
	 * Mirror of the forward scan over reverse-strand TSSs, which sit at the higher coordinate. The
	 * distance is TSS minus peak, so a positive value again means the peak lies toward the gene
	 * body, here at lower coordinates.
	 */
	public List<String> findClosestReverseGenes(int middlePeak, int chr, 
				int topNumberOfClosestGenes, int boundDistance) {
		
		peakDisFromTssReverse.add(new ArrayList<Integer>());
		peakToRegionReverse.add(new ArrayList<Integer>());
		int lastIndex = peakToRegionReverse.size()-1;

		//initiate scanning position in both directions at peak middle
		boolean lowOrhighFlag = false;
		int middlePeakHigh = middlePeak;
		int middlePeakLow = middlePeak;
		List<String> res = new ArrayList<String>();
		
		for (int i=0; i<topNumberOfClosestGenes; i++) { 
				//find gene if any with start_pos closest to the peak from above (HIGH) 
				//or below (LOW)  
			
				Entry<Integer, String> highTss = tssToGenesReverse.get(chr).ceilingEntry(middlePeakHigh);
				Entry<Integer, String> lowTss = tssToGenesReverse.get(chr).floorEntry(middlePeakLow);
				// The transcript whose TSS is at or above the upper cursor supplies the TTS and
				// reach for the region test.
				Entry<Integer, ttsAndGene> highGeneRegion = tssToTtsAndGeneReverse.get(chr).ceilingEntry(middlePeakHigh);
				
				Integer[] lowCdsStart = null;
				
				Entry<Integer, Integer> lowExonStart = null;
				Entry<Integer, Integer> highExonStart = null;
				int distance = Integer.MAX_VALUE;
				
				//peak is bet two different tssToGenes 
				if (highTss!=null && lowTss!=null)
				{
						//the low tss is closest
						if (abs(middlePeakLow - lowTss.getKey()) <= abs(highTss.getKey() - middlePeakHigh)) {
							res.add(lowTss.getValue());

							// The sign is flipped relative to the forward scan so that both
							// strands share the same meaning of positive and negative.
							distance = lowTss.getKey() - middlePeak;
							lowOrhighFlag = false; //lower
						}
						//the high tss is closest
						else if (abs(middlePeakLow - lowTss.getKey()) > abs(highTss.getKey() - middlePeakHigh)) {
							res.add(highTss.getValue());
							distance = highTss.getKey() - middlePeak;
							lowOrhighFlag = true; //higher
						}
				} 
				else if (highTss!= null){ //peak is apparent below all genes
					res.add(highTss.getValue());
					distance = highTss.getKey() - middlePeak;
					lowOrhighFlag = true; //higher
				}
				else if (lowTss!= null){ //peak is apparent after all genes
					res.add(lowTss.getValue());
					distance = lowTss.getKey() - middlePeak;
					lowOrhighFlag = false; //lower
				}
				else { //peak is completely outside
					peakDisFromTssReverse.get(lastIndex).add(distance);
					peakToRegionReverse.get(lastIndex).add(INTERGENIC);
					return res;
				}
				
				//set scanning position to peak middle at next position descending down from TSS...
				if (lowOrhighFlag==true) { //higher
								middlePeakHigh = middlePeakHigh + abs(distance) + 1;
				}
				else { //lower
								middlePeakLow = middlePeakLow - (abs(distance) + 1);
				}
				
				//test criterion to screen top scoring genes that are too far 
				if (i>0 && (middlePeakHigh - middlePeak >= boundDistance && abs(middlePeakLow - middlePeak) >= boundDistance)) {
					res.remove(res.size()-1);
					break;
				}
				
				peakDisFromTssReverse.get(lastIndex).add(distance);

				
				// determine the region of the found genomic element
				if (highTss!=null && highGeneRegion!=null && abs(distance)<=abs(highGeneRegion.getValue().getNewEndPos()) && (signum(distance)>=0 && signum(highGeneRegion.getValue().getNewEndPos())>=0)) { //peak is inside gene
					// The exon with the lowest end (lowExonStart) and the exon ending at or above
					// the peak (highExonStart), each mapping an end to its start.
					lowExonStart = geneToExonStartEndReverse.get(chr).get(highTss.getValue()).firstEntry();
					highExonStart = geneToExonStartEndReverse.get(chr).get(highTss.getValue()).ceilingEntry(middlePeak);
					lowCdsStart = geneToCdsStartEndReverse.get(chr).get(highTss.getValue());
								
					// Below the lower transcript end counts as downstream of the TTS on this
					// strand.
					if (middlePeak<highGeneRegion.getValue().getTts()) { 
								peakToRegionReverse.get(lastIndex).add(DOWNSTREAM_TTS);
							}
							else if (middlePeak>lowCdsStart[0]) { //upstream tss 
									
								// Above the 5' CDS edge: the peak is intronic when it lies below
								// the start of the exon ending above it, otherwise it is 5' UTR.
								if (highExonStart!=null && middlePeak<highExonStart.getValue()) {
									peakToRegionReverse.get(lastIndex).add(INTRON);
								}
								else {
									peakToRegionReverse.get(lastIndex).add(UTR_5);
								}
							}
							else if (middlePeak<lowCdsStart[1]) { //downstream tss --> '3 utr 
								// Below the 3' CDS edge: at or below the end of the lowest exon
								// gives UTR_3, otherwise INTRON.
								if (middlePeak<=lowExonStart.getKey()){
									peakToRegionReverse.get(lastIndex).add(UTR_3);
								}
								else {
									peakToRegionReverse.get(lastIndex).add(INTRON);

								}
							}
							else {
								// Within the CDS, the peak is exonic when it is at or above the
								// start of the exon that ends at or above it.
								if (middlePeak>=highExonStart.getValue()) {
									peakToRegionReverse.get(lastIndex).add(EXON); 
								}
								else {
									peakToRegionReverse.get(lastIndex).add(INTRON);
								}
							}
				}
				else if (lowTss!=null && abs(distance)<=abs(startPos) && (signum(distance)<=0 && signum(startPos)<=0)){
						// Peak above the reverse TSS (distance at most 0) and within abs(startPos)
						// of it.
						if (signum(startPos) < 0) { //upstream tss
							peakToRegionReverse.get(lastIndex).add(UPSTREAM_TSS); //upstream tss
						} else { //downstream tss
							peakToRegionReverse.get(lastIndex).add(UTR_5); 
						}
				}
				else {
						peakToRegionReverse.get(lastIndex).add(INTERGENIC); 
				}
				
		}
		return res;
	}
	
	/**
	 * Handles one peak: runs both strand scans, then merges their results by absolute TSS distance
	 * into at most topNumberOfClosestGenes ids. Each call appends exactly one entry to every
	 * per-peak list, and only the first gene chosen updates distributions.
	 */
	public List<String> findClosestSetOfGenes(int middlePeak, int chr, int topNumberOfClosestGenes, int boundDistance) {
		
		// peak indexes the per-strand lists that the two scans just appended to, so those scans
		// must be called only from here or the indices fall out of step.
		peak++;
		peakToRegion.add(new ArrayList<Integer>());
		peakDisFromTss.add(new ArrayList<Integer>());
		int lastIndex = peakToRegion.size()-1;

		List<String> forwardRes = findClosestForwardGenes(middlePeak, chr, topNumberOfClosestGenes, boundDistance);
		
		List<String> reverseRes = findClosestReverseGenes(middlePeak, chr, topNumberOfClosestGenes, boundDistance);
		
		List<Integer> revRegion = peakToRegionReverse.get(peak);
		List<Integer> forRegion = peakToRegionForward.get(peak);
		List<Integer> distTssRev = peakDisFromTssReverse.get(peak);
		List<Integer> distTssFor = peakDisFromTssForward.get(peak);
		
		List<String> closestGenes = new ArrayList<String>(); 
		peakToGenes.add(closestGenes);
		
		int forInd = 0; 
		int revInd = 0;
		
		//intergenic region
		if (forwardRes.isEmpty() && reverseRes.isEmpty()) {
			// No gene on either strand: the peak counts as intergenic with distance MAX_VALUE.
			peakToRegion.get(lastIndex).add(INTERGENIC);
			distributions[INTERGENIC]++;
			peakDisFromTss.get(lastIndex).add(Integer.MAX_VALUE);
		}
		
		//just reverse genes
		else if (forwardRes.isEmpty()) {
			
			for (int i=0; i<reverseRes.size(); i++) {
					// After the first gene, a gene farther than boundDistance ends the list.
					if (i>0 && abs(distTssRev.get(i)) > boundDistance) {
								break;
					}
					peakToRegion.get(lastIndex).add(revRegion.get(i));
					if(i==0) {
						distributions[revRegion.get(i)]++;
					}
					peakDisFromTss.get(lastIndex).add(distTssRev.get(i));
					closestGenes.add(reverseRes.get(i));
					
			}
		} 
		//just forward genes
		else if (reverseRes.isEmpty()) {
			
			for (int i=0; i<forwardRes.size(); i++) {
					if (i>0 && abs(distTssFor.get(i)) > boundDistance) {
								break;
					}
					peakToRegion.get(lastIndex).add(forRegion.get(i));
					if(i==0) {
						distributions[forRegion.get(i)]++;
					}
					peakDisFromTss.get(lastIndex).add(distTssFor.get(i));
					closestGenes.add(forwardRes.get(i));
			}	
		} //mixed genes
		else {
			// Picks the smaller absolute distance at each step, with ties going to forward. For
			// example, forward distances 300 and -5000, reverse -800, bound 1000 and top 3 give
			// forward 300, then reverse -800, then stop because 5000 exceeds the bound.
			for(int i=0; i< topNumberOfClosestGenes; i++) {
				
					if (forInd < forwardRes.size() && revInd < reverseRes.size()) { //both lists still have genes
							if (abs(distTssFor.get(forInd)) <=abs(distTssRev.get(revInd))) {
								if (i>0 && abs(distTssFor.get(forInd)) > boundDistance) { //exceed bound distance
									return closestGenes;
								}
								peakToRegion.get(lastIndex).add(forRegion.get(forInd));
								if(i==0) {
									distributions[forRegion.get(forInd)]++;
								}
								peakDisFromTss.get(lastIndex).add(distTssFor.get(forInd));
								closestGenes.add(forwardRes.get(forInd));
								forInd++;
							}
							else  {
								if (i>0 && abs(distTssRev.get(revInd)) > boundDistance) {
									return closestGenes;
								}
								peakToRegion.get(lastIndex).add(revRegion.get(revInd));
								if(i==0) {
									distributions[revRegion.get(revInd)]++;
								}
								peakDisFromTss.get(lastIndex).add(distTssRev.get(revInd));
								closestGenes.add(reverseRes.get(revInd));
								revInd++;
							}
						}
					
					else if (forInd < forwardRes.size())  { 
							if (i>0 && abs(distTssFor.get(forInd)) > boundDistance) { 
								return closestGenes;
							}
							peakToRegion.get(lastIndex).add(forRegion.get(forInd));
							if(i==0) {
								distributions[forRegion.get(forInd)]++;
							}
							peakDisFromTss.get(lastIndex).add(distTssFor.get(forInd));
							closestGenes.add(forwardRes.get(forInd));
							forInd++;
					}
					
					else if (revInd < reverseRes.size()) { 
							if (i>0 && abs(distTssRev.get(revInd)) > boundDistance) { 
								return closestGenes;
							}
							peakToRegion.get(lastIndex).add(revRegion.get(revInd));
							if(i==0) {
								distributions[revRegion.get(revInd)]++;
							}
							peakDisFromTss.get(lastIndex).add(distTssRev.get(revInd));
							closestGenes.add(reverseRes.get(revInd));
							revInd++;
					}
							
					else {
						break;
					}
			}
		}
		return closestGenes;
	}
	
	/**
	 * Returns the live array, so later peaks keep changing what callers hold.
	 */
	public int[] getDistributions() {
		return distributions;
	}
	
	
	//get a list of the genes associated with the peak set from Amadeus's output. 
	//create a file containing the genes and 0 for them. 
	public void createGeneSetAssociationsToPeaks(String inList) {
		// Each input line's fourth whitespace-separated field must contain an underscore followed
		// by a 1-based peak number, e.g. "peak_12" selects the twelfth findClosestSetOfGenes
		// result.
		try {
			//get the peak locations
			List<String> genes = new ArrayList<String>();
			try (BufferedReader amadeusList = new BufferedReader(new FileReader(inList))) {
				String line = amadeusList.readLine();

				while (line!= null) { 
					String[] lineSplit = line.split("\\s+"); //split white space..
					int pekNum = Integer.parseInt(lineSplit[3].split("_")[1]);
					
					// A peak number of zero or above the number of processed peaks throws
					// IndexOutOfBoundsException, which the IOException handler does not catch.
					List<String> peakGenes = peakToGenes.get(pekNum-1);
					
					if (peakGenes!=null) {
						for (String gene: peakGenes) {
							// Keeps the first-seen order while dropping duplicates, by a linear
							// search of the list.
							if (!genes.contains(gene)) {
								genes.add(gene);
							}
						}
					}
					line = amadeusList.readLine(); 
				} 
			}
			
			// Overwrites the fixed output file, writing each gene followed by a tab and 0.
			try (BufferedWriter tout = new BufferedWriter(new FileWriter("D:/ChipSeq/peaks/human benchmark/p53/geneSetAll.txt",false))) {
				for (String gene: genes) {
					tout.write(gene + "\t0\n");
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
	}

	/**
	 * Read only by createPositionsMap, so it must be set before that call.
	 */
	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}
	

	public int getEndPos() {
		return endPos;
	}

	public int getStartPos() {
		return startPos;
	}

	/**
	 * Also read by both scans for the upstream test, so changing it between peaks changes how they
	 * are labelled.
	 */
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndType() {
		return endType;
	}

	/**
	 * Pass TSS_END or TTS_END; any other value behaves like TSS_END.
	 */
	public void setEndType(int endType) {
		this.endType = endType;
	}
	
	/**
	 * The merged region codes per peak, parallel to getPeakDisFromTss and to the gene lists.
	 */
	public List<List<Integer>> getPeakToRegion() {
		return peakToRegion;
	}
	
	public List<List<Integer>> getPeakDisFromTss() {
		return peakDisFromTss;
	}
	
	/**
	 * Returns the live map.
	 */
	public TreeMap<String, Integer> getGeneToPos() {
		return geneToPos;
	}

	/**
	 * Must be set before createPositionsMap; it selects both the chromosome count and the name
	 * mapping.
	 */
	public void setOrgID(int orgID) {
		this.orgID = orgID;
	}	
	
	/**
	 * Returns the live maps; the strand map is filled by createPositionsMap for every accepted
	 * transcript, canonical or not.
	 */
	public TreeMap<String, String> getMapUcsc2GeneId() {
		return mapUcsc2GeneId;
	}

	public TreeMap<String, String> getMapUcsc2Strand() {
		return mapUcsc2Strand;
	}
	
	/**
	 * Sums from createPositionsMap; these stay zero if the canonical set was empty when it ran.
	 */
	public int[] getGenomicRegionsLength() {
		return genomicRegionsLength;
	}

}
