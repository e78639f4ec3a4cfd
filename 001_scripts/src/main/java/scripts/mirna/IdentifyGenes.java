/*
 * Builds a position database of miRNA hits from a tab table, then places each hit inside the genes
 * of a gzip annotation table and writes two tab-separated reports. preparePositionDB reads column
 * 6 of each row as a chrom:start-end location, takes the strand from column 7 and stores the
 * position under the id in column 0. operate takes such a database and keeps each gene row on the
 * same chromosome and strand that strictly contains a hit. It labels the hit as exon, intron or
 * boundary, and as non-coding, 5' UTR, 3' UTR, CDS or boundary. It also groups containing genes
 * per hit by TSS in sorted maps, which are written out once all hits are done.
 */
package scripts.mirna;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.mirna.MirPositionsDB;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * <p>
 * Map genes covered by pre-miRNAs
 * </p>
 */
public class IdentifyGenes extends ScriptBase {

	public MirPositionsDB preparePositionDB(String miRNAannot) throws IOException {
		MirPositionsDB db = new MirPositionsDB();
		String[][] hits = OutputUtilities.readStringTable(miRNAannot, true);
		for (int m = 0; m < hits.length; m++) {
			if (m % 100 == 0)
				System.out.println(m + "/" + hits.length);
			String hit = hits[m][6]; // matches_locations
			// Rows whose location text is shorter than four characters are skipped; the rest must
			// hold a colon and a dash, else substring or parseLong throws.
			if (hit.length() >= 4) {
				// Example: "Chr5:100-200" gives chromosome "chr5", start 100 and end 200; every
				// uppercase C in the chromosome part is lowercased.
				String chrom = hit.substring(0, hit.indexOf(':')).replace('C', 'c');
				long start = Long.parseLong(hit.substring(hit.indexOf(':') + 1, hit.indexOf('-')));
				long end = Long.parseLong(hit.substring(hit.indexOf('-') + 1));
				GenePositionInfo hitPos = new GenePositionInfo(chrom, start, end, hits[m][7].charAt(0));
				db.addPosition(hits[m][0], hitPos);
			}
		}
		return db;
	}

