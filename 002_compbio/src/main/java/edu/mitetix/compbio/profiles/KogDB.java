package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Read in KOG profiles
 * The field _codes stores the KOG identifiers based on matrix row order, for the getAnnotation() function
 */
public class KogDB extends DataMatrixBasedDB {

    /* **** DATA ******** */

    /**
     * this gives the species to compare with
     */
    private Species _reference = null;

    /**
     * hashes a short species key into a long key
     */
    private Map<String, String> _short2long = new HashMap<String, String>();

    /**
     * contains the KOG ontology terms for each row. Can be a stub
     */
    private AbstractList<String> _codes;

    /**
     * contains the KOG functional descriptions
     */
    private AbstractList<String> _functions;

    /**
     * This is used for indexing into the columns. It takes as input
     * a Long species name and returns
     * the index of the species in a species vector, based on how they
     * are arranged in the species listing file.
     */
    private Map<String, Integer> _species2ind = new HashMap<String, Integer>();

    /**
     * Index of _reference in _species2ind
     */
    private int _refInd = -1;

    /* ******************** */
    /* ***** METHODS ****** */
    /* ******************** */
    /**
     * Set the reference species for comparison
     * @param reference
     */
    public KogDB(Species reference) {
        // This constructor reads nothing, so _data, _species, _codes and _functions stay unset
        // until readProfiles is called.
        _reference = reference;
    }

    /**
     *
     * @param reference a species to compare with
     * @param filename KOG profiles data file
     * @param listFilename Name of file containing species listing.
     */
    public KogDB(Species reference, String filename, String listFilename) throws IOException {
        super();
        _reference = reference;
        readProfiles(filename, listFilename);
    }

    /**
     * @param listFilename Name of file containing species listing.
     */
    private void init(String listFilename) {
        initMap(listFilename);
        _codes = new ArrayList<String>();
        _functions = new ArrayList<String>();
    }

    /**
     * Read in ortholog pairs.
     *
     * File format:<br>
     * Each cluster starts with a header line beginning with '['. Empty lines and
     * lines beginning with '_' are skipped. Member lines hold the short species id
     * in the first 5 characters and space-separated gene IDs from character 8 on.
     *
     * @param filename input file name
     * @param species1 name of the 1st species
     * @param species2 name of the 2nd species
     * @param short1 short name of the 1st species, e.g. Scer
     * @param short2 short name of the 2nd species, e.g. Hsap
     * @throws IOException
     *
     * @return InParanoidPair
     */
    public static InParanoidPair readOrthologPairs(String filename,
            Species species1, Species species2, String short1,
            String short2) throws IOException {

        InParanoidPair outPair = new InParanoidPair(species1, species2);

        BufferedReader br = OutputUtilities.openInput(filename);
        String line="";

        AbstractList<String> curGenes1 = new ArrayList<String>();
        AbstractList<String> curGenes2 = new ArrayList<String>();
        // Cluster lists are replaced at each header, not cleared, because the lists from the
        // previous cluster were handed to InParanoidCluster.
        String speciesid = "";
        boolean bFirst = true;

        // Now walk through each entry in the file
        while (line != null) {
            line = br.readLine();
            // null means that we reached the end
            if (line == null)
                break;

            // skip empty lines
            if (line.trim().equals(""))
                continue;

            // skip sequence lines
            if (line.charAt(0) == '_') {
                continue;
            }

            // If we reached a header, add the current cluster and reset.
            // When starting from scratch, the ArrayLists will be initially empty.
            if (line.charAt(0) == '[') {
                // only add cluster after the first header, unless it has
                // no members in one of the species
                if (!bFirst && !curGenes1.isEmpty() && !curGenes2.isEmpty()) {
                    outPair.addCluster(new InParanoidCluster(curGenes1, curGenes2));
                }
                // new cluster - so reset species-specific genes
                curGenes1 = new ArrayList<String>();
                curGenes2 = new ArrayList<String>();
                bFirst = false;
                continue;
            }

            // If we reached an unaligned sequence:
            if (!line.substring(0,5).trim().equals("")) {
                // find the species in each line
                speciesid = line.substring(0,5).trim();
                // If the species is what we are looking for,
                // then add all the IDs
                if (speciesid.equals(short1)) {
                    // split(" ") turns runs of spaces into empty-string IDs. For example, "a  b"
                    // gives "a", "", "b".
                    curGenes1.addAll(Arrays.asList(line.substring(8).split(" ")));
                }
                // This is a separate if, not else, so the same line fills both lists when short1
                // equals short2.
                if (speciesid.equals(short2)) {
                    curGenes2.addAll(Arrays.asList(line.substring(8).split(" ")));
                }
            }
        }
        br.close();
        // add the last cluster, which has no following header
        if (!bFirst && !curGenes1.isEmpty() && !curGenes2.isEmpty()) {
            outPair.addCluster(new InParanoidCluster(curGenes1, curGenes2));
        }

        return outPair;
    }

