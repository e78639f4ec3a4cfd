/*
 * Builds, for each zebrafish gene with a 3' UTR, a two-row alignment of that UTR against another
 * genome. It cuts pairwise alignment blocks down to the UTR exons and fills unaligned stretches
 * from the annotated exon sequences. operate derives UTR exon intervals per gene, dropping
 * identifiers found at more than one position, and calls loadAlignments once per alignment file.
 * loadAlignments calls loadExons, collects clipped block pieces per gene in genomic order, then
 * walks each UTR using skipToTheNextExonIfNeeded and extractRemainingSequence. Finally the
 * reference rows of the two runs are compared gene by gene.
 */
package scripts.zf;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class CombinePairwiseAlignments extends ScriptBase {



	/**
	 * Fills exonSeqs and exonPoses, keyed by gene identifier then exon index; TreeMaps keep each
	 * gene's exons in ascending index order.
	 */
	public void loadExons(String filename, Map<String, Map<Integer, String>> exonSeqs, Map<String, Map<Integer, long[]>> exonPoses, Set<String> dupGenes) throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		//load exon sequences and positions
		for (String header : seqs.getAllHeaders()) {
			// The first header token is split on underscores: a token a_b_c_4 yields identifier
			// b_c and exon index 4.
			String[] idToks = header.split(" ")[0].split("_");
			// The second header token holds the position after an equals sign; the strand is fixed
			// to '+' here.
			GenePositionInfo pos = new GenePositionInfo(header.split(" ")[1].split("=")[1], '+');
			String id = idToks[idToks.length - 3] + "_" + idToks[idToks.length - 2];

			// Identifiers in dupGenes are skipped, so they never get exon entries.
			if (dupGenes.contains(id)) {
				continue;
			}
			int ind = Integer.parseInt(idToks[idToks.length - 1]);

			if (!exonSeqs.containsKey(id)) {
				exonSeqs.put(id, new TreeMap<Integer, String>());
				exonPoses.put(id, new TreeMap<Integer, long[]>());
			}

			exonSeqs.get(id).put(ind, seqs.getSequence(header).iterator().next().getSeq());
			// Stored as a 0-based, end-exclusive interval, e.g. 1-based 101..110 becomes {100,
			// 110}.
			exonPoses.get(id).put(ind, new long[] {pos.getStart() - 1, pos.getEnd()});
		}
		
		
		

	}

	/**
	 * Java cannot update the caller's primitives or rebind its arrays, so the updated walk state
	 * is packed into a 7-element array that callers unpack. Returns null once the position passes
	 * the last UTR exon. Throws IllegalStateException when no annotated exon contains the new
	 * position.
	 */
	public long[] skipToTheNextExonIfNeeded(long noGapsPos, Map<LocatedGene, AbstractList<long[]>> utrExons, Map<String, Map<Integer, long[]>> exonPoses, Map<Integer, long[]> possibleExons, int curExon, int thisExonInd, long[] exonBounds, long[] curExonPos, LocatedGene gene) {
		int thisExonInd2;
		// Case 1: the current UTR interval is used up, so the walk jumps to the start of the next
		// UTR interval and finds its annotated exon.
		if (noGapsPos >= curExonPos[1]) { //past the end of the current UTR exon
			curExon++;
			if (curExon >= utrExons.get(gene).size()) {//all exons are accounted for
				return null;
			}
			curExonPos = utrExons.get(gene).get(curExon);
			noGapsPos = curExonPos[0];
			thisExonInd2 = -1;
			for (Integer exonKey : exonPoses.get(gene.getIdentifier()).keySet()) {
				int exonInd = exonKey.intValue();
				exonBounds = possibleExons.get(exonInd);
				if (noGapsPos >= exonBounds[0] && noGapsPos < exonBounds[1]) {
					thisExonInd2 = exonInd;
					break;
				}
			}
			if (thisExonInd2 == -1) {
				for (Integer exonKey : exonPoses.get(gene.getIdentifier()).keySet()) {
					int exonInd = exonKey.intValue();
					exonBounds = possibleExons.get(exonInd);
					System.out.println(exonBounds[0] + "-" + exonBounds[1]);
				}
				throw new IllegalStateException("Unable to find next exon!");
			}
		} else if (noGapsPos >= exonBounds[1]){
			thisExonInd2 = -1;
			for (Integer exonKey : exonPoses.get(gene.getIdentifier()).keySet()  ) {
				int exonInd = exonKey.intValue();
				exonBounds = possibleExons.get(exonInd);
				if (noGapsPos >= exonBounds[0] && noGapsPos < exonBounds[1]) {
					thisExonInd2 = exonInd;
					break;
				}
			}
			if (thisExonInd2 == -1) {
				throw new IllegalStateException("Unable to find next exon!");
			}
		} else {
			// Case 3: still inside both intervals, so the exon index is unchanged.
			thisExonInd2 = thisExonInd;
		}
		// Layout: position, UTR interval index, exon index, exon bounds, UTR interval bounds.
		long[] res = new long[7];
		res[0] = noGapsPos;
		res[1] = curExon;
		res[2] = thisExonInd2;
		res[3] = exonBounds[0];
		res[4] = exonBounds[1];
		res[5] = curExonPos[0];
		res[6] = curExonPos[1];
		
		return res;
	}

	/**
	 * 
	 * @param dupGenes - duplicates in the genome, so genomic positions are not unique. The reason for this is that we rely on the exon nucleotide sequence to compute positions.
	 */
	public Map<LocatedGene, String[]> loadAlignments(String filename, Map<String, SortedMap<GenePositionInfo, LocatedGene>> segs, Map<LocatedGene, AbstractList<long[]>> utrExons, String outFile, Set<String> dupGenes) throws IOException {


		
		//load exon sequences
		Map<String, Map<Integer, String>> exonSeqs = new HashMap<String, Map<Integer, String>>();
		
		//load exon positions
		Map<String, Map<Integer, long[]>> exonPoses = new HashMap<String, Map<Integer, long[]>>();

		// Exon data comes from a fixed path regardless of the filename argument.
		loadExons("zf/dr6.refseq_genes.fa", exonSeqs, exonPoses, dupGenes);

		//collect the alignment blocks overlapping UTR exons of genes
		System.out.println("Scanning " + filename);
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		String line = br.readLine();
		// Leading lines starting with '#' are comment lines; the loop assumes at least one
		// non-comment line follows.
		while (line.charAt(0) == '#') {
			line = br.readLine();
		}
		Map<LocatedGene, Map<Long, String[]>> segMap = new HashMap<LocatedGene, Map<Long, String[]>>();
		// Reused for every header to avoid allocating a new token array per block.
		String[] headToks = new String[10];
		Set<String> usedChrs = new HashSet<>();
		while (line != null) {

			// Each block in this AXT-style file is a header line, the reference row, the other
			// row, and a blank line.
			String seq1 = br.readLine();
			String seq2 = br.readLine();
			Strings.splitIntoBuffer(line, " ", headToks);
			// Header fields: index 1 is the reference chromosome, 2 and 3 its 1-based inclusive
			// start and end.
			String chr = headToks[1];

			if (segs.containsKey(chr)) {
				// After subtracting one, start is 0-based and end is the 0-based index of the last
				// aligned base, so end is inclusive.
				long start = Long.parseLong(headToks[2]) - 1;
				long end = Long.parseLong(headToks[3]) - 1;
				for (GenePositionInfo pos : segs.get(chr).keySet()) {
					// Skips UTRs that lie wholly before or after the block.
					if (pos.getEnd() < start || pos.getStart() >= end ) {
						continue;
					}
					usedChrs.add(chr);
					LocatedGene gene = segs.get(chr).get(pos);
					if (gene.getName().equals("sox11a")) {
						int i = 1;
					}
					//we may have found a relevant chr, now gets the relevant exons
					String filtSeq1 = "";
					String filtSeq2 = "";
					if (utrExons.containsKey(gene)) {

						for (long[] exon : utrExons.get(gene)) {
							// Compares the inclusive block end with the exclusive exon end; only
							// UTR exons that overlap the block are kept.
							if (exon[0] >= end || exon[1] <= start) {
								continue;
							}


							//find the portion of the aligned sequences that corresponds to the relevant part
							int startPos = 0;
							// Consumes alignment columns until exon[0] is reached, counting only
							// non-gap reference bases. With start 100 and exon[0] 103, three
							// reference bases are skipped.
							if (exon[0] > start) { //filter out the beginning
								long curPos = start;
								while (curPos < exon[0]) {
									if (seq1.charAt(startPos) != '-') {
										curPos++;
									}
									startPos++;
								}
							}
							int endPos = seq1.length();
							// Drops columns from the right, counting reference bases. With end 109
							// and exon[1] 105, bases 109 down to 105 are removed, leaving
							// 100..104.
							if (exon[1] < end) { //filter out end of alignment
								long curPos = end;
								while (curPos >= exon[1]) {
									if (seq1.charAt(endPos - 1) != '-') {
										curPos--;
									}
									endPos--;
								}
							}

							if (!segMap.containsKey(gene)) {
								segMap.put(gene, new TreeMap<Long, String[]>());
							}
							// Both rows are cut at the same columns, so they stay aligned.
							String str1 = seq1.substring(startPos, endPos).toUpperCase();
							String str2 = seq2.substring(startPos, endPos).toUpperCase();

							// Keyed by piece start, so each gene's pieces are visited in ascending
							// genomic order.
							segMap.get(gene).put(Math.max(start, exon[0]), new String[] {str1, str2});
						}
					}
				}
			}
			line = br.readLine();
			if (line == null) {
				break;
			}
			line = br.readLine();
		}
		br.close();
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		HashMap<LocatedGene, String[]> outMap = new HashMap<LocatedGene, String[]>();

		//combine and produce final alignments
		for (LocatedGene gene : segMap.keySet()) {
			if (gene.getName().equals("sox11a")) {
				int todelete = 1;
				System.out.println(todelete);
			}
			
			//find initial exon to start
			StringBuffer out1 = new StringBuffer();
			StringBuffer out2 = new StringBuffer();
			int curExon = 0;
			// The walk starts at the first UTR interval; noGapsPos is the next genomic reference
			// position not yet emitted.
			long[] curExonPos =  utrExons.get(gene).get(curExon);
			long noGapsPos = curExonPos[0];
			int thisExonInd = -1;
			Map<Integer, long[]> possibleExons = exonPoses.get(gene.getIdentifier());
			long[] exonBounds = null;
			long[] myFirstExon = exonPoses.get(gene.getIdentifier()).get(0);
			// Finds the annotated exon containing the start position, since gap filling reads that
			// exon's sequence.
			for (Integer exonKey : exonPoses.get(gene.getIdentifier()).keySet()) {
				int exonInd = exonKey.intValue();
				exonBounds = possibleExons.get(exonInd);
				if (noGapsPos >= exonBounds[0] && noGapsPos < exonBounds[1]) {
					thisExonInd = exonInd;
					break;
				}
			}
			if (thisExonInd == -1) {
				int todelete = 1;
				System.out.println(gene.toString());
				System.out.println("NoGapsPos:" + noGapsPos);
				for (Integer exonKey : exonPoses.get(gene.getIdentifier()).keySet()) {
					int exonInd = exonKey.intValue();
					System.out.println(exonInd + " : " + exonPoses.get(gene.getIdentifier()).get(exonInd)[0] + "-" + exonPoses.get(gene.getIdentifier()).get(exonInd)[1]);
				}
				throw new IllegalStateException("Unable to find exon!");
			}

			//go over the aligned segments in order of position
			
			for (long segStart : segMap.get(gene).keySet()) {
				
				
				
				
				//first we need to catch up the initial exon sequence
				if (segStart > noGapsPos && noGapsPos < curExonPos[1]) {
					//get sequence from exon
					noGapsPos = extractRemainingSequence(noGapsPos, Math.min(exonBounds[1], Math.min(curExonPos[1], segStart)), exonBounds[0], out1, out2, gene.getOrientation(), exonSeqs.get(gene.getIdentifier()).get(thisExonInd));
					// Before this, any reference bases between the current position and the piece
					// start were filled from the exon sequence, with gaps in the other row. Here
					// the walk state is advanced past them.
					long[] newExonStats = skipToTheNextExonIfNeeded(noGapsPos, utrExons, exonPoses, possibleExons, curExon, thisExonInd, exonBounds, curExonPos, gene);
					noGapsPos = newExonStats[0];
					curExon = (int) newExonStats[1];
					thisExonInd = (int) newExonStats[2];
					exonBounds = new long[2];
					exonBounds[0] = newExonStats[3];
					exonBounds[1] = newExonStats[4];
					curExonPos = new long[2];
					curExonPos[0] = newExonStats[5];
					curExonPos[1] = newExonStats[6];
				}
				
				
				
								
				//then we get some sequences from the alignment
				String[] pair = segMap.get(gene).get(segStart);
								
				// On the minus strand, pieces are reverse-complemented and prepended, so the
				// finished rows read in transcript orientation.
				if (gene.getOrientation() == '-') {
					out1.insert(0, AnalyzeTissueConservation.getDNAReverseComplement(pair[0]));
					out2.insert(0, AnalyzeTissueConservation.getDNAReverseComplement(pair[1]));
				} else {
					out1.append(pair[0]);
					out2.append(pair[1]);
				}
				// Only non-gap reference characters advance the genomic position.
				noGapsPos += pair[0].replace("-", "").length();
				
				
				
				long[] newExonStats = skipToTheNextExonIfNeeded(noGapsPos, utrExons, exonPoses, possibleExons, curExon, thisExonInd, exonBounds, curExonPos, gene);
				// The remaining pieces are still added, but the walk state is no longer updated.
				if (newExonStats == null) { // means we are done with exons
					continue;
				} else {
					noGapsPos = newExonStats[0];
					curExon = (int) newExonStats[1];
					thisExonInd = (int) newExonStats[2];
					exonBounds = new long[2];
					exonBounds[0] = newExonStats[3];
					exonBounds[1] = newExonStats[4];
					curExonPos = new long[2];
					curExonPos[0] = newExonStats[5];
					curExonPos[1] = newExonStats[6];
				}
			}



			//now we just use the rest of exon sequence, if any exists

			while (curExon < utrExons.get(gene).size()) {
				// After the last piece, the rest of each remaining UTR interval is filled from the
				// exon sequence, with the other row all gaps.
				noGapsPos = extractRemainingSequence(noGapsPos, Math.min(exonBounds[1], utrExons.get(gene).get(curExon)[1]), exonBounds[0], out1, out2, gene.getOrientation(), exonSeqs.get(gene.getIdentifier()).get(thisExonInd));

				curExon++;
				if (curExon == utrExons.get(gene).size()) {
					break;
				}
				thisExonInd = -1;
				
				// Moves to the next UTR interval and finds the annotated exon that contains its
				// start.
				noGapsPos = utrExons.get(gene).get(curExon)[0];
				for (Integer exonKey : exonPoses.get(gene.getIdentifier()).keySet()) {
					int exonInd = exonKey.intValue();
					exonBounds = possibleExons.get(exonInd);
					if (noGapsPos >= exonBounds[0] && noGapsPos < exonBounds[1]) {
						thisExonInd = exonInd;
						break;
					}
				}
				if (thisExonInd == -1) {
					throw new IllegalStateException("Unable to find next exon!");
				}
			}




			// Each gene gets a header line with position, identifier and name, then the two rows.
			String str1 = out1.toString();
			String str2 = out2.toString();
			outMap.put(gene, new String[] {str1, str2});
			bw.write(">" + gene.getPosition() + " " + gene.getIdentifier() + " " + gene.getName() + "\n");
			bw.write(str1 + "\n");
			bw.write(str2 + "\n");
		}
		bw.close();
		System.out.println("Loaded alignments for " + segMap.size() + "/" + utrExons.size() + " genes on " + usedChrs.size() + " chrs");
		return outMap;
	}


	/**
	 * Appends the genomic range [noGapsPos, stopPos) of an exon starting at firstPos to out1, or
	 * prepends it on the minus strand. out2 gets the same number of gaps. Returns the advanced
	 * position. For an exon at [1000,1010) and range [1002,1005), the '+' strand takes characters
	 * 2..4.
	 */
	protected long extractRemainingSequence(long noGapsPos, long stopPos,  long firstPos, StringBuffer out1, StringBuffer out2, char strand, String exonSeq) {
		StringBuffer leader2 = new StringBuffer();
		if (stopPos > noGapsPos) {
			String substr = null;
			if (strand == '+') {
				substr = exonSeq.substring((int) (noGapsPos - firstPos), (int) (stopPos - firstPos));
			} else {
				// Minus-strand indices are mirrored, treating the stored sequence as running from
				// the genomic end: the same example takes characters 5..7.
				substr = exonSeq.substring((int) (firstPos + exonSeq.length() - stopPos), (int) (firstPos + exonSeq.length() - noGapsPos ));
			}					
			noGapsPos += substr.length();
			for (int k = 0; k < substr.length(); k++) {
				leader2.append('-');
			}
			if (strand == '-') {
				out1.insert(0, substr);
				out2.insert(0, leader2.toString());
			} else {
				out1.append(substr);
				out2.append(leader2.toString());
			}
		}
		return noGapsPos;
	}
	



	@Override
	public void operate() throws IOException {
		// Genes sharing an identifier but at different positions go into dupGenes. Every pair of
		// genes is compared, so the cost grows with the square of the gene count.
		Species zf = TaxonomyUniverse.getZebrafish();
		
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\someuser\\zf\\annotations\\dr6.refseq_genes.txt");
		Set<String> dupGenes = new HashSet<String>();
		for (String chr : zfGenes.getChrNames()) {
			for (LocatedGene gene1 : zfGenes.getGenesByChr(chr)) {
				for (String chr2 : zfGenes.getChrNames()) {
					for (LocatedGene gene2 : zfGenes.getGenesByChr(chr2)) {
						if (gene1.getIdentifier().equals(gene2.getIdentifier()) && !gene1.getPosition().toString().equals(gene2.getPosition().toString() )) {
							dupGenes.add(gene1.getIdentifier());
							dupGenes.add(gene2.getIdentifier());
						}
					}
				}
			}
		}
		
		
		
		
		
		//collect the 3' UTR regions and their exons for each gene
		
		Map<LocatedGene, AbstractList<long[]>> utrExons = new HashMap<LocatedGene, AbstractList<long[]>>();
		Map<String, SortedMap<GenePositionInfo, LocatedGene>> utrs = new HashMap<String, SortedMap<GenePositionInfo, LocatedGene>>();
		for (String chr : zfGenes.getChrNames()) {
			SortedMap<GenePositionInfo, LocatedGene> mySet = new TreeMap<GenePositionInfo, LocatedGene>();
			for (LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				if (dupGenes.contains(gene.getIdentifier())) {
					continue;
				}
				// Plus-strand 3' UTRs run from the CDS end to the transcript end; genes whose CDS
				// ends at the transcript end have no UTR and are skipped.
				if (gene.getOrientation() == '+') {
					if (gene.getEnd() == gene.getCdsEnd()) {
						continue;
					} 
					mySet.put(new GenePositionInfo(gene.getChrName(), gene.getCdsEnd() + 1, gene.getEnd(), gene.getOrientation()), gene);

					AbstractList<long[]> exList = new ArrayList<long[]>();
					// If the last exon starts at or after the CDS end, every exon reaching past it
					// is clipped to start there. Otherwise the UTR is the single interval [cdsEnd,
					// end].
					if (gene.getExons().get(gene.getExons().size() - 1)[0] >= gene.getCdsEnd()) {
						for (long[] exon : gene.getExons()) {
							if (exon[1] > gene.getCdsEnd()) {
								exList.add(new long[] {Math.max(exon[0], gene.getCdsEnd()), exon[1]});
							}
						}
					} else { //the UTR lies within the last exon
						exList.add(new long[] {gene.getCdsEnd(), gene.getEnd()});
					}
					utrExons.put(gene, exList);

				} else {
					// Minus-strand 3' UTRs lie before the CDS start in genomic order; genes whose
					// transcript starts at the CDS start are skipped.
					if (gene.getOrientation() == '-' && gene.getStart() == gene.getCdsStart()) {
						continue;
					} 
					mySet.put(new GenePositionInfo(gene.getChrName(), gene.getStart(), gene.getCdsStart(), gene.getOrientation()), gene);
					AbstractList<long[]> exList = new ArrayList<long[]>();
					// Mirrors the plus-strand case, clipping exons to end at the CDS start.
					if (gene.getExons().get(0)[1] <= gene.getCdsStart()) {
						for (long[] exon : gene.getExons()) {
							if (exon[0] < gene.getCdsStart()) {
								exList.add(new long[] {exon[0], Math.min(exon[1], gene.getCdsStart())});
							}
						}
					} else {
						exList.add(new long[] {gene.getStart(), gene.getCdsStart()});
					}
					utrExons.put(gene, exList);
				}

			}
			utrs.put(chr, mySet);
		}
		

		// Both runs share the same UTR intervals, so their reference rows should agree for genes
		// present in both.
		Map<LocatedGene, String[]> toXen = loadAlignments("zf/danRer6.xenTro2.net.axt.gz", utrs, utrExons, "zf/danRer6.xenTro2.aligns.txt", dupGenes);
		Map<LocatedGene, String[]> toOry = loadAlignments("zf/danRer6.oryLat2.net.axt.gz", utrs, utrExons, "zf/danRer6.oryLat2.aligns.txt", dupGenes);
		
		System.out.println(CollectionUtil.sizeOverlap(toXen.keySet(), toOry.keySet()) + " common genes");


		// For genes present in both runs, the gap-free reference rows are compared, and
		// mismatching genes are printed to standard error.
		for (LocatedGene gene : CollectionUtil.getOverlap(toXen.keySet(), toOry.keySet())) {
			String str1 = toXen.get(gene)[0].replace("-", "");
			String str2 = toOry.get(gene)[0].replace("-", "");

			if (!str1.equals(str2)) {
				System.err.println(gene.getIdentifier() + " " + gene.getName() + " " + gene.getOrientation());
				System.err.println(str1);
				System.err.println(str2);
				System.err.println(toXen.get(gene)[1]);
				System.err.println(toOry.get(gene)[1]);
				if (gene.getOrientation() == '+' && gene.getName().equals("sox11a")) {
					break;
				}
			}
		} 
	}

	public void combinedAlignments(LocatedGeneDb db, Map<LocatedGene, String[]>[] maps, String[] ss) {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from String to boolean\n");
	}


	/**
	 * Runs the whole pipeline with no arguments.
	 */
	public static final void main(String[] args) throws IOException {
		CombinePairwiseAlignments script = new CombinePairwiseAlignments();
		script.operate();
		
	}

}
