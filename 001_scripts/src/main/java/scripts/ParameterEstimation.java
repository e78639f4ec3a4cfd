/*
 * Holds helpers for estimating parameters from interaction maps. countSources tallies edges by how
 * many of their sources carry a publication id from a fixed list and how many do not. operate
 * always throws an Error, so running main only fails.
 */
package scripts;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class ParameterEstimation extends ScriptBase
{

    /**
     * Writes each value followed by a tab, then a newline, so every line ends with a tab before
     * the newline.
     */
    private void writeDistributionLine(Writer w, float[] dist) throws IOException
    {
        for (int k = 0; k < dist.length; k++)
        {
            w.write(dist[k] + "\t");
        }
        w.write("\n");
    }

    /**
     * For every edge, counts the sources whose PMID is in the fixed set and those whose PMID is
     * not, each capped at 2. It then increments counts[inSet][notInSet]. For example, an edge with
     * one listed source and four others adds one to counts[1][2].
     */
    public void countSources(InteractionMap im)
    {
        String[] ht = {"14661025","16040246","11063675","15657441","15563457","15725626","15353583","15166135","15525520","15766533","16157669","11743205","15715908","16155567","14690608","14764870","16487579"};
        HashSet htSet = new HashSet(Arrays.asList(ht));
        int[][] counts = new int[3][3];
        
        Iterator i = im.edgesIterator();
        while (i.hasNext())
        {
            Interaction e = (Interaction) i.next();
            int over100 = 0;
            int below100 = 0;
            Iterator j = e.getSources().iterator();
            while (j.hasNext())
            {
                InteractionSource source = (InteractionSource)j.next();
                if (htSet.contains(source.getPMID()))
                {
                    over100++;
                }
                else below100++;
            }
            // The cap keeps both indexes within the 3x3 table.
            if (over100 > 2) over100 = 2;
            if (below100 > 2) below100 = 2;
            
            counts[over100][below100]++;
        }
        
        // Both loops use counts.length, which is valid only because the table is square. Each of
        // the nine cells is printed as "jH kL n".
        for (int j = 0; j < counts.length; j++)
        {
            for (int k = 0; k < counts.length; k++)
            {
                System.out.println(j + "H " + k + "L " + counts[j][k]);
            }
        }
    }
    
    /**
     * Always throws an Error, so main ends there.
     */
    public void operate() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method getMissingProbes(Set<String>) is undefined for the type MatrixDataAnalyzer\n");
    }

    public static final void main(String args[]) throws IOException
    {
        ParameterEstimation script = new ParameterEstimation();
        script.operate();
    }
}