    public void readProfiles(String filename, String listFilename) throws IOException {
        init(listFilename);
        _data = new ExtendedDataMatrix(ExperimentalDataType.PHYLOGENETIC_PROFILE);
        _data.setConditionTitles(_species);

        BufferedReader br = OutputUtilities.openInput(filename);
        String line="";

        /** This is the count array. As the file is read, increment the
         * appropriate column when a species is scanned.
         */
        float[] curProfile = new float[_species.length];
        /** This holds the names for the genes in the current cluster that are
         * from the reference species. They are upper-cased when added as rows.
         */
        AbstractList<String> curRefs = new ArrayList<String>();
        String curCode = "";
        String curFunction = "";
        String speciesid="";
        boolean bFirst = true;

        while (line != null) {
            line = br.readLine();
            if (line == null)
                break;

            if (line.trim().equals(""))
                continue;

            if (line.charAt(0) == '_') {
                continue;
            }

            // If we reached a header...
            // Add members & reset profile information
            if (line.charAt(0) == '[') {
                // add current cluster
                // However skip the first time around, when there is no info
                if (!bFirst) {
                    // Rows are written when the next header or the end of the file is read,
                    // because the cluster's counts are complete only then.
                    addClusterRows(curRefs, curProfile, curCode, curFunction);
                }
                // new cluster
                curProfile = new float[_species.length];
                curRefs.clear();
                bFirst = false;
                // The whole header line is kept as both code and function.
                curCode = line;
                curFunction = line;
                continue;
            }

            // If we reached an unaligned sequence:
            if (!line.substring(0,5).trim().equals("")) {
                // find the species in each line
                speciesid = line.substring(0,5).trim();
                String longname = _short2long.get(speciesid);

                // An unknown species id skips the line, so its genes are neither counted nor used
                // as rows.
                if (longname == null) {
                    System.err.println("Error with the long-name");
                    continue;
                }
                // In this class every listed species, including the reference, has a real column
                // index. If the reference is not listed, _refInd stays -1 and no rows are
                // produced.
                int ind = _species2ind.get(longname).intValue();
                // if this is the designated reference species,
                // then allow multiple protein members into _curRefs
                if (ind == _refInd) {
                    // Reference genes become rows and are also counted in the reference's own
                    // column below.
                    curRefs.addAll(Arrays.asList(line.substring(8).split(" ")));
                }
                // If there are tokens, increment the counter
                // It is assumed that each
                // (a) occurrence on a line is one gene
                // (b) gene names are divided by spaces
                curProfile[ind] += line.substring(8).split(" ").length;
            }
        }
        br.close();
        // add the last cluster, which has no following header
        if (!bFirst) {
            addClusterRows(curRefs, curProfile, curCode, curFunction);
        }
        System.out.println("Finished reading "+_data.sizeProbes()+" profiles.");
    }

