package scripts.mirna;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Script entry points for measuring hairpin stems around annotated matures and for counting k-mers
 * in loop sequences.
 */
public class AnalyzeDrosha extends ScriptBase {

	public void appendVikramsPositions() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method writeGFF(String) is undefined for the type LocatedGeneDb\n");
	}
	
	
	/**
	 * Writes one tab-separated row per located hairpin of mbSpecies. Hairpins with no location, no
	 * matures or no stem are logged to stderr and get no row.
	 */
	public void annotatePres(String foldsFile, String extendedBed, String ucscSpecies, String mbSpecies, String matureFA, String outFile,String famFile,String datFile) throws IOException{
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),extendedBed,false);
		Map<String,String[]> seqAndStruct = new HashMap<String,String[]>();
		String[][] sTable = OutputUtilities.readStringTable(foldsFile,false);
		// The folds file is read as records of three rows: a '>' header, the sequence, then the
		// structure. A row count that is not a multiple of three throws out of bounds.
		for(int i=0; i<sTable.length; i+=3) {
			if (sTable[i][0].charAt(0)!='>') throw new IllegalStateException("Corrupt? " + sTable[i][0]);
			// Characters 1-3 of the header must equal mbSpecies, so mbSpecies is a three-character
			// prefix. The key is the header's first space-separated token without the '>'.
			if (!sTable[i][0].substring(1,4).equals(mbSpecies)) continue;
			seqAndStruct.put(sTable[i][0].split(" ")[0].substring(1), new String[] {sTable[i+1][0],sTable[i+2][0]});
		}
		
		BasicSequenceContainer matures = new BasicSequenceContainer();
		matures.readSequences(matureFA, OutputUtilities.CompressionType.GZIP);
		Map<String,String> mature2seq = new HashMap<String,String>();
		for(String header : matures.getAllHeaders()) {
			// Only the first sequence stored under each header is kept.
			mature2seq.put(header.split(" ")[0],((BasicSequence) matures.getSequence(header).iterator().next()).getSeq());
		}
		
		MirFamiliesDB famDB = new MirFamiliesDB(famFile,datFile);
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Hairpin\tMeasured from arm\tPairs in stem\tDistance from mature end to hairpin end\tHairpin sequence\t5P mature Seq\t3P mature seq\n");
		
		Set<String> famedIds = new HashSet<String>();
		Map<String,Set<String>> famMap = new HashMap<String,Set<String>>();
		for(String fam : new TreeSet<String>(famDB.getFamilyIds())) {
			if (famDB.getFamilyIds(fam, mbSpecies)==null) continue;
			famedIds.addAll(famDB.getFamilyIds(fam, mbSpecies));
			famMap.put(fam, famDB.getFamilyIds(fam, mbSpecies));
		}
		// Hairpins with folds but no family become singleton families keyed by their own name, so
		// they are still reported.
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
				
				// Every located family member needs a folds record; without one, get returns null
				// and indexing it throws.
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
					
					// Worked example: getStart 10 gives annotStart 29, and getEnd 30 gives
					// annotEnd 50, so the substring covers [29,50).
					int annotStart = loc.getOrientation()=='+' ? 1+18+mInfo.getStart() : 1+18+mInfo.getStart();
					int annotEnd = loc.getOrientation()=='-' ? 1+18+1+mInfo.getEnd() : 1+18+1+mInfo.getEnd();
					
					// Only the end is clamped to the sequence length; a start past the end throws.
					String shouldSeq = seq.substring(annotStart,Math.min(seq.length(),annotEnd));
					
					// A mismatch is only logged; the annotated positions are used either way. A
					// mature missing from matureFA leaves mSeq null and throws here.
					if (!mSeq.equals(shouldSeq)) System.err.println(mature+"\t"+mInfo.getArm() + "\t" + loc.getOrientation() + "\t" + mSeq + "\t" + shouldSeq);
					
					int fromHere = seq.indexOf(mSeq);
					// If two matures fall on the same arm, the later one overwrites the positions.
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
				
				if (measured5P!=-1) {
					preStart = measured5P;
					if (measured3P != -1) preEnd = measured3P;
					// The scan runs downward, so lastPaired ends at the lowest position within 14
					// nt upstream whose partner lies more than 40 nt downstream. stemPaired counts
					// every such pair in the window.
					for(int i=measured5P; i>=measured5P-14; i--) {
						Integer mate = pairMap.get(i);
						if (mate!=null && mate>measured5P+40) {
							lastPaired = i;
							lastMate = mate;
							stemPaired++;
						}
					}
					
					// This extends outward while the helix stays contiguous. Example: 5 pairs with
					// 80 and 4 with 81, so 4/81 becomes the outermost pair.
					while(true) {
						Integer nextMate = pairMap.get(lastPaired-1);
						if (nextMate==null || nextMate!=lastMate+1) break;
						lastMate = nextMate;
						lastPaired--;
						stemPaired++;
					}
					// A skipped hairpin has nothing written yet, so no partial row is left.
					if (lastPaired==-1) {
						System.err.println("No stem in "  + hairpin);
						continue;
					}
					
					bw.write(hairpin + "\t5P\t" + stemPaired + "\t" + (measured5P-lastPaired) + "\t" + seq.substring(lastPaired,lastMate+1));
				} else {
					preEnd = measured3P;
					// This mirrors the 5P case: it scans 12 nt downstream for partners more than
					// 40 nt upstream, and the highest such position wins.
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
					// The 3P mature starts two nt past the partner of the last 5P mature base.
					if (pairMap.containsKey(mature5Pend-1)) startMature3P=pairMap.get(mature5Pend-1)+2;
					if (startMature3P==-1 && pairMap.containsKey(mature5Pend-2)) startMature3P=pairMap.get(mature5Pend-2)+1;
					if (startMature3P==-1 && pairMap.containsKey(mature5Pend-3)) startMature3P=pairMap.get(mature5Pend-3)+2; else if (preEnd!=-1) {
						startMature3P=preEnd-mature5P.length();
					}
					if (startMature3P!=-1 && preEnd>startMature3P) {
						mature3P = seq.substring(startMature3P,preEnd);
					}
					// Example: 5P of 22 and 3P of 28 keep the last 22 nt of the 3P mature.
					if (mature3P.length()>mature5P.length()+5) {
						mature3P = mature3P.substring(mature3P.length()-mature5P.length());
					}
				} else if (preEnd!=-1) {
					mature3P = seq.substring(mature3Pstart, preEnd);
					// This mirrors the 5' case. Example: preEnd 93 and 90 pairs with 20, so
					// preStart is 20.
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
					
					
					// Trimming keeps the 5' end, so the 5P mature starts at preStart.
					if (mature5P.length()>mature3P.length()+5) {
						mature5P = mature5P.substring(0,mature3P.length());
					}
				}
				
				// oldDiff is taken before preEnd is adjusted below, so this column shows the
				// offset as found. delta counts nt past the partner of preStart; example: 20 pairs
				// with 90 and preEnd 93 give 2.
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
					// Each listed case moves preEnd so the offset becomes 2. A delta of 2, -1000
					// (nothing paired) or any other value leaves preEnd unchanged.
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
					
					
					// preEnd is clamped but preStart is not. The upstream flank is reversed so it
					// reads outward from the pre 5' end.
					String preSeq = seq.substring(preStart,Math.min(seq.length(), preEnd));
					String upstreamPre = seq.substring(0,preStart);
					String downstreamPre = seq.substring(Math.min(seq.length(),preEnd));
					bw.write("\t" + preSeq + "\t" + reverse(upstreamPre)+"\t"+downstreamPre);
				} else {
					bw.write("\t\t\t");
				}
				
				bw.write("\t" + mature5P + "\t"+mature3P+"\t"+mature5P.length()+"\t" + mature3P.length());
				
				if (mature3Pstart!=-1 && mature5Pend!=-1) {
					// This is the gap between the annotated 3P start and 5P end.
					bw.write("\t" + (mature3Pstart-mature5Pend));
				} else {
					bw.write("\t");
				}
				
				bw.write("\t" + oldDiff);

				// The offset is recomputed after adjustment, using the same branch as delta. It is
				// therefore 2 whenever the switch matched.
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
	
	
	/**
	 * This only reverses the string; bases are not complemented.
	 */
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
	
	public void postProcessLoopSequence(String fileName) throws IOException {
		String[][] table = OutputUtilities.readStringTable(fileName, true);
		
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// If there is no "Loop" header, indexOf gives -1 and row[-1] throws.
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
			// Only the first lookOut start positions per loop count, with start < length-3.
			// Example: a loop of 5 gives 3-mers at 0 and 1 only. Base counts use the whole loop.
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
			// Expected is the sum of log2 single-base frequencies, and observed is the log2 share
			// among counted 4-mers. The last column is their log2 ratio. Example: with all bases
			// at 0.25, expected is -8.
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
	
	protected void printOptions() {
		// Prints all 256 4-mers, each quoted and preceded by a comma, on one line without a
		// newline.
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
	


}
