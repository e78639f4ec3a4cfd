/*
 * Menu action that computes one graph coefficient for every module in every module set of the
 * application. The interaction map is the graph. Each value is stored on its module as an
 * attribute named after the coefficient, and the name is registered with each set so the main
 * window can list it.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.graph.algo.SubgraphCoefficient;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CalculateSubgraphCoefficients extends AbstractAction
{
	private SubsetAnalyzer _applic;
	private SubgraphCoefficient _coef;

	public CalculateSubgraphCoefficients(SubsetAnalyzer sa, SubgraphCoefficient coef)
	{
		super("Calculate " + coef.getCoefName());
		_applic = sa;
		_coef = coef;
		super.putValue(Action.SHORT_DESCRIPTION, 
				"Calculates different graph-theoretic coefficient of the module");
	}

	public void actionPerformed(ActionEvent event)
	{
		// The graph must be set before any computeCoefficient call, because every module's nodes
		// are measured against it.
		_coef.setGraph(_applic.getInteractionMap());
		
		// Loops over all module sets, not only the active one.
		for (ModuleSet sm : _applic.getSubsetManagers())
		{
			for (Module is : sm.getModules())
			{
				double coef = _coef.computeCoefficient(is.getNodes());
				// Running the action again with the same coefficient overwrites the previous
				// value.
				is.setAttribute(_coef.getCoefName(), new Double(coef));
			}
			sm.addSupportedAttribute(_coef.getCoefName());
		}
		_applic.getMainWindow().updateSupportedSubsetAttributes();
	}
}
