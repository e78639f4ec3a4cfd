package edu.mitetix.compbio.ds;

import java.util.ArrayList;

/**
 * The result of a gene set enrichment analysis (GSEA) of one gene set: the enrichment score (the
 * peak of the running sum), the running sum itself and the ranks of the set's genes, with the
 * p-values found by permutations.
 */
public class GseaItem {

	private float enrichment;
	private float[] runningScores;
	private ArrayList<Integer> hits;
	private int peakIndex;
	private float pVal = Float.NaN;
	private float correctedPval = Float.NaN;
	private String geneSetUrl;
	private int setSize;

	/**
	 * @param inEnrichment the enrichment score
	 * @param inRunningScores the running sum at each rank
	 * @param inHits the ranks of the set's genes, may be null when they were not collected
	 * @param inPeakIndex the rank at which the enrichment score is reached
	 */
	public GseaItem(float inEnrichment, float[] inRunningScores, ArrayList<Integer> inHits, int inPeakIndex) {
		enrichment = inEnrichment;
		runningScores = inRunningScores;
		hits = inHits;
		peakIndex = inPeakIndex;
	}

	public float getEnrichment() {
		return enrichment;
	}

	public void setPVal(float inPVal) {
		pVal = inPVal;
	}

	public void setCorrectedPval(float inPval) {
		correctedPval = inPval;
	}

	/**
	 * The name or the URL of the gene set.
	 */
	public void setGeneSetUrl(String inUrl) {
		geneSetUrl = inUrl;
	}

	public void setSetSize(int inSize) {
		setSize = inSize;
	}
}
