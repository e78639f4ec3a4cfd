package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.SimilarityMatrix;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An abstract class that implements calculations that can be generically
 * performed based on any method the similarity between two entries is 
 * computed. 
 * 
 * This class implements SimilarityAnalysis, and one should inherit from this class
 * rather than directly implementing the SimilarityAnalysis interface.
 *
 */

public abstract class AbstractSimilarityAnalysis implements SimilarityAnalysis {

	
	protected float _avgSim = Float.NaN;
	protected float _totSim = Float.NaN;
	protected float _minSim = Float.NaN;
	protected int _lastCount = 0;
	
	
	/**
	 * A method used to calculate the Average similarity between all of the 
	 * IDs, provided as a Collection, according to the `real` similarity measure
	 * used by the object. 
	 *
	 * @param ids - the collection containing the entries used to calculate the
	 * average similarity.
	 * @return the average similarity as float
	 */
	public float getAverageSimilarity(Collection<String> ids){
		computeSimilarities(ids);
		return _avgSim;
	}
	
	/**
	 * Computes the total (accumulated) proximity of all the entries associated
	 * with the provided IDs, using the `real` similarity metric embedded
	 * in the object.	
	 *
	 * @param ids - the collection of IDs used to calculate the total 
	 * similarity.
	 * @return the total or accumulated proximity (similarity) calculated for
	 * the collection of IDs, using the `real` similarity metric held by the 
	 * object.
	 */
	@Override
	public float getTotalSimilarity(Collection<String> ids){
		computeSimilarities(ids);
		return _totSim;
	}

	
	/**
	 * Considers each unordered pair once (j > i), so 3 ids give 3 pairs. NaN similarities are left
	 * out of the total, minimum and count. With no usable pair, count is 0, the average is NaN and
	 * the minimum stays +Infinity.
	 */
	public void computeSimilarities(Collection<String> ids){
		ArrayList<String> list = new ArrayList<String>(ids);
		_totSim = 0.0f;
		_minSim = Float.POSITIVE_INFINITY;
		
		int count = 0;
		for(int i=0;i<list.size();i++){
			String id1 = list.get(i);
			// Figure out whether the ID exists
			boolean res = setReference(id1);
			
			// An id that cannot be a reference adds no pairs of its own. It is still compared as
			// id2 when an earlier id is the reference.
			if (!res)
				continue;
			
			for(int j=i+1;j<list.size();j++){
				String id2 = list.get(j);
				// The single-argument getSimilarity measures against the id last passed to
				// setReference, so the reference must be set before this inner loop.
				float sim = getSimilarity(id2);
				if (!Float.isNaN(sim)){
					_totSim += sim;
					if(sim<_minSim)
						_minSim = sim;
					count++;	
				}
			}
		}
		
		// Float division: 0/0 gives NaN rather than throwing.
		_avgSim = this._totSim / ((float) count);
		_lastCount = count;
	}
	
	/**
	 * Returns the values from the most recent computeSimilarities call. The same holds for
	 * getMinimumCorrelation.
	 */
	public float getAverageSimilarity(){
		return this._avgSim;
	}

	public float getMinimumSimilairity(Collection<String> ids){
		computeSimilarities(ids);
		return _minSim;
	}

	
	public float getMinimumCorrelation(){
		return _minSim;
	}

	
	
	/**
	 * Computes the similarities between all pairs of the given IDs, 
	 * using the method's measure. 
	 * @param ids
	 * @return a matrix of similarities between the given IDs.
	 */
	@Override
	public float[][] getSimilarities(String ids[]){
		float out[][] = new float[ids.length][];
		
		for(int i=0;i<ids.length;i++){
			out[i] = new float[ids.length];
		}
		
		// Each reference fills both out[i][j] and out[j][i] for j >= i, so the result is
		// symmetric. Later rows can overwrite cells set by earlier ones.
		for(int i=0;i<ids.length;i++){
			out[i][i] = 1.0f;
			boolean res = setReference(ids[i]);
			if (!res){
				for(int j=i;j<ids.length;j++){
					out[j][i] = out[i][j] = Float.NaN;					
				}
			}
			else{
				for(int j=i;j<ids.length;j++){
					out[i][j] = out[j][i] = getSimilarity(ids[j]);
				}
			}
		}
		
		return out;
	}

	@Override
	public float[] getSimilarities(String id1, String ids[]){
		float out[];
		boolean res = setReference(id1);
		
		// Returns null, not an array, when id1 cannot be a reference.
		if (!res) 
			return null;
		
		out = new float[ids.length];
		for (int k = 0; k < ids.length; k++) {
			out[k] = getSimilarity(ids[k]);
		}
		
		return out;
	}

	

	/**
	 * Bins the similarities between the set of IDs, according
	 * to the the similarity metric embedded in the specific implementation of
	 * the SimilarityAnalysis interface.
	 * @param ids - an array of ID strings
	 * @param bins - the number of desired bins
	 * @return the number of similarities falling into each bin
	 */
	public int[] binSimilarities(String ids[],int bins){
		System.out.println("Binning similairities...");
		int out[] = new int[bins];
		for(int i=0;i<bins;i++)
			out[i] = 0;
		
		for(int i=0;i<ids.length;i++){
			boolean res = setReference(ids[i]);
			if(!res)
				continue;
			
			for(int j=i+1;j<ids.length;j++){
				addToBin(out, getSimilarity(ids[j]));
			}
		}
		
		return out;
	}
	
