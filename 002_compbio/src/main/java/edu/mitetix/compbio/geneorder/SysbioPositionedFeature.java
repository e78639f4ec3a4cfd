package edu.mitetix.compbio.geneorder;

import edu.mitetix.compbio.genedb.GeneDB;

import java.util.AbstractList;
import java.util.Map;

import unnamed.FeatureType;

/**
 * Positioned feature on a chromosome. Its members fail with the compiler's
 * error, since the edu.stanford types they depend on are missing.
 */
public class SysbioPositionedFeature {
	/**
	 * These three type fields are public, static and not final. One assignment changes them for
	 * every instance, and for getAllFeatureTypes.
	 */
	public static FeatureType geneFeatureType;
	public static FeatureType miRNAFeatureType;
	public static FeatureType centromereFeatureType;
	
	private FeatureType _type;
	private String _id;
	private GenePositionInfo _pos;
	private SysbioChromosome _chrom;
	private String _desc;
	/**
	 * Declared Map<String,String>, but getAnnotations returns a raw Map, so callers lose the key
	 * and value types.
	 */
	private Map<String,String> _annots;
	
	/**
	 * GeneDB is taken only at construction, and no field here holds it.
	 */
	public SysbioPositionedFeature(SysbioChromosome chrom, FeatureType type,	String gene, GenePositionInfo pos, GeneDB db) {
		throw new Error("Unresolved compilation problems: \n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tFeature cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tType mismatch: cannot convert from SysbioChromosome to Chromosome\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n");
	}

	public String getName() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getShortDescription() {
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
	
	/**
	 * Static, so it reads only class-level state, never one feature's own fields.
	 */
	public static AbstractList<FeatureType> getAllFeatureTypes() {
		throw new Error("Unresolved compilation problems: \n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n");
	}
}
