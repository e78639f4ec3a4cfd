/*
 * Tests whether each named miRNA set hits each named gene set more (or less) often than chance. It
 * compares observed miRNA–target edge counts with counts on randomly rewired copies of the
 * miRNA–target bipartite graph, and adds a hypergeometric p-value alongside. operate() builds one
 * graph per context-score bin from the target database and counts weighted observed edges. It then
 * hands indexed arrays to rewireAndCount() for randIters rounds and turns the accumulated sums
 * into empirical p-values, z-scores and enrichment ratios stored as result objects.
 * computeFDRPassing() and writeResults() read the results list that operate() fills, so operate()
 * must run first. Per-set arrays are indexed by the iteration order of mirSets and targetSets,
 * which must stay fixed while operate() runs.
 */
package edu.mitetix.compbio.interaction.mirna;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.algo.RandomRewirer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.AlgoOutputHandler;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Inputs and tuning parameters are mutable fields; each operate() call builds a fresh results
 * list, discarding any earlier one.
 */
public class MiRNATargetEnrichment {
   /**
    * Null until operate() runs; its order defines the indices of the Boolean list that
    * computeFDRPassing returns.
    */
   protected AbstractList<MiRNATargetEnrichmentResult> results = null;
   protected MiRNATargetDB mirDB = null;
   /**
    * miRNA set name to its miRNA ids; the key iteration order fixes the column index k used in
    * every per-set float array.
    */
   protected Map<String, Collection<String>> mirSets = null;
   /**
    * Gene set name to gene ids; both keySet() and values() are walked, and they are assumed to
    * visit entries in the same order so row j means the same set in both.
    */
   protected Map<String, Collection<String>> targetSets = null;
   /**
    * Number of rewiring rounds, and also the denominator of every mean and empirical p-value.
    */
   protected int randIters = 0;
   /**
    * Only its size is used, as the population size of the hypergeometric test.
    */
   protected Set<String> bgSet = null;
   /**
    * Looked up only to turn targeted gene ids into display names.
    */
   protected GeneDB domain = null;
   /**
    * Multiplied by the miRNA set size to give a floor on distinct targeted genes (or on expected
    * edges for under-representation); NaN makes those comparisons false, so nothing is dropped.
    */
   protected float minTargetsPerMiRNA = Float.NaN;
   /**
    * Fraction of a gene set that must be targeted for an over-represented result to be kept; 0.1
    * with a 50-gene set needs 5 distinct targeted genes.
    */
   protected float minTargetSetFracOverlap = 0.1f;

   /**
    * When true, edges are split into contextScoreGroups bins by best site score and weighted by
    * bin; when false there is a single bin with weight 1.
    */
   protected boolean useContextScores = false;
   /**
    * Chooses the p-value tail, the sign of the z-score and which result filters apply.
    */
   protected EnrichmentDirection dir = EnrichmentDirection.OVER_REPRESENTED;
   /**
    * Number of score bins; each bin covers 100 / contextScoreGroups of the score scale.
    */
   protected int contextScoreGroups = 5;
   /**
    * Weight of the top bin; weights rise linearly from 1 in bin 0, so 5 groups with range 3 give
    * 1, 1.5, 2, 2.5 and 3.
    */
   protected float contextScoreRange = 3;
   /**
    * Targets whose best site score is below this are left out of the hypergeometric test; NaN
    * keeps them all.
    */
   protected float hyperScoreThres = Float.NaN;

   /**
    * Optional receiver of progress text; when null only the console gets it.
    */
   private AlgoOutputHandler outputHandler;

   /**
    * Keeps every argument by reference; bin settings and hyperScoreThres keep their defaults
    * unless the setters are called before operate().
    */
   public MiRNATargetEnrichment(final MiRNATargetDB mirDB,
	                            final Map<String, Collection<String>> mirSets,
	                            final Map<String, Collection<String>> targetSets,
	                            final int randIters, 
	                            final Set<String> bgSet, 
	                            final GeneDB domain, 
	                            final float minTargetsPerMiRNA,
	                            final float minTargetSetFracOverlap, 
	                            final boolean useContextScores, 
	                            final EnrichmentDirection dir) {
      this.mirDB = mirDB;
      this.mirSets = mirSets;
      this.targetSets = targetSets;
      this.randIters = randIters;
      this.bgSet = bgSet;
      this.domain = domain;
      this.minTargetsPerMiRNA = minTargetsPerMiRNA;
      this.minTargetSetFracOverlap = minTargetSetFracOverlap;
      this.useContextScores = useContextScores;
      this.dir = dir;
   }

