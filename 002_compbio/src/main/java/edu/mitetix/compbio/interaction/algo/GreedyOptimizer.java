/*
 * Keeps a graph reference and a private listener class; the listener's constructor stores only the
 * boolean state, not the node it is given.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

public class GreedyOptimizer
{
	private Graph _graph = null;
	
	private class OptimizeListener
	{
		private boolean _state = false;
		private Interactor _n;
		
		public OptimizeListener(Node n, boolean state)
		{
			_state = state;
		}
		
		public void neighbourAdded()
		{
		}
		
	}

}
