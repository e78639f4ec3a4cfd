/*
 * Matisse variant whose seeds and greedy expansion respect a bound on the edge-weighted minimum
 * cut. doFind builds the weighted graph, builds seeds with buildMatesSeeds, wraps them as the
 * module list _sa, runs doGreedy on the same seed objects and then sets up filters. It checks for
 * cancellation between these stages. doGreedy hands all seed node sets to
 * GreedyMultipleSubsetBoundedCutExpander with _edgeWeights and _maxCutWeight, writes the results
 * back into the seed objects and drops from _sa the modules that end up too small.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.GreedyMultipleSubsetBoundedCutExpander;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.SeedGenerator;

import java.util.AbstractList;
import java.util.Map;
import java.util.Set;

/**
 * This is a modification of Matisse that is designed to use edge confidence.
 */
public class ConfidenceMatisseFinder extends MatisseFinder
{
	/**
	 * Edge weight per interaction, passed to the seed generator and the greedy expander and read
	 * directly by subclasses in this package.
	 */
	Map<Interaction,Double> _edgeWeights = null;
	/**
	 * Minimum-cut bound handed to seed generation and greedy expansion; it stays 100.0 unless
	 * setCutWeightThreshold is called before doFind.
	 */
	protected double _maxCutWeight = 100.0;

	public ConfidenceMatisseFinder(String execName, AbstractList<String> ids,
								   BasicMatisseFinder.WeightingSchemeType method, GreedyType greedyMethod,
								   float greedyThres, BasicMatisseFinder.RegulationPriorStrategy regStrategy, BasicMatisseFinder.SeedType seedType,
								   boolean requireConnectivity, Map<Interaction, Double> edgeWeights) {
		super(execName, ids, method, greedyMethod, greedyThres, regStrategy, seedType, requireConnectivity);
		_edgeWeights = edgeWeights;
	}

	public void setCutWeightThreshold(double maxCutWeight)
	{
		_maxCutWeight = maxCutWeight;
	}


	@Override
	protected AbstractList<AnnotatedInteractorSet> buildMatesSeeds(InteractionMap im, SimilarityMatrix<String> simMat,
																   WeightedGraph wg)
	{

		// Only ALL_NEIS_SEEDS gets a cut-aware generator. BEST_NEIS_SEEDS and
		// HEAVIEST_SUBGRAPH_SEEDS throw, and every other type, such as PREDEFINED_SEEDS, falls
		// back to MatisseFinder.
		if (_seedType.equals(BasicMatisseFinder.SeedType.BEST_NEIS_SEEDS))
		{
			throw new IllegalStateException("Unsupported for bounded Cut!");
		}
		else if (_seedType.equals(BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS))
		{
			SeedGenerator generator = new SeedGenerator(im, simMat, _mateIndex2Index,
                    SeedGenerator.SeedScore.SUM_SEED_SCORE, SeedGenerator.SeedConfinement.NON_CONFINED_SUBSET);
			// Generates seeds from all pairs with the SUM seed score, passing the seed size
			// limits, the minimum seed similarity and the cut bound together with _edgeWeights.
			return (generator.generateAllPairsSeedsWithConfinedCut(_seedSize, _seedMinSim, 0.0f, _maxSeedSize, _maxCutWeight, _edgeWeights));
		}
		else if (_seedType.equals(BasicMatisseFinder.SeedType.HEAVIEST_SUBGRAPH_SEEDS))
		{
			throw new IllegalStateException("Unsupported for bounded Cut!");
		}
		else
		{
			return (super.buildMatesSeeds(im, simMat, wg));
		}
	}


