package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.pathway.EnrichmentResult;

import java.util.Map;
import java.util.Set;

/**
 * The enrichment of a module in some kind of data (functions, promoter motifs, annotations):
 * the enriched categories with their p-values and the module genes in each. A subclass computes
 * them in compute() and tells the kind of data in getDataType().
 */
public abstract class EnrichmentData extends EnrichmentResult {

    /** Set once the categories are in place. */
    protected boolean _computed = false;

    public EnrichmentData() {
        super();
    }

    public EnrichmentData(String[] categories, double[] pvals, Map<String, Set<String>> geneMap) {
        super(categories, pvals, geneMap);
    }

    /**
     * Fills the categories, p-values and genes.
     */
    protected abstract void compute();

    /**
     * The kind of data the matrix of buildMatrix is shown as.
     */
    public abstract ExperimentalDataType getDataType();

    /**
     * A nodes by categories matrix: 1 where the node's gene is among the category's genes, 0
     * otherwise.
     */
    public MatrixData buildMatrix(Set<Interactor> nodes) {
        ExtendedDataMatrix mat = new ExtendedDataMatrix(getDataType(), "Enrichments");
        String[] titles = new String[sizeCategories()];
        for (int k = 0; k < titles.length; k++)
            titles[k] = getCategory(k);
        mat.setConditionTitles(titles);
        for (Interactor n : nodes) {
            float[] row = new float[titles.length];
            for (int k = 0; k < titles.length; k++)
                row[k] = isEnriched(titles[k], n.getIdentifier()) ? 1f : 0f;
            mat.addRow(n.getIdentifier(), n.getSymbol() == null || n.getSymbol().equals("") ? n.getIdentifier() : n.getSymbol(), row);
        }
        return mat;
    }
}
