/*
 * Tests target gene sets for over-representation in each annotation set of a database with a
 * hypergeometric p-value, optionally corrected by Bonferroni or by false discovery rate. Every
 * target set is checked against every annotation set, and pairs whose overlap and p-value pass go
 * into one EnrichmentResult per target set, in input order. Under FDR the passing pairs are also
 * logged in three parallel lists so a Benjamini-Hochberg step-up pass can keep only those below
 * its cutoff and rebuild the results.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class SimpleEnrichmentAnalysis {

    /**
     * Computes the enrichment of each of the target sets in the given annotation database.
     * Enrichment statistics are measured against the given background set.
     *
     * @param targetSets   target sets to be assessed for enrichment
     * @param bgSet        background set
     * @param annots       annotation datasets (e.g. GO)
     * @param thres        pvalue threshold
     * @param minOverlap   minimum number of genes overlapping the target gene list to consider
     * @param corrType     the type of multiple hypothesis correction to perform
     * @return one enrichment result per target set
     */
    public AbstractList<EnrichmentResult> computeEnrichments(AbstractList<Collection<String>> targetSets,
                                                             Set<String> bgSet, AnnotationDB annots, double thres,
                                                             int minOverlap, MultipleTestingCorrection corrType) {
        AbstractList<EnrichmentResult> outList = new ArrayList<EnrichmentResult>();
        AbstractList<Double> pvals = new ArrayList<Double>();
        AbstractList<Integer> pvalAnnots = new ArrayList<Integer>();
        AbstractList<Integer> pvalSets = new ArrayList<Integer>();
        // Copied into a list so annotation sets can be addressed by index; pvalAnnots stores these
        // indices for the FDR step.
        ArrayList<AnnotationSet> annotList = new ArrayList<AnnotationSet>(annots.getAnnotationSets());

        for (int k = 0; k < targetSets.size(); k++) {
            Collection<String> targetSet = targetSets.get(k);

            // Iterate over each annotation set in the database
            EnrichmentResult out = new EnrichmentResult();
            for (int l = 0; l < annotList.size(); l++) {
                AnnotationSet annot = annotList.get(l);

                Set<String> targetOverlap = edu.mitetix.compbio.util.CollectionUtil.getOverlap(annot.getGeneIds(), targetSet);

                if (targetOverlap.size() >= minOverlap) {
                    // Compute the hypergeometric p-value
                    int bgOverlap = edu.mitetix.compbio.util.CollectionUtil.sizeOverlap(annot.getGeneIds(), bgSet);
                    // The inputs are the background size, the annotation's genes inside the
                    // background, the target size and the target overlap.
                    double pval = edu.mitetix.compbio.math.TailProbs.probHyperGeometric(
                            bgSet.size(), bgOverlap, targetSet.size(), targetOverlap.size());
                    double rawPval = pval;
                    // Bonferroni multiplies by the total test count, targets times annotations:
                    // with 3 target sets and 200 annotations, a raw 0.0001 becomes 0.06.
                    if (corrType.equals(MultipleTestingCorrection.BONFERRONI_CORRECTION))
                        pval = pval * (targetSets.size() * annotList.size());

                    if (pval <= thres) {
                        // The target fraction in the annotation over the background fraction in
                        // it: 4 of 10 target genes against 50 of 1000 background genes gives 0.4 /
                        // 0.05 = 8.
                        double enrichmentFactor = ((float) targetOverlap.size() / targetSet.size()) /
                                (((float) bgOverlap / bgSet.size()));
                        // The two values differ only when a Bonferroni multiplication changed the
                        // p-value, so only then is the raw one stored separately.
                        if (pval != rawPval)
                            out.addEnrichment(annot.getTitle(), pval, rawPval, enrichmentFactor, targetOverlap);
                        else
                            out.addEnrichment(annot.getTitle(), pval, enrichmentFactor, targetOverlap);

                        if (corrType.equals(MultipleTestingCorrection.FDR)) {
                            // Only tests that already met thres uncorrected reach these lists,
                            // while the cutoff below still divides by the full test count.
                            pvals.add(pval);
                            pvalAnnots.add(l);
                            pvalSets.add(k);
                        }
                    }
                }
            }
            outList.add(out);
        }
        if (corrType.equals(MultipleTestingCorrection.FDR)) {
            // FDR is an implicit correction, need to filter results now
            if (pvals.isEmpty())
                return outList;
            double[] allPVals = new double[pvals.size()];
            for (int k = 0; k < allPVals.length; k++)
                allPVals[k] = pvals.get(k);
            // The loop below reads allPVals as sorted ascending afterwards and ranks[k] as the
            // original list position of the k-th smallest value.
            int[] ranks = edu.mitetix.compbio.math.VecCalc.sortWithRanks(allPVals);
            int maxPass = -1;
            for (int k = 0; k < ranks.length; k++) {
                // The cutoff grows with rank: with thres 0.05 and 100 tests, rank 0 must be at
                // most 0.0005 and rank 2 at most 0.0015. maxPass ends at the highest rank meeting
                // its cutoff, and every rank up to it is kept.
                double line = (thres * (k + 1)) / (targetSets.size() * annotList.size());
                if (allPVals[k] <= line)
                    maxPass = k;
            }
            if (maxPass >= 0)
                System.out.println("p-value threshold is " + allPVals[maxPass]);

            AbstractList<EnrichmentResult> passList = new ArrayList<EnrichmentResult>();
            for (int k = 0; k < targetSets.size(); k++)
                passList.add(new EnrichmentResult());

            for (int k = 0; k <= maxPass; k++) {
                int setInd = pvalSets.get(ranks[k]);
                int annotInd = pvalAnnots.get(ranks[k]);
                EnrichmentResult oldEnrich = outList.get(setInd);
                AnnotationSet annotSet = annotList.get(annotInd);
                // The entry is found by title in the unfiltered result, and its p-values,
                // enrichment factor and genes are copied unchanged.
                int oldInd = outList.get(setInd).getCategories().indexOf(annotSet.getTitle());
                passList.get(setInd).addEnrichment(annotSet.getTitle(),
                        oldEnrich.getPValue(oldInd), oldEnrich.getRawPValue(oldInd),
                        oldEnrich.getEnrichmentFactor(oldInd), oldEnrich.getGeneIds(oldInd));
            }

            int sigCount = 0;
            for (EnrichmentResult res : passList) {
                if (res.sizeCategories() > 0)
                    sigCount++;
            }
            System.out.println(sigCount + " significantly enriched");
            return passList;
        }

        return outList;
    }
}
