/*
 * Reads a tab-separated edge list into an InteractionMap and a gene-to-annotation file into a
 * SimpleAnnotationDB, and offers helpers that score node sets against them. checkEnrichment gives
 * each set its smallest hypergeometric tail probability over all annotations and prints the best
 * sets. storeTstats uses countBelow and generatePValThresholds to write, for each score, the share
 * of large clusters under each threshold in a halving series. operate and computeSizePVals throw
 * an Error on every call, so main stops at once.
 */
package scripts;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

			/**
		* Reads a network and an annotation and computes statistics on the annotated sets.
		*/
	public class ex2 {
	
		
		

		/**
		 * Smallest size, inclusive, at which countBelow counts a cluster: a cluster of 3 counts,
		 * while one of 2 does not.
		 */
		private int _largeThreshold = 3;
		
		


		/**
		 * Reads the network
		 * @param filename
		 * @return
		 * @throws IOException
		 */
		public InteractionMap readNetwork(String filename, boolean directed) throws IOException {
			InteractionMap im = new InteractionMap("net");
			BufferedReader br = new BufferedReader(new FileReader(filename));
			String line = br.readLine();
			while (line != null) {
				// The line read before the loop is overwritten here without being parsed, so the
				// first line acts as a header; every later line needs two tab-separated node
				// names.
				line = br.readLine();
				if (line == null) {
					break;
				}
				String[] toks = line.split("\t");
				Interactor interactor1 = im.getOrAddInteractor(toks[0]);
				Interactor interactor2 = im.getOrAddInteractor(toks[1]);
				Interaction interaction = new Interaction("-", interactor1, interactor2, directed);
				im.addInteraction(interaction);
			}
			br.close();
			im.reindexInteractors();
			return im;
		}
		

		/**
		 * Reads the annotation
		 * @param filename
		 * @return
		 * @throws IOException
		 */
		public SimpleAnnotationDB readAnnotation(String filename) throws IOException {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			// Starting from an empty string enters the loop, and unlike readNetwork no header is
			// skipped; each line needs a gene, an annotation id and an annotation name.
			String line = "";
			SimpleAnnotationDB annotDB = new SimpleAnnotationDB("GO");
			while (line != null) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				String[] toks = line.split("\t");
				String gene = toks[0];
				String annotid = toks[1];
				String annotname = toks[2];
				// Sets are looked up by name, so two ids that share a name fall into one set,
				// which keeps the first id seen.
				AnnotationSet annot = annotDB.getAnnotationSet(annotname);
				if (annot == null) {
					annot  = new SimpleAnnotationSet(annotid, annotname);
					annotDB.addAnnotationSet(annot);
				}
				annot.addGene(gene);
			}
			br.close();
			return annotDB;			
		}


		public void operate() throws IOException {
			throw new Error("Unresolved compilation problem: \n\tThe constructor DirectTopologicalConnectivityAnalysis(InteractionMap) is undefined\n");
		}


		public void storeTstats(float[] ts, float[][] pvals, int[][] sizes, int[] largeTotals) throws IOException {
			BufferedWriter bw = new BufferedWriter(new FileWriter("cast_stats.txt"));
			bw.write("Score\t");
			for (int k = 0; k < ts.length; k++) bw.write(ts[k]  + "\t");
			bw.write("\n");
			float[] threses = generatePValThresholds();
			for (int i = 0; i < threses.length; i++) {
				float thres = threses[i];
				bw.write(thres + "\t");
				for (int k = 0; k < ts.length; k++) {
					// Fraction of clusters of size at least _largeThreshold whose p-value lies
					// strictly below the threshold, so 5 of 20 gives 0.25; a zero total yields NaN
					// or Infinity rather than an exception.
					float frac = countBelow(thres, pvals[k], sizes[k]) / ((float)largeTotals[k]);
					bw.write(frac + "\t");
				}
				bw.write("\n");
			}
			bw.close();
			
		}
		

		public int countBelow(float val, float[] vals, int[] sizes) {
			int count = 0;
			for (int k = 0; k < vals.length; k++) {
				if (sizes[k] >= _largeThreshold) {
					if (val > vals[k]) count++;
				}
			}
			return count;
		}
		
		
		public float[] generatePValThresholds() {
			float[] out = new float[200];
			out[0] = 1;
			for (int i = 1; i < out.length; i++) {
				// Each entry halves the previous one, so out[i] is 2^-i; a float cannot hold
				// 2^-150, so entries from index 150 onward are 0.
				out[i] = out[i - 1] / 2;
			}
			return out;
		}


		public void storeCorrelation(float[] enrichPVals, float[] randSizes) throws IOException {
			BufferedWriter bw = new BufferedWriter(new FileWriter("clust_corrs.txt"));
			bw.write("Enrichment p-value\tSize p-value\n");
			for (int k = 0; k < enrichPVals.length; k++) {
				// Rows pair the two arrays by index, so randSizes must be at least as long as
				// enrichPVals.
				bw.write(enrichPVals[k] + "\t" + randSizes[k] + "\n");
			}
			bw.close();
		}
		
		
		
		
		
		


		public float[] computeSizePVals(InteractionMap map, AbstractList labels) {
			throw new Error("Unresolved compilation problem: \n\tThe constructor RandomRewirer(FastMaskedGraph) is undefined\n");
		}


		public int countAbove(int size, int[] sizes) {
			int count = 0;
			for (int k = 0; k < sizes.length; k++) {
				if (sizes[k] > size) count++;
			}
			return count;
		}
		
		
		
		
		public SimilarityMatrix generateSimilarityMatrix(FastMaskedGraph fmg ) {
			SimilarityMatrix outMat  = new SimilarityMatrix(Arrays.asList(fmg.getNodes()));
			for (int i = 0; i < fmg.sizeNodes(); i++) {
				// Index i serves both the graph and the matrix, whose rows follow getNodes order;
				// each neighbour pair and the diagonal are set to 1, and other cells keep their
				// starting values.
				int[] neis = fmg.getNeis(i);
				for (int k = 0; k < neis.length; k++) {
					outMat.setSimilarity(i, neis[k], 1.0f);
				}
				outMat.setSimilarity(i, i, 1.0f);
			}
			return outMat;
		}
		
		
		
		
		

		/**
		 * Checks enrichment in annotations of scored labelings
		 * @param annots
		 * @param sets
		 * @param top
		 * @return
		 */
		public float[] checkEnrichment(AnnotationDB annots, AbstractList sets, int top) {
			Iterator setIterator = sets.iterator();
			float[] scores = new float[sets.size()];
			float[] outScores = new float[sets.size()];
			AnnotationSet[] topRanked = new AnnotationSet[sets.size()];
			int totalGenes = annots.sizeGenes();
			AnnotationSet[] annotArr = new AnnotationSet[annots.sizeAnnotations()];
			// annotArr is filled in the same getAnnotationSets order that annotIterator walks
			// below, so count indexes into it.
			annots.getAnnotationSets().toArray(annotArr);
			int cCount = 0;
			while (setIterator.hasNext()) {
				Set complex = (Set) setIterator.next();
				HashSet names = new HashSet();
				for (Iterator complexIterator = complex.iterator(); complexIterator.hasNext();) {
					Interactor interactor = (Interactor) complexIterator.next();
					names.add(interactor.getIdentifier());

				}
				float[] pvals = new float[annots.sizeAnnotations()];
				int count = 0;
				Iterator annotIterator = annots.getAnnotationSets().iterator();
				// Starting at 2, above the 1 given to annotations with no overlap, lets minK point
				// at an annotation whenever at least one exists.
				float minPVal = 2;
				int minK = -1;
				while (annotIterator.hasNext()) {
					AnnotationSet annot = (AnnotationSet) annotIterator.next();
					int countIn = annot.countGenesFrom(names);
					float pval = 1;
					// The arguments are total genes, annotation size, set size and overlap;
					// annotations that share no gene keep 1 without calling TailProbs.
					if (countIn > 0) pval = (float)TailProbs.probHyperGeometric(totalGenes, annot.size(), complex.size(), countIn);
					pvals[count] = pval;
					if (pval < minPVal) {
						minPVal = pval;
						minK = count;
					}
					count++;
				}
				scores[cCount] = minPVal;
				// outScores keeps the minima in input order, whatever sortWithRanks does to
				// scores.
				outScores[cCount] = minPVal;
				topRanked[cCount] = annotArr[minK];
				cCount++;
			} 
			int[] ranks = VecCalc.sortWithRanks(scores);
			// top must not exceed the number of sets; ranks[k] is used as the index into both sets
			// and topRanked.
			for (int k = 0; k < top; k++) {
				Set complex = (Set) sets.get(ranks[k]);
				System.out.println(topRanked[ranks[k]].getAccession() + "\t" + topRanked[ranks[k]].getTitle() + "\t" + scores[k] + "\t" + complex.size() + "\t" + complex.toString());
			}
			return outScores;
		}
		
		
	

		public static void main(String[] args) throws IOException {
			ex2 script = new ex2();
			script.operate();
		}
	}
