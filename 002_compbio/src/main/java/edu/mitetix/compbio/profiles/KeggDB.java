package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Read in KEGG profiles<br>
 * Field _codes tracks the KEGG Onthology (KO) identifiers for the getAnnotation functions.
 * Field _data is prepared in the readProfiles function; the initMap function builds hashes
 * from short species names to long names to field indices
 */
public class KeggDB extends DataMatrixBasedDB {

    /* **** DATA ******** */

    /**
     * this gives the species to compare with
     */
    private Species _reference = null;

    /**
     * hashes listed in 3 letter species code to a species name.
     */
    private Map _short2long = new HashMap();

    /**
     * contains the KEGG ontology term for each row.
     */
    private AbstractList _codes;

    /**
     * This is used for indexing into the columns. It takes as input
     * a Long species name and returns
     * the index of the species in a species vector, based on how they
     * are arranged in the KEGG species file.
     */
    private Map _species2ind = new HashMap();

    /**
     * Index of _reference in _species2ind
     */
    private int _refInd = -2;

    /* ******************** */
    /* ***** METHODS ****** */
    /* ******************** */

    public KeggDB(Species reference) {
        // This constructor reads nothing, so _data, _species and _codes stay unset until
        // readProfiles is called.
        _reference = reference;
    }

    /**
     *
     * @param reference a species to compare with
     * @param filename Name of file containing the map from gene-names to KEGG IDs
     * @param listFilename Name of file containing species listing.
     * @throws IOException Thrown if there is any error reading the data files.
     */
    public KeggDB(Species reference, String filename, String listFilename) throws IOException {
        _reference = reference;
        readProfiles(filename, listFilename);
    }

    /**
     *
     * @param listFilename Name of file containing species listing.
     */
    private void init(String listFilename) {
        initMap(listFilename);
        _codes = new ArrayList();
    }

    /**
     * @param filename Name of file containing the map from gene-names to KEGG IDs
     * @param listFilename Name of file containing species listing.
     * @throws IOException if there's any problem reading the input files.
     */
    public void readProfiles(String filename, String listFilename) throws IOException {
        // init must run first: setConditionTitles below needs _species, and the species index maps
        // are used by the parsing loop.
        init(listFilename);
        _data = new ExtendedDataMatrix(ExperimentalDataType.PHYLOGENETIC_PROFILE);
        _data.setConditionTitles(_species);

        String line = "";
        HashMap ko2prof = new HashMap();
        HashMap ko2refs = new HashMap();
        HashSet errors = new HashSet();

        BufferedReader br = OutputUtilities.openInput(filename);
        while (line != null) {
            line = br.readLine();
            if (line == null) {
                break;
            }
            String[] toks = line.split("\t");

            // The gene-number field (of the mapping) has the form "ppp:nnn", where
            // "ppp" is the 3-letter code of the containing species, and "nnn" is
            // the gene number.
            String shortName = toks[0].substring(0,3);
            String geneid = toks[0].substring(4);

            // second column has the KEGG-Orthology identifier
            String ko = toks[1];

            // get the index of the species in the profile array...
            String longname = (String) _short2long.get(shortName);
            // An unknown species code is reported once per code, and every line with that code is
            // skipped.
            if (longname == null) {
                if (!errors.contains(shortName)) {
                    System.err.println("Error with the long-name for "+shortName);
                }
                errors.add(shortName);
                continue;
            }
            // If the species name is recognized, speind will reference the index
            // of that species' column in the profile matrix _data.
            int speind = ((Integer) _species2ind.get(longname)).intValue();

            // If the KO is new, create a category profile vector,
            // and add a list of proteins that will be annotated with this category.
            AbstractList refs = null;
            // Profile and reference list are created together on the first sighting of a KO, so
            // each KO has both or neither.
            float[] prof = (float[]) ko2prof.get(ko);
            if (prof == null) {
                prof = new float[_species.length];
                ko2prof.put(ko,prof);

                refs = new ArrayList();
                ko2refs.put(ko,refs);
            } else {
                refs = (AbstractList) ko2refs.get(ko);
            }

            // add the current gene to the set of genes that will
            // hold the corresponding KO annotation
            if (speind == this._refInd) {
                refs.add(geneid);
            } else {
                // These are gene counts per species for this KO, not 0/1 presence flags.
                prof[speind]++;
            }
        }
        br.close();

        // For each KEGG profile...
        Iterator i = ko2prof.keySet().iterator();
        // HashMap order decides the row order, so rows are not in file order. A KO with no
        // reference genes adds no row.
        while (i.hasNext()) {
            String ko = (String) i.next();

            float[] prof = (float[]) ko2prof.get(ko);
            AbstractList refs = (AbstractList) ko2refs.get(ko);

            // For each reference protein associated with this KEGG profile,
            // add a row with the profile and record its KO in row order.
            Iterator j = refs.iterator();
            while (j.hasNext()) {
                String id = (String) j.next();
                // Every reference gene of the same KO gets the same profile counts.
                _data.addRow(id,id,prof);
                // Each row gets exactly one _codes entry, so a row index is also an index into
                // _codes for getAnnotation.
                _codes.add(ko);
            }
        }
        System.out.println("Finished reading "+_data.sizeProbes()+" profiles.");
    }

    /**
     * <ul><li>Initialize _species as a vector mapping column indices to long species names
     * <li>Initialize _short2long as hash from short names to long names
     * <li>Initialize _species2ind as a hash from (existing) long species names to a 0-based index
     *  </ul>
     * the initializations assume that the species file is arranged in the same
     * order as the columns in the profile matrix ! (so that the species in each
     * column is known implicitly)
     *<br> the reference species is mapped to _refInd
     * @param listFilename name of file with species listing
     */
    private void initMap(String listFilename) {
        int count = 0;
        ArrayList spList = new ArrayList();
        try {
            BufferedReader br = OutputUtilities.openInput(listFilename);
            // The next line is read before the current one is used, so the loop ends on the first
            // null.
            String line = br.readLine();
            while (line != null) {
                // tokenize current line
                String[] toks = line.split("\t");
                // short species-name is the first field, long species-name the second
                _short2long.put(toks[0],toks[1]);
                // read the next line for the following iteration
                line = br.readLine();

                // set the index if this is the reference species,
                // otherwise increment the index counter
                if (this._reference.getName().equals(toks[1])) {
                    // The reference takes the sentinel _refInd and does not use up a counter
                    // value. The other species count from 0 in file order.
                    _species2ind.put(toks[1],_refInd);
                } else {
                    _species2ind.put(toks[1],count++);
                    spList.add(toks[1]);
                }
            }
            br.close();
        } catch (IOException exp) {
            // After a read error the species read so far are kept, and loading goes on with that
            // partial list.
            System.err.println("Error reading KEGG species listing");
        }

        // fill _species vector with the long species names
        // initialize with the length of the temp vector-list
        _species = new String[spList.size()];
        // load and convert the list into _species
        spList.toArray(_species);
    }

    /**
     * KO code (eg, "KO: K015938") for the given gene-identifier.<br>
     * An empty String is returned if there's no such gene.
     * Will retrieve annotation based on matrix rows.
     * @param probeId Id for which to get the KO code.
     * @return KO code for the given gene-identifier.
     */
    @Override
    public String getAnnotation(String probeId) {
        int ind = _data.getProbeIndex(probeId);
        if (ind==-1)
            return "";
        // This relies on row i of _data and _codes.get(i) describing the same gene.
        return (String) _codes.get(ind);
    }
}
