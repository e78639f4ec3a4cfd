/*
 * Cross-validates annotation prediction from modules. Each iteration hides a fraction of the
 * database's annotations, predicts categories for the genes that lost annotations, restores the
 * annotations, and prints true and false positive and negative counts. Results are only printed;
 * apart from keeping the module set, nothing is returned or stored.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PredictionCrossValidation {

	private int _iters;

	private ModuleSet _sa = null;

	private CategoryPrediction _cp = null;

	private Module.EnrichmentType _enrichType = null;

	private float _fractionHidden;

	private AnnotationDB _db = null;

	public PredictionCrossValidation(AnnotationDB db,
			Module.EnrichmentType enrichType, int iters, float fractionHidden,
			float minCoverage, float maxPVal) {
		_db = db;
		_enrichType = enrichType;
		_fractionHidden = fractionHidden;
		_iters = iters;

		_cp = new CategoryPrediction(enrichType, minCoverage, maxPVal);
	}

	public void analyze(ModuleSet sa) {

		_sa = sa;

		// Iterate and hide..
		int allpaths = _db.sizeAnnotations();

		for (int iter = 0; iter < _iters; iter++) {
			_db.hideAnnotations(_fractionHidden);

			Map hidden = _db.getGenesWithHiddenAnnots();

			Set hiddenGenes = hidden.keySet();

			Map predictions = _cp.predict(_sa, hiddenGenes);

			// Annotations are restored right after predicting; the scoring below uses the hidden
			// map fetched beforehand.
			_db.unhideAnnots();

			// Now evaluate...

			int fp = 0;
			int fn = 0;
			int tp = 0;
			int tn = 0;

			for (Iterator i = hidden.keySet().iterator(); i.hasNext();) {
				String gene = (String) i.next();

				Collection predictedPaths = (Collection) predictions.get(gene);

				Collection hiddenPaths = (Collection) hidden.get(gene);

				for (Iterator j = hiddenPaths.iterator(); j.hasNext();) {
					AnnotationSet p = (AnnotationSet) j.next();

					// A matched prediction is removed from the gene's predicted collection, so
					// whatever remains afterwards counts as false positives; this modifies the
					// collection returned by predict.
					if (predictedPaths != null && predictedPaths.contains(p)) {
						tp++;
						// Get it out..
						predictedPaths.remove(p);
					} else
						fn++;
				}

				// Now what is left is false positives..
				int geneFp = predictedPaths == null ? 0 : predictedPaths.size();
				fp += geneFp;

				// Example: with 100 annotations in the database and 3 hidden for a gene, 2 of them
				// predicted plus 1 other prediction give tp 2, fn 1, fp 1 and tn 100 - 1 - 3 = 96.
				tn += allpaths - geneFp - hiddenPaths.size();
			}

			System.out.println("Positives " + tp + " vs " + fp + "; Negatives "
					+ tn + " vs " + fn);

		}

	}
}
