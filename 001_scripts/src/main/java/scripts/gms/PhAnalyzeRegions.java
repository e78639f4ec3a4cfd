/*
 * Reads genomic regions of several kinds (array regions, SNP positions, and PST segments with
 * per-gene fractions) into per-chromosome lists of GenomicSegment, and scores PST segments against
 * an expression matrix. For each PST segment, the genes that cover more than half of it form a
 * window, and that window's 'test' series values go through a single-sample t-test. The segment
 * then carries its mean, p-value, per-condition averages and rank in its extras list. operate
 * gathers these maps and passes them, with a depth level per map, to the merge step. doStats
 * summarizes frame sizes from a slice table, and main only prints the selection PST profiles.
 */
package scripts.gms;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Analyze different regions data: PST, Selection, SNPs and Affymetrix.
 */
public class PhAnalyzeRegions extends ScriptBase {
    
    /**
     * A region on one chromosome with zero-based start and end; chr is the key under which the
     * read methods group segments.
     */
    private class GenomicSegment {
        String chr;
        String name;
        long start,end;//zero-based
        AbstractList<String> orfs = null;
        /**
         * For PST segments scored in analyzeAllPstSegments this holds four entries (segment mean,
         * t-test p-value, per-condition average array, rank), or three "-" strings when no gene
         * passed the window filter.
         */
        AbstractList<Object> extras = null;
        AbstractList<Float> frags = null;
        
        private GenomicSegment() {};
        
    }
    
    
    /**
     * Returns chromosome -> regions in file order; the chromosome is taken from the first column
     * as written, with start and end from the next two columns.
     */
    public Map<String,AbstractList<GenomicSegment>> readAffy() throws IOException {

        Map<String,AbstractList<GenomicSegment>> out = new HashMap<String,AbstractList<GenomicSegment>> ();
        
        BufferedReader br = OutputUtilities.openInput("../userdir/project/NewAnalysis/new_affy.txt");
        // The first line is read and discarded as a header, so the loop starts at the first data
        // row; an empty file gives null and an empty map.
        String line = br.readLine(); line = br.readLine();
        int count = 1;
        while (line!=null) {
            String toks[] = line.split("\t");
            GenomicSegment seg = new GenomicSegment();
            seg.chr = toks[0];
            seg.start = Long.parseLong(toks[1]);
            seg.end = Long.parseLong(toks[2]);
            // Names are numbered from 1 in file order across all chromosomes, so the third data
            // row becomes Affy_3 whatever its chromosome.
            seg.name = "Affy_"+count;
            count ++;
            if (!out.containsKey(seg.chr)) out.put(seg.chr,new ArrayList<GenomicSegment>());
            out.get(seg.chr).add(seg);
            line = br.readLine();
        }
        br.close();
        return out;
    }
    
    /**
     * Same grouping as readAffy, but each SNP row gives only a start position, and the region is
     * built around it.
     */
    public Map<String,AbstractList<GenomicSegment>> readSNPs() throws IOException {

        Map<String,AbstractList<GenomicSegment>> out = new HashMap<String,AbstractList<GenomicSegment>> ();
        
        BufferedReader br = OutputUtilities.openInput("../userdir/project/NewAnalysis/new_SNPs.txt");
        String line = br.readLine(); line = br.readLine();
        int count = 1;
        while (line!=null) {
            String toks[] = line.split("\t");
            GenomicSegment seg = new GenomicSegment();
            // Drops the first three characters of the chromosome column, so a value such as
            // "chrIV" is stored as "IV"; a value shorter than three characters throws.
            seg.chr = toks[0].substring(3);
            seg.start = Long.parseLong(toks[1]);
            // A fixed width of 2 is added to the start, so a SNP at 1000 spans 1000 to 1002.
            seg.end = seg.start + 2; //0-based
            seg.name = "SNP_"+count;
            if (!out.containsKey(seg.chr)) out.put(seg.chr,new ArrayList<GenomicSegment>());
            out.get(seg.chr).add(seg);
            line = br.readLine();
            count ++;
        }
        br.close();
        return out;
    }
    