   public AbstractList<MiRNATargetEnrichmentResult> getResults() {
      return results;
   }
   
   /**
    * Read by operate() only when useContextScores is true, so it must be called before operate().
    */
   public void setContextScoreParameters(final int contextScoreGroups, final float contextScoreRange) {
      this.contextScoreGroups = contextScoreGroups;
      this.contextScoreRange = contextScoreRange;
   }

   /**
    * Affects only the hypergeometric counts; the randomized test always uses every edge.
    */
   public void setHyperScoreThres(final float hyperScoreThres) {
      this.hyperScoreThres = hyperScoreThres;
   }

   /**
    * The targets whose best site score for any of the miRNAs reaches hyperScoreThres.
    */
   protected Set<String> getHyperTargets(final Collection<String> targets, final Collection<String> mirs) {
      // A target with no site info for any of the miRNAs is never added, even when the threshold
      // is NaN, and only the first value of each site score array is compared.
      final Set<String> out = new HashSet<String>();
      for (String target : targets) {
         for (String mir : mirs) {
            final MiRNATargetSiteInfo siteInfo = mirDB.getSiteInfo(mir, target);
            if (siteInfo == null) {
               continue;
            }
            for (float[] ss : siteInfo.getSiteScores()) {
               // Repeated hits are absorbed by the set; with threshold 50 and site scores 30 and
               // 60, the target is added once the 60 is reached.
               if (Float.isNaN(hyperScoreThres) || ss[0] >= hyperScoreThres) {
                  out.add(target);
               }
            }
         }
      }
      return out;
   }

   public enum EnrichmentDirection {
      OVER_REPRESENTED, UNDER_REPRESENTED;
      @Override
      public String toString() {
         if (this.equals(OVER_REPRESENTED)) {
            return "Over represented";
         }
         return "Under represented";
      }
   }

   /**
    * Empirical p-value and z-score.
    * 
    * <pre>
    * Assumption is that this object is 'smaller' if:
    * 1. p is smaller.
    * or 2. p is equal but z is higher.
    * </pre>
    */
   protected class EnrichmentSignificance implements Comparable {
      protected float p = Float.NaN;
      protected float z = Float.NaN;

      public EnrichmentSignificance(final float p, final float z) {
         this.p = p;
         this.z = z;
      }

      @Override
      public int compareTo(final Object o) {
         // The cast fails for any other type. A NaN p makes both p comparisons false, so the order
         // falls through to z; for example p 0.01 with z 3 sorts before p 0.01 with z 2.
         final EnrichmentSignificance other = (EnrichmentSignificance) o;
         if (p < other.p) {
            return -1;
         }
         if (p > other.p) {
            return 1;
         }
         if (z > other.z) {
            return -1;
         }
         if (z < other.z) {
            return 1;
         }
         return 0;
      }
   }

   /**
    * Selects which p-value computeFDRPassing ranks: the empirical one from rewiring or the
    * hypergeometric one.
    */
   public enum EnrichmentType {
      RANDOMIZED, HYPERGEOMETRIC
   };
   
   
   
