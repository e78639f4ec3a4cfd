/*
 * Finds gene modules whose minimum cut weight stays at or above a bound, in three stages run by
 * doFind. A plain MatisseFinder run with ALL_NEIS_SEEDS yields seeds. Each seed is split into
 * connected components and then by MinCutSplitter into pieces whose Stoer-Wagner min cut is at
 * least _maxCutWeight. cleanNonContributing trims weakly linked nodes without data through
 * doClean, and the cleaned pieces go to the inherited ConfidenceMatisseFinder.doFind as predefined
 * seeds for bounded-cut greedy optimization. A single MinCut object is reused across calls, so
 * getLastMin is read right after each findMinCutStoyerWagner call.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.algo.MinCut;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.MinCutSplitter;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a modification of Matisse that bounds the min cut of its modules.
 * The core of the program is based on bounding the weight of the min cut for
 * all gene sets. Formally, let S be a set of nodes. We bound the size of the
 * minimal cut of S. We use the following adaptation of matisse:
 * 1. We identify seeds
 *
 */
public class CezanneFinder extends ConfidenceMatisseFinder {
    protected double _cutThres = 0.05;
    /**
     * Seed type for the inner MatisseFinder run that produces the initial seeds; the final
     * optimization uses predefined seeds instead.
     */
    protected BasicMatisseFinder.SeedType matisseSeedType = BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS;

    public CezanneFinder(String execName, AbstractList<String> ids, BasicMatisseFinder.WeightingSchemeType method,
                         GreedyType greedyMethod, float greedyThres, BasicMatisseFinder.RegulationPriorStrategy regStrategy, BasicMatisseFinder.SeedType seedType,
                         boolean requireConnectivity, Map<Interaction, Double> edgeWeights) {
        // The seedType argument is not passed on: the superclass always gets PREDEFINED_SEEDS, so
        // its seed building takes the list supplied through setPredefinedSeeds in doFind.
        super(execName, ids, method, greedyMethod, greedyThres, regStrategy, BasicMatisseFinder.SeedType.PREDEFINED_SEEDS,
                requireConnectivity, edgeWeights);
    }

    /**
     * Returns a new list with one cleaned module per input module, in the same order and with the
     * same titles. Each module's nodes are copied into a HashSet, and only that copy is trimmed.
     */
    public AnnotatedInteractorSetList<AnnotatedInteractorSet> cleanNonContributing(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm,
                                                                                   ExtendedDataMatrix data, final double cutWeight)
    {
        AnnotatedInteractorSetList<AnnotatedInteractorSet> outSM = new AnnotatedInteractorSetList<>(new StringBuilder("Cleaned ").append(sm.getName()).toString());
        for (AnnotatedInteractorSet is : sm.getModules())
        {
            // A fresh ArticulationPoints is made per module and limited to that module's nodes, so
            // deactivations made by doClean do not carry over to the next module.
            ArticulationPoints ap = new ArticulationPoints(_im);
            ap.setActive(is.getNodes());
            HashSet<Interactor> nodes = new HashSet<>(is.getNodes());
            // Nodes whose neighbour-overlap p-value exceeds 0.05 become removal candidates, and
            // cutWeight is the floor the remaining min cut must keep. The new module is built from
            // the nodes set, which doClean trims in place.
            doClean(nodes, data.getProbeIdsSet(), ap, 0.05f, cutWeight);
            AnnotatedInteractorSet newIS = new AnnotatedInteractorSet(_im, is.getTitle(), nodes);
            // Marks the module's nodes whose identifiers are in the data's probe ids; doClean
            // never removes these.
            newIS.setNodeProperty(is.getNodes(data.getProbeIdsSet()), "Nodes with data");
            outSM.addModule(newIS);
        }
        return outSM;
    }

