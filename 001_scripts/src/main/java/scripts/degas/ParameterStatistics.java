/*
 * Sweeps a grid of dysregulation threshold and ratio values for one expression dataset and
 * direction, runs the DEGAS finder at each grid point, and records two numbers: the average count
 * of dysregulated genes per case, and the size of the first module found. main fills the public
 * fields from the command line and calls operate. It calls operate once, or, when the dataset is
 * "ALL", for every dataset in both UP and DOWN directions. operate fills a map keyed by threshold
 * and then by ratio, prints it, and writes two tables to a CSV file under degas/.
 */
package scripts.degas;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.RandomizationAlgorithm;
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

/** This script varies a couple of parameters and collects statistics
 * on the results.
 * 
 */
public class ParameterStatistics extends ScriptBase {

	/**
	 * Name of an ExpDataset constant; operate resolves it with valueOf, so any other text throws.
	 */
	public String _dataset;

	/**
	 * Name of a DysregulationDirection constant, resolved in operate.
	 */
	public String _direction;

	/**
	 * Passed twice to the DegasFinder constructor, in its second and third argument positions.
	 */
	public int _k;

	public DegasAlgorithm _algorithm;
	
	public float _minDysThres;
	
	public float _maxDysThres;
	
	public float _stepDysThres;
	
	public float _minDysRatio;
	
	public float _maxDysRatio;
	
	public float _stepDysRatio;
	
	/**
	 * Fraction of the "Poor" series samples that sets l; main always sets it to 0.25.
	 */
	public float _l_fraction;
	
	/**
	 * Result for one grid point: the size of the first module found, or 0 if none, and the mean
	 * dysregulated-gene count per case.
	 */
	public class Pair {
		public int size;
		public float aveDysreg;

		public Pair(int s, float ave) { size = s; aveDysreg = ave; }
		
		@Override
		public String toString() {
			return "Module Size: " + size + " average dysregulation: " + aveDysreg;
		}
	}

