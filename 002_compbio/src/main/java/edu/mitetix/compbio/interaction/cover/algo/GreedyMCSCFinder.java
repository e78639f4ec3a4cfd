package edu.mitetix.compbio.interaction.cover.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.algo.SteinerTreeForDegas;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.finders.degas.PrecomputedDiameterCoverage;
import edu.mitetix.compbio.math.VecCalc;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public class GreedyMCSCFinder extends AbstractMCSCFinder {
  public static final boolean DEBUG = false;
  public static final boolean APPROXIMATE = false;
  public static final boolean USE_WEIGHTED_SCORE = true;
  
  Map<Integer, Integer> bfsTraceBack;  // Parent pointers for repeating the BFS tree.
  Set<Integer> bfsLevel;  // Previous Level.
  Set<Integer> bfsNextLevel;  // Current level.
  Set<Integer> bfsDone;  // Nodes we've seen.
  AbstractList<Integer> bfsOutPath;  // Final output of path, in reverse order.
  
  public boolean[] thrown = null;

  public GreedyMCSCFinder(FastMaskedGraph fmg, SmartBitVec[] sets, AbstractList<String> univ,
      MCSCFinderConfiguration config, PrecomputedDiameterCoverage pdc) {
    super(fmg, sets, univ, config, pdc);
  }

  @Override
  protected void findInComponent(int[] cc, int[] multiCover, AbstractList<Set<Integer>> out) {
    Collection<Set<Integer>> seeds = chooseSeeds(cc);
    
    this._multiCover = multiCover;
    if (cc.length < VecCalc.getMax(_multiCover)) {
      // A multiCover requires more input nodes than we have.
      return;
    }
    
    Set<Integer> ccSet = new HashSet<Integer>();
    for (int c : cc) {
      ccSet.add(c);
    }

    // Buffers reused by the shortest-path BFS.
    bfsTraceBack = new HashMap<Integer, Integer>();
    bfsLevel = new HashSet<Integer>();
    bfsNextLevel = new HashSet<Integer>();
    bfsDone = new HashSet<Integer>();
    bfsOutPath = new ArrayList<Integer>();
    
    HashSet<String> done = new HashSet<String>();

    // The set of nodes we will search in.
    Set<Integer> included = null;

    // Hidden seed nodes are dropped, so a seed set may become empty.
    for (Set<Integer> seedSet : seeds) {
      Set<Integer> module = null;
      Set<Integer> seed = new HashSet<Integer>();
      for (Integer seedN : seedSet) {
        if (_fmg.isHidden(seedN)) {
          continue;
        }

        seed.add(seedN);
      }

      included = getIncluded(ccSet, seed);

      thrown = null;  // This is used in the GREEDY_TWICE algorithm.

      // Greedy Without Connect
      if (_config.getAlgorithm() == MCSCFinderConfiguration.Algorithm.GREEDY_WITHOUT_CONNECT) {
        module = extendGreedily(seed, included, false);
      } else if (_config.getAlgorithm() == MCSCFinderConfiguration.Algorithm.GREEDY_THEN_CONNECT) {
        module = runGreedyThenConnect(seed, included);
      } else if (_config.getAlgorithm() == MCSCFinderConfiguration.Algorithm.GREEDY_THEN_STEINER) {
        module = runGreedyThenSteiner(seed, included);
      } else {
        module = runExtendingGreedy(seed, included);
      }
      
      if (module != null) {
        // Modules are de-duplicated by their sorted text form, so two equal sets count as one.
        String moduleTxt = new TreeSet<Integer>(module).toString();
        if (module.size() > 0 && !done.contains(moduleTxt)) { // We remove empty and duplicate modules.
          out.add(module);
          
          // The coverage might be different than what we think if we used extendGreedy() without connectivity
          int[] coverage = computeCoverage(module);
          addEntry(coverage, seed);
          done.add(moduleTxt);
        }
      }
    }
  }

  public Collection<Set<Integer>> chooseSeeds(int[] cc) {
    // Consider all points to choose to greedily start with.
    Collection<Set<Integer>> seeds = null; 
    // Fixed starting points override the configured start mode. BEST_K on a component no larger
    // than K falls through to one singleton seed per node.
    if (_config.getFixedStartingPoints() != null) {
      seeds = _config.getFixedStartingPoints().keySet();
    } else {
    if (_config.getStartPoints() == MCSCFinderConfiguration.StartingPoints.BEST_NODES) {
        seeds = findMaxCoverage(cc);
      } 
    if (_config.getStartPoints() == MCSCFinderConfiguration.StartingPoints.BEST_K
        && cc.length > _config.getBestKStartingPoints()) {
        seeds = findBestCoverage(cc, _config.getBestKStartingPoints());
      } 
    if (_config.getStartPoints() == MCSCFinderConfiguration.StartingPoints.MULTIPLE_NODES) {
        seeds = findBestMultipleNodeSeeds(cc, _config.getBestKStartingPoints(), _config.getSeedSize());
      } else if (_config.getStartPoints() == MCSCFinderConfiguration.StartingPoints.ALL_NODES ||
          (_config.getStartPoints() == MCSCFinderConfiguration.StartingPoints.BEST_K
              && cc.length <= _config.getBestKStartingPoints())) {
        // Run for all points.
        seeds = new ArrayList<Set<Integer>>();
        for (int k = 0; k < cc.length; ++k) {
          seeds.add(Collections.singleton(cc[k]));
        }
        return seeds;
      }
    }

    return seeds;
  }

  public Set<Integer> getIncluded(Set<Integer> ccSet, Set<Integer> seedSet) {
    // The set of nodes we will search in.
    Set<Integer> included = new HashSet<Integer>();
    // A fixed diameter takes precedence over the per-seed diameters of fixed starting points. The
    // result is the union of the nearest nodes of each seed node, so an empty seed gives an empty
    // search set.
    if (_config.getFixedDiameter() < Integer.MAX_VALUE || _config.getFixedStartingPoints() != null) {
      // Only consider nodes within the diameters of the seed.
      included = new HashSet<Integer>();
      for (Integer seedN : seedSet) {
        int diam = -1;
        if (_config.getFixedDiameter() < Integer.MAX_VALUE) {
          diam = _config.getFixedDiameter(); 
        } else {
          for (Set<Integer> key : _config.getFixedStartingPoints().keySet()) {
            if (key.contains(seedN)) {
              diam = _config.getFixedStartingPoints().get(key);
              break;
            }
          }
        }
        included.addAll(_pdc.getNearestNodes(_config.getLevelsOfNodes(), seedN, diam, ccSet));
      }
    } else {
      // Consider all nodes -- no diameters.
      included = new HashSet<Integer>();
      included.addAll(ccSet); 
    }

    return included;
  }

  /**
   * Greedy cover first, then connect. The first node starts the module, and each later node not
   * yet in it is joined by a shortest path to the module built so far. If any node cannot be
   * reached, the whole result is null.
   */
  public Set<Integer> runGreedyThenConnect(Set<Integer> seed, Set<Integer> included) {
    Set<Integer> nonconnected = extendGreedily(seed, included, false);
    if (nonconnected == null) {
      // Couldnt finish even without insisting on connectedness.
      return null;
    }

    Set<Integer> module = new HashSet<Integer>();
    boolean good = true;
    for (int n : nonconnected) {
      if (module.contains(n)) {
        continue;
      }

      if (!module.isEmpty()) {
        AbstractList<Integer> path =
            GraphUtilities.computeShortestPath(_fmg, n, module, bfsTraceBack, bfsLevel, bfsNextLevel,
                bfsDone, bfsOutPath);

        if (path == null) {
          good = false;
          break;
        }

        module.addAll(path);
      }

      module.add(n);
    }

    if (!good) {
      return null;
    }

    // Perform cleanup in case connectivity moves managed to reduce the number of required nodes further.
    int[] coverage = computeCoverage(module);
    // Cleanup runs again because the path nodes may cover elements, which makes some greedy picks
    // redundant.
    doCleanUp(module, coverage, seed);

    System.out.println("Found connected:" + module.size());
    return module;
  }

  public Set<Integer> runGreedyThenSteiner(Set<Integer> seed, Set<Integer> included) {
    Set<Integer> module = extendGreedily(seed, included, false);
    if (module == null) {
      return null;
    }
    SteinerTreeForDegas steiner = new SteinerTreeForDegas(_config, _pdc, _ccs);
    
    // The Steiner tree nodes are added to the greedy nodes, and cleanup may then remove nodes that
    // became redundant.
    Set<Integer> st = steiner.findSteinerTree(_fmg, module, null);
    module.addAll(st);
    
    int[] coverage = computeCoverage(module);
    doCleanUp(module, coverage, seed);
    
    return module;
  }

  /**
   * Runs greedily, extending from seed by neighbors.
   */
  public Set<Integer> runExtendingGreedy(Set<Integer> seed, Set<Integer> included) {
    Set<Integer> module = extendGreedily(seed, included, true);
    if (module != null) {
      int[] coverage = computeCoverage(module);
      doCleanUp(module, coverage, seed);
    
      // Run it again, marking the elements left under-covered by the first run.
      if (_config.getAlgorithm() == MCSCFinderConfiguration.Algorithm.GREEDY_TWICE) {
        // The thrown marks must be set before the second extendGreedily call, because
        // computeBestImprovement reads this field. Line 80 resets it to null, so the first run and
        // the other algorithms score without it.
        thrown = new boolean[coverage.length];
        Arrays.fill(thrown, false);
        int numThrown = 0;
        for (int i = 0; i < thrown.length; ++i) {
          if (coverage[i] < _multiCover[i]) {
            thrown[i] = true;
            numThrown++;
          }
        }
        
        module = extendGreedily(seed, included, true);
        if (module != null) {
          coverage = computeCoverage(module);
          doCleanUp(module, coverage, seed);
        }
      }
    }
    
    return module;
  }

  public Set<Integer> extendGreedily(Set<Integer> seed, Set<Integer> included, boolean useConnectivity) {
    Set<Integer> currModule = new HashSet<Integer>();
    Set<Integer> currNeis = new HashSet<Integer>();

    int[] curCover = new int[_univ.size()];  // Current values in coverage by pre-chosen points.

    initializeFringe(seed, curCover, included, useConnectivity, currModule, currNeis);

    AbstractList<Integer> best = new ArrayList<Integer>();
    AbstractList<SmartBitVec> bestVec = new ArrayList<SmartBitVec>();
    Set<Integer> nonContributors = new HashSet<Integer>();
    // The loop stops when the fringe is empty, the cover is met, or no candidate has a vector. Any
    // stop short of the cover gives null below.
    while (!currNeis.isEmpty() &&
        !meetsMultiCover(curCover, _multiCover, _config.allowedMisCovers)) {
      // Heuristic: Calculate what is the maximum we can add to a step. If it's positive, then no need to consider nodes
      // that have 0.

      computeBestImprovement(best, bestVec, curCover, currNeis, nonContributors);

      if (bestVec.isEmpty()) {
        break;
      }

      Integer selectedBest = chooseSelectedBestVec(best, bestVec, curCover, currModule, included);
      
      currModule.add(selectedBest);
      _sets[selectedBest].addToCounts(curCover);

      if (useConnectivity) {
        updateFringe(selectedBest, seed, currModule, currNeis);
      }

      // Chosen nodes are dropped from the fringe, and neighbors added by updateFringe outside the
      // included set are discarded. Without connectivity the fringe only shrinks.
      currNeis.removeAll(currModule);
      currNeis.retainAll(included);
    }

    if (!meetsMultiCover(curCover, _multiCover, _config.allowedMisCovers)) {
      // Couldnt find a valid solution.
      return null;
    }

    if (_config.getAlgorithm() == MCSCFinderConfiguration.Algorithm.SIMPLE_GREEDY_WITH_CLEANUP) {
      doCleanUp(currModule, curCover, seed);
    }

    return currModule;
  }

  private void initializeFringe(Set<Integer> seed, int[] curCover, Set<Integer> included, boolean useConnectivity,
      Set<Integer> currModule, Set<Integer> currNeis) {
    for (Integer seedN : seed) {
      SmartBitVec vec = _sets[seedN];
      if (vec == null) {
        continue;
      }
      
      if (!included.contains(seedN)) {
        continue;
      }

      vec.addToCounts(curCover);
      currModule.add(seedN);

      if (useConnectivity) {
        // Connect from the greedily-chosen points.
        for (int nei : _fmg.getNeis(seedN)) {
          if (!_fmg.isHidden(nei)) {
            currNeis.add(nei);
          }
        }
      } else {
        // Connect from all points
        for (int k = 0; k < _fmg.sizeNodes(); ++k) {
          if (!_fmg.isHidden(k)) {
            currNeis.add(k);
          }
        }
      }
    }

    currNeis.removeAll(currModule);
    currNeis.retainAll(included);
  }

  private void computeBestImprovement(AbstractList<Integer> best, AbstractList<SmartBitVec> bestVec, int[] curCover,
      Set<Integer> currNeis, Set<Integer> nonContributors) {
    // Starting below zero lets a zero-improvement candidate still win. So bestVec is empty only
    // when every fringe node has a null vector.
    float maxAdd = -1;
    best.clear();
    bestVec.clear();

    for (Integer nei : currNeis) {
      SmartBitVec vec = _sets[nei];
      if (vec == null) {
        continue;
      }

      // A node is skipped only once this pass has already found a positive improvement, so nodes
      // met earlier in the iteration are still scored. The nonContributors set lives for the whole
      // extendGreedily call, so a node that once scored zero stays excluded in later rounds.
      if (maxAdd > 0) {
        if (nonContributors.contains(nei)) {
          // Don't consider elements that had no value before and we have a vector that contributes.
          // Since we assume coverages are integers, this conjecture only hold if we made no worsenning moves.
          continue;
        }
      }

      float add = 0;
      add = vec.getPotentialCountImprovement(curCover, _multiCover, thrown);

      if (add == 0) {
        nonContributors.add(nei);
      }

      if (add > maxAdd) {
        maxAdd = add;

        bestVec.clear();
        best.clear();

        best.add(nei);
        bestVec.add(vec);
      } else if (add == maxAdd) {
        best.add(nei);
        bestVec.add(vec);
      }
    }
  }

  /**
   * Only the node index is returned. selectedVec is assigned but does not affect the result.
   */
  private Integer chooseSelectedBestVec(AbstractList<Integer> best, AbstractList<SmartBitVec> bestVec, int[] curCover,
      Set<Integer> currModule, Set<Integer> included) {
    // Choose one of the ties.
    Integer selectedBest = null;
    SmartBitVec selectedVec = null;
    if (bestVec.size() == 1) {
      selectedBest = best.get(0);
      selectedVec = bestVec.get(0);
    } else {
      int selectedInd = -1;
      switch (_config.tieBreaking) {
        case CHOOSE_RANDOM:
          break;  // Picked randomly below.
        case LOOK_AHEAD:
          // Find a neigbhbor of a tie vector that has a higher expansion possibility..
          int maxLookAhead = -1;
          for (int l = 0; l < best.size(); ++l) {
            for (int nei : _fmg.getNeis(best.get(l))) {
              if (currModule.contains(nei) || !included.contains(nei) || _fmg.isHidden(nei)) {
                continue;
              }

              SmartBitVec vec = _sets[nei];
              if (vec == null) {
                continue;
              }

              // The look-ahead starts at -1, so any eligible neighbor with a vector counts, even
              // with zero improvement. With the strict comparison, the earliest tie wins when
              // look-ahead values are equal.
              int add = vec.getPotentialCountImprovement(curCover, _multiCover);
              if (add > maxLookAhead) {
                maxLookAhead = add;
                selectedInd = l;
              }
            }
          }

          // If nothing was found, a random one is picked below.
          break;
        default:
          throw new IllegalStateException("Unsupported tie breaking choice!");
      }

      if (selectedInd == -1) {
        // A new unseeded Random is made on each call, so tie choices differ between runs.
        Random r = new Random();
        selectedInd = r.nextInt(bestVec.size());  // Select a random one greedily.
      }

      selectedBest = best.get(selectedInd);
      selectedVec = bestVec.get(selectedInd);
    }

    return selectedBest;
  }

  /**
   * With precomputed distances, a neighbor joins the fringe only if one of its back pointers
   * toward the first seed node lies in the current module. The seed must then be non-empty, since
   * its first element is taken.
   */
  private void updateFringe(Integer selectedBest, Set<Integer> seed, Set<Integer> currModule, Set<Integer> currNeis) {
    for (int nei : _fmg.getNeis(selectedBest)) {
      if (!_fmg.isHidden(nei)) {
        if (_pdc == null) {
          // No precomputation, go on.
          currNeis.add(nei);
        } else {
          // There is precomputation. Check the point is closer to the original seed
          Set<Integer> bps = _pdc.getBackPointers(
              _config.getLevelsOfNodes(), seed.iterator().next(), nei, -1);
          bps.retainAll(currModule);  // We are looking for nodes only at the current module
          if (bps.size() > 0) {
            // Add it only if it has back pointers to nodes on the module we found.
            currNeis.add(nei);
          }
        }
      }
    }
  }

  /**
   * Each element's weight is the inverse of how many nodes cover it. For example, an element
   * covered by 4 nodes adds 1/4 = 0.25 to each of those nodes' scores.
   */
  private void computeWeightedScores() {
    // Compute the sums of values for each element and thus finds which sets are really needed.
    int[] totals = new int[_multiCover.length];
    for (Interactor node : _fmg.getNodes()) {
      if (node == null) {
        continue;
      }

      int nodeId = node.getIndex();
      SmartBitVec vec = _sets[nodeId];

      // Totals must cover all nodes before any score is computed, because every score divides by
      // them.
      vec.addToCounts(totals);
    }

    for (Interactor node : _fmg.getNodes()) {
      if (node == null) {
        continue;
      }

      int nodeId = node.getIndex();
      SmartBitVec vec = _sets[nodeId];

      float score = 0;
      for (int bit = 0; bit < vec.size(); ++bit) {
        score += vec.getBit(bit) / (float) totals[bit];
      }

      node.setScore(score);
    }
  }

  private void computeUnweightedScores() {
    for (Interactor node : _fmg.getNodes()) {
      if (node == null) {
        continue;
      }

      int nodeId = node.getIndex();
      SmartBitVec vec = _sets[nodeId];

      float score = 0;
      for (int bit = 0; bit < vec.size(); ++bit) {
        score += vec.getBit(bit);
      }

      node.setScore(score);
    }
  }

  /**
   * Keeps only the candidates with the maximum potential improvement. Because bestScore starts at
   * 0, nothing is removed when no candidate improves.
   */
  private void trimCandidates(AbstractList<Integer> candidates, AbstractList<SmartBitVec> candidateVecs, int[] curCover) {
    int bestScore = 0;
    for (int i = 0; i < candidates.size(); ++i) {
      int score = candidateVecs.get(i).getPotentialCountImprovement(curCover, _multiCover);
      if (score > bestScore) {
        bestScore = score;
      }
    }

    for (int i = 0; i < candidates.size(); ++i) {
      int score = candidateVecs.get(i).getPotentialCountImprovement(curCover, _multiCover);
      if (score < bestScore) {
        // Remove the element.
        candidates.remove(i);
        candidateVecs.remove(i);
        // Step back so the element shifted into slot i is examined too.
        --i;
      }
    }
  }
}
