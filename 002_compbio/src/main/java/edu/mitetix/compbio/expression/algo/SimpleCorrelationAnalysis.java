/*
 * Scores how alike two expression profiles (rows of a MatrixData) are, under a CorrelationType
 * chosen at construction. The constructor runs the one preprocessing step that type needs: the
 * standardized average profile, per-row ranks, per-row bins with entropies, row medians, or
 * per-condition means and standard deviations with normal distributions. getSimilarity,
 * getCorrelation and computeCoef each switch on the type and read that precomputed state.
 * computeCoef can also index it by row through i and j. Results that are not NaN go through the
 * inherited _transform when one is set.
 */
package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;

import java.util.Arrays;
import java.util.Collection;

/**
 * This class implements some simple correlation analysis measures of similarity, providing an easy to use
 * wrapper for some simple vector computations on the vector elements of the data. 
 *
 */
public class SimpleCorrelationAnalysis extends CorrelationAnalysis {
	protected CorrelationType _corrType = CorrelationType.DOT_PRODUCT;
	protected int _binCount = 5;
	/**
	 * Scratch table of binCount*binCount joint bin counts, sized in preprocessBins and overwritten
	 * by each computeJointEntropy call, so calls on one instance must not overlap.
	 */
	protected int[] _crossCounts = null; // used to avoid reallocations
	protected float[] _medians = null;
	protected float[] _means = null;
	protected float[] _stds  = null;
	protected NormalDistribution[] _normalDists = null;
	/**
	 * Weight of the weaker reference correlation in the focused scores; at 1.5 the reference part
	 * counts 60% and the pair part 40%.
	 */
	protected float _focusedScaling = 1.5f;
	
	public SimpleCorrelationAnalysis(MatrixData data, CorrelationType type) {
		super(data);
		_corrType = type;
		// Both types default their reference profile to the standardized average profile, which
		// setPartialReferenceProfile can replace later. For the focused types nothing is set here,
		// so a reference must be supplied before scoring.
		if (_data != null && (type == CorrelationType.PEARSON_CORR_SUBS_BACKGROUND
				|| type == CorrelationType.PARTIAL_CORRELATION)) {
			preprocessAverageProfile();
			_partialRefProf = _averageProf;
		} else if (type == CorrelationType.SPEARMAN_CORR) {
			preprocessRanks();
		} else if (type == CorrelationType.MUTUAL_INFORMATION) {
			preprocessBins();
		} else if (type == CorrelationType.MEDIAN_NORMALIZED_EUCLIDEAN_DISTANCE) {
			preprocessMedians();
		} else if (type == CorrelationType.MASS_DISTANCE_NORMAL) {
			preprocessMeansStds();
		}
	}
		
	/**
	 * Read by computePartial and both focused methods; changing it affects every later score of
	 * those types.
	 */
	public void setPartialReferenceProfile(float[] prof) {
		_partialRefProf = prof;
	}
	
	public void setFocusedScaling(float scale) {
		_focusedScaling = scale;
	}
	
	public CorrelationType getType() {
		return _corrType;
	}
	
	public int getBinCount() {
		return _binCount;
	}
	
	/**
	 * Only sizes later work: the bins and _crossCounts built in the constructor keep the count in
	 * force at that time.
	 */
	public void setBinCount(int bins) {
		_binCount = bins;
	}
	
	/**
	 * mean1 and std1 are handed to VecCalc only for DOT_PRODUCT and PEARSON_CORRELATION; every
	 * other type ignores them and uses the two-argument path.
	 */
	public float getSimilarity(float[] prof1, float[] prof2, 
			float mean1, float std1) {
		float res = Float.NaN;
		if (_corrType.equals(CorrelationType.DOT_PRODUCT) || _corrType.equals(CorrelationType.PEARSON_CORRELATION)) {
			res = VecCalc.calcCorrelationCoefficient(prof1, prof2, mean1, std1);
		} else {
			res = getSimilarity(prof1, prof2);
		}
		return res;
	}
	
