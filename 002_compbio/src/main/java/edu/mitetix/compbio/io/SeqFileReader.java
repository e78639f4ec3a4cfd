package edu.mitetix.compbio.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reader of promoters sequence file.
 */
public class SeqFileReader
{

    /**
     * Wrapper of string with start position
     */
    protected class ReadSeq
    {
        String seqStr;

        int startPos;

        /**
         * Creates new record of string and its position
         * @param inStr
         * @param inStart
         */
        public ReadSeq(String inStr, int inStart)
        {
            seqStr = inStr;
            startPos = inStart;
        }
    }
    /** Messages of exceptions thrown by this class. */
    static final String UNEXPECTED_FILE_FORMAT = "Unexpected file format";

    private String filePath;

    protected Vector fileLines = new Vector();

    protected Hashtable seqHash = new Hashtable();

    /**
     * Lines are taken as given; loadData must be called before any lookup.
     */
    public SeqFileReader(Vector inFileContent)
    {

        fileLines = inFileContent;
    }

    /**
     * 
     * Create a reader for promoter sequences.
     * @param inFilePath stands for path to promoters sequence file.
     * @exception Exception if there is a problem with path to a file.
     */
    public SeqFileReader(String inFilePath) throws Exception
    {
        filePath = inFilePath;

        FileReader fis = new FileReader(filePath);

        BufferedReader bfr = new BufferedReader(fis);

        String nextLine;

        // Reading stops at the first blank line, so later lines are never loaded.
        while ((nextLine = bfr.readLine()) != null && !nextLine.equals(""))
        {
            fileLines.add(nextLine);
        }
        bfr.close();

        fis.close();
    }

    /**
     * Unlike PrimaSeqFileReader, the end is exclusive. Example: inFrom -200 and inTo 200 yield 400
     * characters, padded with dashes where the stored sequence is short.
     */
    public String getSeqStr(String inName, int inFrom, int inTo)
    {

        ReadSeq rSeq = (ReadSeq) seqHash.get(inName);
        if (rSeq == null)
            return null;

        // An empty or reversed range (inFrom >= inTo) returns null.
        if (inFrom < inTo)
        {

            String res = rSeq.seqStr;

            // ensure that the seq start corresponds to inFrom
            int skipLeft = inFrom - rSeq.startPos;

            // skipLeft < 0 means the request starts before the stored data, so one dash is
            // prepended per missing position.
            if (skipLeft < 0)
            {

                for (; skipLeft < 0; skipLeft++)
                {

                    res = "-" + res;
                }
            } else

                res = res.substring(Math.min(skipLeft, res.length()));

            // ensure that the seq end (inFrom,inEndPos) would have the right
            // size
            // can be either too short or too long
            int expectedLength = inTo - inFrom;

            // expected range is longer than we have in seq - append new part
            if (expectedLength > res.length())
            {

                int diff = expectedLength - res.length();
                for (; diff > 0; diff--)
                    res = res + "-";
                return res;

            } else
            // cut unnecessary part of a sequence
            {

                res = res.substring(0, expectedLength);

                return res;
            }
        }
        return null;
    }

    /**
     * Gets sub-sequence of str with gene <code>inName</code>
     * starting at <code>inFrom</code>
     * .
     * 
     * @param inName stands for a gene ID. <code>inName</code>
     * as a key in <code>seqHash</code>.
     * @param inFrom stands for position relative to TSS
     *        to start at.
     * @return sub-sequence which starts at <code>inFrom</code>
     * position relative to TSS for record having key <code>inName</code>,
     * <code>null</code> if <code>seqHash</code> does not have <code>inName</code>
     * key at all or <code>inFrom < 0</code>.
     */
    public String getSeqStr(String inName, int inFrom)
    {

        ReadSeq rSeq = (ReadSeq) seqHash.get(inName);
        // Negative start positions are rejected with null, as are unknown names.
        if (rSeq != null && inFrom >= 0)
        {
            String res = rSeq.seqStr;

            // ensure that the seq start corresponds to inFrom
            // differs by appending with small -
            int skipLeft = inFrom - rSeq.startPos;

            if (skipLeft < 0)
            {

                for (; skipLeft < 0; skipLeft++)
                {
                    res = "-" + res;
                }

                return res;

            } else
            // cut prefix of a sequence
            {

                res = res.substring(Math.min(skipLeft, res.length()));
                return res;
            }
        }
        return null;
    }

    /**
     * Parse the file contents into a hash table of sequence objects.
     * The hash table contains records which are associated with
     * genes ids represented by key of this hash.
     */
    public void loadData() throws Exception
    {

        // Fewer than two lines cannot hold a header plus sequence, so nothing is loaded.
        int numOfLines = fileLines.size();
        int curLine = 0;

        // note that there is a trivial lower bound on the size of expected
        // file

        if (numOfLines < 2)
            return;

        String line = (String) fileLines.get(curLine);

        if (!line.startsWith(">"))
        {
            throw new Exception(UNEXPECTED_FILE_FORMAT);
        }

        // Each pass starts with line holding a header. The inner loop leaves line on the next
        // header.
        while (curLine < numOfLines - 1)
        {
            StringTokenizer strToken = new StringTokenizer(line);

            // read ">" and name of a gene
            String name = strToken.nextToken();

            // Accepts both ">name start" and "> name start"; a bare ">" token means the name is
            // the next token.
            if (name.length() < 2)

                name = strToken.nextToken();

            // get the gene id - get rid of ">"
            if (name.startsWith(">"))
                name = name.substring(1);

            // get the start position of sequence
            int startPos = Integer.parseInt(strToken.nextToken());

            String seqStr = "";

            // read and store next line
            while (curLine < numOfLines - 1)
            {
                // Sequence lines are concatenated until the next header or the last line.
                line = (String) fileLines.get(++curLine);
                if (line.startsWith(">"))
                    break;
                seqStr += line;
            }

            // create a pair of name and a promoter

            ReadSeq seq = new ReadSeq(seqStr, startPos);

            // A repeated name replaces the earlier record.
            seqHash.put(name, seq);

        }
    }

    public Hashtable getSequences()
    {
        return seqHash;
    }
}
