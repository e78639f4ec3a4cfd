package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationListener;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The enrichment of a module's genes in the annotation sets of one annotation DB, against a
 * background set (hypergeometric test, corrected for the number of sets tested). It follows the
 * annotation manager: a new p-value threshold or correction type recomputes it.
 */
public class AnnotationData<T extends AnnotationSet> extends EnrichmentData implements AnnotationListener {

    private AnnotatedInteractorSet _module;
    private AnnotationDB _db;
    private Set<String> _bgSet;
    private double _threshold;
    private MultipleTestingCorrection _correction;
    private boolean _computeUnder;
    private String[] _props;
    private boolean _ignorePvals;
    private Set<T> _hidden = new HashSet<T>();

    /** Per category: genes of the module in it, and its size within the background. */
    private AbstractList<Integer> _matched = new ArrayList<Integer>();
    private AbstractList<Integer> _categorySizes = new ArrayList<Integer>();

    /**
     * @param module       the module whose genes are tested
     * @param db           the annotation sets to test
     * @param bgSet        the background genes
     * @param threshold    corrected p-value threshold, inclusive
     * @param correction   multiple testing correction
     * @param computeUnder also test for under-representation (the smaller tail counts)
     * @param props        test only the nodes with these properties, or null for all nodes
     * @param ignorePvals  keep every set that holds module genes, whatever its p-value
     */
    public AnnotationData(AnnotatedInteractorSet module, AnnotationDB db, Collection<String> bgSet,
            double threshold, MultipleTestingCorrection correction, boolean computeUnder,
            String[] props, boolean ignorePvals) {
        _module = module;
        _db = db;
        _bgSet = new HashSet<String>(bgSet);
        _threshold = threshold;
        _correction = correction;
        _computeUnder = computeUnder;
        _props = props;
        _ignorePvals = ignorePvals;
        compute();
    }

    protected void compute() {
        categories.clear();
        pvalues.clear();
        rawPvalues.clear();
        enrichmentFactors.clear();
        geneIds.clear();
        _matched.clear();
        _categorySizes.clear();

        Set<String> target;
        if (_props == null) {
            target = _module.getNodeIdentifiers();
        } else {
            target = new HashSet<String>();
            for (String prop : _props)
                target.addAll(_module.getNodeIdentifiersWithProperty(prop));
        }
        target = CollectionUtil.getOverlap(target, _bgSet);
        int bgSize = _bgSet.size();
        int targetSize = target.size();

        AbstractList<AnnotationSet> tested = new ArrayList<AnnotationSet>();
        AbstractList<Set<String>> overlaps = new ArrayList<Set<String>>();
        AbstractList<Integer> sizes = new ArrayList<Integer>();
        AbstractList<Double> raws = new ArrayList<Double>();
        for (AnnotationSet annot : _db.getAnnotationSets()) {
            if (_hidden.contains(annot))
                continue;
            int catSize = CollectionUtil.sizeOverlap(annot.getGenes(), _bgSet);
            if (catSize == 0)
                continue;
            Set<String> overlap = CollectionUtil.getOverlap(annot.getGenes(), target);
            if (overlap.isEmpty() && !_computeUnder)
                continue;
            double pval = TailProbs.probHyperGeometric(bgSize, catSize, targetSize, overlap.size());
            if (_computeUnder)
                pval = Math.min(pval, TailProbs.probHyperGeometricC(bgSize, catSize, targetSize, overlap.size() + 1));
            tested.add(annot);
            overlaps.add(overlap);
            sizes.add(catSize);
            raws.add(pval);
        }

        double[] corrected = correct(raws);
        Integer[] order = new Integer[corrected.length];
        for (int k = 0; k < order.length; k++)
            order[k] = Integer.valueOf(k);
        final double[] sortBy = corrected;
        Arrays.sort(order, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(sortBy[a.intValue()], sortBy[b.intValue()]);
            }
        });
        for (Integer ind : order) {
            int k = ind.intValue();
            if (_ignorePvals ? overlaps.get(k).isEmpty() : corrected[k] > _threshold)
                continue;
            String title = tested.get(k).getTitle();
            categories.add(title);
            pvalues.add(corrected[k]);
            rawPvalues.add(raws.get(k));
            enrichmentFactors.add(targetSize == 0 ? 0 :
                    ((double)overlaps.get(k).size() / targetSize) / ((double)sizes.get(k) / bgSize));
            geneIds.put(title, overlaps.get(k));
            _matched.add(overlaps.get(k).size());
            _categorySizes.add(sizes.get(k));
        }
        _computed = true;
    }

    /**
     * Bonferroni multiplies by the number of sets tested (at most 1); FDR gives the
     * Benjamini-Hochberg adjusted p-values.
     */
    private double[] correct(AbstractList<Double> raws) {
        int m = raws.size();
        double[] out = new double[m];
        for (int k = 0; k < m; k++)
            out[k] = raws.get(k);
        if (_correction == MultipleTestingCorrection.BONFERRONI_CORRECTION) {
            for (int k = 0; k < m; k++)
                out[k] = Math.min(1.0, out[k] * m);
        } else if (_correction == MultipleTestingCorrection.FDR) {
            Integer[] order = new Integer[m];
            for (int k = 0; k < m; k++)
                order[k] = Integer.valueOf(k);
            final double[] raw = out.clone();
            Arrays.sort(order, new java.util.Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    return Double.compare(raw[a.intValue()], raw[b.intValue()]);
                }
            });
            double min = 1.0;
            for (int r = m - 1; r >= 0; r--) {
                int k = order[r].intValue();
                min = Math.min(min, raw[k] * m / (r + 1));
                out[k] = min;
            }
        }
        return out;
    }

    public ExperimentalDataType getDataType() { return ExperimentalDataType.DETECTION_CALLS; }

    /**
     * The number of module genes in category ind.
     */
    public int sizeMatched(int ind) {
        return _matched.get(ind);
    }

    /**
     * The size of category ind within the background.
     */
    public int sizeCategory(int ind) {
        return _categorySizes.get(ind);
    }

    /**
     * Lowers each category's entry in covs (indexed through idmap by category title) to this
     * module's p-value for it, so that over all modules covs holds each category's best p-value.
     */
    public void updateCategoryCoverage(float[] covs, Map<String, Integer> idmap) {
        for (int k = 0; k < categories.size(); k++) {
            Integer ind = idmap.get(categories.get(k));
            if (ind != null)
                covs[ind.intValue()] = (float)Math.min(covs[ind.intValue()], pvalues.get(k));
        }
    }

    /**
     * Leaves these annotation sets out of the test (null or empty: none) and recomputes.
     */
    public void setHidden(Collection<T> hidden) {
        _hidden = hidden == null ? new HashSet<T>() : new HashSet<T>(hidden);
        compute();
    }

    /*------------------------------------------------------------------
     * AnnotationListener
     *------------------------------------------------------------------*/

    public void pvalueThresholdChanged(double thres) {
        _threshold = thres;
        compute();
    }

    public void correctionTypeUpdated(MultipleTestingCorrection correction) {
        _correction = correction;
        compute();
    }

    /**
     * The result belongs to its own DB, so selecting another one changes nothing here.
     */
    public void annotationDBSelected(AnnotationDB db) {
        // Nothing to recompute: the DB of this result stays the same.
    }

    public void annotationDBAdded(AnnotationDB db) {
        // A new DB gets its own results from the module; this one is unaffected.
    }

    public void annotationSelected(String annot) {
        // Selection only changes what views highlight, not the enrichment.
    }

    public void enrichmentsUpdated() {
        // Sent after the recomputation this result already did on the change itself.
    }
}
