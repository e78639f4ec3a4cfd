/*
 * Shows a module's functional categories and their p-values in a table, or a message label when
 * there is no module or no function data. It reports a clicked row as a FUNCTION_SELECTED property
 * change carrying that row's category. updateList must be rerun whenever the module or its data
 * changes.
 */
package edu.mitetix.compbio.interaction.view.lists;

import edu.mitetix.compbio.interaction.FunctionalData;
import edu.mitetix.compbio.util.FormattedDouble;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FunctionsList extends EnrichmentsList {
	
	public static final String FUNCTION_SELECTED = "FUNCTION_SELECTED";		

	public FunctionsList() {
		//Node select
    	ListSelectionModel rowSM = _pnlTable.getTable().getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(e.getValueIsAdjusting())
					return;
								
				//Ignore extra messages.
				if (_pnlTable.getTable().getSelectedRow()==-1)
					return;		

				Object[] row = _pnlTable.getData()[_pnlTable.getTable().getSelectedRow()];
				// The old value is null, so the event fires even when the same category is chosen
				// twice in a row.
				firePropertyChange(FUNCTION_SELECTED, null, row[0]);
			}
		});						
	}
	
	public void updateList() {
		if (_is==null) {
			_lbl.setText("No module selected");
			_lbl.setVisible(true);
			_pnlTable.setVisible(false);
			return;
		}
		
		FunctionalData ed =_is.getFunctionData();
				
		if(ed == null) {
			_lbl.setText("TANGO not executed");
			_lbl.setVisible(true);
			_pnlTable.setVisible(false);
			return;
		}

		_lbl.setVisible(false);
		_pnlTable.setVisible(true);

		Object[][] data = new Object[ed.sizeCategories()][];
		for (int k=0; k<data.length; k++) {
			// The third cell stays empty, and the p-value is wrapped in FormattedDouble for
			// display.
			data[k] = new Object[] {ed.getCategory(k), new FormattedDouble(ed.getPValue(k)), ""};
		}
		_pnlTable.setData(data);
		repaint();
	}

}
