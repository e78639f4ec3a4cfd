/*
 * Runs as a command-line script: main ignores its arguments, builds one CElegansPPIs and calls
 * operate, whose whole body throws an Error, so a run writes nothing and ends with that Error
 * rather than an IOException.
 */
package scripts.ppi;

import java.io.IOException;

import scripts.ScriptBase;

/**
 * A script used to parse and prepare PPI data from C. elegans.
 */
public class CElegansPPIs extends ScriptBase
{
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB)\n");
	}

	public static final void main(String[] args) throws IOException
	{
		CElegansPPIs script = new CElegansPPIs();
		script.operate();
	}


}
