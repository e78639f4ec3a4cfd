package edu.mitetix.compbio.mirna;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lookup maps built from two flat files. The registry file is read first, then the families file,
 * and both passes reuse curId.
 */
public class MirFamiliesDB {

    /** The arm of the stem loop a mature product comes from */
    public static enum HairpinArm {
	P5, P3
    }

    /** Position of a mature product in its stem loop */
    public static class MatureInfo {
	int _start;
	int _end;
	HairpinArm _arm;

	public MatureInfo(int start, int end) {
	    _start = start;
	    _end = end;
	}

	/** 1-based first position in the stem loop, as in the registry file */
	public int getStart() {
	    return _start;
	}

	/** 1-based last position (inclusive) in the stem loop */
	public int getEnd() {
	    return _end;
	}

	public HairpinArm getArm() {
	    return _arm;
	}
    }

    // Family to miR map: for each family name it contains a map. Each key in
    // this map is a species' 3 letters code, and the corresponding value is
    // the set of
    // IDs of miR in this species that are part of the given family.
    Map<String, Map<String, Set<String>>> _family2ids = new HashMap<String, Map<String, Set<String>>>();
    // miR to families map: miR IDs to families names.
    Map<String, String> _id2family = new HashMap<String, String>();

    // Family accessions and identifiers
    Map<String, String> _famId2acc = new HashMap<String, String>();

    // miRBase accessions
    Map<String, String> _mirAcc2Name = new HashMap<String, String>();
    // Reverse miRBase accession map
    Map<String, String> _mirName2Acc = new HashMap<String, String>();

    // miR to mature sequences mapping
    Map<String, Set<String>> _mir2mature = new HashMap<String, Set<String>>();
    Map<String, String> _mature2mir = new HashMap<String, String>();
    // a mature product may come from several stem loops
    Map<String, Set<String>> _mature2mirs = new HashMap<String, Set<String>>();
    // miR to its matures' positions
    Map<String, Map<String, MatureInfo>> _mir2matureInfo = new HashMap<String, Map<String, MatureInfo>>();

    // mature accessions
    Map<String, String> _matureAcc2Id = new HashMap<String, String>();
    Map<String, String> _matureId2Acc = new HashMap<String, String>();

    /**
     * Constructor
     * 
     * @param famFilename
     *            Name of the file containing families' descriptions.
     * @param regFilename
     *            Name of the file containing miR entries and their mature
     *            products.
     * @throws IOException
     */
    public MirFamiliesDB(String famFilename, String regFilename)
	    throws IOException {

	// curAcc and curId carry values from the last AC or ID line to the lines after it. A record
	// must list AC before ID, and ID before its MI or FT lines.
	String curAcc = null, curId = null;
	// Load the mapping between miR names/accessions and mature sequence
	// names/accessions
	BufferedReader br = OutputUtilities.openInput(regFilename);
	String line;
	try {
	    line = br.readLine();
	    String curProduct = null;
	    int curStart = -1, curEnd = -1;
	    while (line != null) {
		// Fixed-column layout: the tag is in columns 0-1 and values start at column 5. The ID
		// field is cut to columns 5-22.
		if (line.substring(0, 2).equals("ID")) {
		    curId = line.substring(5, 23).trim();
		    _mir2mature.put(curId, new HashSet<String>());
		    _mir2matureInfo.put(curId, new HashMap<String, MatureInfo>());
		} else if (line.startsWith("FT   miRNA")) {
		    // e.g. "FT   miRNA           17..38", positions of the next product in the stem loop
		    String[] range = line.substring(10).trim().split("\\.\\.");
		    curStart = Integer.parseInt(range[0]);
		    curEnd = Integer.parseInt(range[1]);
		} else if (line.substring(0, 2).equals("SQ")) {
		    // e.g. "SQ   Sequence 110 BP; ...": a mature centred in the first half of the stem loop
		    // is on the 5' arm
		    int length = Integer.parseInt(line.split("\\s+")[2]);
		    for (MatureInfo info : _mir2matureInfo.get(curId).values())
			info._arm = (info._start + info._end < length + 1) ? HairpinArm.P5 : HairpinArm.P3;
		} else if (line.substring(0, 2).equals("FT") && line.length() > 35) {
		    // Product names lose their quotes and are lower-cased, so lookups in _mature2mir and
		    // _matureId2Acc need lower-case keys.
		    if (line.substring(0, 31).equals("FT                   /product=\"")) {
			curProduct = line.substring(31).replace("\"", "")
				.toLowerCase();
			// Needs an ID line earlier in the registry file, since get(curId) is used without a
			// check.
			_mir2mature.get(curId).add(curProduct);
			_mature2mir.put(curProduct, curId);
			if (!_mature2mirs.containsKey(curProduct))
			    _mature2mirs.put(curProduct, new HashSet<String>());
			_mature2mirs.get(curProduct).add(curId);
			_mir2matureInfo.get(curId).put(curProduct, new MatureInfo(curStart, curEnd));
		    } else if (line.substring(0, 33).equals(
			    "FT                   /accession=\"")) {
			// The accession is paired with the most recent product line. An accession seen before
			// any product maps to null.
			String matAcc = line.substring(33).replace("\"", "");
			_matureAcc2Id.put(matAcc, curProduct);
			_matureId2Acc.put(curProduct, matAcc);
		    }
		}
		line = br.readLine();
	    }
	} finally {
	    br.close();
	}

	// Load the families description file

	br = OutputUtilities.openInput(famFilename);
	try {
	    line = br.readLine();
	    while (line != null) {
		if (line.substring(0, 2).equals("AC"))
		    curAcc = line.substring(5);
		else if (line.substring(0, 2).equals("ID")) {
		    // From here on, curId holds a family ID, not a miR ID.
		    curId = line.substring(5);
		    _famId2acc.put(curId, curAcc);
		    _family2ids.put(curId, new HashMap<String, Set<String>>());
		} else if (line.substring(0, 2).equals("MI")) {
		    String acc = line.substring(5, 16).trim();
		    String name = line.substring(16);
		    _mirAcc2Name.put(acc, name);
		    _mirName2Acc.put(name, acc);
		    // The species code is the first three characters of the name, so "hsa-mir-21" is filed
		    // under "hsa".
		    String spec = name.substring(0, 3);
		    if (!_family2ids.get(curId).containsKey(spec))
			_family2ids.get(curId).put(spec, new HashSet<String>());
		    _family2ids.get(curId).get(spec).add(name);
		    // A miR listed under several families keeps only the last family read.
		    _id2family.put(name, curId);
		}
		line = br.readLine();
	    }
	} finally {
	    br.close();
	}
    }

