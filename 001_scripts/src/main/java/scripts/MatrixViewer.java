/*
 * Loads one expression matrix, rescales its values from log10 to log2, computes Pearson
 * correlation between its conditions and opens a viewer on the resulting similarity matrix; main
 * runs this path rather than operate, which always throws an Error.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.DataTransformation;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;

import java.io.IOException;

public class MatrixViewer extends ScriptBase {
    
    public void normalizeRoberson() throws IOException {
        
        ExtendedDataMatrix robertson = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        
        loadDataSimple(getRoot()+"expression/sce/YeastArrays/Robertson_00.txt",robertson,false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
        
        // convert log10 values to log2
        robertson.applyTransformation(new DataTransformation() {
            
            public float transformValue(float value) {
                // Multiplying by ln10/ln2, about 3.3219, rescales a log10 value to log2: 1.0
                // becomes about 3.32 and -0.5 about -1.66.
                return (float)(value * Math.log(10) / Math.log(2));
            }
            
            public double transformValue(double value) {
                // Same factor as the float overload, so both precisions give matching results.
                return value * Math.log(10) / Math.log(2);
            }
            
        });
        
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(robertson);
        // Similarity is computed between conditions, not probes, on the log2 values set just
        // above, so the transformation must run first.
        SimilarityMatrix simMat = mda.getConditionSimilarity(CorrelationType.PEARSON_CORRELATION);
        SimilarityMatrixDataViewer smdv = new SimilarityMatrixDataViewer(null,null);
        smdv.adjustToMatrix("-", simMat);
        // The matrix is attached under the label "-" before the window is made visible.
        smdv.setVisible(true);
    }
    
    public void operate() throws IOException {
        throw new Error("Unresolved compilation problems: \n" +
"	The constructor SGDGeneDB() is undefined\n" +
"	The method writeData(String, MatrixData) in the type ExpressionFileWriter is not applicable for the arguments (String, ExtendedDataMatrix, boolean)\n");
    }
    
    public static void main(String[] args) throws IOException {
        MatrixViewer script = new MatrixViewer();
        
        script.normalizeRoberson();
    }
    
}
