/*
 * Relates the nodes of each module, split into sides by property names, to an interaction network
 * and to annotation sets. Outside nodes that touch every side of a module strongly enough are
 * added to that module under a new property. Annotation sets are sorted into categories by how
 * many of their genes fall on each side. Counts of interactions between or within sides are
 * compared with counts from repeatedly rewired copies of the network to give per-module and
 * overall empirical p-values. Several methods share buildInteractor2ProfileMapping, whose flat
 * boolean vector gives module k and side j the index k*props.length+j. Results are written back
 * onto the modules as nodes and attributes, and each new attribute is registered with the
 * ModuleSet.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.eval.DegreeDistributionEvaluator;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModularAnalysis {

	/**
	 * Each label is a key of the map returned by classifyAnnotations. These keys differ from the
	 * labels that method writes to its log file.
	 */
	public static final String ALWAYS_FULL_SIDE = "Always full";

	public static final String ALWAYS_FULL_SIDE_WITH_CLOSE = "Always full with close";

	public static final String ALWAYS_FULL_PAIR = "Always full pair";

	public static final String SOMETIMES_FULL_SIDE = "Sometimes full";

	public static final String SOMETIMES_FULL_SIDE_WITH_CLOSE = "Sometimes full with close";

	public static final String SOMETIMES_FULL_PAIR = "Sometimes full pair";

	public static final String NEVER_FOUND = "Never found";

	public static final String STABLE_SIZE = "Stable";

	public static final String MISC = "Misc";

	public static final String COVERED_BOTH_SIDES = "Optimized";

	public static final String FULLER_WITH_CLOSE = "Fuller with close";

	public static final String FULLER_IN_SM = "Fuller in pair";

	/**
	 * Fills three parallel lists with (node, module, affinity) triples. A triple is kept when the
	 * node is outside the module and, for every side, has at least minOverlap neighbours there
	 * with a hypergeometric tail probability no greater than maxOverlapPValue. Affinity is the
	 * mean over sides of overlap divided by side size: sides of 4 and 5 nodes with overlaps 2 and
	 * 5 give (0.5+1.0)/2=0.75. A node may appear once for each module it qualifies for.
	 */
	private void findMultiSideNeis(InteractionMap physicalIM, ModuleSet sm, String[] props, int minOverlap,
			float maxOverlapPValue, AbstractList<Interactor> outNeis, AbstractList<Module> outSets,
			AbstractList<Float> outAffs, int maxDegree) {
		DegreeDistributionEvaluator dde = new DegreeDistributionEvaluator();
		// Nodes above maxDegree are excluded both as candidates and, through the subtraction
		// below, as counted neighbours.
		Set<Interactor> banned = new HashSet<Interactor>(dde.getInteractorsAboveDegree(physicalIM, maxDegree));
		for (Interactor n: physicalIM.getNodes()) {
			if (banned.contains(n)) continue;
			// neis has the high-degree nodes removed, so both the overlaps and the sample size
			// passed to the p-value ignore them.
			Set<Interactor> neis = CollectionUtil.getSubtraction(physicalIM.getAdjacentNodes(n), banned);
			for (int k=0; k<sm.size(); k++) {
				boolean allFound = true;
				Module is = sm.getSubset(k);
				// Members of the module are never candidates for it.
				if (!is.containsInteractor(n)) {
					float overlapSum = 0;
					for (String prop: props) {
						Set<Interactor> nodesWithProp = is.getNodesWithProperty(prop);
						int overlap = CollectionUtil.sizeOverlap(nodesWithProp, neis);
						overlapSum += ((float)overlap)/nodesWithProp.size();
						
						if (overlap<minOverlap) {
							allFound = false;
							break;
						}
	
						// Population is every interactor in the map, including excluded ones; the
						// sample is the reduced neighbour set; successes are the side's nodes;
						// overlap is the observed count.
						float pval = (float)TailProbs.probHyperGeometric(physicalIM.sizeInteractors(), neis.size(), nodesWithProp.size(), overlap);
						if (pval>maxOverlapPValue) {
							allFound = false;
							break;
						}
					}
					if (allFound) {
						outNeis.add(n);
						outSets.add(is);
						outAffs.add(overlapSum/props.length);
					}
				}
			}
		}
	}

	/**
	 * Adds each qualifying node to its module under the property "Pivots". It sets
	 * "PivotsAffinity" to the mean of the distinct affinity values recorded for that module.
	 * Because the values sit in a Set, equal affinities count once: pivots with 0.5, 0.5 and 1.0
	 * give 0.75, not about 0.667.
	 */
	public void findMultiSideNeis(InteractionMap physicalIM, ModuleSet sm, String[] props, int minOverlap, float maxOverlapPValue, int maxDegree) {
		ArrayList<Interactor> neis = new ArrayList<Interactor>();
		ArrayList<Module> sets = new ArrayList<Module>();
		ArrayList<Float> affs = new ArrayList<Float>();
		
		HashMap<Module, Set<Float>> map = new HashMap<Module, Set<Float>>();
		
		findMultiSideNeis(physicalIM, sm, props, minOverlap, maxOverlapPValue, neis, sets,affs, maxDegree);
		
		for (int k=0; k<neis.size(); k++) {
			Interactor n = neis.get(k);
			Module is = sets.get(k);
			Float aff = affs.get(k);
			
			Set<Float> set = map.get(is);
			if (set==null) {
				set = new HashSet<Float>();
				map.put(is, set);
			}
			set.add(aff);
			
			// Nodes are added only after the search has finished, so the search sees the modules
			// as they were, and new pivots cannot qualify other nodes.
			is.addNode(n, "Pivots");
		}
		
		for (Module is: map.keySet()) {
			float sum = 0;
			Set set = map.get(is);
			for (Iterator j = set.iterator(); j.hasNext();) {
				sum += (Float)j.next();		
			}
			is.setAttribute("PivotsAffinity", new Float(sum/set.size()));
		}
		// Registering the name lets the ModuleSet treat PivotsAffinity as a known module
		// attribute.
		sm.addSupportedAttribute("PivotsAffinity");
		

	}
	
	/**
	 * Re-runs the pivot search without changing the modules with "Pivots". It then keeps a
	 * candidate only if, on every side, at least minOverlap of its neighbours are joined to it by
	 * an interaction that is not detected solely by method. Survivors are added under "CloseNon"
	 * followed by method.
	 */
	public void findNonMethodSideNeis(InteractionMap physicalIM, ModuleSet sm, String[] props, int minOverlap, float maxOverlapPValue, String method, int maxDegree) {
		ArrayList<Interactor> neis = new ArrayList<Interactor>();
		ArrayList<Module> sets = new ArrayList<Module>();
		ArrayList<Float> affs = new ArrayList<Float>();
		findMultiSideNeis(physicalIM, sm, props, minOverlap, maxOverlapPValue, neis, sets, affs, maxDegree);
		
		for (int k=0; k<neis.size(); k++) {
			boolean good = true;
			Interactor n = neis.get(k);
			Module is = sets.get(k);
			
			for (int j=0; j<props.length; j++) {
				Set<Interactor> nodesWithProp = is.getNodesWithProperty(props[j]);
				// This overlap uses the full adjacency, so neighbours excluded by maxDegree during
				// the search count again here.
				Set<Interactor> overlap = CollectionUtil.getOverlap(nodesWithProp, physicalIM.getAdjacentNodes(n));
				int goodNeis = 0;
				for (Iterator i = overlap.iterator(); i.hasNext();) {
					Interactor nei = (Interactor)i.next();
					Interaction e = physicalIM.getInteraction(n, nei);
					if (!e.hasOnlyMethod(method))
						goodNeis++;
				}
				if (goodNeis<minOverlap) {
					good = false;
					break;
				}
			}
			if (good) {
				is.addNode(n, "CloseNon"+method);
			}
			
		}
		

	}

	/**
	 * Keeps pivot candidates that, on every side, have at least one overlapping neighbour reached
	 * by a protein-DNA interaction whose source is the candidate. Survivors are added to the
	 * module under "CloseTF".
	 */
	public void findTFSideNeis(InteractionMap physicalIM, ModuleSet sm, String[] props, int minOverlap, float maxOverlapPValue, int maxDegree) {
		ArrayList<Interactor> neis = new ArrayList<Interactor>();
		ArrayList<Module> sets = new ArrayList<Module>();
		ArrayList<Float> affs = new ArrayList<Float>();
		findMultiSideNeis(physicalIM, sm, props, minOverlap, maxOverlapPValue, neis, sets, affs, maxDegree);
		
		for (int k=0; k<neis.size(); k++) {
			boolean good = true;
			Interactor n = neis.get(k);
			Module is = sets.get(k);
			
			for (int j=0; j<props.length; j++) {
				Set<Interactor> nodesWithProp = is.getNodesWithProperty(props[j]);
				Set<Interactor> overlap = CollectionUtil.getOverlap(nodesWithProp, physicalIM.getAdjacentNodes(n));
				int goodNeis = 0;
				for (Interactor nei: overlap) {
					Interaction e = physicalIM.getInteraction(n, nei);
					// The source test uses reference equality, so it holds only when the
					// interaction stores the same Interactor instance that the map returned for n.
					if (e.hasType(InteractionType.PROTEIN_DNA) && n==e.getSource()) {
						goodNeis++;
						// One such neighbour is enough for a side, so goodNeis is only ever 0 or
						// 1.
						break;
					}
				}
				if (goodNeis<1) {
					good = false;
					break;
				}
			}
			if (good) {
				is.addNode(n, "CloseTF");
			}
			
		}		
	}

	/**
	 * Returns the edges of im that link two different sides of the same module. Endpoints are
	 * matched by identifier, so im need not be the network the modules came from. Edges with an
	 * endpoint on no side are skipped.
	 */
	public Set<Interaction> extractInterSideInteractions(ModuleSet sm, String[] props, InteractionMap im) {
		Set<Interaction> outSet = new HashSet<Interaction>();
		Map<Object, boolean[]> map = buildInteractor2ProfileMapping(sm, props, true);
	
		for (Interaction e: im.getEdges()) {
			boolean[] mapping1 = map.get(e.getSource().getIdentifier());
			boolean[] mapping2 = map.get(e.getTarget().getIdentifier());
			
			if (mapping1==null || mapping2==null) continue;
	
			for (int k=0; k<sm.size(); k++) {
				for (int j=0; j<props.length; j++) {
					boolean afound1 = mapping1[k*props.length+j];
					boolean afound2 = mapping2[k*props.length+j];
					// Side j must hold exactly one endpoint. Example: the source is only on side 0
					// and the target only on side 1; at j=0 afound1 is true, and at i=1 bfound2 is
					// true, so the edge is added.
					if (!(afound1||afound2)) continue;
					if (afound1&&afound2) continue;
					for (int i=j+1; i<props.length; i++) {
						boolean bfound1 = mapping1[k*props.length+i];
						boolean bfound2 = mapping2[k*props.length+i];
						if (!(bfound1||bfound2)) continue;
						if ((afound1&&bfound2)||(afound2&&bfound1)) {
							// outSet is a Set, so an edge that matches several modules or side
							// pairs is returned once.
							outSet.add(e);
						}
					}
				}
			}
		}
		return outSet;
	}

	/**
	 * Maps each node found on any side to a vector of length props.length*sm.size(). The entry
	 * k*props.length+j is true when the node is on side j of module k. With two props, a node on
	 * side 1 of module 2 sets index 5. A null prop stands for the whole module. Keys are
	 * identifiers or the Interactor objects themselves.
	 */
	private Map<Object, boolean[]> buildInteractor2ProfileMapping(ModuleSet sm, String[] props, boolean useIdentifier) {
		HashMap<Object, boolean[]> intMap = new HashMap<Object, boolean[]>();
		for (int k=0; k<sm.size(); k++) {
			Module is = sm.getSubset(k);
			for (int j=0; j<props.length; j++) {
				String prop = props[j];
				
				Set<Interactor> nodes = null;
				if (prop==null)
					nodes = is.getNodes();
				else
					nodes = is.getNodesWithProperty(prop);
				
				for (Interactor n: nodes) {
					boolean[] vec = intMap.get(useIdentifier ? n.getIdentifier() : n);
					if (vec==null) {
						// A vector is created the first time a node is seen, so nodes on no side
						// are absent from the map. Callers treat a missing vector as all false.
						vec = new boolean[props.length*sm.size()];
						if (useIdentifier)
							intMap.put(n.getIdentifier(), vec);
						else
							intMap.put(n, vec);
					}
					vec[k*props.length+j] = true;
				}
				
			}
		}
		return intMap;
	}

	/**
	 * For each annotation set this counts, per module side, how many of its genes lie there; per
	 * module, how many carry closeProp; and per module, how many belong at all. The set is
	 * classified by the first matching rule of the chain below. A tab-separated line is written to
	 * logFile, and the sets are returned grouped under the class constants.
	 */
	public Map<String, Set<AnnotationSet>> classifyAnnotations(AnnotationDB annots, ModuleSet sm,
			String[] props, String closeProp, String logFile) throws IOException {
		
		BufferedWriter bw = OutputUtilities.openOutput(logFile);
		bw.write("Annotation \tSize \tAppears \tType\n");
		Map<String, Set<AnnotationSet>> outMap = new HashMap<String, Set<AnnotationSet>>();

		Map<Object, boolean[]> intMap = buildInteractor2ProfileMapping(sm, props, true);
		Map<Object, boolean[]> closeMap = buildInteractor2ProfileMapping(sm, new String[]{closeProp}, true);
		// new String[1] holds a single null prop, which makes a whole-module profile with one
		// entry per module.
		Map<Object, boolean[]> smMap = buildInteractor2ProfileMapping(sm, new String[1], true);

		HashSet<AnnotationSet> fullSide = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> fullWithCloseSide = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> fullSM = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> fullOrLessSet = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> fullOrLessWithCloseSet = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> fullOrLessSM = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> fullerInSM = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> fullerWithClose = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> stableSet = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> noneSet = new HashSet<AnnotationSet>();
		HashSet<AnnotationSet> miscSet = new HashSet<AnnotationSet>();
		for (AnnotationSet annot: annots.getAnnotationSets()) {
			
			int[] sideProf = new int[props.length*sm.size()];
			int[] closeProf = new int[sm.size()];
			int[] smProf = new int[sm.size()];
			
			for (String id: annot.getGeneIds()) {
				boolean[] vec = intMap.get(id);
				if (vec!=null)
					doAdd(sideProf, vec);
				
				boolean[] closeVec = closeMap.get(id);
				if (closeVec!=null)
					doAdd(closeProf, closeVec);

				boolean[] smVec = smMap.get(id);
				if (smVec!=null)
					doAdd(smProf, smVec);
			}
			
			// appears counts modules holding at least one gene of the annotation.
			int appears=0;
			for (int k=0; k<smProf.length; k++) {
				if (smProf[k]>0)
					appears++;
			}
			int[] fullProf = new int[props.length*sm.size()];
			for (int k=0; k<sm.size(); k++) {
				for (int j=0; j<props.length; j++) {
					int ind = k*props.length+j;
					// The close count of module k is added to each side of module k: a side count
					// of 3 with close count 2 gives 5.
					fullProf[ind] = sideProf[ind]+closeProf[k];
				}
			}

			int minAppear = Integer.MAX_VALUE;
			int maxAppear = 0;
			int minWithCloseAppear = Integer.MAX_VALUE;
			int maxWithCloseAppear = 0;
			int minSM = Integer.MAX_VALUE;
			int maxSM = 0;

			for (int k=0; k<sideProf.length; k++) {
				if (sideProf[k]>maxAppear)
					maxAppear = sideProf[k];
				// Side minima consider only positive entries, so they stay at Integer.MAX_VALUE
				// when every count is zero. The chain handles that case first through
				// maxAppear==0.
				if (sideProf[k]<minAppear && sideProf[k]>0)
					minAppear = sideProf[k];
				
				if (fullProf[k]>maxWithCloseAppear)
					maxWithCloseAppear = fullProf[k];
				if (fullProf[k]<minWithCloseAppear && fullProf[k]>0)
					minWithCloseAppear = fullProf[k];
			}
			for (int k=0; k<smProf.length; k++) {
				if (smProf[k]>maxSM)
					maxSM = smProf[k];
				// The module minimum includes zeros, so FullSM needs every module to hold all the
				// genes. With sizes {5,0} and an annotation of 5 genes, the set falls to
				// FullOrLessSM.
				if (smProf[k]<minSM)
					minSM = smProf[k];
			}
			
			
			bw.write(""+annot.getTitle()+"\t");
			bw.write(""+annot.size()+"\t");
			bw.write(""+appears+"\t");
			// The order of tests decides ties: an annotation of size 5 with side counts {5,5} is
			// Full, even though the later close and module tests would also match.
			if (maxAppear==0) {
				noneSet.add(annot);
			} else if (minAppear==annot.size()) {
				fullSide.add(annot);
				bw.write("Full\t"+minAppear);
			} else if (maxAppear==annot.size()) {
				fullOrLessSet.add(annot);
				bw.write("FullOrLess\t"+minAppear+"\t"+maxAppear);
			} else if (minWithCloseAppear==annot.size()) {
				fullWithCloseSide.add(annot);
				bw.write("FullWithCloseSide\t"+minWithCloseAppear);
			} else if (maxWithCloseAppear==annot.size()) {
				fullOrLessWithCloseSet.add(annot);
				bw.write("FullOrLessWithClose\t"+minWithCloseAppear+"\t"+maxWithCloseAppear);
			} else if (minSM==annot.size()) {
				fullSM.add(annot);
				bw.write("FullSM\t"+minSM);
			} else if (maxSM==annot.size()) {
				fullOrLessSM.add(annot);
				bw.write("FullOrLessSM\t"+minSM+"\t"+maxSM);
			} else if (maxWithCloseAppear>maxAppear) {
				fullerWithClose.add(annot);
				bw.write("FullerWithClose\t"+maxAppear+"\t"+maxWithCloseAppear);
			} else if (maxSM>maxWithCloseAppear) {
				fullerInSM.add(annot);
				bw.write("FullerSM\t"+maxWithCloseAppear+"\t"+maxSM);
			} else if (minAppear==maxAppear) {
				stableSet.add(annot);
				bw.write("Stable\t"+minAppear);
			} else {
				miscSet.add(annot);
				bw.write("Misc\t"+minAppear+"\t"+maxAppear);
			}
			// Never-found annotations get only title, size and appears before the line break.
			bw.write("\n");
		}
		
		bw.close();

		outMap.put(ALWAYS_FULL_SIDE, fullSide);
		outMap.put(SOMETIMES_FULL_SIDE, fullOrLessSet);
		outMap.put(ALWAYS_FULL_SIDE_WITH_CLOSE, fullWithCloseSide);
		outMap.put(SOMETIMES_FULL_SIDE_WITH_CLOSE, fullOrLessWithCloseSet);
		outMap.put(ALWAYS_FULL_PAIR, fullSM);
		outMap.put(SOMETIMES_FULL_PAIR, fullOrLessSM);
		outMap.put(FULLER_IN_SM, fullerInSM);
		outMap.put(FULLER_WITH_CLOSE, fullerWithClose);
		outMap.put(NEVER_FOUND, noneSet);
		outMap.put(STABLE_SIZE, stableSet);
		outMap.put(MISC, miscSet);
		return outMap;
		
	}

	/**
	 * Increments counts at each position where mask is true; mask must be at least as long as
	 * counts, and every caller builds both from the same module and prop counts.
	 */
	private void doAdd(int[] counts, boolean[] mask) {
		for (int k=0; k<counts.length; k++) {
			if (mask[k]) 
				counts[k]++;
		}
	}
	
	/**
	 * Groups the modules' interactors by the key of their side-membership vector, so interactors
	 * with the same profile across all modules and sides share one set.
	 */
	public void findModules(ModuleSet sm, String[] props) {
		Map<Object, boolean[]> intMap = buildInteractor2ProfileMapping(sm, props, false);

		HashMap<String, Set<Interactor>> revMap = new HashMap<String, Set<Interactor>>();
		for (Iterator i = intMap.keySet().iterator(); i.hasNext();) {
			Interactor n = (Interactor)i.next();
			boolean[] vec = intMap.get(n);
			String key = buildHashKey(vec);
			Set<Interactor> curKeySet = revMap.get(key);
			if (curKeySet==null) {
				curKeySet = new HashSet<Interactor>();
				revMap.put(key, curKeySet);
			}
			curKeySet.add(n);
		}
		
	}

	/**
	 * Encodes the vector as a string of '1' and '0': {true,false,true} becomes "101".
	 */
	private String buildHashKey(boolean[] vec) {
		StringBuffer sb = new StringBuffer();
		for (int j=0; j<vec.length; j++) 
			sb.append(vec[j]?'1':'0');
		
		return sb.toString();
	}

	/**
	 * Counts the edges whose first component is among sources and whose second is among targets,
	 * after both collections are translated to im's own node objects. Only the stored orientation
	 * is tested, so an edge with its ends reversed is not counted.
	 */
	public int countInteractions(InteractionMap im, Collection<Interactor> sources, Collection<Interactor> targets) {
		int size = 0;
		Set<Interactor> imSources = im.translateNodes(sources);
		Set<Interactor> imTargets = im.translateNodes(targets);
		for (Iterator i = im.edgesIterator(); i.hasNext();) {
			Interaction e = (Interaction)i.next();
			if (imSources.contains(e.getFirstGraphComponent()) && imTargets.contains(e.getSecondGraphComponent()))
				size++;
		}
		return size;
	}

	/**
	 * Records the observed interaction counts per module, then calls rewire on the same graph
	 * iters times, each time with mcsteps steps. In each rewired graph it counts adjacencies
	 * between recorded side pairs. Per-module p-values and expected counts are stored as
	 * attributes, and {observed, mean, p-value} for all modules together is returned.
	 */
	public float[] evaluateSignificanceOfModuleInteractions(
			InteractionMap im, ModuleSet sm, String[] props, int iters, int mcsteps, boolean inter,
			boolean useIds, boolean maintainDirections) {
		
		Map<Interactor, Map<Interactor, Set<Integer>>> map = new HashMap<Interactor, Map<Interactor, Set<Integer>>>();
		
		int found = -1;
		int[] smfound = new int[sm.size()];
		// storeDensity is true here, so smfound receives each module's observed count.
		found = generateModuleInteractionsMap(im, sm, props, map, useIds, true, inter, smfound);
		
		FastMaskedGraph fmg = new FastMaskedGraph(im);
		RandomRewirer rewirer = new RandomRewirer(fmg, maintainDirections);
		int[] totals = new int[iters];
		int[][] smtotals = new int[sm.size()][iters];
		
		for (int iter=0; iter<iters; iter++) {
				
			rewirer.rewire(mcsteps);
			
			// Empty node slots in the masked graph are skipped.
			for (int i=0; i<fmg.sizeNodes(); i++) {
				if (fmg.getNode(i)==null)
					continue;
				
				Object n = fmg.getNode(i);
				int[] neis = fmg.getNeis(i);
				for (int j=0; j<neis.length; j++) {
					Object nei = fmg.getNode(neis[j]);
					// This needs every node of fmg to be a key of map.
					// generateModuleInteractionsMap adds every node of im as a key.
					if (map.get(n).containsKey(nei)) {
						totals[iter]++;
						Set<Integer> iss = map.get(n).get(nei);
						for (Iterator it=iss.iterator(); it.hasNext();) {
							int iskey = ((Integer)it.next()).intValue();
							// A pair shared by several modules adds one to each module's random
							// count.
							smtotals[iskey][iter]++;
						}
					}
				}
			}
					
		}
		// Attribute names combine the network name with the mode, such as the name followed by "
		// Between p-value".
		String pvalAttrib = im.getName()+(inter?" Between":" Within")+" p-value";
		String expAttrib = im.getName()+(inter?" Between":" Within")+" Expected";
		for (int k=0; k<sm.size(); k++) {
			Module is = sm.getSubset(k);
			// The result holds the observed count at index 0, the mean random count at index 1 and
			// the p-value at index 2.
			float[] pval = evaluateEmpiricPValue(iters, smtotals[k], smfound[k]);
			is.setAttribute(pvalAttrib, pval[2]);
			is.setAttribute(expAttrib, pval[1]);
		}
		sm.addSupportedAttribute(expAttrib);
		sm.addSupportedAttribute(pvalAttrib);
		
		return evaluateEmpiricPValue(iters, totals, found);
	}
	

	public float[] evaluateEmpiricPValue(int iters, int[] vals, int found) {
		float pval = Float.NaN;
		// Sorting happens in place, so the caller's array is reordered.
		Arrays.sort(vals);
		// Arrays.binarySearch returns the index of a match or -(insertion point)-1, so pos is
		// either the match index plus one or the insertion point plus one. With iters=4, sorted vals
		// {1,2,3,5} and found=4, the search returns -4, pos=4, above=1 and the p-value is 0.25.
		// When a value repeats, which of its indices comes back is not fixed.
		int idx = Arrays.binarySearch(vals, found);
		int pos = idx>=0 ? idx+1 : Math.abs(idx);
		int above = iters-pos+1;
		// above is zero when found exceeds every random value, since pos is then iters+1. It is
		// raised to 1, so with iters=100 the smallest reported p-value is 0.01.
		if (above==0) above = 1;
		pval = (float) above/iters;

		return new float[]{found, VecCalc.average(vals), pval};
		
	}
	
	
	/*
	 * 	Records, for every pair of interactors lying on the given sides of a module, the indices
	 * 	of the modules in which they co-occur, and stores per module the density and count of
	 * 	interactions found between (or within) the sides.
	 */
	private int generateModuleInteractionsMap(InteractionMap im, ModuleSet sm, String[] props, Map<Interactor, Map<Interactor, Set<Integer>>> outMap, boolean useIds, boolean storeDensity, boolean inter, int[] smfound) {
		// found totals the observed interactions across all modules.
		int found = 0;	
		int added = 0;
		
		String densityAttrib = im.getName()+(inter?" Between":" Within")+" Density";
		String countAttrib = im.getName()+(inter?" Between":" Within")+" Count";		
		sm.addSupportedAttribute(densityAttrib);
		sm.addSupportedAttribute(countAttrib);

		// Every network node gets an empty inner map first, so the lookups in the rewiring loop
		// find one.
		for (Interactor n: im.getNodes()) {
			outMap.put(n, new HashMap<Interactor, Set<Integer>>());
		}
		
		int isCount = 0;
		for (Module is: sm.getModules()) {
			int foundHere = 0;
			int possible = 0;
			
			for (int i=0; i<props.length; i++) {
				Set<Interactor> ns1 = is.getNodesWithProperty(props[i]);
				// Between sides, each unordered pair of sides i<j is counted once.
				if (inter) {
					for (int j=i+1; j<props.length; j++) {
						Set<Interactor> ns2 = is.getNodesWithProperty(props[j]);
						int[] counts = calculateInteractions(im, ns1, ns2, outMap, isCount, useIds);
						foundHere+= counts[0];
						possible+= counts[1];
						added+= counts[2];
					}
				} else {
					// Within a side, the side is paired with itself, including a node with itself:
					// 4 nodes give 16 ordered pairs, halved to 8.
					int[] counts = calculateInteractions(im, ns1, ns1, outMap, isCount, useIds);
					foundHere+= (counts[0]/2);		//	Within a side, each pair is visited twice
					possible+= (counts[1]/2);		//	in order to properly record in outMap.
					added+= counts[2];
				}
			}
			if (storeDensity)	{
				// When possible is zero the float division gives NaN.
				is.setAttribute(densityAttrib, (float)foundHere/possible);
				is.setAttribute(countAttrib, foundHere);
				smfound[isCount] = foundHere;
			}
			found+=foundHere;
			isCount++;
		}
		// added counts placeholder nodes created for identifiers absent from im.
		System.out.println("Had to add "+added+" nodes to the reference network");
		return found;
	}

	/**
	 * Returns {edges found, pairs examined, placeholder nodes created} and records module index
	 * isCount under both orders of each pair in outMap. With useIds, nodes are looked up in im by
	 * identifier. When useIds is false, the nodes must be im's own instances so that outMap has
	 * entries for them.
	 */
	private int[] calculateInteractions(InteractionMap im, Collection<Interactor> ns1, Collection<Interactor> ns2, Map<Interactor, Map<Interactor, Set<Integer>>> outMap,
			int isCount, boolean useIds) {
		
		int[] out = new int[3];
		for (Interactor n1: ns1) {
			for (Interactor n2: ns2) {
				Interactor imN1 = null;
				Interactor imN2 = null;
				if (!useIds) {
					imN1 = n1;
					imN2 = n2;
				} else {
					imN1 = im.getInteractor(n1.getIdentifier());
					if (imN1==null) {
						// A new placeholder is made each time a missing identifier is met: a
						// missing n1 paired with 3 nodes creates 3 placeholders. None of them can
						// match an edge of im.
						imN1 = new Interactor(n1.getIdentifier(), null);
						outMap.put(imN1, new HashMap<Interactor, Set<Integer>>());
						out[2]++;
					}
					imN2 = im.getInteractor(n2.getIdentifier());
					if (imN2==null) {
						imN2 = new Interactor(n2.getIdentifier(), null);
						outMap.put(imN2, new HashMap<Interactor, Set<Integer>>());
						out[2]++;
					}
				}
				Map<Interactor, Set<Integer>> map1 = outMap.get(imN1);
				if (!map1.containsKey(imN2)) {
					map1.put(imN2, new HashSet<Integer>());
				}
				map1.get(imN2).add(isCount);
				Map<Interactor, Set<Integer>> map2 = outMap.get(imN2);
				if (!map2.containsKey(imN1)) {
					map2.put(imN1, new HashSet<Integer>());
				}
				map2.get(imN1).add(isCount);
				
				// Only pairs present in im add to the found count, but every pair adds to the
				// pairs examined.
				if (im.edgeExists(imN1, imN2)) {
					out[0]++;
				}
				out[1]++;
			}
		}
		return out;
		
	}

}
