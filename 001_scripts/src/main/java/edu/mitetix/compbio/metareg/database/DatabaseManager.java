package edu.mitetix.compbio.metareg.database;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.species.Species;

import java.io.IOException;

import scripts.SysbioSystem;

public class DatabaseManager {
	private Species _loadedSpecies = null;  
	private GeneDB _loadedVarUniverse = null;
	  
	public GeneDB getVarUniverse(Species species) {
		// A null species also takes this path. Each call builds a new SGD database and does not
		// cache it.
		if (species == null || species.getTaxaID() == 4932) {
			try {
				// Yeast is Hard-coded by default
				return new SGDGeneDB(SysbioSystem.getRoot());
			} catch (IOException exp) {
				System.err.println("Error loading SGD database...");
				exp.printStackTrace();
			}
		}

		// Check if that species gene-universe was-loaded already 
		if (species == _loadedSpecies)
			return _loadedVarUniverse;
		
		// Construct the new var-universe 
		_loadedVarUniverse = new NCBIGeneDB(species);
		_loadedSpecies = species;
		
		return _loadedVarUniverse;
	}
}
