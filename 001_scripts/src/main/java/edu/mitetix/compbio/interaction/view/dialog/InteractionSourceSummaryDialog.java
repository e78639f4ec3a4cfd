/*
 * A table dialog that counts how often each interaction source backs an edge of the whole network,
 * and how often it backs an edge lying inside the module set. From these counts it gives an
 * expected in-set count and a hypergeometric p-value per source. Double-clicking one row opens an
 * InteractionListDialog with that source's interactions. Right-clicking with exactly two rows
 * selected reports how far their interaction sets overlap. Both mouse actions cast column 0 back
 * to the InteractionSource it holds.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.InteractionTypeEnrichmentAnalysis;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.FormattedDouble;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Summary of interaction and subset association
 * 
 * 
 */
public class InteractionSourceSummaryDialog extends TableDisplayDialog
{

	/**
	 * Interaction map
	 */
	protected InteractionMap _im = null;

	/**
	 * Subset map
	 */
	protected ModuleSet _sm = null;

	/**
	 * Basic constructor
	 * 
	 * @param im
	 * @param sm
	 */
	public InteractionSourceSummaryDialog(Frame owner, InteractionMap im, ModuleSet sm)
	{
		super(owner, "Interaction Source Summary");
		_im = im;
		_sm = sm;
		initComponents();

		// The listener is added after initComponents and reads _pnlTable when clicked.
		_pnlTable.getTable().addMouseListener(new MyMouseListener());
	}

	@Override
	protected String[] initHeaders()
	{
		return (new String[] { "ID", "Type", "Source", "Reference", "PMID", "Network", "Module set", "Expected", "p" });
	}

	@Override
	protected String getTableURL()
	{
		return ("http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&dopt=Abstract&list_uids=");
	}

	@Override
	public int getUrlColumn()
	{
		// Index 4 is the "PMID" header, which pairs with the PubMed URL prefix.
		return (4);
	}

	@Override
	protected Object[][] initData()
	{
		Map<InteractionSource, Integer> source2global = new HashMap<InteractionSource, Integer>();
		Map<InteractionSource, Integer> source2set = new HashMap<InteractionSource, Integer>();
		Set<Interaction> smEs = new HashSet<Interaction>();
		// When no module set is given, smEs stays empty, so every set count and totalSet end up 0.
		if (_sm != null)
		{
			InteractionTypeEnrichmentAnalysis itea = new InteractionTypeEnrichmentAnalysis(false);
			smEs = itea.getAllInteractionsInModuleSet(_sm, _im);
		}

		int totalGlobal = 0;
		int totalSet = 0;
		for (Interaction e : _im.getEdges())
		{
			boolean inSet = smEs.contains(e);

			for (InteractionSource source : e.getSources())
			{
				Integer oldGlobal = source2global.get(source);
				source2global.put(source, oldGlobal == null ? 1 : oldGlobal + 1);
				// Totals count source occurrences, not edges: an edge backed by two sources adds 2
				// to totalGlobal, and 2 to totalSet when it is in the set.
				totalGlobal++;

				if (inSet)
				{
					Integer oldSet = source2set.get(source);
					source2set.put(source, oldSet == null ? 1 : oldSet + 1);
					totalSet++;
				}
			}
		}

		// smFrac is the share of source occurrences that fall inside the set. If totalGlobal is 0
		// this gives NaN, but then the row loop below has no sources to visit.
		float smFrac = (float) totalSet / totalGlobal;
		AbstractList<Object> rows = new ArrayList<Object>();
		for (InteractionSource source : source2global.keySet())
		{
			Integer globalCount = source2global.get(source);
			Integer setCount = source2set.get(source);
			// Sources that never occur inside the set are missing from source2set and count as 0.
			if (setCount == null)
			{
				setCount = 0;
			}

			// Expected in-set count under proportional spread. For example, totalSet 50 of
			// totalGlobal 200 gives smFrac 0.25, so a source seen 40 times expects 10.
			Float exp = smFrac * globalCount;
			// Arguments are passed in the order totalGlobal, globalCount, totalSet, setCount.
			FormattedDouble p = new FormattedDouble(TailProbs.probHyperGeometric(totalGlobal, globalCount, totalSet,
			        setCount));
			// The source object itself sits in column 0 so the mouse handlers can recover it with
			// a cast.
			Object[] row = new Object[] { source, source.getType(), source.getSource(), source.getReference(),
			        source.getPMID(), source2global.get(source), setCount, exp, p };
			rows.add(row);
		}

		Object[][] data = new Object[rows.size()][];
		rows.toArray(data);

		return (data);
	}

	/**
	 * Listener for mouse clicking events
	 * 
	 * 
	 */
	private class MyMouseListener extends MouseAdapter
	{

		@Override
		public void mouseClicked(MouseEvent e)
		{
			super.mouseClicked(e);

			// Only a left-button double-click with exactly one selected row opens the interaction
			// list.
			if (e.getClickCount() > 1)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					if (_pnlTable.getTable().getSelectedRowCount() == 1)
					{
						int row = _pnlTable.getTable().getSelectedRows()[0];
						Object[][] data = _pnlTable.getData();
						InteractionSource source = (InteractionSource) data[row][0];
						Collection<Interaction> edges = _im.getInteractionsBySource(source);
						InteractionListDialog ild = new InteractionListDialog(_owner, edges);
						ild.setVisible(true);
					}
				}
			}
			// This check sits outside the click-count test, so a single right-click is enough.
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				if (_pnlTable.getTable().getSelectedRowCount() == 2)
				{
					int row1 = _pnlTable.getTable().getSelectedRows()[0];
					int row2 = _pnlTable.getTable().getSelectedRows()[1];

					Object[][] data = _pnlTable.getData();
					InteractionSource source1 = (InteractionSource) data[row1][0];
					InteractionSource source2 = (InteractionSource) data[row2][0];

					Set<Interaction> ints1 = _im.getInteractionsBySource(source1);
					Set<Interaction> ints2 = _im.getInteractionsBySource(source2);
					int first = ints1.size();
					int second = ints2.size();
					// Example: 10 and 6 interactions with 4 shared give First only 6, Second only
					// 2 and Overlap 4.
					int firstOnly = CollectionUtil.getSubtraction(ints1, ints2).size();
					int secondOnly = CollectionUtil.getSubtraction(ints2, ints1).size();
					int overlap = CollectionUtil.sizeOverlap(ints1, ints2);

					JOptionPane.showMessageDialog(_pnlTable, "First:" + first + "\nSecond:" + second
					        + "\nFirst only:" + firstOnly + "\nSecond only:" + secondOnly + "\nOverlap:" + overlap);
				}
			}
		}
	}
}
