package edu.mitetix.compbio.expression;

import edu.mitetix.compbio.util.StringManipulator;

/**
 * Drops the version suffix of a RefSeq accession, so "NM_000014.4" becomes "NM_000014" and
 * matches the accession as it appears in expression data. Strings without a dot are kept as they
 * are.
 */
public class RefSeqManipulator implements StringManipulator
{
    public RefSeqManipulator() {}

    public String manipulate(String inStr)
    {
        int pos = inStr.indexOf('.');
        if (pos == -1)
            return inStr;
        return inStr.substring(0, pos);
    }
}
