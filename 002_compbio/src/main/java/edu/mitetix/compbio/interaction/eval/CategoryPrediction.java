/*
 * Predicts categories for genes from module enrichment. Each category of a module's enrichment of
 * the configured type must pass both the p-value and coverage cutoffs. It is then assigned to the
 * module's members that lack it and that appear in topredict. Predictions from all modules are
 * merged into one map from gene to its set of categories.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.interaction.EnrichmentData;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CategoryPrediction {
	private float _minCoverage;
	private float _maxPval;
	private Module.EnrichmentType _enrichType;
	
	public CategoryPrediction(Module.EnrichmentType enrichType, float minCoverage, float maxPVal){
		this._enrichType = enrichType;
		_minCoverage = minCoverage;
		_maxPval = maxPVal;
	}
	
	public Map predict(ModuleSet sa, Collection topredict){
		Map<String,Set<String>> predictions = new HashMap<String,Set<String>>();
		Iterator moduleIterator = sa.getModules().iterator();
		while(moduleIterator.hasNext()){
			Module module = (Module) moduleIterator.next();
			EnrichmentData enrich = (EnrichmentData) module.getEnrichmentData(_enrichType);
			for (int cat = 0; cat < enrich.sizeCategories(); cat++){
				String category = enrich.getCategory(cat);
				double pval = enrich.getPValue(cat);
				// The check is strict, so a p-value equal to _maxPval is still used.
				if (pval > _maxPval)
					continue;
				// Coverage is the share of module members annotated with the category. For
				// example, 6 of 20 members gives 0.3, which must strictly exceed _minCoverage.
				float coverage = (float) enrich.getGeneIds(category).size()/module.size();
				if (coverage > _minCoverage){
					// The candidates are the module members minus those already annotated with the
					// category, narrowed to the genes asked about.
					HashSet<String> predicted = new HashSet<String>(module.getNodeIdentifiers());
					predicted.removeAll(enrich.getGeneIds(category));
					predicted.retainAll(topredict);
					if (predicted.isEmpty())
						continue;
					Iterator geneIterator = predicted.iterator();
					while (geneIterator.hasNext()){
						String gene = (String) geneIterator.next();
						if (!predictions.containsKey(gene))
							predictions.put(gene, new HashSet<String>());
						predictions.get(gene).add(category);
					}
				}
			}
			
		}
		return predictions;
	}
	
}
