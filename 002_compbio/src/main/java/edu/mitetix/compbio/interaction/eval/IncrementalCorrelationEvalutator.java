/*
 * Measures co-expression of a node list as average pairwise correlation from a
 * CorrelationAnalysis. evaluate(nodes, size) caches, per prefix length, the average and its pair
 * count, so adding one node costs only its correlations with earlier nodes. The cache is keyed by
 * position alone, so init() must be called whenever earlier nodes change, or stale averages get
 * extended.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class IncrementalCorrelationEvalutator implements SubgraphEvaluator {

    private CorrelationAnalysis _ca = null;
    /**
     * Scratch list shared by calls on this instance, cleared before each full recomputation.
     */
    private ArrayList tempIds = new ArrayList();
    
    public IncrementalCorrelationEvalutator(CorrelationAnalysis ca){
        _ca = ca;
    }
    
    @Override
    public void init(){
        _corrs = new float [0];
        _counts = new int [0];
    }

    /**
     * Standard evaluation, not incremental.
     * It is not recommended to use this method in an incremental context.
     */
    public float evaluate(Interactor [] nodes, boolean[] mask) {
        ArrayList tempNames = new ArrayList();
        int k;
        for ( k = 0 ; k < mask.length ; k++ ){
            if ( mask[k] ){
                tempNames.add( nodes[k].getIdentifier() );
            }
        }
        return _ca.getAverageSimilarity(tempNames);
    }
    
    public float evaluate(Collection nodes) {
        ArrayList tempNames = new ArrayList();
        for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            Interactor interactor = (Interactor) iterator.next();
            tempNames.add( interactor.getIdentifier());
        }
        
        return _ca.getAverageSimilarity(tempNames);
    }

    /**
     * _corrs[i] is the average over nodes[0..i], NaN when unknown; _counts[i] is its pair count,
     * needed to reweight it.
     */
    private float [] _corrs = new float [0];
    private int []_counts = new int [0];

    /**
     * 
     * Measures the average correlation among the first size nodes, extending the cached
     * value of the first size-1 nodes with the correlations of the last node.
     * If no cached value is available, re-calculates everything and returns the result.
     * Updates the internal cache, so that further calls will be faster.
     */    
    @Override
    public float evaluate(Interactor[] nodes, int size) {

        int i,j;
        
        //resize the cache to the number of nodes, keeping the known values
        
        if ( _corrs.length != nodes.length ){ 
            float [] corrs = new float [nodes.length];
            int [] counts = new int [nodes.length];
            
            i = 0;
            for (i=0; i< corrs.length; i++){
                if ( i > _corrs.length - 1 ){
                    corrs[i]=Float.NaN;
                    counts[i] = 0;
                } else {
                    corrs[i]= _corrs[i];
                    counts[i] = _counts[i];
                }                        
            }
            
            _corrs = corrs;
            _counts = counts;
        }
        
        
        // Full recomputation for one node or an unknown previous prefix; short-circuiting stops
        // size 1 from reading index -1. size must lie between 1 and nodes.length.
        if ( size < 2 || java.lang.Float.isNaN(_corrs[size - 2]) ){
            tempIds.clear();
            for ( j = 0 ; j < size ; j++ ){
                tempIds.add( nodes[j].getIdentifier() );
            }
            _corrs[size - 1] = _ca.getAverageSimilarity(tempIds);
            _counts[size -1] = _ca.getLastCount();
        } else {
            Interactor newInter = nodes[size - 1];
            float sum = 0;
            int count = _counts[size - 2];
            for ( j = 0 ; j < size-1 ; j++ ){
                float coef = _ca.getCorrelation( newInter.getIdentifier(), nodes[j].getIdentifier() );
                
                // NaN fails both comparisons, passes this check and is skipped below.
                if ( coef < -1 || coef > 1 )
                    throw new IllegalStateException ("Illegal Correlation value!");
                if ( !java.lang.Float.isNaN(coef) ){
                    sum += coef;
                    count ++;
                }
            }
            // E.g. average 0.5 over 3 pairs plus new correlations 0.2, 0.8 and NaN gives
            // (1.5+1.0)/5 = 0.5 with count 5. A count of 0 yields NaN, forcing recomputation at
            // the next size.
            _corrs[size - 1] = ((_corrs[size - 2]*_counts[size - 2])+sum)/count;
            _counts[size - 1] = count;
        }
        return _corrs[size - 1];
        
    }

    public float measureDistanceFromAverage( Interactor node, Interactor [] nodes, int size ){
        int j;
        float [] average = null;
        int count = 0;
        int conds = 0;
        // Averages profiles of the first size nodes that have one, sized by the first found.
        for ( j = 0; j < size ; j++ ){
            float [] profile = _ca.getProfile( nodes[j].getIdentifier() );
            if ( profile == null ){
                continue;
            } 
            if ( average == null ){
                average = new float [ profile.length ];
                conds = profile.length;
            }
            for (int i=0; i < conds; i++){
                average[i] += profile[i];
            }
            count++;
        }
        // Runs zero times when no profile exists, so average is not dereferenced before the null
        // check.
        for (int i=0; i < conds; i++){
            average[i] = average[i]/count;
        }

        if ( average == null ){
            return Float.NaN;
        }
        return _ca.getCorrelation( average, node.getIdentifier() );
        
    }
    
    public float evaluate(Interactor node1, Interactor node2) {
        return _ca.getCorrelation( node1.getIdentifier(), node2.getIdentifier());
    }
}
