/*
 * Looks up matrix rows by probe id and turns pairs of rows into a coefficient that subclasses
 * compute. Calls that take ids resolve both ids to row indices and then call computeCoef with
 * those indices. Calls that start from a bare profile use getCorrelation(float[], float[])
 * instead. setReference stores one row, and the one-argument getSimilarity then compares other
 * probes against it, so setReference must be called first. An unknown id, a missing reference or a
 * null row gives NaN rather than an exception.
 */
package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.algorithm.AbstractSimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.DataTransformation;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;

/**
 * Base class for correlation based similarity analyses between the profiles
 * (rows) of a data matrix. Subclasses define the actual coefficient through
 * getCorrelation(float[], float[]) and computeCoef.
 * setReference selects a reference profile, against which getSimilarity(String)
 * compares other probes of the matrix.
 */
public abstract class CorrelationAnalysis extends AbstractSimilarityAnalysis
{

    protected MatrixData _data = null;
    protected float _pval = 1.f;

    protected float[][] _allCorrs = null;
    protected float[][] _ranks = null;
    protected int[][] _bins = null;
    protected double[] _entropies = null;

    protected float[] _averageProf;
    protected MatrixDataAnalyzer _mda;
    protected float[] _partialRefProf;
    protected float[] _profs;

    /**
     * Row of the probe given to the last setReference call; it is null before any call and after a
     * call with an unknown id.
     */
    protected float[] _refProf;

    protected DataTransformation _transform = null;

    protected CorrelationAnalysis(MatrixData data)
    {
        _data = data;
        _mda = new MatrixDataAnalyzer(_data);
    }

    // optionally implemented by the heirs
    public void init()
    {
    }

    public void setTransformation(DataTransformation transform)
    {
        _transform = transform;
    }

    public DataTransformation getTransformation()
    {
        return _transform;
    }

    public MatrixData getData()
    {
        return _data;
    }

    public float[] getProfile(String id)
    {
        int ind2 = _data.getProbeIndex(id);
        // getProbeIndex reports -1 for an unknown id, and the method then returns null instead of
        // a row.
        if (ind2 == -1)
        {
            return null;
        }
        float[] prof2 = _data.getDataRow(ind2);
        return prof2;
    }

    public float getCorrelation(String id1, String id2)
    {
        float corr = Float.NaN;
        int ind1 = _data.getProbeIndex(id1);
        if (ind1 != -1)
        {
            float[] prof1 = _data.getDataRow(ind1);
            if (prof1 != null)
            {
                // Passes ind1 on so that computeCoef receives row indices for both probes; the
                // second id is resolved inside that overload.
                corr = getCorrelation(prof1, id2, ind1);
            }
        }

        return corr;
    }

    public float getCorrelation(int ind1, int ind2)
    {
        // The indices go straight to getDataRow without any range check here.
        return computeCoef(_data.getDataRow(ind1), _data.getDataRow(ind2), ind1, ind2);
    }

    public float getCorrelation(float[] prof, String id2, int ind1)
    {
        int ind2 = _data.getProbeIndex(id2);
        if (ind2 != -1)
        {
            float[] prof2 = _data.getDataRow(ind2);
            if (prof2 != null)
            {
                return computeCoef(prof, prof2, ind1, ind2);
            }
        }

        return Float.NaN;
    }

    public float getCorrelation(float[] prof, String id2)
    {
        if (prof == null)
        {
            return Float.NaN;
        }
        int ind2 = _data.getProbeIndex(id2);
        if (ind2 != -1)
        {
            float[] prof2 = _data.getDataRow(ind2);
            if (prof2 != null)
            {
                // No row indices are known on this path, so the index-free coefficient is used
                // instead of computeCoef.
                return getCorrelation(prof, prof2);
            }
        }

        return Float.NaN;
    }

    public abstract float getCorrelation(float[] prof1, float[] prof2);

    public abstract float computeCoef(float[] prof1, float[] prof2, int ind1, int ind2);

    @Override
    public float getSimilarity(String id1, String id2)
    {
        return getCorrelation(id1, id2);
    }

    @Override
    public boolean setReference(String id1)
    {
        int ind = _data.getProbeIndex(id1);
        if (ind == -1)
        {
            _refProf = null;
            return false;
        }

        // The stored row is the one getDataRow returns at the time of this call.
        _refProf = _data.getDataRow(ind);

        return true;
    }

    @Override
    public float getSimilarity(String id2)
    {
        // Gives NaN when no reference is set, through the null check in getCorrelation(float[],
        // String).
        return getCorrelation(_refProf, id2);
    }

    public SimilarityMatrix buildSimilarityMatrix()
    {
        // The same ids array is passed to getSimilarities and to SimilarityMatrix, so the labels
        // and the values share one order.
        String[] ids = new String[_data.sizeProbes()];
        _data.getProbeIds().toArray(ids);
        float[][] dists = getSimilarities(ids);
        return new SimilarityMatrix<String>(ids, dists);
    }

}
