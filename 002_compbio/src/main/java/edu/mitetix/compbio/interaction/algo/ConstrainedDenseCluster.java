package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.graph.GraphInterface;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.flow.ConstrainedCharikarMaxDensity;
import edu.mitetix.compbio.graph.flow.ConstrainedCharikarMaxWeightedDensity;
import edu.mitetix.compbio.graph.flow.MaxDensityAlgorithm;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.eval.InteractionMapSampler;
import edu.mitetix.compbio.med.graph.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds dense clusters in a similarity map, where each cluster is
 * constrained to be connected in a constraint map.
 *
 */
public class ConstrainedDenseCluster {

	private GraphInterface _simMap = null;
	private InteractionMap _constraintMap = null;
	private AbstractList<AnnotatedInteractorSet> _clusters = null;//Clusters discovered
	private int _minSize = 0;
	private int _maxSize = 0;
	/**
	 * Defaults: components above 1200 nodes are resampled 10 times, with 800 nodes per sample.
	 */
	private int _minSampledSize = 1200;
	private int _sampleSize = 800;
	private int _resampleIters = 10;
	private boolean _useWeights = false;//If we provided weights for the similarity map
	private int _maxClusters = Integer.MAX_VALUE;
	private float _scoreThres;
	private String _criterion;


	/**
	 * Constructor
	 * @param simMap Similarity map
	 * @param constraintMap The constraint map - where we want the cluster to be connected by
	 * @param minSize Min set size
	 * @param maxSize Max set size
	 * @param useWeights If we provided weights for the similarity map
	 * @param scoreThres Minimal density score for a cluster to be reported
	 * @param criterion Density criterion, used when weights are provided
	 * 
	 */
	public ConstrainedDenseCluster(GraphInterface simMap,
			InteractionMap constraintMap, int minSize, int maxSize,
			boolean useWeights,float scoreThres, String criterion) {
		super();
		_simMap = simMap;
		_constraintMap = constraintMap;
		_minSize = minSize;
		_maxSize = maxSize;
		_useWeights = useWeights;
		_scoreThres = scoreThres;
		_criterion = criterion;
	}

	/**
	 * Set how to sample components that are too large to cluster directly
	 * @param minSampledSize Component size above which sampling is used
	 * @param sampleSize Size of each sample 
	 * @param resampleIters Resampling iterations
	 */
	public void setSamplingParameters(int minSampledSize, int sampleSize,int resampleIters) {
		_minSampledSize = minSampledSize;
		_sampleSize = sampleSize;
		_resampleIters = resampleIters;
	}
	
	/**
	 * Run the clustering and return the discovered clusters
	 * @return Discovered clusters
	 */
	public AbstractList<AnnotatedInteractorSet> getClusters() {
		// Each call reruns the clustering from scratch and replaces the previous result.
		doCluster();
		return _clusters;
	}
	
	/**
	 * Set the maximal number of clusters to report
	 * @param max Maximal number of clusters
	 */
	public void setMaxClusters(int max) {
		_maxClusters = max;
	}

	private void doCluster() {
		_clusters = new ArrayList<AnnotatedInteractorSet>();
		System.out.println("Generating density clusters...");
		// Articulation points of the constraint map are handed to the density algorithm.
		ArticulationPoints ap = new ArticulationPoints(_constraintMap);
		MaxDensityAlgorithm alg = null;
		if (_useWeights) {
			// The weighted variant takes the density criterion instead of the constraint map.
			alg = new ConstrainedCharikarMaxWeightedDensity(_criterion,ap,_minSize,_maxSize);
		}else {
			alg = new ConstrainedCharikarMaxDensity(_constraintMap,ap,_minSize,_maxSize);
		}
	
		//Nodes not yet clustered
		Set<Interactor> todo = new HashSet<Interactor>(_simMap.getNodes());
		
		//Make sampler 
		InteractionMapSampler sampler = new InteractionMapSampler(_constraintMap);
		//Foreach connected component of the major subnetwork left
		int count = 1;
		while (!todo.isEmpty()) {
			// Components are recomputed over the remaining nodes only, so removing a cluster can
			// split a component for the next pass.
			AbstractList<Set<Node>> cons =  GraphUtilities.getConnectedComponents(_constraintMap, todo,null);
			for (int con = 0; con < cons.size(); con++) {
				@SuppressWarnings("unchecked")
				Set my = cons.get(con);
				// Components below _minSize can never yield a reported cluster, so their nodes are
				// dropped for good.
				if (my.size() < _minSize) {
					todo.removeAll(my);
					continue;
				}
				//Do the clustering
				Set<Interactor> densest = null;
				float score = Float.NaN;
				//Make sure it is connected 
				if (GraphUtilities.getConnectedComponents(_constraintMap, my, null).size() > 1) {
					throw new IllegalStateException("The searched subnetwork is not connected!");
				}
				//If it is too large to cluster directly then resample and keep the best result
				if (my.size() > _minSampledSize) {
					score = Float.NEGATIVE_INFINITY;
					for (int iter = 0;  iter < _resampleIters; iter++) {
						HashSet<Interactor> usedNodes = new HashSet<Interactor>(_constraintMap.getNodes());
						usedNodes.removeAll(my);
						Interactor[] sample = sampler.drawConnectedFast(_sampleSize,usedNodes);
						System.out.println("Will sample " + _sampleSize + " from " + my.size());
						Set<Interactor> temp = alg.getDensestComponent(_simMap, new HashSet<Interactor>(Arrays.asList(sample)));
						if (alg.getScore() > score) {
							score = alg.getScore();
							densest = temp;
						}
					}
				}else {
					densest = alg.getDensestComponent(_simMap, my);
					score = alg.getScore();
				}
				todo.removeAll(densest);
				if (score < _scoreThres) {
					continue;
				}
				if (densest.size() < _minSize || densest.size() > _maxSize) {
					System.out.println("Size filtered:" + densest.size());
					continue;
				}
				AnnotatedInteractorSet is = new AnnotatedInteractorSet(_constraintMap,
						String.valueOf(count++),densest);
				is.setAttribute("Density", score);
				_clusters.add(is);
				System.out.println(count - 1 + " : " + score + " size: " + densest.size() + "; left:" +todo.size());
				// The limit is checked after every accepted cluster and again after each pass.
				if (_clusters.size() >= _maxClusters) {
					return;
				}
			}
			if (_clusters.size() >= _maxClusters) {
				return;
			}
			
		}
	}
	
}
