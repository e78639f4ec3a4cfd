/*
 * Scores how alike two terms, or two genes, are through the p values of their shared ancestors.
 * The constructor precomputes, per term index, a sorted array of ancestor indexes. getSimilarityP
 * walks two such arrays together to find the smallest p among common ancestors, and the gene-level
 * method averages that over every pair of annotated terms.
 */
package edu.mitetix.compbio.annot.go;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class LordSimilarity {

	private OntologyMapping _mapping = null;
	private OntologyDAG _ont = null;
	// for each term, the array of its ancestors - in sorted order
	private int[][] _ancs;

	// access by term index
	private OntologyTerm[] _terms;

	public LordSimilarity(OntologyDAG ont, OntologyMapping mapping) {
		_ont = ont;
		_mapping = mapping;
		preprocess();
	}

	private void preprocess() {
		// Terms are placed by getIndex, so every index must be below sizeTerms.
		_ancs = new int[_ont.sizeTerms()][];
		_terms = new OntologyTerm[_ont.sizeTerms()];
		Iterator i = _ont.getTerms().iterator();
		while (i.hasNext()) {
			OntologyTerm term = (OntologyTerm) i.next();
			int ind1 = term.getIndex();
			_terms[ind1] = term;
			// Only what getAncestors returns is stored; the term itself is not added here.
			Set<OntologyTerm> an = _ont.getAncestors(term);
			_ancs[ind1] = new int[an.size()];
			int count = 0;
			for (Iterator j = an.iterator(); j.hasNext();) {
				_ancs[ind1][count++] = ((OntologyTerm) j.next()).getIndex();
			}
			// Sorting lets getSimilarityP intersect two lists in one linear pass.
			Arrays.sort(_ancs[ind1]);
		}
	}

	public float getSimilarityScore(OntologyTerm term1, OntologyTerm term2) {
		float p = getSimilarityP(term1, term2);
		// Natural log, so p = 1 (no common ancestor) gives 0 and p = 0.01 gives about 4.6.
		return (-(float) Math.log(p));
	}

	public float getSimiarityP(String id1, String id2) {
		Set<OntologyTerm> terms1 = _mapping.getTerms(id1);
		Set<OntologyTerm> terms2 = _mapping.getTerms(id2);
		if ((terms1 == null) || (terms2 == null)) { // mapping not available
			// Returns 1, the same value as for terms with no shared ancestor.
			return (1f);
		}
		// If either set is empty the loops never run and 0/0 returns NaN.
		float sum = 0;
		int count = 0;
		for (Iterator i = terms1.iterator(); i.hasNext();) {
			OntologyTerm term1 = (OntologyTerm) i.next();
			for (Iterator j = terms2.iterator(); j.hasNext();) {
				OntologyTerm term2 = (OntologyTerm) j.next();
				float p = getSimilarityP(term1, term2);
				sum += p;
				count++;
			}
		}
		return (sum / (float) count);
	}

	/**
	 * Get the p-value of the term that represents the greatest similarity score
	 */
	public float getSimilarityP(OntologyTerm term1, OntologyTerm term2) {
		float min = 1f;
		int[] ancs1 = _ancs[term1.getIndex()];
		int[] ancs2 = _ancs[term2.getIndex()];
		// Advances the side holding the smaller index and takes p on a match: ancestors [2,5,9]
		// and [3,5,9] match at 5 and 9. With no match the result stays 1.
		for (int iter1 = 0, iter2 = 0; (iter1 < ancs1.length)
				&& (iter2 < ancs2.length);) {
			if (ancs1[iter1] < ancs2[iter2]) {
				iter1++;
			} else if (ancs1[iter1] > ancs2[iter2]) {
				iter2++;
			} else {
				OntologyTerm t = _terms[ancs1[iter1]];
				if (t.getP() < min) {
					min = t.getP();
				}
				iter1++;
				iter2++;
			}
		}
		return (min);
	}

}
