package edu.mitetix.compbio.util.kdtree;

import edu.mitetix.compbio.ds.MatrixData;

/**
 * A node covers one contiguous range of the shared index array. A leaf holds exactly one row. An
 * inner node keeps the point count and the coordinate sums over every row beneath it.
 */
public class KDNode {
	protected float[] key = null;
	protected int keyIndex;

	public int getKeyIndex() {
		return keyIndex;
	}

	public KDNode getLeft() {
		return left;
	}

	public KDNode getRight() {
		return right;
	}

	public float[] getKey() {
		return key;
	}

	protected Split split = null; // split attributes

	protected HRect boundingRec = null;
	protected int numPoints; // number of points under this node
	protected float[] sumOfPoints;
	protected float sumOfSquares;

	public HRect getBoundingRec() {
		return boundingRec;
	}

	public int getNumPoints() {
		return numPoints;
	}

	public float[] getSumOfPoints() {
		return sumOfPoints;
	}

	protected void setSumOfPoints(float[] sumOfPoints) {
		this.sumOfPoints = sumOfPoints;
	}

	public float getSumOfSquares() {
		return sumOfSquares;
	}

	protected void setSumOfSquares(float sumOfSquares) {
		this.sumOfSquares = sumOfSquares;
	}

	protected KDNode left = null;
	protected KDNode right = null;

	KDNode(MatrixData matrix, int[] splitingArray,
			int lowIndexInSplitArray, int highIndexInSplitArray, HRect boundingRect) {

		int dim = matrix.sizeConditions();
		numPoints = highIndexInSplitArray - lowIndexInSplitArray +1;

		/* assign bounding hyperrectangle */
		boundingRec =  boundingRect;

		if ( numPoints == 1) {
			/* leaf: assign key, index, and the sum of squares of its coordinates */
			keyIndex = splitingArray[lowIndexInSplitArray];
			key = matrix.getDataRow(splitingArray[lowIndexInSplitArray]);
			// The leaf shares the row array rather than copying it.
			sumOfPoints = key;

			// the leaf sums are added up the tree, so inner nodes hold the
			// totals over all the points under them
			for (int i=0;i<dim;i++)
				sumOfSquares += key[i]*key[i];

			return;
		}

		/* not a leaf call appropriate routines to build sub-trees */
		calculateSplit(matrix, splitingArray, lowIndexInSplitArray, highIndexInSplitArray);
		/* partition the indexes [lowIndexInSplitArray, highIndexInSplitArray] around the split and build the sub-trees recursively */
		int splitIndex = swapIndexesAccordingToSplit(matrix, splitingArray, lowIndexInSplitArray, highIndexInSplitArray);
		if (splitIndex == -1 || splitIndex == highIndexInSplitArray)
			System.out.println("found a problem in building kdtree there must be a split in internal nodes");
		// HRect clones its arrays, so narrowing the child boxes below leaves the parent box
		// unchanged. The left box ends at split.value and the right box starts there.
		HRect leftRec = new HRect(boundingRect.getMin() , boundingRect.getMax());
		leftRec.getMax()[split.dim] = split.value;
		HRect rightRec = new HRect(boundingRect.getMin() , boundingRect.getMax());
		rightRec.getMin()[split.dim] = split.value;

		// The left child gets [low, splitIndex] and the right child gets [splitIndex+1, high].
		// Both ranges must be non-empty.
		left = new KDNode(matrix, splitingArray, lowIndexInSplitArray , splitIndex, leftRec);
		right = new KDNode(matrix, splitingArray, splitIndex + 1, highIndexInSplitArray, rightRec);

		/* initialize some satistics */
		// Update sum of pos terms
		sumOfPoints = new float[dim];
		float[] rightSum = right.getSumOfPoints();
		float[] leftSum =  left.getSumOfPoints ();
		for (int i=0;i<dim;i++)
			sumOfPoints[i] = leftSum[i] + rightSum[i];
		sumOfSquares = left.getSumOfSquares() + right.getSumOfSquares();


	}

	/**
	 * Reorders splitingArray[low..high] in place so that rows whose split.dim value is at most
	 * split.value come first. Returns the last index of that left part.
	 */
	private   int swapIndexesAccordingToSplit(MatrixData matrix, int [] splitingArray, int low, int high){

		while (true) {
			int i = low;
			int j = high;
			// i stops at the first row above the split, and j stops at the last row at or below it.
			while (i < high && matrix.getDataRow(splitingArray[i])[split.dim] <= split.value)
				i++;
			while (j > low && matrix.getDataRow(splitingArray[j])[split.dim] > split.value)
				j--;
			if ( i < j){
				int temp = splitingArray[i];
				splitingArray[i] = splitingArray[j];
				splitingArray[j] = temp;
				/* base case when we only have 2 indexes and they are getting swithed*/
				if (i+1 == j)
					return i;
				/* base case when we only have 3 indexes and they are getting swithed*/
				if (i+1 == j-1){
					if( matrix.getDataRow(splitingArray[i+1])[split.dim] <= split.value)
						return i+1;
					return i;
				}
				low = i;
				high = j;
				continue;
			}
			// the vectors already lie on one side of the split value
			if (i == low)
				return high;
			if (i == high)
				return high-1;
			// The scans have crossed here, so j is the last index whose row falls at or below the
			// split.
			return j;
		}
	}

