package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A more efficient implementation articulation points, 
 * but one which keeps sets of used vertices (so you can perform 
 * queries on a subgraph instead of just a masked graph)
 */
public class FastArticulationPoints {

	/**
	 * All arrays are indexed by node index. _usedCount must equal the number of true entries in
	 * _used, because calculateDFS compares it with the nodes reached.
	 */
	private int [] _dVals = null;
	private int [] _fVals = null;
	private int [] _lowVals = null;
	private int [] _pred = null;
	private int _timeCount;
	private int _nodeCount;
	private Map<Integer,Set<Integer>> _treeGraph;
	private boolean [] _used;
	private int _usedCount = 0;
	/**
	 * Colours: 0 means not seen, 1 pushed but not expanded, 4 expanded and waiting on its
	 * descendants, 2 finished.
	 */
	private int [] _colors;
	/**
	 * Per node, the position in its neighbour array from which to look for the next unseen child.
	 */
	private int [] _nextNei;
	private int [] _stack;
	
	private FastMaskedGraph _fmg;
	
		public FastArticulationPoints(FastMaskedGraph fmg) {
			_fmg = fmg;
			
			_colors = new int[fmg.sizeNodes()];
			_nextNei = new int[_colors.length];
			// A node is coloured 1 when pushed and never pushed again, so a stack as long as the
			// node count is enough.
			_stack = new int[_colors.length];
			
			_used = new boolean[fmg.sizeNodes()];
			
			_dVals = new int[fmg.sizeNodes()+1];
			_fVals = new int[fmg.sizeNodes()+1];
			_lowVals = new int[fmg.sizeNodes()+1];
			_pred = new int[fmg.sizeNodes()+1];
			
			}
		
		/**
		 * activate a node, so that calculations will consider it
		 */
		public void activateNode(Interactor n) {
			// The count changes only when the flag flips, so repeated calls keep it exact.
			if (!_used[n.getIndex()])
				_usedCount++;
			_used[n.getIndex()] = true;
		}

		/**
		 * get a set containing the indices of the active nodes
		 */
		public Set<Integer> getActiveNodes() {
			HashSet<Integer> outSet = new HashSet<Integer>();
			for (int k=0;k<_fmg.sizeNodes();k++) {
				if (_used[k])
					outSet.add(k);
			}
			return outSet;
		}
		
		/**
		 * deactivate a node, so that calculations will not consider it
		 */
		public void deactivateNode(int ind) {
			if (_used[ind])
				_usedCount--;
			_used[ind] = false;
		}

		/**
		 * return the set of all articulation points in the given masked graph
		 */
		public Set<Integer> calculate() {
			// Low values start at Integer.MAX_VALUE and only decrease, so they must be reset
			// before every run.
			clearLows();
			boolean connected = calculateDFS();
			if (!connected)
				throw new IllegalStateException("The articulation points algorithm expects connected components");
			Set<Integer> outSet = new HashSet<Integer>();
			for (int i=0;i<_used.length;i++) {
				if (!_used[i])
					continue;
				
				// -1 marks the DFS root. A non-root node is an articulation point when some tree
				// child's low value is not below the node's discovery time.
				if (_pred[i] != -1) {
					// iterate over all neighbors
					for (int nei : _treeGraph.get(i)) {
					
						// _treeGraph holds tree edges in both directions, so the parent also
						// appears here and is skipped by this check.
						int pred = _pred[nei];
						if (pred != i)
							continue;
						
						int low = _lowVals[nei];
						int dval = _dVals[i];
						if (low >= dval) {
							outSet.add(i);
							break;
						}
					} // end of iteration over neighbors
				} else {
					// check if it's an articulative root (i.e indegree of 
					// dfs tree is more than 1
					if (_treeGraph.get(i)!=null && _treeGraph.get(i).size() > 1) {
						outSet.add(i);
					}
									
				}
			}
			
			return outSet;
		}
		
