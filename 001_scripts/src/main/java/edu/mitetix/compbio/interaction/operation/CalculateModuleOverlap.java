/*
 * Menu action that displays a matrix of pairwise gene overlaps between the modules of the active
 * set. Dice similarities come from OverlapAnalysis. Each cell gets a tooltip with the raw number
 * of shared nodes. Rows and columns are reordered by SimilaityClustering before the main window
 * shows the matrix.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis.OverlapCoefficient;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.CollectionUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class CalculateModuleOverlap extends AbstractAction
{
	private SubsetAnalyzer _applic;
	private SimilaityClustering simClust = new SimilaityClustering(2);
	
	public CalculateModuleOverlap(SubsetAnalyzer sa, ImageIcon icon)
	{
			super("Show module overlap matrix", icon);
			_applic = sa;
			super.putValue(Action.SHORT_DESCRIPTION, "Displays the gene overlap between the modules");
	}

	public void actionPerformed(ActionEvent event)
	{
			ModuleSet sm = _applic.getActiveModuleSet();
			// A matrix of fewer than two modules has no pairs to compare, so the user is told and
			// nothing else happens.
			if (sm.size() < 2)
			{
					JOptionPane.showMessageDialog(_applic.getMainWindow(),
					"Module set contains less than two modules");
					return;
			}

			SimilarityMatrix<Module> overlapMat = new SimilarityMatrix(sm.getModules());
			OverlapAnalysis oa = new OverlapAnalysis();
			SimilarityMatrix<Module> simMat = oa.computeInternalOverlaps(OverlapCoefficient.DICE, (AnnotatedInteractorSetList) _applic.getActiveModuleSet(), overlapMat);
			
			// Tooltips are indexed by module position in the set and assume the matrix uses the
			// same order as getSubset(i).
			Object[][] toolTips = new String[sm.size()][sm.size()];
			// The inner loop starts at j = i and writes each cell together with its mirror. With 3
			// modules this runs 6 times and fills all 9 cells, and the diagonal holds each
			// module's own size.
			for (int i = 0; i < toolTips.length; i++)
				for (int j = i; j < toolTips.length; j++)
				{
					int overlap = CollectionUtil.sizeOverlap(sm.getSubset(i).getNodes(), sm.getSubset(j).getNodes());
					toolTips[i][j] = toolTips[j][i] = "Overlap size:"+overlap;
				}

			// The order array gives the display order of the rows and columns, so modules that
			// overlap strongly end up next to each other.
			int[] order = simClust.cluster(simMat);
			_applic.getMainWindow().showSimilarityMatrix("Module overlap", simMat, order, toolTips, null);
	}
}