	/**
	 * Unlike getCorrelation, this path computes a full Pearson for DOT_PRODUCT and has no case for
	 * MUTUAL_INFORMATION or MASS_DISTANCE_NORMAL, which therefore yield NaN here.
	 */
	public float getSimilarity(float[] prof1, float[] prof2) {
		float res = Float.NaN;
		if (_corrType.equals(CorrelationType.DOT_PRODUCT) || _corrType.equals(CorrelationType.PEARSON_CORRELATION)) {
			res = VecCalc.calcCorrelationCoefficient(prof1, prof2);
		} else if (_corrType.equals(CorrelationType.SPEARMAN_CORR)) {
			res = computeSpearman(prof1, prof2);
		} else if (_corrType.equals(CorrelationType.EUCLIDEAN_DISTANCE)) {
			res = VecCalc.distance(prof1, prof2);
		} else if (_corrType.equals(CorrelationType.PEARSON_CORR_SUBS_BACKGROUND)) {
			float sim1 = VecCalc.calcCorrelationCoefficient(prof1, _averageProf);
			float sim2 = VecCalc.calcCorrelationCoefficient(prof2, _averageProf);
			// Background is the mean correlation of the two profiles with the average profile,
			// floored at zero. For example, with sims 0.5 and -0.9 the mean is -0.2, clamped to 0,
			// so the raw correlation is returned unchanged.
			float avBack = (sim1 + sim2) / 2;
			if (avBack < 0) {
				avBack = 0;
			}
			res = VecCalc.calcCorrelationCoefficient(prof1, prof2) - avBack;
		} else if (_corrType.equals(CorrelationType.PARTIAL_CORRELATION)) {
			res = computePartial(prof1, prof2);
		} else if (_corrType.equals(CorrelationType.FOCUSED_PEARSON_CORRELATION_PARTIAL)) {
			res = computeFocusedPartial(prof1, prof2);
		} else if (_corrType.equals(CorrelationType.FOCUSED_PEARSON_CORRELATION_STANDARD)) {
			res = computeFocusedStandard(prof1, prof2);
		}
		// NaN is returned as is, so a transform never sees an unsupported or failed score.
		if (_transform != null && !Float.isNaN(res)) {
			res = _transform.transformValue(res);
		}
		return res;
	}
	
	public float computeFocusedPartial(float[] prof1, float[] prof2) {
		float part = computePartial(prof1, prof2);
		float idealCorr1 = VecCalc.calcCorrelationCoefficient(prof1, _partialRefProf);
		float idealCorr2 = VecCalc.calcCorrelationCoefficient(prof2, _partialRefProf);
		// Blends the pair score with the weaker of the two reference correlations. For example,
		// part 0.4, references 0.8 and 0.9, scaling 1.5 gives (0.4 + 1.5*0.8) / 2.5 = 0.64.
		float fcorr = (part + _focusedScaling * 
				Math.min(idealCorr1, idealCorr2)
				) / (1 + _focusedScaling);
		if (Float.isNaN(fcorr)) {
			throw new IllegalStateException("NaN focused correlation");
		}
		return fcorr;
	}
	
	public float computeFocusedStandard(float[] prof1, float[] prof2) {
		float corr = VecCalc.calcCorrelationCoefficient(prof1, prof2);
		float idealCorr1 = VecCalc.calcCorrelationCoefficient(prof1, _partialRefProf);
		float idealCorr2 = VecCalc.calcCorrelationCoefficient(prof2, _partialRefProf);
		float fcorr = (corr + _focusedScaling * 
				Math.min(idealCorr1, idealCorr2)
				) / (1 + _focusedScaling);
		if (Float.isNaN(fcorr)) {
			throw new IllegalStateException("NaN focused correlation");
		}
		return fcorr;
	}
	
	/**
	 * Partial correlation of the pair with the reference profile's influence removed: (rAB -
	 * rAZ*rBZ) / sqrt((1-rAZ²)(1-rBZ²)). If either profile correlates at ±1 with the reference,
	 * the divisor is 0 and the float result becomes infinite or NaN.
	 */
	public float computePartial(float[] prof1, float[] prof2) {
		float simAZ = VecCalc.calcCorrelationCoefficient(prof1, _partialRefProf);
		float simAZ2 = simAZ * simAZ;
		float simBZ = VecCalc.calcCorrelationCoefficient(prof2, _partialRefProf);
		float simBZ2 = simBZ * simBZ;
		float simAB = VecCalc.calcCorrelationCoefficient(prof1, prof2);
		return (float) ((simAB - simAZ * simBZ) / Math.sqrt((1 - simAZ2) * (1 - simBZ2)));
	}
	
