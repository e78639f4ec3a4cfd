/*
 * Loads a gene-expression matrix from a SOFT file, filling missing values with the gene average,
 * and labels its columns as three condition series. It then compares the "HD" series against "N"
 * for up-regulation. For each of three thresholds it prints how many genes a plain threshold test
 * calls, then the false discovery rate that SAM estimates for the same threshold. This runs first
 * with t-test statistics and then with fold-change ratios. Each TTestAnalysis and SAM pair is
 * built once per statistic and reused across its thresholds.
 */
package scripts.expression;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SAM;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.io.IOException;
import java.util.AbstractList;

import scripts.ScriptBase;

public class SAMBenchmark extends ScriptBase
{
	public void operate() throws IOException
	{
	    ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadHGU133Data(getRoot() + "expression/hsa/HD/Krainc_HG-U133.soft", expData, true, MissingValueEstimator.EstimationMethod.GENE_AVERAGE);

		// Set condition series
		expData.setConditionSeries( 0, 14, "N");
		// Each series range ends where the next begins (0-14, 14-19, 19-31), so columns 0 to 31
		// each get exactly one label; the "P" series is labelled but never used in the comparisons
		// below.
		expData.setConditionSeries( 14, 19, "P");
		expData.setConditionSeries( 19, 31, "HD");

		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		SAM samTTAUp = new SAM(SAM.DifferentialExpressionStatistic.TTEST, TTestAnalysis.Direction.UP_REGULATED);
		for (float ttaThres : new float[] {0.01f, 0.001f, 0.0001f})
		{
			AbstractList<String> upTTA = ttaUp.getDifferentiallyExpressed(expData, "HD", "N", ttaThres);
			System.out.println("Up t-test " + ttaThres + ": " + upTTA.size());
			
			// The FDR uses the same threshold as the count printed just above, so each printed FDR
			// belongs to that count; the value 100 is passed unchanged on every call.
			float fdrTTA = samTTAUp.computeFDR(expData, new String[] {"HD"}, new String[] {"N"}, ttaThres, 100);
			System.out.println("FDR: " + fdrTTA);
		}
		
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		SAM samRatioUp = new SAM(SAM.DifferentialExpressionStatistic.FOLD_CHANGE, TTestAnalysis.Direction.UP_REGULATED);
		// These thresholds are fold changes, so larger values are stricter here, whereas in the
		// t-test loop smaller p-value thresholds are the stricter ones.
		for (float ratioThres : new float[] {2.0f, 3.0f, 4.0f})
		{
			AbstractList<String> upRatio = ratioUp.getDifferentiallyExpressed(expData, "HD", "N", ratioThres);
			System.out.println("Up ratio " + ratioThres + ": " + upRatio.size());
			
			float fdrRatio = samRatioUp.computeFDR(expData, new String[] {"HD"}, new String[] {"N"}, ratioThres, 100);
			System.out.println("FDR: " + fdrRatio);
		}
	}

	public static final void main(String args[]) throws IOException
	{
		SAMBenchmark script = new SAMBenchmark();
		script.operate();
	}
}