    /**
     * Removes nodes without data that are not significantly connected to the nodes with data,
     * as long as they are not articulation points and the min cut stays above the bound.
     */
    public Set<Interactor> doClean(Set<Interactor> nodes, Set<String> ids, ArticulationPoints aps, float pvalThres, double cutWeightBound)
    {
        // Holds all interactors in the whole map that have data, not only those in the module.
        // Because the neighbour sets are already restricted to the module, the overlaps below
        // count in-module neighbours with data.
        Set<Interactor> targetNodes = _im.getNodes(ids);
        HashSet<Interactor> removed = new HashSet<>();
        Set[] neiSets = new Set[nodes.size()];
        Interactor[] arr = new Interactor[nodes.size()];
        int count = 0;
        // Only nodes without data become candidates, packed into the first count slots of arr and
        // neiSets. Neighbour sets are computed once against the starting node set and are not
        // updated as nodes are removed.
        for (Interactor n : nodes)
        {
            if (ids.contains(n.getIdentifier()))
            {
                continue;
            }
            neiSets[count] = CollectionUtil.getOverlap(_im.getAdjacentNodes(n), nodes);
            arr[count] = n;
            count++;
        }
        boolean[] deleted = new boolean[neiSets.length];
        Arrays.fill(deleted, false);
        Set<Interactor> art = null;
        if (aps != null)
        {
            art = aps.calculate();
        }

        // Repeats full passes until one pass removes nothing. Each removal can change the
        // articulation points and the min cut, so a node blocked earlier can be removed later.
        boolean found = true;
        MinCut minCut = new MinCut(_im, _edgeWeights);
        while (found)
        {
            found = false;
            for (int k = 0; k < count; k++)
            {
                if (deleted[k]) continue;
                // Nodes reported by the latest aps.calculate() are skipped in this pass.
                if(art!=null && art.contains(arr[k]))
                {
                    continue;
                }
                boolean deleteNode = false;
                // Here we look whether the site can be connected to the module. If not then we remove it.
                int overlap = CollectionUtil.sizeOverlap(targetNodes, neiSets[k]);
                // A node with fewer than two in-module neighbours that have data is dropped
                // without a statistical test. For example, neighbours {a,b,c} with only a having
                // data gives overlap 1.
                if (overlap < 2)
                {
                    deleteNode = true;
                }
                else
                {
                    // Hypergeometric probability from TailProbs for this overlap, taking all
                    // interactors in the map as the population, all data nodes as successes and
                    // the node's in-module neighbours as the draw. A value above pvalThres marks
                    // the node for removal.
                    double pval = TailProbs.probHyperGeometric(_im.sizeInteractors(), targetNodes.size(), neiSets[k].size(), overlap);
                    if (pval > pvalThres)
                    {
                        deleteNode = true;
                    }
                }

                if (deleteNode)
                {
                    // The removal is tentative: the Stoer-Wagner min cut of what remains is
                    // checked, and if it falls below cutWeightBound the node is put back. With one
                    // node or none left, no cut is computed and the removal stands.
                    nodes.remove(arr[k]);
                    if (nodes.size() > 1) {
                        minCut.findMinCutStoyerWagner(nodes);
                        if (minCut.getLastMin() < cutWeightBound)
                        {
                            nodes.add(arr[k]);
                            continue;
                        }
                    }
                    // Commits the removal: the node is marked so later passes skip it, recorded in
                    // the result, and deactivated in aps so the articulation points are recomputed
                    // on the smaller set.
                    deleted[k] = true;
                    removed.add(arr[k]);
                    if (aps != null)
                    {
                        aps.deactivateNode(arr[k]);
                        art = aps.calculate();
                    }
                    found = true;
                }
            }
        }
        return removed;
    }

