package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.BinaryHeap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Computes the shortest path between all pairs of nodes in the interaction
 * map. The criterion for shortest is set by the algorithms; some algorithms
 * pay attention to edge confidences, some operate only on the topology
 * of the interaction map.
 *
 */
public class ShortestPaths {

    /**
     * FLOYD_WARSHALL_ALGORITHM, HUB_INDEXING_ALGORITHM and DIJAKSTRA_ALL_PAIRS_ALGORITHM use the
     * edge distances in _w. TOPOLOGICAL_DISTANCE and DIRECT_EDGE use only hop counts from the fast
     * graph.
     */
    public enum ShortestPathAlgorithm {FLOYD_WARSHALL_ALGORITHM, 
                                    HUB_INDEXING_ALGORITHM,
                                    DIJAKSTRA_ALL_PAIRS_ALGORITHM,
                                    TOPOLOGICAL_DISTANCE, DIRECT_EDGE};

    private InteractionMap _im = null;
    private ShortestPathAlgorithm _method = ShortestPathAlgorithm.FLOYD_WARSHALL_ALGORITHM;
    private int _hubThres = 10;
    private float[] _dists;
    private FastMaskedGraph _fastGraph = null; // used to find topological neighbors 
                // quickly (for Fast Dijakstra All Pairs algorithm and also for
                // the Topological distance algorithm).
    private Interactor[] _nodes = null; // the considered nodes in list order (used by the Dijakstra heap).
    private float[][] _w = null; // edge distances between the considered nodes, indexed by list position.
    private AbstractList<Interactor> _list;
    /**
     * Maps an interactor's getIndex() to its position in _list, or -1 if it is not considered. The
     * array is sized by all interactors of the map.
     */
    private int[] _nodesHash = null;

    public ShortestPaths(InteractionMap im, ShortestPathAlgorithm method) {
        this(im, im.getNodes(), method);
    }

    public ShortestPaths(InteractionMap im, Collection<Interactor> nodes,
                         ShortestPathAlgorithm method, float[][] w) {
        _im = im;
        _method = method;
        
        // The list order fixes the positions used by _w, _nodes, _nodesHash and the rows and
        // columns of the result matrix.
        _list = new ArrayList<Interactor>(nodes);
        initGraph();
        // This must run before _w is built, because initConnectivityDistances reads _nodesHash.
        initNodes();
        _w = w;
    }

    public ShortestPaths(InteractionMap im, Collection<Interactor> nodes,
                         ShortestPathAlgorithm method) {
        this(im, nodes, method, null);
        // This is built after this(...) returns, since it needs the _nodesHash filled by
        // initNodes.
        _w = initConnectivityDistances();
    }

    public FastMaskedGraph getFastGraph() {
        return _fastGraph;
    }

    /**
     * Initialize the graph used by heuristics.
     *
     */
    protected void initGraph() {
        _fastGraph = new FastMaskedGraph(_im);
    }

    public void setNodes(Collection<Interactor> nodes) {
        // The node order, index map and edge distances _w are rebuilt.
        _list = new ArrayList<Interactor>(nodes);
        initNodes();
        _w = initConnectivityDistances();
    }

    /**
     * Initialize the nodes list used by some algorithms.
     *
     */
    protected void initNodes() {
        _nodes = new Interactor[_list.size()];

        for(int k=0; k<_list.size(); k++) {
            Interactor n = _list.get(k);
            _nodes[k] = n;
        }

        _nodesHash = new int[_im.sizeInteractors()];
        HashSet<Interactor> tempSet = new HashSet<Interactor>(_list);
        Iterator<Interactor> i = _im.nodesIterator();
        while(i.hasNext()) {
            Interactor n = i.next();
            // The set check avoids the linear indexOf scan for nodes not in the list. If a node
            // appears twice, the first position is used.
            _nodesHash[n.getIndex()] = tempSet.contains(n) ? _list.indexOf(n) : -1;
        }
    }

    public void setMethod(ShortestPathAlgorithm method) {
        _method = method;
    }

    public SimilarityMatrix<Interactor> computeAllShortestPaths() {
        SimilarityMatrix<Interactor> simMat = new SimilarityMatrix<Interactor>(_list);

        float[][] dists = null;
        if(_method.equals(ShortestPathAlgorithm.FLOYD_WARSHALL_ALGORITHM)) {
            dists = computeFloydWarshall();
        }
        else if(_method.equals(ShortestPathAlgorithm.HUB_INDEXING_ALGORITHM)) {
            dists = computeHubIndexing();
        } else if(_method.equals(ShortestPathAlgorithm.DIJAKSTRA_ALL_PAIRS_ALGORITHM)) {
            dists = computeDijakstraAllPairs();
        } else if(_method.equals(ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE) ||
                  _method.equals(ShortestPathAlgorithm.DIRECT_EDGE)) {
            dists = computeTopological();
        }

        if(dists == null) return null;

        // the matrix holds the raw path distances.
        for(int i=0; i<dists.length; i++) 
            for(int j=0; j<dists.length; j++) {
                simMat.setSimilarity(i, j, dists[i][j]);
            }

        return simMat;
    }

