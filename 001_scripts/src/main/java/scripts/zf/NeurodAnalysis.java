package scripts.zf;
import edu.mitetix.compbio.chipseq.GeneDivisions;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase {

    int relStart = 0;
    String[] motifNames = { "E-Box", "E-Box.CREB.", "CREBMouse", "CREBZF", "CREBAny",
            "GABPA", "Sp1" };

    /**
     * These patterns pair by index with motifNames, so both arrays must keep the same length and
     * order. Entry 1 matches the two motifs in either order.
     */
    String[] motifs = { "CA..TG",
            "CA..TG.*T.ACGT.A|T.ACGT.A.*CA..TG",
            "TGACGTCA",
            "TAACGTTA",
            "T.ACGT.A",
            "CGGAAGTG",
            "[C,T][C,T]T[C,T][C,T]T[C,T][C,T][C,T][C,T]|[A,G][A,G][A,G][A,G]A[A,G][A,G]A[A,G][A,G]" };

    public long tssDist = 500L;
    public long extendedDist = 5000L;

    // Takes the number after "_" in the last "|" token, subtracts 66 and maps it to a chromosome name (20 = X, 21 = Y)
    static StringManipulator mouseChrManip = new StringManipulator() {
        @Override
        public String manipulate(String inStr) {
            String[] toks1 = inStr.split("\\|");
            try {
                // Only a NumberFormatException yields null. A last token with no "_" throws
                // ArrayIndexOutOfBoundsException instead. Worked numbers: "x_67" gives 1, so
                // "chr1"; "x_86" gives 20, so "chrX"; "x_87" gives 21, so "chrY".
                int chrNum = Integer.parseInt(toks1[toks1.length - 1].split("_")[1]) - 66;
                if (chrNum == 20) return "chrX";
                if (chrNum == 21) return "chrY";
                return "chr" + chrNum;
            } catch (NumberFormatException exp) {
                return null;
            }
        }
    };

    public void prepareRefseq2Gene(Species species, String outFile) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = OutputUtilities.openInput(ScriptBase.getRoot() + "conversion/gene2refseq.gz", OutputUtilities.CompressionType.GZIP);

        // The first line is read and thrown away as the header.
        String line = br.readLine();
        String taxaTxt = species.getTaxaID() + "";

        while (true) {
            line = br.readLine();
            if (line == null) break;
            String[] toks = line.split("\t");
            if (toks.length == 0) continue;
            // Only rows whose first column equals the species taxon ID are kept.
            if (!toks[0].equals(taxaTxt)) continue;
            if (toks[3].equals("-")) continue;
            // The version suffix is cut from the key, so "NM_1.2" becomes "NM_1". When an
            // accession appears on several rows, the last row's gene wins.
            map.put(toks[3].split("\\.")[0], toks[1]);
        }
        br.close();

        OutputUtilities.writeConversionMap(map, outFile);
    }

    public static SimpleAnnotationDB loadPhenotypes() throws IOException {
        Map<String, String> zfin2gene = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "annotation/dre/zfin2ens60.txt", "\t", 1, 2);
        Map<String, String> geno2zfin = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "annotation/dre/genotype_features.txt", "\t", 1, 10);

        SimpleAnnotationDB phenoDB = new SimpleAnnotationDB("Phenotypes");

        for (String[] phenoRow : OutputUtilities.readStringTable(ScriptBase.getRoot() + "phenotypes/dre/phenotype.txt", true)) {
            // Rows whose genotype or ZFIN ID has no mapping are skipped. A gene can still gain
            // several sets from one row.
            String zfin = geno2zfin.get(phenoRow[0]);
            if (zfin == null) continue;
            String gene = zfin2gene.get(zfin);
            if (gene == null) continue;

            String startState = phenoRow[3];
            // Start and end states get a "State:" prefix. This keeps their keys apart from the
            // structure terms in columns 7 and 9, which share the same database.
            if (!startState.equals("Unknown")) {
                startState = "State:" + startState;
                if (!phenoDB.containsAnnotation(startState)) phenoDB.addAnnotationSet(new SimpleAnnotationSet(startState, startState));
                phenoDB.getAnnotationSet(startState).addGene(gene);
            }

            String endState = phenoRow[5];
            if (!endState.equals("Unknown")) {
                endState = "State:" + endState;
                if (!phenoDB.containsAnnotation(endState)) phenoDB.addAnnotationSet(new SimpleAnnotationSet(endState, endState));
                phenoDB.getAnnotationSet(endState).addGene(gene);
            }

            String affected1 = phenoRow[7];
            if (!affected1.equals("Unknown")) {
                // Columns 7 and 9 share one key space, so a term found in either column feeds a
                // single set.
                if (!phenoDB.containsAnnotation(affected1)) phenoDB.addAnnotationSet(new SimpleAnnotationSet(affected1, affected1));
                phenoDB.getAnnotationSet(affected1).addGene(gene);
            }

            String affected2 = phenoRow[9];
            if (!affected2.equals("Unknown")) {
                if (!phenoDB.containsAnnotation(affected2)) phenoDB.addAnnotationSet(new SimpleAnnotationSet(affected2, affected2));
                phenoDB.getAnnotationSet(affected2).addGene(gene);
            }

            String keyword = phenoRow[11];
            if (!keyword.equals("Unknown")) {
                if (!phenoDB.containsAnnotation(keyword)) phenoDB.addAnnotationSet(new SimpleAnnotationSet(phenoRow[9], keyword));
                phenoDB.getAnnotationSet(keyword).addGene(gene);
            }

        }

        return phenoDB;
    }

    public SimpleAnnotationDB loadZFMirTargets(Map<String, String> refseq2gene) throws IOException {
        SimpleAnnotationDB db = new SimpleAnnotationDB("miRNA targets");
        for (String[] row : OutputUtilities.readStringTable("W:\\analyst\\zf\\datasets\\reports\\refseq_mirtargets.txt", false)) {
            String gene = refseq2gene.get(row[0]);
            if (gene == null) continue;
            // Get-or-create by the name in column 1. Rows whose ID has no gene mapping are
            // dropped.
            AnnotationSet as = db.getAnnotationSet(row[1]);
            if (as == null) {
                as = new SimpleAnnotationSet(row[1], row[1]);
                db.addAnnotationSet(as);
            }
            as.addGene(gene);
        }
        return db;
    }

    public static SimpleAnnotationDB loadExpression() throws IOException {
        Set<String> bgSet = new HashSet<String>();
        Map<String, String> zfin2gene = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "annotation/dre/zfin2ens60.txt", "\t", 1, 2);

        SimpleAnnotationDB db = new SimpleAnnotationDB("ZFIN Expression");
        for (String[] row : OutputUtilities.readStringTable(ScriptBase.getRoot() + "annotation/dre/wildtype-expression.txt", false)) {
            String gene = zfin2gene.get(row[0]);

            if (gene == null) continue;
            // The background holds every mapped gene in the file, whether or not it lands in a
            // set.
            bgSet.add(gene);

            AnnotationSet asStruct = db.getAnnotationSet(row[4]);
            if (asStruct == null) {
                asStruct = new SimpleAnnotationSet(row[4], row[4]);
                db.addAnnotationSet(asStruct);
            }
            asStruct.addGene(gene);

            // Each row feeds three sets. For the values "a", "b" and "c", the keys are "a", "b>c"
            // and "a|b>c".
            AnnotationSet asStartEnd = db.getAnnotationSet(row[5] + ">" + row[6]);
            if (asStartEnd == null) {
                asStartEnd = new SimpleAnnotationSet(row[5] + ">" + row[6], row[5] + ">" + row[6]);
                db.addAnnotationSet(asStartEnd);
            }
            asStartEnd.addGene(gene);

            AnnotationSet asAll = db.getAnnotationSet(row[4] + "|" + row[5] + ">" + row[6]);
            if (asAll == null) {
                asAll = new SimpleAnnotationSet(row[4] + "|" + row[5] + ">" + row[6], row[4] + "|" + row[5] + ">" + row[6]);
                db.addAnnotationSet(asAll);
            }
            asAll.addGene(gene);
        }
        db.setDBRelevantGenes(bgSet);
        return db;
    }

    public GeneDivisions loadAndConvert(String basis, Map<String, String> refseqToGene) throws IOException {
        GeneDivisions div = new GeneDivisions();
        // The five sections are read the same way as in loadDiv, but here IDs pass through
        // refseqToGene.
        div.core = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".core.txt"), refseqToGene);
        div.close = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".close.txt"), refseqToGene);
        div.extended = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".extended.txt"), refseqToGene);
        div.intron = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".intron.txt"), refseqToGene);
        div.exons = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".exon.txt"), refseqToGene);

        return div;
    }

    public GeneDivisions loadDiv(String basis) throws IOException {
        GeneDivisions div = new GeneDivisions();
        div.core = new HashSet<String>(OutputUtilities.readIds(basis + ".core.txt"));
        div.close = new HashSet<String>(OutputUtilities.readIds(basis + ".close.txt"));
        div.extended = new HashSet<String>(OutputUtilities.readIds(basis + ".extended.txt"));
        div.intron = new HashSet<String>(OutputUtilities.readIds(basis + ".intron.txt"));
        div.exons = new HashSet<String>(OutputUtilities.readIds(basis + ".exon.txt"));

        return div;
    }

    public void analyzeNeurodKO(ExtendedDataMatrix neuroDKOdata, Set<String> koUp, Set<String> koDown, double thres) {
        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        MatrixDataAnalyzer neuroKOMDA = new MatrixDataAnalyzer(neuroDKOdata);
        float[] neurodKOAv = neuroKOMDA.getAverageColumn(new int[] { 1, 2, 3 });
        // The labels must be set before the test, since the test selects the three "KO" columns by
        // name. The fourth column is left out as "NA".
        neuroDKOdata.setConditionSeries(new String[] { "KO", "KO", "KO", "NA" });
        Set<String> neuroDNADA = new HashSet<String>(tta.getSingleSampleDifferentiallyExpressed(neuroDKOdata, "KO", 0.1f));
        // Index i must follow the matrix probe order. A probe must pass the test and also have an
        // average above thres or below -thres. Values between the two go into neither set.
        for (int i = 0; i < neurodKOAv.length; i++) {
            String id = neuroDKOdata.getProbeId(i);
            if (neuroDNADA.contains(id)) {
                if (neurodKOAv[i] > thres) koUp.add(id);
                else
                    if (neurodKOAv[i] < -thres) koDown.add(id);
            }
        }
    }

    public void analyzeNeurodKOPineal(ExtendedDataMatrix neuroDKOdata, Set<String> koUp, Set<String> koDown, double thres) {
        TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
        TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);

        new MatrixDataAnalyzer(neuroDKOdata);
        // The six labels must match the column order: three knockout columns first, then three
        // wild-type.
        neuroDKOdata.setConditionSeries(new String[] { "KO", "KO", "KO", "WT", "WT", "WT" });

        Set<String> neuroDNUp = new HashSet<String>(ttaUp.getDifferentiallyExpressed(neuroDKOdata, "WT", "KO", 0.05f));

        Set<String> neuroDNDown = new HashSet<String>(ttaDown.getDifferentiallyExpressed(neuroDKOdata, "WT", "KO", 0.05f));

        for (int i = 0; i < ttaUp.getRatios().length; i++) {
            String id = neuroDKOdata.getProbeId(i);
            // The ratio is turned into log2 before the threshold check. For example, a ratio of 4
            // gives 2, which passes thres 1.
            if (neuroDNUp.contains(id) && Math.log(ttaUp.getRatios()[i]) / Math.log(2) > thres) koUp.add(id);
            else
                if (neuroDNDown.contains(id) && Math.log(ttaUp.getRatios()[i]) / Math.log(2) > thres) koDown.add(id);
        }
    }

    /**
     * Each factor is averaged over its own columns. Its up and down sets are filled on their own,
     * so a probe can sit in both factors' sets.
     */
    public void analyzePancTransfections(ExtendedDataMatrix neuroDdata, Set<String> neurogeninUp, Set<String> neurogeninDown, Set<String> neurod1Up,
            Set<String> neurod1Down, double thres) {
        MatrixDataAnalyzer neuroMDA = new MatrixDataAnalyzer(neuroDdata);
        float[] neurogeninAv = neuroMDA.getAverageColumn("neurogenin3");
        float[] neurodAv = neuroMDA.getAverageColumn("neuroD1");

        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        new HashSet<String>(tta.getSingleSampleDifferentiallyExpressed(neuroDdata, "neurogenin3", 0.1f));
        new HashSet<String>(tta.getSingleSampleDifferentiallyExpressed(neuroDdata, "neuroD1", 0.1f));
        for (int i = 0; i < neurogeninAv.length; i++) {
            String id = neuroDdata.getProbeId(i);
            // Up and down are mutually exclusive within one factor. With thres 1, an average of
            // 0.5 goes into neither set.
            if (neurogeninAv[i] > thres) neurogeninUp.add(id);
            else
                if (neurogeninAv[i] < -thres) neurogeninDown.add(id);
            if (neurodAv[i] > thres) neurod1Up.add(id);
            else
                if (neurodAv[i] < -thres) neurod1Down.add(id);
        }
    }

}
