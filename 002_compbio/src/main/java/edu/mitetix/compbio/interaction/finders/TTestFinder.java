/*
 * Splits genes into three modules, up regulated, down regulated and differentially expressed, by
 * comparing a case series with a control series. Each direction gets a t-test at _thres with the
 * chosen correction; when _useRatio is set, the result is intersected with a ratio test at
 * _minRatio, which first requires that the matrix holds no negative value. The six analyses are
 * rebuilt on every doFind, replacing any set through the setters, and stay readable through the
 * getters afterwards.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.Collection;

public class TTestFinder extends AbstractModuleFinder {

    /**
     * Significance cutoff passed to the t-tests; the ratio tests use _minRatio instead.
     */
    protected float _thres;
    protected MultipleTestingCorrection _correction;
    protected boolean _useRatio;
    protected float _minRatio;
    protected String _serCase;
    protected String _serControl;
    protected String _serList;
    /**
     * Filled by doFind; null before the first run or if the run stops at the negative-value check.
     */
    protected TTestAnalysis ttaUp = null;
    protected TTestAnalysis ttaDown = null;
    protected TTestAnalysis ttaDiff = null;
    protected TTestAnalysis ratioUp = null;
    protected TTestAnalysis ratioDown = null;
    protected TTestAnalysis ratioDiff = null;

    public TTestFinder(float thres, MultipleTestingCorrection correction, 
    boolean useRatio, float minRatio,
    String serList, String serCase, String serControl) {
        super("T-Test");
        _thres = thres;
        _correction = correction;
        _useRatio = useRatio;
        _minRatio = minRatio;
        _serList = serList;
        _serCase = serCase;
        _serControl = serControl;
    }

    @Override
    protected void doFind(InteractionMap im,
            SimilarityAnalysis simAna, MatrixData data) {
        // Ratio thresholds require data without negative values
        ExtendedDataMatrix expData = (ExtendedDataMatrix)data;
        if (_useRatio) {
            boolean hasNegatives = false;
            // Scans the values of every probe row; a single negative value, e.g. -0.1, is enough
            // to reject the run.
            for (int k = 0; k < expData.sizeProbes(); k++) {
                for (float f : expData.getDataRow(k)) {
                    if (f < 0) {
                        hasNegatives = true;
                        break;
                    }
                }
            }
            // On rejection only errMsg is set, and _sa keeps whatever it held before.
            if (hasNegatives) {
                errMsg = "Matrix has negative values - using ratio threshold is not allowed.";
                return;
            }    
        }
        // Selected on the same object passed as data to all tests below, before any of them runs.
        expData.setActiveSeriesList(_serList);
        ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, _correction, TTestAnalysis.Direction.UP_REGULATED);
        ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, _correction, TTestAnalysis.Direction.UP_REGULATED);
        ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, _correction, TTestAnalysis.Direction.DOWN_REGULATED);
        ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, _correction, TTestAnalysis.Direction.DOWN_REGULATED);
        ttaDiff = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, _correction, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        ratioDiff = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, _correction, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        Collection<String> sigUp = ttaUp.getDifferentiallyExpressed(data, _serCase, _serControl, _thres);
        // Ratio results are always computed but only used through the overlap when _useRatio is
        // set; e.g. a gene with a significant t-test but a ratio below _minRatio is dropped.
        Collection<String> passUp = ratioUp.getDifferentiallyExpressed(data, _serCase, _serControl, _minRatio);
        Collection<String> up = _useRatio ? CollectionUtil.getOverlap(sigUp, passUp) : sigUp; 
        Collection<String> sigDown = ttaDown.getDifferentiallyExpressed(data, _serCase, _serControl, _thres);
        Collection<String> passDown = ratioDown.getDifferentiallyExpressed(data, _serCase, _serControl, _minRatio);
        Collection<String> down = _useRatio ? CollectionUtil.getOverlap(sigDown, passDown) : sigDown; 
        Collection<String> sigDiff = ttaDiff.getDifferentiallyExpressed(data, _serCase, _serControl, _thres);
        Collection<String> passDiff = ratioDiff.getDifferentiallyExpressed(data, _serCase, _serControl, _minRatio);
        Collection<String> diff = _useRatio ? CollectionUtil.getOverlap(sigDiff, passDiff) : sigDiff; 
        String ratioStr = _useRatio ? "Minimum ratio=" + _minRatio + ";" : "";
        // The title records the threshold, the ratio when used, and the correction.
        _sa = new AnnotatedInteractorSetList<AnnotatedInteractorSet>( "T-test results for thres=" + _thres + "; " +
            ratioStr + "Correlation=" + _correction);
        // Modules are added in fixed order up, down, differential; ids are turned into interactors
        // through im.getOrAddInteractors.
        _sa.addModule(new AnnotatedInteractorSet(im, "Up regulated", im.getOrAddInteractors(up)));
        _sa.addModule(new AnnotatedInteractorSet(im, "Down regulated", im.getOrAddInteractors(down)));
        _sa.addModule(new AnnotatedInteractorSet(im, "Differentially expressed", im.getOrAddInteractors(diff)));
    }

	/**
	 * The getters and setters below expose the six analyses of the latest run.
	 */
	public TTestAnalysis getRatioDiff() {
		return ratioDiff;
	}

	public void setRatioDiff(TTestAnalysis ratioDiff) {
		this.ratioDiff = ratioDiff;
	}

	public TTestAnalysis getRatioDown() {
		return ratioDown;
	}

	public void setRatioDown(TTestAnalysis ratioDown) {
		this.ratioDown = ratioDown;
	}

	public TTestAnalysis getRatioUp() {
		return ratioUp;
	}

	public void setRatioUp(TTestAnalysis ratioUp) {
		this.ratioUp = ratioUp;
	}

	public TTestAnalysis getTtaDiff() {
		return ttaDiff;
	}

	public void setTtaDiff(TTestAnalysis ttaDiff) {
		this.ttaDiff = ttaDiff;
	}

	public TTestAnalysis getTtaDown() {
		return ttaDown;
	}

	public void setTtaDown(TTestAnalysis ttaDown) {
		this.ttaDown = ttaDown;
	}

	public TTestAnalysis getTtaUp() {
		return ttaUp;
	}

	public void setTtaUp(TTestAnalysis ttaUp) {
		this.ttaUp = ttaUp;
	}

}
