/*
 * Picks a species from a parameter mapping, loads its gene database and interaction map, then
 * rereads the same file as named gene clusters, translating ids where a row names a translation
 * file. Every in/out combination of clusters is enumerated, and each nonempty set of genes lying
 * in two or more clusters and outside the rest is written out with its combination name and
 * wrapped as a module. Enrichments use the union of translation targets as background, and a
 * SubsetAnalyzer viewer opens on the module set.
 */
package scripts;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.parsers.DefaultNetworkLoader;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LiadOverlapAnalyzer extends ScriptBase {
    
    /**
     * Settings read as key-value pairs; the only key consulted here is "Species", and if it is
     * absent get returns null and the equals calls below throw NullPointerException.
     */
    Map<String,String> params = new HashMap<String,String>();
    
    Species species = null;
    NCBIGeneDB domain = null;
    InteractionMap im = null;   
    
    public void operate() throws IOException {
        
        params = TranslationUtilities.loadMapping("Liad/overlap_params.txt");
        
        // The new instance is not kept; only its construction, pointed at the taxonomy folder,
        // happens before the static species lookups below.
        new TaxonomyUniverse(getRoot()+"taxonomy/");
        
        // The match is exact and case-sensitive: Human and Mouse read stored binary maps, Rat
        // builds one with the default network loader, and any other value throws before clusters
        // are read.
        if (params.get("Species").equals("Human")) {
            species = TaxonomyUniverse.getHuman();
            domain = new NCBIGeneDB(species,getRoot()+"annotation/hsa/Human.gene_info.gz");
            im = readInteractionMap("hsaIM.bin");
        } else if (params.get("Species").equals("Mouse")) {
            species = TaxonomyUniverse.getMouse();
            domain = new NCBIGeneDB(species,getRoot()+"annotation/mmu/Mouse.gene_info.gz");
            im = readInteractionMap("mmuIM.bin");
        } else if (params.get("Species").equals("Rat")) {
            species = TaxonomyUniverse.getRat();
            domain = new NCBIGeneDB(species,getRoot()+"annotation/gene_info.gz");
            im = (new DefaultNetworkLoader(getRoot())).loadDefault(species,domain);
        } else {
            throw new IllegalStateException("Unknown species");
        }
        
        // The same file given to loadMapping is read again, now as tab-separated rows of cluster
        // name, ids and an optional translation file.
        BufferedReader br = OutputUtilities.openInput("Liad/overlap_params.txt");
        
        // throw away the header
        br.readLine();
        
        AbstractList<String> clustNames = new ArrayList<String>();
        AbstractList<Set<String>> clusts = new ArrayList<Set<String>>();
        Set<String> bgSet = new HashSet<String>();
        
        try {
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            // A row with no tab yields one token, so toks[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] toks = line.split("\t");
            clustNames.add(toks[0]);
            
            Set<String> unconvertedIds = new HashSet<String>(OutputUtilities.readIds(toks[1]));
            
            Set<String> convertedIds = unconvertedIds;
            
            // an empty or missing third column means the ids need no translation
            if (toks.length > 2 && !toks[2].equals("")) {
                PreloadIDTranslator trans = new PreloadIDTranslator(toks[2]);
                // The cluster keeps only translated values, and bgSet gains every target of that
                // mapping file, so the background is the union over all translating rows and stays
                // empty if no row translates.
                convertedIds = new HashSet<String>(trans.translate(unconvertedIds).values());
                bgSet.addAll(TranslationUtilities.loadMapping(toks[2]).values());
            }
            
            
            // clusts and clustNames grow together, so index k names the same cluster in both.
            clusts.add(convertedIds);            
        }
        
        } finally {
            br.close();
        }
        
        Set<String> allGenes = new HashSet<String>();
        for (Set<String> clust : clusts) {
            allGenes.addAll(clust);
        }
        
        AbstractList<String> outNames = new ArrayList<String>();
        AbstractList<Set<String>> outClusts = new ArrayList<Set<String>>();
        
        // each bit of the enumerator decides whether a cluster is included or excluded
        for (int enumerator=0; enumerator<Math.pow(2,clusts.size()); enumerator++) {
            StringBuffer combinedName = new StringBuffer();
            Set<String> newClust = new HashSet<String>(allGenes);
            
            int temp = enumerator;
            int inCount = 0;
            for (int k=0; k<clusts.size(); k++) {
                int in = temp %2;
                if (in==1) {
                    combinedName.append("In:"+clustNames.get(k));
                    newClust.retainAll(clusts.get(k));
                    inCount++;
                } else {
                    combinedName.append("Out:"+clustNames.get(k));
                     // An Out step keeps only genes outside cluster k, so each gene survives in
                     // exactly one enumerator, the one matching its own membership pattern.
                     newClust.retainAll(CollectionUtil.getSubtraction(allGenes,clusts.get(k)));
                }
                temp /= 2;
                combinedName.append(';');
            }
            
            // Combinations with fewer than two In clusters are dropped, so genes found in a single
            // cluster never reach the output, and empty intersections are skipped.
            if (inCount>1 && !newClust.isEmpty()) {
                outClusts.add(newClust);
                outNames.add(combinedName.toString());
            }
        }
        
        ModuleSet sm = new ModuleSet();
        BufferedWriter bwOut = OutputUtilities.openOutput("Liad/overlap_output.txt");
        
        for (int k=0; k<outNames.size(); k++) {
            for (String gene : outClusts.get(k)) {
                // Each line is a gene, a tab and its combination name; a gene appears under at
                // most one combination.
                bwOut.write(gene+"\t"+outNames.get(k)+"\n");
            }
            sm.addModule(new Module(outNames.get(k),im,im.getOrAddInteractors(outClusts.get(k))));
        }
        
        bwOut.close();
        
        im.obtainSymbols(domain);
        
        DefaultAnnotationDBLoader annotLoader = new DefaultAnnotationDBLoader(getRoot());
        AnnotationDBManager paths = annotLoader.loadDefault(species,bgSet,domain);
        // Enrichment uses bgSet as background, the same set given to the annotation loader and the
        // viewer.
        sm.computeEnrichments(paths,bgSet, null);
        
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,null,species,domain,paths, null, null, bgSet);
        applic.startViewer();
    }
    
    public static final void main(String[] args) throws IOException {
        LiadOverlapAnalyzer script = new LiadOverlapAnalyzer();
        script.operate();
    }
    
}