	@Override
	public float computeCoef(float[] prof1, float[] prof2, int i, int j) {
		float res = Float.NaN;
		switch(_corrType) {
		case DOT_PRODUCT :
			// Treats the rows as already standardized, so the plain dot product over the length
			// gives Pearson.
			res = computePearsonFast(prof1, prof2);
			break;
		case PEARSON_CORRELATION:
			res = VecCalc.calcCorrelationCoefficient(prof1, prof2);
			break;
		case SPEARMAN_CORR : 
			res = computeSpearmanFromRanks(_ranks[i], _ranks[j]);
			break;
		case PEARSON_CORR_SUBS_BACKGROUND : 
			float sim1 = computePearsonFast(prof1, _averageProf);
			float sim2 = computePearsonFast(prof2, _averageProf);
			float avBack = (sim1 + sim2) / 2;
			if (avBack < 0) {
				avBack = 0;
			}
			res = computePearsonFast(prof1, prof2) - avBack;
			break;
		case MUTUAL_INFORMATION : 
			int[] bins1 = _bins[i];
			int[] bins2 = _bins[j];
			double joint = computeJointEntropy(bins1, bins2);
			// Mutual information in bits: H(row i) + H(row j) - H(joint), with single entropies
			// cached by preprocessBins.
			res = (float) (_entropies[i] + _entropies[j] - joint);
			break;
		case PARTIAL_CORRELATION : 
			res = computePartial(prof1, prof2);
			break;
		case EUCLIDEAN_DISTANCE : 
			res = VecCalc.distance(prof1, prof2);
			break;
		case MASS_DISTANCE_NORMAL :
			// Returns directly because getCorrelation has already applied the transform; falling
			// through would apply it twice.
			return getCorrelation(prof1, prof2);
		case FOCUSED_PEARSON_CORRELATION_PARTIAL : 
			res = computeFocusedPartial(prof1, prof2);
			break;
		case FOCUSED_PEARSON_CORRELATION_STANDARD : 
			res = computeFocusedStandard(prof1, prof2);
			break;
		default : 
			break;
		}
		if (_transform != null && !Float.isNaN(res)) {
			res = _transform.transformValue(res);
		}
		return res;
	}
	
	protected double computeJointEntropy(int[] bins1, int[] bins2) {
		Arrays.fill(_crossCounts, 0);
		for (int i = 0; i < bins1.length; i++) {
			// Flattens a bin pair into one cell; with 5 bins, bins 2 and 3 land in cell 2*5+3 =
			// 13.
			_crossCounts[bins1[i] * _binCount + bins2[i]]++;
		}
		return computeEntropy(_crossCounts, bins1.length, 0);
	}
	
					
	@Override
	public float getAverageSimilarity(Collection<String> ids1, Collection<String> ids2) {
		float out = 0;
		if (_corrType != CorrelationType.DOT_PRODUCT) {
			return super.getAverageSimilarity(ids1, ids2);
		} 
		
		float[] sum1 = new float[_data.sizeConditions()];
		int count1 = _mda.getProfileSum(ids1, sum1);
		float[] sum2 = new float[_data.sizeConditions()];
		int count2 = _mda.getProfileSum(ids2, sum2);
		out = calcDotProductFast(sum1, sum2) / _data.sizeConditions() / (count1 * count2);
		return out;
	}
	
	
	public void computeSimilairities(Collection<String> ids) {
		if (_corrType != CorrelationType.DOT_PRODUCT) {
			super.computeSimilarities(ids);
		} else {
			float[] sum = new float[_data.sizeConditions()];
			_lastCount = _mda.getProfileSum(ids, sum);
			// The square of the sum also holds each profile with itself, each worth 1 for a
			// standardized row, so _lastCount is subtracted before averaging over ordered pairs.
			// For example, three profiles pairwise at 0.5 give (3 + 6*0.5 - 3) / 6 = 0.5.
			_avgSim = ((calcDotProductFast(sum, sum) / _data.sizeConditions()) - _lastCount) / (_lastCount * (_lastCount - 1));
		}
	}


	
	/**
	 * Rewrites mask in place: entries are marked missing where either vector holds
	 * NEGATIVE_INFINITY, and means, deviations and the sum cover only the kept entries.
	 */
	protected float computePearson(float[] vec1, float[] vec2, boolean[] mask) {
		int count = 0;
		for (int i = 0; i < mask.length; i++) {
			mask[i] = vec1[i] != Float.NEGATIVE_INFINITY && vec2[i] != Float.NEGATIVE_INFINITY;
			count += mask[i] ? 1 : 0;
		}
		float mean1 = mean(vec1, mask);
		float std1 = calcStd(vec1, mask);
		float mean2 = mean(vec2, mask);
		float std2 = calcStd(vec2, mask);
		if (mean1 == 0 && mean2 == 0 && std1 == 1 && std2 == 1) {
			// already standardized data : correlation is the dot product
			return calcDotProduct(vec1, vec2, mask) / count;
		}
		float res = 0;
		float denom = std1 * std2 * count;
		// Zero spread in a vector would divide by zero, so the divisor is floored at 1e-8.
		if (denom == 0) {
			denom = .00000001f;
		}
		for (int i = 0; i < vec1.length; i++) {
			if (mask[i]) {
				res += ((vec1[i] - mean1) * (vec2[i] - mean2)) / denom;
			}
		}
		return res;
	}
	