    /**
     * Perform the general BoundedCut algorithm.
     * 1. We start by splitting each module into pieces.
     * 2. We then perform local optimization to expand the modules obtained
     * 3. Optimize the core
     *
     * @param im      given interaction map
     * @param simAna  given similarity analysis
     * @param data    expression
     */
    @Override
    protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data) {
        // _im is set first because cleanNonContributing and doClean read it.
        _im = im;
        progMan.setTitle("Executing MATISSE to identify seeds...");
        System.out.println("X-X-X-X-X- Executing MATISSE to identify seeds ...");
        MatisseFinder matisse = new MatisseFinder(_name, _mateIds, _method, _greedyMethod, _greedyThres, _regStrategy, matisseSeedType, _requireConnectivity);
        matisse.setOutputSizeConstraints(_minSeedSize, _minSeedSize, _maxSeedSize);
        matisse.setBetaMates(0.95f);
        matisse.setReadEMData(false);
        matisse.setReadWeights(false);
        // Runs the full inner Matisse search; its resulting modules are the seeds.
        matisse.findModules(im, simAna, data);
        AnnotatedInteractorSetList<AnnotatedInteractorSet> smSeeds = matisse.getModules();

        System.out.println("X-X-X-X-X- Splitting seeds using minimal cut ...");
        MinCut cut = new MinCut(im, _edgeWeights);
        AnnotatedInteractorSetList<AnnotatedInteractorSet> smSplit = new AnnotatedInteractorSetList<>("Splitted subsets");
        MinCutSplitter splitter = new MinCutSplitter();
        // Starts with every interactor that has data; nodes are taken out as they land in a split
        // piece.
        HashSet<Interactor> leftOvers = new HashSet<>(im.getNodes(data.getProbeIds()));
        progMan.setTitle("Cutting seeds through minimum cut...");
        for (AnnotatedInteractorSet is : smSeeds.getModules())
        {
            Set<Interactor> nodes = is.getNodes();
            // Split using connected components
            AbstractList ccs = GraphUtilities.getConnectedComponents(im, nodes, null);
            System.out.println(is.getTitle());
            for (Object cc1 : ccs)
            {
                Set cc = (Set) cc1;
                if (cc.size() < 2) continue;

                // The seed is annotated with this component's min cut. When a seed has several
                // components, the values of the last component processed remain.
                Set<Interactor> minCut = cut.findMinCutStoyerWagner(cc);
                double cutWeight = cut.getLastMin();
                is.setNodeProperty(minCut, "Min Cut");
                is.setAttribute("Min Cut Weight", cutWeight);
                ArrayList<Set<Interactor>> list = new ArrayList<>();
                // Splits the component into pieces collected in list. The check below requires
                // each piece's min cut to be at least _maxCutWeight, and a lighter piece stops the
                // whole run with an exception.
                splitter.splitNodesWithMinCut(im, _edgeWeights, cc, list, _maxCutWeight, 3);
                for (int k = 0; k < list.size(); k++)
                {
                    Set<Interactor> newCut = cut.findMinCutStoyerWagner(list.get(k));
                    double newWeight = cut.getLastMin();
                    if (newWeight < _maxCutWeight)
                    {
                        throw new IllegalStateException("Something is wrong with splitting!");
                    }
                    leftOvers.removeAll(list.get(k));
                    // Each piece becomes its own module, titled with the seed's string form plus
                    // ':' and the piece index.
                    AnnotatedInteractorSet newIS = new AnnotatedInteractorSet(im, is + ":" + k, list.get(k));
                    newIS.setNodeProperty(newCut, "Min Cut");
                    newIS.setAttribute("Min Cut Weight", newWeight);
                    smSplit.addModule(newIS);
                }
                list.clear();
            }
        }
        System.out.println(new StringBuilder().append(smSplit.size()).append(" modules passed as splitted seeds, ").
                append(smSplit.getAllInteractors().size()).append(" nodes").toString());
        progMan.setTitle("Cleaning...");
        System.out.print("X-X-X-X-X- Cleaning non-contributing nodes ...");
        // The cast requires data to be an ExtendedDataMatrix. Cleaning uses the same _maxCutWeight
        // bound, so a removal that would drop a piece's min cut below it is undone.
        AnnotatedInteractorSetList<AnnotatedInteractorSet> smSplitClean =
                cleanNonContributing(smSplit, (ExtendedDataMatrix) data, _maxCutWeight);
        System.out.println(new StringBuilder().append(smSplitClean.size()).append(" modules retained, ").
                append(smSplitClean.getAllInteractors().size()).append(" nodes").toString());
        progMan.setTitle("Doing final optimization...");
        System.out.println("X-X-X-X-X- Starting final optimization...");

        // The cleaned seeds are passed as predefined seeds to the super class's method
        GreedyType greedyType = GreedyType.SUM_GREEDY;

        // These settings are made before super.doFind, which runs with them. With
        // PREDEFINED_SEEDS, the cleaned pieces take the place of generated seeds.
        setReadWeights(false);
        setReadEMData(true);
        setPredefinedSeeds(smSplitClean.getModules());
        setUseRandomSamplingFilter(true);
        super.doFind(im, simAna, data);
        setWriteWeights(false);
        // Deletes a file in the working directory named after _name with a .weights suffix; the
        // result of delete is not checked.
        File weightFile = new File(new StringBuilder(String.valueOf(_name)).append(".weights").toString());
        weightFile.delete();
        System.out.println(new StringBuilder().append(_sa.size()).append(" modules found, ").
                append(_sa.getAllInteractors().size()).append(" nodes").toString());
        System.out.println("X-X-X-X-X- Annotating modules ...");
        // Each final module is re-annotated with its current Stoer-Wagner min cut. A weight below
        // _maxCutWeight is only reported on standard error, and the module is kept.
        for (AnnotatedInteractorSet is : _sa.getModules())
        {
            Set<Interactor> newCut = cut.findMinCutStoyerWagner(is.getNodes());
            double newWeight = cut.getLastMin();
            if (newWeight < _maxCutWeight)
            {
                System.err.println("Something is wrong with the optimization!");
            }
            is.setNodeProperty(newCut, "Min Cut");
            is.setAttribute("Min Cut Weight", newWeight);
        }
    }

}
