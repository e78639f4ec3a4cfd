/*
 * Adapts SemanticSimilarity to the AbstractSimilarityAnalysis interface, comparing genes by their
 * ontology annotations. The constructor builds the SemanticSimilarity once, and setReference fixes
 * an ID for single-argument comparisons. The ancestor matrix and the report read the best common
 * ancestor that each score computation leaves behind, so getSimilarity must run right before
 * getBestCommonAncestor.
 */
package edu.mitetix.compbio.annot.go;

import edu.mitetix.compbio.algorithm.AbstractSimilarityAnalysis;
import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.util.OutputUtilities;

import java.util.AbstractList;
import java.util.ArrayList;

public class GOSimilarityAnalysis extends AbstractSimilarityAnalysis {

	protected OntologyDAG _ont = null;
	protected OntologyMapping _mapping = null;
	protected SemanticSimilarity _sim = null;
	protected String _refID = null;

	public GOSimilarityAnalysis(OntologyDAG ont, OntologyMapping mapping, 
			                    CorrelationType termDistanceMethod, SemanticSimilarity.GeneSimilarityStrategy geneDistanceMethod) {
		_ont = ont;
		_mapping = mapping;
		_sim = new SemanticSimilarity(ont, mapping,  termDistanceMethod, geneDistanceMethod);
	}

	public float getSimilarity(String id1, String id2) {
		// Narrowing the double to float keeps the NaN returned for unmapped or unannotated genes.
		return ((float) (_sim.getScore(id1, id2)));
	}

	public boolean setReference(String id1) {
		// The ID is stored even when unmapped; the return value tells whether comparisons with it
		// can succeed.
		_refID = id1;
		return (_mapping.containsGene(id1));
	}

	public float getSimilarity(String id2) {
		return (getSimilarity(_refID, id2));
	}

	public String toString() {
		return ("GO similarity");
	}

	public OntologyTerm[][] getCommonAncestors(AbstractList ids) {
		OntologyTerm[][] out = new OntologyTerm[ids.size()][ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			String id1 = (String) ids.get(i);
			// j starts at i and each result fills both mirror cells; pairs of a gene with itself
			// are included.
			for (int j = i; j < ids.size(); j++) {
				String id2 = (String) ids.get(j);
				// computing the score updates the best common ancestor
				getSimilarity(id1, id2);
				// Null unless the strategy is BEST_TERM_SIMILARITY, because getScore clears the
				// ancestor and only that strategy sets it.
				out[i][j] = out[j][i] = _sim.getBestCommonAncestor();
			}
		}
		return (out);
	}

	public void writeSimilarityReport(String filename, AbstractList ids) {
		AbstractList<String[]> rows = new ArrayList();
		for (int i = 0; i < ids.size(); i++) {
			String id1 = (String) ids.get(i);
			// Every ordered pair, including both orders and self pairs, gets a row, so n IDs give
			// n*n rows of five columns.
			for (int j = 0; j < ids.size(); j++) {
				String id2 = (String) ids.get(j);
				float sim = getSimilarity(id1, id2);
				OntologyTerm lastCommon = _sim.getBestCommonAncestor();
				String strLastCommon = "-";
				String strLastCommonP = "-";
				if (lastCommon != null) {
					strLastCommon = lastCommon.getName();
					strLastCommonP = String.valueOf(lastCommon.getP());
				}
				String[] row = { id1, id2, String.valueOf(sim), strLastCommon,
						strLastCommonP };
				rows.add(row);
			}
		}
		Object[][] data = new Object[rows.size()][];
		rows.toArray(data);
		OutputUtilities.writeStatTable(filename, data);
	}

}
