/*
 * Opens a comparison dialog for one enrichment type between two module sets. With more than two
 * sets loaded, the user picks the two in a selection dialog; with exactly two, they are taken
 * directly.
 */
package edu.mitetix.compbio.interaction.operation.inter;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.ModuleSetSelectionDialog;
import edu.mitetix.compbio.interaction.view.dialog.ModuleSetsEnrichmentComparisonDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

//*****************************************************************************************************
//ShowEnrichmentDifferencesBetweenModuleSets
//*****************************************************************************************************
public class ShowEnrichmentDifferencesBetweenModuleSets extends AbstractAction {
	private SubsetAnalyzer _applic;
	private Module.EnrichmentType _enrichType = null;
	
	public ShowEnrichmentDifferencesBetweenModuleSets (SubsetAnalyzer sa, Module.EnrichmentType et) {
		// The enrichment type's string form becomes the action's label, so one action instance
		// exists per type.
		super (et.toString());
		_applic = sa;
		_enrichType = et;
	}
	public void actionPerformed (ActionEvent e) {
		ModuleSet sm1 = null, sm2 = null;
		// With more than two sets the user must pick exactly two. Otherwise the first two sets are
		// compared, and with fewer than two loaded the action ends without a comparison.
		if (_applic.getSubsetManagers().length > 2) {
			ModuleSetSelectionDialog msd = new ModuleSetSelectionDialog (_applic.getMainWindow(), _applic, 2, 2);
			msd.setVisible(true);
			// A null selection ends the action without opening the comparison.
			if (msd.getSelectedManagers() == null)
				return;
			// The order of the selected list decides which set is passed as the first and which as
			// the second to the comparison dialog.
			sm1 = (ModuleSet) msd.getSelectedManagers().get(0);
			sm2 = (ModuleSet) msd.getSelectedManagers().get(1);
		} else {
			if (_applic.getSubsetManagers().length < 2)
				return;
			sm1 = _applic.getSubsetManager(0);
			sm2 = _applic.getSubsetManager(1);
		}
		ModuleSetsEnrichmentComparisonDialog mecd = new ModuleSetsEnrichmentComparisonDialog (_applic.getMainWindow(), sm1, sm2, _enrichType);
		mecd.setVisible(true);
	}
}
