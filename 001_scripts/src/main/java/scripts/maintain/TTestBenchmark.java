/*
 * Runs t-test analyses on gene-expression matrices and prints the results to standard output. Each
 * method builds or loads an ExtendedDataMatrix and labels its condition columns into groups by
 * series name. It then configures a TTestAnalysis with a test, a correction and a direction, and
 * asks it for the probe ids that pass a cutoff. operate checks p-values from a hand-built row
 * against the expected values quoted in its messages, reusing one analysis object and changing its
 * settings between calls.
 */
package scripts.maintain;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.io.IOException;
import java.util.AbstractList;

import scripts.ScriptBase;

public class TTestBenchmark 
	extends ScriptBase 
{
	public void testSamInput() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// The file name is relative, whereas testMir155 prefixes getRoot(); no condition series is
		// set here before the "B" and "G" groups are compared.
		loadDataSimple("samInputFile.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		AbstractList<String> diff = tta.getDifferentiallyExpressed(expData, "B", "G", 1);
		
		System.out.println(diff.size() + " differentially expressed");
		
	}
	
	public void testMir155() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/mmu/mir155/mir155.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// One label per condition column in load order: the first five columns are WT and the last
		// five are bic.
		expData.setConditionSeries(new String[]{"WT", "WT", "WT", "WT", "WT", "bic", "bic", "bic", "bic", "bic"});
		
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		// bic is passed as the first group and WT as the second; the last argument is the cutoff,
		// 0.1f here against 1 in testSamInput.
		AbstractList<String> diff = tta.getDifferentiallyExpressed(expData, "bic", "WT", 0.1f);
		System.out.println(diff.size() + " differentially expressed");
		for (String id : diff) {
			System.out.print(id);
			// The row index is found from the probe id, so each printed line is the id followed by
			// that row's tab-separated values for every condition.
			float[] prof = expData.getDataRow(expData.getProbeIndex(id));
			for (int i=0;i<expData.sizeConditions();i++){
				System.out.print("\t"+prof[i]);
			}
			System.out.println();
		}
		
	}
	
	
	public void operate() 
		throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(new String[]{"A1", "A2", "A3", "A4", "B1", "B2", "B3", "B4"});
		expData.setConditionSeries(new String[]{"A", "A", "A", "A", "B", "B", "B", "B"});
		// Group A holds 1, 2, 3, 4 (mean 2.5, sample variance 5/3) and group B holds 5, 5.5, 6,
		// 6.5 (mean 5.75, sample variance 1.25/3), so B sits clearly above A.
		expData.addRow("1", "1", new float[]{1, 2, 3, 4, 5, 5.5f, 6, 6.5f});
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		// The returned list is not used; only getPValues()[0], the value for this single row, is
		// printed.
		AbstractList<String> diff = tta.getDifferentiallyExpressed(expData, "B", "A", 0);
		

		System.out.println("One sided, equal variances p-value is (should be 0.0020447): " + tta.getPValues()[0]);
		
		tta.setTTestType(TTestAnalysis.TTestType.UNEQUAL_VARIANCE);
		diff = tta.getDifferentiallyExpressed(expData, "B", "A", 0);
		// The type is reset right after the call, so the next printed value still comes from the
		// unequal-variance run, while the two-sided run below uses equal variances.
		tta.setTTestType(TTestAnalysis.TTestType.EQUAL_VARIANCE);

		System.out.println("One sided, unequal variances p-value is (should be ?): " + tta.getPValues()[0]);
		tta.setDirection(TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		diff = tta.getDifferentiallyExpressed(expData, "B", "A", 0);
		
		System.out.println("Double sided, equal variances p-value is (should be 0.004089401): " + tta.getPValues()[0]);
		
		// Settings accumulate on tta, so the direction stays two-sided from the earlier change.
		tta.setTTestType(TTestAnalysis.TTestType.UNEQUAL_VARIANCE);
		diff = tta.getDifferentiallyExpressed(expData, "B", "A", 0);

		System.out.println("Double sided, unequal variances p-value is (should be 0.0108): " + tta.getPValues()[0]);
		
		tta.setTTestType(TTestAnalysis.TTestType.PAIRED);
		diff = tta.getDifferentiallyExpressed(expData, "B", "A", 0);
		
		System.out.println("Paired,Double sided, p-value is (should be 0.00208548): " + tta.getPValues()[0]);
		
		// A fresh analysis object, so none of the settings changed on tta carry over; it uses FDR
		// correction and cutoff 1.
		TTestAnalysis tsAnal = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		// The added row is constant, giving zero variance in both groups.
		expData.addRow("1", "1", new float[]{2,2,2,2,2,2,2,2});
		diff = tsAnal.getDifferentiallyExpressed(expData, "B", "A", 1);
		
		System.out.println(diff.size() + " are differentially expressed");		
	}
	
	public static final void main(String[] args) 
		throws IOException
	{
		TTestBenchmark script = new TTestBenchmark();
		// Only testMir155 runs; the other methods are called from nowhere in this class.
		script.testMir155();
	}
}
