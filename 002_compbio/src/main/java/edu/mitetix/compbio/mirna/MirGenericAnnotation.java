package edu.mitetix.compbio.mirna;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles any annotation involving miR IDs. Basically it is a map of
 * miR IDs to some lists of properties.
 */
public class MirGenericAnnotation {

    /**
     * Names of the different annoation properties.
     */
    protected AbstractList<String> _names = new ArrayList<String>();

    /**
     * Annoations map.
     */
    protected Map<String, String[]> _map = new HashMap<String, String[]>();

    /**
     * Constructor that only sets the names of the properties; rows are added
     * with addMapping.
     * 
     * @param names
     *            Names of the different properties.
     * @throws IOException
     */
    public MirGenericAnnotation(AbstractList<String> names) throws IOException {
	// Keeps the caller's list itself, so later changes to it show up in getNames.
	_names = names;
    }

    /**
     * Row length is not checked against _names. A repeated id replaces the earlier row.
     */
    public void addMapping(String id, String[] row) {
	_map.put(id, row);
    }

    /**
     * Constructor that makes the annoation object extract the properties by
     * looking at a table file.
     * 
     * @param filename
     *            Name of the file containing all the annoations for all miRs.
     * @param mirCol
     *            Column in the file with miR IDs.
     * @param cols
     *            Columns in the file from which to extract information
     * @throws IOException
     */
    public MirGenericAnnotation(String filename, int mirCol, int[] cols)
	    throws IOException {

	// Read the table
	String[][] table = OutputUtilities.readStringTable(filename, true);
	// Must follow readStringTable directly, since it reports the header of the latest table read.
	String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");

	// Go over the requested columns, and add their names to the collection
	// of names of the different properties
	for (int col : cols) {
	    // Column numbers are 1-based: column 1 is header token 0.
	    _names.add(headerToks[col - 1]);
	}

	// Go over the rows in the table
	for (int k = 0; k < table.length; k++) {

	    // Generate new properties row
	    String[] thisRow = new String[_names.size()];
	    // A row too short for a requested column gets "", so a 4-field row asked for column 6
	    // yields "".
	    for (int j = 0; j < thisRow.length; j++)
		if (cols[j] <= table[k].length)
		    thisRow[j] = table[k][cols[j] - 1];
		else
		    thisRow[j] = "";

	    // Add the row for the ID this row belongs to
	    _map.put(table[k][mirCol - 1].toLowerCase(), thisRow);
	}
    }

    /**
     * Returns the number of different properties.
     * 
     * @return the number of different properties.
     */
    public int sizeNames() {
	return _names.size();
    }

    /**
     * Returns the names of the various properties.
     * 
     * @return Ordered list of the names of the various properties.
     */
    public AbstractList<String> getNames() {
	return _names;
    }

    /**
     * Returns all properties listed with respect to a certain miR.
     * 
     * @param id
     *            miR ID
     * @return String array of the properties rows.
     */
    public String[] getRow(String id) {
	// Keys loaded from a file are lower-cased. Keys added with addMapping are stored as given.
	return _map.get(id);
    }
}
