/*
 * Menu action that, for each module in the active module set, records what fraction of its members
 * appear among the probe IDs of the main data matrix. It then has the main window refresh the
 * module attributes it displays.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class CalculateFractionOfFrontNodes extends AbstractAction
{
	public SubsetAnalyzer _applic;

	public CalculateFractionOfFrontNodes(SubsetAnalyzer sa, ImageIcon icon)
	{
			super("Calculate fraction of front nodes",icon);
			_applic = sa;
			super.putValue(Action.SHORT_DESCRIPTION, "Calculates for every module the fraction of its members serving as front nodes");
	}

	public void actionPerformed(ActionEvent event)
	{
		_applic.getActiveModuleSet().computeFractionOfNodesFrom(_applic.getMainMatrixData().getProbeIds());
		// Refreshes the window after the computation, so any new attribute shows up in the module
		// views.
		_applic.getMainWindow().updateSupportedSubsetAttributes();
	}
}
