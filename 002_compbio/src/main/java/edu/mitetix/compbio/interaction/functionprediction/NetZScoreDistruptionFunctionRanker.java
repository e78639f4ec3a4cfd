/*
 * Scores each annotation set by how much removing the query genes from the interaction network
 * stretches the shortest-path distances among the set's other members. That stretch ratio becomes
 * a z-score against precomputed per-category means and standard deviations, interpolated by query
 * size. initRandScores must run before setGenes, which picks the size bracket, and both must run
 * before rankAnnotations. Results fill sortedAnnots and the inherited sortedScores and
 * sortedOverlaps, aligned by index.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.AverageShortestPathCoefficient;
import edu.mitetix.compbio.interaction.algo.ShortestPaths;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NetZScoreDistruptionFunctionRanker extends
		AbstractNetworkDisruptionFunctionRanker {

	/**
	 * Bracket boundaries for query sizes, filled by initRandScores; levels[k] is k*step, so sizes
	 * 3 and step 10 give {0,10,20,30}.
	 */
	int[] levels = null;
	/**
	 * Expected ratio per category title, one entry per level; index 0 is fixed at 1.0 and index k
	 * comes from column k+1 of that category's row.
	 */
	Map<String, float[]> avs = null;
	/**
	 * Standard deviations indexed like avs; index 0 is fixed at 0.1.
	 */
	Map<String, float[]> stds = null;
	/**
	 * Bracket holding the current query size, chosen by setGenes; -1 means none has been chosen.
	 */
	int curLevelK = -1;

	/**
	 * Optional sink for a tab-separated trace of each category's numbers; null turns logging off.
	 */
	BufferedWriter bwLog = null;

	public NetZScoreDistruptionFunctionRanker(AnnotationDB annot,
			InteractionMap im, int minDirectTargets) {
		super(annot, im, minDirectTargets);
	}

	public void setLogWriter(BufferedWriter bw) {
		this.bwLog = bw;
	}

	@Override
	public String getName() {
		return "Network z-score disruption ranker";
	}

	/**
	 * Each row is keyed by the first column of the average table, and the std row at the same
	 * index is stored under that same title. Column 1 is never read; columns 2 to sizes+1 fill
	 * levels 1 to sizes.
	 */
	public void initRandScores(String avFilename, String stdFilename,
			int sizes, int step) throws IOException {
		levels = new int[sizes + 1];
		levels[0] = 0;
		String[][] avTable = new String[sizes][];
		String[][] stdTable = new String[sizes][];
		for (int k = 0; k < sizes; k++) {
			levels[k + 1] = levels[k] + step;
		}
		avTable = OutputUtilities.readStringTable(avFilename, true);
		stdTable = OutputUtilities.readStringTable(stdFilename, true);
		avs = new HashMap<String, float[]>();
		stds = new HashMap<String, float[]>();
		for (int j = 0; j < avTable.length; j++) {
			float[] avProf = new float[levels.length];
			avProf[0] = 1.0f;
			float[] stdProf = new float[levels.length];
			stdProf[0] = 0.1f;
			for (int k = 1; k < levels.length; k++) {
				avProf[k] = Float.parseFloat(avTable[j][k + 1]);
				stdProf[k] = Float.parseFloat(stdTable[j][k + 1]);
			}
			avs.put(avTable[j][0], avProf);
			stds.put(avTable[j][0], stdProf);
		}
	}

	/**
	 * Picks the first bracket k with levels[k] <= size <= levels[k+1], so a size on a boundary
	 * such as 10 goes to the lower bracket k=0. levels must already come from initRandScores, or
	 * levels.length throws NullPointerException. A size above the last level throws
	 * IllegalStateException.
	 */
	public void setGenes(Set<String> genes) {
		this.genes = genes;
		curLevelK = -1;
		for (int k = 0; k < levels.length - 1; k++) {
			if (genes.size() >= levels[k] && genes.size() <= levels[k + 1]) {
				curLevelK = k;
				break;
			}
		}
		if (curLevelK == -1)
			throw new IllegalStateException("The current levels do not"
					+ " support a group with " + genes.size() + " genes");
	}

	public void rankAnnotations(final Set<String> bgSet,
			final AbstractList<AnnotationSet> considered,
			AbstractList<String> sortedAnnots) throws IOException {
		sortedScores = new ArrayList<Double>();
		sortedOverlaps = new ArrayList<Integer>();

		AverageShortestPathCoefficient aspc = new AverageShortestPathCoefficient();
		aspc.setGraph(im);

		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Double> scores = new ArrayList<Double>();
		AbstractList<Integer> overlaps = new ArrayList<Integer>();
		int count = 0;

		// When precomputing, one all-pairs run covers the union of every considered set's nodes
		// minus the query nodes. The query nodes are inactivated so that paths cannot pass through
		// them, and each set later extracts its own submatrix.
		withoutShortest = null;
		if (precomputeShortestPaths) {
			Set<Interactor> relevant = new HashSet<Interactor>();
			for (AnnotationSet as : considered) {
				relevant.addAll(im.getNodes(as.getGenes()));
			}
			relevant.removeAll(im.getNodes(genes));
			ShortestPaths spathsAfter = new ShortestPaths(im, relevant,
					ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
			spathsAfter.getFastGraph().inactivate(im.getNodes(genes));
			withoutShortest = spathsAfter.computeAllShortestPaths();
		}

		double topZscore = Double.NEGATIVE_INFINITY;

		if (bwLog != null) {
			bwLog.write("Category\tSize\tOverlap\t"
					+ "Original Average\tNew Average\tRatio\t"
					+ "Expected Score\tStandard Deviation\tz-score\n");
		}
		for (AnnotationSet as : considered) {
			names.add(as.getTitle());
			int overlap = CollectionUtil.sizeOverlap(as.getGenes(), genes);
			if (bwLog != null) {
				bwLog.write(as.getTitle() + "\t" + as.size() + "\t" + overlap);
			}
			// A set with too few query genes scores negative infinity but still gets an overlap
			// entry below, so names, scores and overlaps stay index-aligned.
			if (overlap < minDirectTargets) {
				scores.add(Double.NEGATIVE_INFINITY);
				if (bwLog != null) {
					bwLog.write("\n");
				}
			} else {
				Set<Interactor> nodes = im.getNodes(as.getGenes());

				SimilarityMatrix<Interactor> origDistMat = null;
				if (precomputeShortestPaths) {
					origDistMat = origShortest.extractMatrix(nodes);
				} else {
					ShortestPaths spaths = new ShortestPaths(im, nodes,
							ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
					origDistMat = spaths.computeAllShortestPaths();
				}
				// Unreachable pairs count as the set's node count; diam is the largest distance
				// after that and later stands in for pairs disconnected by the removal.
				origDistMat.replaceInfinites(nodes.size());
				double origAverage = origDistMat.getAverageSimilarity();
				double diam = origDistMat.getMaximumAbsoluteValue();

				Set<Interactor> remaining = im.getNodes(CollectionUtil
						.getSubtraction(as.getGenes(), genes));
				SimilarityMatrix<Interactor> newDistMat = null;
				if (precomputeShortestPaths) {
					newDistMat = withoutShortest.extractMatrix(remaining);
				} else {
					ShortestPaths spaths = new ShortestPaths(im, remaining,
							ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
					spaths.getFastGraph().inactivate(im.getNodes(genes));
					newDistMat = spaths.computeAllShortestPaths();
				}
				newDistMat.replaceInfinites((float) diam);

				// Each removed member is charged twice diam toward every remaining member and
				// every other removed member. For example, overlap 2, 3 remaining and diam 4 add
				// 4*2.0*(2*3+1)=56. overlap*(overlap-1) is always even, so the integer halving is
				// exact.
				double sum = newDistMat.getTotalSimilarity(remaining);
				sum += diam
						* 2.0
						* (overlap
								* (remaining.size()) + overlap * (overlap - 1)
							/ 2);
				// Dividing by the unordered pair count of the full set keeps the new average on
				// the same footing as origAverage.
				double newAverage = sum
						/ (nodes.size() * (nodes.size() - 1) / 2.0);
				double ratio = newAverage / origAverage;
				// A ratio below one throws IllegalStateException, which ends the whole ranking.
				if (ratio < 1) {
					origAverage = origDistMat.getAverageSimilarity();
					sum = newDistMat.getTotalSimilarity(remaining);
					sum += diam
							* 2.0
							* (overlap
									* (remaining.size()) + overlap
								* (overlap - 1) / 2);
					newAverage = sum / (nodes.size() * (nodes.size() - 1) / 2.0);
					throw new IllegalStateException("Something is wrong with the disruption analysis");
				}

				// A category missing from the averages table scores -1.0, prints a message to
				// standard error and logs no numbers. Its overlap is added before continue because
				// the shared add at the end of the loop is skipped.
				float[] myavs = avs.get(as.getTitle());
				if (myavs == null) {
					System.err
							.println("Can't find pre-computed averages for "
									+ as.getTitle());
					scores.add(-1.0);
					overlaps.add(overlap);
					if (bwLog != null) {
						bwLog.write("\n");
					}
					continue;
				}
				float[] mystds = stds.get(as.getTitle());
				if (mystds == null) {
					throw new IllegalStateException(
							"Can't find pre-computed averages for "
									+ as.getTitle());
				}
				double score = ratio;

				// Linear interpolation between the bracket ends. With levels 10 and 20 and 15
				// genes, each end weighs 5/10, so curExpAv is the mean of myavs[1] and myavs[2].
				int interval = levels[curLevelK + 1] - levels[curLevelK];
				double avTerm1 = (levels[curLevelK + 1] - genes.size())
						* myavs[curLevelK];
				double avTerm2 = (genes.size() - levels[curLevelK])
						* myavs[curLevelK + 1];
				double curExpAv = (avTerm1 + avTerm2) / interval;

				double stdTerm1 = (levels[curLevelK + 1] - genes.size())
						* mystds[curLevelK];
				double stdTerm2 = (genes.size() - levels[curLevelK])
						* mystds[curLevelK + 1];
				double curExpStd = (stdTerm1 + stdTerm2) / interval;

				// Flooring the deviation at 0.01 stops a tiny spread from blowing up the z-score.
				if (curExpStd < 0.01) {
					curExpStd = 0.01;
				}
				double zscore = (score - curExpAv) / curExpStd;

				if (zscore > topZscore) {
					topZscore = zscore;
				}
				scores.add(zscore);
				if (bwLog != null) {
					bwLog.write("\t" + origAverage + "\t" + newAverage + "\t"
							+ ratio + "\t" + curExpAv + "\t" + curExpStd + "\t"
							+ zscore + "\n");
				}
			}
			overlaps.add(overlap);
			count++;
		}

		float[] psArr = new float[scores.size()];
		for (int k = 0; k < psArr.length; k++) {
			psArr[k] = scores.get(k).floatValue();
		}

		// Walks the ranks from last to first, reversing the order sortWithRanks returns. Names,
		// scores and overlaps go through the same rank index, so the three output lists stay
		// aligned.
		int[] ranks = VecCalc.sortWithRanks(psArr);
		for (int k = ranks.length - 1; k >= 0; k--) {
			sortedAnnots.add(names.get(ranks[k]));
			sortedScores.add(scores.get(ranks[k]));
			sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}

}
