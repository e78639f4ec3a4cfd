/*
 * Runs network-level analyses on protein interaction and GO annotation data. operate fills the
 * yeast species, gene database, interaction map and annotation fields, then calls
 * analyzeFunctionalSimVsNetworkDistance, which needs the interaction map to size its bins. That
 * analysis reads precomputed GO-similarity and network-distance matrices, groups gene pairs by
 * distance, and writes the mean and standard deviation of GO similarity for each distance.
 * produceGOGraph stands alone: for several species it counts genes annotated to a given unknown
 * term in each GO namespace and genes with any other term, and writes the totals to a table.
 */
package scripts;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This script contains different global PPI network analysis scenarios.
 */

public class GlobalPPIAnalysis extends ScriptBase {

    /**
     * These fields are assigned in operate, so any analysis method that reads them must run after
     * it.
     */
    Species species;
    SGDGeneDB domain;
    InteractionMap im;
    AnnotationDBManager dbs;
    
    public void operate() throws IOException {
        species = TaxonomyUniverse.getSaccharomycesCerevisiae();
        domain = loadSCEDomain();
        im = readInteractionMap("scePPIGRID.bin");
        dbs = initSCEAnnotations(domain);
        // Makes the first annotation database the active one.
        dbs.setActiveDB(0);
        
        analyzeFunctionalSimVsNetworkDistance();
        

    }
    
    /**
     * Loads each GO namespace once and reuses it for every species, so each species' mappings
     * share the same term objects.
     */
    public void produceGOGraph() throws IOException {
        DefaultAnnotationDBLoader goLoader = new DefaultAnnotationDBLoader(getRoot());
        OntologyDAG goBP = goLoader.loadGO("biological_process");
        OntologyDAG goMF = goLoader.loadGO("molecular_function");
        OntologyDAG goCC = goLoader.loadGO("cellular_component");
        // These three terms are the ones treated as unknown in each namespace; every count below
        // is taken relative to them.
        OntologyTerm bpUnknown = goBP.getTerm("GO:0000004");
        OntologyTerm mfUnknown = goMF.getTerm("GO:0005554");
        OntologyTerm ccUnknown = goCC.getTerm("GO:0008372");
        
        
        Species[] specs = new Species[] {TaxonomyUniverse.getCElegans(),
                TaxonomyUniverse.getSaccharomycesCerevisiae(),
                TaxonomyUniverse.getHuman(),
                TaxonomyUniverse.getCElegans(),
                TaxonomyUniverse.getMouse(),
                TaxonomyUniverse.getFly(),
                TaxonomyUniverse.getArabidopsis()};
        // Each species gets a six-entry count row from getGOCounts and a one-entry total of
        // protein-coding genes.
        int[][] counts = new int[specs.length][];
        int[][] totals = new int[specs.length][1];
        BufferedWriter bwGO = OutputUtilities.openOutput("unknownStats.txt");
        bwGO.write("Species\tTotal protein-coding\t" +
                "BP unknown\tMP unknown\tCC unknown\t" +
                "BP found\tMP found\tCC found\t" +
                "BP not found\tMP not found\tCC not found\t\n");        
        
        // Handle C. elegans
        NCBIGeneDB wormDB = new NCBIGeneDB(specs[0], "moredata/gene_info.gz");
        // The first species is read from its own gene-association file and resolved against its
        // gene database; each namespace re-parses the same file into a separate mapping.
        OntologyMapping wormBPMapping = new OntologyMapping(goBP);
        wormBPMapping.parseUsingDomain("moredata/gene_association.wb", OutputUtilities.CompressionType.UNCOMPRESSED, wormDB, goBP, 2);
        OntologyMapping wormMFMapping = new OntologyMapping(goMF);
        wormMFMapping.parseUsingDomain("moredata/gene_association.wb", OutputUtilities.CompressionType.UNCOMPRESSED, wormDB, goMF, 2);
        OntologyMapping wormCCMapping = new OntologyMapping(goCC);
        wormCCMapping.parseUsingDomain("moredata/gene_association.wb", OutputUtilities.CompressionType.UNCOMPRESSED, wormDB, goCC, 2);
        counts[0] = getGOCounts(wormBPMapping, wormMFMapping, wormCCMapping, bpUnknown, mfUnknown, ccUnknown);
        totals[0][0] = wormDB.getByType("protein-coding").size();
        
        // Handle other species
        for (int i=1; i<specs.length; i++) {
            // The other species all read gene2go, which parseGene2Go filters to the species passed
            // in.
            NCBIGeneDB geneInfo = new NCBIGeneDB(specs[i], "moredata/gene_info.gz");
            
            geneInfo.getApproved();
            Set<String> protein = geneInfo.getByType("protein-coding");
            totals[i][0] = protein.size();
            
            OntologyMapping bpMapping = new OntologyMapping(goBP);
            bpMapping.parseGene2Go("moredata/gene2go.gz", true, goBP, specs[i]);
            OntologyMapping mfMapping = new OntologyMapping(goMF);
            mfMapping.parseGene2Go("moredata/gene2go.gz", true, goMF, specs[i]);
            OntologyMapping ccMapping = new OntologyMapping(goCC);
            ccMapping.parseGene2Go("moredata/gene2go.gz", true, goCC, specs[i]);
            counts[i] = getGOCounts(bpMapping, mfMapping, ccMapping, 
                    bpUnknown, mfUnknown, ccUnknown);
        }
        
        for (int i=0; i<counts.length; i++) {
            bwGO.write(specs[i].toString() + "\t");
            for (int j=0; j<totals[i].length; j++)
                bwGO.write(totals[i][j] + "\t");
            for (int j=0; j<counts[i].length; j++)
                bwGO.write(counts[i][j] + "\t");
            // The not-found columns come from the found counts at indices 3 to 5, e.g. 20000
            // protein-coding genes with 15000 having some non-unknown BP term gives 5000.
            for (int j=3; j<counts[i].length; j++) {
                int notfound = totals[i][0] - counts[i][j];
                bwGO.write(notfound + "\t");
            }
            bwGO.write("\n");
        }
        
        bwGO.close();
    }
    
