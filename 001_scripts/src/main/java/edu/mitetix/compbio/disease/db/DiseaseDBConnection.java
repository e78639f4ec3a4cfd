package edu.mitetix.compbio.disease.db;

import edu.mitetix.compbio.disease.db.query.DiseaseDBQuery;
import edu.mitetix.compbio.disease.update.DiseaseDBUpdate;
import edu.mitetix.compbio.disease.update.DiseaseDBUpdateException;

/**
 * A valid connection allows queries and updates. Failed updates report through
 * DiseaseDBUpdateException, while queries declare no checked exception.
 */
interface DiseaseDBConnection {

	/**
	 * indicate whether connection is valid
	 * a valid connection allows to perform queries and updates
	 */
	public boolean isValid();

	/**
	 * execute a query 
	 */
	public void execute(DiseaseDBQuery ddbq);

	/**
	 * execute an update on the database
	 */
	public void execute(DiseaseDBUpdate ddbu) throws DiseaseDBUpdateException;

}
