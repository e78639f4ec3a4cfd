package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class takes the set of ortholog groups from the spreadsheet output file,
 * and maps the genes in the S. cerevisiae column into the ortholog groups.
 * In this sense, groups are used from the perspective of one species.
 */
public class SynergyOutput extends DataMatrixBasedDB {

    /*
     * An ortholog group read from the output file
     */

    class OrthoGroup {
        String name = null;
        int geneCount = 0;
        int taxaCount = 0;
    }

    /* ************************** */
    /* *********** DATA ********** */
    /* ************************** */

    Map<Integer, String> ind2species = new HashMap<Integer, String>();
    Map<String, Integer> species2pos = new HashMap<String, Integer>();
    AbstractList<String> specList = new ArrayList<String>();

    Map<String, OrthoGroup> scer2group = new HashMap<String, OrthoGroup>();

    /* ************************** */
    /* ********* CONSTRUCTOR ***** */
    /* ************************** */

    public SynergyOutput() {
        // fill in column indices into _data
        // relying on the form of the output spreadsheet and the species ordering there
        ind2species.put(0,"pombe");
        ind2species.put(1,"lipolytica");
        ind2species.put(2,"albicans");
        ind2species.put(3,"hansenii");
        ind2species.put(8,"waltii");
        ind2species.put(5,"gossypii");
        ind2species.put(6,"lactis");
        ind2species.put(10,"castelii");
        ind2species.put(11,"glabrata");
        ind2species.put(12,"bayanus");
        ind2species.put(13,"mikatae");
        ind2species.put(14,"paradoxus");
        ind2species.put(15,"cerevisiae");

        int count = 0;
        // Both species2pos and specList are filled in the same pass, so a position from
        // species2pos always indexes the same species in _species.
        for (Integer key : ind2species.keySet()) {
            species2pos.put(ind2species.get(key), count);
            specList.add(ind2species.get(key));
            count++;
        }

        // set up species; will need this for the profiles
        _species = new String[specList.size()];
        for (int k=0; k<_species.length; k++) {
            _species[k] = specList.get(k);
        }
    }


    /* ****************************************** */
    /* **************** METHODS **************** */
    /* ****************************************** */

    /**
     * Loads ortholog groups shared by two species.
     * Each group takes two lines: the first is skipped, the second is the
     * tab-separated header: group name, two counts, then genes as "Spec|id".
     * @param filename Filename to load data file from.
     * @param sets receives, per group, the ids of both species
     * @param names receives the group names
     * @param spec1 4-letter code of the 1st species
     * @param spec2 4-letter code of the 2nd species
     * @param all1 receives all ids of the 1st species
     * @param all2 receives all ids of the 2nd species
     * @throws IOException In case of IO error.
     */
    public static void loadOrthologs(String filename,
            AbstractList<Set<String>[]> sets, AbstractList<String> names,
            String spec1, String spec2, Set<String> all1, Set<String> all2)
    throws IOException {

        try (BufferedReader br = OutputUtilities.openInput(filename)) {
            String line = "";

            int lineCount = 0;
            // Records are two lines. A file ending after a record's first line leaves line null,
            // and the split below throws NullPointerException.
            while (true) {
                // line 1 of group
                line = br.readLine();

                // null should mean end of file
                if (line == null) {
                    break;
                }
                // line 2 of the group
                // record must now contain the header
                line = br.readLine();

                String[] headerToks = line.split("\t");
                // the group name"
                String groupName = headerToks[0];

                Set<String> ids1 = new HashSet<String>();
                Set<String> ids2 = new HashSet<String>();

                // The first three fields are name and counts. Genes follow as "Spec|id", so spec1
                // and spec2 must be 4 characters for the 5-character prefix to match.
                for (int k=3; k<headerToks.length; k++) {
                    String gene = headerToks[k];
                    if (gene.length() < 5) {
                        continue;
                    }
                    if (gene.substring(0,5).equals(spec1+"|")) {
                        // Ids are stored upper-cased. For example, "Scer|yal001c" gives "YAL001C".
                        ids1.add(gene.substring(5).toUpperCase());
                    }
                    if (gene.substring(0,5).equals(spec2+"|")) {
                        ids2.add(gene.substring(5).toUpperCase());
                    }
                }

                // The all-ids sets take every group's ids, even from groups dropped below for
                // lacking the other species.
                all1.addAll(ids1);
                all2.addAll(ids2);

                if (!ids1.isEmpty() && !ids2.isEmpty()) {
                    // Entries in sets and names are appended together, so index k refers to the
                    // same group in both.
                    sets.add(new Set[] { ids1, ids2 });
                    names.add(groupName);
                }

                lineCount++;
            }
        }
    }

