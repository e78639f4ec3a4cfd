package edu.mitetix.compbio.interaction.parameters;

/**
 * Base class for distribution
 * 
 * Currently holds if needed a set of values representing
 * the distribution - instead of a function you can call
 * approx() which returns an approximation 
 * 
 */
public abstract class StatDistribution {

	protected static final int MANY_DRAWS_SIZE = 1000000;

	//Defined as the minimum probability
	public static final double EPSILON = 0.00000001;

	/**
	 * Return probability of x being below
	 * or equal to values in manyResults
	 */
	protected double approxPhi( double x, double[] manyDraws ) {
		
		int i;
		// Assumes manyDraws is sorted ascending and counts the leading draws that are <= x. With
		// draws {1,2,3,4} and x 2.5 it returns 2/4.
		for ( i=0;i<manyDraws.length && manyDraws[i] <= x ;i++ );

		// Never returns 0. An x below every draw, or an empty array, gives EPSILON.
		if ( i==0 ) {

			return EPSILON;
		}
		
		return ((double)i) / manyDraws.length;
	}
	
	public static double approxInvPhi( double x, double[] manyDraws ) {
		
		if ( x < 0 || x > 1 ) {
			
			throw new IllegalStateException( "ApproxInvPhi - illegal probability value" );
		}
		
		// Averages the two draws around x*length. With 10 draws and x 0.25, it averages indices 2
		// and 3. With x 1, it returns the last draw.
		int ceilIndex = (int)Math.ceil( x*manyDraws.length );
		int floorIndex = (int)Math.floor( x*manyDraws.length );
		
		if ( floorIndex == manyDraws.length ) {
			
			return manyDraws[manyDraws.length-1];
		} else if ( ceilIndex == manyDraws.length ) {
			
			return manyDraws[floorIndex];
		} else {
			
			return (manyDraws[floorIndex] + manyDraws[ceilIndex]) / 2;
		}
	}

	
	public abstract double calcLDensity( double x );
	public abstract double calcF( double x );

	public abstract double approxPhi( double x );
	public abstract double approxInvPhi( double x );

	public abstract double draw();
	
	public abstract double getExp();
	public abstract double getStd();
	
}
