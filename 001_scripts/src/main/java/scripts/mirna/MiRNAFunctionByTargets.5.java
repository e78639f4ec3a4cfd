package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetSiteInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Command-line driver: args[0] picks the command and args[1] the species, and the remaining
 * positional arguments depend on the command.
 */
public class MiRNAFunctionByTargets extends ScriptBase {
    public static enum AnnotationDatabase
    {KEGG,GOBP,GOSLIM,HISTONE,TF,CELL_CYCLE,SCM_CLUSTER,SCD_CLUSTER,
        TISSUE_CLUSTER,
        TEL_SETS,
        EIF2B_SETS,
        MIRBENCH,TISSUES,
        PPM1A,
        NF1,
        FLY_SETS,
        WORM_SETS,
        PINK1_CLICK,
        PINK1_TTEST_001,
        PINK1_TTEST_005,
        EAR_SETS}
    /**
     * Significance of one enrichment row, ordered so that sorting puts the most significant rows
     * first.
     */
    class EnrichmentSignificance implements Comparable {
        protected float p;
        protected float z;
        public EnrichmentSignificance(float p,float z) {
            this.p=p;
            this.z=z;
            
        }
        @Override
        public int compareTo(Object arg0) {
            EnrichmentSignificance other=(EnrichmentSignificance)arg0;
            if(p<other.p) return(-1);
            if(p>other.p) return(1);
            if(z>other.z) return(-1);
            if(z<other.z) return(1);
            return(0);
        }
        @Override
        public String toString() {
            return(p+"/"+z);
        }
    }
    public static enum Mode {SINGLE,GENOMIC_CLUSTER}

    
    public static final void  main(String[] args) throws IOException
    {
        MiRNAFunctionByTargets script=new MiRNAFunctionByTargets();
        
        String command=args[0];
        Species species=null;
        // Species names must match exactly. Any other value throws before a command runs, even for
        // commands that ignore the species.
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
            
            // The optional "under" argument switches two things together: under-representation and
            // the non-conserved TargetScan5 predictions. Anything else uses over-representation
            // with conserved predictions.
            if(args.length>7 && args[7].equalsIgnoreCase("under"))
                script.operate(species, randIters, annot,mode,MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED,MiRNAUtilities.PredictionType.TARGETSCAN5_NONCONSERVED,numberOfWeightGroups,weightSpan);
            else
                script.operate(species, randIters, annot,mode,MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED,numberOfWeightGroups,weightSpan);
        }
        else if(command.equals("mir_compare"))
        {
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
            script.evaluteUsingKnown(species,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED,new int[] {5},new float[] {3});
        }
        else if(command.equals("test"))
        {
            script.testPredictionDistribution(species,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED);
        }
        else if(command.equals("annotate_corrs"))
        {
            script.computePredictedMiRNATargetCorrelation(species, AnnotationDatabase.valueOf(args[2]),MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED,new int[] {5},new float[] {3});
            script.computePredictedMiRNATargetCorrelation(species, AnnotationDatabase.valueOf(args[2]),MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED,new int[] {5},new float[] {3});
        }
        else if(command.equals("filter"))
        {
            generateFilteredFile(species,MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED, "targetscan5_redundant."+species.getTaxaID()+".txt");
        }
        else if(command.equals("view"))
        {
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
     * Prints how the first score of every predicted site falls into four bins of width 25.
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
                // Negative scores land in C1. Scores of 100 or more, and NaN, are counted in no
                // bin, so C1..C4 can sum to less than the total printed above.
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
    public ExtendedDataMatrix[] loadExpressionData() throws IOException {
        ExtendedDataMatrix mRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"mRNA");
        loadDataSimple(getRoot()+"expression/hsa/miRNA/matchedMRNAForAmadeus.raw.txt", mRNA,true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
      MatrixDataNormalizer mMDN=new MatrixDataNormalizer(mRNA);
      // Clamping runs before standardize, so the standardized values describe the clamped data.
      int changed=mMDN.setFloorCeiling(100,30000);
      // Reports the share of clamped cells. For example, 50 changes in a 10 x 100 matrix prints
      // 5.0%.
      System.out.println("Floor/Ceiling changed "+changed+" ("+(100f*changed/(mRNA.sizeConditions()*mRNA.sizeProbes()))+"%)");

        standardize(mRNA);
        ExtendedDataMatrix miRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"miRNA");
        loadDataSimple(getRoot()+"expression/hsa/miRNA/novel_avbio.txt", miRNA,true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
      MatrixDataNormalizer miMDN=new MatrixDataNormalizer(miRNA);
              changed=miMDN.setFloorCeiling(100,30000);
      System.out.println("Floor/Ceiling changed "+changed+" ("+(100f*changed/(miRNA.sizeConditions()*miRNA.sizeProbes()))+"%)");
      
  // Filtering happens after clamping but before standardize, so the threshold of 1 applies to the
  // clamped, unstandardized values.
  MatrixDataValuesFilter miMDVF=new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.MAX_MIN_DIFFERENCE,1);
      miRNA=miMDVF.filter(miRNA);
      
      standardize(miRNA);
    // Callers rely on this order: miRNA at index 0, mRNA at index 1.
    return(new ExtendedDataMatrix[] {miRNA,mRNA});
  }

 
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
     * For each row of a sorted enrichment table, finds the measured family member whose profile
     * best matches the module's average mRNA profile. It then compares how strong correlations
     * rank under three significance measures.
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
        // avProfs is indexed like the module set, so avProfs[mInd] pairs with getSubsetIndex
        // below.
        float[][] avProfs=new float[cluster.size()][];
        for(int k=0;k<cluster.size();k++) {
            avProfs[k]=mMDA.getAverageProfile(((Module)cluster.getSubset(k)).getNodeIdentifiers());
        }
        
        
        for(int alpha:numberOfWeightGroups)
            for(float beta:weightSpan)
            {
               // The table has a header. Columns used: 0 family, 2 module name, 8 p, 9 z, 11 and
               // 12 the scores ranked separately below.
               String[][] table=OutputUtilities.readStringTable("mirfunc/sorted."+annot+".SINGLE."+dir+"."+species.getTaxaID()+".5_3.0.0.0.txt",true,OutputUtilities.CompressionType.UNCOMPRESSED);
                BufferedWriter bw=OutputUtilities.openOutput("mirfunc/sorted."+annot+".SINGLE."+dir+"."+species.getTaxaID()+".annotated.txt");
                Set<String> mirFams=new TreeSet<String>();
                for(String[] row:table)
                    mirFams.add(row[0]);
                // Keys are lowercased so they match the lowercased names in the family table. If
                // two rows share a name, the later index wins. Annotations not listed here leave
                // the map empty.
                Map<String,Integer> mir2ind=new HashMap<String,Integer>();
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
                // Family table columns: 0 family, 3 miRNA name. Only miRNAs present in the
                // expression data are kept, and one family may collect several rows.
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
                    int mInd=cluster.getSubsetIndex(clusterName);
                    // A module name missing from the cluster file aborts the whole run.
                    if(mInd==-1) throw new IllegalStateException("Unknown module "+clusterName);
                    String txt="";
                    int bestMir=-1;
                    float bestCorr=Float.NaN;
                    if(family2ind.containsKey(mirFam)) {
                        for(int ind:family2ind.get(mirFam)) {
                            float[] prof=miRNA.getDataRow(ind);
                            float corr=sca.getSimilarity(prof,avProfs[mInd]);
                            // Keeps the member with the largest absolute correlation, so strong
                            // negative values count as strong matches. The first member seeds the
                            // search. On ties the earlier member stays, and a NaN result is
                            // replaced by the next member's value.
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
                    // Best members are collected for the background distribution written at the
                    // end.
                    if(bestMir!=-1) usedInds.add(bestMir);
                    
                    bw.write(row[0]);
                    for(int k=1;k<row.length;k++)
                        ;
                    // Families with no measured member write NaN twice and the text "Family not
                    // measured".
                    bw.write("\t"+bestCorr+"\t"+Math.abs(bestCorr)+"\t"+txt+"\n");
                    // Only rows with a correlation enter the five parallel lists. These lists must
                    // stay the same length, and indList maps each entry back to its table row.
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
                // Each result is used as an index into the parallel lists, so position r follows
                // the sorted order.
                int[] ranks=VecCalc.sortWithRanks(sigArr);
                int[] hyperRanks=VecCalc.sortWithRanks(ListCalc.getFloatArr(hyperList));
                int[] binnedRanks=VecCalc.sortWithRanks(ListCalc.getFloatArr(binnedList));
                int over=0;
                int under=0;
                BufferedWriter bwTop=OutputUtilities.openOutput("temp_"+dir+".txt");
                for(int r=0;r<sigList.size();r++) {
                    float fameCorr=corrList.get(ranks[r]);
                    // Counts strong correlations among only the 100 top-ranked rows. Values in
                    // [-0.5, 0.5] count toward neither total.
                    if(r<100) {
                        if(fameCorr<-0.5) under++;
                        else if(fameCorr>0.5) over++;
                    }
                    // The columns on each line are aligned by rank, not by family. They hold the
                    // correlation at rank r by significance, by column 11 and by column 12. Only
                    // the first column matches the family name written last.
                    bwTop.write(fameCorr+"\t");
                    bwTop.write(corrList.get(hyperRanks[r])+"\t");
                    bwTop.write(corrList.get(binnedRanks[r])+"\t");
                    bwTop.write(table[indList.get(ranks[r]).intValue()][0]+"\n");
                    
                }
                bwTop.close();
                System.out.println(dir+"\t"+alpha+"\t"+beta+"\t"+under+"\t"+over);
                
                // Background: every chosen miRNA against every module, one line each. For example,
                // 12 miRNAs and 8 modules give 96 lines.
                BufferedWriter bwBG=OutputUtilities.openOutput("temp_bg.txt");
                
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

}
