/*
 * Table of enrichment categories for the current module, each with its p-value and, where
 * available, a matched/category fraction. updateList fills the table from the module's active
 * annotation result or shows a message instead. Selecting a row fires an ANNOTATION_SELECTED
 * property change that carries the row's category. enrichmentsUpdated reloads the list for the
 * same module.
 */
package edu.mitetix.compbio.interaction.view.lists;

import edu.mitetix.compbio.interaction.AnnotationData;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationListener;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.FormattedFraction;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AnnotationList extends EnrichmentsList implements AnnotationListener
{
	//====================================================================================================================
	// contansts	
	public static final String ANNOTATION_SELECTED = "ANNOTATION_SELECTED";
	//====================================================================================================================
	/**
	 * Creates a list of enriched functions
	 * @param sa - subset analyzer
	 */
	public AnnotationList(SubsetAnalyzer sa)
	{
		super();
		ListSelectionModel rowSM = _pnlTable.getTable().getSelectionModel();
		rowSM.addListSelectionListener(
				new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						// Skips intermediate events while a selection is still changing, and
						// events that leave no row selected.
						if (e.getValueIsAdjusting())
							return;
						if (_pnlTable.getTable().getSelectedRow() == -1)
							return;
						Object[] row = _pnlTable.getData()[_pnlTable.getTable().getSelectedRow()];
						// Because the old value is null, listeners are notified on every
						// selection, even when the category is the same as before.
						firePropertyChange(ANNOTATION_SELECTED,null,row[0]);
					}
				});
	}

	//====================================================================================================================
	@Override
	public void updateList()
	{
		// The table is emptied first, so either message case leaves no stale rows behind.
		_pnlTable.setData (new Object[0][]);
		if (_is == null)
		{
			_lbl.setText("No module selected");
			_lbl.setVisible(true);
			_pnlTable.setVisible(false);
			return;
		}
		EnrichmentResult ed = _is.getActiveAnnotData();
		
		if (ed == null)
		{
			_lbl.setText("Enrichments not computed");
			_lbl.setVisible(true);
			_pnlTable.setVisible(false);
			return;
		}

		_lbl.setVisible(false);
		_pnlTable.setVisible(true);
	
		Object[][] data = new Object[ed.sizeCategories()][];
		for (int k = 0; k < data.length; k++)
		{
			Object custPval = new FormattedDouble(ed.getPValue(k));
			// Results that are not AnnotationData keep NaN in the Fraction column; for
			// AnnotationData with 3 matched of 20 in category k, the cell holds a
			// FormattedFraction of 3 and 20.
			Object custFrac = Float.NaN;
			
			if((Object)ed instanceof AnnotationData)
			{
				AnnotationData ad = (AnnotationData)(Object)ed;
				custFrac = new FormattedFraction( ad.sizeMatched(k),ad.sizeCategory(k));
			}
			
			data[k] = new Object[] {ed.getCategory(k),
					custPval, custFrac};
		}
		_pnlTable.setData(data);
		repaint();
	}
	
	public void annotationDBSelected(AnnotationDB db){
	}
	
	public void annotationSelected(String annot){
	}
	
	public void pvalueThresholdChanged(double pval){
	}
	
	public void correctionTypeUpdated(MultipleTestingCorrection correction){
	}
	
	public void enrichmentsUpdated(){
		adjustToSubset(_is);
	}
	
	public void annotationDBAdded(AnnotationDB db){		
	}
}
