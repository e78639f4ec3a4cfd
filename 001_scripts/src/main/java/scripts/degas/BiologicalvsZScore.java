/*
 * For each module size k and each DEGAS algorithm, reports the biological score of the module with
 * the lowest size z-score, using shuffle randomization and _iters iterations. operate loads the
 * data and KEGG annotations and runs one DegasFinder per k and algorithm. It collects the module
 * sets in a map keyed by k then algorithm, then writes a CSV grid with one row per k. main reads
 * eight arguments and, for ALL, loops over every dataset and direction on a single instance.
 */
package scripts.degas;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.RandomizationAlgorithm;
import edu.mitetix.compbio.pathway.AnnotationDBManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import scripts.ScriptBase;
import scripts.cancer.SurvivalCLEAN;
import scripts.cancer.SurvivalCLEAN.ExpDataset;

import static scripts.cancer.SurvivalCLEAN.getIdentifierType;
import static scripts.cancer.SurvivalCLEAN.getSeriesNames;
import static scripts.cancer.SurvivalCLEAN.loadDataset;

public class BiologicalvsZScore extends ScriptBase{

	public String _dataset,_direction;
	public int _minK,_maxK,_stepK,_iters;
	public float _dysThres;
	public float _dysRatio;
	public float _lFraction;
	

	public void operate() throws IOException {
		//load the dataset
		ExpDataset dataset = ExpDataset.valueOf(_dataset);
		if(dataset.keggname == null) {
			System.out.println("No associated KEGG pathway");
			return;
		}
		IdentifierType idType = getIdentifierType(dataset);
		ExtendedDataMatrix expData = loadDataset(dataset);
		// The return value is unused; the call only makes an unknown direction string throw before
		// the searches.
		DysregulationDirection.valueOf(_direction);

		SurvivalCLEAN clean = new SurvivalCLEAN();
		clean.init();

		String[] serParams = getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		ExtendedDataMatrix collapsed = clean.collapseData(expData,idType);
		// l counts the series named "Poor" in the collapsed data; with 30 such samples and the
		// 0.25 fraction, 7.5 truncates to l = 7.
		int l = (int)(_lFraction * collapsed.getSeriesIndicies("Poor").length);
		
		AnnotationDBManager paths = initHumanAnnotations(clean.domain);
		paths.restrictToGenes(clean.im.getIdentifiers());

		Map<Integer,Map<DegasAlgorithm,ModuleSet>> output = new HashMap<Integer,Map<DegasAlgorithm,ModuleSet>>();
		// Only SHUFFLE is used, so every cell of the grid comes from the same randomization
		// scheme.
		RandomizationAlgorithm rAlg = RandomizationAlgorithm.SHUFFLE;
		for(int k=_minK;k <= _maxK; k += _stepK) {
			Map<DegasAlgorithm,ModuleSet> modules = new HashMap<DegasAlgorithm,ModuleSet>();
			for(DegasAlgorithm alg : DegasAlgorithm.values()) {
				System.out.println("Running with: "+alg.toString());
				DegasFinder finder = new DegasFinder(dataset.toString()+"biological-vs-zscore",k,k,1,l,_iters,_dysThres,_dysRatio,alg,30,DysregulationDirection.valueOf(_direction),serParams[0],serParams[1],serParams[2],1,1,.05f,true,false,false,paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname),null,rAlg);
				if(idType != null) {
					finder.setConversion(StandardIdentifierConversions.getConversion(clean.species,idType,IdentifierType.ENTREZ_GENE));
				}
				// A failed search is printed and the loop goes on; the finder's module set is
				// still stored, so an empty set shows as no module.
				try {
					finder.findModules(clean.im,null,expData);
				} catch(Exception exc) {
					exc.printStackTrace();
				}
				modules.put(alg,finder.getAllModules());
			}
			output.put(k, modules);
		}

		// The file is opened only after every search has finished, so a run that throws before
		// this point creates no new file.
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("degas/"+_dataset.toString()+"_"+_direction.toString()+"_zscores.csv")));
		writer.write("k,");
		for(DegasAlgorithm key : DegasAlgorithm.values()) {
			writer.write(key.toString()+",");
		}
		writer.write("\n");
		for (int k=_minK; k <= _maxK; k += _stepK) {
			writer.write(k+",");
			for(DegasAlgorithm key : DegasAlgorithm.values()) {
				ModuleSet modules = output.get(k).get(key);
				if(modules.size()==0) {
					writer.write("no module,");
				} else {
					float bestZScore = Float.MAX_VALUE;
					ArrayList<Float> best = new ArrayList<Float>();
					for(Module m : modules.getModules()) {
						// The lowest Size z-score wins: a new minimum resets the tie list and an
						// equal z-score adds to it, so best holds the biological scores of all
						// tied modules.
						if((Float)m.getAttribute("Size z-score") < bestZScore) {
							bestZScore = (Float)m.getAttribute("Size z-score");
							best.clear();
							best.add((Float)m.getAttribute("Biological score"));
						} else if(((Float)m.getAttribute("Size z-score")) == bestZScore) {
							best.add((Float)m.getAttribute("Biological score"));
						}
					}
					// Among tied modules the highest biological score is written: z-scores -2.1,
					// -2.1 and -1.0 with scores 0.3, 0.7 and 0.9 keep [0.3, 0.7] and write 0.7.
					Float max = Float.NEGATIVE_INFINITY;
					for(Float f : best) {
						if(f > max) {
							max = f;
						}
					}
					// max stays negative infinity when best is empty, for instance when every
					// z-score is NaN and both comparisons reject it, or when no biological score
					// exceeds it.
					if(max != Float.NEGATIVE_INFINITY) {
						writer.write(max+",");
					} else {
						writer.write("no module,");
					}
				}
			}
			writer.write("\n");
		}
		writer.close();
	}
	
	public static void main(String[] args) throws IOException {
		BiologicalvsZScore script = new BiologicalvsZScore();
		script._dataset = args[0];
		script._direction = args[1];
		script._minK = Integer.parseInt(args[2]);
		script._maxK = Integer.parseInt(args[3]);
		script._stepK = Integer.parseInt(args[4]);
		script._iters = Integer.parseInt(args[5]);
		script._dysThres = Float.parseFloat(args[6]);
		script._dysRatio = Float.parseFloat(args[7]);	
		script._lFraction = 0.25f;
		
		if(script._dataset.equals("ALL")) {
			for(ExpDataset set : ExpDataset.actualValues()) {
				try {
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
				
				} catch(Exception exc) {
					exc.printStackTrace();
				}
			}	
			return;
		}
		script.operate();
	}

}
