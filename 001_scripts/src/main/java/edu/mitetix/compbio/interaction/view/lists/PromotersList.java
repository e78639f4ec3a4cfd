/*
 * Shows the PRIMA results of the module held in _is as a table of category, p-value and fraction,
 * and fires TF_SELECTED with the category when a row is selected.
 */
package edu.mitetix.compbio.interaction.view.lists;

import edu.mitetix.compbio.interaction.PromoterData;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.FormattedFraction;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * List panel of the PRIMA results of a module.
 * Displays basic statistics about transcription factors.
 *
 */
public class PromotersList extends EnrichmentsList 
{
	public static final String TF_SELECTED="TF_SELECTED";
	public static final String RECOMPUTE_TFS="RECOMPUTE_TFS";
	
	public PromotersList()
	{
		super();
		
		ListSelectionModel rowSM = _pnlTable.getTable().getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() 
		{
			public void valueChanged(ListSelectionEvent e) 
			{
				// Skips events while a selection is still being changed and events that leave no
				// row selected.
				if (e.getValueIsAdjusting()) return;			
				if (_pnlTable.getTable().getSelectedRow()==-1) return;
				Object row[]=_pnlTable.getData()[_pnlTable.getTable().getSelectedRow()];
				firePropertyChange(TF_SELECTED,null,row[0]);				
			}
		});						
	}
	
	
	/**
	 * Shows a message label instead of the table when there is no module or no promoter data.
	 * Otherwise it builds one row per category: its name, the formatted p-value and the fraction
	 * of the first set count over the first background count.
	 */
	public void updateList()
	{
		if (_is==null)
		{
			_lbl.setText("No module selected");
			_lbl.setVisible(true);
			_pnlTable.setVisible(false);
			return;
		}
		PromoterData pd=_is.getPromoterData();
		if (pd==null)
		{
			_lbl.setText("PRIMA not executed");
			_lbl.setVisible(true);
			_pnlTable.setVisible(false);
			return;
		}
		_lbl.setVisible(false);
		_pnlTable.setVisible(true);
		Object data[][]=new Object[pd.sizeCategories()][];
		for (int k=0;k<data.length;k++)
		{
			Object custP=new FormattedDouble(pd.getPValue(k));
			Object custFrac=new FormattedFraction(pd.getSetCounts(k)[0],pd.getBGCounts(k)[0]);
			data[k]=new Object[] {pd.getCategory(k),custP,custFrac};				 
		}
		_pnlTable.setData(data);
	}
	
	
}
