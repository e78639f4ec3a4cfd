/*
 * Scores each annotation set by the summed weights of the target genes it contains and judges that
 * score against a permutation distribution. Weighted target genes are ordered by id into parallel
 * id and weight arrays. Each random iteration draws a background subset of the same size, pairs it
 * position by position with those weights and records every annotation's score; the observed score
 * then gets an empirical p-value per annotation.
 */
package edu.mitetix.compbio.pathway;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class WeightedEnrichmentAnalysis {

    public EnrichmentResult computeEnrichments(Set<String> targetSet, Set<String> bgSet,
            Map<String, Float> weights, AnnotationDB annots, int randIters, double thres) {
        AbstractList<AnnotationSet> annotList = new ArrayList<AnnotationSet>(annots.getAnnotationSets());
        SortedMap<String, Float> effIds = new TreeMap<String, Float>();
        for (String id : targetSet) {
            if (weights.containsKey(id)) {
                // Target genes without a weight are dropped, so the sample size and weight vector
                // below cover only weighted genes.
                float w = weights.get(id);
                effIds.put(id, w);
            }
        }

        float[] wArr = new float[effIds.size()];
        AbstractList<String> idList = new ArrayList<String>();
        int count = 0;
        for (String id : effIds.keySet()) {
            wArr[count] = effIds.get(id);
            idList.add(id);
            count++;
        }

        AbstractList<String> randList = new ArrayList<String>();
        float[][] randWeights = new float[annotList.size()][randIters];
        for (int randIter = 0; randIter < randIters; randIter++) {
            Set<? extends String> sample = edu.mitetix.compbio.util.RandomSampler.drawSubset(bgSet, effIds.size());
            randList.clear();
            randList.addAll(sample);

            for (int k = 0; k < annotList.size(); k++) {
                // The random genes take on the target weights by position, so each permutation
                // keeps the same weight values and only changes which genes carry them.
                randWeights[k][randIter] = computeWeight(annotList.get(k), randList, wArr);
            }
        }

        EnrichmentResult out = new EnrichmentResult();
        for (int k = 0; k < annotList.size(); k++) {
            float actualW = computeWeight(annotList.get(k), idList, wArr);
            float pval = edu.mitetix.compbio.stat.StatUtils.calculateEmpiricPval(actualW, randWeights[k],
                    randIters, 1);
            if (pval < thres) {
                Set<String> geneIds = new HashSet<String>();
                for (int j = 0; j < wArr.length; j++) {
                    String id = idList.get(j);
                    if (wArr[j] > 0 && (annotList.get(k)).containsGene(id))
                        geneIds.add(id);
                }
                // Only target genes with positive weight are reported as members, and Double.NaN
                // fills the third slot of this four-argument call.
                out.addEnrichment(annotList.get(k).getTitle(), pval, Double.NaN, geneIds);
            }
        }
        return out;
    }

    protected float computeWeight(AnnotationSet annot, AbstractList<String> idList, float[] wArr) {
        float out = 0;
        for (int k = 0; k < idList.size(); k++) {
            if (annot.containsGene(idList.get(k)))
                out += wArr[k];
        }
        return out;
    }
}
