/*
 * Builds two-sided seed groups of interactors for a later search, using one of several strategies
 * picked by the _method string that the setMethod calls set. The single-pair strategies work from
 * foe weights or foe-graph edges, buildCombinedSeeds pairs up existing one-sided seeds, and
 * buildBicliques enumerates groups that are connected in the mate graph and linked across sides in
 * the foe graph. buildExpandedPairs and buildStars produce further seed shapes. Configuration
 * fields are shared across strategies, so the matching setter must run before a build call, and
 * computeScore reads the mate and foe matrices that only buildBicliques and buildExpandedPairs
 * store. Several build paths pass their candidates through filterContainedSeeds or
 * filterOverlappingSeeds.
 */
package edu.mitetix.compbio.interaction.foes;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.finders.GeneralGraphBiCliqueSeeds;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class PairSeedGenerator
{
   /**
    * Strategy names are compared with equals against _method; STRONG_EDGE_THRESHOLD and
    * STRONG_PAIR_THRESHOLD hold the same text, so a check against either one matches both.
    */
   public static final String ALL_PAIRS= "All Pairs";
   public static final String PAIRS_ABOVE_THRESHOLD= "Above Threshold";
   public static final String FIXED_NUMBER_OF_PAIRS= "Fixed Number of Seed pairs";
   public static final String STRONG_EDGE_THRESHOLD= "Single Pair Threshold";
   public static final String STRONG_PAIR_THRESHOLD= "Single Pair Threshold";
   public static final String STRONG_EDGE_FIXED_NUMBER = "Fixed Number of Strong Edges";
   public static final String BICLIQUE_THRESHOLD = "Biclique Threhold";
   public static final String STAR_SEEDS = "Star seeds";
   public static final String PAIR_EXPANSION = "Pair expansion";
   
   /**
    * Selected strategy; the default ALL_PAIRS applies to buildCombinedSeeds until a setter changes
    * it.
    */
   private String _method= ALL_PAIRS;
   /**
    * Cut-off shared by several strategies: the strongest-partner test, the strong-edge test, the
    * above-threshold pair test and the biclique score test all require a value strictly above it.
    * Default 0.
    */
   private float _weightThreshold= 0;
   /**
    * When true, computeScore returns negative infinity as soon as any side or side pair has a
    * negative total, so that seed fails any finite threshold.
    */
   private boolean _requirePositivity = false;
   /**
    * Minimum number of a basic seed's nodes that must lie in the given ids in buildCombinedSeeds;
    * also the smallest target component kept in buildStars.
    */
   private int _minSideEffectiveSize = 1;
   /**
    * Cap on how many seeds filterOverlappingSeeds lets the output list hold.
    */
   private int _fixedSeedNumber = 50;
   /**
    * A kept seed rejects a new candidate when more than this fraction of the kept seed's own nodes
    * appear in the candidate.
    */
   private float _overlapThres = 0.4f;
   /**
    * Minimum side sizes for biclique enumeration; _sideSize1 also carries the minimum side size
    * for pair expansion.
    */
   private int _sideSize1 = 2;
   private int _sideSize2 = 2;
   /**
    * Set by buildExpandedPairs and buildBicliques and read by computeScore and the expansion
    * scoring; null until one of those methods runs.
    */
   private SimilarityMatrix _matesWeights = null;
   private SimilarityMatrix _foesWeights = null;
   /**
    * Pair-expansion parameters passed to GeneralGraphBiCliqueSeeds; NaN until
    * setMethodPairExpansion sets them.
    */
   private float _minPairSeed = Float.NaN;
   private float _minPairAdded = Float.NaN;
   /**
    * Foe-graph interactors used as star centres by buildStars.
    */
   private Set<Interactor> _starCenters = new HashSet<Interactor>();
   private boolean _targetConnectivity = false;
   
   /**
    * True only for the three strategies that buildCombinedSeeds handles, all of which pair up
    * seeds that were already built one side at a time.
    */
   public boolean requiresSingleSeeds()
   {
      if(!_method.equals(ALL_PAIRS) && !_method.equals(PAIRS_ABOVE_THRESHOLD) && !_method.equals(FIXED_NUMBER_OF_PAIRS)) return false;
      
      return true;
   }
   
   /**
    * Sets STRONG_PAIR_THRESHOLD, exactly as setMethodSingleStrongPair does, so the two setters
    * have the same effect.
    */
   public void setMethodSingleStrongEdge(float thres)
   {
      _method= STRONG_PAIR_THRESHOLD;
      _weightThreshold= thres;
   }
   
   public void setMinSizeEffectiveSize(int size)
   {
      _minSideEffectiveSize = size;
   }
   
   public void setMethodSingleStrongPair(float thres)
   {
      _method= STRONG_PAIR_THRESHOLD;
      _weightThreshold= thres;
   }
   
   /**
    * Leaves _weightThreshold as it was; ALL_PAIRS does not read it.
    */
   public void setMethodAllPairs()
   {
      _method= ALL_PAIRS;
   }
   
   public void setMethodScoreThreshold(float thres)
   {
      _method= PAIRS_ABOVE_THRESHOLD;
      _weightThreshold= thres;
   }
   
   
   /**
    * The count is shared with STRONG_EDGE_FIXED_NUMBER and is enforced later by
    * filterOverlappingSeeds.
    */
   public void setMethodFixedNumber(int number)
   {
      _method= FIXED_NUMBER_OF_PAIRS;
      _fixedSeedNumber = number;
   }
   
   public void setMethodFoeEdgeFixedNumber(int number)
   {
      _method = STRONG_EDGE_FIXED_NUMBER;
      _fixedSeedNumber = number;
   }
   
   /**
    * The side sizes are minimums for the mate-graph components on each side in enumerateBicliques;
    * with requirePositivity, any negative part of the score rules the biclique out.
    */
   public void setMethodBiCliqueThreshold(float thres, int sideSize1, int sideSize2, boolean requirePositivity)
   {
      _method = BICLIQUE_THRESHOLD;
      _weightThreshold = thres;
      _requirePositivity = requirePositivity;
      _sideSize1 = sideSize1;
      _sideSize2 = sideSize2;
   }
   
   /**
    * Also overwrites _fixedSeedNumber and _overlapThres, which any later filterOverlappingSeeds
    * call then uses. The centres set is kept by reference.
    */
   public void setMethodStars(Set<Interactor> centers, boolean targetConnectivity)
   {
      _method = STAR_SEEDS;
      _starCenters = centers;
      _targetConnectivity = targetConnectivity;
      _fixedSeedNumber = 10000;
      _overlapThres = 0.8f;
   }
   
   /**
    * minSideSize is stored in _sideSize1, which overwrites any biclique side size set earlier.
    */
   public void setMethodPairExpansion(float minPairSeed, float minPairAdded, int minSideSize)
   {
      _method = PAIR_EXPANSION;
      _minPairSeed = minPairSeed;
      _minPairAdded = minPairAdded;
      _sideSize1 = minSideSize;
   }
   
   public String getMethod()
   {
      return _method;
   }
   
   /**
    * Walks each foe-graph edge once. Under STRONG_PAIR_THRESHOLD, every edge whose foe weight
    * exceeds the threshold becomes a single-node pair seed straight away. Under
    * STRONG_EDGE_FIXED_NUMBER, every edge becomes a candidate scored by its weight, and the best
    * non-overlapping candidates are kept. Under any other method the result is empty.
    */
   public AbstractList buildSeeds(AbstractList<String> ids, InteractionMap im, SimilarityMatrix<String> foesWeights, InteractionMap foeGraph)
   {
      AbstractList<AnnotatedInteractorSet[]> outSeeds= new ArrayList<AnnotatedInteractorSet[]>();
      
      Iterator i= foeGraph.edgesIterator();
      AbstractList<AnnotatedInteractorSet[]> candList = new ArrayList<AnnotatedInteractorSet[]>();
      // One slot per edge. count advances for every edge, and the fixed-number mode adds a
      // candidate for every edge, so ws[k] stays the weight of candList entry k.
      float ws[] = new float[foeGraph.sizeInteractions()];
      int count = 0;
      while(i.hasNext())
      {
         Interaction e= (Interaction)i.next();
         Interactor n1 = e.getSource();
         Interactor n2 = e.getTarget();
       	 // The weight is looked up by identifier in the matrix, not read from the edge object.
       	 float wFoe= foesWeights.getSimilarity(n1.getIdentifier(), n2.getIdentifier());            
               
         if(_method.equals(PairSeedGenerator.STRONG_PAIR_THRESHOLD) && wFoe>_weightThreshold)   // only strong pairs
         {
               outSeeds.add(generatePairSeed(n1, n2, im)); 
         }
               
          else if(_method.equals(STRONG_EDGE_FIXED_NUMBER)) 
          {
               candList.add(generatePairSeed(n1, n2, im));
               ws[count] = wFoe;
          }
          count++; 
       } 
      
      
      // Filtering waits until every edge has been scored, because ranking needs the full weight
      // array.
      if(_method.equals(STRONG_EDGE_FIXED_NUMBER))
      {
    	  filterOverlappingSeeds(candList, ws, outSeeds);
      }
      return outSeeds;      
   }
   
   
   
   /**
    * For each id, scans all other ids for its highest foe weight and makes a pair seed when that
    * weight exceeds the threshold. Two ids that are each other's strongest partner yield two
    * seeds, {A},{B} and {B},{A}. With fewer than two ids the strongest weight stays negative
    * infinity, so nothing is produced.
    */
   public AbstractList<AnnotatedInteractorSet[]> buildSeeds(AbstractList<String> ids, InteractionMap im, SimilarityMatrix<String> foesWeights)
   {
      AbstractList<AnnotatedInteractorSet[]> outSeeds= new ArrayList<AnnotatedInteractorSet[]>();
      
      for(int i= 0; i<ids.size(); i++)
      {
         String id1= ids.get(i);
         float myStrongest= Float.NEGATIVE_INFINITY;
         String strongestOther= null;
         
         for(int j= 0; j<ids.size(); j++)if(i!=j)
         {
            String id2= ids.get(j);
            float wFoe= foesWeights.getSimilarity(id1, id2);
            // The strict comparison keeps the first id reached when weights tie.
            if(wFoe>myStrongest)
            {
               myStrongest= wFoe;
               strongestOther= id2;
            }
         }
      
         if(myStrongest>_weightThreshold)
         {
            Interactor n1= im.getInteractor(id1);
            
            Interactor n2= im.getInteractor(strongestOther);
      
            // Ids that have no interactor in the map are skipped.
            if(n1!=null && n2!=null)
               outSeeds.add(generatePairSeed(n1, n2, im));              
         }
      }
      
      return outSeeds;      
   }

   
   /**
    * Each side holds one node and is named after it; both sets refer to the same interaction map.
    */
   protected  AnnotatedInteractorSet[] generatePairSeed(Interactor n1, Interactor n2, InteractionMap im)
   {
      AnnotatedInteractorSet is1 = new AnnotatedInteractorSet( im, n1.getName());
      is1.addNode(n1);
      AnnotatedInteractorSet is2 = new AnnotatedInteractorSet( im, n2.getName());
      is2.addNode(n2);
      return new AnnotatedInteractorSet[] {is1, is2};
   }

      
   /**
    * Keeps a seed unless an earlier kept seed contains both of its sides, either in the same
    * orientation or with the sides swapped. map1 and map2 index the first-side and second-side
    * members of each kept seed by the seed's position in bics. Only earlier seeds are checked, so
    * input order matters: a seed followed by a larger seed that contains it is still kept. Exact
    * duplicates are dropped after the first.
    */
   public AbstractList<Collection<Interactor>[]> filterContainedSeeds(AbstractList<Collection<Interactor>[]> bics)
   {
         HashMap<Interactor, Set<Integer>> map1 = new HashMap<Interactor, Set<Integer>>();
         HashMap<Interactor, Set<Integer>> map2 = new HashMap<Interactor, Set<Integer>>();
         
         AbstractList<Collection<Interactor>[]> outList = new ArrayList<Collection<Interactor>[]>();
         int skipped = 0;
         for(int ind = 0; ind < bics.size(); ind++)
         {
            Collection<Interactor>[] seed = bics.get(ind);
            // The second call swaps the maps, so a seed whose sides appear reversed inside a kept
            // seed is also caught.
            if(!checkOverlap(seed[0], seed[1], map1, map2) &&  !checkOverlap(seed[0], seed[1], map2, map1))
            {
               outList.add(seed);
               for(Interactor n : seed[0]) CollectionUtil.addToMultiMap (n, ind, map1);
               for(Interactor n : seed[1]) CollectionUtil.addToMultiMap (n, ind, map2);
            }
            else skipped++;
         }
         System.out.println("Filtered out " + skipped + " contained bicliques");
         return outList;
   }
   
   /**
    * True when at least one kept seed holds all of set1 on the side indexed by map1 and all of
    * set2 on the side indexed by map2, that is, when it contains the seed.
    */
   private boolean checkOverlap(Collection<Interactor> set1, Collection<Interactor> set2, Map<Interactor, Set<Integer>> map1, Map<Interactor, Set<Integer>> map2)
   {
      SortedSet<Integer> matches1 = findMatchesInMap(set1, map1);
//       null value means no overlap
      if(matches1 != null)
      {
         SortedSet<Integer> matches2 = findMatchesInMap(set2, map2);
         if(matches2 != null  &&  CollectionUtil.sizeOverlap(matches1, matches2) > 0) return true;
      }
      return false;
   }
   
   /**
    * Returns the indices of seeds whose indexed side contains every query node, found by
    * intersecting the nodes' index sets. Returns null when any node is unindexed or the
    * intersection becomes empty. An empty query also returns null, so a seed with an empty side is
    * never treated as contained.
    */
   private SortedSet<Integer> findMatchesInMap(Collection<Interactor> query, Map<Interactor, Set<Integer>> map)
   {
      SortedSet<Integer> outSet = null;
      for(Interactor n : query)
      {
         Set<Integer> matches = map.get(n);
         if(matches == null) return null;
//         Non-empty matches
         if(outSet == null) outSet = new TreeSet<Integer>(matches);
         else
         {
            // retainAll works on the TreeSet copy made for the first node, so the sets stored in
            // the map are left unchanged.
            outSet.retainAll(matches);
            if(outSet.isEmpty()) return null;
         }
      }
      return outSet;
   }
   
   /**
    * Merges bicliques that have an identical second side by pooling their first sides into the
    * earliest one. Each merged first side is then split into mate-graph connected components, and
    * each component becomes a biclique with the shared second side and a fresh computeScore value.
    * Bicliques that were never merged go out unchanged with their input score. The earliest first
    * side in each group is extended in place, and buildHashKey sorts every second side in place.
    */
   public void uniteBicliques(AbstractList<Collection<Interactor>[]> bics, AbstractList<Float> scores, InteractionMap mIM, AbstractList<Collection<Interactor>[]> outBics, AbstractList<Float> outScores)
   {
      AbstractList<Collection<Interactor>[]> tempBics = new ArrayList<Collection<Interactor>[]>();
      AbstractList<Float> tempScores = new ArrayList<Float>();
      
//         First unify the bicliques with the same sets of foes
      HashMap<String, Integer> indMap = new  HashMap<String, Integer>();
      HashSet<Integer> altered = new HashSet<Integer>();
      for(int k = 0; k < bics.size(); k++)
      {
         Collection[] bic = bics.get(k);
         String key = buildHashKey(bic[1]);
         // Example: A=({x},[p,q]) and B=({y},[q,p]) produce the same sorted key, so y joins A's
         // first side and A's index is marked altered; B is not kept on its own.
         if(indMap.containsKey(key))
         {   
            int ind = indMap.get(key);
            altered.add(ind);
            Collection[] addedBic = tempBics.get(ind);
            addedBic[0].addAll(bic[0]);
         }
         else
         {
            tempBics.add(bic);
            tempScores.add(scores.get(k));
            indMap.put(key, tempBics.size() - 1);
         }
      }
      
//         Keep the non-unified bicliques as they are
      for(int k = 0; k < tempBics.size(); k++)
      {
         Collection[] bic = tempBics.get(k);
         if(!altered.contains(k))
         {
            outBics.add(bic);
            outScores.add(tempScores.get(k));
            continue;
         }
         
//            The first side of each unified biclique is split into connected components
         AbstractList<Set<Node>> comps = GraphUtilities.getConnectedComponents(mIM, bic[0], null);
         for(int j = 0; j < comps.size(); j++)
         {
            Set<Node> comp = comps.get(j);
            Collection[] newBic = new Collection[]{new ArrayList(comp), bic[1]};            
           
            float score = computeScore(newBic);
            
            outBics.add(newBic);
            outScores.add(score);
         }
      }
      
   }
  
   
   /**
    * Sorts the collection in place, so it must be a List of mutually comparable elements. The key
    * is its toString, so the same members in any order give the same key.
    */
   public String buildHashKey(Collection<Interactor> set)
   {
      Collections.sort((List) set);
      return set.toString();
   }
   
   
   
   /**
    * Generates candidate pairs with GeneralGraphBiCliqueSeeds from the pair-expansion settings,
    * drops the contained ones, wraps the rest as annotated sets and keeps the highest-scoring ones
    * that do not overlap too much. Also stores both weight matrices for later computeScore calls.
    */
   public AbstractList<AnnotatedInteractorSet[]> buildExpandedPairs(AbstractList[] ids, SimilarityMatrix<String> matesWeights, SimilarityMatrix<String> foesWeights, InteractionMap mIM, InteractionMap fIM)
   {
      _matesWeights = matesWeights;
      _foesWeights = foesWeights;
      
      GeneralGraphBiCliqueSeeds seedBuilder = new GeneralGraphBiCliqueSeeds(_minPairSeed, _minPairAdded, _sideSize1);
      AbstractList<Collection<Interactor> []> potentials = seedBuilder.generateSeeds(mIM, foesWeights); 
      AbstractList<Collection<Interactor> []> filtered = filterContainedSeeds(potentials);
      AbstractList<AnnotatedInteractorSet[]> cands = buildSets(filtered, mIM);      
          
      
      AbstractList<AnnotatedInteractorSet[]> nooverlaps = new ArrayList<AnnotatedInteractorSet[]>();
       
      float[] candScores = new float[cands.size()];
      for(int k = 0; k < candScores.length; k++)
      {
    	  AnnotatedInteractorSet[] cand = cands.get(k);
    	  Set<String> names1 = cand[0].getNodeIdentifiers();
    	  Set<String> names2 = cand[1].getNodeIdentifiers();
    	  // The score is the average mate similarity within each side plus the sum of the averages
    	  // returned for foe similarities between the two sides.
    	  candScores[k] = (float)_matesWeights.getAverageSimilarity(names1);
    	  candScores[k] += (float)_matesWeights.getAverageSimilarity(names2);
    	  candScores[k] += VecCalc.sum(_foesWeights.getAverageSimilarities(names1, names2));
      }
      filterOverlappingSeeds(cands, candScores, nooverlaps);
      return nooverlaps;
   }
  
   
   /**
    * Enumerates bicliques that score above _weightThreshold with the configured side sizes,
    * removes those contained in earlier ones and wraps the rest as annotated set pairs.
    * Enumeration can reach the same biclique from several node pairs, and the containment filter
    * drops those repeats.
    */
   public AbstractList<AnnotatedInteractorSet[]> buildBicliques(AbstractList<String> [] ids, SimilarityMatrix<String> matesWeights, SimilarityMatrix<String> foesWeights, InteractionMap mIM, InteractionMap fIM)
   {
      _matesWeights = matesWeights;
      _foesWeights = foesWeights;
      AbstractList<Collection<Interactor> []> bics = new ArrayList<Collection<Interactor> []>();
      AbstractList<Float> scores = new ArrayList<Float>();
      
      AbstractList[] tempIds = null;
      
//        If only one set of IDs is provided, we use it on both biclique sides
      if(ids.length == 1) tempIds = new AbstractList[] {ids[0], ids[0]};
      else tempIds = ids;
      enumerateBicliques(tempIds, _sideSize1, _sideSize2, mIM, fIM, bics, scores);
      
      AbstractList<Collection<Interactor> []> filtered = filterContainedSeeds(bics);
      return buildSets(filtered, mIM);
   }
   
   
   /**
    * For each star centre, takes its foe-graph neighbours and maps them and the centre to
    * mate-graph interactors by identifier. When _targetConnectivity is set, each mate-graph
    * connected component of those neighbours with at least _minSideEffectiveSize members becomes a
    * seed whose first side is the centre alone. The results are wrapped against the foe map
    * without overlap filtering.
    */
   public AbstractList<AnnotatedInteractorSet[]> buildStars(AbstractList [] ids, InteractionMap mIM, InteractionMap fIM)
   {
      AbstractList<Collection<Interactor> []> seeds = new ArrayList<Collection<Interactor>[]>();
      AbstractList<Float> scores = new ArrayList<Float>();
      for(Interactor fCenter : _starCenters)
      {
         Interactor mCenter = mIM.getInteractor(fCenter.getIdentifier());
         Set<Interactor> fTargets = fIM.getAdjacentNodes(fCenter);
         Set<Interactor> mTargets = new HashSet<Interactor>();
         // Identifiers link the two graphs: a foe-graph node and its mate-graph counterpart share
         // one identifier.
         for(Interactor fTarget : fTargets) mTargets.add(mIM.getInteractor(fTarget.getIdentifier()));
         
         if(_targetConnectivity)
         {
            AbstractList<Set<Node>> ccs = GraphUtilities.getConnectedComponents(mIM, mTargets, null);
            for(Set<Node> cc : ccs)
            {
               if(cc.size() < _minSideEffectiveSize) continue;
               Set<Interactor> side2 = new HashSet(cc);
               Set<Interactor> side1 = new HashSet<Interactor>();
               side1.add(mCenter);
               seeds.add(new Collection[]{side1, side2});
            }
         }
         else
         {
            Set<Interactor> side1 = new HashSet<Interactor>();
            side1.add(mCenter);
         
//            Here, we do not check symmetrically the effective size of 1st side
         }
      }
      
      AbstractList<Collection<Interactor> []> redundant = seeds;
      
     return buildSets(redundant, fIM);
   }
   
  
   
   /**
    * Wraps each pair of collections as two annotated sets named by the pair's position in the
    * list, so both sides share that name. Copying into HashSets collapses repeated members.
    */
   public AbstractList<AnnotatedInteractorSet[]> buildSets(AbstractList<Collection<Interactor>[]> sets, InteractionMap mIM)
   {
      AbstractList<AnnotatedInteractorSet[]> outList = new ArrayList<AnnotatedInteractorSet[]>();
      int count = 0;
      for(Collection[] seed : sets)
      {
         AnnotatedInteractorSet is1 = new AnnotatedInteractorSet(mIM, String.valueOf(count), new HashSet(seed[0]));
         AnnotatedInteractorSet is2 = new AnnotatedInteractorSet(mIM, String.valueOf(count), new HashSet(seed[1]));
         outList.add(new AnnotatedInteractorSet[] {is1, is2});
         count++;
      }
      return outList;
   }
   
   /**
    * Adds up, for each side, the total mate similarity among its members, and for each pair of
    * sides, the total foe similarity between them. Example: two sides with mate totals 1.5 and 0.5
    * and a foe total of 2.0 score 4.0; if the foe total were -0.3 and positivity were required,
    * the result would be negative infinity. Requires _matesWeights and _foesWeights to be set.
    */
   public float computeScore(Collection<Interactor> [] seed)
   {
      float outScore = 0;
      AbstractList[] names = new AbstractList[seed.length];
      for(int k = 0; k < seed.length;  k++)
      {
         names[k] = new ArrayList();
         for(Interactor n : seed[k]) names[k].add(n.getIdentifier());
      } 
      for(int k = 0; k < seed.length; k++)
      {
         float thisScore = (float)_matesWeights.getTotalSimilarity(names[k]);
         if(_requirePositivity && thisScore < 0) return Float.NEGATIVE_INFINITY;
         outScore += thisScore;
      }
      
      for(int i = 0; i < seed.length; i++)
        for(int j = i+1; j < seed.length; j++)
        {
           float thisScore = _foesWeights.getTotalSimilarity(names[i],  names[j]);
           if(_requirePositivity && thisScore < 0) return Float.NEGATIVE_INFINITY;
           outScore += thisScore;
        }
      
      return outScore;
   }
   
   
   
   /**
    * For each pair of ids[0] entries that are adjacent in the mate graph, takes their common foe
    * neighbours limited to ids[1] and splits them into mate-graph connected components; these are
    * the candidate second sides. The first side is then the common foe neighbours of a second
    * side, limited to ids[0] and also split into mate-graph components. Each pairing of components
    * at least sideSize1 and sideSize2 in size whose score exceeds _weightThreshold is appended to
    * outBics and outScores in matching order.
    */
   public void enumerateBicliques(AbstractList<String>[] ids, int sideSize1, int sideSize2, InteractionMap mIM, InteractionMap fIM, Collection<Collection<Interactor>[]> outBics, AbstractList<Float> outScores)
   {
      HashSet<String> idHash1 = new HashSet<String>(ids[0]);
      HashSet<String> idHash2 = new HashSet<String>(ids[1]);
      
      Set[] fNeis2 = new Set[ids[0].size()];
      
      
      Interactor[] fints1 = new Interactor[ids[0].size()];
      Interactor[] mints1 = new Interactor[ids[0].size()];
      
      for(int i = 0; i < ids[0].size(); i++)
      {
         String id1 = ids[0].get(i);
         
         fints1[i] = fIM.getInteractor(id1);
         mints1[i] = mIM.getInteractor(id1);
         // An id must exist in both graphs; otherwise its slots stay null, and later pairs test
         // for that.
         if(mints1[i] == null || fints1[i] == null) continue;
         
         fNeis2[i] = fIM.getAdjacentNodes(fints1[i]);
         // The common neighbourhood can be no larger than this node's neighbour count, so a short
         // list rules out every pair that involves i.
         if(fNeis2[i].size() < sideSize2) continue;
         // Only j below i is tried, so each unordered pair is visited once.
         for(int j = 0; j < i; j++)
         {   
            
            if(mints1[j] == null || fints1[j] == null  ||  !mIM.edgeExists(mints1[i], mints1[j])) continue;
            
            Set<Interactor> fIntersect2 = CollectionUtil.getOverlap(fNeis2[j], fNeis2[i]);
            // The common foe neighbours are restricted by identifier to ids[1] and then mapped
            // into the mate graph.
            Set<Interactor> mIntersect2 = mIM.getInteractors(CollectionUtil.getOverlap(InteractionMap.getIdentifiers(fIntersect2), idHash2));
            
            if(mIntersect2.size() < sideSize2) continue;
            
   //        Possible biclique side2 sets - each being a mutualy connected component 
            AbstractList<Set<Node>> mComps2 = GraphUtilities.getConnectedComponents(mIM, mIntersect2, null);
            for(int k = 0; k < mComps2.size(); k++)
            {
               Set<Node> mSide2 = mComps2.get(k);
            
               if(mSide2.size() < sideSize2) continue;
            
               ArrayList<Interactor> mSide2List = new ArrayList(mSide2);
               Set<Interactor> fSide2 = fIM.getInteractors(InteractionMap.getIdentifiers((Collection)mSide2));
            
   //           intersect the FOE neighbors of the side2 to get side1
               Set<Interactor> fIntersect1 = null;
               for(Interactor fN : fSide2)
               {
                  if(fIntersect1 == null) fIntersect1 = fIM.getAdjacentNodes(fN);
                  else fIntersect1.retainAll(fIM.getAdjacentNodes(fN));
               }
               
               // Each second-side node is a common foe neighbour of nodes i and j, so both of them
               // lie in this intersection; fewer than two means the graphs disagree.
               if(fIntersect1.size() < 2) throw new IllegalStateException("Something wrong - at least two nodes should be on side 1"); 
              
   //           Intersect FOE side1 with MATE side1 and split into connected components
               Set<Interactor> mIntersect1  = mIM.getInteractors(CollectionUtil.getOverlap(InteractionMap.getIdentifiers(fIntersect1), idHash1));
               AbstractList mComps1 = GraphUtilities.getConnectedComponents(mIM, mIntersect1, null);
               for(int l = 0; l < mComps1.size(); l++)
               {
                  Collection mSide1 = (Collection) mComps1.get(l);
                  if(mSide1.size() < sideSize1) continue;
                  ArrayList<Interactor> mSide1List = new ArrayList<Interactor>(mSide1);
                  Collection[] cand = new List[] {mSide1List, mSide2List};
                  
                  float score = computeScore(cand); 
                  // A NaN score would fail the threshold test without any sign, so it is raised as
                  // an error instead.
                  if(Float.isNaN(score)) throw new IllegalStateException("The score of a seed biclique is NaN");
                  if(score > _weightThreshold)
                  {
                     outBics.add(cand); 
                     if(outBics.size() % 10 == 0) System.out.println("Biclique " + outBics.size()); 
                     outScores.add(score);
                  }
               }
            }
         }
      }
      System.out.println("Generated " + outBics.size() + " biclique seeds");
   }
   
   
   
   
   
   
   /**
    * Pairs every two basic seeds i<j whose nodes among ids number at least _minSideEffectiveSize.
    * ALL_PAIRS keeps every such pair; PAIRS_ABOVE_THRESHOLD keeps pairs whose total foe similarity
    * exceeds the threshold; FIXED_NUMBER_OF_PAIRS scores all pairs and keeps the best
    * non-overlapping ones, up to _fixedSeedNumber. Example: four eligible seeds give six pairs
    * under ALL_PAIRS. Any other method returns an empty list.
    */
   public AbstractList<AnnotatedInteractorSet[]> buildCombinedSeeds(AbstractList<AnnotatedInteractorSet> basicSeeds, AbstractList<String> ids, SimilarityMatrix foesWeights)
   {
      AbstractList<AnnotatedInteractorSet[]> combinedSeeds= new ArrayList<AnnotatedInteractorSet[]>();
     
      AbstractList<AnnotatedInteractorSet[]> pairs = new ArrayList<AnnotatedInteractorSet[]>();
      AbstractList<Double> scores = new ArrayList<Double>();
      
      
      for(int i= 0; i<basicSeeds.size(); i++)
      {
         AnnotatedInteractorSet seed1= basicSeeds.get(i);
         Set<Interactor> eff1 = seed1.getNodes(ids);
         // Checked before the inner loop, so an undersized seed is never paired.
         if(eff1.size() < _minSideEffectiveSize) continue; 
         
         for(int j= i+1; j<basicSeeds.size(); j++)
         {
            AnnotatedInteractorSet seed2= basicSeeds.get(j);
            Set eff2 = seed2.getNodes(ids);
            
            if(eff2.size() < _minSideEffectiveSize) continue;
            
            
            AnnotatedInteractorSet[] combinedSeed= {seed1, seed2};
            
            if(_method.equals(ALL_PAIRS))
            {
               combinedSeeds.add(combinedSeed);
            }
            else if(_method.equals(PairSeedGenerator.PAIRS_ABOVE_THRESHOLD))
            {
               double interWeight= foesWeights.getTotalSimilarity(seed1.getNodeIdentifiers(), seed2.getNodeIdentifiers());
               if(interWeight > _weightThreshold)
               {
                  combinedSeeds.add(combinedSeed);
               }
            }
            else if(_method.equals(PairSeedGenerator.FIXED_NUMBER_OF_PAIRS))
            {
               double interWeight= foesWeights.getTotalSimilarity(seed1.getNodeIdentifiers(), seed2.getNodeIdentifiers());
               pairs.add(combinedSeed);
               scores.add(interWeight);
            }
         }
      
         
      }
   
      if(_method.equals(FIXED_NUMBER_OF_PAIRS))
      {
         float[] tempScores = new float[scores.size()];
         int count=0;
         // Scores are narrowed to float because filterOverlappingSeeds ranks a float array.
         for(Double score : scores) tempScores[count++] = (float)((double)score);
         filterOverlappingSeeds(pairs, tempScores, combinedSeeds);
      }
      
      System.out.println("Generated " + combinedSeeds.size() + " combined seeds");
      return combinedSeeds;
   }

   public void setOverlapThreshold(float thres)
   {
     _overlapThres = thres;  
   }
   
   /**
    * Greedy selection: candidates are taken in rank order, and each is kept only if no seed
    * already kept shares more than _overlapThres of its own nodes with it. Example with the
    * default 0.4: a kept seed of 3+2 nodes that shares 3 nodes with the candidate gives 0.6, so
    * the candidate is rejected. scores[k] must belong to cands entry k.
    */
   protected void filterOverlappingSeeds(AbstractList<AnnotatedInteractorSet[]> cands, float[] scores, AbstractList<AnnotatedInteractorSet[]> seeds)
   {
      System.out.println("Filtering overlapping seeds...");
      int[] ranks = VecCalc.sortWithRanks(scores);
      
      
      
     
      // Candidates are taken from the last entry of ranks backwards, so they are tried in the
      // reverse of the order sortWithRanks returns. The size check runs before each add, so the
      // list stops growing at _fixedSeedNumber, counting any seeds it already held.
      for(int k = ranks.length - 1; (k >=0) && (seeds.size() < _fixedSeedNumber); k--)
      {
         AnnotatedInteractorSet[] seed = cands.get(ranks[k]);
         Set<Interactor> seedNodes = new HashSet<Interactor>();
         seedNodes.addAll(seed[0].getNodes());
         seedNodes.addAll(seed[1].getNodes());
         
         boolean tooOverlapping = false;
         for(Iterator j=seeds.iterator(); j.hasNext(); )
         {
            AnnotatedInteractorSet[] prevSeed = (AnnotatedInteractorSet[])j.next();
            
            // The fraction is taken relative to the kept seed's size, not the candidate's, and a
            // node on both sides of the kept seed counts twice. For an empty kept seed, 0/0 gives
            // NaN, which fails the comparison and never blocks a candidate.
            int total = prevSeed[0].size() + prevSeed[1].size();
            int overlap = 0;
            for(Interactor n1 : prevSeed[0].getNodes()) if(seedNodes.contains(n1)) overlap++; 
            for(Interactor n1 : prevSeed[1].getNodes()) if(seedNodes.contains(n1)) overlap++;
            
            float frac = (float)overlap / total;
            if( frac > _overlapThres)
            {
               tooOverlapping= true;
               break;
            }
         }
         
         if(!tooOverlapping) seeds.add(seed);
      }
   }
}
