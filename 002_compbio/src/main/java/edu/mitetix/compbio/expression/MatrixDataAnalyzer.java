/*
 * Computes summaries of a MatrixData table held in _data. Per-probe results cover averages,
 * deviations, sums of squares and minima over chosen condition indices. Per-condition results
 * cover sums, means, medians and deviations over sets of probe ids. It also builds pairwise
 * correlation matrices, orders probes by variance or largest magnitude, and computes pattern
 * descriptors. Series names become condition indices through getIndices, and probe ids become rows
 * through getProbeIndex, which skips ids it does not know. The correlation methods share one
 * ProgressManager, updating its title and progress and ending their row loop early once it reports
 * cancellation. The sort methods store their ranking in _ranks, and getLastRanking returns it
 * until the next sort.
 */
package edu.mitetix.compbio.expression;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.SimpleDataMatrix;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Performs common analyses on MatrixData objects. Progress of the longer
 * methods is reported through the analyzer's ProgressManager.
 */
public class MatrixDataAnalyzer {

    /**
     * The table every instance method reads; it is the object given to the constructor, so later
     * changes to it show up in later results.
     */
    private MatrixData _data;
    /**
     * One manager for the whole analyzer, so progress from successive correlation calls
     * accumulates unless a method resets it; only getConditionSimilarity calls resetProgress.
     */
    private ProgressManager _progManager = new ProgressManager();
    /**
     * Stays null until sortByVariance or sortByMaxAbsoluteValue runs, then holds the ranking from
     * the most recent of those calls.
     */
    private int[] _ranks = null;

    public MatrixDataAnalyzer(MatrixData data){
        _data = data;
    }

    /** Generates an array where every column has the rank for each probe,
     *  i.e. array[3][4] would have the place of probe 4 when sorting
     *  by column 3 values. */
    protected static float[][] generateRanks(MatrixData data){
        // The first index is the condition, so ranks[k] holds one rank per probe for condition k,
        // copied from VecCalc.sortWithRanks as floats.
        float[][] ranks = new float[data.sizeConditions()][];
        float[] col;
        for (int k=0; k<data.sizeConditions(); k++){
            col = data.getDataColumn(k);
            int[] iranks = VecCalc.sortWithRanks(col);
            ranks[k] = new float[iranks.length];
            for (int j=0; j<iranks.length; j++){
                ranks[k][j] = iranks[j];
            }
        }
        return ranks;
    }

    /**
     * outProf must have at least sizeConditions entries and is overwritten. NaN and infinite
     * values are added as they are, and an id listed twice is added twice. The return value is how
     * many ids were found, so the caller can divide by it to get a mean.
     */
    public int getProfileSum(Collection<String> ids, float[] outProf){
        //resets output
        for (int k=0; k<_data.sizeConditions(); k++){
            outProf[k]=0;
        }
        int count = 0;
        float[] prof;
        int ind;
        for (String id: ids){
            ind = _data.getProbeIndex(id);
            if (ind==-1){
                continue;
            }
            prof = _data.getDataRow(ind);
            for (int k=0; k<_data.sizeConditions(); k++){
                outProf[k] += prof[k];
            }
            count++;
        }
        return count;
    }

    public float[] getAverageColumn(){
        // Lists every condition index 0..n-1 so the index-based overload averages over all
        // conditions.
        int[] cols = new int[_data.sizeConditions()];
        for (int k=0; k<cols.length; k++){
            cols[k] = k;
        }
        return getAverageColumn(cols);
    }

    public float[] getAverageColumn(String series){
        return getAverageColumn(new String[]{series});
    }

    public float[] getAverageColumn(String[] series){
        return getAverageColumn(getIndices(series));
    }

    public float[] getStdColumn(){
        int[] cols = new int[_data.sizeConditions()];
        for (int k=0; k<cols.length; k++){
            cols[k] = k;
        }
        return getStdColumn(cols);
    }

    public float[] getStdColumn(String series){
        return getStdColumn(new String[]{series});
    }

