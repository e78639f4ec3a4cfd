package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

/**
 * Plants similarity values into a CorrelationAnalysis class, by given probability distributions
 */
public class PlantedComponentCorrelationAnalysis extends CorrelationAnalysis
{

    private Collection[] _planted; // the components (sets of probe ids) whose pairs draw from the mates distribution

    // probability that a pair within a planted component draws from the mates distribution
    private float _matesBeta = 1.0f;

    // probability that a pair across components draws from the non-mates distribution
    private float _nonMatesBeta = 1.0f;

    // parameters for mates distribution
    private float _meanMates, _stdMates;

    // parameters for non-mates distribution
    private float _meanNonMates, _stdNonMates;

    private boolean[][] _masks = null; // masks[p][i] tells if probe i belongs to planted component p

    private Random _generator = new Random();

    private float[][] _corrs = null;

    private HashMap<float[],Integer> _profMap = new HashMap<float[],Integer>(); // maps profiles to indexes (for speed).

    private int _refInd = -1; // Index of reference probe (when ref calculation is used)

    /**
     * Draws every pairwise value once, at construction. Planted sets are matched against probe
     * ids, so ids missing from the data are ignored. initMasks must run before computeCorrs, which
     * reads _masks.
     */
    public PlantedComponentCorrelationAnalysis(MatrixData data, Set[] planted, float meanPlanted, float stdPlanted,
                                               float meanOthers, float stdOthers, float matesBeta, float nonMatesBeta) {
        super(data);
        _planted = planted;

        _meanMates = meanPlanted;
        _meanNonMates = meanOthers;
        _stdMates = stdPlanted;
        _stdNonMates = stdOthers;

        _matesBeta = matesBeta;
        _nonMatesBeta = nonMatesBeta;

        initMasks();

        computeCorrs();
    }

    /**
     * Requires a prior successful setReference. While _refInd is still -1, computeCoef reads
     * _corrs[ind2][-1] and throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public float getSimilarity(String id2) {
        int ind2 = _data.getProbeIndex(id2);
        if (ind2 == -1)
            return Float.NaN;
        return computeCoef(null, null, _refInd, ind2);
    }

    @Override
    public boolean setReference(String id1) {
        _refInd = _data.getProbeIndex(id1);
        if (_refInd != -1)
            return true;
        return false;
    }

    /**
     * Fills a lower-triangular table where row i holds only pairs with j < i, so n probes take
     * n(n-1)/2 floats; e.g. 4 probes give rows of length 0, 1, 2, 3, which is 6 values.
     */
    private void computeCorrs() {
        System.out.println("Randomizing correlations");
        _corrs = new float[_data.sizeProbes()][];

        int withinSubset = 0, acrossSubset = 0;
        int mates = 0, nonmates = 0;

        for (int i = 0; i < _corrs.length; i++) {
            _corrs[i] = new float[i];
            // Profiles are keyed by array identity, so only the exact arrays returned by
            // getDataRow can be looked up later.
            _profMap.put(_data.getDataRow(i), new Integer(i));

            for (int j = 0; j < i; j++) {
                // first choose whether both exist in the same component:
                float corr = Float.NaN;
                boolean planted = false;
                // One coin per pair serves both branches. Since nextFloat is in [0,1), a beta of
                // 1.0 always keeps the default distribution; e.g. a matesBeta of 0.8 sends about
                // 20% of within pairs to the non-mates distribution.
                float coin = _generator.nextFloat();
                // The first component holding both probes decides, so overlapping components never
                // add a second draw.
                for (int p = 0; p < _planted.length; p++) {
                    if (_masks[p][i] && _masks[p][j]) {
                        withinSubset++;
                        if (coin <= _matesBeta) { // draw corr from mate distribution
                            corr = _meanMates + (float) _generator.nextGaussian() * _stdMates;
                            mates++;
                        } else { // draw corr from non-mates distribution
                            corr = _meanNonMates + (float) _generator.nextGaussian() * _stdNonMates;
                            nonmates++;
                        }
                        planted = true;
                        break;
                    }
                }

                // the two probes are not in the same planted component
                if (!planted) {
                    acrossSubset++;
                    if (coin <= _nonMatesBeta) { // draw from nonmates dist.
                        corr = _meanNonMates + (float) _generator.nextGaussian() * _stdNonMates;
                        nonmates++;
                    } else { // draw from mates distribution
                        corr = _meanMates + (float) _generator.nextGaussian() * _stdMates;
                        mates++;
                    }
                }

                // Values are clamped to [0,1]. NaN fails both comparisons and passes through
                // unchanged, so the check below still catches NaN distribution parameters.
                if (corr > 1.0f)
                    corr = 1.0f;
                else if (corr < 0.0f)
                    corr = 0.0f;

                if (Float.isNaN(corr)) {
                    throw new IllegalStateException("NaN planted similarity value");
                }

                _corrs[i][j] = corr;
            } // j loop
        } // i loop
        System.out.println("Within subset:" + withinSubset);
        System.out.println("Accross subsets:" + acrossSubset);
        System.out.println("Mates:" + mates);
        System.out.println("Non-mates:" + nonmates);
    }

    private void initMasks() {
        _masks = new boolean[_planted.length][_data.sizeProbes()];
        for (int i = 0; i < _masks.length; i++) {
            for (int j = 0; j < _masks[i].length; j++) {
                String probe = _data.getProbeId(j);
                _masks[i][j] = _planted[i].contains(probe);
            }
        }
    }

    /**
     * Symmetric lookup: i and j may come in either order, and the diagonal is fixed at 1.
     */
    @Override
    public float computeCoef(float[] prof1, float[] prof2, int i, int j) {
        if (j < i)
            return _corrs[i][j];
        else if (j == i)
            return 1.0f;
        else // j > i
            return _corrs[j][i];
    }

    /**
     * Both profiles must be arrays registered in computeCorrs. Any other array finds no entry, and
     * intValue on the null result throws NullPointerException.
     */
    @Override
    public float getCorrelation(float[] prof1, float[] prof2) {
        int ind1 = _profMap.get(prof1).intValue();
        int ind2 = _profMap.get(prof2).intValue();
        return computeCoef(prof1, prof2, ind1, ind2);
    }

    @Override
    public String toString() {
        return "Random planted correlation";
    }
}
