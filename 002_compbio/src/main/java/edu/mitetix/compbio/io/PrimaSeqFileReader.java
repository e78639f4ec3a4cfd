package edu.mitetix.compbio.io;

import edu.mitetix.compbio.ds.Sequence;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringOps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.CharBuffer;
import java.util.AbstractList;
import java.util.Hashtable;

/**
 * Reader of promoter sequences file from Prima output. 
 * File has described fields per record and each record
 * contain promoter sequence. 
 */
public class PrimaSeqFileReader
{
    /** Helper message for exceptions */
    static final String UNEXPECTED_FILE_FORMAT = "Unexpected file format";

    /** ID is based on ENSEMBLE IDs */
    public static final int ENSAMBLE_IDS = 0;

    /** ID is based on LocusLink IDs */
    public static final int LL_IDS = 1;

    /** Unspecified type of ID. */
    public static final int OTHER_IDS = 2;

    /** 
     * Enum for required fields to extract from
     * a header of promoter sequence.
     */
    public enum HeaderField
    {
        /**
         * Names must match the header keys exactly, case included, since lookup uses Enum.valueOf.
         * Each ordinal is the slot index in the buffer filled by fillSeqInfo.
         */
        GENE, LLid, orgDBsym, UpstreamStart, UpstreamEnd, Exon1Start, Exon1End,
        Intron1Start, Intron1End, Exon2Start, Exon2End, Intron2Start,
        Intron2End, CdsStart, CdsEnd, chr;

        /**
         * Get header field by its name in file.
         * 
         * @param inName stands for a name of a field in file.
         * @return header field having name as <code>inName</code>,
         *         <code>null</code> if there is no such header field.
         */
        public static HeaderField getByName(String inName)
        {
            try
            {
                // Enum.valueOf throws for an unknown or null name. Catching it turns any
                // unrecognised header key into null, so that key is ignored.
                return(Enum.valueOf(HeaderField.class, inName));
            } catch (Exception e)
            {
                return(null);
            }
        }
    }// end HeaderFields

    /** ID type as expected to be in file.*/
    private int idType = OTHER_IDS;

    /** Value indicates the absence of some header field in file.*/
    public static final String NOT_PRESENT = "-";

    /** Helper string buffer for performing various string manips.*/
    private static String[] strBuffer = new String[100];

    /** Number of header fields */
    public static final int HEADER_NUM_FIELDS = HeaderField.values().length;

    /** a Prima file to read info from */
    private File seqsFile;

    /** Maps which associate gene with its symbol */
    private Hashtable idToSymbolMap = new Hashtable();

    /**
     * Create a reader of sequence file.
     * 
     * @param inFilePath stands for a path to promoters sequence file.
     * @param inIDType stands for type of a gene ID. 
     * @exception Exception if there is a problem with path to a file.
     */
    public PrimaSeqFileReader(String inFilePath, int inIDType) throws Exception
    {
        seqsFile = new File(inFilePath);
        idType = inIDType;
        if (!seqsFile.exists())
            throw new FileNotFoundException();
    }

    /** 
     * Extracts all required fields according to {@link HeaderField}.
     * Values of required fields from sequence 
     * string placed in <code>inBuff</code> accoding to the position in {@link HeaderField}.
     * Non-existent values are returned as <code>null</code>.
     * 
     * @param varsLine stands for a sequence line containing all
     *        required values(split by a space). 
     * @param inBuff stands for a buffer to write required values to.
     */
    private void fillSeqInfo(String varsLine, String[] inBuff)
    {
        // The size of buffer must be at least as the number of fields
        if (inBuff.length < HEADER_NUM_FIELDS)
            return;

        // erase old values in buffer
        for (int i = 0; i < HEADER_NUM_FIELDS; i++)
            inBuff[i] = null; // erase old values

        // extract required fields
        int numOfStrs = StringOps.splitIntoBuffer(varsLine, ' ', strBuffer);

        // Holds the parts of one "key=value" token; only slot 0 (key) and slot 1 (value) are read.
        String[] keyAndVal = new String[20000];
        // strBuffer is static, so every reader instance shares it. Only the slots this line filled
        // are read; later slots still hold tokens of earlier, longer lines.
        for (int j = 0; j < numOfStrs; j++)
        {
            // split each of the required fields into its (key,value) core
            // parts
            StringOps.splitIntoBuffer(strBuffer[j], '=', keyAndVal);

            // note we always assume that 1st is key, 2nd is value
            String key = keyAndVal[0];
            // erase an obvious starting mark of a line
            if (key.startsWith(">"))
                key = key.substring(1);

            // check if this value is one of the required fields
            HeaderField field = HeaderField.getByName(key);
            // A field that appears more than once in a header keeps its last value.
            if (field != null)
            {
                // assign value according the supposed position in array
                int pos = field.ordinal();
                // The ordinal places the value in declaration order, e.g. CdsStart goes to
                // inBuff[13].
                if (pos >= 0)
                    inBuff[pos] = keyAndVal[1];
            }
        }// end for
    }

