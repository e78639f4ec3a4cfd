package edu.mitetix.compbio.geneorder;

import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.Feature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A dataset that marks features of an annotated genome with the value 1: all of them, or those
 * whose names are in a given set of genes. Subclasses fill the map with other values by
 * overriding initializeValues.
 */
public class TrivialDataset implements Dataset {

	protected SysbioAnnotatedGenome genome = null;
	protected String name = null;
	/** Feature to value; features with no entry have no value in this dataset. */
	protected Map<Feature, Double> map = null;
	/** The genes to mark, or null to mark every feature. */
	private Set<String> _genes = null;

	/**
	 * For subclasses, which set genome and name and then call initializeValues themselves.
	 */
	protected TrivialDataset() {
	}

	/**
	 * A dataset marking every feature of the genome.
	 */
	public TrivialDataset(String name, SysbioAnnotatedGenome genome) {
		this.name = name;
		this.genome = genome;
		initializeValues();
	}

	/**
	 * A dataset marking the features of the genome named by the given genes. The values are
	 * taken from the genome as it is now.
	 */
	public TrivialDataset(String name, SysbioAnnotatedGenome genome, Set<String> genes) {
		this.name = name;
		this.genome = genome;
		_genes = genes;
		initializeValues();
	}

	/**
	 * Builds the map of values from the features of the genome.
	 */
	public void initializeValues() {
		map = new HashMap<Feature, Double>();
		for (SysbioChromosome ch : genome.getChromosomes()) {
			for (Feature f : ch.getFeatures()) {
				if (_genes == null || _genes.contains(f.getName())) {
					map.put(f, 1.0);
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public Double getValue(Feature feature) {
		return map.get(feature);
	}
}
