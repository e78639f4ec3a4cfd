/*
 * Mutable holder of descriptive details for one experiment: several text fields plus a Species.
 * Each field starts as null and is set through a plain setter with no checks. Getters return
 * whatever was last stored, so callers must handle null for any field never set.
 */
package edu.mitetix.compbio.expression;

import edu.mitetix.compbio.species.Species;

public class ExperimentDetails {

	private String _title = null;
	private String _description = null;
	private String _dbID = null;
	private String _dbName = null;
	private String _expType = null;
	private String _platform = null;
	/**
	 * The only field that is not a String; it keeps the Species reference exactly as given.
	 */
	private Species _species = null;
	private String _probeType = null;
	private String _pmid = null;
	
	public String getDbName(){return _dbName;}
	public void setDbName(String dbName){_dbName = dbName;}
	public String getDbID(){return _dbID;}
	public void setDbID(String dbID){_dbID = dbID;}
	public String getExpType(){return _expType;}
	public void setExpType(String expType){_expType = expType;}
	public String getProbeType(){return _probeType;}
	public void setProbeType(String probeType){_probeType = probeType;}
	public Species getSpecies(){return _species;}
	public void setSpecies(Species species){_species = species;}
	public String getTitle(){return _title;}
	public void setTitle(String title){_title = title;}
	public String getDescription(){return _description;}
	public void setDescription(String description){_description = description;}
	public String getPlatform(){return _platform;}
	public void setPlatform(String platform){_platform = platform;}

	public void setPMID(String pmid){_pmid = pmid;}
	public String getPMID(){return _pmid;}

	
}