    private float[][] computeTopological() {
        float[][] outDists = new float[_list.size()][];
        AbstractList<Interactor> nodeList = new ArrayList<Interactor>(_list);

        for(int i=0; i<nodeList.size();i++) {
            Interactor n1 = nodeList.get(i);
            outDists[i] = new float[_list.size()];
            int[] dists = null;
            if(_method.equals(ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE)) 
                dists = _fastGraph.getDistancesFromNode(n1.getIndex());
            else if(_method.equals(ShortestPathAlgorithm.DIRECT_EDGE)) {
                dists = new int[_im.sizeInteractors()];
                Arrays.fill(dists, -1);
                int[] neis = _fastGraph.getNeis(n1.getIndex());

                for(int k=0; k<neis.length; k++) {
                    dists[neis[k]] = 1;
                }

                dists[n1.getIndex()] = 0; // distance to self is zero
            }

            for(int j=0; j<nodeList.size(); j++) {
                Interactor n2 = nodeList.get(j);
                // A value of -1 marks an unreachable node and becomes infinity.
                int dist = dists[n2.getIndex()];
                if(dist==-1) // no path.
                    outDists[i][j] = Float.POSITIVE_INFINITY;
                else
                    outDists[i][j] = (float)dist;

                // and now correct for self.
                if(i==j) outDists[i][j] = 0.0f;
            }
        }

        return outDists;
    }

    /**
     * A hub is a node with degree of at least _hubThres. Dijkstra is run once from each hub, then
     * again for the other nodes with the hubs masked out. The best route through a hub is then
     * merged in. Example: hub distances 2 to i and 3 to j beat a hub-free distance of 7, giving 5.
     * Using hubDists[k][i] as the distance from i to the hub relies on symmetric distances, as
     * initConnectivityDistances builds them.
     */
    private float[][] computeHubIndexing() {
        _nodesHash = new int[_im.sizeInteractors()];
        Arrays.fill(_nodesHash, -1);

        AbstractList<Interactor> hubs = new ArrayList<Interactor>();
        for(int k=0; k<_list.size(); k++) {
            Interactor n = _list.get(k);
            _nodesHash[n.getIndex()] = k; // the regular dijakstra algorithm
                                        // needs to access _w and other such
                                        // arrays using the _nodeHash.
            int deg = _fastGraph.getDegree(n.getIndex());
            // The default threshold is 10, so a node with 10 neighbours counts as a hub.
            if(deg >= _hubThres)
                hubs.add(n);
        }

        float[][] hubDists = new float[hubs.size()][];
        for(int k=0; k<hubs.size(); k++) {
            Interactor hub = hubs.get(k);
            float[] hubD = computeDijakstra(hub.getIndex());
            hubDists[k] = hubD;
        }


        // exclude the hubs from the remaining Dijakstra runs; paths that
        // go through a hub are added back from the hub distances below.
        for(int k=0; k<hubs.size(); k++) {
            Interactor hub = hubs.get(k);
            // Hubs stay at -1 in _nodesHash after this method returns, so later Dijkstra runs also
            // skip them.
            _nodesHash[hub.getIndex()] = -1; 
        }

        float[][] otherDists = computeDijakstraAllPairs();

        // computing the final distances.
        float[][] outDists = new float[_list.size()][];
        for(int i=0; i<outDists.length; i++) {
            Interactor n1 = _list.get(i);
            int hubInd = hubs.indexOf(n1);
            if(hubInd==-1) {
                // This row of otherDists is updated in place and becomes the output row.
                float[] dists = otherDists[i];
                for(int k=0; k<hubs.size(); k++) {
                    for(int j=0; j<hubDists[k].length; j++) {
                        float dist2 = hubDists[k][i] + hubDists[k][j];
                        if(dist2 < dists[j])
                            dists[j] = dist2;
                    }
                }
                outDists[i] = dists;
            } else // if n1 is already a hub, just take the final path from the hub distances.
                outDists[i] = hubDists[hubInd];
        }

        return outDists;
    }

    /**
     * All considered nodes in fastGraph should be active.
     *
     */
    private float[][] computeDijakstraAllPairs() {
        // clear active nodes that are not in the considered list.
        boolean[] mask = new boolean[_nodesHash.length];
        for(int k=0; k<mask.length; k++) {
            mask[k] = _nodesHash[k] > -1;
        }
        _fastGraph.setActive(mask);


        float[][] outDists = new float[_list.size()][];
        
        int count = 0;
        for(Interactor n : _list) {
            int source = n.getIndex();
            outDists[count++] = _nodesHash[source] > -1 ? computeDijakstra(source) : null;
        }

        return outDists;
    }