    /** 
     * Cuts a sequence to fit with its expected size.
     * if length of a sequence is shorter than expected then
     * it appends to the end of sequence small - lines in order
     * to have an appropriate length.
     * 
     * @param inSeqStr for sequence to work on. 
     * @param inStartPos stands for position of the first
     *        read charecter of <code>inSeqStr</code> relative to
     *        a transcription start site.
     * @param showFrom stands for distance from TSS to first position to be
     *        extracted from <code>inSeqStr</code> 
     * @param showTo stands for distance from TSS to last position to be
     *        extracted from <code>inSeqStr</code> 
     */
    private void formatSeq(StringBuffer inSeqStr, int inStartPos, int showFrom,
            int showTo)
    {
        // ensure that the seq inStartPos corresponds to position showFrom
        // differs by appending with small -
        int skipLeft = showFrom - inStartPos;
        if (skipLeft < 0)
        {
            // Requested start lies before the first read character, so -skipLeft dashes are
            // prepended. Example: inStartPos -1000 and showFrom -1100 give 100 dashes.
            CharBuffer cBuf = CharBuffer.allocate(-skipLeft);
            for (; skipLeft < 0; skipLeft++)
                cBuf.append('-');
            // Without flip the position sits at capacity and nothing would be inserted; flip
            // exposes the written dashes.
            cBuf.flip();
            inSeqStr.insert(0, cBuf);
        } else
            // cut prefix of a sequence
            inSeqStr.delete(0, skipLeft);

        // ensure that the seq end (showTo,inEndPos) would have the right size
        // can be either too short or too long
        int expectedLength = showTo - showFrom + 1;
        // Range is inclusive at both ends. Example: showFrom -200 and showTo 199 expect 400
        // characters. If skipLeft exceeded the length, the delete above left the buffer empty and
        // it is then padded entirely with dashes.
        int curLength = inSeqStr.length();

        // expected range is longer than we have in seq - append a new part
        if (expectedLength >= curLength)
        {
            // diff may be 0 when the length already fits; then nothing is appended.
            int diff = expectedLength - inSeqStr.length();
            CharBuffer cBuf = CharBuffer.allocate(diff);
            for (; diff > 0; diff--)
                cBuf.append('-');
            cBuf.flip();
            inSeqStr.append(cBuf);
        } else
        // cut unnecessary part of a sequence
        inSeqStr.delete(expectedLength, curLength);
    }

    /**
     * Gets gene symbol which accosiates with specified ID
     * of a gene.
     * 
     * @param inGeneID stands for gene ID.
     * @return symbol of a gene having ID equals to <code>inGeneID</code>,
     *         <code>null</code> if there is no such gene.
     */
    public String getSymbol(String inGeneID)
    {
        // The map is filled only as a side effect of getSeqs, so this returns null for every ID
        // until getSeqs has run.
        Object res = idToSymbolMap.get(inGeneID);
        if (res == null)
            return(null);
        else
            return(res.toString());
    }

