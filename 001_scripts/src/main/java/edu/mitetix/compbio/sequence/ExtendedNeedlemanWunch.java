package edu.mitetix.compbio.sequence;

import org.biojava.bio.BioRuntimeException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.SubstitutionMatrix;

/**
 * Stores the five costs given at construction; none can change afterwards.
 */
public class ExtendedNeedlemanWunch {
	private double insert;
	private double delete;
	private double gapExt;
	private double match;
	private double replace;

	/**
	 * Creates a new <code>ExtendedNeedlemanWunch</code> instance holding the
	 * costs used for sequence alignment.
	 * 
	 * @param insert
	 *            a <code>double</code> value for the cost of inserting a base
	 * @param delete
	 *            a <code>double</code> value for the cost of deleting a base
	 * @param gapExt
	 *            a <code>double</code> value for the cost of extending a gap
	 * @param match
	 *            a <code>double</code> value for the cost of a match
	 * @param replace
	 *            a <code>double</code> value for the cost of replacement
	 * @param subMatrix
	 *            the substitution matrix (currently unused)
	 */
	public ExtendedNeedlemanWunch(double insert, double delete, double gapExt, double match, double replace,
			SubstitutionMatrix subMatrix) {
		this.insert = insert;
		this.delete = delete;
		this.gapExt = gapExt;
		this.match = match;
		this.replace = replace;

	}

	/**
	 * Aligns two sequences. Currently always returns 0.
	 * 
	 * @param ntSeq1
	 *            the first sequence
	 * @param ntSeq2
	 *            the second sequence
	 * @return a <code>double</code> value
	 */
	public double pairwiseAlignment(Sequence ntSeq1, Sequence ntSeq2) throws BioRuntimeException {
		return 0;
	}
}