   /**
    * Each round calls rewire(rewireCount) on every bin's rewirer, then, for each gene set j,
    * counts the weighted edges from that set's targets to each miRNA set. Neighbour ids of target
    * nodes index indexedMir2MirSet directly, so miRNA nodes must be numbered in the order
    * operate() built them. Sums, sums of squares, edge counts and above counts are added in place,
    * so the arrays must start at zero.
    */
   public void rewireAndCount(final int bins, final int rewireCount, final RandomRewirer[] rewires, final FastMaskedGraph[] fmgs, 
                              final int[][][] indexedTargetSets, final int[][][] indexedMir2MirSet, 
                              final AbstractList<float[]> sumCounts, final AbstractList<float[]> sumCounts2,
                              final AbstractList<float[]> numberTargeteds, final AbstractList<float[]> aboveCounts,
                              final AbstractList<float[]> actualCounts, final float[] edgeWeights) {
      //Run randIters iterations and update data
      final float actualW[] = new float[mirSets.size()];
      // Scratch vectors reused for every gene set and round, holding the weighted and the plain
      // edge count per miRNA set column.
      final int actualE[] = new int[mirSets.size()];
      
      System.out.println("Each iteration (" + randIters + " iterations) will involve " + rewireCount + " rewirings!");
      for (int iter = 0; iter < randIters; ++iter) {
         if (iter % 10 == 0) {
            final String str = "Rand " + iter;
            System.out.println(str);
            if(outputHandler != null) {
            	outputHandler.fireOutStreamText(str);
            }
         }
         // All bins are rewired before any counting, so one round's counts see every bin in its
         // rewired state.
         for (RandomRewirer rewire : rewires) {
            rewire.rewire(rewireCount);
         }
         //Compare to targets in each set
         for (int j = 0; j < indexedTargetSets.length; ++j) {
            // Cleared per gene set because the loops below only add into them.
            Arrays.fill(actualW, 0f);
            Arrays.fill(actualE, 0);
            
            for (int bin = 0; bin < bins; bin++) {
               final FastMaskedGraph fmg = fmgs[bin];
               for (int targetInd : indexedTargetSets[j][bin]) {
                  for (int mirInd : fmg.getNeis(targetInd)) {
                     // A miRNA in several miRNA sets adds its edge to each of them; a miRNA in
                     // none has an empty list and adds nothing.
                     for (int mirSetInd : indexedMir2MirSet[bin][mirInd]) {
                        actualW[mirSetInd] += edgeWeights[bin];
                        ++actualE[mirSetInd];
                     }
                  }
               }
            }
            
            final float[] wVec = sumCounts.get(j);
            final float[] w2Vec = sumCounts2.get(j);
            final float[] eVec = numberTargeteds.get(j);
            final float[] aboveVec = aboveCounts.get(j);
            final float[] actualW2 = actualCounts.get(j);
            for (int k = 0; k < wVec.length; k++) {
               wVec[k] += actualW[k];
               w2Vec[k] += actualW[k] * actualW[k];
               eVec[k] += actualE[k];
               // Ties count as half: with 100 rounds, 3 higher and 2 equal give 4, read later as p
               // = 0.04 for over-representation.
               if (actualW[k] > actualW2[k]) {
                  aboveVec[k]++;
               } else if (actualW[k] == actualW2[k]) {
                  aboveVec[k] += 0.5f;
               }
            }
         }
      }
   }

