/*
 * Computes semantic similarity between terms, and between genes through their annotated terms,
 * from the p value of the most specific common ancestor. preprocess stores each term's ancestors
 * plus the term itself as sorted index arrays. getTermSimilarity intersects two of these arrays,
 * applies the Resnik or Lin formula chosen in the constructor and records the ancestor it used.
 * getScore combines all term pairs by average or maximum and, in best-pair mode, keeps the winning
 * pair's ancestor for getBestCommonAncestor, so that value describes only the latest getScore
 * call.
 */
package edu.mitetix.compbio.annot.go;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.expression.algo.CorrelationType;

import java.util.Arrays;
import java.util.Set;

public class SemanticSimilarity {
	
	public enum GeneSimilarityStrategy {
		AVERAGE_TERM_SIMILARITY, BEST_TERM_SIMILARITY
	};
	
	public enum SemanticSimilarityType {
		RESNIK_TERM_DISTANCE, LIN_TERM_DISTANCE
	}

	private OntologyMapping _mapping = null;
	private OntologyDAG _ont = null;
	// for each term, the array of its ancestors (including itself) - in sorted order
	private int[][] _ancs;
	// access by term index
	private OntologyTerm[] _terms;
	/**
	 * Set by each getTermSimilarity call as a side effect; getScore reads it right after to pick
	 * the best ancestor.
	 */
	private OntologyTerm _lastCommonAncestor = null;
	private OntologyTerm _bestCommonAncestor = null;
	private CorrelationType _termDistanceMethod = CorrelationType.FUNCTIONAL_RESKIK_SIMILARITY;
	private GeneSimilarityStrategy _geneDistanceMethod = GeneSimilarityStrategy.AVERAGE_TERM_SIMILARITY;

	public SemanticSimilarity(OntologyDAG ont,
			OntologyMapping mapping, CorrelationType termDistance, GeneSimilarityStrategy geneDistance) {
		_ont = ont;
		_mapping = mapping;
		_termDistanceMethod = termDistance;
		_geneDistanceMethod = geneDistance;
		preprocess();
	}

	private void preprocess() {
		_ancs = new int[_ont.sizeTerms()][];
		_terms = new OntologyTerm[_ont.sizeTerms()];
		for (OntologyTerm term : _ont.getTerms()) {
			int ind1 = term.getIndex();
			_terms[ind1] = term;
			Set<OntologyTerm> an = _ont.getAncestors(term);
			// Including the term itself lets a term compared with itself or with one of its
			// ancestors find a common ancestor.
			an.add(term);
			_ancs[ind1] = new int[an.size()];
			int count = 0;
			for (OntologyTerm a : an) {
				if (a.getIndex() > _terms.length) {
					_ont.getTerms().contains(a);
					throw new IllegalStateException("Term index out of bounds: " + a.getIndex());
				}
				else {
					_ancs[ind1][count++] = a.getIndex();
				}
			}
			Arrays.sort(_ancs[ind1]);
		}
	}

	public double getScore(String id1, String id2) {
		Set<OntologyTerm> terms1 = _mapping.getTerms(id1);
		Set<OntologyTerm> terms2 = _mapping.getTerms(id2);
		_bestCommonAncestor = null;
		if ((terms1 == null) || (terms2 == null)) { // mapping not available
			// Both NaN returns mark a pair that cannot be scored: an unmapped gene here, an
			// unannotated one below.
			return (Float.NaN);
		}
		double sum = 0;
		int count = 0;
		double max = Double.NEGATIVE_INFINITY;
		if ((terms1.isEmpty()) || (terms2.isEmpty())) { // if one of the genes
														// is not annotated
			return (Float.NaN);
		}
		// Reset once per gene pair, not per term pair, so a term pair with no common ancestor
		// leaves the previous pair's ancestor in place.
		_lastCommonAncestor = null;
		for (OntologyTerm term1 : terms1) {
			for (OntologyTerm term2 : terms2) {
				double termScore = getTermSimilarity(term1, term2);
				if (_geneDistanceMethod.equals(GeneSimilarityStrategy.AVERAGE_TERM_SIMILARITY)) {
					sum += termScore;
					count++;
				}
				else if (_geneDistanceMethod.equals(GeneSimilarityStrategy.BEST_TERM_SIMILARITY)) {
					// The strict comparison keeps the ancestor of the first pair that reaches the
					// maximum.
					if (termScore > max) {
						max = termScore;
						_bestCommonAncestor = _lastCommonAncestor;
					}
				}
			}
		}
		if (_geneDistanceMethod.equals(GeneSimilarityStrategy.AVERAGE_TERM_SIMILARITY)) {
			return (sum / (double) count);
		}
		else if (_geneDistanceMethod.equals(GeneSimilarityStrategy.BEST_TERM_SIMILARITY)) {
			return max;
		}
		else {
			return Float.NaN;
		}
	}

	public OntologyTerm getBestCommonAncestor() {
		return _bestCommonAncestor;
	}

	/**
	 * Get the similarity of two terms, based on the p-value of their most
	 * specific common ancestor
	 */
	public double getTermSimilarity(OntologyTerm term1, OntologyTerm term2) {
		float min = 1f;
		int[] ancs1 = _ancs[term1.getIndex()];
		int[] ancs2 = _ancs[term2.getIndex()];
		for (int iter1 = 0, iter2 = 0; (iter1 < ancs1.length)
				&& (iter2 < ancs2.length);) {
			if (ancs1[iter1] < ancs2[iter2]) {
				iter1++;
			} else if (ancs1[iter1] > ancs2[iter2]) {
				iter2++;
			} else {
				int ind = ancs1[iter1];
				OntologyTerm t = _terms[ind];
				// With <=, the ancestor with the largest index is recorded when several tie on p.
				if (t.getP() <= min) { 
					min = t.getP();
					_lastCommonAncestor = t;
				}
				iter1++;
				iter2++;
			}
		}
		if (_termDistanceMethod.equals(CorrelationType.FUNCTIONAL_RESKIK_SIMILARITY)) {
			// With min 0.01 this gives -ln 0.01 ≈ 4.61; with no common ancestor min stays 1 and
			// the score is 0.
			return (-Math.log(min));
		}
		else if (_termDistanceMethod.equals(CorrelationType.FUNCTIONAL_LIN_SIMILARITY)) {
			// Twice the ancestor's log p over the sum of the terms' log p: min 0.01 with term p
			// values 0.001 and 0.002 gives -9.21 / -13.12 ≈ 0.70.
			return (2*Math.log(min) / (Math.log(term1.getP()) + Math.log(term2.getP())));	
		}
		else {
			throw new IllegalStateException("Unrecognized semantic term distance method");
		}
	}
}
