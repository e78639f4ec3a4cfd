package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.expression.exceptions.IncompatibleElementException;
import edu.mitetix.compbio.expression.exceptions.IndexOutOfRangeException;

public class CondList extends VarList {
	@Override
	public void add(VarData inVar, int inIndex)
			throws IncompatibleElementException, IndexOutOfRangeException {
		// Only CondData is accepted. Any other VarData has its stack trace printed and is rejected
		// with IncompatibleElementException before reaching the list.
		try {
			CondData condData = (CondData)inVar;
			super.add(condData, inIndex);
		}
		catch (ClassCastException cce) { 
			cce.printStackTrace();
			throw new IncompatibleElementException (); }

	}
        
	/**Add the given element to this list in the next available index.
	 * @return the index of the new element
	 * @param inVar - A condition element to be added to the list.
	 */
        @Override
	public int add(VarData inVar) throws IncompatibleElementException
	{
		// Same type rule as above. The index returned is the one the base list assigns.
		try {
			CondData condData = (CondData)inVar;
			return super.add(condData);
		}
		catch (ClassCastException cce) { 
			cce.printStackTrace();
			throw new IncompatibleElementException (); }
	}

}