   /**
    * Fills results with one entry per (miRNA set, gene set) pair that passes the filters; entries
    * come out in HashMap iteration order, not input order.
    */
   public void operate() {
      results = new ArrayList<MiRNATargetEnrichmentResult>();

      System.out.println("Analyzing enrichments of " + mirDB.sizeMiRNA() + " miRNAs in " + targetSets.size() + " sets");

      //Prepare summarization data structures
      final Map<String, Map<String, Float>> actualW = new HashMap();
      final Map<String, Map<String, Set<String>>> actualGeneIds = new HashMap();
      final Map<String, Map<String, Float>> expectedW = new HashMap();
      final Map<String, Map<String, Float>> expectedE = new HashMap();
      final Map<String, Map<String, Float>> enrichments = new HashMap();
      final Map<String, Map<String, Float>> pvalues = new HashMap();
      final Map<String, Map<String, Float>> zscores = new HashMap();
      for (String mirSet : mirSets.keySet()) {
         actualW.put(mirSet, new HashMap());
         actualGeneIds.put(mirSet, new HashMap());
         expectedW.put(mirSet, new HashMap());
         expectedE.put(mirSet, new HashMap());
         enrichments.put(mirSet, new HashMap());
         pvalues.put(mirSet, new HashMap());
         zscores.put(mirSet, new HashMap());
      }

      final int bins;
      if (useContextScores) {
         bins = contextScoreGroups;
      } else {
         bins = 1;
      }
      //Create source / target sets at each bin
      final Map<String, Set<String>>[] mirAdjs = new Map[bins];
      final Map<String, Set<String>>[] targetAdjs = new Map[bins];
      for (int k = 0; k < bins; k++) {
         mirAdjs[k] = new HashMap();
         targetAdjs[k] = new HashMap();
      }
      for (String mir : mirDB.getMiRNAs()) {
         for (String target : mirDB.getTargets(mir)) {
            if (useContextScores) {
               final MiRNATargetSiteInfo siteInfo = mirDB.getSiteInfo(mir, target);
               // Starting at 0 puts pairs with no sites or only negative scores into bin 0.
               float maxScore = 0;
               for (float[] ss : siteInfo.getSiteScores()) {
                  if (Float.isNaN(ss[0])) {
                     throw new IllegalStateException("NaN context score!");
                  }
                  if (ss[0] > maxScore) {
                     maxScore = ss[0];
                  }
               }
               //Find bin that best matches max score
               int bin = Math.min(contextScoreGroups - 1, (int) (maxScore / (100f / contextScoreGroups)));
               CollectionUtil.addToMultiMap(mir, target, mirAdjs[bin]);
               CollectionUtil.addToMultiMap(target, mir, targetAdjs[bin]);
            } else {
               CollectionUtil.addToMultiMap(mir, target, mirAdjs[0]);
               CollectionUtil.addToMultiMap(target, mir, targetAdjs[0]);
            }
         }
      }
      // miRNA nodes take indices 0..m-1 in mirAdjs key order and target nodes follow from m;
      // direction +1 marks edges leaving miRNAs and -1 edges leaving targets.
      final FastMaskedGraph[] fmgs = new FastMaskedGraph[bins];
      final Map<String, Integer>[] target2ind = new Map[bins];
      for (int bin = 0; bin < bins; ++bin) {
         target2ind[bin] = new HashMap();
         final int fmgNodes = mirAdjs[bin].size() + targetAdjs[bin].size();
         final int[][] adjList = new int[fmgNodes][];
         final int[][] directions = new int[fmgNodes][];
         final Map<String, Integer> mir2ind = new HashMap();
         int ind = 0;
         // This sizing pass runs first so every target index is known before edge lists are
         // filled.
         for (Iterator<String> mirIt = mirAdjs[bin].keySet().iterator(); mirIt.hasNext();) {
            final String mir = mirIt.next();
            final int nTargets = mirAdjs[bin].get(mir).size();
            adjList[ind] = new int[nTargets];
            directions[ind] = new int[nTargets];
            Arrays.fill(directions[ind], 1);
            mir2ind.put(mir, ind);
            ++ind;
         }
         for (Iterator<String> targetIt = targetAdjs[bin].keySet().iterator(); targetIt.hasNext();) {
            final String target = targetIt.next();
            final int nMirs = targetAdjs[bin].get(target).size();
            adjList[ind] = new int[nMirs];
            directions[ind] = new int[nMirs];
            Arrays.fill(directions[ind], -1);
            target2ind[bin].put(target, ind);
            ++ind;
         }

         //Add miRNA edges
         ind = 0;
         for (Iterator<String> mirIt = mirAdjs[bin].keySet().iterator(); mirIt.hasNext();) {
            final String mir = mirIt.next();
            int neiCount = 0;
            for (String target : mirAdjs[bin].get(mir)) {
               int targetInd = target2ind[bin].get(target);
               adjList[ind][neiCount++] = targetInd;
            }
            ++ind;
         }
         //Add target edges
         for (Iterator<String> targetIt = targetAdjs[bin].keySet().iterator(); targetIt.hasNext();) {
            final String target = targetIt.next();
            int neiCount = 0;
            for (String mir : targetAdjs[bin].get(target)) {
               int mirInd = mir2ind.get(mir);
               adjList[ind][neiCount++] = mirInd;
            }
            ++ind;
         }
         fmgs[bin] = new FastMaskedGraph(adjList, directions);
         System.out.println("Bipartite graph #" + (bin + 1) + " contains " + fmgs[bin].sizeNodes() + " nodes and " + fmgs[bin].sizeEdges() + " edges");
      }

      //Count # targeted in each category
      final AbstractList<float[]> actualCounts = new ArrayList();
      final AbstractList<Set<String>[]> actualGenes = new ArrayList();
      final AbstractList<float[]> aboveCounts = new ArrayList();
      final AbstractList<float[]> sumCounts = new ArrayList();
      final AbstractList<float[]> sumCounts2 = new ArrayList();
      final AbstractList<float[]> numberTargeteds = new ArrayList();
      for (String setName : targetSets.keySet()) {
         final Collection<String> targetSet = targetSets.get(setName);
         final float[] actual = new float[mirSets.size()];
         final Set<String>[] actualGeneArr = new Set[mirSets.size()];

         int k = 0;
         for (String mirSet : mirSets.keySet()) {
            actualGeneArr[k] = new TreeSet();
            for (String mir : mirSets.get(mirSet)) {
               for (int bin = 0; bin < bins; bin++) {
                  if (mirAdjs[bin].containsKey(mir)) {
                     for (String target : CollectionUtil.getOverlap(targetSet, mirAdjs[bin].get(mir))) {
                        if (useContextScores) {
                           // Same weight formula as edgeWeights, so observed and random counts use
                           // equal weights per bin.
                           actual[k] += 1.0f + (contextScoreRange - 1) * bin / (contextScoreGroups - 1);
                        } else {
                           actual[k]++;
                        }
                        actualGeneArr[k].add(target);
                     }
                  }
               }
            }
            k++;
         }
         actualCounts.add(actual);
         actualGenes.add(actualGeneArr);
         // Fresh zeroed accumulators for rewireAndCount, one per gene set.
         aboveCounts.add(new float[mirSets.size()]);
         sumCounts.add(new float[mirSets.size()]);
         sumCounts2.add(new float[mirSets.size()]);
         numberTargeteds.add(new float[mirSets.size()]);
      }

      //Prepare edge weights and rewirers for randomization
      final RandomRewirer[] rewire = new RandomRewirer[bins];
      final float[] edgeWeights = new float[bins];
      for (int k = 0; k < bins; k++) {
         if (useContextScores) {
            edgeWeights[k] = 1.0f + (contextScoreRange - 1) * k / (contextScoreGroups - 1);
         } else {
            edgeWeights[k] = 1;
         }
         System.out.println("The fast masked graph contains " + fmgs[k].sizeEdges() + " and the edge weight is " + edgeWeights[k]);
         rewire[k] = new RandomRewirer(fmgs[k], true);
      }

      // Each rewirer receives three times the edge total over all bins, not just its own bin's
      // total; bins of 100 and 50 edges give 450 for each.
      int rewireCount = 0;
      for (int bin = 0; bin < bins; ++bin) {
         rewireCount += fmgs[bin].sizeEdges() * 3;
      }
      // Target node ids per gene set and bin, limited to genes with an edge in that bin; genes
      // absent from the database drop out here.
      final int[][][] indexedTargetSets = new int[targetSets.size()][bins][];
      int targetSetInd = 0;
      for (Collection<String> targetSet : targetSets.values()) {
         for (int bin = 0; bin < bins; ++bin) {
            final Set<String> actualTargets = CollectionUtil.getOverlap(targetAdjs[bin].keySet(), targetSet);
            indexedTargetSets[targetSetInd][bin] = new int[actualTargets.size()];
            int k = 0;
            for (String target : actualTargets) {
               indexedTargetSets[targetSetInd][bin][k++] = target2ind[bin].get(target);
            }
         }
         ++targetSetInd;
      }
      // Reverse index from miRNA to the columns of the miRNA sets containing it, using the same
      // keySet order as the count arrays.
      int mirSetInd = 0;
      final Map<String, Set<Integer>> mir2mirSet = new HashMap();
      for (String interest : mirSets.keySet()) {
         for (String mir : mirSets.get(interest)) {
            CollectionUtil.addToMultiMap(mir, mirSetInd, mir2mirSet);
         }
         ++mirSetInd;
      }
      // Rows follow miRNA node order in each bin, and miRNAs outside every set get an empty row.
      final int[][][] indexedMir2MirSet = new int[bins][][];
      for (int bin = 0; bin < bins; ++bin) {
         indexedMir2MirSet[bin] = new int[mirAdjs[bin].size()][];
         int k = 0;
         for (Iterator<String> mirIt = mirAdjs[bin].keySet().iterator(); mirIt.hasNext();) {
            final String mir = mirIt.next();
            if (mir2mirSet.containsKey(mir)) {
               indexedMir2MirSet[bin][k] = new int[mir2mirSet.get(mir).size()];
               int l = 0;
               for (int ind : mir2mirSet.get(mir)) {
                  indexedMir2MirSet[bin][k][l++] = ind;
               }
            } else {
               indexedMir2MirSet[bin][k] = new int[0];
            }
            ++k;
         }
      }
      rewireAndCount(bins, rewireCount, rewire, fmgs, indexedTargetSets, indexedMir2MirSet, sumCounts, sumCounts2, numberTargeteds, aboveCounts, actualCounts, edgeWeights);
      //Calculate significance
      int j = 0;
      for (String setName : targetSets.keySet()) {
         final float[] sum = sumCounts.get(j);
         final float[] sum2 = sumCounts2.get(j);
         final float[] numberTargeted = numberTargeteds.get(j);
         final float[] above = aboveCounts.get(j);
         final float[] actual = actualCounts.get(j);
         final Set<String>[] geneIds = actualGenes.get(j);
         int k = 0;
         for (String interest : mirSets.keySet()) {
            float p = Float.NaN;
            if (dir.equals(EnrichmentDirection.OVER_REPRESENTED)) {
               // above counts rounds beating the observed value, so this is the share of rounds at
               // least as high, with ties counted as half.
               p = above[k] / randIters;
            } else {
               p = (randIters - above[k]) / randIters;
            }
            // Floored at one round: with 1000 rounds a p of 0 becomes 0.001, the finest value the
            // rounds can resolve.
            if (p < 1f / randIters) {
               p = 1f / randIters;
            }
            final float av = sum[k] / randIters;
            final float av2 = sum2[k] / randIters;
            final float avTargeted = numberTargeted[k] / randIters;
            // Mean of squares minus square of mean; when every round gave the same count the std
            // is 0 and the z-score becomes infinite or NaN.
            final float variance = av2 - av * av;
            final float std = (float) Math.sqrt(variance);
            // Observed over mean random count; a zero mean gives infinity or NaN.
            final float enrich = actual[k] / av;
            // No observed and no random edges means the pair could not be tested, so the p-value
            // is cleared.
            if (actual[k] == 0 && av == 0) {
               p = Float.NaN;
            }
            float zscore = Float.NaN;
            if (dir.equals(EnrichmentDirection.OVER_REPRESENTED)) {
               zscore = (actual[k] - av) / std;
            } else {
               zscore = (av - actual[k]) / std;
            }
            actualW.get(interest).put(setName, actual[k]);
            actualGeneIds.get(interest).put(setName, geneIds[k]);
            expectedW.get(interest).put(setName, av);
            expectedE.get(interest).put(setName, avTargeted);
            enrichments.get(interest).put(setName, enrich);
            pvalues.get(interest).put(setName, p);
            zscores.get(interest).put(setName, zscore);
            k++;
         }
         j++;
      }

      //Assemble results
      for (String mirSet : actualW.keySet()) {
         // Every gene set name is present for each miRNA set; copying the key set keeps the loop
         // off the live map.
         final Set<String> allSets = new HashSet(actualW.get(mirSet).keySet());
         for (String setName : allSets) {
            final MiRNATargetEnrichmentResult res = new MiRNATargetEnrichmentResult();
            final float p = pvalues.get(mirSet).get(setName);
            final float z = zscores.get(mirSet).get(setName);
            final float actual = actualW.get(mirSet).get(setName);
            final float expected = expectedW.get(mirSet).get(setName);
            final float enrich = enrichments.get(mirSet).get(setName);
            final float expectedTargeted = expectedE.get(mirSet).get(setName);
            final Set<String> targetedTargets = actualGeneIds.get(mirSet).get(setName);

            // Both over-representation filters count distinct targeted genes: 2 per miRNA with a
            // 3-miRNA set needs 6 genes, and a fraction of 0.1 of a 40-gene set needs 4.
            if (dir.equals(EnrichmentDirection.OVER_REPRESENTED) && targetedTargets.size() < (minTargetsPerMiRNA * mirSets.get(mirSet).size())) {
               continue;
            }
            if (dir.equals(EnrichmentDirection.OVER_REPRESENTED) && targetedTargets.size() < (this.minTargetSetFracOverlap * targetSets.get(setName).size())) {
               continue;
            }

            // Under-representation has no observed hits to filter on, so the mean random edge
            // count must reach the per-miRNA floor instead.
            if (dir.equals(EnrichmentDirection.UNDER_REPRESENTED) && expectedTargeted < (minTargetsPerMiRNA * mirSets.get(mirSet).size())) {
               continue;
            }

            // Union of all targets of the set's miRNAs across every bin, used for the total-target
            // count and the hypergeometric test.
            final HashSet<String> totalTargets = new HashSet();
            for (String mir : mirSets.get(mirSet)) {
               totalTargets.addAll(mirDB.getTargets(mir));
            }

            //Get friendly names of gene ids when possible
            final StringBuffer sbNames = new StringBuffer();
            for (String id : targetedTargets) {
               if (sbNames.length() > 0) {
                  sbNames.append(',');
               }
               String name = id;
               // Ids without a domain entry are written as the id itself.
               final GeneDBEntry entry = domain.getEntry(id);
               if (entry != null) {
                  name = entry.getName();
               }
               sbNames.append(name);
            }

            double hyperP = Double.NaN;
            // Both counts keep only targets whose site info passes hyperScoreThres;
            // under-representation calls the complementary tail function with the hit count plus
            // one.
            final int hyperTotal = getHyperTargets(totalTargets, mirSets.get(mirSet)).size();
            final int hyperTargeted = getHyperTargets(targetedTargets, mirSets.get(mirSet)).size();
            if (dir.equals(EnrichmentDirection.OVER_REPRESENTED)) {
               hyperP = TailProbs.probHyperGeometric(bgSet.size(), targetSets.get(setName).size(), hyperTotal, hyperTargeted);
            } else {
               hyperP = TailProbs.probHyperGeometricC(bgSet.size(), targetSets.get(setName).size(), hyperTotal, hyperTargeted + 1);
            }

            //Save result in object...
            res.setTargetSet(setName);
            res.setMiRNASet(mirSet);
            res.setMiRNAIds(mirSets.get(mirSet));
            res.setMiRNASetSize(mirSets.get(mirSet).size());
            res.setTargetSetSize(targetSets.get(setName).size());
            res.setTotalTargets(totalTargets.size());
            res.setTotalTargetedTargets(targetedTargets.size());
            res.setTargetIds(targetedTargets);
            res.setTargetSymbols(sbNames.toString());
            res.setActualCount(actual);
            res.setExpected(expected);
            res.setEnrichment(enrich);
            res.setPvalue(p);
            res.setZscore(z);
            res.setHyperP(hyperP);

            results.add(res);
         }
      }

      System.out.println("miRNA analysis finished.");
   }

