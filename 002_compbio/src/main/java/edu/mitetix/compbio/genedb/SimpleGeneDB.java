package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.species.Species;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/***
 * Simple implementation of GeneDB type interface for arbitrary set 
 * of genes or proteins.
 * 
 *
 */
public class SimpleGeneDB extends GeneUniverseDB  {
	
	Species species = null;
	
	public SimpleGeneDB(Species species) {
		this.species = species;
	}
	
	/**
	 * Each map key becomes both the key and the identifier of an entry, with the map value as its
	 * name and an empty description.
	 */
	public SimpleGeneDB(Species species, Map<String,String> id2name) {
		this.species = species;
		for(String id: id2name.keySet()) {
			_genes.put(id,new SimpleGeneEntry(id,id2name.get(id),""));
		}
	}
	
	/** Removes all genes. */
	public void clear() {
		_genes.clear();
	}
		
	/** Retrieves the species of the vocabulary. */
	public Species getSpecies() {
		return species;
	}
		
	/** 
	 * Returns true if chromosome information is available. 
	 */
	public boolean hasChromInfo() {
		return false;
	}
		
	/** 
	 * Returns true if chromosome arm information is available. 
	 */
	public boolean hasArmInfo() {
		return false;
	}
	
	/** Get accessions of vocabulary items/chosen objects. */
	public Set<String> getDatabaseAccessions() {
		return _genes.keySet();
	}
	
	/**
	 * Writes one tab-separated line per gene: index, name, identifier, e.g. "0\t-\tABC1". Entries
	 * with an empty identifier are skipped without using up an index, so numbering stays
	 * contiguous from 0. An empty name is written as "-". Write errors go to standard error and
	 * are not rethrown.
	 */
	public void writeVarob(String filename) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
			int count = 0;
			for(String id: _genes.keySet()) {
				GeneDBEntry vue = getEntry(id);
				if(vue.getIdentifier().equals("")) continue;
				bw.write(String.valueOf(count++) + "\t");
				if(vue.getName().equals(""))
					bw.write("-\t");
				else
					bw.write(String.valueOf(vue.getName()) + "\t");
				bw.write(String.valueOf(vue.getIdentifier()) + "\n");
			}
			bw.close();
		}catch(IOException exp) {
			System.err.println("Error writing " + filename);
		}
	}
		
	/** 
	 * Returns true if band information is available. 
	 */
	public boolean hasBandInfo() {
		return false;
	}

	@Override
	public SimpleAnnotationDB generateLocationDB(boolean chromosome,
			boolean chromArm, boolean chromosomeBands) { 
		// No location data is kept, so callers get null here.
		return null;
	}
}