	/**
	 * Picks the split dimension and value. Only edges at least 90% as long as the longest one are
	 * tried, each cut at the box midpoint.
	 */
	private  void calculateSplit(MatrixData matrix, int [] splitingArray, int lowIndexInSplitArray, int highIndexInSplitArray) {
		float maxLength = boundingRec.getMaxLength();
		int splitDim = 0;
		float splitValue = 0;
		// Zero means no two-sided candidate has been found yet. Any real score is at least
		// (n+1)/2.
		double maxspead = 0;

		/* consider the edges of the box that are close to the longest one */
		for ( int i = 0;i< matrix.sizeConditions();i++){
			float dimLength = boundingRec.getMax()[i] -  boundingRec.getMin()[i];
			// For example, if the longest edge is 10, only edges of length 9 or more qualify.
			if (dimLength >= .9*maxLength){
				float splitI = (boundingRec.getMax()[i] + boundingRec.getMin()[i])/2;
				float minI = Float.MAX_VALUE;
				float maxI = -Float.MAX_VALUE;
				int rightnumI=0;
				int leftnumI=0;
				for (int j= lowIndexInSplitArray; j<= highIndexInSplitArray; j++){
					float valueij = matrix.getDataRow(splitingArray[j])[i];
					if (valueij > splitI)
						rightnumI++;
					else leftnumI++;
					if ( valueij < minI)
						minI = valueij;
					if ( valueij > maxI)
						maxI = valueij;

				}
				if (leftnumI != 0 && rightnumI != 0 ) {
					float balance = 0;
					if ( (leftnumI >= rightnumI) ) balance =    ( (float) leftnumI/(rightnumI+leftnumI)) ; else  balance =  ( (float) rightnumI/(leftnumI+rightnumI)) ;
					// score that favours balanced splits
					double speadI = (2 - 2*(balance))*(leftnumI+rightnumI)*.25+ .5*(leftnumI+rightnumI);
					if (maxspead < speadI) {
						maxspead = speadI;
						splitDim = i;
						splitValue = splitI;
					}
				} else{
					// If the box midpoint leaves one side empty, fall back to the midpoint of the
					// data's own range. This happens only while no two-sided candidate exists.
					if(maxspead == 0){
						splitDim = i;
						splitValue = (maxI + minI)/2;
					}
				}
			}
		}
		split = new Split( splitDim , splitValue) ;
	}


	/*---------------------------------------------------------------------
    | Routine: printSubTree()
    | Purpose: print the node and then its children
   	---------------------------------------------------------------------*/


	public void printSubTree() {
		printNode();
		if (left != null) {
			System.out.println("Turn Left:");
			left.printSubTree();
		}
		if (right != null) {
			System.out.println("Turn Right:");
			right.printSubTree();
		}
	}
	/*---------------------------------------------------------------------
    | Routine: printNode()
    | Purpose: printNode node
   	---------------------------------------------------------------------*/
	public void printNode() {

		System.out.println("BEGIN NODE");
		System.out.println("\tNumber of points:"+this.numPoints);
		System.out.print("\tHRec: Min=(");
		for ( int i = 0; i < this.boundingRec.getMax().length;i++)
			System.out.print(boundingRec.getMin()[i] + ",");
		System.out.print(") Max=(");
		for ( int i = 0; i < this.boundingRec.getMax().length;i++)
			System.out.print(boundingRec.getMax()[i] + ",");
		System.out.print(") \n");
		if (split != null)
			System.out.println("\tSplit: Dim="+this.split.dim + " Value=" +this.split.value);
		System.out.print("\tsum of points:(");
		for ( int i = 0; i < this.boundingRec.getMax().length;i++)
			System.out.print(this.sumOfPoints[i]+ ",");
		System.out.print(")\n");
		System.out.println("\tsum of squrs:"+this.sumOfSquares);
		if (key != null) {
			System.out.print("\tkey:(");
			for ( int i = 0; i < this.boundingRec.getMax().length;i++)
				System.out.print(this.key[i]+ ",");
			System.out.print(")\n");
			System.out.println("\tkey index:"+ this.keyIndex);

		}





	}



}
