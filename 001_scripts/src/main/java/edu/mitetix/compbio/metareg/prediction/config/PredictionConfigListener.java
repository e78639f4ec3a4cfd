/*
 * Callback contract for changes to a PredictionConfig: one method each for an added or removed
 * condition, observed variable or predicted variable, plus one for parameter changes.
 */
package edu.mitetix.compbio.metareg.prediction.config;

/**
 * Listens to PredictionConfig events
 * 
 */
public interface PredictionConfigListener {
    void conditionAdded(PredictionConfigEvent ce);
    void conditionRemoved(PredictionConfigEvent ce);
    void observedAdded(PredictionConfigEvent ce);
    void observedRemoved(PredictionConfigEvent ce);
    void predictedAdded(PredictionConfigEvent ce);
    void predictedRemoved(PredictionConfigEvent ce);
    
    //Params changed
    void parametersChanged(PredictionConfigEvent ce);
}
