package scripts.degas;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import scripts.ScriptBase;
import scripts.cancer.SurvivalCLEAN;
import scripts.cancer.SurvivalCLEAN.ExpDataset;

/** 
 * Compares the module sizes found by DEGAS with and without precomputed diameters for a range of k values
 */
public class DEGASCompare extends ScriptBase {

	// User selected parameters
	public String _dataset; // real dataset to run (or all)
	public String _direction; // direction of dysreguation (UP, DOWN, EITHER)
	// User selected parameters for precomputation
	public int _k; // the neighborhood parameter K
	public int _minK;
	public int _maxK;
	public int _stepK;
	//User slected parameters for dysregulation computation
	public float _dysRatio;
	public float _dysThres;
	// fraction parameter 
	public float _l_fraction;

	public void operate() throws IOException {

		// Each name must match an enum constant, or valueOf throws IllegalArgumentException.
		ExpDataset dataset = SurvivalCLEAN.ExpDataset.valueOf(_dataset);
		IdentifierType idType = SurvivalCLEAN.getIdentifierType(dataset);
		ExtendedDataMatrix expData = SurvivalCLEAN.loadDataset(dataset);
		DysregulationDirection dir = DysregulationDirection.valueOf(_direction);

		
		// initialize the data
		SurvivalCLEAN clean = new SurvivalCLEAN();
		// Must run before clean.species and clean.im are read below.
		clean.init();

		// series names of the dataset
		String[] serParams = SurvivalCLEAN.getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		// collapsed is used only to count conditions for l. The finders get expData, with the
		// identifier conversion set on them.
		ExtendedDataMatrix collapsed = clean.collapseData(expData, idType);	
		
		//compute l 
		int activeConditions = collapsed.getSeriesIndicies(serParams[2]).length;
		// The cast truncates. For example, 10 conditions at fraction 0.25 gives l = 2, not 2.5.
		int l = (int) (_l_fraction * activeConditions);
		
		//run each algorithm with and without precomputed diameters.
		Map<Integer, Map<DegasAlgorithm,ModuleSet[]>> output = new HashMap<Integer,Map<DegasAlgorithm,ModuleSet[]>>();
		// stepK must be positive, or this loop never ends once minK <= maxK. For example, 10..30
		// by 10 runs k = 10, 20, 30.
		for(int k = _minK; k <= _maxK; k += _stepK){
			Map<DegasAlgorithm,ModuleSet[]> modules = new HashMap<DegasAlgorithm,ModuleSet[]>();

			for(DegasAlgorithm alg : DegasAlgorithm.values()) {

				//build a finder with precomputed diameters.				
				System.out.println("Running with: " + alg.toString() + " with precomputed diameters");
				// minK = maxK = k with stepK 1, so each finder searches only the current k.
				DegasFinder finder = new DegasFinder(dataset.toString() + '-' + dir.toString(), // name
						k, // minK
						k, // maxK
						1, // stepK
						l, // l
						0, // cutoff
						_dysThres, // dys p-val
						_dysRatio, // dys ratio
						alg, // algorithm
						50, // numIterations
						dir, // dysregulation direction
						serParams[0],
						serParams[1],
						serParams[2],
						1, // dysregulation tuple
						1, // dysregulation cutoff
						0.05f, // statistical tolerance                        
						true, // precompute diameters
						false, // writeDistances
						false, // findHubs                        
						null,
						null,                         
						DegasFinder.RandomizationAlgorithm.SHUFFLE
						);
				if(idType != null)
					finder.setConversion(
							StandardIdentifierConversions.getConversion(
									clean.species,
									idType,
									IdentifierType.ENTREZ_GENE));
				
				// A failed run is printed and skipped. Whatever getAllModules returns is still
				// stored.
				try{finder.findModules(clean.im, null, expData);
				}catch(Exception e){e.printStackTrace();}
				
				// Slot 0 holds the run with precomputed diameters, slot 1 the run without. The
				// writer below depends on this order.
				modules.put(alg, new ModuleSet[2]);
				modules.get(alg)[0] = finder.getAllModules();
				
				//build a finder without precomputed diameters				
				System.out.println("Running with: " + alg.toString() + " without precomputed diameters");
				finder = new DegasFinder(dataset.toString() + '-' + dir.toString(), // name
						k, // minK
						k, // maxK
						1, // stepK
						l, // l
						0, // cutoff
						_dysThres, // dys p-val
						_dysRatio, // dys ratio
						alg, // algorithm
						50, // numIterations
						dir, // dysregulation direction
						serParams[0],
						serParams[1],
						serParams[2],
						1, // dysregulation tuple
						1, // dysregulation cutoff
						0.05f, // statistical tolerance                        
						false, // precompute diameters
						false, // writeDistances
						false, // findHubs                        
						null,
						null,                         
						DegasFinder.RandomizationAlgorithm.SHUFFLE
						);
				if(idType != null)
					finder.setConversion(
							StandardIdentifierConversions.getConversion(
									clean.species,
									idType,
									IdentifierType.ENTREZ_GENE));
				
				try{finder.findModules(clean.im, null, expData);
				}catch(Exception e){e.printStackTrace();}
				modules.get(alg)[1] = finder.getAllModules();							
			}
			
			output.put(k, modules);
		} // end for k


		BufferedWriter writer =
			new BufferedWriter(
					new FileWriter(
							new File("degas/" + _dataset.toString() + "_" + _direction.toString()+ "_module_sizes.csv")));
		try {
			// For each algorithm, the plain column holds the run without precomputed diameters and the
			// PDC column holds the run with them, matching the write order below.
			writer.write("k,");
			for(DegasAlgorithm key : DegasAlgorithm.values()){
				writer.write(key.toString() + ",");
				writer.write(key.toString() + "PDC" + ",");
			}
			writer.write("\n");

			// Uses the same bounds as the run loop, so every k looked up here is present in output.
			for(int k = _minK; k <= _maxK; k += _stepK){
				writer.write(k + ",");

				for(DegasAlgorithm key : DegasAlgorithm.values()){
					ModuleSet withPDC = output.get(k).get(key)[0];
					ModuleSet withoutPDC = output.get(k).get(key)[1];
				
					// Only the size of the first module of each set is reported.
					if(withoutPDC.size() > 0)
						writer.write(withoutPDC.getModules().get(0).size() + ",");
					else
						writer.write("no module,");
					if(withPDC.size() > 0)
						writer.write(withPDC.getModules().get(0).size() + ",");
					else
						writer.write("no module,");

				
				}
				writer.write("\n");
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Usage: DEGASCompare _dataset _direction _minK _maxK _stepK _dysThres _dysRatio
	 */
	public static final void main(String[] args) throws IOException {

		DEGASCompare script = new DEGASCompare();

		script._dataset = args[0];
		script._direction = args[1];
		script._minK = Integer.parseInt(args[2]);
		script._maxK = Integer.parseInt(args[3]);
		script._stepK = Integer.parseInt(args[4]);
		
		script._dysThres = Float.parseFloat(args[5]);
		script._dysRatio = Float.parseFloat(args[6]);
		// Fixed at 0.25; it has no command-line argument.
		script._l_fraction = 0.25f;

		// explore each of the datasets
		if(script._dataset.equals("ALL")) {
			for(ExpDataset set : SurvivalCLEAN.ExpDataset.actualValues()){
				try{
					// In ALL mode these two datasets use ratio 1.25 and all others 1.4, overriding
					// args[6].
					if(set.equals(ExpDataset.ASGHARZADEH_NEUROBLASTOMA) || 
					   set.equals(ExpDataset.PHILLIPS_GLIOMA)) {
						script._dysRatio = 1.25f;
					} else
						script._dysRatio = 1.4f;
					
					script._dataset = set.name();
					script._direction = "EITHER";
					script.operate();
					
					script._direction = "DOWN";
					script.operate();
					
					script._direction = "UP";
					// An exception in any direction skips the remaining directions of that
					// dataset.
					script.operate();
				} catch(Exception e) {e.printStackTrace();}
			}
		}

		// Also runs after the ALL loop, by then with the last dataset and direction UP.
		script.operate();
	}
}