    public float[] getSSDColumn(String series) {
        return getSSDColumn(new String[]{series});
    }

    public int[] getIndices(String series){
        return getIndices(new String[]{series});
    }

    /**
     * Scans conditions in index order and adds k once for every entry of series it equals, so a
     * repeated series name yields the same index twice. Conditions whose series is null never
     * match, and an unmatched name gives an empty array.
     */
    public int[] getIndices(String[] series){
        AbstractList<Integer> inds = new ArrayList<Integer>();
        for (int k=0; k<_data.sizeConditions(); k++){
            for (int j=0; j<series.length; j++){
                if (_data.getConditionSeries(k) != null &&
                        _data.getConditionSeries(k).equals(series[j])){
                    inds.add(k);
                }
            }
        }
        int[] out = new int[inds.size()];
        for (int k=0; k<out.length; k++){
            out[k] = inds.get(k);
        }
        return out;
    }

    public float[] getStdColumn(String[] series){
        return getStdColumn(getIndices(series));
    }

    public float[] getSSDColumn(String[] series) {
        return getSSDColumn(getIndices(series));
    }

    public Map<String,Float> getAverageColumnMap(String series){
        float[] avs = getAverageColumn(series);
        // Keys are probe ids, so if an id occurs on several rows the value from the last such row
        // is the one kept.
        Map<String,Float> out = new HashMap<String,Float>();
        for (int k=0; k<avs.length; k++){
            out.put(_data.getProbeId(k), avs[k]);
        }
        return out;
    }

    /**
     * cols must be non-empty, because the first listed column seeds the minimum. A NaN in that
     * first column stays the result, since no comparison with NaN is true; a NaN in a later column
     * is passed over.
     */
    public float[] getMinimumColumn(int[] cols){
        float[] outVec = new float[_data.sizeProbes()];
        float min, val;
        float[] prof;
        for (int k=0; k<outVec.length; k++){
            prof = _data.getDataRow(k);
            min = prof[cols[0]];
            for (int j=1; j<cols.length; j++){
                val = prof[cols[j]];
                if (val<min){
                    min = val;
                }
            }
            outVec[k] = min;
        }
        return outVec;
    }

    public float[] getAverageColumn(int[] cols){
        float[] outVec = new float[_data.sizeProbes()];
        float sum;
        int count;
        float[] prof;
        for (int k=0; k<outVec.length; k++){
            prof = _data.getDataRow(k);
            sum = 0;
            count = 0;
            // NaN and both infinities are skipped, so each probe is averaged over its finite
            // values only; with values 2, NaN, 4 the mean is 6/2 = 3.
            for (int col: cols){
                if(!Float.isNaN(prof[col]) && !Float.isInfinite(prof[col])){
                sum += prof[col];
                count++;
                }
            }
            // A row with no finite value keeps the array default of 0 rather than dividing by
            // zero.
            if (count>0){
                outVec[k] = sum/count;
            }
        }
        return outVec;
    }

    public float[] getStdColumn(int[] cols){
        float[] outVec = new float[_data.sizeProbes()];
        double sum, sum2;
        int count;
        float[] prof;
        for (int k=0; k<outVec.length; k++){
            prof = _data.getDataRow(k);
            sum = 0;
            sum2 = 0;
            count = 0;
            // Accumulates in double and uses the population formula E[x²]−E[x]², skipping
            // non-finite values; for 1 and 3, sum 4 and sum2 10 over count 2 give 5−4 = 1, so the
            // deviation is 1.
            for (int col: cols){
                if(!Float.isNaN(prof[col]) && !Float.isInfinite(prof[col])){
                    sum += prof[col];
                    sum2 += prof[col]*prof[col];
                    count++;
                }
            }
            if (count>0){
                // Rounding can make the difference slightly negative, and clamping at 0 keeps sqrt
                // from returning NaN. Rows with no finite value stay 0.
                double variance = Math.max(0, sum2/count - Math.pow(sum/count, 2));
                outVec[k] = (float)Math.sqrt(variance);
            }
        }
        return outVec;
    }