	public void operate() throws IOException {
		ExpDataset dataset = ExpDataset.valueOf(_dataset);
		IdentifierType idType = SurvivalCLEAN.getIdentifierType(dataset);
		ExtendedDataMatrix expData = SurvivalCLEAN.loadDataset(dataset);
		DysregulationDirection dir = DysregulationDirection.valueOf(_direction);

		SurvivalCLEAN clean = new SurvivalCLEAN();
		clean.init();
		ExtendedDataMatrix collapsed = clean.collapseData(expData,idType);
		
		String[] serParams = SurvivalCLEAN.getSeriesNames(dataset);
		// For example, 0.25 with 42 "Poor" samples gives 10.5, and the int cast truncates it to
		// 10.
		int l = (int)(_l_fraction * collapsed.getSeriesIndicies("Poor").length);

		Map<Float,Map<Float,Pair>> output = new HashMap<Float,Map<Float,Pair>>();
		// Grid values come from repeated float addition. The CSV loops below repeat the same
		// additions from the same start, so they produce equal Float keys for the map lookups.
		for(float dysThres = _minDysThres; dysThres <= _maxDysThres; dysThres += _stepDysThres) {
			output.put(dysThres, new HashMap<Float,Pair>());
			for(float dysRatio = _minDysRatio; dysRatio <= _maxDysRatio; dysRatio += _stepDysRatio) {
				// A new finder is built at each grid point so that each run sees only the current
				// threshold and ratio.
				DegasFinder finder = new DegasFinder(dataset.toString() + "-" + dir.toString(), _k, _k, 1, l, 0, dysThres, dysRatio, _algorithm, 50, dir, serParams[0], serParams[1], serParams[2], 1, 1, 0.05f, false,false,false,null,null,RandomizationAlgorithm.SHUFFLE);
				
				ExtendedDataMatrix[] mats = DegasFinder.buildPValAndRatioMats(expData, serParams[2], serParams[1], dir);

				@SuppressWarnings("unchecked")
				Set<String> diffs[] = new HashSet[mats[0].sizeConditions()];
				ArrayList<String> caseNames = new ArrayList<String>();

				// Gene identifiers are converted to Entrez gene IDs when the dataset's identifier
				// type is known. Otherwise the conversion is cleared.
				if(idType != null)
					finder.setConversion(StandardIdentifierConversions.getConversion(clean.species, idType, IdentifierType.ENTREZ_GENE));
				else
					finder.setConversion(null);

				// Fills diffs and caseNames using the current threshold, the current ratio, the
				// finder's conversion and the network's identifiers. The results are then assigned
				// to the finder so that findModules uses these sets.
				DegasFinder.prepareDiffs(mats[0], mats[1], diffs, caseNames, 0, new ProgressManager(true), dysThres, dysRatio, finder.getConversion(), clean.im.getIdentifiers());
				
				finder.diffs = diffs;
				finder.caseNames = caseNames;

				// Counts the dysregulated genes for each case; for example, sets of 3, 5 and 10
				// genes average to 6.0.
				int[] diffNumbers = new int[diffs.length];
				for(int k = 0; k < diffs.length; k++)
					diffNumbers[k] = diffs[k].size();
				
				float ave = VecCalc.average(diffNumbers);
				
				finder.findModules(clean.im,null,expData);
				
				// Stays 0 when the finder returned no modules.
				int size = 0;
				if(finder.getAllModules().getModules().size() != 0)
					size = finder.getAllModules().getModules().get(0).size();

				output.get(dysThres).put(dysRatio, new Pair(size,ave));
			}
		}
		
		// Output the results
		for(float dysThres : output.keySet())
			for(float dysRatio : output.get(dysThres).keySet())
				System.out.println(dysThres + " " + dysRatio + " " + output.get(dysThres).get(dysRatio));
		
		// FileWriter throws if the degas directory does not exist.
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("degas/" + _dataset.toString() + "_" + _direction.toString() + "_" + _algorithm.toString() + "_parameter_sizes.csv")));
		
		// Thresholds form the columns and ratios form the rows. The averages block is followed
		// directly by the module-size block, with no separator row.
		writer.write("dysregulation ratio,");
		for(float dysThres = _minDysThres; dysThres <= _maxDysThres; dysThres += _stepDysThres)
			writer.write(dysThres + ",");
		writer.write("\n");

		for(float dysRatio = _minDysRatio; dysRatio <= _maxDysRatio; dysRatio += _stepDysRatio) {
			writer.write(dysRatio + ",");
			for(float dysThres = _minDysThres; dysThres <= _maxDysThres; dysThres += _stepDysThres) {
				writer.write(output.get(dysThres).get(dysRatio).aveDysreg + ",");
			}
			writer.write("\n");
		}
		for(float dysRatio = _minDysRatio; dysRatio <= _maxDysRatio; dysRatio += _stepDysRatio) {
			writer.write(dysRatio + ",");
			for(float dysThres = _minDysThres; dysThres <= _maxDysThres; dysThres += _stepDysThres) {
				writer.write(output.get(dysThres).get(dysRatio).size + ",");
			}
			writer.write("\n");
		}
		writer.close();
	}
	
	/**
	 * Arguments in order: dataset, direction, k, algorithm, then minimum, maximum and step for the
	 * threshold, then minimum, maximum and step for the ratio.
	 */
	public static void main(String[] args) throws IOException {
		ParameterStatistics script = new ParameterStatistics();

		script._dataset = args[0];
		script._direction = args[1];
		script._k = Integer.parseInt(args[2]);
		script._algorithm = DegasAlgorithm.valueOf(args[3]);
		script._minDysThres = Float.parseFloat(args[4]);
		script._maxDysThres = Float.parseFloat(args[5]);
		script._stepDysThres = Float.parseFloat(args[6]);
		script._minDysRatio = Float.parseFloat(args[7]);
		script._maxDysRatio = Float.parseFloat(args[8]);
		script._stepDysRatio = Float.parseFloat(args[9]);

		script._l_fraction = 0.25f; // Always set to 0.25

		// In "ALL" mode the fields are overwritten for each dataset. An exception is printed and
		// the loop moves on to the next dataset.
		if(script._dataset.equals("ALL")) {
			for(ExpDataset set : ExpDataset.actualValues()) {
				try {
					script._dataset = set.name();
					script._direction = "UP";
					script.operate();
					script._direction = "DOWN";
					script.operate();
				}
				catch(Exception e) {e.printStackTrace();}
			}
		} else
			script.operate();
	}
}
