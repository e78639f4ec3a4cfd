/*
 * Reads ids from the first column of a table and keeps those that are proper yeast ORFs. It puts
 * them into a single module called "All" and computes annotation enrichments for that module
 * against all proper ORFs. It then opens a viewer on the result.
 */
package scripts;

import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class PCNAAnalysis extends ScriptBase
{

    public void operate() throws IOException
    {
        String[][] table = OutputUtilities.readStringTable("pcna2.txt", true);
        
        Species yeast = TaxonomyUniverse.getSaccharomycesCerevisiae();
        SGDGeneDB domain = this.loadSCEDomain();
        
        // The proper ORFs act both as the filter for the input ids and as the background set for
        // enrichment.
        Set<String> bgSet = domain.getProperOrfs();
    
        InteractionMap im = new InteractionMap("-");
        ModuleSet sm = new ModuleSet();
        
        Set<String> ids = new HashSet<String>(); 
        for (int k = 0; k < table.length; k++)
        {
            // Keeps only the text before the first '/', so "X/Y" becomes "X".
            String id = table[k][0].split("/")[0];
            if (bgSet.contains(id)) ids.add(id);
        }
        // The map starts empty, so getOrAddInteractors creates the nodes the module refers to.
        sm.addModule(new Module("All", im, im.getOrAddInteractors(ids)));
        
        AnnotationDBManager paths = initSCEAnnotations(domain);
        
        sm.computeEnrichments(paths, bgSet);
        
        // Symbols are fetched only after enrichment, just before the viewer is built.
        im.obtainSymbols(domain);
        
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm}, im, null, yeast, domain, paths, null, null, bgSet);
        applic.startViewer();
    }

    public static final void main(String args[]) throws IOException
    {
        PCNAAnalysis script = new PCNAAnalysis();
        script.operate();
    }
}
