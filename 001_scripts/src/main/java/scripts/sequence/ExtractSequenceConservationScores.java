package scripts.sequence;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Extract the sequence conservation scores given regions (in chromosomal coordinates).
 * The input file is assumed to contain a row with an identifier for each probe set, and a column with its region.
 */
public class ExtractSequenceConservationScores
{
	/**
	 * Column 0 of each row is an identifier and column 1 a chromosomal region. Each output row
	 * holds the identifier, the average conservation score, then every per-position score.
	 */
	public void operate(String in, String out) throws IOException
	{
		BufferedWriter bw = OutputUtilities.openOutput(out);
		String[][] table = OutputUtilities.readStringTable(in, true);
		for (int k = 0; k < table.length; k++)
		{
			System.out.println(table[k][0]);
			String posStr = table[k][1];
			// The strand is always '+' here, whatever the region.
			GenePositionInfo pos = new GenePositionInfo(posStr, '+');
			float[] scores = WholeGenomeFinder.extractConservationScores(pos.getChromosome(), pos.getStart(), pos.getEnd());
			float av = VecCalc.average(scores);
			
			bw.write(table[k][0]+"\t"+av);
			for (int j = 0; j < scores.length; j++)
			{
				bw.write("\t"+scores[j]);
			}
			bw.write("\n");
		}
		bw.close();
		
	}
	
	public static final void main(String[] args) throws IOException
	{
		ExtractSequenceConservationScores script = new ExtractSequenceConservationScores();
		script.operate(args[0], args[1]);
	}
}
