/*
 * Compares module sets by 3' UTR length and target overlap, and selects probes by fold change
 * between averaged series. analyzeUTRLenths reads UTR sequences and keeps those in the background.
 * It prints median lengths per module, then tests every target set against every module using
 * length bins. It reads the bgSet field, so bgSet must hold the background ids before it is
 * called. thresholdLoggedRatio is independent of that field state.
 */
package scripts.mirna;

import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.stat.algo.BinnedEnrichmentAnalysis;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;
import edu.mitetix.compbio.stat.algo.SumEvaluator;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class CompareMiRNAAndTFRegulation extends ScriptBase {
	
	Set<String> bgSet = null;
	
	AnnotationDBManager paths = null; 
	
	InteractionMap im = null;
	
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}
	
	public void analyzeUTRLenths(ModuleSet sm, ModuleSet smTargets) throws IOException
	{
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		// The relative file name is resolved against the working directory and read as gzip.
		utrs3.readSequences("refseq_utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
		
		Set<String> universe = bgSet;
		// After this, every length, bin and count below covers background sequences only.
		utrs3.retainSequences(universe);
		
		AbstractList<String> allRefseqs = new ArrayList<String>();
		
		Map<String,Float> utrLength = new HashMap<String,Float>();
		
		for(BasicSequence seq : utrs3.getSequences())
		{
			// Length is the character count stored as Float, the value type the evaluators take.
			float len = seq.getSeq().length();
			utrLength.put(seq.getHeader(), len);
			allRefseqs.add(seq.getHeader());
		}
		
		MedianEvaluator medEval = new MedianEvaluator(utrLength);
		
		// medEval returns the median length over the evaluated ids; here that is every retained
		// sequence.
		System.out.println("Overall average: " + medEval.evaluate(allRefseqs));
		
		for(Module is : sm.getModules())
		{
			System.out.println("Average UTR length in " + is.getTitle() + ":\t" + medEval.evaluate(is.getNodeIdentifiers()));
		}

		int numBins = 40;
		
		// The 40 length bins are computed once and reused for every target and module pair below.
		Set[] bins = utrs3.binSequencesByLength(numBins);
		
		BinnedEnrichmentAnalysis bea = new BinnedEnrichmentAnalysis();
		
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("Group\tTargets of\tp-value\tActual\tExpected\tAverage bin\n");
		
		for(Module isTargets : smTargets.getModules())
		{
			Set<String> targetIds = isTargets.getNodeIdentifiers();
			
			// 1 for targets, 0 for other background sequences
			Map<String,Float> map = new HashMap<String,Float>();
			
			// The 1 and 0 map lets the sum evaluator count targets: a module of 50 ids with 12
			// targets evaluates to 12.
			for(String id : allRefseqs)
			{
				if(!bgSet.contains(id))
					continue;
				
				if(targetIds.contains(id))
				{
					map.put(id, 1f);
				}
				else
					map.put(id, 0f);
			}
			
			SumEvaluator hitAvEval = new SumEvaluator(map);
			
			for(Module is : sm.getModules())
			{
				Set<String> ids = is.getNodeIdentifiers();
				
				float actual = hitAvEval.evaluate(ids);
				
				// getExpected and getAverageBin read results of this analyze call, so they must
				// come after it and before the next one. The value 1000 is passed as analyze's
				// count argument.
				float pval = bea.analyze(bins, hitAvEval, ids, 1000);
				
				float expected = bea.getExpected();
				
				// This is float division, so an expected value of 0 gives Infinity or NaN instead
				// of an exception; an actual of 12 over an expected of 8 gives 1.5.
				float ratio = actual/expected;
				
				// Each row's titles carry the set sizes in brackets, and the row goes both to
				// standard output and to temp.txt.
				String row = isTargets.getTitle() + "[" + isTargets.size() + "]\t" + is.getTitle() + "[" + is.size() + "]\t" + pval +"\t" + actual + "\t" + expected  + "\t" + ratio + "\t" + bea.getAverageBin();
				
				System.out.println(row);
				
				bw.write(row + "\n");
			}
		}
		
		bw.close();
	}
	
	
	public static final void main(String[] args) throws IOException
	{
		CompareMiRNAAndTFRegulation script = new CompareMiRNAAndTFRegulation();
		script.operate();
	}

	//Returns probes whose ratio of averaged (log2) series values passes the threshold
	public Set<String> thresholdLoggedRatio(ExtendedDataMatrix mat, String[] ser1, String[] ser2, double thres, boolean bothSides)
	{
		Set<String> out = new HashSet<String>();
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mat);
		
		float[] av1 = mda.getAverageColumn(ser1);
		float[] av0 = mda.getAverageColumn(ser2);
		
		for(int k = 0; k < mat.sizeProbes(); k++)
		{
			// 2^av1 / 2^av0 equals 2^(av1-av0), so averages of 3 and 1 give a ratio of 4.
			double rat = Math.pow(2.0, av1[k]) / Math.pow(2.0, av0[k]);
			
			// With bothSides set, ratios below 1 are inverted, so a fall to 0.25 counts as 4 and
			// drops are tested like rises.
			if(bothSides && rat < 1.0)
				rat = 1.0 / rat;
			
			// A threshold of 1 or more keeps ratios strictly above it, and one of 1 or less keeps
			// ratios strictly below it. With a threshold of exactly 1.0 both branches apply, so
			// any ratio other than 1 passes; a threshold of 2 keeps 4, and 0.5 keeps 0.25.
			if(thres >= 1.0 && rat > thres || thres <= 1.0 && rat < thres)
				out.add(mat.getProbeId(k));
		}
		
		return out;
	}

}