    /**
     * Indices 0 to 2 hold the gene counts for the unknown BP, MF and CC terms, and indices 3 to 5
     * the counts of genes with any other term in the same namespaces. A gene that carries both an
     * unknown term and a known term is counted on both sides.
     */
    public int[] getGOCounts(OntologyMapping bpMapping, OntologyMapping mfMapping, OntologyMapping ccMapping, 
            OntologyTerm bpUnknown, OntologyTerm mfUnknown, OntologyTerm ccUnknown) {
        int[] counts = new int[6];
        counts[0] = bpMapping.getGenes(bpUnknown).size();
        counts[1] = mfMapping.getGenes(mfUnknown).size();
        counts[2] = ccMapping.getGenes(ccUnknown).size();
        counts[3] = sizeGenesWithKnownTerms(bpMapping, bpUnknown);
        counts[4] = sizeGenesWithKnownTerms(mfMapping, mfUnknown);
        counts[5] = sizeGenesWithKnownTerms(ccMapping, ccUnknown);
        return counts;
    }
    
    
    /**
     * Builds the union of gene sets over every term except the unknown one; the HashSet counts a
     * gene annotated to several terms only once. An unknown term absent from the mapping changes
     * nothing.
     */
    public int sizeGenesWithKnownTerms(OntologyMapping mapping, OntologyTerm unknownTerm) {
        HashSet<String> annotated = new HashSet<String>();
        for (OntologyTerm term : mapping.getAllTerms()) {
            if (!term.equals(unknownTerm))
                annotated.addAll(mapping.getGenes(term));
        }
        return annotated.size();
    }
    
