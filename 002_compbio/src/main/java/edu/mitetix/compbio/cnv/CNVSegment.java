/*
 * Holds one copy-number call over a genomic interval, with its SNP count, confidence and free-text
 * comment. Segments order by position, which lets sorted sets such as the per-chromosome TreeSet
 * in CNVSet hold them.
 */
package edu.mitetix.compbio.cnv;

import edu.mitetix.compbio.geneorder.GenePositionInfo;

public class CNVSegment implements Comparable {

    protected int copyNumber;
    // the copy number as called, before any clipping or unification of copyNumber
    protected int originalCopyNumber;
    /**
     * NaN marks a confidence that has not been set.
     */
    protected float confidence = Float.NaN;
    protected int snpCount;
    protected String comment = "";
    protected GenePositionInfo position;

    public int getSnpCount() {
        return snpCount;
    }
    
    public void setSnpCount(int snpCount) {
        this.snpCount = snpCount;
    }
    
    /**
     * originalCopyNumber stays 0 and confidence stays NaN until their setters are called.
     */
    public CNVSegment(GenePositionInfo pos, int copyNumber, int snpCount) {
        
        position = pos;
        this.copyNumber = copyNumber;
        this.snpCount = snpCount;
    }
    
    public int getCopyNumber() {
        return copyNumber;
    }
    
    public void setCopyNumber(int copyNumber) {
        this.copyNumber = copyNumber;
    }
    
    public int getOriginalCopyNumber() {
        return originalCopyNumber;
    }
    
    public void setOriginalCopyNumber(int originalCopyNumber) {
        this.originalCopyNumber = originalCopyNumber;
    }
    
    public float getConfidence() {
        return confidence;
    }
    
    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }
    
    public GenePositionInfo getPosition() {
        return position;
    }
    
    public void setPosition(GenePositionInfo position) {
        this.position = position;
    }
    
    /**
     * Delegates to GenePositionInfo ordering. Passing anything other than a CNVSegment throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return position.compareTo(((CNVSegment)o).getPosition());
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
    
    /**
     * End minus start with no +1, so start 100 and end 250 give 150.
     */
    public long getLength() {
        return position.getEnd() - position.getStart();
    }
}
