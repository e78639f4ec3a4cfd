package scripts.mirna;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class MiRNAFunctionByTargets extends ScriptBase {

    private static int[] $SWITCH_TABLE$scripts$mirna$MiRNAUtilities$PredictionType;

    public enum AnnotationDatabase {KEGG, GOBP, GOSLIM, HISTONE, TF, CELL_CYCLE, SCM_CLUSTER, SCD_CLUSTER,
        TISSUE_CLUSTER, TEL_SETS, EIF2B_SETS, MIRBENCH, TISSUES, PPM1A, NF1, FLY_SETS, WORM_SETS, PINK1_CLICK, PINK1_TTEST_001,
        PINK1_TTEST_005,
        EAR_SETS };

    public enum Mode {SINGLE, GENOMIC_CLUSTER };        
  
    /**
     * Significance of one predicted term: p-value with z-score. Sorting ascending puts the lowest
     * p first, and among equal p the higher z comes first.
     */
    class EnrichmentSignificance implements Comparable{
        protected float p, z;
        
        public EnrichmentSignificance( float p, float z ){
            this.p = p;
            this.z = z;
        }
        
        @Override
        public int compareTo(Object arg0) {
            EnrichmentSignificance o = (EnrichmentSignificance)arg0;
            if ( p < o.p ) return -1;
            if ( p > o.p ) return 1;
            // Tie on p: a larger z ranks earlier, so the order is by decreasing z here.
            if ( z > o.z ) return -1;
            if ( z < o.z ) return 1;
            return 0;
        }

        @Override
        public String toString(){
            return p + "/" + z;
        }                                        
    }
    
    /**
     * Part of the input file name read by loadPredictedTerms, so it must equal the value used when
     * those files were written.
     */
    public float hyperThres = 0.0f;
    
    /**
     * Reads the sorted prediction file for one annotation database, mode and weight setting. For
     * every miRNA it fills the output maps with three orderings of its terms: by random-based p
     * then z, by hypergeometric p, and by binned p. Within one miRNA, each output list lines up
     * index by index with the names list of the same ordering.
     */
    public void loadPredictedTerms( Species species, AnnotationDatabase annot, Mode mode, int numberOfWeightGroups, float weightSpan, Map<String, AbstractList<String>> sortedNamesByRand, Map<String, AbstractList<String>> sortedNamesByHyper, Map<String, AbstractList<String>> sortedNamesByBinned, Map<String, AbstractList<Float>> sortedRandPs, Map<String, AbstractList<Float>> sortedRandZs, Map<String, AbstractList<Boolean>> sortedRandFDR, Map<String, AbstractList<Float>> sortedHyperPs, Map<String, AbstractList<Boolean>> sortedHyperFDR, Map<String, AbstractList<Float>> sortedBinnedPs, Map<String, AbstractList<Boolean>> sortedBinnedFDR ) throws IOException{
        // The name must match the writer's naming exactly: annotation, mode, direction, taxon id,
        // groups_span and hyperThres.
        String filename = "mirfunc/sorted." + annot + "." + mode + "." + MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString() +  "." + species.getTaxaID() + "." + numberOfWeightGroups + "_" + weightSpan + "." + hyperThres + ".txt";
        
        System.out.println("Reading " + filename + "!");
        String[][] tab = OutputUtilities.readStringTable(filename,true,OutputUtilities.CompressionType.UNCOMPRESSED);
        // A sorted set gives each miRNA once, in a fixed order, even when its rows are spread
        // through the table.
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
            // Rows for one miRNA need not be contiguous, because the whole table is rescanned for
            // every name.
            for ( String[] r : tab ){
                // Columns used: 0 miRNA, 2 term, 8 random p, 9 z, 11 hypergeometric p, 12 binned
                // p, 13 and 14 FDR marks.
                if ( r[0].trim().equals(mirName) ){
                    names.add(r[2].trim());
                    float p = Float.parseFloat(r[8]);
                    float z = Float.parseFloat(r[9]);
                    randScores.add(new EnrichmentSignificance(p,z));
                    randPs.add(p);
                    randZs.add(z);
                    hyperPs.add(Float.parseFloat(r[11]));
                    binnedPs.add(Float.parseFloat(r[12]));

                    // A "-" in an FDR column means the term did not pass. Any other text counts as
                    // passing.
                    randFDR.add(!r[13].equals("-"));
                    hyperFDR.add(!r[14].equals("-"));
                    // The binned ordering carries no FDR column in the file, so every entry is
                    // false.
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
           
            // The returned array is used as an index order into the per-row lists, so all parallel
            // lists are permuted the same way.
            int[] randScoresOrder = VecCalc.sortWithRanks(scoreArr);
            for ( int i = 0; i < randScoresOrder.length; i++ ){
                outRandPs.add(randPs.get(randScoresOrder[i]));
                outRandZs.add(randZs.get(randScoresOrder[i]));
                outNamesByRand.add(names.get(randScoresOrder[i]));
                outRandFDR.add(randFDR.get(randScoresOrder[i]));
            }
            
            float[] hyperPsVec = ListCalc.getFloatArr(hyperPs);
            int[] hyperPsOrder = VecCalc.sortWithRanks(hyperPsVec);
            // All three orders have the same length, because every matching row adds exactly one
            // entry to each list.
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
     * For each pair of weight-group count and weight span, compares where the predicted rankings
     * place the terms known from the mirFuncSpec table. It writes one comparison file for GO and
     * one for KEGG, and prints how often each method ranks the known term better.
     */
    public void evaluteUsingKnown( Species species, MiRNAUtilities.PredictionType pt , int[] numberOfWeightGroups, float[] weightSpans ) throws IOException{
        
        GeneDB geneDB = getDomain(species);

        AnnotationDBManager dbs = null;
        // Only these NCBI taxon ids are handled: worm, fly and human. For any other taxon, dbs
        // stays null and the next statement fails.
        switch ( species.getTaxaID() ){
                case 6239: dbs = (new DefaultAnnotationDBLoader(this.getRoot())).loadWormAnnotations((NCBIGeneDB)geneDB); break;
                case 7227: dbs = (new DefaultAnnotationDBLoader(this.getRoot())).loadFlyAnnotations((NCBIGeneDB)geneDB); break;
                case 9606: dbs = initHumanAnnotations(geneDB); break;                
        }        
    
        
        // The first database in the manager is taken as GO.
        AnnotationDB goDB = dbs.getDB(0);
        AnnotationDB keggDB = dbs.getDB("KEGG Pathways");                

        //Remove disease pathways
        Set<String> diseases = new HashSet<String>(OutputUtilities.readIds( "mirfunc/kegg.disease_pathways.txt"));
        Set<AnnotationSet> toDel = new HashSet<AnnotationSet>();
        // Disease pathway ids that are not in the KEGG database are ignored.
        for ( String s : diseases )
            if ( keggDB.getAnnotationSet(s) != null )
                toDel.add(keggDB.getAnnotationSet(s));
        
        keggDB.removeAnnotations(toDel);
        
        MiRNATargetDB mDB = getPredictions(species, geneDB, pt);
               
        // Prediction files are reloaded for every combination, since the file names depend on n
        // and weightSpan.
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
                
                String[][] tab = OutputUtilities.readStringTable(this.getRoot() + "annotation/hsa/miRNA/mirFuncSpec.txt",true);
                BufferedWriter bwGo = OutputUtilities.openOutput("mirfunc/go_compare."+species.getTaxaID() + "." + n + "_" + weightSpan + ".txt");
                BufferedWriter bwGOSLIM = OutputUtilities.openOutput("mirfunc/goslim_compare."+species.getTaxaID() + "." + n + "_" + weightSpan +  ".txt");
                BufferedWriter bwKEGG = OutputUtilities.openOutput("mirfunc/kegg_compare." + species.getTaxaID() + "." + n + "_" + weightSpan + ".txt");
                
                String taxaID = String.valueOf(species.getTaxaID());
                // Reference rows are used only when they have at least 8 columns, are not in the
                // "Exclude" category, and match this species' taxon id in column 1.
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
                    switch ( $SWITCH_TABLE$scripts$mirna$MiRNAUtilities$PredictionType()[pt.ordinal()] ){
                        case 7: mirName = tab[i][3].trim().toLowerCase(); break;
                        case 9:                     
                        case 10: mirName = tab[i][4].trim().toLowerCase(); break;                
                        default: break;
                    }                 
                    
                    // Term columns: 5 GO, 6 KEGG, 7 GO slim. "-" or an empty value means the row
                    // has no term of that kind.
                    goTerm = tab[i][5].trim();
                    keggTerm = tab[i][6].trim();
                    goslimTerm = tab[i][7].trim();
                    
                    goDB.getAnnotationNames().contains(goslimTerm);
                    
                    System.out.println("Mapped\t" + goTerm + "\t" + goslimTerm);
                    
                    // The reference table must agree with the loaded databases. A name that is not
                    // found stops the whole run, before any line is written for this row.
                    if ( !mDB.containsMiRNA(mirName) )
                        throw new IllegalStateException("Unknown TargetScan family " + mirName + "!");

                    if ( !goTerm.equals("-") && !goTerm.equals("") && !goDB.getAnnotationNames().contains(goTerm) )
                        throw new IllegalStateException("Unknown GO term " + goTerm + "!");
                    
                    if ( !keggTerm.equals("-") && !keggTerm.equals("") && !keggDB.getAnnotationNames().contains(keggTerm) )
                        throw new IllegalStateException("Unknown KEGG pathway " + keggTerm + "!");
                    
                    System.out.println("**** " + mirName + " / " + goTerm + " / " + keggTerm);                

                    if ( !goTerm.equals("-") && !goTerm.equals("")){
                        // The number of the miRNA's targets that fall in the term is written as
                        // the size column.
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
     * Appends one tab-separated line for a known miRNA–term pair: category, miRNA, term, a
     * combined label, the overlap size, and then for each ordering its 0-based index (-1 when the
     * term is absent) followed by its fields. Counter slot 0 counts pairs where the random-based
     * ordering wins, and slot 1 counts pairs where the hypergeometric ordering wins.
     */
    public void writeComparisonLine( String category, Map<String, AbstractList<String>> sortedNamesByRand, Map<String, AbstractList<String>> sortedNamesByHyper,  Map<String, AbstractList<String>> sortedNamesByBinned, Map<String, AbstractList<Float>> sortedRandPs, Map<String, AbstractList<Float>> sortedRandZs,  Map<String, AbstractList<Float>> sortedHyperPs,  Map<String, AbstractList<Float>> sortedBinnedPs, Map<String, AbstractList<Boolean>> sortedRandFDR, Map<String, AbstractList<Boolean>> sortedHyperFDR,  Map<String, AbstractList<Boolean>> sortedBinnedFDR,  String mirName, String termName, int[] fameIsBetterGO, BufferedWriter bw, int goSize ) throws IOException{
        // When a miRNA has no predictions, no line is written and neither counter changes. The
        // other maps always share keys with this one, because loadPredictedTerms fills them
        // together.
        if ( !sortedNamesByRand.containsKey(mirName) ){
            System.err.println("No predictions for " + mirName);
            return;
        }
            
        int randIndex = sortedNamesByRand.get(mirName).indexOf(termName);
        System.out.println("FAME predicted rank: " + randIndex );
        float randRank = Float.NaN;
        String randText = "\t-\t-\t-\t-";
        if ( randIndex > -1 ){
            // The rank is the fraction of terms listed after this one. Index 0 of 200 gives 1.0,
            // and index 50 of 200 gives 0.75.
            randRank = 1.0f - ((float)randIndex/(float)sortedNamesByRand.get(mirName).size());
            // The random-based block has four fields (rank, p, z, FDR), while the other two blocks
            // have three. The "-" placeholders keep the column count the same whether or not the
            // term is found.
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
        
        // The random ordering wins when hypergeometric misses the term or places it later. The win
        // counts only when the rank is strictly above 0.75, that is, inside the top quarter. Equal
        // indices count for neither side.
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
     * Removes near-duplicate annotation sets of at least minSize genes. Two sets are
     * near-duplicates when each has at most 3 genes outside their overlap, and the larger one is
     * kept. Sets smaller than minSize are never compared or removed. The result depends on the
     * order of the sets, since each set removed is skipped in later comparisons.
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
            if ( red[i] )
                continue;
            
            AnnotationSet s1 = testSet.get(i);
            for ( int j = i+1; j < testSet.size(); j++ ){
                if ( red[j] )
                    continue;
                
                AnnotationSet s2 = testSet.get(j);
                int ov = CollectionUtil.sizeOverlap(s1.getGenes(), s2.getGenes());
                
                // Example: sizes 20 and 22 with an overlap of 19 give max(1, 3) = 3, so the pair
                // counts as similar. An overlap of 18 gives 4, so it does not.
                if ( Math.max(Math.abs(s1.size() - ov), Math.abs(s2.size() - ov)) > 3 )
                    continue;

                // Once s1 is removed, nothing else is compared against it, so the inner loop
                // stops. When the sizes are equal, the later set s2 is the one removed.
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
        
        // The earlier count is the remaining count plus the removed sets, since every removed set
        // came from this database.
        System.out.println("Reduced from " + (annot.sizeAnnotations() + toRemove.size()) + " to " + annot.sizeAnnotations());
    }    
        
}