    /**
     * Gets promoter (upstream) DNA sequences relative to
     * their TSS.
     * 
     * @param inGeneIDs stands for vector of gene IDs to get DNA for.
     * @param inFrom stands from distance from TSS to beginning of returned
     *               promoter sequence at position 0.
     * @param inTo stands from distance from TSS to beginning of returned
     *               promoter sequence at last position.
     * @return hashtable of pairs <code>id, Sequence</code> for promoters associated with <code>inGeneIDs</code>.
     *         For each ID not having a promoter sequence returned table contains record of existing key with 
     *         promoter of length zero.  
     */
    public Hashtable<String, Sequence> getSeqs(
            AbstractList<String> inGeneIDs, int inFrom, int inTo)
    {
        FileReader fis = null;
        try
        {
            Hashtable<String, Sequence> res = new Hashtable<String, Sequence>();
            // at first mark to all of the given IDs empty sequences
            int numOfObjs = inGeneIDs.size();
            
            // All requested IDs start out pointing at one shared empty Sequence. It is replaced
            // only for IDs whose record is found.
            char[] pseudo = {};
            Sequence emptySeq = new Sequence(pseudo);
            for (int i = 0; i < numOfObjs; i++)
                res.put(inGeneIDs.get(i), emptySeq);

            fis = new FileReader(seqsFile);
            BufferedReader bfr = new BufferedReader(fis);

            String nextLine = bfr.readLine();

            String[] seqInfo = new String[HEADER_NUM_FIELDS];

            String[] geneIDsBuf = new String[10];

            String[] geneSymbolsBuf = new String[10];

            // Parsing stops at end of file or at the first blank line; records after a blank line
            // are never read.
            while ((nextLine != null) && !nextLine.equals(""))
            {
                // Each skip or read loop below leaves nextLine on the next header, so every
                // iteration must begin on a ">" line.
                if (!nextLine.startsWith(">"))
                    throw new Exception(UNEXPECTED_FILE_FORMAT);

                boolean needSeq = false;

                this.fillSeqInfo(nextLine, seqInfo);
                // get an id of gene of interest according to given type
                String geneIDStr = seqInfo[HeaderField.GENE.ordinal()];

                // Only LL_IDS switches to the LLid field; ENSAMBLE_IDS and OTHER_IDS both use
                // GENE.
                if (idType == LL_IDS)
                    geneIDStr = seqInfo[HeaderField.LLid.ordinal()];

                // if there is no sensible id - ommit line and proceed to next
                // one
                if ((geneIDStr == null) || (geneIDStr.length() == 0))
                {
                    // skip to next line
                    while ((nextLine = bfr.readLine()) != null)
                        if (nextLine.equals("") || nextLine.startsWith(">"))
                            break;
                    // nextLine already holds the next header, or null or blank, so the loop must
                    // not read again here.
                    continue;
                }

                // get symbols for this line if they exist
                // note: this is per line of a single gene
                String geneSymbolStr = seqInfo[HeaderField.orgDBsym.ordinal()];
                // Symbols and IDs are comma lists paired by position. A value of NOT_PRESENT means
                // no symbols at all.
                int numOfSymbols = 0;
                if ((geneSymbolStr != null)
                        && !geneSymbolStr.equals(NOT_PRESENT))
                    numOfSymbols = StringOps.splitIntoBuffer(geneSymbolStr,
                            ',', geneSymbolsBuf);

                // check whether any of the IDs of this record is requested
                int numOfIDs = StringOps.splitIntoBuffer(geneIDStr, ',',
                        geneIDsBuf);
                // Symbols are recorded for every ID in the record, including IDs that were not
                // requested.
                for (int i = 0; i < numOfIDs; i++)
                {
                    if ((geneIDsBuf[i] != null)
                            && res.containsKey(geneIDsBuf[i]))
                        needSeq = true;
                    if (numOfSymbols > i)
                        idToSymbolMap.put(geneIDsBuf[i], geneSymbolsBuf[i]);
                }// end for

                // what if we do not need sequence read on this line?
                if (!needSeq)
                {
                    // skip to next line
                    while ((nextLine = bfr.readLine()) != null)
                        if (nextLine.equals("") || nextLine.startsWith(">"))
                            break;

                    // we're done with it anyway - proceed with another line
                    continue;
                }

                // Header positions are taken as offsets into the raw sequence. The first read
                // character sits at -(UpstreamEnd + 1) relative to the TSS. Example: UpstreamEnd
                // 999 gives startPos -1000.
                String upstreamEndStr = seqInfo[HeaderField.UpstreamEnd
                        .ordinal()];
                // position of the first read character relative to start site
                int startPos = -(Integer.parseInt(upstreamEndStr) + 1);
                // A sequence may span several lines; they are joined until the next header, a
                // blank line or end of file.
                StringBuffer seqBuf = new StringBuffer(5000);
                // read and store next line which suppose to contain the
                // sequence
                while ((nextLine = bfr.readLine()) != null)
                    // check if we should stop reading, not keep garbage
                    if (nextLine.equals("") || nextLine.startsWith(">"))
                        break;
                    else
                        seqBuf.append(nextLine);

                // ensure that seq is from exactly desired range
                formatSeq(seqBuf, startPos, inFrom, inTo);

                // Same shift that formatSeq applied. Subtracting it maps header offsets into the
                // trimmed sequence. Example: startPos -1000 and inFrom -200 give skipLeft 800, so
                // offset 850 becomes 50. The TSS then lands at index -inFrom, e.g. 200.
                int skipLeft = inFrom - startPos;

                int length = seqBuf.length();
                char[] charsSeq = new char[length];

                seqBuf.getChars(0, length, charsSeq, 0);
                Sequence seq = new Sequence(charsSeq);

                // try to parse additional info - if exist
                String start1Str, end1Str, start2Str, end2Str;

                // get CDS
                start1Str = seqInfo[HeaderField.CdsStart.ordinal()];
                end1Str = seqInfo[HeaderField.CdsEnd.ordinal()];
                // Like the intron and exon pairs, the CDS is set only when both ends are present.
                if ((start1Str != null) && (end1Str != null))
                {
                    int cdsStart = Integer.parseInt(start1Str);
                    int cdsEnd = Integer.parseInt(end1Str);
                    Sequence.SubSeq cds = seq.new SubSeq(cdsStart-skipLeft, cdsEnd-skipLeft);
                    seq.setCds(cds);
                }

                // 1. try to parse 1st intron
                start1Str = seqInfo[HeaderField.Intron1Start.ordinal()];
                end1Str = seqInfo[HeaderField.Intron1End.ordinal()];

                // Intron and exon pairs are optional and are added only when both ends are
                // present.
                if ((start1Str != null) && (end1Str != null))
                {
                    // note that we shift its positions always relative to inFrom
                    int start1Pos = Integer.parseInt(start1Str);
                    int end1Pos = Integer.parseInt(end1Str);
                    Sequence.SubSeq intron1 = seq.new SubSeq(start1Pos-skipLeft, end1Pos-skipLeft);
                    seq.addIntron(intron1);
                }

                // 2. try to parse 2nd intron
                start2Str = seqInfo[HeaderField.Intron2Start.ordinal()];
                end2Str = seqInfo[HeaderField.Intron2End.ordinal()];

                if ((start2Str != null) && (end2Str != null))
                {
                    // note that we shift its positions always relative to inFrom
                    int start2Pos = Integer.parseInt(start2Str);
                    int end2Pos = Integer.parseInt(end2Str);
                    Sequence.SubSeq intron2 = seq.new SubSeq(start2Pos-skipLeft, end2Pos-skipLeft);
                    seq.addIntron(intron2);
                }

                // 3. try to parse 1st exon
                start1Str = seqInfo[HeaderField.Exon1Start.ordinal()];
                end1Str = seqInfo[HeaderField.Exon1End.ordinal()];

                if ((start1Str != null) && (end1Str != null))
                {
                    // note that we shift its positions always relative to inFrom
                    int start1Pos = Integer.parseInt(start1Str);
                    int end1Pos = Integer.parseInt(end1Str);
                    Sequence.SubSeq exon1 = seq.new SubSeq(start1Pos-skipLeft, end1Pos-skipLeft);
                    seq.addExon(exon1);
                }

                // 4. try to parse 2nd exon
                start2Str = seqInfo[HeaderField.Exon2Start.ordinal()];
                end2Str = seqInfo[HeaderField.Exon2End.ordinal()];

                if ((start2Str != null) && (end2Str != null))
                {
                    // note that we shift its positions always relative to inFrom
                    int start2Pos = Integer.parseInt(start2Str);
                    int end2Pos = Integer.parseInt(end2Str);
                    Sequence.SubSeq exon2 = seq.new SubSeq(start2Pos-skipLeft, end2Pos-skipLeft);
                    seq.addExon(exon2);
                }

                // set TSS position explicitly
                seq.setTSSPos(-inFrom);

                // mark to all IDs this obtained sequence
                for (int k = 0; k < numOfIDs; k++)
                    res.put(geneIDsBuf[k], seq);
            }// end while not end of file

            // Every requested ID is a key, mapped either to its parsed Sequence or to the shared
            // empty one.
            return(res);
        } catch (Exception e)
        {
            // log exception on screen
            e.printStackTrace();
        } finally
        {
            OutputUtilities.closeQuietly(fis);
        }

        // Any failure, including a parse error in one record, discards all results and yields
        // null.
        return(null);
    }

    /** Wrapper of string with position */
    protected class ReadSeq
    {
        String seqStr;

        int startPos;

        /**
         * Creates a new promoter sequence record.
         * 
         * @param inStr stands for promoter sequence.
         * @param inStart stands for position of beginning of 
         *        <code>inStr</code> relative to promoters TSS.
         */
        public ReadSeq(String inStr, int inStart)
        {
            seqStr = inStr;
            startPos = inStart;
        }
    }
}
