package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.math.VecCalc;

/**
 * Runs SimilarityHierarchical with the given linkage type and keeps the tree of the last
 * successful run.
 */
public class SimilaityClustering {
    private TreeNode _lastTree = null;
    private int _linkageType = -1;

    public SimilaityClustering(int linkageType) {
        _linkageType = linkageType;
    }

    /**
     * Cluster the similarity matrix data.
     * 
     * @param simMat
     *            - n*n matrix of similarity data between n objects
     * @return int[] - an array representing the exact order in which the
     *         elements should be sorted
     */
    public int[] cluster(SimilarityMatrix<?> simMat) {

        SimilarityHierarchical simH = new SimilarityHierarchical(simMat, _linkageType);
        boolean res = simH.operate();
        // On failure this returns null and _lastTree keeps the tree of the previous run.
        if (!res) {
            return null;
        }

        _lastTree = simH.getResTree();
        return simH.getLeafsOrder();
    }

    public <T> int[] cluster(SimilarityMatrix<T> simMat, float valueForNaN) {
        SimilarityMatrix<T> tempMat = new SimilarityMatrix<T>(simMat.getObjects());

        // Only pairs with j > i are copied into the new matrix; the diagonal is never written.
        for (int i = 0; i < simMat.size(); i++) {
            for (int j = i + 1; j < simMat.size(); j++) {
                float sim = simMat.getSimilarity(i, j);

                if (Float.isNaN(sim)) {
                    tempMat.setSimilarity(i, j, valueForNaN);
                } else {
                    tempMat.setSimilarity(i, j, sim);
                }
            }
        }

        SimilarityHierarchical simH = new SimilarityHierarchical(tempMat, _linkageType);
        boolean res = simH.operate();
        if (!res) {
            return null;
        }
        _lastTree = simH.getResTree();
        return simH.getLeafsOrder();

    }

    /**
     * With this function, the similiarty between any two rows is computed
     * correlation.
     * 
     * @param <T>
     *            - objects of the similiarity matrix, needed for this function
     *            (otherwise there is no use in the regular cluster fuction)
     * @param simMat
     *            - the data
     * @param valueForNaN
     *            - NaN entries of both rows of each compared pair are
     *            replaced by this value before computing the correlation
     * @return the order of the leaves, or null if clustering failed
     */
    public <T> int[] clusterByRowSimilarity(SimilarityMatrix<T> simMat, float valueForNaN) {
        // first create the row-similarity matrix.

        SimilarityMatrix<T> rowSim = new SimilarityMatrix<T>(simMat.getObjects());
        // These buffers are reused for every pair to avoid allocating per row. They assume each
        // data row has simMat.size() entries.
        float[] temp1 = new float[simMat.size()];
        float[] temp2 = new float[simMat.size()];

        for (int i = 0; i < simMat.size(); i++) {
            float[] row1 = simMat.getDataRow(i);
            for (int k = 0; k < row1.length; k++)
                if (Float.isNaN(row1[k])) {
                    temp1[k] = valueForNaN;
                } else {
                    temp1[k] = row1[k];
                }

            for (int j = i + 1; j < simMat.size(); j++) {

                float[] row2 = simMat.getDataRow(j);

                for (int k = 0; k < row2.length; k++) {
                    if (Float.isNaN(row2[k])) {
                        // NaN entries of the second row count as valueForNaN as well.
                        temp2[k] = valueForNaN;
                    } else {
                        temp2[k] = row2[k];
                    }
                }

                float corr = VecCalc.calcCorrelationCoefficient(temp1, temp2);
                rowSim.setSimilarity(i, j, corr);
            }
        }

        SimilarityHierarchical simH = new SimilarityHierarchical(rowSim, _linkageType);
        boolean res = simH.operate();
        if (!res) {
            return null;
        }

        _lastTree = simH.getResTree();
        return simH.getLeafsOrder();
    }

    public TreeNode getLastTree() {
        return _lastTree;
    }

