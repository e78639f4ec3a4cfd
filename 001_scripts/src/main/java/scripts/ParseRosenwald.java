/*
 * Builds one translation table from two readings of the same tab file, columns 1 and 2, each with
 * its own token picker. The first path keeps a "Hs." token and translates it through the
 * UniGene2Gene mapping. The second keeps a token of length 6 to 9 and translates it through a
 * nucleotide-name mapping with a RefSeqManipulator. Values are filtered after each load and each
 * translation. The two maps are then joined and the result is stored.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.RefSeqManipulator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.OnRunIDTranslator;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.IOException;
import java.util.Map;

public class ParseRosenwald extends ScriptBase
{

    public void operate() throws IOException
    {
        ExtendedDataMatrix m = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        MyManipulator manip1 = new MyManipulator();
        // manip1 reduces each raw value to a single token before it enters the map.
        Map map1 = TranslationUtilities.loadMapping("C:\\Documents and Settings\\All Users\\Documents\\PP2C\\RawData\\Rosenwald_web.txt", "\t", 1, 2, null, manip1);
        TranslationUtilities.filterValues(map1);
        OnRunIDTranslator trans = new OnRunIDTranslator("moredata/UniGene2Gene");
        map1 = trans.translateValues(map1);
        TranslationUtilities.filterValues(map1);

        MyManipulator2 manip2 = new MyManipulator2();
        Map map2 = TranslationUtilities.loadMapping("C:\\Documents and Settings\\All Users\\Documents\\PP2C\\RawData\\Rosenwald_web.txt", "\t", 1, 2, null, manip2);
        TranslationUtilities.filterValues(map2);
        OnRunIDTranslator trans2 = new OnRunIDTranslator("moredata/hsa_NucName2Gene",1,2,false,new RefSeqManipulator(),null);
        map2 = trans2.translateValues(map2);
        TranslationUtilities.filterValues(map2);
        
        // map2 comes first, so the stored table is the result held in map2 after joining map1 into
        // it.
        TranslationUtilities.join(map2, map1);
        
        TranslationUtilities.storeTranslation("moredata/rosenwald2Gene",map2);
    }

    public static final void main(String args[]) throws IOException
    {
        ParseRosenwald mm = new ParseRosenwald();
        mm.operate();
    }
    
    /**
     * Returns the first '|'-separated token that starts with "Hs." and has at least one more
     * character. For example "abc|Hs.12|x" gives "Hs.12". If no token matches, it returns an empty
     * string.
     */
    private class MyManipulator implements StringManipulator
    {

        /**
         * @see edu.mitetix.compbio.util.StringManipulator#manipulate(java.lang.String)
         */
        @Override
        public String manipulate(String inStr)
        {
            String[] toks = inStr.split("\\|");
            for (int k = 0; k < toks.length; k++)
            {
                if (toks[k].length() >= 4 && toks[k].substring(0,3).equals("Hs.")) return toks[k];
            }
            return "";
        }
    }

    /**
     * Returns the first '|'-separated token that is 6 to 9 characters long. For example
     * "ab|abcdefg" gives "abcdefg". If no token fits, it returns an empty string. Only length is
     * checked, so a "Hs." token of that length would also be picked.
     */
    private class MyManipulator2 implements StringManipulator
    {

        /**
         * @see edu.mitetix.compbio.util.StringManipulator#manipulate(java.lang.String)
         */
        @Override
        public String manipulate(String inStr)
        {
            String[] toks = inStr.split("\\|");
            for (int k = 0; k < toks.length; k++)
            {
                if (toks[k].length() >= 6 && toks[k].length() <= 9) return toks[k];
            }
            return "";
        }
    }

}
