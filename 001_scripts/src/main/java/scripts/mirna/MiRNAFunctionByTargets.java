package scripts.mirna;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.LowerCaseManipulator;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.mirna.MiRNAUtilities.PredictionType;

// Script for inferring miRNA function from predicted miRNA targets.
public class MiRNAFunctionByTargets extends ScriptBase{

    /**
     * Chooses the gene annotation by NCBI taxonomy ID; any other species throws.
     */
    public static GeneDB getDomain( Species species ) throws IOException{
        switch(species.getTaxaID()){
        case 6239: return new NCBIGeneDB(species, getRoot()+"annotation/cel/Worm.gene_info.gz"); // C. elegans
        case 9606: return loadHSADomain(species); // human
        case 10090: return new NCBIGeneDB(species, "gagadata/annotation/mmu/Mouse.gene_info.gz"); // mouse
        case 7227: return new NCBIGeneDB(species, getRoot()+"annotation/dme/Fly.gene_info.gz"); // fly
        default: throw new IllegalStateException("Unknown species "+species.getName());
        }
    }

    /**
     * Writes the similarly-targeted genes that were filtered out, one ID per line.
     */
    public static void generateFilteredFile( Species species, PredictionType predType, String outFile ) throws IOException{
        //Load GeneDB and target predictions:
        GeneDB domain = getDomain(species);
        MiRNATargetDB predictions = getPredictions(species,domain,predType);
        
        //Filter similarly targeted:
        Set<String> filtered = filterSimilarlyTargeted(species, predictions,domain);

        //Write to file:
        System.out.println("Filtered out "+filtered.size()+" redundant targets");
        BufferedWriter bw = OutputUtilities.openOutput(outFile, CompressionType.UNCOMPRESSED);
        for(String id:filtered){
            bw.write(id);
            // The gene name is appended only when the domain knows the ID.
            if(domain.getEntry(id)!=null)
                bw.write("\t"+domain.getEntry(id).getName());
            bw.write("\n");
        }
        bw.close();
    }

    public int minTermSize = 10;
    public int maxTermSize = 2000;
    public float maxTermFrac = 0.5f;
    public float hyperThres =0;
    public AbstractList<SortedSet<String>> identifyPolycistrons( int maxGapDist, MirFamiliesDB famDB) throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB, boolean) is undefined\n");
    }

    /**
     * Loads target predictions for the species; throws for a prediction type that has no loader.
     */
    public static MiRNATargetDB getPredictions( Species species, GeneDB domain, PredictionType predType) throws IOException{
        TargetScanParser parser = new TargetScanParser();
        
        // Worm and fly always load TargetScan 4.2 files whatever predType is; the flag passed is
        // true only for TARGETSCAN5_CONSERVED.
        if(species.getTaxaID()==TaxonomyUniverse.getCElegans().getTaxaID())
            return parser.loadTargetScanWormPredictions(species,
                    getRoot()+"interactions/cel/miRNA/TargetScan4.2/", false, IdentifierType.WORMBASE_SEQ_ID, domain,predType==PredictionType.TARGETSCAN5_CONSERVED);
        else if(species.getTaxaID()==TaxonomyUniverse.getFly().getTaxaID())
            return parser.loadTargetScanFlyPredictions(species,
                    getRoot()+"interactions/dme/miRNA/TargetScan4.2/", false, IdentifierType.FLYBASE_GENE, domain,predType==PredictionType.TARGETSCAN5_CONSERVED);
        else if(species.getTaxaID()==TaxonomyUniverse.getMouse().getTaxaID()) {
            switch(predType){
            case TARGETSCAN5_CONSERVED: return parser.loadTargetScan5ConservedPredictions(species,
                    getRoot()+"interactions/mmu/miRNA/TargetScan5/", false,true, domain,0);
            case TARGETSCAN5_NONCONSERVED: return parser.loadTargetScan5NonConservedPredictions(species,
                    getRoot()+"interactions/mmu/miRNA/TargetScan5/", false,true, domain,0);
            default: throw new IllegalStateException("Unsupported prediction type");
                }
        } else {
            switch(predType){
            case TARGETSCAN5_CONSERVED: return parser.loadTargetScan5ConservedPredictions(species,
                    getRoot()+"interactions/hsa/miRNA/TargetScan5/", false,true, domain,0);
            case TARGETSCAN5_NONCONSERVED: return parser.loadTargetScan5NonConservedPredictions(species,
                    getRoot()+"interactions/hsa/miRNA/TargetScan5/", false,true, domain,0);
            case TARGETSCAN42_CONSERVED: return parser.loadTargetScan42ConservedPredictions(species,
                    getRoot()+"interactions/hsa/miRNA/TargetScan4.2/", false,true, domain);
            default: throw new IllegalStateException("Unsupported prediction type");
            }
        }
    }
    
    /**
     * Adds clusters of at least two miRNAs to interests, keyed by a description and mapped to
     * their target-predicted families. Existing entries with an identical family set are merged.
     */
    public void buildPolyGroups( MiRNATargetDB mirDB, Map<String,Collection<String>> interests ) throws IOException{
        MirFamiliesDB famDB = new MirFamiliesDB(getRoot()+"annotation/hsa/miRNA/MirBase10.1/miFam.dat",
                getRoot()+"annotation/hsa/miRNA/miRNA.dat");
        AbstractList<SortedSet<String>> polys = identifyPolycistrons(50000,famDB);
        Map<String,String> mir2family = TranslationUtilities.loadMapping(getRoot()+"interactions/hsa/miRNA/TargetScan5/miR_Family_Info.txt", "\t",4,1, new LowerCaseManipulator(), new LowerCaseManipulator()); 
        
        for(SortedSet<String> poly:polys){
            // A cluster with one miRNA cannot form a group.
            if(poly.size()<2) continue;
            //Translate to families:
            Set<String> fams = new TreeSet<String>();
            for(String mir:poly){
                for(String mat:famDB.getMatures(mir)){
                    String fam = mir2family.get(mat);                
                    if(mirDB.containsMiRNA(fam)) fams.add(fam);
                }
            }
            // Members of one family collapse into a single entry, so a cluster is kept only if it
            // covers at least two distinct families that have predictions.
            if(fams.size()>=2){
                String prevMatch=null;
                for(String prevPoly:interests.keySet()){
                    // Compares family sets by their string form, so a match needs the same order
                    // and format; the sets built here are TreeSets, so their order is sorted.
                    if(interests.get(prevPoly).toString().equals(fams.toString())){
                        prevMatch = prevPoly;
                        break;
                    }
                }
                // Only the first matching entry is merged; its key is replaced by one naming both
                // clusters, with the shared family set as value.
                if(prevMatch!=null){
                    interests.remove(prevMatch);
                    interests.put(poly.toString()+" AND "+prevMatch, fams);
                }
                else
                    interests.put(poly.toString()+" = "+fams.toString(), fams);
            }
        }
        
    }

}
