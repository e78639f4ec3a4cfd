/*
 * Models a normal distribution with a mean and a standard deviation, giving density, log density,
 * random draws, an erfc-based CDF approximation, and an inverse CDF read from a sorted sample.
 * Each setter recomputes cached density constants through calcEvalParts, which throws for a
 * non-positive std. All instances share the static sample and Random, and approxInvPhi throws
 * until drawMany or initMany has filled the sample.
 */
package edu.mitetix.compbio.stat;

import java.util.Arrays;
import java.util.Random;

public class NormalDistribution extends StatDistribution {
    /***********************************************/
    /********			STATICS			********/
    /***********************************************/
    static double[] m_manyDraws = {}; // size of m_manyDraws ~= 1M once drawn
    static protected Random _random = new Random();

    private double _exp;
    private double _std;

    /**
     * These are cached by calcEvalParts so that density evaluation avoids repeated sqrt, log and
     * pow calls.
     */
    private double _sqrt2PiStd;
    private double _logSqrt2PiStd;
    private double _2StdSq;

    public NormalDistribution(double exp, double std){init(exp,std);}
    public void init(double exp, double std){
        _exp = exp;
        _std = std;
        calcEvalParts();
    }


    public void initExp(double exp){
        _exp = exp;
        calcEvalParts();
    }
    public void initStd(double std){
        _std = std;
        calcEvalParts();
    }

    /**
     * Applies a Chebyshev fit on |x| and uses erfc(-x)=2-erfc(x) for negative x. The float cast
     * limits the result to single precision.
     */
    private double erfc(double x)  {
        //complementary error function, Chebyshev fitting formula
        double z;
        z=Math.abs(x);
        double t=1.0 / (1.0 + 0.5 * z);
        double ans=t * Math.exp(-z * z - 1.26551223f + t * (1.00002368f +
            t * (0.37409196f + t * (0.09678418f + t * (-0.18628806f +
            t * (0.27886807f + t * (-1.13520398f + t * (1.48851587f +
            t * (-0.82215223f + t * 0.17087277f)))))))));
        return (float)(x >= 0.0 ? ans : 2.0 - ans);
    }

    static void initMany(){
        drawMany();// initialize m_manyDraws
    }

    public double getExp(){return _exp;}
    public double getStd(){return _std;}

    /** Approximates the cumulative distribution function using erfc. */
    public double approxPhi(double x){
        // Standardizes x. For example, with mean 1, std 2 and x=3, y=1 and the result is
        // 1-erfc(0.7071)/2, about 0.8413.
        double y = (x-_exp)/_std;

        if (y==0) return 0.5;
        if (y>0) return 1-erfc(y/Math.sqrt(2))/2;
        else     return erfc(-y/Math.sqrt(2))/2;
    }


    /** Approximates the inverse cumulative distribution function from the sorted standard normal draws. */
    public double approxInvPhi(double prob){
        if (m_manyDraws.length==0) throw new IllegalStateException("approxInvPhi m_manyDraws is empty");
        // Scales the standard-normal quantile into this distribution by multiplying by std and
        // adding the mean.
        return StatDistribution.approxInvPhi(prob,m_manyDraws)*_std + _exp;
    }

    public double draw(){return _random.nextGaussian()*_std + _exp;}

    public static void drawMany(){
        m_manyDraws = new double[MANY_DRAWS_SIZE];
        for(int i=0; i<MANY_DRAWS_SIZE; i++)
            m_manyDraws[i] = _random.nextGaussian();
        // Sorting is what lets StatDistribution.approxInvPhi read quantiles by index.
        Arrays.sort(m_manyDraws);
    }

    protected void calcEvalParts(){
        if (_std<=0) throw new IllegalStateException("calcEvalParts - std must be positive");
        _sqrt2PiStd = Math.sqrt(2*Math.PI)*_std;
        _logSqrt2PiStd = Math.log(Math.sqrt(2*Math.PI)*_std);
        _2StdSq = 2*Math.pow(_std,2);
    }
    // density funcion = p(x) = 1/ (sqrt(2*PI)*std) * exp[ -(x-m)^2/2std^2 ]
    // log p(x) = - log(sqrt(2*PI)*std) - [ (x-m)^2 / 2std^2 ]
    public double calcLDensity(double x){return -_logSqrt2PiStd - Math.pow(_exp-x,2)/_2StdSq;}
    /**
     * This is the normal density, using the constants cached by calcEvalParts.
     */
    public double calcF(double x){return Math.exp( - (x-_exp)*(x-_exp) / _2StdSq ) / _sqrt2PiStd;}

    public String toString() {
        return "Normal Distribution - ("+_exp+","+_std+")";
    }
}
