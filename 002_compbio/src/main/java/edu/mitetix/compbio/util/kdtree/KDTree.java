/*
 * Builds a kd-tree over all rows of a MatrixData, each row a point with sizeConditions
 * coordinates: the constructor computes the bounding box of every row, then passes an index array
 * 0..sizeProbes-1 and that box to the root KDNode, which reorders the indexes as it splits.
 */
package edu.mitetix.compbio.util.kdtree;

import edu.mitetix.compbio.ds.MatrixData;

public class KDTree {

	 //dimentions numbers
	int dim;
	// the root node to the main kd tree
	KDNode root;
	HRect bnd_box;
	private MatrixData matrix;


	public KDTree(MatrixData matrixdata) {
		matrix = matrixdata ;
		dim = matrixdata.sizeConditions();
		// Must run first, since the root is built from bnd_box.
		calculateBndRec();
		int [] splitIndexArray = new int[matrixdata.sizeProbes()];
		for ( int i = 0;i < matrixdata.sizeProbes();i++)
			splitIndexArray[i] = i;
		root = new KDNode( matrixdata, splitIndexArray, 0 , matrixdata.sizeProbes() -1, bnd_box);
	}

	private  void calculateBndRec(){
		float[] minP = new float[dim];
		float[] maxP = new float[dim];
		for (int i = 0;  i< dim; i++){
			float low = matrix.getDataRow(0)[i];
			float high = matrix.getDataRow(0)[i];
			for ( int j = 0; j< matrix.sizeProbes(); j++){
				if (matrix.getDataRow(j)[i] < low)
					low = matrix.getDataRow(j)[i];
				else { if (matrix.getDataRow(j)[i] > high)
					high = matrix.getDataRow(j)[i];
				}
			}
			minP[i] = low;
			maxP[i] = high;
		}
		bnd_box = new HRect(minP, maxP);
	}

	public KDNode getRoot() {
		return root;
	}

	public void print(){
		root.printSubTree();

	}



}
