package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.stat.NormalDistribution;

import java.util.Collection;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

/**
 * Plants similarity values into a CorrelationAnalysis class, by given probability distributions.
 * This analysis also takes into the account the existence of foe components
 */
public class PlantedFoeComponentsCorrelationAnalysis extends CorrelationAnalysis
{
    private Collection[][] _planted; // the components (per process, sets of probe ids)
    // whose pairs draw from the mates or foes distributions

    private NormalDistribution _matesDist, _foesDist, _nonDist;

    private float _betaMates = 1.0f;
    private float _betaFoes = 1.0f;
    private float _pMates = 0.0f;
    private float _pFoes = 0.0f;

    private boolean[][][] _masks = null; // masks[i][p1][p2] tells if probe i belongs to component p2 of process p1

    private Random _generator = new Random();

    private float[][] _corrs = null;

    private HashMap _profMap = new HashMap(); // maps profiles to indexes (for speed).

    /**
     * The beta values are per-pair probabilities of keeping the planted distribution. pMates and
     * pFoes split the pairs that share no process, and the remainder draws from nonDist. initMasks
     * must run before computeCorrs.
     */
    public PlantedFoeComponentsCorrelationAnalysis(MatrixData data, Set[][] planted, NormalDistribution matesDist,
                                                   NormalDistribution foesDist, NormalDistribution nonDist,
                                                   float matesBeta, float foesBeta, float pMates, float pFoes) {
        super(data);
        _planted = planted;

        _matesDist = matesDist;
        _foesDist = foesDist;
        _nonDist = nonDist;

        _betaMates = matesBeta;
        _betaFoes = foesBeta;
        _pMates = pMates;
        _pFoes = pFoes;

        initMasks();

        computeCorrs();
    }

    /**
     * Uses a lower-triangular layout where row i stores pairs with j < i. Values are stored as
     * drawn, without clamping to any range.
     */
    private void computeCorrs() {
        System.out.println("Randomizing correlations");
        _corrs = new float[_data.sizeProbes()][];

        for (int i = 0; i < _corrs.length; i++) {
            boolean[][] maski = _masks[i];

            _corrs[i] = new float[i];
            _profMap.put(_data.getDataRow(i), new Integer(i));

            for (int j = 0; j < i; j++) {
                // first choose whether both exist in the same component:
                boolean[][] maskj = _masks[j];

                boolean plantedMates = false;
                boolean plantedFoes = false;
                // Processes are scanned in order, and the first one that classifies the pair wins.
                // Within a process, a shared component marks mates, and the two probes found alone
                // in different components marks foes. Scanning stops at the first decisive
                // component, so with overlapping components the earlier index decides.
                for (int p1 = 0; p1 < _planted.length; p1++) {
                    // f1 and f2 record that a component holding only probe i or only probe j was
                    // seen. Foes are declared once the other probe has also been seen alone.
                    int f1 = -1, f2 = -1;
                    for (int p2 = 0; p2 < _planted[p1].length; p2++) {
                        if (maski[p1][p2] && maskj[p1][p2]) {
                            plantedMates = true;
                            break;
                        } else if (maski[p1][p2]) {
                            if (f2 != -1) { // Found the two probes in different components of one process
                                plantedFoes = true;
                                break;
                            }
                            f1 = p2;
                        } else if (maskj[p1][p2]) {
                            if (f1 != -1) { // Found the two probes in different components of one process
                                plantedFoes = true;
                                break;
                            }
                            f2 = p2;
                        }
                    }
                    if (plantedMates || plantedFoes)
                        break;
                }

                // The coin is drawn after classification, once per pair.
                float coin = _generator.nextFloat();
                if (plantedMates) {
                    if (coin <= _betaMates) { // draw corr from mate distribution
                        _corrs[i][j] = (float) _matesDist.draw();
                    } else { // draw corr from non-mates distribution
                        _corrs[i][j] = (float) _nonDist.draw();
                    }
                } else if (plantedFoes) {
                    if (coin <= _betaFoes) { // draw corr from foes distribution
                        _corrs[i][j] = (float) _foesDist.draw();
                    } else { // draw corr from non-mates distribution
                        _corrs[i][j] = (float) _nonDist.draw();
                    }
                } else { // We need a new drawing from the distributions
                    // The thresholds are cumulative. E.g. with pMates 0.1 and pFoes 0.05, coin
                    // 0.07 gives mates, 0.12 gives foes and 0.5 gives non-mates. If pMates + pFoes
                    // is 1 or more, no pair in this branch draws from nonDist.
                    if (coin <= _pMates) {
                        _corrs[i][j] = (float) _matesDist.draw();
                    } else if (coin <= _pMates + _pFoes) {
                        _corrs[i][j] = (float) _foesDist.draw();
                    } else {
                        _corrs[i][j] = (float) _nonDist.draw();
                    }
                }
            }
        }
    }

    /**
     * The mask is laid out probe first, so computeCorrs fetches a probe's whole membership table
     * once per row.
     */
    private void initMasks() {
        _masks = new boolean[_data.sizeProbes()][_planted.length][];
        for (int i = 0; i < _masks.length; i++) {
            String probe = _data.getProbeId(i);
            for (int j = 0; j < _planted.length; j++) {
                _masks[i][j] = new boolean[_planted[j].length];
                for (int k = 0; k < _planted[j].length; k++)
                    _masks[i][j][k] = _planted[j][k].contains(probe);
            }
        }
    }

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
     * Lookup is by array identity. Arrays not returned by getDataRow during construction have no
     * entry and cause a NullPointerException.
     */
    @Override
    public float getCorrelation(float[] prof1, float[] prof2) {
        int ind1 = ((Integer) _profMap.get(prof1)).intValue();
        int ind2 = ((Integer) _profMap.get(prof2)).intValue();
        return computeCoef(prof1, prof2, ind1, ind2);
    }

    @Override
    public String toString() {
        return "Random planted foes correlation";
    }
}
