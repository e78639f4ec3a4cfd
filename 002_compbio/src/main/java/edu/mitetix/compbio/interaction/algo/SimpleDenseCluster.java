/*
 * Splits an interaction map into dense modules. Each round asks CharikarMaxDensity for the densest
 * set among the unassigned nodes, splits that set into connected components, and turns each
 * component into a numbered Module. The constructor runs the whole clustering, so getClusters
 * returns the finished list.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.flow.CharikarMaxDensity;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SimpleDenseCluster
{
	
	private InteractionMap _im = null;
	private AbstractList _clusters = null;
	public SimpleDenseCluster(InteractionMap im)
	{
		_im = im;
		doCluster();
	}
	
	public AbstractList getClusters()
	{
		return _clusters;
	}
	
	private void doCluster()
	{
		_clusters = new ArrayList();
		CharikarMaxDensity alg = new CharikarMaxDensity();
		int count = 1;
		HashSet done = new HashSet();
		System.out.println("Generating density clusters...");
		// The loop ends only when done reaches the map's node count, so every round must assign at
		// least one new node.
		while (done.size()<_im.getNodes().size())
		{
			Set alldensest = alg.getDensestComponent(_im, done);
			AbstractList comps = GraphUtilities.getConnectedComponents(_im, alldensest, new ArrayList());
			for (int k=0; k<comps.size(); k++)
			{
				Set densest = (Set) comps.get(k);
				Module is = new Module(String.valueOf(count++),_im,densest);
				// Every component from one round gets the same density, that of the whole densest
				// set.
				is.setAttribute("Density", alg.getDensity());
				done.addAll(densest);
				_clusters.add(is);
				System.out.println(count-1 + " : "+alg.getDensity()+" size: "+densest.size());
			}
		}
	}
	
}
