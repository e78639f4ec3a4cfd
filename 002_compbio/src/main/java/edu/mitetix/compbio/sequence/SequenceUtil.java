package edu.mitetix.compbio.sequence;

/**
 * Sequence utility methods. 
 *
 */
public class SequenceUtil {

	/**
	 * Calculates the reverse complement of a DNA sequence. 
	 * Characters other than A, C, G and T are skipped.
	 *
	 * @param sequence the sequence to calculate the reverse complement for
	 * @return the reverse complement
	 */
	public static String reverseDNAComplement (String sequence) {
		StringBuffer sb = new StringBuffer();
		// Reads from the end backwards and maps only uppercase A, C, G and T. Lowercase and other
		// characters are dropped. For example, "AACGN" gives "CGTT".
		for (int k=sequence.length()-1;k>=0;k--) {
			switch (sequence.charAt(k)) {
				case 'A':
					sb.append('T');
					break;
				case 'T':
					sb.append('A');
					break;
				case 'C':
					sb.append('G');
					break;
				case 'G':
					sb.append('C');
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * Calculates the reverse RNA complement of a DNA sequence (A is paired with U).
	 * Characters other than A, C, G and T are skipped.
	 *
	 * @param sequence the DNA sequence
	 * @return the reverse RNA complement
	 */
	public static String reverseRNAComplementForDNA (String sequence) {
		StringBuffer sb = new StringBuffer();
		// Same walk as reverseDNAComplement, except that A maps to U. A 'U' in the input is
		// dropped. For example, "AACG" gives "CGUU".
		for (int k=sequence.length()-1;k>=0;k--) {
			switch (sequence.charAt(k)) {
				case 'A':
					sb.append('U');
					break;
				case 'T':
					sb.append('A');
					break;
				case 'C':
					sb.append('G');
					break;
				case 'G':
					sb.append('C');
					break;
			}
		}
		return sb.toString();
	}

}
