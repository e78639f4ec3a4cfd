/*
 * Randomizes a FastMaskedGraph by endpoint swaps: edges a-b and c-d become a-d and c-b, so every
 * node keeps its edge count. Each edge is recorded once as {first, second, slot of first in
 * second's list, slot of second in first's list}. The graph and these records change together.
 * With maintainDirected, incoming edges are recorded from their source, so direction survives.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;

/**
 * Randomizes a graph by repeatedly swapping the endpoints of two randomly chosen edges.
 */
public class RandomRewirer 
{
    private FastMaskedGraph _graph;

    private int _size = 0;

    /* An adjacency list of edges - each edge may appear on the list only once*/
    private int [][] _edges;

    private boolean _maintainDirected;

    public RandomRewirer(FastMaskedGraph graph, boolean maintainDirected)
    {
        _graph = graph;
        _size = graph.sizeNodes();
        int sizeEdges = graph.sizeEdges();
        _edges = new int[sizeEdges][];
        _maintainDirected = maintainDirected;

        // initialze edge list
        int count = 0;
        for (int i = 0; i < _size; i++)
        {
            int [] neis = _graph.getNeis(i);
            int [] dirs = _graph.getDirections(i);
            for (int j = 0; j < neis.length; j++)
            {
                // Skipping neighbors above i records each edge once, from its higher endpoint.
                if (neis[j] > i)
                    continue;
                if (_maintainDirected && dirs[j] == -1) // we have an edge pointing into us- keep the direction
                    _edges[count] = new int[] {neis[j],i,j,graph.findIndex(_graph.getNeis(neis[j]),i)};
                else
                    _edges[count] = new int[] {i,neis[j],graph.findIndex(_graph.getNeis(neis[j]),i),j};
                count++;
            }
        }

        // The graph's edge count must match the number of records built.
        if (count != _edges.length)
            throw new IllegalStateException("The number of edges is corrupt in RandomRewirer");
    }

    public void rewire(int iters)
    {
        for (int iter = 0; iter < iters; iter++)
            shuffle();
    }

    public void shuffle()
    {
        while (true)
        {
            int edgeInd1 = (int) (Math.random() * _edges.length);
            int edgeInd2 = (int) (Math.random() * _edges.length);
            int [] edge1 = _edges[edgeInd1];
            int [] edge2 = _edges[edgeInd2];
            int ind1 = edge1[0];
            int ind2 = edge1[1];
            int ind3 = edge2[0];
            int ind4 = edge2[1];

            // Draws repeat until the pair has four distinct endpoints, which also rejects
            // self-loops and picking one edge twice, and neither new edge already exists.
            if (ind1 == ind2 || ind1 == ind3 || ind1 == ind4 || ind2 == ind3 || ind2 == ind4 || ind3 == ind4)
                continue;
            if (_graph.areConnected(ind1,ind4))
                continue;
            if (_graph.areConnected(ind2,ind3))
                continue;
            
            // shuffle the selected edges
            _graph.shuffle(edge1,edge2);

            // update the edge list
            int temp = edge1[1];
            int tempPos = edge1[2];
            // Field 2 moves with the second endpoint while field 3 stays, so each record keeps its
            // slot in its first endpoint's list and takes over the other record's slot in its new
            // second endpoint's list.
            edge1[1] = edge2[1];
            edge1[2] = edge2[2];
            edge2[1] = temp;
            edge2[2] = tempPos;

            break;
        }
    }
}
