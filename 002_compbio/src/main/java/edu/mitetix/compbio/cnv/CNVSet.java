package edu.mitetix.compbio.cnv;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** A set of copy number segments. The segments don't have to fit to a specific list of genes;
 * the positions are defined solely by the segments of this specific sample.
 *
 */
public class CNVSet {

    /** for each chromosome, we keep the segments as an ordered set.
     *
     */
    protected HashMap<String, SortedSet<CNVSegment>> cnvs = new HashMap<String, SortedSet<CNVSegment>>();
    
    /**
     * Segments are grouped by chromosome name, and the first segment of a chromosome creates its
     * sorted set. A segment comparing equal to one already stored is not added.
     */
    public void addSegment(CNVSegment cnv) {
        String chr = cnv.getPosition().getChromosome();
        if (!cnvs.containsKey(chr)) cnvs.put(chr, new TreeSet<CNVSegment>());
        cnvs.get(chr).add(cnv);
    }
    
    public Set<String> getChromosomes() {
        return cnvs.keySet();
    }
    
    /**
     * Returns null for a chromosome with no segments. The set returned is the stored one, not a
     * copy.
     */
    public SortedSet<CNVSegment> getSegments(String chr) {
        return cnvs.get(chr);
    }
    
    public Map<String, SortedSet<CNVSegment>> getSegments() {
        return cnvs;
    }
    
    public int getTotalSegments() {
        int total = 0;
        for (SortedSet<CNVSegment> set : cnvs.values()) total += set.size();
        return total;
    }
    
    /**
     * The same end-minus-start sum as CNVSegment.getLength, accumulated in a long across all
     * chromosomes.
     */
    public long getTotalLength() {
        long total = 0;
        for (SortedSet<CNVSegment> set : cnvs.values()) {
            for (CNVSegment seg : set) {
                total += seg.getPosition().getEnd() - seg.getPosition().getStart();
            }
        }
        return total;
    }
    
    /**
     * As getTotalSegments, counting only segments of the given copy number. excludeSex skips the
     * chromosomes "X", "chrX", "chrY" and "chrXY".
     */
    public int getTotalSegments(int copyNumber, boolean excludeSex) {
        int total = 0;
        for (String chr : cnvs.keySet()) {
            if (excludeSex && isSexChromosome(chr)) continue;
            for (CNVSegment seg : cnvs.get(chr)) {
                if (seg.getCopyNumber() == copyNumber) total++;
            }
        }
        return total;
    }
    
    /**
     * As getTotalLength, summing only segments of the given copy number. excludeSex skips the
     * chromosomes "X", "chrX", "chrY" and "chrXY".
     */
    public long getTotalLength(int copyNumber, boolean excludeSex) {
        long total = 0;
        for (String chr : cnvs.keySet()) {
            if (excludeSex && isSexChromosome(chr)) continue;
            for (CNVSegment seg : cnvs.get(chr)) {
                if (seg.getCopyNumber() == copyNumber) total += seg.getPosition().getEnd() - seg.getPosition().getStart();
            }
        }
        return total;
    }
    
    private static boolean isSexChromosome(String chr) {
        return chr.equals("X") || chr.equals("chrX") || chr.equals("chrY") || chr.equals("chrXY");
    }
    
    
}
