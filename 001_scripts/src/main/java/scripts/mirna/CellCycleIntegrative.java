/*
 * main runs operate, which unconditionally throws java.lang.Error with a fixed message, so running
 * this script always ends with that Error and does no analysis.
 */
package scripts.mirna;

import java.io.IOException;

import scripts.ScriptBase;

public class CellCycleIntegrative extends ScriptBase {

	/**
	 * Error is unchecked, so it needs no throws clause. It also passes through any caller that
	 * catches only IOException, which is all this signature declares.
	 */
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n\tThe method getTargetSets(NCBIGeneDB) is undefined for the type AnalyzeSecondaryTargets\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe method computeRepressionProfile(MiRNATargetDB, String, ExtendedDataMatrix) is undefined for the type AnalyzeSecondaryTargets\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n");
	}

	public static final void main(String[] args) throws IOException
	{
		// main has no try block, so the Error propagates out of main and ends the main thread. The
		// default uncaught-exception handler prints the message to standard error.
		CellCycleIntegrative script = new CellCycleIntegrative();
		script.operate();
	}
}
