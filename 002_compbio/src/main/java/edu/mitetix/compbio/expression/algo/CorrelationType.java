/*
 * Names the similarity measures on offer and sorts them into groups. isFunctionalSimilarity and
 * isPatternSimilarity test a single constant, while getFunctionTypes and getPatternTypes return
 * fixed lists. toString gives a display label, and getIndex returns a number fixed in each
 * constant's declaration. The numbers run from 0 to 12 in declaration order. getIndex reads the
 * stored value rather than ordinal(), so reordering the constants does not change it.
 */
package edu.mitetix.compbio.expression.algo;

public enum CorrelationType
{
    DOT_PRODUCT(0),
    PEARSON_CORRELATION(1),
    SPEARMAN_CORR(2),
    PEARSON_CORR_SUBS_BACKGROUND(3),
    MUTUAL_INFORMATION(4),
    PARTIAL_CORRELATION(5),
    EUCLIDEAN_DISTANCE(6),
    MEDIAN_NORMALIZED_EUCLIDEAN_DISTANCE(7),
    FUNCTIONAL_RESKIK_SIMILARITY(8),
    FUNCTIONAL_LIN_SIMILARITY(9),
    MASS_DISTANCE_NORMAL(10),
    FOCUSED_PEARSON_CORRELATION_PARTIAL(11),
    FOCUSED_PEARSON_CORRELATION_STANDARD(12);

    /**
     * Numeric code set from the constructor argument; each constant has a distinct value.
     */
    private int _ind;

    private CorrelationType(int ind)
    {
        _ind = ind;
    }

    public boolean isFunctionalSimilarity()
    {
        // Only the two functional constants return true; every other constant returns false.
        if (this == FUNCTIONAL_RESKIK_SIMILARITY
                || this == FUNCTIONAL_LIN_SIMILARITY)
        {
            return true;
        }

        return false;
    }

    public boolean isPatternSimilarity()
    {
        // True for nine constants; SPEARMAN_CORR, MASS_DISTANCE_NORMAL and the two functional
        // types return false.
        if (this == DOT_PRODUCT
                || this == PEARSON_CORR_SUBS_BACKGROUND
                || this == PEARSON_CORRELATION
                || this == EUCLIDEAN_DISTANCE
                || this == MEDIAN_NORMALIZED_EUCLIDEAN_DISTANCE
                || this == PARTIAL_CORRELATION
                || this== MUTUAL_INFORMATION
                || this == FOCUSED_PEARSON_CORRELATION_PARTIAL
                || this == FOCUSED_PEARSON_CORRELATION_STANDARD)
        {
            return true;
        }

        return false;
    }

    public String toString()
    {
        switch(this)
        {
            case DOT_PRODUCT:
                return "Dot product (Pearson)";
            case PEARSON_CORRELATION:
                return "Pearson correlation";
            case SPEARMAN_CORR:
                return "Spearman correlation";
            case PEARSON_CORR_SUBS_BACKGROUND:
                return "Background subtracted Pearson";
            case MUTUAL_INFORMATION:
                return "Mutual information";
            case PARTIAL_CORRELATION:
                return "Partial correlation";
            case EUCLIDEAN_DISTANCE:
                return "Euclidean distance";
            case MEDIAN_NORMALIZED_EUCLIDEAN_DISTANCE:
                return "Median normalized euclidean distance";
            case FUNCTIONAL_RESKIK_SIMILARITY:
                return "Resnik similarity";
            case FUNCTIONAL_LIN_SIMILARITY:
                return "Lin similarity";
            case MASS_DISTANCE_NORMAL:
                return "Mass distance with normality assumption";
            case FOCUSED_PEARSON_CORRELATION_PARTIAL:
                return "Focused Pearson correlation (using partial correlation)";
            case FOCUSED_PEARSON_CORRELATION_STANDARD:
                return "Focused Pearson correlation (standard)";
        }

        // Reached only if a constant had no case above; every current constant has one.
        return "";
    }

    public final int getIndex()
    {
        return _ind;
    }

    public static CorrelationType[] getPatternTypes()
    {
        // Builds a new array on each call, so a caller may change it without affecting later
        // calls. It holds six types, SPEARMAN_CORR and MASS_DISTANCE_NORMAL among them.
        return new CorrelationType[]{DOT_PRODUCT,
                                     SPEARMAN_CORR,
                                     PEARSON_CORR_SUBS_BACKGROUND,
                                     MUTUAL_INFORMATION,
                                     PARTIAL_CORRELATION,
                                     MASS_DISTANCE_NORMAL
        };
    }

    public static CorrelationType[] getFunctionTypes()
    {
        // Also a new array on each call, holding only the two functional types.
        return new CorrelationType[]{FUNCTIONAL_RESKIK_SIMILARITY,
                                        FUNCTIONAL_LIN_SIMILARITY};
    }
}
