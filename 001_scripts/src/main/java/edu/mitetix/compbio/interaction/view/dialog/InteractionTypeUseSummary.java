/*
 * A modal dialog that compares how interaction types are spread across the whole network with how
 * they are spread over edges inside modules. An edge counts as inside when both its endpoints
 * belong to at least one common module. For each type, prepareData counts edges overall and
 * inside, turns both counts into percentages, and picks the hypergeometric tail by whether the
 * type is rarer inside. The table is built once, when the dialog is constructed.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.TailProbs;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingConstants;

/**
 * Dialog that shows interaction type usage.
 * 
 * 
 */
public class InteractionTypeUseSummary extends JDialog
{
	/**
	 * Table panel
	 */
	private SortableTablePanel _pnlTable = null;

	/**
	 * Interaction map
	 */
	private InteractionMap _im = null;

	/**
	 * Module map
	 */
	private ModuleSet _sm = null;

	/**
	 * Basic constructor
	 * 
	 * @param im
	 * @param sm
	 */
	public InteractionTypeUseSummary(Frame owner, InteractionMap im, ModuleSet sm)
	{
		super(owner, "Interaction Type Use", true);
		_im = im;
		_sm = sm;
		initComponents();
		// The fixed size and position replace any layout-based sizing.
		setSize(400, 250);
		setLocation(200, 200);
	}

	/**
	 * Init GUI components
	 */
	private void initComponents()
	{
		String[] headers = new String[] { "Type", "Network", "%", "Subsets", "%", "p-value" };
		Object[][] data = prepareData();

		// table for data
		_pnlTable = new SortableTablePanel(headers, data, null, 0, true);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(_pnlTable);

		// add close button
		JButton btnClose = new JButton("Close");
		btnClose.setMaximumSize(new Dimension(100, 35));
		btnClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		btnClose.setHorizontalAlignment(SwingConstants.CENTER);
		getContentPane().add(btnClose);
	}

	/**
	 * generate subset map
	 * 
	 * @return
	 */
	private boolean[][] generateSubsetMap()
	{
		// subset map
		boolean[][] subsetMap = new boolean[_im.sizeInteractors()][_sm.size()];
		int setCount = 0;
		for (Module module : _sm.getModules())
		{
			for (Interactor interactor : module.getNodes())
			{
				subsetMap[interactor.getIndex()][setCount] = true;
			}
			setCount++;
		}
		return (subsetMap);
	}

	/**
	 * Prepare the data
	 */
	private Object[][] prepareData()
	{
		// interaction types
		InteractionType[] types = InteractionType.getAllTypes();

		// prepare subset map
		boolean[][] subsetMap = generateSubsetMap();

		// go over all edges
		int[] totals = new int[types.length];
		int[] insides = new int[types.length];
		_im.getEdgeIterator();
		boolean myTypes[] = new boolean[types.length];
		int totalInsides = 0;
		int total = 0;
		for (Interaction e : _im.getEdges())
		{
			int ind1 = e.getSource().getIndex();
			int ind2 = e.getTarget().getIndex();

			boolean inside = false;
			// The break stops at the first shared module, so totalInsides grows by at most 1 per
			// edge, however many modules contain both endpoints.
			for (int k = 0; k < _sm.size(); k++)
			{
				if (subsetMap[ind1][k] && subsetMap[ind2][k])
				{
					inside = true;
					totalInsides++;
					break;
				}
			}
			total++;

			// The flags are reset per edge, so each type counts once per edge. An edge with two
			// sources of the same type adds only 1 to that type's total.
			Arrays.fill(myTypes, false);

			// count for types
			for (InteractionSource source : e.getSources())
			{
				// find source type
				int typeInd = -1;
				for (int j = 0; j < types.length; j++)
				{
					if (types[j].equals(source.getType()))
					{
						typeInd = j;
						break;
					}
				}

				// A source whose type is not in getAllTypes keeps typeInd -1 and is skipped.
				if (typeInd != -1 && !myTypes[typeInd])
				{
					totals[typeInd]++;
					if (inside)
					{
						insides[typeInd]++;
					}

					myTypes[typeInd] = true;
				}
			}
		}

		// prepare rows
		AbstractList<Object[]> rows = new ArrayList<Object[]>();
		for (int k = 0; k < types.length; k++)
		{
			if (totals[k] != 0)
			{
				// Both percentages are shares of edges. If no edge is inside, totalInsides is 0
				// and percInside becomes NaN.
				float percTotal = 100f * totals[k] / total;
				float percInside = 100f * insides[k] / totalInsides;
				float pval = Float.NaN;
				// The tail follows the direction of the difference. For example, a type with 20 of
				// 100 edges (20%) but only 1 of 10 inside edges (10%) is under-represented inside,
				// so probHyperGeometricC is used.
				if (percTotal > percInside)
				{
					pval = (float) (TailProbs.probHyperGeometricC(total, totals[k], totalInsides, insides[k]));
				}
				else
				{
					pval = (float) (TailProbs.probHyperGeometric(total, totals[k], totalInsides, insides[k]));
				}

				// Column order matches the headers built in initComponents.
				rows.add(new Object[] { types[k], totals[k], percTotal, insides[k], percInside, pval });
			}
		}

		Object[][] out = new Object[rows.size()][];
		rows.toArray(out);

		return (out);
	}
}
