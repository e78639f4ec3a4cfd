/*
 * Parses a text file with three sections, headed by the lines "genes:", "TFs:" and "hits:", into a
 * list of Promoter objects that carry their TFBS hits. A constructor first collects the raw lines,
 * either from a file or from a given vector. loadData then walks those lines in order and builds
 * promotersVec, and getPromoters hands that list out. Parse errors are printed rather than thrown.
 */
package edu.mitetix.compbio.io;

import edu.mitetix.compbio.ds.Promoter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reader of a file of genes, TFs and TFBS hits.
 */
public class TFBSFileReader
{
    /** Messages of exceptions thrown by this class. */
    static final String UNEXPECTED_FILE_FORMAT = "Unexpected file format";
    static final String FALSE_GENE_ID = "False gene ID detected in file";
    static final String FALSE_TF_ID = "False TF ID detected in file";
    static final String FAILED_ADDING_TFBS = "Failed loading TFBS hit";
    

    private String          filePath;
    /**
     * The vector constructor stores the caller's vector itself, so later changes the caller makes
     * to it show up here.
     */
    private Vector     tfbsFileLines = new Vector();
    private Vector promotersVec = new Vector();

    public TFBSFileReader(Vector inPromsFileContent)
    {
        tfbsFileLines = inPromsFileContent;
    }

    public TFBSFileReader(String inFilePath)
    {
        filePath = inFilePath;
        try
        {
            FileReader fis = new FileReader(filePath);
            BufferedReader bfr = new BufferedReader(fis);

            String nextLine;
            // Reading stops at the first empty line, so any text after a blank line never reaches
            // loadData.
            while ((nextLine = bfr.readLine()) != null && !nextLine.equals(""))
                tfbsFileLines.add(nextLine);
            bfr.close();
            fis.close();
        } catch (Exception e)
        {
            // A failed read leaves whatever lines were collected before the failure, possibly
            // none.
            e.printStackTrace();
            System.out.println("exception " + e);
        }
    }

    public void loadData()
    {
        try
        {
            // With fewer than six lines the method returns without building anything.
            int numOfLines = tfbsFileLines.size();
            int curLine = 0;

            // note that there is a trivial lower bound on the size of expected
            // file
            if (numOfLines < 6)
                return;

            String line = (String) tfbsFileLines.get(curLine);

            Vector tfNames = new Vector();

            if (!line.equals("genes:"))
                throw new Exception(UNEXPECTED_FILE_FORMAT);

            // read info on genes(promoters)
            while ((curLine < numOfLines - 1) && !(line = (String)
                    tfbsFileLines.get(++curLine)).equals("TFs:"))
            {
                // A gene line is tab-separated: index, gene ID, then an optional symbol. The index
                // is skipped, so hits refer to genes by file order, with the first gene line as 0.
                StringTokenizer strToken = new StringTokenizer(line);
                strToken.nextToken("\t"); // skip gene index
                String geneID = strToken.nextToken("\t");

                // initialize new promoter spanning positions -200 to 200
                Promoter newProm = new Promoter(geneID, null, -200, 200);

                if (strToken.hasMoreTokens())
                    newProm.setSymbol(strToken.nextToken("\t"));

                this.promotersVec.add(newProm);
            }

            // read info on TFs
            while ((curLine < numOfLines - 1) && !(line = (String)
                    tfbsFileLines.get(++curLine)).equals("hits:"))
            {
                StringTokenizer strToken = new StringTokenizer(line);
                strToken.nextToken("\t"); // skip tf ID whose not interested
                // in
                String tfName = strToken.nextToken("\t");
                // TF names are stored in file order, and a hit's TF number indexes this vector.
                tfNames.add(tfName);
            }

            // read info on TFBS hits
            while (curLine < numOfLines - 1)
            {
                // A hit line holds gene number, TF number, from and to, separated by whitespace.
                // For example, "2 0 -50 -40" adds a site from -50 to -40 for the first TF on the
                // third gene.
                line = (String) tfbsFileLines.get(++curLine);
                StringTokenizer strToken = new StringTokenizer(line);
                int geneId = Integer.parseInt(strToken.nextToken());
                int tfId = Integer.parseInt(strToken.nextToken());
                int from = Integer.parseInt(strToken.nextToken());
                int to = Integer.parseInt(strToken.nextToken());

                // check the validity of ids in file
                if (geneId < 0 || geneId >= this.promotersVec.size())
                    throw new Exception(FALSE_GENE_ID + " - " + geneId);

                if (tfId < 0 || tfId >= tfNames.size())
                    throw new Exception(FALSE_TF_ID + " - " + tfId);

                Promoter prom = (Promoter) this.promotersVec.get(geneId);

                boolean res = prom.addTFBS(from, to, (String) tfNames
                        .get(tfId), true);
                // A rejected hit aborts all remaining hits.
                if (!res)
                    throw new Exception(FAILED_ADDING_TFBS + " gene " + geneId
                            + " TF " + tfId);
            }
        } catch (Exception e)
        {
            // Promoters and hits added before the exception stay in promotersVec.
            e.printStackTrace();
            System.out.println("exception " + e);
        }
    }

    public Vector getPromoters()
    {
        // The list stays empty until loadData has run.
        return promotersVec;
    }
}