    /**
     * Returns distances indexed by list position, with unreached nodes left at infinity. A new
     * array is allocated on each call, so the returned rows are not shared between sources.
     */
    public float[] computeDijakstra(int source) {
        _dists = new float[_w.length];
        for(int k=0; k<_dists.length;k++)
            _dists[k] = Float.POSITIVE_INFINITY;
        _dists[_nodesHash[source]] = 0.0f;

        HashSet<Interactor> S = new HashSet<Interactor>();
        // The heap is keyed by _dists, so every decrease must go through updateValue to keep its
        // order.
        BinaryHeap Q = new BinaryHeap(_dists, _nodes);
        while(S.size() < _nodes.length) {
            // Because the minimum is extracted, once it is infinity every remaining node is
            // unreachable as well.
            Interactor u = (Interactor)Q.extractMinimum();
            // stop once the nearest remaining node is not considered or
            // cannot be reached.
            if(_nodesHash[u.getIndex()]==-1 || _dists[_nodesHash[u.getIndex()]]==Float.POSITIVE_INFINITY)
                break;

            int[] neis = _fastGraph.getNeis(u.getIndex());
            // Dijkstra needs non-negative weights. -ln(confidence) is non-negative only for
            // confidences in [0,1].
            for(int k=0; k<neis.length; k++) {
                int nei = neis[k];
                if(_nodesHash[nei]==-1) continue;

                // relax the edge connecting u with his neighbor nei.
                float dist2 = _dists[_nodesHash[u.getIndex()]] + _w[_nodesHash[u.getIndex()]][_nodesHash[nei]];
                if(dist2 < _dists[_nodesHash[nei]]) {
                    _dists[_nodesHash[nei]] = dist2;
                    Q.updateValue(_nodes[_nodesHash[nei]], dist2);
                }
            }
            S.add(u);
        }
        
        return _dists; 
    }

    private float[][] computeFloydWarshall() {
        // The rows are copied, so _w itself is not modified.
        float[][] Mat = new float[_list.size()][];
        for(int k=0; k<Mat.length; k++) {
            Mat[k] = new float[_list.size()];
            for(int i=0; i<Mat.length;i++)
                Mat[k][i] = _w[k][i];
        }

        // m(i,j) = min(m(i,j), m(i,k)+m(k,j)) for all k, i, j.
        for(int k=0; k<_list.size(); k++) {
            for(int i=0; i<_list.size(); i++) {
                for(int j=0; j<_list.size(); j++) {
                    float distIJ = Mat[i][j];
                    float distIK = Mat[i][k];
                    float distKJ = Mat[k][j];
                    float dist1 = distIJ;
                    // Infinity plus any distance stays infinity, so a missing edge never yields a
                    // shorter path.
                    float dist2 = distIK + distKJ;

                    if(dist1 < dist2)
                        Mat[i][j] = dist1;
                    else
                        Mat[i][j] = dist2;

                    Mat[j][i] = Mat[j][i];
                }
            }
        }

        return Mat;
    }

    /**
     * Builds the initial edge distances between the considered nodes:
     * -ln(confidence) for an interaction, 1 if its confidence is NaN,
     * infinity if there is no interaction and zero to self.
     *
     */
    protected float[][] initConnectivityDistances() {
        float[][] dists = new float[_list.size()][];
        for(int i=0; i<_list.size();i++)
            dists[i] = new float[_list.size()];

        for(int i=0; i<_list.size(); i++) {
            Interactor n1 = _list.get(i);
            int ind1 = n1.getIndex();
            for(int j=i+1; j<_list.size(); j++) {
                Interactor n2 = _list.get(j);
                int ind2 = n2.getIndex();

                float dist = Float.POSITIVE_INFINITY;
                // Summing -ln distances multiplies confidences along a path. Example: 0.5 and 0.8
                // give 0.693 + 0.223 = 0.916 = -ln(0.4). A confidence of 1 gives 0, and 0 gives
                // infinity.
                Interaction inter = _im.getInteraction(n1, n2);
                if(inter==null) dist =  Float.POSITIVE_INFINITY;
                else if(Float.isNaN(inter.getConfidence())) dist = 1;
                else dist = -(float)Math.log(inter.getConfidence());

                // Each pair is visited once, with j > i, and written to both cells.
                dists[_nodesHash[ind1]][_nodesHash[ind2]] = dists[_nodesHash[ind2]][_nodesHash[ind1]] = dist;
            }

            // distance to self is zero.
            dists[_nodesHash[ind1]][_nodesHash[ind1]] = 0;
        }

        return dists;
    }
}
