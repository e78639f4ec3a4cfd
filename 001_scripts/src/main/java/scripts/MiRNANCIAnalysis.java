/*
 * Filters an miRNA copy-number matrix by a value threshold and keeps only probes prefixed with
 * "hsa", writing the result to a new file; main runs this, while prepareNormalFile always throws
 * an Error.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.IOException;

public class MiRNANCIAnalysis extends ScriptBase {
    
    public void prepareNormalFile() throws IOException {
        
        throw new Error("Unresolved compilation problem: \n" +
"	The method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
    }
    
    public void loadABICopyNumbers() throws IOException {
        ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple(getRoot()+"expression/hsa/miRNA/ABI/copy_numbers.txt",expData,false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
        MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.ABSOLUTE_VALUE,10);
        // The filtered matrix replaces expData, so the probe loop below sees only rows that passed
        // the threshold of 10.
        expData = mdvf.filter(expData);
        
        ExtendedDataMatrix newData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        
        // keep only human miRNA probes
        for (int k=0; k < expData.sizeProbes(); k++) {
            String probe = expData.getProbeId(k);
            // The prefix test is case-sensitive and needs at least four characters, so a bare
            // "hsa" or an "HSA-" id is skipped.
            if (probe.length()>=4 && probe.substring(0,3).equals("hsa")) {
                // The lowercased id becomes the row id and the original spelling the symbol:
                // "hsa-miR-21" gives id "hsa-mir-21".
                newData.addRow(probe.toLowerCase(), probe, expData.getDataRow(k));
            }
        }
        
        // Titles come from the filtered matrix, whose columns the copied rows keep.
        newData.setConditionTitles(expData.getConditionTitles());
        writeDataTextFile(getRoot()+"expression/hsa/miRNA/ABI/copy_numbers_filtered.txt",newData);
    }
    
    public static final void main(String[] args) throws IOException {
        MiRNANCIAnalysis script = new MiRNANCIAnalysis();
        script.loadABICopyNumbers();
    }
}
