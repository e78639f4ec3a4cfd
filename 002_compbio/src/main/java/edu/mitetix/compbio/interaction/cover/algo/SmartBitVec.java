package edu.mitetix.compbio.interaction.cover.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;

import java.util.ArrayList;

/**
 * A boolean vector with a cached count of on bits. The count stays correct only while bits change
 * through turnBitOn and turnBitOff; code that writes into the array from getBits must call
 * initOnBits afterwards.
 */
public class SmartBitVec {
    protected boolean[] vec = null;
    protected int onBits = 0;

    
    public SmartBitVec(int length) {
        vec = new boolean[length];
        
    }
    public SmartBitVec (SmartBitVec v) {
        // Copies the array, so the two vectors change independently. The count is recomputed
        // rather than taken from the other vector.
        vec = v.vec.clone();
        initOnBits();
    }
    /** The array is shared with the argument, not copied */
    public SmartBitVec (boolean[] vec) {
        this.vec = vec;
        // The count is taken from whatever the array already holds.
        initOnBits();
    }
    
    public boolean[] getBits() {
        // Returns the live array. Writes through it bypass the on-bit count.
        return vec;
    }
    public void initOnBits()    {
        onBits = 0;
        for (int k=0; k<vec.length; k++)    {
            if (vec[k])     onBits++;
        }
    }
    
    public void turnBitOn (int ind) {
        // The count changes only when the bit actually flips, so turning on a bit that is already
        // on leaves the count unchanged.
        if (!vec[ind]) {
            vec[ind] = true;
            onBits++;
        }
    }
    public boolean isBitOn(int ind) {
        return vec[ind];
    }
    public void turnBitOff(int ind) {
        if (vec[ind]) {
            vec[ind] = false;
            onBits--;
        }
    }
    
    public int getBitsOn () {
        return onBits;
    }
    
    public int getBit(int pos) {
        // Returns 1 or 0 so callers can add bits straight into counts.
        return (vec[pos])?(1):(0);
    }

    /** Add the vector to a vector of counts, where each bit on has to augment its respective counter,
     * <br> return the number of on bits that were counted.
     * 
     * @param counts
     * @return how many bits were added to the counts
     */
    public int addToCounts(int[] counts) {
        int out = 0;
        // Loops over counts.length, so bits beyond the counts array are ignored. For vector 101
        // and counts [0,0,0], the counts become [1,0,1] and 2 is returned.
        for (int k=0; k<counts.length; k++)   {
            if (vec[k])  {
                out++;
                counts[k]++;
            }
        }
        return out;
    }

    /** Returns how many bits are turned on where the respective element of the counts array is smaller than the  respective element
     *  <br> of the maxes array
     *  
     * @param counts
     * @param maxes
     * @return The potential improvement
     */
    public int getPotentialCountImprovement(int[] counts, int[] maxes){
        int out=0;
        for (int k=0; k<counts.length; k++)   {
            if (vec[k])  {
                // Counts on bits whose counter is still below its cap. For vector 110, counts
                // [1,2,0] and maxes [2,2,2], the result is 1.
                if (counts[k]<maxes[k])    {
                    out++;
                }
            }
        }
        return out;
    }
    
    /** Returns how many bits are turned on where the respective element of the counts array is smaller than the  respective element
     *  <br> of the maxes array and the bit is off in the ignores vector. A null ignores vector is interpreted as empty.
     *  
     * @param counts
     * @param maxes
     * @return The potential improvement
     */
    public int getPotentialCountImprovement(int[] counts, int[] maxes, boolean[] ignores){
        if (ignores==null){
            return getPotentialCountImprovement(counts, maxes);
        }
        int out=0;
        for (int k=0; k<counts.length; k++)   {
            if (!ignores[k] && vec[k])  {
                if (counts[k]<maxes[k])    {
                    out++;
                }
            }
        }
        return out;
    }
    
    
    /** Returns a new vector of counts, where elements are decremented if their respective values are on in this vector.
     *
     * @param counts
     * @return the new counts vector
     */
    public int[] subtractFromCounts(int[] counts) {
        // Works on a new array and leaves counts untouched; a zero count under an on bit becomes
        // -1. Counts [3,1] with vector 10 give [2,1].
        int[] out = new int[counts.length];
        for (int k=0; k<counts.length; k++)   {
            out[k] = counts[k]-getBit(k);
        }
        return out;
    }
    
    
    @Override
    public String toString() {
        StringBuffer sb  = new StringBuffer();
        for (int k=0; k<vec.length; k++)  {
            // One digit per bit, e.g. "0110" for length 4 with bits 1 and 2 on.
            sb.append(getBit(k));
        }
        return sb.toString();
    }
    
