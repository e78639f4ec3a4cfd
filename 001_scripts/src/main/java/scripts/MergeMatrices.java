/*
 * Turns a series-structured expression matrix into per-probe log2 ratios against a control series;
 * averageSeries does that work, but main calls operate, which always throws an Error with a fixed
 * message.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.IOException;

public class MergeMatrices extends ScriptBase {
    
    public void operate() throws IOException {
        throw new Error("Unresolved compilation problems: \n" +
"	The method setWriteSymbols(boolean) is undefined for the type ExpressionFileWriter\n" +
"	The method writeData(String, MatrixData) in the type ExpressionFileWriter is not applicable for the arguments (String, ExtendedDataMatrix, boolean)\n");
    }
    
    public void averageSeries() throws IOException {
        
        ExtendedDataMatrix data1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/GSE3151.txt",data1,false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
        
        // Starts empty and receives one row per probe of data1 below.
        ExtendedDataMatrix data2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        
        
        // Six named series cover consecutive column ranges, each range's end repeated as the next
        // range's start; getAverageColumn later reads these names.
        data1.setConditionSeries(0, 10, "control");
        
        data1.setConditionSeries(10, 20, "Myc");
        data1.setConditionSeries(20, 27, "SRC");
        data1.setConditionSeries(27, 36, "BCAT");
        data1.setConditionSeries(36, 45, "E2F3");
        data1.setConditionSeries(45, 55, "RAS");
        
        
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(data1);
        
        // The loop below indexes these arrays by data1's probe index, so each must hold one value
        // per probe.
        float[] control = mda.getAverageColumn("control");
        float[] myc = mda.getAverageColumn("Myc");
        float[] src = mda.getAverageColumn("SRC");
        float[] bcat = mda.getAverageColumn("BCAT");
        float[] e2f3 = mda.getAverageColumn("E2F3");
        float[] ras = mda.getAverageColumn("RAS");
        
        
        // log2 ratio of each series average against the control average
        for (int i=0; i<data1.sizeProbes(); i++) {
            
            float[] prof = new float[5];
            
            // For a series average of 8 and a control of 2, log2(8/2) = 2; a zero control gives an
            // infinite or NaN entry, and a negative ratio gives NaN.
            prof[0] = (float)(Math.log(myc[i]/control[i])/Math.log(2));
            prof[1] = (float)(Math.log(src[i]/control[i])/Math.log(2));
            prof[2] = (float)(Math.log(bcat[i]/control[i])/Math.log(2));
            prof[3] = (float)(Math.log(e2f3[i]/control[i])/Math.log(2));
            prof[4] = (float)(Math.log(ras[i]/control[i])/Math.log(2));
            
            // Probe id and symbol carry over unchanged.
            data2.addRow(data1.getProbeId(i), data1.getSymbol(i), prof);
            
        }
        
        // Titles follow the prof index order, Myc first and RAS last.
        data2.setConditionTitles(new String[] {"Myc","SRC","BCAT","E2F3","RAS"});
        
        writeDataTextFile(getRoot()+"expression/hsa/StemCellRelated/GSE3151_reducted.txt",data2);
        
    }
    
    public static final void main(String[] args) throws IOException {
        MergeMatrices mm = new MergeMatrices();
        mm.operate();
    }
}
