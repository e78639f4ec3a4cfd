/*
 * Scans transcript sequences for motifs and RNA hairpins and writes tab-separated reports, with
 * main picking one of four scans by its first argument. One scan counts non-overlapping
 * approximate matches of a motif per sequence. Another groups overlapping genes, merges their
 * 3'UTR exons, and for each TGTA.ATA hit records flanking T content, T runs and the longest nearby
 * hairpin. The last two scan the start of each FASTA sequence for a stem-loop, either with a given
 * 5' arm or behind a G-rich window, and look up each hit's gene position in a BED set by sequence
 * header; doesPair gives the pairing rule for every hairpin search.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

/**
 * Has no fields, so each public method is an independent scan; getUContent, getURun and
 * findMaxHairpin work on any DNA string and are called only from annotatePumilioSites.
 */
public class LincRNAMotifAnalysis {
	
	/**
	 * Prints one row per sequence to standard output: header, length, match count, matches per
	 * base and the table's Manual column with spaces replaced by underscores.
	 */
	public void scanForMotif(String specName, String motif, int allowedMis) throws IOException {
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA("/home/labs/lab/user/data/lincComp/" + specName + ".ulincs.fa", CompressionType.UNCOMPRESSED);
		Map<String,String[]> tableMap = OutputUtilities.loadTableMap("/home/labs/lab/user/data/combinedTables/" + specName + ".combinedTable.txt", 1);
		// Manual's column is found by name in this header list; if it is absent, indexOf gives -1
		// and the array access below throws.
		List<String> combinedHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		for (String header : seqs.getAllHeaders()) {
			// Only the first sequence stored under each header is scanned.
			String seq = seqs.getSequence(header).iterator().next().getSeq();
			
			int count=0;
			// A window starts at each position where the whole motif fits, so a sequence shorter
			// than the motif gets no windows and count stays 0.
			for (int i=0 ; i<seq.length() - motif.length() + 1 ; i++) {
				String substr = seq.substring(i, i+motif.length());
				
				int mm=0;
				// Stops as soon as mismatches exceed allowedMis, leaving mm at allowedMis+1 so the
				// window is rejected; the comparison is case-sensitive.
				for (int j=0 ; j<motif.length() ; j++) {
					if (motif.charAt(j)!=substr.charAt(j)) {
						if ((++mm)>allowedMis)
							break;
					}
				}
				
				if (mm<=allowedMis) {
					count++;
					// Jumps past the matched window (the loop's i++ adds the last step), so hits
					// never overlap: motif TGTA with allowedMis 0 on TGTATGTA hits at 0 and 4,
					// count 2, density 2/8 = 0.25.
					i+=motif.length() - 1;
				}
			}
			
			float dens = ((float)count)/seq.length();
			System.out.println(header + "\t" + seq.length() + "\t" + count + "\t" + dens + "\t" + (tableMap.get(header)[combinedHeaders.indexOf("Manual")]).replace(" ", "_"));
		}
	}
	/**
	 * Returns 0 if nts cannot pair, 1 if they can base pair, and 2 if they make a GU pair
	 */
	public int doesPair(char a, char b) {
		// Anything other than uppercase A, C, G or T falls to return 0; a GU wobble gives 2 in
		// either order, T-G or G-T.
		if (a=='N' || b=='N')
			return 0;
		
		switch(a) {
		case 'A':
			return (b=='T')?1:0; 
		case 'T':
			return (b=='A')?1:((b=='G')?2:0);
		case 'G':
			return (b=='C')?1:((b=='T')?2:0);
		case 'C':
			return (b=='G')?1:0;
		}
		return 0;
	}
	/**
	 * Writes outBase.gene.txt, one headerless row per cluster with Pumilio and reverse-complement
	 * hit counts, and outBase.motif.txt, one row per TGTA.ATA hit under the header written below;
	 * genes are handled chromosome by chromosome, cluster by cluster.
	 */
	public void annotatePumilioSites(LocatedGeneDb db, String refseq2geneFile, String gene2symbolFile, String specName, String outBase) throws Exception {
		BufferedWriter bwGene = OutputUtilities.openOutput(outBase + ".gene.txt");
		BufferedWriter bwMotif = OutputUtilities.openOutput(outBase + ".motif.txt");
		bwMotif.write("GeneID" + "\t" + "RefSeq" + "\t" + "Symbols");
		bwMotif.write("\t" + "PumPosition" + "\t" + "PumPositionFromEnd" + "\t" + "PumMotif");
		bwMotif.write("\t" + "Upstream" + "\t" + "UpstreamUcontent" + "\t" + "UpstreamURun");
		bwMotif.write("\t" + "Downstream" + "\t" + "DownstreamUcontent" + "\t" + "DownstreamURun");
		bwMotif.write("\t" + "UpstreamHairpinLen" + "\t" + "UpstreamLoopLen" + "\t" + "UpstreamHairpinPos" + "\t" + "UpstreamHairpinSeq");
		bwMotif.write("\t" + "DownstreamHairpinLen" + "\t" + "DownstreamLoopLen" + "\t" + "DownstreamHairpinPos" + "\t" + "DownstreamHairpinSeq");
		bwMotif.write("\n");
		
		Map<String,String> refseq2gene = TranslationUtilities.loadMapping(refseq2geneFile);
		Map<String,String> gene2symbol = TranslationUtilities.loadMapping(gene2symbolFile);
		db.removeNonCoding(0);
		
		Pattern pumMotif = Pattern.compile("TGTA.ATA");
		// asMotif is the reverse complement of pumMotif, so it counts sites lying on the opposite
		// strand of the loaded sequence.
		Pattern asMotif = Pattern.compile("TAT.TACA");
		
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, false);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		
		for (String chr : db.getChrNames()) {
			tbp.setCurrentSequence(chr);

			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				
				//find the 3'UTR exonic boundaries
				AbstractList<long[]> utrExons = new ArrayList<long[]>();

				// strand ends up as the orientation of the last cluster gene whose UTR is long
				// enough; if none is, the cluster is skipped below anyway.
				char strand = '+';
				String geneIDsStr = "";
				Set<String> geneIDs = new TreeSet<String>();
				Set<String> symbols = new TreeSet<String>();
				
				// Every gene adds its identifier, gene ID and symbol, even when its UTR is too
				// short to use; the TreeSets keep IDs and symbols sorted and without duplicates.
				for (LocatedGene gene : cluster) {
					if (geneIDsStr.length()>0)
						geneIDsStr+="|";
					geneIDsStr+=gene.getIdentifier();
					
					if (refseq2gene.containsKey(gene.getIdentifier())) {
						String geneID = refseq2gene.get(gene.getIdentifier());
						geneIDs.add(geneID);
						if (gene2symbol.containsKey(geneID))
							symbols.add(gene2symbol.get(geneID));
					}
					
					if (gene.get3UTRExonicLength()<30)
						continue;
					
					// In genome coordinates the 3'UTR lies after the CDS end on the plus strand
					// and before the CDS start on the minus strand.
					if (gene.getOrientation()=='+') {
						strand='+';
						utrExons.addAll(gene.getExons(gene.getCdsEnd(), gene.getEnd()));
					} else {
						strand='-';
						utrExons.addAll(gene.getExons(gene.getStart(), gene.getCdsStart()));
					}
				}
				String clusterID = "";
				for (String geneID : geneIDs) {
					if (clusterID.length()>0)
						clusterID+="|";
					clusterID+=geneID;
				}

				String clusterSymbols = "";
				for (String symbol : symbols) {
					if (clusterSymbols.length()>0)
						clusterSymbols+="|";
					clusterSymbols+=symbol;
				}
				
				AbstractList<long[]> nrExons = new ArrayList<long[]>();
				// Merges all genes' UTR exons into non-redundant regions, so overlapping UTRs are
				// read once.
				LincUtils.unifyRegions(nrExons, utrExons);
				
				// No gene had a UTR of at least 30 exonic bases; such clusters give no row in
				// either file.
				if (nrExons.isEmpty())
					continue;
				
				// A synthetic gene named by the joined gene IDs spans the first merged start to
				// the last merged end, so loadSequence reads the spliced UTR sequence.
				LocatedGene nrGene = new LocatedGene(clusterID, new GenePositionInfo(chr, nrExons.get(0)[0] , nrExons.get(nrExons.size()-1)[1], strand), clusterID, clusterID, 0, 0, nrExons, null);
				
				// pos2pos is sized to the exonic length and passed with revPos2Pos to
				// loadSequence; neither is read again in this method.
				long[] pos2pos = new long[(int)nrGene.getExonicLength()];
				Map<Long, Integer> revPos2Pos = new TreeMap<Long, Integer>();
				
				String str = LincUtils.loadSequence(tbp, nrGene, pos2pos, revPos2Pos);
				
				AbstractList<Integer> pumMotifs = LincUtils.listInstances(str, pumMotif, true);
				AbstractList<Integer> asMotifs = LincUtils.listInstances(str, asMotif, true);
				
				bwGene.write(clusterID + "\t" + geneIDsStr + "\t" + clusterSymbols + "\t" + nrGene.getExonicLength() + "\t" + pumMotifs.size() + "\t" + asMotifs.size());
				bwGene.write("\n");
				
				// motifPos indexes str, so position-from-end is str.length-motifPos, and 8 is the
				// length of every TGTA.ATA match.
				for (int motifPos : pumMotifs) {
					bwMotif.write(clusterID + "\t" + geneIDsStr + "\t" + clusterSymbols);
					
					bwMotif.write("\t" + motifPos);
					bwMotif.write("\t" + (str.length()-motifPos));
					bwMotif.write("\t" + str.substring(motifPos, motifPos+8));
					
					// Upstream flank needs at least 30 bases before the motif, downstream needs
					// more than 30 after its end; a missing flank writes three empty fields so the
					// columns stay aligned.
					if (motifPos>=30) {
						String upstream = str.substring(motifPos-30,motifPos);
						bwMotif.write("\t" + upstream);
						// %3.2f prints the T fraction with two decimals, e.g. 0.50.
						bwMotif.write("\t" + String.format("%3.2f", getUContent(upstream)));
						bwMotif.write("\t" + getURun(upstream));
					} else {
						bwMotif.write("\t\t\t");
					}

					if (motifPos+8+30 < str.length()) {
						String downstream = str.substring(motifPos+8,motifPos+38);
						bwMotif.write("\t" + downstream);
						bwMotif.write("\t" + String.format("%3.2f", getUContent(downstream)));
						bwMotif.write("\t" + getURun(downstream));
					} else {
						bwMotif.write("\t\t\t");
					}
					
					// The upstream search takes the 40 bases just before the motif once 50 precede
					// it; the downstream one takes the 50 after the motif end. Loops run 2 to 5
					// bases.
					if (motifPos>=50) {
						Object[] hpStats = findMaxHairpin(str.substring(motifPos-40,motifPos), 4, 2, 5);
						bwMotif.write("\t" + hpStats[0] + "\t" + hpStats[1] + "\t" + hpStats[2] + "\t" + hpStats[3]);
					} else {
						bwMotif.write("\t\t\t\t");
					}

					if (motifPos+8+50 < str.length()) {
						Object[] hpStats = findMaxHairpin(str.substring(motifPos+8,motifPos+58), 4, 2, 5);
						bwMotif.write("\t" + hpStats[0] + "\t" + hpStats[1] + "\t" + hpStats[2] + "\t" + hpStats[3]);
					} else {
						bwMotif.write("\t\t\t\t");
					}
					
					bwMotif.write("\n");
					
				}
			}
			tbp.close();
		}
		
		bwGene.close();
		bwMotif.close();
	}
	
	/**
	 * Fraction of T bases, e.g. TTAC gives 0.5; an empty string gives NaN.
	 */
	protected float getUContent(String str) {
		int count=0;
		for (int k=0 ; k<str.length() ; k++) {
			if (str.charAt(k)=='T')
				count++;
		}
		return ((float)count)/str.length();
	}

	/**
	 * Finds the hairpin with the longest fully Watson-Crick paired stem
	 * and returns its stem length, loop size, position and sequence.
	 * minSize is not used.
	 */
	protected Object[] findMaxHairpin(String str, int minSize, int minLoop, int maxLoop) {
		// Stem lengths are tried from 0 upward and a hit replaces the best only when strictly
		// longer, so among equal stems the leftmost start, then the smallest loop, wins; with no
		// stem the result stays {0, 0, 0, ""}.
		int maxHPLen=0, maxPos=0, bestLoopSize=0;
		String bestSeq = "";
		for (int size=0 ; size<str.length()/2 ; size++) {
			for (int i=0 ; i<str.length()-(size*2+minLoop) + 1 ; i++) {
				String arm1 = str.substring(i, i+size);
				
				for (int loopSize=minLoop ; loopSize<=maxLoop ; loopSize++) {
					// At least one base must follow the 3' arm, or the layout is skipped.
					if (i+size*2+loopSize>=str.length())
						continue;
					
					String loop = str.substring(i+size,i+size+loopSize);
					String arm2 = str.substring(i+size+loopSize,i+size+loopSize+size);
					
					boolean pairs = true;
					for (int k=0 ; k<arm1.length() ; k++) {
						// arm1 meets arm2 read backwards and only Watson-Crick pairs (code 1)
						// count. E.g. GGGAAAACCCT, loops 2 to 5: size 3 at i=0 with loop 4 pairs
						// GGG with CCC and returns {3, 4, 0, GGGAAAACCC}.
						if (doesPair(arm1.charAt(k),arm2.charAt(arm2.length()-1 - k))!=1) {
							pairs = false;
							break;
						}
					}
					if (!pairs)
						continue;
					
					if (size>maxHPLen) {
						maxHPLen = size;
						bestLoopSize = loopSize;
						maxPos = i;
						bestSeq = arm1 + loop + arm2;
					}
				}
			}
		}
		return new Object[]{maxHPLen, bestLoopSize, maxPos, bestSeq};
	}
	
	/**
	 * Longest run of consecutive T, e.g. TTATTT gives 3; no T gives 0.
	 */
	protected int getURun(String str) {
		int run=0, maxRun=0;
		for (int k=0 ; k<str.length() ; k++) {
			if (str.charAt(k)=='T') {
				run++;
				maxRun = Math.max(maxRun, run);
			} else 
				run=0;
		}
		return maxRun;
	}
	
	/**
	 * Uses hairpinSeq verbatim as the 5' arm and tries each loop from minLoop to maxLoop for a
	 * pairing 3' arm. Each accepted start and loop is one row: header, BED position, whole
	 * sequence, start, 5' arm, loop size, 3' arm and full stem-loop.
	 */
	public void scanForSpecificHairpin(String faFile, String bedFile, int fromStart, int minLoop, int maxLoop, String hairpinSeq, String outFile) throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED , "\t");

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, faFile.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED);
		for (String header : seqs.getAllHeaders()) {
			BasicSequence seq = seqs.getSequence(header).iterator().next();
			String str = seq.getSeq();
			int k=0;
			
			// Starts leave room for both arms and minLoop within min(fromStart, length); larger
			// loops may reach past fromStart. E.g. fromStart 100, 3-base arm, minLoop 3: k runs 0
			// to 91.
			for (k=0 ; k<Math.min(fromStart,seq.sizeSeq()) - (hairpinSeq.length()*2 + minLoop) + 1 ; k++) {
				
				String part1 = str.substring(k, k+hairpinSeq.length());
				if (part1.equals(hairpinSeq)) {
					for (int loopSize=minLoop ; loopSize<=maxLoop ; loopSize++) {
						// Loops only grow, so once the 3' arm would pass the sequence end every
						// larger loop would too.
						if (k + 2*hairpinSeq.length() + loopSize > str.length())
							break;
						boolean misPair = false;
						int gu = 0;
						for (int i=0 ; i<hairpinSeq.length() ; i++) {
							// Arm base i pairs with the 3' arm read from its far end: hairpinSeq
							// GCA, loop 3, k=0 pairs G, C, A with bases 8, 7, 6. A T at base 8 is
							// a GU pair, allowed once; a second GU or any non-pair rejects the
							// loop.
							int pairCode = doesPair(hairpinSeq.charAt(i), str.charAt(k + 2*hairpinSeq.length() + loopSize - i - 1));
							if (pairCode==0) {
								misPair = true;
								break;
							} else if (pairCode==2)
								gu++;
						}
						if (misPair || gu>=2)
							continue;
						
						// The BED gene is found by the FASTA header, so both files must use the
						// same identifiers.
						LocatedGene gene = db.getGeneByID(header);
						bw.write(header + "\t" + gene.getPositionString() + "\t" + str + "\t" + k + "\t" + str.substring(k, k+hairpinSeq.length()) + "\t" + loopSize + "\t" + str.substring(k+hairpinSeq.length()+loopSize, k+2*hairpinSeq.length()+loopSize) + "\t" + str.substring(k, k+2*hairpinSeq.length()+loopSize) + "\n");
					}
				}
			}
		}
		bw.close();
	}

	/**
	 * Scan for a motif defined as a G-rich window followed by a hairpin
	 */
	public void scanForBoyer(String faFile, String bedFile, int fromStart, int hairpinLen, int minLoop, int maxLoop, int windowLen, int minG, String outFile) throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED , "\t");

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, faFile.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED);
		for (String header : seqs.getAllHeaders()) {
			BasicSequence seq = seqs.getSequence(header).iterator().next();
			String str = seq.getSeq();
			int k=0;
			
			// Starts leave room for the window, both arms and minLoop: windowLen 10, hairpinLen 4,
			// minLoop 3, fromStart 50 gives k from 0 to 29.
			for (k=0 ; k<Math.min(fromStart,seq.sizeSeq()) - (windowLen + hairpinLen*2 + minLoop) + 1 ; k++) {
				
				String window = str.substring(k, k+windowLen);
				int gCount=0;
				for (int i=0 ; i<window.length() ; i++){
					if (window.charAt(i)=='G')
						gCount++;
				}
				// The 5' arm starts right after a window holding at least minG G bases, with no
				// spacer.
				if (gCount<minG)
					continue;
				
				String part1 = str.substring(k+windowLen, k+windowLen+hairpinLen);
				for (int loopSize=minLoop ; loopSize<=maxLoop ; loopSize++) {
					if (k + windowLen + 2*part1.length() + loopSize > str.length())
						break;
					boolean misPair = false;
					int gu = 0;
					for (int i=0 ; i<part1.length() ; i++) {
						// Same pairing rule and single-GU limit as scanForSpecificHairpin, but the
						// 5' arm is whatever follows the window.
						int pairCode = doesPair(part1.charAt(i), str.charAt(k + windowLen + 2*part1.length() + loopSize - i - 1));
						if (pairCode==0) {
							misPair = true;
							break;
						} else if (pairCode==2)
							gu++;
					}
					if (misPair || gu>=2)
						continue;
					
					LocatedGene gene = db.getGeneByID(header);
					// The last column joins the G window and the stem-loop with a space.
					bw.write(header 
							+ "\t" + gene.getPositionString() 
							+ "\t" + str 
							+ "\t" + k 
							+ "\t" + str.substring(k, k+windowLen) 
							+ "\t" + str.substring(k+windowLen, k+windowLen+part1.length()) 
							+ "\t" + loopSize 
							+ "\t" + str.substring(k+windowLen+part1.length()+loopSize, k+windowLen+2*part1.length()+loopSize) 
							+ "\t" + str.substring(k, k+windowLen) + " " + str.substring(k+windowLen, k+windowLen+2*part1.length()+loopSize) 
							+ "\n");
				}
			}
		}
		bw.close();
	}
	
	/**
	 * Arguments are positional after the command name; too few throw
	 * ArrayIndexOutOfBoundsException, an unknown command throws IllegalStateException, and inputs
	 * ending in .gz are read as gzip.
	 */
	public final static void main(String[] args) throws Exception {
		LincRNAMotifAnalysis script = new LincRNAMotifAnalysis();
		if (args[0].equals("annotate_pum_sites")) {
			LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), args[1], true, args[1].endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED , "\t");
			String refseq2geneFile = args[2];
			String gene2symbolFile = args[3];
			String specName = args[4];
			String outBase = args[5];
			script.annotatePumilioSites(db, refseq2geneFile, gene2symbolFile, specName, outBase);
		} else if (args[0].equals("scan")) {
			String specName = args[1];
			String motif = args[2];
			int allowedMis = Integer.parseInt(args[3]);
			script.scanForMotif(specName, motif, allowedMis);
		} else if (args[0].equals("scan_specific_hairpin")) {			
			String faFile = args[1];
			String bedFile = args[2];
			int fromStart = Integer.parseInt(args[3]);
			int minLoop = Integer.parseInt(args[4]);
			int maxLoop = Integer.parseInt(args[5]);
			String hairpinSeq = args[6];
			String outFile = args[7];
			
			script.scanForSpecificHairpin(faFile,bedFile, fromStart, minLoop, maxLoop, hairpinSeq, outFile);
		} else if (args[0].equals("scan_boyer")) {			
			String faFile = args[1];
			String bedFile = args[2];
			int fromStart = Integer.parseInt(args[3]);
			int hairpinLen = Integer.parseInt(args[4]);
			int minLoop = Integer.parseInt(args[5]);
			int maxLoop = Integer.parseInt(args[6]);
			int windowLen = Integer.parseInt(args[7]);
			int minG = Integer.parseInt(args[8]);
			String outFile = args[9];
			
			script.scanForBoyer(faFile,bedFile, fromStart, hairpinLen, minLoop, maxLoop, windowLen, minG, outFile);
		} 
		else {
			throw new IllegalStateException("Unknown command " + args[0]);
		}
	}
}
