/*
 * Scores each module by GOSimilarityAnalysis.getAverageSimilarity over its node identifiers and
 * reports the mean over all modules as one float result. As a side effect, each module's own score
 * is stored on it under the attribute "Lord Similarity".
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.annot.go.GOSimilarityAnalysis;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.eval.results.EvaluationResult;
import edu.mitetix.compbio.interaction.eval.results.FloatEvaluationResult;

import java.util.Iterator;

public class GOSimilarityEvaluator implements SubsetManagerEvaluator {

    public static final String AVERAGE_LORD_SIMILARITY = "Average Lord Similarity";

    private GOSimilarityAnalysis _simAna = null;
    
    public GOSimilarityEvaluator(GOSimilarityAnalysis simAna){
        _simAna = simAna;        
    }

    @Override
    public String [] getFloatCategories() {
        return new String [] {AVERAGE_LORD_SIMILARITY};
    }
    
    @Override
    public String getShortName(){
        return "go_similarity";
    }
    
    @Override
    public EvaluationResult [] evaluate (ModuleSet sets){
        float distSum = 0f;
        for (Iterator iterator = sets.getModules().iterator(); iterator.hasNext();) {
            Module module = (Module) iterator.next();
            float score = _simAna.getAverageSimilarity( module.getNodeIdentifiers() );
            distSum +=score;
            module.setAttribute("Lord Similarity", score);
            
        }
        // Divides by sets.size(); with no modules this is 0f/0, giving NaN.
        return new EvaluationResult [] {new FloatEvaluationResult(AVERAGE_LORD_SIMILARITY, distSum / sets.size() )};
        
    }
}
