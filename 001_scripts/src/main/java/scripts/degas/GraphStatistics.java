package scripts.degas;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.cover.algo.SmartBitVec;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.cancer.SurvivalCLEAN;
import scripts.cancer.SurvivalCLEAN.ExpDataset;

/**
 * Writes the neighborhood size and average coverage of each gene in different datasets
 */
public class GraphStatistics extends ScriptBase {
	// User selected parameters
	public String _dataset; // real dataset to run (or all)
	public String _direction; // direction of dysreguation (UP, DOWN, EITHER)
	
	//User slected parameters for dysregulation computation
	public float _dysRatio;
	public float _dysThres;
		
	public void operate() throws IOException, IllegalStateException{	
		
	 	ExpDataset dataset = SurvivalCLEAN.ExpDataset.valueOf(_dataset);
		IdentifierType idType = SurvivalCLEAN.getIdentifierType(dataset);
		ExtendedDataMatrix expData = SurvivalCLEAN.loadDataset(dataset);
		DysregulationDirection dir = DysregulationDirection.valueOf(_direction);
		
		SurvivalCLEAN clean = new SurvivalCLEAN();
		clean.init();
		
		// handle series and load matrices
		String[] serParams = SurvivalCLEAN.getSeriesNames(dataset);
		DegasFinder finder;
		 // K, l and cutoff are zero because this finder is used only for its diff, bit-matrix and
		 // neighborhood helpers. findModules is never called.
		 finder =  new DegasFinder(dataset.toString() + '-' + dir.toString(), // name
				0, // minK
				0, // maxK
				1, // stepK
				0, // l
				0, // cutoff
				_dysThres, // dys p-val
				_dysRatio, // dys ratio
				DegasFinder.DegasAlgorithm.CUSP, // algorithm
				50, //numIterations
				dir, // dysregulation direction
				serParams[0],
				serParams[1],
				serParams[2],
				1, // dysregulation tuple
				1, // dysregulation cutoff
				0.05f, // statistical tolerance
				true, // precompute diameters
				false, // output distances
				false, // Find Hubs
				null,
				null,
				DegasFinder.RandomizationAlgorithm.SHUFFLE 
		);
		
		// prepare the diff mat
		ExtendedDataMatrix[] mats = DegasFinder.buildPValAndRatioMats(expData, serParams[2], serParams[1], dir);
		// Holds one slot per condition of the p-value matrix. prepareDiffs fills it.
		Set[] diffs = new HashSet[mats[0].sizeConditions()];
		ArrayList<String> caseSeries = new ArrayList<>();
		
		// prepare the diff mat from the mats
		if(idType != null)
			finder.setConversion(
				StandardIdentifierConversions.getConversion(
						clean.species,
						idType,
						IdentifierType.ENTREZ_GENE));
		else
			finder.setConversion(null);
		
		DegasFinder.prepareDiffs(
				mats[0], mats[1], 
				diffs, caseSeries, 
				0, new ProgressManager(true), _dysThres, _dysRatio, finder.getConversion(), clean.im.getIdentifiers());
		
		// diffs and caseNames are assigned before prepareBitMat and neighborhoodSizes are called
		// on this finder.
		finder.diffs =diffs;
		finder.caseNames = caseSeries;
		
		// create the bit mat
		SmartBitVec[] vecMap = finder.prepareBitMat(clean.im);		
		Map<Integer, Integer> sizes = new HashMap<>();
		Map<Integer, int[]> coverages = new HashMap<>();
		
		// run the neighborhood size
		finder.neighborhoodSizes(clean.im, vecMap, caseSeries, sizes, coverages);
		
		// write the output to file
		BufferedWriter writer =
			new BufferedWriter(
					new FileWriter(
							new File("degas/" + _dataset.toString() + "_" + _direction.toString()+ "_graph_stats.csv")));
		try {
			writer.write("Gene,Neighborhood size, average coverage, aveCoverage/neighborhood\n");		
			for(Integer key : sizes.keySet()){
				float ave = VecCalc.average(coverages.get(key));
				// Float division, so a zero size gives Infinity or NaN rather than an exception. For
				// example, average coverage 4 over size 8 gives 0.5.
				writer.write(clean.im.getNode(key).getSymbol() + ", " + sizes.get(key) + ", " +  ave + ", " +  ave / (float) sizes.get(key) + "\n");
			}		
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Usage: GraphStatistics _dataset _direction _dysThres _dysRatio
	 */
	public static void main(String[] args) throws IOException {
		GraphStatistics script = new GraphStatistics();
		script._dataset = args[0];
		script._direction = args[1];
		script._dysThres = Float.parseFloat(args[2]);
		script._dysRatio = Float.parseFloat(args[3]);
	  
		
		// ALL mode runs only UP and DOWN, and keeps the dysRatio given on the command line.
		if(script._dataset.equals("ALL")){
			for(ExpDataset set : SurvivalCLEAN.ExpDataset.actualValues()){
				try{
					script._dataset = set.name();
					script._direction = "UP";
					script.operate();
					script._direction = "DOWN";
					script.operate();
				} catch(Exception e){e.printStackTrace();}
			}
		}
		// Also runs after the ALL loop, by then with the last dataset and direction DOWN.
		script.operate();
	}
}