        /**
         * Sums the squares of a probe's finite values without subtracting the mean, so values 1
         * and 3 give 1+9 = 10; a row with no finite value stays 0.
         */
        public float[] getSSDColumn(int[] cols) {
        float[] outVec = new float[_data.sizeProbes()];
        double sum2;
        int count;
        float[] prof;
        for (int k=0; k<outVec.length; k++) {
            prof = _data.getDataRow(k);
            sum2 = 0;
            count = 0;
            for (int col: cols) {
                if(!Float.isNaN(prof[col]) && !Float.isInfinite(prof[col])) {
                    sum2 += prof[col]*prof[col];
                    count++;
                }
            }
            if (count>0) {
                outVec[k] = (float)sum2;
            }
        }
        return outVec;
    }

    /** Averages all probes in the MatrixData */
    public float[] getAverageProfile(){
        return getAverageProfile(_data.getProbeIds());
    }

    public float[] getAverageProfile(Collection<String> ids){
        // The width comes from the condition titles, so every row is assumed to have at least that
        // many entries.
        int cols = _data.getConditionTitles().length;
        float[] av = new float[cols];
        int[] counts = new int[cols];
        Iterator<String> i = ids.iterator();
        int j;
        while (i.hasNext()){
            String id = i.next();
            int ind = _data.getProbeIndex(id);
            if (ind==-1){
                continue;
            }
            float[] row = _data.getDataRow(ind);
            for (j=0; j<cols; j++){
                // Only NaN and negative infinity are excluded here; positive infinity is added and
                // makes that condition's average infinite.
                if ((!Float.isNaN(row[j]))&&(Float.NEGATIVE_INFINITY!=row[j])){
                    av[j]+=row[j];
                    counts[j]++;
                }
            }
        }
        for (j=0; j<cols; j++){
            // A condition with no usable value has count 0, and 0f/0 gives NaN for it, unlike
            // getAverageColumn, which leaves 0.
            av[j]/=counts[j];
        }
        return av;
    }

    /**
     * The per-condition median over the rows of ids; unknown ids are skipped, and so are NaN and
     * negative infinity values, as in getAverageProfile. A condition with no usable value gives NaN.
     */
    public float[] getMedianProfile(Collection<String> ids){
        int cols = _data.getConditionTitles().length;
        // One list per condition collects that condition's usable values so each median is taken
        // separately.
        AbstractList<AbstractList<Float>> vals = new ArrayList<AbstractList<Float>>();
        for (int j=0; j<cols; j++){
            vals.add(new ArrayList<Float>());
        }
        for (String id: ids){
            int ind = _data.getProbeIndex(id);
            if (ind==-1){
                continue;
            }
            float[] row = _data.getDataRow(ind);
            for (int j=0; j<cols; j++){
                if ((!Float.isNaN(row[j]))&&(Float.NEGATIVE_INFINITY!=row[j])){
                    vals.get(j).add(row[j]);
                }
            }
        }
        float[] medians = new float[cols];
        for (int j=0; j<cols; j++){
            medians[j] = MedianEvaluator.computeMedian(vals.get(j));
        }
        return medians;
    }

    /**
     * Sums usable values per condition, with the same filter as getAverageProfile. Unknown ids add
     * nothing, so an empty or fully unknown collection gives all zeros.
     */
    public float[] getTotalProfile(Collection<String> ids){
        int cols = _data.getConditionTitles().length;
        float[] sum = new float[cols];
        for (String id: ids){
            int ind = _data.getProbeIndex(id);
            if (ind==-1){
                continue;
            }
            float[] row = _data.getDataRow(ind);
            for (int j=0; j<cols; j++){
                if ((!Float.isNaN(row[j]))&&(Float.NEGATIVE_INFINITY!=row[j])){
                    sum[j]+=row[j];
                }
            }
        }
        return sum;
    }

