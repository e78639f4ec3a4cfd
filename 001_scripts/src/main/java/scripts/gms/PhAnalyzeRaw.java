/*
 * operate always throws an Error, renameConditions adds a prefix to each condition title, and main
 * just calls operate.
 */
package scripts.gms;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.IOException;

import scripts.ScriptBase;

public class PhAnalyzeRaw extends ScriptBase
{
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n");
	}
	
	protected void renameConditions(ExtendedDataMatrix expData, String prefix)
	{
		String[] conds = expData.getConditionTitles();
		for (int k = 0; k < expData.sizeConditions(); k++)
		{
			// This writes into the array returned by getConditionTitles and never calls
			// setConditionTitles, so the matrix sees a change such as "A_" + "ctrl" = "A_ctrl"
			// only if that array is its own storage.
			conds[k] = prefix + conds[k];
		}
	}

	public static final void main(String args[]) throws IOException
	{
		PhAnalyzeRaw script = new PhAnalyzeRaw();
		script.operate();
	}
}
