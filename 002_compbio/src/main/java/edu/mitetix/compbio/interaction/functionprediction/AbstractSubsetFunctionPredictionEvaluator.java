/*
 * Base for evaluators that compare predicted functions with known ones and tally results at two
 * levels: function counts summed over proteins, and one verdict per protein. Subclasses feed
 * updateScores once per protein, and resetCounts clears every tally; the getters only read the
 * running totals.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.util.Collection;

public abstract class AbstractSubsetFunctionPredictionEvaluator implements
		SubsetFunctionPredictionEvaluator {

	protected int correctFunctions=0;
	protected int missedFunctions=0;
	protected int mistakenFunctions=0;
	
	protected int allFunctions=0;
	
	protected int correctProteins=0;
	protected int missedProteins=0;
	protected int mistakenProteins=0;
	
	protected int allProteins=0;
	
	protected  AnnotationDB _db=null;
	protected InteractionMap _im=null;
	protected float _proteinFractionCorrect=Float.NaN;
	
	
	public AbstractSubsetFunctionPredictionEvaluator(InteractionMap im, AnnotationDB db){
		this._im=im;
		this._db=db;
	}
	public int getCorrectFunctions() {
		return correctFunctions;
	}

	public int getMistakenFunctions() {
		return mistakenFunctions;
	}

	public int getAllFunctions(){
		return allFunctions;
	}
	
	public int getMissedFunctions() {
		return missedFunctions;
	}
	
	public int getCorrectProteins() {
		return correctProteins;
	}

	public int getMistakenProteins() {
		return mistakenProteins;
	}

	public int getMissedProteins() {
		return missedProteins;
	}
	
	public int getAllProteins(){
		return allProteins;
	}
	
	protected void resetCounts(){
		correctFunctions=0;missedFunctions=0;mistakenFunctions=0;allFunctions=0;
		correctProteins=0;missedProteins=0;allProteins=0;mistakenProteins=0;
	}
	
	/**
	 * Counts the given annotation sets that list the interactor's identifier.
	 */
	protected int countFunctionsForGene(Interactor n, Collection<AnnotationSet> validAnnots){
		int allgene=0;
		for (AnnotationSet valid : validAnnots){
			if (valid.containsGene(n.getIdentifier()))
					allgene++;
		}
		return allgene;
	}

	public void setProteinFractionCorrectPrediction(float thres){
		_proteinFractionCorrect=thres;
	}
	
	/**
	 * missedFunctions grows by knownFunctions minus correct. A protein with known functions but no
	 * predictions is missed. Without a threshold, any correct prediction makes the protein
	 * correct. With a threshold, 2 correct of 3 predicted gives 0.67, which passes a 0.5
	 * threshold.
	 */
	protected void updateScores(int correct, int mistaken, int knownFunctions){
		this.correctFunctions+=correct;
		this.mistakenFunctions+=mistaken;
		this.missedFunctions+=knownFunctions-correct;
		this.allFunctions += knownFunctions;
	
		if (correct+mistaken==0 && knownFunctions >0) missedProteins++;
		else if (Float.isNaN(_proteinFractionCorrect)){
			if (correct>0) this.correctProteins++;
			else this.mistakenProteins++;
		}
		else{
			// If nothing was predicted and nothing is known, this is 0/0 = NaN, which fails the
			// comparison and counts the protein as mistaken.
			float fracCorrect=((float)correct)/(correct+mistaken);
			if (fracCorrect >= _proteinFractionCorrect) this.correctProteins++;
			else mistakenProteins++;
		}
		allProteins++;

	}
	
}
