/*
 * Compares, for one dataset and direction, each module's biological score with its size p-value
 * under every randomization scheme except ALL. operate loads the data and KEGG annotations. It
 * then runs one DegasFinder per scheme over the whole k range, with _iters iterations and the
 * algorithm named in _alg, and keeps each scheme's module set. The pairs are then written scheme
 * by scheme. main reads nine arguments and, for ALL, reruns operate on one instance for every
 * dataset and direction.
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

public class BiologicalvsPValue extends ScriptBase{

	public String _dataset,_direction;
	public int _minK,_maxK,_stepK,_iters;
	public float _dysThres;
	public float _dysRatio;
	public float _lFraction;
	public String _alg;
	
	public void operate() throws IOException {
		//load the dataset
		ExpDataset dataset = ExpDataset.valueOf(_dataset);
		if(dataset.keggname == null) {
			System.out.println("No associated KEGG pathway");
			return;
		}
		IdentifierType idType = getIdentifierType(dataset);
		ExtendedDataMatrix expData = loadDataset(dataset);
		// The result is discarded; the call only makes a bad direction string throw
		// IllegalArgumentException before the SurvivalCLEAN setup and any search.
		DysregulationDirection.valueOf(_direction);

		SurvivalCLEAN clean = new SurvivalCLEAN();
		clean.init();

		String[] serParams = getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		ExtendedDataMatrix collapsed = clean.collapseData(expData,idType);
		// Here l is sized from the series literally named "Poor" rather than from the third name
		// returned by getSeriesNames.
		int l = (int)(_lFraction * collapsed.getSeriesIndicies("Poor").length);
		
		AnnotationDBManager paths = initHumanAnnotations(clean.domain);
		paths.restrictToGenes(clean.im.getIdentifiers());

		Map<RandomizationAlgorithm,ModuleSet> randZScores = new HashMap<RandomizationAlgorithm,ModuleSet>();
		for(RandomizationAlgorithm rAlg : RandomizationAlgorithm.values()) {
			// ALL is skipped here and again in the writer, so both loops cover the same schemes
			// and randZScores.get finds an entry for each.
			if(rAlg.equals(RandomizationAlgorithm.ALL)) {
				continue;
			}
			// The full k range and step go to one finder, and failures of findModules are not
			// caught here, so they end this operate call.
			DegasFinder finder = new DegasFinder(dataset.toString()+"biological-vs-pvalue",_minK,_maxK,_stepK,l,_iters,_dysThres,_dysRatio,DegasAlgorithm.valueOf(_alg),30,DysregulationDirection.valueOf(_direction),serParams[0],serParams[1],serParams[2],1,1,.05f,true,false,false,paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname),null,rAlg);
			if(idType != null) {
				finder.setConversion(StandardIdentifierConversions.getConversion(clean.species,idType,IdentifierType.ENTREZ_GENE));
			}
			finder.findModules(clean.im,null,expData);

			ModuleSet sm = finder.getAllModules();
			randZScores.put(rAlg,sm);
		}

		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("degas/"+_dataset.toString()+"_"+_direction.toString()+"_pvalues.csv")));

		for(RandomizationAlgorithm rAlg : RandomizationAlgorithm.values()) {
			if(rAlg.equals(RandomizationAlgorithm.ALL))
				continue;
			// Output is two lines per scheme: its str label, then each module's Biological score
			// and Size p-value, each value followed by a comma, in getModules order.
			writer.write(rAlg.str+"\n");
			for(Module m : randZScores.get(rAlg).getModules()) {
				writer.write(m.getAttribute("Biological score")+",");
				writer.write(m.getAttribute("Size p-value")+",");
			}
			writer.write("\n");
		}

		writer.close();
	}

	public static void main(String[] args) throws IOException {
		BiologicalvsPValue script = new BiologicalvsPValue();
		script._dataset = args[0];
		script._direction = args[1];
		script._minK = Integer.parseInt(args[2]);
		script._maxK = Integer.parseInt(args[3]);
		script._stepK = Integer.parseInt(args[4]);
		script._iters = Integer.parseInt(args[5]);
		script._dysThres = Float.parseFloat(args[6]);
		script._dysRatio = Float.parseFloat(args[7]);
		script._alg = args[8];
		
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
					// By now _dataset holds set.name() and _direction holds the direction whose
					// run threw; the dataset's later directions are skipped.
					System.err.println("Run failed for "+script._dataset+" "+script._direction);
					exc.printStackTrace();
				}
			}	
			return;
		}
		script.operate();
	}
	

}
