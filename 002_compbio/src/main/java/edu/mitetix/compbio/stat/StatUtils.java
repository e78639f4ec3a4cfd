/*
 * Provides static statistics helpers: binomial coefficients and factorials in long arithmetic,
 * Spearman correlation with a p-value from betai, an empirical p-value, Fisher's exact test on a
 * 2x2 table, and the phi coefficient. fisherExactTest builds a log-factorial table once per call
 * and passes it to fisherSub for each table probability, and the int constants select the tail.
 */
package edu.mitetix.compbio.stat;

import edu.mitetix.compbio.util.specialFunctions;

public class StatUtils {

    public static final int PHI_COEFFICIENT=1;
    public static final int FISHER_1TAILED=2;
    public static final int FISHER_2TAILED=4;

    public static long computeChoose(int n, int m) {
        // The loop runs n-max steps, giving C(n, min(m, n-m)).
        int max = m>n-m?m:n-m;
        long c1 = 1;
        for(int k=n;k>max;k--){
            // After j steps c1 equals C(n,j), so each division is exact. For n=5 and m=2, the
            // steps give 5 and then 5*4/2=10. Because the multiply comes before the divide, c1*k
            // must fit in a long.
            c1 = c1 * (long) k / (n - k + 1);
        }
        return c1;
    }

    /**
     * The product fits a long only up to n=20; n below 2 returns 1.
     */
    public static long computeFactorial(int n) {
        long out = 1;
        for(int k=2;k<=n;k++){
            out*=(long) k;
        }
        return out;
    }

    public static double[] calculateSpearman(float[] ranks1, float[] ranks2) {
        double[] results = new double[2];
        // Only the first min(length) entries are compared.
        float N = Math.min(ranks1.length, ranks2.length);
        // Sum: d_i^2
        float d = 0;
        for(int i=0; i<N; i++) {
            float delta = ranks1[i] - ranks2[i];
            d += delta*delta;
        }
        // Spearman coefficient
        float cor = 1f - 6f*d / (N*(N*N-1f));
        // P-value
        float fac = (1f+cor)*(1f-cor);
        // When cor is ±1, fac is 0 and t is infinite, so the betai argument df/(df+t*t) becomes 0.
        float t = cor * (float) Math.sqrt((N-2.0)/fac);
        float df = N-2f;
        specialFunctions sf = new specialFunctions();
        double pv = sf.betai(0.5f*df,0.5d,df/(df+t*t));
        // The returned array holds the coefficient at index 0 and the p-value at index 1.
        results[0] = cor;
        results[1] = pv;
        return results;
    }

    /**
     * Ties add half to each side. Counts are divided by iters, not by vals.length.
     */
    public static float calculateEmpiricPval(float val, float[] vals, int iters, int checkSide){
        float above=0,below=0;
        for (float f : vals){
            if (f>val) above++;
            else if (f<val) below++;
            // For val=2, vals {1,2,3,4} and iters 4, above is 2.5 and below is 1.5. With checkSide
            // 3 the result is below/4=0.375.
            if (f==val){
                above+=0.5f;
                below+=0.5f;
            }
        }

        // checkSide 1: one-sided; 3: one-sided on the smaller side if possible
        if ((checkSide==1) ||
                ((checkSide==3) && (above<below)))
            return above/iters;
        else
            return below/iters;
    }

    public static double fisherExactTest(int a, int b, int c, int d, int test) {
        int i;
        double[] logFactorial = null;

        // The table covers indices up to a+b+c+d, which fisherSub needs for the grand total.
        int maxFact = 2 * (a + b + c + d);
        logFactorial = new double[maxFact + 1];
        logFactorial[0] = 0;
        for(i=1;i<=maxFact;i++){
            logFactorial[i] = logFactorial[i-1] + Math.log(i);
        }
        // Check which direction the test is computed
        if(a*d > b*c){
            a += b; b = a - b; a -= b;
            c += d; d = c - d; c -= d;
        }
        if(a>d){a=a+d; d=a-d; a=a-d;}
        if(b>c){b=b+c; c=b-c; b=b-c;}

        // Compute the probability
        double p_sum = 0;

        int a_org = a;
        double p = fisherSub(a, b, c, d, logFactorial);
        double p_1 = p;

        // Keeping the margins fixed, each step lowers a and d and raises b and c, summing the
        // probability of every table from the observed one down to a=0.
        while(a >= 0){
            p_sum += p;
            if(a == 0){
                break;
            }
            a--;
            b++;
            c++;
            d--;
            p = fisherSub(a, b, c, d, logFactorial);
        }
        if(test == FISHER_1TAILED){
            return(p_sum);
        }
        // This jumps to the opposite extreme, b=0, and adds tables whose probability is below the
        // observed table's p_1, stepping back toward the original a.
        a = b; b = 0; c -= a; d += a;
        p = fisherSub(a, b, c, d, logFactorial);
        while( (p < p_1) && a != a_org){
            p_sum += p;
            a--;
            b++;
            c++;
            d--;
            p = fisherSub(a, b, c, d, logFactorial);
        }
        return(p_sum);
    }

    /**
     * Gives the hypergeometric probability of the table, computed from log factorials to avoid
     * overflow.
     */
    private static double fisherSub(int a, int b, int c, int d, double[] logFactorial){
        return(Math.exp(logFactorial[a+b]
                + logFactorial[c+d]
                + logFactorial[a+c]
                + logFactorial[b+d]
                - logFactorial[a+b+c+d]
                - logFactorial[a]
                - logFactorial[b]
                - logFactorial[c]
                - logFactorial[d]));
    }

    public static double phi(int a, int b, int c, int d) {
        // The cast applies to (a+b) only, so the margin product is taken in double; a zero margin
        // divides by zero.
        double phi = ((double) a*d - (double) b*c) / Math.sqrt((double) (a+b) * (c+d) * (a+c) * (b+d));
        return(phi);
    }

}
