package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;

import java.awt.geom.Point2D;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Agglomerative clustering over a SimilarityMatrix. Similarities are negated into dissimilarities,
 * so the closest pair has the smallest value. Distances are updated as alpha1*d1 + alpha2*d2 +
 * gamma*|d1-d2|.
 */
public class SimilarityHierarchical 
{
	 /**
	  * The Epsilon constant.
	  */
	 public static final float EPSILON=(float)0.0001;

	 /**
	  * the key of the linkage input
	  */
	 public static final String LINKAGE_INPUT = "Linkage";

	 /**
	  * Vertical orientation of the dendogram.
	  */
	 public static final int VERTICAL = 0;

	 /**
	  * Horizantal orientation of the dendogram.
	  */
	 public static final int HORIZONTAL = 1;

	 /**
	  * The complete-linkage used in the algorithm.
	  */
	 public static final int COMPLETE_LINKAGE = 0;

	 /**
	  * The single-linkage used in the algorithm.
	  */
	 public static final int SINGLE_LINKAGE = 1;

	 /**
	  * The average-linkage used in the algorithm.
	  */
	 public static final int AVERAGE_LINKAGE = 2;
	   
	 /**
	  *  the used hierarchical linkage (complete/single/average)
	  */
	 protected int hierarchicalLinkage;

	 /**
	  * The resulting dendrogram.
	  */
	 protected TreeNode resTree;
	  
	 /**
	  * defines how many clusters are still active
	  */
	 protected int numOfFreeNodes;
	 
	 /**
	  * an array of used cluster nodes
	  */
	 protected TreeNode nodes[];
	 /**
	  * the weights of the two merged clusters' distances in the distance update
	  */
	 protected float alpha1, alpha2;
	 /**
	  * the weight of the absolute distance difference in the distance update
	  */
	 protected float gamma;
	 
	 /**
	  * stores the position of the next (leaf) node to be ordered according to the
	  * hierarchical ordering
	  */
	 protected int orderPos;
	 
	 /**
	  * the size of the clustered matrix
	  */
	 protected int size;
	 
	 /**
	  * stores the order for each item in the distance matrix
	  */
	 protected int[] order;
	 
	 
	 private float[][] dissims;
	 
	 private boolean[] usedCells;
	 
	 protected boolean trackSilhouettes = false;
	 
	 
	 /**
	  * the silhouette values, valid only if trackSilhouettes is true
	  * silhouettes[0] is the silhouette of the clustering of n-1 clusters
	  * silhouettes[1] is the silhouette of the clustering of n-2 clusters
	  *  .
	  *  .
	  *  .
	  */
	 protected float[] silhouettes = null;
	 
	 private SimilarityMatrix _simMat=null;


	 /**
	  * linkageType should be one of the *_LINKAGE constants; init() uses it to pick the update
	  * weights.
	  */
	 public SimilarityHierarchical(SimilarityMatrix simMat, int linkageType)
	 {
		 super();
		 _simMat = simMat;
		 hierarchicalLinkage = linkageType;
	 }

	  public void setTrackSilhouettes(boolean flag)
	  {
		  trackSilhouettes = flag;
	  }
	  
	  
	  public float[] getSilhouettes()
	  {
		  return silhouettes;
	  }
	  
	 public int[] getLeafsOrder()
	 {
		 return order;
	 }

	 public TreeNode getResTree() 
	 {
	   return resTree;
	 }
	 