	protected float computePearsonFast(float[] vec1, float[] vec2) {
		int count = vec1.length;
		// assumes that (std1 == 1 && std2 == 1)
		float res = calcDotProductFast(vec1, vec2) / (count);
		// The 0.1 margin allows for rounding in nearly standardized data; anything beyond means
		// the inputs were not standardized.
		if (res > 1.1f || res < -1.1f) {
			throw new IllegalStateException("Pearson correlation in an illegal range :" + res);
		}
		return res;
	}
	
	public float calcDotProduct(float[] vec1, float[] vec2, boolean[] mask) {
		float res = 0;
		for (int i = 0; i < vec1.length; i++) {
			if (mask[i]) {
				res += vec1[i] * vec2[i];
			}
		}
		return res;
	}
	
	/**
	 * Entries where either value is NaN add nothing to the sum.
	 */
	public static float calcDotProductFast(float[] vec1, float[] vec2) {
		float res = 0;
		for (int i = 0; i < vec1.length; i++) {
			if (!Float.isNaN(vec1[i]) && !Float.isNaN(vec2[i])) {
				res += vec1[i] * vec2[i];
			}
		}
		return res;
	}

	public float mean(float[] vec, boolean[] mask) {
		float res = 0;
		int count = 0;
		for (int i = 0; i < vec.length; i++) {
			if (mask[i]) {
				res += vec[i];
				count++;
			}
		}
		// With no kept entries this is 0/0, which is NaN in float arithmetic.
		return res / count;
	}
	
	public float mean(float[] vec) {
		float res = 0;
		int count = 0;
		for (int i = 0; i < vec.length; i++) {
			if (!Float.isNaN(vec[i])) {
				res += vec[i];
				count++;
			}
		}
		return res / count;
	}
	
	public float calcStd(float[] vec) {
		return (float) Math.sqrt(calcVariance(vec));
	}
	
	/**
	 * Population variance (divides by the count, not count-1) over non-NaN entries.
	 */
	public float calcVariance(float[] vec) {
		float average = mean(vec);
		float res = 0;
		int count = 0;
		for (int i = 0; i < vec.length; i++) {
			if (!Float.isNaN(vec[i])) {
				res += (vec[i] - average) * (vec[i] - average);
				count++;
			}
		}
		res /= count;
		return res;
	}
	
	public float calcStd(float[] vec, boolean[] mask) {
		return (float) Math.sqrt(calcVariance(vec, mask));
	}
	
	public float calcVariance(float[] vec, boolean[] mask) {
		float average = mean(vec, mask);
		float res = 0;
		int count = 0;
		for (int i = 0; i < vec.length; i++) {
			if (mask[i]) {
				res += (vec[i] - average) * (vec[i] - average);
				count++;
			}
		}
		res /= count;
		return res;
	}
	