    public boolean areSegmentsJoinable(SysbioAnnotatedGenome genome,AbstractList<String> prev,AbstractList<String> cur,long threshIntronic) {
        throw new Error("Unresolved compilation problems: \n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n");
    }
    
    public Map<String,AbstractList<GenomicSegment>> analyzeBestSubSegments(ExtendedDataMatrix matrix) throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe constructor SGDGeneDB() is undefined\n");
    }
    
    public void generateMergedFile(Map<String,AbstractList<GenomicSegment>>[] toMerge,int[] maxDepth,SysbioAnnotatedGenome genome) throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n");
    }
    
    /**
     * Reads one PST segment per line as chr, start, end, then (gene, fraction) pairs, and fills
     * three outputs by the same index segID (0, 1, 2, ...): the returned gene lists, fracs and
     * segGenomic. gene2seg maps each gene to segID -> fraction for every segment that lists it. No
     * header line is skipped here.
     */
    public AbstractList<AbstractList<String>> readPSTSegments(HashMap<String,Map<Integer,Float>> gene2seg, 
            AbstractList<AbstractList<Float>> fracs,ExtendedDataMatrix data,AbstractList<GenomicSegment> segGenomic) throws IOException {
        
        BufferedReader br = OutputUtilities.openInput("../userdir/perl/chrom_segs.txt");
        String line;
        AbstractList<AbstractList<String>> segs = new ArrayList<AbstractList<String>> ();
        int segID = 0;
        line = br.readLine();
        while (line!=null) {
            String toks[] = line.split("\t");
            ArrayList<String> seg = new ArrayList<String> ();
            ArrayList<Float> frac = new ArrayList<Float> ();
            // With 8 tokens, (8-3)/2 = 2 pairs are read (tokens 3-4 and 5-6), and the unpaired
            // token 7 is ignored.
            for (int k=0;k<(toks.length-3)/2;k++)  {
                String geneID = toks[3+k*2];
                // When a matrix is given, genes absent from it are dropped from both the gene list
                // and the fraction list, so the two stay aligned; the segment itself is still
                // added even if all its genes are dropped.
                if (data!=null && !data.getProbeIdsSet().contains(geneID)) continue;
                float thisFrac = Float.parseFloat(toks[4+k*2]);
                seg.add(geneID);
                frac.add(thisFrac);
                if (!gene2seg.containsKey(geneID)) gene2seg.put(geneID,new HashMap<Integer,Float> ());
                gene2seg.get(geneID).put(segID,thisFrac);
            }
            GenomicSegment newSeg = new GenomicSegment();
            newSeg.chr = toks[0];
            newSeg.start = Long.parseLong(toks[1]);
            newSeg.end = Long.parseLong(toks[2]);
            newSeg.name = "PST_"+segID;
            segGenomic.add(newSeg);
            line = br.readLine();
            segs.add(seg);
            fracs.add(frac);
            segID ++;
        }
        br.close();
        return segs;
    }
    
    /**
     * Pools every finite value of the 'test' series columns over all ids of all windows and runs a
     * single-sample t-test on the pool. Index 2 of the returned array is the p-value, which is
     * what callers read. An id missing from the matrix is passed to getDataRow as returned by
     * getProbeIndex.
     */
    public float[] analyzeWindow(Set<AbstractList<String>> windows,TTestAnalysis tta,SimpleAttribSet sas,ExtendedDataMatrix data) {
        AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false,true,true);
        AbstractList<Float> windowRaw = new ArrayList<Float> ();
        Set<String> windowAll = new HashSet<String> ();
        for (Collection<String> window : windows) {
            for (String id : window) {
                float[] prof = data.getDataRow(data.getProbeIndex(id));
                for (int col : data.getSeriesIndicies("test")) {
                    if (!Float.isNaN(prof[col]) && !Float.isInfinite(prof[col]))
                        windowRaw.add(prof[col]);
                }
            }
        }
        float[] rawArr = new float[windowRaw.size()];
        for (int k=0;k<windowRaw.size();k++) rawArr[k] = windowRaw.get(k);
        
        double tpval=1.0;
        // With fewer than two pooled values there are no degrees of freedom, so the p-value stays
        // 1.0; for example, 2 genes x 4 test columns give 8 values and df = 7.
        if (rawArr.length>=2) {
            double t = tta.computeSingleSampleTStatistic(rawArr);
            int df = rawArr.length - 1;
            tpval = TTestAnalysis.getTTestPValue(t,df);
        }
        float wilcUp = Float.NaN;
        float targetAv = Float.NaN;
        
        if (sas!=null) {
            aea.analyze(sas,windowAll,CollectionUtil.getSubtraction(data.getProbeIdsSet(),windowAll));
        }
        return new float[]{wilcUp,targetAv,(float) tpval};
    }
    
    /**
     * Scores every PST segment read from the segment file against this matrix and returns all of
     * them in file order, including segments whose window turned out empty.
     */
    public AbstractList<GenomicSegment> analyzeAllPstSegments(ExtendedDataMatrix data) throws IOException {
        Set<String> bg = data.getProbeIdsSet();
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(data);
        // Per-probe mean over the 'test' series; hashMeans feeds both the segment mean evaluator
        // and the attribute set passed to analyzeWindow.
        float[] av = mda.getAverageColumn("test");
        HashMap<String,Float> hashMeans = new HashMap<String,Float> ();
        for (int k=0;k<data.sizeProbes();k++) hashMeans.put(data.getProbeId(k),av[k]);

        HashMap<String,Map<Integer,Float>> gene2seg = new HashMap<String,Map<Integer,Float>> ();
        AbstractList<AbstractList<Float>> fracs = new ArrayList<AbstractList<Float>> ();
        AbstractList<GenomicSegment> segGenomic = new ArrayList<GenomicSegment> ();
        AbstractList<AbstractList<String>> segLists = readPSTSegments(gene2seg,fracs,data,segGenomic);
        
        AverageEvaluator avEval = new AverageEvaluator(hashMeans);
        AbstractList<Float> windowVals = new ArrayList<Float> ();
        AbstractList<float[]> collasedVals = new ArrayList<float[]> ();

        for (AbstractList<String> seg : segLists) {
            // The segment value is the AverageEvaluator result over all of the segment's genes,
            // without the fraction filter applied later.
            float val = avEval.evaluate(seg);
            float[] collapsed = new float[data.sizeConditions()];
            // For each condition column, averages that column over the segment's genes found in
            // the matrix, giving one value per condition for plotting.
            for (int k=0;k<data.sizeConditions();k++) {
                ArrayList<Float> vec = new ArrayList<Float> ();
                float sum = 0f;
                int count = 0;
                for (String s : seg) {
                    int ind = data.getProbeIndex(s);
                    if (ind==-1) continue;
                    vec.add(data.getDataRow(ind)[k]);
                    
                }
                collapsed[k] = ListCalc.average(vec);
            }
            
            windowVals.add(val);
            collasedVals.add(collapsed);
        }
        
        AbstractList<Float> overallerStatistics = new ArrayList<Float> ();
        
        SimpleAttribSet sas = new SimpleAttribSet("HashMeans",hashMeans);
        
        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.UP_REGULATED);

        AbstractList<GenomicSegment> properSegments = new ArrayList<GenomicSegment> ();
        AbstractList<Float> properRanks = new ArrayList<Float> ();
        
        for (int windowID=0;windowID<segLists.size();windowID++) {
            
            AbstractList<String> segList = segLists.get(windowID);
            AbstractList<Float> windowFracs = fracs.get(windowID);
            
            AbstractList<String> window = new ArrayList<String> ();
            for (int k=0;k<segList.size();k++) {
                float frac = windowFracs.get(k);
                // Only genes covering more than half of the segment enter the window; a fraction
                // of exactly 0.5 is excluded.
                if (frac > 0.5) window.add(segList.get(k));
            }
            
            
            // Keeps only ids present in the matrix, matching the background used elsewhere.
            window.retainAll(bg);

            
            GenomicSegment segG = segGenomic.get(windowID);
            segG.extras = new ArrayList<Object> ();
            
            // Empty windows get placeholder extras so every segment has extras set, but they are
            // left out of properSegments and so receive no rank.
            if (window.isEmpty()) {
                segG.extras.add("-");
                segG.extras.add("-");
                segG.extras.add("-");
                continue;
            }
            
            float tpval;
            float[] windStats = analyzeWindow(Collections.singleton(window),tta,sas,data);
            tpval = windStats[2];
            
            // Order matters: plotSelectionPstSegments reads extras index 2 expecting the
            // per-condition array.
            segG.extras.add(windowVals.get(windowID));
            segG.extras.add(tpval);
            segG.extras.add(collasedVals.get(windowID));
            properSegments.add(segG);
            properRanks.add(tpval);
        }
        
        float[] properArr = new float[properRanks.size()];
        for (int k=0;k<properArr.length;k++) properArr[k] = properRanks.get(k);
        // Ranks only the segments that were tested; entry k of ranks is used as the index into
        // properSegments of the segment placed k-th by sortWithRanks, and that segment gets k+1
        // appended as its fourth extra.
        int[] ranks = VecCalc.sortWithRanks(properArr);
        
        for (int k=0;k<properSegments.size();k++) {
            properSegments.get(ranks[k]).extras.add(k+1);
        }
        System.out.println("Proper segments: "+properSegments.size());
        // Returns segGenomic rather than properSegments, so untested segments with "-" extras are
        // included.
        return segGenomic;
    }
    
    /**
     * Loads the congenic results with the columns from 0 to 4 named as the 'test' series, scores
     * its PST segments and groups them by chromosome.
     */
    public Map<String,AbstractList<GenomicSegment>> analyzeCongenicsPstSegments() throws IOException {
        ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple("../userdir/project/c_results.txt",data,
                false,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        data.setConditionSeries(0,4,"test");
        
        AbstractList<GenomicSegment> segs = analyzeAllPstSegments(data);
        Map<String,AbstractList<GenomicSegment>> out = new HashMap<String,AbstractList<GenomicSegment>> ();
        for (GenomicSegment seg : segs) {
            if (!out.containsKey(seg.chr)) out.put(seg.chr,new ArrayList<GenomicSegment> ());
            out.get(seg.chr).add(seg);
        }
        return out;
    }
    
    /**
     * Same flow as analyzeCongenicsPstSegments on the subtracted ratio file with columns 0 to 3 as
     * 'test'; the loader's boolean flag is true here, not false.
     */
    public Map<String,AbstractList<GenomicSegment>> analyzeSelectionPstSegments() throws IOException {
        ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple("../userdir/project/subtructed_ratios.txt",data,
                true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        data.setConditionSeries(0,3,"test");
        
        AbstractList<GenomicSegment> segs = analyzeAllPstSegments(data);
        Map<String,AbstractList<GenomicSegment>> out = new HashMap<String,AbstractList<GenomicSegment>> ();
        for (GenomicSegment seg : segs) {
            if (!out.containsKey(seg.chr)) out.put(seg.chr,new ArrayList<GenomicSegment> ());
            out.get(seg.chr).add(seg);
        }
        return out;
    }
    
    /**
     * Prints one line per PST segment as chr:start-end followed by its per-condition averages, tab
     * separated.
     */
    public void plotSelectionPstSegments() throws IOException {
        ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple("../userdir/project/subtructed_ratios.txt",data,
                true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        data.setConditionSeries(0,3,"test");
        
        AbstractList<GenomicSegment> segs = analyzeAllPstSegments(data);
        for (GenomicSegment seg : segs) {
            System.out.print(seg.chr+":"+seg.start+"-"+seg.end);
            // Segments with an empty window hold "-" at index 2, so only the array case prints
            // values, and those lines show coordinates alone.
            if (seg.extras.get(2) instanceof float[]) {
                float[] arr = (float[]) seg.extras.get(2);
                for (int k=0;k<data.sizeConditions();k++) System.out.print("\t"+arr[k]) ;
            }
            System.out.println() ;
        }
    }
    
    /**
     * Collects the four segment maps plus the merged congenic sub-segments, builds an annotated
     * yeast genome from the SGD feature file, and passes everything to generateMergedFile.
     */
    public void operate() throws IOException {
        
        Map<String,AbstractList<GenomicSegment>> affySegs = readAffy();
        Map<String,AbstractList<GenomicSegment>> snpSegs = readSNPs();
        Map<String,AbstractList<GenomicSegment>> selectionSegs = analyzeSelectionPstSegments();
        Map<String,AbstractList<GenomicSegment>> congenicSegs = analyzeCongenicsPstSegments();
        
        
        ExtendedDataMatrix congenics = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple("../userdir/project/c_results.txt",congenics,
                false,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        congenics.setConditionSeries(0,4,"test");
        
        Map<String,AbstractList<GenomicSegment>> congenicMerged = analyzeBestSubSegments(congenics);
        
        Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
        SGDGeneDB domain = loadSCEDomain();
        SysbioAnnotatedGenome genome = new SysbioAnnotatedGenome(species,domain);
        genome.readSGDFeatures("gagadata/annotation/sce/SGD_features.tab.gz",OutputUtilities.CompressionType.GZIP);
        
        // The map order fixes what each levels entry applies to: affy, congenic PST, congenic
        // merged, selection PST, SNP.
        Map[] maps = new Map[]{affySegs,congenicSegs,congenicMerged,selectionSegs,snpSegs};
        
        // Entries not set below stay 0, so the affy and SNP maps get depth 0, the congenic and
        // selection PST maps get 3, and the merged map gets 2.
        int[] levels = new int[maps.length];
        levels[1] = 3;
        levels[2] = 2;
        levels[3] = 3;
        generateMergedFile(maps,levels,genome);
    }
    
    /**
     * Groups slice-table rows into frames and prints the number of frames and the median and
     * average frame size, where a frame's size counts its ORF entries with fraction above 0.5.
     */
    public void doStats() throws IOException {
        String[][] table = OutputUtilities.readStringTable("../userdir/project/slices_final14.txt",true);
        AbstractList<AbstractList<String>> orfs = new ArrayList<AbstractList<String>> ();
        AbstractList<AbstractList<String>> sels = new ArrayList<AbstractList<String>> ();
        AbstractList<String> curFrame = null;
        AbstractList<String> curWithSel = null;
        for (int k=0;k<table.length;k++) {
            // Rows with fewer than 20 columns are skipped and neither start nor extend a frame.
            if (table[k].length<20) continue;
            // A new frame starts at the first kept row, or when the first column differs from the
            // row directly above; curFrame==null short-circuits the k-1 lookup for k=0.
            if (curFrame==null || !table[k-1][0].equals(table[k][0])) {
                curFrame = new ArrayList<String> ();
                curWithSel = new ArrayList<String> ();
                orfs.add(curFrame);
                sels.add(curWithSel);
            }
            // From column 29 on, columns come in (orf, fraction) pairs, and an unpaired last
            // column is ignored.
            for (int j=29;j+1<table[k].length;j+=2) {
                // An ORF listed again in a later row of the same frame is added again and counted
                // twice in the frame size.
                if (Float.parseFloat(table[k][j+1])>0.5f) {
                    curFrame.add(table[k][j]);
                    // Column 27 equal to "YES" also records the ORF in the frame's selection list.
                    if (table[k][27].equals("YES")) curWithSel.add(table[k][j]);
                }
            }
        }
        System.out.println("Overall "+orfs.size()+" frames");
        Map<String,Float> map = new HashMap<String,Float> ();
        // Frame sizes are keyed by frame index as a string so the evaluators, which take a key ->
        // value map, can summarize them.
        float[] sizes = new float[orfs.size()];
        for (int k=0;k<orfs.size();k++) {
            sizes[k] = orfs.get(k).size();
            map.put(String.valueOf(k),sizes[k]);
        }
        
        MedianEvaluator med = new MedianEvaluator(map);
        AverageEvaluator av = new AverageEvaluator(map);
        
        System.out.println("Median frame size:"+med.evaluate(map.keySet()));
        System.out.println("Average frame size:"+av.evaluate(map.keySet()));
    }
    
    /**
     * Runs only the selection PST profile printout, not operate or doStats.
     */
    public static final void main(String[] args) throws IOException {
        PhAnalyzeRegions script = new PhAnalyzeRegions();
        script.plotSelectionPstSegments();
    }
    
}