    /**
     * Obtain all mature sequences names
     * 
     * @return
     */
    public Set<String> getAllMatures() {
	Set<String> out = new HashSet<String>();
	for (String key : _mir2mature.keySet())
	    out.addAll(_mir2mature.get(key));
	return out;
    }

    /**
     * Retrieve all family identifiers.
     * 
     * @return Set<String> of all the identifiers.
     */
    public Set<String> getFamilyIds() {
	// Returns the live key set of the family map.
	return _family2ids.keySet();
    }

    /**
     * Return the family of a given miR.
     * 
     * @param id
     *            id of the miR
     * @return the name of the family id belongs to.
     */
    public String getFamilyForId(String id) {
	return _id2family.get(id);
    }

    /**
     * Return the accession of a miR ID.
     * 
     * @param id
     *            id of the miR
     * @return the accession of the miR.
     */
    public String getMiRBaseAccession(String id) {
	return _mirName2Acc.get(id);
    }

    /**
     * Return the accession of a matured miR ID.
     * 
     * @param id
     *            id of the miR
     * @return the accession of the miR.
     */
    public String getMatureMiRBaseAccession(String id) {
	return _matureId2Acc.get(id);
    }

    /**
     * Return the stem loop from which a given matured miR was produced.
     * 
     * @param mat
     *            id of the matured miR
     * @return the id of the stem loop.
     */
    public String getStemLoopForMature(String mat) {
	return _mature2mir.get(mat);
    }

    /**
     * Return all the stem loops from which a given matured miR is produced.
     * 
     * @param mat
     *            id of the matured miR (lower case)
     * @return the ids of the stem loops, or null for an unknown mature.
     */
    public Set<String> getStemLoopsForMature(String mat) {
	return _mature2mirs.get(mat);
    }

    /**
     * Position and arm of a mature product in a stem loop, or null if the stem loop does not
     * produce it.
     */
    public MatureInfo getMatureInfo(String stemLoop, String mat) {
	if (!_mir2matureInfo.containsKey(stemLoop))
	    return null;
	return _mir2matureInfo.get(stemLoop).get(mat);
    }

    /**
     * Returns null both for an unknown family and for a known family with no members of that
     * species.
     */
    public Set<String> getFamilyIds(String family, String spec) {
	if (!_family2ids.containsKey(family))
	    return null;
	return _family2ids.get(family).get(spec);
    }

    /**
     * Retrieve the family the input ID belongs to.
     * 
     * @param spec
     *            Species' name
     * @param id
     *            miR ID
     * @return the name of the family or null if none exists.
     */
    public String getFamily(String spec, String id) {
	// Linear scan over all families, matching only within the given species.
	for (String fam : _family2ids.keySet()) {
	    if (fam.equals("mir-1/206")) {
		int i = 1;
	    }
	    Map<String, Set<String>> famMap = _family2ids.get(fam);
	    if (famMap.get(spec) != null && famMap.get(spec).contains(id))
		return fam;
	}
	return null;
    }

    public Set<String> getMatures(String stemLoop) {
	return _mir2mature.get(stemLoop);
    }
}
