/*
 * Loads an expression matrix, maps probe IDs to gene symbols, averages profiles that share a
 * symbol, rescales values with normalizePow(2) and a floor and ceiling of 30 and 30000, maps
 * symbols again against the mouse gene database, and saves the converted matrix. Genes that change
 * between the "8h" and "0h" conditions are picked by a t-test and a ratio test, and passing either
 * test is enough. The up-regulated genes are the single target set for a miRNA target enrichment
 * over TargetScan predictions. The enrichment results and the selected gene IDs are written to
 * text files. Each step reads the matrix left by the step before, so the order matters.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichmentResult;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CellCycleMirnaAnalysis extends ScriptBase  {
    public CellCycleMirnaAnalysis() {
        super();
    }
    
    public void operate() throws IOException {
        ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple("W:\\analyst\\project\\GSE14829.txt", expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        
        Map<String, String> convMap = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MG_U74Av2.2gene.txt");
        // Symbols must be attached before collapsing, because collapseBySymbol groups rows by
        // these symbols.
        expData.obtainSymbols(convMap);

        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        // The collapsed matrix replaces expData, so every later step, including the enrichment
        // background, works on one row per symbol.
        expData = collapsor.collapseBySymbol(expData);
        
        MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
        mdn.normalizePow(2);
        mdn.setFloorCeiling(30, 30000);
        
        GeneDB domain = new DefaultDomainLoader(getRoot()).loadDefault(TaxonomyUniverse.getMouse());
        
        // Symbols are obtained a second time, now from the mouse gene database that the target
        // predictions are also loaded with.
        expData.obtainSymbols(domain);
        
        writeDataTextFile("W:\\analyst\\project\\GSE14829.conv.txt", expData);
        
        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
        TTestAnalysis ratioTest = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
        
        TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
        TTestAnalysis ratioTestUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);

        TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);
        TTestAnalysis ratioTestDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);
        
        // A gene counts as up-regulated if it passes the t-test cutoff of 0.005 or the ratio
        // cutoff of 1.2, since the two result sets are joined by union.
        Set<String> upRegulated = CollectionUtil.getUnion(tta.getDifferentiallyExpressed(expData, "8h", "0h", 0.005f), ratioTest.getDifferentiallyExpressed(expData, "8h", "0h", 1.2f));
        System.out.println(upRegulated.size() + " up-regulated");
        
        // The same union is built with the DOWN_REGULATED tests, and only its size is printed.
        Set<String> downRegulated = CollectionUtil.getUnion(ttaDown.getDifferentiallyExpressed(expData, "8h", "0h", 0.005f), ratioTestDown.getDifferentiallyExpressed(expData, "8h", "0h", 1.2f));
        System.out.println(downRegulated.size() + " down-regulated");
        
        TargetScanParser tsp = new TargetScanParser();
        MiRNATargetDB targetscan = tsp.loadTargetScan5ConservedPredictions(TaxonomyUniverse.getMouse(), getRoot() + "interactions/mmu/miRNA/TargetScan5/", false, true, domain, 0.3f);
        
        Map<String, Collection<String>> mirSets = new HashMap<String, Collection<String>>();
        // Each miRNA family from the predictions becomes its own singleton set, so it is tested
        // alone.
        for (String mir : targetscan.getMiRNAs()) {
            mirSets.put(mir, Collections.singleton(mir));
        }
        
        // Two families are also tested together as one set under a shared name.
        mirSets.put("Extended family", Arrays.asList("miR-503", "miR-15/16/195/424/497"));
        
        Map<String, Collection<String>> targetSets = new HashMap<String, Collection<String>>();
        targetSets.put("1", upRegulated);

        // Enrichment is measured for the single target set keyed "1", with the collapsed matrix's
        // probe IDs as background, looking for over-representation.
        MiRNATargetEnrichment mte = new MiRNATargetEnrichment(targetscan, mirSets, targetSets, 5, expData.getProbeIdsSet(), domain, 3, 0, true, MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED);
        
        mte.operate();
        
        BufferedWriter bw = OutputUtilities.openOutput("W:\\analyst\\project\\enrichment_results.txt");
        AbstractList<MiRNATargetEnrichmentResult> results = mte.getResults();
        for (MiRNATargetEnrichmentResult res : results) {
            // Writes one tab-separated line per result: miRNA set, p-value, hypergeometric value,
            // actual count, enrichment, total targeted targets and target symbols.
            bw.write(res.getMiRNASet() + "\t" + res.getPvalue() + "\t" + res.getHyperP() + "\t" + res.getActualCount() + "\t" + res.getEnrichment() + "\t" + res.getTotalTargetedTargets()+ "\t" + res.getTargetSymbols() + "\n");
        }
        
        bw.close();
        
        // The up-regulated IDs go to a separate file after the results writer has been closed.
        OutputUtilities.writeIds(upRegulated, "W:\\analyst\\project\\GSE14829.selected.txt");
    }
    
    public final static void main(String[] args) throws IOException {
        CellCycleMirnaAnalysis script = new CellCycleMirnaAnalysis();
        script.operate();

    }
}
