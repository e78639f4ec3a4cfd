/*
 * Runs DEGAS once on a dataset with randomization enabled and writes one CSV row per iteration.
 * Each row holds the per-iteration minimum module sizes that the finder stored for three
 * randomization schemes: SHUFFLE, REWIRE and PERMUTE. main fills the fields from the arguments. In
 * "ALL" mode it repeats the run for every dataset in the UP and DOWN directions, with a ratio
 * chosen per dataset.
 */
package scripts.degas;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.RandomizationAlgorithm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import scripts.ScriptBase;
import scripts.cancer.SurvivalCLEAN;
import scripts.cancer.SurvivalCLEAN.ExpDataset;

public class RandomGraphSizes extends ScriptBase {
	public String _dataset;

	public String _direction;

	public int _k;
	
	public float _dysThres;
	
	public float _dysRatio;
	
	public float _lFraction;
	
	/**
	 * Name of a DegasAlgorithm constant, resolved in operate.
	 */
	public String _alg;
	
	/**
	 * Passed to the finder and also used as the number of CSV rows written.
	 */
	public int _iterations;
	
	public void operate() throws IOException {
		ExpDataset dataset = ExpDataset.valueOf(_dataset);
		IdentifierType idType = SurvivalCLEAN.getIdentifierType(dataset);
		ExtendedDataMatrix expData = SurvivalCLEAN.loadDataset(dataset);
		DysregulationDirection dir = DysregulationDirection.valueOf(_direction);
		
		SurvivalCLEAN clean = new SurvivalCLEAN();
		clean.init();
		
		String[] serParams = SurvivalCLEAN.getSeriesNames(dataset);
		// The series list is made active before collapsing, so collapsing works on that series.
		expData.setActiveSeriesList(serParams[0]);
		ExtendedDataMatrix collapsed = clean.collapseData(expData,idType);
		DegasAlgorithm alg = DegasAlgorithm.valueOf(_alg);
		// For example, 0.25 with 30 "Poor" samples gives 7.
		int l = (int)(_lFraction * collapsed.getSeriesIndicies("Poor").length);

		// RandomizationAlgorithm.ALL is passed here, and the three schemes are read from the
		// finder's result map below.
		DegasFinder finder = new DegasFinder(dataset.toString() + "-" + dir.toString(), _k, _k, 1, l, _iterations, _dysThres, _dysRatio, alg, 50, dir, serParams[0], serParams[1], serParams[2], 1, 1, 0.05f, true, false, false, null, null, RandomizationAlgorithm.ALL);
		
		if(idType != null)
			finder.setConversion(StandardIdentifierConversions.getConversion(clean.species, idType, IdentifierType.ENTREZ_GENE));

		finder.findModules(clean.im,null,expData);
		
		// Each array is indexed up to _iterations - 1 below, so each must hold at least that many
		// entries.
		float[] shuffled = finder.randomizationMinSizesWithFailures.get(RandomizationAlgorithm.SHUFFLE);
		float[] rewired = finder.randomizationMinSizesWithFailures.get(RandomizationAlgorithm.REWIRE);
		float[] bipartite = finder.randomizationMinSizesWithFailures.get(RandomizationAlgorithm.PERMUTE);

		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("degas/" + _dataset.toString() + "_" + _direction.toString() + "_" + _alg + "_" + _k + "_" + _iterations + "_randomization.csv")));
		// The third column is labelled bipartite but holds the PERMUTE values.
		writer.write("shuffle labels, rewire edges, rewire bipartite\n");
		
		// An entry equal to Float.MAX_VALUE is written as an empty cell. Other entries are written
		// as numbers.
		for(int i = 0; i < _iterations; i++)
			writer.write((shuffled[i] == Float.MAX_VALUE ? "" : shuffled[i]) + "," + (rewired[i] == Float.MAX_VALUE ? "" : rewired[i]) + "," + (bipartite[i] == Float.MAX_VALUE ? "" : bipartite[i]) + "\n");
		writer.close();
	}

	/**
	 * Arguments in order: dataset, direction, k, threshold, ratio, algorithm name, iterations.
	 */
	public static final void main(String[] args) throws IOException {
		RandomGraphSizes script = new RandomGraphSizes();

		script._dataset = args[0];
		script._direction = args[1];
		script._k = Integer.parseInt(args[2]);
		script._dysThres = Float.parseFloat(args[3]);
		script._dysRatio = Float.parseFloat(args[4]);
		script._alg = args[5];
		script._iterations = Integer.parseInt(args[6]);
		
		script._lFraction = 0.25f; // Always set to 0.25

		if(script._dataset.equals("ALL")) {
			for(ExpDataset set : ExpDataset.actualValues()) {
				try{
					// In "ALL" mode the ratio from the command line is replaced: 1.25 for these
					// two datasets and 1.4 for all others.
					if(set.equals(ExpDataset.ASGHARZADEH_NEUROBLASTOMA) || set.equals(ExpDataset.PHILLIPS_GLIOMA))
						script._dysRatio = 1.25f;
					else
						script._dysRatio = 1.4f;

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