    /**
     * Population deviation per condition from float sums of values and squares, with the usual
     * filter; a condition with count 0 becomes 0/0 = NaN, and Math.max(0, NaN) keeps it NaN.
     */
    public float[] getStds(Collection<String> ids){
        int cols = _data.getConditionTitles().length;
        float[] av = new float[cols];
        float[] av2 = new float[cols];
        int[] counts = new int[cols];
        for (String id: ids){
            int ind = _data.getProbeIndex(id);
            if (ind==-1){
                continue;
            }
            float[] row = _data.getDataRow(ind);
            for (int j=0; j<cols; j++){
                if ((!Float.isNaN(row[j]))&&(Float.NEGATIVE_INFINITY!=row[j])){
                    av[j]+=row[j];
                    av2[j]+=row[j]*row[j];
                    counts[j]++;
                }
            }
        }
        float[] stds = new float[av.length];
        for (int j=0; j<cols; j++){
            av[j]/=counts[j];
            av2[j]/=counts[j];
            stds[j] = (float)Math.sqrt(Math.max(0, av2[j]-av[j]*av[j]));
        }
        return stds;
    }

    public ProgressManager getProgressManager(){
        return _progManager;
    }

    /** Calculates a similarity matrix for a given set of IDs using the
     * given correlation type and id labeling setting */
    public SimilarityMatrix<String> getSubmatrixSimilarity(AbstractList<String> ids,
    CorrelationType corrType, boolean useSymbolsAsIds){
        int ind;
        String id1, id2;
        // Unknown ids are dropped, and ids is then reassigned to this list so that position i in
        // ids matches label i in symbols and row i of the matrix.
        ArrayList<String> known = new ArrayList<String>(ids.size());
        ArrayList<String> symbols = new ArrayList<String>(ids.size());
        for (String id: ids){
            ind = _data.getProbeIndex(id);
            if (ind==-1){
                continue;
            }
            known.add(id);
            // A symbol is used as the label only when it is non-null, non-empty and not "-";
            // otherwise the probe id labels the row.
            if (useSymbolsAsIds && _data.getSymbol(ind)!=null &&
                    !_data.getSymbol(ind).equals("") &&
                    !_data.getSymbol(ind).equals("-")){
                symbols.add(_data.getSymbol(ind));
            } else {
                symbols.add(_data.getProbeId(ind));
            }
        }
        ids = known;
        SimilarityMatrix<String> outMat =
                new SimilarityMatrix<String>(new ArrayList(symbols));
        _progManager.setTitle("Preprocessing...");
        CorrelationAnalysis ca = new SimpleCorrelationAnalysis(_data,
                corrType);
        float corr;
        _progManager.setTitle("Calculating correlations...");
        for (int i=0; i<ids.size(); i++){
            // Progress is advanced before the cancel check. On cancellation the partly filled
            // matrix is returned, with later rows left as the matrix initialised them.
            _progManager.incProgress(1f/ids.size());
            if (_progManager.isCancelled()){
                break;
            }
            outMat.setSimilarity(i,i, 1.0f);
            id1 = ids.get(i);
            // Each unordered pair is computed once and written to both cells, so the matrix is
            // symmetric with 1 on the diagonal.
            for (int j=(i+1); j<ids.size(); j++){
                id2 = ids.get(j);
                corr=ca.getCorrelation(id1,id2);
                outMat.setSimilarity(i,j,corr);
                outMat.setSimilarity(j,i,corr);
            }
        }
        return outMat;
    }

