/*
 * Ranks annotation sets by how much shortest paths among their members lengthen once edges
 * touching the group genes are reweighted by prob. It builds a weighted all-pairs matrix, runs
 * Dijkstra from each member of a considered set that is not in the group, and stores the results
 * in withoutShortest. Each set's new average distance is then compared with its average from
 * origShortest, which must already be filled. Sets with too few direct targets get a
 * hypergeometic-based score instead.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.AverageShortestPathCoefficient;
import edu.mitetix.compbio.interaction.algo.ShortestPaths;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.HashedHypergeometic;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NetWeightedDistruptionFunctionRanker extends AbstractNetworkDisruptionFunctionRanker {
	float prob = Float.NaN;
	
	public NetWeightedDistruptionFunctionRanker(AnnotationDB annot, InteractionMap im, int minDirectTargets, float prob) {
		super(annot,im,minDirectTargets);
		this.prob = prob;
	}
	
	@Override
	public String getName() {
		return "Network weighted disruption ranker";
	}
	
	@Override
	public void rankAnnotations(Set<String> bgSet, AbstractList<AnnotationSet> considered, AbstractList<String> sortedAnnots) {
		
		this.sortedScores = new ArrayList<Double>();
		this.sortedOverlaps = new ArrayList<Integer>();
		
		AverageShortestPathCoefficient aspc = new  AverageShortestPathCoefficient();
		aspc.setGraph(im);

		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Double> scores = new ArrayList<Double>();
		AbstractList<Integer> overlaps = new ArrayList<Integer>();
		int count=0;
		// All the relevant nodes for computing shortest distances.
		Set<Interactor> relevant = new HashSet<Interactor>();

		for (AnnotationSet as: considered) {
			// which genes are here?
			relevant.addAll(im.getNodes(as.getGenes()));

		}

		// The genes in the group themselves can't help us anyway
		relevant.removeAll(im.getNodes(this.genes));
		
		// Edge weights: edges touching a group gene get weight prob, others weight 1
		float[][] w = new float[im.sizeInteractors()][im.sizeInteractors()];


		// The matrix is indexed by getIndex(), so every node index must lie below
		// sizeInteractors(). Pairs without an edge stay infinite, and each node is at distance 0
		// from itself.
		for (int k=0; k<w.length; k++) {
			Arrays.fill(w[k],Float.POSITIVE_INFINITY);
			w[k][k] = 0;

		}
		for (Interaction e: im.getEdges()) {
			int ind1 = e.getSource().getIndex();
			int ind2 = e.getTarget().getIndex();
			float f=1.0f;
			// Each edge is written in both directions, so direction is ignored, and a later edge
			// between the same pair overwrites an earlier one.
			if (genes.contains(e.getSource().getIdentifier()) || genes.contains(e.getTarget().getIdentifier())) f=prob;
			w[ind1][ind2] = f;
			w[ind2][ind1] = f;	
		}
		System.out.println("Computing shortest paths between "+relevant.size()+" nodes!");
		ShortestPaths spathsAfter = new ShortestPaths(im,im.getNodes(), ShortestPaths.ShortestPathAlgorithm.DIJAKSTRA_ALL_PAIRS_ALGORITHM,w);

		ArrayList<Interactor> relevantList = new ArrayList<Interactor>(relevant);
		// Only the pairs with i < j are filled, using the relevant nodes' row and column order.
		withoutShortest = new SimilarityMatrix<Interactor>(relevantList);

		for (int i=0; i<relevantList.size(); i++) {
			Interactor n1 = relevantList.get(i);
			float[] dists = spathsAfter.computeDijakstra(n1.getIndex());
			for (int j=i+1; j<relevantList.size(); j++) {
				Interactor n2 = relevantList.get(j);
				float d = dists[n2.getIndex()];
				withoutShortest.setSimilarity(i, j, d);
			}
		}

		for (AnnotationSet as: considered) {
			// which genes are here
			names.add(as.getTitle());
			int overlap = CollectionUtil.sizeOverlap(as.getGenes(), this.genes);
			// Below minDirectTargets a set with no overlap scores 0; any other set scores 1 minus
			// the hypergeometic value, which uses the unrestricted set size.
			if (overlap<minDirectTargets) {
				if (overlap==0) scores.add(0.0);
				else scores.add(1.0-HashedHypergeometic.compute(bgSet.size(),as.getGenes().size(), this.genes.size(), 
						overlap, false));
			}
			else {
				Set<Interactor> nodes = im.getNodes(as.getGenes());
				// the unchanged matrix
				SimilarityMatrix<Interactor> origDistMat = origShortest.extractMatrix(nodes);
				// Infinite original distances are replaced by the set size, and infinite new
				// distances by diam, the largest absolute original distance.
				origDistMat.replaceInfinites(nodes.size());
				double origAverage = origDistMat.getAverageSimilarity();
				double diam = origDistMat.getMaximumAbsoluteValue();
				// The set's genes that are not in the group
				Set<Interactor> remaining = im.getNodes(CollectionUtil.getSubtraction(as.getGenes(), this.genes));
				// The distance matrix after the removal of this group of genes
				SimilarityMatrix<Interactor> newDistMat = withoutShortest.extractMatrix(remaining);
				newDistMat.replaceInfinites((float)diam);
				// The average distances need to take into 
				// account the shortest paths through the group's genes
				double sum = newDistMat.getTotalSimilarity(remaining);
				
				// Pairs involving a removed gene are counted at distance diam
				sum+= diam*(overlap*remaining.size()+overlap*(overlap-1)/2);
				// Divides by the number of pairs among the set's mapped nodes; with 6 nodes that
				// is 15.
				double newAverage = sum/(nodes.size()*(nodes.size()-1)/2.0);
				double ratio = newAverage/origAverage;

				double score;
				// A ratio below 1 aborts the whole ranking with IllegalStateException.
				if (ratio<1.0) {
					origAverage = origDistMat.getAverageSimilarity();
					sum = newDistMat.getTotalSimilarity(remaining);
					sum+= (diam+1)*(overlap*remaining.size()+overlap*(overlap-1)/2);
					newAverage = sum/(nodes.size()*(nodes.size()-1)/2.0);
					throw new IllegalStateException("Something is wrong with the disruption analysis");
				}
				else if (ratio==1.0) {
					// A ratio of exactly 1 is replaced by the same hypergeometic-based score that
					// small overlaps get.
					ratio =  1.0-HashedHypergeometic.compute(bgSet.size(),as.getGenes().size(), this.genes.size(), 
							overlap, false);
				}
				score = ratio;

				scores.add(score);
			}
			overlaps.add(overlap);
			count++;
		}

		float[] psArr = new float[scores.size()];
		for (int k=0; k<psArr.length; k++) psArr[k] = scores.get(k).floatValue();
		int[] ranks = VecCalc.sortWithRanks(psArr);
		// Walking ranks from its last entry reverses the order VecCalc.sortWithRanks yields, the
		// opposite of the z-score ranker's forward walk.
		for (int k=ranks.length-1; k>=0; k--) {
			sortedAnnots.add(names.get(ranks[k]));
			this.sortedScores.add(scores.get(ranks[k]));
			this.sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}


}
