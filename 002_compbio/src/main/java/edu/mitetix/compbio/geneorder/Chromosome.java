package edu.mitetix.compbio.geneorder;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a single chromosome. Contains the ordered list of genes.
 */
public class Chromosome {
	
	/**
	 * Creates a new chromosome object. 
	 * @param name
	 */
	public Chromosome(String name){
		_name = name;
		_genes = new ArrayList<String>();
		_poses = new ArrayList<GenePositionInfo>();
	}
	
	/**
	 * Returns all windows of given size for this chromosome.
	 * @param winSize
	 * @return
	 */
	public AbstractList<String[]> getAllWindows(int winSize){
		AbstractList<String[]> outList = new ArrayList<String[]>();
		
		// There are size-winSize+1 windows. For example, 5 genes with winSize 3 give 3 windows,
		// and winSize above the gene count gives an empty list.
		for (int k=0; k<_genes.size()-winSize+1; k++){
			String[] window = new String[winSize];
			for (int j=0; j<window.length; j++){
				window[j] = _genes.get(k+j);
			}
			outList.add(window);
		}
		
		return outList;
	}
	
	/**
	 * Removes all genes not contained in given collection and rebuilds all internal data structures.
	 * @param genes
	 */
	public void retainGenes(Collection genes){
		// count is the index of the current gene among the genes kept so far, so the position at
		// that same index is the one removed. The guard covers a position list shorter than the
		// gene list.
		Iterator<String> i = _genes.iterator();
		int count = 0;
		while (i.hasNext()){
			if (!genes.contains(i.next())){
				i.remove();
				// keep the position list aligned with the gene list
				if (count < _poses.size()){
					_poses.remove(count);
				}
			} else {
				count ++;
			}
		}
		// Removal shifts later indices, so the gene-to-index map is rebuilt.
		initGene2Index();
	}
	
	/**
	 * Returns the name of this chromosome
	 * @return
	 */
	public String getName(){
		return _name;
	}
	
	/**
	 * Returns the array of all genes on this chromosome
	 * @return
	 */
	public String[] getGeneArray(){
		String[] arr = new String[_genes.size()];
		_genes.toArray(arr);
		return arr;
	}
	
	/**
	 * Returns all the gens on this chromosome
	 * @return
	 */
	public AbstractList<String> getGenes(){
		// This returns the live list. Edits made through it are not reflected in getIndex until
		// initGene2Index runs.
		return _genes;
	}

	/**
	 * Returns an array of positions for genes on this chromosome
	 * @return
	 */
	public GenePositionInfo[] getPositionArray(){
		GenePositionInfo[] arr = new GenePositionInfo[_poses.size()];
		_poses.toArray(arr);
		return arr;
	}
	
	/**
	 * Returns gene number index
	 * @param index
	 * @return
	 */
	public String getGene(int index){
		return _genes.get(index);
	}
	
	/**
	 * Set positions for genes
	 * @param pos
	 */
	public void setPositions(AbstractList<GenePositionInfo> pos){
		// Nothing here checks that the position list matches the gene list in length or order.
		_poses = pos;
	}
	
	/**
	 * Get gene position by index
	 * @param index
	 * @return
	 */
	public GenePositionInfo getPosition(int index){
		return _poses.get(index);
	}
	
	public String toString(){
		return _name;
	}
	
	/**
	 * Sets the name of this chromosome
	 * @param name
	 */
	public void setName(String name){
		_name = name;
	}
	
	public long getLength(){
		return _length;
	}
	
	public int sizeGenes(){
		return _genes.size();
	}
	
	/**
	 * Genes and positions are appended together so that index i refers to the same gene in both
	 * lists.
	 */
	public void addGene(String gene, GenePositionInfo pos){
		_genes.add(gene);
		_gene2index.put(gene, _genes.size()-1);
		_poses.add(pos);
	}
	
	public void setGenes(AbstractList<String> genes){
		_genes = genes;
		initGene2Index();
	}
	
	/**
	 * Initialize a map from gene names to their indexes in the chromosome
	 */
	public void initGene2Index(){
		int count = 0;
		_gene2index.clear();
		// If a gene name repeats, the map keeps its last index.
		for (String gene:_genes){
			_gene2index.put(gene, count++);
		}
	}
	
	/**
	 * Returns the index of the gene on the chromosome.
	 * Uses gene2index map.
	 * @param gene
	 * @return
	 */
	public int getIndex(String gene){
		// Returns -1 for a gene not on this chromosome.
		Integer ind = _gene2index.get(gene);
		if (ind==null){
			return -1;
		}
		return ind;
	}
	
	private AbstractList<String> _genes = null;
	private AbstractList<GenePositionInfo> _poses = null;
	private long _length = -1;
	private String _name;
	private Map<String, Integer> _gene2index = new HashMap<String, Integer>();
}
