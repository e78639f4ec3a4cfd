package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Extracts clusters from the tree of an average-linkage hierarchical clustering of a
 * similarity matrix, by cutting the tree where the merge similarity drops below a threshold.
 * The tree keeps merge distances as negated similarities.
 *
 * @param <T> the objects of the similarity matrix
 */
public class HierarchicalClusteringExtractor<T> {

	private int _linkage = SimilarityHierarchical.AVERAGE_LINKAGE;

	/**
	 * Clusters the matrix and returns the subtrees whose members were all merged at a similarity
	 * of at least thres, of minSize members or more.
	 */
	public AbstractList<Set<T>> extractClusters(SimilarityMatrix<T> simMat, float thres, int minSize) {
		TreeNode tree = buildTree(simMat);
		if (tree == null)
			return new ArrayList<Set<T>>();
		return cutTree(tree, -thres, minSize);
	}

	/**
	 * Cuts the tree at every merge level, from the most similar merge upwards, so the clusters only
	 * grow from one solution to the next. A solution keeps the clusters of minSize members or more,
	 * and is left out when it has fewer than minClusters clusters or equals the previous one.
	 */
	public AbstractList<AbstractList<Set<T>>> extractAllPossibleClusters(SimilarityMatrix<T> simMat, int minSize, int minClusters) {
		AbstractList<AbstractList<Set<T>>> out = new ArrayList<AbstractList<Set<T>>>();
		TreeNode tree = buildTree(simMat);
		if (tree == null)
			return out;

		TreeSet<Float> levels = new TreeSet<Float>();
		for (TreeNode node : getAllNodes(tree)) {
			if (!node.isLeaf())
				levels.add(node.getLeftRightDis());
		}

		AbstractList<Set<T>> last = null;
		for (float level : levels) {
			AbstractList<Set<T>> sol = cutTree(tree, level, minSize);
			if (sol.size() < minClusters)
				continue;
			if (last != null && last.equals(sol))
				continue;
			out.add(sol);
			last = sol;
		}
		return out;
	}

	private TreeNode buildTree(SimilarityMatrix<T> simMat) {
		SimilarityHierarchical simH = new SimilarityHierarchical(simMat, _linkage);
		if (!simH.operate())
			return null;
		return simH.getResTree();
	}

	/**
	 * The clusters of the maximal subtrees merged at a distance of at most maxDis.
	 */
	private AbstractList<Set<T>> cutTree(TreeNode tree, float maxDis, int minSize) {
		AbstractList<Set<T>> out = new ArrayList<Set<T>>();
		Stack<TreeNode> stack = new Stack<TreeNode>();
		stack.push(tree);
		while (!stack.isEmpty()) {
			TreeNode node = stack.pop();
			if (node.isLeaf() || node.getLeftRightDis() <= maxDis) {
				if (node.getLeafCount() >= minSize)
					out.add(getLeafValues(node));
			} else {
				stack.push(node.getRight());
				stack.push(node.getLeft());
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private Set<T> getLeafValues(TreeNode root) {
		Set<T> out = new HashSet<T>();
		for (TreeNode node : getAllNodes(root)) {
			if (node.isLeaf())
				out.add((T) node.getValue());
		}
		return out;
	}

	private AbstractList<TreeNode> getAllNodes(TreeNode root) {
		AbstractList<TreeNode> out = new ArrayList<TreeNode>();
		Stack<TreeNode> stack = new Stack<TreeNode>();
		stack.push(root);
		while (!stack.isEmpty()) {
			TreeNode node = stack.pop();
			out.add(node);
			if (!node.isLeaf()) {
				stack.push(node.getRight());
				stack.push(node.getLeft());
			}
		}
		return out;
	}
}
