/*
 * Builds the main toolbar: session actions, a combo box listing the analyzer's module sets, module
 * actions, and a button that opens the module expression viewer. The combo box and the analyzer's
 * active module set are kept in step both ways. Choosing an entry calls setActiveModuleSet.
 * refreshSubsetManagers replaces the combo model each time it runs, and the "model" property
 * listener then reselects the active set.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.ActionsHandler;
import edu.mitetix.compbio.interaction.analyzer.ActionsHandler.AvailabilityFlag;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

class MainToolBar extends JToolBar {

	private JComboBox _cmbSubsets;
	private JLabel	_lblModuleSet;
	private SubsetAnalyzer _applic;

	private ActionsHandler _actionsHandler;
	
	public MainToolBar(SubsetAnalyzer applic) {
		super();
		_applic = applic;
		_actionsHandler = applic.getActionsHandler();

		add(_actionsHandler.getLoadSession());
		add(_actionsHandler.getSaveSession());
		addSeparator();

		// The module-set chooser: picking a set makes it the active one.
		_lblModuleSet = new JLabel("Module set: ");
		_cmbSubsets = new JComboBox();
		_cmbSubsets.setMaximumSize(new Dimension(250, 25));
		// The identity check avoids setting the already active set again, for example when the
		// model listener below reselects it.
		_cmbSubsets.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ModuleSet sm = (ModuleSet)_cmbSubsets.getSelectedItem();
				if (sm != null && sm != _applic.getActiveModuleSet())
					_applic.setActiveModuleSet(sm);
			}
		});
		// A new model selects its first set; the active set is selected instead, once there is one.
		_cmbSubsets.addPropertyChangeListener("model", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (_applic.getActiveModuleSet() != null)
					_cmbSubsets.getModel().setSelectedItem(_applic.getActiveModuleSet());
			}
		});
		add(_lblModuleSet);
		add(_cmbSubsets);
		// Runs after both the label and the combo box exist, because the refresh enables or
		// disables both.
		refreshSubsetManagers();
		addSeparator();

		add(_actionsHandler.getFindModules());
		add(_actionsHandler.getShowSummary());
		add(_actionsHandler.getCalculateModuleOverlap());
		addSeparator();
		// The data viewer shows the expression of the module whose frame was last selected.
		Action showData = new AbstractAction("", _actionsHandler.getPlotImage()) {
			public void actionPerformed(ActionEvent e) {
				InteractingSubsetDataViewer viewer = _applic.getMainWindow().getInteractingSubsetDataViewer();
				if (!viewer.hasDataToShow()) {
					JOptionPane.showMessageDialog(_applic.getMainWindow(), "No expression data to show for the selected module");
					return;
				}
				viewer.setVisible(true);
			}
		};
		showData.putValue(Action.SHORT_DESCRIPTION, "Show the expression of the selected module");
		// The viewer action goes through addAction with the expression and module-set flags, and
		// the toolbar uses the action that addAction returns.
		add(_actionsHandler.addAction(showData, new AvailabilityFlag[] {
				AvailabilityFlag.EXPRESSION_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED}));
		add(_actionsHandler.getSaveModuleImage());
		add(_actionsHandler.getShowAttributeColorSelection());
		add(_actionsHandler.getShowPhylogeneticProfilesMatrix());
		add(_actionsHandler.getShowCaryoscopeFrame());
	}

	/**
	 * wasEmpty is read before setModel replaces the model. Only when the list goes from empty to
	 * non-empty, say from 0 to 2 sets, does this method make the first set active and set the
	 * tooltip. Later refreshes leave the active set alone, and the model listener selects it in
	 * the new model.
	 */
	public void refreshSubsetManagers() {
		
		boolean wasEmpty = _cmbSubsets.getModel().getSize() == 0;
		
		DefaultComboBoxModel dcbm = new DefaultComboBoxModel(_applic.getSubsetManagers());
		_cmbSubsets.setModel(dcbm);
		// The label and combo box are enabled only while at least one module set exists.
		_cmbSubsets.setEnabled(_applic.getSubsetManagers().length!=0);
		_lblModuleSet.setEnabled(_applic.getSubsetManagers().length!=0);
		if(wasEmpty && _cmbSubsets.getModel().getSize()>0) {
			_applic.setActiveModuleSet((ModuleSet)_cmbSubsets.getItemAt(0));
			_lblModuleSet.setToolTipText("Choose the active module set");
		}
	}
}
