package edu.mitetix.compbio.util;

import edu.mitetix.compbio.ds.FullGraph;

import java.util.LinkedList;

/**
 * Utilities on trees given as parent arrays, where the root's parent is NULL_PARENT, and a
 * bucket-based Prim MST.
 */
public class GraphUtils
{
	public static final short INFINITE_WEIGHT = Short.MAX_VALUE;
	public static final int NULL_PARENT = -1;

	// tree is given as a parents array; the vertex whose parent is NULL_PARENT is the root
	public static int[] preOrderTraversal(int[] tree) 
	{
		int i, vId = -1, parentId;
		int nV = tree.length;
		// Stays 0 if no vertex has NULL_PARENT. If several do, the last one becomes the root.
		// Every other parent must be a valid index.
		int root = 0;
		LinkedList[] verticesChildren = new LinkedList[nV];
		int[] retTarversalOrder = new int[nV];
		
		for (i = 0; i < nV; i++)
			verticesChildren[i] = new LinkedList<Integer>();
		
		// collect the children of each vertex and find the root
		for (vId = 0; vId < nV; vId++)
		{
			parentId = tree[vId];
			if (parentId != GraphUtils.NULL_PARENT)
				verticesChildren[parentId].add(vId);	
			else
				root = vId;
		}
		
		// One-element array, so all recursive calls share and advance the same position counter.
		int[] step = new int[1];
		traverseTreeRecursive(verticesChildren, root, retTarversalOrder, step);
		
		return retTarversalOrder;
	}
	
	// returns the parents array of the MST
	// root of MST has no parent - its parent is set to -1
	// weights are assumed to be > 0
	public static int[] primMST(FullGraph graph)
	{
		int nV = graph.getNumOfVertices();
		// Bucket w is a doubly linked list of the vertices whose cheapest known edge to the tree
		// weighs w. Edge weights must therefore lie in 1..getMaxWeight().
		NodeData headsOfLL[] = new NodeData[graph.getMaxWeight() + 1];
		NodeData nodesById[] = new NodeData[nV];
		int mst[] = new int[nV];
		NodeData nodeToAdd;
		int mstRoot;
		int w, curTreeSize = 0;
		int curNodesInTree[] = new int[nV];
		int curWeights[] = new int[nV];
		
		initMST(nodesById);
		mstRoot = 0;
		curTreeSize = 0;
		curNodesInTree[curTreeSize++] = mstRoot;
		mst[mstRoot] = GraphUtils.NULL_PARENT; // root has no parent
		// -1 marks a vertex as in the tree. No positive edge weight is below it, so
		// relaxNeighbours never moves it again.
		nodesById[mstRoot].weightToTree = -1; // already in tree
		curWeights[mstRoot] = -1;
		graph.getEdgesWeights(mstRoot, curWeights);

		relaxNeighbours(mstRoot, curWeights, headsOfLL, nodesById);
		while (curTreeSize != nV)
		{
			// add node with min weightToTree to MST
			nodeToAdd = null;
			// Buckets are scanned from the lightest weight up, so the first non-empty head is a
			// minimum. Bucket 0 is never read, which is why weights must be > 0.
			for (w = 1; w < headsOfLL.length; w++)
			{
				if (headsOfLL[w] == null)
					continue;
				else
				{
					nodeToAdd = headsOfLL[w];
					headsOfLL[w] = nodeToAdd.next;
					if (headsOfLL[w] != null)
						headsOfLL[w].prev = null;
					break;
				}
			}
			// Reached when the remaining vertices have no edge to the tree, i.e. the graph is
			// disconnected.
			if (nodeToAdd == null)
				throw new IllegalStateException("GraphUtils.primMST: ERROR! no nodes in weights lists although the tree is not completed");
			
			// add cur node
			mst[nodeToAdd.id] = nodeToAdd.parentId;
			curNodesInTree[curTreeSize++] = nodeToAdd.id;
			nodeToAdd.weightToTree = -1;
			curWeights[nodeToAdd.id] = -1;
			
			// relax all current node's edges
			try
			{
				Thread.currentThread().sleep(0);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}

			graph.getEdgesWeights(nodeToAdd.id, curWeights);
			relaxNeighbours(nodeToAdd.id, curWeights, headsOfLL, nodesById);			
		}
		
		
		System.out.println("There are currently " + Thread.activeCount() + " active threads" );
		
		return mst;
	}
	
	
	private static void traverseTreeRecursive(LinkedList<Integer>[] verticesChildren, int vertex, int[] traversalOrder, int[] step)
	{
		// Pre-order: a vertex takes the current slot, and the counter advances before each child.
		// For example, 0 with children 1 and 2 gives [0, 1, 2].
		traversalOrder[step[0]] = vertex;
		if (verticesChildren[vertex].isEmpty())
		{
			return;
		}
		for (int child : verticesChildren[vertex])
		{
			step[0]++;
			traverseTreeRecursive(verticesChildren, child, traversalOrder, step);
		}	
	}
	
	private static void initMST(NodeData [] nodesById)
	{
		for (int i = 0; i < nodesById.length; i++)
		{
			nodesById[i] = new NodeData(i);
		}
	}

	// every neighbour with a lighter edge to vertexId is moved from the list of its
	// old weight to the list of its new weight, and vertexId becomes its parent
	private static void relaxNeighbours(int vertexId, int[] neighWeights, NodeData[] nodesByWeightToTree,
			NodeData[] nodesById)
	{
		int newWeight, oldWeight, nId;
		NodeData oldHeadOfNode;
		NodeData node;
		NodeData prevOfNode;
		NodeData nextOfNode;
		
		for (nId = 0; nId < neighWeights.length; nId++)
		{
			node = nodesById[nId];
			newWeight = neighWeights[nId];
			oldWeight = node.weightToTree;
			if (newWeight != -1 && newWeight < oldWeight) // -1 means there is no such edge
			{
				// INFINITE_WEIGHT means the node is not in any bucket yet, so there is nothing to
				// unlink. An edge of exactly INFINITE_WEIGHT never passes the < test.
				if (oldWeight != GraphUtils.INFINITE_WEIGHT)
				{
				// unlink the node from the list of its old weight
				prevOfNode = node.prev;
				nextOfNode = node.next;

				if (nextOfNode != null)
					nextOfNode.prev = prevOfNode;

				if (prevOfNode == null) // node is the head of its list
				{
					nodesByWeightToTree[oldWeight] = nextOfNode;
					// nodesByWeightToTree[oldWeight] might be null. As it is correct.	
				}

				else
					prevOfNode.next = nextOfNode;
				}
				
				// add to correct list
				oldHeadOfNode = nodesByWeightToTree[newWeight];
				node.prev = null;
				node.next = oldHeadOfNode;
				if (oldHeadOfNode != null)
					oldHeadOfNode.prev = node;
				
				nodesByWeightToTree[newWeight] = node;
				node.weightToTree = newWeight;
				node.parentId = vertexId;
			}
		}
	}
	/**
	 * A vertex's entry in one weight bucket, with its best edge weight and tree endpoint.
	 */
	private static class NodeData
	{
		int id;
		int weightToTree;
		int parentId;
		NodeData prev;
		NodeData next;
		
		NodeData(int i_id)
		{
			this.id = i_id;
			this.weightToTree = INFINITE_WEIGHT;
			this.prev = null;
			this.next = null;
		}
	}
}
