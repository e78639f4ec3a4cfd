package edu.mitetix.compbio.geneorder;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import edu.stanford.genomics.domain.AnnotatedGenome;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.FeatureType;

/**
 * Annotated genome: the chromosomes of a species with their gene, miRNA and centromere features,
 * read from SGD or UCSC annotation files and annotated from a gene database.
 */
public class SysbioAnnotatedGenome implements AnnotatedGenome {
		private Species _species;
		private GeneDB _vudb;
		private ArrayList<FeatureType> _featureTypes;
		private ArrayList<SysbioChromosome> _chroms;
		private Set<String> _annotTypes;
		private Map<String, SysbioChromosome> _name2chrom;
		private Map<String, SysbioChromosome> _gene2chrom;
		
		public SysbioAnnotatedGenome(Species species, GeneDB db) {
			_species = species;
			_vudb = db;
			_chroms = new ArrayList<SysbioChromosome>();
			_name2chrom = new HashMap<String, SysbioChromosome>();
			_gene2chrom = new HashMap<String, SysbioChromosome>();
			initFeatureTypes();
			initAnnotationTypes();
		}
		
		/**
		 * This is a non-static inner class, so every instance needs an enclosing genome, created
		 * as genome.new ChromosomeNumberComparator(). It implements raw Comparator, so compare
		 * takes Objects with no type check at compile time.
		 */
		public class ChromosomeNumberComparator implements Comparator {
			public ChromosomeNumberComparator() {
				// Holds no state of its own; it only needs its enclosing genome.
				super();
			}

			@Override
			public int compare(Object o1, Object o2) {
				// Numbered chromosomes ("chr2", "10") come first in numeric order, then the others
				// ("chrX", "mitochondrion") by name.
				String name1 = ((SysbioChromosome) o1).getName();
				String name2 = ((SysbioChromosome) o2).getName();
				int num1 = getNumber(name1);
				int num2 = getNumber(name2);
				if (num1 >= 0 && num2 >= 0) return Integer.compare(num1, num2);
				if (num1 >= 0) return -1;
				if (num2 >= 0) return 1;
				return name1.compareTo(name2);
			}

			/**
			 * The number of a chromosome name, with any "chr" prefix dropped, or -1 if it is not a
			 * number.
			 */
			private int getNumber(String name) {
				String num = name.startsWith("chr") ? name.substring(3) : name;
				if (num.isEmpty() || !num.chars().allMatch(Character::isDigit)) return -1;
				return Integer.parseInt(num);
			}
		}
		
		protected void initFeatureTypes() {
			_featureTypes = new ArrayList<FeatureType>(SysbioPositionedFeature.getAllFeatureTypes());
		}
		
		protected void initAnnotationTypes() {
			// The names of all annotations the features carry; empty until features are read.
			_annotTypes = new HashSet<String>();
			for (SysbioChromosome chrom : _chroms) {
				for (Feature feat : chrom.getFeatures()) {
					_annotTypes.addAll(feat.getAnnotations().keySet());
				}
			}
		}
		
		public String getName() {
			return _species.getName();
		}

		public String getShortDescription() {
			return _species.getName() + " (" + _chroms.size() + " chromosomes)";
		}

		public Collection getFeatureTypes() {
			return _featureTypes;
		}

		public List<SysbioChromosome> getChromosomes() {
			return _chroms;
		}

		public Set getAnnotationTypes() {
			return _annotTypes;
		}
		
		public SysbioChromosome getChromosomeForGene(String gene) {
			return _gene2chrom.get(gene);
		}
		
		public SysbioChromosome getChromosome(String name) {
			return _name2chrom.get(name);
		}
		
		/**
		 * This overload takes a file name and a compression type. The other overload takes a
		 * reader the caller has already opened.
		 */
		public void readSGDFeatures(String fileName, OutputUtilities.CompressionType compression) throws IOException {
			BufferedReader in = OutputUtilities.openInput(fileName, compression);
			readSGDFeatures(in);
			in.close();
		}

		public void readSGDFeatures(BufferedReader in) throws IOException {
			// SGD_features.tab columns: 1 feature type, 3 feature name, 8 chromosome, 9 start, 10 stop,
			// 11 strand (W or C). ORFs become gene features and centromeres centromere features; other
			// rows are skipped. On the C strand the start is the larger coordinate, so the two are
			// ordered here.
			String line = in.readLine();
			while (line != null) {
				String[] toks = line.split("\t");
				FeatureType type = null;
				if (toks.length > 11 && toks[1].equals("ORF")) {
					type = SysbioPositionedFeature.geneFeatureType;
				} else if (toks.length > 11 && toks[1].equals("centromere")) {
					type = SysbioPositionedFeature.centromereFeatureType;
				}
				if (type != null) {
					SysbioChromosome chrom = obtainChromosome(toks[8]);
					long start = Long.parseLong(toks[9]);
					long end = Long.parseLong(toks[10]);
					GenePositionInfo pos = new GenePositionInfo(chrom.getName(), Math.min(start, end),
							Math.max(start, end), toks[11].charAt(0));
					addFeature(chrom, new SysbioPositionedFeature(chrom, type, toks[3], pos, _vudb));
				}
				line = in.readLine();
			}
			finishReading();
		}
		
		protected void determineChromosomeSizes() {
			// A chromosome is taken to end where its last feature ends.
			for (SysbioChromosome chrom : _chroms) {
				long length = chrom.getLength();
				for (Feature feat : chrom.getFeatures()) {
					length = Math.max(length, feat.getEndPosition());
				}
				chrom.setLength(length);
			}
		}

