package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.expression.exceptions.IncompatibleElementException;
import edu.mitetix.compbio.expression.exceptions.IndexOutOfRangeException;

import java.util.ArrayList;

public class ChipSeqList {
        private ArrayList<ChipSeqPeakData> chipList = new ArrayList<ChipSeqPeakData>();
         /**
          * Null when the no-argument constructor is used.
          */
         String name;
         
        /**
         * The live list, not a copy.
         */
        public ArrayList<ChipSeqPeakData> getChipList() {
            return chipList;
        }    
         
        public ChipSeqList() {}
        
	public ChipSeqList(String inName)	{
            name = inName;
	}
        
	/**Appends an element to the end of the list.
	 * @param peakData - The element to add.
	 * @param inIndex - Not used.
	 * @throws IncompatibleElementException - If the data provided is of the wrong type.
	 */
	public void add(ChipSeqPeakData peakData, int inIndex) throws IndexOutOfRangeException, IncompatibleElementException {
            
		// The peak is always appended and inIndex is ignored. A null peak is added as an element.
		try {
                    ChipSeqPeakData chipPeakData = peakData;
                    chipList.add(chipPeakData);
		}
		catch (ClassCastException cce) { 
			cce.printStackTrace();
			throw new IncompatibleElementException (); 
		}
	}

	/**@return The name of the list (or null if no name was set)*/
	public String getName() {
		return name;
	}
	
	/**@return The number of peaks in this list.*/
	public int size() {
		return chipList.size();
	}
}
