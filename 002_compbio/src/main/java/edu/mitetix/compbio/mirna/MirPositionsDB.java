package edu.mitetix.compbio.mirna;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Maps miR ids to genomic positions, kept in id order by the TreeMap.
 */
public class MirPositionsDB {
    public enum FileFormat {
	SIMPLE, MIRBASE
    }

    public MirPositionsDB() {
    }

    /**
     * Mapping of miR IDs to positions.
     */
    protected Map<String, GenePositionInfo> _map = new TreeMap<String, GenePositionInfo>();

    /**
     * Constructor. Reads the input file of miR positions in a given format, and
     * inserts the entries into the positions map.
     * 
     * @param filename
     *            Name of the positions file
     * @param format
     *            FileFormat object that signals what format to expect in the
     *            input file.
     * @param bgSet
     *            Collection of background field names. It will be used to put
     *            in the new positions map also star names of all miR that do
     *            not have positions in a canonical addressing.
     * @param famDB
     *            miR families database for completing positions using the
     *            families.
     * @param addMatures
     *            Whether to add the positions of the miR to the matured
     *            sequences.
     * @throws IOException
     */
    public MirPositionsDB(String filename, FileFormat format,
	    Collection<String> bgSet, MirFamiliesDB famDB, boolean addMatures)
	    throws IOException {
	this(filename, format, bgSet, famDB, addMatures, true);
    }

    /**
     * As above, for a file whose first line is a header line only when
     * hasHeader is set.
     */
    public MirPositionsDB(String filename, FileFormat format,
	    Collection<String> bgSet, MirFamiliesDB famDB, boolean addMatures,
	    boolean hasHeader) throws IOException {

	String[][] mirTable = OutputUtilities.readStringTable(filename, hasHeader);
	for (int k = 0; k < mirTable.length; k++) {
	    // Rows with fewer than nine fields (ten for SIMPLE) are skipped.
	    if (mirTable[k].length < (format == FileFormat.SIMPLE ? 10 : 9))
		continue;

	    long start = -1, end = -1;
	    char orient = ' ';
	    String chrom = null;
	    String id = null;
	    if (format == FileFormat.SIMPLE) {
		// SIMPLE layout: id in field 0, strand in 2, chromosome in 7, start and end in 8 and 9.
		start = Long.parseLong(mirTable[k][8]);
		end = Long.parseLong(mirTable[k][9]);
		orient = mirTable[k][2].charAt(0);
		chrom = "chr" + mirTable[k][7].trim();
		id = mirTable[k][0].toLowerCase();
	    } else if (format == FileFormat.MIRBASE) {
		// MIRBASE layout: chromosome in field 0, start in 3, end in 4, strand in 6, and the id is
		// the second quoted value of field 8.
		start = Long.parseLong(mirTable[k][3]);
		end = Long.parseLong(mirTable[k][4]);
		orient = mirTable[k][6].charAt(0);
		chrom = "chr" + mirTable[k][0].trim();
		// Splitting ACC="a";Name="b" on quotes gives ["ACC=", "a", ";Name=", "b"], so token 3 is
		// "b".
		String[] subToks = mirTable[k][8].toLowerCase().split("\"");
		id = subToks[3];
	    }

	    // Start and end are ordered so that start <= end, whatever their order in the file.
	    GenePositionInfo pos = new GenePositionInfo(chrom, Math.min(start,
		    end), Math.max(start, end), orient);

	    // A later row with the same id replaces the earlier position.
	    _map.put(id, pos);
	    if (addMatures) {
		// Add mature positions for the miRs that there is a known
		// mapping
		// for them in the MiRNA definitions file
		String stemLoop = famDB.getStemLoopForMature(id);
		// If id is a mature name, its stem loop gets this position too. Otherwise id itself is
		// used as the stem loop, and all its matures share the same position object.
		if (stemLoop != null)
		    _map.put(stemLoop, pos);
		else
		    stemLoop = id;
		Set<String> matures = famDB.getMatures(stemLoop);
		if (matures != null) {
		    for (String mature : matures)
			_map.put(mature, pos);
		}
	    }
	}

	/*
	 * Go over the background set of filed in the microarray and complete
	 * the miR not having positions, but for which a value in the array
	 * exists, using positions of mature versions of other miR that do have
	 * their own positions.
	 */
	if (bgSet != null)
	    for (String id : bgSet) {
		// Only ids ending in '*' are filled: "x*" copies the position of "x" if present. Ids must
		// be non-empty.
		if ((id.charAt(id.length() - 1) != '*'))
		    continue;
		else {
		    if (_map.containsKey(id.substring(0, id.length() - 1)))
			_map.put(id, _map.get(id.substring(0, id.length() - 1)));

		}

	    }

    }

    public void addPosition(String id, GenePositionInfo pos) {
	_map
	.put(id, pos);
    }

    public GenePositionInfo getPosition(String id) {
	return _map.get(id);
    }

    public String getPositionString(String id) {
    	GenePositionInfo pos = _map.get(id);
	if (pos == null)
	    return "";
	// Format is chrom:start-end, for example "chr1:100-200". Unknown ids give "".
	return pos.getChromosome() + ":" + pos.getStart() + "-" + pos.getEnd();
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, GenePositionInfo> getMapping() {
	return _map;
    }

    public Set<String> getIds() {
	return _map.keySet();
    }

    /**
     * Extract all miR in this collection in sorted order that are located in a
     * given segment. <br>
     * The method assumes all miRs are in the forward strand.
     * 
     * @param from
     *            First end of the segment.
     * @param to
     *            Second end of the segment.
     * @return Collection of all miR within the segment (inclusive of the
     *         endpoints). The collection is sorted from <tt>from</tt> to
     *         <tt>to</tt>.
     */
    public AbstractList<String> extractMirsInSegment(GenePositionInfo from,
	    GenePositionInfo to) {

	AbstractList<String> mirs = new ArrayList<String>();
	AbstractList<Long> positions = new ArrayList<Long>();
	for (String mir : _map.keySet()) {
	    GenePositionInfo pos = _map.get(mir);
	    // Uses only from's chromosome and start and to's end. A miR must lie wholly inside that
	    // span, and its strand is ignored.
	    if (pos.getChromosome().equals(from.getChromosome())
		    && pos.getStart() >= from.getStart()
		    && pos.getEnd() <= to.getEnd()) {
		    mirs.add(mir);
		       positions.add(pos.getStart());
		

		   }

	}

	// Start positions are narrowed to int for sorting.
	int[] posArr = new int[positions.size()];
	for (int k = 0; k < posArr.length; k++)
	    posArr[k] = positions.get(k).intValue();

	int[] ranks = VecCalc.sortWithRanks(posArr);
	AbstractList<String> out = new ArrayList<String>();
	   
	// ranks[k] is used as the index in mirs of the k-th entry in sorted order.
	for (int k = 0; k < ranks.length; k++)
	    out.add(mirs.get(ranks[k]));
	return out;
    }

    /**
     * Join another database with this database. Any miR IDs that already exist
     * here are not overwritten.
     * 
     * @param db
     */
    public void join(MirPositionsDB db) {
	// Existing entries win. Missing ids share the other database's position objects.
	for (String mir : db.getIds()) {
	    if (!_map.containsKey(mir))
		_map.put(mir, db.getPosition(mir));
	}
    }
}
