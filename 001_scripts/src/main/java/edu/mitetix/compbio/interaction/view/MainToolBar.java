package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.ActionsHandler;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JToolBar;

class MainToolBar extends JToolBar {

	private JComboBox _cmbSubsets;
	private JLabel	_lblModuleSet;
	private SubsetAnalyzer _applic;

	private ActionsHandler _actionsHandler;
	
	public MainToolBar(SubsetAnalyzer applic) {
		super();
		if(true) throw new Error("Unresolved compilation problems: \n" +
		"\tThe method getStartAutoLayout() from the type ActionsHandler refers to the missing type StartAutoLayout\n" +
		"\tThe method getStopAutoLayout() from the type ActionsHandler refers to the missing type StopAutoLayout\n" +
		"");
	}

	/**
	 * Replaces the combo's model with the current module sets and disables the combo and label
	 * when there are none. Only a change from empty to non-empty makes the first set active; later
	 * refreshes leave the active set alone.
	 */
	public void refreshSubsetManagers() {
		
		// Must be read before setModel replaces the model.
		boolean wasEmpty = _cmbSubsets.getModel().getSize() == 0;
		
		DefaultComboBoxModel dcbm = new DefaultComboBoxModel(_applic.getSubsetManagers());
		_cmbSubsets.setModel(dcbm);
		_cmbSubsets.setEnabled(_applic.getSubsetManagers().length!=0);
		_lblModuleSet.setEnabled(_applic.getSubsetManagers().length!=0);
		if(wasEmpty && _cmbSubsets.getModel().getSize()>0) {
			_applic.setActiveModuleSet((ModuleSet)_cmbSubsets.getItemAt(0));
			_lblModuleSet.setToolTipText("Choose the active module set");
		}
	}
}
