/*
 * Parses options, loads the BED file named by the first positional argument, and passes it to
 * LincUtils.splitBEDExons with the second positional argument as the output path.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

import scripts.lincs.LincUtils;

/**
 * Given an input bed file create a new bed file where each gene is split into its component exons
 */
public class SplitExonsBED {

    public static final void main(String[] args) throws IOException {
        AbstractList<String> argList = new ArrayList<String>();
        // Stays null unless an exon-type flag is given; when several are given, the last one wins.
        LincUtils.ExonType exonType = null;
        int minLen = 0;
        for (int argInd=0;argInd<args.length;argInd++) {
            if (args[argInd].equals("-lastOnly")) {
                exonType = LincUtils.ExonType.LAST;
            } else if (args[argInd].equals("-firstOnly")) {
                exonType = LincUtils.ExonType.FIRST;
            } else if (args[argInd].equals("-internalOnly")) {
                exonType = LincUtils.ExonType.INTERNAL;
            } else if (args[argInd].equals("-minLen")) {
                argInd++;
                minLen = Integer.parseInt(args[argInd]);
            } else {
                argList.add(args[argInd]);
            }
        }
        LocatedGeneDb bed = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), argList.get(0));
        LincUtils.splitBEDExons(bed, argList.get(1), exonType, minLen);
    }
    
}
