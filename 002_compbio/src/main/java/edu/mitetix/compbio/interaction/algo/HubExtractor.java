package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.TailProbs;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Extracts the hubs of the modules of a module set: nodes whose degree inside their module
 * meets every one of the given criteria, each with its own threshold.
 */
public class HubExtractor {

	/**
	 * DEGREE_SIZE: at least threshold neighbors inside the module.
	 * DEGREE_RANK: among the threshold highest degrees inside the module (rank 1 is the highest).
	 * DEGREE_PVAL: hypergeometric p-value of the neighbors inside the module, given the node's
	 * degree in the network and the module size, at most threshold.
	 */
	public enum HubCriterion {DEGREE_SIZE, DEGREE_RANK, DEGREE_PVAL};

	private HubCriterion[] _criteria;
	private float[] _thresholds;

	/**
	 * @param criteria - the criteria a hub has to meet
	 * @param thresholds - the threshold of each criterion, by position
	 */
	public HubExtractor(HubCriterion[] criteria, float[] thresholds) {
		_criteria = criteria;
		_thresholds = thresholds;
	}

	/**
	 * @return the hubs, each mapped to the module in which it has the most neighbors
	 * among those where it is a hub.
	 */
	public Map<Interactor, Module> extract(ModuleSet sm) {
		Map<Interactor, Module> out = new HashMap<Interactor, Module>();
		Map<Interactor, Integer> bestDegrees = new HashMap<Interactor, Integer>();

		for (Module module : sm.getModules()) {
			InteractionMap im = module.getInteractionMap();
			Set<Interactor> nodes = module.getNodes();

			Map<Interactor, Integer> inDegrees = new HashMap<Interactor, Integer>();
			for (Interactor n : nodes) {
				int deg = 0;
				for (Interactor nei : im.getAdjacentNodes(n)) {
					if (nei != n && nodes.contains(nei))
						deg++;
				}
				inDegrees.put(n, deg);
			}

			for (Interactor n : nodes) {
				int deg = inDegrees.get(n);
				boolean hub = true;
				for (int k = 0; k < _criteria.length && hub; k++) {
					switch (_criteria[k]) {
					case DEGREE_SIZE:
						hub = deg >= _thresholds[k];
						break;
					case DEGREE_RANK:
						int rank = 1;
						for (int other : inDegrees.values()) {
							if (other > deg)
								rank++;
						}
						hub = rank <= _thresholds[k];
						break;
					case DEGREE_PVAL:
						int netDeg = im.getAdjacentNodes(n).size();
						double pval = TailProbs.probHyperGeometric(im.sizeInteractors() - 1, nodes.size() - 1, netDeg, deg);
						hub = pval <= _thresholds[k];
						break;
					}
				}

				Integer best = bestDegrees.get(n);
				if (hub && (best == null || deg > best)) {
					out.put(n, module);
					bestDegrees.put(n, deg);
				}
			}
		}
		return out;
	}
}
