/*
 * Restricts an ArrayList to VarData elements in the add, addAll and set overrides, which refuse
 * any other object without throwing. A single add returns false, an insert at an index does
 * nothing, and set returns null while leaving the slot unchanged.
 */
package edu.mitetix.compbio.ds;

import java.util.ArrayList;
import java.util.Collection;

public class VarDataArrayList extends ArrayList {
    
	private static final long serialVersionUID = 1L;

    public VarDataArrayList(int arg0) {
        super(arg0);
    }

    public VarDataArrayList() {
        super();
    }

    public VarDataArrayList(Collection arg0) {
        super(arg0);
    }

    /* (non-Javadoc)
     * @see java.util.AbstractList#add(int, java.lang.Object)
     */
    public void add(int arg0, Object arg1) {
		// The list is left unchanged and the caller gets no signal.
		if (!(arg1 instanceof VarData)) return;
		
        super.add(arg0, arg1);
    }

    /* (non-Javadoc)
     * @see java.util.AbstractList#add(java.lang.Object)
     */
    public boolean add(Object arg0) {
		if (!(arg0 instanceof VarData)) return false;
		
        return super.add(arg0);
    }

    /* (non-Javadoc)
     * @see java.util.AbstractList#addAll(java.util.Collection)
     */
    public boolean addAll(Collection arg0) {
		// All-or-nothing: every element is checked before any is added. A collection of two
		// VarData and one String returns false and adds none of them.
		int size = arg0.size();
		Object[] arr = arg0.toArray();
		for (int i = 0 ; i < size ; i++) {
			if (!(arr[i] instanceof VarData)) return false;
		}
		
        return super.addAll(arg0);
    }

    /* (non-Javadoc)
     * @see java.util.AbstractList#addAll(int, java.util.Collection)
     */
    public boolean addAll(int arg0, Collection arg1) {
		int size = arg1.size();
		Object[] arr = arg1.toArray();
		for (int i = 0 ; i < size ; i++) {
			if (!(arr[i] instanceof VarData)) return false;
		}
		
        return super.addAll(arg0, arg1);
    }

    /* (non-Javadoc)
     * @see java.util.AbstractList#set(int, java.lang.Object)
     */
    public Object set(int arg0, Object arg1) {
		// For a non-VarData value the old element stays and null is returned.
		if (!(arg1 instanceof VarData)) return null;
		
        return super.set(arg0, arg1);
    }

}