	/**
	 * Annotation columns as read below: 0 gene name, 1 chromosome, 2 strand, 3 and 4 transcript
	 * start and end, 5 and 6 coding start and end, 7 exon count, 8 and 9 comma-separated exon
	 * starts and ends.
	 */
	public void operate(String filename, MirPositionsDB db, String outFile, String tssFile) throws IOException {
		// First, read gene annotation:
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BufferedWriter bwTSS = OutputUtilities.openOutput(tssFile);
		String[][] tableAnnot = OutputUtilities.readStringTable(OutputUtilities.openInput(filename,OutputUtilities.CompressionType.GZIP), true);

		// Then, loop over positions and write matches in output file

		AbstractList<GenePositionInfo> genePoses = new ArrayList<GenePositionInfo>();
		// One position per annotation row, in the same order, so genePoses.get(k) and
		// tableAnnot[k] always describe the same gene.
		for (int k = 0; k < tableAnnot.length; k++) {
			long txStart = Long.parseLong(tableAnnot[k][3]);
			long txEnd = Long.parseLong(tableAnnot[k][4]);
			String annotChrom = tableAnnot[k][1];

			char orient = tableAnnot[k][2].charAt(0);
			genePoses.add(new GenePositionInfo(annotChrom, txStart, txEnd, orient));
		}

		bw.write("hit\tPosition\tGene\tExonCount\tisExon\tSeqType\tExonIntronCount\tDistanceFromFeatureStart\tFeatureLength\tHitLength\tGeneLength\n");
		bwTSS.write("miRNA\tTSS\tGene\tTSSDistance\n");

		Map<String, Map<Long, Set<String>>> tsses = new TreeMap<String, Map<Long, Set<String>>>();
		Map<String, Map<Long, Long>> tssDists = new TreeMap<String, Map<Long, Long>>();

		for (String id : db.getIds()) {
			GenePositionInfo pos = db.getPosition(id);
			for (int k = 0; k < tableAnnot.length; k++) {
				GenePositionInfo genePos = genePoses.get(k);
				// Containment is strict at both ends, so a hit sharing a coordinate with the
				// transcript edge is not matched.
				if (pos.getStart() > genePos.getStart() && pos.getEnd() < genePos.getEnd() && genePos.getChromosome().equals(pos.getChromosome()) && genePos.getOrientation() == pos.getOrientation()) {
					int cdsStart = Integer.parseInt(tableAnnot[k][5]);
					int cdsEnd = Integer.parseInt(tableAnnot[k][6]);

					// Quotes are stripped before splitting; String.split drops trailing empty
					// tokens, so a trailing comma adds no exon.
					String[] exonStartToks = tableAnnot[k][8].replaceAll("\"","").split(",");
					String[] exonEndToks = tableAnnot[k][9].replaceAll("\"","").split(",");

					// These defaults stay when the hit lies strictly inside no exon and no intron,
					// for instance when it crosses an exon edge.
					String isExon = "Boundary";
					int exonIntronCount = -1;
					int prevExonEnd = -1;
					long startDist = -1, featureLength = -1;

					// Exons are numbered in listed order on either strand. Example: exons 100-200
					// and 300-400, hit 250-260 on '+': exon 0 fails and prevExonEnd becomes 200;
					// at exon 1 the hit sits between 200 and 300, giving Intron 1, startDist 50,
					// featureLength 100.
					for (int exonCount = 0; exonCount < exonStartToks.length; exonCount++) {
						int exonStart = Integer.parseInt(exonStartToks[exonCount]);
						int exonEnd = Integer.parseInt(exonEndToks[exonCount]);
						if (pos.getStart() > exonStart && pos.getEnd() < exonEnd) {
							isExon = "Exon";
							exonIntronCount = exonCount + 1;
							if (genePos.getOrientation() == '+') {
								// Distance runs from the feature end that is 5' for the strand:
								// its start on '+', its end on '-'.
								startDist = pos.getStart() - exonStart;
							} else {
								startDist = exonEnd - pos.getEnd();
							}
							featureLength = exonEnd - exonStart;
							break;
						}else{
							if(exonCount > 0){	
								if (pos.getStart() > prevExonEnd && pos.getEnd() < exonStart){
									isExon = "Intron";
									exonIntronCount = exonCount;						
									if (genePos.getOrientation() == '+') {
										startDist = pos.getStart() - prevExonEnd;
									} else {
										startDist = exonStart- pos.getEnd();
									}
									featureLength = exonStart - prevExonEnd;
									break;
								}
							}
							prevExonEnd = exonEnd;
						}
					}

					// The cases below overwrite startDist and featureLength from the exon loop;
					// those values survive only in the final Boundary case, and posType never
					// stays "-".
					String posType = "-";
					// Equal coding start and end mark a row with no coding region, so distances
					// are taken against the whole transcript.
					if (cdsStart == cdsEnd) {
						posType = "Non-coding";
						if (genePos.getOrientation() == '+') {
							startDist = pos.getStart() - genePos.getStart();
						} else {
							startDist = genePos.getEnd() - pos.getEnd();
						}
						featureLength = genePos.getEnd() - genePos.getStart();
					} else if (pos.getEnd() < cdsStart && genePos.getOrientation() == '+' || pos.getStart() > cdsEnd && genePos.getOrientation() == '-') {
						posType = "5' UTR";
						if (genePos.getOrientation() == '+') {
							startDist = pos.getStart() - genePos.getStart();
							featureLength = cdsStart - genePos.getStart();
						} else {
							startDist = genePos.getEnd() - pos.getEnd();
							featureLength = genePos.getEnd() - cdsEnd;
						}
					} else if (pos.getStart() > cdsEnd && genePos.getOrientation() == '+' || pos.getEnd() < cdsStart && genePos.getOrientation() == '-') {
						posType = "3' UTR";
						if (genePos.getOrientation() == '+') {
							startDist = pos.getStart() - cdsEnd;
							featureLength = genePos.getEnd() - cdsEnd;
						} else {
							startDist = cdsStart - pos.getEnd();
							featureLength = cdsStart - genePos.getStart();
						}
					} else if (pos.getStart() >= cdsStart && pos.getEnd() <= cdsEnd) {
						posType = "CDS";
						if (genePos.getOrientation() == '+') {
							startDist = pos.getStart() - cdsStart;
						} else {
							startDist = cdsEnd - pos.getEnd();
						}
						featureLength = cdsEnd - cdsStart;
					}else{
						posType = "Boundary";						
					}

					// Lengths count inclusive coordinates, so a hit 100-120 has length 21.
					long hitLength = pos.getEnd() - pos.getStart() + 1;
					long geneLength = genePos.getEnd() - genePos.getStart() + 1;
					bw.write(id + "\t" + pos.toString() + "\t" + tableAnnot[k][0] + "\t" + tableAnnot[k][7] + "\t" + isExon + "\t" + posType + "\t" + exonIntronCount + "\t" + startDist + "\t" + featureLength + "\t" + hitLength + "\t" + geneLength + "\n");

					// Now, calculate what is the distance to the TSS:
					long tss = genePos.getOrientation() == '+' ? genePos.getStart() : genePos.getEnd();
					// Because every matched gene strictly contains the hit, this is always
					// negative: a '+' gene starting at 1000 with a hit starting at 1200 gives
					// -200.
					long tssDist = (genePos.getOrientation() == '+') ? (tss - pos.getStart()) : (pos.getEnd() - genePos.getEnd()); // != startDist !!
					// Both maps gain an entry for a hit together, so tssDists.get(id) exists
					// whenever tsses.get(id) does.
					if (!tsses.containsKey(id)) {
						tsses.put(id, new TreeMap<Long, Set<String>>());
						tssDists.put(id, new TreeMap<Long, Long>());
					}
					if (!tsses.get(id).containsKey(tss)) {
						tsses.get(id).put(tss, new TreeSet<String>());
					}
					// All genes matched to one hit share its strand, so every gene at the same TSS
					// gives the same distance and overwriting it below loses nothing.
					tsses.get(id).get(tss).add(tableAnnot[k][0]);
					tssDists.get(id).put(tss, tssDist);
				}
			}
		}

		// Sorted maps and sets order the report by hit id, then TSS coordinate, with gene names
		// printed in the set's bracketed toString form.
		for (String mir : tsses.keySet()) {
			for (Long tss : tsses.get(mir).keySet()) {
				bwTSS.write(mir + "\t" + tss + "\t" + tsses.get(mir).get(tss).toString() + "\t" + tssDists.get(mir).get(tss) + "\n");
			}
		}

		bw.close();
		bwTSS.close();
	}

	/**
	 * Entry point
	 */
	public static final void main(String[] args) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB) is undefined\n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB) is undefined\n");
	}

}
