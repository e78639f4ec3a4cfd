/*
 * Finds runs of neighbouring human genes whose expression profiles are strongly correlated and
 * writes them out as clusters. loadGenePositions builds, for each chromosome, a position-sorted
 * map of known-gene ids, and loadSuMatrix supplies an expression matrix keyed by Entrez gene id.
 * operate joins the two through a known-gene-to-gene mapping, walks each chromosome's genes in
 * position order and grows a cluster while adjacent genes correlate above 0.4. Runs of at least
 * eight genes are kept in three parallel lists, one for ids, one for correlations and one for
 * positions, and then written to clusters.txt with gene symbols from the NCBI gene database.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This script explores genomic co-expression in the human genome.
 *
 */

public class GenomicCoexpression extends ScriptBase {
    
    
    /**
     * Returns chromosome name to a TreeMap from position to known-gene id, ordered by
     * GenePositionInfo's natural ordering; if two records compare equal, the later record's id
     * replaces the earlier one.
     */
    public Map<String, SortedMap<GenePositionInfo, String>> loadGenePositions() throws IOException {
        HashMap<String, SortedMap<GenePositionInfo, String>> map = new HashMap<String, SortedMap<GenePositionInfo, String>>();
        BufferedReader br = OutputUtilities.openInput(getRoot() + "annotation/hsa/UCSC/UCSC_hg17_knownGenes.txt.gz", OutputUtilities.CompressionType.GZIP);
        try {
        // The first readLine discards the header, so an empty file gives an empty map.
        String line = br.readLine(); // skip header line
        line = br.readLine();
        while (line!=null) {
            String[] toks = line.split("\t");
            // Drops the first three characters of the chromosome column, so "chr7" becomes the key
            // "7".
            String chr = toks[1].substring(3);
            long start = Long.parseLong(toks[3]);
            long end = Long.parseLong(toks[4]);
            if (!map.containsKey(chr))
                map.put(chr, new TreeMap<GenePositionInfo, String>());
            // Every position is built with the orientation 'X', and that value is what appears in
            // the orientation column of the output.
            GenePositionInfo pos = new GenePositionInfo(
                    chr, start, end, 'X');
            map.get(chr).put(pos, toks[0]);
            line = br.readLine();
        }
        return map;
        } finally {
            // The finally block closes the reader whether parsing succeeds or a malformed line
            // throws.
            br.close();
        }
    }

    /**
     * Loads the GNF1H expression data and collapses it by Entrez gene ids.
     */
    
    public static ExtendedDataMatrix loadSuMatrix(Species species) throws IOException {
        // The matrix is first filled under its probe ids, and those are then replaced with Entrez
        // ids before collapsing.
        ExtendedDataMatrix su = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Su02");
        loadDataSimple(getRoot() + "expression/hsa/GNF1H_gcrma.txt.gz", su, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
        su.clearSymbols();
        su.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
        // Rows that map to the same Entrez id are merged into a single row by averaging their
        // profiles, so each gene id appears once in the returned matrix.
        return (new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE)).collapseBySymbol(su);
    }
    