    /** Returns the length of the vector
     * 
     * @return
     */
    public int size() {
        return vec.length;
    }
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SmartBitVec))
            return false;
        
        SmartBitVec other = (SmartBitVec)o;
        
        // The cached counts give a quick rejection before the element scan. This relies on both
        // counts being in step with their arrays.
        if (onBits!=other.onBits) {
            return false;
        }
        
        for (int i=0; i<vec.length; i++) {
            if (vec[i]!=other.vec[i])   {
                return false;
            }
        }
        
        return true;
        
    }

    /** Shuffling all the samples of the data - meaning maintaining their gene degrees and case degrees
     * 
     * @param vecs
     * @param requireConnectivity  if the graph needs to stay connected as well
     */
    public static void shuffle(SmartBitVec[ ] vecs, FastMaskedGraph fmg, boolean requireConnectivity) {
        // Each on bit (i,j) is encoded as i*modulus+j. With modulus 4, bit (2,3) becomes 11, which
        // decodes as 11/4=2 and 11%4=3. All vectors must share the length of vecs[0].
        ArrayList<Integer> allOnBits = new ArrayList<Integer>();
        int modulus = vecs[0].getBits().length;
        int[] numOnBits = new int[vecs.length];
        // Bits of vectors whose node is masked off never enter the pool, so the shuffle leaves
        // them as they are.
        for (int i = 0; i<vecs.length; i++) {
            assert vecs[i].getBits().length == modulus;
            if (fmg.getNode(i)==null)   {   // nodes disabled by the mask are skipped
                continue;
            }
            
            for (int j=0; j<modulus; j++) {
                if (vecs[i].isBitOn(j))    {
                    allOnBits.add(i*modulus+j);
                }
            }
            numOnBits[i] = vecs[i].getBitsOn();
        }
        
        int numOn = allOnBits.size();
        // Makes between 5 and 10 attempts per on bit, so 100 on bits give 500 to 999 attempts.
        // With fewer than two on bits nothing runs, since e1 and e2 must differ.
        if (numOn < 2) {
            return;
        }
        int iterations = (int)((Math.random()+1)*numOn*5); 
        for (int k=0; k<iterations; k++) {
            // pick two random onbits and try to swap them; an attempt that cannot swap still counts as an iteration
            while (true) {
                int e1 = (int)(Math.random()*allOnBits.size());
                int e2 = (int)(Math.random()*allOnBits.size());
                if (e1==e2) continue;
                
                int i = allOnBits.get(e1)/modulus;
                int j = allOnBits.get(e1)%modulus;
                int iprime = allOnBits.get(e2)/modulus;
                int jprime = allOnBits.get(e2)%modulus;
                // Pool entries are rewritten after every swap. A draw that fails this check is
                // redrawn rather than counted.
                if (!vecs[i].isBitOn(j) || !vecs[iprime].isBitOn(jprime)) continue;
                // Swapping (i,j),(i',j') into (i,j'),(i',j) keeps every row and column count. When
                // the two bits share a row or column, or a target is already on, the swap cannot
                // happen and the attempt is dropped.
                if (i==iprime || j==jprime || vecs[i].isBitOn(jprime) || vecs[iprime].isBitOn(j)){
                    break;
                }
                // With connectivity required, a swap happens only between vectors whose nodes are
                // neighbors in the graph.
                if (requireConnectivity){

                    boolean found=false;
                    for (int nei : fmg.getNeis(i)){
                        if (nei==iprime){
                            found=true;
                            break;
                        }
                    }
                    if (!found){
                        break;
                    }
                }
                vecs[i].turnBitOff(j);
                vecs[i].turnBitOn(jprime);
                
                // The pool entry is updated in place, so it keeps naming an on bit and the pool
                // size stays numOn.
                allOnBits.set(e1, i*modulus+jprime);

                vecs[iprime].turnBitOff(jprime);
                vecs[iprime].turnBitOn(j);
                allOnBits.set(e2, iprime*modulus+j);

                assert allOnBits.size()==numOn;
                break;
            }
        }        
    }

    /** Completely randomize a boolean array, remove its structure, but maintain the number of on bits
     * <b>
     * The  boolean array is modified!
     * 
     * @param vecs
     */
    public static void completelyRandomize(SmartBitVec[] vecs) {
        // Compute how many cases are on in total 
        int numOn = 0;
        // Keeps only the overall number of on bits; per-vector and per-position counts are lost.
        for (int i=0; i<vecs.length; i++) {
            numOn += vecs[i].getBitsOn();
            
            // Just kill all the bits
            for (int j=0; j<vecs[i].size(); j++) {
                vecs[i].turnBitOff(j);
            }
            assert(vecs[i].getBitsOn()==0);
        }
        
        // Put the correct number of (randomly selected) bits back on
        for (int iter=0; iter<numOn; iter++) {
            while (true) {
                // Picks a vector first and then a position in it, so with unequal lengths each
                // position of a shorter vector is more likely to be drawn. The redraw loop ends
                // because numOn never exceeds the number of positions.
                int i = (int)(Math.random()*vecs.length);
                int j = (int)(Math.random()*vecs[i].size());

                // If we got an already on position, try again
                if (vecs[i].isBitOn(j)) continue;
                
                vecs[i].turnBitOn(j);
                break;
            }
        }        
    }
    /** Randomizes a boolean array, but keeps the number of on bits for each gene the same
     * 
     * @param vecs
     */
    public static void randomizingMaintainingGeneDegrees(SmartBitVec[] vecs) {
        // Each vector keeps its own on-bit count. Totals per position across vectors are not kept.
        for (int i=0; i<vecs.length; i++) {
            // Cache the number of on bits
            int numOn = vecs[i].getBitsOn();
            
            // Kill all bits of gene i
            for (int j=0; j<vecs[i].size(); j++) {
                vecs[i].turnBitOff(j);
            }
            
            // Put a similar amount of on bits back
            while (numOn>0) {
                int j = (int)(Math.random()*vecs[i].size());

                // If we got an already on position, try again
                if (vecs[i].isBitOn(j)) continue;
                
                vecs[i].turnBitOn(j);
                numOn--;
            }
        }        
    }
    
    /** Randomize a boolean array, but keep the number of on genes per case the same.
     * 
     * @param vecs The 2D boolean array to shuffle. NOTE: Shuffling takes place in this array!
     */
    public static void randomizeMaintainingCasesDegrees(SmartBitVec[] vecs) {
        // Go one at a time
        for (int j=0; j<vecs[0].size(); j++) {
            // Count the number of ON bits for this case
            int numOn = 0;
            // Positions are taken from the length of vecs[0], so every vector must be at least
            // that long. Each position keeps its count across vectors; per-vector counts are not
            // kept.
            for (int i=0; i<vecs.length; i++) {
                numOn += vecs[i].getBit(j);
                
                // Kill all bits for this case
                vecs[i].turnBitOff(j);
            }
            
            // Put the correct number of (randomly selected) bits back on
            while (numOn>0) {
                int i = (int)(Math.random()*vecs.length);

                // If we got an already on position, try again
                if (vecs[i].isBitOn(j)) continue;
                
                vecs[i].turnBitOn(j);
                numOn--;
            }
        }        
    }
    
    /** Check how many legitimate moves can be made in the matrix - meaning can flip two on bits and keep every gene
     *  <br>and every case with the same number of on bits as before.
     */
    public static int computePossibleMoves(SmartBitVec[] vecs) {
        // Counts pairs of on bits (i,j),(i',j') with i<i' where (i',j) and (i,j') are both off,
        // the same swap shuffle makes. j equal to j' is excluded because (i',j) would then be on.
        // Rows 10 and 01 give one move. Masks and connectivity are not considered.
        int numMoves = 0;
        
        // For each possible First on bit
        for (int i=0; i<vecs.length; i++) {
            for (int j=0; j<vecs[i].size(); j++) {
                if (!vecs[i].isBitOn(j)) continue;
                // For each possible Second on bit (i,j) is fixed
                for (int iprime=i+1; iprime<vecs.length; iprime++) {              // i<i',  to make sure we don't redo computations
                    if (vecs[iprime].isBitOn(j)) continue;
                    for (int jprime=0; jprime<vecs[iprime].size(); jprime++)  {
                        if (!vecs[iprime].isBitOn(jprime)) continue;
                        // Check if (i,jprime) is on - if not then we can move
                        if (!vecs[i].isBitOn(jprime)) numMoves++;
                    }
                    
                }
            }            
        }
        return numMoves;
    }

    /** Counts total on bits of the boolean arrays - for sanity checks
     * 
     * @param vecs
     */
    public static int getOnBits(SmartBitVec[] vecs) {
        int total = 0;
        for (SmartBitVec v : vecs)  {
            total+=v.getBitsOn();
        }
        return total;
    }
    /** Are these sets of vectors consistent - same case degrees and gene degrees
     * 
     * @param v1
     * @param v2
     */
    public static boolean isConsistent(SmartBitVec[] v1, SmartBitVec[] v2) {
        // Row counts come from the cached counts. Positions are taken from v1[0], so v2 must be at
        // least as large in both dimensions.
        for (int i=0; i<v1.length; i++) {
            if (v1[i].getBitsOn()!=v2[i].getBitsOn())  {
                return false;
            }
        }
        for (int j=0; j<v1[0].size(); j++)    {
            int v1On=0, v2On=0;
            for (int i=0; i<v1.length; i++)    {
                v1On+=v1[i].getBit(j);
                v2On+=v2[i].getBit(j);
            }
            if (v1On != v2On)  return false;
        }
        return true;
    }

}
