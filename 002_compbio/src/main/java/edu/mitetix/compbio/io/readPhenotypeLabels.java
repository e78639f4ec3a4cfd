package edu.mitetix.compbio.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Simple reader of a file containing labels for phenotypes
 * i.e. the first line contains tab-separated symbols,
 * each associated with the phenotype of the sample
 * at the same position.
 */

public class readPhenotypeLabels
{
    private int numOfPhenotypes = 0;

    /**
     * Extracts labels of phenotypes from given file.
     * 
     * @param phenotypeFile path to file containing phenotype symbols.
     * @exception Exception if the file is not found.
     * @return array of integer indices which describe phenotypes of samples.
     */
    public int[] buildPhenotypeLabels(String phenotypeFile) throws Exception
    {
        File phenFile = new File(phenotypeFile);

        if (!phenFile.exists())
            throw new FileNotFoundException();

        BufferedReader br = new BufferedReader(new FileReader(phenotypeFile));

        // labels are given in a single tab-separated row
        String line;
        try
        {
            line = br.readLine();
        }
        finally
        {
            br.close();
        }

        // Only the first line is read; one label per sample.
        String[] toks = line.split("\t");

        // Labels are numbered by first appearance. Example: "A\tB\tA" gives {0, 1, 0} and 2
        // phenotypes.
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < toks.length; i++)
        {
            if (!labels.contains(toks[i]))
                labels.add(toks[i]);
        }

        numOfPhenotypes = labels.size();

        int[] res = new int[toks.length];
        for (int i = 0; i < toks.length; i++)
            res[i] = labels.indexOf(toks[i]);

        return(res);
    }

    /**
     * Returns 0 until buildPhenotypeLabels has run; it then reflects the last file read.
     */
    public int getNumOfPhenotypes()
    {
        return(numOfPhenotypes);
    }

}