    public void operate() throws IOException {
        // Only runs of at least this many genes are reported.
        int minClusterSize = 8;
        Species species = TaxonomyUniverse.getHuman();
        NCBIGeneDB domain = loadHSADomain(species);
        
        /* Load known gene to gene mapping */
        Map<String,String> known2gene = TranslationUtilities.loadMapping(
                getRoot() + "annotation/hsa/UCSC/UCSC_hg17_Known2Gene.txt.gz", 
                OutputUtilities.CompressionType.GZIP);        
        
        /* Load positions of known genes */
        Map<String, SortedMap<GenePositionInfo, String>> posMapAll = loadGenePositions();
        
        /* Load and convert unified human expression dataset */
        ExtendedDataMatrix su = loadSuMatrix(species);
        standardize(su);
        
        // Correlations are dot products of the rows of the standardized matrix.
        SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(su, CorrelationType.DOT_PRODUCT);
        
        // Index i in clusters, corrs and poses always describes the same cluster, so the three
        // lists must be appended together.
        AbstractList<AbstractList<String>> clusters = new ArrayList<AbstractList<String>>();
        AbstractList<AbstractList<Float>> corrs = new ArrayList<AbstractList<Float>>();
        AbstractList<AbstractList<GenePositionInfo>> poses = new ArrayList<AbstractList<GenePositionInfo>>();
        
        
        // HashMap key order is unspecified, so the numbering of clusters across chromosomes
        // follows no fixed chromosome order.
        for (String chr : posMapAll.keySet()) {
            /* Prepare a list of gene ids */
            Map<GenePositionInfo, String> posMap = posMapAll.get(chr);
            AbstractList<String> sortedGenes = new ArrayList<String>();
            AbstractList<GenePositionInfo> sortedPoses = new ArrayList<GenePositionInfo>();
            for (GenePositionInfo pos : posMap.keySet()) {
                String known = posMap.get(pos);
                String geneid = known2gene.get(known);
                // A gene is kept only if the known gene maps to an id that has a row in the
                // matrix; the first position seen for an id wins and later known genes of the same
                // gene are dropped.
                if (geneid!=null && su.getProbeIdsSet().contains(geneid) && !sortedGenes.contains(geneid)) {
                    sortedGenes.add(geneid);
                    sortedPoses.add(pos);
                }
            }
            // Prints each chromosome with the number of genes it has left for scanning.
            System.out.println(chr + " " + sortedGenes.size());
            if (sortedGenes.isEmpty())
                continue;
            
            AbstractList<String> curClust = new ArrayList<String>();
            AbstractList<Float> curCorrs = new ArrayList<Float>();
            AbstractList<GenePositionInfo> curPoses = new ArrayList<GenePositionInfo>();
            // Only adjacent genes are compared: for genes A, B and C with corr(A,B)=0.5 and
            // corr(B,C)=0.6, the cluster becomes [A,B,C] with correlations [NaN,0.5,0.6].
            for (int k=1; k<sortedGenes.size(); k++) {
                float corr = sca.getCorrelation(sortedGenes.get(k), sortedGenes.get(k-1));
                if (corr>0.4f) {
                    if (curClust.isEmpty()) {
                        // When a run starts, the left gene of the first qualifying pair is added
                        // with NaN, because it has no predecessor inside the cluster.
                        curClust.add(sortedGenes.get(k-1));
                        curCorrs.add(Float.NaN);
                        curPoses.add(sortedPoses.get(k-1));
                    }
                    curClust.add(sortedGenes.get(k));
                    curCorrs.add(corr);
                    curPoses.add(sortedPoses.get(k));
                } else {
                    // Check if we have enough genes in the current cluster
                    if (curClust.size()>=minClusterSize) {
                        // Copies are stored because the current lists are cleared and reused for
                        // the next run.
                        clusters.add(new ArrayList<String>(curClust));
                        corrs.add(new ArrayList<Float>(curCorrs));
                        poses.add(new ArrayList<GenePositionInfo>(curPoses));
                    }
                    // In either case, clear current cluster and go on
                    curClust.clear();
                    curCorrs.clear();
                    curPoses.clear();
                }
            }
            // Flushes a run that reaches the end of the chromosome, since the loop only flushes
            // when a correlation fails the threshold.
            if (curClust.size()>=minClusterSize) {
                clusters.add(new ArrayList<String>(curClust));
                corrs.add(new ArrayList<Float>(curCorrs));
                poses.add(new ArrayList<GenePositionInfo>(curPoses));
            }
        }
        
        System.out.println("Identified " + clusters.size() + " clusters!");
        BufferedWriter bw = OutputUtilities.openOutput("clusters.txt");
        for (int i=0; i<clusters.size(); i++) {
            AbstractList<String> cluster = clusters.get(i);
            AbstractList<Float> corrList = corrs.get(i);
            AbstractList<GenePositionInfo> posList = poses.get(i);
            for (int j=0; j<cluster.size(); j++) {
                String id = cluster.get(j);
                GeneDBEntry entry = domain.getEntry(id);
                // Genes missing from the gene database are written with "-" in place of a symbol.
                String symbol = (entry==null ? "-" : entry.getName());
                // Each line holds the 1-based cluster number, the 1-based rank within the cluster,
                // gene id, symbol, correlation to the previous gene, chromosome, start, end and
                // orientation, separated by tabs.
                bw.write(
                        (i+1) + "\t" 
                        + (j+1) + "\t"
                        + id + "\t"
                        + symbol + "\t"
                        + corrList.get(j) + "\t"
                        + posList.get(j).getChromosome() + "\t"
                        + posList.get(j).getStart() + "\t"
                        + posList.get(j).getEnd() + "\t"
                        + posList.get(j).getOrientation() + "\n"                                
                        );
            }
        }
        bw.close();
        
    }

    public static final void main(String[] args) throws IOException {
        GenomicCoexpression script = new GenomicCoexpression();
        script.operate();
    }
}
