/*
 * Tabulates, for each module size k and each DEGAS algorithm, the best biological score among the
 * modules found for one dataset and direction. operate loads the data and restricts the human KEGG
 * annotations to the network's genes. It then runs a DegasFinder for every k in the range and
 * every algorithm, and stores the module sets in a map keyed by k then algorithm. Finally it
 * writes that map as a CSV grid. main sets the fields from the arguments and can loop over all
 * datasets and directions with one shared instance.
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
import java.util.HashMap;
import java.util.Map;

import scripts.ScriptBase;
import scripts.cancer.SurvivalCLEAN;
import scripts.cancer.SurvivalCLEAN.ExpDataset;

import static scripts.cancer.SurvivalCLEAN.getIdentifierType;
import static scripts.cancer.SurvivalCLEAN.getSeriesNames;
import static scripts.cancer.SurvivalCLEAN.loadDataset;

public class BiologicalScores extends ScriptBase{

	public String _dataset,_direction;
	public int _minK,_maxK,_stepK;
	public float _dysThres;
	public float _dysRatio;
	public float _lFraction;
	

	public void operate() throws IOException {
		//load the dataset
		ExpDataset dataset = ExpDataset.valueOf(_dataset);
		// Datasets without a KEGG pathway name are skipped with a message, because the finder
		// below is given that pathway's annotation set.
		if(dataset.keggname == null) {
			System.out.println("No associated KEGG pathway");
			return;
		}
		IdentifierType idType = getIdentifierType(dataset);
		ExtendedDataMatrix expData = loadDataset(dataset);
		DysregulationDirection dir = DysregulationDirection.valueOf(_direction);

		SurvivalCLEAN clean = new SurvivalCLEAN();
		clean.init();

		String[] serParams = getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		ExtendedDataMatrix collapsed = clean.collapseData(expData,idType);
		int l = (int)(_lFraction * collapsed.getSeriesIndicies(serParams[2]).length);
		
		AnnotationDBManager paths = initHumanAnnotations(clean.domain);
		paths.restrictToGenes(clean.im.getIdentifiers());

		Map<Integer,Map<DegasAlgorithm,ModuleSet>> output = new HashMap<Integer,Map<DegasAlgorithm,ModuleSet>>();
		// _stepK must be positive, or this loop and the one that writes the file never finish.
		for(int k=_minK;k <= _maxK; k += _stepK) {
			Map<DegasAlgorithm,ModuleSet> modules = new HashMap<DegasAlgorithm,ModuleSet>();
			for(DegasAlgorithm alg : DegasAlgorithm.values()) {
				System.out.println("Running with: "+alg.toString());
				DegasFinder finder = new DegasFinder(dataset.toString()+"-"+dir.toString(),k,k,1,l,0,_dysThres,_dysRatio,alg,50,dir,serParams[0],serParams[1],serParams[2],1,1,.05f,true,false,false,paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname),null,RandomizationAlgorithm.SHUFFLE);
				if(idType != null) {
					finder.setConversion(StandardIdentifierConversions.getConversion(clean.species,idType,IdentifierType.ENTREZ_GENE));
				}
				// A failed search is only printed; getAllModules is still stored for that
				// algorithm, and the size check below turns an empty set into "no module".
				try {
					finder.findModules(clean.im,null,expData);
				} catch(Exception exc) {
					exc.printStackTrace();
				}
				modules.put(alg,finder.getAllModules());
			}
			output.put(k, modules);
		}

		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("degas/"+_dataset.toString()+"_"+_direction.toString()+"_biological_scores.csv")));
		try {
			writer.write("k,");
			for(DegasAlgorithm key : DegasAlgorithm.values()) {
				writer.write(key.toString()+",");
			}
			writer.write("\n");
			// The second pass repeats the same k sequence, so every output.get(k) finds a map
			// filled above; the header and each row end with a trailing comma.
			for (int k=_minK; k <= _maxK; k += _stepK) {
				writer.write(k+",");
				for(DegasAlgorithm key : DegasAlgorithm.values()) {
					ModuleSet modules = output.get(k).get(key);
					if(modules.size()==0) {
						writer.write("no module,");
					} else {
						// A lower biological score counts as better: the minimum over all modules
						// is kept, starting from Float.MAX_VALUE.
						float bestScore = Float.MAX_VALUE;
						for(Module m : modules.getModules()) {
							if(((Float)m.getAttribute("Biological score")) < bestScore)
								bestScore = (Float)m.getAttribute("Biological score");
						}
						// bestScore stays at MAX_VALUE when no score compared lower, for example
						// when every score is NaN, and that cell is then written as no module.
						if(bestScore != Float.MAX_VALUE) {
							writer.write(bestScore+",");
						} else {
							writer.write("no module,");
						}
					}
				}
				writer.write("\n");
			}
		} finally {
			writer.close();
		}
	}
	
	public static final void main(String[] args) throws IOException{
		// Arguments are dataset, direction, min k, max k, step k, threshold and ratio; for ALL the
		// ratio argument is overwritten per dataset.
		BiologicalScores script = new BiologicalScores();
		script._dataset = args[0];
		script._direction = args[1];
		script._minK = Integer.parseInt(args[2]);
		script._maxK = Integer.parseInt(args[3]);
		script._stepK = Integer.parseInt(args[4]);
		script._dysThres = Float.parseFloat(args[5]);
		script._dysRatio = Float.parseFloat(args[6]);
		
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
