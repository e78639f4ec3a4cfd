/*
 * Reads a tab-delimited gene family file into a profile matrix over five fixed species, with one
 * row per first-species gene, and keeps each row's family id for getAnnotation. A read error is
 * printed and keeps the rows read so far.
 */
package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public class GenolevuresDB extends DataMatrixBasedDB {
    private ArrayList _families = new ArrayList();

    /**
     * Constructs an empty profile database.
     */
    public GenolevuresDB() {
    }

    public GenolevuresDB(String filename) {
        readProfiles(filename);
    }

    private void readProfiles(String filename) {
        String[] species = {"S. cerevisiae", "C. glabrata", "K. lactis", "D. hansenii", "Y. lipolytica"};
        _species = species;
        _data = new ExtendedDataMatrix(ExperimentalDataType.PHYLOGENETIC_PROFILE);
        _data.setConditionTitles(_species);
        BufferedReader br = null;
        try {
            br = edu.mitetix.compbio.util.OutputUtilities.openInput(filename);
            String line = br.readLine();
            // The first line is discarded, so the file must start with one header line.
            line = br.readLine();
            while (line != null) {
                String[] toks = line.split("\t");
                // The next line is read before the '!' check so that skipping with continue still
                // advances.
                line = br.readLine();

                if (toks[0].charAt(0) == '!')
                    continue;

                String[] sp = toks[2].split(" ");
                String[] snames = toks[3].split(" ");
                float[] profile = new float[5];
                for (int k = 0; k < 5; k++)
                    profile[k] = Float.parseFloat(sp[k]);

                // The first profile value is the number of first-species names to take from the
                // fourth column; a value of 2 yields two rows sharing one profile and family.
                for (int k = 0; k < profile[0]; k++) {
                    String gene = snames[k].toUpperCase();
                    // Names longer than seven characters get a hyphen after the seventh:
                    // "ABCDEFGHI" becomes "ABCDEFG-HI".
                    if (gene.length() > 7)
                        gene = gene.substring(0, 7) + '-' + gene.substring(7);
                    _data.addRow(gene, "", profile);
                    // _families grows in step with the matrix rows, so a matrix row index also
                    // indexes this list.
                    _families.add(toks[0]);
                }
            }
            System.out.println("Finished reading " + _data.sizeProbes() + " profiles.");
        } catch (IOException exp) {
            System.err.println("Error reading phylogenetic profiles from " + filename);
        } finally {
            edu.mitetix.compbio.util.OutputUtilities.closeQuietly(br);
        }
    }

    public String getAnnotation(String probeId) {
        int ind = _data.getProbeIndex(probeId);
        if (ind == -1)
            return "";
        return (String) _families.get(ind);
    }

}
