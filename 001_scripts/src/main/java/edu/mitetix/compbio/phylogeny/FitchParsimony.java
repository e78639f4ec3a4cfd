/*
 * Reconstructs ancestral states on a binary tree by Fitch parsimony, starting from a map of leaf
 * node to observed state. The constructor runs two passes in a fixed order. The first, bottom-up
 * pass stores a candidate-set boolean[] for every node, indexed like the states array. The second,
 * top-down pass replaces each entry with a single chosen state object. The second pass needs the
 * first to have finished, because it reads each node's own candidate set before overwriting it.
 */
package edu.mitetix.compbio.phylogeny;

import java.util.HashMap;
import java.util.Map;

import pal.tree.Node;
import pal.tree.Tree;

public class FitchParsimony {

	private Tree _tree = null;
	private Map _leafValues = null;
	private Object[] _states = null;

	/**
	 * Each node maps first to its candidate set, then to its chosen state; getStates returns this
	 * map.
	 */
	private Map _stateMap = null;

	public FitchParsimony(Tree tree, Map leafValues, Object[] states) {
		_stateMap = new HashMap();
		_tree = tree;
		_leafValues = leafValues;
		_states = states;

		calculateFirstRound(_tree.getRoot());
		calculateSecondRound(_tree.getRoot());
	}

	public Map getStates() {
		return _stateMap;
	}

	private void calculateFirstRound(Node n) {
		boolean[] myStates = new boolean[_states.length];

		// A leaf's set holds just the states equal to its value; a missing value prints an error
		// and is treated as TRUE.
		if (n.isLeaf()) {
			Object value = _leafValues.get(n);
			if (value == null) {
				System.err.println("Error assigning leaf value");
				value = Boolean.TRUE;
			}

			for (int k = 0; k < myStates.length; k++) {
				myStates[k] = value.equals(_states[k]);
			}
		} else {
			calculateFirstRound(n.getChild(0));
			calculateFirstRound(n.getChild(1));

			// Only children 0 and 1 are read, so every internal node must have exactly two
			// children. Example: {false} and {true} share nothing, so the parent gets the union
			// {false, true}; {false, true} and {true} give the intersection {true}.
			boolean[] lstates = (boolean[]) _stateMap.get(n.getChild(0));
			boolean[] rstates = (boolean[]) _stateMap.get(n.getChild(1));
			boolean intersect = false;
			for (int k = 0; k < _states.length; k++) {
				intersect |= (lstates[k] && rstates[k]);
			}

			if (intersect) {
				for (int k = 0; k < _states.length; k++) {
					myStates[k] = lstates[k] && rstates[k];
				}
			} else {
				for (int k = 0; k < _states.length; k++) {
					myStates[k] = lstates[k] || rstates[k];
				}
			}
		}

		_stateMap.put(n, myStates);
	}

	private void calculateSecondRound(Node n) {
		Node parent = n.getParent();
		boolean[] myStates = (boolean[]) _stateMap.get(n);

		if (parent == null) {
			// the root is assigned the last state
			for (int k = _states.length - 1; k >= 0; k--) {
				myStates[k] = true;
				if (myStates[k]) {
					_stateMap.put(n, _states[k]);
					break;
				}
			}
			calculateSecondRound(n.getChild(0));
			calculateSecondRound(n.getChild(1));
			return;
		}

		if (!n.isLeaf()) {
			Object parentState = _stateMap.get(parent);

			for (int k = 0; k < _states.length; k++) {
				// Identity comparison works because a non-leaf parent always holds an element of
				// _states. If the parent's state is in this node's set, it is inherited; otherwise
				// the highest-index state in the set is taken.
				if (_states[k] == parentState) {
					if (!myStates[k]) {
						for (int j = _states.length - 1; j >= 0; j--) {
							if (myStates[j]) {
								_stateMap.put(n, _states[j]);
								break;
							}
						}
					} else {
						_stateMap.put(n, _states[k]);
					}
				}
			}
			calculateSecondRound(n.getChild(0));
			calculateSecondRound(n.getChild(1));
		} else {
			// Leaves keep their observed value, with TRUE substituted when missing, as in the
			// first pass.
			Object value = _leafValues.get(n);
			_stateMap.put(n, value == null ? Boolean.TRUE : value);
		}
	}
}