	/**
	 * Ranks both profiles, then keeps the p-value from StatUtils in _pval, which getPValue returns
	 * until the next call.
	 */
	public float computeSpearman(float[] prof1, float[] prof2) {
		// also stores the p-value
		float[] ranks1 = VecCalc.calcRanks(prof1);
		float[] ranks2 = VecCalc.calcRanks(prof2);
		double[] res = StatUtils.calculateSpearman(ranks1, ranks2); 
		_pval = (float) res[1];
		return (float) res[0];
	}
	
	public float computeSpearmanFromRanks(float[] ranks1, float[] ranks2) {
		return (float) StatUtils.calculateSpearman(ranks1, ranks2)[0];
	}
	
	public float getPValue() {
		return _pval;
	}
	
	/**
	 * Rows of the result are probes, and each entry is a bin index used directly as an array index
	 * in preprocessBins and computeJointEntropy.
	 */
	public int[][] computeBins() {
		System.out.println("Computing bins...");
		MatrixDataBinner mdb = new MatrixDataBinner(_data);
		int[][] out = mdb.binData(_binCount);
		System.out.println("Bin computation finished");
		return out;
	}
	
	public float[] computeMedians() {
		float[] medians = new float[_data.sizeProbes()];
		float[] temp = new float[_data.sizeConditions()];
		// For 4 conditions middle is 2, so the median averages sorted entries 1 and 2; for 5 it is
		// entry 2.
		int middle = temp.length/2;
		for (int k = 0; k < medians.length; k++) {
			float[] prof = _data.getDataRow(k);
			for (int j = 0; j < prof.length; j++) {
				// Sorting a copy leaves the row as returned by getDataRow in its original order.
				temp[j] = prof[j];
			}
			Arrays.sort(temp);
			if (temp.length%2 == 1){
				medians[k] = temp[middle];
			}
			else{
				medians[k] = (temp[middle-1] + temp[middle])/2;
			}
		}
		return medians;
	}
	
	public float[][] computeRanks() {
		if (_data == null) {
			return null;
		}
		
		float[][] out = new float[_data.sizeProbes()][_data.sizeConditions()];
		for (int i = 0; i < out.length; i++) {
			out[i] = VecCalc.calcRanks(_data.getDataRow(i));
		}
		return out;
	}
	
	public void preprocessRanks() {
		_ranks = computeRanks();
	}
	
	public void preprocessMedians() {
		_medians = computeMedians();
	}
	
	/**
	 * Statistics are per condition (column) across all probes, with the standard deviation taken
	 * as sqrt(E[x²] - E[x]²). Any NaN in the data aborts with an exception.
	 */
	public void preprocessMeansStds() {
		_means = new float[_data.sizeConditions()];
		_stds = new float[_data.sizeConditions()];
		_normalDists = new NormalDistribution[_data.sizeConditions()];
		double[] sums = new double[_data.sizeConditions()];
		double[] sumSqrs = new double[_data.sizeConditions()];
		for (int k = 0; k < _data.sizeProbes(); k++) {
			float[] prof = _data.getDataRow(k);
			for (int j = 0; j < _data.sizeConditions(); j++) {
				if (Float.isNaN(prof[j])) {
					throw new IllegalStateException("NaN value encountered");
				}
				sums[j] += prof[j];
				sumSqrs[j] += prof[j] * prof[j];
			}
		}
		for (int j = 0; j < _data.sizeConditions(); j++) {
			_means[j] = (float) (sums[j] / _data.sizeProbes());
			double avSqr = sumSqrs[j] / _data.sizeProbes();
			double meanSqr = _means[j] * _means[j];
			_stds[j] = (float) Math.sqrt(avSqr - meanSqr);
			_normalDists[j] = new NormalDistribution(_means[j], _stds[j]);
		}
	}
	
	public void preprocessBins() {
		_bins = computeBins();
		_entropies = new double[_data.sizeProbes()];
		int[] counts = new int[_binCount];
		for(int k = 0; k < _bins.length; k++) {
			Arrays.fill(counts, 0);
			int[] binning = _bins[k];
			for (int j = 0; j < binning.length; j++) {
				counts[binning[j]]++;
			}
			_entropies[k] = computeEntropy(counts, binning.length, 0);
		}

		// init the cross counts with the correct size
		_crossCounts = new int[_binCount * _binCount];
	}
	
