/*
 * Holds the figures of one miRNA-set versus target-set enrichment test as plain fields with
 * getters and setters; no calculation happens here. The statistical fields start at NaN, so a
 * reader can use Float.isNaN or Double.isNaN to tell whether they were ever set, while the counts
 * start at 0.
 */
package edu.mitetix.compbio.interaction.mirna;

import java.util.Collection;

public class MiRNATargetEnrichmentResult {

	protected String targetSet = null;
	protected String miRNASet = null;
	protected int miRNASetSize = 0;
	protected int targetSetSize = 0;
	protected int totalTargets = 0;  //the total number of targets of miRNAs in this set
	protected int totalTargetedTargets = 0;
	/**
	 * Stored as a float, unlike the int counts above.
	 */
	protected float actualCount=0;
	
	/**
	 * Kept by reference: setTargetIds stores the caller's collection and getTargetIds returns it,
	 * so later changes to that collection show here; miRNAIds works the same way.
	 */
	protected Collection<String> targetIds = null;
	protected Collection<String> miRNAIds = null;
	
	protected String targetSymbols = null;
	
	/**
	 * Stays NaN until setExpected is called, and the same holds for the enrichment, p-value and
	 * z-score fields below.
	 */
	protected float expected = Float.NaN;
	protected float enrichment = Float.NaN;
	protected float pvalue = Float.NaN;
	protected float zscore = Float.NaN;
	/**
	 * Uses double precision, unlike the float statistics above, and is NaN until set.
	 */
	protected double hyperP = Double.NaN;
	

	public double getHyperP() {
		return hyperP;
	}

	public void setHyperP(double hyperP) {
		this.hyperP = hyperP;
	}

	public int getTargetSetSize() {
		return targetSetSize;
	}

	public void setTargetSetSize(int targetSetSize) {
		this.targetSetSize = targetSetSize;
	}

	public int getTotalTargetedTargets() {
		return totalTargetedTargets;
	}

	public void setTotalTargetedTargets(int totalTargetedTargets) {
		this.totalTargetedTargets = totalTargetedTargets;
	}

	public Collection<String> getMiRNAIds() {
		return miRNAIds;
	}

	public void setMiRNAIds(Collection<String> miRNAIds) {
		this.miRNAIds = miRNAIds;
	}

	public float getActualCount() {
		return actualCount;
	}

	public void setActualCount(float actualCount) {
		this.actualCount = actualCount;
	}

	public float getEnrichment() {
		return enrichment;
	}

	public void setEnrichment(float enrichment) {
		this.enrichment = enrichment;
	}

	public float getExpected() {
		return expected;
	}

	public void setExpected(float expected) {
		this.expected = expected;
	}

	public String getMiRNASet() {
		return miRNASet;
	}

	public void setMiRNASet(String miRNASet) {
		this.miRNASet = miRNASet;
	}

	public float getPvalue() {
		return pvalue;
	}

	public void setPvalue(float pvalue) {
		this.pvalue = pvalue;
	}

	public int getTotalTargets() {
		return totalTargets;
	}

	/**
	 * The parameter name differs, but the value goes into totalTargets.
	 */
	public void setTotalTargets(int setTargets) {
		this.totalTargets = setTargets;
	}
	
	public Collection<String> getTargetIds() {
		return targetIds;
	}
	
	public void setTargetIds(Collection<String> targetIds) {
		this.targetIds = targetIds;
	}
		
	public String getTargetSet() {
		return targetSet;
	}

	public void setTargetSet(String targetSet) {
		this.targetSet = targetSet;
	}
	
	public String getTargetSymbols() {
		return targetSymbols;
	}

	public void setTargetSymbols(String targetSymbols) {
		this.targetSymbols = targetSymbols;
	}

	public int getMiRNASetSize() {
		return miRNASetSize;
	}

	/**
	 * The parameter name differs, but the value goes into miRNASetSize.
	 */
	public void setMiRNASetSize(int totalMiRNA) {
		this.miRNASetSize = totalMiRNA;
	}

	public float getZscore() {
		return zscore;
	}

	public void setZscore(float zscore) {
		this.zscore = zscore;
	}

	
	
}
