package edu.mitetix.compbio.geneorder;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.FeatureType;

/**
 * Annotated genome. Its members fail with the compiler's error, since the
 * edu.stanford types they depend on are missing.
 */
public class SysbioAnnotatedGenome {
		private Species _species;
		private GeneDB _vudb;
		private ArrayList<FeatureType> _featureTypes;
		private ArrayList<SysbioChromosome> _chroms;
		private Set<String> _annotTypes;
		private Map<String, SysbioChromosome> _name2chrom;
		private Map<String, SysbioChromosome> _gene2chrom;
		
		public SysbioAnnotatedGenome(Species species, GeneDB db) {
			throw new Error("Unresolved compilation problems: \n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tAnnotatedGenome cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tThe method getAllFeatureTypes() from the type SysbioPositionedFeature refers to the missing type FeatureType\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tFeature cannot be resolved to a type\n\tType mismatch: cannot convert from element type Feature to Feature\n\tFeature cannot be resolved to a type\n\tThe method getFeatures() from the type SysbioChromosome refers to the missing type Feature\n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n");
		}
		
		/**
		 * This is a non-static inner class, so every instance needs an enclosing genome, created
		 * as genome.new ChromosomeNumberComparator(). It implements raw Comparator, so compare
		 * takes Objects with no type check at compile time.
		 */
		public class ChromosomeNumberComparator implements Comparator {
			public ChromosomeNumberComparator() {
				throw new Error("Unresolved compilation problems: \n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tThe import edu.stanford cannot be resolved\n\tAnnotatedGenome cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tThe method getAllFeatureTypes() from the type SysbioPositionedFeature refers to the missing type FeatureType\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tFeature cannot be resolved to a type\n\tType mismatch: cannot convert from element type Feature to Feature\n\tFeature cannot be resolved to a type\n\tThe method getFeatures() from the type SysbioChromosome refers to the missing type Feature\n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n");
			}

			@Override
			public int compare(Object o1, Object o2) {
				throw new Error("Unresolved compilation problem: \n");
			}
		}
		
		protected void initFeatureTypes() {
			throw new Error("Unresolved compilation problems: \n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tThe method getAllFeatureTypes() from the type SysbioPositionedFeature refers to the missing type FeatureType\n");
		}
		
		protected void initAnnotationTypes() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public String getName() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public String getShortDescription() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public Collection getFeatureTypes() {
			throw new Error("Unresolved compilation problem: \n\tFeatureType cannot be resolved to a type\n");
		}

		public List<SysbioChromosome> getChromosomes() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public Set getAnnotationTypes() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public SysbioChromosome getChromosomeForGene(String gene) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public SysbioChromosome getChromosome(String name) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		/**
		 * This overload takes a file name and a compression type. The other overload takes a
		 * reader the caller has already opened.
		 */
		public void readSGDFeatures(String fileName, OutputUtilities.CompressionType compression) throws IOException {
			throw new Error("Unresolved compilation problem: \n");
		}

		public void readSGDFeatures(BufferedReader in) throws IOException {
			throw new Error("Unresolved compilation problems: \n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tFeatureType cannot be resolved to a type\n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n");
		}
		
		protected void determineChromosomeSizes() {
			throw new Error("Unresolved compilation problems: \n\tFeature cannot be resolved to a type\n\tType mismatch: cannot convert from element type Feature to Feature\n\tFeature cannot be resolved to a type\n\tThe method getFeatures() from the type SysbioChromosome refers to the missing type Feature\n");
		}

		/**
		 * byTranscript, annotationFactor and annotation are passed straight through. Callers must
		 * keep the argument order, because three of the parameters share the String type.
		 */
		public void readUCSCFeatures(String fileName, String annotationFactor,
															   String annotation, OutputUtilities.CompressionType compression,
																 boolean byTranscript) throws IOException {
			throw new Error("Unresolved compilation problems: \n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tThe constructor SysbioChromosome(String, long, AnnotatedGenome) refers to the missing type AnnotatedGenome\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n");
		}

		/**
		 * Returns AbstractList instead of List, so callers can depend only on the methods of that
		 * class.
		 */
		public AbstractList<String> getGenesOrderedByDistanceFrom(String geneId, Set<String> genes) {
			throw new Error("Unresolved compilation problems: \n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n");
		}
		
		public Set<String> getAllIds() {
			throw new Error("Unresolved compilation problem: \n");
		}
}
