package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.math.ListCalc;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * categories, pvalues, rawPvalues and enrichmentFactors are parallel lists indexed by category
 * position; gene sets are keyed by category name. The single-field add methods must be called
 * together to keep the lists aligned.
 */
public class EnrichmentResult {

	protected AbstractList<String> categories = new ArrayList<String>();
	protected AbstractList<Double> pvalues = new ArrayList<Double>();
	
	protected AbstractList<Double> rawPvalues = new ArrayList<Double>();
	protected AbstractList<Double> enrichmentFactors = new ArrayList<Double>();
	protected Map<String, Set<String>> geneIds = new HashMap<String, Set<String>>();
	public EnrichmentResult(){
		// do nothing
	}
	/**
	 * enrichmentFactors stays empty here, so getEnrichmentFactor throws on results built this way
	 * and removeEnrichment leaves it untouched. geneMap is copied once per category, and not at all
	 * for an empty array.
	 */
	public EnrichmentResult(String[] categories, double[] pvals, Map<String, Set<String>> geneMap) {
		for(int k=0; k<categories.length; k++){
			this.categories.add(categories[k]);
			this.pvalues.add(pvals[k]);
			this.rawPvalues.add(pvals[k]);
			this.geneIds.putAll(geneMap);
		}
	}
	
  /**
   * Removes the same index from all four lists (enrichmentFactors only when it holds that index);
   * only the first occurrence of a repeated name goes, and unknown names are ignored.
   */
  public void removeEnrichment(String annot){
    int ind = categories.indexOf(annot);
    if(ind < 0){
      return;
    }
    categories.remove(ind);
    pvalues.remove(ind);
    rawPvalues.remove(ind);
    if(ind < enrichmentFactors.size()){
      enrichmentFactors.remove(ind);
    }
    geneIds.remove(annot);
  }
  
  /**
   * Reported and raw p-value are the same value here.
   */
  public void addEnrichment(String annot, double pvalue, double enrichmentFactor, Set<String> geneIds){
    this.categories.add(annot);
    this.pvalues.add(pvalue);
    this.rawPvalues.add(pvalue);
    this.enrichmentFactors.add(enrichmentFactor);
    this.geneIds.put(annot, geneIds);
  }
	
	public EnrichmentResult(String[] categories, double[] pvals, double[] rawPvals, Map<String, Set<String>> geneMap) {
		for(int k=0; k<categories.length; k++){
			this.categories.add(categories[k]);
			this.pvalues.add(pvals[k]);
			this.rawPvalues.add(rawPvals[k]);
			this.geneIds.putAll(geneMap);
		}
	}
	
	public void addEnrichment(String annot, double pvalue, double rawPvalue, double enrichmentFactor, Set<String> geneIds){
		this.categories.add(annot);
		this.pvalues.add(pvalue);
		this.rawPvalues.add(rawPvalue);
		this.enrichmentFactors.add(enrichmentFactor);
		this.geneIds.put(annot, geneIds);
	}
	
	/**
	 * Getters return the live lists; changing them changes this result.
	 */
	public AbstractList<String> getCategories() {
		return categories;
	}

	/**
	 * Replaces by reference; the caller must keep the length matching the other lists.
	 */
	public void setCategories(AbstractList<String> annotations) {
		this.categories = annotations;
	}
	

	public String getCategory(int ind) {
		return categories.get(ind);
	}

    public void addCategory(String annot) {
      this.categories.add(annot);
    }
    
	public AbstractList<Double> getEnrichmentFactors() {
		return enrichmentFactors;
	}
	
	public double getEnrichmentFactor(int ind) {
		return enrichmentFactors.get(ind);
	}

	/**
	 * NaN for an unknown category, whereas the p-value lookups return 1.
	 */
	public double getEnrichmentFactor(String cat) {
		int ind = categories.indexOf(cat);
		if(ind==-1){
			return Double.NaN;
		}
		return getEnrichmentFactor(ind);
	}

	public void addEnrichmentFactor(double enrichFactor) {
		this.enrichmentFactors.add(enrichFactor);
	}

	
	
	public void setEnrichmentFactors(AbstractList<Double> enrichmentFactors) {
		this.enrichmentFactors = enrichmentFactors;
	}

	
	public AbstractList<Double> getPValues() {
		return pvalues;
	}
	
	public double getPValue(int ind) {
		return pvalues.get(ind);
	}

	public void setPValues(AbstractList<Double> pvalues) {
		this.pvalues = pvalues;
	}



	public double getRawPValue(int ind) {
		return rawPvalues.get(ind);
	}
	
	public void addPValue(double pval) {
		pvalues.add(pval);
	}
    
	public void addRawPValue(double pval) {
		rawPvalues.add(pval);
	}

	public Set<String> getGeneIds(String annot) {
		return geneIds.get(annot);
	}
	
	public boolean isEnriched(String category, String geneId){
		Set<String> setIds = geneIds.get(category);
		if(setIds==null){
			return false;
		}
		return setIds.contains(geneId);
	}
	
	/**
	 * The name "Unknown" counts as enriched only when there are no categories at all, even if a
	 * category with that name was added.
	 */
	public boolean isEnriched(String category){
		
		if(category.equals("Unknown")){
			if(categories.size()==0){
				return true;
			}else{
				return false;
			}
		}
		
		for(int k=0; k<categories.size(); k++){
			if(categories.get(k).equals(category)){
				return true;
			}
		}
		return false;
	}

	/**@return The lowest p-value for this result
	 */
	public double getLowestPValue(){
		return ListCalc.getMin(pvalues);
	}

	
	/**@return The lowest raw p-value for this result
	 */
	public double getLowestRawPValue(){
		return ListCalc.getMin(rawPvalues);
	}

	
	/**
	 * Looks up by name, so categories added twice under one name share the gene set put last.
	 */
	public Set<String> getGeneIds(int ind) {
		return geneIds.get(categories.get(ind));
	}

	
	/**@return the p-value of an annotation
     */
	public double getPValue(String cat){
		int ind = categories.indexOf(cat);
		if(ind==-1){
			return 1;
		}
		return getPValue(ind);
	}
	
	/**@return the raw p-value of an annotation
     */
	public double getRawPValue(String cat){
		int ind = categories.indexOf(cat);
		if(ind==-1){
			return 1;
		}
		return getRawPValue(ind);
	}

	/**@return the number of terms in the enrichment result
	 */
	public int sizeCategories() {
		return categories.size();
	}
}
