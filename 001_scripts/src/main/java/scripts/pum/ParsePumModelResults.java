/*
 * Pairs a FASTA file with a score file that holds, for each sequence in the same order, a '>'
 * header line followed by one float per base. It writes one tab-separated row per sequence: id,
 * length, average, maximum, then every score. Each matched header is echoed to standard output as
 * progress.
 */
package scripts.pum;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class ParsePumModelResults
{
	public ParsePumModelResults()
	{
		
	}
	
	public void operate(String faFile, String filename, String outFile)
		throws IOException
	{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		BufferedReader br = OutputUtilities.openInput(filename);
		for (BasicSequence seq : seqs.getSequences())
		{
			// Only the header text before the first space is matched and written.
			String seqHead = seq.getHeader().split(" ")[0];
			String headline = br.readLine();
			float[] vals = new float[seq.getSeq().length()];
			// The score file must follow FASTA order exactly: a mismatched header stops the run,
			// and running out of lines leaves headline null, so equals fails on it.
			if (!headline.equals(">"+seqHead))
			{
				throw new IllegalStateException("Something is wrong! "+headline+" instead of "+seqHead);
			}
				
			
			// Reads exactly one line per base; a shorter block makes parseFloat meet the next
			// header line and throw.
			for (int i = 0; i < seq.getSeq().length(); i++)
			{
				vals[i] = Float.parseFloat(br.readLine());
			}
			
			System.out.println(headline);
			bw.write(seqHead+"\t"+vals.length+"\t"+VecCalc.average(vals)+"\t"+VecCalc.getMax(vals));
			for (int i = 0; i < seq.getSeq().length(); i++)
			{
				bw.write("\t"+vals[i]);
			}
			bw.write("\n");
		}
		
		br.close();
		
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException
	{
		ParsePumModelResults script = new ParsePumModelResults();
		script.operate(args[0], args[1], args[2]);
	}
}
