/*
 * Predicts miRNA functions by testing whether the predicted targets of miRNA families fall
 * unusually often or rarely into annotated gene sets, and reads the results back for ranking,
 * comparison, plots and a website. main picks a command and a species. The "new" command runs
 * operate, which loads genes and target predictions, subtracts the targets listed by the "filter"
 * command, loads one annotation source, scores each miRNA set against each gene set and writes a
 * tab-separated results file. The other commands read those files back by fixed column positions,
 * so operate's column order binds every reader. The public threshold fields are instance state
 * that operate overwrites per annotation source.
 */
package scripts.mirna;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.annot.OboParser;
import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichmentResult;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetSiteInfo;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.interaction.view.NonSymmetricSimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.HelperFuncs;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.LowerCaseManipulator;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.mirna.MiRNAUtilities.PredictionType;

// Script for inferring miRNA function from predicted miRNA targets.
// Enrichment of miRNA targets within annotated gene sets: loads an annotation database,
// runs the enrichment analysis and writes the results, and scores target sets against
// miRNA sets by a log-likelihood comparison.
public class MiRNAFunctionByTargets extends ScriptBase{

    /**
     * Chooses the gene database by NCBI taxonomy id. Worm, mouse and fly each get an NCBIGeneDB
     * built from a gzipped gene-info file, and human is handed to loadHSADomain. Any other species
     * throws IllegalStateException, so callers that call this first never reach the species
     * fall-through in getPredictions.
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
     * Produces the redundant-target list that operate later subtracts. It loads genes and
     * predictions, asks filterSimilarlyTargeted which targets to drop, and writes one id per line.
     * main calls it for the "filter" command with the exact file name operate reads, so this must
     * run for a species before the "new" command for that species.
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
            // Ids absent from the gene database are written alone, without the tab and name.
            if(domain.getEntry(id)!=null)
                bw.write("\t"+domain.getEntry(id).getName());
            bw.write("\n");
        }
        bw.close();
    }

	/**
	 * Smallest annotation set kept: operate skips smaller sets and filterSimilarTerms ignores
	 * them, while FLY_SETS and WORM_SETS lower it to 2. Like the three fields below, this is
	 * instance state that operate overwrites, so a second run on the same object starts from
	 * whatever the first run left.
	 */
	public int minTermSize = 10;
    /**
     * Upper size bound, combined with maxTermFrac: operate skips any set whose size is at least
     * min(maxTermSize, maxTermFrac times the number of targets). With the defaults and 10,000
     * targets the cap is min(2000, 5000) = 2000; with 3,000 targets it is min(2000, 1500) = 1500.
     * Several sources raise this to 100000 and the fraction to 2.0, so with 10,000 targets the cap
     * becomes 20,000.
     */
    public int maxTermSize = 2000;
    public float maxTermFrac = 0.5f;
    /**
     * Threshold handed to MiRNATargetEnrichment.setHyperScoreThres and also written into the
     * results file name. loadPredictedTerms rebuilds that name from this same field, so both
     * methods must see the same value or the file is not found.
     */
    public float hyperThres = 0.0f;
    public AbstractList<SortedSet<String>> identifyPolycistrons( int maxGapDist, MirFamiliesDB famDB) throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB, boolean) is undefined\n");
    }

    /**
     * Selects a TargetScan loader and directory by species. Worm and fly read their own
     * directories with the conserved flag set only for TARGETSCAN5_CONSERVED. Mouse accepts the
     * two TARGETSCAN5 types. Every other species takes the human directories, which also accept
     * TARGETSCAN42_CONSERVED. Unsupported types in the last two branches throw
     * IllegalStateException.
     */
    public static MiRNATargetDB getPredictions( Species species, GeneDB domain, PredictionType predType) throws IOException{
        TargetScanParser parser = new TargetScanParser();
        
        // Compares taxonomy ids rather than Species objects, so any Species instance carrying the
        // worm's id takes this branch.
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
            // Reached by human and by any species not matched above, since no species check
            // happens here.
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
     * Turns genomic miRNA clusters into miRNA sets for GENOMIC_CLUSTER mode. Each cluster from
     * identifyPolycistrons, with a 50,000 gap, is mapped from precursor names to mature names
     * through famDB, then from mature names to family names. Only families the prediction database
     * knows are kept. A cluster yielding at least two families becomes one entry of interests,
     * keyed by the cluster and its families and valued by the family set.
     */
    public void buildPolyGroups( MiRNATargetDB mirDB, Map<String,Collection<String>> interests ) throws IOException{
        MirFamiliesDB famDB = new MirFamiliesDB(getRoot()+"annotation/hsa/miRNA/MirBase10.1/miFam.dat",
                getRoot()+"annotation/hsa/miRNA/miRNA.dat");
        AbstractList<SortedSet<String>> polys = identifyPolycistrons(50000,famDB);
        // Both sides of the mapping are lowercased, as the other family lookups in this class are
        // before they query the prediction database.
        Map<String,String> mir2family = TranslationUtilities.loadMapping(getRoot()+"interactions/hsa/miRNA/TargetScan5/miR_Family_Info.txt", "\t",4,1, new LowerCaseManipulator(), new LowerCaseManipulator()); 
        
        for(SortedSet<String> poly:polys){
            // Single-member clusters are skipped early because they cannot yield the two families
            // required below.
            if(poly.size()<2) continue;
            //Translate to families:
            Set<String> fams = new TreeSet<String>();
            for(String mir:poly){
                for(String mat:famDB.getMatures(mir)){
                    String fam = mir2family.get(mat);                
                    if(mirDB.containsMiRNA(fam)) fams.add(fam);
                }
            }
            if(fams.size()>=2){
                String prevMatch=null;
                // Looks for an existing entry with the same family set by comparing toString
                // output. This matches reliably because every value put into interests here is a
                // sorted TreeSet.
                for(String prevPoly:interests.keySet()){
                    if(interests.get(prevPoly).toString().equals(fams.toString())){
                        prevMatch = prevPoly;
                        break;
                    }
                }
                // Clusters with an identical family set are merged into one entry: the old key is
                // removed and the new cluster's name is joined to it with " AND ". For example, a
                // first cluster [a, b] with families [f1, f2] is stored as "[a, b] = [f1, f2]". A
                // later cluster [c, d] with the same families then replaces it with "[c, d] AND
                // [a, b] = [f1, f2]".
                if(prevMatch!=null){
                    interests.remove(prevMatch);
                    interests.put(poly.toString()+" AND "+prevMatch, fams);
                }
                else
                    interests.put(poly.toString()+" = "+fams.toString(), fams);
            }
        }
        
    }

    /**
     * Source of the gene sets tested in operate. Each constant selects one branch there, and its
     * name also appears in every results file name that the reading methods rebuild.
     */
    public static enum AnnotationDatabase {KEGG, GOBP, GOSLIM, HISTONE, TF, CELL_CYCLE, SCM_CLUSTER,
    SCD_CLUSTER, TISSUE_CLUSTER, TEL_SETS, EIF2B_SETS, MIRBENCH, TISSUES, PPM1A, NF1, FLY_SETS,
    WORM_SETS, PINK1_CLICK, PINK1_TTEST_001, PINK1_TTEST_005, EAR_SETS
    };

    /**
     * SINGLE tests each miRNA family on its own; GENOMIC_CLUSTER tests the family groups built by
     * buildPolyGroups. The constant's name is part of the results file name.
     */
    public static enum Mode {SINGLE,GENOMIC_CLUSTER}

	/**
	 * Runs one full analysis: loads genes and predictions, subtracts redundant targets, builds the
	 * miRNA sets to test by mode, then loads and trims the annotation sets. It then writes per-set
	 * UTR statistics, computes LLR posteriors, runs MiRNATargetEnrichment and writes one results
	 * line per tested pair. The mode switch runs before the annotation switch, so an annotation
	 * branch that sets minTargetsPerMiRNA (EAR_SETS) overrides the value set by SINGLE.
	 */
	public void operate(Species species, int randIters, AnnotationDatabase annot, Mode mode, MiRNATargetEnrichment.EnrichmentDirection dir, MiRNAUtilities.PredictionType predType, int numberOfWeightGroups, float weightSpan) throws IOException{
		GeneDB domain = getDomain(species);
		MiRNATargetDB predDB = getPredictions(species, domain, predType);

		//Filter out redundant targets
		AbstractList<String> filtered = OutputUtilities.readIds("targetscan5_redundant."+species.getTaxaID()+".txt");
		System.out.println("Filtered out "+filtered.size()+" redundant targets");
		// Keeps only predicted targets that are not listed, so redundant genes leave both the
		// miRNA target sets and the background passed to the enrichment below.
		predDB.retainTargets(CollectionUtil.getSubtraction(predDB.getTargets(),filtered));


		AnnotationDB db = null;
		AnnotationDBManager paths = null;
		// Defaults for two thresholds passed on to computeLLRScores, MiRNATargetEnrichment and
		// computeFDRPassing. In computeLLRScores, an over-represented pair is scored only if its
		// overlap reaches minTargetsPerMiRNA times the number of miRNAs in the set, and
		// minTargetSetFracOverlap times the set size. Several annotation branches below change
		// both values.
		float minTargetSetFracOverlap = 0.10f;
		float minTargetsPerMiRNA = 1.0f;
		Map<String, Collection<String>> interests = new HashMap<String, Collection<String>>();
		switch (mode){
		case SINGLE:
			// Each miRNA with at least five predicted targets becomes a one-member set keyed by
			// its own name, so results and LLR lookups use the miRNA name as the set name.
			for (String mir: predDB.getMiRNAs()){
				if (predDB.getTargets(mir).size()<5) continue; //excluding miRNAs with fewer than 5 targets
				interests.put(mir, Collections.singleton(mir));
			}
			// With one miRNA per set, this demands an overlap of at least three targets.
			minTargetsPerMiRNA = 3.0f;
			break;
		case GENOMIC_CLUSTER:
			// buildPolyGroups fills interests in place.
			buildPolyGroups(predDB, interests);
			break;
		}

		// Redundant-set pruning is switched on only by the KEGG, GOBP, TF and MIRBENCH branches.
		boolean filterSimilar = false;
		Map<String, Collection<String>> sets = new HashMap<String, Collection<String>>();
		switch (annot){
		case KEGG:
			// The KEGG, GOBP, GOSLIM, HISTONE, TF and CELL_CYCLE branches each load the default
			// databases afresh with the current targets and gene database. Each then picks one
			// database from the manager by name or by position.
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB("KEGG Pathways");
			// Pathway names listed in the disease file are removed; names the database does not
			// hold are ignored.
			Set<String> keggDisease = new HashSet<String>(OutputUtilities.readIds("mirfunc/kegg.disease_pathways.txt")); //excluding the disease pathways
			Set<AnnotationSet> keggToRemove = new HashSet<AnnotationSet>();
			for (String kd: keggDisease){
				if (db.getAnnotationSet(kd)!=null) keggToRemove.add(db.getAnnotationSet(kd));
			}
			db.removeAnnotations(keggToRemove);
			minTargetSetFracOverlap = 0.0f;
			filterSimilar = true;
			break;
		case GOBP:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			// Takes the manager's first database.
			db = paths.getDB(0);
			minTargetSetFracOverlap = 0.0f;
			filterSimilar = true;
			break;
		case GOSLIM:
			DefaultAnnotationDBLoader dadbl = new DefaultAnnotationDBLoader(getRoot());
			paths = dadbl.loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB(0);
			// Keeps only sets whose accession is a term of the GO slim biological_process
			// ontology, and lifts the fraction cap to 2.0. No similarity pruning is applied for
			// this source.
			OntologyDAG goslim = dadbl.loadGOSlim("biological_process");
			Set<AnnotationSet> toremove = new HashSet<AnnotationSet>();
			for (AnnotationSet as: db.getAnnotationSets()){
				if (as.getTitle().equals("cell death")){
					int i = 1;
				}
				if (!goslim.containsTerm(as.getAccession())){
					toremove.add(as);
				}
			}
			db.removeAnnotations(toremove);
			System.out.println("GO slim contains "+db.sizeAnnotations());
			minTargetSetFracOverlap = 0.0f;
			maxTermSize = 2000;
			maxTermFrac = 2.0f;
			break;
		case HISTONE:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB("Histone annots");
			toremove = new HashSet<AnnotationSet>();
			for (AnnotationSet as: db.getAnnotationSets()){
				String title = as.getTitle();
				// Drops any set whose title contains "inverse", and any set whose title contains
				// none of the three listed source tags. Each dropped title is printed.
				if (title.indexOf("inverse")>-1 || 
						(title.indexOf("Guenther07")==-1 && title.indexOf("Crey")==-1 && title.indexOf("Mouse chip-seq")==-1)){
					toremove.add(as);
					System.out.println("Filtering out "+as.getTitle());
				}
			}
			db.removeAnnotations(toremove);
			// Requires 5% of each set among the overlap and effectively lifts the size caps.
			minTargetSetFracOverlap = 0.05f;
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			break;
		case TF:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB("TF targets");
			minTargetSetFracOverlap = 0.0f;
			filterSimilar = true;
			break;
		// Uses the named database with the default thresholds.
		case CELL_CYCLE:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB("Bar Joseph '08 cell cycle");
			break;
		case SCM_CLUSTER:
			// Gene sets come from a tab-separated file through SimpleAnnotationDB.loadAnnotationDB
			// with column arguments 1 and 2. The other file-based branches below follow the same
			// pattern; only TISSUE_CLUSTER passes a gene database.
			db = SimpleAnnotationDB.loadAnnotationDB("mirfunc/scm.reduced.k10.txt", "SCM k=10", 1, 2, null);
			break;
		case SCD_CLUSTER:
			db = SimpleAnnotationDB.loadAnnotationDB("mirfunc/scd.click.txt", "SCD Click", 1, 2, null);
			break;
		case TISSUE_CLUSTER:
			db = SimpleAnnotationDB.loadAnnotationDB("mirfunc/tissues.click.txt", "SCD Click", 1, 2, domain);
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			break;
		case TEL_SETS:
			// Reads the sets as modules from a cluster file into a throwaway interaction map. It
			// then converts each module's array probe ids to Entrez gene ids and stores each
			// module as a set whose id and title are both the module title.
			ModuleSet probeSets = new ModuleSet("-");
			InteractionMap im = new InteractionMap("-");
			probeSets.readClick("tel_sets.txt", im);
			Map<String,String> mapPlus = StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
			db = new SimpleAnnotationDB("TEL");
			for (Module m: probeSets.getModules()){
				((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), TranslationUtilities.translate(m.getGeneIds(), mapPlus)));
			}
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			minTargetSetFracOverlap = 0.0f;
			break;
		case EIF2B_SETS:
			db = SimpleAnnotationDB.loadAnnotationDB("../someuser/docs/partner/eIF2B.txt", "eIF2B", 1, 2, null);
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			minTargetSetFracOverlap = 0.0f;
			break;
		case MIRBENCH:
			db = new SimpleAnnotationDB("MirBench");
			AbstractList<String> fileNames = OutputUtilities.readIds("mirfunc/mirbench.list.txt");
			// Each listed file holds Ensembl gene ids for one set. They are converted with the
			// human Ensembl-to-Entrez table whatever species was requested, and the set takes the
			// file name as its id and title.
			Map<String, String> ens2gene = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.ENSEMBL_GENE, IdentifierType.ENTREZ_GENE);
			for (String filename: fileNames){
				AbstractList<String> ensIds = OutputUtilities.readIds("mirfunc/mirbench/"+filename);
				Collection<String> geneIds = TranslationUtilities.translate(ensIds, ens2gene);
				((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet(filename, filename, new HashSet<String>(geneIds)));
				System.out.println(filename+": "+geneIds.size()+" EntezGenes!");
			}
			filterSimilar = true;
			break;
		case TISSUES:
			db = new SimpleAnnotationDB("Tissues");
			fileNames = OutputUtilities.readIds("mirfunc/tissues.list.txt");
			// These files already hold gene ids and are used without conversion.
			for (String filename: fileNames){
				AbstractList<String> geneIds = OutputUtilities.readIds("mirfunc/tissues/"+filename);
				((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet(filename, filename, new HashSet<String>(geneIds)));
				System.out.println(filename+": "+geneIds.size()+" EntezGenes!");
			}
			break;
		case PPM1A:
		case NF1:
			// Both cases build the same three neighbourhood sets around one interactor of a stored
			// interaction map, chosen by the identifier hard-coded for that case.
			im = readInteractionMap("hsaIM_050608.bin"); 
			Interactor n = null;
			switch (annot){
			case PPM1A:
				db = new SimpleAnnotationDB("PPM1A");
				n = im.getInteractor("5494");
				break;
			case NF1:
				db = new SimpleAnnotationDB("NF1");
				n = im.getInteractor("4763");
				break;
			}
			// Trace on a node n with neighbours A and B, where A touches n and X, and B touches n,
			// X and Y. second collects every neighbour of a neighbour, giving {n, X, Y}.
			// dist2paths2 keeps only ids already seen through an earlier neighbour, giving {n, X}:
			// ids reached through at least two neighbours. After adding the direct neighbours and
			// removing n, the three sets are {A, B}, {A, B, X, Y} and {A, B, X}.
			Set<String> direct = new HashSet<String>(im.getAdjacentIdentifiers(n));
			Set<String> second = new HashSet<String>();
			Set<String> dist2paths2 = new HashSet<String>(); 
			for (Interactor nei: im.getAdjacentNodes(n)){
				Set<String> neiNeis = im.getAdjacentIdentifiers(nei);
				for (String neinei: neiNeis){
					if (second.contains(neinei)) dist2paths2.add(neinei); 
				}
				second.addAll(neiNeis);
			}
			second.addAll(direct);
			dist2paths2.addAll(direct);
			// n is a neighbour of each of its neighbours, so it lands in second and dist2paths2
			// and must be removed; removing it from direct also covers a self-loop.
			direct.remove(n.getIdentifier()); //Remove node from the sets
			second.remove(n.getIdentifier());
			dist2paths2.remove(n.getIdentifier());
			((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet("Direct neighbors", "Direct neighbors", direct));
			((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet("Direct+Distance 2 neighbors", "Direct+Distance 2 neighbors", second));
			((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet("Direct+Distance 2 neighbors by 2 paths", "Direct+Distance 2 neighbors by 2 paths", dist2paths2));
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			minTargetSetFracOverlap = 0.0f;
			break;
		case FLY_SETS:
			db = SimpleAnnotationDB.loadAnnotationDB("flyBaseGeneSets.txt", "Collab", 1, 2, null);
			// Sets of as few as two genes are kept for this source.
			minTermSize = 2;
			break;
		case WORM_SETS:
			db = SimpleAnnotationDB.loadAnnotationDB("wormBaseGeneSets.txt", "Collab", 1, 2, null);
			minTermSize = 2;
			break;
		case PINK1_CLICK:
			db = SimpleAnnotationDB.loadAnnotationDB(getRoot()+"expression/mmu/miRNA/Brain/20090924_mRNA.supervised.txt", "PINK1 click", 1, 2, null);
			break;
		case PINK1_TTEST_001:
			db = SimpleAnnotationDB.loadAnnotationDB(getRoot()+"expression/mmu/miRNA/Brain/mRNA.tta.0.01.txt", "PINK1 t-test 0.01", 1, 2, null);
			break;
		case PINK1_TTEST_005:
			db = SimpleAnnotationDB.loadAnnotationDB(getRoot()+"expression/mmu/miRNA/Brain/mRNA.tta.0.05.txt", "PINK1 t-test 0.05", 1, 2, null);
			break;
		case EAR_SETS:
			db = SimpleAnnotationDB.loadAnnotationDB("CollabEars/combined_sets.txt", "CollabEars", 1, 2, null);
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			minTargetSetFracOverlap = 0.0f;
			// Overrides the 3.0 set by SINGLE mode, because this switch runs after the mode
			// switch.
			minTargetsPerMiRNA = 2.0f;
			break;
		}
		// Trims every set to the predicted targets. Then, if the database reports which genes it
		// covers, the predictions are trimmed to those genes, so unannotated targets drop out of
		// the background. The value retainTargets returns is printed as the number removed.
		db.restrictToGenes(predDB.getTargets());
		if (db.getDBRelevantGenes()!=null)
			System.out.println("Filtered out "+predDB.retainTargets(db.getDBRelevantGenes())+" unannotated genes");
		System.out.println("Will work with "+predDB.sizeTargets()+" genes");

		if (filterSimilar){
			System.out.println("Filterig small terms...");
			// Pruning uses minTermSize as it stands after the switch; smaller sets are never
			// pruned and are skipped by the loop below anyway.
			filterSimilarTerms(db, minTermSize);
		}

		BufferedWriter bwTERMs = OutputUtilities.openOutput("mirfunc/terms."+annot+"."+species.getTaxaID()+".txt");
		// UTR length and GC fraction per gene. Every gene of a set that passes the size checks
		// must have an entry, since the lookups below dereference it directly.
		Map<String, float[]> characs = computeLengthsAndGCContent(species, domain, predType);
		for (AnnotationSet as: db.getAnnotationSets()){
			int termSize = as.size();
			// Size bounds come from the fields; see maxTermSize for a worked cap.
			if (termSize < minTermSize) continue;
			if (termSize >= Math.min(maxTermSize, maxTermFrac*predDB.sizeTargets())) continue;
			float sumLength = 0;
			float sumLength2 = 0;
			for (String gene: as.getGenes()){
				sumLength += characs.get(gene)[0];
				sumLength2 += characs.get(gene)[0]*characs.get(gene)[0];
			}
			// Mean and population standard deviation of UTR length, via E[x²] − E[x]². For
			// example, lengths 100 and 300 give means 200 and 50,000, a variance of 10,000 and a
			// deviation of 100.
			float avLength2 = sumLength2/as.size();
			float avLength1 = sumLength/as.size();
			double stDev = Math.sqrt(avLength2 - avLength1*avLength1);
			// Each line holds the set title, its overlap with the targets, and the mean and
			// deviation of UTR length.
			bwTERMs.write(as.getTitle()+"\t"+CollectionUtil.sizeOverlap(predDB.getTargets(), as.getGeneIds())+"\t"+avLength1+"\t"+stDev+"\n");
			// Only the part of the set that is predicted as a target is tested. Sets sharing a
			// title overwrite one another in this map.
			sets.put(as.getTitle(), CollectionUtil.getOverlap(predDB.getTargets(), as.getGeneIds()));
		}
		bwTERMs.close();
		// Posterior scores per miRNA set and target set; they are written in the results column
		// headed Binned.
		Map<String, Map<String, Double>> llrs = computeLLRScores(characs, species, domain, predDB, interests, sets, 3, minTargetsPerMiRNA, minTargetSetFracOverlap, dir);
		// Timing covers only the enrichment run, not the loading above.
		long initTime = Calendar.getInstance().getTimeInMillis();

		// The second-to-last flag is true only for the human and mouse taxonomy ids.
		MiRNATargetEnrichment mte = new MiRNATargetEnrichment(predDB, interests, sets, randIters, predDB.getTargets(), domain, minTargetsPerMiRNA, minTargetSetFracOverlap, (species.getTaxaID()==9606 || species.getTaxaID()==10090), dir);
		mte.setContextScoreParameters(numberOfWeightGroups, weightSpan);
		mte.setHyperScoreThres(hyperThres);
		mte.operate();

		long endTime = Calendar.getInstance().getTimeInMillis();
		System.out.println("Execution took "+((endTime-initTime)/1000.0f)+" seconds");
		AbstractList<MiRNATargetEnrichmentResult> results = mte.getResults();

		// Both flag lists use a 10% FDR and the same overlap fraction, and are aligned with the
		// results list by index.
		AbstractList<Boolean> randFDR = mte.computeFDRPassing(MiRNATargetEnrichment.EnrichmentType.RANDOMIZED, 0.10f, minTargetSetFracOverlap);
		AbstractList<Boolean> hyperFDR = mte.computeFDRPassing(MiRNATargetEnrichment.EnrichmentType.HYPERGEOMETRIC, 0.10f, minTargetSetFracOverlap);
		// The file name encodes annotation, mode, direction, taxon, weight groups, weight span and
		// hyperThres; with 5 groups, span 3.0 and threshold 0.0 it ends in ".5_3.0.0.0.txt".
		// Readers select columns by position: 0 miRNA set, 2 target set, 3 set size, 4 symbols, 5
		// targeted targets, 6 actual count, 8 p-value, 9 z-score, 10 enrichment, 11 hypergeometric
		// p, 12 LLR score, and 13 and 14 the two FDR flags.
		BufferedWriter bw = OutputUtilities.openOutput("mirfunc/sorted."+annot+"."+mode+"."+dir+"."+species.getTaxaID()+"."+numberOfWeightGroups+"_"+weightSpan+"."+hyperThres+".txt");
		bw.write(
				"miRNA" +
				"\t"+"Total targets"+
				"\t"+"Target set"+
				"\t"+"Target set size"+
				"\t"+"Symbols"+
				"\t"+"Targeted targets"+
				"\t"+"Actual count"+
				"\t"+"Expected"+
				"\t"+"p-value"+
				"\t"+"z-score"+
				"\t"+"Enrichment"+
				"\t"+"Hypergeometric"+
				"\t"+"Binned"+
				"\t"+"FAME FDR"+
				"\t"+"Hyper. FDR"+
				"\n");
		// Rows follow the order of getResults, so k also indexes both FDR lists.
		for (int k=0;k<results.size();k++){
			MiRNATargetEnrichmentResult res = results.get(k);
			String mir = res.getMiRNASet();
			// The Binned column looks up the LLR map by this result's set names. A pair that
			// computeLLRScores skipped yields null, which is written as the text "null".
			bw.write(
					mir+
					"\t"+res.getTotalTargets()+
					"\t"+res.getTargetSet()+
					"\t"+res.getTargetSetSize()+
					"\t"+res.getTargetSymbols()+
					"\t"+res.getTotalTargetedTargets()+
					"\t"+res.getActualCount()+
					"\t"+res.getExpected()+
					"\t"+res.getPvalue()+
					"\t"+res.getZscore()+
					"\t"+res.getEnrichment()+
					"\t"+res.getHyperP()+
					"\t"+llrs.get(mir).get(res.getTargetSet())+
					"\t"+(randFDR.get(k)?"FDR<0.1":"-")+
					"\t"+(hyperFDR.get(k)?"FDR<0.1":"-")+
					"\n");

		}
		bw.close();
		System.out.println("Done!");

	}

	/**
	 * Scores each miRNA set against each target set by comparing two models of the 2x2 table of
	 * gene counts. The universe is every gene that has UTR statistics. The returned value is the
	 * posterior probability of the independence model under equal priors, so low values favour a
	 * link between being targeted and being in the set. Nothing is filtered for UNDER_REPRESENTED.
	 */
	public Map<String, Map<String, Double>> computeLLRScores(Map<String, float[]> characs, Species species, GeneDB domain, MiRNATargetDB mirDB, Map<String, Collection<String>> mirSets, Map<String, Collection<String>> targetSets, int bins, float minTargetsPerMiRNA, float minTargetSetFracOverlap, MiRNATargetEnrichment.EnrichmentDirection dir) throws IOException{
		AbstractList<String> allGenes = new ArrayList<String>();
		// The universe N is the genes with UTR statistics, so targets and set members are expected
		// to lie within it; the fourth cell, N − t − s + k, must not go negative.
		for (String gene: characs.keySet()){
			allGenes.add(gene);
		}

		System.out.println("Computing LLR scores...");
		Map<String, Map<String, Double>> outMap = new HashMap<String, Map<String, Double>>();
		int count =0;
		// A miRNA set's targets are the union of its members' targets.
		for (String mirSet: mirSets.keySet()){
			outMap.put(mirSet, new HashMap<String, Double>());
			Collection<String> mirs = mirSets.get(mirSet);
			Set<String> mirTargets = new HashSet<String>();
			for (String mir: mirs){
				mirTargets.addAll(mirDB.getTargets(mir));
			}
			for (String targetSet: targetSets.keySet()){
				Collection<String> targets = targetSets.get(targetSet);
				Set<String> targetedTargets = CollectionUtil.getOverlap(targets, mirTargets);
				// Same filter as computeBinnedScores. For OVER_REPRESENTED, a pair needs at least
				// minTargetsPerMiRNA targets per member miRNA, and at least
				// minTargetSetFracOverlap of the set's genes in the overlap. With one miRNA, 3.0
				// per miRNA and a fraction of 0.10, a 50-gene set needs at least max(3, 5) = 5
				// shared targets.
				if (dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED) && targetedTargets.size() < minTargetsPerMiRNA * mirs.size() || 
						dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED) && targetedTargets.size() < minTargetSetFracOverlap * targets.size())
					continue;

					// Log marginal likelihood of independence. It combines two separate
					// uniform-prior binomials: one for set membership (s of N) and one for being
					// targeted (t of N). Each integrates to s!(N−s)!/(N+1)!, which is why (N+1)!
					// appears twice, as lnΓ(N+2).
					double llindep = HelperFuncs.gammln(targets.size()+1) + HelperFuncs.gammln(allGenes.size()-targets.size()+1) +
					HelperFuncs.gammln(allGenes.size()-mirTargets.size()+1)+HelperFuncs.gammln(mirTargets.size()+1)-
					2*HelperFuncs.gammln(allGenes.size()+2);

					// Log marginal likelihood of dependence: a uniform Dirichlet over the four
					// cells k, s−k, t−k and N−t−s+k gives 3! ∏ n_i! / (N+3)!, written with lnΓ(4)
					// and lnΓ(N+4). Example: N=10, s=4, t=5 and k=3 give cells 3, 1, 2 and 4, with
					// lldep ≈ −15.10 and llindep ≈ −15.67.
					double lldep = HelperFuncs.gammln(4.) + HelperFuncs.gammln(targetedTargets.size()+1) + 
					HelperFuncs.gammln(targets.size()-targetedTargets.size()+1) +
					HelperFuncs.gammln(mirTargets.size()-targetedTargets.size()+1) +
					HelperFuncs.gammln(allGenes.size()-mirTargets.size()-targets.size()+targetedTargets.size()+1)-HelperFuncs.gammln(allGenes.size()+4);

					double c = Double.NaN;
					//To avoid numeric underflow/overflow - shift by the larger log-likelihood
					if (Math.abs(llindep)>Math.abs(lldep)){
						c = llindep; 
					}else c = lldep;
					// Log-sum-exp of the two likelihoods; the shift by c cancels out of the sum.
					// Continuing the example, the dependence posterior is 1/(1+e^(−0.575)) ≈ 0.64,
					// so the stored value is p ≈ 0.36.
					double lsum = Math.log(Math.exp(llindep-c)+Math.exp(lldep-c))+c;
					double p = 1.0 - Math.exp(lldep-lsum);
					outMap.get(mirSet).put(targetSet, p);
			}
			count++;
		}

		return outMap;
	}

	private static int[] $SWITCH_TABLE$scripts$mirna$MiRNAUtilities$PredictionType;
	
	/**
	 * Computes the <em>P</em> value that a random target set is as much targeted by miRNAs of a given miRNA set as is 
	 * the input target set, controlling for UTR length and GC content through bins.
	 */
	public Map<String,Map<String, Double>> computeBinnedScores(Map<String,float[]> characs,Species species, GeneDB geneDB, MiRNATargetDB db, Map<String,Collection<String>> mirSets, Map<String,Collection<String>> targetSets, int bins, float minTargetsPerMiRNA, float minTargetSetFracOverlap, MiRNATargetEnrichment.EnrichmentDirection dir) throws IOException 
	{
		// Genes, lengths and GC fractions are appended in the same iteration order, so index i
		// refers to one gene in all three lists.
		AbstractList<String> allGenes = new ArrayList<String>();
		AbstractList<Float> allLengths = new ArrayList<Float>();
		AbstractList<Float> allGCs = new ArrayList<Float>();		
		for (String gene : characs.keySet()) 
		{
			float[] cs = characs.get(gene);
			allGenes.add(gene);
			allLengths.add(cs[0]);
			allGCs.add(cs[1]);
		}
		
		// Each array lists gene indices in sorted order, so position k is a gene's rank by length
		// or by GC.
		int[] lengthRanks = VecCalc.sortWithRanks(ListCalc.getFloatArr(allLengths));
		int[] gcRanks = VecCalc.sortWithRanks(ListCalc.getFloatArr(allGCs));

		Map<String,Integer> gene2lengthBin = new HashMap<String,Integer>();
		Map<String,Integer> gene2gcBin = new HashMap<String,Integer>();
		Map<String,Integer> gene2bin = new HashMap<String,Integer>();
		int[] lengthBinSizes = new int[bins];
		int[] gcBinSizes = new int[bins];
		for (int k = 0; k < lengthRanks.length; k++) 
		{
			// Quantile bins by rank: the divisor n/bins uses integer division, and ranks past the
			// last bin are clamped into it. With 10 genes and 3 bins the divisor is 3: ranks 0–2,
			// 3–5 and 6–8 go to bins 0, 1 and 2, and rank 9 gives 3, clamped to 2, so the sizes
			// are 3, 3 and 4. With fewer genes than bins the divisor is 0: rank 0 gives NaN, cast
			// to 0, and later ranks give Infinity, cast to Integer.MAX_VALUE and clamped.
			int bin = (int) ((float) k / (lengthRanks.length / bins));
			if (bin >= bins)
				bin = bins-1;
			lengthBinSizes[bin]++;
			gene2lengthBin.put(allGenes.get(lengthRanks[k]), bin);
		}
		for (int k = 0; k < gcRanks.length; k++) 
		{
			int bin = (int) ((float) k / (gcRanks.length / bins));
			if (bin >= bins)
				bin = bins-1;
			gcBinSizes[bin]++;
			gene2gcBin.put(allGenes.get(gcRanks[k]), bin);
		}		
		
		// Combined bin index: length bin by GC bin
		int[] combinedSizes = new int[bins*bins];
		for(String gene:gene2lengthBin.keySet())
		{
			int lengthBin = gene2lengthBin.get(gene);
			int gcBin = gene2gcBin.get(gene);
			// The combined index is lengthBin*bins + gcBin, running from 0 to bins²−1. With 3
			// bins, length bin 2 and GC bin 1 give index 7.
			int bin = lengthBin*bins+gcBin;
			combinedSizes[bin]++;
			gene2bin.put(gene, bin);
		}
		
		System.out.println("Computing binned scores...");
		Map<String,Map<String,Double>> outMap = new HashMap<String,Map<String,Double>>();
		int count = 0;
		for (String mirSet : mirSets.keySet()) 
		{
			outMap.put(mirSet,new HashMap<String,Double>());
			Collection<String> mirs = mirSets.get(mirSet);
			Set<String> mirTargets = new HashSet<String>();
			for (String mir : mirs) 
				mirTargets.addAll(db.getTargets(mir));

			// Compute binned distribution
			int[] b = new int[bins*bins];
			// Every target of the miRNA set must have UTR statistics, as its bin is unboxed
			// directly.
			for (String mirTarget : mirTargets) 
				b[gene2bin.get(mirTarget)]++;

			for (String targetSet : targetSets.keySet()) 
			{
				Collection<String> targets = targetSets.get(targetSet);
				// Filters as in computeLLRScores; under UNDER_REPRESENTED no set is skipped.
				Set<String> targetedTargets = CollectionUtil.getOverlap(targets, mirTargets);
				
				// Check filters
				if (((dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED)) && (targetedTargets.size() < minTargetsPerMiRNA*mirs.size()))
						|| ((dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED)) && (targetedTargets.size() < minTargetSetFracOverlap*targets.size())))
					continue;
			
				// Bin histogram of the whole target set, whose genes must also lie among the
				// binned genes.
				int[] targetBinSizes = new int[bins*bins];
				for (String target : targets)
				{
					targetBinSizes[gene2bin.get(target)]++;
				}
				// Probability that a random gene of this target set is targeted, weighted by bin
				double p = 0;
				// Expected chance that a member of this set is targeted, given only its bins: each
				// bin's targeted fraction, weighted by the set's share in that bin. Example: a
				// 10-gene set with 6 genes in a bin where 20 of 100 genes are targeted, and 4 in a
				// bin where 25 of 50 are, gives 0.2·0.6 + 0.5·0.4 = 0.32.
				for (int k = 0; k < bins*bins; k++) 
					p+=((double) b[k]/combinedSizes[k])*((double) targetBinSizes[k]/targets.size());
				double res = Double.NaN;
				// The binomial tail for the observed count out of the set's size. The
				// under-represented case uses the complementary form at count + 1.
				if (dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED))
				{
					
					res = TailProbs.probBinomial(p, targets.size(), targetedTargets.size());
				}
				else
					res = TailProbs.probBinomialC(p, targets.size(), targetedTargets.size()+1);
				outMap.get(mirSet).put(targetSet,res);
			}
			count++;
		}
		return outMap;
	}

	/**
	 * Loads 3' UTR sequences of the given species and returns, per gene, the UTR length and its GC fraction.
	 */
	public static Map<String,float[]> computeLengthsAndGCContent(Species species, GeneDB domain, MiRNAUtilities.PredictionType predType) throws IOException
	{
		System.out.println("Filtering sequences...");
		new BasicSequenceContainer();
		System.out.println("Loading UTRs...");
		BufferedReader brSeqs = null;
		int seqCol = -1;
		int taxaCol = -1;
		int nameCol = -1;
		Map<String,String> name2gene = null;
		// Each species reads its own TargetScan UTR file with its own column layout. Worm and fly
		// names are transcript ids, translated to gene ids through a mapping file; human and mouse
		// names are used as read.
		switch (species.getTaxaID())
		{
		case 6239:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/cel/miRNA/TargetScan4.2/UTR_sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 1;
			taxaCol = 2;
			seqCol = 3;
			name2gene = TranslationUtilities.loadMapping(getRoot()+"interactions/cel/miRNA/TargetScan4.2/RefSeq2WormBase.txt");
			break;
		case 7227:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/dme/miRNA/TargetScan4.2/UTR_sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 2;
			taxaCol = 3;
			seqCol = 4;
			name2gene = TranslationUtilities.loadMapping(getRoot()+"interactions/dme/miRNA/TargetScan4.2/FlyBaseTR2GN.txt");
			break;
		case 9606:
			// The UTR file is chosen by the prediction type's enum position plus one, so
			// reordering PredictionType changes which file each type reads.
			switch (predType.ordinal() + 1)
			{
			case 7:
				brSeqs = OutputUtilities.openInput(getRoot()+"interactions/hsa/miRNA/TargetScan4.2/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
				taxaCol = 4;
				seqCol = 5;
				break;
			case 9:
			case 10:
				brSeqs = OutputUtilities.openInput(getRoot()+"interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
				taxaCol = 3;
				seqCol = 4;
				break;
			default:
				break;
			}
			nameCol = 1;
			break;
		case 10090:
			switch (predType.ordinal() + 1)
			{
			case 9:
			case 10:
				brSeqs = OutputUtilities.openInput(getRoot()+"interactions/mmu/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
				taxaCol = 3;
				seqCol = 4;
				break;
			default:
				break;
			}
			nameCol = 1;
			break;
		default:
			throw new IllegalStateException("Unsupported species "+species.getName());
		}
		Map<String,float[]> outMap = new HashMap<String,float[]>();
		// Skip the header line
		String line = brSeqs.readLine();
		String taxaStr = String.valueOf(species.getTaxaID());
		while ((line = brSeqs.readLine()) != null)
		{
			String[] toks = line.split("\t");
			// Only rows carrying this species' taxonomy id are used.
			if (!toks[taxaCol].equals(taxaStr))
				continue;
			// Alignment gaps are removed so the length counts bases only.
			String seq = toks[seqCol].replace("-", "");
			String name = toks[nameCol];
			if (name2gene != null)
				name = name2gene.get(name);
			// Names without a gene mapping are dropped.
			if (name == null)
				continue;
			int sumGC = 0;
			// The GC fraction counts only uppercase G and C: "GCAU" gives 2/4 = 0.5, and an empty
			// sequence gives 0/0 = NaN.
			for (int i = 0; i < seq.length(); i++)
			{
				char c = seq.charAt(i);
				if (c == 'G' || c == 'C')
					sumGC++;
			}
			float gcFrac = (float) sumGC / seq.length();
			// A later row for the same gene replaces an earlier one.
			outMap.put(name, new float[]{seq.length(), gcFrac});
		}
		brSeqs.close();
		return outMap;
	}

	/**
	 * Finds pairs of targets whose 3' UTRs share a stretch of sequence and whose miRNA sets largely overlap,
	 * and returns, of each such pair, the target with the shorter UTR.
	 */
	public static Set<String> filterSimilarlyTargeted(Species species, MiRNATargetDB targetDB, GeneDB domain) throws IOException
	{
		System.out.println("Filtering sequences...");
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		System.out.println("Loading UTRs...");
		BufferedReader brSeqs = null;
		int seqCol = -1;
		int taxaCol = -1;
		int nameCol = -1;
		Map<String,String> name2gene = null;
		// The species cases mirror computeLengthsAndGCContent, except that worm names go through a
		// different mapping file, and human and mouse always read the TargetScan5 files.
		switch (species.getTaxaID())
		{
		case 6239:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/cel/miRNA/TargetScan4.2/UTR_sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 1;
			taxaCol = 2;
			seqCol = 3;
			name2gene = TranslationUtilities.loadMapping(getRoot()+"conversion/cel/RefSeq2Gene.txt");
			break;
		case 7227:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/dme/miRNA/TargetScan4.2/UTR_sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 2;
			taxaCol = 3;
			seqCol = 4;
			name2gene = TranslationUtilities.loadMapping(getRoot()+"interactions/dme/miRNA/TargetScan4.2/FlyBaseTR2GN.txt");
			break;
		case 9606:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 1;
			taxaCol = 3;
			seqCol = 4;
			break;
		case 10090:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/mmu/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 1;
			taxaCol = 3;
			seqCol = 4;
			break;
		default:
			break;
		}
		// Skip the header line
		String line = brSeqs.readLine();
		String taxaStr = String.valueOf(species.getTaxaID());
		while ((line = brSeqs.readLine()) != null)
		{
			String[] toks = line.split("\t");
			if (!toks[taxaCol].equals(taxaStr))
				continue;
			// Gaps are removed and U becomes T, so all sequences are compared in one alphabet.
			String seq = toks[seqCol].replace("-", "").replace("U", "T");
			String name = toks[nameCol];
			if (name2gene != null)
				name = name2gene.get(name);
			if (name == null)
				continue;
			// A gene may receive several sequences; later lookups use the first element of the
			// returned set, whichever one its iterator yields.
			utrs3.addSequence(new BasicSequence(name, seq));
		}
		brSeqs.close();
		
		TreeSet<String> filtered = new TreeSet<String>();
		AbstractList<String> targetList = new ArrayList<String>(targetDB.getTargets());
		// names is indexed like targetList and holds the gene name when one is known, for the log
		// lines.
		String[] names = new String[targetList.size()];
		System.out.println("Building hash...");
		// Maps UTR substrings of length l to the targets containing them
		Map<String,Set<String>> hash = new HashMap<String,Set<String>>();
		// Windows of l = 75 bases are hashed every l/5 = 15 bases, while the scan below slides by
		// one base. Any shared stretch of at least 75 + 14 = 89 bases therefore contains a hashed
		// window of the other UTR and is found; shorter stretches may be missed. A 200-base UTR
		// hashes starts 0, 15, …, 120 (nine windows), since the loop stops before 200 − 75.
		int l = 75;
		for (int i = 0; i < targetList.size(); i++)
		{
			if (i % 500 == 0)
				System.out.println("Hashing "+(i+1)+"/"+targetList.size()+" (size="+hash.size()+")");
			String target1 = targetList.get(i);
			if (domain.getEntry(target1) != null)
				names[i] = domain.getEntry(target1).getName();
			Set<String> mirs1 = targetDB.getMiRNAs(target1);
			int size1 = mirs1.size();
			// Only targets with at least one miRNA and a UTR are hashed.
			if (size1 != 0 && utrs3.getSequence(target1) != null)
			{
				BasicSequence seq1 = utrs3.getSequence(target1).iterator().next();
				for (int k = 0; k < seq1.sizeSeq() - l; k += l / 5)
				{
					String sub = seq1.getSeq().substring(k, k + l);
					CollectionUtil.addToMultiMap(sub, target1, hash);
				}
			}
		}
		
		System.out.println("Filtering...");
		// Every pair that passes the miRNA-overlap test is logged here with both sequences and
		// flushed at once.
		BufferedWriter bw = OutputUtilities.openOutput("fil_temp.txt");
		for (int i = 0; i < targetList.size(); i++)
		{
			if (i % 100 == 0)
				System.out.println((i+1)+"/"+targetList.size());
			String target1 = targetList.get(i);
			if (utrs3.getSequence(target1) == null)
				continue;
			String seq1 = utrs3.getSequence(target1).iterator().next().getSeq();
			int matches = 0;
			boolean goon = true;
			// A UTR shorter than one window cannot share a window and is skipped.
			if (seq1.length() < l)
				continue;
			// Slide a window of length l along the UTR
			for (int k = 0; k <= seq1.length() - l; k++)
			{
				String sub = seq1.substring(k, k + l);
				if (!hash.containsKey(sub))
					continue;
				for (String target2 : hash.get(sub))
				{
					// Targets already dropped are not used as partners, and a target never matches
					// itself.
					if (filtered.contains(target2) || target1.equals(target2))
						continue;
					Set<String> mirs1 = targetDB.getMiRNAs(target1);
					int size1 = mirs1.size();
					if (size1 == 0)
						continue;
					Set<String> mirs2 = targetDB.getMiRNAs(target2);
					int size2 = mirs2.size();
					if (size2 == 0)
						continue;
					String name2 = "";
					if (domain.getEntry(target2) != null)
						name2 = domain.getEntry(target2).getName();
					// Counts window hits, so a partner sharing several windows is counted once per
					// window.
					matches++;
					int overlap = CollectionUtil.sizeOverlap(mirs1, mirs2);
					// Overlap is measured against the smaller miRNA set: 8 shared miRNAs with sets
					// of 10 and 12 give 8/10 = 0.8, which passes.
					float coef = 1.0F * overlap / Math.min(size1, size2);
					if (coef >= 0.8F)
					{
						float identity = Float.NaN;
						if (utrs3.getSequence(target2) == null)
							continue;
						String seq2 = utrs3.getSequence(target2).iterator().next().getSeq();
						bw.write(name2+" and "+names[i]+"; Common miRNA: "+overlap+"/"+size1+"/"+size2+"; Sequence identity:"+identity+"; "+"\t"+sub+"\n");
						bw.write(seq1+"\n");
						bw.write(seq2+"\n");
						bw.flush();
						// The shorter UTR is dropped, or the partner when lengths are equal. When
						// target1 itself is dropped both loops stop, as its remaining matches no
						// longer matter. When the partner is dropped, the scan goes on.
						if (seq1.length() < seq2.length())
						{
							System.out.println("2 - Filtering out "+names[i]+" because of "+name2+";"+target1+"/"+target2);
							filtered.add(target1);
							goon = false;
							break;
						}
						System.out.println("1 - Filtering out "+name2+" because of "+names[i]+";"+target1+"/"+target2);
						filtered.add(target2);
					}
					if (!goon)
						break;
				}
				if (!goon)
					break;
			}
			if (matches > 0)
				System.out.println(names[i]+" "+matches+" matches!");
		}
		bw.close();
		return filtered;
	}

	/**
	 * Prints, per annotation set, its title, its size and the mean UTR length over the genes that
	 * map to a RefSeq id with a sequence in refseq_utrs.txt.gz. The conversion map keeps one
	 * RefSeq id per gene. A set with no such gene prints 0/0, which float division turns into NaN.
	 */
	public void computeClusterUTRLengths(AnnotationDB db) throws IOException
	{
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz",OutputUtilities.CompressionType.GZIP);
		Map<String,String> gene2refseq = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),IdentifierType.ENTREZ_GENE,IdentifierType.REFSEQ);
		for(AnnotationSet as:db.getAnnotationSets())
		{
			float totalLength = 0;
			int count = 0;
			for(String geneid:as.getGeneIds())
			{
				String refseq = gene2refseq.get(geneid);
				if(refseq==null)
					continue;
				Set<BasicSequence> seqs = utrs3.getSequence(refseq);
				if(seqs==null || seqs.isEmpty())
					continue;
				BasicSequence seq = seqs.iterator().next();
				totalLength+=seq.sizeSeq();
				count++;
			}
			float avLength = totalLength/count;
			System.out.println(as.getTitle()+"\t"+as.size()+"\t"+avLength);
		}		
	}

    // Orders results by ascending p-value, then by descending z-score.
    class EnrichmentSignificance implements Comparable {
		protected float p;  // p-value
		protected float z;  // z-score
		public EnrichmentSignificance(float p, float z) {
			this.p = p;
			this.z = z;
		}
		/**
		 * A lower p-value sorts first; on equal p, a higher z-score sorts first. So (0.01, 2.0)
		 * precedes (0.01, 1.5), which precedes (0.02, 5.0). Entries equal in both compare as 0.
		 */
		public int compareTo(Object object) {
			EnrichmentSignificance other = (EnrichmentSignificance)object;
			if (this.p < other.p)
				return -1;
			else if (this.p > other.p)
				return 1;
			else if (this.z > other.z)
				return -1;
			else if (this.z < other.z)
				return 1;
			else
				return 0;
		}
		/**
		 * Text form "p/z", for example "0.01/2.0".
		 */
		public String toString() {
			return "" + this.p + "/" + this.z;
		}
	}
    
    /**
     * Reads back the over-represented results file that operate wrote for the same annotation,
     * mode, weight settings and hyperThres, and fills the ten caller-supplied maps per miRNA name.
     * Each miRNA's term names are ordered three ways: by p-value then z-score, by hypergeometric p
     * (column 11), and by the LLR score in column 12. Each value list follows the name list of its
     * own ordering, and every map receives every miRNA, which writeComparisonLine relies on.
     */
    public void loadPredictedTerms( Species species, AnnotationDatabase annot, Mode mode, int numberOfWeightGroups, float weightSpan, Map<String, AbstractList<String>> sortedNamesByRand, Map<String, AbstractList<String>> sortedNamesByHyper, Map<String, AbstractList<String>> sortedNamesByBinned, Map<String, AbstractList<Float>> sortedRandPs, Map<String, AbstractList<Float>> sortedRandZs, Map<String, AbstractList<Boolean>> sortedRandFDR, Map<String, AbstractList<Float>> sortedHyperPs, Map<String, AbstractList<Boolean>> sortedHyperFDR, Map<String, AbstractList<Float>> sortedBinnedPs, Map<String, AbstractList<Boolean>> sortedBinnedFDR ) throws IOException{
        String filename = "mirfunc/sorted." + annot + "." + mode + "." + MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString() +  "." + species.getTaxaID() + "." + numberOfWeightGroups + "_" + weightSpan + "." + hyperThres + ".txt";
        
        System.out.println("Reading " + filename + "!");
        String[][] tab = OutputUtilities.readStringTable(filename,true,OutputUtilities.CompressionType.UNCOMPRESSED);
        // Names are trimmed and sorted. Each miRNA then rescans the whole table, so the cost grows
        // with the number of miRNAs times the number of rows.
        Set<String> mirNames = new TreeSet<String>();
        for ( String[] r : tab ){
            mirNames.add(r[0].trim());
        }
        
        for ( String mirName : mirNames ){
            AbstractList<Float> randPs = new ArrayList<Float>();
            AbstractList<EnrichmentSignificance> randScores = new ArrayList<EnrichmentSignificance>();
            AbstractList<Float> randZs = new ArrayList<Float>();
            
            AbstractList<Float> hyperPs = new ArrayList<Float>();
            AbstractList<Float> binnedPs = new ArrayList<Float>();
            
            AbstractList<Boolean> randFDR = new ArrayList<Boolean>();
            AbstractList<Boolean> hyperFDR = new ArrayList<Boolean>();
            AbstractList<Boolean> binnedFDR = new ArrayList<Boolean>();
                        
            AbstractList<String> names = new ArrayList<String>();
            for ( String[] r : tab ){
                if ( r[0].trim().equals(mirName) ){
                    names.add(r[2].trim());
                    float p = Float.parseFloat(r[8]);
                    float z = Float.parseFloat(r[9]);
                    randScores.add(new EnrichmentSignificance(p,z));
                    randPs.add(p);
                    randZs.add(z);
                    hyperPs.add(Float.parseFloat(r[11]));
                    binnedPs.add(Float.parseFloat(r[12]));

                    // A flag column holds "-" when the FDR test failed and other text when it
                    // passed. Column 12 has no FDR flag, so its flag is always false.
                    randFDR.add(!r[13].equals("-"));
                    hyperFDR.add(!r[14].equals("-"));
                    binnedFDR.add(false);
                }
            }
            
            AbstractList<Float> outRandPs = new ArrayList<Float>();
            AbstractList<Float> outRandZs = new ArrayList<Float>();
            AbstractList<Boolean> outRandFDR = new ArrayList<Boolean>();
            AbstractList<Boolean> outHyperFDR = new ArrayList<Boolean>();
            AbstractList<Boolean> outBinnedFDR = new ArrayList<Boolean>();
            
            AbstractList<Float> outHyperPs = new ArrayList<Float>();
            AbstractList<Float> outBinnedPs = new ArrayList<Float>();
            
            AbstractList<String> outNamesByRand = new ArrayList<String>();
            AbstractList<String> outNamesByHyper = new ArrayList<String>();
            AbstractList<String> outNamesByBinned = new ArrayList<String>();
            Comparable[] scoreArr = ListCalc.getComparableArr(randScores);
           
            // randScoresOrder lists row positions in EnrichmentSignificance order; entry i is the
            // row at rank i.
            int[] randScoresOrder = VecCalc.sortWithRanks(scoreArr);
            for ( int i = 0; i < randScoresOrder.length; i++ ){
                outRandPs.add(randPs.get(randScoresOrder[i]));
                outRandZs.add(randZs.get(randScoresOrder[i]));
                outNamesByRand.add(names.get(randScoresOrder[i]));
                outRandFDR.add(randFDR.get(randScoresOrder[i]));
            }
            
            float[] hyperPsVec = ListCalc.getFloatArr(hyperPs);
            int[] hyperPsOrder = VecCalc.sortWithRanks(hyperPsVec);
            // All three orderings have one entry per row of this miRNA, so the shared loop bound
            // covers each.
            for ( int i = 0; i < randScoresOrder.length; i++ ){
                outHyperPs.add(hyperPs.get(hyperPsOrder[i]));
                outNamesByHyper.add(names.get(hyperPsOrder[i]));
                outHyperFDR.add(hyperFDR.get(hyperPsOrder[i]));                
            }

            float[] binnedPsVec = ListCalc.getFloatArr(binnedPs);
            int[] binnedPsOrder = VecCalc.sortWithRanks(binnedPsVec);
            for ( int i = 0; i < randScoresOrder.length; i++ ){
                outBinnedPs.add(binnedPs.get(binnedPsOrder[i]));
                outNamesByBinned.add(names.get(binnedPsOrder[i]));
                outBinnedFDR.add(binnedFDR.get(binnedPsOrder[i]));
            }

            
            sortedNamesByRand.put(mirName, outNamesByRand);
            sortedNamesByHyper.put(mirName, outNamesByHyper);
            sortedNamesByBinned.put(mirName, outNamesByBinned);
            
            sortedRandPs.put(mirName, outRandPs);
            sortedRandZs.put(mirName, outRandZs);
            sortedRandFDR.put(mirName, outRandFDR);                        
            sortedHyperPs.put(mirName, outHyperPs);
            sortedHyperFDR.put(mirName, outHyperFDR);                                                
            sortedBinnedPs.put(mirName, outBinnedPs);
            sortedBinnedFDR.put(mirName, outBinnedFDR);                        
        }
    }

    /**
     * Checks how well the predictions rank known miRNA functions. It loads GO and KEGG databases
     * for worm, fly or human, removes KEGG disease pathways as operate does, and loads the
     * predictions. For each combination of weight settings it reads back the GOBP and KEGG SINGLE
     * results and walks a table of known functions, writing one comparison line per known term. It
     * then prints how often each method ranked the known term better.
     */
    public void evaluteUsingKnown( Species species, MiRNAUtilities.PredictionType pt , int[] numberOfWeightGroups, float[] weightSpans ) throws IOException{
        
        GeneDB geneDB = getDomain(species);

        AnnotationDBManager dbs = null;
        switch ( species.getTaxaID() ){
                case 6239: dbs = (new DefaultAnnotationDBLoader(this.getRoot())).loadWormAnnotations((NCBIGeneDB)geneDB); break;
                case 7227: dbs = (new DefaultAnnotationDBLoader(this.getRoot())).loadFlyAnnotations((NCBIGeneDB)geneDB); break;
                case 9606: dbs = initHumanAnnotations(geneDB); break;                
        }        
    
        
        AnnotationDB goDB = dbs.getDB(0);
        AnnotationDB keggDB = dbs.getDB("KEGG Pathways");                

        //Remove disease pathways
        Set<String> diseases = new HashSet<String>(OutputUtilities.readIds( "mirfunc/kegg.disease_pathways.txt"));
        Set<AnnotationSet> toDel = new HashSet<AnnotationSet>();
        for ( String s : diseases )
            if ( keggDB.getAnnotationSet(s) != null )
                toDel.add(keggDB.getAnnotationSet(s));
        
        keggDB.removeAnnotations(toDel);
        
        MiRNATargetDB mDB = getPredictions(species, geneDB, pt);
               
        for (int  n : numberOfWeightGroups )
            for ( float weightSpan : weightSpans ){                                                        
                Map<String, AbstractList<String>> goSortedRandNamesByRand = new HashMap<String, AbstractList<String>>();
                Map<String, AbstractList<String>> goSortedHyperNamesByHyper = new HashMap<String, AbstractList<String>>();
                Map<String, AbstractList<String>> goSortedBinnedNamesByBinned = new HashMap<String, AbstractList<String>>();

                Map<String, AbstractList<Float>> goSortedRandPs = new HashMap<String, AbstractList<Float>>();
                Map<String, AbstractList<Float>> goSortedRandZs = new HashMap<String, AbstractList<Float>>();
                Map<String, AbstractList<Float>> goSortedHyperPs = new HashMap<String, AbstractList<Float>>();
                Map<String, AbstractList<Float>> goSortedBinnedPs = new HashMap<String, AbstractList<Float>>();
                Map<String, AbstractList<Boolean>> goSortedRandFDR = new HashMap<String, AbstractList<Boolean>>();
                Map<String, AbstractList<Boolean>> goSortedHyperFDR = new HashMap<String, AbstractList<Boolean>>();
                Map<String, AbstractList<Boolean>> goSortedBinnedFDR = new HashMap<String, AbstractList<Boolean>>();
                loadPredictedTerms(species, AnnotationDatabase.GOBP, Mode.SINGLE, n, weightSpan, goSortedRandNamesByRand, goSortedHyperNamesByHyper, goSortedBinnedNamesByBinned, goSortedRandPs, goSortedRandZs, goSortedRandFDR, goSortedHyperPs, goSortedHyperFDR, goSortedBinnedPs, goSortedBinnedFDR );

                Map<String, AbstractList<String>> keggSortedRandNamesByRand = new HashMap<String, AbstractList<String>>();
                Map<String, AbstractList<String>> keggSortedHyperNamesByHyper = new HashMap<String, AbstractList<String>>();
                Map<String, AbstractList<String>> keggSortedBinnedNamesByBinned = new HashMap<String, AbstractList<String>>();

                Map<String, AbstractList<Float>> keggSortedRandPs = new HashMap<String, AbstractList<Float>>();
                Map<String, AbstractList<Float>> keggSortedRandZs = new HashMap<String, AbstractList<Float>>();
                Map<String, AbstractList<Float>> keggSortedHyperPs = new HashMap<String, AbstractList<Float>>();
                Map<String, AbstractList<Float>> keggSortedBinnedPs = new HashMap<String, AbstractList<Float>>();

                Map<String, AbstractList<Boolean>> keggSortedRandFDR = new HashMap<String, AbstractList<Boolean>>();
                Map<String, AbstractList<Boolean>> keggSortedHyperFDR = new HashMap<String, AbstractList<Boolean>>();
                Map<String, AbstractList<Boolean>> keggSortedBinnedFDR = new HashMap<String, AbstractList<Boolean>>();
                loadPredictedTerms(species, AnnotationDatabase.KEGG, Mode.SINGLE, n, weightSpan, keggSortedRandNamesByRand, keggSortedHyperNamesByHyper, keggSortedBinnedNamesByBinned, keggSortedRandPs, keggSortedRandZs, keggSortedRandFDR, keggSortedHyperPs, keggSortedHyperFDR, keggSortedBinnedPs, keggSortedBinnedFDR );
             
                int[] fameIsBetterGO = new int[2];
                int[] fameIsBetterGOSLIM = new int[2];
                int[] fameIsBetterKEGG = new int[2];            
                
                // Known-functions table: rows with fewer than 8 columns are skipped. Column 0 is a
                // category ("Exclude" skips the row), column 1 the taxonomy id, column 3 or 4 the
                // family name, and columns 5, 6 and 7 the GO, KEGG and GO slim term names, where
                // "-" or an empty value means none.
                String[][] tab = OutputUtilities.readStringTable(this.getRoot() + "annotation/hsa/miRNA/mirFuncSpec.txt",true);
                BufferedWriter bwGo = OutputUtilities.openOutput("mirfunc/go_compare."+species.getTaxaID() + "." + n + "_" + weightSpan + ".txt");
                BufferedWriter bwGOSLIM = OutputUtilities.openOutput("mirfunc/goslim_compare."+species.getTaxaID() + "." + n + "_" + weightSpan +  ".txt");
                BufferedWriter bwKEGG = OutputUtilities.openOutput("mirfunc/kegg_compare." + species.getTaxaID() + "." + n + "_" + weightSpan + ".txt");
                
                String taxaID = String.valueOf(species.getTaxaID());
                for ( int i = 0; i < tab.length; i++ ){
                    if ( tab[i].length < 8 )
                        continue;
                    String category = tab[i][0].trim();
                    if ( category.equals("Exclude") )
                        continue;
                    String taxaString = tab[i][1].trim();
                    if ( !taxaString.equals(taxaID) )
                        continue;

                    String mirName = null;
                    String goTerm = null , goslimTerm = null, keggTerm = null;
                    
                    // The miRNA family column depends on the prediction type
                    switch (pt.ordinal() + 1){
                        // The family column follows the prediction type's enum position plus one,
                        // the same scheme computeLengthsAndGCContent uses.
                        case 7: mirName = tab[i][3].trim().toLowerCase(); break;
                        case 9:                     
                        case 10: mirName = tab[i][4].trim().toLowerCase(); break;                
                        default: break;
                    }                 
                    
                    goTerm = tab[i][5].trim();
                    keggTerm = tab[i][6].trim();
                    goslimTerm = tab[i][7].trim();
                    
                    goDB.getAnnotationNames().contains(goslimTerm);
                    
                    System.out.println("Mapped\t" + goTerm + "\t" + goslimTerm);
                    
                    // A family or term missing from the databases stops the whole run, so the
                    // known-functions table must use names these databases hold.
                    if ( !mDB.containsMiRNA(mirName) )
                        throw new IllegalStateException("Unknown TargetScan family " + mirName + "!");

                    if ( !goTerm.equals("-") && !goTerm.equals("") && !goDB.getAnnotationNames().contains(goTerm) )
                        throw new IllegalStateException("Unknown GO term " + goTerm + "!");
                    
                    if ( !keggTerm.equals("-") && !keggTerm.equals("") && !keggDB.getAnnotationNames().contains(keggTerm) )
                        throw new IllegalStateException("Unknown KEGG pathway " + keggTerm + "!");
                    
                    System.out.println("**** " + mirName + " / " + goTerm + " / " + keggTerm);                

                    if ( !goTerm.equals("-") && !goTerm.equals("")){
                        // The known term's overlap with the family's targets is written alongside
                        // the ranks.
                        int gos = CollectionUtil.sizeOverlap(mDB.getTargets(mirName), goDB.getAnnotationSet(goTerm).getGenes());
                        writeComparisonLine(category, goSortedRandNamesByRand, goSortedHyperNamesByHyper, goSortedBinnedNamesByBinned, goSortedRandPs, goSortedRandZs, goSortedHyperPs, goSortedBinnedPs, goSortedRandFDR, goSortedHyperFDR, goSortedBinnedFDR, mirName, goTerm, fameIsBetterGO, bwGo, gos );
                    }
                                        
                    if ( !keggTerm.equals("-") && !keggTerm.equals("") ){
                        int keggs = CollectionUtil.sizeOverlap(mDB.getTargets(mirName), keggDB.getAnnotationSet(keggTerm).getGenes());                                                                            
                        writeComparisonLine(category, keggSortedRandNamesByRand, keggSortedHyperNamesByHyper, keggSortedBinnedNamesByBinned, keggSortedRandPs, keggSortedRandZs, keggSortedHyperPs, keggSortedBinnedPs, keggSortedRandFDR, keggSortedHyperFDR, keggSortedBinnedFDR, mirName, keggTerm, fameIsBetterKEGG, bwKEGG, keggs);                    
                    }
                }
                
                bwGo.close();
                bwGOSLIM.close();
                bwKEGG.close();
                
                System.out.println("GO FAME is better : " + fameIsBetterGO[0]);
                System.out.println("GO Hyper is better: " + fameIsBetterGO[1]);
                System.out.println("GO Slim FAME is better : " + fameIsBetterGOSLIM[0]);
                System.out.println("GO Slim Hyper is better: " + fameIsBetterGOSLIM[1]);                                
                
                System.out.println("KEGG FAME is better : " + fameIsBetterKEGG[0]);
                System.out.println("KEGG Hyper is better: " + fameIsBetterKEGG[1]);                
            }        
        
        System.out.println("Done!");
    }
    
    /**
     * Locates a known term in the three per-miRNA rankings and writes one line: for each method
     * the index, then the rank score, p-value and FDR flag (plus the z-score for FAME), or dashes
     * when the term was not tested. The rank score is 1 − index/size, so index 2 of 40 gives 0.95.
     * Only the rand map is checked for the miRNA, because loadPredictedTerms fills every map with
     * the same keys.
     */
    public void writeComparisonLine( String category, Map<String, AbstractList<String>> sortedNamesByRand, Map<String, AbstractList<String>> sortedNamesByHyper,  Map<String, AbstractList<String>> sortedNamesByBinned, Map<String, AbstractList<Float>> sortedRandPs, Map<String, AbstractList<Float>> sortedRandZs,  Map<String, AbstractList<Float>> sortedHyperPs,  Map<String, AbstractList<Float>> sortedBinnedPs, Map<String, AbstractList<Boolean>> sortedRandFDR, Map<String, AbstractList<Boolean>> sortedHyperFDR,  Map<String, AbstractList<Boolean>> sortedBinnedFDR,  String mirName, String termName, int[] fameIsBetterGO, BufferedWriter bw, int goSize ) throws IOException{
        if ( !sortedNamesByRand.containsKey(mirName) ){
            System.err.println("No predictions for " + mirName);
            return;
        }
            
        int randIndex = sortedNamesByRand.get(mirName).indexOf(termName);
        System.out.println("FAME predicted rank: " + randIndex );
        float randRank = Float.NaN;
        String randText = "\t-\t-\t-\t-";
        if ( randIndex > -1 ){
            randRank = 1.0f - ((float)randIndex/(float)sortedNamesByRand.get(mirName).size());
            randText = "\t" + randRank + "\t" + sortedRandPs.get(mirName).get(randIndex) + "\t" + sortedRandZs.get(mirName).get(randIndex) + "\t" + sortedRandFDR.get(mirName).get(randIndex);
        }
        
        int hyperIndex = sortedNamesByHyper.get(mirName).indexOf(termName);
        System.out.println("Hyper predicted rank: " + hyperIndex );
        float hyperRank = Float.NaN;
        String hyperText = "\t-\t-\t-";
        if ( hyperIndex > -1){
            hyperRank = 1.0f - ((float)hyperIndex/(float)sortedNamesByHyper.get(mirName).size());
            hyperText = "\t" + hyperRank + "\t" +  sortedHyperPs.get(mirName).get(hyperIndex) + "\t" + sortedHyperFDR.get(mirName).get(hyperIndex);
        }
        
        int binnedIndex = sortedNamesByBinned.get(mirName).indexOf(termName);
        System.out.println("Binned predicted rank: " + binnedIndex );
        float binnedRank = Float.NaN;
        String binnedText = "\t-\t-\t-";
        if ( binnedIndex > -1){
            binnedRank = 1.0f - ((float)binnedIndex/(float)sortedNamesByBinned.get(mirName).size());
            binnedText = "\t" + binnedRank + "\t" +  sortedBinnedPs.get(mirName).get(binnedIndex) + "\t" + sortedBinnedFDR.get(mirName).get(binnedIndex);
        }
        
        // Slot 0 counts a win for the randomized method when it ranks the term strictly higher
        // than the hypergeometric one, or is the only one to rank it, and its score exceeds 0.75.
        // For example, indices 3 and 10 of 40 give a randomized score of 0.925 and a win. Equal
        // indices count for neither. Slot 1 counts the reverse. evaluteUsingKnown passes either
        // its GO or its KEGG counter here.
        if ( (hyperIndex == -1 && randIndex > -1) || (hyperIndex != -1 && randIndex != -1 && randIndex < hyperIndex) ){
            if ( randRank > 0.75f )
                fameIsBetterGO[0]++;
        }
        
        if ( (randIndex == -1 && hyperIndex > -1) || (hyperIndex != -1 && randIndex != -1 && hyperIndex < randIndex) ){
            if ( hyperRank > 0.75f )
                fameIsBetterGO[1]++;
        }

        
        bw.write(category + "\t" + mirName + "\t" + termName + "\t" + mirName + ": " + termName + "\t" + goSize + "\t" + randIndex + randText +  "\t" + hyperIndex + hyperText + "\t" + binnedIndex + binnedText + "\n");        
    }
    


    /**
     * Prunes near-duplicate annotation sets among those of at least minSize genes. Two sets count
     * as duplicates when each has at most three genes outside their overlap; the smaller is
     * removed, or the later one on equal sizes. Smaller sets are neither compared nor removed.
     */
    public void filterSimilarTerms(AnnotationDB annot, int minSize) {
        System.out.println("Filterig similar terms...");
        
        AbstractList<AnnotationSet> testSet = new ArrayList<AnnotationSet>();
        for ( AnnotationSet as : annot.getAnnotationSets() ){
            if ( as.size() >= minSize )
                testSet.add(as);
        }
        
        boolean[] red = new boolean[testSet.size()];
        Arrays.fill(red, false);
        Set<AnnotationSet> toRemove = new HashSet<AnnotationSet>();
        for ( int i = 0; i < testSet.size(); i++ ){
            // Removed sets are flagged so they are never compared again.
            if ( red[i] )
                continue;
            
            AnnotationSet s1 = testSet.get(i);
            for ( int j = i+1; j < testSet.size(); j++ ){
                if ( red[j] )
                    continue;
                
                AnnotationSet s2 = testSet.get(j);
                int ov = CollectionUtil.sizeOverlap(s1.getGenes(), s2.getGenes());
                
                // Example: sets of 20 and 22 genes sharing 19 differ from the overlap by 1 and 3,
                // so they are duplicates. Sharing 18 would give 2 and 4, and both would be kept.
                if ( Math.max(Math.abs(s1.size() - ov), Math.abs(s2.size() - ov)) > 3 )
                    continue;

                // When s1 is removed the inner loop stops, since s1 needs no more comparisons.
                // When s2 is removed, s1 moves on to the next candidate.
                if ( s1.size() < s2.size() ){
                    red[i] = true;
                    toRemove.add(s1);
                    break;
                }

                red[j] = true;
                toRemove.add(s2);                
            }
        }
        
        annot.removeAnnotations(toRemove);
        
        // The starting count is rebuilt as the remaining count plus the removed sets.
        System.out.println("Reduced from " + (annot.sizeAnnotations() + toRemove.size()) + " to " + annot.sizeAnnotations());
    }    

    /**
     * Entry point: args[0] names the command and args[1] the species (human, mouse, worm or fly).
     * "new" also takes randomization iterations, an AnnotationDatabase name, a Mode name, the
     * number of weight groups and the weight span. An optional eighth argument "under" switches
     * both the direction to under-represented and the predictions to TARGETSCAN5_NONCONSERVED.
     * Enum arguments go through valueOf, so they must match constant names exactly.
     */
    public static final void  main(String[] args) throws IOException
    {
        MiRNAFunctionByTargets script=new MiRNAFunctionByTargets();
        
        String command=args[0];
        Species species=null;
        if(args[1].equals("human")) species=TaxonomyUniverse.getHuman();
        else if(args[1].equals("mouse")) species=TaxonomyUniverse.getMouse();
        else if(args[1].equals("worm")) species=TaxonomyUniverse.getCElegans();
        else if(args[1].equals("fly")) species=TaxonomyUniverse.getFly();
        else
            throw new IllegalStateException("Unsupported species "+args[1]);
        
        if(command.equals("new"))
        {
            
            int randIters=Integer.parseInt(args[2]);
            AnnotationDatabase annot=AnnotationDatabase.valueOf(args[3]);
            Mode mode=Mode.valueOf(args[4]);
            int numberOfWeightGroups=Integer.parseInt(args[5]);
            float weightSpan=Float.parseFloat(args[6]);
            
            if(args.length>7 && args[7].equalsIgnoreCase("under"))
                script.operate(species, randIters, annot,mode,MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED,MiRNAUtilities.PredictionType.TARGETSCAN5_NONCONSERVED,numberOfWeightGroups,weightSpan);
            else
                script.operate(species, randIters, annot,mode,MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED,numberOfWeightGroups,weightSpan);
        }
        else if(command.equals("mir_compare"))
        {
            // Takes an annotation name and an EnrichmentDirection constant name; human SINGLE
            // results must already exist.
            script.compareMiRNAs(AnnotationDatabase.valueOf(args[2]),MiRNATargetEnrichment.EnrichmentDirection.valueOf(args[3]));
        }
        else if(command.equals("poly_stats"))
        {
            script.printPolyStatistics(species,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED);
        }
        else if(command.equals("similar_seeds"))
        {
            script.identifySimilarSeeds(MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED);
        }
        else if(command.equals("compare"))
        {
            // Fixed at 5 weight groups and a span of 3.
            script.evaluteUsingKnown(species,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED,new int[] {5},new float[] {3});
        }
        else if(command.equals("test"))
        {
            script.testPredictionDistribution(species,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED);
        }
        else if(command.equals("annotate_corrs"))
        {
            // Runs the under-represented direction first, then the over-represented one, with the
            // same fixed weight settings.
            script.computePredictedMiRNATargetCorrelation(species, AnnotationDatabase.valueOf(args[2]),MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED,new int[] {5},new float[] {3});
            script.computePredictedMiRNATargetCorrelation(species, AnnotationDatabase.valueOf(args[2]),MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED,new int[] {5},new float[] {3});
        }
        else if(command.equals("filter"))
        {
            // Writes the redundant-target file that "new" subtracts for this species.
            generateFilteredFile(species,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED, "targetscan5_redundant."+species.getTaxaID()+".txt");
        }
        else if(command.equals("view"))
        {
            // These viewer commands work on human data whatever species was given.
            script.viewPairs(AnnotationDatabase.valueOf(args[2]));
        }
        else if(command.equals("clustersview"))
        {
            script.viewClusterHeatmap(AnnotationDatabase.valueOf(args[2]));
        }
        else if(command.equals("mirview"))
        {
            script.prepareMiRNAExpressionMatrix(AnnotationDatabase.valueOf(args[2]));
        }
        
        else if(command.equals("matrix"))
        {
            script.viewMatrix(species,AnnotationDatabase.valueOf(args[2]));
        }
        else if(command.equals("related"))
        {
            script.testStemCellRelatedMiRNAEnrichment(AnnotationDatabase.valueOf(args[2]),MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED);
        }
        else if(command.equals("utr_length"))
        {
            script.generateUTRLengthPlot(MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED);
        }
        else if(command.equals("website"))
        {
            script.prepareWebsite();
        }
        else
            System.err.println("Unknown command "+command);
        
        
        
    }

    
    
 
    /**
     * Prints how the first value of each site score, over every miRNA-target pair, falls into four
     * bands of width 25: below 25, 25–50, 50–75 and 75–100. Values of 100 or more, and NaN, fall
     * into no band; negative values count in the first.
     */
    public void testPredictionDistribution(Species species,MiRNAUtilities.PredictionType predType) throws IOException {
        GeneDB domain=getDomain(species);
        MiRNATargetDB db=getPredictions(species,domain,predType);
        AbstractList<Float> allScores=new ArrayList<Float>();
            for(String mir:db.getMiRNAs()) 
            for(String target:db.getTargets(mir)) {
                MiRNATargetSiteInfo siteInfo=db.getSiteInfo(mir, target);
                for(float[] ss:siteInfo.getSiteScores())
                    allScores.add(ss[0]);
            }
        System.out.println(allScores.size()+" scores tested");
            int c1=0;
        int c2=0;
        int c3=0;
        int c4=0;
        for(float score:allScores) {
                if(score<25) c1++;
            else if(score<50 && score>=25) c2++;
            else if(score<75 && score>=50) c3++;
            else if(score<100 && score>=75) c4++;
        }
        System.out.println("C1:"+c1);
        System.out.println("C2:"+c2);
        System.out.println("C3:"+c3);
        System.out.println("C4:"+c4);
        
       
    }
    /**
     * Loads paired miRNA and mRNA profiles and returns them as {miRNA, mRNA}, the order every
     * caller indexes. Both matrices are clamped to 100–30000 before standardize. The miRNA rows
     * are also filtered on their max−min difference against 1, using the clamped values.
     */
    public ExtendedDataMatrix[] loadExpressionData() throws IOException {
        ExtendedDataMatrix mRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"mRNA");
        loadDataSimple(getRoot()+"expression/hsa/miRNA/matchedMRNAForAmadeus.raw.txt", mRNA,true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
      MatrixDataNormalizer mMDN=new MatrixDataNormalizer(mRNA);
      int changed=mMDN.setFloorCeiling(100,30000);
      // Prints the clamped share: 50 changed values in a 10-condition, 100-probe matrix print 5%.
      System.out.println("Floor/Ceiling changed "+changed+" ("+(100f*changed/(mRNA.sizeConditions()*mRNA.sizeProbes()))+"%)");

        standardize(mRNA);
        ExtendedDataMatrix miRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"miRNA");
        loadDataSimple(getRoot()+"expression/hsa/miRNA/novel_avbio.txt", miRNA,true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
      MatrixDataNormalizer miMDN=new MatrixDataNormalizer(miRNA);
              changed=miMDN.setFloorCeiling(100,30000);
      System.out.println("Floor/Ceiling changed "+changed+" ("+(100f*changed/(miRNA.sizeConditions()*miRNA.sizeProbes()))+"%)");
      
  MatrixDataValuesFilter miMDVF=new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.MAX_MIN_DIFFERENCE,1);
      miRNA=miMDVF.filter(miRNA);
      
      standardize(miRNA);
    return(new ExtendedDataMatrix[] {miRNA,mRNA});
  }

 
  /**
   * Loads the paired mouse brain matrices without clamping or filtering, standardizes both and
   * returns {miRNA, mRNA}.
   */
  public ExtendedDataMatrix[] loadPINK1Data() throws IOException {
      

      ExtendedDataMatrix mRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"mRNA");
      loadDataSimple(getRoot()+"expression/mmu/miRNA/Brain/mRNA.txt",mRNA,true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
     standardize(mRNA);
      ExtendedDataMatrix miRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"mRNA");
      loadDataSimple(getRoot()+"expression/mmu/miRNA/Brain/miRNA.txt",miRNA,true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
      standardize(miRNA);
     return(new ExtendedDataMatrix[] {miRNA,mRNA});

  }

    

    /**
     * Annotates each results row of an expression-cluster source with the measured miRNA of that
     * family whose profile best matches the cluster's average mRNA profile. It reads operate's
     * SINGLE results file for 5 groups, span 3.0 and threshold 0.0. Each row is rewritten with the
     * best dot-product similarity, its absolute value and the chosen miRNA label;
     * buildModuleSetForViewing reads these as columns 15 to 17. Two side files hold similarities
     * by each method's ranking and a background of all cluster similarities.
     */
    public void computePredictedMiRNATargetCorrelation(Species species,AnnotationDatabase annot,MiRNATargetEnrichment.EnrichmentDirection dir,int[] numberOfWeightGroups,float[] weightSpan) throws IOException {
        ExtendedDataMatrix[] datas=null;
        ModuleSet cluster=new ModuleSet("Clusters");
        InteractionMap im=new InteractionMap("-");
        switch(annot) {
            case SCD_CLUSTER:
                cluster.readClick("mirfunc/scd.click.txt", im);
                datas=loadExpressionData();
                
                break;
            case TISSUE_CLUSTER:
                cluster.readClick("mirfunc/tissues.click.txt", im);
                datas=loadTissueExpression();
                break;
            case PINK1_CLICK:
                cluster.readClick(getRoot()+"expression/mmu/miRNA/Brain/20090924_mRNA.supervised.txt",im);
                datas=loadPINK1Data();
                break;
            case PINK1_TTEST_001:
                cluster.readClick(getRoot()+"expression/mmu/miRNA/Brain/mRNA.tta.0.01.txt",im);
                datas=loadPINK1Data();
                break;
            case PINK1_TTEST_005:
                cluster.readClick(getRoot()+"expression/mmu/miRNA/Brain/mRNA.tta.0.05.txt",im);
                datas=loadPINK1Data();
                break;
            default:
                break;
        }
        
        ExtendedDataMatrix miRNA=datas[0];
        ExtendedDataMatrix mRNA=datas[1];
        MatrixDataAnalyzer mMDA=new MatrixDataAnalyzer(mRNA);
        float[][] avProfs=new float[cluster.size()][];
        // Average mRNA profile per cluster, indexed like the cluster modules.
        for(int k=0;k<cluster.size();k++) {
            avProfs[k]=mMDA.getAverageProfile(cluster.getSubset(k).getNodeIdentifiers());
        }
        
        
        for(int alpha:numberOfWeightGroups)
            for(float beta:weightSpan)
            {
               String[][] table=OutputUtilities.readStringTable("mirfunc/sorted."+annot+".SINGLE."+dir+"."+species.getTaxaID()+".5_3.0.0.0.txt",true,OutputUtilities.CompressionType.UNCOMPRESSED);
                BufferedWriter bw=OutputUtilities.openOutput("mirfunc/sorted."+annot+".SINGLE."+dir+"."+species.getTaxaID()+".annotated.txt");
                Set<String> mirFams=new TreeSet<String>();
                for(String[] row:table)
                    mirFams.add(row[0]);
                Map<String,Integer> mir2ind=new HashMap<String,Integer>();
                // Measured miRNAs are indexed by lowercased symbol for SCM_CLUSTER and
                // SCD_CLUSTER, and by lowercased probe id for the three PINK1 sources.
                for(int k=0;k<miRNA.sizeProbes();k++) {
                    switch(annot) {
                        case SCM_CLUSTER:
                        case SCD_CLUSTER:
                        mir2ind.put(miRNA.getSymbol(k).toLowerCase(), k);
                        break;
                        case PINK1_CLICK:
                        case PINK1_TTEST_001:
                        case PINK1_TTEST_005:
                            mir2ind.put(miRNA.getProbeId(k).toLowerCase(), k);
                            break;
                        default:break;
                    }
                }
                Map<String, Set<Integer> > family2ind=new HashMap< String, Set<Integer> >();
                String[][] famTable=null;
                // NCBI taxonomy ids: 9606 human, 10090 mouse
                switch(species.getTaxaID()) {
                    case 9606:
                        famTable=OutputUtilities.readStringTable(getRoot()+"interactions/hsa/miRNA/TargetScan5/miR_Family_Info.txt",true);
                        break;
                    case 10090:
                        famTable=OutputUtilities.readStringTable(getRoot()+"interactions/mmu/miRNA/TargetScan5/miR_Family_Info.txt",true);
                        break;
                    default:break;
                }
                // Family table rows give the family in column 0 and a miRNA name in column 3, both
                // lowercased. Each family maps to the matrix rows of its measured members.
                for(String[] row:famTable) {
                    String mirFam=row[0].toLowerCase();
                    String mir=row[3].toLowerCase();
                    if(mir2ind.containsKey(mir)) {
                        CollectionUtil.addToMultiMap(mirFam,mir2ind.get(mir), family2ind);
                    }
                }
                SimpleCorrelationAnalysis sca=new SimpleCorrelationAnalysis(null,CorrelationType.DOT_PRODUCT);
                AbstractList<EnrichmentSignificance> sigList=new ArrayList<EnrichmentSignificance>();
                AbstractList<Float> hyperList=new ArrayList<Float>();
                AbstractList<Float> binnedList=new ArrayList<Float>();
                
                AbstractList<Float> corrList=new ArrayList<Float>();
                AbstractList<Integer> indList=new ArrayList<Integer>();
                Set<Integer> usedInds=new HashSet<Integer>();
                for(int r=0;r<table.length;r++) {
                    String[] row=table[r];
                    String mirFam=row[0];
                    String clusterName=row[2];
                    int mInd=cluster.getModules().indexOf(cluster.getSubset(clusterName));
                    if(mInd==-1) throw new IllegalStateException("Unknown module "+clusterName);
                    String txt="";
                    int bestMir=-1;
                    float bestCorr=Float.NaN;
                    if(family2ind.containsKey(mirFam)) {
                        // Keeps the member with the largest absolute similarity, so a strongly
                        // opposite profile can win over a weakly matching one. The first member
                        // always replaces the initial NaN.
                        for(int ind:family2ind.get(mirFam)) {
                            float[] prof=miRNA.getDataRow(ind);
                            float corr=sca.getSimilarity(prof,avProfs[mInd]);
                            if(Float.isNaN(bestCorr) || Math.abs(corr)>Math.abs(bestCorr)) {
                                bestCorr=corr;
                                switch(annot) {
                                    case SCM_CLUSTER:
                                    case SCD_CLUSTER:
                                        txt=miRNA.getSymbol(ind);
                                        break;
                                    case PINK1_CLICK:
                                    case PINK1_TTEST_001:
                                    case PINK1_TTEST_005:
                                        txt=miRNA.getProbeId(ind);
                                        break;
                                    default:break;
                                }
                                bestMir=ind;
                            }
                        }
                    } else {
                        txt="Family not measured";
                    }
                    if(bestMir!=-1) usedInds.add(bestMir);
                    
                    bw.write(row[0]);
                    for(int k=1;k<row.length;k++)
                        bw.write("\t"+row[k]);
                    bw.write("\t"+bestCorr+"\t"+Math.abs(bestCorr)+"\t"+txt+"\n");
                    // Only rows with a measured family enter the ranking lists, and indList
                    // records their row in the table.
                    if(!Float.isNaN(bestCorr)) {
                        corrList.add(bestCorr);
                        sigList.add(new EnrichmentSignificance(Float.parseFloat(row[8]),Float.parseFloat(row[9])));
                        hyperList.add(Float.valueOf(row[11]));
                        binnedList.add(Float.valueOf(row[12]));
                        indList.add(r);
                    }
                    
                }
                bw.close();
                Comparable[] sigArr=ListCalc.getComparableArr(sigList);
                int[] ranks=VecCalc.sortWithRanks(sigArr);
                int[] hyperRanks=VecCalc.sortWithRanks(ListCalc.getFloatArr(hyperList));
                int[] binnedRanks=VecCalc.sortWithRanks(ListCalc.getFloatArr(binnedList));
                int over=0;
                int under=0;
                BufferedWriter bwTop=OutputUtilities.openOutput("temp_"+dir+".txt");
                // For rank r, the line gives the similarity at that rank under the FAME,
                // hypergeometric and column-12 orderings, followed by the family at the FAME rank.
                // Among the first 100 FAME ranks, similarities below −0.5 and above 0.5 are
                // counted and printed.
                for(int r=0;r<sigList.size();r++) {
                    float fameCorr=corrList.get(ranks[r]);
                    if(r<100) {
                        if(fameCorr<-0.5) under++;
                        else if(fameCorr>0.5) over++;
                    }
                    bwTop.write(fameCorr+"\t");
                    bwTop.write(corrList.get(hyperRanks[r])+"\t");
                    bwTop.write(corrList.get(binnedRanks[r])+"\t");
                    bwTop.write(table[indList.get(ranks[r]).intValue()][0]+"\n");
                    
                }
                bwTop.close();
                System.out.println(dir+"\t"+alpha+"\t"+beta+"\t"+under+"\t"+over);
                
                BufferedWriter bwBG=OutputUtilities.openOutput("temp_bg.txt");
                
                // Background: every chosen miRNA against every cluster average, one value per
                // line.
                for(int mirInd:usedInds) {
                    for(int k=0;k<avProfs.length;k++){
                        float[] prof=miRNA.getDataRow(mirInd);
                        float corr=sca.getSimilarity(prof,avProfs[k]);
                        bwBG.write(corr+"\n");
                    }
                }
                bwBG.close();
            }
        System.out.println("Done!");
    }

    /**
     * Opens the interactive viewer on the annotated over- and under-represented human results of
     * an expression-cluster source. miRNA profiles are collapsed by symbol and joined with the
     * mRNA matrix, and each cluster's average mRNA profile is added as a row named after the
     * cluster. Each qualifying annotated row then becomes a module.
     */
    public void viewPairs(AnnotationDatabase annot) throws IOException {
        Species species = TaxonomyUniverse.getHuman();
        GeneDB domain = getDomain(species);   
        ExtendedDataMatrix[] datas = null;
        ModuleSet clusters = new ModuleSet("Clusters");
        InteractionMap im = new InteractionMap("-");
        switch(annot) {
        case SCD_CLUSTER: {
            datas = loadExpressionData();
            clusters.readClick("mirfunc/scd.click.txt", im);            
            break;
        }
        case TISSUE_CLUSTER: {
            datas = loadTissueExpression();
            clusters.readClick("mirfunc/tissues.click.txt", im);            
            break;
        }
        default:
            break;
        }
        loadExpressionData();
        ExtendedDataMatrix miRNA = datas[0];
        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        miRNA = collapsor.collapseBySymbol(miRNA);
        ExtendedDataMatrix mRNA = datas[1];
        ExtendedDataMatrix combinedExp = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Combined mRNA miRNA");
        MatrixDataMerger mdm = new MatrixDataMerger();
        // Requires both matrices to share their conditions.
        mdm.joinMatricesWithIdenticalConditions(miRNA, mRNA, combinedExp);
        MatrixDataAnalyzer mMDA = new MatrixDataAnalyzer(mRNA);
        for(int k=0; k < clusters.size(); k++) {
        	float[] avProf = mMDA.getAverageProfile(clusters.getSubset(k).getNodeIdentifiers());
        	combinedExp.addRow(clusters.getSubset(k).getName(), clusters.getSubset(k).getName(), avProf);
        }
        // Family-to-miRNA multimap from columns 1 and 3, lowercased on both sides.
        Map<String, Set<String>> mir2family = TranslationUtilities.loadMultiMapping(getRoot()+"interactions/hsa/miRNA/TargetScan5/miR_Family_Info.txt", 
        		OutputUtilities.CompressionType.UNCOMPRESSED, "\t", 1, 3, new LowerCaseManipulator(), 
        		new LowerCaseManipulator());
        String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+".SINGLE."+
        		MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString()+".9606.annotated.txt", true);
        ModuleSet smOver = buildModuleSetForViewing("Over-represented", overTable, combinedExp, im, mir2family, clusters);
        String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+".SINGLE."+
        		MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED.toString()+".9606.annotated.txt", true);
        ModuleSet smUnder = buildModuleSetForViewing("Under-represented", underTable, combinedExp, im, mir2family, clusters);
        AnnotationDBManager paths = initHumanAnnotations(domain);
        Set<String> bgSet = mRNA.getProbeIdsSet();
        // Enrichment of each module's "Targets" nodes, against all mRNA probes as background.
        smOver.computeEnrichments(paths, bgSet, new String[]{"Targets"});
        smUnder.computeEnrichments(paths, bgSet, new String[]{"Targets"});
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{smOver, smUnder}, im, combinedExp, species, domain,
                paths, null, null, bgSet);
        applic.startViewer();
    }
    
    /**
     * Builds one module per annotated results row that passed the FAME FDR test (column 13) and
     * has a measured family (column 17). Column 17 holds the chosen miRNA, column 15 its
     * similarity, and columns 8, 9, 11 and 12 the scores copied into attributes. Only family
     * members present in the combined matrix become miRNA nodes; the chosen miRNA and the
     * cluster-average node are marked Final.
     */
    public ModuleSet buildModuleSetForViewing(String name, String[][] table, ExtendedDataMatrix combinedExp,
    		InteractionMap im, Map<String, Set<String>> mir2family, ModuleSet clusters) throws IOException {
    	ModuleSet sm = new ModuleSet(name);
    	for(int k=0; k < table.length; k++) {
    		String[] row = table[k];
    		if(row[13].equals("-") || row[17].equals("Family not measured")) {
    			continue;
    		}
    		String mirFam = row[0];
    		String selectedMir = row[17].toLowerCase();
    		String cluster = row[2];
        	Module m = new Module(mirFam+": "+cluster, im);
        	for(String mir : mir2family.get(mirFam)) {
        		if(!combinedExp.getProbeIdsSet().contains(mir)) {
        			continue;
        		}
        		m.addNode(im.getOrAddInteractor(mir), "miRNA");
        	}
        	m.addNode(im.getOrAddInteractor(selectedMir), "Selected miRNA");
        	m.setNodeProperty(im.getOrAddInteractor(selectedMir), "Final");
        	for(String target: clusters.getSubset(cluster).getGeneIds()) {
        		m.addNode(im.getOrAddInteractor(target), "Targets");
        	}
        	m.addNode(im.getOrAddInteractor(cluster), "Cluster average");
        	m.setNodeProperty(im.getOrAddInteractor(cluster), "Final");
        	m.setAttribute("Hyper p-value", Float.parseFloat(row[11]));
        	m.setAttribute("Binned p-value", Float.parseFloat(row[12]));
        	m.setAttribute("FAME p-value", Float.parseFloat(row[8]));
        	m.setAttribute("FAME z-score", Float.parseFloat(row[9]));
        	m.setAttribute("Correlation", Float.parseFloat(row[15]));
            sm.addModule(m);
        }
        sm.addSupportedAttribute("Hyper p-value");
        sm.addSupportedAttribute("Binned p-value");
        sm.addSupportedAttribute("FAME p-value");
        sm.addSupportedAttribute("FAME z-score");
        sm.addSupportedAttribute("Correlation");
    	return sm;
    }
    
    /**
     * Shows a heatmap of miRNAs or genomic clusters against target sets, built from both modes'
     * over- and under-represented results. A first pass picks rows and columns from results on
     * sets of at least 30 genes that passed the FAME FDR test with p below 0.003. A second pass
     * fills cells with signed log10 p for results with p up to 0.05. Row and column order come
     * from two order files.
     */
    public void viewMatrix(Species species, AnnotationDatabase annot) throws IOException {
    	Mode[] modes = new Mode[]{Mode.SINGLE, Mode.GENOMIC_CLUSTER};
        Map<String, String> cl2short = TranslationUtilities.loadMapping("mirfunc/genomicClusters.txt", "\t", 1, 4);
        float thres = 0.003F;
        Set<String> miRNAs = new HashSet<String>();
        Set<String> targetSets = new HashSet<String>();
        Set<String> allTargetSets = new HashSet<String>();
       	for(Mode mode : modes) {
            String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+"."+mode+"."+
            		MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString()+"."+species.getTaxaID()+".5_3.0.txt", true);
            String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+"."+mode+"."+
            		MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED.toString()+"."+species.getTaxaID()+".5_3.0.txt", true);        
       		for(String[] row : overTable) {
       			// Genomic-cluster keys are shortened through the cluster name table; a key missing
       			// from it stops the run.
       			String miRNA = (mode.equals(Mode.GENOMIC_CLUSTER) ? cl2short.get(row[0]) : row[0]);
       			if(miRNA == null) {
       				throw new IllegalStateException("Unable to translate cluster name!");
       			}
       			int clusterSize = Integer.parseInt(row[3]);
       			if(clusterSize < 30) {
       				continue;
       			}
       			float p = Float.parseFloat(row[8]);
       			allTargetSets.add(row[2]);
       			if((row[13].equals("FDR<0.1")) & p < thres) {
       				miRNAs.add(miRNA);
       				targetSets.add(row[2]);
       			}
       		}
       		for(String[] row : underTable) {
       			String miRNA = (mode.equals(Mode.GENOMIC_CLUSTER) ? cl2short.get(row[0]) : row[0]);
       			if(miRNA == null) {
       				throw new IllegalStateException("Unable to translate cluster name!");
       			}
       			int clusterSize = Integer.parseInt(row[3]);
       			if(clusterSize < 30) {
       				continue;
       			}
       			allTargetSets.add(row[2]);
      			float p = Float.parseFloat(row[8]);
      			float exp = Float.parseFloat(row[6]);
       			// Under-represented rows also need column 6, headed "Actual count" in operate's
       			// output, to be at least 5.
       			if(exp < 5) {
       				continue;
       			}
       			if((row[13].equals("FDR<0.1")) & p < thres) {
       				miRNAs.add(miRNA);
       				targetSets.add(row[2]);
       			}       			
       		}
       	}
       	NonSymmetricSimilarityMatrix<String, String> simMat = new NonSymmetricSimilarityMatrix<String, String>(miRNAs, targetSets);
       	for(Mode mode : modes) {
            String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+"."+mode+"."+
            		MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString()+"."+species.getTaxaID()+".5_3.0.txt", true);
            String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+"."+mode+"."+
            		MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED.toString()+"."+species.getTaxaID()+".5_3.0.txt", true);        
       		for(String[] row : overTable) {
          		float p = Float.parseFloat(row[8]);
     			if(p > 0.05) {
    				continue;
    			}
     			String miRNA = (mode.equals(Mode.GENOMIC_CLUSTER) ? cl2short.get(row[0]) : row[0]);
     			String targetSet = row[2];
     			if(miRNAs.contains(miRNA) && targetSets.contains(targetSet)) {
        			// Over-represented cells get −log10 p, positive: p = 0.001 gives 3. A later
        			// over-represented row for the same cell overwrites it.
        			float val = (float) (- Math.log(p)/Math.log(10));
        			simMat.setSimilarity(miRNA, targetSet, val);
     			}
        	}
       		for(String[] row : underTable) {
          		float p = Float.parseFloat(row[8]);
     			if(p > 0.05) {
    				continue;
    			}
     			float exp = Float.parseFloat(row[6]);
     			if(exp < 5) {
     				continue;
     			}
      			String miRNA = (mode.equals(Mode.GENOMIC_CLUSTER) ? cl2short.get(row[0]) : row[0]);
     			String targetSet = row[2];
     			if(miRNAs.contains(miRNA) && targetSets.contains(targetSet)) {
        			// Under-represented cells get log10 p, which is negative, and replace the cell
        			// only when larger in magnitude: p = 0.0001 gives −4 and replaces 3.
        			float val = (float) (Math.log(p)/Math.log(10));
        			if(Math.abs(val) > Math.abs(simMat.getSimilarity(miRNA, targetSet))) {
        				simMat.setSimilarity(miRNA, targetSet, val);
        			}
     			}
      		}
       	}
       	new SimilaityClustering(2);
       	int[] rowOrder = new int[simMat.sizeRows()];
       	int count = 0;
       	Map<String,Integer> mir2pos = new HashMap<String,Integer>();
       	Map<String,Integer> cluster2pos = new HashMap<String,Integer>();
       	// Rows follow the order file; names absent from the matrix are reported and skipped, and
       	// row positions left unfilled keep 0.
       	for(String mir : OutputUtilities.readIds("mirfunc/mir.scd.order.txt")) {
       		if(!simMat.containsRow(mir)) {
       			System.out.println("Missing mir "+mir);
       			continue;
      		}
      		mir2pos.put(mir, count);
       		rowOrder[count++] = simMat.getRowIndex(mir);
       	}
       	count = 0;
       	int[] colOrder = new int[simMat.sizeColumns()];
       	// Column positions left unfilled keep −1.
       	Arrays.fill(colOrder, -1);       	
       	for(String cluster : OutputUtilities.readIds("mirfunc/cluster.scd.order.txt")) {
       		if(!simMat.containsColumn(cluster)) {
       			System.out.println("Missing cluster "+cluster);
       			continue;
      		}
       		cluster2pos.put(cluster, count);
       		colOrder[count++] = simMat.getColumnIndex(cluster);
       	}
       	for(String mir : simMat.getRowObjects()) {
       		if(mir2pos.get(mir) == null) {
       			System.out.println("No location for mir "+mir);
       		}
       	}
       	for(String cluster : simMat.getColumnObjects()) {
       		if(cluster2pos.get(cluster) == null) {
       			System.out.println("No location for cluster "+cluster);
       		}
       	}
       	NonSymmetricSimilarityMatrixDataViewer nssmdv = new NonSymmetricSimilarityMatrixDataViewer(null);
        nssmdv.adjustToMatrix("-", simMat, rowOrder, colOrder);
        nssmdv.setVisible(true);
    }
    
    /**
     * Builds matched tissue matrices and returns {miRNA, mRNA}. mRNA values are clamped to
     * 30–30000, replicate columns are grouped by the title text before ':' and averaged for the
     * tissues the miRNA data share, and the miRNA columns are reordered to match. Probes are
     * collapsed (miRNA by probe, mRNA by Entrez symbol), and mRNA rows are filtered on max/min
     * ratio against 3. The mRNA matrix is written to disk before and after that filter.
     */
    public ExtendedDataMatrix[] loadTissueExpression() throws IOException {
   		ExtendedDataMatrix miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
   		loadDataSimple(getRoot()+"expression/hsa/miRNA/Liang07/Liang07.txt", miRNA, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, 
   				false, OutputUtilities.CompressionType.UNCOMPRESSED);
        ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	loadDataSimple(getRoot()+"expression/hsa/GNF1H_mas5.txt.gz", mRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
        MatrixDataNormalizer mdn = new MatrixDataNormalizer(mRNA);
        mdn.setFloorCeiling(30, 30000);
        String[] sers = new String[mRNA.sizeConditions()];
        for(int k=0; k < mRNA.sizeConditions(); k++) {
        	// A title such as "liver:rep1" gives the series "liver".
        	sers[k] = mRNA.getConditionTitle(k).split(":")[0];
        }
        mRNA.setConditionSeries(sers);
        mRNA = AnalyzeMiRNATissueConservation.averageSeries(mRNA, new HashSet<String>(Arrays.asList(miRNA.getConditionTitles())));
        System.out.println(mRNA.sizeConditions()+" tissues: "+Arrays.asList(mRNA.getConditionTitles()));
        ExtendedDataMatrix newMiRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        newMiRNA.setConditionTitles(mRNA.getConditionTitles());
        for(int k=0; k < miRNA.sizeProbes(); k++) {
        	float[] prof = miRNA.getDataRow(k);
        	float[] newProf = new float[mRNA.sizeConditions()];
        	for(int j=0; j < newProf.length; j++) {
        		// Looks up the miRNA column for each mRNA tissue by title, so both matrices end up
        		// with the same column order.
        		newProf[j] = prof[miRNA.getConditionIndex(mRNA.getConditionTitle(j))];
        	}
        	newMiRNA.addRow(miRNA.getProbeId(k).toLowerCase(), miRNA.getProbeId(k), newProf);
        }
        miRNA = newMiRNA;
        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        miRNA = collapsor.collapse(miRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
        Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, 
        		IdentifierType.ENTREZ_GENE); 
        mRNA.obtainSymbols(conv133);
        mRNA = collapsor.collapseBySymbol(mRNA);
        for(int k=0; k < mRNA.sizeConditions(); k++) {
        	System.out.println(mRNA.getConditionTitle(k)+"\t"+miRNA.getConditionTitle(k));
        }
        writeDataTextFile("mirfunc/tissues.mRNA.txt", mRNA);
        MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, 
        		PatternDescriptorType.MAX_MIN_RATIO, 3);
        mRNA = mdvf.filter(mRNA);
        System.out.println(mRNA.sizeProbes()+" genes remain");
        writeDataTextFile("mirfunc/tissues.mRNA.Fold2.txt", mRNA);
        return new ExtendedDataMatrix[]{miRNA, mRNA};
    }
    
    /**
     * Opens the viewer on the mRNA matrix with an extra row per listed cluster holding its average
     * profile. A module gathers those clusters in the fixed order below.
     */
    public void viewClusterHeatmap(AnnotationDatabase annot) throws IOException {
        Species species = TaxonomyUniverse.getHuman();
        GeneDB domain = getDomain(species);   
        ModuleSet clusters = new ModuleSet("Clusters");
        ExtendedDataMatrix[] datas = null;
        InteractionMap im = new InteractionMap("-");
        switch(annot) {
        case SCD_CLUSTER: {
            datas = loadExpressionData();
            clusters.readClick("mirfunc/scd.click.txt", im);            
            break;
        }
        case TISSUE_CLUSTER: {
            datas = loadTissueExpression();
            clusters.readClick("mirfunc/tissues.click.txt", im);            
            break;
        }
        default:
            break;
        }
        ExtendedDataMatrix mRNA = datas[1];
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNA);
        ModuleSet averages = new ModuleSet("Avs");
        Module mav = new Module("Averages", im);
        averages.addModule(mav);
    	// Cluster indices in display order; clusters not listed get no average row.
    	int[] order = new int[]{10, 2, 16, 15, 9, 3, 5, 7, 14, 6, 4, 1, 0, 12};
    	for(int c : order) {
    		Module m = clusters.getSubset(c);
    		mav.addNode(im.getOrAddInteractor(m.getName()));
    		mRNA.addRow(m.getTitle(), m.getTitle(), mda.getAverageProfile(m.getNodeIdentifiers()));
    	}
        Set<String> bgSet = mRNA.getProbeIdsSet();
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{averages, clusters}, im, mRNA, species, domain,
                null, null, null, bgSet);
        applic.startViewer();    	
    }

	/**
	 * Prints correlation coefficients between two miRNA profiles and one mRNA probe. Columns are
	 * paired by position, so the loop first prints both matrices' condition titles side by side
	 * for checking.
	 */
	public void testForNimrod()throws IOException
	{
		ExtendedDataMatrix expData[] = loadExpressionData();
		MatrixCollapsor collapsor = new MatrixCollapsor();

		ExtendedDataMatrix miRNA = collapsor.collapseBySymbol(expData[0]);
		float[] mir101 = miRNA.getDataRow(miRNA.getProbeIndex("hsa-miR-101"));
		float[] mir107 = miRNA.getDataRow(miRNA.getProbeIndex("hsa-miR-107"));


		ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/mRNA_qnorm_avgbio2.txt", mRNA, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		float[] nf1 = mRNA.getDataRow(mRNA.getProbeIndex("GI_4557792-S"));

		for (int k=0; k<miRNA.sizeConditions(); k++)
			System.out.println(miRNA.getConditionTitle(k) + "\t" + mRNA.getConditionTitle(k));

		System.out.println("Correlation between 103 and 107: " + VecCalc.calcCorrelationCoefficient(mir101, mir107));
		System.out.println("Correlation between 103 and NF1: " + VecCalc.calcCorrelationCoefficient(mir101, nf1));
		System.out.println("Correlation between 107 and NF1: " + VecCalc.calcCorrelationCoefficient(mir107, nf1));
	}

	/**
	 * For each condition series of the human mRNA matrix, takes the most highly expressed
	 * predicted targets that have UTR statistics. It writes the mean and standard deviation of
	 * their UTR length and of the number of miRNA families targeting them, one line per series in
	 * alphabetical order.
	 */
	public void generateUTRLengthPlot(MiRNAUtilities.PredictionType predType)throws IOException
	{
		final Species species = TaxonomyUniverse.getHuman();
		final GeneDB domain = getDomain(species);

		final ExtendedDataMatrix mRNA = MiRNAUtilities.loadmRNAExpFile(100f);


		// Series are assigned to consecutive column ranges, which presume the matrix's fixed
		// column layout.
		mRNA.setConditionSeries(0, 5, "ESC");
		mRNA.setConditionSeries(5, 10, "fNSC");
		mRNA.setConditionSeries(10, 14, "aNSC");
		mRNA.setConditionSeries(14, 16, "Glia");
		mRNA.setConditionSeries(16, 22, "Fib./MSC");
		mRNA.setConditionSeries(22, 24, "UVC");
		mRNA.setConditionSeries(24, 26, "Cancer");

		final Map<String, float[]> characs = computeLengthsAndGCContent(species, domain, predType);
		final MiRNATargetDB targetDB = getPredictions(species, domain, predType);

		standardize(mRNA);
		final MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNA);

		final BufferedWriter bw = OutputUtilities.openOutput("mirfunc/lengthBias.txt");
		for (final String ser: new TreeSet<String>(Arrays.asList(mRNA.getConditionSeries())))
		{

			final float[] av = mda.getAverageColumn(ser);
			final int[] ranks = VecCalc.sortWithRanks(av);
			int count = 0;
			float sumLength = 0, sumTargets = 0;
			float sumLength2 = 0, sumTargets2 = 0;


			// Walk the genes from the highest average expression down
			for (int i=0; i<ranks.length && count <= 200; i++) 
			{
				// The loop condition lets count reach 201 before stopping, so up to 201 genes are
				// averaged. Genes without UTR statistics or predictions do not count.
				String geneid = mRNA.getProbeId(ranks[ranks.length - 1 - i]);
				final float[] stats = characs.get(geneid);
				if (stats == null || !targetDB.containsTarget(geneid))
					continue;
				final Set<String> mirs = targetDB.getMiRNAs(geneid);
				sumLength += stats[0];
				sumTargets += mirs.size();
				sumLength2 += stats[0] * stats[0];
				sumTargets2 += mirs.size()*mirs.size();
				count++;
			}

			// Standard deviations use E[x²] − E[x]². If no gene qualified, count is 0 and every
			// value is NaN.
			float avLength = sumLength/count;
			float avLength2 = sumLength2/count;
			double stdLength = Math.sqrt(avLength2 - avLength*avLength);

			float avTargets = sumTargets/count;
			float avTargets2 = sumTargets2/count;
			double stdTargets = Math.sqrt(avTargets2 - avTargets * avTargets);
			bw.write(ser + "\t" + avLength + "\t" + stdLength + "\t" + avTargets + "\t" + stdTargets + "\n");

		}
		bw.close();
		System.out.println("Done!");
	}

	/**
	 * For each line of mirs_to_comp.txt, which names a group of miRNAs, writes a table of every
	 * function tested for any of them. Each cell holds that miRNA's FAME p-value (column 8), or
	 * "-" when the pair has no result. Reads the human SINGLE results file, whose name carries no
	 * weight settings.
	 */
	public void compareMiRNAs(AnnotationDatabase annot, MiRNATargetEnrichment.EnrichmentDirection dir)throws IOException
	{
		final String[][] table = OutputUtilities.readStringTable("mirfunc/sorted." + annot + ".SINGLE." + dir.toString() + ".9606.txt", true);

		final String[][] mirTable = OutputUtilities.readStringTable("mirfunc/mirs_to_comp.txt", false);
		for (int m=0; m<mirTable.length; m++)
		{
			final String[] mirs = mirTable[m];
			final Map<String,Integer>[] maps = new Map[mirs.length];
			for (int i=0; i<maps.length; i++) maps[i] = new HashMap<String, Integer>();
			final TreeSet<String> allFuncs = new TreeSet<String>();

			for (int k=0; k<table.length; k++)
				for (int j=0; j<mirs.length; j++)
				{
					if (table[k][0].equals(mirs[j]))
					{
						// A later row for the same miRNA and function replaces the earlier index.
						maps[j].put(table[k][2], k);
						allFuncs.add(table[k][2]);
					}
				}

			final BufferedWriter bw = OutputUtilities.openOutput("mirfunc/mir_compare." + m + ".txt");
			bw.write("Function");
			for (int i=0; i<mirs.length; i++) bw.write("\t;p-value " +  mirs[i]);
			bw.write("\n");
			for (final String func: allFuncs)
			{

				float minP = 1; 
				for (int i=0; i<mirs.length; i++)
				{
					if (!maps[i].containsKey(func)) continue;
					float p = Float.parseFloat(table[maps[i].get(func)][8]);
					if (p<minP) minP = p;
				}

				bw.write(func);
				for (int i=0; i<mirs.length; i++)
				{
					if (!maps[i].containsKey(func)) {bw.write("\t-"); continue; }
					float p = Float.parseFloat(table[maps[i].get(func)][8]);
					bw.write("\t" + p);
				}
				bw.write("\n");
			}
			bw.close();
		}
	}


	/**
	 * Writes each genomic-cluster group from buildPolyGroups with its family count and its sorted
	 * families.
	 */
	public void printPolyStatistics(Species species, MiRNAUtilities.PredictionType predType)throws IOException
	{
		GeneDB domain = getDomain(species);
		MiRNATargetDB targetscan4 = getPredictions(species, domain, predType);
		Map<String,Collection<String>> interests = new HashMap<String, Collection<String>>();

		buildPolyGroups(targetscan4, interests);

		BufferedWriter bw = OutputUtilities.openOutput("mirfunc/polys.txt");
		for (String key: interests.keySet())
		{
			final Set<String> fams = new TreeSet<String> (interests.get(key));
			bw.write(key + "\t" + fams.size() + "\t" + fams.toString() + "\n");
		}
		bw.close();
	}


	/**
	 * Lists pairs of human miRNA families whose seeds share at least six bases, aligned or shifted
	 * by one, provided both families have at least five predicted targets. Each line gives the two
	 * families, the identity, the first substitution or "Shift", both seeds and both target
	 * counts.
	 */
	public void identifySimilarSeeds(MiRNAUtilities.PredictionType predType)throws IOException
	{
		Species species = TaxonomyUniverse.getHuman();
		GeneDB domain = getDomain(species);
		BufferedWriter bw = OutputUtilities.openOutput("mirfunc/similar_seeds.txt");

		Map<String,String> seed2fam = TranslationUtilities.loadMapping(getRoot() + "interactions/hsa/miRNA/TargetScan5/miR_Family_Info.txt", "\t", 2, 1);

		// Drops the entry keyed by the column header text.
		seed2fam.remove("Seed+m8");

		MiRNATargetDB mirDB = getPredictions(species, domain, predType);

		AbstractList<String> seedList = new ArrayList<String>(seed2fam.keySet());

		for (int i=0; i<seedList.size(); i++)
		{
			String seed1 = seedList.get(i);
			String fam1 = seed2fam.get(seed1).toLowerCase();

			if (!mirDB.containsMiRNA(fam1)) continue;
			Set<String> targets1 = mirDB.getTargets(fam1);
			if (targets1.size() < 5) continue;
			System.out.println(fam1);

			for (int j=i+1; j<seedList.size(); j++)
			{
				String seed2 = seedList.get(j);
				String fam2  =  seed2fam.get(seed2).toLowerCase();

				if (!mirDB.containsMiRNA(fam2)) continue;
				Set<String> targets2 = mirDB.getTargets(fam2);
				if (targets2.size() < 5) continue;

				int ident[] = computeIdentity(seed1, seed2);

				// Shifted comparisons cover six bases, so a shifted pair passes only when all six
				// match; aligned pairs need six matching positions.
				if (ident[0] < 6) continue;
				String type = ident[1] == 1 ? getSubstitution(seed1, seed2) : "Shift";
				bw.write(fam1 + "\t" + fam2 + "\t" + ident[0] + "\t" + type + "\t" + seed1 + "\t" + seed2 + "\t" + targets1.size() + "\t" + targets2.size() + "\n");
			}



		}




		bw.close();
	}

	/**
	 * Returns the best identity of the two seeds, aligned or shifted by one base,
	 * and 1 if the aligned comparison is best or 2 if a shifted one is.
	 */
	public int[] computeIdentity(String seq1, String seq2)
	{
		// Example: "AGCUUAU" and "GCUUAUC" match in one aligned position, but in all six when seq1
		// is read one base further on. The result is therefore {6, 2}. Ties favour the aligned
		// comparison, and both seeds need at least seven characters.
		int straight = computeSubIdentity(seq1, seq2);
		int shift1 = computeSubIdentity(seq1.substring(0,6), seq2.substring(1,7));
		int shift2 = computeSubIdentity(seq1.substring(1,7), seq2.substring(0,6));
		if (straight >= shift1 && straight >= shift2)
			return new int[]{straight, 1};

		else
			return new int[]{Math.max(shift1,shift2), 2};
	}

	/**
	 * Counts positions where both strings hold the same character, over seq1's length; seq2 must
	 * be at least as long.
	 */
	public int computeSubIdentity(String seq1, String seq2)
	{
		int count = 0;
		for (int k=0; k<seq1.length(); k++)
			if (seq1.charAt(k) == seq2.charAt(k)) count++;
		return count;
	}

	/**
	 * Returns the first differing pair as "lower->higher" by character code, so G/A and A/G both
	 * give "A->G". Seeds that do not differ within seed1's length throw.
	 */
	public String getSubstitution(String seed1, String seed2)
	{
		for (int k=0; k<seed1.length(); k++)
			if (seed1.charAt(k) != seed2.charAt(k))
			{
				char ch1 = (char)Math.min(seed1.charAt(k), seed2.charAt(k));
				char ch2 = (char)Math.max(seed1.charAt(k), seed2.charAt(k));
				return ch1 + "->" + ch2;
			}

		throw new IllegalStateException("Shouldn't be here!");
	}

	/**
	 * Tests whether miRNA families with a hypergeometric-FDR-passing result (column 14) in the
	 * human SINGLE results overlap a listed set of stem-cell-related miRNAs more than chance. It
	 * tests both directions together and each alone, taking the number of families in the
	 * predictions as the hypergeometric population.
	 */
	public void testStemCellRelatedMiRNAEnrichment(AnnotationDatabase annot, MiRNAUtilities.PredictionType predType)throws IOException
	{

		final Set<String> related = new TreeSet<String>();
		// The listed names are lowercased before comparison.
		for (final String r: OutputUtilities.readIds(getRoot() + "annotation/hsa/miRNA/StemCellRelatedMiRNA.txt"))
			related.add(r.toLowerCase());

		final Set<String> all = new HashSet<String>();
		final Set<String> over = new HashSet<String>();
		final Set<String> under = new HashSet<String>();
		final Set<String> allTargetSets = new HashSet<String>();

		for (final Mode mode: new Mode[]{Mode.SINGLE})
		{
			final String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted." + annot + "." + mode + "." + MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString() + ".9606.5_3.0.txt", true);
			final String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted." + annot + "." + mode + "." + MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED.toString() + ".9606.5_3.0.txt", true);



			for (final String[] row: overTable)
			{
				allTargetSets.add(row[2]);
				final float p = Float.parseFloat(row[8]);
				if (!row[14].equals("FDR<0.1")) continue;

				all.add(row[0]);
				over.add(row[0]);
			}

			for (final String[] row: underTable)
			{
				allTargetSets.add(row[2]);
				final float p = Float.parseFloat(row[8]);
				if (!row[14].equals("FDR<0.1")) continue;

				all.add(row[0]);
				under.add(row[0]);
			}
		}

		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB targetscan = getPredictions(human, domain, predType);


		System.out.println("Total families: " + targetscan.sizeMiRNA());
		System.out.println("Stem cell related miRNA: " + related.size());
		System.out.println("Enriched miRNA: " + all.size());

		int overlap = CollectionUtil.sizeOverlap(related, all);
		System.out.println("Overlap: " + overlap);
		System.out.println("p=" + TailProbs.probHyperGeometric(targetscan.sizeMiRNA(), related.size(), all.size(), overlap));

		System.out.println("Over-represented miRNA: " + over.size());
		overlap = CollectionUtil.sizeOverlap(related, over);
		System.out.println("Overlap: " + overlap);
		System.out.println("p=" + TailProbs.probHyperGeometric(targetscan.sizeMiRNA(), related.size(), over.size(), overlap));

		System.out.println("Under-represented miRNA: " + under.size());
		overlap = CollectionUtil.sizeOverlap(related, under);
		System.out.println("Overlap: " + overlap);
		System.out.println("p=" + TailProbs.probHyperGeometric(targetscan.sizeMiRNA(), related.size(), under.size(), overlap));

	}

    /**
     * Opens the viewer on the collapsed, standardized miRNA matrix, with fixed groups of miRNA
     * names as modules, and attaches further miRNA datasets for comparison.
     */
    public void prepareMiRNAExpressionMatrix(AnnotationDatabase annot) throws IOException{
        Species species=TaxonomyUniverse.getHuman();
        GeneDB domain = getDomain(species);
        ModuleSet clusters = new ModuleSet("Clusters");
        ExtendedDataMatrix[] datas = null;
        ExtendedDataMatrix miRNA;
        InteractionMap im = new InteractionMap("-");
        
        switch(annot){
            case SCD_CLUSTER:
                datas = loadExpressionData();
                clusters.readClick("mirfunc/scd.click.txt", im);
                break;
            case TISSUE_CLUSTER:
                datas = loadTissueExpression();
                clusters.readClick("mirfunc/tissues.click.txt", im);
                break;
            default:
                break;
        }     
        miRNA = datas[0];
        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        miRNA=collapsor.collapseBySymbol(miRNA);
        standardize(miRNA);
        new MatrixDataAnalyzer(miRNA);            
        ModuleSet groups = new ModuleSet("Avs");
        String[] mir200 = {"hsa-miR-200a","hsa-miR-200b","hsa-miR-200c","hsa-miR-200a","hsa-miR-141","hsa-miR-429"};
        groups.addModule(new Module("mir-200", im, im.getOrAddInteractors(Arrays.asList(mir200))));
        String[] mir9 = {"hsa-miR-9"};
        groups.addModule(new Module("mir-9", im, im.getOrAddInteractors(Arrays.asList(mir9))));
        String[] mir124 = {"hsa-miR-124a"};
        groups.addModule(new Module("mir-124", im, im.getOrAddInteractors(Arrays.asList(mir124))));
        String[] mir148 = {"hsa-miR-148a", "hsa-miR-148b","hsa-miR-152"};
        groups.addModule(new Module("mir-148", im, im.getOrAddInteractors(Arrays.asList(mir148))));
        String[] mir29 = {"hsa-miR-29a", "hsa-miR-29b","hsa-miR-29c"};
        groups.addModule(new Module("mir-29", im, im.getOrAddInteractors(Arrays.asList(mir29))));
        String[] let7 = {"hsa-let-7a","hsa-let-7b","hsa-let-7c","hsa-let-7d","hsa-let-7e","hsa-let-7f","hsa-let-7g","hsa-let-7i"};
        groups.addModule(new Module("let-7", im, im.getOrAddInteractors(Arrays.asList(let7))));
        String[] mir17 = {"hsa-miR-17-5p", "hsa-miR-106a", "hsa-miR-106b", "hsa-miR-20a","hsa-miR-20b","hsa-miR-519d","hsa-miR-93"};
        groups.addModule(new Module("mir-17", im, im.getOrAddInteractors(Arrays.asList(mir17))));
        String[] mir125 = {"hsa-miR-125a", "hsa-miR-125b"};
        groups.addModule(new Module("mir-125", im, im.getOrAddInteractors(Arrays.asList(mir125))));
        String[] mir106 = {"hsa-miR-302", "hsa-miR-372", "hsa-miR-373", "hsa-miR-520astar","hsa-miR-518cstar","hsa-miR-520dstar","hsa-miR-520e"};
        groups.addModule(new Module("mir-106", im, im.getOrAddInteractors(Arrays.asList(mir106))));
        String[] mir145 = {"hsa-miR-143", "hsa-miR-145"};
        groups.addModule(new Module("mir-145", im, im.getOrAddInteractors(Arrays.asList(mir145))));
        String[] mir135 = {"hsa-miR-135a","hsa-miR-135b"};
        groups.addModule(new Module("mir-135", im, im.getOrAddInteractors(Arrays.asList(mir135))));
        String[] mir181 = {"hsa-miR-181c","hsa-miR-181d","hsa-miR-23a","hsa-miR-24","hsa-miR-27a"};
        groups.addModule(new Module("mir-181", im, im.getOrAddInteractors(Arrays.asList(mir181))));
        String s134 = "hsa-mir-134,hsa-mir-154,hsa-mir-299,hsa-mir-300,hsa-mir-323,hsa-mir-329,hsa-mir-329,hsa-mir-369,hsa-mir-376a,hsa-mir-376a,hsa-mir-376b,hsa-mir-376c,hsa-mir-377,hsa-mir-379,hsa-mir-380,hsa-mir-381,hsa-mir-382,hsa-mir-409,hsa-mir-410,hsa-mir-411,hsa-mir-412,hsa-mir-453,hsa-mir-485,hsa-mir-487a,hsa-mir-487b,hsa-mir-494,hsa-mir-495,hsa-mir-496,hsa-mir-539,hsa-mir-541,hsa-mir-543,hsa-mir-544,hsa-mir-654,hsa-mir-655,hsa-mir-656,hsa-mir-668,hsa-mir-758,hsa-mir-889";
        // This group is written as one comma-separated string and split into names.
        String[] mir134 = s134.split(",");
        groups.addModule(new Module("mir-134", im, im.getOrAddInteractors(Arrays.asList(mir134))));
        String[] mir544 = {"hsa-miR-544","hsa-miR-499"};
        groups.addModule(new Module("mir-544", im, im.getOrAddInteractors(Arrays.asList(mir544))));
        Set<String> bgSet = miRNA.getProbeIdsSet();
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{groups}, im, miRNA, species, domain, null, null, null, bgSet);
        
        ExtendedDataMatrix landgrapg;
        landgrapg = MiRNAUtilities.loadmiRNAExpFile(getRoot()+"expression/hsa/miRNA/Landgraf07/hsa_counts_filtered.txt", 0, 0f, false, true);
        landgrapg.setName("Landgraph07 - standardized");
        standardize(landgrapg);        
        applic.addMatrixData(landgrapg);    
        
        
        ExtendedDataMatrix tissueData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Tissue ABI data");
        loadDataSimple(getRoot()+"expression/hsa/miRNA/ABI/copy_numbers_filtered.txt", tissueData, 
            true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        standardize(tissueData);
        
        ExtendedDataMatrix tzurData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Tzur 08'");  
        loadDataSimple(getRoot()+"expression/hsa/miRNA/Tzur08/Tzur08.txt", tzurData,
            false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        applic.addMatrixData(tzurData);    
        
     
        ExtendedDataMatrix wu = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Wu07");        
        loadDataSimple(getRoot()+"expression/hsa/miRNA/Wu07/Wu.txt", wu, false, 
            MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
        standardize(wu);
        applic.addMatrixData(wu);    
        
        applic.startViewer();        
        
        
    }    
    
    /**
     * Maps each GO biological process set title to the name of a GO slim term, reached by
     * repeatedly following the first parent of its term; the slim terms are printed first. Where a
     * term has several parents, only the one the parent set's iterator yields first is followed,
     * so the result depends on that order.
     */
    public Map<String, String> mapToGOSlim(AnnotationDB gobp) throws IOException{
        DefaultAnnotationDBLoader loader = new DefaultAnnotationDBLoader(getRoot());
        OntologyDAG goslim = loader.loadGOSlim("biological_process");
        for (OntologyTerm term : goslim.getTerms()) {
            System.out.println(term.getID()+"\t"+term.getName());
        }    
         
        Map<String, String> outMap = new HashMap<String, String>();
        
        for(AnnotationSet as : gobp.getAnnotationSets()){
            OntologyTerm curTerm = _bpont.getTerm(as.getAccession());
            // climb to the first ancestor that belongs to GO slim
            while(!goslim.containsTerm(curTerm.getID()))
                curTerm = curTerm.getParents().iterator().next();

            outMap.put(as.getTitle(), curTerm.getName());
        }
        
        return outMap;
    }

    /**
     * Writes a static website of predicted functions from the human over-represented SINGLE
     * results for GOBP and KEGG. It produces a numbered list of miRNA families and an index page
     * whose form lists them. Each family also gets a page with GO and KEGG tables of its results
     * with p up to 0.05. Page names use the family's position in sorted order.
     */
    public void prepareWebsite() throws IOException{

        OboParser oboParser = new OboParser();
        // GO is restricted to the biological process branch so that result titles can be mapped
        // back to accessions for links.
        OntologyDAG bpont = oboParser.parseOntology(getRoot() + "annotation/GO/gene_ontology.obo.txt.gz", OutputUtilities.CompressionType.GZIP);
        bpont.restrictRoots(bpont.getRoot("biological_process"));
        bpont.reindexTerms();        
        NCBIGeneDB domain = loadHSADomain(TaxonomyUniverse.getHuman());
        String[][] goTable;
        String[][] keggTable;
        goTable = OutputUtilities.readStringTable("mirfunc/sorted.GOBP.SINGLE.Over represented.9606.5_3.0.txt",
            true);
        keggTable = OutputUtilities.readStringTable("mirfunc/sorted.KEGG.SINGLE.Over represented.9606.5_3.0.txt",
            true);
        Set<String> allMiRNAs = new TreeSet<String>();
        Map<String, AbstractList<String[]>> mir2gorows = new HashMap<String, AbstractList<String[]>>();
        Map<String, AbstractList<Float>> mir2gops = new HashMap<String, AbstractList<Float>>();
        
        // Rows are grouped per family, with a parallel list of p-values used for sorting.
        for(String[] row : goTable){
            float p = Float.parseFloat(row[8]);
            allMiRNAs.add(row[0]);
            if(!mir2gops.containsKey(row[0])){
                mir2gorows.put(row[0], new ArrayList<String[]>());
                mir2gops.put(row[0], new ArrayList<Float>());
            }                
            mir2gorows.get(row[0]).add(row);
            mir2gops.get(row[0]).add(p);
        }
        
        
        Map<String, AbstractList<String[]>> mir2keggrows = new HashMap<String, AbstractList<String[]>>();
        Map<String, AbstractList<Float>> mir2keggps = new HashMap<String, AbstractList<Float>>();
        Map<String,String> kegg2number = TranslationUtilities.loadMapping(getRoot()+"annotation/KEGG/map_title.tab", "\t", 2, 1);
        
        for(String[] row : keggTable){
            float p = Float.parseFloat(row[8]);
            allMiRNAs.add(row[0]);
            if(!mir2keggps.containsKey(row[0])){
                mir2keggrows.put(row[0], new ArrayList<String[]>());
                mir2keggps.put(row[0], new ArrayList<Float>());
            }                
            mir2keggrows.get(row[0]).add(row);
            mir2keggps.get(row[0]).add(p);
        }
        BufferedWriter bwMIRs = OutputUtilities.openOutput("mirfunc/website/mirs.txt");        
        int count = 0;
        Map<String,Integer> mir2ind = new HashMap<String, Integer>();
        // Each family's index is its sorted position; the same index names its page file and its
        // form option value.
        for(String mir : allMiRNAs){
            bwMIRs.write(count+"\t"+mir+"\n");
            mir2ind.put(mir, count);
            count++;
        }
        bwMIRs.close();
        
        BufferedWriter bwMAIN = OutputUtilities.openOutput("mirfunc/website/index.html");
        bwMAIN.write("<html><head><title>Towards computational prediction of miRNA targets</title></head>\n");
        bwMAIN.write("<body bgcolor=#DDEEEE>\n");
        for(String headerLine : OutputUtilities.readIds("mirfunc/website/header.html"))
            bwMAIN.write(headerLine+"\n");        
        
        bwMAIN.write("<h4>To view predicted functions, select a miRNA family: <form name='form1' action=\"http://www.lab.example/cgi-bin/cgiwrap/labuser/fame/show_mir.pl\" method=\"POST\"><select name=\"mirInd\">\n");
        for(String mir : allMiRNAs){
            int ind = mir2ind.get(mir);            
            bwMAIN.write("<OPTION VALUE="+mir2ind.get(mir)+">"+mir+"</option>\n");
           
            BufferedWriter bwMIR = OutputUtilities.openOutput("mirfunc/website/"+ind+".html");
            bwMIR.write("<html><head><title>Predicted function for "+mir+"</title></head>\n");
            bwMIR.write("<body><H2><FONT COLOR=#880000>Predicted function for "+mir+"</H2>\n");            
            bwMIR.write("<H3><FONT COLOR=#008800>GO biological process</FONT></H4>\n");
            String goTableHeader = "<TABLE cellpadding=5 cellspacing=2 BORDER=1><TH>GO term</TH><TH>FAME<BR>p-value</TH><TH>FAME<BR>q-value</TH><TH>FAME<BR>z-score</TD><TH>FAME<BR>enrichment<BR>factor</TH><TH>Targets<BR>with<BR>function</TH><TH>HG<BR>p-value</TH><TH>Genes<BR>with<BR>function</TH>\n";
            String keggTableHeader = "<TABLE cellpadding=5 cellspacing=2 BORDER=1><TH>KEGG pathway</TH><TH>FAME<BR>p-value</TH><TH>FAME<BR>q-value</TH><TH>FAME<BR>z-score</TD><TH>FAME<BR>enrichment<BR>factor</TH><TH>Targets<BR>with<BR>function</TH><TH>HG<BR>p-value</TH><TH>q-value</TH><TH>Genes<BR>with<BR>function</TH>\n";
            // Row positions of this family's GO results, by ascending p-value.
            int[] goranks=VecCalc.sortWithRanks(ListCalc.getFloatArr(mir2gops.get(mir)));
            
            boolean lessConf=false;
            for(int i=0; i<goranks.length; i++){
                
                String[] row = mir2gorows.get(mir).get(goranks[i]);
                float p = Float.parseFloat(row[8]);
                if(p>0.05f)
                    continue;
                
                // Rows passing the FDR test go under a confident header written at rank 0. From
                // the first row that fails the test onward, the less-confident header applies, and
                // the earlier table is closed if one was opened. A confident row after that point
                // stays under the less-confident header.
                if(!lessConf && row[13].equals("FDR<0.1")==false){
                    if(i>0)
                        bwMIR.write("</TABLE>\n");
                    bwMIR.write("<P><FONT COLOR=#000088><B>Less confident functions (FDR>0.1, p-value<0.05):</B></FONT>");
                    bwMIR.write(goTableHeader);
                    lessConf = true;
                }
                else if(i==0){
                    bwMIR.write("<P><FONT COLOR=#000088><B>Confidently predicted functions (FDR<0.1):</B></FONT>");
                    bwMIR.write(goTableHeader);
                }                                   
                
                OntologyTerm term = bpont.getTermByName(row[2]);
                String acc = term.getID();                
                
                
                String linkStr = "";
                String[] geneSymbols = row[4].split(",");
                Arrays.sort(geneSymbols);
                int icount=0;
                for(String symbol : geneSymbols){
                    
                    linkStr = linkStr + (linkStr.length()>0 ? "," : "");
                    icount++;
                    // A line break is placed before the 8th, the 16th and every further eighth
                    // symbol.
                    linkStr = linkStr + (icount % 8 == 0 ? "<BR>" : "");
                    linkStr = linkStr + "<A HREF=\"http://www.ncbi.nlm.nih.gov/gene/"+domain.getEntry(symbol).getIdentifier()+"\">" + symbol + "</A>";
                }
                // q-value as p·n/rank, with n the family's row count and rank i+1: p = 0.002 at i
                // = 4 of 100 rows gives 0.04.
                float q = p*goranks.length/(i+1);
                bwMIR.write("<TR><TD><A HREF=http://amigo.geneontology.org/cgi-bin/amigo/term-details.cgi?term="+acc+">"+row[2]+"</A></TD><TD>"+
                    String.format("%1.4f",p)+"</TD><TD>"+
                    String.format("%1.4f",q)+"</TD><TD>"+
                    String.format("%1.2f",Float.parseFloat(row[9]))+"</TD><TD>"+
                    String.format("%1.2f",Float.parseFloat(row[10]))+"</TD><TD>"+
                    String.format("%d",Integer.parseInt(row[5]))+"</TD><TD>"+
                    Float.valueOf(row[11]).toString()+"</TD><TD>"+
                    linkStr+
                    "</TR>\n");                
            }
            bwMIR.write("</TABLE>");
            if(mir2keggps.containsKey(mir)){
                // Resets the confidence state so the KEGG table starts its own sections.
                lessConf=false;
                int[] keggranks=VecCalc.sortWithRanks(ListCalc.getFloatArr(mir2keggps.get(mir)));                
                
                bwMIR.write("<HR><H3><FONT COLOR=#008800>KEGG pathways</FONT></H4>\n");                
                bwMIR.write("Click on the name of the KEGG pathway to view a map of the pathway with the miRNA targets highlighted");
                for(int i=0; i<keggranks.length; i++){
                    
                    String[] row = mir2keggrows.get(mir).get(keggranks[i]);
                    float p = Float.parseFloat(row[8]);
                    if(p>0.05f)
                        continue;
                    
                    if(!lessConf && row[13].equals("FDR<0.1")==false){
                        if(i>0)
                            bwMIR.write("</TABLE>\n");
                        bwMIR.write("<P><FONT COLOR=#000088><B>Less confident functions (FDR>0.1, p-value<0.05):</FONT>");
                        bwMIR.write(keggTableHeader);
                        lessConf = true;
                    }
                    else if(i==0){
                        bwMIR.write("<P><FONT COLOR=#000088><B>Confidently predicted functions (FDR<0.1):</B>");
                        bwMIR.write(keggTableHeader);
                    }
                    
                    
                    String[] geneSymbols = row[4].split(",");
                    Arrays.sort(geneSymbols);
                   
                    String idStr = "";
                    String linkStr = "";
                    int icount=0;
                    for(String symbol : geneSymbols){
                        // The listed genes' Entrez ids are joined with '+' and appended to the
                        // pathway link; the pathway number comes from kegg2number by title.
                        idStr = idStr+"+"+domain.getEntry(symbol).getIdentifier();
                        linkStr = linkStr + (linkStr.length()>0 ? "," : "");
                        icount++;
                        linkStr = linkStr + (icount % 8 == 0 ? "<BR>" : "");
                        linkStr = linkStr + "<A HREF=\"http://www.ncbi.nlm.nih.gov/gene/"+domain.getEntry(symbol).getIdentifier()+"\">" + symbol + "</A>";
    
                    }
                    float q = p*keggranks.length/(i+1);                    
                    bwMIR.write("<TR><TD><A HREF=\"http://www.genome.jp/dbget-bin/show_pathway?hsa"+kegg2number.get(row[2])+idStr+"\">"+row[2]+"</A></TD><TD>"+
                        String.format("%1.4f",p)+"</TD><TD>"+
                        String.format("%1.4f",q)+"</TD><TD>"+
                        String.format("%1.2f",Float.parseFloat(row[9]))+"</TD><TD>"+
                        String.format("%1.2f",Float.parseFloat(row[10]))+"</TD><TD>"+
                        String.format("%d",Integer.parseInt(row[5]))+"</TD><TD>"+
                        String.format(Float.valueOf(row[11]).toString())+"</TD><TD>"+                        
                        linkStr+
                        "</TR>\n");                                    
                }
                bwMIR.write("</TABLE>");
            }
            bwMIR.write("<P><A HREF='index.html'>Back to the main page</A></body></html>");
            bwMIR.write("</body></html>");            
            bwMIR.close();  
            
        }      
        bwMAIN.write("</select><input type=submit value='View functions'></form>\n");
        bwMAIN.write("</h4></center>\n");
        bwMAIN.write("<small>For questions, contact <A HREF=mailto:contact@lab.example>Site Maintainer</A></small>");
        bwMAIN.write("</body></html>\n");
        bwMAIN.close();        
        
    }

}