   /**
    * Returns one Boolean per entry of results, in the same order, true where the entry passes a
    * step-up false discovery rate test run separately within each miRNA set. Entries whose actual
    * count (over) or expected count (under) is below ratioThres times the miRNA set size are left
    * out of the test and stay false.
    */
   public AbstractList<Boolean> computeFDRPassing(final EnrichmentType enrich, final float fdr, final float ratioThres) {
      final Set<String> mirs = new HashSet<String>();
      final AbstractList<Boolean> pass = new ArrayList<Boolean>();
      for (MiRNATargetEnrichmentResult res : results) {
         mirs.add(res.getMiRNASet());
         pass.add(Boolean.FALSE);
      }
      int passed = 0;
      for (String mir : mirs) {
         //Calc FDR data
         final AbstractList<Double> allPs = new ArrayList<Double>();
         final AbstractList<Integer> allInds = new ArrayList<Integer>();
         final AbstractList<Comparable> allScores = new ArrayList<Comparable>();
         for (int k = 0; k < results.size(); k++) {
            final MiRNATargetEnrichmentResult res = results.get(k);
            if (!res.getMiRNASet().equals(mir)) {
               continue;
            }
            if (dir.equals(EnrichmentDirection.OVER_REPRESENTED) && res.getActualCount() < ratioThres * res.getMiRNASetSize()) {
               continue;
            }
            if (dir.equals(EnrichmentDirection.UNDER_REPRESENTED) && res.getExpected() < ratioThres * res.getMiRNASetSize()) {
               continue;
            }
            allInds.add(k);
            // In the randomized case equal p-values are ordered by higher z first, but the value
            // compared with the line below is still p alone.
            switch (enrich) {
               case RANDOMIZED:
                  allPs.add((double) res.getPvalue());
                  allScores.add(new EnrichmentSignificance(res.getPvalue(), res.getZscore()));
                  break;
               case HYPERGEOMETRIC:
                  allPs.add(res.getHyperP());
                  allScores.add(res.getHyperP());
                  break;
            }
         }
         // A miRNA set whose entries were all filtered out is skipped rather than tested.
         if (allScores.isEmpty()) {
            continue;
         }

         //Sort ascending by p-value and calc FDR
         final Comparable[] scoreArr = ListCalc.getComparableArr(allScores);
         // ranks[k] is used as the position, within allPs and allInds, of the k-th smallest score.
         final int[] ranks = VecCalc.sortWithRanks(scoreArr);
         System.out.println(mir + " - " + scoreArr.length + " tests");
         // passThres ends at the last sorted position whose p is below fdr times (k+1)/m, and
         // every position up to it passes. With fdr 0.05 and sorted p of 0.001, 0.02, 0.03, 0.2,
         // the lines are 0.0125, 0.025, 0.0375 and 0.05, so the first three pass.
         int count = 1;
         int passThres = -1;
         for (int k = 0; k < scoreArr.length; k++) {
            final double line = (double) fdr * count / scoreArr.length;
            final double p = allPs.get(ranks[k]);
            if (p < line) {
               passThres = k;
            }
            ++count;
         }
         for (int k = 0; k <= passThres; k++) {
            pass.set(allInds.get(ranks[k]), true);
            ++passed;
         }
      }
      System.out.println(passed + " passed the FDR threshold!");
      return pass;
   }