    /** Calculates a similarity matrix between the standardized condition
     * columns using the given correlation type */
    public SimilarityMatrix<String> getConditionSimilarity(CorrelationType
            corrType){
        _progManager.resetProgress();
        // Each condition column becomes one row of a new matrix, so the correlations below compare
        // conditions rather than probes.
        float[][] cols = new float[_data.sizeConditions()][];
        _progManager.setTitle("Fetching condition columns...");
        _progManager.resetProgress();
        for (int k=0; k<_data.sizeConditions(); k++){
            _progManager.incProgress(1f/_data.sizeConditions());
            cols[k] = _data.getDataColumn(k);
            // The return value of standardize is ignored, so whatever cols[k] holds after the call
            // is what goes into the new matrix.
            MatrixDataNormalizer.standardize(cols[k]);
        }
        SimpleDataMatrix tempMat = new SimpleDataMatrix(cols);
        // Row k of tempMat is condition k, so it is titled with that condition's title.
        for (int k=0; k<tempMat.sizeProbes(); k++){
        	tempMat.setRowTitle(k, _data.getConditionTitle(k));
        }
        _progManager.resetProgress();
        // Symbols are not used, so the matrix labels come from tempMat's probe ids.
        return(getCorrelations(tempMat, corrType, false));
    }

    public SimilarityMatrix<String> getCorrelations(MatrixData data,
            CorrelationType corrType, boolean useSymbolsAsIds){
        ArrayList<String> symbols = new ArrayList<String>(data.sizeProbes());
        for (int k=0; k<data.sizeProbes(); k++){
            // Unlike getSubmatrixSimilarity, a "-" symbol is still used as a label here; only a
            // null or empty symbol falls back to the probe id.
            if (useSymbolsAsIds && data.getSymbol(k)!=null &&
            !data.getSymbol(k).equals("")){
                symbols.add(data.getSymbol(k));
            } else{
                symbols.add(data.getProbeId(k));
            }
        }
        SimilarityMatrix<String> outMat = new SimilarityMatrix<String>(
                new ArrayList<String>(symbols));
        _progManager.setTitle("Preprocessing...");
        CorrelationAnalysis ca = new SimpleCorrelationAnalysis(data,
                corrType);
        float corr;
        _progManager.setTitle("Calculating correlations...");
        // Correlations are requested by row index, so labels line up with data rows directly;
        // cancellation and symmetric filling work as in getSubmatrixSimilarity.
        for (int i=0; i<data.sizeProbes(); i++){
            _progManager.incProgress(1f/data.sizeProbes());
            if (_progManager.isCancelled()){
                break;
            }
            System.out.println(i);
            outMat.setSimilarity(i,i, 1.0f);
            for (int j=(i+1); j<data.sizeProbes(); j++){
                corr=ca.getCorrelation(i,j);
                outMat.setSimilarity(i,j,corr);
                outMat.setSimilarity(j,i,corr);
            }
        }
        return outMat;
    }

    public boolean containsNaNs(){
        float[] prof;
        for (int k=0; k<_data.sizeProbes(); k++){
            prof = _data.getDataRow(k);
            for (int j=0; j<prof.length; j++){
                // Only NaN is detected, and the scan stops at the first one; infinities do not
                // count.
                if (Float.isNaN(prof[j])){
                    return true;
                }
            }
        }
        return false;
    }

    /** returns array in which {{av1,...,avn},{std1,...,stdn}} */
    public float[][] getConditionMeanAndStd(){
        // Row 0 holds sums that become means; row 1 holds sums of squares that become standard
        // deviations.
        float[][] out = new float[2][_data.sizeConditions()];
        float[] prof;
        // No values are filtered, so one NaN in a condition makes both its mean and deviation NaN.
        for (int k=0; k<_data.sizeProbes(); k++){
            prof = _data.getDataRow(k);
            for (int j=0; j<prof.length; j++){
                out[0][j]+=prof[j];
                out[1][j]+=prof[j]*prof[j];
            }
        }
        for (int j=0; j<_data.sizeConditions(); j++){
            out[0][j]/=_data.sizeProbes(); //average
            out[1][j]/=_data.sizeProbes(); //average of square
            out[1][j]+=-out[0][j]*out[0][j]; //var
            // Population deviation from E[x²]−E[x]²; there is no clamp at 0 here, so a slightly
            // negative result from rounding gives NaN. A table with no probes divides by zero and
            // gives NaN.
            out[1][j]=(float)Math.sqrt(out[1][j]); //std
        }
        return out;
    }

