/*
 * List model that shows each condition as a check box, kept in a sorted set ordered by condition
 * name and then id. The Condition-to-Boolean map given to the constructor is shared state: its
 * entries create the boxes, and every check or uncheck is written back into it. As a conditions
 * listener, it adds new conditions already checked and drops removed ones, firing list events so a
 * JList such as ConditionsCheckListView repaints.
 */
package edu.mitetix.compbio.metareg.conditions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBox;

public class ConditionsCheckList extends AbstractListModel implements
		ConditionsListener {
	protected Map _condstate;

	/**
	 * Ordering comes from ConditionCheckBox.compareTo. A box that compares equal to an existing
	 * one (same name and id) is rejected by add.
	 */
	protected SortedSet _set = new TreeSet();

	public ConditionsCheckList(Map condstate) {
		_condstate = condstate;

		Iterator i = condstate.keySet().iterator();
		while (i.hasNext()) {
			Condition cond = (Condition) i.next();
			Boolean b = (Boolean) condstate.get(cond);
			add(cond, b.booleanValue());
		}
	}

	/**
	 * Walks the sorted set up to index, so the cost grows with index. An out-of-range index throws
	 * IllegalArgumentException.
	 */
	public Object getElementAt(int index) {
		if (index < 0 || index >= getSize())
			throw new IllegalArgumentException("Illegal index.");

		int count = 0;
		Iterator i = _set.iterator();
		while (i.hasNext()) {
			if (count++ == index) {
				ConditionCheckBox condCB = (ConditionCheckBox) i.next();
				condCB.setEnabled(true);
				return condCB;
			}

			i.next();
		}

		// We should never reach here.
		throw (new IllegalStateException(
				"This line should not be reached."));
	}
	
	public int getSize (){
		return _set.size();
	}
	public Condition getConditionAt(int index) {
		// An index of -1, as from a list with no selection, throws here.
		ConditionCheckBox ccb = (ConditionCheckBox) getElementAt(index);

		if (ccb == null) {
			return null;
		}

		return ccb.getCondition();
	}

	public boolean add(Condition cond, boolean state) {
		if (cond == null)
			return false;

		ConditionCheckBox cb = new ConditionCheckBox(cond);
		// The listener is attached before setSelected, so a box starting checked writes true into
		// the state map. Boxes start unchecked, so an unchecked start fires no event.
		cb.addItemListener(new ConditionCBItemListener());
		cb.setSelected(state);

		if (_set.add(cb)) {
			// The index is looked up after insertion because the sorted position is only known
			// then.
			fireIntervalAdded(this, getIndex(cb), getIndex(cb));
			return true;
		}

		return false;
	}

	public int getIndex(ConditionCheckBox ccb) {
		if (ccb == null)
			return -1;

		int count = 0;
		Iterator i = _set.iterator();
		while (i.hasNext()) {
			// JCheckBox keeps Object's equals, so this is a match by identity.
			if (ccb.equals(i.next()))
				return count;
			count++;
		}

		return -1;
	}

	public int getIndex(Condition cond) {
		if (cond == null)
			return -1;

		int count = 0;
		Iterator i = _set.iterator();
		while (i.hasNext()) {
			ConditionCheckBox ccb = (ConditionCheckBox) i.next();
			if (ccb.getCondition() == cond)
				return count;
			count++;
		}

		return -1;
	}

	public boolean remove(Condition cond) {
		// The index is taken before removal so the event reports the old position. Returning right
		// after the removal stops the iterator from being used again on the changed set.
		int index = getIndex(cond);

		// FIXME - equlas is not overriden ...
		Iterator i = _set.iterator();
		ConditionCheckBox cur;
		Set hiddenconditions = new HashSet();

		while (i.hasNext()) {
			cur = (ConditionCheckBox) i.next();
			if ((cur.getCondition()).equals(cond)) {
				_set.remove(cur);
				fireIntervalRemoved(this, index, index);
				return true;
			}
		}

		return false;
	}

	class ConditionCheckBox extends JCheckBox implements Comparable {
		private Condition _cond;

		ConditionCheckBox(Condition cond) {
			// The label is fixed from the name at creation time.
			super(cond.getName());
			_cond = cond;
		}

		Condition getCondition() {
			return _cond;
		}

		public int compareTo(Object o) {
			if (!(o instanceof ConditionCheckBox)) {
				throw (new ClassCastException());
			}

			int result = 0;
			ConditionCheckBox condCB1 = (ConditionCheckBox) o;
			Condition cond1 = condCB1.getCondition();

			result = (_cond.compareTo(cond1));
			return result;
		}
	}

	/******************** Conditions listener *********************/
	public void conditionAdded(ConditionsEvent ce) {
		// New conditions arrive checked, which also records true in the state map.
		this.add(ce.getCondition(), true);

		super.fireContentsChanged(this, 0, _set.size());
	}

	public void conditionRemoved(ConditionsEvent ce) {
		this.remove(ce.getCondition());

		super.fireContentsChanged(this, 0, _set.size());
	}

	public void conditionLoadingSessionFinished(ConditionsEvent ce) {
		// Ignore
	}

	public void observationAdded (ConditionsEvent ce){
		//Ignore
	}
	
	public void observationRemoved (ConditionsEvent ce){
		//Ignore
	}

	public void conditionSelected (ConditionsEvent ce){
		
	}
	
	public Vector getConditions(){
		Vector conds = new Vector ();
		
		Iterator i = _set.iterator();
		
		while (i.hasNext()){
			ConditionCheckBox condCB = (ConditionCheckBox)i.next();
			
			conds.addElement(condCB.getCondition());
		}
		
		return conds;
	}
	
	/**
	 * Each box that changes fires its item listener, so every condition ends up marked true in the
	 * state map.
	 */
	public void CheckAllConditions(){
	
		Iterator i = _set.iterator();
		while (i.hasNext()){
			ConditionCheckBox ccb = (ConditionCheckBox)i.next();
			ccb.setSelected(true);
		}
	}

	/**
	 * Keeps the shared state map in step with each box's checked state.
	 */
	private class ConditionCBItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {

			ConditionCheckBox ccb = (ConditionCheckBox) event.getItem();

			if (event.getStateChange() == ItemEvent.SELECTED) {
				_condstate.put(ccb.getCondition(), true);
			} else if (event.getStateChange() == ItemEvent.DESELECTED) {
				_condstate.put(ccb.getCondition(), false);
			}
		}
	}
}