   /**
    * Writes an eleven-column header and then one tab-separated line per result, in results order,
    * so operate() must have run.
    */
   public void writeResults(final String filename) throws IOException {
      final BufferedWriter bw = OutputUtilities.openOutput(filename);
      bw.write("Subset\tMiRNA\tTotal miRNA\tTotal targets\tSeed(s)");
      bw.write("\tActual\tGeneIds\tExpected\tEnrichment\tp-value\tz-score\n");
      for (MiRNATargetEnrichmentResult res : results) {
         bw.write(res.getTargetSet() + "\t" + res.getMiRNASet() + "\t" + res.getMiRNAIds().size() + "\t" + res.getTotalTargets() + "\t");
         // The tab ending the previous write plus this leading tab leave the Seed(s) column empty;
         // hyperP is not written.
         bw.write("\t" + res.getActualCount() + "\t" + String.join(",", res.getTargetIds()) + "\t" + res.getExpected() + "\t" + res.getEnrichment() + "\t" + res.getPvalue() + "\t" + res.getZscore() + "\n");
      }
      bw.close();
   }

	/**
	 * Read only by rewireAndCount, once every ten rounds, so it can be set at any time before
	 * operate().
	 */
	public void setOutputHandler(final AlgoOutputHandler outputHandler) {
		this.outputHandler = outputHandler;
	}   
}
