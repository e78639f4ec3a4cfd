/*
 * Scores a node pair by how well its similarity fits a three-class mixture of mates, foes and
 * non-interacting pairs. The result is a log-likelihood ratio. The numerator mixture depends on
 * the chosen strategy, and its class weights are scaled by the product of the two nodes'
 * regulation values. The denominator always uses the fixed class priors.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.interaction.algo.AbstractPairwiseWeightingScheme;
import edu.mitetix.compbio.stat.StatDistribution;

class TripleMixtureWeightingScheme extends AbstractPairwiseWeightingScheme {
	// nodes lambdas
	private double _regs[];

	// edge lambdas (class prior)
	private double _pMates;

	private double _pFoes;

	// beta
	private double _betaMates;

	private double _betaFoes;

	private double _betaNon;

	private StatDistribution _distM;

	private StatDistribution _distF;

	private StatDistribution _distN;

	// this enum indicate the priors strategy
	final public static String HIGH_MATES_STRATEGY = "High Mates Strategy";

	final public static String HIGH_FOES_STRATEGY = "High Foes Strategy";

	final public static String HIGH_NON_STRATEGY = "High Non Strategy";

	private String _strategy;

	public TripleMixtureWeightingScheme(final double regs[],
			final double pMates, final double pFoes, final double betaMates,
			final double betaFoes, final double betaNon,
			final StatDistribution distM, StatDistribution distF,
			final StatDistribution distN, final String strategy) {
		super();
		_strategy = HIGH_MATES_STRATEGY;
		_regs = regs;
		_pMates = pMates;
		_pFoes = pFoes;
		_betaMates = betaMates;
		_betaFoes = betaFoes;
		_betaNon = betaNon;
		_distM = distM;
		_distF = distF;
		_distN = distN;
		_strategy = strategy;
	}

	@Override
	public double getWeight(final int ind1, final int ind2, final float sim) {
		// A missing similarity gets weight 0, which is a neutral log ratio.
		if (Float.isNaN(sim))
			return 0;
		// For example, regulation values 0.5 and 0.8 give 0.4, so with betaMates 0.5 the mates
		// weight p1 is 0.2.
		final double regProd = _regs[ind1] * _regs[ind2];
		final double densM = _distM.calcF(sim);
		final double densN = _distN.calcF(sim);
		final double densF = _distF.calcF(sim);
		// If the strategy matches none of the three constants, nom stays NaN and the returned
		// weight is NaN.
		double nom = Double.NaN;
		double p1 = regProd * _betaMates;
		double p2 = regProd * _betaFoes;
		double p3 = regProd * _betaNon;
		if (_strategy.equals(HIGH_MATES_STRATEGY)) {
			nom = (p1 * densM) + ((1 - p1) * densN);
		} else {
			if (_strategy.equals(HIGH_FOES_STRATEGY)) {
				nom = (p2 * densF) + ((1 - p2) * densN);
			} else {
				if (_strategy.equals(HIGH_NON_STRATEGY)) {
					// The weight left over, 1 - p3, is split evenly between the mates and foes
					// densities.
					nom = (p3 * densN) + ((1 - p3) / 2 * densM) + ((1 - p3) / 2 * densF);
				}
			}
		}


		// Whatever prior mass is not given to mates or foes goes to the non class.
		final double denom = (_pMates * densM) + (_pFoes * densF) + ((1 - _pMates - _pFoes) * densN );
		return Math.log(nom / denom);
	}

	@Override
	public double getRegulationWeight(final int ind) {
		return _regs[ind];
	}

	@Override
	protected boolean isSimilarityUsed() {
		return true;
	}

}
