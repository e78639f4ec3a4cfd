/*
 * Shows a ConditionsList in a JList and turns selection changes into conditionSelected events for
 * listeners registered through addConditionSelectionListener.
 */
package edu.mitetix.compbio.metareg.conditions;

import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ConditionsListView extends JList
{
	myListSelectionListener _selectionListener = new myListSelectionListener();
	protected transient ConditionsEventHandler _cseHandler =
		new ConditionsEventHandler();
	
	protected Condition _currentCond = null;
	
	class myListSelectionListener implements ListSelectionListener
	{
		/**
		 * Fires only when the selected object differs by reference from the last one seen, so
		 * repeated selection events for the same row are dropped. Clearing the selection sends an
		 * event with a null condition.
		 */
		public void valueChanged(ListSelectionEvent event)
		{
			Condition cond = getSelectedCondition();
			if (cond != _currentCond)
			{
				_cseHandler.conditionSelected(
					new ConditionsEvent(event.getSource(),cond,null)); 
			}
			_currentCond = cond;
		}
	}
	
	public ConditionsListView(ConditionsList model)
	{
		super.setModel(model);
		setBorder( new EtchedBorder());
		addListSelectionListener( new myListSelectionListener() );
	}	
	
	public void setModel(ConditionsList model)
	{
		if ( !(model instanceof ConditionsList) )
		{
			throw new IllegalArgumentException("model must be a ConditionsList.");   
		}
		
		super.setModel(model);
	}

	/**
	 * Returning null means no tooltip is shown for any cell.
	 */
	public String getToolTipText(MouseEvent event)
	{       		
		return null;
	}
	
	public void addConditionSelectionListener(ConditionsListener sl)
	{
		_cseHandler.addConditionsListener(sl);
	}
	
	public void removeConditionSelectionListener(ConditionsListener sl)
	{
		_cseHandler.removeConditionsListener(sl);
	}

	protected Condition getSelectedCondition()
	{
		// The cast requires that the model hold only Condition objects.
		return (Condition)getSelectedValue();
	}
}