    /** Sorts the probes of the MatrixData object by their variance and
     * returns the ids from the given collection by this order. */
    public AbstractList<String> sortByVariance(Collection<String> ids) {
        float[] vars = new float[_data.sizeProbes()];
        float[] data;
        for (int row=0; row<_data.sizeProbes(); row++){
            data = _data.getDataRow(row);
            // Variance is taken over the probe's whole row; a NaN variance is set to 0 so the sort
            // has comparable keys.
            vars[row] = VecCalc.calcVariance(data);
            if (Float.isNaN(vars[row])){
                vars[row] = 0;
            }
        }
        _ranks = VecCalc.sortWithRanks(vars);
        AbstractList<String> outList = new ArrayList<String>();
        // Walks the ranking from its last entry back to its first, keeping only probes whose id is
        // in ids. A probe id that appears on several rows can therefore be listed more than once.
        for (int k=_ranks.length-1; k>=0; k--){
            if (ids.contains(_data.getProbeId(_ranks[k]))){
                outList.add(_data.getProbeId(_ranks[k]));
            }
        }
        return outList;
    }

    public AbstractList<String> sortByVariance(){
        return sortByVariance(_data.getProbeIds());
    }

    public AbstractList<String> sortByMaxAbsoluteValue(Collection<String> ids){
        float[] vars = new float[_data.sizeProbes()];
        float[] data;
        for (int row=0; row<_data.sizeProbes(); row++){
            data = _data.getDataRow(row);
            // Seeded from the first value, so each row must be non-empty. The loop rechecks index
            // 0, which changes nothing, and a NaN after the first value is never taken as the
            // maximum.
            float max = Math.abs(data[0]);
            float abs;
            for (int k=0; k<data.length; k++){
                abs = Math.abs(data[k]);
                if (abs>max){
                    max=abs;
                }
            }
            vars[row] = max;
        }
        _ranks = VecCalc.sortWithRanks(vars);
        AbstractList<String> outList = new ArrayList<String>();
        for (int k=_ranks.length-1; k>=0; k--){
            if (ids.contains(_data.getProbeId(_ranks[k]))){
                outList.add(_data.getProbeId(_ranks[k]));
            }
        }
        return outList;
    }

    public AbstractList<String> sortByMaxAbsoluteValue(){
        return sortByMaxAbsoluteValue(_data.getProbeIds());
    }

    public int[] getLastRanking(){
        return _ranks;
    }

    public int countOccurances(float value){
        int count=0;
        float[] prof;
        for (int i=0; i<_data.sizeProbes(); i++){
            prof = _data.getDataRow(i);
            for (int j=0; j<_data.sizeConditions(); j++){
                // Exact float equality, so counting NaN always gives 0, while -0.0f and 0.0f count
                // as the same value.
                if (prof[j] == value){
                    count++;
                }
            }
        }
        return count;
    }

    /** Returns a list of id's which appear at least 2 times
     *  - this can occur in data sets where IDs are not unique */
    public AbstractList<String> getRedundantProbes(){
        AbstractList<String> outList =
                new ArrayList<String>();
        HashSet<String> seenSet =
                new HashSet<String>();
        // An id that occurs n times is added n−1 times, once for each repeat after the first.
        for (String id: _data.getProbeIds()){
            if (seenSet.contains(id)){
                outList.add(id);
            }
            seenSet.add(id);
        }
        return outList;
    }

    public float getVariance(int row){
        float[] data = _data.getDataRow(row);
        return VecCalc.calcVariance(data);
    }

    public Set<String> getHighestVariance(int size){
        AbstractList<String> sorted = sortByVariance();
        // size is capped at the list length; a zero or negative size makes the loop condition
        // false at once and gives an empty set.
        if (size > sorted.size()){
            size = sorted.size();
        }
        Set<String> outSet = new HashSet<String>();
        // Takes the last size entries of the list from sortByVariance; putting them in a set
        // merges any repeated ids.
        for (int k=sorted.size()-1; k>=sorted.size()-size; k--){
            outSet.add(sorted.get(k));
        }
        return outSet;
    }

