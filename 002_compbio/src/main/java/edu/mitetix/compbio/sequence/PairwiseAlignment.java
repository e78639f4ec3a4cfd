package edu.mitetix.compbio.sequence;

import org.biojava.nbio.alignment.Alignments;
import org.biojava.nbio.alignment.SimpleGapPenalty;
import org.biojava.nbio.alignment.SubstitutionMatrixHelper;
import org.biojava.nbio.core.exceptions.CompoundNotFoundException;
import org.biojava.nbio.core.sequence.DNASequence;
import org.biojava.nbio.core.sequence.ProteinSequence;

/**
 * Aligns two sequences with BioJava (NUC.4.4 for DNA, BLOSUM62 for protein, default affine gap
 * penalties) and reports how similar they are.
 */
public class PairwiseAlignment {

	public enum SequenceType { DNA, PROTEIN }

	public enum AlignmentType { GLOBAL, LOCAL }

	private SequenceType _seqType;
	private Alignments.PairwiseSequenceAlignerType _alignerType;

	public PairwiseAlignment(SequenceType seqType, AlignmentType alignType) {
		_seqType = seqType;
		_alignerType = (alignType == AlignmentType.LOCAL) ? Alignments.PairwiseSequenceAlignerType.LOCAL
				: Alignments.PairwiseSequenceAlignerType.GLOBAL;
	}

	/**
	 * The number of aligned positions holding the same residue in both sequences. Letters are
	 * compared in upper case; a letter outside the alphabet throws IllegalArgumentException.
	 */
	public int computeIdentity(BasicSequence seq1, BasicSequence seq2) {
		String s1 = seq1.getSeq().toUpperCase();
		String s2 = seq2.getSeq().toUpperCase();
		try {
			if (_seqType == SequenceType.PROTEIN)
				return Alignments.getPairwiseAlignment(new ProteinSequence(s1), new ProteinSequence(s2), _alignerType,
						new SimpleGapPenalty(), SubstitutionMatrixHelper.getBlosum62()).getNumIdenticals();
			return Alignments.getPairwiseAlignment(new DNASequence(s1), new DNASequence(s2), _alignerType,
					new SimpleGapPenalty(), SubstitutionMatrixHelper.getNuc4_4()).getNumIdenticals();
		} catch (CompoundNotFoundException e) {
			throw new IllegalArgumentException("Cannot align " + seq1.getHeader() + " with " + seq2.getHeader() + ": " + e.getMessage());
		}
	}
}
