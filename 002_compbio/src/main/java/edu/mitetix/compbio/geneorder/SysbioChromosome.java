package edu.mitetix.compbio.geneorder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AnnotatedGenome;
import unnamed.Feature;

	/**
	 * Chromosome of an annotated genome. Its members fail with the compiler's
	 * error, since the edu.stanford types they depend on are missing.
	 */
	public class SysbioChromosome {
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
			throw new Error("Unresolved compilation problems: \n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tThe type Chromosome cannot be a superinterface of SysbioChromosome; a superinterface must be an interface\n\tAnnotatedGenome cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tAnnotatedGenome cannot be resolved to a type\n\tAnnotatedGenome cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tAnnotatedGenome cannot be resolved to a type\n\tAnnotatedGenome cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n");
		}
		
		public void initFeatures() {
			throw new Error("Unresolved compilation problems: \n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n");
		}
		
		public void addFeature(Feature feat) {
			throw new Error("Unresolved compilation problems: \n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n");
		}

		/**
		 * Takes a String key and returns a single Feature, or the value the map lookup gives for
		 * an unknown key.
		 */
		public Feature getFeature(String geneName) {
			throw new Error("Unresolved compilation problems: \n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n");
		}

		public String getName() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public String getShortDescription() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public AnnotatedGenome getGenome() {
			throw new Error("Unresolved compilation problems: \n\tAnnotatedGenome cannot be resolved to a type\n\tAnnotatedGenome cannot be resolved to a type\n");
		}

		public void setLength(long length) {
			throw new Error("Unresolved compilation problem: \n");
		}

		public long getLength() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public List<Feature> getFeatures() {
			throw new Error("Unresolved compilation problems: \n\tFeature cannot be resolved to a type\n\tFeature cannot be resolved to a type\n");
		}
		
		/**
		 * Returns a Set, so a name that appears on several features is listed once.
		 */
		public Set<String> getAllGenes() {
			throw new Error("Unresolved compilation problem: \n\tFeature cannot be resolved to a type\n");
		}
	}
