/*
 * Runs one DEGAS module search for a dataset and dysregulation direction, then saves the per-seed
 * values the finder keeps in bestSeeds. operate reads the public fields, loads and collapses the
 * expression data only to size l, builds a DegasFinder pinned to a single k, searches the
 * SurvivalCLEAN interaction network, then writes the map. main fills the fields from the command
 * line and either calls operate once or, for "ALL", reuses the same instance across every dataset
 * and all three directions.
 */
package scripts.degas;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Interactor;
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

import static scripts.cancer.SurvivalCLEAN.getIdentifierType;
import static scripts.cancer.SurvivalCLEAN.getSeriesNames;
import static scripts.cancer.SurvivalCLEAN.loadDataset;

public class BestSeeds extends ScriptBase{
	
	public String _dataset,_direction;
	public int _k;
	public float _dysThres;
	public float _dysRatio;
	public float _lFraction;
	public DegasAlgorithm _alg;

	public void operate() throws IOException {
		ExpDataset dataset = ExpDataset.valueOf(_dataset);
		
		//load the dataset
		IdentifierType idType = getIdentifierType(dataset);
		ExtendedDataMatrix expData = loadDataset(dataset);
		DysregulationDirection dir = DysregulationDirection.valueOf(_direction);

		SurvivalCLEAN clean = new SurvivalCLEAN();
		clean.init();

		String[] serParams = getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		ExtendedDataMatrix collapsed = clean.collapseData(expData,idType);
		// l is a quarter (from _lFraction) of the sample count in the third series name; the cast
		// truncates, so 42 samples gives 10.5 and l = 10.
		int l = (int)(_lFraction * collapsed.getSeriesIndicies(serParams[2]).length);

		
		// _k fills both k positions with step 1, so only one module size is searched; where
		// BiologicalvsPValue builds its finder, these positions carry min k, max k and step.
		DegasFinder finder = new DegasFinder(dataset.toString()+"-"+dir.toString(),_k,_k,1,l,0,_dysThres,_dysRatio,_alg,50,dir,serParams[0],serParams[1],serParams[2],1,1,.05f,true,false,false,null,null,RandomizationAlgorithm.SHUFFLE);
		if(idType != null) {
			finder.setConversion(StandardIdentifierConversions.getConversion(clean.species,idType,IdentifierType.ENTREZ_GENE));
		}
		// The search gets the uncollapsed expData; the collapsed copy only supplied the sample
		// count for l.
		finder.findModules(clean.im,null,expData);

		// Writes one "seed value" line per bestSeeds entry; the degas directory must already
		// exist, since FileWriter does not create it.
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("degas/"+dataset+"_"+dir+"_"+_k+"_bestseeds.txt")));
		try {
			for(Interactor n : finder.bestSeeds.keySet()) {
				writer.write(n+" "+finder.bestSeeds.get(n)+"\n");
			}
		} finally {
			writer.close();
		}
	}

	public static final void main(String[] args) throws IOException{
		BestSeeds script = new BestSeeds();
		script._dataset = args[0];
		script._direction = args[1];
		script._k = Integer.parseInt(args[2]);
		script._dysThres = Float.parseFloat(args[3]);
		script._dysRatio = Float.parseFloat(args[4]);
		script._alg = DegasAlgorithm.valueOf(args[5]);
		
		script._lFraction = 0.25f;
		
		if(script._dataset.equals("ALL")) {
			for(ExpDataset set : ExpDataset.actualValues()) {
				try {
					// In ALL mode the ratio from args[4] is replaced per dataset: 1.25 for these
					// two, 1.4 for the rest.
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
					System.err.println("Run failed for dataset " + set.name() + ", direction " + script._direction);
					exc.printStackTrace();
				}
			}	
			return;
		}
		script.operate();
	}

}
