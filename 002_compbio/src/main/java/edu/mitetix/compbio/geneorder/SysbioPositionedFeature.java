/*
 * Holds one gene, miRNA or centromere feature at a chromosome position, which the genome readers
 * create for each row they keep. The constructor looks up the id in the gene database once and
 * stores the result in an annotation map, so later calls never touch the database. Position
 * getters pass through to the GenePositionInfo, and the three feature types are shared static
 * instances.
 */
package edu.mitetix.compbio.geneorder;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import edu.stanford.genomics.domain.Chromosome;
import edu.stanford.genomics.domain.DefaultFeatureType;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.FeatureType;

/**
 * Positioned feature on a chromosome: a gene, miRNA or centromere, annotated from the gene
 * database with its symbol and description.
 */
public class SysbioPositionedFeature implements Feature {
	/**
	 * Names of the annotations, as used in the Caryoscope feature tooltip expression.
	 */
	static final String IDENTIFIER = "Identifier";
	static final String SYMBOL = "Symbol";
	static final String DESCRIPTION = "Description";
	
	/**
	 * Each is created once, in the static block below, and passed in as the type of every feature
	 * of that kind.
	 */
	public static FeatureType geneFeatureType;
	public static FeatureType miRNAFeatureType;
	public static FeatureType centromereFeatureType;
	
	static {
		geneFeatureType = new DefaultFeatureType("gene");
		miRNAFeatureType = new DefaultFeatureType("miRNA");
		centromereFeatureType = new DefaultFeatureType("centromere");
	}
	
	private FeatureType _type;
	private String _id;
	private GenePositionInfo _pos;
	private SysbioChromosome _chrom;
	private String _desc;
	private Map<String,String> _annots;
	
	public SysbioPositionedFeature(SysbioChromosome chrom, FeatureType type,	String gene, GenePositionInfo pos, GeneDB db) {
		_chrom = chrom;
		_type = type;
		_id = gene;
		_pos = pos;
		_desc = "";
		_annots = new HashMap<String,String>();
		_annots.put(IDENTIFIER, gene);
		// An id the database does not know gets no symbol and an empty description.
		GeneDBEntry entry = db.getEntry(gene);
		// Symbol and Description keys exist only for ids found in the database, so the genome
		// lists them as annotation types only if some feature was found.
		if (entry != null) {
			_desc = entry.getDescription();
			_annots.put(SYMBOL, entry.getName());
			_annots.put(DESCRIPTION, _desc);
		}
	}

	public String getName() {
		return _id;
	}

	public String getShortDescription() {
		return _desc;
	}
	
	public Chromosome getChromosome() {
		return _chrom;
	}

	public FeatureType getFeatureType() {
		return _type;
	}
	
	public long getStartPosition() {
		return _pos.getStart();
	}

	public long getEndPosition() {
		return _pos.getEnd();
	}
	
	public char getOrientation() {
		return _pos.getOrientation();
	}

	public Map getAnnotations() {
		// Returns the stored map itself, so a caller's changes show in this feature.
		return _annots;
	}
	
	/**
	 * Builds a new list on each call, always in gene, miRNA, centromere order.
	 */
	public static AbstractList<FeatureType> getAllFeatureTypes() {
		AbstractList<FeatureType> types = new ArrayList<FeatureType>();
		types.add(geneFeatureType);
		types.add(miRNAFeatureType);
		types.add(centromereFeatureType);
		return types;
	}
}