    /**
     * Given the data represented in this structure, cluster the rows.
     * 
     * @param <T1>
     *            - No use for the row-objects in this case
     * @param <T2>
     *            - No use for the column-objects in this case
     * @param simMat
     *            - the data
     * @return the order of the rows, or null if clustering failed
     */
    public <T1, T2> int[] clusterRows(NonSymmetricSimilarityMatrix<T1, T2> simMat) {
        SimilarityMatrix<T1> sim = new SimilarityMatrix<T1>(simMat.getRowObjects());
        for (int i = 0; i < simMat.sizeRows(); i++) {
            for (int j = 0; j < simMat.sizeRows(); j++) {
                // All n*n ordered pairs are computed, including i == j, and each cell is written
                // twice.
                float corr = VecCalc.calcCorrelationCoefficient(simMat.getRow(i), simMat.getRow(j));
                // A NaN correlation is stored as 0, so that pair is treated as uncorrelated rather
                // than breaking the clustering.
                if (Float.isNaN(corr))
                    corr = 0f;
                sim.setSimilarity(i, j, corr);
                sim.setSimilarity(j, i, corr);
            }
        }

        return cluster(sim);
    }

    /**
     * Given the data represented in this structure, order the rows.
     * according to a lexicographic order.
     * 
     * @param <T1>
     *            - No use for the row-objects in this case
     * @param <T2>
     *            - No use for the column-objects in this case
     * @param simMat
     *            - the data
     * @return the order of the rows
     */
    @SuppressWarnings("unused")
	public <T1, T2> int[] orderRowsLexicographically(NonSymmetricSimilarityMatrix<T1, T2> simMat) {
        // Selection by repeated scan costs O(n^2) row comparisons. Rows come out in descending
        // lexicographic order.
        int[] outOrder = new int[simMat.sizeRows()];

        boolean[] used = new boolean[simMat.sizeRows()];

        for (int k = 0; k < outOrder.length; k++) {
            // look for the unused row with the maximal lexicographic order.
            int best = -1;
            for (int j = 0; j < outOrder.length; j++) {
                if (!used[j]) {
                    float[] row = simMat.getRow(j);
                    // Only a strictly greater row replaces the current best, so among equal rows
                    // the lower index comes first.
                    if (best == -1 || compareRows(simMat.getRow(best), row) < 0)
                        best = j;
                }
            }

            outOrder[k] = best;
            used[best] = true;
        }

        return outOrder;
    }

    /**
     * compare rows lexicographically. <0 if row1<row2 >0 if row1>row2 0 if
     * equal
     *
     */
    public int compareRows(float[] row1, float[] row2) {
        // Only row1.length entries are compared, so row2 must be at least that long. A NaN entry
        // is neither less nor greater, so it is passed over as equal.
        for (int k = 0; k < row1.length; k++) {
            if (row1[k] < row2[k])
                return -1;
            else if (row1[k] > row2[k])
                return 1;
        }
        return 0;
    }

    /**
     * Given the data represented in this structure, cluster the columns
     * 
     * @param <T1>
     *            - No use for the row-objects in this case
     * @param <T2>
     *            - No use for the column-objects in this case
     * @param simMat
     *            - the data
     * @return the order of the columns, or null if clustering failed
     */
    public <T1, T2> int[] clusterColumns(NonSymmetricSimilarityMatrix<T1, T2> simMat) {
        SimilarityMatrix<T2> sim = new SimilarityMatrix<T2>(simMat.getColumnObjects());
        for (int i = 0; i < simMat.sizeColumns(); i++) {
            for (int j = 0; j < simMat.sizeColumns(); j++) {
                // NaN correlations are stored as they are here.
                float corr = VecCalc.calcCorrelationCoefficient(simMat.getColumn(i), simMat.getColumn(j));
                sim.setSimilarity(i, j, corr);
                sim.setSimilarity(j, i, corr);
            }
        }

        return cluster(sim);
    }

}
