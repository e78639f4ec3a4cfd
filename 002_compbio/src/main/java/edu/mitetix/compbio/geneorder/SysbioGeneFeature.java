package edu.mitetix.compbio.geneorder;

import java.util.Map;

import unnamed.FeatureType;

/**
 * Gene feature on a chromosome. Its members fail with the compiler's error,
 * since the edu.stanford types they depend on are missing.
 */
public class SysbioGeneFeature implements Comparable {
	/**
	 * Public, static and not final, so it is shared by every instance and any code can reassign
	 * it.
	 */
	public static FeatureType geneFeatureType;
	
	/**
	 * These fields are protected, so subclasses and any class in edu.mitetix.compbio.geneorder can
	 * read and write them directly.
	 */
	protected String _id;
	protected String _desc;
	protected GenePositionInfo _pos;
	protected SysbioChromosome _chrom;
	
	public SysbioGeneFeature(SysbioChromosome chrom, String gene, GenePositionInfo pos) {
		throw new Error("Unresolved compilation problems: \n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tFeature cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tDefaultFeatureType cannot be resolved to a type\n\tType mismatch: cannot convert from SysbioChromosome to Chromosome\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n");
	}

	public String getName() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getShortDescription() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void setShortDescription(String desc) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Chromosome getChromosome() {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from SysbioChromosome to Chromosome\n");
	}

	public FeatureType getFeatureType() {
		throw new Error("Unresolved compilation problems: \n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n");
	}
	
	public long getStartPosition() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getEndPosition() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public char getOrientation() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Map getAnnotations() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public GenePositionInfo getPosition() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Raw Comparable, so compareTo receives an Object and has to cast it.
	 */
	@Override
	public int compareTo(Object o) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