	/**
	 * Perform the general Matisse algorithm
	 *
	 * @param im     given interaction map
	 * @param simAna given similarity analysis
	 * @param data   expression
	 */
	@Override
	protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data)
	{
		_im = im;
        progMan.resetProgress();
		progMan.setTitle("Generating weights...");
		progMan.setTitle("Building weights matrix...");
        // The weighted graph is built first; _simMat and the weight matrix are used by the later
        // stages only after this step.
        WeightedGraph wg = buildWeightedGraph(im, simAna, data);
        if (progMan.isCancelled()) return;
        progMan.setTitle("Building seeds...");
		AbstractList<AnnotatedInteractorSet> comps = buildMatesSeeds(im, _simMat, wg);
		// doGreedy later edits the AnnotatedInteractorSet objects in comps and removes those same
		// objects from _sa.
		_sa = new AnnotatedInteractorSetList<>(comps, _name);
        if (progMan.isCancelled()) return;
		System.out.println(new StringBuilder().append("The average weight is: ").append(_simMat.getAverageSimilarity()).toString());
        progMan.setTitle("Optimizing modules...");
		doGreedy(im, comps);
        if (progMan.isCancelled()) return;
        progMan.setTitle("Filtering modules...");
    	initFilters();
   }

	/**
	 * Perform the greedy algorithms
	 *
	 * @param im    given interaction map
	 * @param comps seeds
	 */
	@Override
	public void doGreedy(InteractionMap im, AbstractList<AnnotatedInteractorSet> comps)
	{
		GreedyMultipleSubsetBoundedCutExpander greedy = new GreedyMultipleSubsetBoundedCutExpander(im, _mateIds, _mateIndex2Index,
				_foeIndex2Index, _weightMat, null, _minOutputSize, _minOutputEffective, _maxOutputSize,
				_greedyMethod, _requireConnectivity, _edgeWeights, _maxCutWeight);
		greedy.setMode(true, true, true, true, true);
		// Seed node sets go into an array in comps order, and the optimized sets are matched back
		// to comps by the same index k.
		Set[] sets = new Set[comps.size()];
		for (int k = 0; k < comps.size(); k++)
		{
			AnnotatedInteractorSet is = comps.get(k);
			sets[k] = is.getNodes();
		}
		System.out.println(new StringBuilder().append("Got ").append(sets.length).append(" seeds. Starting greedy optimization...").toString());
		Set[] optimized = greedy.optimize(sets, _greedyIters, progMan);
		// A null result leaves _sa holding the unoptimized seeds and skips registering the
		// attributes below.
		if (optimized == null)
		{
			return;
		}
		for (int k = 0; k < comps.size(); k++)
		{
			AnnotatedInteractorSet is = comps.get(k);
			// A module is kept only if its optimized set exists, has at least _minOutputSize nodes
			// and has an effective size over the data ids of at least _minOutputEffective;
			// otherwise it is removed from _sa.
			if (optimized[k] != null && optimized[k].size() >= _minOutputSize)
			{
                // The pre-optimization nodes are saved first, so the Seed property can mark them
                // after setNodes replaces the node set.
                Set<Interactor> seed = is.getNodes();
				is.setNodes(optimized[k]);
                is.clearNodeProperty("Seed");
                is.setNodeProperty(seed, "Seed");
				is.setNodeProperty(is.getNodes(_mateIds), "Nodes with data");
				// The module score is the total similarity over the new node identifiers, and the
				// greedy min cut weight is read for the same index k.
				is.setAttribute("Module score", _simMat.getTotalSimilarity(is.getNodeIdentifiers()));
                if (greedy != null)
                    is.setAttribute("Greedy Min Cut Weight", greedy.getMinCutWeight(k));
				if (is.getEffectiveSize(_mateIds) < _minOutputEffective)
				{
					_sa.removeSubset(is);
				}
				else
				{
					int ccs = GraphUtilities.getConnectedComponents(im, is.getNodes(), null).size();
                    System.out.println(new StringBuilder().append("Retained a module with ").append(is.size()).
							append(" nodes and ").append(ccs).append(" components").toString());
				}
			}
			else
			{
				_sa.removeSubset(is);
			}
		}
		_sa.addSupportedAttribute("Seed");
		_sa.addSupportedAttribute("Nodes with data");
		_sa.addSupportedAttribute("Module score");
        _sa.addSupportedAttribute("Greedy Min Cut Weight");
	}
}
