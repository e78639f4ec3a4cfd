package edu.mitetix.compbio.util;

import java.util.Random;

/** Array utilities */
public class ArrayUtils {

    /** Take random permutation of an array of size ] N (or less then N).  
	Create prefix of random subset. 
	The result is collected in the beginning of the array.
	If you provide a Random object, it will be used. Otherwise use default Math.random().
    */
    public static void randomPermutation (int[]  array,  int prefix, Random rand) {
	double rnd;
	int lArray = array.length;
	if (prefix>lArray) 
	    throw new RuntimeException ("prefix ("+prefix+") is larger than array length ("+lArray+")");


	for (int p=0;p<prefix;p++) {
	    if (rand==null)
		rnd = Math.random();
	    else
		rnd = rand.nextDouble();
	    // Picks r uniformly from p to length-1, since rnd is below 1. After prefix swaps, the
	    // first prefix slots hold a uniform random subset in random order.
	    int r = p + (int)((lArray-p)*rnd);
	    int c = array[p];
	    array[p] = array[r];
	    array[r] = c;
	}
    }
}
