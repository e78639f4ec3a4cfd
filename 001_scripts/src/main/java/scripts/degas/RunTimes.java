/*
 * Times one complete DEGAS run, including loading the data, the network and the pathway
 * annotations, and writes the elapsed milliseconds to a text file under degas/. Datasets with no
 * KEGG pathway name are skipped and no file is written for them. main fills the fields from the
 * arguments. In "ALL" mode it runs every dataset in the UP, DOWN and EITHER directions, with a
 * ratio chosen per dataset.
 */
package scripts.degas;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.RandomizationAlgorithm;
import edu.mitetix.compbio.pathway.AnnotationDBManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import scripts.ScriptBase;
import scripts.cancer.SurvivalCLEAN;
import scripts.cancer.SurvivalCLEAN.ExpDataset;

public class RunTimes extends ScriptBase {
	public String _dataset;

	public String _direction;
	
	public int _k;
	
	public float _dysThres;
	
	public float _dysRatio;
	
	public float _lFraction;
	
	public DegasAlgorithm _alg;
	
	
	public void operate() throws IOException {
		// The clock starts before loading, so the reported time includes all setup as well as
		// module finding.
		long startTime = System.currentTimeMillis();
		ExpDataset dataset = ExpDataset.valueOf(_dataset);

		if(dataset.keggname == null) {
			System.out.println("No associated KEGG pathway");
			return;
		}
		IdentifierType idType = SurvivalCLEAN.getIdentifierType(dataset);
		ExtendedDataMatrix expData = SurvivalCLEAN.loadDataset(dataset);
		DysregulationDirection dir = DysregulationDirection.valueOf(_direction);

		SurvivalCLEAN clean = new SurvivalCLEAN();
		clean.init();
		String[] serParams = SurvivalCLEAN.getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		ExtendedDataMatrix collapsed = clean.collapseData(expData,idType);
		// Here l is based on the serParams[2] series, not on a series named "Poor".
		int l = (int)(_lFraction * collapsed.getSeriesIndicies(serParams[2]).length);

		// Load the pathway annotations, restricted to the genes in the network
		AnnotationDBManager paths = initHumanAnnotations(clean.domain);
		paths.restrictToGenes(clean.im.getIdentifiers());

		// The KEGG annotation set named by the dataset is passed to the finder along with a
		// randomization setting of 10.
		DegasFinder finder = new DegasFinder(dataset.toString() + "-" + dir.toString(), _k, _k, 1, l, 10, _dysThres, _dysRatio, _alg, 50, dir, serParams[0], serParams[1], serParams[2], 1, 1, 0.05f, true, false, false, paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), null, RandomizationAlgorithm.SHUFFLE);
		finder.findModules(clean.im,null,expData);
		long stopTime = System.currentTimeMillis();

		// The file name holds only dataset, direction and k. Runs that differ only in algorithm or
		// ratio therefore write to the same file.
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("degas/" + _dataset.toString() + "_" + _direction.toString() + "_" + _k + "_runtime.txt")));
		writer.write(stopTime - startTime + "");
		writer.close();
	}

	/**
	 * The threshold, ratio and algorithm are read from argument positions 5, 6 and 7; positions 3
	 * and 4 are not read.
	 */
	public static final void main(String[] args) throws IOException {
		RunTimes script = new RunTimes();

		script._dataset = args[0];
		script._direction = args[1];
		script._k = Integer.parseInt(args[2]);
		script._dysThres = Float.parseFloat(args[5]);
		script._dysRatio = Float.parseFloat(args[6]);
		script._alg = DegasAlgorithm.valueOf(args[7]);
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
					script._direction = "EITHER";
					script.operate();
				}
				catch(Exception e) {e.printStackTrace();}
			}
		} else
			script.operate();
	}
}
