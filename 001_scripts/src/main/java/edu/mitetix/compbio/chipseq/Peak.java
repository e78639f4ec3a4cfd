/*
 * Holds one sequencing peak: its genomic region, a summit stored as an offset from the region
 * start, a tag count, a score, an enrichment and an FDR. Peaks come from a region, a
 * field-by-field copy, or a split MCS line, and getValue picks a metric by PeakValue. Ordering
 * follows the region's own compareTo, which lets peaks sit in a TreeSet.
 */
package edu.mitetix.compbio.chipseq;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.util.StringManipulator;

/**
 * Mapping peak information is stored: position, summit, relevant scores etc
 *
 */
public class Peak implements Comparable {
	
	public static enum PeakValue {
		SCORE, 
		ENRICHMENT,
		LENGTH,
		TAGS;
	}

	protected GenePositionInfo pos;
	protected int summit;
	protected int tags;
	protected double score;
	protected double enrich;
	/**
	 * NaN marks that no FDR was loaded; loadFromMCSLine fills it only when hasFDR is set.
	 */
	protected double fdr = Double.NaN;
	
	protected Peak() {	
	}
	
	public Peak(GenePositionInfo pos) {
		this.pos = pos;
	}
	
	public Peak(Peak copyFrom) {
		this.pos = copyFrom.pos;
		this.score = copyFrom.score;
		this.enrich = copyFrom.enrich;
		this.tags = copyFrom.tags;
		this.summit = copyFrom.summit;
		this.fdr = copyFrom.fdr;
	}
	
	public double getValue(PeakValue type) {
		switch (type) {
		case SCORE: return score;
		case ENRICHMENT: return enrich;
		case LENGTH: return pos.getLength();
		case TAGS: return tags;
		}
		return Double.NaN;
	}
	
	public GenePositionInfo getPos() {
		return pos;
	}

	public void setPos(GenePositionInfo pos) {
		this.pos = pos;
	}

	public int getSummitRelative() {
		return summit;
	}

	/**
	 * Example: a region starting at 1000 with summit 150 gives 1150.
	 */
	public long getSummitPos() {
		return pos.getStart()+summit;
	}

	
	public void setSummit(int summit) {
		this.summit = summit;
	}

	public int getTags() {
		return tags;
	}

	public void setTags(int tags) {
		this.tags = tags;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public double getEnrich() {
		return enrich;
	}

	public void setEnrich(double enrich) {
		this.enrich = enrich;
	}
	
	public double getFdr() {
		return fdr;
	}

	public void setFdr(double fdr) {
		this.fdr = fdr;
	}

	/**
	 * Read a line from a MCS file
	 */
	public static Peak loadFromMCSLine(String[] toks, StringManipulator chrManip, boolean hasFDR) {
		// Tokens read are 0 chromosome, 1 start, 2 end, 4 summit offset, 5 tags, 6 score, 7
		// enrichment and 8 FDR; non-numeric text throws NumberFormatException.
		Peak peak = new Peak();
		if (chrManip == null) {
			peak.pos = new GenePositionInfo(toks[0],Long.parseLong(toks[1]),Long.parseLong(toks[2]),'+');
		}
		else {
			String chr = chrManip.manipulate(toks[0]);
			// A null from the chromosome manipulator drops the line, so the caller gets null
			// instead of a peak.
			if (chr == null)
				return null;
			peak.pos = new GenePositionInfo(chr,Long.parseLong(toks[1]),Long.parseLong(toks[2]),'+');			
		}
		peak.summit = Integer.parseInt(toks[4]);
		peak.tags = Integer.parseInt(toks[5]);
		peak.score = Double.parseDouble(toks[6]);
		peak.enrich = Double.parseDouble(toks[7]);
		if (hasFDR) {
			peak.fdr = Double.parseDouble(toks[8]);
		}
		return peak;
	}

	@Override
	public String toString() {
		return pos.getPositionString();
	}

	public long getStart()
	{
		return pos.getStart();
	}
	
	public long getEnd()
	{
		return pos.getEnd();		
	}

	@Override
	public int compareTo(Object other) {
		return pos.compareTo(((Peak)other).pos);
	}

}
