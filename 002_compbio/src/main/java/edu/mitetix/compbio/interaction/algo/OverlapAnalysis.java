package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.SubsetComparator;
import edu.mitetix.compbio.util.CollectionUtil;

public class OverlapAnalysis<T extends AnnotatedInteractorSet> {

	public enum OverlapCoefficient {
		JACCARD, DICE, MEET_MIN
	};

	/**
	 * For each module in sm1 computes the maximum overlap in sm2, and averages this value.
	 * 
	 * @param coef - Overlap coefficient to use
	 * @param sm1  
	 * @param sm2
	 * @return
	 */
	public float computeAverageMaximalOverlap(OverlapCoefficient coef, AnnotatedInteractorSetList<T> sm1, AnnotatedInteractorSetList<T> sm2) {
		// Averages over rows (modules of sm1). If sm1 has no modules, 0f/0 makes the result NaN.
		NonSymmetricSimilarityMatrix<T,T> overlapMat = computeOverlap(coef, sm1, sm2);
		float sum = 0.0f;
		for (int i = 0; i < overlapMat.sizeRows(); i++) {
			sum += overlapMat.getRowMaximumSimilarity(i);
		}
		return sum / overlapMat.sizeRows();
	}

	/**
	 * @param coef - Overlap coefficient to use
	 * @param sm1  
	 * @param sm2
	 * @return a {@link NonSymmetricSimilarityMatrix} containing the overlap density between the modules of sm1 and sm2
	 */
	public NonSymmetricSimilarityMatrix <T,T> computeOverlap(OverlapCoefficient coef, AnnotatedInteractorSetList<T> sm1, AnnotatedInteractorSetList<T> sm2) {
		SubsetComparator sc = new SubsetComparator();
		NonSymmetricSimilarityMatrix<T,T> mat = new NonSymmetricSimilarityMatrix<T,T> (
					sm1.getModules(), sm2.getModules());
		for (T is1 : sm1.getModules()) {
			for (T is2 : sm2.getModules()) {
				int overlap = sc.computeInteractorOverlap(is1, is2);
				float sim = computeCoefficient(coef, overlap, 
						is1.size(), is2.size());
				// NaN comes from 0/0 in the coefficient, e.g. two empty modules, and is stored as
				// 0 here. computeInternalOverlaps stores its raw value.
				if (Float.isNaN(sim)) {
					sim = 0;
					mat.setSimilarity(is1, is2, sim);
					continue;
				}
				mat.setSimilarity(is1, is2, sim);
			}
		}
		return mat;
	}
	
	/**
	 * Compute the internal overlap of each module in the solution
	 * @param sm - input solution
	 * @return The internal density normalized overlap of each module.
	 */
	public SimilarityMatrix<T> computeInternalOverlaps(OverlapCoefficient coef, AnnotatedInteractorSetList<T> sm, SimilarityMatrix<T> overlapSizeMat)
	{
		return computeInternalOverlaps(coef, sm, overlapSizeMat, null);
	}
	
	/**
	 * Compute the internal overlap of each module in the solution
	 * @param sm - input solution
	 * @param overlapSizeMat - a SimilarityMatrix (can be null) that when specified will be used to report the size of the overlap
	 * used to compute the final overlap
	 * @return The internal density normalized overlap of each module.
	 */
	public SimilarityMatrix<T> computeInternalOverlaps(OverlapCoefficient coef, AnnotatedInteractorSetList<T> sm, SimilarityMatrix<T> overlapSizeMat, String prop)
	{
		SubsetComparator sc = new SubsetComparator();
		SimilarityMatrix<T> mat = new SimilarityMatrix<T> (sm.getModules());
		for (T is1 : sm.getModules()) {
			for (T is2 : sm.getModules()) {
				int overlap = 0; 
				// With a property, both the overlap and the sizes count only nodes having it, so
				// the coefficient compares like with like.
				if (prop == null)
					overlap = CollectionUtil.sizeOverlap(is1.getNodes(),is2.getNodes()); 
				else
					overlap = CollectionUtil.sizeOverlap(
							is1.getNodesWithProperty(prop),is2.getNodesWithProperty(prop));

				int size1 = (prop == null) ? is1.size() : is1.sizeWithProperty(prop);
				int size2 = (prop == null) ? is2.size() : is2.sizeWithProperty(prop);
				float cover = computeCoefficient(coef, overlap, size1, size2);
								
				mat.setSimilarity(is1,is2,cover);
				// Receives the raw intersection count; on the diagonal this is the module's own
				// size.
				if (overlapSizeMat != null)
					overlapSizeMat.setSimilarity(is1,is2,overlap);
			}
		}
		return mat;
	}
	
	/**
	 * Computes the simmilarity coefficient
	 * @param overlapSize - |X&Y|
	 * @param size1 - |X|
	 * @param size2 - |Y|
	 * @return the result of the function defined by coef
	 */
	public static float computeCoefficient(OverlapCoefficient coef, int overlapSize, int size1, int size2) {
		// Each case casts to float before dividing, avoiding integer division. Example: |X|=4,
		// |Y|=6, overlap 2 gives JACCARD 2/8=0.25, DICE 4/10=0.4, MEET_MIN 2/4=0.5. An empty set
		// with overlap 0 gives NaN for every coefficient.
		switch (coef) {
		case JACCARD:
			return (float)overlapSize / (size1 + size2 - overlapSize);
			
		case DICE:
			return (float) 2*overlapSize / (size1 + size2);
			
		case MEET_MIN:
			return (float)overlapSize / Math.min(size1, size2);

		default:
			// Reached only by a constant added to OverlapCoefficient without a case here.
			throw new IllegalStateException("Unsupported overlap coefficient: " + coef.toString());
		}
	}
}
