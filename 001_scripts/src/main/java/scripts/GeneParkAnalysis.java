/*
 * Analyzes microarray gene-expression data for samples grouped by clinical class and PINK1
 * genotype. operate loads an averaged probe matrix, maps probes to gene IDs, labels each condition
 * from a sample sheet, and calls annotateDifferences, which tests the patient groups against
 * controls, turns the hits into modules and writes the top probes to an HTML table through
 * writeGeneSet. operate then reorders conditions into hand-picked clusters and opens a viewer.
 * averageFile builds an averaged matrix, one column per sample code. operate1009 runs a separate
 * IPD versus CONTROL comparison. writeGeneSet reads the domain field, which only operate sets;
 * main calls only operate1009.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A script for analyzing expression data from the GenePark files.
 *
 */
public class GeneParkAnalysis extends ScriptBase {

    Species species = null;
    /**
     * Gene database used for names and descriptions. It is null until operate assigns it, so
     * writeGeneSet needs operate to have run first whenever a probe has a gene ID.
     */
    NCBIGeneDB domain = null;

    public void operate() throws IOException {

        this.species = TaxonomyUniverse.getHuman();
        this.domain = loadHSADomain(species);
        // One gene ID per probe set. This map is used both for labelling rows and for turning
        // probe sets into gene-level modules.
        Map<String,String> conv =
                StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_PLUS_2,
                        IdentifierType.ENTREZ_GENE);
        // A probe set can map to several RefSeq accessions, so this map holds sets. writeGeneSet
        // links every one of them.
        Map<String,Set<String>> convRefSeq =
                StandardIdentifierConversions.getMultiConversion(species, IdentifierType.AFFYMETRIX_HG_U133_PLUS_2,
                        IdentifierType.REFSEQ);

        ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple(getRoot() + "expression/hsa/GENEPARK/Data/GenePark2008_averaged.uncollapsed.quantile.txt.gz", expData, true,
                MissingValueEstimator.EstimationMethod.NO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
        // Existing symbols are replaced by gene IDs from conv. Rows keep gene IDs as symbols until
        // obtainSymbols(domain) swaps in gene names further down.
        expData.clearSymbols();
        expData.obtainSymbols(conv);

        // No copy is made: filteredData, collapsedData and expData all refer to one matrix, so
        // normalizing or labelling through any of these names changes all three.
        ExtendedDataMatrix filteredData = expData;
        ExtendedDataMatrix collapsedData = filteredData;

        MatrixDataNormalizer mdn = new MatrixDataNormalizer(collapsedData);
        // Later code treats the values as base-2 logs: writeGeneSet raises 2 to the averages and
        // differences to report them on the linear scale.
        mdn.normalizeLog();

        // Annotate the file
        String[][] annot = OutputUtilities.readStringTable(getRoot() + "expression/hsa/GENEPARK/Data/GeneParkSamplesDescUnified_AB_Doe.txt.gz", true, OutputUtilities.CompressionType.GZIP);
        // These arrays are indexed by condition position in the matrix. A condition with no
        // matching sheet row keeps null in every array.
        String[] classes = new String[filteredData.sizeConditions()];
        String[] genetic = new String[filteredData.sizeConditions()];
        String[] combined = new String[filteredData.sizeConditions()];
        TreeSet<String> combinedSet = new TreeSet<String>();
        for (int k=0;k < annot.length;k++) {
            // Column 4 of the sheet holds the sample code that is matched against condition
            // titles. Rows without that column, or with an empty code, are skipped.
            if (annot[k].length < 5) { continue; }
            String code = annot[k][4];
            if (code.equals("")) { continue; }
            int ind = collapsedData.getConditionIndex(code);
            // A code that names no condition in the matrix is ignored instead of failing.
            if (ind == -1) { continue; }
            if (annot[k].length >= 6) {
                classes[ind] = annot[k][5];
            }
            if (annot[k].length >= 7) {
                genetic[ind] = annot[k][6];
            }
            // Builds the class|genotype label. For example, "PD" and "PINK1 hom" give "PD|PINK1
            // hom". If the sheet row lacks column 5 or 6, the missing part is concatenated as
            // "null".
            combined[ind] = classes[ind] + "|" + genetic[ind];
            combinedSet.add(combined[ind]);
        }
        collapsedData.addConditionSeriesList("Class", classes);
        collapsedData.addConditionSeriesList("Genetic", genetic);
        collapsedData.addConditionSeriesList("Combined", combined);
        filteredData.addConditionSeriesList("Class", classes);
        filteredData.addConditionSeriesList("Genetic", genetic);
        filteredData.addConditionSeriesList("Combined", combined);
        expData.addConditionSeriesList("Class", classes);
        expData.addConditionSeriesList("Genetic", genetic);
        expData.addConditionSeriesList("Combined", combined);

        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(collapsedData);
        // Makes getIndices resolve the combined labels. Each label is printed with the number of
        // conditions carrying it, so empty groups are visible before testing.
        collapsedData.setActiveSeriesList("Combined");
        for (String ser: combinedSet) {
            System.out.println(ser + " (" + mda.getIndices(ser).length + ")");
        }


        ModuleSet es = new ModuleSet();
        InteractionMap im = new InteractionMap("-");
        // Enrichment background: the gene IDs of every probe in the matrix, translated through
        // conv.
        Set<String> bgSet = TranslationUtilities.translate(collapsedData.getProbeIdsSet(), conv);

        AnnotationDBManager paths = initHumanAnnotations(domain);

        PreloadIDTranslator trans = new PreloadIDTranslator(conv);
        ModuleSet smClickProbes = new ModuleSet("-");
        ModuleSet smClick = new ModuleSet("CLICK1");
        for (Module is: smClickProbes.getModules()) {
            smClick.addModule(new Module(is.getTitle(), im, im.getOrAddInteractors(trans.translate(is.getNodeIdentifiers()).values())));
        }

        MatrixDataNormalizer mdnSelf = new MatrixDataNormalizer(collapsedData);
        // annotateDifferences fills smClickProbes with up/down modules and writes the HTML table.
        // Enrichment is computed only after that, so it covers those modules. Symbols are switched
        // to gene names only after the tests have run.
        annotateDifferences(collapsedData, smClickProbes, im, conv, convRefSeq);
        smClickProbes.computeEnrichments(paths, bgSet);
        im.obtainSymbols(domain);
        collapsedData.obtainSymbols(domain);

        // Build manual clusters
        ArrayList<String> pink = new ArrayList<String>(Arrays.asList(
            new String[] {"L2123", "L2128", "L2149", "L2151", "L2121", "L2127", "L2122", "L2124", "L2126", "L2125", "L2130", "L2150", "L2153" }));
        ArrayList<String> nmf = new ArrayList<String>(Arrays.asList(
            new String[] { "L2131", "L2132", "L2133", "L2134", "L2135" }));
        ArrayList<String> other = new ArrayList<String>(Arrays.asList(
            new String[] { "L2190" }));
        // Cluster number per condition: 1 for pink, 2 for nmf, 3 for other, 4 for everything else.
        // Sorting by these numbers groups the conditions in that order.
        int[] numbers = new int[expData.sizeConditions()];
        for (int k=0;k < expData.sizeConditions();k++) {
            String cond = expData.getConditionTitle(k);
            if (pink.contains(cond)) {
                numbers[k] = 1;
            } else if (nmf.contains(cond)) {
                numbers[k] = 2;
            } else if (other.contains(cond)) {
                numbers[k] = 3;
            } else {
                numbers[k] = 4;
            }
        }
        // Sanity check: are all pink conditions included?
        TreeSet<String> conds = new TreeSet<String>(Arrays.asList(expData.getConditionTitles()));
        for (String p: pink) {
            if (!conds.contains(p)) {
                throw new IllegalStateException("Can't find " + p);
            }
        }
        // The ranks are used as the new column order, putting cluster 1 conditions first and
        // cluster 4 last. standardize is applied to the reordered copy only.
        int[] condRanks = VecCalc.sortWithRanks(numbers);
        MatrixDataFilter mdf = new MatrixDataFilter();
        ExtendedDataMatrix reordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        mdf.reorderConditions(expData, reordered, condRanks);
        standardize(reordered);
        // Series bounds come from the list sizes. With 13 pink, 5 nmf and 1 other, the bounds are
        // 0–13, 13–18 and 18–19. The cluster-4 conditions get no series.
        reordered.setConditionSeries(0, pink.size(), "A1: PINK1 family carriers");
        reordered.setConditionSeries(pink.size(), pink.size() + nmf.size(), "A2: PINK1 family nmf");
        reordered.setConditionSeries(pink.size() + nmf.size(), pink.size() + nmf.size() + other.size(), "A3: ?");

        MatrixCollapsor collapsor = new MatrixCollapsor();
        // Gene-level view: rows of the reordered matrix are collapsed by symbol and added to the
        // viewer beside the probe-level matrix.
        ExtendedDataMatrix collapsed = collapsor.collapseBySymbol(reordered);
        collapsed.setName("Collapsed");

        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { smClickProbes }, im, reordered, species, domain, paths, null, null, bgSet);
        applic.addMatrixData(collapsed);
        applic.startViewer();
    }

    /**
     * Adds modules of probes and genes that are differentially expressed
     * between the PINK1 groups and the controls, and writes the top ones to an HTML table.
     * @param expData
     * @param sm
     * @param im
     * @param conv
     * @param convRefSeq
     * @throws IOException
     */
    public void annotateDifferences(ExtendedDataMatrix expData, ModuleSet sm, InteractionMap im, Map<String,String> conv, Map<String,Set<String>> convRefSeq) throws IOException {
        // Two comparisons, both against "Control|nmf". The first uses the four affected PINK1
        // groups; the second also adds unaffected heterozygous carriers. Each label must match a
        // Combined label built in operate.
        String[] serLists = { "Combined", "Combined" };
        String[][] sers = {
            new String[] { "EOPD|PINK1 hom", "PD possible|PINK1 het", "PD probable|PINK1 het", "PD|PINK1 hom" },
            new String[] { "EOPD|PINK1 hom", "PD possible|PINK1 het", "PD probable|PINK1 het", "PD|PINK1 hom", "unaffected|PINK1 het" }
        };
        String[][] controlSers = {
            new String[] { "Control|nmf" },
            new String[] { "Control|nmf" }
        };
        // The t-tests use FDR at 0.05 and the difference tests a threshold of 0.585, both
        // one-sided. A probe counts as up or down only if it passes both tests in the same
        // direction.
        TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
        TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
        TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.DIFFERENCE, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
        TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.DIFFERENCE, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);

        // Written to ttest_top.htm in the working directory. Rows from both comparisons go into
        // one table, which is closed after the loop.
        BufferedWriter bw = OutputUtilities.openOutput("ttest_top.htm");
        bw.write("<TABLE>\n");
        bw.write("<TH>Comparison</TH><TH>Direction</TH><TH>Probe</TH><TH>EntrezGene</TH><TH>RefSeq</TH><TH>Symbol</TH><TH>Description</TH><TH>T-test p-value</TH><TH>Ratio</TH><TH>Control average</TH><TH>EOPD hom average</TH><TH>PD possible|PINK1 het average</TH><TH>PD probable | PINK1 het average</TH><TH>PD PINK1 hom average</TH><TH>Unaffected PINK1 avearge</TH>\n");

        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);

        for (int k=0;k < sers.length;k++) {
            String[] ser = sers[k];
            String[] controlSer = controlSers[k];
            // getDifferentiallyExpressed and getIndices look up the group labels in the active
            // series list, so it must be set before testing.
            expData.setActiveSeriesList(serLists[k]);
            expData.getConditionSeries();
            Collection<String> up =
                CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, ser, controlSer, 0.05f), 
                        ratioUp.getDifferentiallyExpressed(expData, ser, controlSer, 0.585f));
            Collection<String> down =
                CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, ser, controlSer, 0.05f), 
                        ratioDown.getDifferentiallyExpressed(expData, ser, controlSer, 0.585f));
            // Label with group sizes, e.g. "[EOPD|PINK1 hom, ...](n) vs [Control|nmf](m)", where n
            // and m are the condition counts found. It is reused as a table cell and as a module
            // title.
            String compName = Arrays.asList(ser) + "(" + mda.getIndices(ser).length + ") vs " + Arrays.asList(controlSer) + "(" + mda.getIndices(controlSer).length + ")";
            // writeGeneSet reads p-values and differences from the analysis passed in, which has
            // just been run on this same comparison.
            if (!up.isEmpty()) { writeGeneSet(bw, compName, "Up", up, expData, conv, convRefSeq, ttaUp); }
            if (!down.isEmpty()) { writeGeneSet(bw, compName, "Down", down, expData, conv, convRefSeq, ttaDown); }
            // Four modules per comparison: gene-level sets via conv (probes without a gene ID drop
            // out) and probe-level sets. Empty sets still produce modules.
            sm.addModule(new Module("Up " + compName, im, im.getOrAddInteractors(TranslationUtilities.translate(up, conv))));
            sm.addModule(new Module("Down " + compName, im, im.getOrAddInteractors(TranslationUtilities.translate(down, conv))));
            sm.addModule(new Module("Up probes" + compName, im, im.getOrAddInteractors(up)));
            sm.addModule(new Module("Down probes" + compName, im, im.getOrAddInteractors(down)));
        }
        // Two fixed probe lists are added as modules after the comparisons, independent of the
        // test results.
        sm.addModule(new Module("Validated", im, im.getOrAddInteractors(Arrays.asList(new String[] { "211833_s_at", "201805_at", "202004_x_at", "201491_at" }))));
        sm.addModule(new Module("Failed", im, im.getOrAddInteractors(Arrays.asList(new String[] { "242550_at", "244515_at", "241869_at", "201673_s_at", "218367_x_at", "211833_s_at" }))));

        bw.write("</TABLE>\n");
        bw.close();
    }

    /**
     * Writes up to 40 HTML rows for one direction of one comparison. Each row gives the probe's
     * gene ID, RefSeq accessions, name, description, p-value, linear-scale difference and
     * per-group averages. Probes are ordered by the p-values held in tta.
     */
    public void writeGeneSet(BufferedWriter bw, String compName, String dir, Collection<String> set, 
            ExtendedDataMatrix expData, Map<String,String> conv, Map<String,Set<String>> convRefSeq,
            TTestAnalysis tta) throws IOException {
        expData.setActiveSeriesList("Combined");
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
        // Average of each group for every probe, indexed by probe position. A label missing from
        // the Combined series has no conditions to average.
        float[] avEOPD = mda.getAverageColumn("EOPD|PINK1 hom");
        float[] avPDpossible = mda.getAverageColumn("PD possible|PINK1 het");
        float[] avPDprobable = mda.getAverageColumn("PD probable|PINK1 het");
        float[] avPDhom = mda.getAverageColumn("PD|PINK1 hom");
        float[] avUnaffectd = mda.getAverageColumn("unaffected|PINK1 het");
        float[] avControl = mda.getAverageColumn("Control|nmf");
        float[] pvals = new float[set.size()];
        String[] probes = new String[set.size()];
        int[] inds = new int[set.size()];
        int count = 0;
        // pvals, probes and inds stay aligned by count, so the same rank selects the matching
        // entry in each of the three arrays.
        for (String id: set) {
            int ind = expData.getProbeIndex(id);
            pvals[count] = (float) tta.getPValues()[ind];
            probes[count] = id;
            inds[count] = ind;
            count++;
        }
        // The returned array is read as a visiting order: ranks[l] gives the position of the l-th
        // entry to write.
        int[] ranks = VecCalc.sortWithRanks(pvals);
        // Caps output at 40 rows. For a set of 12 probes, all 12 are written.
        for (int l=0;l < Math.min(40, set.size());l++) {
            String name = "";
            String desc = "";
            // A probe with no gene ID gets an empty ID cell and no name. A gene ID missing from
            // domain leaves name and description empty.
            String geneid = conv.get(probes[ranks[l]]);
            if (geneid != null) {
                GeneDBEntry vue = domain.getEntry(geneid);
                if (vue != null) {
                    name = vue.getName();
                    desc = vue.getDescription();
                }
            } else {
                geneid = "";
            }
            String refSeqStr = "";
            // Probes absent from convRefSeq get an empty RefSeq cell. Otherwise each accession is
            // written as its own link, separated by spaces.
            if (convRefSeq.containsKey(probes[ranks[l]])) {
                for (String refseq: convRefSeq.get(probes[ranks[l]])) {
                    refSeqStr += "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=nuccore&id=" + refseq + "\">" + refseq + "</a> ";
                }
            }
            // Row index into the matrix-wide arrays (differences and group averages), as opposed
            // to the position within this set.
            int probeInd = inds[ranks[l]];
            // Every numeric value except the p-value is raised to the power 2. For example, a log
            // difference of 1 is shown as 2.0.
            bw.write("<TR><TD>" + compName + "</TD>\t" +
                    "<TD>" + dir + "</TD>\t" +
                    "<TD><A href=\"https://www.affymetrix.com/LinkServlet??array=U133&probeset=" + probes[ranks[l]] + "\">" + probes[ranks[l]] + "</A></TD>\t" +
                    "<TD><A href=\"http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + geneid + "\">" + geneid + "</A></TD>\t" +
                    "<TD>" + refSeqStr + "</TD>\t" +
                    "<TD>" + name + "</TD>\t" +
                    "<TD>" + desc + "</TD>\t" +
                    "<TD>" + pvals[l] + "</TD>\t" +
                    "<TD>" + Math.pow(2.0, tta.getDifferences()[probeInd]) + "</TD>\t" +
                    "<TD>" + Math.pow(2.0, avControl[probeInd]) + "</TD>\t" +
                    "<TD>" + Math.pow(2.0, avEOPD[probeInd]) + "</TD>\t" +
                    "<TD>" + Math.pow(2.0, avPDpossible[probeInd]) + "</TD>\t" +
                    "<TD>" + Math.pow(2.0, avPDprobable[probeInd]) + "</TD>\t" +
                    "<TD>" + Math.pow(2.0, avPDhom[probeInd]) + "</TD>\t" +
                    "<TD>" + Math.pow(2.0, avUnaffectd[probeInd]) + "</TD></TR>\n");
        }
    }

    /**
     * Builds a matrix with one column per sample code, each the average of the raw conditions
     * carrying that code, and writes it as a text file.
     */
    public void averageFile() throws IOException {
        String[][] table = OutputUtilities.readStringTable(getRoot() + "expression/hsa/GENEPARK/Data/GeneParkSamplesDescUnified_AB_Doe.txt.gz", true, OutputUtilities.CompressionType.GZIP);
        ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple(getRoot() + "expression/hsa/GENEPARK/Data/GenePark2008_LABELED2.txt", expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        String[] codes = new String[expData.sizeConditions()];
        for (int k=0;k < table.length;k++) {
            // Sheet rows are matched by column 0 plus a fixed file-name suffix. Rows that are
            // blank, unmatched or shorter than five columns are skipped, and those conditions keep
            // a null code.
            if (table[k][0].trim().equals("")) { continue; }
            int ind = expData.getConditionIndex(table[k][0] + "_(HG-U133_Plus_2).CEL");
            if (ind == -1) { continue; }
            if (table[k].length < 5) { continue; }
            codes[ind] = table[k][4];
        }
        int nonNullCodes = 0;
        for (int k=0;k < codes.length;k++) {
            if (codes[k] != null) { nonNullCodes++; }
            System.out.println(expData.getConditionTitle(k) + " " + codes[k]);
        }
        // Prints how many conditions received a code, e.g. "40/44 non-null codes", so unmatched
        // samples can be spotted.
        System.out.println(nonNullCodes + "/" + expData.sizeConditions() + " non-null codes");
        // Average by type
        expData.setConditionSeries(codes);
        TreeSet<String> codeSet = new TreeSet<String>();
        for (String code: codes) {
            if (code != null) {    
                codeSet.add(code);
            }
        }
        // A TreeSet both removes duplicate codes and sorts them. For example, codes L2122, L2121,
        // L2121 give two columns, L2121 then L2122.
        String[] codeArr = new String[codeSet.size()];
        codeSet.toArray(codeArr);
        float[][] avs = new float[codeArr.length][];
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
        for (int k=0;k < codeArr.length;k++) {
            avs[k] = mda.getAverageColumn(codeArr[k]);
        }
        ExtendedDataMatrix avData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        avData.setConditionTitles(codeArr);
        // Each probe keeps its ID and symbol. Its new profile takes one average per code, in the
        // sorted code order.
        for (int k=0;k < expData.sizeProbes();k++) {
            float[] newProf = new float[codeArr.length];
            for (int j=0;j < newProf.length;j++) {
                newProf[j] = avs[j][k];
            }
            avData.addRow(expData.getProbeId(k), expData.getSymbol(k), newProf);
        }
        writeDataTextFile(getRoot() + "expression/hsa/GENEPARK/Data/GenePark2008_averaged.txt", avData);
    }

    /**
     * Compares IPD with CONTROL conditions, splits the passing probes into up and down sets at
     * probe and gene level, computes enrichments and opens a viewer.
     */
    public void operate1009() throws IOException {

        // When true, the method only builds processed.txt from the raw set and returns. When
        // false, it loads that file, which must already exist.
        boolean prepareData = false;

        ExtendedDataMatrix newMat = null;
        if (prepareData) {
            ExtendedDataMatrix fullMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
            loadDataSimple(getRoot() + "expression/hsa/GENEPARK/analysis_sets/set1/set1.tsv", fullMat, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);

            Set<String> conds = new HashSet<String>();
            for (String cond: fullMat.getConditionTitles()) {
                // Keeps conditions whose title starts with "Neuro" and is longer than five
                // characters, so a title of exactly "Neuro" is dropped.
                if (cond.length() > 5 && cond.substring(0,5).equals("Neuro")) {
                    conds.add(cond);
                }
            }

            MatrixDataFilter mdf = new MatrixDataFilter();
            mdf.setConditionFilter(conds);
            newMat = mdf.filter(fullMat);
            MatrixDataNormalizer mdn = new MatrixDataNormalizer(newMat);
            // Clamps values to log2 bounds: log2(10) ≈ 3.32 and log2(300000) ≈ 18.19.
            mdn.setFloorCeiling((float)(Math.log(10) / Math.log(2)), (float)(Math.log(300000.0) / Math.log(2)));
            // The values filter then keeps or drops rows by their max–min spread against 1.0, and
            // the filtered matrix replaces newMat before writing.
            MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
                    PatternDescriptorType.MAX_MIN_DIFFERENCE, 1.0f, 3);
            newMat = mdvf.filter(newMat);
            writeDataTextFile(getRoot() + "expression/hsa/GENEPARK/analysis_sets/set1/processed.txt", newMat, true);
            // In prepare mode the analysis below never runs.
            return;
        } else {
            newMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
            loadDataSimple(getRoot() + "expression/hsa/GENEPARK/analysis_sets/set1/processed.txt", newMat, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        }

        // Differential analysis with t-test and naive ratio
        TTestAnalysis ttaDiff = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        TTestAnalysis ratioDiff = new TTestAnalysis(TTestAnalysis.StatisticalTest.DIFFERENCE, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        // The t-test uses FDR at 0.1. The difference test is uncorrected, with threshold log2(1.2)
        // ≈ 0.263, i.e. a 1.2-fold change. A probe must pass both.
        AbstractList<String> diffGenes = ttaDiff.getDifferentiallyExpressed(newMat, "IPD", "CONTROL", 0.1f);
        AbstractList<String> ratioGenes = ratioDiff.getDifferentiallyExpressed(newMat, "IPD", "CONTROL", (float)(Math.log(1.2f)/Math.log(2.0)));
        Set<String> passProbes = CollectionUtil.getOverlap(diffGenes, ratioGenes);
        System.out.println(CollectionUtil.sizeOverlap(diffGenes, ratioGenes) + " diff. genes");

        // Analyze
        Species human = TaxonomyUniverse.getHuman();
        NCBIGeneDB domain = loadHSADomain(human);
        AnnotationDBManager paths = initHumanAnnotations(domain);
        InteractionMap im = new InteractionMap("-");
        Map<String,String> conv =
            StandardIdentifierConversions.getConversion(human, IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, IdentifierType.ENTREZ_GENE);
        newMat.obtainSymbols(conv);
        // When several probes share a symbol, the collapsed row comes from the highest condition
        // value.
        MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
        ExtendedDataMatrix collapsedMat = collapse.collapseBySymbol(newMat);
        // The background is the collapsed matrix's probe IDs, one per symbol, rather than every
        // probe in newMat.
        Set<String> bgSet = collapsedMat.getProbeIdsSet();

        ModuleSet sm = new ModuleSet();
        Set<String> upProbes = new HashSet<String>();
        Set<String> downProbes = new HashSet<String>();
        Set<String> upGenes = new HashSet<String>();
        Set<String> downGenes = new HashSet<String>();
        for (String probe: passProbes) {
            String gene = conv.get(probe);
            int ind = newMat.getProbeIndex(probe);
            float score = ratioDiff.getScores()[ind];
            // Direction comes from the sign of the difference score. A score of exactly zero is
            // counted as down. Probes with no gene ID go only into the probe sets.
            if (score > 0.0f) {
                upProbes.add(probe);
                if (gene != null) {
                    upGenes.add(gene);
                }
            } else {
                downProbes.add(probe);
                if (gene != null) {
                    downGenes.add(gene);
                }
            }
        }
        
        sm.addModule(new Module("Up probes", im, im.getOrAddInteractors(upProbes)));
        sm.addModule(new Module("Down probes", im, im.getOrAddInteractors(downProbes)));
        sm.addModule(new Module("Up genes", im, im.getOrAddInteractors(upGenes)));
        sm.addModule(new Module("Down genes", im, im.getOrAddInteractors(downGenes)));
        // Enrichments are computed after all four modules are added, against the collapsed
        // background.
        sm.computeEnrichments(paths, bgSet);
        im.obtainSymbols(domain);
        newMat.setName("probe matrix");
        collapsedMat.setName("gene matrix");

        // The gene matrix is the main view and the probe matrix is added as a second one.
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, collapsedMat, human, domain, paths, null, null, bgSet);
        applic.addMatrixData(newMat);
        applic.startViewer();
    }

    /**
     * Runs only the IPD versus CONTROL analysis. operate and averageFile are not called here.
     */
    public static final void main(String[] args) throws IOException {
        GeneParkAnalysis script = new GeneParkAnalysis();
        script.operate1009();
    }

}
