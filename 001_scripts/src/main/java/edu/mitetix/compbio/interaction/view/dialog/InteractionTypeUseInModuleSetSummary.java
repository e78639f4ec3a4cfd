/*
 * A table dialog that shows, for each interaction type, its observed count, expected count and
 * p-value inside modules and between modules of a module set. The numbers come from running
 * InteractionTypeEnrichmentAnalysis on the set and the network. _connectedBG selects that
 * analysis's background option. Types with zero counts and zero expectations in both groups are
 * left out.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.InteractionTypeEnrichmentAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Show the summary of interaction type usage in a module set.
 * 
 * 
 */
public class InteractionTypeUseInModuleSetSummary extends TableDisplayDialog
{
	/**
	 * Interaction map
	 */
	private InteractionMap _im = null;

	/**
	 * Module map
	 */
	private ModuleSet _sm = null;

	/**
	 * Parent application
	 */
	private SubsetAnalyzer _applic;

	/**
	 * Is mapping to connected vertices in the background?
	 */
	private boolean _connectedBG = false;

	/**
	 * Basic constructor
	 * 
	 * @param im
	 * @param sm
	 */
	public InteractionTypeUseInModuleSetSummary(SubsetAnalyzer applic, InteractionMap im, ModuleSet sm,
	        boolean connectedBG)
	{
		// The analyzer's main window becomes the dialog's owner, so applic must be non-null.
		super(applic.getMainWindow(), "Interaction Type Use");
		_im = im;
		_sm = sm;
		_applic = applic;
		_connectedBG = connectedBG;

		// Every field read by initData is assigned before initComponents is called.
		initComponents();
	}

	@Override
	protected String[] initHeaders()
	{
		return (new String[] { "Type", "Inside count", "expected", "p-value", "Between count", "expected", "p-value" });
	}

	@Override
	protected Object[][] initData()
	{
		InteractionTypeEnrichmentAnalysis itea = new InteractionTypeEnrichmentAnalysis(_connectedBG);
		// The analysis runs in full each time initData is called, using the module set's own
		// progress manager; _sm must be non-null.
		itea.analyze(_sm, _im, _sm.getProgressManager());

		// prepare rows
		AbstractList<Object[]> rows = new ArrayList<Object[]>();
		InteractionType[] types = InteractionType.getAllTypes();
		for (int k = 0; k < types.length; k++)
		{
			// Row 0 of each result array feeds the "Inside" columns and row 1 the "Between"
			// columns. Index k follows the order of InteractionType.getAllTypes.
			int count1 = itea.getCounts()[0][k];
			int count2 = itea.getCounts()[1][k];
			float exp1 = itea.getExpected()[0][k];
			float exp2 = itea.getExpected()[1][k];
			float pval1 = itea.getPValues()[0][k];
			float pval2 = itea.getPValues()[1][k];

			// A type is shown if any one of its four values is non-zero.
			if (count1 != 0 || count2 != 0 || exp1 != 0 || exp2 != 0)
			{
				rows.add(new Object[] { types[k], count1, exp1, pval1, count2, exp2, pval2 });
			}
		}

		Object[][] out = new Object[rows.size()][];
		rows.toArray(out);

		return (out);
	}
}