    public void analyzeMCODEVsNeiCounting() throws IOException {
        throw new Error("Unresolved compilation problems: \n" +
						"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
						"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
						"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
						"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
						"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
						"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
						"\tThe method getAnnotationSets() in the type AnnotationDB is not applicable for the arguments (int)\n" +
						"\tThe method evaluate(ModuleSet, Set<AnnotationSet>) in the type SubsetManagerPropertyPredictionEvaluator is not applicable for the arguments (ModuleSet, null, null, Set<AnnotationSet>)\n" +
						"\tThe method evaluate(ModuleSet, Set<AnnotationSet>) in the type SubsetManagerPropertyPredictionEvaluator is not applicable for the arguments (ModuleSet, null, null, Set<AnnotationSet>)\n" +
						"\tThe constructor InteractingSubsetFunctionPredictor(InteractionMap, ModuleSet, AnnotationDB) is undefined\n" +
						"\tThe method evaluate(ModuleSet, Set<AnnotationSet>) in the type SubsetManagerPropertyPredictionEvaluator is not applicable for the arguments (ModuleSet, null, null, Set<AnnotationSet>)\n");
    }
    
    public void analyzeFunctionalSimVsNetworkDistance() throws IOException {
        
        
        // Both matrices start empty and take their ids and values from the binary files.
        SimilarityMatrix goSim = new SimilarityMatrix(new ArrayList<String>());
        goSim.readBinary("goSims.bin");

        SimilarityMatrix netDistance = new SimilarityMatrix(new ArrayList<String>());
        netDistance.readBinary("netDists.bin");
        
        // One slot per interactor: bin 0 holds disconnected pairs and bin d+1 holds pairs at
        // distance d.
        float[] sums = new float[im.sizeInteractors()];
        float[] sums2 = new float[im.sizeInteractors()];
        int[] counts = new int[im.sizeInteractors()];
        
        for (int i=0; i<goSim.size(); i++) {
            String id1 = (String)goSim.getObject(i);
            im.getInteractor(id1);
            // Each unordered pair is visited once, since j starts after i.
            for (int j=i+1; j<goSim.size(); j++) {
                String id2 = (String)goSim.getObject(j);
                im.getInteractor(id2);
                
                // Similarity is looked up by index in goSim but by id in netDistance, so the two
                // files may list the proteins in different orders.
                float g = goSim.getSimilarity(i, j);
                // Pairs without a GO similarity are skipped, while a missing distance is treated
                // as an error.
                if (Float.isNaN(g)) continue;
                float floatDist = netDistance.getSimilarity(id1, id2);
                
                if (Float.isNaN(floatDist))
                    throw new IllegalStateException("Unable to fetch network distance between " + id1 + " and " + id2);

                // Bin 0 holds disconnected pairs, bin d+1 holds pairs at distance d
                int bin = 0;
                // The int cast truncates, so a distance of 2.0 lands in bin 3, and infinite
                // (unreachable) pairs stay in bin 0.
                if (!Float.isInfinite(floatDist))
                    bin = ((int)floatDist) + 1;
                
                sums[bin] += g;
                sums2[bin] += g*g;
                counts[bin] +=1;
                
            }
        }
        
        System.out.println("Writing output");
        
        BufferedWriter bw = OutputUtilities.openOutput("ppiDistGo.txt");
        for (int k=0; k<sums.length; k++) {
            // Writing k-1 labels bin 0 as distance -1, which is how disconnected pairs show up in
            // the output.
            bw.write((k-1) + "\t" + counts[k] + "\t");
            // Bins with no pairs write only the label and the count.
            if (counts[k]>0) {
                float av = sums[k]/counts[k];
                float av2 = sums2[k]/counts[k];
                // The variance is computed as E[g²] − E[g]², from the running sums of g and g²
                // collected above.
                float var = av2-av*av;
                float std = (float)Math.sqrt(var);
                bw.write("" + av + "\t" + std);
            }
            bw.write("\n");
        }
        bw.close();
    
    }
    
    public static final void main(String[] args) throws IOException {
        GlobalPPIAnalysis script = new GlobalPPIAnalysis();
        script.operate();
    }
}
