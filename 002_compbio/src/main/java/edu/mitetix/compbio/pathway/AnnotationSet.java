/*
 * Declares a titled, comparable set of gene IDs with an accession. Its genes split into visible
 * and hidden ones: hideGenes takes a float threshold and unhideGenes reverses it. It supports size
 * and membership queries, counting against a given gene collection, and symbol or ID lists.
 */
package edu.mitetix.compbio.pathway;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Set;

public interface AnnotationSet extends Comparable{
	public String getTitle();
	public void setTitle(String title);
	public boolean isEmpty();
	public Set<String> getGenes();
	public Set<String> getHiddenGenes();
	public void setGenes(Set<String> genes);
	public void setHiddenGenes(Set<String> genes);
	public void addGene(String gene);
	public void removeGenes(Collection<String> genes);
	public int size();
	public int size(Collection<String> genes);
	
	public boolean containsGene(String gene);
	
	public AbstractList<String> getGeneSymbols();
	public AbstractList<String> getGeneIds();
	public String toString();
	
	public void unhideGenes();
	
	public void hideGenes(float thres);
	public String getAccession();
	public int countGenesFrom(Collection<String> genes);
}
