/*
 * Builds a binary phylogenetic profile matrix from four plain files: species names, a gene list,
 * and two files read line by line in lockstep, giving a gene number and the species it occurs in.
 * getAnnotation echoes the identifier unchanged.
 */
package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

public class HomologeneDB extends DataMatrixBasedDB {

    public void loadTomerFiles(String delim, String speciesFile, String geneListFile,
                               String numbersFile, String clustersFile, int speciesNum) throws IOException {
        _data = new ExtendedDataMatrix(ExperimentalDataType.PHYLOGENETIC_PROFILE);
        AbstractList<String> geneList = new ArrayList<String>();
        String line;
        int k = 0;
        // The species file must hold at most speciesNum lines, one name per line.
        _species = new String[speciesNum];

        BufferedReader brSpecies = edu.mitetix.compbio.util.OutputUtilities.openInput(speciesFile);
        line = brSpecies.readLine();
        while (line != null) {
            _species[k++] = line.trim();
            line = brSpecies.readLine();
        }
        brSpecies.close();
        _data.setConditionTitles(_species);

        BufferedReader br = edu.mitetix.compbio.util.OutputUtilities.openInput(geneListFile);
        line = br.readLine();
        while (line != null) {
            geneList.add(line.trim());
            line = br.readLine();
        }
        br.close();

        try (BufferedReader brGenes = edu.mitetix.compbio.util.OutputUtilities.openInput(numbersFile);
             BufferedReader brClusters = edu.mitetix.compbio.util.OutputUtilities.openInput(clustersFile)) {
            String geneLine = brGenes.readLine();
            // Line i of the numbers file and line i of the clusters file describe the same gene,
            // so the clusters file needs at least as many lines.
            String clusterLine = brClusters.readLine();
            while (geneLine != null) {
                // Gene numbers are 1-based positions in the gene list; after the shift only
                // indices above zero produce a row.
                int geneNum = Integer.parseInt(geneLine) - 1;
                if (geneNum > 0) {
                    String[] clusterToks = clusterLine.split(delim);
                    float[] profile = new float[speciesNum];
                    // Tokens are 1-based species numbers: with delim "," and four species, "1,3"
                    // gives the profile {1, 0, 1, 0}.
                    for (String clusterTok : clusterToks) {
                        int ind = Integer.parseInt(clusterTok) - 1;
                        profile[ind] = 1;
                    }
                    String geneName = geneList.get(geneNum);
                    _data.addRow(geneName, geneName, profile);
                }
                geneLine = brGenes.readLine();
                clusterLine = brClusters.readLine();
            }
        }
    }

    public String getAnnotation(String probeId) {
        return probeId;
    }
}