	   /**
	    * merges the given two node to one
	    */
	   protected void merge(int node1num,int node2num)
	   {
		     // Read before any row is replaced; it becomes the merge height of the new node.
		     float disBetweenNodes=dissims[node1num][node2num];
		     // Both clusters are switched off first so the distance loop below skips them; only
		     // node1num is switched back on at the end.
		     usedCells[node1num]=false;
		     usedCells[node2num]=false;
		        TreeNode rightNode = nodes[node1num]; 
		        TreeNode leftNode = nodes[node2num];
		        int leftSize=0;
		        if (leftNode != null)
		            leftSize = leftNode.getLeafCount();
		        int rightSize=0;
		        if (rightNode != null)
		            rightSize = rightNode.getLeafCount();      
		     if(hierarchicalLinkage==AVERAGE_LINKAGE)
		     {
		    	 // Average linkage weights each side by its leaf count, recomputed on every merge;
		    	 // sizes 3 and 1 give 0.75 and 0.25.
		    	 alpha1 = (float)rightSize / (leftSize + rightSize);
		         alpha2 = (float)leftSize / (leftSize + rightSize);
		     }

		     //handle the tree
		     TreeNode newNode = new TreeNode();
		     newNode.setLeftRightDis(disBetweenNodes);
		     newNode.setParent(null);
		     leftNode.setParent(newNode);
		     rightNode.setParent(newNode);
		     newNode.setLeft(leftNode);
		     newNode.setRight(rightNode);
		     newNode.setValue(-1);
		     newNode.updateSizeInfo();
		     numOfFreeNodes--;

		     //Compute new distances.

		     float []newDists=new float[size];
		     // Single linkage (0.5, 0.5, -0.5) yields the smaller distance: d1=2, d2=6 gives
		     // 1+3-2=2. Complete linkage (gamma +0.5) yields 1+3+2=6.
		     for(int i=0;i<size;i++)
		     {
		       if(usedCells[i])
		       {
		         float dis1=dissims[node1num][i];
		         float dis2=dissims[node2num][i];
		         newDists[i]= alpha1*dis1 + alpha2*dis2 + gamma*Math.abs(dis1-dis2);
		       }
		     }     
		     newDists[node1num] = Float.POSITIVE_INFINITY;

		     //set the new row in the distance matrix 
		     dissims[node1num]=newDists;
		     int i;
		     // Mirror the new row into the columns so dissims stays symmetric for every active
		     // cluster.
		     for(i=0; i < size; i++)
		     {
		       if(usedCells[i])dissims[i][node1num]=dissims[node1num][i];
		     }
		     // update the cluster 1 and delete the cluster2
		     nodes[ node1num ] = newNode;
		     // The search always gives node1num < node2num, so the merged cluster keeps the lower
		     // index and the final root sits at index 0.
		     nodes[ node2num ] = null;
		     usedCells[ node1num ] = true;
	   }

	   private void init()
	   {
		   if (hierarchicalLinkage==SINGLE_LINKAGE)
		   {
		     alpha1=.5f;
		     alpha2=.5f;
		     gamma=-.5f;
		   }
		   else if (hierarchicalLinkage==COMPLETE_LINKAGE)
		   {
		     alpha1=.5f;
		     alpha2=.5f;
		     gamma=.5f;
		   }
		   else {
		     gamma=0;
		   }
		   
		   // All state is reallocated here, so repeated operate() calls start from scratch.
		   size=this._simMat.size();

		 //create the dissims matrix
			dissims = new float[size][];
		   	usedCells=new boolean[size];
		   	int k, j;
		   	for(k=0; k < size; k++)
		   	{
		   		dissims[k] = new float[size];
		   		for( j=0;j<size;j++)
		   		{
		   			dissims[k][j]=0;
		   		}
		   		usedCells[k]=true;
		   	}	   
		   	this.numOfFreeNodes = size;
		   	this.nodes=new TreeNode[size];
		   	//	order-related
		   	order=new int[size];
		   	orderPos = 0;
	   }


	   
	   public boolean operate()
	   {
		   this.init();
		   
		   //initialize the matrix
			for(int i=0;i<_simMat.size();i++)
			{
				TreeNode newNode=new TreeNode();
				newNode.setLeft(null);
				newNode.setRight(null);
				newNode.setValue(this._simMat.getObject(i));
				ArrayList list=new ArrayList(_simMat.size());
				for(int j=0;j < size;j++)
				{
					float sim = _simMat.getSimilarity(i,j);
					float dissim=0;
					// A NaN similarity becomes dissimilarity 0, the same as similarity 0.
					if( !Float.isNaN(sim))
						dissim=sim*-1;
					dissims[i][j]=dissim;
				}			
				nodes[i]=newNode;
			}
	 
		    // One slot per item, but only size-1 merges happen, so the last slot is never written
		    // and stays 0.
		    if (trackSilhouettes)
		    	silhouettes = new float[nodes.length];

			int move = 0;
			while( numOfFreeNodes > 1 )
			{
				float minDissim = Float.POSITIVE_INFINITY;
				int minDissimNode1 = -1;
				int minDissimNode2 = -1;
				// Only the upper triangle of active clusters is scanned; strict < keeps the first
				// pair found on ties.
				for(int i=0; i < size; i++)
				{
					if (!usedCells[i]) continue;
					for(int j=i + 1; j < size; j++)
					{
						if (!usedCells[j]) continue;
						if (dissims[i][j] < minDissim)
						{
							minDissim = dissims[i][j];
							minDissimNode1 = i;
							minDissimNode2 = j;
						}
					}
				}
			    // No pair is found when every remaining distance is +infinity or NaN; resTree is
			    // then left unset.
			    if ((minDissimNode1 == -1) || (minDissimNode2 == -1))
			        return false;
	  
				merge(minDissimNode1, minDissimNode2);
				
			    if (trackSilhouettes)
			    {
			    	silhouettes[move++] = computeSilhouette();
			    }
			}
								
		    // An empty matrix has no root.
		    if ((nodes.length == 0) || (nodes[0] == null))
		        return false;
		    
		    resTree = nodes[0];
		    
		      // handle the dis of the leaf elements -> create order for them
		    process(resTree, resTree.getLeftRightDis());
		    
			return true;
	   }
	
