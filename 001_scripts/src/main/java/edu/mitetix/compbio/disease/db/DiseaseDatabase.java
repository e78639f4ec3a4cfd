/*
 * Stores and reads disease expression studies through one shared database connection held in a
 * static field. connect must run first, because getInstance and every query or update use that
 * connection. Each read builds a query object, passes it to the connection's execute and returns
 * the query's result. Each write goes through doUpdate, which turns a DiseaseDBUpdateException
 * into false; new row IDs come from the update's getGeneratedKey. Callers treat -1 as "not found"
 * or "insert failed", and the composite methods (addStudy, addGeneAccessionConversion,
 * deleteStudy, extractDataMatrix) chain these primitives in a fixed order.
 */
package edu.mitetix.compbio.disease.db;

import edu.mitetix.compbio.disease.db.query.CheckAccessionConversion;
import edu.mitetix.compbio.disease.db.query.ConvertGeneAccession;
import edu.mitetix.compbio.disease.db.query.GetAllAccessionConversions;
import edu.mitetix.compbio.disease.db.query.GetAllAccessionConversionsWithIntermediate;
import edu.mitetix.compbio.disease.db.query.GetAllAvailableAccessionConversions;
import edu.mitetix.compbio.disease.db.query.GetAllAvailablePlatforms;
import edu.mitetix.compbio.disease.db.query.GetAllStudyDetails;
import edu.mitetix.compbio.disease.db.query.GetAllStudyNames;
import edu.mitetix.compbio.disease.db.query.GetGeneAccessionID;
import edu.mitetix.compbio.disease.db.query.GetGeneAccessionName;
import edu.mitetix.compbio.disease.db.query.GetGeneAccessionTypeByName;
import edu.mitetix.compbio.disease.db.query.GetGeneAccessionTypeForPlatform;
import edu.mitetix.compbio.disease.db.query.GetPlatformIDbyGPL;
import edu.mitetix.compbio.disease.db.query.GetProfileDataEntry;
import edu.mitetix.compbio.disease.db.query.GetProfileIDbyName;
import edu.mitetix.compbio.disease.db.query.GetProfileName;
import edu.mitetix.compbio.disease.db.query.GetProfileSubsetTypeID;
import edu.mitetix.compbio.disease.db.query.GetStudyID;
import edu.mitetix.compbio.disease.db.query.GetStudyPlatform;
import edu.mitetix.compbio.disease.db.query.GetStudyProbes;
import edu.mitetix.compbio.disease.db.query.GetStudyProfiles;
import edu.mitetix.compbio.disease.db.query.GetStudySubsets;
import edu.mitetix.compbio.disease.update.AddGeneAccession;
import edu.mitetix.compbio.disease.update.AddGeneAccessionConversion;
import edu.mitetix.compbio.disease.update.AddGeneAccessionType;
import edu.mitetix.compbio.disease.update.AddPlatform;
import edu.mitetix.compbio.disease.update.AddProbeProfileData;
import edu.mitetix.compbio.disease.update.AddProfile;
import edu.mitetix.compbio.disease.update.AddProfileSubset;
import edu.mitetix.compbio.disease.update.AddStudy;
import edu.mitetix.compbio.disease.update.AssociatePlatformWithAccessionType;
import edu.mitetix.compbio.disease.update.AssociateProfileWithSubset;
import edu.mitetix.compbio.disease.update.DeleteProfile;
import edu.mitetix.compbio.disease.update.DeleteProfileData;
import edu.mitetix.compbio.disease.update.DeleteProfileFromSubsets;
import edu.mitetix.compbio.disease.update.DeleteProfileSubset;
import edu.mitetix.compbio.disease.update.DeleteStudy;
import edu.mitetix.compbio.disease.update.DeleteSubsetAssignments;
import edu.mitetix.compbio.disease.update.DiseaseDBUpdate;
import edu.mitetix.compbio.disease.update.DiseaseDBUpdateException;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ExperimentDetails;
import edu.mitetix.compbio.expression.ds.ConditionSubset;
import edu.mitetix.compbio.expression.ds.ConditionSubsetCollection;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DiseaseDatabase {
	/**
	 * The single instance, built by the static block when the class loads; getInstance hands it
	 * out only after a connection exists.
	 */
	private static DiseaseDatabase _database = null;
	
	/**
	 * Shared by every instance, including the one main builds directly. It is null until the first
	 * connect call and replaced by each later call.
	 */
	private static DiseaseDBConnection _dbConnection = null;
	
	static {
		_database = new DiseaseDatabase();
	}
	
    /**
     * Replaces any earlier connection with a new JDBC MySQL one. Query methods dereference this
     * field, so they fail until connect has run.
     */
    public static void connect(String dbUrl, String dbUser, String dbPassword) {
		_dbConnection   = new JDBCMySQLDiseaseDBConnection(dbUrl, dbUser, dbPassword);
    	System.out.println("Connection to database established.");
    }
    
    /**
     * Throws IllegalStateException until connect has been called; after that it always returns the
     * same instance.
     */
    public static synchronized DiseaseDatabase getInstance() {
		if (_dbConnection != null) {
			return _database;
		}
		throw new IllegalStateException("Connection to database not initialized.");
    }
	
	public DatabaseListenersHandler getListenersHandler() {
		return _dbListenersHandler;
	}
    
	public void addDatabaseListener(DatabaseListener dl) {
		_dbListenersHandler.addDatabaseListener(dl);
	}
	
	public void removeDatabaseListener(DatabaseListener dl) {
		_dbListenersHandler.removeDatabaseListener(dl);
	}
	
	/**
	 * Field initializers run before the constructor body whatever their position in the source, so
	 * every instance has a handler before the listener methods can be called.
	 */
	private DatabaseListenersHandler _dbListenersHandler = new DatabaseListenersHandler();
	
	/**
	 * Private, so code outside the class must go through getInstance; main, inside the class,
	 * still builds its own instance.
	 */
	private DiseaseDatabase() {
	}
	
	public String getName() {
		return "Disease Database";
	}
	
	public String getDescription() {
		return getName();
	}
	
	/**
	 * The getters from here on share one pattern: a fresh query object is executed on the shared
	 * connection and its getResult is returned. The object is used once and then dropped.
	 */
	public ArrayList<String> getStudyNames() {
		GetAllStudyNames query = new GetAllStudyNames();
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public ArrayList<String[]> getAllStudyDetails() {
		GetAllStudyDetails query = new GetAllStudyDetails();
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public ArrayList<Integer> getStudyProfiles(int studyID) {
		GetStudyProfiles query = new GetStudyProfiles(studyID);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public int getStudyPlatform(int studyID) {
		GetStudyPlatform query = new GetStudyPlatform(studyID);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public ArrayList<Integer> getStudyProbes(int studyID) {
		GetStudyProbes query = new GetStudyProbes(studyID);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public ArrayList<Integer> getStudySubsets(int studyID) {
		GetStudySubsets query = new GetStudySubsets(studyID);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public int getProfileSubsetTypeID(String type) {
		GetProfileSubsetTypeID query = new GetProfileSubsetTypeID(type);
		_dbConnection.execute(query);
		return query.getResult();
	}

	public String getProfileName(int profileID) {
		GetProfileName query = new GetProfileName(profileID);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public String getGeneAccessionName(int accID) {
		GetGeneAccessionName query = new GetGeneAccessionName(accID);
		_dbConnection.execute(query);
		return query.getResult();
	}

	/**
	 * extractDataMatrix calls this once for every probe and profile pair.
	 */
	public float getProfileDataEntry(int profileID, int probeID) {
		GetProfileDataEntry query = new GetProfileDataEntry(profileID, 
				probeID);
		_dbConnection.execute(query);
		return query.getResult();
	}

	public int getProfileID(String name, int studyID) {
		GetProfileIDbyName query = new GetProfileIDbyName(name, studyID);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public int getGeneAccessionID(String name, int typeID) {
		GetGeneAccessionID query = new GetGeneAccessionID(name, typeID);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public int getPlatformIDbyGPL(String gpl) {
		GetPlatformIDbyGPL query = new GetPlatformIDbyGPL(gpl);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public int getGeneAccessionTypeForPlatform(int platformID) {
		GetGeneAccessionTypeForPlatform query = new GetGeneAccessionTypeForPlatform(platformID);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	public int getGeneAccessionTypeByName(String name) {
		GetGeneAccessionTypeByName query = new GetGeneAccessionTypeByName(name);
		_dbConnection.execute(query);
		return query.getResult();
	}
	
	/**
	 * Returns the new row's generated key, or -1 when doUpdate reports a failure, which matches
	 * the -1 convention the lookups' callers check.
	 */
	public int addGeneAccession(String name, int typeID) {
		AddGeneAccession update = new AddGeneAccession(name, typeID);
		boolean res = doUpdate(update);
		if (!res) {
			return -1;
		}
		return update.getGeneratedKey();
	}
	
	/**
	 * addStudy ignores this return value, so a failed value insert there is only printed.
	 */
	public boolean addProbeProfileData(int gene, int profile, float val) {
		AddProbeProfileData update = new AddProbeProfileData(gene, profile, val);
		return doUpdate(update);
	}
	
	public int addGeneAccessionType(String name) {
		AddGeneAccessionType update = new AddGeneAccessionType(name);
		boolean res = doUpdate(update);
		if (!res) {
			return -1;
		}
		return update.getGeneratedKey();
	}
	
	/**
	 * Loads a study in a fixed order: the study row, one profile per condition, the subsets with
	 * their members, then the probe values. The order matters because profiles need studyID,
	 * membership looks up profiles by name, and values need the profile keys. It returns false at
	 * the first failed write, and rows written before that remain.
	 */
	public boolean addStudy(String studyName, 
			ExperimentDetails expDetails, 
			String filename,
			ExtendedDataMatrix expData, 
			ConditionSubsetCollection csc) {
		// The platform comes from the GPL code in the experiment details. It is stored on the
		// study and also selects the accession type used for the probe rows below.
		int platformID = getPlatformIDbyGPL(expDetails.getPlatform());
		
		// Adding Study
		System.out.println("Adding study...");
		// The species is stored as the string form of its taxa ID.
		AddStudy addScript = new AddStudy(studyName, 
				String.valueOf(expDetails.getSpecies().getTaxaID()), 
				platformID, 
				filename, 
			    expDetails.getPMID());
		if (!doUpdate(addScript)) {
			return false;
		}
		int studyID = addScript.getGeneratedKey();
		
		// Adding profiles
		System.out.println("Adding profiles...");
		// profileIds[k] holds the generated key for condition k, so value j of any data row
		// belongs to profileIds[j].
		int[] profileIds = new int[expData.sizeConditions()];
		for (int k = 0; k < expData.sizeConditions(); k++) {
			AddProfile addProfile = new AddProfile(expData.getConditionTitle(k),
					studyID, k, -1);
			if (!doUpdate(addProfile)) {
				return false;
			}
			profileIds[k] = addProfile.getGeneratedKey();
		}
		
		// Adding subsets
		System.out.println("Adding subsets...");
		for (int k = 0; k < csc.size(); k++) {
			ConditionSubset cs = csc.getSubset(k);
			// A subset whose type name has no ID is skipped with a message instead of aborting the
			// load.
			int typeID = getProfileSubsetTypeID(cs.getType());
			if (typeID != -1) {
				AddProfileSubset addSubset = new AddProfileSubset(
						cs.getDescription(),
						studyID,
						typeID);
				if (!doUpdate(addSubset)) {
					return false;
				}
				int subsetID = addSubset.getGeneratedKey();
				Set<String> cond = cs.getConds();
				for (String profileName : cond) {
					// Membership is resolved by profile name within this study, so it depends on
					// the subset's condition names matching the condition titles inserted above.
					int profileID = getProfileID(profileName, studyID);
					AssociateProfileWithSubset assocProfSubset = 
						new AssociateProfileWithSubset(profileID, subsetID);
					if (!doUpdate(assocProfSubset)) {
						return false;
					}
				}
			} else {
				System.err.println("Unrecognized subset type " + 
						cs.getType());
			}
		}
		
		// Adding probes data
		int accType = getGeneAccessionTypeForPlatform(platformID);
		// Unlike an unknown subset type, a missing accession type aborts the load, but only after
		// the study, profiles and subsets are already written.
		if (accType == -1) {
			System.err.println("Error locating gene accession type");
			return false;
		}
		
		System.out.println("Processing probes...");
		for (int k = 0; k < expData.sizeProbes(); k++) {
			// Prints progress at probes 0, 1000, 2000 and so on.
			if ((k % 1000) == 0) {
				System.out.println(k + "/" + expData.sizeProbes());
			}
			String probe = expData.getProbeId(k);
			// Each probe is looked up as an accession of the platform's type and created the first
			// time it is seen, so studies on the same platform share one accession row per probe.
			int accID = getGeneAccessionID(probe, accType);
			if (accID == -1) { // Gene accession does not exist,
				               // add it
				accID = addGeneAccession(probe, accType);
				if (accID == -1) {
					System.err.println("Error generating gene accession");
					return false;
				}
			}
			
			// Row k holds one value per condition, indexed like profileIds.
			float[] prof = expData.getDataRow(k);
			
			for (int j = 0; j < expData.sizeConditions(); j++) {
				if (Float.isInfinite(prof[j])) { // A missing value gets no row (read back as NaN)
					continue;
				}
				addProbeProfileData(accID, profileIds[j], prof[j]);
			}
		}
		
		return true;
	}

	/**
	 * Maps accessions of the first type to accessions of the second, using columns 0 and 1 of each
	 * query row. It returns null if either type name is unknown. A source that appears in several
	 * rows keeps only the target from its last row, because HashMap.put overwrites.
	 */
	public Map<String, String> extractConversionTable(String typeName1,
			String typeName2) {
		Map<String, String> outMap = new HashMap<String, String>();
		int type1 = getGeneAccessionTypeByName(typeName1);
		if (type1 == -1) {
			System.err.println("Error finding accession type " + typeName1);
			return null;
		}
		int type2 = getGeneAccessionTypeByName(typeName2);
		if (type2 == -1) {
			System.err.println("Error finding accession type " + typeName2);
			return null;
		}
		
		GetAllAccessionConversions query = new GetAllAccessionConversions(
				type1, type2);
		_dbConnection.execute(query);
		for (String[] row : query.getResult()) {
			outMap.put(row[0], row[1]);
		}
		
		return outMap;
	}

	/**
	 * Works like extractConversionTable but chains through an intermediate type; all three type
	 * names must resolve, otherwise it returns null.
	 */
	public Map<String, String> extractIntermediateConversionTable(
			String fromType,
			String interType,
			String toType) {
		Map<String, String> outMap = new HashMap<String, String>();
		int type1 = getGeneAccessionTypeByName(fromType);
		if (type1 == -1) {
			System.err.println("Error finding accession type " + fromType);
			return null;
		}
		int type2 = getGeneAccessionTypeByName(interType);
		if (type2 == -1) {
			System.err.println("Error finding accession type " + interType);
			return null;
		}
		int type3 = getGeneAccessionTypeByName(toType);
		if (type3 == -1) {
			System.err.println("Error finding accession type " + toType);
			return null;
		}
		
		GetAllAccessionConversionsWithIntermediate query =
			new GetAllAccessionConversionsWithIntermediate(
					type1, type2, type3);
		_dbConnection.execute(query);
		for (String[] row : query.getResult()) {
			outMap.put(row[0], row[1]);
		}
		
		return outMap;
	}

	public ArrayList<String[]> getAllAvailableAccessionConversions() {
		GetAllAvailableAccessionConversions query = 
			new GetAllAvailableAccessionConversions();
		_dbConnection.execute(query);
		return query.getResult();
	}

	public ArrayList<String[]> getAllAvailablePlatforms() {
		GetAllAvailablePlatforms query = new GetAllAvailablePlatforms();
		_dbConnection.execute(query);
		return query.getResult();
	}

	public int getStudyID(String name) {
		GetStudyID query = new GetStudyID(name);
		_dbConnection.execute(query);
		return query.getResult();
	}

	/**
	 * Deletes profile from database
	 * @param profileID profile ID
	 * @return true if no errors occurred, false otherwise
	 */
	public boolean deleteProfile(int profileID) {
		// Deleting profile
		DeleteProfile delete1 = new DeleteProfile(profileID);
		// Each step runs only if the one before it succeeded. A failure after the profile row is
		// deleted leaves its data rows or subset links in place.
		if (!doUpdate(delete1)) {
			return false;
		}
		
		// Deleting probe data that was associated with the profile
		DeleteProfileData delete2 = new DeleteProfileData(profileID);
		if (!doUpdate(delete2)) {
			return false;
		}

		// Removing profile from subsets  
		DeleteProfileFromSubsets delete3 = new DeleteProfileFromSubsets(profileID);
		if (!doUpdate(delete3)) {
			return false;
		}

		return true;
	}

	/**
	 * Creates either type if it is missing, then for each source/target pair skips the
	 * placeholders "---", "" and "-", creates any missing accession and inserts a link only when
	 * CheckAccessionConversion finds none. Running it again with the same map therefore adds no
	 * duplicate links.
	 */
	public boolean addGeneAccessionConversion(String name1,
			String name2, Map<String, Set<String>> conv) {
		int type1 = getGeneAccessionTypeByName(name1);
		if (type1 == -1) {
			type1 = addGeneAccessionType(name1);
		}
		int type2 = getGeneAccessionTypeByName(name2);
		if (type2 == -1) {
			type2 = addGeneAccessionType(name2);
		}
		if (type1 == -1 || type2 == -1) {
			return false;
		}
		int count = 0;
		for (String acc1 : conv.keySet()) {
			for (String acc2 : conv.get(acc1)) {
				if (acc2.equals("---") || acc2.equals("") || acc2.equals("-")) {
					continue;
				}
				// The test uses the count before the increment while the message uses it after, so
				// pairs 1, 1001, 2001 and so on print. The total shown is the number of source
				// keys, not the number of pairs.
				if ((count++ % 1000) == 0) {
					System.out.println("Converted: " + count + "/" + conv.size()); 
				}
				int accID1 = getGeneAccessionID(acc1, type1);
				if (accID1 == -1) {
					accID1 = addGeneAccession(acc1, type1);
				}
				int accID2 = getGeneAccessionID(acc2, type2);
				if (accID2 == -1) {
					accID2 = addGeneAccession(acc2, type2);
				}
				if (accID1 == -1 || accID2 == -1) { // An accession could not be added
					continue;
				}
				
				// Checking if pair already exists
				CheckAccessionConversion check = 
					new CheckAccessionConversion(accID1, accID2);
				// This check runs directly on the connection rather than through doUpdate.
				_dbConnection.execute(check);
				if (check.getResult()) {
					continue;
				}
				
				AddGeneAccessionConversion update = 
					new AddGeneAccessionConversion(accID1, accID2);
				doUpdate(update);
			}
		}
		
		// Returns true once both types exist; failed inserts are only printed by doUpdate.
		return true;
	}

	/**
	 * extractDataMatrix treats a null result as "no symbol for this probe".
	 */
	public String convertGeneAccession(String accession, int fromType,
			int toType) {
		ConvertGeneAccession query = 
			new ConvertGeneAccession(accession, fromType, toType);
		_dbConnection.execute(query);
		return query.getResult();
	}

	/**
	 * The platform is added only when its GPL is not found, and the accession type only when its
	 * name is not found. The association insert runs every time both IDs are known.
	 */
	public void addPlatform(String gpl, String description, String probesName) {
		// -1 means no platform with this GPL exists yet.
		int platformID = getPlatformIDbyGPL(gpl);
		if (platformID == -1) { // Platform is not in the database, adding it
			AddPlatform addPlatform = new AddPlatform(gpl, description);
			boolean res = doUpdate(addPlatform);
			if (!res) { // Something went wrong
				return;
			}
			platformID = addPlatform.getGeneratedKey();
		}
		int accessionID = getGeneAccessionTypeByName(probesName);
		if (accessionID == -1) { // Probes type is not in database
			accessionID  = addGeneAccessionType(probesName);
			if (accessionID == -1) { // Something went wrong
				return;
			}
		}
		
		AssociatePlatformWithAccessionType assoc = 
			new AssociatePlatformWithAccessionType(platformID, accessionID);
		// The result is discarded and the method returns void, so a caller cannot tell whether any
		// of the three steps succeeded.
		doUpdate(assoc);
	}

	/**
	 * Extract data matrix for the study specified
	 * @param studyName name of the study
	 * @param symbolName name of the symbol (e.g., GENE_SYMBOL)
	 * @param omitWithoutSymbol if true, probes without the corresponding
	 * symbol will be omitted. This will shorten the data matrix, however,
	 * the corresponding gene accessions will not be available
	 * @return extracted data matrix
	 */
	public ExtendedDataMatrix extractDataMatrix(String studyName,
			String symbolName,
			boolean omitWithoutSymbol) {
		// Builds the matrix one probe at a time. Each probe costs one name lookup, one conversion
		// and one value query per profile. For example, 10,000 probes and 20 profiles take about
		// 10,000 × 22 = 220,000 queries.
		int studyID = getStudyID(studyName);
		ArrayList<Integer> profiles = getStudyProfiles(studyID);
		ArrayList<Integer> probes = getStudyProbes(studyID);
		// Titles follow the order of getStudyProfiles, and prof[k] below uses the same index, so
		// column k's title and values come from the same profile.
		String[] condNames = new String[profiles.size()]; 
		for (int k = 0; k < condNames.length; k++) {
			condNames[k] = getProfileName(profiles.get(k));
		}
		
		int platformID = getStudyPlatform(studyID);
		int probeAccID = getGeneAccessionTypeForPlatform(platformID);
		int destinationID = getGeneAccessionTypeByName(symbolName);
		
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		outMat.setConditionTitles(condNames);
		int count = 0;
		for (int probeID : probes) {
			// The count is printed after it is incremented, so the output reads 1, 101, 201 and so
			// on.
			if (count++ % 100 == 0) {
				System.out.println(count);
			}
			String probe = getGeneAccessionName(probeID);
			String symbol = convertGeneAccession(probe, probeAccID, destinationID);
			if (symbol == null) { // Symbol is not available
				if (omitWithoutSymbol) { // Probe without symbol will be omitted
					continue;
				}
				// An empty symbol keeps the probe's row when omitWithoutSymbol is false.
				symbol = ""; // Adding row without symbol
			}
			
			float[] prof = new float[condNames.length];
			for (int k = 0; k < prof.length; k++) {
				prof[k] = getProfileDataEntry(profiles.get(k), probeID);
			}

			outMat.addRow(probe, symbol, prof);
		}
		
		return outMat;
	}

	/**
	 * Deletes profile subset
	 * @param subsetID profile subset ID
	 * @return true if operation was performed successfully, false otherwise
	 */
	public boolean deleteSubset(int subsetID) {
		// Deleting profile subset
		DeleteProfileSubset delete1 = new DeleteProfileSubset(subsetID);
		// Deletes the subset row first, then its profile assignments, and stops at the first
		// failure.
		if (!doUpdate(delete1)) {
			return false;
		}
		
		// Deleting assignments of profiles to subset
		DeleteSubsetAssignments delete2 = new DeleteSubsetAssignments(subsetID);
		if (!doUpdate(delete2)) {
			return false;
		}

		return true;
	}

	/**
	 * Deletes each profile (its row, data and subset links), then each subset, then the study row.
	 * A null ID list skips that stage, and the first failure returns false with the remaining rows
	 * left in place.
	 */
	public boolean deleteStudy(int studyID) {
		// Deleting profiles
		ArrayList<Integer> profiles = getStudyProfiles(studyID);
		if (profiles != null) {
			for (int profileID : profiles) {
				if (!deleteProfile(profileID)) {
					return false;
				}
			}
		}
		
		// Deleting subsets
		ArrayList<Integer> subsets = getStudySubsets(studyID);
		if (subsets != null) {
			for (int subsetID : subsets) {
				if (!deleteSubset(subsetID)) {
					return false;
				}
			}
		}
		
		// Deleting the study itself
		DeleteStudy delete = new DeleteStudy(studyID);
		if (!doUpdate(delete)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Only DiseaseDBUpdateException is caught; its stack trace is printed and false is returned.
	 * Any other exception from execute propagates to the caller.
	 */
	protected boolean doUpdate(DiseaseDBUpdate update) {
		try {
			_dbConnection.execute(update);
		} catch (DiseaseDBUpdateException exp) {
			exp.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static final void main(String[] args) {
		// This instance is built before connect runs, but it still works because the connection is
		// static and shared.
		DiseaseDatabase dd = new DiseaseDatabase();
		connect("db.example/diseasedb", "dbuser", "<password>");
		ArrayList<String> studyNames = dd.getStudyNames();
		System.out.println("Available studies:" + studyNames.toString());
	}
}