		/**
		 * byTranscript, geneTableFileName and annotation are passed straight through. Callers must
		 * keep the argument order, because three of the parameters share the String type.
		 */
		public void readUCSCFeatures(String fileName, String geneTableFileName,
															   String annotation, OutputUtilities.CompressionType compression,
																 boolean byTranscript) throws IOException {
			// fileName maps transcripts to genes (columns 1 and 2, as TranslationUtilities reads it).
			// geneTableFileName is the UCSC gene table: a header line, then rows of transcript name,
			// chromosome, strand, transcription start and end. annotation, which may be null, is the UCSC
			// miRNA table: a header line, then rows of bin, chromosome, start, end, name, score, strand.
			// Transcripts with no gene in the mapping are skipped. With byTranscript every transcript is a
			// feature of its own, named by its gene; otherwise a gene is one feature spanning its
			// transcripts on the chromosome where it is first found.
			Map<String, String> transcript2gene = TranslationUtilities.loadMapping(fileName, compression);
			Map<String, GenePositionInfo> genePositions = new LinkedHashMap<String, GenePositionInfo>();
			BufferedReader in = OutputUtilities.openInput(geneTableFileName, compression);
			String line = in.readLine();
			line = in.readLine();
			while (line != null) {
				String[] toks = line.split("\t");
				String gene = transcript2gene.get(toks[0]);
				if (gene != null) {
					GenePositionInfo pos = new GenePositionInfo(toks[1], Long.parseLong(toks[3]),
							Long.parseLong(toks[4]), toks[2].charAt(0));
					GenePositionInfo prev = genePositions.get(gene);
					if (byTranscript) {
						SysbioChromosome chrom = obtainChromosome(pos.getChromosome());
						addFeature(chrom, new SysbioPositionedFeature(chrom, SysbioPositionedFeature.geneFeatureType, gene, pos, _vudb));
					} else if (prev == null) {
						genePositions.put(gene, pos);
					} else if (prev.getChromosome().equals(pos.getChromosome())) {
						genePositions.put(gene, new GenePositionInfo(prev.getChromosome(),
								Math.min(prev.getStart(), pos.getStart()), Math.max(prev.getEnd(), pos.getEnd()),
								prev.getOrientation()));
					}
				}
				line = in.readLine();
			}
			in.close();
			for (Map.Entry<String, GenePositionInfo> entry : genePositions.entrySet()) {
				SysbioChromosome chrom = obtainChromosome(entry.getValue().getChromosome());
				addFeature(chrom, new SysbioPositionedFeature(chrom, SysbioPositionedFeature.geneFeatureType,
						entry.getKey(), entry.getValue(), _vudb));
			}

			if (annotation != null) {
				in = OutputUtilities.openInput(annotation, compression);
				line = in.readLine();
				line = in.readLine();
				while (line != null) {
					String[] toks = line.split("\t");
					SysbioChromosome chrom = obtainChromosome(toks[1]);
					GenePositionInfo pos = new GenePositionInfo(chrom.getName(), Long.parseLong(toks[2]),
							Long.parseLong(toks[3]), toks[6].charAt(0));
					addFeature(chrom, new SysbioPositionedFeature(chrom, SysbioPositionedFeature.miRNAFeatureType, toks[4], pos, _vudb));
					line = in.readLine();
				}
				in.close();
			}
			finishReading();
		}

		/**
		 * Returns AbstractList instead of List, so callers can depend only on the methods of that
		 * class.
		 */
		public AbstractList<String> getGenesOrderedByDistanceFrom(String geneId, Set<String> genes) {
			// Orders the other genes on the chromosome of geneId by the distance of their start from its
			// start, nearest first, leaving out the genes in the given set. Returns null for a gene that
			// is not in this genome.
			final SysbioChromosome chrom = _gene2chrom.get(geneId);
			if (chrom == null) {
				return null;
			}
			final long center = chrom.getFeature(geneId).getStartPosition();
			AbstractList<String> ordered = new ArrayList<String>();
			for (String gene : chrom.getAllGenes()) {
				if (!gene.equals(geneId) && !genes.contains(gene)) {
					ordered.add(gene);
				}
			}
			Collections.sort(ordered, new Comparator<String>() {
				public int compare(String g1, String g2) {
					long d1 = Math.abs(chrom.getFeature(g1).getStartPosition() - center);
					long d2 = Math.abs(chrom.getFeature(g2).getStartPosition() - center);
					return Long.compare(d1, d2);
				}
			});
			return ordered;
		}
		
		public Set<String> getAllIds() {
			return new HashSet<String>(_gene2chrom.keySet());
		}
		
		/**
		 * Returns the chromosome of that name, adding a new, empty one if there is none yet. Its
		 * length is set by determineChromosomeSizes once reading is done.
		 */
		private SysbioChromosome obtainChromosome(String name) {
			SysbioChromosome chrom = _name2chrom.get(name);
			if (chrom == null) {
				chrom = new SysbioChromosome(name, 0, this);
				_chroms.add(chrom);
				_name2chrom.put(name, chrom);
			}
			return chrom;
		}
		
		private void addFeature(SysbioChromosome chrom, Feature feat) {
			chrom.addFeature(feat);
			_gene2chrom.put(feat.getName(), chrom);
		}
		
		/**
		 * Sizes the chromosomes, sorts them by number and collects the annotation types, after
		 * features have been read.
		 */
		private void finishReading() {
			determineChromosomeSizes();
			Collections.sort(_chroms, new ChromosomeNumberComparator());
			initAnnotationTypes();
		}
}
