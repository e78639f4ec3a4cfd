package edu.mitetix.compbio.ds;

import java.util.ArrayList;
import java.util.List;

public class ChipSeqPeakData {

    private int chrStart;
    private int chrEnd;
    private int peakNum;
    private int strand;
    private  int chrNum;
    private List<Integer> disFromTss;
    private List<Integer> region;
    private List<String> associatedGenesToPeak;
    private double score;
	private List<String> associatedGenes;

    /**
     * b) Peak data: <br />
     * SP1 peak 1 - chromosome  - peak position start and end: chr9	 36064286	36064605<br />
     * SP1 peak 2 - chromosome  - peak position start and end: chr9	36606002	36608968<br />
     */

    public ChipSeqPeakData(int chrNum, String chrStart, String chrEnd, int peakNum, int strand, double score
            ,String inDesc, Integer disFromTss, int region, List<String> associatedGenesToPeak) {
        // chrStart and chrEnd are parsed from text and throw NumberFormatException if not
        // integers. inDesc and the disFromTss and region arguments are not stored. Both lists
        // start empty, and associatedGenes stays null until set.
        this.chrNum = chrNum;
        this.chrStart = Integer.parseInt(chrStart);
        this.chrEnd = Integer.parseInt(chrEnd);
        this.peakNum = peakNum;
        this.strand = strand;
        this.disFromTss = new ArrayList<Integer>(); //fill up with other classes.
        this.region = new ArrayList<Integer>();
        this.score = score;
        // Kept as given, not copied.
        this.associatedGenesToPeak = associatedGenesToPeak;
    }

    public int getStrand() {
        return strand;
    }

    public void setStrand(int strand) {
        this.strand = strand;
    }

    public int getPeakNum() {
        return peakNum;
    }

    public void setPeakNum(int peakNum) {
        this.peakNum = peakNum;
    }

     
    public int getChrStart() {
        return chrStart;
    }

    public void setChrStart(int chrStart) {
        this.chrStart = chrStart;
    }

    public int getChrEnd() {
        return chrEnd;
    }

    public void setChrEnd(int chrEnd) {
        this.chrEnd = chrEnd;
    }

    /**
     * Computed in double so the sum cannot overflow int and the half is kept: 36064286 and
     * 36064605 give 36064445.5.
     */
    public double getMiddlePeak() {
        return ((double) chrStart + (double) chrEnd ) / 2.0;
    }

    public int getChrNum() {
        return chrNum;
    }

    public void setChrNum(int chrNum) {
        this.chrNum = chrNum;
    }

	 /**
     * @return A list of overlapping genes that the sample intersects with. at this time it is null, and needs to be 
     * filled up with real values, for now only a single value is there but this should be set as a list.
     */
	public List<String> getAssociatedGenes() {
		// A separate field from associatedGenesToPeak, and null until setAssociatedGenes is
		// called.
		return associatedGenes;
	}

	public void setAssociatedGenes(List<String> associatedGenes) {
		this.associatedGenes = associatedGenes;
	}
	
	/*
	* methods for the new chip annotation data
	*/
	
	public List<Integer> getDisFromTss() {
		return disFromTss;
	}
	
	public void setDisFromTss(List<Integer> disFromTss) {
		this.disFromTss = disFromTss;
	}
	
	public List<Integer> getRegion() {
		return region;
	}

	public void setRegion(List<Integer> region) {
		this.region = region;
	}
	
	public List<String> getAssociatedGenesToPeak() {
		return associatedGenesToPeak;
	}
	
	public void setAssociatedGenesToPeak(List<String> associatedGenesToPeak) {
		this.associatedGenesToPeak = associatedGenesToPeak;
	}
        
        public double getScore() {
            return score;
        }
}