	   private void process(TreeNode node, float inRootLeftRightDis)
	   {
		   float nodeX, nodeY;
		     if (node.isLeaf())
		     {
		       // order lists the leaves' matrix indices in left-to-right dendrogram order; x is
		       // the 1-based position.
		       order[orderPos++] = _simMat.getIndex(node.getValue());
		       nodeX = orderPos;
		       nodeY = 0;
		     }
		     else
		     {
		       process(node.getLeft(), inRootLeftRightDis);
		       process(node.getRight(), inRootLeftRightDis);
		       Point2D.Float leftPos = node.getLeft().getRelativePos();
		       Point2D.Float rightPos = node.getRight().getRelativePos();
		       nodeX = (leftPos.x + rightPos.x) / 2;
		       // Heights are scaled by the root's merge distance plus one, and EPSILON avoids
		       // dividing by zero when that distance is -1. Root -0.2 and node -0.6 give
		       // 0.4/0.8=0.5.
		       float range = inRootLeftRightDis + 1;
		       if (range == 0)
		         range = EPSILON;
		       nodeY = (node.getLeftRightDis() + 1) / range;
		     }
		     node.setRelativePos(new Point2D.Float(nodeX, nodeY));
	   }

	   /**
	    * Assumes that this.nodes is an array of active clusters.
	    * @return the silhouette coefficient of this dendrogram.
	    */
	  public float computeSilhouette()
	  {
		  // Each active cluster contributes its leaf values. The arrays from
		  // getAverageSimilarities are indexed in the same order as these leaves.
		  ArrayList nodeList = new ArrayList();
		  for(int k = 0; k < nodes.length; k++)
		  {
			  if (usedCells[k] == true)
			  {
				  TreeNode node = nodes[k];
				  AbstractList leaves = getLeaves(node);
				  nodeList.add(leaves);
			  }
		  }
		  
		  // With a single active cluster there is no other cluster to compare against.
		  if (nodeList.size() < 2)
		  {
			  return 0F;
		  }
		  float csSum = 0;
		 
		  for(int i = 0; i < nodeList.size(); i++)
		  {
			  AbstractList leaves1 = (AbstractList)nodeList.get(i);
			  float[] bs = new float[leaves1.size()];
			  for(int k = 0; k < bs.length; k++)
			  {
				  bs[k] = Float.NEGATIVE_INFINITY;
			  }
			  for(int j = 0; j < nodeList.size(); j++)
			  {
				  if (i == j)
					  continue;
				  AbstractList leaves2 = (AbstractList)nodeList.get(j);
				  float[] temp = _simMat.getAverageSimilarities(leaves1, leaves2);
				  for(int k = 0; k < bs.length; k++)
				  {
					  if (temp[k] > bs[k])
						  bs[k] = temp[k];
				  }
			  }
			  // For each leaf, b is its highest average similarity to another cluster and a its
			  // average similarity within its own cluster; a NaN a counts as 0.
			  float[] as = _simMat.getAverageSimilarities(leaves1);
			  for(int k = 0; k < as.length; k++)
			  {
				  if (Float.isNaN(as[k]))
					  as[k] = 0;
				  csSum += (bs[k] - as[k]) / ((bs[k] > as[k]) ? bs[k] : as[k]);
			  }
		  }
		  // nodes.length is the item count and the active clusters cover every item, so this is
		  // the mean over items. The sign flip turns (b-a) into (a-b) because higher similarity
		  // means closer.
		  return -(csSum / nodes.length);
	  }

	   private AbstractList getLeaves(TreeNode node)
	   {
		   AbstractList outList = new ArrayList();
		   getLeaves(node, outList);
		   return outList;
	   }
	   
	   private void getLeaves(TreeNode node, AbstractList list)
	   {
		   // Leaf values are collected left to right.
		   if (node.isLeaf())
		   {
			   list.add(node.getValue());
			   return;
		   }
		   if (node.getLeft() != null)
			   getLeaves(node.getLeft(), list);
		   if (node.getRight() != null)
			   getLeaves(node.getRight(), list);
	   }
}
