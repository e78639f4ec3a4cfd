/*
 * Copies a list of Integer objects into an int array of the same size and order; other element
 * types fail the cast.
 */
package edu.mitetix.compbio.interaction;

import java.util.Iterator;
import java.util.List;

/**
 * Contains various utility routines.
 */
public class Utilities {

    public static int[] getIntArray (List intList) {
	int[] outArray = new int[intList.size()];
	int count = 0;
	
	for (Iterator i = intList.iterator(); i.hasNext(); ) {
	    outArray[count++] = ((Integer)i.next()).intValue();
	}
	return outArray;
    }

}
