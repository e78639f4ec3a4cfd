/*
 * Counts nucleotides at each of the first and last 50 positions of exon sequences fetched from a
 * binary gene database. It prints, per position, the percentage of each base from both ends and
 * its log2 ratio to that base's mean frequency over the window.
 */
package scripts.lincs;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;

import java.io.IOException;
import java.util.Collection;

import scripts.mirna.AnalyzeTargetingSynergy;

public class AnalyzeLincRNANMD {
	
	public void operate() throws IOException {
		
		LocatedGeneDb db = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB2.bin");
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		boolean excludeLast = true;

		// Exon sequences are looked up later by gene identifier + "_#" + exon index. They are also
		// written to lincs/temp.fas.
		BasicSequenceContainer seqs = LincUtils.fetchSequences(db, "rnaloc/hg19.2bit",true, 100000);
		seqs.writeSequences("lincs/temp.fas");
	
		int window = 50;
		
		int[][] startNucs = new int[window][4];
		int[][] endNucs = new int[window][4];

		
		for (String chr : db.getChrNames()) {
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				for (int exonInd=0; exonInd<gene.sizeExons(); exonInd++) {
					// with excludeLast, only the 5'-most exon of each transcript is counted
					if ((excludeLast && gene.getOrientation() == '+' && exonInd != 0) || (excludeLast && gene.getOrientation() == '-' && exonInd != gene.sizeExons()-1)) {
						continue;
					}
					Collection<BasicSequence> seq = seqs.getSequence(gene.getIdentifier()+"_#"+exonInd);
					if (seq==null) {
						continue;
					}
					String exonSeq = seq.iterator().next().getSeq();
					
					for (int i=0; i<Math.min(window, exonSeq.length()); i++) {
						// Characters whose c2ind entry is -1 are not counted.
						if (c2ind[exonSeq.charAt(i)]!=-1) {
						startNucs[i][c2ind[exonSeq.charAt(i)]]++;
						}
					}
					// Counts from the 3' end: i=0 is the exon's last base. Exons shorter than 50
					// only fill their first length positions, so each position is normalised by
					// its own total.
					for (int i=0; i<Math.min(window, exonSeq.length()); i++) {
						if (c2ind[exonSeq.charAt(exonSeq.length()-i-1)]!=-1) {
						endNucs[i][c2ind[exonSeq.charAt(exonSeq.length()-i-1)]]++;
						}
					}

					
				}
			}
		}

		float[] sumsStart = new float[4];
		float[] sumsEnd = new float[4];
		// sumsStart[k]/window is the mean frequency of base k across all 50 positions. It is the
		// baseline for the log2 columns.
		for (int i=0; i<window; i++) {
			int sumStart= VecCalc.sum(startNucs[i]);
			for (int k=0; k<4; k++) {
				sumsStart[k]+=(float)startNucs[i][k]/sumStart;
				
				
			}
			int sumEnd= VecCalc.sum(endNucs[i]);
			for (int k=0; k<4; k++) {
				sumsEnd[k]+=(float)endNucs[i][k]/sumEnd;				
			}
		}
		
		
		for (int i=0; i<window; i++) {
			System.out.print(i);
			int sumStart= VecCalc.sum(startNucs[i]);
			for (int k=0; k<4; k++) {
				System.out.print("\t"+String.format("%3.2f", 100.0f*startNucs[i][k]/sumStart));				
			}
			
			int sumEnd= VecCalc.sum(endNucs[i]);
			for (int k=0; k<4; k++) {
				System.out.print("\t"+String.format("%3.2f", 100.0f*endNucs[i][k]/sumEnd));				
			}
			
			for (int k=0; k<4; k++) {
				// For example, if a base makes up 0.30 of a position and its window mean is 0.25,
				// the log2 ratio is log2(1.2), about 0.26.
				System.out.print("\t"+String.format("%3.2f", Math.log((float)startNucs[i][k]/sumStart/(sumsStart[k]/window))/Math.log(2)));				
			}

			for (int k=0; k<4; k++) {
				System.out.print("\t"+String.format("%3.2f", Math.log((float)endNucs[i][k]/sumEnd/(sumsEnd[k]/window))/Math.log(2)));				
			}

			System.out.println();
		}
		
	
	}
	
	public static final void main(String[] args) throws IOException {
		AnalyzeLincRNANMD script = new AnalyzeLincRNANMD();
		script.operate();
	}

}
