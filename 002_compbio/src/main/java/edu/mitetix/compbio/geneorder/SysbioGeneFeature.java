package edu.mitetix.compbio.geneorder;

import java.util.HashMap;
import java.util.Map;

import edu.stanford.genomics.domain.Chromosome;
import edu.stanford.genomics.domain.DefaultFeatureType;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.FeatureType;

/**
 * Gene feature on a chromosome, known by its id and position.
 */
public class SysbioGeneFeature implements Feature, Comparable {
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
		// The shared gene type is made by the first gene feature, unless code has set one already.
		if (geneFeatureType == null) {
			geneFeatureType = new DefaultFeatureType("gene");
		}
		_chrom = chrom;
		_id = gene;
		_pos = pos;
		_desc = "";
	}

	public String getName() {
		return _id;
	}

	public String getShortDescription() {
		return _desc;
	}
	
	public void setShortDescription(String desc) {
		_desc = desc;
	}
	
	public Chromosome getChromosome() {
		return _chrom;
	}

	public FeatureType getFeatureType() {
		return geneFeatureType;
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
		// Built on each call from the id and description, under the annotation names
		// SysbioPositionedFeature uses.
		Map<String, String> annots = new HashMap<String, String>();
		annots.put(SysbioPositionedFeature.IDENTIFIER, _id);
		annots.put(SysbioPositionedFeature.DESCRIPTION, _desc);
		return annots;
	}

	public GenePositionInfo getPosition() {
		return _pos;
	}
	
	/**
	 * Raw Comparable, so compareTo receives an Object and has to cast it.
	 */
	@Override
	public int compareTo(Object o) {
		return _pos.compareTo(((SysbioGeneFeature) o)._pos);
	}
}
