/*
 * A Swing dialog that shows a similarity matrix through a SimilarityMatrixViewer and lets the user
 * reorder its rows and columns from a menu. Callers first load data with adjustToMatrix, and
 * optionally a tree with adjustToHierarchicalTree. Each menu action then builds a permutation of
 * matrix indices and hands it back to the viewer, together with the stored matrix, tooltip data
 * and highlight map. The orderings are: by the highlighted set, by one object's row, by
 * row-correlation clustering, by modules of the application's active module set (in size order or
 * clustered), or alphabetically. The module orderings also mark partition boundaries.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.gui.display.SimilarityMatrixViewer;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.forms.MultipleStringSelectionDialog;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Point2D;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class SimilarityMatrixDataViewer<T> extends JDialog {
	/**
	 * Painting component; it sits in the scroll pane, and every ordering action ends by pushing a
	 * new order into it.
	 */
	private SimilarityMatrixViewer<T> _smv = new SimilarityMatrixViewer<T>();
	/**
	 * Set by adjustToMatrix and read by every menu action, so a matrix must be loaded before the
	 * menu is used.
	 */
	private SimilarityMatrix<T> _simMat = null;
	/**
	 * Re-passed to the viewer on each reorder so highlight sets survive a change of order; the
	 * short adjustToMatrix resets it to null.
	 */
	private Map<String, Set<T>> _highlightMap = null;
	private Object[][] _toolTipData;
	private Frame _owner = null;
	public SubsetAnalyzer _applic = null;
	JScrollPane _jsp = null;
	/**
	 * Running leaf counter for recomputePositions; doClusterModulesHierarchically resets it to 0
	 * before each layout pass.
	 */
	private int _orderPos = 0;

	public SimilarityMatrixDataViewer(Frame owner, SubsetAnalyzer applic) {
		super(owner, "Similarity Viewer");

		_applic = applic;
		_owner = owner;
		_jsp = new JScrollPane(_smv);
		_jsp.setAutoscrolls(true);
		getContentPane().add(_smv.createToolBar(), BorderLayout.NORTH);
		getContentPane().add(_jsp, BorderLayout.CENTER);

		_smv.addActionListener(new MyActionListener());
		setJMenuBar(new MyMenu());
		addComponentListener(new MyComponentListener());

		setSize(600, 600);

	}

	public SimilarityMatrixViewer<T> getSimilarityMatrixViewer() {
		return _smv;
	}

	/**
	 * Clears tooltip and highlight data so a later reorder does not reapply data that belonged to
	 * a previously shown matrix.
	 */
	public void adjustToMatrix(String title, SimilarityMatrix<T> simMat) {
		setTitle(title);
		_simMat = simMat;
		_smv.setMatrix(simMat);
		_toolTipData = null;
		_highlightMap = null;
		validate();
		repaint();
	}

	public void adjustToMatrix(String title, SimilarityMatrix<T> simMat, int[] order, Object[][] toolTipData,
			Map<String, Set<T>> highlightSets) {
		setTitle(title);
		_simMat = simMat;
		_smv.setMatrix(simMat, order, toolTipData, highlightSets);
		_toolTipData = toolTipData;
		_highlightMap = highlightSets;

		validate();
		repaint();
	}

	public void adjustToHierarchicalTree(TreeNode tree) {
		_smv.setHierarchicalTree(tree);

		validate();
		repaint();
	}

	/**
	 * After each show or hide the dialog is moved back to screen position (20, 30).
	 */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);

		setLocation(20, 30);
	}

	/**
	 * Registered in the constructor but reacts to no component event.
	 */
	private class MyComponentListener implements ComponentListener {
		public void componentResized(ComponentEvent e) {
			return;
		}

		public void componentMoved(ComponentEvent e) {
			return;
		}

		public void componentShown(ComponentEvent e) {
			return;
		}

		public void componentHidden(ComponentEvent e) {
			return;
		}
	}

	/**
	 * Responds to actions from the SimilarityMatrixViewer; revalidates the
	 * viewer when it was resized.
	 */
	protected class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// The viewer fires a "resized" command when its size changes; revalidating lets the
			// scroll pane pick up the new preferred size.
			if (ae.getActionCommand().equals("resized")) {
				_smv.revalidate();
			}
		}
	}

	public void clearFocusRow() {
		_smv.clearFocusRow();
	}

	public void setFocusRow(T obj) {
		_smv.setFocusRow(obj);
	}

	public void setRowSpecificWidths(int[] widths) {
		_smv.setRowSpecificWidths(widths);
	}

	/**
	 * Members of the active highlight set fill the order from the front and non-members fill it
	 * from the back. For objects a,b,c,d with set {b,d}, the order becomes [1,3,2,0] and the
	 * single partition falls at 2. Non-members therefore appear in reverse of their matrix order.
	 */
	void clusterByActive() {
		String active = _smv.getActiveHighlight();
		if (active == null) {
			JOptionPane.showConfirmDialog(this, "No highlighted property");
			return;
		}
		Set<T> set = _highlightMap.get(active);
		int[] order = new int[_simMat.size()];
		int i = 0;
		int j = order.length - 1;
		int k = 0;
		for (T obj : _simMat.getObjects()) {
			if (set.contains(obj))
				order[i++] = k++;
			else
				order[j--] = k++;
		}
		Set<Integer> partitions = new HashSet<Integer>();
		partitions.add(i);

		_smv.setMatrix(_simMat, order, _toolTipData, _highlightMap);
		_smv.setActiveHighlight(active);
		_smv.setPartitions(partitions);

		validate();
		repaint();
	}

	/**
	 * NaN entries become -Float.MAX_VALUE so that missing similarities rank as the lowest value
	 * instead of upsetting the sort; the ranks returned by VecCalc.sortWithRanks are used directly
	 * as the display order.
	 */
	void clusterBySingle(T obj) {
		String active = _smv.getActiveHighlight();
		float[] row = _simMat.getDataRow(_simMat.getIndex(obj));
		float[] temp = new float[row.length];
		for (int k = 0; k < row.length; k++)
			if (Float.isNaN(row[k]))
				temp[k] = -Float.MAX_VALUE;
			else
				temp[k] = row[k];
		int[] order = VecCalc.sortWithRanks(temp);
		_smv.setMatrix(_simMat, order, _toolTipData, _highlightMap);
		_smv.setActiveHighlight(active);
		validate();
		repaint();
	}

	/**
	 * Rows are compared to each other rather than read as raw similarities. Each pair i<=j gets
	 * the Pearson correlation of the two full rows, with NaNs skipped. Hierarchical clustering of
	 * those correlations supplies both the leaf order and the tree drawn beside the matrix.
	 */
	protected void doCluster() {
		String thisActive = _smv.getActiveHighlight();

		SimilarityMatrix<T> corrMat = new SimilarityMatrix<T>(_simMat.getObjects());

		float[] vec1, vec2;
		for (int i = 0; i < _simMat.size(); i++) {
			vec1 = _simMat.getSimilarities()[i];
			for (int j = i; j < _simMat.size(); j++) {
				vec2 = _simMat.getSimilarities()[j];

				float corr = SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(vec1, vec2,
						CorrelationType.PEARSON_CORRELATION)[0];
				corrMat.setSimilarity(i, j, corr);
			}
		}

		SimilarityHierarchical simHier = new SimilarityHierarchical(corrMat, 2);

		simHier.operate();

		int[] order = simHier.getLeafsOrder();

		_smv.setMatrix(_simMat, order, _toolTipData, _highlightMap);
		_smv.setHierarchicalTree(simHier.getResTree());
		_smv.setActiveHighlight(thisActive);
		validate();
		repaint();
	}

	/**
	 * Fills the caller's order array, which must hold simMat.size() entries, and returns the
	 * partition boundaries, or null after a message if the objects are neither Strings nor
	 * Interactors. Only object 0 is checked. Modules are walked in getSubsetsSortedBySize order,
	 * and a node shared by several modules is placed only with the first. For modules {a,b} then
	 * {b,c}, and matrix objects a,b,c,d, the result is order [0,1,2,3] with partitions {2,3}.
	 */
	public static <T> Set<Integer> computePartitions(Frame owner, SimilarityMatrix<T> simMat, ModuleSet sm,
			int[] order) {
		boolean useIdentifiers = false;
		Object obj1 = simMat.getObject(0);
		if (obj1 instanceof String)
			useIdentifiers = true;
		else if (obj1 instanceof Interactor)
			useIdentifiers = false;
		else {
			JOptionPane.showMessageDialog(owner, "The presented objects are not gene names or nodes");
			return null;
		}
		Set<Interactor> seen = new HashSet<Interactor>();
		Set<T> assigned = new HashSet<T>();
		Set<Integer> partitions = new HashSet<Integer>();
		int k = 0;
		for (Module is : sm.getSubsetsSortedBySize()) {
			for (Interactor n : is.getNodes()) {
				// With String objects the node's identifier is the key into the matrix and into
				// assigned; otherwise the Interactor itself is.
				if (assigned.contains(useIdentifiers ? n.getIdentifier() : n))
					continue;
				int ind = -1;
				Object obj = null;;
				if (useIdentifiers) {
					ind = simMat.getIndex((T) n.getIdentifier());
					obj = n.getIdentifier();
				} else {
					ind = simMat.getIndex((T) n);
					obj = n;
				}
				// Nodes without a matrix row take no slot in the order.
				if (ind == -1) {
					// TODO: Add here the functionality in case we don't have
					// the
					// gene/node data. e.g. create a new data row on the fly if
					// possible
					continue;
				}
				order[k++] = ind;
				assigned.add((T) obj);
				seen.add(n);
			}
			// A boundary is recorded after every module; a module that contributed nothing repeats
			// the previous k, which the set absorbs.
			partitions.add(k);
		}
		// Objects that belong to no module fill the remaining slots at the end, so every index
		// appears in order exactly once.
		for (T notassigned : CollectionUtil.getSubtraction(simMat.getObjects(), assigned))
			order[k++] = simMat.getIndex(notassigned);

		
		return partitions;
	}

	protected void doClusterByModuleSize() {
		String active = _smv.getActiveHighlight();

		if (_applic == null) {
			JOptionPane.showMessageDialog(_owner, "Not connected to an application");
			return;
		}
		ModuleSet sm = _applic.getActiveModuleSet();
		if (sm == null) {
			JOptionPane.showMessageDialog(_owner, "No module set is active");
			return;
		}

		int[] order = new int[_simMat.size()];
		Set<Integer> partitions = computePartitions(_owner, _simMat, sm, order);
		if (partitions == null)
			return;

		// Painting is suppressed while the matrix and partitions are both replaced, then a single
		// doPaint draws the combined state.
		_smv.setSuppressPainting(true);
		_smv.setMatrix(_simMat, order, _toolTipData, _highlightMap);
		_smv.setPartitions(partitions);
		_smv.setSuppressPainting(false);
		_smv.doPaint();
		_smv.setActiveHighlight(active);
		validate();
		repaint();
	}

	/**
	 * Each module is reduced to a mean profile: the column-wise average of its members' matrix
	 * rows, skipping NaNs. Member rows [1, NaN] and [3, 4] give the profile [2, 4], and a column
	 * with no values stays NaN. Module profiles are correlated pairwise and clustered; the leaf
	 * order decides module order, and each module leaf is then expanded into a tree of its genes
	 * for display.
	 */
	protected void doClusterModulesHierarchically() {
		String active = _smv.getActiveHighlight();

		if (_applic == null) {
			JOptionPane.showMessageDialog(_owner, "Not connected to an application");
			return;
		}
		ModuleSet sm = _applic.getActiveModuleSet();
		if (sm == null) {
			JOptionPane.showMessageDialog(_owner, "No module set is active");
			return;
		}

		int[] order = new int[_simMat.size()];

		boolean useIdentifiers = false;
		Object obj1 = _simMat.getObject(0);
		if (obj1 instanceof String)
			useIdentifiers = true;
		else if (obj1 instanceof Interactor)
			useIdentifiers = false;
		else {
			JOptionPane.showMessageDialog(_owner, "The presented objects are not gene names or nodes");
			return;
		}
		SimilarityMatrix<Module> corrMat = new SimilarityMatrix<Module>(sm.getModules());

		float[][] profs = new float[sm.size()][];
		for (int i = 0; i < sm.size(); i++) {
			float[] prof = new float[_simMat.size()];
			int[] counts = new int[_simMat.size()];
			for (Interactor n : sm.getSubset(i).getNodes()) {
				int ind = -1;
				if (useIdentifiers) {
					ind = _simMat.getIndex((T) n.getIdentifier());
				} else {
					ind = _simMat.getIndex((T) n);
				}
				if (ind == -1) {
					// TODO: Add here the functionality in case we don't have
					// the
					// gene/node data. e.g. create a new data row on the fly if
					// possible
					continue;
				}
				float[] gProf = _simMat.getSimilarities()[ind];
				for (int k = 0; k < counts.length; k++)
					if (!Float.isNaN(gProf[k])) {
						prof[k] += gProf[k];
						++counts[k];
					}
			}
			for (int k = 0; k < prof.length; k++)
				if (counts[k] == 0)
					prof[k] = Float.NaN;
				else
					prof[k] /= (float) counts[k];
			profs[i] = prof;

			// Only the lower triangle is computed, keyed by module objects; the diagonal is set to
			// 1 by index.
			for (int j = 0; j < i; j++)
				corrMat.setSimilarity(sm.getSubset(i), sm.getSubset(j),
						computeCorrIgnoringNaNs(profs[i], profs[j]));
			corrMat.setSimilarity(i, i, 1);
		}

		SimilarityHierarchical simHier = new SimilarityHierarchical(corrMat, 2);

		simHier.operate();

		int[] subsetOrder = simHier.getLeafsOrder();
		
		// updateSizeInfo must run before recomputePositions, which reads leaf counts; _orderPos
		// restarts at 0 so leaves take x positions 0, 1, 2 and so on.
		TreeNode geneTree = processSubsetTreeIntoGeneTree(simHier.getResTree(),null);
		_orderPos = 0;
		geneTree.updateSizeInfo();
		recomputePositions(geneTree, geneTree.getLeftRightDis());
		
		AbstractList<Module> sortedSubsets = new ArrayList<Module>();
		for (int k = 0; k < subsetOrder.length; k++) {
			Module is = sm.getSubset(subsetOrder[k]);
			// Prints each module's title and size to standard output in clustered order.
			System.out.println(is.getTitle()+ " (" + is.size() + ")") ;
			sortedSubsets.add(is);
		}
		Set<Interactor> seen = new HashSet<Interactor>();
		Set<T> assigned = new HashSet<T>();
		Set<Integer> partitions = new HashSet<Integer>();
		int k = 0;
		// Same placement and partition logic as computePartitions, but modules are walked in
		// clustered order.
		for (Module is : sortedSubsets) {
			for (Interactor n : is.getNodes()) {
				if (assigned.contains(useIdentifiers ? n.getIdentifier() : n))
					continue;
				int ind = -1;
				Object obj = null;;
				if (useIdentifiers) {
					ind = _simMat.getIndex((T) n.getIdentifier());
					obj = n.getIdentifier();
				} else {
					ind = _simMat.getIndex((T) n);
					obj = n;
				}
				if (ind == -1) {
					// TODO: Add here the functionality in case we don't have
					// the
					// gene/node data. e.g. create a new data row on the fly if
					// possible
					continue;
				}
				order[k++] = ind;
				assigned.add((T) obj);
				seen.add(n);
			}
			partitions.add(k);
		}
		for (T notassigned : CollectionUtil.getSubtraction(_simMat.getObjects(), assigned))
			order[k++] = _simMat.getIndex(notassigned);

		_smv.setSuppressPainting(true);
		_smv.setMatrix(_simMat, order, _toolTipData, _highlightMap);
		_smv.setPartitions(partitions);
		_smv.setSuppressPainting(false);
		_smv.doPaint();
		_smv.setActiveHighlight(active);
		adjustToHierarchicalTree(geneTree);
		validate();
		repaint();
	}

	/**
	 * Names are listed alphabetically for selection; a null selection means the dialog was
	 * cancelled. The chosen string is matched back to the first object whose toString equals it.
	 */
	protected void doClusterBySingle() {
		AbstractList<String> names = new ArrayList<String>();
		for (Object obj : _simMat.getObjects())
			names.add(obj.toString());
		Collections.sort(names);
		MultipleStringSelectionDialog mssd = new MultipleStringSelectionDialog(_owner, "Select object", names);
		mssd.setVisible(true);
		if (mssd.getSelected() == null)
			return;
		if (mssd.getSelected().size() != 1) {
			JOptionPane.showMessageDialog(_owner, "One object must be selected");
			return;
		}
		String sel = mssd.getSelected().get(0);
		for (T obj : _simMat.getObjects())
			if (obj.toString().equals(sel)) {
				clusterBySingle(obj);

				return;
			}
	}

	/**
	 * Objects with duplicate toString values get "*" appended until unique, so every object gets
	 * its own slot. Two objects printing "x" become keys "x" and "x*", which the TreeSet sorts in
	 * that order.
	 */
	protected void doSortLexicographically() {
		String active = _smv.getActiveHighlight();
		Set<String> names = new TreeSet<String>();
		Map<String, T> str2obj = new HashMap<String, T>();
		for (T obj : _simMat.getObjects()) {
			String str = obj.toString();
			while (str2obj.containsKey(str))
				str += "*";
			str2obj.put(str, obj);
			names.add(str);
		}
		int count = 0;
		int[] order = new int[_simMat.size()];
		for (String name : names) {
			order[count++] = _simMat.getIndex(str2obj.get(name));
		}
		_smv.setMatrix(_simMat, order, _toolTipData, _highlightMap);
		_smv.setActiveHighlight(active);
		validate();
		repaint();
	}

	/**
	 * One menu of ordering commands; each item simply calls the matching ordering method.
	 */
	class MyMenu extends JMenuBar {
		public MyMenu() {
			JMenu mAction = new JMenu("Set object order");

			mAction.add(new JMenuItem(new AbstractAction("Order using the highlighted property") {
				public void actionPerformed(ActionEvent ae) {
					clusterByActive();
				}
			}));

			mAction.add(new JMenuItem(new AbstractAction("Order by similarity to a single object") {
				public void actionPerformed(ActionEvent ae) {
					doClusterBySingle();
				}
			}));

			mAction.add(new JMenuItem(new AbstractAction("Order by modules (ordered by size)") {
				public void actionPerformed(ActionEvent ae) {
					doClusterByModuleSize();
				}
			}));
			
			mAction.add(new JMenuItem(new AbstractAction("Order by modules (ordered by clustering)") {
				public void actionPerformed(ActionEvent ae) {
					doClusterModulesHierarchically();
				}
			}));
			
			mAction.add(new JMenuItem(new AbstractAction("Order by row clustering") {
				public void actionPerformed(ActionEvent ae) {
					doCluster();
				}
			}));
			
			mAction.add(new JMenuItem(new AbstractAction("Sort lexicographically") {
				public void actionPerformed(ActionEvent ae) {
					doSortLexicographically();
				}
			}));

			
			
			add(mAction);
		}
	}

	/**
	 * Demo with a two-gene matrix containing a NaN, no owner and no application, so the
	 * module-based items only report "Not connected to an application".
	 */
	public static final void main(String[] args) {
		SimilarityMatrix<String> simMat = new SimilarityMatrix(Arrays.asList(new String[] { "Gene1", "Gene2" }),
				new float[][] { { 0, 2 }, { -2, Float.NaN } });
		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null, null);
		smdv.adjustToMatrix("Sample", simMat);
		smdv.setVisible(true);

	}

	/**
	 * Pearson correlation over the positions where both profiles are defined, using population
	 * standard deviations from E[x²]-E[x]². For [1,2,3] and [2,4,6], denom = sqrt(2/3)·sqrt(8/3)·3
	 * = 4 and the summed products equal 4, so the result is 1. With no shared positions, count is
	 * 0 and the result is NaN; a constant profile gives a zero standard deviation.
	 */
	public float computeCorrIgnoringNaNs(float[] prof1, float[] prof2) {
		float sum_1 = 0;
		float sum_2 = 0;
		float sum2_1 = 0;
		float sum2_2 = 0;
		int count = 0;
		for (int k = 0; k < prof1.length; k++)
			if (Float.isNaN(prof1[k]) || Float.isNaN(prof2[k]))
				continue;
			else {
				sum_1 += prof1[k];
				sum_2 += prof2[k];
				sum2_1 += prof1[k] * prof1[k];
				sum2_2 += prof2[k] * prof2[k];
				++count;
			}
		float mean_1 = sum_1 / count;
		float mean2_1 = sum2_1 / count;
		float std_1 = (float) Math.sqrt(mean2_1 - mean_1 * mean_1);

		float mean_2 = sum_2 / count;
		float mean2_2 = sum2_2 / count;
		float std_2 = (float) Math.sqrt(mean2_2 - mean_2 * mean_2);

		float denom = std_1 * std_2 * count;

		float corr = 0;
		int nans = 0;
		for (int k = 0; k < prof1.length; k++) {
			if (Float.isNaN(prof1[k]) || Float.isNaN(prof2[k]))
				++nans;
			else
				corr += (prof1[k] - mean_1) * (prof2[k] - mean_2) / denom;
		}
		return corr;

	}

	/**
	 * Copies the clustering tree node for node: internal nodes keep their left-right distance and
	 * get value false to mark them as clustering joins. Each module leaf is replaced by the gene
	 * chain from buildFlatTree.
	 */
	protected TreeNode processSubsetTreeIntoGeneTree(TreeNode subsetTree, TreeNode parent) {
		TreeNode node = new TreeNode();
		node.setParent(parent);
		node.setLeftRightDis(subsetTree.getLeftRightDis());
		node.setValue(false);
		if (subsetTree.isLeaf()) {
			Module is = (Module) subsetTree.getValue();
			AbstractList<Interactor> nodeList = new ArrayList<Interactor>(is.getNodes());
			return buildFlatTree(nodeList, 0, node);
		} else {
			node.setRight(processSubsetTreeIntoGeneTree(subsetTree.getRight(), node));
			node.setLeft(processSubsetTreeIntoGeneTree(subsetTree.getLeft(), node));
		}

		return node;
	}

	/**
	 * Builds a right-leaning chain over the list from index from onward. Each internal node has a
	 * gene leaf on the left and the rest of the list on the right, distance 0 and value true. For
	 * [a,b,c] it yields node(a, node(b, c)). An empty list makes list.get throw.
	 */
	protected TreeNode buildFlatTree(AbstractList<Interactor> list, int from, TreeNode parent) {
		if (from == list.size() - 1) {
			TreeNode leaf = new TreeNode();
			leaf.setValue(list.get(from));
			leaf.setParent(parent);
			return leaf;
		}
		TreeNode node = new TreeNode();
		node.setParent(parent);
		TreeNode child = new TreeNode();
		child.setValue(list.get(from));
		child.setParent(node);
		node.setLeft(child);
		node.setLeftRightDis(0);
		node.setValue(true);
		node.setRight(buildFlatTree(list, from + 1, node));
		return node;
	}
	
	/**
	 * Lays out the tree in post-order. Leaves take consecutive x values from _orderPos at height
	 * 0. Chain nodes (value true) also sit at height 0, offset from their left child by half their
	 * leaf count. Clustering nodes sit midway between their children, with height
	 * (distance+1)/(root distance+1); with root distance 3 and node distance 1 that is 2/4 = 0.5.
	 */
	public void recomputePositions(TreeNode node, float inRootLeftRightDis) {
		float nodeX;
		float nodeY;
		if (node.isLeaf()) {
			nodeX = _orderPos++;
			nodeY = 0;
		} else {
			recomputePositions(node.getLeft(), inRootLeftRightDis);
			recomputePositions(node.getRight(), inRootLeftRightDis);
			Point2D.Float leftPos = node.getLeft().getRelativePos();
			Point2D.Float rightPos = node.getRight().getRelativePos();

			if ((Boolean) node.getValue()) {
				nodeY = 0;
				nodeX = leftPos.x + (node.getLeafCount() / 2);
			} else { // Place in between
				float range = inRootLeftRightDis + 1;
				// A root distance of -1 would make range 0, so a tiny value avoids dividing by
				// zero.
				if (range == 0)
					range = (float) 0.0001;
				nodeY = (node.getLeftRightDis() + 1) / range;
				nodeX = (leftPos.x + rightPos.x) / 2;
			}
		}

		node.setRelativePos(new Point2D.Float(nodeX, nodeY));
	}
	
	/**
	 * Margins are forwarded to the viewer, which does the layout.
	 */
	public void setSideMargin(int sideMargin){
		_smv.setSideMargin(sideMargin);
	}
	public void setTopMargin(int topMargin){
		_smv.setTopMargin(topMargin);
	}
}
