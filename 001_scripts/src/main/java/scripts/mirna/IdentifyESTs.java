/*
 * Places each annotated hit within spliced EST alignments that lie on the same chromosome and
 * strand and strictly contain it. The hit's "chrom:start-end" string is parsed, and each
 * containing alignment's blocks are scanned. The hit is labelled Exon, Intron or Boundary, with a
 * 1-based block or gap number and its distance from that feature's start. It writes one
 * tab-separated row per containing alignment, so a hit can yield several rows or none.
 */
package scripts.mirna;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

import scripts.ScriptBase;

/**
 * Go over all spliced ests and extract useful information.
 */
public class IdentifyESTs extends ScriptBase{
	
	public void operate(String filename, String outFile) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		//Read annotation of splice table
		String[][] tableAnnot = OutputUtilities.readStringTable(OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP), true);
		//Read hits
		String[][] hits       = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/annotdb/annotdb.txt", true);
		
		AbstractList<GenePositionInfo> genePoses = new ArrayList<GenePositionInfo>();
		for(int k=0; k<tableAnnot.length; k++) {
			// Alignment columns: 14 chromosome, 9 strand, 16/17 start/end, 10 id, 19 block
			// lengths, 21 block starts. genePoses stays index-parallel to tableAnnot.
			long txStart = Long.parseLong(tableAnnot[k][16]);
			long txEnd   = Long.parseLong(tableAnnot[k][17]);
			String annotChrom = tableAnnot[k][14];
			char orient = tableAnnot[k][9].charAt(0);
			genePoses.add(new GenePositionInfo(annotChrom, txStart, txEnd, orient));
		}
		
		bw.write("ID\thit\tTranscript\tTranscriptPosition\tisExon\tSeqType\tExonIntronCount\tDistanceFromFeatureStart\tHitLength\tTranscriptLength\n");
		String[] toks = new String[2];
		for(int m=0; m<hits.length; m++) {
			if(m % 100 == 0) {
				System.out.println(m+"/"+hits.length);
			}
			// Column 6 holds the location and column 7 the strand. Values shorter than 4
			// characters are skipped. Every 'C' is lowered, so "Chr1" becomes "chr1".
			String hit = hits[m][6];
			if (hit.length() < 4)
				continue;
			String chrom = hit.substring(0, hit.indexOf(':')).replace('C', 'c');
			long   start = Long.parseLong(hit.substring(hit.indexOf(':')+1, hit.indexOf('-')));
			long   end   = Long.parseLong(hit.substring(hit.indexOf('-')+1));
			GenePositionInfo hitPos = new GenePositionInfo(chrom, start, end, hits[m][7].charAt(0));
			for(int k=0; k<tableAnnot.length; k++) {
				GenePositionInfo genePos = genePoses.get(k);
				// Containment is strict, so a hit sharing an end with the alignment is not
				// counted.
				if(hitPos.getStart() > genePos.getStart() && hitPos.getEnd() < genePos.getEnd()) {
					if(genePos.getChromosome().equals(hitPos.getChromosome())) {
						if(hitPos.getOrientation() == genePos.getOrientation()) {
							String id = tableAnnot[k][10];
							// Quotes are stripped before the comma lists are split, and each block
							// ends at its start plus its length.
							String[] exonStartToks = tableAnnot[k][21].replaceAll("\"", "").split(",");
							String[] exonLengthToks = tableAnnot[k][19].replaceAll("\"", "").split(",");
							
							// The defaults ("Boundary", -1, -1) remain when the hit is not
							// strictly inside any block or gap, e.g. when it straddles one.
							// posType is always "-".
							String isExon = "Boundary";
							int exonIntronCount = -1;
							long prevExonEnd = -1;
							long startDist = -1;
							String posType = "-";
							// Example: blocks at 100 with length 50 and at 300 with length 40, and
							// a hit 200-250. Block 0 misses. At exonCount=1 block 1 misses, but
							// the gap 150-300 contains the hit, giving Intron, count 1 and
							// distance 50.
							for(int exonCount=0; exonCount<exonStartToks.length; exonCount++) {
								long exonStart = Long.parseLong(exonStartToks[exonCount]);
								long exonEnd = exonStart + Long.parseLong(exonLengthToks[exonCount]);
								if(hitPos.getStart() > exonStart && hitPos.getEnd() < exonEnd) {
									isExon = "Exon";
									exonIntronCount = exonCount+1;
									startDist = hitPos.getStart()-exonStart;
									break;
								} else if(exonCount > 0) {
									long intronStart = prevExonEnd;
									long intronEnd   = exonStart;
									
									if(hitPos.getStart() > intronStart && hitPos.getEnd() < intronEnd) {
										isExon = "Intron";
										exonIntronCount = exonCount;
										startDist = hitPos.getStart()-intronStart;
										break;
									}
								}
								prevExonEnd = exonEnd;
							}
							// The lengths count both ends, hence +1.
							long hitLength = hitPos.getEnd()-hitPos.getStart()+1;
							long geneLength = genePos.getEnd()-genePos.getStart()+1;
							bw.write(""+hits[m][0]+"\t"+hit+"\t"+id+"\t"+genePos.getPositionString()+"\t"+
									isExon+"\t"+posType+"\t"+exonIntronCount+"\t"+startDist+"\t"+(hitLength)+"\t"+geneLength+"\n");
						}
					}
				}
			}
		}
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException {
		IdentifyESTs script = new IdentifyESTs();
		// Input and output paths are taken under getRoot().
		script.operate(getRoot()+"annotation/hsa/miRNA/raw/splicedEsts.gz",
				getRoot()+"annotation/hsa/miRNA/annotdb/ests.txt");
	}

}
