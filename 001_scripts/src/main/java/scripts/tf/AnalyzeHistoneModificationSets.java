/*
 * Loads a tab-delimited gene annotation table into a matrix without missing-value estimation and
 * turns each cell into a presence flag. Any finite value becomes 1, and each NaN or infinite cell
 * becomes 0. The result is written as binary.txt next to the input, keeping the original probe
 * IDs, symbols and condition titles.
 */
package scripts.tf;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.IOException;

import scripts.ScriptBase;

public class AnalyzeHistoneModificationSets extends ScriptBase {
    
    public void operate() throws IOException {
        ExtendedDataMatrix rawMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        this.loadDataSimple(getRoot()+"annotation/hsa/miRNA/Guenther07/GeneAnnotation.txt", rawMat, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        
        ExtendedDataMatrix binaryMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        // The condition titles are copied so the binary columns line up with the raw ones.
        binaryMat.setConditionTitles(rawMat.getConditionTitles());
        for (int j=0; j < rawMat.sizeProbes(); j++) {
            float[] prof = rawMat.getDataRow(j);
            float[] bprof = new float[prof.length];
            for (int k=0; k < bprof.length; k++) {
                // For example, a row [2.5, NaN, -1] becomes [1, 0, 1].
                if (Float.isNaN(prof[k]) || Float.isInfinite(prof[k])) {
                    bprof[k] = 0;
                }
                else {
                    bprof[k] = 1;
                }
            }
            binaryMat.addRow(rawMat.getProbeId(j), rawMat.getSymbol(j), bprof);
    }
        
        this.writeDataTextFile(getRoot()+"annotation/hsa/miRNA/Guenther07/binary.txt", binaryMat);
    }
    
    public static void main(String[] args) throws IOException {

        AnalyzeHistoneModificationSets script = new AnalyzeHistoneModificationSets();
        script.operate();

    }
}