	/**
	 * Base-2 Shannon entropy of a count histogram, with pseudoCount added to each cell.
	 * Zero-probability cells are skipped because 0·log 0 counts as 0. For example, counts {2,2}
	 * over 4 give 1 bit.
	 */
	public static double computeEntropy(int[] counts, int total, double pseudoCount) {
		double sum = 0;
		for (int i = 0; i < counts.length; i++) {
			double p = (counts[i] + pseudoCount) / (total + pseudoCount * counts.length);
			if (p > 0) {
				sum += p * (Math.log(p) / Math.log(2));
			}
		}
		return -sum;
	}
	
	@Override
	public float getCorrelation(float[] prof1, float[] prof2) {
		float res = Float.NaN;
		switch(_corrType) {
		case DOT_PRODUCT :
			res = computePearsonFast(prof1, prof2);
			break;
		case PEARSON_CORRELATION:
			res = VecCalc.calcCorrelationCoefficient(prof1, prof2);
			break;
		case SPEARMAN_CORR : 
			res = computeSpearman(prof1, prof2);
			break;
		case PEARSON_CORR_SUBS_BACKGROUND : 
			float sim1 = computePearsonFast(prof1, _averageProf);
			float sim2 = computePearsonFast(prof2, _averageProf);
			float avBack = (sim1 + sim2) / 2;
			if (avBack < 0) {
				avBack = 0;
			}
			res = computePearsonFast(prof1, prof2) - avBack;
			break;
		case PARTIAL_CORRELATION : 
			res = computePartial(prof1, prof2);
			break;
		case EUCLIDEAN_DISTANCE : 
			res = VecCalc.distance(prof1, prof2);
			break;
		case MASS_DISTANCE_NORMAL :
			// note : ln of 1 will result with zero, ln of lower values with negative values
			// still, take the negative of sum
			double sum = 0;
			for (int j = 0; j < _data.sizeConditions(); j++) {
				float val1 = prof1[j];
				float val2 = prof2[j];
				float max = val1 > val2 ? val1 : val2;
				float min = val1 > val2 ? val2 : val1;
				// Each condition adds the log of the difference of approxPhi between the larger
				// and smaller value under that condition's normal. The sum is negated, so closer
				// values give a smaller difference, a more negative log and a larger score. Equal
				// values give log 0 = -Infinity and an infinite score.
				double densMax = _normalDists[j].approxPhi(max);
				double densMin = _normalDists[j].approxPhi(min);
				sum += Math.log(densMax - densMin);
			}
			res = (float) -sum;
			break;
		case FOCUSED_PEARSON_CORRELATION_PARTIAL : 
			res = computeFocusedPartial(prof1, prof2);
			break;
		case FOCUSED_PEARSON_CORRELATION_STANDARD : 
			res = computeFocusedStandard(prof1, prof2);
			break;
		default : 
			break;
		}
		if (_transform != null && !Float.isNaN(res)) {
			res = _transform.transformValue(res);
		}
		return res;
	}

	protected void preprocessAverageProfile() {
		_averageProf = _mda.getAverageProfile();
		// normalize this profile as well
		MatrixDataNormalizer.standardize(_averageProf);
	}
	
	@Override
	public String toString() {
		return _corrType.toString();
	}
	
	/**
	 * Keeps only positions where both profiles are non-NaN and scores them with a fresh instance
	 * built without data. It returns {similarity, number of dropped positions}. For example,
	 * {1,NaN,3} and {2,5,NaN} keep one position and report 2 dropped.
	 */
	public static float[] computeSimilarityIgnoringNaNs(float[] prof1, float[] prof2, CorrelationType corrType) {
		int count = 0;
		int nans = 0;
		for (int k = 0; k < prof1.length; k++) {
			if (!Float.isNaN(prof1[k]) && !Float.isNaN(prof2[k])) {
				count++;
			} else {
				nans++;
			}
		}
		
		float[] sprof1 = new float[count];
		float[] sprof2 = new float[count];
		count = 0;
		for (int k = 0; k < prof1.length; k++) {
			if (!Float.isNaN(prof1[k]) && !Float.isNaN(prof2[k])) {
				sprof1[count] = prof1[k];
				sprof2[count] = prof2[k];
				count++;
			}
		}
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(null, corrType);
		float corr = sca.getSimilarity(sprof1, sprof2);
		return new float[]{corr, nans};
	}
}