		/**
		 * return whether the set is connected
		 * @return
		 */
		private boolean calculateDFS() {
			_treeGraph = new HashMap<Integer,Set<Integer>>();
			_timeCount = 0;
			_nodeCount = 0;
			
			for (int k=0;k<_colors.length;k++) {
				_colors[k] = 0;
			}
			
			// find the first used node
			int start = -1;
			int count = 0;
			while (start == -1 && count < _used.length) {
				if (_used[count]) {
					start = count;
					break;
				}
				count++;
			}
			
			// An empty active set counts as connected, and calculate then returns an empty set.
			if (start == -1)
				return true;
			
			_treeGraph.put(start, new HashSet<Integer>());
			_pred[start] = -1;
			int stackpos = 1;
			Arrays.fill(_stack,-1);
			_stack[0] = start;
			_colors[start] = 1;
			
			// Each node reaches the top of the stack once more than it has tree children. Each time
			// but the last, one unseen neighbour is pushed above it as a child. The last time all its
			// neighbours are seen, so its low value is set and it is popped.
			while (stackpos > 0)
			  stackpos = visit(stackpos);	
			if (_nodeCount == _usedCount)
				return true;
			else {
				return false;
			}
		}
		
		/**
		 * returns the number of values in the stack
		 * @param stackpos last position in the stack
		 * @return
		 */
		private int visit(int stackpos) {
			int ind = _stack[stackpos-1];
			
			if (_colors[ind] == 1) {
				_dVals[ind] = _timeCount++;
				_colors[ind] = 4;
				_nextNei[ind] = 0;
			}
			if (_colors[ind] == 4) { // marked as grey.. note this was visited
				int [] neis = _fmg.getNeis(ind);
				
				// push the next white neighbour, marking its parent. Neighbours before the cursor
				// are already seen or inactive, and colours never return to 0 during a search.
				for (int k=_nextNei[ind];k<neis.length;k++) {
					int nei = neis[k];
					if (!_used[nei])
						continue;
					
					if (_colors[nei] == 0) {
						_pred[nei] = ind;
						_treeGraph.put(nei, new HashSet<Integer>());
						CollectionUtil.addToMultiMap(ind, nei, _treeGraph);
						CollectionUtil.addToMultiMap(nei, ind, _treeGraph);
						_colors[nei] = 1;
						_stack[stackpos++] = nei;
						_nextNei[ind] = k+1;
						return stackpos;
					}
				}
				
				// set the low level of this node
				for (int k=0;k<neis.length;k++) {
					int nei = neis[k];
					
					if (!_used[nei])
						continue;
					
					// handle both a new point
						if (_colors[nei] == 2 && _pred[nei] == ind) {
						if (_lowVals[nei] < _lowVals[ind])
							_lowVals[ind] = _lowVals[nei];
					// and a previously seen point
					} else if (nei != _pred[ind]) {
						if (_dVals[nei] < _lowVals[ind])
							_lowVals[ind] = _dVals[nei];
					}
				}
				_colors[ind] = 2;
				_fVals[ind] = _timeCount++;
				_nodeCount++;
				stackpos--;
				
			} else {
				throw new IllegalStateException("Illegal color seen in DFS");
			}
			return stackpos;
		}
		
		/**
		 * set the active set of nodes
		 * @param nodes
		 */
		public void setActive(Collection<Integer> nodes) {
			Arrays.fill(_used, false);
			for (Integer node : nodes) {
				int ind = node.intValue();
				_used[ind] = true;
			}
			// This counts collection entries, so the indices must be distinct. A duplicate makes
			// _usedCount exceed the nodes reached, and calculate then throws.
			_usedCount = nodes.size();
		}

		private void clearLows() {
			for (int k=0;k<_lowVals.length;k++) {
				_lowVals[k] = Integer.MAX_VALUE;
			}
		}
		
	}
