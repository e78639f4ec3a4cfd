/*
 * Declares no methods and serves purely as a type.
 */
package edu.mitetix.compbio.disease.db;

public interface DiseaseDBQueryResult {
	
}
