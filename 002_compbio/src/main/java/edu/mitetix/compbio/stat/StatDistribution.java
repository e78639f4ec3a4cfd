package edu.mitetix.compbio.stat;


public abstract class StatDistribution {

    // ToDo: best idea would be to make this based on local value of x (for slower-changing distributions)
    public static final double EPSILON = 1E-8;

    protected static final int MANY_DRAWS_SIZE = 1000000;

    /**
     * Fraction of draws <= x. Needs manyDraws sorted ascending. It returns EPSILON instead of 0
     * when x is below every draw.
     */
    protected double approxPhi(double x, double[] manyDraws){
        int i=0;
        for (;i<manyDraws.length && manyDraws[i]<=x; i++);
        if(i==0) return EPSILON;
        else return (double)i/(double)manyDraws.length;
    }

    public static double approxInvPhi(double x, double[] manyDraws){
        // ToDO: can be improved to also take precision as argument...
        if (x<0 || x>1) throw new IllegalStateException("ApproxInvPhi - illegal probability value");
        // With 1,000,000 draws, x=0.5 gives both indices as 500000. x=1 makes floor equal the
        // length, which is handled by returning the last draw.
        int ceilIndex = (int)Math.ceil(x*manyDraws.length);
        int floorIndex = (int)Math.floor(x*manyDraws.length);
        if(floorIndex==manyDraws.length) return manyDraws[manyDraws.length-1];
        else if(ceilIndex==manyDraws.length) return manyDraws[floorIndex];
        else    return (manyDraws[floorIndex] + manyDraws[ceilIndex])/2.0;
    }

    abstract public double calcLDensity(double x);
    abstract public double calcF(double x);
    abstract public double approxPhi(double x);
    abstract public double approxInvPhi(double prob);
    abstract public double draw();

    abstract public double getExp();
    abstract public double getStd();
}
