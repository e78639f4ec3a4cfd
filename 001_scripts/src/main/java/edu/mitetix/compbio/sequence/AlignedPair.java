/*
 * Holds two aligned sequence strings with their start offsets and measures how alike they are
 * column by column.
 */
package edu.mitetix.compbio.sequence;

public class AlignedPair {
	private String seq1, seq2;
	private int seq1Start, seq2Start;

	public AlignedPair(String seq1, String seq2, int seq1Start, int seq2Start) {
		this.seq1 = seq1;
		this.seq2 = seq2;
		this.seq1Start = seq1Start;
		this.seq2Start = seq2Start;
	}

	public String getSeq1() {
		return seq1;
	}

	public String getSeq2() {
		return seq2;
	}

	public int getSeq1Start() {
		return seq1Start;
	}

	public int getSeq2Start() {
		return seq2Start;
	}

	public double getIdentity() {
		// Equal characters count as matches, gap-to-gap included: "AC-T" vs "AG-T" gives 3/4 =
		// 0.75.
		assert (seq1.length() == seq2.length());
		double sum = 0.0;
		for (int k = 0; k < seq1.length(); k++) {
			if (seq1.charAt(k) == seq2.charAt(k)) {
				sum++;
			}
		}
		return sum / ((double) seq1.length());
	}
	
	
}
