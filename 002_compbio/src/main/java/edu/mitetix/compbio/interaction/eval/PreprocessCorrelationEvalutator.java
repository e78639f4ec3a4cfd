/*
 * Scores a node subset by the average similarity of its identifiers. It uses either a supplied
 * correlation analysis or a simple one built from a data matrix and a correlation type.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.ArrayList;

public class PreprocessCorrelationEvalutator implements SubgraphEvaluator {

	private CorrelationAnalysis _ca = null;

	/**
	 * Reused buffer that is cleared at each evaluate call, so one instance cannot serve concurrent
	 * calls.
	 */
	private ArrayList tempIds = new ArrayList();

	public PreprocessCorrelationEvalutator(CorrelationAnalysis ca) {
		_ca = ca;
	}

	public PreprocessCorrelationEvalutator(MatrixData data,
			CorrelationType corrType) {
		// Use the regular corr
		_ca = new SimpleCorrelationAnalysis(data, corrType);
	}

	/**
	 * Only the first size entries of nodes are read, so the array may be longer than size.
	 */
	public float evaluate(Interactor[] nodes, int size) {
		tempIds.clear();

		for (int k = 0; k < size; k++)
			tempIds.add(nodes[k].getIdentifier());

		return _ca.getAverageSimilarity(tempIds);
	}

	public void init() {
	}

}
