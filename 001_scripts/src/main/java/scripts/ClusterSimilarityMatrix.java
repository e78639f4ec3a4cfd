/*
 * Reads a tab-delimited matrix and shows it in a similarity viewer. Unless the type argument is
 * "-", each pair of rows is compared by Pearson, Euclidean or Spearman similarity, with NaN values
 * ignored. The pairwise results are then clustered hierarchically, and the viewer receives the
 * leaf order and the tree.
 */
package scripts;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;

import java.io.IOException;

import scripts.pheno.AnalyzeEMap;

public class ClusterSimilarityMatrix extends ScriptBase  {
    public ClusterSimilarityMatrix() {
        super();
    }
    
    public void operate(String filename, String type) throws IOException {
        SimilarityMatrix<String> simMat = new SimilarityMatrix<String>();
        simMat.readTabDelimited(filename);
        int[] order = null;
        TreeNode tree = null;
        // The type "-" skips clustering, so order and tree stay null and the rows are shown in the
        // order they were read.
        if (!type.equals("-")) {
            SimilarityMatrix<String> corrMat = new SimilarityMatrix<String>(simMat.getObjects());
            for (int i = 0; i < corrMat.size(); i++) {
                // Only pairs with j greater than i are computed, so the diagonal and the lower
                // half are not set here.
                for (int j = i + 1; j < corrMat.size(); j++) {
                    float corr = Float.NaN;
                    if (type.equals("Pearson")) {
                        // Adding -1 shifts the correlation from [-1, 1] to [-2, 0]: r = 1 gives 0
                        // and r = 0 gives -1.
                        corr = -1 + AnalyzeEMap.computeCorrIgnoringNaNs(simMat.getDataRow(i), simMat.getDataRow(j))[0];
                    } else if (type.equals("Euclidean")) {
                        // The distance is negated so that closer rows score higher: a distance of
                        // 3 becomes -3, which ranks above a distance of 5 at -5.
                        corr = -computeSimilarityIgnoringNaNs(simMat.getDataRow(i), simMat.getDataRow(j), CorrelationType.EUCLIDEAN_DISTANCE)[0];
                    } else if (type.equals("Spearman")) {
                        corr = -1 + computeSimilarityIgnoringNaNs(simMat.getDataRow(i), simMat.getDataRow(j), CorrelationType.SPEARMAN_CORR)[0];
                    } else {
                        // Any other type name stops the run before the viewer is created.
                        throw new IllegalStateException("Unknown correlation type");
                    }
                    corrMat.setSimilarity(i, j, corr);
                }
            }
            SimilarityHierarchical simHier = new SimilarityHierarchical(corrMat, 2);
            simHier.operate();
            order = simHier.getLeafsOrder();
            tree = simHier.getResTree();
            tree.updateSizeInfo();
        }
        
        SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null, null);
        if (order != null) {
            smdv.adjustToMatrix("-", simMat, order, null, null);
        } else {
            smdv.adjustToMatrix("-", simMat);
        }
        if (tree != null) {
            smdv.adjustToHierarchicalTree(tree);
        }
        smdv.setVisible(true); 
    }
    
    public static float[] computeSimilarityIgnoringNaNs(float[] prof1, float[] prof2, CorrelationType corrType) {
        return SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(prof1, prof2, corrType);
    }
    
    public final static void main(String[] args) throws IOException {
        ClusterSimilarityMatrix script = new ClusterSimilarityMatrix();
        // Expects the file name and then the type; fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        script.operate(args[0], args[1]);

    }
}
