/*
 * Scores how well a found module set recovers a known planted module set. setPlanted must be
 * called before evaluate. For each planted module, evaluate finds the found module with the
 * largest node overlap. It also counts node pairs as true positives, false positives and false
 * negatives, and stores Jaccard and Minkowski scores derived from them in fields. evaluate returns
 * only two results, the average best overlap size and the average fraction of planted pairs kept
 * together; the other measures are read afterwards through the getters, which reflect the last
 * evaluate call.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.SubsetComparator;
import edu.mitetix.compbio.interaction.eval.results.EvaluationResult;
import edu.mitetix.compbio.interaction.eval.results.FloatEvaluationResult;
import edu.mitetix.compbio.math.VecCalc;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;

public class PlantedSubsetRecoveryEvaluator implements SubsetManagerEvaluator {

	public final static String AVERAGE_MAXIMAL_PLANTED_OVERLAP = "Average Maximal Planted Overlap";

	public final static String AVERAGE_FRACTION_OF_WITHIN_SUBSET_PAIRS = "Average Fraction of Within Subset Pairs";

	private ModuleSet _planted = null;

	private SubsetComparator _sc = new SubsetComparator();

	/**
	 * Indexed by planted module and filled by evaluate: the fraction of the planted module covered
	 * by its best-overlapping found module.
	 */
	private float[] _minOverlap = null;

	/**
	 * Same index: the best overlap as a fraction of the found module's size.
	 */
	private float[] _maxOverlap = null;

	/**
	 * Same index: the largest node overlap with any found module, or 0 when none overlaps.
	 */
	private int[] _maxOverlapSize = null;

	private int _pairsFP;

	private int _pairsTP;

	private int _pairsFN;

	private float _jaccard;

	private float _jaccardPairs;

	private float _minkowskyPairs;

	private float _averageSetSize;

	public String getShortName() {
		return "planted_recovery";
	}

	public void setPlanted(ModuleSet planted) {
		_planted = planted;
	}

	public String[] getFloatCategories() {
		return new String[] { AVERAGE_MAXIMAL_PLANTED_OVERLAP,
				AVERAGE_FRACTION_OF_WITHIN_SUBSET_PAIRS };
	}

	/**
	 * A pair from one planted module is a true positive when both nodes sit in the same found
	 * subset; otherwise it is a false negative, including when either node is unassigned (index
	 * -1). A pair from one found module is a false positive when its first node has no planted
	 * subset or the two planted indices differ. Pairs that agree were already counted as true
	 * positives, so the second loop adds only false positives. Returns {TP, FP, FN}.
	 */
	public int[] calculatePositiveRates(ModuleSet planted, ModuleSet sm) {
		int truePositives = 0;
		int falsePositives = 0;
		int falseNegatives = 0;

		for (Module plantedIS : planted.getModules()) {
			ArrayList<Interactor> list = new ArrayList<Interactor>(plantedIS
					.getNodes());

			for (int i = 0; i < list.size(); i++) {
				Interactor n1 = list.get(i);

				int ind1 = sm.getSubsetIndex(n1);

				for (int j = i + 1; j < list.size(); j++) {
					Interactor n2 = list.get(j);
					int ind2 = sm.getSubsetIndex(n2);

					if (ind1 != -1 && ind1 == ind2) {
						// Same planted, same subset
						truePositives++;
					} else {
						// Same planted, not same subset
						falseNegatives++;
					}
				}
			}
		}

		for (Module foundIS : sm.getModules()) {
			ArrayList<Interactor> list = new ArrayList<Interactor>(foundIS
					.getNodes());

			for (int i = 0; i < list.size(); i++) {
				Interactor n1 = list.get(i);

				int ind1 = planted.getSubsetIndex(n1);

				for (int j = i + 1; j < list.size(); j++) {
					Interactor n2 = list.get(j);
					int ind2 = planted.getSubsetIndex(n2);

					if (ind1 == -1 || ind1 != ind2) {
						// FP (if at least one is -1); true positives were already counted
						falsePositives++;
					}
				}
			}
		}

		return new int[] { truePositives, falsePositives, falseNegatives };
	}

	/**
	 * Fraction of the planted module's node pairs that the solution puts in the same subset.
	 * Example: 4 nodes give 6 pairs; if 3 nodes share one subset and the fourth is unassigned, 3
	 * pairs are within and the result is 0.5. A module with fewer than two nodes has no pairs and
	 * gives 0/0, which is NaN.
	 */
	public float calculateFractionOfPlantedInRecovered(Module plantedIS,
			ModuleSet solution) {
		int within = 0;
		int without = 0;

		ArrayList<Interactor> list = new ArrayList<Interactor>(plantedIS
				.getNodes());

		for (int i = 0; i < list.size(); i++) {
			Interactor n1 = list.get(i);

			int ind1 = solution.getSubsetIndex(n1);

			for (int j = i + 1; j < list.size(); j++) {
				Interactor n2 = list.get(j);
				int ind2 = solution.getSubsetIndex(n2);

				if (ind1 != -1 && ind1 == ind2) {
					// within
					within++;
				} else {
					without++;
				}
			}
		}

		return ((float) within)/(within + without);
	}

	/**
	 * Same pair count with the roles swapped: the fraction of the found module's pairs whose nodes
	 * lie in one planted subset.
	 */
	public float calculateFractionOfRecoveredInPlanted(Module foundIS,
			ModuleSet  planted) {
		int within = 0;
		int without = 0;

		ArrayList<Interactor> list = new ArrayList<Interactor>(foundIS
				.getNodes());

		for (int i = 0; i < list.size(); i++) {
			Interactor n1 = list.get(i);

			int ind1 = planted.getSubsetIndex(n1);

			for (int j = i + 1; j < list.size(); j++) {
				Interactor n2 = list.get(j);
				int ind2 = planted.getSubsetIndex(n2);

				if (ind1 != -1 && ind1 == ind2) {
					// within
					within++;
				} else {
					without++;
				}
			}
		}

		return ((float) within)/(within + without);
	}

	/**
	 * Unweighted mean over planted modules, so a small planted module counts as much as a large
	 * one; setPlanted must have been called first.
	 */
	public float calculateAverageFractionOfPlantedInRecovered(ModuleSet sets) {
		float sum = 0;

		for (int k = 0; k < _planted.size(); k++) {
			// For each planted IS determine the found thing...

			Module plantIS = _planted.getSubset(k);

			sum+=calculateFractionOfPlantedInRecovered(plantIS,sets);
		}

		return sum / _planted.size();
	}


	public float calculateAverageFractionOfRecoveredInPlanted(ModuleSet sets) {
		float sum = 0;

		for (int k = 0; k < sets.size(); k++) {
			// For each recovered IS determine how it lies within the planted ones...

			Module  recoveredIS = sets.getSubset(k);

			sum+=calculateFractionOfPlantedInRecovered(recoveredIS,_planted);
		}

		return sum / sets.size();
	}

	
	public EvaluationResult[] evaluate(ModuleSet sets) {
		// Average PP overlap found-planted -> does it look like we have
		// found the planted solutions

		_maxOverlapSize = new int[_planted.size()];
		// The arrays are rebuilt on each call, so arrays a caller got from the getters after an
		// earlier evaluation keep their old values.
		_minOverlap = new float[_planted.size()];
		_maxOverlap = new float[_planted.size()];

		Arrays.fill(_maxOverlapSize, 0);
		Arrays.fill(_minOverlap, 0f);
		Arrays.fill(_maxOverlap, 0f);

		float jaacards[] = new float[_planted.size()];

		int setSizeSum = 0;

		for (Module is : sets.getModules()) {

			for (int k = 0; k < _planted.size(); k++) {
				int overlap = _sc.computeInteractorOverlap(is, _planted
						.getSubset(k));

				// Example: a found module of 10 nodes sharing 6 with a planted module of 8 gives
				// min 0.75, max 0.6, union 12 and Jaccard 0.5.
				float min = ((float) (overlap))
						/ _planted.getSubset(k).size();
				float max = ((float) (overlap)) / is.size();

				// Only a strictly larger overlap replaces the best match and its Jaccard value. An
				// overlap of 0 never does, so a planted module that no found module touches keeps
				// 0 in every array.
				if (overlap > _maxOverlapSize[k]) {
					// We have a better overlap..
					_maxOverlapSize[k] = overlap;

					_minOverlap[k] = min;
					_maxOverlap[k] = max;

					int union = is.size()
							+ _planted.getSubset(k).size()
							- overlap;

					jaacards[k] = ((float) overlap) / union;

				} else if (overlap == _maxOverlapSize[k]) {
					// Same total overlap -> check overall overlap..
					if (_minOverlap[k] < min)
						_minOverlap[k] = min;

					// On a tie the two fractions are raised independently, so they may come from
					// different found modules, while the Jaccard value stays with the first module
					// that reached that overlap.
					if (_maxOverlap[k] < max)
						_maxOverlap[k] = max;
				}
			}

			setSizeSum += is.size();
		}

		// Average size of the found modules; an empty module set gives 0/0, which is NaN.
		_averageSetSize = ((float) setSizeSum) / sets.size();

		// Now calculate the evaluation measures..

		AbstractList<EvaluationResult> results = new ArrayList<EvaluationResult>();

		results
				.add(new FloatEvaluationResult(
						AVERAGE_MAXIMAL_PLANTED_OVERLAP,
						getAverageMaximalOverlapSize()));

		int[] rates = calculatePositiveRates(_planted, sets);

		_pairsTP = rates[0];
		_pairsFP = rates[1];
		_pairsFN = rates[2];

		_jaccard = VecCalc.average(jaacards);

		// Example: 30 TP, 10 FP and 10 FN give a pair Jaccard of 30/50 = 0.6 and a Minkowski value
		// of sqrt(20/40), about 0.71; the Minkowski denominator TP + FN is the number of planted
		// pairs.
		_jaccardPairs = ((float) _pairsTP)
				/ ((float) (_pairsTP + _pairsFP + _pairsFN));

		_minkowskyPairs = (float) Math.sqrt((((float) _pairsFP + _pairsFN))
				/ (((float) _pairsTP + _pairsFN)));

		results.add(new FloatEvaluationResult(
				AVERAGE_FRACTION_OF_WITHIN_SUBSET_PAIRS,
				calculateAverageFractionOfPlantedInRecovered(sets)));

		EvaluationResult[] res = new EvaluationResult[results.size()];

		results.toArray(res);

		return res;
	}

	/**
	 * @return the minOverlap
	 */
	public float[] getMinimalOverlap() {
		// The array getters return the field arrays themselves, so a caller's changes to them show
		// up in this evaluator until the next evaluate call replaces them.
		return _minOverlap;
	}

	public float getAverageMinimalOverlap() {
		return VecCalc.average(_minOverlap);
	}

	/**
	 * @return the jaccard coefficient
	 */
	public float getJaccardCoefficient() {
		return _jaccard;
	}

	public float getJaccardCoefficientForPairs() {
		return _jaccardPairs;

	}

	public float getMinkowskyCoefficientForPairs() {
		return _minkowskyPairs;

	}

	/**
	 * @return the maxOverlap
	 */
	public float[] getMaximalOverlap() {
		return _maxOverlap;
	}

	public float getAverageMaximalOverlap() {
		return VecCalc.average(_maxOverlap);
	}

	/**
	 * @return the maxOverlapSize
	 */
	public int[] getMaximalOverlapSize() {
		return _maxOverlapSize;
	}

	public float getAverageOverlapSize() {
		return VecCalc.average(_maxOverlapSize);
	}

	/**
	 * @return the pairsTP
	 */
	public int getPairsTruePositives() {
		return _pairsTP;
	}

	/**
	 * @return the pairsFP
	 */
	public int getPairsFalsePositives() {
		return _pairsFP;
	}

	/**
	 * @return the pairsFN
	 */
	public int getPairsFalseNegatives() {
		return _pairsFN;
	}

	public float getAverageMaximalOverlapSize() {
		return VecCalc.average(_maxOverlapSize);
	}

	/**
	 * @return the _averageSetSize
	 */
	public float getAverageSetSize() {
		return _averageSetSize;
	}

}
