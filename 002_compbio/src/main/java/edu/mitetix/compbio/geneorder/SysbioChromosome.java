package edu.mitetix.compbio.geneorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import edu.stanford.genomics.domain.AnnotatedGenome;
import edu.stanford.genomics.domain.Chromosome;
import edu.stanford.genomics.domain.Feature;

	/**
	 * Chromosome of an annotated genome, holding its features in the order they
	 * were added and finding them by name.
	 */
	public class SysbioChromosome implements Chromosome {
		/**
		 * All fields are private, so the only access to them is through the methods below.
		 */
		private AnnotatedGenome _genome;
		private List<Feature> _geneFeatures;
		private String _name;
		private long _length;
		private Map<String, Feature> _geneToFeature;
		
		/**
		 * The length is a long, the same type GenePositionInfo uses for coordinates, so positions
		 * and lengths can be compared without narrowing.
		 */
		public SysbioChromosome(String name, long length, AnnotatedGenome genome) {
			_name = name;
			_length = length;
			_genome = genome;
			initFeatures();
		}
		
		public void initFeatures() {
			_geneFeatures = new ArrayList<Feature>();
			_geneToFeature = new HashMap<String, Feature>();
		}
		
		public void addFeature(Feature feat) {
			// A later feature with the same name replaces the earlier one in the name lookup, but both
			// stay in the feature list.
			_geneFeatures.add(feat);
			_geneToFeature.put(feat.getName(), feat);
		}

		/**
		 * Takes a String key and returns a single Feature, or the value the map lookup gives for
		 * an unknown key.
		 */
		public Feature getFeature(String geneName) {
			return _geneToFeature.get(geneName);
		}

		public String getName() {
			return _name;
		}

		public String getShortDescription() {
			return "Chromosome " + _name;
		}

		public AnnotatedGenome getGenome() {
			return _genome;
		}

		public void setLength(long length) {
			_length = length;
		}

		public long getLength() {
			return _length;
		}

		public List<Feature> getFeatures() {
			return _geneFeatures;
		}
		
		/**
		 * Returns a Set, so a name that appears on several features is listed once.
		 */
		public Set<String> getAllGenes() {
			Set<String> genes = new HashSet<String>();
			for (Feature feat : _geneFeatures) {
				genes.add(feat.getName());
			}
			return genes;
		}
	}
