/*
 * Loads the yeast gene domain and a reference yeast network, then parses a series of PSI-MI XML
 * files into one fresh map. It prints that map's size and each entry of the overlap map returned
 * by comparing the reference network against it.
 */
package scripts;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.parsers.PSIMLParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class NetworkIOBenchmark extends ScriptBase
{

    public void operate() throws IOException
    {
        Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
        GeneDB domain = loadSCEDomain();
        
        InteractionMap sceIM = loadSCENet(domain);
    
        InteractionMap im = new InteractionMap("i");
        PSIMLParser parser = new PSIMLParser();
    
        // The file name is built by string concatenation, so k from 0 to 9 gives
        // yeast_small-00.xml to yeast_small-09.xml, and k = 10 gives yeast_small-010.xml.
        for (int k = 0; k < 11; k++)
        {
            parser.parseFile("moredata/PSIMI/yeast_small-0" + k + ".xml", species, domain, im);
        }
        System.out.println("Overall got network with " + im.sizeInteractors() + " nodes and " + im.sizeInteractions() + " edges");
        
        // Each key is a label and each value a Number, as the casts below require.
        Map compared = sceIM.computeOverlap(im);
        
        Iterator i = compared.keySet().iterator();
        while(i.hasNext())
        {
            String title = (String)i.next();
            Number value = (Number)(compared.get(title));
            
            System.out.println(title + " : " + value);
        }
    }

    public static final void main(String args[]) throws IOException
    {
        NetworkIOBenchmark script = new NetworkIOBenchmark();
        script.operate();
    }

}
