/*
 * Reads a physical and a genetic interaction file into two maps and restricts the genetic map to
 * nodes of the physical one. It runs a FoesMatisseFinder on the physical map, with the genetic map
 * as its auxiliary map and the shared nodes as candidates. The two node sets of each resulting
 * module are written to a text file. Finally it joins the genetic edges into the physical map and
 * builds a SubsetAnalyzer on the modules.
 */
package scripts;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.FoesMatisseFinder;
import edu.mitetix.compbio.interaction.finders.filter.OverlapFilter;
import edu.mitetix.compbio.interaction.finders.filter.SubsetSizeFilter;
import edu.mitetix.compbio.interaction.parsers.SimpleParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

public class PappGIAnalysis extends ScriptBase
{

    public void operate() throws IOException
    {
        InteractionMap pi = new InteractionMap("PI");
        InteractionMap gi = new InteractionMap("PI");
        
        SimpleParser parse = new SimpleParser();
        
        InteractionSource piSource = new InteractionSource("Physical", "-", InteractionType.ADJACENT_REACTION, "-", "-", "-", "-");
        // Both files are read with the same parser settings. Only the map and the source differ,
        // which tags each edge as physical or genetic.
        parse.readInteractionFile("papp/physical_interactions.txt", OutputUtilities.CompressionType.UNCOMPRESSED, pi, 1, 2, piSource, false, null);

        System.out.println("PI: " + pi.sizeInteractors() + " nodes and " + pi.sizeInteractions() + " edges");
        
        InteractionSource giSource = new InteractionSource("Genetic", "-", InteractionType.GENETIC_LETHAL, "-", "-", "-", "-");
        parse.readInteractionFile("papp/genetic_interactions.txt", OutputUtilities.CompressionType.UNCOMPRESSED, gi, 1, 2, giSource, false, null);
        System.out.println("GI: " + gi.sizeInteractors() + " nodes and " + gi.sizeInteractions() + " edges");

        // Nodes present in both networks. The list serves as the finder's candidate ids and as its
        // only group.
        AbstractList<String> ids = new ArrayList<String>(CollectionUtil.getOverlap(pi.getIdentifiers(),gi.getIdentifiers()));
        System.out.println("Common nodes: " + ids.size());
        
        // Trims the genetic map to identifiers of the physical map before either map is reindexed
        // or used by the finder.
        gi.retainInteractorsByIds(pi.getIdentifiers(),true);
        
        pi.reindexInteractors();
        gi.reindexInteractions();

   
        // Configures the module search. The numeric settings below are taken as given.
        FoesMatisseFinder matisse = new FoesMatisseFinder("Papp", ids, new AbstractList[] {ids}, GreedyType.SUM_GREEDY, BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS, BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS, null, BasicMatisseFinder.WeightingSchemeType.DENSE_INTERACTION_WEIGHTS, true);
        matisse.setAuxillaryMap(gi);
        matisse.setOutputSizeConstraints(1, 1, 200);
        matisse.setBetaMates(0.7f);
        matisse.setBetaFoes(0.7f);
        matisse.setGreedyThres(0.0f);
        matisse.getPairSeedBuilder().setMethodBiCliqueThreshold(Float.NEGATIVE_INFINITY, 1, 1, false);
        
        // Filters applied to found modules: a size range of 3 to 1000, and an overlap filter at
        // 0.5 using the Dice coefficient over the two node properties written out below.
        matisse.addFilter(new SubsetSizeFilter(3,1000));
        matisse.addFilter(new OverlapFilter(0.5f, "Module score", new String[] {"Optimized0","Optimized1"}, OverlapAnalysis.OverlapCoefficient.DICE));
        
        // The search runs on the physical map alone. The genetic edges reach it only through the
        // auxiliary map set above, because the join is done later.
        matisse.findModules(pi, null, null);
        ModuleSet sm = new ModuleSet(matisse.getModules());
        
        BufferedWriter bw = OutputUtilities.openOutput("papp/modules.txt");
        int count = 1;
        // One line per module: a 1-based counter, then the Optimized0 nodes and then the
        // Optimized1 nodes, separated by tabs. Brackets are removed from toString, so [a, b] is
        // written as "a, b".
        for (Module m : sm.getModules())
        {
            bw.write(count + "\t" + m.getNodesWithProperty("Optimized0").toString().replace("[","").replace("]","") + "\t" + m.getNodesWithProperty("Optimized1").toString().replace("[","").replace("]","") + "\n");
            count++;
        }
        bw.close();
        
        // Merges the genetic edges into the physical map only after the modules are saved, so the
        // viewer sees both edge types.
        pi.join(gi,true);
        // Every node of the merged map serves as the background set. The analyzer object is not
        // kept.
        new SubsetAnalyzer(new ModuleSet[] {sm}, pi, null, TaxonomyUniverse.getHuman(), null, null, null, null, pi.getIdentifiers());
    }

    public static final void main(String args[]) throws IOException
    {
        PappGIAnalysis script = new PappGIAnalysis();
        script.operate();
    }

}