    public Set<String> getHighestMaxAbsoluteValue(int size){
        AbstractList<String> sorted = sortByMaxAbsoluteValue();
        if (size > sorted.size()){
            size = sorted.size();
        }
        Set<String> outSet = new HashSet<String>();
        // Same selection as getHighestVariance, over the list from sortByMaxAbsoluteValue.
        for (int k=sorted.size()-1; k>=sorted.size()-size; k--){
            outSet.add(sorted.get(k));
        }
        return outSet;
    }

    public static float calculateDescriptor(PatternDescriptorType desc,
            float[] prof) {
        // Uses minConds 1, so the ratio and difference descriptors use the plain maximum and
        // minimum.
        return calculateDescriptor(desc, prof, 1);
    }

    public static float calculateDescriptor(PatternDescriptorType desc,
            float[] prof, int minConds) {
        switch (desc) {
            case ABSOLUTE_VALUE:
                // Needs a non-empty profile; the result is the largest absolute value.
                float max = Math.abs(prof[0]);
                float abs;
                for (int k=1; k<prof.length; k++)  {
                    abs = Math.abs(prof[k]);
                    if (abs>max){
                        max=abs;
                    }
                }
                return max;
            case VARIANCE:
                return VecCalc.calcVariance(prof);
            case MEAN:
                return VecCalc.average(prof);
            case COEFFICIENT_OF_VARIATION:
                // A zero mean returns 0 rather than dividing. Otherwise the result is standard
                // deviation divided by mean, as computed below.
                float average = VecCalc.average(prof);
                if (average == 0.0f)
                    return 0.0f;
                else
                    return(VecCalc.calcStd(prof)/average);
            case MAX_MIN_RATIO:
                float max1=Float.NaN, min1=Float.NaN;
                // With minConds above 1 the maximum is the minConds-th largest value while the
                // minimum stays the smallest. For {4,1,9,2} and minConds 2 the sorted copy is
                // {1,2,4,9}, giving 4/1 = 4. minConds larger than the length indexes outside the
                // copy.
                if (minConds == 1) {
                    max1 = VecCalc.getMax(prof);
                    min1 = VecCalc.getMin(prof);
                } else {
                    float[] copy = prof.clone();
                    Arrays.sort(copy);
                    max1 = copy[copy.length-minConds];
                    min1 = copy[0];
                }
                // Both zero gives 0, and a zero minimum alone gives the fixed value 10000 instead
                // of dividing.
                if (max1 == 0.0f && min1 == 0.0f)
                    return 0.0f;
                else if (min1 == 0.0f)
                    return 10000.0f;
                else
                    return(max1/min1);
            case MAX_MIN_DIFFERENCE:
                if (minConds == 1) {
                    float max2 = VecCalc.getMax(prof);
                    float min2 = VecCalc.getMin(prof);
                    return(max2 - min2);
                } else {
                    float[] copy = prof.clone();
                    Arrays.sort(copy);
                    // Same choice of values as the ratio case; for {4,1,9,2} and minConds 2 this
                    // returns 4−1 = 3.
                    return (copy[copy.length-minConds] - copy[0]);
                }
            default:
                throw new IllegalStateException("Unrecognized variation " +
                        "method");
        }
    }

    public float calculateAverageDescriptor(Collection<String> ids,
            PatternDescriptorType desc) {
        int count=0;
        int ind;
        float sum = 0.0f;
        for (String id: ids) {
            ind = _data.getProbeIndex(id);
            if (ind==-1){
                continue;
            }
            // Always uses the default minConds of 1. Unknown ids add nothing, and when no id is
            // known the result is 0f/0, which is NaN.
            sum+=calculateDescriptor(desc, _data.getDataRow(ind));
            count++;
        }
        return sum/count;
    }

}