	/**
	 * Counts sim in out, whose length is the number of bins; a NaN sim is not counted.
	 */
	private static void addToBin(int[] out, float sim){
		if(Float.isNaN(sim))
			return;
		int bins = out.length;
		// Maps a similarity in [-1, 1] onto bins. For example, with bins = 10, sim 0.35
		// gives (1.35 / 2) * 10 = 6.75, which is bin 6. Sim 1.0 gives 10, which is clamped
		// to bin 9.
		int bin = (int) ((sim+1)/2*bins);
		if(bin<0)
			bin = 0;
		if(bin>bins-1)
			bin = bins-1;
		out[bin]++;
	}
	
	/**
	 * Needs at least two ids, since indices are redrawn until they differ. Uses the two-argument
	 * getSimilarity, so no reference is set. NaN draws still use up an iteration.
	 */
	public int[] binSampledSimilarities(String[] ids, int bins, int iters){
		System.out.println("Binning similairities...");
		int out[] = new int[bins];
		for(int i=0;i<bins;i++)
			out[i] = 0;
		
		for(int iter=0;iter<iters;iter++){
			int ind1=0;
			int ind2=0;
			// Both indices start at 0, which forces at least one draw.
			while(ind1==ind2){
				ind1 = (int) (Math.random()*ids.length);
				ind2 = (int) (Math.random()*ids.length);
			}
			
			addToBin(out, getSimilarity(ids[ind1],ids[ind2]));
		}
		
		return out;
	}
	
	
	/**
	 * A method used to calculate the Average similarity between to 
	 * collections of IDs, according to the `real` similarity measure
	 * used by the object. 
	 * 
	 * @param ids1 - One of the collections containing the entries used to 
	 * calculate the average similarity, using the `real` metric embedded 
	 * by the object.
	 * @param ids2 - the other collections containing the entries used to 
	 * calculate the average similarity, using the `real` metric embedded 
	 * by the object.
	 * @return the average proximity (similarity) between the two provided
	 * collections of IDs, using the `real` similarity metric held by the 
	 * object.
	 */
	@Override
	public float getAverageSimilarity(Collection<String> ids1,Collection<String> ids2){
		String ids1Arr[] = new String[ids1.size()];
		ids1.toArray(ids1Arr);
		
		String ids2Arr[] = new String[ids2.size()];
		ids2.toArray(ids2Arr);
		
		float sum=0;
		int count = 0;
		// Takes every ordered pair from ids1 x ids2, so ids present in both collections are paired
		// with themselves. Unlike the total, this does not update _lastCount.
		for(int i=0;i<ids1Arr.length;i++){
			boolean res = setReference(ids1Arr[i]);
			if(!res)
				continue;
			
			for(int j=0;j<ids2Arr.length;j++){
				float coef = getSimilarity(ids2Arr[j]);
				if (!Float.isNaN(coef)){
					sum+=coef;
					count++;
				}
			}
		}
		
		// If no pair yields a number, this is 0/0 and gives NaN.
		float mean = sum/count;
		
		return mean;
	}
	
	
	/**
	 * A method used to calculate the total similarity between all of the 
	 * pairs of IDs taken from two collections of IDs, according to the `real` 
	 * similarity measure used by the object. 
	 * 
	 * @param ids1 - One of the collections containing the entries used to 
	 * calculate the total similarity, using the `real` metric embedded 
	 * by the object.
	 * @param ids2 - the other collections containing the entries used to 
	 * calculate the total similarity, using the `real` metric embedded 
	 * by the object.
	 * @return the total proximity (similarity) between the two provided
	 * collections of IDs, using the `real` similarity metric held by the 
	 * object.
	 */
	public float getTotalSimilarity(Collection<String> ids1,Collection<String> ids2){
		String ids1Arr[] = new String[ids1.size()];
		ids1.toArray(ids1Arr);
		
		String ids2Arr[] = new String[ids2.size()];
		ids2.toArray(ids2Arr);
		
		float sum=0;
		int count = 0;
		for(int i=0;i<ids1Arr.length;i++){
			boolean res = setReference(ids1Arr[i]);
			if(!res)
				continue;
			
			for(int j=0;j<ids2Arr.length;j++){
				float coef = getSimilarity(ids2Arr[j]);
				if (!Float.isNaN(coef)){
					sum+=coef;
					count++;
				}
			}
		}

		// Lets getLastCount report how many pairs went into this sum.
		_lastCount = count;
		
		return sum;
	}
	 
	@Override
	public int getLastCount(){
		return _lastCount;
	}


	
	public int countSimilaritiesAbove(String[] ids, float threshold) {
		int count=0;
		float sims[][] = getSimilarities(ids);
		for(int i=0;i<ids.length;i++){
			for(int j=i+1;j<ids.length;j++){
				// Comparisons with NaN are false, so pairs with no similarity are never counted.
				if(sims[i][j]>threshold)
					count++;
			}
		}
		return count;
	}
	
	@Override
	public SimilarityMatrix<String> getSimilarityMatrix(Collection<String> ids){
		String[] idsArr = new String[ids.size()]; 
		ids.toArray(idsArr);
		
		float dists[][] = getSimilarities(idsArr);
		SimilarityMatrix<String> out = new SimilarityMatrix<String>(idsArr, dists);
		
		return out;
	}
}