    /**
     * Adds one row per reference gene of a cluster, all with the cluster's profile.
     */
    private void addClusterRows(AbstractList<String> curRefs, float[] curProfile, String curCode,
            String curFunction) {
        for (String id : curRefs) {
            // Rows are keyed by the upper-cased id, so a lookup in getAnnotation must use the
            // upper-case form.
            _data.addRow(id.toUpperCase(),"",curProfile);
            // _codes and _functions get one entry per row, keeping them index-aligned with _data.
            _codes.add(curCode);
            _functions.add(curFunction);
        }
    }


    /**
     * Initializes _species[] from the species listing and
     * constructs the _short2long and _species2ind maps.
     * @param filename name of file with species listing
     */
    private void initMap(String filename) {
        int count = 0;
        ArrayList<String> spList = new ArrayList<String>();
        try {
            BufferedReader br = OutputUtilities.openInput(filename);
            String line = br.readLine();
            while (line != null) {
                // first tokenize the current line
                String[] toks = line.split("\t");
                // short and long names
                _short2long.put(toks[0],toks[1]);
                // map the long name to its column index
                _species2ind.put(toks[1],count++);

                // read in next line in preparation for next loop iteration
                line = br.readLine();

                // if this record is for the reference species,
                // set _refInd
                if (this._reference.getName().equals(toks[1])) {
                    // Only the last listing line whose long name equals the reference name sets
                    // _refInd.
                    _refInd = _species2ind.get(toks[1]).intValue();
                }
                // write name into the vector-list
                spList.add(toks[1]);
            }
            br.close();
        } catch (IOException exp) {
            // After a read error the species read so far are kept, and loading goes on with that
            // partial list.
            System.err.println("Error reading COG species listing");
        }

        // init _species vector upon number of records
        _species = new String[spList.size()];
        // convert from vector-list to array
        spList.toArray(_species);
    }

    /**
     * KOG code for the given gene-identifier
     * @param probeId Id for which to get the KOG code.
     * @return KOG code for the given gene-identifier.
     */
    @Override
    public String getAnnotation(String probeId) {
        int ind = _data.getProbeIndex(probeId);
        if (ind==-1)
            return "";
        return _codes.get(ind);
    }


    /**
     * Translate human gene identifiers using the given translation file.
     * @param filename Input file.
     * @param outfile Output file.
     * @param transFilename Translation file.
     */
    public static void manipulateHuman(String filename, String outfile,
            String transFilename) {

        PreloadIDTranslator trans = new PreloadIDTranslator(transFilename, 1, 2, false);

        try {
            BufferedReader br = OutputUtilities.openInput(filename);
            BufferedWriter bw = OutputUtilities.openOutput(outfile);
            String line = "";
            int found = 0, missed = 0;
            while (line != null) {
                line = br.readLine();
                if (line == null) {
                    break;
                }

                // id is after "hsa"
                if ((line.length() >= 10) && (line.substring(0,5).trim().equals("hsa")) ) {
                    String gi = line.substring(10);
                    // Anything from the first '_' on is dropped. For example, "12345_2" is looked
                    // up as "12345".
                    int pos = gi.indexOf('_');
                    if (pos != -1) {
                        gi = gi.substring(0,pos);
                    }
                    String geneID = trans.translate(gi);
                    // Lines whose id has no translation are copied unchanged and counted as
                    // missed.
                    if (geneID == null) {
                        bw.write(line+"\n");
                        missed++;
                        continue;
                    }
                    // A translated line is rewritten in a fixed form, and the rest of the original
                    // line is dropped.
                    bw.write("  hsa:  "+geneID+"\n");
                    found++;
                } else {
                    bw.write(line+"\n");
                }
            }
            br.close();
            bw.close();

            System.out.println("found: "+found+", missed:"+missed);
        } catch (IOException exp) {
            System.err.println("Error reading KOG profiles from "+filename);
        }

    }
}
