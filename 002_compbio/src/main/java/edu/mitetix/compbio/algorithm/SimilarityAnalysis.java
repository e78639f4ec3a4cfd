package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.SimilarityMatrix;

import java.util.Collection;

/**
 * A measure of similarity between entries given by their IDs (high = similar).
 * Implementations should extend AbstractSimilarityAnalysis, which computes the
 * set-level values from the pairwise ones.
 */
public interface SimilarityAnalysis {

	/**
	 * @return the similarity between the two entries, NaN if it is unknown
	 */
	public float getSimilarity(String id1, String id2);

	/**
	 * Sets the entry that getSimilarity(String) compares to.
	 * @param id1 - the reference entry
	 * @return false if the entry cannot be used as a reference
	 */
	public boolean setReference(String id1);

	/**
	 * @return the similarity between the reference entry (see setReference) and the given one
	 */
	public float getSimilarity(String id2);

	/**
	 * Computes the average and minimum similarity of all the pairs of the given IDs,
	 * read back through getAverageSimilarity() and getMinimumCorrelation().
	 */
	public void computeSimilarities(Collection<String> ids);

	/**
	 * @return the average similarity of the last computeSimilarities call
	 */
	public float getAverageSimilarity();

	/**
	 * @return the minimum similarity of the last computeSimilarities call
	 */
	public float getMinimumCorrelation();

	/**
	 * @return the average similarity between all the pairs of the given IDs
	 */
	public float getAverageSimilarity(Collection<String> ids);

	/**
	 * @return the average similarity between the IDs of one collection and those of the other
	 */
	public float getAverageSimilarity(Collection<String> ids1, Collection<String> ids2);

	/**
	 * @return the sum of the similarities between all the pairs of the given IDs
	 */
	public float getTotalSimilarity(Collection<String> ids);

	/**
	 * @return the number of pairs that entered the last average or total
	 */
	public int getLastCount();

	/**
	 * @return the symmetric matrix of similarities between the given IDs
	 */
	public float[][] getSimilarities(String ids[]);

	/**
	 * @return the similarities of id1 to each of the given IDs, null if id1 is unknown
	 */
	public float[] getSimilarities(String id1, String ids[]);

	/**
	 * @return the similarities between the given IDs as a SimilarityMatrix
	 */
	public SimilarityMatrix<String> getSimilarityMatrix(Collection<String> ids);

	/**
	 * @return the number of pairwise similarities of the given IDs falling into each of bins equal bins over [-1,1]
	 */
	public int[] binSimilarities(String ids[], int bins);
}
