/*
 * Two steps are linked by the file HD_brain.txt. operate reads a binary matrix, maps probes to
 * symbols, averages the probes of each symbol, relabels each column "N" or "S" from a
 * characteristics table, and writes the file. analyzeTTest reloads that text file, uses the column
 * titles as series, and writes each gene that a Bonferroni-corrected two-sided t-test calls at
 * 0.05, together with its p-value. main runs only analyzeTTest, so operate must already have
 * produced the file.
 */
package scripts.ge;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Map;

import scripts.ScriptBase;

public class Ex1 extends ScriptBase
{
	public void operate() throws IOException
	{
		ExtendedDataMatrix hodges = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Hodges06");
		readData("E:/MetaRegMove/moredata/HD/Hodges06_SetAOnly.bin", hodges);
		Map<String, String> conv = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/HGU133A2_Affy2LLids.txt");
		hodges.obtainSymbols(conv);
		
		MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		hodges = collapse.collapseBySymbol(hodges);

		// Re-name conditions
		String[][] characteristics = OutputUtilities.readStringTable("E:/MetaRegMove/moredata/HD/Hodges06_characteristics_Aonly.txt", true);
		String[] newCondNames = new String[hodges.sizeConditions()];
		int ind = 0;
		// Row k of the table labels condition k, so the rows must follow the matrix column order
		// and must not outnumber sizeConditions(); a row whose column 7 is not "Caudate" leaves
		// that title null.
		for (int k = 0; k < characteristics.length; k++)
		{
			if (characteristics[k][7].equals("Caudate"))
			{
				if (characteristics[k][8].equals("control"))
				{
					newCondNames[k] = "N";
				}
				else
					newCondNames[k] = "S";
				
				ind++;
			}
		}
		hodges.setConditionTitles(newCondNames);
		
		writeDataTextFile("E:/MyTemp/HD_brain.txt", hodges);
	}
	
	public void analyzeTTest(String filename) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(filename, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		String[] series = expData.getConditionTitles();
		// The titles written by operate ("N" and "S") become the series names, which lets the "S"
		// versus "N" comparison below find its columns.
		expData.setConditionSeries(series);
		
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.BONFERRONI_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		AbstractList<String> diffs = tta.getDifferentiallyExpressed(expData, "S", "N", 0.05f);
		double[] pvals = tta.getPValues();
		
		BufferedWriter bw = OutputUtilities.openOutput("E:/MyTemp/differential.txt");
		for (String id : diffs)
		{
			// getPValues is indexed by probe position, so each reported id is mapped back through
			// getProbeIndex rather than by its position in diffs.
			float pval = (float) pvals[expData.getProbeIndex(id)];
			bw.write(id + "\t" + pval + "\n");
		}
		bw.close();
	}

	public static final void main(String args[]) throws IOException
	{
		Ex1 script = new Ex1();
		script.analyzeTTest("E:/MyTemp/HD_brain.txt");
	}
}