    /**
     * Parse in the synergy output file. Searches in it for _S cerevisiae_
     * gene names. When such a gene is found, add an entry to _data,
     * initializing it with the values of the given
     * ortholog group. Also store a correspondence between the S. cerevisiae
     * gene name and the ortholog group object
     * <p>
     * Each ortholog group record is assumed to take ten lines:
     * <br>a skipped line
     * <br>the tab-separated header: group name, gene count, taxa count, genes
     * <br>four skipped lines
     * <br>the actual counts (space separated, one per species) in the second tab field
     * <br>three skipped lines
     * @param filename Filename to load data file from.
     * @throws IOException In case of IO error.
     */
    public void loadOutput(String filename)
    throws IOException {

        _data = new ExtendedDataMatrix(ExperimentalDataType.PHYLOGENETIC_PROFILE);
        _data.setConditionTitles(_species);

        try (BufferedReader br = OutputUtilities.openInput(filename)) {
            String line = "";

            OrthoGroup group;
            int lineCount = 0;
            while (true) {
                // the first line of a record is skipped
                line = br.readLine();

                // null should mean end of file
                if (line == null) {
                    break;
                }
                // record must now contain the header
                line = br.readLine();

                // Header fields 1 and 2 must be integers, or parseInt throws NumberFormatException.
                String[] headerToks = line.split("\t");
                // the group name.
                // create an ortholog group
                group = new OrthoGroup();
                group.name = headerToks[0];
                // gene count and taxa count are parsed but not used
                int geneCount = Integer.parseInt(headerToks[1]);
                int taxaCount = Integer.parseInt(headerToks[2]);

                AbstractList<String> scerIds = new ArrayList<String>();
                // scan for _S cerevisiae_ genes.
                // rest of line is used to initialize the phy. profile
                for (int k=3; k<headerToks.length; k++) {
                    String gene = headerToks[k];
                    if (gene.length() < 5) {
                        continue;
                    }
                    // "Scer|"
                    if (gene.substring(0,5).equals("Scer|")) {
                        // Unlike loadOrthologs, these ids keep their original case.
                        scerIds.add(gene.substring(5));
                    }
                }

                // Skip to the line with the actual counts-vector
                br.readLine();
                br.readLine();
                br.readLine();
                br.readLine();
                // Line with actual counts
                String actualCounts = br.readLine();

                br.readLine();
                br.readLine();
                br.readLine();

                if (scerIds.size() > 0) {
                    // The counts are the second tab field, split on single spaces. Token k belongs
                    // to the species with key k in ind2species, so token 8 is "waltii".
                    String[] countToks = actualCounts.split("\t")[1].trim().split(" ");
                    float[] prof = new float[_species.length];
                    for (int k=0; k<countToks.length; k++) {
                        String spec = ind2species.get(k);
                        if (spec == null) {
                            continue;
                        }
                        prof[species2pos.get(spec).intValue()] = Float.parseFloat(countToks[k]);
                    }

                    // All cerevisiae genes of a group get the same profile. An id seen in a later
                    // group replaces the earlier group in scer2group.
                    for (int k=0; k<scerIds.size(); k++) {
                        String id = scerIds.get(k);
                        _data.addRow(id,id,prof);
                        scer2group.put(id, group);
                    }
                }

                lineCount++;
            }
        }
    }


    /**
     * Returns the name of the ortholog group that contains this gene.
     * @param probeId Id for which to get annotations.
     * @return Annotation corresponding to the given probe Id, or null if there's no such gene.
     */
    @Override
    public String getAnnotation(String probeId) {
        // The lookup uses scer2group, not _data, so the id must match the case found in the file.
        OrthoGroup group = scer2group.get(probeId);
        if (group == null)
            return null;
        return group.name;
    }
}  // eof-class
