package scripts.zf;
import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.chipseq.GeneDivisions;
import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.chipseq.PeakCollection.PeakOverlapType;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment.EnrichmentDirection;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichmentResult;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.interaction.view.InteractingSubsetDataViewer;
import edu.mitetix.compbio.interaction.view.NonSymmetricSimilarityMatrixDataViewer;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirSequenceDB;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.pathway.SimpleEnrichmentAnalysis;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.AlignmentBlocks;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.mirna.MiRNAFunctionByTargets;
import scripts.mirna.MiRNAUtilities;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * Helpers called here without a qualifier and not defined in this class, such as getRoot,
 * loadDataSimple, standardize, filterData, writeDataTextFile and loadDefaultDomain, come from
 * ScriptBase.
 */
public class NeurodAnalysis extends ScriptBase {

	/**
	 * Offset, within a peak's sequence string, at which the last window cut by extractAroundSummit
	 * begins; countMotifs adds it to match positions and extractTopPeaks subtracts it from summit
	 * offsets, so both depend on the order of calls (it starts at 0).
	 */
	int relStart=0;
    /**
     * Display names parallel to the motifs array: motifNames[k] labels motifs[k]. operateMouse
     * builds division file base names as "mNeurod." plus each name, so renaming an entry changes
     * which files are read.
     */
    String[] motifNames = { "E-Box", "E-Box.CREB.", "CREBMouse", "CREBZF", "CREBAny",
            "GABPA", "Sp1" };

    /**
     * Regular expressions in which "." stands for any base; the second entry uses alternation so
     * an E-box followed anywhere later by a T.ACGT.A site matches, and so does the reverse order;
     * the last entry matches either of two ten-character runs built from character classes.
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
                // Example: a last token "ab_70" gives 70 - 66 = 4 and returns "chr4"; a second
                // field that is not a number returns null, and callers such as reformatMouseBed
                // drop such rows.
                int chrNum = Integer.parseInt(toks1[toks1.length - 1].split("_")[1]) - 66;
                if (chrNum == 20) return "chrX";
                if (chrNum == 21) return "chrY";
                return "chr" + chrNum;
            } catch (NumberFormatException exp) {
                return null;
            }
        }
    };

    /**
     * Builds an RNA-accession-to-gene map for one species from the gzipped gene2refseq table and
     * writes it with writeConversionMap; later rows for the same accession overwrite earlier ones,
     * because HashMap.put replaces.
     */
    public void prepareRefseq2Gene(Species species, String outFile) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = OutputUtilities.openInput(ScriptBase.getRoot() + "conversion/gene2refseq.gz", OutputUtilities.CompressionType.GZIP);

        // The first readLine consumes the header, so the loop below starts at the first data row.
        String line = br.readLine();
        String taxaTxt = species.getTaxaID() + "";

        while (true) {
            line = br.readLine();
            if (line == null) break;
            String[] toks = line.split("\t");
            if (toks.length == 0) continue;
            if (!toks[0].equals(taxaTxt)) continue;
            // Column 0 holds the taxon id, column 1 the gene id and column 3 the RNA accession;
            // rows with "-" in place of an accession carry no mapping and are skipped.
            if (toks[3].equals("-")) continue;
            // The version suffix is dropped so that lookups by bare accession work: "NM_001234.2"
            // is stored as "NM_001234".
            map.put(toks[3].split("\\.")[0], toks[1]);
        }
        br.close();

        OutputUtilities.writeConversionMap(map, outFile);
    }

    /**
     * Builds a phenotype annotation database keyed by gene: genotype ids map to ZFIN ids (columns
     * 1 to 10 of the genotype table), and ZFIN ids map to genes; rows whose genotype or ZFIN id
     * has no mapping are skipped.
     */
    public static SimpleAnnotationDB loadPhenotypes() throws IOException {
        Map<String, String> zfin2gene = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "annotation/dre/zfin2ens60.txt", "\t", 1, 2);
        Map<String, String> geno2zfin = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "annotation/dre/genotype_features.txt", "\t", 1, 10);

        SimpleAnnotationDB phenoDB = new SimpleAnnotationDB("Phenotypes");

        for (String[] phenoRow : OutputUtilities.readStringTable(ScriptBase.getRoot() + "phenotypes/dre/phenotype.txt", true)) {
            String zfin = geno2zfin.get(phenoRow[0]);
            if (zfin == null) continue;
            String gene = zfin2gene.get(zfin);
            if (gene == null) continue;

            // Start and end states get a "State:" prefix so that a state term can never merge with
            // an affected-structure or keyword set of the same text; "Unknown" values add the gene
            // nowhere.
            String startState = phenoRow[3];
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

            // Columns 7, 9 and 11 are used by their raw text as set names; each set is created on
            // first use and the gene is added, so one phenotype row can place a gene in up to five
            // sets.
            String affected1 = phenoRow[7];
            if (!affected1.equals("Unknown")) {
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
                if (!phenoDB.containsAnnotation(keyword)) phenoDB.addAnnotationSet(new SimpleAnnotationSet(keyword, keyword));
                phenoDB.getAnnotationSet(keyword).addGene(gene);
            }

        }

        return phenoDB;
    }

    /**
     * Builds miRNA target sets from a two-column table (column 0 the RNA accession, column 1 the
     * set name); targets whose accession has no gene in refseq2gene are dropped, and each set is
     * created on first use.
     */
    public SimpleAnnotationDB loadZFMirTargets(Map<String, String> refseq2gene) throws IOException {
        SimpleAnnotationDB db = new SimpleAnnotationDB("miRNA targets");
        for (String[] row : OutputUtilities.readStringTable("W:\\analyst\\zf\\datasets\\reports\\refseq_mirtargets.txt", false)) {
            String gene = refseq2gene.get(row[0]);
            if (gene == null) continue;
            AnnotationSet as = db.getAnnotationSet(row[1]);
            if (as == null) {
                as = new SimpleAnnotationSet(row[1], row[1]);
                db.addAnnotationSet(as);
            }
            as.addGene(gene);
        }
        return db;
    }

    /**
     * Builds ZFIN expression sets: each mapped row adds its gene to a structure set (column 4), a
     * stage-range set "start>end" (columns 5 and 6), and a combined "structure|start>end" set.
     * Example: "retina" with stages A and B feeds "retina", "A>B" and "retina|A>B".
     */
    public static SimpleAnnotationDB loadExpression() throws IOException {
        Set<String> bgSet = new HashSet<String>();
        Map<String, String> zfin2gene = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "annotation/dre/zfin2ens60.txt", "\t", 1, 2);

        SimpleAnnotationDB db = new SimpleAnnotationDB("ZFIN Expression");
        for (String[] row : OutputUtilities.readStringTable(ScriptBase.getRoot() + "annotation/dre/wildtype-expression.txt", false)) {
            String gene = zfin2gene.get(row[0]);

            if (gene == null) continue;
            // Every gene with at least one mapped expression row enters bgSet; the DB's relevant
            // genes are set to it below, so enrichment backgrounds against this DB shrink to genes
            // that have any expression record.
            bgSet.add(gene);

            AnnotationSet asStruct = db.getAnnotationSet(row[4]);
            if (asStruct == null) {
                asStruct = new SimpleAnnotationSet(row[4], row[4]);
                db.addAnnotationSet(asStruct);
            }
            asStruct.addGene(gene);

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

    /**
     * Reads the five division lists written under one base name (suffixes .core, .close,
     * .extended, .intron and .exon) and translates each through the given map; operateMouse passes
     * an Ensembl-to-gene map here despite the parameter name.
     */
    public GeneDivisions loadAndConvert(String basis, Map<String, String> refseqToGene) throws IOException {
        GeneDivisions div = new GeneDivisions();
        div.core = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".core.txt"), refseqToGene);
        div.close = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".close.txt"), refseqToGene);
        div.extended = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".extended.txt"), refseqToGene);
        div.intron = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".intron.txt"), refseqToGene);
        div.exons = TranslationUtilities.translate(OutputUtilities.readIds(basis + ".exon.txt"), refseqToGene);

        return div;
    }

    /**
     * Same five files as loadAndConvert but without translation; wrapping each list in a HashSet
     * removes duplicate ids.
     */
    public GeneDivisions loadDiv(String basis) throws IOException {
        GeneDivisions div = new GeneDivisions();
        div.core = new HashSet<String>(OutputUtilities.readIds(basis + ".core.txt"));
        div.close = new HashSet<String>(OutputUtilities.readIds(basis + ".close.txt"));
        div.extended = new HashSet<String>(OutputUtilities.readIds(basis + ".extended.txt"));
        div.intron = new HashSet<String>(OutputUtilities.readIds(basis + ".intron.txt"));
        div.exons = new HashSet<String>(OutputUtilities.readIds(basis + ".exon.txt"));

        return div;
    }

    /**
     * Classifies knockout probes as up or down. A gene must pass a single-sample t-test (p < 0.1,
     * uncorrected) on the columns labelled KO, and then have an average over columns 0 to 2 beyond
     * ±thres; significant probes between the thresholds go into neither set.
     */
    public void analyzeNeurodKO(ExtendedDataMatrix neuroDKOdata, Set<String> koUp, Set<String> koDown, double thres) {
        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        MatrixDataAnalyzer neuroKOMDA = new MatrixDataAnalyzer(neuroDKOdata);
        // Average index i matches probe index i of the matrix, which is why the loop below uses
        // getProbeId(i) with the same index.
        float[] neurodKOAv = neuroKOMDA.getAverageColumn(new int[] { 0, 1, 2 });
        // The condition series is set on the caller's matrix, so it stays labelled after the call;
        // the t-test groups its columns by these labels, with the first three as KO and the fourth
        // as NA.
        neuroDKOdata.setConditionSeries(new String[] { "KO", "KO", "KO", "NA" });
        Set<String> neuroDNADA = new HashSet<String>(tta.getSingleSampleDifferentiallyExpressed(neuroDKOdata, "KO", 0.1f));
        for (int i = 0; i < neurodKOAv.length; i++) {
            String id = neuroDKOdata.getProbeId(i);
            if (neuroDNADA.contains(id)) {
                // With operateMouse's thres = log2(1.5) ≈ 0.585, a significant probe averaging 0.7
                // goes to koUp and one averaging -0.9 goes to koDown.
                if (neurodKOAv[i] > thres) koUp.add(id);
                else
                    if (neurodKOAv[i] < -thres) koDown.add(id);
            }
        }
    }

    /**
     * Pineal knockout variant with three KO and three WT columns: two one-sided t-tests (p < 0.05,
     * uncorrected) pick the candidates, and the log2 of the per-probe ratio must also pass ±thres.
     */
    public void analyzeNeurodKOPineal(ExtendedDataMatrix neuroDKOdata, Set<String> koUp, Set<String> koDown, double thres) {
        TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
        TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);

        new MatrixDataAnalyzer(neuroDKOdata);
        neuroDKOdata.setConditionSeries(new String[] { "KO", "KO", "KO", "WT", "WT", "WT" });

        Set<String> neuroDNUp = new HashSet<String>(ttaUp.getDifferentiallyExpressed(neuroDKOdata, "WT", "KO", 0.05f));

        Set<String> neuroDNDown = new HashSet<String>(ttaDown.getDifferentiallyExpressed(neuroDKOdata, "WT", "KO", 0.05f));

        for (int i = 0; i < ttaUp.getRatios().length; i++) {
            String id = neuroDKOdata.getProbeId(i);
            // Both branches take the ratio from ttaUp, which the up test fills. Example with thres
            // = log2(1.4) ≈ 0.485: a ratio of 1.5 gives log2 0.585 and is kept as up if the probe
            // is in neuroDNUp, while a ratio of 0.6 gives -0.737 and is kept as down if in
            // neuroDNDown.
            if (neuroDNUp.contains(id) && Math.log(ttaUp.getRatios()[i]) / Math.log(2) > thres) koUp.add(id);
            else
                if (neuroDNDown.contains(id) && Math.log(ttaUp.getRatios()[i]) / Math.log(2) < -thres) koDown.add(id);
        }
    }

    /**
     * Splits probes of the pancreatic transfection matrix by the averages of the columns in the
     * "neurogenin3" and "neuroD1" series. A probe joins the up set when its average exceeds thres
     * and the down set when it is below -thres, independently for the two factors.
     */
    public void analyzePancTransfections(ExtendedDataMatrix neuroDdata, Set<String> neurogeninUp, Set<String> neurogeninDown, Set<String> neurod1Up,
            Set<String> neurod1Down, double thres) {
        MatrixDataAnalyzer neuroMDA = new MatrixDataAnalyzer(neuroDdata);
        // getAverageColumn with a series name averages the columns in that series, giving one
        // value per probe in probe order.
        float[] neurogeninAv = neuroMDA.getAverageColumn("neurogenin3");
        float[] neurodAv = neuroMDA.getAverageColumn("neuroD1");

        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        new HashSet<String>(tta.getSingleSampleDifferentiallyExpressed(neuroDdata, "neurogenin3", 0.1f));
        new HashSet<String>(tta.getSingleSampleDifferentiallyExpressed(neuroDdata, "neuroD1", 0.1f));
        for (int i = 0; i < neurogeninAv.length; i++) {
            String id = neuroDdata.getProbeId(i);
            if (neurogeninAv[i] > thres) neurogeninUp.add(id);
            else
                if (neurogeninAv[i] < -thres) neurogeninDown.add(id);
            if (neurodAv[i] > thres) neurod1Up.add(id);
            else
                if (neurodAv[i] < -thres) neurod1Down.add(id);
        }
    }

	/**
	 * Mouse entry point: it builds gene-set modules from ChIP division lists, expression studies
	 * and zebrafish orthologs, turns each module set into an annotation database, computes
	 * enrichments against Gene-based, tissue, chromatin-mark and custom databases, writes tissue
	 * percentages and opens the interactive SubsetAnalyzer with all expression matrices.
	 */
	public void operateMouse() throws IOException {
		Species mouse = TaxonomyUniverse.getMouse();
		InteractionMap im = new InteractionMap("-");
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(mouse);
		// Load relevant datasets
		MatrixDataNormalizer mdn = null;

		AbstractList<ExtendedDataMatrix> neuralDatas = new ArrayList<ExtendedDataMatrix>();
		// processNeuralDatasets fills the list with six normalised, symbol-collapsed matrices;
		// they get domain symbols and join the viewer at the end of this method.
		processNeuralDatasets(neuralDatas);
		
		// A single averaging collapsor is reused for every matrix below that is collapsed to one
		// row per symbol.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/multi/mouse/geneatlas_MOE430_20090327.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		mdn = new MatrixDataNormalizer(expData);
		// Values are bounded to the 30..30000 range before series are averaged and before probes
		// are mapped to Entrez genes, so the averages see clamped values.
		mdn.setFloorCeiling(30, 30000);
		expData = AnalyzeTissueConservation.averageSeries(expData);
		expData.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MG430_2.0_Probe2EntrezGene.txt"));
		
		Map<String,String> ens2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/mm9.ens60.2gene.txt");
		
		Set<String> zfOrthologsBG = new HashSet<String>();
		// No gene-name files and thirteen transcript files, so index k of zfSets is the k-th file
		// in this array; modules below use indices 0, 1, 2 and 5 to 12. All orthologs are accepted
		// (not only one-to-one), ids are converted to mouse genes, and zfOrthologsBG collects
		// every mouse gene with a zebrafish ortholog.
		Set<String>[] zfSets = this.loadZFSetsInMouse(new String[0], new String[] { "W:\\researcher\\zf\\datasets\\reports\\dr.up_genes.txt", "W:\\researcher\\zf\\datasets\\reports\\dr.down_genes.txt", 
				"W:\\researcher\\zf\\datasets\\reports\\dr.high_exp.txt", "W:\\researcher\\zf\\datasets\\reports\\dr.promoter_neurod.txt",
				"W:\\researcher\\zf\\datasets\\reports\\dr.internal_neurod.txt",
			    "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.core.txt",
			    "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.extended.txt", "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.close.txt", "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.exon.txt",
			    "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ.core.txt", "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ.extended.txt", "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ.close.txt",
			    "W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ.exon.txt"}, zfOrthologsBG, false, true);
		
		ExtendedDataMatrix neuroDdata = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "NeuroD panc.");
		loadDataSimple("W:\\researcher\\zf\\arrays\\GSE7884_series_matrix.txt", neuroDdata, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// Probe-to-symbol mapping takes columns 1 and 10 of the platform table; collapsing
		// afterwards makes one row per symbol.
		neuroDdata.obtainSymbols(TranslationUtilities.loadMapping("W:\\researcher\\zf\\arrays\\GPL1884.txt", "\t", 1, 10));	
		neuroDdata = collapsor.collapseBySymbol(neuroDdata);
		System.out.println("NeuroD data has " + neuroDdata.sizeProbes());
		
		ExtendedDataMatrix nrg3Plusdata = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "nrg3+ time series");
		// This matrix is the file that convertPancreatic6Array writes, so that converter has to
		// have run first.
		loadDataSimple("zf/arrays/ngn3positive.txt", nrg3Plusdata, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		nrg3Plusdata.obtainSymbols(domain);
		
		Set<String> neurogeninUp = new HashSet<String>();
		Set<String> neurogeninDown = new HashSet<String>();
		Set<String> neurod1Up = new HashSet<String>();
		Set<String> neurod1Down = new HashSet<String>();

		// log2(1.5) ≈ 0.585: the 1.5-fold cut-off in log2 units used for the transfection and
		// knockout classifications.
		double thres = Math.log(1.5) / Math.log(2);
		this.analyzePancTransfections(neuroDdata, neurogeninUp, neurogeninDown, neurod1Up, neurod1Down, thres);
		
		ExtendedDataMatrix neuroDKOdata = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "NeuroD KO");
		// This is the merged matrix that convertPancreatic61Array writes.
		loadDataSimple("zf/arrays/neuroD_KO.txt", neuroDKOdata, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		neuroDKOdata.obtainSymbols(domain);
		Set<String> koUp = new HashSet<String>();
		Set<String> koDown = new HashSet<String>();
			
		analyzeNeurodKO(neuroDKOdata, koUp, koDown, thres);
		
		ExtendedDataMatrix neuroDKOPinealData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "NeuroD KO in pineal gland");
		loadDataSimple("zf/arrays/GSE6030.txt", neuroDKOPinealData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		Map<String,String> conv430 = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MG430_2.0_Probe2EntrezGene.txt");
		// Symbols are attached twice: first the array probe-to-Entrez map, so that collapsing
		// merges probes of one gene, then the gene domain after the collapse.
		neuroDKOPinealData.obtainSymbols(conv430);
		mdn = new MatrixDataNormalizer(neuroDKOPinealData);
		mdn.setFloorCeiling(30, 30000);
		neuroDKOPinealData = collapsor.collapseBySymbol(neuroDKOPinealData);
		neuroDKOPinealData.obtainSymbols(domain);
		Set<String> koPinealUp = new HashSet<String>();
		Set<String> koPinealDown = new HashSet<String>();
		// thres is reassigned to log2(1.4) ≈ 0.485 only after the earlier analyses have used
		// 0.585, so moving this line up would change those sets.
		thres = Math.log(1.4f) / Math.log(2);
		this.analyzeNeurodKOPineal(neuroDKOPinealData, koPinealUp, koPinealDown, thres);
			
			
		// The background is every gene id that appears as a value in the Ensembl-to-gene map;
		// modules built from expression data are intersected with it below.
		Set<String> allGenes = new HashSet<String>(ens2gene.values());
		LocatedGeneDb mouseGenes = LocatedGeneDb.readBinary(getRoot() + "annotation/mmu/mm9.ens59.proteinCoding.bin");
		for (String id : mouseGenes.getIdentifiers()) {
			if (ens2gene.containsKey(id)) {
				allGenes.add(ens2gene.get(id));
			}
		}
		
		Set<String> bgSet = allGenes;
		
		ModuleSet sm = new ModuleSet("Modules");
		ModuleSet smZF = new ModuleSet("Modules from ZF");
		
		// Maps division file base names to display names; the display name plus suffixes such as "
		// core promoter" becomes the module title that later lookups (generatePercentages,
		// prepareNeuralAverages, prepareMouseEnrichmentHeatMap) must match exactly. The HS, CoC
		// and Control keys are the names compareMousePeaks writes.
		HashMap<String, String> esPeakNames = new HashMap<String, String>();
		esPeakNames.put("HS_1","HS_1");
		esPeakNames.put("HS_2", "HS_2");
		esPeakNames.put("HS_3", "HS_3");
		esPeakNames.put("CoC_2", "CoC_2");
		esPeakNames.put("CoC_3", "CoC_3");
		esPeakNames.put("Control_1", "Control_1");
		esPeakNames.put("Control_2", "Control_2");
		esPeakNames.put("Control_3", "Control_3");
		esPeakNames.put("mNeuroD1 E13", "NeuroD1_E");
		esPeakNames.put("mNeuroD1 P19", "NeuroD1_P19");
		esPeakNames.put("mNeurod+E2f1", "NeuroD1+E2f1");
		esPeakNames.put("mNeurod-E2f1", "NeuroD1-E2f1");
		esPeakNames.put("mNeuroDP19+E2f1", "NeuroD1_P19+E2f1");
		esPeakNames.put("mNeuroDP19-E2f1", "NeuroD1_P19-E2f1");
		esPeakNames.put("E2f1", "E2f1 (ESC)");
		esPeakNames.put("E2f1-mNeuroD1", "E2f1-mNeuroD1");
		
		// HashMap iteration order is unspecified, so the order of modules in sm can change between
		// runs or JVMs.
		for (String peakName : esPeakNames.keySet()) {
			System.out.println(peakName);
			// Each peak set yields five modules (core promoter, extended promoter, close, intron,
			// exon) that share one InteractionMap, so the same gene is the same interactor across
			// modules.
			GeneDivisions div = loadAndConvert("W:\\researcher\\zf\\datasets\\reports\\" + peakName, ens2gene);
			String niceName = esPeakNames.get(peakName);
			sm.addModule(new Module(niceName + " core promoter", im, im.getOrAddInteractors(div.core)));
			sm.addModule(new Module(niceName + " extended promoter", im, im.getOrAddInteractors(div.extended)));
			sm.addModule(new Module(niceName + " close", im, im.getOrAddInteractors(div.close)));
			sm.addModule(new Module(niceName + " intron", im, im.getOrAddInteractors(div.intron)));
			sm.addModule(new Module(niceName + " exon", im, im.getOrAddInteractors(div.exons)));
		}
		for (int k = 0; k < motifNames.length; k++) {
			// Motif-specific division lists contribute only their core and extended promoter
			// modules.
			GeneDivisions div = loadAndConvert("W:\\researcher\\zf\\datasets\\reports\\mNeurod." + motifNames[k], ens2gene);
			sm.addModule(new Module("mNeurod." + motifNames[k] + " core promoter", im, im.getOrAddInteractors(div.core)));
			sm.addModule(new Module("mNeurod." + motifNames[k] + " extended promoter", im, im.getOrAddInteractors(div.extended)));
		}
		
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadMouseAnnotations(domain);
		
		ModuleSet smPanceratic = new ModuleSet("Pancreatic transfections");
		// Intersecting with allGenes keeps only ids in the mouse gene space, so these modules and
		// the background describe the same universe.
		smPanceratic.addModule(new Module("Neurogenin up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, neurogeninUp))));
		smPanceratic.addModule(new Module("Neurogenin down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, neurogeninDown))));
		smPanceratic.addModule(new Module("NeuroD1+ up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, neurod1Up))));
		smPanceratic.addModule(new Module("NeuroD1+ down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, neurod1Down))));
		
		ModuleSet smNeuroDKO = new ModuleSet("NeuroD KO");
		smNeuroDKO.addModule(new Module("NeuroD1 KO up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, koUp))));
		smNeuroDKO.addModule(new Module("NeuroD1 KO down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, koDown))));
		smNeuroDKO.addModule(new Module("NeuroD1 pineal KO up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, koPinealUp))));
		smNeuroDKO.addModule(new Module("NeuroD1 pineal KO down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, koPinealDown))));
		
		// The qPCR list goes in unfiltered, without intersection with allGenes.
		sm.addModule(new Module("P19 NeuroD1 qPCR up", im, im.getOrAddInteractors(OutputUtilities.readIds("W:\\researcher\\zf\\annotations\\mouse.neurod1.qpcr.txt"))));
		
		// zfSets indices follow the transcript file order above: 0 up, 1 down, 2 high expression,
		// 5-8 core, extended, close and exon, 9-12 the same four HQ lists.
		smZF.addModule(new Module("ZF NeuroD1 up", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[0]))));
		smZF.addModule(new Module("ZF NeuroD1 down", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[1]))));
		smZF.addModule(new Module("ZF Highly expressed", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[2]))));
		smZF.addModule(new Module("ZF NeuroD1 core", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[5]))));
		smZF.addModule(new Module("ZF NeuroD1 extended", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[6]))));
		smZF.addModule(new Module("ZF NeuroD1 close", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[7]))));
		smZF.addModule(new Module("ZF NeuroD1 exon", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[8]))));
		smZF.addModule(new Module("ZF NeuroD1 HQ core", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[9]))));
		smZF.addModule(new Module("ZF NeuroD1 HQ extended", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[10]))));
		smZF.addModule(new Module("ZF NeuroD1 HQ close", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[11]))));
		smZF.addModule(new Module("ZF NeuroD1 HQ exon", im, im.getOrAddInteractors(CollectionUtil.getOverlap(allGenes, zfSets[12]))));

		SimpleAnnotationDB ourDB = new SimpleAnnotationDB("Our sets");
		// Each module set is mirrored as an annotation database with the same titles, so modules
		// from one source can be tested for enrichment in modules from another.
		for (Module m : sm.getModules()) {
			ourDB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), m.getNodeIdentifiers()));
		}
		SimpleAnnotationDB zfOurDB = new SimpleAnnotationDB("Zebrafish sets");
		for (Module m : smZF.getModules()) {
			zfOurDB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), m.getNodeIdentifiers()));
		}
		// Relevant genes restrict each database's statistical background: zebrafish sets are
		// judged only among mouse genes with a zebrafish ortholog, and the transfection and
		// knockout sets only among the probe ids their matrices measured.
		zfOurDB.setDBRelevantGenes(zfOrthologsBG);
		
		SimpleAnnotationDB pancTransDB = new SimpleAnnotationDB("Pancreatic trans.");
		for (Module m : smPanceratic.getModules()) {
			pancTransDB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), m.getNodeIdentifiers()));
		}
		pancTransDB.setDBRelevantGenes(neuroDdata.getProbeIdsSet());
		
		SimpleAnnotationDB neuroDKODB = new SimpleAnnotationDB("NeuroD KO");
		for (Module m : smNeuroDKO.getModules()) {
			neuroDKODB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), m.getNodeIdentifiers()));
		}
		neuroDKODB.setDBRelevantGenes(neuroDKOdata.getProbeIdsSet());
		
		// Registered under "Pancreatic exp." with no sets added here.
		SimpleAnnotationDB pancExpDB = new SimpleAnnotationDB("Pancreatic exp.");
		
		// Collapsing and naming the tissue matrix "Tissue" makes buildExpressionBasedDB name its
		// output "Tissue based sets", which is the name generatePercentages fetches below.
		expData = collapsor.collapseBySymbol(expData);
		expData.setName("Tissue");

		SimpleAnnotationDB tissueDB = buildExpressionBasedDB(expData);
		paths.addDB(tissueDB, false);
		paths.addDB(ourDB, true);
		paths.addDB(zfOurDB, true);
		paths.addDB(pancTransDB, true);
		paths.addDB(neuroDKODB, true);
		paths.addDB(pancExpDB, true);
		
		paths.addDB(SimpleAnnotationDB.loadAnnotationDB("W:\\researcher\\zf\\annotations\\mouse.tf_induced.txt", "Induced TFs", 1, 2, domain), true);
		
		paths.addDB(loadMikkelsen(domain), true);
		
		im.obtainSymbols(domain);
		// Annotation databases are restricted to the background before enrichments are computed,
		// so categories are tested only within bgSet.
		paths.restrictToGenes(bgSet);
		
		// Each module set uses the background that matches its source: all mouse genes, genes with
		// zebrafish orthologs, or the probe ids of the knockout and transfection matrices.
		sm.computeEnrichments(paths, bgSet);
		smZF.computeEnrichments(paths, zfOrthologsBG);
		smNeuroDKO.computeEnrichments(paths, neuroDKOdata.getProbeIdsSet());
		smPanceratic.computeEnrichments(paths, neuroDdata.getProbeIdsSet());
		
		// Standardisation comes after buildExpressionBasedDB, whose ratio-to-median thresholds
		// need the unstandardised positive values; the viewer gets the standardised matrix.
		standardize(expData);

		// Tissue percentages for five NeuroD1/E2f1 core promoter modules; each module title must
		// match one built from esPeakNames, or generatePercentages reports it and skips it.
		generatePercentages(sm, paths.getDB("Tissue based sets"), new String[] {"Neuro2a up", "Neuro2a down", "Cerebellum up", 
				"Cerebellum down", "Eyecup up", "Eyecup down", "OlfactoryBulb up", "OlfactoryBulb down", "Pancreas up", "Pancreas down", "Heart up", "Heart down", "Intestine up", "Intestine down", 
				"Testis up", "Testis down", "Ovary up", "Ovary down", "ESC up", "ESC down"}, new String[] {	"NeuroD1_E core promoter", "NeuroD1_P19 core promoter", 
				"NeuroD1+E2f1 core promoter", "NeuroD1-E2f1 core promoter", "E2f1-mNeuroD1 core promoter"}, bgSet, "W:\\researcher\\zf\\datasets\\reports\\mouseExpPerc.txt");
		
		// The viewer receives the four module sets, the shared InteractionMap, the tissue matrix,
		// the annotation manager and bgSet; the other matrices are attached one by one.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm, smZF, smPanceratic, smNeuroDKO}, im, expData, mouse, domain, paths, null, null, bgSet);
		applic.addMatrixData(neuroDdata);
		applic.addMatrixData(neuroDKOdata);
		applic.addMatrixData(neuroDKOPinealData);
		applic.addMatrixData(nrg3Plusdata);

		for (ExtendedDataMatrix neuralData : neuralDatas) {
			neuralData.obtainSymbols(domain);
			applic.addMatrixData(neuralData);
		}

		applic.startViewer();
	}
	
	/**
	 * Writes the rows of expData for the given ids (via filterData) to filename, leaving out the
	 * symbol and series columns.
	 */
	public void prepareNeuralAverages(ExtendedDataMatrix expData, String name, Collection<String> ids, String filename) throws IOException {
		ExtendedDataMatrix filData = this.filterData(expData, ids);
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.setWriteSeries(false);
		efw.writeData(filename, filData);
	}

	/**
	 * Prepare a files with neural/precursor markers and other relevant things
	 * @throws IOException 
	 */
	public void prepareNeuralAverages(ExtendedDataMatrix expData, ModuleSet sm, String filename) throws IOException {
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		
		ExtendedDataMatrix avData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		avData.setConditionTitles(expData.getConditionTitles());
		
		// Module titles are looked up by exact text, and getGeneIds is called on the result
		// directly, so every named module must exist in sm.
		Collection<String> mNeuroD1E2f1 = sm.getSubset("NeuroD1+E2f1 core promoter").getGeneIds();
		Collection<String> mNeuroD1NotE2f1 = sm.getSubset("NeuroD1-E2f1 core promoter").getGeneIds();
		Collection<String> E2f1NotNeuroD1 = sm.getSubset("E2f1-mNeuroD1 core promoter").getGeneIds();
		sm.getSubset("Pdx1 islets core promoter").getGeneIds();
		sm.getSubset("Hnf4\u0251 liver core promoter").getGeneIds();
		
		// Each module row is the median profile of its genes; the same genes are also written as a
		// per-gene file whose suffix marks the subset.
		avData.addRow("NeuroD1+E2f1", "NeuroD1+E2f1", mda.getMedianProfile(mNeuroD1E2f1));
		prepareNeuralAverages(expData, "NeuroD1+E2f1", mNeuroD1E2f1, filename + ".PlusE2f1.txt");
		avData.addRow("NeuroD1-E2f1", "NeuroD1-E2f1", mda.getMedianProfile(mNeuroD1NotE2f1));
		prepareNeuralAverages(expData, "NeuroD1+E2f1", mNeuroD1NotE2f1, filename + ".MinusE2f1.txt");
		avData.addRow("E2f1-NeuroD1", "E2f1-NeuroD1", mda.getMedianProfile(E2f1NotNeuroD1));
		prepareNeuralAverages(expData, "NeuroD1+E2f1", E2f1NotNeuroD1, filename + ".E2f1MinusNeuroD.txt");
  
		// Marker rows are looked up by fixed identifiers used as probe ids, so expData must be
		// keyed by those gene ids, for example a matrix already collapsed to genes.
		avData.addRow("NeuroD1", "NeuroD1", expData.getDataRow(expData.getProbeIndex("18012")));
		avData.addRow("Nanog", "Nanog", expData.getDataRow(expData.getProbeIndex("71950")));
		avData.addRow("Nestin", "Nestin", expData.getDataRow(expData.getProbeIndex("18008")));
		
		avData.addRow("NeuroD2", "NeuroD2", expData.getDataRow(expData.getProbeIndex("18013")));
		avData.addRow("NeuroD6", "NeuroD6", expData.getDataRow(expData.getProbeIndex("11922"))); 
		avData.addRow("E2f1", "E2f1", expData.getDataRow(expData.getProbeIndex("13555")));

		avData.writeTabDelimited(filename);
		
	}
	
	
	
	

	/**
	 * Writes one tab-separated column of peak scores per collection. A peak's row number is its
	 * position in that collection's getAllPeaks iteration, so scores in a column are in that order
	 * and are not sorted.
	 */
	public void writePeakIntensities(PeakCollection[] cols) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("zf/peakIntensities.txt");
		
		
		AbstractList[] peakLists = new ArrayList[cols.length];
		for (int k = 0; k < cols.length; k++) {
			peakLists[k] = new ArrayList(cols[k].getAllPeaks());
		}
		int count = 0;
		
		// The loop writes a row, then stops when no collection had a peak at that index. Example:
		// with sizes 3 and 1, rows 0-2 carry values and row 3 is a line holding only the separator
		// tab.
		while (true) {
			boolean some = false;
			for (int k = 0; k < cols.length; k++) {
				if (k > 0) bw.write("\t");
				if (count < peakLists[k].size()) {
					bw.write(((Peak)peakLists[k].get(count)).getScore() + "");
					some = true;
				}
			}
			bw.write("\n");
			if (!some) break;
			count++;
		}
		
		
		bw.close();
		
		
	}
	
	/**
	 * Produces the same output as writePeakIntensities, to the same file name, so running both
	 * leaves the later result.
	 */
	public void writeBoxPlot(PeakCollection[] cols) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("zf/peakIntensities.txt");
		
		
		AbstractList[] peakLists = new ArrayList[cols.length];
		for (int k = 0; k < cols.length; k++) {
			peakLists[k] = new ArrayList(cols[k].getAllPeaks());
		}
		int count = 0;
		
		while (true) {
			boolean some = false;
			for (int k = 0; k < cols.length; k++) {
				if (k > 0) bw.write("\t");
				if (count < peakLists[k].size()) {
					bw.write(((Peak)peakLists[k].get(count)).getScore() + "");
					some = true;
				}
			}
			bw.write("\n");
			if (!some) break;
			count++;
		}
		
		
		bw.close();
		
		
	}
	
	
	
	
	
	public void comparePeakIntensities(Peak.PeakValue value) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n");
		
	}
	
	
	/**
	 * Summarises one peak value per peak as a box-plot line (index, 5th, 25th, 50th, 75th, 95th
	 * percentiles, quoted name) and returns average, median, 25th, 5th, 75th and 95th percentiles,
	 * an order that differs from the written one.
	 */
	public double[] evaluatePeakIntensities(int count, String name, PeakCollection peaks, BufferedWriter bwBox, Peak.PeakValue type) throws IOException {
		
		AbstractList<Double> scores = new ArrayList();
		for (Peak peak : peaks.getAllPeaks()) {
			scores.add(peak.getValue(type));
		}
		float[] scoreArr = ListCalc.getFloatArr(scores);
		// The percentile reads below treat scoreArr as sorted ascending after this call.
		VecCalc.sortWithRanks(scoreArr);
		
		double avScore = VecCalc.average(scoreArr);
		// Percentiles are read by truncated index: for 10 scores the median is element 5, the
		// quartiles elements 2 and 7, and the 5th and 95th percentiles elements 0 and 9; an empty
		// collection makes element 0 out of range.
		double medScore = scoreArr[scoreArr.length/2];
		
		double q3Score = scoreArr[scoreArr.length*3/4];
		double q1Score = scoreArr[scoreArr.length*1/4];
		
		double q95Score = scoreArr[scoreArr.length*95/100];
		double q5Score = scoreArr[scoreArr.length*5/100];
		
		bwBox.write(count + "\t" + q5Score + "\t" + q1Score + "\t" + medScore + "\t" + q3Score + "\t" + q95Score + "\t" + "\"" + name +"\"\n");
		
		return new double[] { avScore, medScore, q1Score, q5Score, q3Score, q95Score };
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Builds tissue-specific gene sets from averaged condition columns. A gene is enriched in a
	 * tissue when its average there exceeds 6 and is more than twice the gene's average over all
	 * columns, and depleted when the overall average exceeds 6 and the tissue average is below
	 * half of it.
	 */
	public ModuleSet generatePancreaticSubsets(ExtendedDataMatrix expData, InteractionMap im) {
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		
		float[] betaAv = mda.getAverageColumn("Facs purified Beta cells");
		float[] achinarAv = mda.getAverageColumn("Pancreatic acinar");
		float[] isletAv = mda.getAverageColumn("Pancreatic islet");
		
		float[] cerebellumAv = mda.getAverageColumn("Cerebellum");
		float[] cortexAv = mda.getAverageColumn("Cortex");
		float[] muscleAv = mda.getAverageColumn("Muscle");
		float[] liverAv = mda.getAverageColumn("Liver");
		
		float[] escAv = mda.getAverageColumn("ESC");
		
		Set<String> betaEnriched = new HashSet();
		Set<String> betaDepleted = new HashSet();
		Set<String> achinarEnriched = new HashSet();
		Set<String> isletEnriched = new HashSet();
		Set<String> pancreasEnriched = new HashSet();
		Set<String> pancreasDepleted = new HashSet();
		
		Set<String> cerebellumEnriched = new HashSet();
		Set<String> cerebellumDepleted = new HashSet();
		Set<String> cortexEnriched = new HashSet();
		Set<String> cortexDepleted = new HashSet();
		Set<String> muscleEnriched = new HashSet();
		Set<String> liverEnriched = new HashSet();
		
		
		Set<String> escEnriched = new HashSet();
		Set<String> escDepleted = new HashSet();
		
		for (int k = 0; k < expData.sizeProbes(); k++) {
			String id = expData.getProbeId(k);
			float[] prof = expData.getDataRow(k);
			// The row average covers every column, including the tissue being tested, so a gene
			// expressed in only one of many tissues still clears the 2x ratio easily.
			float av = VecCalc.average(prof);
			
			// Beta-cell enrichment also needs beta/islet > 1.5, and the else makes beta enriched
			// and beta depleted exclusive. Example: beta 8, row average 3 (ratio 2.67) and islet 4
			// (ratio 2) gives beta enriched.
			if ((betaAv[k] > 6)&&(betaAv[k]/av > 2)&&(betaAv[k]/isletAv[k] > 1.5f)) {
				betaEnriched.add(id);
			}
			else if ((av > 6)&&(betaAv[k]/av < .5f)&&(betaAv[k]/isletAv[k] < .5f)) {
				betaDepleted.add(id);
			}
			
			
			// Islet and acinar enrichment each need a 2x lead over the other compartment, so a
			// gene high in both goes to neither set.
			if ((isletAv[k] > 6)&&(isletAv[k]/av > 2)&&(isletAv[k]/achinarAv[k] > 2)) {
				isletEnriched.add(id);
			}
			if ((achinarAv[k] > 6)&&(achinarAv[k]/av > 2)&&(achinarAv[k]/isletAv[k] > 2)) {
				achinarEnriched.add(id);
			}
			// Pancreas enrichment is looser: any one of the three compartments above 6, and any
			// one of them more than twice the row average, and the two need not be the same
			// compartment.
			if ((betaAv[k] > 6)||(isletAv[k] > 6)||(achinarAv[k] > 6)) {
				if ((achinarAv[k]/av > 2)||(isletAv[k]/av > 2)||(betaAv[k]/av > 2)) {
					pancreasEnriched.add(id);
				}
			}
			
			if ((av > 6)&&(achinarAv[k]/av < .5f)&&(isletAv[k]/av < .5f)) {
				pancreasDepleted.add(id);
			}
			
			if ((cerebellumAv[k] > 6)&&(cerebellumAv[k]/av > 2)) {
				cerebellumEnriched.add(id);
				
			}
			if ((av > 6)&&(cerebellumAv[k]/av < .5)) {
				cerebellumDepleted.add(id);
			}
			
			if ((cortexAv[k] > 6)&&(cortexAv[k]/av > 2)) {
				cortexEnriched.add(id);
				
			}
			if ((av > 6)&&(cortexAv[k]/av < .5)) {
				cortexDepleted.add(id);
			}
			if ((muscleAv[k] > 6)&&(muscleAv[k]/av > 2)) {
				muscleEnriched.add(id);
				
			}
			
			if ((liverAv[k] > 6)&&(liverAv[k]/av > 2)) {
				liverEnriched.add(id);
				
			}
			
			
			// ESC enrichment and depletion are exclusive through the else; muscle and liver only
			// get enriched sets.
			if ((escAv[k] > 6)&&(escAv[k]/av > 2)) {
				escEnriched.add(id);
			}
			else if ((av > 6)&&(escAv[k]/av < .5)) {
				escDepleted.add(id);
			}
			
			
		}
		
		
		// Module titles here are the names prepareMouseEnrichmentHeatMap looks up under the
		// database "Pancreatic exp.".
		ModuleSet sm = new ModuleSet("Pancreas expression");
		
		sm.addModule(new Module("ESC enriched", im, im.getOrAddInteractors(escEnriched))); 
		sm.addModule(new Module("ESC depleted", im, im.getOrAddInteractors(escDepleted))); 
		sm.addModule(new Module("Beta cell enriched", im, im.getOrAddInteractors(betaEnriched))); 
		sm.addModule(new Module("Beta cell depleted", im, im.getOrAddInteractors(betaDepleted)));
		sm.addModule(new Module("Islet enriched", im, im.getOrAddInteractors(isletEnriched))); 
		sm.addModule(new Module("Achinar enriched", im, im.getOrAddInteractors(achinarEnriched)));
		sm.addModule(new Module("Pancreas enriched", im, im.getOrAddInteractors(pancreasEnriched)));
		sm.addModule(new Module("Pancreas depleted", im, im.getOrAddInteractors(pancreasDepleted)));
		
		sm.addModule(new Module("Cerebellum enriched", im, im.getOrAddInteractors(cerebellumEnriched)));
		sm.addModule(new Module("Cerebellum depleted", im, im.getOrAddInteractors(cerebellumDepleted)));
		sm.addModule(new Module("Cortex enriched", im, im.getOrAddInteractors(cortexEnriched)));
		sm.addModule(new Module("Cortex depleted", im, im.getOrAddInteractors(cortexDepleted)));
		
		sm.addModule(new Module("Muscle enriched", im, im.getOrAddInteractors(muscleEnriched)));
		sm.addModule(new Module("Liver enriched", im, im.getOrAddInteractors(liverEnriched)));
		
		
		
		return sm;
		
	}
	
	
	
	
	
	
	
	
	/**
	 * Maps zebrafish gene lists to mouse through an Ensembl ortholog table and returns one set per
	 * input file, gene-name files first and transcript files after. It also fills bgSet with every
	 * mouse gene (or mouse Ensembl id when convertToGene is false) that has an accepted ortholog.
	 */
	public Set<String>[] loadZFSetsInMouse(
			String[] genefilenames, String[] enstfilenames, Set<String> bgSet, boolean onlyOneToOne, boolean convertToGene) throws IOException {
		// Output index: genefilenames occupy 0..g-1 and enstfilenames start at g; operateMouse
		// passes no gene files, so its indices equal transcript file positions.
		Set<String>[] outSets = new Set[genefilenames.length + enstfilenames.length];
		Map<String, Set<String>> zf2mouse = new HashMap();
		Map<String, String> enst2ensg = TranslationUtilities.loadMapping(getRoot() + "annotation/dre/ens60.enst2ensg.txt", "\t", 1,2);
		Map<String, String> zf2ens = TranslationUtilities.loadMapping("zf/annotations/dr.ensebml2gene.txt", "\t", 3,1);
		Map<String, String> mouseEns2gene = TranslationUtilities.loadMapping("zf/annotations/ensebml2gene.txt", "\t", 1,3);
		
		for (String[] row : OutputUtilities.readStringTable("zf/annotations/mouse_zf_ensembl.txt", true)) {
			if (!(row.length >= 3)) continue;
			// Column 0 is the mouse id, column 2 a zebrafish id and column 3 its orthology type;
			// with onlyOneToOne false every type is accepted, otherwise only "ortholog_one2one".
			if ((!onlyOneToOne)||(row[3].equals("ortholog_one2one"))) {
				if (!(row[2].equals(""))) {
					// zf2mouse is one-to-many: a zebrafish gene maps to the set of every mouse id
					// it was paired with across rows.
					if (!(zf2mouse.containsKey(row[2]))) {
						zf2mouse.put(row[2], new HashSet());
					}
					zf2mouse.get(row[2]).add(row[0]);
					if ((convertToGene)&&(mouseEns2gene.containsKey(row[0]))) {
						bgSet.add(mouseEns2gene.get(row[0]));
					}
					else if (!convertToGene) {
						bgSet.add(row[0]);
					}
				}
			}
			
			if (!(row.length > 5)) continue;
			// Rows longer than five fields carry a second zebrafish id in column 4, accepted on
			// the value of column 5, so one mouse gene can be attached to two zebrafish genes from
			// a single row.
			if (!(row[5].equals("")) && ((!onlyOneToOne)||(row[5].equals("ortholog_one2one")))) {
				if (!(zf2mouse.containsKey(row[4]))) {
					zf2mouse.put(row[4], new HashSet());
				}
				zf2mouse.get(row[4]).add(row[0]);
				if ((convertToGene)&&(mouseEns2gene.containsKey(row[0]))) {
					bgSet.add(mouseEns2gene.get(row[0]));
				}
				else if (!convertToGene) {
					bgSet.add(row[0]);
				}
			}
		}
		
		// Gene-name lists go zebrafish name to zebrafish Ensembl gene (zf2ens), then to every
		// mouse ortholog; ids with no ortholog drop out.
		for (int i = 0; i < genefilenames.length; i++) {
			AbstractList<String> zfGenes = OutputUtilities.readIds(genefilenames[i]);
			Set<String> zfEns = TranslationUtilities.translate(zfGenes, zf2ens);
			
			Set<String> mouseEns = new HashSet();
			for (String id : zfEns) {
				if (zf2mouse.containsKey(id)) {
					mouseEns.addAll(zf2mouse.get(id));
				}
			}
			
			if (convertToGene) {
				outSets[i] = TranslationUtilities.translate(mouseEns, mouseEns2gene);
			}
			else {
				outSets[i] = mouseEns;
			}
		}
		
		
		for (int i = 0; i < enstfilenames.length; i++) {
			// Transcript lists are first reduced to zebrafish gene ids through enst2ensg, because
			// the ortholog map is keyed by gene.
			Collection<String> mEnst = TranslationUtilities.translate(OutputUtilities.readIds(enstfilenames[i]), enst2ensg);
			
			Set<String> mouseEns = new HashSet();
			for (String id : mEnst) {
				if (zf2mouse.containsKey(id)) {
					mouseEns.addAll(zf2mouse.get(id));
				}
			}
			if (convertToGene) {
				outSets[genefilenames.length+i] = TranslationUtilities.translate(mouseEns, mouseEns2gene);
			}
			else {
				outSets[genefilenames.length+i] = mouseEns;
			}
		}
		
		
		return outSets;
	}
	
	/**
	 * Mirror of loadZFSetsInMouse: reads the zebrafish-to-mouse table with the mouse id in column
	 * 2 and the zebrafish id in column 0, maps mouse gene or transcript lists to zebrafish
	 * orthologs, and fills bgSet with zebrafish ids that have an accepted mouse ortholog.
	 */
	public Set<String>[] loadMouseSetsInZF(
			String[] genefilenames, String[] refseqfilenames, Set<String> bgSet, boolean onlyOneToOne, boolean convertToGene) throws IOException {
		Set<String>[] outSets = new Set[genefilenames.length + refseqfilenames.length];
		Map<String, Set<String>> mouse2zf = new HashMap();
		Map<String, String> zfEnsToGene = TranslationUtilities.loadMapping("zf/annotations/dr.ensebml2gene.txt", "\t", 1,3);
		Map<String, String> mousegene2Ens = TranslationUtilities.loadMapping("zf/annotations/ensebml2gene.txt", "\t", 3,1);
		Map<String, String> mmEnst2Ensg = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/mm9.ens60.enst2ensg.txt", "\t", 1,2);
		
		
		for (String[] row : OutputUtilities.readStringTable("zf/annotations/zf_mouse_ensembl.txt", true)) {
			if (!(row.length >= 3)) continue;
			if ((!onlyOneToOne)||(row[3].equals("ortholog_one2one"))) {
				if (!(row[2].equals(""))) {
					if (!(mouse2zf.containsKey(row[2]))) {
						mouse2zf.put(row[2], new HashSet());
					}
					mouse2zf.get(row[2]).add(row[0]);
					if ((convertToGene)&&(zfEnsToGene.containsKey(row[0]))) {
						bgSet.add(zfEnsToGene.get(row[0]));
					}
					else if (!convertToGene) {
						bgSet.add(row[0]);
					}
				}
			}
			
			if (!(row.length > 5)) continue;
			if (!(row[5].equals("")) && ((!onlyOneToOne)||(row[5].equals("ortholog_one2one")))) {
				if (!(mouse2zf.containsKey(row[4]))) {
					mouse2zf.put(row[4], new HashSet());
				}
				mouse2zf.get(row[4]).add(row[0]);
				if ((convertToGene)&&(zfEnsToGene.containsKey(row[0]))) {
					bgSet.add(zfEnsToGene.get(row[0]));
				}
				else if (!convertToGene) {
					bgSet.add(row[0]);
				}
			}
		}
		
		// Mouse gene-name files are translated to mouse Ensembl genes, then expanded to every
		// zebrafish ortholog.
		for (int i = 0; i < genefilenames.length; i++) {
			AbstractList<String> mouseGenes = OutputUtilities.readIds(genefilenames[i]);
			Set<String> mouseEns = TranslationUtilities.translate(mouseGenes, mousegene2Ens);
			
			Set<String> zfEns = new HashSet();
			for (String id : mouseEns) {
				if (mouse2zf.containsKey(id)) {
					zfEns.addAll(mouse2zf.get(id));
				}
			}
			
			if (convertToGene) {
				outSets[i] =  TranslationUtilities.translate(zfEns, zfEnsToGene);
			}
			else {
				outSets[i] =  zfEns;
			}
		}
		
		
		
		for (int i = 0; i < refseqfilenames.length; i++) {
			// The second file group is translated with the mouse transcript-to-gene map before the
			// ortholog lookup, so its lists are expected to hold mouse transcript ids.
			AbstractList<String> mouseRefSeq = OutputUtilities.readIds(refseqfilenames[i]);
			Collection<String> mouseEns = TranslationUtilities.translate(mouseRefSeq, mmEnst2Ensg);
			
			Set<String> zfEns = new HashSet();
			for (String id : mouseEns) {
				if (mouse2zf.containsKey(id)) {
					zfEns.addAll(mouse2zf.get(id));
				}
			}
			
			if (convertToGene) {
				outSets[genefilenames.length+i] = TranslationUtilities.translate(zfEns, zfEnsToGene);
			}
			else {
				outSets[genefilenames.length+i] = zfEns;
			}
		}
		
		
		
		return outSets;
	}

	/**
	 * Zebrafish entry point: it calls differential expression from wild-type versus morphant read
	 * counts, writes the up, down, high and expressed transcript lists, builds modules from those
	 * and from the high-quality NeuroD divisions, computes percentages and FDR enrichments, and
	 * opens the viewer.
	 */
	public void operateZF() throws IOException {
		Species zf = TaxonomyUniverse.getZebrafish();
		NCBIGeneDB domain = (NCBIGeneDB)(new DefaultDomainLoader(getRoot()).loadDefault(zf));
		AnnotationDBManager paths = (new DefaultAnnotationDBLoader(getRoot())).loadZebrafishAnnotations(domain);
		SimpleAnnotationDB phenoDB = loadPhenotypes();
		paths.addDB(phenoDB,false);
		SimpleAnnotationDB expDB = loadExpression();
		paths.addDB(expDB,false);
		// Fraction of the background size, not of the expressed genes, that is flagged as highly
		// expressed below.
		final float highFrac = 0.1f;

		// keep one transcript per gene
		Set<String> nonredundantENSTs = new HashSet<String>();
		Set<String> nonredundantENSGs = new HashSet<String>();
		// A TreeMap iterates transcripts in sorted order, so for each gene the transcript kept is
		// the lexicographically smallest id, and the choice is the same on every run.
		Map<String,String> enst2ensg = new TreeMap<String, String>(TranslationUtilities.loadMapping(getRoot()+"annotation/dre/ens60.enst2ensg.txt"));
		for (String enst : enst2ensg.keySet()) {
			String ensg = enst2ensg.get(enst);
			if (nonredundantENSGs.contains(ensg)) continue;
			nonredundantENSTs.add(enst);
			nonredundantENSGs.add(ensg);
		}

		ModuleSet smTissues = new ModuleSet();
		InteractionMap im = new InteractionMap("-");
		String[] usedTissues = new String[] {"brain" ,"retina" ,"liver" ,"whole organism" ,"hindbrain" ,"forebrain" ,"somite" ,"midbrain" ,"optic tectum" ,
																				 "central nervous system" ,"eye" ,"notochord" ,"neural tube" ,"myotome" ,"gut" , "neural plate",
																				 "heart" ,"muscle" ,"neuron" ,"lens" ,"epidermis" ,"ovary" ,"testis" ,"cerebellum" ,"blood" ,"pancreas"};
		// Each listed tissue must be a structure set in the ZFIN expression database; the set is
		// dereferenced without a null check.
		for (String tissue : usedTissues) smTissues.addModule(new Module(tissue,im,im.getOrAddInteractors(expDB.getAnnotationSet(tissue).getGeneIds())));

		Set<String> upTransStrong = new HashSet<String>();
		Set<String> downTransStrong = new HashSet<String>();
		Set<String> upGenesStrong = new HashSet<String>();
		Set<String> downGenesStrong = new HashSet<String>();

		Set<String> upTransWeak = new HashSet<String>();
		Set<String> downTransWeak = new HashSet<String>();
		Set<String> upGenesWeak = new HashSet<String>();
		Set<String> downGenesWeak = new HashSet<String>();

		Map<String,String> wtMap = TranslationUtilities.loadMapping("W:\\researcher\\zf\\datasets\\NeuroD_WT.counts.txt");
		Map<String,String> moMap = TranslationUtilities.loadMapping("W:\\researcher\\zf\\datasets\\NeuroD_MO.counts.txt");

		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf,"W:\\researcher\\zf\\annotations\\dr7.ens60_full.txt");
		zfGenes.removeNonCoding(0);

		// The background is one transcript per gene, limited to transcripts that survive in the
		// coding gene database.
		Set<String> bgSet = CollectionUtil.getOverlap(nonredundantENSTs, zfGenes.getIdentifiers());
		Set<String> expressedGenes = new HashSet<String>();

		// log2(3) ≈ 1.585 and log2(1.5) ≈ 0.585: the strong and weak fold cut-offs in log2 units.
		final double thresStrong = Math.log(3.0)/Math.log(2.0);
		final double thresWeak = Math.log(1.50)/Math.log(2.0);
		System.out.println("Log threshold is "+thresWeak);

		AbstractList<String> idList = new ArrayList<String>();
		AbstractList<Float> expList = new ArrayList<Float>();
		// Only transcripts present in both count files are considered, and then only background
		// transcripts.
		for (String transcript : CollectionUtil.getOverlap(wtMap.keySet(), moMap.keySet())) {
			if (!bgSet.contains(transcript)) continue;
			String gene = transcript;
			// read counts with a pseudocount of one
			int wtReads = wtMap.containsKey(transcript) ? Integer.parseInt(wtMap.get(transcript))+1 : 1;
			int moReads = moMap.containsKey(transcript) ? Integer.parseInt(moMap.get(transcript))+1 : 1;
			int totalReads = wtReads + moReads;
			// One pseudocount is added to each count; transcripts with fewer than 200 combined
			// reads are not called. Example: WT 49 and MO 199 become 50 and 200, total 250, fold
			// log2(200/50) = 2, so the transcript is strong and weak up.
			if (totalReads < 200) continue;
			expressedGenes.add(transcript);
			idList.add(transcript);
			expList.add((float)wtReads);
			// Fold is morphant over wild type, so positive values mean higher in the morphant;
			// gene equals transcript here, so the gene and transcript sets hold the same ids.
			double fold = Math.log( ((float)moReads)/wtReads )/Math.log(2);
			if (fold > thresStrong) {
				upGenesStrong.add(gene);
				upTransStrong.add(transcript);
			}
			else if (fold < -thresStrong) {
				downGenesStrong.add(gene);
				downTransStrong.add(transcript);
			}
			if (fold > thresWeak) {
				upGenesWeak.add(gene);
				upTransWeak.add(transcript);
			}
			else if (fold < -thresWeak) {
				downGenesWeak.add(gene);
				downTransWeak.add(transcript);
			}
		}
		Set<String> highTrans = new HashSet<String>();
		Set<String> highGenes = new HashSet<String>();
		Float[] expArr = new Float[expList.size()];
		expList.toArray(expArr);
		// Ranks come back in ascending order of WT count, so reading from the end takes the
		// highest counts first; the loop stops at highFrac of the background size or when the
		// expressed list runs out (e.g. 2,000 for a background of 20,000).
		int[] ranks = VecCalc.sortWithRanks(expArr);
		for (int i = 0; i < highFrac*bgSet.size() && i < ranks.length; i++) {
			highTrans.add(idList.get(ranks[ranks.length-i-1]));
			highGenes.add(idList.get(ranks[ranks.length-i-1]));
		}

		System.out.println(String.format("%,d", expressedGenes.size())+"/"+bgSet.size()+" are expressed "+String.format("%3.2f",((100f*expressedGenes.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", highGenes.size())+"/"+bgSet.size()+" are highly expressed "+String.format("%3.2f",((100f*highGenes.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", upGenesStrong.size())+"/"+bgSet.size()+" are up-regulated 3-fold "+String.format("%3.2f",((100f*upGenesStrong.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", downGenesStrong.size())+"/"+bgSet.size()+" are down-regulated 3-fold "+String.format("%3.2f",((100f*downGenesStrong.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", upGenesWeak.size())+"/"+bgSet.size()+" are up-regulated 1.5-fold "+String.format("%3.2f",((100f*upGenesWeak.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", downGenesWeak.size())+"/"+bgSet.size()+" are down-regulated 1.5-fold "+String.format("%3.2f",((100f*downGenesWeak.size())/bgSet.size()))+"%");
		// Reads the high-quality division lists that compareZFPeaks writes under this base name.
		GeneDivisions neuroDDiv = loadDiv("W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ");
		// These lists are inputs to operateMouse and to the conserved-circuit methods, so their
		// names must stay in step with those readers.
		OutputUtilities.writeIds(upTransWeak,"W:\\researcher\\zf\\datasets\\reports\\dr.up_genes.txt");
		OutputUtilities.writeIds(downTransWeak,"W:\\researcher\\zf\\datasets\\reports\\dr.down_genes.txt");
		OutputUtilities.writeIds(highTrans,"W:\\researcher\\zf\\datasets\\reports\\dr.high_exp.txt");
		OutputUtilities.writeIds(expressedGenes,"W:\\researcher\\zf\\datasets\\reports\\dr.exp.txt");
		ModuleSet sm = new ModuleSet("Modules");

		// Every module is intersected with the background; the three-argument overlaps require
		// membership in the background, the division set and the regulation set at once.
		sm.addModule(new Module("Up-regulated",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,upGenesWeak))));
		sm.addModule(new Module("Down-regulated",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,downGenesWeak))));
		sm.addModule(new Module("Up-regulated 3 fold",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,upGenesStrong))));
		sm.addModule(new Module("Down-regulated 3 fold",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,downGenesStrong))));
		sm.addModule(new Module("Highly expressed",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,highGenes))));

		sm.addModule(new Module("Core promoter",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core))));
		sm.addModule(new Module("Extended promoter",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.extended))));
		sm.addModule(new Module("Extended promoter only ",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,CollectionUtil.getSubtraction(neuroDDiv.extended,neuroDDiv.core)))));
		sm.addModule(new Module("Close",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close))));
		sm.addModule(new Module("In exon",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.exons))));
		sm.addModule(new Module("In intron",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.intron))));
		sm.addModule(new Module("Core promoter & Down-regulated" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core,downGenesWeak))));
		sm.addModule(new Module("Core promoter & Up-regulated" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core,upGenesWeak))));
		sm.addModule(new Module("Close & Down-regulated" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close,downGenesWeak))));
		sm.addModule(new Module("Close & Up-regulated" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close,upGenesWeak))));
		sm.addModule(new Module("Core promoter & Down-regulated 3 fold" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core,downGenesStrong))));
		sm.addModule(new Module("Core promoter & Up-regulated 3 fold" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core,upGenesStrong))));
		sm.addModule(new Module("Close & Down-regulated 3 fold" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close,downGenesStrong))));
		sm.addModule(new Module("Close & Up-regulated 3 fold" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close,upGenesStrong))));


		SimpleAnnotationDB ourDB = new SimpleAnnotationDB("Our sets");
		// ourDB is filled here, before the three modules below are added to sm, so those three are
		// not part of this database.
		for (Module m : sm.getModules()) ourDB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(),m.getTitle(),m.getNodeIdentifiers()));
		Set<String> alexNonCons = new HashSet<String>();
		Set<String> alexCons = new HashSet<String>();
		Set<String> alexRatio = new HashSet<String>();

		sm.addModule(new Module("Collaborator targets",im,im.getOrAddInteractors(alexNonCons)));
		sm.addModule(new Module("Collaborator conserved",im,im.getOrAddInteractors(alexCons)));
		sm.addModule(new Module("Biological targets",im,im.getOrAddInteractors(alexRatio)));

		// Percentages against the first database of the manager; modules and annotations missing
		// from it are reported and skipped inside generatePercentages.
		generatePercentages(sm,paths.getDB(0),new String[]{"nervous system development" ,"pancreas development" ,"cell cycle" ,"biosynthetic process" ,"gene expression" ,
																											"response to stimulus" ,"lipid metabolic process" ,"carbohydrate metabolic process" ,"reproduction"},
												new String[]{"Core promoter" ,
																														 "Highly expressed" ,"Down-regulated" ,"Up-regulated" ,
																														 "Core promoter & Down-regulated" ,"Core promoter & Up-regulated"
		},bgSet,"zf/zfAnnotPerc.GO.txt");
		generatePercentages(sm,paths.getDB("ZFIN Expression"),new String[]{"central nervous system" ,"proliferative region" ,"peripheral olfactory organ" ,"eye" ,
																											"retina" ,"pancreas" ,"liver" ,"muscle" ,"heart" ,"kidney" ,"intestine" ,
																											"ovary" ,"testis" ,"blood" ,"whole organism"},
												new String[]{"Core promoter" ,
																														 "Highly expressed" ,"Down-regulated" ,"Up-regulated" ,
																														 "Core promoter & Down-regulated" ,"Core promoter & Up-regulated"
		},bgSet,"zf/zfAnnotPerc.Exp.txt");
		paths.addDB(ourDB,true);
		// Restricting to one transcript per gene happens after ourDB is added, so the custom sets
		// are restricted as well.
		paths.restrictToGenes(nonredundantENSTs);
		// Each module gets FDR-corrected enrichments (FDR < 0.05, at least 3 genes overlapping) in
		// database 0 only; the other database slots of the module keep their earlier results.
		for (Module m : sm.getModules()) computeFDREnrichments(paths,m,bgSet,0,0.05f,3);
		im.obtainSymbols(TranslationUtilities.loadMapping(getRoot()+"annotation/dre/ens60.enst2ensg.txt","\t", 1, 3));
		sm.computeEnrichments(paths,bgSet);
		smTissues.computeEnrichments(paths,bgSet);

		// The viewer receives no expression matrix here, only the module set, interaction map and
		// annotations.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,null,zf,domain,paths,null,null,bgSet);
		applic.startViewer();
	}

	public void reportOverlap(String name1, String name2, PeakCollection peaks1, PeakCollection peaks2, PeakCollection.PeakOverlapType overType) {
		peaks1.computeOverlap(peaks2,0.1f,overType);
	}

	/**
	 * Prints one tab-separated line of peak-location percentages from evaluateAgainstGeneDB:
	 * values 0-3, then the remainder 100 minus values 0-4, then values 4, 5 and 6. Example: 10,
	 * 20, 5, 15 and 30 give a remainder of 20. Callers write div after this call, relying on
	 * evaluateAgainstGeneDB to fill it.
	 */
	public void reportGeneStats(String name, PeakCollection peaks,LocatedGeneDb geneDB, GeneDivisions div, boolean weighted, boolean allowPromoter, boolean excludeFirstExon) {
		double[] geneStats = peaks.evaluateAgainstGeneDB(geneDB,div,weighted,allowPromoter,excludeFirstExon);
		System.out.println(name+"\t"+peaks.getPeakCount()+"\t"+String.format("%1.2f", geneStats[0])+"%\t"+
				String.format("%1.2f", geneStats[1])+"%\t"+String.format("%1.2f", geneStats[2])+"%\t"+
				String.format("%1.2f", geneStats[3])+"%\t"+
				String.format("%1.2f", (100-geneStats[0]-geneStats[1]-geneStats[2]-geneStats[3]-geneStats[4]))+"%\t"+
				String.format("%1.2f", geneStats[4])+"%\t"+String.format("%1.2f", geneStats[5])+"%\t"+
				String.format("%1.2f", geneStats[6])+"%");
	}

	/**
	 * Same report with a fresh GeneDivisions that is discarded, for callers that need only the
	 * printed line.
	 */
	public void reportGeneStats(String name, PeakCollection peaks,LocatedGeneDb geneDB, boolean weighted, boolean allowPromoter, boolean excludeFirstExon) {
		double[] geneStats = peaks.evaluateAgainstGeneDB(geneDB,new GeneDivisions(),weighted,allowPromoter,excludeFirstExon);
		System.out.println(name+"\t"+peaks.getPeakCount()+"\t"+String.format("%1.2f", geneStats[0])+"%\t"+
				String.format("%1.2f", geneStats[1])+"%\t"+String.format("%1.2f", geneStats[2])+"%\t"+
				String.format("%1.2f", geneStats[3])+"%\t"+
				String.format("%1.2f", (100-geneStats[0]-geneStats[1]-geneStats[2]-geneStats[3]-geneStats[4]))+"%\t"+
				String.format("%1.2f", geneStats[4])+"%\t"+String.format("%1.2f", geneStats[5])+"%\t"+String.format("%1.2f", geneStats[6])+"%");
	}

	public void writePeakSets(GeneDivisions divs) {
	}

	/**
	 * For each module and annotation pair, writes the fraction of the module in the annotation,
	 * the observed and expected overlap, a hypergeometric p-value and the enrichment. It also
	 * fills a module-by-annotation matrix of log2 enrichment, saves it as filename plus
	 * ".simMat.txt" and shows it in a viewer window.
	 */
	public void generatePercentages(ModuleSet sm,AnnotationDB db, String[] usedAnnotations, String[] modulesUsed, Set<String> bgSet, String filename) throws IOException {
		// When the database declares relevant genes, the background is cut to them, so
		// expectations are computed only among genes the database could have annotated.
		Set<String> trueBG = bgSet;
		if (db.getDBRelevantGenes() != null) {
			trueBG = CollectionUtil.getOverlap(bgSet,db.getDBRelevantGenes());
		}
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		ArrayList<String> moduleList = new ArrayList<String>(Arrays.asList(modulesUsed));
		ArrayList<String> annotList = new ArrayList<String>(Arrays.asList(usedAnnotations));
		NonSymmetricSimilarityMatrix<String,String> simMat = new NonSymmetricSimilarityMatrix<String, String>(moduleList,annotList);
		for (String mName : modulesUsed) {
			Module m = sm.getSubset(mName);
			if (m == null) {
				System.err.println("Unable to find module "+mName);
				continue;
			}
			float totlFrac = 0;
			for (String annot : usedAnnotations) {
				if (!db.getAnnotationNames().contains(annot)) {
					System.err.println("Can't find annotation "+annot);
					continue;
				}
				// Both sets are limited to the background before overlapping, so frac = overlap /
				// module genes in background.
				Set<String> set1 = CollectionUtil.getOverlap(trueBG, db.getAnnotationSet(annot).getGeneIds());
				Set<String> set2 = CollectionUtil.getOverlap(trueBG, m.getNodeIdentifiers());
				Set<String> overlap = CollectionUtil.getOverlap(set1, set2);

				float frac = (float)(overlap.size())/set2.size();
				totlFrac += frac;
				// Worked example: background 1000, annotation 100, module 50 and overlap 15 give
				// expected 100*50/1000 = 5, enrichment 3, log2 value 1.585 and frac 0.3.
				double p = TailProbs.probHyperGeometric(trueBG.size(), set1.size(), set2.size(), overlap.size());
				float exp = ((float)set1.size()*set2.size())/trueBG.size();
				float enrich = overlap.size()/exp;
				// A zero overlap would give log2 of 0, so such cells are left unset in the matrix;
				// the line is still written to the text report.
				if (enrich != 0) simMat.setSimilarity(mName,annot,(float)(Math.log(enrich)/Math.log(2.0)));

				bw.write(m.getTitle()+"\t"+set2.size()+"\t"+annot+"\t"+frac+"\t"+overlap.size()+"\t"+exp+"\t"+p+"\t"+enrich+"\n");
			}
		}
		bw.close();
		simMat.writeTabDelimited(filename+".simMat.txt");
		NonSymmetricSimilarityMatrixDataViewer nssmdv = new NonSymmetricSimilarityMatrixDataViewer(null);
		nssmdv.adjustToMatrix(filename, simMat);
		nssmdv.setVisible(true);

	}

	/**
	 * Computes pairwise region overlaps (overlap parameter 0.5) between all peak collections. The
	 * second returned value fills a row per collection of an expression-style matrix, and the mean
	 * of the second and third values fills a similarity matrix, which is written, clustered and
	 * shown, and the viewer opens with the collection names as interactors.
	 */
	public void computeOverlapMatrix(Map<String,PeakCollection> peakSets) throws IOException 
	{
		double peakOverlapParam = 0.5;

		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Row and column order follow the key iteration of the given map, and indices i and j
		// below refer to this list.
		AbstractList<String> tfNames = new ArrayList<String>(peakSets.keySet());
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(tfNames);
		String[] tfArr = new String[tfNames.size()];
		tfNames.toArray(tfArr);
		expData.setConditionTitles(tfArr);
		

		for (int i=0;i<tfNames.size();i++)
		{
			PeakCollection col1 = peakSets.get(tfNames.get(i));
			float[] prof = new float[tfNames.size()];
			for (int j=0;j<tfNames.size();j++)
			{
				PeakCollection col2 = peakSets.get(tfNames.get(j));
				double[] overlaps;
				
				// Overlap is computed for every ordered pair, including i == j, so the work grows
				// with the square of the number of collections.
				overlaps = col1.computeOverlap(col2, peakOverlapParam, PeakOverlapType.REGION_OVERLAP);
				prof[j] = (float)overlaps[1];

				// self pairs and names contained in one another get no similarity
				if (i==j || (tfNames.get(i).indexOf(tfNames.get(j)) > -1 || tfNames.get(j).indexOf(tfNames.get(i)) > -1))
				{
					simMat.setSimilarity(i, j, Float.NaN);
				} else {
					simMat.setSimilarity(i, j, (float)(overlaps[1]+overlaps[2])/2);
				}
			}
			expData.addRow(tfNames.get(i), tfNames.get(i), prof);
		}
		
		simMat.writeTabDelimited("zf/mousePeakOverlaps.txt");


		SimilaityClustering simClust = new SimilaityClustering(0);
		int[] rowOrder = simClust.cluster(simMat);

		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null, null);
		smdv.adjustToMatrix("-", simMat, rowOrder, null, null);
		smdv.setVisible(true);
		
		
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet("-");
		sm.addModule(new Module("TFs", im, im.getOrAddInteractors(tfNames)));
		
		Species mouse = TaxonomyUniverse.getMouse();
		NCBIGeneDB domain = (NCBIGeneDB)new DefaultDomainLoader(getRoot()).loadDefault(mouse);
		// The background is every identifier in the new map, that is, the collection names
		// themselves.
		Set<String> bgSet = im.getIdentifiers();
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, 
				expData, mouse, domain, null, null, null, bgSet);
		
		
		applic.startViewer();
	}
	
	
	
	/**
	 * Similarity of core target gene sets is the Dice coefficient 2|A∩B|/(|A|+|B|), computed for
	 * each ordered pair, then written, clustered and shown.
	 */
	public void computeOverlapOfCoreTargets(Set<String> tfNames) throws IOException 
	{
		AbstractList<String> nameList = new ArrayList<String>(tfNames);
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(nameList);

		Map<String,String> mmEnst2Ensg =
			TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/mm9.ens60.enst2ensg.txt","\t", 1, 2);
		
		Map<String,Set<String>> targets = new HashMap<String, Set<String>>();
		
		for (String tfName : tfNames)
		{
			// Each name selects a core-target list in the reports folder, translated from
			// transcripts to genes.
			targets.put(tfName, TranslationUtilities.translate(
					OutputUtilities.readIds("W:\\researcher\\zf\\datasets\\reports\\"+tfName+".core.txt"), mmEnst2Ensg));
		}

		for (int i = 0;i < tfNames.size();i++)
		{
			Set<String> targets1 = targets.get(nameList.get(i));
			for (int j = 0;j < tfNames.size();j++)
			{
				Set<String> targets2 = targets.get(nameList.get(j));
				// Example: 40 and 60 targets sharing 20 give 2*20/100 = 0.4; the diagonal is 1 for
				// a non-empty set, and two empty sets give 0/0 = NaN.
				double overlap = 2*((double)CollectionUtil.sizeOverlap(targets1,targets2))/
						(double)(targets1.size()+targets2.size());
				simMat.setSimilarity(i, j, (float)overlap);
			}			
		}
		
		
		simMat.writeTabDelimited("zf/mouseCoreTargetsOverlaps.txt");

		
		SimilaityClustering simClust = new SimilaityClustering(0);
		int[] rowOrder = simClust.cluster(simMat);

		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null, null);
		smdv.adjustToMatrix("-", simMat, rowOrder, null, null);
		smdv.setVisible(true);
		
		
		System.out.println("Showed matrix");
	}
	
	
	/**
	 * Mouse peak summary: for each peak collection from initPeakCollections it prints gene-model
	 * and CpG-island location statistics and overlap with vertebrate-conserved segments, and
	 * writes each collection's gene divisions to the reports folder under its name.
	 */
	public void compareMousePeaks() throws IOException 
	{
		boolean weighted = true;
		
		Species mouse = TaxonomyUniverse.getMouse();
		Map<String,PeakCollection> otherTFs = new TreeMap<String,PeakCollection>();;
		
		otherTFs = initPeakCollections();
		PeakCollection consVertebrate = PeakCollection.readConservedSegments(getRoot()+"annotation/mmu/mm9.cons.vertebrate.txt.gz", 0);
		
		LocatedGeneDb mouseGenes =  
			LocatedGeneDb.readBinary(getRoot()+"annotation/mmu/mm9.ens59.proteinCoding.bin");

		LocatedGeneDb cpg =
			LocatedGeneDb.generateDbFromCoords(mouse,getRoot()+"annotation/mmu/mm9.cpg.txt");
		
		PeakCollection mbs = PeakCollection.readMACS(
				"W:\\researcher\\zf\\datasets\\mH3K4me3_peaks.txt", 10, mouseChrManip, true);
		
		System.out.println("\nAll overlaps with each other:\n");
		for (int i=0;i<motifNames.length;i++)
		{
		}		

		System.out.println("***---*** Gene model stats");
		// otherTFs is a TreeMap, so collections are reported in alphabetical order of name.
		for (String tf : otherTFs.keySet())
		{
			GeneDivisions tfDiv = new GeneDivisions();
			reportGeneStats(tf, otherTFs.get(tf), mouseGenes, tfDiv, weighted, true, false);
			// The division files written here carry the names operateMouse reads through
			// esPeakNames, which is why main calls this method first.
			tfDiv.writeIds("W:\\researcher\\zf\\datasets\\reports\\"+tf);
		}
		
		System.out.println("***---*** CpG island stats");
		for (String tf : otherTFs.keySet())
		{
			GeneDivisions tfDiv = new GeneDivisions();
			// CpG islands are used as the gene database with promoter assignment turned off, and
			// the divisions are not saved.
			reportGeneStats(tf, otherTFs.get(tf), cpg, tfDiv, weighted, false, false);
		}
		
		System.out.println("***---*** Conserved in vertebrates");
		for (String tf : otherTFs.keySet())
		{
			reportOverlap(tf,"Conserved in vertebrate",
					otherTFs.get(tf),consVertebrate,PeakOverlapType.SUMMIT_IN_REGION);
		}		
		
		
	}
	
	
	/**
	 * Reads the zebrafish NeuroD and H3K4me3 24h peaks, prints their gene-location statistics, and
	 * writes the NeuroD divisions that operateZF and the conserved-circuit methods read.
	 */
	public void compareZFPeaks() throws IOException 
	{
		boolean weighted = true;
		
		PeakCollection NeurodHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\NeurodV2\\NeurodV2_peaks.txt",10, null, true);
		
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_24h.txt", 10, null, true);
		
		Species zf = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfGenes =  
			LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr7.ens60_full.txt");
		
		
		GeneDivisions neurodHQDiv = new GeneDivisions();
		reportGeneStats("Neurod HQ", NeurodHQ, zfGenes, neurodHQDiv, weighted, true, false);
		reportGeneStats("H3K4me3 24h HQ", H3K4me324hHQ, zfGenes, weighted, true, false);
		
		// The base name given here must match the one operateZF passes to loadDiv and the
		// drNeurodV2.HQ file names the ortholog loaders read.
		neurodHQDiv.writeIds("W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ");

	}
	

	/**
	 * Builds a reporter-to-gene map for a pancreatic array from two annotation tables, attaches it
	 * to the processed data, collapses by gene and writes the matrix that operateMouse loads as
	 * the nrg3+ time series.
	 */
	public void convertPancreatic6Array() throws IOException
	{
		String[][] annot6 =
			OutputUtilities.readStringTable("zf/arrays/Pan6.0.array.txt",true);
		String[][] annot6_genes =
			OutputUtilities.readStringTable("zf/arrays/RAD_Panc6_ChipDump_DoTS_rel10_20050923.txt",true);

		Map<String,String> pos62gene = new HashMap<String, String>();
		for (String[] row6genes : annot6_genes)
		{
			if (row6genes.length<7) continue;
			// Column 0 of the gene table is a dotted position key and column 5 the gene; rows with
			// fewer than seven fields are skipped.
			pos62gene.put(row6genes[0], row6genes[5]);
		}	
		
		Map<String, String> reporter62gene = new HashMap<String, String>();
		for (String[] row6 : annot6)
		{
			//1.1.95.1.1.10
			String id = "1.1."+row6[1]+"."+row6[0]+"."+row6[3]+"."+row6[2];
			// The key is rebuilt from array columns 1, 0, 3 and 2 in that order, as in
			// "1.1.95.1.1.10"; a key with no match stores null for the reporter.
			String gene = pos62gene.get(id);

			reporter62gene.put(row6[4],gene);			
		}

		System.out.println(reporter62gene.size());

		ExtendedDataMatrix expData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("zf/arrays/E-CBIL-40-processed-data-1562789888.txt", 
				expData1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData1.obtainSymbols(reporter62gene);
		
		MatrixCollapsor collapsor = new MatrixCollapsor();
		expData1 = collapsor.collapseBySymbol(expData1);
		
		writeDataTextFile("zf/arrays/ngn3positive.txt", expData1, false);
	}

	
	/**
	 * Builds a reporter-to-gene map for the second array version (column 1 to column 4 of the
	 * annotation table), merges four processed files, attaches genes, collapses by gene and writes
	 * the matrix operateMouse loads as the NeuroD knockout data.
	 */
	public void convertPancreatic61Array() throws IOException
	{
		String[][] annot6 =
			OutputUtilities.readStringTable("zf/arrays/Pan6.1.array.txt",true);
		String[][] annot6_genes =
			OutputUtilities.readStringTable("zf/arrays/Panc6-1_ANNOTATION_20070124.txt",true);

		Map<String,String> pos62gene = new HashMap<String, String>();
		for (String[] row6genes : annot6_genes)
		{
			if (row6genes.length<7) continue;
			pos62gene.put(row6genes[1], row6genes[4]);
		}	
		
		Map<String, String> reporter62gene = new HashMap<String, String>();
		for (String[] row6 : annot6)
		{
			// Column 5 of the array table links to the annotation key, and reporters whose key has
			// no gene are left out of the map.
			String id = row6[5];

			String gene = pos62gene.get(id);
			if (gene==null) continue;

			reporter62gene.put(row6[4],gene);			
		}

		System.out.println(reporter62gene.size());
		

		ExtendedDataMatrix expData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix expData2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix expData3 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix expData4 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		loadDataSimple("zf/arrays/13687865-Normalized_For_RAD.txt.proc", 
				expData1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		loadDataSimple("zf/arrays/13687866-Normalized_For_RAD.txt.proc", 
				expData2, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		loadDataSimple("zf/arrays/13687867-Normalized_For_RAD.txt.proc", 
				expData3, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		loadDataSimple("zf/arrays/13687869-Normalized_For_RAD.txt.proc", 
				expData4, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);		

		MatrixDataMerger mdm = new MatrixDataMerger();
		ExtendedDataMatrix merged = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdm.merge(new MatrixData[]{expData1,expData2,expData3,expData4}, merged, 0f, true);
		
		merged.obtainSymbols(reporter62gene);
		
		MatrixCollapsor collapsor = new MatrixCollapsor();
		merged = collapsor.collapseBySymbol(merged);
		
		writeDataTextFile("zf/arrays/neuroD_KO.txt", merged, false);
	}
	
	
	/**
	 * Picks the host of a miRNA: among genes on the same chromosome and strand, at least 200 bp
	 * long, strictly enclosing the position and not in illegalHosts, the shortest wins. All
	 * candidates are written as two semicolon lists (identifiers, then names or "NULL"), and null
	 * is returned when none qualifies.
	 */
	public LocatedGene identifyHostGene(
			LocatedGeneDb geneDB, Map<String,String> refseq2gene, GeneDB domain, GenePositionInfo pos, BufferedWriter bw, Set<LocatedGene> illegalHosts) throws IOException
	{
		LocatedGene hostGene = null;
		
		if (!geneDB.getChrNames().contains(pos.getChromosome()))
		{
			// This branch writes two tab-separated columns, the same count as the normal branch,
			// so the report's columns stay aligned.
			bw.write("\tNo genes on chr\t");
			return hostGene;
		}
		
		String genes = "";
		String refseqs = "";
		
		for (LocatedGene gene : geneDB.getGenesByChr(pos.getChromosome()))
		{
			if (gene.getPosition().getLength() < 200) continue;
			if (gene.getOrientation()!=pos.getOrientation()) continue;
			// Containment is strict: a gene starting at exactly the miRNA start, or ending at
			// exactly its end, is not a candidate.
			if (gene.getStart() >= pos.getStart()) continue;
			if (gene.getEnd() <= pos.getEnd()) continue;
			
			GeneDBEntry entry = null;
			
			if (illegalHosts.contains(gene)) continue;
			
			if (refseq2gene.containsKey(gene.getIdentifier()))
			{
				entry = domain.getEntry(refseq2gene.get(gene.getIdentifier()));
			}
			
			if (entry!=null)
			{
				genes+=entry.getName()+";";
			} else {
				genes+="NULL;";
			}
			refseqs+=gene.getIdentifier()+";";
			
			// Example: for a miRNA at 1000-1100, candidates 500-5000 (4500 bp) and 900-2000 (1100
			// bp) give the latter; on equal lengths the gene seen first is kept.
			if (hostGene==null) { hostGene = gene; }
			else if (gene.getPosition().getLength() < hostGene.getPosition().getLength())
			{
				hostGene = gene;
			}
		}
		
		bw.write("\t"+refseqs+"\t"+genes);
		return hostGene;
	}
	
	
	
	public void identifyMouseMiRNAPromoters() throws IOException 
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB, boolean) is undefined\n");
	}
	
	
	/**
	 * Zebrafish set-up for identifyMiRNAPromoters: geneDB merges RefSeq, coding Ensembl and
	 * RNA-seq genes for the intervening-gene checks, hostDB holds RefSeq plus coding Ensembl genes
	 * for host selection, and miRNA positions come from a located gene file.
	 */
	public void identifyZFMiRNAPromoters() throws IOException 
	{
		Species species = TaxonomyUniverse.getZebrafish();
		
		LocatedGeneDb geneDB = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin");
		LocatedGeneDb ensDB = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		LocatedGeneDb rnaseqGenes =
			LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"zf/dr7.rnaseq_genes.full.txt");
		// The copy is taken before geneDB is joined with the other sources, so hostDB does not
		// receive the RNA-seq genes.
		LocatedGeneDb hostDB = geneDB.getShallowCopy();

		ensDB.removeNonCoding(0);
		geneDB.join(ensDB);
		geneDB.join(rnaseqGenes);
		hostDB.join(ensDB);
		hostDB.removeNonCoding(0);

		Map<String,String> refseq2gene =
			TranslationUtilities.loadMapping(getRoot()+"annotation/dre/refseq2gene.txt");		


		MirFamiliesDB famDB =
			new MirFamiliesDB(getRoot()+"annotation/miRNA/mb16.miFam.dat",
					getRoot()+"annotation/miRNA/mb16.miRNA.dat");
		
		
		PeakCollection neurod = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\NeurodV2\\NeuroDV2_peaks.txt", 
				10, null, true);
		
		PeakCollection H3K4me324h = PeakCollection.readMACS("\\\\fileserver.example\\solexa_share3\\researcher\\zf\\dr7\\H3K4me3_24h.txt",
				10, null, true);
		PeakCollection H3K4me372h = PeakCollection.readMACS("\\\\fileserver.example\\solexa_share3\\researcher\\zf\\dr7\\H3K4me3_72h.txt",
				10, null, true);
		PeakCollection H3K4me3Adult = PeakCollection.readMACS("\\\\fileserver.example\\solexa_share3\\researcher\\zf\\dr7\\H3K4me3_Adult.txt",
				10, null, true);

		
		LocatedGeneDb mirPosDb =
			LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"zf/dr7.mb16.txt");
		
		
		// Positions are keyed by miRNA identifier; an identifier that appears on several
		// chromosomes keeps the last position seen.
		Map<String,GenePositionInfo> posDBMap = new HashMap<String,GenePositionInfo>();
		for (String chr : mirPosDb.getChrNames())
		{
			for (LocatedGene gene : mirPosDb.getGenesByChr(chr))
			{
				posDBMap.put(gene.getIdentifier(), gene.getPosition());
			}			
		}
		
		
		identifyMiRNAPromoters(
				species, geneDB, hostDB, refseq2gene, famDB, posDBMap, 
				new String[]{"NeuroD"}, new PeakCollection[]{neurod}, 
				new String[]{"H3K4me3 24h","H3K4me3 72h","H3K4me3 Adult"},new PeakCollection[]{H3K4me324h,H3K4me372h,H3K4me3Adult});
	}

	/**
	 * Identifies the host gene for each miRNA, an h3k4me3 peak above the miRNA, the same and upstream h3k4me3 peaks for the hosts, and tf binding
	 * between the miRNA and h3k4me3 (and counts instances of its presence)
	 * @throws IOException
	 */
	public void identifyMiRNAPromoters(Species species, LocatedGeneDb geneDB, LocatedGeneDb hostsDB, Map<String, String> refseq2gene,
			MirFamiliesDB famDB, Map<String, GenePositionInfo> posDB, String[] tfNames, PeakCollection[] tfPeaks, 
			String[] h3k4Names, PeakCollection[] h3k4s) throws IOException{
		GeneDB domain = loadDefaultDomain(species);
		Map<String, Integer> mir2Count = new HashMap<String, Integer>();
		
		//Parse the mature supplementary tables to get for each stem-loop how many reads it had
		for (String[] row: OutputUtilities.readStringTable("W:\\labuser\\Member_smallRNA\\neurod_mirs.txt", true)){
			// Column 2 holds a bracketed list such as "[a, b]", split on ", "; the count in column
			// 1 goes to every stem loop of each listed mature miRNA, and the first count seen for
			// a stem loop wins.
			String[] mirNames = row[2].substring(row[2].indexOf('[')+1, row[2].indexOf(']')).split(", ");
			for (String mir: mirNames){
				if (famDB.getStemLoopsForMature(mir) == null)
					continue;
				for (String stemLoop: famDB.getStemLoopsForMature(mir)){
					if (mir2Count.containsKey(stemLoop.toLowerCase()))
						continue;
					mir2Count.put(stemLoop.toLowerCase(), Integer.parseInt(row[1]));
				}
			}
		}
		
		// Pre-process 3P-Seq tags to filter out TO tags
		Map<String, Set<Long>>[] all3PSeq = null;
		// 3P-Seq tags are loaded only for taxon id 7955; index 0 holds '+' strand tags and index 1
		// the rest, each as chromosome to set of positions.
		if (species.getTaxaID() == 7955){
			all3PSeq = new Map[2];
			all3PSeq[0] = new HashMap<String, Set<Long>>();
			all3PSeq[1] = new HashMap<String, Set<Long>>();
			for (String[] row: OutputUtilities.readStringTable("lincs/dr7_3pseq_annot.txt", false)){
				long pos = Long.parseLong(row[1]);
				CollectionUtil.addToMultiMap(row[0], pos, all3PSeq[row[2].charAt(0) == '+' ? 0 : 1]);
			}
		}
		
		
		// Header: for each H3K4me3 set three columns (peak, distance, host relationship), followed
		// by three per TF; every branch below writes exactly these counts so rows stay aligned
		// with the header.
		BufferedWriter bw = OutputUtilities.openOutput("zf/"+species.getTaxaID()+".miRNA_promoters.txt");
		bw.write("miRNA\tFamily\t# of reads\tPosition\tStrand\tHost RefSeq\tHost Gene");
		for (int h3k4Ind=0; h3k4Ind<h3k4s.length; h3k4Ind++){
			String h3k4Name = h3k4Names[h3k4Ind];
			bw.write("\t"+h3k4Name+" peak\t"+h3k4Name+" Distance\t"+h3k4Name+" Relationship to host");
			for (int tfInd=0; tfInd<tfPeaks.length; tfInd++){
				String tfName = tfNames[tfInd];
				bw.write("\t"+tfName+" peak\tDistance from "+tfName+" to "+h3k4Name+"\tPeak score");
			}
		}
		
		bw.write("\n");
		
		// Genes returned here are excluded as hosts in identifyHostGene.
		Set<LocatedGene> illegalHosts = LincUtils.findIllegalHosts(hostsDB);
		System.out.println(illegalHosts.size()+" illegal hosts identified");
		
		// tf2mirnaRel and tf2mirnaHeight map TF to miRNA to the relative positions and scores of
		// qualifying TF peaks; mirna2tf holds the same positions indexed the other way round, and
		// the inner TreeMaps keep the later output sorted.
		Map<String, Map<String, AbstractList<Long>>> tf2mirnaRel = new HashMap<String, Map<String, AbstractList<Long>>>();
		Map<String, Map<String, AbstractList<Float>>> tf2mirnaHeight = new HashMap<String, Map<String, AbstractList<Float>>>();
		Map<String, Map<String, AbstractList<Long>>> mirna2tf = new HashMap<String, Map<String, AbstractList<Long>>>();
		for (String mir: posDB.keySet()){
			if (mir.equalsIgnoreCase("dre-mir-92a-1")){
				int i = 1;
			}
			GenePositionInfo mirPos = posDB.get(mir);
			// Family lookup uses the id with '#' removed and only the text before the first ';',
			// so "dre-mir-1#;x" is looked up as "dre-mir-1"; a missing family is printed as
			// "null".
			String fam = famDB.getFamily("dre", mir.replace("#", "").split(";")[0]);
			if (fam == null)
				System.err.println("No family found for "+mir);
			
			//miRNA + family name + reads
			bw.write(mir+"\t"+fam+"\t"+mir2Count.get(mir)+"\t"+mirPos.getPositionString()+"\t"+mirPos.getOrientation());
			
			if (mir.equals("dre-mir-107")){
				int i = 1;
			}
			//host gene
			LocatedGene hostGene = identifyHostGene(hostsDB, refseq2gene, domain, mirPos, bw, illegalHosts);
			
			Peak[] promPeaks = new Peak[h3k4s.length];
			
			for (int countH3K4=0; countH3K4<h3k4s.length; countH3K4++){
				PeakCollection h3k4 = h3k4s[countH3K4];
				//Find the H3K4 upstream of the miRNA
				promPeaks[countH3K4] = h3k4.findClosestUpStreamPeak(mirPos, 0, 0, Long.MAX_VALUE);
				// Without a host gene, a peak whose summit lies more than 100,000 bp from the
				// miRNA 5' end is treated as no peak; with a host, any distance is accepted.
				if (promPeaks[countH3K4] == null || (hostGene == null && Math.abs(promPeaks[countH3K4].getSummitPos() - mirPos.get5End()) > 100000)){
					bw.write("\tNo peak found\t\t");
					for (String tf: tfNames)
						bw.write("\t\t\t");
					continue;
				}
				
				//Any genes in between?
				Set<LocatedGene> interGenes = identifyGenesBetweenPositions(geneDB, promPeaks[countH3K4].getPos(), mirPos, true, 1000);
				if (!interGenes.isEmpty()){
					//peak + distance + closest gene
					bw.write("\tGene(s) found between H3K4me and miRNA "+interGenes.toString()+"\t\t");
					for (String tf: tfNames)
						bw.write("\t\t\t");
					continue;
				}
				
				
				// any 3' tags?
				long bogusH3K4 = -1;
				// Tags are taken from the miRNA's strand; the check runs only when there is no
				// host gene and 3P-Seq tags exist for this chromosome.
				int strandind = mirPos.getOrientation() == '+' ? 0 : 1;
				if (hostGene == null && all3PSeq != null && all3PSeq[strandind].containsKey(mirPos.getChromosome())){
					for (long paTag: all3PSeq[strandind].get(mirPos.getChromosome())){
						// For '+' a tag between the peak end and the miRNA 5' end counts; for '-'
						// one between the 5' end and the peak start. Example '+': peak ending at
						// 10,000, 5' end at 15,000 and a tag at 12,000 reject the peak.
						if ((mirPos.getOrientation() == '+' && paTag >= promPeaks[countH3K4].getEnd() && paTag < mirPos.get5End()) || 
								(mirPos.getOrientation() == '-' && paTag <= promPeaks[countH3K4].getStart() && paTag > mirPos.get5End())){
							System.err.println(mir+"\t"+paTag);
							bogusH3K4 = paTag;
							break;
						}
					}
				}
				
				if (bogusH3K4 > -1){
					bw.write("\t3P-Seq tag found between H3K4me3 and miRNA "+bogusH3K4+"\t\t");
					for (String tf: tfNames)
						bw.write("\t\t\t");
					continue;
				}
				
				// Distance from the absolute summit position (peak start plus summit offset) to
				// the miRNA.
				long distToSummit = PeakCollection.computeDistanceToPositon(promPeaks[countH3K4].getSummitRelative()+promPeaks[countH3K4].getPos().getStart(), mirPos);
				//peak + distance + is relationship to host the same
				bw.write("\t"+promPeaks[countH3K4].getPos().getPositionString()+"\t"+distToSummit);
				
				// A host with a coding sequence is checked for whether its own nearest upstream
				// H3K4me3 peak (tolerance 1000) is the same interval as the miRNA's peak.
				if (hostGene != null && hostGene.getCdsStart() != hostGene.getCdsEnd()){
					
					//relationship with host
					
					if (hostGene.getIdentifier().equals("ENSDART00000051890")){
						int i=1;
					}
					Peak upStreamToHost = h3k4.findClosestUpStreamPeak(hostGene.getPosition(), 1000, 0, Long.MAX_VALUE);
					if (upStreamToHost == null)
						bw.write("\tNo H3K4 upstream of host");
					else if (upStreamToHost.getPos().equals(promPeaks[countH3K4].getPos()))
						bw.write("\tSame H3K4 as host");
					else
						bw.write("\tH3K4 differs from host");
				}
				else{
					//No host
					bw.write("\t");
				}
				
				for (int itf=0; itf<tfPeaks.length; itf++){
					String tf = tfNames[itf];
					PeakCollection tfCol = tfPeaks[itf];
					Peak tfPeak = null;
					// The TF search is bounded by the miRNA: for '+' the peak may lie no further
					// than 1000 bp past the miRNA end, for '-' no further than 1000 bp before its
					// start.
					if (mirPos.getOrientation() == '+')
						tfPeak = tfCol.findClosestUpStreamPeak(promPeaks[countH3K4].getPos(), 1000, 0, mirPos.getEnd()+1000);//find upstream of promoter miRNA, tolerance 1000
					else
						tfPeak = tfCol.findClosestUpStreamPeak(promPeaks[countH3K4].getPos(), 1000, mirPos.getStart()-1000,Long.MAX_VALUE);//find upstream of promoter miRNA, tolerance 1000
					if (tfPeak == null)
						bw.write("\tNo "+tfNames[itf]+" peak\t\t");
					else{
						// A coding gene between the TF peak and the H3K4me3 peak rejects the
						// pairing; the TF position and a message still fill the three columns.
						Set<LocatedGene> interGenes2 = identifyGenesBetweenPositions(geneDB, promPeaks[countH3K4].getPos(), tfPeak.getPos(), true, 1000);
						if (!interGenes2.isEmpty()){
							//tfpeak + distance + closest gene
							bw.write("\t"+tfPeak.getPos().toString()+"\tGene(s) found between TF peak and H3K4 peak "+interGenes2.toString()+"\t");
						}
						else{
							long distToPeak = Math.abs(tfPeak.getSummitPos()-promPeaks[countH3K4].getSummitPos());
							// relPos is how far the TF summit lies upstream of the miRNA along its
							// strand. Example '+': miRNA start 20,000 and summit 18,500 give
							// 1,500; '-': miRNA end 50,000 and summit 51,200 give 1,200.
							long relPos = mirPos.getStart()-tfPeak.getSummitPos();
							if (mirPos.getOrientation() == '-')
								relPos = tfPeak.getSummitPos()-mirPos.getEnd();
							// Only TF summits within 10,000 bp of the H3K4me3 summit enter the
							// network maps, but the columns are written either way; a miRNA can
							// gain one entry per H3K4me3 set.
							if (distToPeak <10000){	
								if (!tf2mirnaRel.containsKey(tf)){
									tf2mirnaRel.put(tf, new TreeMap<String, AbstractList<Long>>());
									tf2mirnaHeight.put(tf, new TreeMap<String, AbstractList<Float>>());
								}
								if (!tf2mirnaRel.get(tf).containsKey(mir)){
									tf2mirnaRel.get(tf).put(mir, new ArrayList<Long>());
									tf2mirnaHeight.get(tf).put(mir, new ArrayList<Float>());
								}
								tf2mirnaRel.get(tf).get(mir).add(relPos);
								tf2mirnaHeight.get(tf).get(mir).add((float)tfPeak.getScore());
								if (!mirna2tf.containsKey(mir))
									mirna2tf.put(mir, new TreeMap<String, AbstractList<Long>>());
								if (!mirna2tf.get(mir).containsKey(tf))
									mirna2tf.get(mir).put(tf, new ArrayList<Long>());
								mirna2tf.get(mir).get(tf).add(relPos);
							}
							//tfpeak + distance
							bw.write("\t"+tfPeak.getPos().getPositionString()+"\t"+distToPeak+"\t"+tfPeak.getScore());		
						}
							
						
					}
				}
			}
			bw.write("\n");
		}
		bw.close();
		
		// The network file has one "TF pd miRNA" edge per recorded pair, and the summary lists
		// every relative position and the highest peak score for the pair.
		BufferedWriter bwNet = OutputUtilities.openOutput("zf/"+species.getTaxaID()+".network.sif");
		BufferedWriter bwSum = OutputUtilities.openOutput("zf/"+species.getTaxaID()+".summary.txt");
		
		for (String tf: tf2mirnaRel.keySet()){
			Set<String> fams = new TreeSet<String>();
			for (String mir:tf2mirnaRel.get(tf).keySet()){
				String fam = famDB.getFamily("dre", mir.replace("#", "").split(";")[0]);
				if (fam != null)
					fams.add(fam);
				else
					System.err.println("No family found for "+mir);
				
					
				
				bwSum.write(tf+"\t"+mir+"\t"+tf2mirnaRel.get(tf).get(mir)+"\t"+VecCalc.getMax(ListCalc.getFloatArr(tf2mirnaHeight.get(tf).get(mir)))+"\n");
				bwNet.write(tf+"\tpd\t"+mir+"\n");
			}
			System.out.println(tf+" "+fams);
		}
		bwSum.close();
		bwNet.close();
	
	}
	
	public void analyzeMiRNAPromoterTargeting() throws IOException{
		String[][] mouse = OutputUtilities.readStringTable("zf/10090.miRNA_promoters.txt", true);
		
	}
	
	/**
	 * Compares the miRNA families whose promoters are bound in mouse and in zebrafish
	 */
	public void compareMiRNATargetsBetweenSpecies() throws IOException{
		String[][] mouse = OutputUtilities.readStringTable("zf/10090.miRNA_promoters.txt", true);
		String[][] zf = OutputUtilities.readStringTable("zf/7955.miRNA_promoters.txt", true);
		
		Set<String> mouseFams = new HashSet<String>();
		Set<String> allMouseFams = new HashSet<String>();
		Set<String> zfFams = new HashSet<String>();
		Set<String> allZFFams = new HashSet<String>();
		
		MirFamiliesDB famDB = new MirFamiliesDB(getRoot()+"annotation/miRNA/mb15.miFam.dat", getRoot()+"annotation/miRNA/mb15.miRNA.dat");
		
		for (String[] mouseRow: mouse){
			String fam = famDB.getFamily("mmu", mouseRow[0]);
			if (fam == null){
				System.err.println("No family for "+mouseRow[0]);
				continue;
			}
			allMouseFams.add(fam);
			// Column 11 of the promoter table is the first TF's "Distance from TF to H3K4me3"
			// (miRNA, family, reads, position, strand, two host columns, three columns for the
			// first H3K4me3 set, then the TF peak).
			if (mouseRow.length <= 11)
				continue;
			try{
				// Text messages in that column fail to parse and are skipped; a numeric distance
				// under 5000 counts the family as bound in that species.
				long dist = Long.parseLong(mouseRow[11]);
				if (dist < 5000)
					mouseFams.add(fam);
			}
			catch (NumberFormatException e){
				continue;
			}
		}
		for (String[] zfRow: zf){
			String fam = famDB.getFamily("dre", zfRow[0]);
			if (fam == null){
				System.err.println("No family for "+zfRow[0]);
				continue;
			}
			allZFFams.add(fam);
			if (zfRow.length < 12 || zfRow[11].equals(""))
				continue;
			try{
				long dist = Long.parseLong(zfRow[11]);
				if (dist < 5000)
					zfFams.add(fam);
			}
			catch (NumberFormatException e){
				continue;
			}
		}
		
		// bothBound is a subset of bothAll, because each species' bound families are a subset of
		// all its families.
		Set<String> bothBound =  CollectionUtil.getOverlap(zfFams, mouseFams);
		Set<String> bothAll =  CollectionUtil.getOverlap(allMouseFams, allZFFams);
		
		// Hypergeometric test within families found in both species: N = |bothAll|, n1 and n2 the
		// bound families of each species within bothAll, k the families bound in both.
		double p = TailProbs.probHyperGeometric(bothAll.size(), CollectionUtil.sizeOverlap(mouseFams, bothAll), CollectionUtil.sizeOverlap(zfFams, bothAll), bothBound.size());
		
		
		System.out.println(mouseFams.size()+"/"+allMouseFams.size() + " families bound in mouse ("+CollectionUtil.sizeOverlap(mouseFams, bothAll)+"/"+bothAll.size()+" conserved)");
		System.out.println(zfFams.size()+"/"+allZFFams.size() + " families bound in zebrafish ("+CollectionUtil.sizeOverlap(zfFams, bothAll)+"/"+bothAll.size()+" conserved)");
		System.out.println("Common bound "+bothBound.size()+"/"+ bothAll.size()+" p="+p);
		System.out.println("Mouse only: "+new TreeSet<String>(CollectionUtil.getSubtraction(CollectionUtil.getOverlap(mouseFams, bothAll), bothBound)));
		System.out.println("Zebrafish only: "+new TreeSet<String>(CollectionUtil.getSubtraction(CollectionUtil.getOverlap(zfFams, bothAll), bothBound)));
		System.out.println("Common: "+new TreeSet<String>(bothBound));
	}
	
	/** Identifies genes in between two given positions, judged by the position of their CDS end */
	public Set<LocatedGene> identifyGenesBetweenPositions(LocatedGeneDb geneDB, GenePositionInfo pos1, GenePositionInfo pos2, boolean codingOnly, long firstSlack){
		Set<LocatedGene> out = new HashSet<LocatedGene>();
		if (!pos1.getChromosome().equals(pos2.getChromosome()))
			throw new IllegalStateException("Positions on different chromosomes!");
		long start = -1, end = -1;
		boolean firstFirst = false;
		// When pos1 comes first the window is [pos1 end - slack, pos2 start], otherwise [pos2 end,
		// pos1 start + slack]; slack widens only the pos1 side. Example: pos1 10,000-11,000, pos2
		// 20,000-20,100 and slack 1000 give 9,000-20,000... more exactly 11,000 - 1000 = 10,000 to
		// 20,000.
		if (pos1.getStart() < pos2.getStart()){
			start = pos1.getEnd()-firstSlack;
			end = pos2.getStart();
			firstFirst = true;
		}
		else{
			start = pos2.getEnd();
			end = pos1.getStart()+firstSlack;
		}
		for (LocatedGene gene: geneDB.getGenesByChr(pos1.getChromosome())){
			if (gene.getIdentifier().equals("NM_131361")){
				int i=1;
			}
			if (codingOnly && gene.getCdsEnd()-gene.getCdsStart() == 0)
				continue;
			// A gene counts when its CDS 3' boundary (cdsEnd on '+', cdsStart on '-') lies inside
			// the window, bounds included; non-coding genes are skipped when codingOnly is set.
			long geneCDSEnd = gene.getOrientation() == '+' ? gene.getCdsEnd() : gene.getCdsStart();
			if (geneCDSEnd >= start && geneCDSEnd <= end)
				out.add(gene);
		}
		return out;
	}
	
	/**
	 * Builds one "up" and one "down" set per condition: a gene is up where its value exceeds three
	 * times its own median across conditions and down where it falls below a third of it. Example:
	 * median 100, so 350 is up, 30 is down and 200 is neither; the ratio logic assumes positive
	 * values.
	 */
	public static SimpleAnnotationDB buildExpressionBasedDB(ExtendedDataMatrix expData) throws IOException{
		SimpleAnnotationDB outDB = new SimpleAnnotationDB(expData.getName()+" based sets");
		SimpleAnnotationSet[] highSets = new SimpleAnnotationSet[expData.sizeConditions()]; 
		SimpleAnnotationSet[] lowSets = new SimpleAnnotationSet[expData.sizeConditions()]; 
		
		for (int j=0; j<expData.sizeConditions(); j++){
			highSets[j] = new SimpleAnnotationSet(expData.getConditionTitle(j)+" up", expData.getConditionTitle(j)+" up");
			outDB.addAnnotationSet(highSets[j]);
			lowSets[j] = new SimpleAnnotationSet(expData.getConditionTitle(j)+" down", expData.getConditionTitle(j)+" down");
			outDB.addAnnotationSet(lowSets[j]);
		}
		float[] medians = new float[expData.sizeProbes()];
		
		for (int i=0; i<expData.sizeProbes(); i++){
			String id = expData.getProbeId(i);
			float[] prof = expData.getDataRow(i);
			float median = VecCalc.getPercentile(50, prof);
			float thresHigh = 3*median;
			float thresLow = median/3;
			
			for (int j=0; j<expData.sizeConditions(); j++){
				if (prof[j] > thresHigh)
					highSets[j].addGene(id);
				else if (prof[j] < thresLow)
					lowSets[j].addGene(id);
			}
		}
		// Relevant genes are every probe id, so enrichment in these sets is judged only among
		// genes the matrix measured.
		outDB.setDBRelevantGenes(expData.getProbeIdsSet());
		return outDB;
	}
	

	/**
	 * Reads ids from column 2 of the file, resolves each through the gene database and keeps the
	 * database identifier; ids that do not resolve are dropped.
	 */
	public static SimpleAnnotationSet loadAndTranslate(String filename,  String name, GeneDB domain) throws IOException{
		SimpleAnnotationSet outSet = new SimpleAnnotationSet(name, name);
		
		
		AbstractList<String> neurod1coIds = OutputUtilities.readIds(filename, OutputUtilities.CompressionType.UNCOMPRESSED, 2);
		for (String id: neurod1coIds){
			GeneDBEntry vue = domain.getEntry(id);
			if (vue != null)
				outSet.addGene(vue.getIdentifier());
		}
		return outSet;
		
	}

	/**
	 * Loads the global mouse co-expression sets and adds, for each probe of the given genes,
	 * sets of positively and negatively correlated genes from the expression data.
	 */
	public static SimpleAnnotationDB loadCoexpressedGenes(
			GeneDB domain, ExtendedDataMatrix expData, String[] myIds) throws IOException {
		SimpleAnnotationDB outDB = new SimpleAnnotationDB("Co-expressed genes");
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod1.coexp.txt","mNeurod1 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod1.anti.txt","mNeurod1 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod2.coexp.txt","mNeurod2 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod2.anti.txt","mNeurod2 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod4.coexp.txt","mNeurod4 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod4.anti.txt","mNeurod4 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog1.coexp.txt","mNeurog1 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog1.anti.txt","mNeurog1 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog2.coexp.txt","mNeurog2 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog2.anti.txt","mNeurog2 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog3.coexp.txt","mNeurog3 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog3.anti.txt","mNeurog3 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.myod1.coexp.txt","mMyoD1 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.myod1.anti.txt","mMyoD1 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.myog.coexp.txt","mMyog pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.myog.anti.txt","mMyog neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.tal1.coexp.txt","mSCL pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.tal1.anti.txt","mSCL neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.atoh1.coexp.txt","mAtoh1 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.atoh1.anti.txt","mAtoh1 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.mdfi.coexp.txt","mMDFI pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.mdfi.anti.txt","mMDFI neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.oct4.coexp.txt","mOct4 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.oct4.anti.txt","mOct4 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.id2.coexp.txt","mId2 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.id2.anti.txt","mId2 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.zfx.coexp.txt","mZfx pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.zfx.anti.txt","mZfx neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.tcf3.coexp.txt","mTcf3 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.tcf3.anti.txt","mTcf3 neg. global",domain));
		// Correlations are computed on a standardised copy so that expData itself keeps its raw
		// values, which the expression filter below still reads.
		ExtendedDataMatrix stdMat = expData.getCopy(); standardize(stdMat);
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,CorrelationType.DOT_PRODUCT);
		for (String id : myIds) {				
			GeneDBEntry entry = domain.getEntry(id);
			if (entry != null) {
				for (int k=0; k<expData.sizeProbes(); k++) {
					// One positive and one negative set per matching probe, named with the probe
					// id, so a gene with two probes yields two pairs of sets; probes whose raw
					// maximum is below 100 add no sets.
					if (expData.getSymbol(k).equals(entry.getIdentifier())) {
						SimpleAnnotationSet pos = new SimpleAnnotationSet("Pos. "+entry.getName()+" "+expData.getProbeId(k),"Pos. "+entry.getName()+" "+expData.getProbeId(k));
						SimpleAnnotationSet neg = new SimpleAnnotationSet("Neg. "+entry.getName()+" "+expData.getProbeId(k),"Neg. "+entry.getName()+" "+expData.getProbeId(k));
						float[] oprof = expData.getDataRow(k);
						// skip weakly expressed probes
						if (VecCalc.getMax(oprof)<100) continue;
						float[] prof = stdMat.getDataRow(k);
						for (int j=0; j<expData.sizeProbes(); j++) {
							if (k == j) continue;
							if (expData.getSymbol(j).equals("")) continue;
							if (expData.getSymbol(j).equals(entry.getIdentifier())) continue;
							float corr = sca.getSimilarity(prof,stdMat.getDataRow(j));
							// Correlation above 0.5 or below -0.5 places the other probe's symbol
							// in the positive or negative set; probes without a symbol and probes
							// of the same gene are skipped.
							if (corr>0.5f) {
								pos.addGene(expData.getSymbol(j));
							} else if (corr<-0.5) {
								neg.addGene(expData.getSymbol(j));
							} 
						}
						outDB.addAnnotationSet(pos); outDB.addAnnotationSet(neg);
					}
				}
			}
		}
		return outDB;
	}

	/**
	 * Runs FAME miRNA target enrichment for each module: each miRNA is its own group of interest,
	 * and module genes are restricted to genes with any conserved target before both runs.
	 */
	public void analyzeWithFAME(String prefix,MiRNATargetDB targetscan,MiRNATargetDB noncons, ModuleSet sm,Set<String> bgSet, GeneDB domain, boolean useContextScores) throws IOException {
		Map<String,Collection<String> > interests = new HashMap<String, Collection<String> >();
		for (String mir : targetscan.getMiRNAs()) {
			interests.put(mir,Collections.singleton(mir));
		}	
		Map<String,Collection<String> > sets = new HashMap<String, Collection<String> >();
		for (Module module : sm.getModules()) {
			sets.put(module.getTitle(),CollectionUtil.getOverlap(
					targetscan.getTargets(), module.getNodeIdentifiers()));
		}		
		// The conserved database is tested for over-representation and the non-conserved one for
		// under-representation, on the same module sets.
		analyzeAndWriteFAME(prefix,targetscan,interests,sets,bgSet,domain,EnrichmentDirection.OVER_REPRESENTED,useContextScores);
		analyzeAndWriteFAME(prefix,noncons,interests,sets,bgSet,domain,EnrichmentDirection.UNDER_REPRESENTED, useContextScores);
	}

	/**
	 * Runs MiRNATargetEnrichment and writes the passing results to
	 * "zf/FAME.<prefix>.<direction>.txt", the file generateFAMEMatrix reads back.
	 */
	public void analyzeAndWriteFAME(String prefix, MiRNATargetDB targetscan,
			Map<String, Collection<String>> interests,
			Map<String,Collection<String>> sets, Set<String> bgSet, GeneDB domain,
			EnrichmentDirection dir, boolean useContextScores) throws IOException {
		MiRNATargetEnrichment mte = new MiRNATargetEnrichment(targetscan,
				interests, sets, 500, bgSet, domain, 2.0f, 0.0f,
				useContextScores, dir);		
		mte.operate();	
		BufferedWriter bw = OutputUtilities.openOutput("zf/FAME."+prefix+"."+dir+".txt");
		for (MiRNATargetEnrichmentResult mter : mte.getResults()) {
			// Results with p > 0.10 are dropped, and over-represented results also need at least 3
			// targeted genes.
			if (mter.getPvalue()>0.10) continue;
			if (dir.equals(EnrichmentDirection.OVER_REPRESENTED) && mter.getTotalTargetedTargets()<3) continue;
			// Output columns: 0 target set, 1 miRNA set, 2 total targets, 3 total targeted
			// targets, 4 actual count, 5 symbols, 6 expected, 7 enrichment, 8 p-value, 9 z-score,
			// 10 hypergeometric p.
			bw.write(mter.getTargetSet()+"\t"+
					mter.getMiRNASet()+"\t"+
					mter.getTotalTargets()+"\t"+
					mter.getTotalTargetedTargets()+"\t"+
					mter.getActualCount()+"\t"+
					mter.getTargetSymbols()+"\t"+
					mter.getExpected()+"\t"+
					mter.getEnrichment()+"\t"+
					mter.getPvalue()+"\t"+
					mter.getZscore()+"\t"+
					mter.getHyperP()+"\n");
		}
		bw.close();
		
	}

	/**
	 * Reads the FAME result tables written by analyzeAndWriteFAME and shows the signed
	 * -log10 p-values of miRNA / target set pairs as a matrix.
	 */
	public void generateFAMEMatrix(String name, float thres, boolean doCluster) throws IOException {
		Collection<String> miRNAs = new ArrayList<String>(Arrays.asList(new String[] {
				"miR-124/506","miR-9","miR-218","miR-137","miR-153","miR-1/206","miR-133","let-7/98","miR-10","miR-15/16/195/424/497","miR-30a/30a-5p/30b/30b-5p/30cde/384-5p","miR-122","miR-24","miR-17-5p/20/93.mr/106/519.d","miR-25/32/92/92ab/363/367","miR-19","miR-181","miR-21/590-5p","miR-141/200a","miR-200bc/429"
		}));	
		Collection<String> targetSets = new ArrayList<String>(Arrays.asList(new String[] {
			"Core promoter","Extended promoter","Close","Highly expressed","Down-regulated","Up-regulated","Close & Down-regulated","Close & Up-regulated"
		}));
		String[][] overTable = OutputUtilities.readStringTable("zf/FAME."+name+"."+EnrichmentDirection.OVER_REPRESENTED.toString()+".txt",false);
		String[][] underTable = OutputUtilities.readStringTable("zf/FAME."+name+"."+EnrichmentDirection.UNDER_REPRESENTED.toString()+".txt",false);
		// The fixed lists above are not empty, so this selection runs only if both are emptied; it
		// then picks pairs with column 3 ≥ 30 and column 8 below thres from both tables.
		if (miRNAs.isEmpty() && targetSets.isEmpty()) {
			for (String[] row : overTable) {
				String miRNA = row[1];
				int totalTargets = Integer.parseInt(row[3]);
				if (totalTargets>=30) {
					float p = Float.parseFloat(row[8]);
					if (p<thres) {
						miRNAs.add(miRNA); targetSets.add(row[0]);
					}
				}
			}
			for (String[] row : underTable) {
				String miRNA = row[1];
				int totalTargets = Integer.parseInt(row[3]);
				if (totalTargets>=30) {
					float p = Float.parseFloat(row[8]);
					float z = Float.parseFloat(row[6]);
					if (p<thres) {
						miRNAs.add(miRNA); targetSets.add(row[0]);
					}
				}
			}

		}
		NonSymmetricSimilarityMatrix<String, String> simMat =
			new NonSymmetricSimilarityMatrix<String, String>(miRNAs,targetSets);
		for (String[] row : overTable) {
			float p = Float.parseFloat(row[8]);
			if (p>thres) continue;
			String miRNA = row[1];
			String targetSet = row[0];
			if (miRNAs.contains(miRNA) && targetSets.contains(targetSet)) {
				// Over-representation is stored as -log10 p (positive). Example: p = 0.01 gives 2;
				// rows with p above thres are skipped and p equal to thres is kept.
				float val = -(float) ( Math.log(p)/Math.log(10)  );
				simMat.setSimilarity(miRNA, targetSet, val);
			}
		}
		// under-representation is stored as a negative value, keeping the stronger signal
		for (String[] row : underTable) {
			float p = Float.parseFloat(row[8]);
			if (p>thres) continue;
			float z = Float.parseFloat(row[6]);
			String miRNA = row[1];
			String targetSet = row[0];
			if (miRNAs.contains(miRNA) && targetSets.contains(targetSet)) {
				float val = (float) (  Math.log(p)/Math.log(10));
				// Under-representation is stored as log10 p (negative) and replaces an
				// over-representation value only when larger in magnitude. Example: p = 0.001
				// gives -3, which replaces a 2.
				if (Math.abs(val)>Math.abs( simMat.getSimilarity(miRNA,targetSet)) ) {
					simMat.setSimilarity(miRNA, targetSet, val);				
				}
			}
		}			
		SimilaityClustering simClust = new SimilaityClustering(2);
		int[] rowOrder = null;
		int[] colOrder = null;
		// Rows and columns are clustered only when doCluster is set; otherwise the viewer keeps
		// the list order.
		if (doCluster) {
			rowOrder =  simClust.clusterRows(simMat);
		} else {
			rowOrder = null;
		}
		HashMap<String,Integer> mir2pos = new HashMap<String, Integer>();		
		HashMap<String, Integer> cluster2pos = new HashMap<String, Integer>();		
		int count=0;
		count=0;
		if (doCluster) {			
			colOrder =  simClust.clusterColumns(simMat);
		} else {
			colOrder = null;
		}
		for (String mir : simMat.getRowObjects()) {
			if (mir2pos.get(mir) == null ) {
				System.out.println("No location for mir "+mir);
			} 
		}	
		for (String cluster : simMat.getColumnObjects()) {
			if (cluster2pos.get(cluster) == null) {
				System.out.println("No location for cluster "+cluster);
			}
		}	
		NonSymmetricSimilarityMatrixDataViewer nssmdv = new NonSymmetricSimilarityMatrixDataViewer(null);
		nssmdv.adjustToMatrix("-", simMat , rowOrder, colOrder);
		nssmdv.setVisible(true);
	}

	/**
	 * Computes FDR-corrected enrichments of the module in annotation database dbInd
	 * and stores them in the module's annotation data.
	 */
	public static void computeFDREnrichments(
			AnnotationDBManager paths,
			Module module,
			Set<String> bgSet,
			int dbInd, float thres, int minOverlap) throws IOException {
		
		AbstractList<Collection<String> > setList = new ArrayList<Collection<String>>();
		// The background is copied before being cut to the database's relevant genes, so the
		// caller's bgSet is left unchanged.
		Set<String> trueBG = new HashSet<String>(bgSet);
		if (paths.getDB(dbInd).getDBRelevantGenes() != null) {
			trueBG.retainAll(paths.getDB(dbInd).getDBRelevantGenes());
		}
		// A single set is tested, the module restricted to the background, so the result list has
		// one entry and the printed count is either 0 or 1.
		setList.add(
				CollectionUtil.getOverlap(module.getNodeIdentifiers(), trueBG));
		SimpleEnrichmentAnalysis sea = new SimpleEnrichmentAnalysis();
		AbstractList<EnrichmentResult> reses = sea.computeEnrichments(setList,trueBG,paths.getDB(dbInd),thres,minOverlap, MultipleTestingCorrection.FDR);
		int enriched=0;
		int count=0;
		EnrichmentResult res = reses.get(count++);			
		if (res.sizeCategories()>0) 
			enriched++;			
		for (String s : res.getCategories()) {
		}
		// The result array is rebuilt at the manager's size, replacing slot dbInd and carrying
		// over the module's existing results for every other database.
		EnrichmentResult[] newRes = new EnrichmentResult[paths.size()];
		for (int k=0; k<newRes.length; k++) {
			if (k==dbInd) {
				newRes[k] = res;
			} else {
				newRes[k] = module.getAnnotationData(k);
			}
		}
		module.setEnrichmentResults(newRes, paths);
		System.out.println("Found enrichments passing FDR<"+thres+" in "+enriched+"/"+setList.size()+" modules ("+100.0f*enriched/setList.size()+"%)");
	}
	
	/**
	 * Writes the average condition-centered expression profile of each module to zf/exp.av.txt.
	 */
	public void computeAverageExpressionPatterns(ModuleSet sm,
			ExtendedDataMatrix expData, List<String> conds) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("zf/exp.av.txt");
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		// Centring is applied to expData itself (normalisers here return no matrix), so the
		// caller's matrix stays centred afterwards.
		mdn.centerConditions();
		MatrixDataAnalyzer mda=new MatrixDataAnalyzer(expData);
		bw.write("Module\tSize");
		for (String cond : conds) bw.write("\t"+cond);
		bw.write("\n");
		for (Module m : sm.getModules()) {
			float[] prof = mda.getAverageProfile(m.getNodeIdentifiers());
			// Size is the number of module genes present as rows of the matrix.
			bw.write(m.getTitle()+"\t"+CollectionUtil.sizeOverlap(expData.getProbeIdsSet(),m.getNodeIdentifiers()));
			// Values are taken from the first conds.size() conditions in matrix order; conds only
			// supplies the header labels.
			for (int i=0; i<conds.size(); i++) {
				bw.write("\t"+prof[expData.getConditionIndex(expData.getConditionTitle(i))]);
			}
			bw.write("\n");	
		}
		bw.close();
	}

    /**
     * Loads a table of chromatin marks in different cells produced by Mikkelsen et al and returns them in
     * a contatainer of SimpleAnnotationSets.
     */
    public static SimpleAnnotationDB loadMikkelsen(GeneDB domain) throws  IOException {
        System.out.println("Generating Mikkelsen annotations...");

        String[][] table = OutputUtilities.readStringTable(getRoot() + "annotation/mmu/Mikkelsen.txt", true);
        Set<String> bgSet = new HashSet<>();

        SimpleAnnotationSet esk4 = new SimpleAnnotationSet("ESC H3K4me3 only", "ESC H3K4me3 only");
        SimpleAnnotationSet esk27 = new SimpleAnnotationSet("ESC H3K27me3 only", "ESC H3K27me3 only");
        SimpleAnnotationSet esBivalent = new SimpleAnnotationSet("ESC bivalent", "ESC bivalent");
        SimpleAnnotationSet esNone = new SimpleAnnotationSet("ESC none", "ESC none");
        SimpleAnnotationSet npk4 = new SimpleAnnotationSet("NP H3K4me3 only", "NP H3K4me3 only");
        SimpleAnnotationSet npk27 = new SimpleAnnotationSet("NP H3K27me3 only", "NP H3K27me3 only");
        SimpleAnnotationSet npBivalent = new SimpleAnnotationSet("NP bivalent", "NP bivalent");
        SimpleAnnotationSet npNone = new SimpleAnnotationSet("NP none", "NP none");
        SimpleAnnotationSet mefk4 = new SimpleAnnotationSet("MEF H3K4me3 only", "MEF H3K4me3 only");
        SimpleAnnotationSet mefk27 = new SimpleAnnotationSet("MEF H3K27me3 only", "MEF H3K27me3 only");
        SimpleAnnotationSet mefBivalent = new SimpleAnnotationSet("MEF bivalent", "MEF bivalent");
        SimpleAnnotationSet mefNone = new SimpleAnnotationSet("MEF none", "MEF none");

        SimpleAnnotationSet allK4  = new SimpleAnnotationSet("all H3K4me3", "all H3K4me3");
        SimpleAnnotationSet allSilenced = new SimpleAnnotationSet("all silenced", "all silenced");

        SimpleAnnotationSet npResolvedToK4 = new SimpleAnnotationSet("Resolved to H3K4me3 in NPC", "Resolved to H3K4me3 in NPC");
        SimpleAnnotationSet npResolvedToK27 = new SimpleAnnotationSet("Resolved to H3K27me3 in NPC", "Resolved to H3K27me3 in NPC");
        SimpleAnnotationSet mefResolvedToK4 = new SimpleAnnotationSet("Resolved to H3K4me3 in MEFs", "Resolved to H3K4me3 in MEFs");
        SimpleAnnotationSet mefResolvedToK27 = new SimpleAnnotationSet("Resolved to H3K27me3 in MEFs", "Resolved to H3K27me3 in MEFs");

        SimpleAnnotationSet hcp = new SimpleAnnotationSet("High CpG", "High CpG");
        SimpleAnnotationSet lcp = new SimpleAnnotationSet("Low CpG", "Low CpG");
        SimpleAnnotationSet icp = new SimpleAnnotationSet("Intermediate CpG", "Intermediate CpG");

        // Column 2 holds the symbol, column 4 the CpG class, and columns 5, 6 and 7 the marks in
        // ES, NP and MEF cells; symbols missing from the gene database are skipped.
        for (String[] row : table) {
            String symbol = row[2];
            GeneDBEntry entry = domain.getEntry(symbol);
            if (entry == null)
                continue;
            boolean
                    isESK4 = false, isESK27 = false, isESBivalent = false,
                    isNPCK4 = false, isNPCK27 = false, isNPCBivalent = false,
                    isMEFK4 = false, isMEFK27 = false, isMEFBivalent = false;

            String id = entry.getIdentifier();
            // In each cell type "K4", "K27" and "K4+K27" are exclusive, and any other value puts
            // the gene in that cell type's "none" set.
            if (row[5].equals("K4")) {
                esk4.addGene(id); isESK4 = true;
            }
            else if (row[5].equals("K27")) {
                esk27.addGene(id); isESK27 = true;
            }
            else if (row[5].equals("K4+K27")) {
                esBivalent.addGene(id); isESBivalent = true;
            }
            else esNone.addGene(id);
            if (row[6].equals("K4")) {
                npk4.addGene(id);  isNPCK4 = true;
            }
            else if (row[6].equals("K27")) {
                npk27.addGene(id); isNPCK27 = true;
            }
            else if (row[6].equals("K4+K27")) {
                npBivalent.addGene(id); isNPCBivalent = true;
            }
            else npNone.addGene(id);
            if (row[7].equals("K4")) {
                mefk4.addGene(id); isMEFK4 = true;
            }
            else if (row[7].equals("K27")) {
                mefk27.addGene(id); isMEFK27 = true;
            }
            else if (row[7].equals("K4+K27")) {
                mefBivalent.addGene(id); isMEFBivalent = true;
            }
            else mefNone.addGene(id);

            // Genes whose CpG class is none of HCP, LCP or ICP enter no CpG set.
            if (row[4].equals("HCP")) {
                hcp.addGene(id);
            }
            else if (row[4].equals("LCP")) {
                lcp.addGene(id);
            }
            else if (row[4].equals("ICP")) {
                icp.addGene(id);
            }
            bgSet.add(id);

            if (isESK4 && isNPCK4 && isMEFK4) allK4.addGene(id);
            // "Resolved" sets hold genes bivalent in ES cells that carry only one mark in NPC or
            // MEF. Example: ES "K4+K27", NP "K4" and MEF "K27" put the gene in "Resolved to
            // H3K4me3 in NPC" and "Resolved to H3K27me3 in MEFs".
            if (isESBivalent && isNPCK4) npResolvedToK4.addGene(id);
            if (isESBivalent && isMEFK4) mefResolvedToK4.addGene(id);
            if (isESBivalent && isNPCK27) npResolvedToK27.addGene(id);
            if (isESBivalent && isMEFK27) mefResolvedToK27.addGene(id);


            // "All silenced" needs K27 or bivalent in all three cell types, so the example above
            // is left out because NP carries only K4.
            if ((isESK27 || isESBivalent) && (isNPCK27 || isNPCBivalent) && (isMEFK27 || isMEFBivalent))
                allSilenced.addGene(id);
        }

        SimpleAnnotationDB outDB = new SimpleAnnotationDB("Mikkelsen marks");
        outDB.addAnnotationSet(esk4);
        outDB.addAnnotationSet(esk27);
        outDB.addAnnotationSet(esBivalent);
        outDB.addAnnotationSet(esNone);
        outDB.addAnnotationSet(npk4);
        outDB.addAnnotationSet(npk27);
        outDB.addAnnotationSet(npBivalent);
        outDB.addAnnotationSet(npNone);
        outDB.addAnnotationSet(mefk4);
        outDB.addAnnotationSet(mefk27);
        outDB.addAnnotationSet(mefBivalent);
        outDB.addAnnotationSet(mefNone);

        outDB.addAnnotationSet(allK4);
        outDB.addAnnotationSet(allSilenced);
        outDB.addAnnotationSet(npResolvedToK4);
        outDB.addAnnotationSet(npResolvedToK27);
        outDB.addAnnotationSet(mefResolvedToK4);
        outDB.addAnnotationSet(mefResolvedToK27);

        outDB.addAnnotationSet(lcp);
        outDB.addAnnotationSet(icp);
        outDB.addAnnotationSet(hcp);

        System.out.println("Finished generating " + outDB.sizeAnnotations() + " annotation sets");
        return outDB;
    }


    /**
     * Builds zebrafish TargetScan databases, non-conserved from the stand-alone target file and
     * conserved from the Pct file with a 0.1 cut-off, and writes both as binaries that
     * identifyVertMirnaTargetConservation reads.
     */
    public void buildZFMiRNATargets() throws IOException {
        TargetScanParser tsp = new TargetScanParser();

        //Read in zebrafish targets
        Species species =  TaxonomyUniverse.getZebrafish();
        MiRNATargetDB targetDB = new MiRNATargetDB("ZF conserved");

        // Maps miRNA member names (column 3) to family names (column 1), so predictions are
        // grouped by family.
        Map<String,String> memberToFamily = TranslationUtilities.loadMapping("W:\\jdoe\\zf\\annotations\\dre_mir_for_contextScores.txt",
                "\t",3, 1);

        MiRNATargetDB noncons = new MiRNATargetDB("ZF non-conserved");

        tsp.readTargetScan5StandAlone(noncons, "W:\\jdoe\\zf\\sequence\\dr6.completeUTRs.zfonly.TS.targets.txt",
                "W:\\jdoe\\zf\\sequence\\dr6.completeUTRs.utrs.TS.context.txt.gz", OutputUtilities.CompressionType.UNCOMPRESSED,
                String.valueOf(species.getTaxaID()), true, new HashMap<>(),
                null, new HashMap<>(),
               memberToFamily);

        System.out.println(noncons.sizeMiRNA() + " miRNAs and " + noncons.sizeTargets() + " targets");
        noncons.writeBinary( "zf/zf.targetscan.nonconserved.bin");

        tsp.readTargetScan5StandAloneWithPct(targetDB, "W:\\jdoe\\zf\\sequence\\dr6.completeUTRs.utrs.TS.pct.txt",
                "W:\\jdoe\\zf\\sequence\\dr6.completeUTRs.utrs.TS.context.txt.gz", OutputUtilities.CompressionType.UNCOMPRESSED,
                String.valueOf(species.getTaxaID()), true, new HashMap<>(),
                null, new HashMap<>(), 0.1F,
                memberToFamily);



        System.out.println(targetDB.sizeMiRNA() + " miRNAs and " + targetDB.sizeTargets() + " targets");
        targetDB.writeBinary("zf/zf.targetscan.conserved.bin");

    }


    /**
     *prepare the list of miRs for the zebrafish from miRBase 18
     */
    public void prepareZFMiRNAList() throws IOException {
        MirFamiliesDB famDB = new MirFamiliesDB("mirdrosha/mb18.miFam.dat", "mirdrosha/mb18.miRNA.dat");
        MirSequenceDB seqDB = new MirSequenceDB("mirdrosha/mb18.miRNA.dat", MirSequenceDB.FileFormat.MIRBASE);
        Map<String, Set<String>> seed2mirs = new HashMap<>();

        // Collects zebrafish matures of every family and groups them by seed, the substring from
        // index 1 to 8, that is, nucleotides 2-8 of the mature sequence.
        for (String fam : famDB.getFamilyIds()) {
            Set<String> dreMirs = famDB.getFamilyIds(fam, "dre");
            if (dreMirs == null || dreMirs.isEmpty()) continue;
            for (String mir : dreMirs) {
                for (String mature : famDB.getMatures(mir)) {
                    String seq = seqDB.getSequence(mature);
                    System.out.println(mir + "\t" + mature + "\t" + seq + "\t" + seq.substring(1,8));
                    CollectionUtil.addToMultiMap(seq.substring(1,8), mature, seed2mirs);
                }
            }
        }

        // Canonical family names keyed by seed (column 2 to column 1); seeds absent from this
        // table get a name built from their members.
        Map<String,String> seed2canFamily = TranslationUtilities.loadMapping("W:\\jdoe\\TS\\miR_Family_info_all.txt", "\t", 2, 1);
        BufferedWriter bw = OutputUtilities.openOutput("W:\\jdoe\\zf\\annotations\\dre_mir_info_mb18.txt");
        BufferedWriter bwForContext = OutputUtilities.openOutput("W:\\jdoe\\zf\\annotations\\dre_mir_for_contextScores_mb18.txt");
        for (String seed : seed2mirs.keySet()) {
            String famName = seed2canFamily.get(seed);
            if (famName == null) {
                AbstractList<String> nameList = new ArrayList<>(seed2mirs.get(seed));
                Collections.sort(nameList);
                // Built names use sorted members: "dre-" plus the first name from index 4, then
                // "/" plus each later name from index 8. Example: "dre-miR-1a" and "dre-miR-1b"
                // give "dre-miR-1a/1b".
                famName = "dre-" + nameList.get(0).substring(4);
                for (int i = 1; i < nameList.size(); i++) {
                    famName += "/" + nameList.get(i).substring(8);
                }
            }
            for (String name : seed2mirs.get(seed)) {
                // The context-score file gets one line per mature (family, taxon, name, sequence),
                // and the info file one line per seed.
                bwForContext.write(famName + "\t7955\t" + name + "\t" + seqDB.getSequence(name) + "\n");
            }
            bw.write(famName + "\t" + seed + "\t7955\n");
        }
        bw.close();
        bwForContext.close();
    }


    /**
     * Flags probes whose column 3 or column 1 value exceeds 60 and is more than twice column 0.
     * Example: column 0 at 40 and column 3 at 100 (ratio 2.5) puts the probe in "NSC enriched".
     */
    public ModuleSet extractMotorNeuronsSets(ExtendedDataMatrix motorData, InteractionMap im) {
        ModuleSet sm = new ModuleSet("Motor neurons");

        Set<String> nscEnriched = new HashSet<>();
        Set<String> granuleEnriched = new HashSet<>();
        for (int k = 0; k < motorData.sizeProbes(); k++) {
            String id = motorData.getProbeId(k);
            float[] prof = motorData.getDataRow(k);

            if (prof[3] > 60 && prof[3]/prof[0] > 2) {
                nscEnriched.add(id);
            }
            if (prof[1] > 60 && prof[1]/prof[0] > 2) {
                granuleEnriched.add(id);
            }

        }

        sm.addModule(new Module("NSC enriched", im, im.getOrAddInteractors(nscEnriched)));
        sm.addModule(new Module("Granule enriched", im, im.getOrAddInteractors(granuleEnriched)));

        return sm;
    }


    /**
     * Loads and normalizes the neural differentiation datasets.
     */
    public void processNeuralDatasets(AbstractList<ExtendedDataMatrix> expDatas) throws IOException {
        Map<String,String> conv430 = TranslationUtilities.loadMapping(getRoot()+ "conversion/mmu/MG430_2.0_Probe2EntrezGene.txt");
        Map<String,String> convNIA22 = TranslationUtilities.loadMapping(getRoot()+ "conversion/mmu/nia22k2gene.txt");
        Map<String,String> convNIA44 = TranslationUtilities.loadMapping(getRoot()+ "conversion/mmu/nia44k2gene.txt");

        // The first four matrices keep, per symbol, the probe chosen by the highest condition
        // value; the collapsor is switched to averaging before the last two.
        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);



        ExtendedDataMatrix motorData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "motor neurons(GSE20899)");
        loadDataSimple(getRoot()+"expression/mmu/Neural/GSE20899.txt", motorData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        motorData.obtainSymbols(conv430);
        MatrixDataNormalizer mdn = new MatrixDataNormalizer(motorData);
        mdn.setFloorCeiling(40, 40000);


        // Matrices are added in a fixed order (motor, brain, ES/NPC/MEF, neural, multiple,
        // differentiating), and operateMouse attaches them to the viewer in that order.
        motorData = collapsor.collapseBySymbol(motorData);
        expDatas.add(motorData);

        ExtendedDataMatrix brainData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Brain cell types (GSE9566)");
        loadDataSimple(getRoot()+"expression/mmu/Brain/GSE9566-GPL1261_series_matrix.txt", brainData1, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        mdn = new MatrixDataNormalizer(brainData1);
        // normalizePow runs before the floor and ceiling, so the bounds apply to the converted
        // values.
        mdn.normalizePow(2.0);
        mdn.setFloorCeiling(40, 40000);


        brainData1.obtainSymbols(conv430);

        brainData1 = collapsor.collapseBySymbol(brainData1);
        // Only the brain and ES/NPC/MEF matrices are standardised here.
        standardize(brainData1);
        expDatas.add(brainData1);

        ExtendedDataMatrix esNPCMEF = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ES/NPC/MEF (GSE8024)");
        loadDataSimple(getRoot()+"expression/mmu/Neural/GSE8024.txt", esNPCMEF, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        esNPCMEF.obtainSymbols(conv430);
        mdn = new MatrixDataNormalizer(esNPCMEF);
        mdn.setFloorCeiling(40, 40000);

        esNPCMEF = collapsor.collapseBySymbol(esNPCMEF);
        standardize(esNPCMEF);
        expDatas.add(esNPCMEF);

        MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
                PatternDescriptorType.MAX_MIN_RATIO, 1.5F);

        ExtendedDataMatrix neuralPath = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Neural differentiation (GSE4082)");
        loadDataSimple(getRoot()+"expression/mmu/Neural/GSE4082.txt", neuralPath, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        neuralPath.obtainSymbols(convNIA22);
        mdn = new MatrixDataNormalizer(neuralPath);
        // Both NIA platform matrices use power 10 with no floor or ceiling.
        mdn.normalizePow(10.0);
        neuralPath = collapsor.collapseBySymbol(neuralPath);
        expDatas.add(neuralPath);



        collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        ExtendedDataMatrix multiPath = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Multiple differentiation (GSE11523)");
        loadDataSimple(getRoot()+"expression/mmu/Neural/multi.preproc.txt", multiPath, true,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        multiPath.obtainSymbols(convNIA44);
        mdn = new MatrixDataNormalizer(multiPath);
        mdn.normalizePow(10.0);
        multiPath = collapsor.collapseBySymbol(multiPath);
        expDatas.add(multiPath);

        ExtendedDataMatrix diffNeurons = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Differentiating neurons (GSE27655)");
        loadDataSimple("zf/arrays/GSE27655.txt", diffNeurons, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        diffNeurons.obtainSymbols(conv430);
        diffNeurons = collapsor.collapseBySymbol(diffNeurons);
        expDatas.add(diffNeurons);
    }

	public void combineZFGeneStats() throws IOException
	{
		Species zf = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
	
		PeakCollection Neurod = PeakCollection.readMACS("W:\\labuser\\zf\\datasets\\NeurodV2\\NeuroDV2_peaks.txt", Double.MAX_VALUE, null, true);
		PeakCollection H3K4me324h = PeakCollection.readMACS("W:\\labuser\\zf\\datasets\\H3K4_24h_peaks.txt", Double.MAX_VALUE, null, true);
		
		String[][] peaksInExonsTable = OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\NeurodInExons.txt", true);
		// getLatestTableHeader returns the header of the last table read, so the column index is
		// taken before the RNA-seq table is read.
		int chipReadCol = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("neurod_wt_24_all");
		
		String[][] rnaseqTable = OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\rnaseq_ens.txt", true);
		
		Map<String, Integer> gene2chipReadCounts = new HashMap<String, Integer>();
		Map<String, String> gene2symbol = new HashMap<String, String>();
		// Read counts of the exon table are summed per gene over all of its rows.
		for(String[] row : peaksInExonsTable)
		{
			String id = row[0];
			int neuroDPeaks = Integer.parseInt(row[chipReadCol]);
			if (gene2chipReadCounts.containsKey(id))
				gene2chipReadCounts.put(id, gene2chipReadCounts.get(id) + neuroDPeaks);
			else
				gene2chipReadCounts.put(id, neuroDPeaks);
		}
		
		Map<String, Integer> gene2WTCounts = new HashMap<String, Integer>();
		Map<String, Integer> gene2MOCounts = new HashMap<String, Integer>();
		for(String[] row : rnaseqTable)
		{
			// Columns 8 and 9 of the RNA-seq table are the wild-type and morphant counts, and
			// column 1 is the symbol.
			gene2symbol.put(row[0], row[1]);
			gene2WTCounts.put(row[0], Integer.parseInt(row[8]));
			gene2MOCounts.put(row[0], Integer.parseInt(row[9]));
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("W:\\labuser\\zf\\datasets\\reports\\zfGeneReport.txt");
		for (String id : gene2WTCounts.keySet())
		{
			GenePositionInfo pos = zfGenes.getGeneByID(id).getPosition();
			
			// Nearest upstream peaks with tolerance 1000 and no coordinate limit; their values
			// count only when the summit lies within 2000 bp of the TSS (start on '+', end on
			// '-').
			Peak h3k4 = H3K4me324h.findClosestUpStreamPeak(pos, 1000, 0, Long.MAX_VALUE);
			Peak neuroDPeak = Neurod.findClosestUpStreamPeak(pos, 1000, 0, Long.MAX_VALUE);
			int neuroDPeaks = 0;
			if (gene2chipReadCounts.containsKey(id))
				neuroDPeaks = gene2chipReadCounts.get(id);
			
			// The natural-log fold is computed only when the counts add up to more than 30, and is
			// 0 otherwise. Example: WT 20 and MO 41 give ln(42/21) ≈ 0.693.
			double logFold = 0;
			if (gene2WTCounts.get(id) + gene2MOCounts.get(id) > 30)
				logFold = Math.log((gene2MOCounts.get(id) + 1.0f) / (gene2WTCounts.get(id) + 1.0f));
			
			int h3k4height = 0;
			if (h3k4 != null)
			{
				if (pos.getOrientation() == '+' && Math.abs(h3k4.getSummitPos() - pos.getStart()) < 2000)
					h3k4height = h3k4.getTags();
				else if (pos.getOrientation() == '-' && Math.abs(h3k4.getSummitPos() - pos.getEnd()) < 2000)
					h3k4height = h3k4.getTags();
			}
			
			double peakHeight = 0;
			if (neuroDPeak != null)
			{
				if (pos.getOrientation() == '+' && Math.abs(neuroDPeak.getSummitPos() - pos.getStart()) < 2000)
					peakHeight = neuroDPeak.getScore();
				else if (pos.getOrientation() == '-' && Math.abs(neuroDPeak.getSummitPos() - pos.getEnd()) < 2000)
					peakHeight = neuroDPeak.getScore();
			}
			
			LocatedGene gene = zfGenes.getGeneByID(id);
			// Density is read count per base of gene span.
			float peakDensity = (float)neuroDPeaks / (gene.getEnd() - gene.getStart());
			bw.write(id + "\t" + gene2symbol.get(id) + "\t" + gene2WTCounts.get(id) + "\t" + gene2MOCounts.get(id) + "\t" + logFold + "\t" + neuroDPeaks + "\t" + peakDensity + "\t" + h3k4height + "\t" + peakHeight + "\n");
		}
		bw.close();	
	}
	
	public void analyzeZFMiRNATargets() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}

	/**
	 * Writes up to top peaks, highest score first, that pass checkLocation, as FASTA (header with
	 * position, score and tags, sequence of 2*flank bases centred on the summit), and writes each
	 * peak's summit offset minus relStart to a ".summits.txt" file.
	 */
	public void extractTopPeaks(TwoBitParser tbp, PeakCollection peaks, String outFile, int top, LocatedGeneDb genes, PeakCollection.PeakLocation loc, int flank, int maxLength) throws IOException
	{
		String curChr = null;
		List<Double> scores = new ArrayList<Double>();
		List<String> seqList = new ArrayList<String>();
		List<Peak> peakList = new ArrayList<Peak>();
		for(String chr : peaks.getChrNames())
		{
			// The 2bit reader holds one current chromosome, so the previous one is closed before
			// switching; chromosomes the reader cannot open are skipped.
			if (curChr != null)
				tbp.close();
			
			try
			{
				tbp.setCurrentSequence(chr);
				curChr = chr;
				System.out.println(chr);
			}
			catch(Exception exp)
			{ 
				exp.printStackTrace();
				continue; 
			} 
			
			for(long bin : peaks.getChrMap(chr).keySet())
			{
				for(Peak peak : peaks.getChrMap(chr).get(bin))
				{
					boolean isTSS = checkLocation(peak, genes, loc);
					if (isTSS)
					{
						scores.add(peak.getScore());
						// The fragment starts flank bases before the summit and is 2*flank long,
						// so the summit sits at its middle.
						seqList.add(tbp.loadFragment(peak.getSummitPos() - flank, 2 * flank));
						peakList.add(peak);
					}
				}
			}
		}
		
		if (scores.isEmpty())
		{
			tbp.close();
			return;
		}
		
		float[] scoreArr = ListCalc.getFloatArr(scores);
		// Ranks run in ascending score order, so the loop walks backwards to report the best peaks
		// first.
		int[] ranks = VecCalc.sortWithRanks(scoreArr);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BufferedWriter bwSummits = OutputUtilities.openOutput(outFile + ".summits.txt");
		int reported = 0;
		for (int k=ranks.length-1;k>=0;k--)
		{
			Peak peak = peakList.get(ranks[k]);
			String str = seqList.get(ranks[k]);
			
			bw.write(">" + peak.getPos().getPositionString() + " score:" + peakList.get(ranks[k]).getScore()
					+ " tags:" + peakList.get(ranks[k]).getTags() + "\n");
			bw.write(str + "\n");
			// relStart is the field left by the last extractAroundSummit call, which this method
			// does not make.
			bwSummits.write((peakList.get(ranks[k]).getSummitRelative() - relStart) + "\n");
			reported++;
			if (reported >= top)
				break;
		}	
		tbp.close();
		bwSummits.close();
		bw.close();
	}


	public void generateRandomPeaks() throws IOException
	{
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), getRoot() + "annotation/dre/dr6.ens_genes.txt");
		PeakCollection NeurodD1 = PeakCollection.readMACS(("W:\\labuser\\zf\\peaks\\NeurodV2\\NeuroDV2_peaks.txt"), 10.0, null, true);
		generateRandomPeaks("W:\\labuser\\zf\\peaks\\zfNeurod_random", NeurodD1, 500, zfGenes);
	}
	
	/**
	 * Moves each TSS-proximal peak to a random gene, keeping its offset from the TSS, and writes
	 * BED and detailed text files plus the shell commands to sort the BED and convert it with
	 * bedToBigBed.
	 */
	public void generateRandomPeaks(String outFile, PeakCollection peaks, int tssDist, LocatedGeneDb genes) throws IOException
	{
		List<LocatedGene> geneList = new ArrayList<LocatedGene>();
		for(String chr : genes.getChrNames())
			geneList.addAll(genes.getGenesByChr(chr));

		BufferedWriter bw = OutputUtilities.openOutput(outFile + ".txt");
		BufferedWriter bwBED = OutputUtilities.openOutput(outFile + ".bed");
		Random rand = new Random();
		int count = 0;
		for(String chr : peaks.getChrNames())
		{
			for(long bin : peaks.getChrMap(chr).keySet())
			{
				for(Peak peak : peaks.getChrMap(chr).get(bin))
				{
					LocatedGene tssGene = null;
					long tss = -1;
					// The first gene in list order whose TSS (start on '+', end on '-') lies
					// within tssDist of the peak's extent is taken; tss keeps that gene's value
					// because of the break.
					for(LocatedGene gene : genes.getGenesByChr(chr))
					{
						tss = (gene.getOrientation() == '+' ? gene.getStart() : gene.getEnd());
						if (peak.getPos().getEnd() >= (tss - tssDist) && peak.getPos().getStart() <= (tss + tssDist))
						{
							tssGene = gene;
							break;
						}
					}
					
					if (tssGene == null)
						continue;
					
					// Random has no seed, so each run places the peaks differently.
					LocatedGene randGene = geneList.get(rand.nextInt(geneList.size()));

					long start = -1, end = -1;
					// The offset is added as is on both strands. Example: TSS 10,000, peak
					// 9,800-10,300 and a '+' random gene at 50,000 give 49,800-50,300.
					if (randGene.getOrientation() == '+')
					{
						start = randGene.getStart() + (peak.getStart() - tss);
						end = randGene.getStart() + (peak.getEnd() - tss);
					} else
					{
						start = randGene.getEnd() + (peak.getStart() - tss);
						end = randGene.getEnd() + (peak.getEnd() - tss);
					}
					
					bwBED.write(randGene.getChrName() + "\t" + start + "\t" + end + "\t" + randGene.getIdentifier() + "|" + randGene.getName() + "\n");
					bw.write(randGene.getChrName() + "\t" + start + "\t" + end + "\t" + (end-start) + "\t" + peak.getSummitRelative() + "\t" + peak.getTags() + "\t" + peak.getScore() + "\t" + peak.getEnrich() + "\t" + peak.getFdr() + "\n");
				}
			}
		}
		bw.close();
		bwBED.close();
		
		System.out.println("rm -rf " + outFile + "2.bed");
		System.out.println("sort -k1,1 -k2,2n " + outFile + ".bed > " + outFile + "2.bed");
		System.out.println("~/UCSC/bedToBigBed " + outFile + "2.bed ~/UCSC/mm9.chrom.sizes " + outFile + ".bb");
	}
		
	public void checkMotifConservation() throws IOException
	{		
		throw new Error("Unresolved compilation problems: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	/**
	 * For each FASTA record that maps back to a peak, cuts 100 bases either side of the summit and
	 * adds the peak to the collection of every motif found at least once; the returned array is
	 * parallel to motifs.
	 */
	public PeakCollection[] annotatePeaksWithMotifs(PeakCollection peaks, String filename, String[] motifs, String[] motifNames) throws IOException
	{        
		PeakCollection[] outMap = new PeakCollection[motifs.length];

		Set<Peak> usedPeaks = peaks.getAllPeaks();
	
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(filename, CompressionType.UNCOMPRESSED);
	
		Pattern[] pats = new Pattern[motifs.length];
		// The loop runs over motifNames while pats is sized by motifs, so both arrays must have
		// the same length.
		for (int k=0;k<motifNames.length;k++) 
		{
			pats[k] =  Pattern.compile(motifs[k]);
			outMap[k] = new PeakCollection();
		}
		
		for(String header : seqs.getAllHeaders())
		{
			// The second space-separated header field must read "key=position"; the position is
			// matched to a peak by findPeak.
			GenePositionInfo pos = GenePositionInfo.parse(header.split(" ")[1].split("=")[1]);
			Peak myPeak = findPeak(peaks, pos);
			if (myPeak == null || !usedPeaks.contains(myPeak))
				continue;
			
			String str = extractAroundSummit(myPeak, seqs.getSequence(header).iterator().next().getSeq(), 100);
			for (int k=0;k<motifNames.length;k++) 
			{	
				java.util.regex.Matcher seqMatch = pats[k].matcher(str);
				if(seqMatch.find()) 
					outMap[k].addPeak(myPeak);
			}  
		}
	 
		return outMap;
	}
	
	// Reports alignment coverage and motif match rates around the summits of TSS peaks
	public void checkMotifConservation(String motif, AlignmentBlocks blocks, PeakCollection peaks, LocatedGeneDb genes, int tssDist) throws IOException
	{
		Pattern pat =  Pattern.compile(motif);
		int withoutAlign=0;
		double seqsWithMatches=0;
		double atLeastOneConserved=0;
		
		for(String chr : peaks.getChrNames())
		{
			for(long bin : peaks.getChrMap(chr).keySet())
			{
				for(Peak peak : peaks.getChrMap(chr).get(bin))
				{
					if(!checkLocation(peak, genes, PeakCollection.PeakLocation.TSS)) 
						continue;

					// The window spans 200 bp either side of the summit, clipped to the peak's
					// bounds.
					GenePositionInfo centerPos = new GenePositionInfo(peak.getPos().getChromosome(), Math.max(peak.getPos().getStart(), peak.getSummitPos() - 200), Math.min(peak.getPos().getEnd(), peak.getSummitPos() + 200), '+');
					MultipleAlignment align = blocks.getAlignment(centerPos);
					if (align == null || align.getSeq()==null)
					{
						withoutAlign++;
						continue;
					}
					
					//get number of matches in reference
					int matches = 0;
					// Matcher.find resumes after the previous match, so overlapping occurrences
					// are counted once.
					java.util.regex.Matcher seqMatch = pat.matcher(align.getSeq());
					while(seqMatch.find()) 
						matches++;
					
					//add matches per sequence length
					seqsWithMatches += (double)matches/(double)align.getSeq().length(); 
				
					//same but for informants
					int infosWithMatch = 0, intoTotalMatches=0, infoTotalSeq=0;
					// For each informant species, matches and ungapped length are summed, and
					// informants with at least one match are counted.
					for(String info : align.getInformantSpecies())
					{
						String infoSeq=align.getInformant(info);
						java.util.regex.Matcher infoMatch = pat.matcher(infoSeq);
						int infoMatches=0;
						while(infoMatch.find()) 
							infoMatches++;
						if(infoMatches>0)
							infosWithMatch++;
						intoTotalMatches+=infoMatches;
						infoTotalSeq+=align.getInformant(info).replace("-", "").length();
					}
					
					seqsWithMatches += (double)infosWithMatch/(double)align.getSeq().length(); 
					
					// Informant match density is added only for peaks where some informant
					// matches.
					if(infosWithMatch>0)
						atLeastOneConserved += intoTotalMatches/(double)infoTotalSeq;
				}
			}
		}
		// All three figures divide by the total peak count, including peaks skipped as non-TSS or
		// without alignment.
		System.out.println(100f*withoutAlign/peaks.getPeakCount() + "% without alignment");
		System.out.println(seqsWithMatches/peaks.getPeakCount() + " matches per kb");
		System.out.println(atLeastOneConserved/peaks.getPeakCount() + " matches per kb of aligned sequence");
	}
	
	/**
	 * Extracts the top 2000 TSS peaks of each mouse collection with 50 bp flanks, so each sequence
	 * is 100 bases, from the mm9 2bit file; a reader that fails to open ends the method.
	 */
	public void extractTopPeaks() throws IOException
	{
		int flank=50;
		int maxLength = 1000;
		int topGenes = 2000;
		
		File f = new File("lincs/mm9.2bit");
		TwoBitParser tbp = null;
		try 
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}
		Map<String, PeakCollection> peaks = initPeakCollections();
		LocatedGeneDb mouseGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(), getRoot() + "annotation/mmu/mm9.refseq_genes.txt");
		mouseGenes.removeNonCoding(0);
		
		for(String tf : peaks.keySet())
		{
			System.out.println(tf);
			extractTopPeaks(tbp, peaks.get(tf), "W:\\labuser\\zf\\sequence\\" + tf + ".top.tss.fa", topGenes, mouseGenes, PeakCollection.PeakLocation.TSS, flank, maxLength);
		}
	}
	
	/** 
	 * Uses fasta sequences generated with extractTopPeaks.
	 **/
	public void countEBoxes(boolean weighted) throws IOException
	{
		String[] motifs = new String[3];
		motifs[0] = "CA..TG";
		motifs[1] = "CACGTG";
		motifs[2] = "CAGCTG";
		
		Map<String, BasicSequenceContainer> tfs = new HashMap<String, BasicSequenceContainer>();
		tfs.put("mNeuroD1 E13", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\mNeuroD1 E13.top.tss.fa", CompressionType.UNCOMPRESSED));
	
		tfs.put("mNeuroD1 P19", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\mNeuroD1 P19.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Atoh1", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Atoh1.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Tcf3", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Tcf3.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("MyoD1", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\MyoD1.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Nanog", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Nanog.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("nMyc", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\nMyc.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Klf4", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Klf4.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("E2f1", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\E2f1.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Zfx", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Zfx.top.tss.fa", CompressionType.UNCOMPRESSED));
		// One output file per pattern index, each with one line per TF written by countMotifs; TFs
		// follow HashMap order.
		for (int i=0;i<motifs.length;i++) {
			String motif = motifs[i];
			Pattern pat =  Pattern.compile(motif);
		
			BufferedWriter bw = OutputUtilities.openOutput("zf/eboxCount." + i + ".txt");
			for(String tf : tfs.keySet())
				countMotifs(tf, tfs.get(tf), weighted, pat, bw);
			bw.close();
		}
	}
	
	public BasicSequenceContainer readPeakSeqs(String filename) throws IOException
	{
		BasicSequenceContainer peaks = new BasicSequenceContainer();
		peaks.readSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		return peaks;
	}
	
	/**
	 * Cuts the part of str within flank bases of the summit, assuming str begins at the peak
	 * start, and stores the cut's start in relStart. Example: peak 1000-1500 with summit offset
	 * 300 and flank 100 gives relStart 200 and relEnd 400.
	 */
	public String extractAroundSummit(Peak myPeak, String str, int flank)
	{
		relStart=0;
		int relEnd = str.length();
		
		// When the window would start before the peak, relStart stays 0; when it would pass the
		// peak end, relEnd stays at str.length().
		if (myPeak.getSummitPos() - flank > myPeak.getStart())
			relStart = (int)(myPeak.getSummitPos() - flank - myPeak.getStart());
		int peakLength = (int)(myPeak.getEnd() - myPeak.getStart());
		if (myPeak.getSummitRelative() + flank < peakLength)
			relEnd = myPeak.getSummitRelative() + flank;
				
		str = str.substring(relStart, relEnd);
		return str;
	}
	
	public boolean checkLocation(Peak peak, LocatedGeneDb db, PeakCollection.PeakLocation location)
	{
		throw new Error("Unresolved compilation problem: \n\tThe method checkPeakInExons(Peak, LocatedGene, boolean) in the type PeakUtilities is not applicable for the arguments (Peak, LocatedGene)\n");
	}
	
	// Looks in the position's 1Mb bin for a peak starting within 10bp of the position's start
	public Peak findPeak(PeakCollection peakSet, GenePositionInfo pos)
	{
		// Peaks are binned by start divided by 1,000,000, so a peak in the neighbouring bin is not
		// found; the first peak starting within 9 bp of pos wins.
		if (peakSet.getChrMap(pos.getChromosome()).get(pos.getStart() / 1000000L) == null)
			return null;
		
		Peak myPeak = null;
		for(Peak peak : peakSet.getChrMap(pos.getChromosome()).get(pos.getStart() / 1000000L))
		{
			if (Math.abs(peak.getStart() - pos.getStart()) < 10)
			{
				myPeak = peak;
				break;
			}
		}
		return myPeak;
	}

	/**
	 * Writes, for one TF, the share of sequences with a match, the matches per 100 scored bases,
	 * and the distribution of match positions around the centre in 10 bp bins; the header field
	 * after ':' in the third space-separated part serves as each sequence's weight.
	 */
	public void countMotifs (String name, BasicSequenceContainer peakSeqs, boolean weighted, Pattern pat, BufferedWriter bw) throws IOException
	{
		int flank = 100;
		int binSize = 10;

		TreeSet<String> inters = new TreeSet<String>();
		for (char c1 : new char[] {'A', 'T', 'G', 'C'}) {
			for (char c2 : new char[] {'A', 'T', 'G', 'C'}) {
				inters.add (c1 + "" + c2);
			}
		}
		
		System.out.print ("File\tCounts\t% peaks\tper kb");
		System.out.println();
		int withBox = 0;
		int eboxCount = 0;
		long totalLen = 0 ;
		int peakCount = 0 ;
		// 2*100/10 + 1 = 21 bins, with bin 10 at the centre.
		int nBins = 2 * flank / binSize + 1;
		int[] binCounts = new int[nBins];
		int allBoxes = 0;
		
		for (String header : peakSeqs.getAllHeaders()) {
			peakCount ++;
			BasicSequence seq = peakSeqs.getSequence(header).iterator().next();
			
			String seqText = seq.getSeq();
			float score = Float.parseFloat(header.split(" ") [2].split(":")[1]);
			boolean hasBox = false;
			Matcher matcher = pat.matcher (seqText);

			// Weighted mode scales both the scored length and the match count by the weight, so
			// strong peaks count more.
			if (weighted) {
				totalLen += score * (seqText.length() - 6);
			} else {
				totalLen += seqText.length()- 6;
			}
			
			while (matcher.find()) {
				hasBox = true;
				
				// Position relative to the sequence centre, shifted by the relStart field.
				int boxPos = relStart + matcher.start() - seqText.length() / 2;

				// Integer division truncates toward zero: position 0 gives bin 10, 37 gives 10 +
				// 32/10 = 13, -20 gives 10 + (-25)/10 = 8; positions far beyond about ±105 would
				// fall outside the array.
				int boxBin = (nBins / 2) + (boxPos - binSize / 2) / binSize; 

				binCounts[boxBin] ++;
				
				allBoxes ++;
				
				matcher.group();
				
				if (weighted) {
					// The compound assignment casts back to int after each addition, so fractions
					// of a weight are dropped: 3 + 2.7 stores 5.
					eboxCount += score;
				} else {
					eboxCount ++;
				}
			}
			
			if (hasBox) {
				withBox ++;
			}
		}

		bw.write (name);
		
		float fracHaveBox = ((float)withBox) / peakCount;
		bw.write ("\t" + withBox + "/" + peakCount + "\t" + 100 * fracHaveBox);
		bw.write ("\t" + (100.0F * eboxCount / totalLen));		

		// The last bin is not written.
		for (int i = 0; i < binCounts.length - 1; i++) {
			bw.write ("\t" + (binCounts[i] / (float)allBoxes));
		}
		
		bw.write ("\n");
	}
	
	/**
	 * Rewrites a BED file with chromosome names converted by mouseChrManip, dropping rows it
	 * cannot convert, and writes the last column as an integer truncated from a float ("12.8"
	 * becomes 12).
	 */
	public void reformatMouseBed (String path, String base) throws IOException
	{
		String[][] bedData = OutputUtilities.readStringTable(path + base + ".bed", true);
		
		BufferedWriter bw = OutputUtilities.openOutput(path + base + ".clean.bed");
		for (String[] row : bedData) {
			String chr = mouseChrManip.manipulate(row[0]);

			if (chr == null) continue;
			
			bw.write(chr);
			for (int i = 1; i < row.length - 1; i++) {
				bw.write("\t" + row[i]);
			}
			
			bw.write("\t" + Float.valueOf(row[row.length - 1]).intValue());
			
			bw.write("\n");
		}
		bw.close();
		
		System.out.println("~/UCSC/bedToBigBed " + base + ".clean.bed ~/UCSC/mm9.chrom.sizes " + base + ".bb");
	}
	
	public void reformatBeds() throws IOException
	{
		reformatMouseBed("\\\\fileserver.example\\lab_share\\researcher\\zf\\datasets\\P19\\", "NeurodP19_peaks");
	}
	
	/**
	 * Counts genes present in both annotations by identifier whose 3' UTR is longer, shorter or
	 * the same in the reannotated set.
	 */
	public void prepareUTRReannotationSummary () throws IOException
	{
		Species zf = TaxonomyUniverse.getZebrafish();

		LocatedGeneDb origGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.refseq_genes.txt");
		LocatedGeneDb reannotateGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.refseq_genes.completeUTRs.txt");
		
		int totalLonger = 0, totalShorter = 0, totalSame = 0;
		
		for (String chr : origGenes.getChrNames()) {
			for (LocatedGene gene : origGenes.getGenesByChr(chr)) {

				if (!reannotateGenes.getIdentifiers().contains(gene.getIdentifier())) {
					continue;
				}
				
				LocatedGene newGene = reannotateGenes.getGeneByID (gene.getIdentifier());
				
				// 3' UTR length is end minus CDS end on '+' and CDS start minus start on '-'.
				long originalUTRLength = gene.getOrientation() == '+' ? (gene.getEnd() - gene.getCdsEnd()) : gene.getCdsStart() - gene.getStart();
				long newUTRLength = newGene.getOrientation() == '+' ? (newGene.getEnd() - newGene.getCdsEnd()) : newGene.getCdsStart() - newGene.getStart();

				if (newUTRLength > originalUTRLength) {
					totalLonger ++;
				} else if (newUTRLength < originalUTRLength) {
					totalShorter ++;
				} else {
					totalSame++;
				}
			}
		}
		
		System.out.println ("Longer UTR: " + totalLonger);
		System.out.println ("Shorter UTR: " + totalShorter);		
		System.out.println ("Same UTR: " + totalSame);		
	}

	/**
	 * Extends the 3' ends of coding Ensembl genes using RNA-seq and RefSeq models that share the
	 * gene's CDS 3' boundary, skipping genes whose identifier appears at more than one position,
	 * and writes the result as a table and a BED file.
	 */
	public void reannotateWithRNASeq() throws IOException
	{
		Species zf = TaxonomyUniverse.getZebrafish();

		LocatedGeneDb ensGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.txt");
		System.out.println (ensGenes.sizeWith3UTR() + "/" + ensGenes.sizeCoding() + " Ensembl genes have 3' UTR");
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.newUTRs.txt");
		System.out.println (zfGenes.sizeWith3UTR() + "/" + zfGenes.sizeCoding() + " with new UTRs have 3' UTR");
		LocatedGeneDb zfRefSeq = LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.txt");
		System.out.println (zfRefSeq.sizeWith3UTR() + "/" + zfRefSeq.sizeCoding() + " RefSeqs have 3' UTR");

		LocatedGeneDb rnaseqGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\perl\\src\\dr6.rnaseq_genes.full.txt");
		System.out.println (rnaseqGenes.sizeWith3UTR() + "/" + rnaseqGenes.sizeCoding() + " RNA-Seq genes have 3' UTR");

		int dupCount = 0, extended = 0, shorter = 0;;

		LocatedGeneDb outDB = new LocatedGeneDb (zf);

		for (String chr : zfGenes.getChrNames()) {
			for (LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				
				// Check if other instances of the gene exist at other positions (counted once per chromosome)
				boolean containsDup = false;
				// Each gene scans every gene on every chromosome, so this step grows with the
				// square of the gene count.
				for (String otherChr : zfGenes.getChrNames()) {
					for (LocatedGene otherGene : zfGenes.getGenesByChr(otherChr)) {
						if (otherGene.getIdentifier().equals(gene.getIdentifier()) && !otherGene.getPosition().equals(gene.getPosition())) {
							containsDup = true;
							dupCount ++;
							break;
						}
					}
				}
				if (containsDup) {
					continue;
				}

				boolean refined = false;
				// newEnd starts at the gene's own 3' end and only moves outward, since each
				// candidate is compared with the current value.
				long newEnd = gene.get3End();
				
				if (gene.getCdsEnd() - gene.getCdsStart() > 0) {
					
					if (rnaseqGenes.getGenesByChr(chr) != null) {
						for (LocatedGene rnaseqGene : rnaseqGenes.getGenesByChr(chr)) {

							long rnaSeqStart = Math.min (rnaseqGene.getCdsStart(), rnaseqGene.getCdsEnd());
							long rnaSeqENd = Math.max (rnaseqGene.getCdsStart(), rnaseqGene.getCdsEnd());
							
							// An RNA-seq model qualifies when it has the same strand and the same
							// CDS 3' boundary, and shares exonic sequence with the gene.
							if (rnaseqGene.getOrientation() == gene.getOrientation() &&
									(rnaseqGene.getOrientation() == '+' && rnaSeqENd == gene.getCdsEnd() ||
											rnaseqGene.getOrientation() == '-' && rnaSeqStart == gene.getCdsStart()) &&
											
											rnaseqGene.getExonOverlap (gene) != 0) {
								// On '+' the end moves only if the model reaches further and its
								// CDS ends in its last exon. Example: gene end 5,000 and model 3'
								// end 6,500 give newEnd 6,500.
								if (rnaseqGene.getOrientation() == '+' &&
										rnaseqGene.getEnd() > newEnd &&
										rnaseqGene.getExons().get (rnaseqGene.getExons().size() - 1) [0] < rnaseqGene.getCdsEnd()) { // CDS must end in the last exon
									newEnd = rnaseqGene.get3End();
									refined = true;
								}
								// On '-' the 3' end is the start, so the model must start before
								// newEnd and its CDS must begin in its first exon.
								if (rnaseqGene.getOrientation() == '-' &&
										rnaseqGene.getStart() < newEnd && rnaseqGene.getExons().get (0) [1] > rnaseqGene.getCdsStart()) {
									newEnd = rnaseqGene.get3End();
									refined = true;
								}
							}
						}

						for (LocatedGene ensGene : zfRefSeq.getGenesByChr(chr)) {

							long rnaSeqStart = Math.min (ensGene.getCdsStart(), ensGene.getCdsEnd());
							long rnaSeqENd = Math.max (ensGene.getCdsStart(), ensGene.getCdsEnd());
							
							// RefSeq models must match the whole CDS, and must extend at least 5
							// bp beyond newEnd, so one-base differences are ignored.
							if (ensGene.getOrientation() == gene.getOrientation() &&
									rnaSeqStart == gene.getCdsStart() && rnaSeqENd == gene.getCdsEnd()) {
								if (ensGene.getOrientation() == '+' &&
										ensGene.getEnd() > newEnd + 5) {
									newEnd = ensGene.get3End();
									refined = true;
								}
								if (ensGene.getOrientation() == '-' &&
										ensGene.getStart() < newEnd - 5) {
									newEnd = ensGene.get3End();
									refined = true;
								}
							}
						}						
					}
					
				}

				// Unrefined genes are copied unchanged, including non-coding genes and chromosomes
				// without RNA-seq models.
				if (!refined) {
					outDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps());
					continue;
				}

				long oldEnd = gene.getOrientation() == '+' ? gene.getEnd() : gene.getStart();
				
				AbstractList<long[]> oldExons = gene.getExons();
				AbstractList<long[]> newExons = new ArrayList<long[]>();
				
				// Only the 3' terminal exon changes: on '+' the last exon ends at newEnd, on '-'
				// the first exon starts at newEnd. Example: last exon [4,200, 5,000] becomes
				// [4,200, 6,500].
				if (gene.getOrientation() == '+') {
					for (int i = 0; i < oldExons.size() - 1; i++) {
						newExons.add (oldExons.get (i));
					}
					newExons.add (new long[] {oldExons.get (oldExons.size() - 1) [0], newEnd});
				} else {
					newExons.add (new long[] {newEnd, oldExons.get (0) [1]});
					for (int i = 1; i < oldExons.size(); i++) {
						newExons.add (oldExons.get (i));
					}
				}
				
				// The refined gene's name field receives its identifier.
				outDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getOrientation() == '+' ? gene.getStart() : newEnd, gene.getOrientation() == '+' ? newEnd : gene.getEnd(), gene.getOrientation(), gene.getIdentifier(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), newExons, gene.getProps());

				extended ++;
			}
		}

		outDB.writeTabDelimited ("W:\\researcher\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		
		LincUtils.writeBEDFile (outDB, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.completeUTRs.bed", "CompleteUTRs");
		
		System.out.println (dupCount + " had duplicate");
		System.out.println (extended + " extended");
		System.out.println (shorter + " shorter");
		System.out.println (outDB.sizeWith3UTR() + "/" + outDB.sizeCoding() + " completeUTRs genes have 3' UTR");
	}
	
	/**
	 * Appends a set and its database to two parallel lists at the same index; a missing set
	 * appends nothing to either, which keeps them aligned.
	 */
	protected void updateLists (AnnotationDB db, String setName, AbstractList<AnnotationDB> annotDbs, AbstractList<AnnotationSet> annotSets)
	{
		AnnotationSet set = db.getAnnotationSet(setName);
		if (set == null) {
			System.err.println ("No set " + setName + " in " + db);
			return;
		}
		
		annotSets.add (set);
		annotDbs.add (db);
	}

	/**
	 * Builds a module-by-annotation matrix of log2 enrichment for chosen modules and sets, shows
	 * it, and adds it and a "Modules" module of the module titles to an open SubsetAnalyzer; the
	 * modules should already carry enrichment results.
	 */
	public void prepareMouseEnrichmentHeatMap (ModuleSet sm, AnnotationDBManager paths, SubsetAnalyzer applic, Set<String> bgSet)
	{
		AbstractList<Module> ms = new ArrayList<Module>();

		AbstractList<AnnotationSet> annotSets = new ArrayList<AnnotationSet>();
		AbstractList<AnnotationDB> annotDbs = new ArrayList<AnnotationDB>();
		
		// getSubset returns null for a title that is missing; such entries are reported and
		// skipped when rows are built.
		ms.add (sm.getSubset("NeuroD1_E core promoter"));
		ms.add (sm.getSubset("NeuroD1+E2f1 core promoter"));
		ms.add (sm.getSubset("NeuroD1-E2f1 core promoter"));
		ms.add (sm.getSubset("NeuroD1_P19 core promoter"));
		ms.add (sm.getSubset("NeuroD1_P19+E2f1 core promoter"));
		ms.add (sm.getSubset("NeuroD1_P19-E2f1 core promoter"));

		ms.add (sm.getSubset("E2f1-NeuroD1 core promoter"));

		ms.add (sm.getSubset("MyoD (primary myotubes) core promoter"));
		ms.add (sm.getSubset("MyoD+E2f1 core promoter"));
		ms.add (sm.getSubset("MyoD-E2f1 core promoter"));
		ms.add (sm.getSubset("MyoD (myotube-myoblast) core promoter"));
		
		ms.add (sm.getSubset("Pdx1 islets core promoter"));

		ms.add (sm.getSubset("Hnf4a liver core promoter"));
				
		ms.add (sm.getSubset("Suz12 ESCs core promoter"));
		
		updateLists (paths.getDB(0), "biosynthesis", annotDbs, annotSets);
		updateLists (paths.getDB(0), "central nervous system development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "eye development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "pancreas development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "muscle development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "hemopoietic or lymphoid organ development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "reproduction", annotDbs, annotSets);

		updateLists (paths.getDB("KEGG Pathways"), "Axon guidance",  annotDbs, annotSets);
		updateLists (paths.getDB("KEGG Pathways"), "Cell cycle",  annotDbs, annotSets);

		updateLists (paths.getDB("Pancreatic exp."), "ESC enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Cerebellum enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Cortex enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Muscle enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Beta cell enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Islet enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Pancreas enriched", annotDbs, annotSets);

		updateLists (paths.getDB("Zebrafish sets"), "ZF NeuroD1 close",  annotDbs, annotSets);
		updateLists (paths.getDB("Zebrafish sets"), "ZF NeuroD1 core", annotDbs, annotSets);
		updateLists (paths.getDB("Zebrafish sets"), "ZF NeuroD1 up", annotDbs, annotSets);
		updateLists (paths.getDB("Zebrafish sets"), "ZF NeuroD1 down", annotDbs, annotSets);

		updateLists (paths.getDB("Pancreatic trans."), "NeuroD1+ up", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic trans."), "NeuroD1+ down", annotDbs, annotSets);

		updateLists (paths.getDB("NeuroD KO"), "NeuroD1 KO up", annotDbs, annotSets);
		updateLists (paths.getDB("NeuroD KO"), "NeuroD1 KO down", annotDbs, annotSets);
		
		updateLists (paths.getDB("NeuroD KO"), "NeuroD1 pineal KO up", annotDbs, annotSets);
		updateLists (paths.getDB("NeuroD KO"), "NeuroD1 pineal KO down", annotDbs, annotSets);
		
		updateLists (paths.getDB("Mikkelsen marks"), "ESC bivalent", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "ESC none", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "NP bivalent", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "NP none", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "all H3K4me3", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "all silenced", annotDbs, annotSets);
		
		updateLists (paths.getDB("Mikkelsen marks"), "High CpG", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "Low CpG", annotDbs, annotSets);

		ExtendedDataMatrix enrichData = new ExtendedDataMatrix (ExperimentalDataType.GENE_EXPRESSION, "Enrichment map");

		// Each column is titled by its annotation set, and its series is the name of the database
		// the set came from.
		String[] conds = new String[annotSets.size()];
		String[] series = new String[annotSets.size()];
		for (int i = 0; i < conds.length; i++) {
			conds[i] = annotSets.get(i).toString();
			series[i] = annotDbs.get(i).toString();
		}
		enrichData.setConditionTitles(conds);
		enrichData.setConditionSeries(series);

		AbstractList<String> mNames = new ArrayList<String>();
		
		for (int i = 0; i < ms.size(); i++) {

			Module m = ms.get (i);
			if (m == null) {
				System.err.println ("Unable to find module " + (i + 1));
				continue;
			}
			mNames.add (m.getTitle());
			
			float[] prof = new float[annotSets.size()];
			
			for (int j = 0; j < annotDbs.size(); j++) {
				AnnotationDB db = annotDbs.get(j);
				// Each annotation database is found by name in the manager, so the module's stored
				// result for that index is the one used.
				int dbInd = paths.getDBIndex (db.getDBName());
				AnnotationSet as = annotSets.get(j);

				if (as == null || m.getAnnotationData (dbInd).getCategories() == null) {
					System.out.println ("Error finding " + j + " in " + db);
					continue;
				}
				
				double enrich = 1;
				// A category in the module's stored results supplies its enrichment factor
				// directly; NaN becomes 1 and 0 becomes 0.01, so the log2 stays finite.
				int ind = m.getAnnotationData (dbInd).getCategories().indexOf(as.toString());
				if (ind > -1) {
					// Overlap w/category
					enrich = m.getAnnotationData (dbInd).getEnrichmentFactor(ind);
					if (Double.isNaN (enrich)) enrich = 1;
					if (enrich == 0) enrich = 0.01;
				} else {
					// Otherwise enrichment is observed over expected within the background cut to
					// the database's relevant genes; 0 overlap gives 0.01 and an expected count of
					// 0 leaves 1.
					Collection<String> thisBG = bgSet;
					if (db.getDBRelevantGenes() != null) {
						thisBG = CollectionUtil.getOverlap(thisBG, db.getDBRelevantGenes());
					}
					double[] stats = computeOverlap(as.getGenes(), m.getGeneIds(), thisBG);
					
					if (stats[1] > 0) {
						enrich = stats[0] / stats[1];
					}
					if (stats[0] == 0) {
						enrich = 0.01;
					}
				}	
				
				// Example: observed 6 and expected 2 give log2 3 ≈ 1.585; 0.01 gives about -6.64;
				// cells skipped as errors stay 0.
				prof[j] = (float)(Math.log (enrich) / Math.log (2));
			}
			enrichData.addRow(m.getTitle(), m.getTitle(), prof);
		}

		InteractingSubsetDataViewer isdv = new InteractingSubsetDataViewer (null, null);
		isdv.adjustToDataMatrix(enrichData);
		isdv.setVisible(true);
		
		// Module titles become interactor ids, linking the new matrix rows to a selectable module
		// in the viewer.
		applic.getSubsetManager(0).addModule (new Module ("Modules", applic.getInteractionMap(), applic.getInteractionMap().getOrAddInteractors(mNames)));
		applic.addMatrixData(enrichData);
	}

	/**
	 * Returns 0 when the point lies inside the interval (bounds included), otherwise the distance
	 * to the nearer end. Example: interval 100-200 and point 250 give 50.
	 */
	protected long calcDistance(GenePositionInfo pos, long point) {
		if(point>=pos.getStart() && point<=pos.getEnd()) return 0;
		return Math.min(Math.abs(pos.getStart()-point),Math.abs(pos.getEnd()-point));
	}

	// Writes for each gene read counts and the scores of peaks near the TSS
	public void analyzeInternalPeaks() throws IOException {
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\H3K4_24h_peaks.txt",10,null,true);

		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\H3K4_72h_peaks.txt",10,null,true);

		PeakCollection NeurodHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\NeurodV2\\NeuroDV2_peaks.txt",10,null,true);


		String[][] rnaSeqTable = OutputUtilities.readStringTable("W:\\jdoe\\zf\\datasets\\reports\\rnaseq_ens.txt",true);
		List<String> rnaHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Species zf = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf,"W:\\jdoe\\zf\\annotations\\dr6.refseq_genes.txt");

		Map<String,Integer> gene2ampReads = new HashMap<String,Integer>();
		for(String[] row : rnaSeqTable) {
			String refseq = row[0];
			// Rows on the same strand as the gene are skipped, so this map keeps only rows on the
			// opposite strand; a later row for the same accession replaces an earlier one.
			if(row[5].charAt(0)==zfGenes.getGeneByID(refseq).getOrientation())
				continue;
			// Column 5 is the strand; the wild-type and morphant read counts are in 8 and 9.
			int totalReads = Integer.parseInt(row[8]) + Integer.parseInt(row[9]);
			gene2ampReads.put(refseq,totalReads);
		}

		String[][] stempleTable = OutputUtilities.readStringTable("W:\\jdoe\\zf\\datasets\\reports\\stemple.refseq.txt",true);
		List<String> stempleHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String,Double> gene2stempleReads = new HashMap<String,Double>();
		// The column is found by header name right after its table is read; rows too short to
		// reach it, or on the opposite strand to the gene, are skipped.
		int stemple24hCol = stempleHeaders.indexOf("embryo_1dpf_all");
		for(String[] row : stempleTable) {
			if(row.length<=stemple24hCol)
				continue;
			String refseq = row[0];
			if(row[5].charAt(0)!=zfGenes.getGeneByID(refseq).getOrientation())
				continue;
			gene2stempleReads.put(refseq, Double.parseDouble(row[stemple24hCol]));
		}

		String[][] intTable = OutputUtilities.readStringTable("W:\\jdoe\\zf\\datasets\\reports\\zfNeurod.internal.txt",true);
		List intHeaderList = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// The CDS read column is found by header name in the internal-peaks table.
		int cdsReadsHeader = intHeaderList.indexOf("CDS reads");

		Map<String,Integer> gene2cdsReads = new HashMap<String, Integer>();
		for(String[] row : intTable) {
			String id = row[0];
			GenePositionInfo pos = new GenePositionInfo(row[3],row[5].charAt(0));
			int cdsReads = Integer.parseInt(row[cdsReadsHeader]);
			gene2cdsReads.put(id,cdsReads);
		}

		Map<String,Integer> posCount = new HashMap<String, Integer>();
		Map<String,double[]> gene2stats = new HashMap<String, double[]>();
		for(String chr : zfGenes.getChrNames()) {
			for(LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				// posCount counts how often each identifier occurs across chromosomes; identifiers
				// seen more than once are left out of the report.
				if(!posCount.containsKey(gene.getIdentifier()))
					posCount.put(gene.getIdentifier(),1);
				else
					posCount.put(gene.getIdentifier(),posCount.get(gene.getIdentifier())+1);

				long tss = (gene.getOrientation()=='+')?gene.getStart():gene.getEnd();
				// Nearest upstream peaks with tolerance 3000, limited to the gene span widened by
				// 2000 bp; a score is kept only when the peak interval lies within 2000 bp of the
				// TSS.
				Peak closest24h = H3K4me324hHQ.findClosestUpStreamPeak(gene.getPosition(), 3000, gene.getStart()-2000, gene.getEnd()+2000);
				Peak closest72h = H3K4me372hHQ.findClosestUpStreamPeak(gene.getPosition(), 3000, gene.getStart()-2000, gene.getEnd()+2000);
				Peak closestNeurod = NeurodHQ.findClosestUpStreamPeak(gene.getPosition(), 3000, gene.getStart()-2000, gene.getEnd()+2000);

				double score24h = Double.NaN, score72h = Double.NaN, scoreNeurod = Double.NaN;
				if(closest24h!=null && calcDistance(closest24h.getPos(), tss)<2000) score24h = closest24h.getScore();
				if(closest72h!=null && calcDistance(closest72h.getPos(), tss)<2000) score72h = closest72h.getScore();
				if(closestNeurod!=null && calcDistance(closestNeurod.getPos(), tss)<2000) scoreNeurod = closestNeurod.getScore();
				gene2stats.put(gene.getIdentifier(), new double[] {score24h,score72h,scoreNeurod});
			}
		}


		BufferedWriter bw = OutputUtilities.openOutput("zf/internalStats.txt");

		for(String chr : zfGenes.getChrNames()) {
			for(LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				if(posCount.get(gene.getIdentifier())>1) continue;
				bw.write(gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene.getPosition().getPositionString());
				if(gene2cdsReads.containsKey(gene.getIdentifier())) {
					// CDS reads divided by the gene's genomic span.
					float frac = (float) gene2cdsReads.get(gene.getIdentifier()) / (float) gene.getPosition().getLength();
					bw.write("\t" + gene2cdsReads.get(gene.getIdentifier()) + "\t" + frac);

				} else {
					bw.write("\t\t");
				}
				double ampReads = Double.NaN;
				if(gene2ampReads.containsKey(gene.getIdentifier())) {
					ampReads = (float) gene2ampReads.get(gene.getIdentifier());
					bw.write("\t" + ampReads);
				} else {
					bw.write("\t");
				}
				double stempleReads = Double.NaN;
				if(gene2stempleReads.containsKey(gene.getIdentifier())) {
					double reads = gene2stempleReads.get(gene.getIdentifier());
					// Reads plus one, per 100 exonic bases. Example: 49 reads over 2000 exonic
					// bases give 100*50/2000 = 2.5.
					stempleReads = 100*(reads + 1) / (double) gene.getExonicLength();
					bw.write("\t" + reads + "\t" + stempleReads);
				} else {
					bw.write("\t\t");
				}
				if(!Double.isNaN(stempleReads) && !Double.isNaN(ampReads)) {
					// The ratio is written only when both the read count and the normalised value
					// exist.
					bw.write("\t" + (ampReads / stempleReads));
				} else {
					bw.write("\t");
				}
				if(gene2stats.containsKey(gene.getIdentifier())) {
					double[] stats = gene2stats.get(gene.getIdentifier());
					bw.write("\t" + (Double.isNaN(stats[0])?"":stats[0]) + "\t" + (Double.isNaN(stats[1])?"":stats[1]) + "\t" + (Double.isNaN(stats[2])?"":stats[2]));
				} else {
					bw.write("\t\t\t");
				}
				bw.write("\n");
			}
		}
		bw.close();
	}
	
	public void compareRelativePeakLocations() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n");
	}

	/**
	 * Bins values (column 0) between min and max and writes the fraction of total weight per bin;
	 * weighted mode uses column 1 as the weight.
	 */
	public double[] binSummitDists(String name, AbstractList<double[]> dists, int min, int max, int binSize, boolean weighted, BufferedWriter bw) throws IOException {
		// Example: -300 to 300 in steps of 20 gives 31 bins.
		double[] out = new double[(max-min)/binSize + 1];
		double totalWeight = 0;
		for(double[] score : dists) {
			// The cast truncates toward zero and values outside the range are clamped to the end
			// bins: 299 goes to bin 29, 300 and anything above to bin 30, -310 to bin 0.
			int bin = (int) ((score[0]-min)/binSize);
			// Values outside the range go to the first or last bin
			if(bin<0) bin=0;
			else if(bin>=out.length) bin=out.length-1;
			if(name.equals("mNeuroD1 P19"))
				System.out.println(score[0] + "\t" + bin + "\t" + (min+bin*binSize));
			double w=1;
			if(weighted) w=score[1];
			out[bin]+=w;
			totalWeight += w;
		}
		bw.write(name);
		// The last bin is not written, so the row has (max-min)/binSize columns, matching the
		// header loop in compareLocationToTSS that labels from min up to max minus one step.
		for(int k=0; k<out.length-1; k++) {
			bw.write("\t" + ((float) out[k] / totalWeight));
		}
		bw.write("\n");

		return out;
	}

	public Map<String, PeakCollection> initPeakCollections() throws IOException {
		Map<String,PeakCollection> otherTFs = new TreeMap<String, PeakCollection>();
		StringManipulator strMan = new StringManipulator() { 
			@Override
			public String manipulate(String inStr) {
				String[] toks2 = inStr.split("\\|");
				try {
					int chrNum = Integer.parseInt(toks2[toks2.length-1].split("_")[1])-66;
					if(chrNum==20) return "chrX";
					if(chrNum==21) return "chrY";
					
					return "chr" + chrNum; 
				} catch(NumberFormatException exp) {
					return null;
				}
			}};
		// Collections are stored in a TreeMap, so callers iterate them in alphabetical order of
		// name.
		otherTFs.put("HS_1", PeakCollection.readMACS("jsmith/HS_1.txt",10,null,true));		otherTFs.put("HS_2", PeakCollection.readMACS("jsmith/HS_2.txt",10,null,true));		otherTFs.put("HS_3", PeakCollection.readMACS("jsmith/HS_3.txt",10,null,true));
		otherTFs.put("CoC_2", PeakCollection.readMACS("jsmith/CoC_2.txt",10,null,true));		otherTFs.put("CoC_3", PeakCollection.readMACS("jsmith/CoC_3.txt",10,null,true));
		otherTFs.put("Control_1", PeakCollection.readMACS("jsmith/Control_1.txt",10,null,true));
		otherTFs.put("Control_2", PeakCollection.readMACS("jsmith/Control_2.txt",10,null,true));
		otherTFs.put("Control_3", PeakCollection.readMACS("jsmith/Control_3.txt",10,null,true));

		return otherTFs;
	}

	// Bins the positions of peak summits relative to nearby TSSs
	public void compareLocationToTSS() throws IOException {
		// Summits within 300 bp of a TSS are binned in 20 bp steps; the header labels -300 to 280
		// match the 30 columns binSummitDists writes.
		int from = -300, to = 300, step = 20;
		boolean weighted = true;
		Map<String,PeakCollection> otherTFs = initPeakCollections();
		Species mouse = TaxonomyUniverse.getMouse();
		LocatedGeneDb mouseGenes = LocatedGeneDb.generateFromEnsembl(mouse, getRoot() + "annotation/mmu/mm9.ens59.proteinCoding.txt");
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\jdoe\\zf\\annotations\\dr7.ens60_full.txt");
		zfGenes.removeNonCoding(0);
		
		PeakCollection zfNeurodHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\NeurodV2\\NeuroDV2_peaks.txt",10,null,true);
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\jdoe\\zf\\dr7\\H3K4me3_24h.txt",10,null,true);

		// tssDist is the upper bin bound, so only summits within 300 bp of a TSS are returned.
		AbstractList<double[]> zfNeurodDists = compareLocationToTSS("zfNeuroD1", zfNeurodHQ, zfGenes, to);
		AbstractList<double[]> zfH3k424hDists = compareLocationToTSS("zfH3K4me3", H3K4me324hHQ, zfGenes, to);


		BufferedWriter bw = OutputUtilities.openOutput("zf/relativeToTSS.txt");
		bw.write("TF");																			
		for(int k=from; k<to; k+=step) {
			bw.write("\t" + k);
		}
		bw.write("\n");

		binSummitDists("zfNeuroD1", zfNeurodDists, from, to, step, weighted, bw);
		binSummitDists("zfH3K4me3", zfH3k424hDists, from, to, step, weighted, bw);
		
		for(String tf : otherTFs.keySet()) {
			AbstractList<double[]> neurodDists = compareLocationToTSS(tf, otherTFs.get(tf), mouseGenes, to);
			// Mouse collections with fewer than 200 summit-TSS pairs are not written.
			if(neurodDists.size()<200) continue;
			binSummitDists(tf, neurodDists, from, to, step, weighted, bw);
		}
		bw.close();
	}	
	
	/**
	 * Returns, for each peak and gene pair with the summit within tssDist of the TSS, the summit
	 * position relative to the TSS along the gene's strand and the peak score; a peak near two
	 * TSSs is counted twice.
	 */
	public AbstractList<double[]> compareLocationToTSS(String name, PeakCollection peaks, LocatedGeneDb genes, long tssDist) {
		int overlappingPeaks = 0;
		AbstractList<double[]> relatives = new ArrayList<double[]>();
		// Only chromosomes present in both the peaks and the genes are scanned.
		for(String chr : CollectionUtil.getOverlap(peaks.getChrNames(),genes.getChrNames())) {
			for(long bin : peaks.getChrMap(chr).keySet()) {
				for(Peak peak : peaks.getChrMap(chr).get(bin)) {
					for(LocatedGene gene : genes.getGenesByChr(chr)) {
						long tss = (gene.getOrientation()=='+')?gene.getStart():gene.getEnd();
						if(Math.abs(peak.getSummitPos() - tss)<tssDist) {
							overlappingPeaks++;
							// Positive values lie downstream of the TSS in the gene's direction.
							// Example: a '-' gene with TSS 10,000 and summit 9,900 gives +100.
							relatives.add(new double[] {gene.getOrientation()=='+'?peak.getSummitPos()-tss:tss-peak.getSummitPos(), peak.getScore()});
						}
					}
				}
			}
		}
		return relatives;
	}


	/**
	 * For pairs of peaks overlapping by more than half of the shorter one, returns the absolute
	 * summit distance and the geometric mean of the two scores.
	 */
	public AbstractList<double[]> comparePeakSummitLocation(String name1, String name2, PeakCollection peaks1, PeakCollection peaks2) {
		int overlappingPeaks = 0;
		AbstractList<double[]> relatives = new ArrayList<double[]>();
		for(String chr : CollectionUtil.getOverlap(peaks1.getChrNames(),peaks2.getChrNames())) {
			for(long bin : peaks1.getChrMap(chr).keySet()) {
				for(Peak peak1 : peaks1.getChrMap(chr).get(bin)) {
					// Only the same and the two adjacent bins of the second collection are
					// searched, which assumes overlapping peaks sit in neighbouring bins.
					for(long bin2=bin-1; bin2<=bin+1; bin2++) {
						if(peaks2.getChrMap(chr).containsKey(bin2)) {
							for(Peak peak2 : peaks2.getChrMap(chr).get(bin2)) {
								// Example: peaks of 400 and 200 bp sharing 150 bp give 150/200 =
								// 0.75 and are kept.
								double o = (double) peak1.getPos().getOverlap(peak2.getPos()) / Math.min(peak1.getPos().getLength(), peak2.getPos().getLength());
								if(o>0.5) {
									overlappingPeaks++;
									relatives.add(new double[] {Math.abs(peak1.getSummitPos() - peak2.getSummitPos()),
											Math.sqrt(peak1.getScore()*peak2.getScore())});
								}
							}
						}
					}
				}
			}
		}
		return relatives;
	}


	public void identifyZFEnhancers() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readConservedSegments(String, int) in the type PeakCollection is not applicable for the arguments (String)\n");
	}
	
	public void identifyMouseEnhancers() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method readConservedSegments(String, int) in the type PeakCollection is not applicable for the arguments (String)\n");
	}

	public void reportEnhancers(String label, Set<String> names, Set<String> otherNames, PeakCollection peaks, 
			PeakCollection otherPeaks, Set<Peak> excluded, LocatedGeneDb db, Set<String> geneNames) throws IOException {		
		throw new Error("Unresolved compilation problem: \n\tThe method findClosestGenes(LocatedGeneDb, LocatedGene, long, AbstractList<LocatedGene>, AbstractList<AnalyzeChromatinMarks.RelativePosition>, AnalyzeChromatinMarks.FlankCriterion, boolean, boolean) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, GenePositionInfo, int, LocatedGene[], long[], boolean[], boolean)\n");
	}


	/**
	 * Keeps peaks whose summit lies outside every gene widened by minDist on both sides.
	 */
	public PeakCollection identifyEnhancerPeaks(PeakCollection peaks, LocatedGeneDb genes, long minDist) throws IOException {
		PeakCollection outSet = new PeakCollection();
		for(String chr : peaks.getChrNames()) {
			for(Long l : peaks.getChrMap(chr).keySet()) {
				long bin = l;
				for(Peak peak : peaks.getChrMap(chr).get(bin)) {
					boolean skipThis = false;
					for(LocatedGene gene : genes.getGenesByChr(chr)) {
						// Example: minDist 5000 and a gene at 100,000-120,000 exclude a summit at
						// 96,000 but not one at 94,000, unless another gene covers it.
						if(peak.getSummitPos()>=gene.getStart()-minDist && peak.getSummitPos()<=gene.getEnd()+minDist) {
							skipThis = true;
							break;
						}
					}
					if(!skipThis) outSet.addPeak(peak);
				}
			}
		}	
		return outSet;
	}

	/**
	 * Used in the comparison of vertebrate/invertebrate conservations
	 * @throws IOException
	 */
	public void identifyVertMirnaTargetConservation() throws IOException{
		TargetScanParser tsp = new TargetScanParser();
		
		GeneDB flyDomain = MiRNAFunctionByTargets.getDomain(TaxonomyUniverse.getFly());
		
		MiRNATargetDB flyConsTS = tsp.loadTargetScanFlyPredictions(TaxonomyUniverse.getFly(), getRoot() + "interactions/dme/miRNA/TargetScan4.2/", false, IdentifierType.FLYBASE_GENE, flyDomain, true);
		MiRNATargetDB flyNonConsTS = tsp.loadTargetScanFlyPredictions(TaxonomyUniverse.getFly(), getRoot() + "interactions/dme/miRNA/TargetScan4.2/", false, IdentifierType.FLYBASE_GENE,flyDomain,  false);
		GeneDB wormDomain = MiRNAFunctionByTargets.getDomain(TaxonomyUniverse.getCElegans());
		MiRNATargetDB wormConsTS = tsp.loadTargetScanWormPredictions(TaxonomyUniverse.getCElegans(), getRoot() + "interactions/cel/miRNA/TargetScan4.2/", false, IdentifierType.WORMBASE_SEQ_ID, wormDomain, true);
		MiRNATargetDB wormNonConsTS = tsp.loadTargetScanWormPredictions(TaxonomyUniverse.getCElegans(), getRoot() + "interactions/cel/miRNA/TargetScan4.2/", false, IdentifierType.WORMBASE_SEQ_ID, wormDomain, false);
		
		Species mouse = TaxonomyUniverse.getMouse();
		NCBIGeneDB domain = (NCBIGeneDB)new DefaultDomainLoader(getRoot()).loadDefault(mouse);
		
		// Mouse conserved predictions are loaded at three Pct cut-offs (0.1, 0.5, 0.9) to compare
		// target confidence levels.
		MiRNATargetDB targetscanPCT01 = tsp.loadTargetScan5ConservedPredictions(mouse, getRoot() + "interactions/mmu/miRNA/TargetScan5/", false, true,domain, 0.1f);
		MiRNATargetDB targetscanPCT05 = tsp.loadTargetScan5ConservedPredictions(mouse, getRoot() + "interactions/mmu/miRNA/TargetScan5/", false, true,domain, 0.5f);
		MiRNATargetDB targetscanPCT09 = tsp.loadTargetScan5ConservedPredictions(mouse, getRoot() + "interactions/mmu/miRNA/TargetScan5/", false, true,domain, 0.9f);
		MiRNATargetDB nonConsTargetScan = MiRNAFunctionByTargets.getPredictions(TaxonomyUniverse.getMouse(),domain,  MiRNAUtilities.PredictionType.TARGETSCAN5_NONCONSERVED);
		
		// Binaries written by buildZFMiRNATargets.
		MiRNATargetDB zfcons = MiRNATargetDB.readBinary("zf/zf.targetscan.conserved.bin");
		MiRNATargetDB zfnoncons = MiRNATargetDB.readBinary("zf/zf.targetscan.nonconserved.bin");
		Map<String, String> seed2mouseFam = TranslationUtilities.loadMapping("W:\\jdoe\\TS\\miR_Family_info_all.txt", "\t", 2, 1);
		Map<String, String> seed2zfFam = TranslationUtilities.loadMapping("W:\\jdoe\\zf\\annotations\\dre_mir_info.txt", "\t", 2, 1);
		Map<String, String> seed2dmeFam = TranslationUtilities.loadMapping(getRoot() + "interactions/dme/miRNA/TargetScan4.2/miR_Family_info.txt", "\t", 2, 1);
		Map<String, String> seed2celFam = TranslationUtilities.loadMapping(getRoot() + "interactions/cel/miRNA/TargetScan4.2/miR_Family_info.txt", "\t", 3, 1);
		
		// Only seeds known in both mouse and zebrafish are reported, and a seed whose mouse family
		// (lowercased) has no Pct 0.1 targets is skipped.
		Set<String> commonSeeds = CollectionUtil.getOverlap(seed2mouseFam.keySet(),seed2zfFam.keySet());
	
		BufferedWriter bw = OutputUtilities.openOutput("zf/vertCons.txt");
		
		for (String seed: commonSeeds){
			String mouseFam = seed2mouseFam.get(seed);
			if (!targetscanPCT01.containsMiRNA(mouseFam.toLowerCase())){
				continue;
			}
			
			String zfFam = seed2zfFam.get(seed);
			
			// "-" marks a family missing in fly or worm; those species still get their columns
			// from the per-species method.
			String dmeFam = "-" ;
			String celFam = "-" ;
			
			if (seed2dmeFam.containsKey(seed)){
				dmeFam = seed2dmeFam.get(seed).toLowerCase();
			}
			
			if (seed2celFam.containsKey(seed)){
				celFam = seed2celFam.get(seed).toLowerCase();
			}
			
			bw.write(seed+"\t" + mouseFam+"\t"+zfFam+"\t"+dmeFam+"\t"+celFam);
			
			String[] fams = new String[]{mouseFam, zfFam, dmeFam, celFam};
			
			Species[] specs = new Species[]{TaxonomyUniverse.getZebrafish(), TaxonomyUniverse.getFly(), TaxonomyUniverse.getCElegans()};
			MiRNATargetDB[] consDbs = new MiRNATargetDB[]{zfcons, flyConsTS, wormConsTS};
			MiRNATargetDB[] nonConsDbs = new MiRNATargetDB[]{zfnoncons, flyNonConsTS, wormNonConsTS};
			String[] orthFiles = new String[]{"zf/annotations/mouse_zf_ensembl.txt", "zf/homologsMouseToFly.txt", "zf/homologsMouseToWorm.txt"};
			
			Map<String,String>[] maps2ens = new Map[3];
			
			// Only the zebrafish slot has a translation map, so fly and worm targets are compared
			// without translation.
			maps2ens[0] = TranslationUtilities.loadMapping("zf/annotations/dr.ensebml2gene.txt", "\t", 3, 1);
				
			// Appends the statistics for this seed to the current line, which the caller then
			// ends.
			identifyVertMirnaTargetConservation(fams, specs, targetscanPCT01, targetscanPCT05, targetscanPCT09, nonConsTargetScan, consDbs, nonConsDbs, orthFiles, maps2ens, domain, bw);
			
			bw.write("\n");
		}
		
		bw.close();
	}

	
	
	/**
	 * Updates the orthology maps oneToOne and oneToMany from an ortholog file, and tallies the overlap with otherCons and otherNonCons
	 * @param filename
	 * @param mouseEns2gene
	 * @param oneToOne
	 * @param oneToMany
	 * @param otherCons
	 * @param otherNonCons
	 * @param oneToOneConsTargets
	 * @param oneToOneNonConsTargets
	 * @param mouseOneToManyConsZFTargets
	 * @param mouseOneToManyNonConsZFTargets
	 * @throws IOException
	 */
	protected void updateOrthologs(String filename, Map<String,String> mouseEns2gene, Map<String, String> oneToOne, Map<String, Set<String>> oneToMany, Set<String> otherCons, Set<String> otherNonCons,
			Set<String> oneToOneConsTargets, Set<String> oneToOneNonConsTargets, Set<String> mouseOneToManyConsZFTargets, 
			Set<String> mouseOneToManyNonConsZFTargets) throws IOException{
		// Column 0 is the mouse Ensembl id, column 1 the ortholog and column 2 the orthology type;
		// rows whose mouse id has no gene are skipped.
		for (String[] row: OutputUtilities.readStringTable(filename, true)){
			if (row.length<3){
				continue;
			}
			String geneid = mouseEns2gene.get(row[0]);
			if (geneid==null){
				continue;
			}
			// One-to-one pairs go to oneToOne (a later row replaces an earlier one) and every
			// other type adds to the gene's oneToMany set; a mouse gene joins a target set when
			// its ortholog is a target in the other species.
			if (row[2].equals("ortholog_one2one")){
				oneToOne.put(geneid, row[1]);
				if (otherCons.contains(row[1])){
					oneToOneConsTargets.add(geneid);
				}
				if (otherNonCons.contains(row[1])){
					oneToOneNonConsTargets.add(geneid);
				}
			}else{	
				if (!oneToMany.containsKey(geneid)) oneToMany.put(geneid, new HashSet<String>());
				oneToMany.get(geneid).add(row[1]);
				if (otherCons.contains(row[1])){
					mouseOneToManyConsZFTargets.add(geneid);
				}
				if (otherNonCons.contains(row[1])){
					mouseOneToManyNonConsZFTargets.add(geneid);
				}
			}
			// An optional second ortholog in column 4 always goes to oneToMany, whatever the row's
			// type.
			if (row.length > 5 && !row[4].equals("")){
				if (!oneToMany.containsKey(geneid)) oneToMany.put(geneid, new HashSet<String>());
				oneToMany.get(geneid).add(row[4]);
				if (otherCons.contains(row[4])){
					mouseOneToManyConsZFTargets.add(geneid);
				}
				if (otherNonCons.contains(row[4])){
					mouseOneToManyNonConsZFTargets.add(geneid);
				}
			}
			
		}
	}
	
	
	/**
	 * Gets the set of gene names from a collection of ids
	 * @param ids
	 * @param domain
	 * @return
	 */
	public static Set<String> getNames(Collection<String> ids, GeneDB domain){
		
		// A TreeSet returns the names sorted and without duplicates.
		TreeSet<String> outSet = new TreeSet<String>();
		for (String id: ids){
			outSet.add(domain.getEntry(id).getName());
		}
		return outSet;
	}
	
	
	/**
	 * Identifies the extent of miRNA target conservation between vertebrates and invertebrates.
	 * @param mirs - the miRNA named in the appropriate species. mirs[0] should contain the name in mouse
	 * @param specs - the species to consider (not including mouse)
	 * @param targetscanPCT01 - the miRNA http://www.targetscan.org/ predictions in the vertebrate
	 * @param nonConsTargetScan - the non-conserved miRNA predictions in the vertebrate
	 * @param tscons - the conserved targetscan predictions in the non-vertebrate species
	 * @param tsnoncons - the non-conserved targetscan predictions in the non-vertebrate species
	 * @param orthFiles - the mouse-to-species orthology mapping
	 * @param mouseDomain
	 * @param bw - the report files
	 * @throws IOException
	 */
	public void identifyVertMirnaTargetConservation(String[] mirs, Species[] specs, MiRNATargetDB targetscanPCT01, MiRNATargetDB targetscanPCT05,  MiRNATargetDB targetscanPCT09, MiRNATargetDB nonConsTargetScan, MiRNATargetDB[] tscons, MiRNATargetDB[] tsnoncons, String[] orthFiles, Map<String,String>[] maps2ens , GeneDB mouseDomain, BufferedWriter bw) throws IOException{
		
		String mir = mirs[0];
		
		Map<String,String> mouseEns2gene = TranslationUtilities.loadMapping("zf/annotations/ensebml2gene.txt", "\t", 1, 3);
		
		Set<String> mouseCons01 = targetscanPCT01.getTargets(mir.toLowerCase());
		
		Set<String> mouseCons05 = targetscanPCT05.getTargets(mir.toLowerCase());
		Set<String> mouseCons09 = targetscanPCT09.getTargets(mir.toLowerCase());
		
		// Non-conserved mouse targets exclude every Pct 0.1 target, so the two classes do not
		// overlap.
		Set<String> mouseNonCons = CollectionUtil.getSubtraction(nonConsTargetScan.getTargets(mir.toLowerCase()), mouseCons01);	
		
		
		System.out.println(mouseCons01.size()+" conserved "+mir+" targets in mouse at PCT>0.1");
		System.out.println(mouseCons05.size()+" conserved "+mir+" targets in mouse at PCT>0.5");
		System.out.println(mouseCons09.size()+" conserved "+mir+" targets in mouse at PCT>0.9");
		
		System.out.println(mouseNonCons.size()+" nonconserved "+mir+" targets in mouse");
		
		bw.write("\t"+mouseNonCons.size()+"\t"+mouseCons01.size()+"\t"+mouseCons05.size()+"\t"+mouseCons09.size());
		
		Collection<String>[] consSets = new Collection[mirs.length];
		
		consSets[0] = mouseCons01;
		
		
		// Index ind addresses the other species, while mirs[ind+1] is that species' family name,
		// because mirs[0] is the mouse family.
		for (int ind=0; ind<mirs.length-1; ind++){
			Map<String,String> map2ens = maps2ens[ind];
			String otherMir = mirs[ind+1];
			
			
			Set<String> mouseOneToOneConsTargets = new HashSet<String>();
			Set<String> mouseOneToOneNonConsTargets = new HashSet<String>();
			
			Set<String> mouseOneToManyConsTargets = new HashSet<String>();
			Set<String> mouseOneToManyNonConsTargets = new HashSet<String>();
			
			Set<String> otherCons = tscons[ind].getTargets(otherMir);
			
			if (map2ens!=null) otherCons = TranslationUtilities.translate(otherCons, map2ens);
			
			Set<String> otherNonCons = tsnoncons[ind].getTargets(otherMir);
			
			if (map2ens!=null) otherNonCons = TranslationUtilities.translate(otherNonCons, map2ens);
			
			
			// Empty non-conserved targets write blank columns, which keeps the column count for
			// that species.
			if(!otherNonCons.isEmpty()){
				bw.write("\t"+otherNonCons.size()+"\t"+otherCons.size());
			}else{
				bw.write("\t\t");
			}
	
			
			System.out.println(otherCons.size()+" "+specs[ind]+" conserved "+mir+" targets");
			System.out.println(otherNonCons.size()+" "+specs[ind]+" nonconserved "+mir+" targets");
			
			Map<String, String> orthsOneToOne = new HashMap<String, String>();
			Map<String, Set<String>> orthsOneToMany = new HashMap<String, Set<String>>();
			
			
			// Fills the ortholog maps and the sets of mouse genes whose orthologs are conserved or
			// non-conserved targets in the other species.
			updateOrthologs(orthFiles[ind], mouseEns2gene, orthsOneToOne, orthsOneToMany, otherCons, otherNonCons, mouseOneToOneConsTargets, 
					mouseOneToOneNonConsTargets, mouseOneToManyConsTargets, mouseOneToManyNonConsTargets);
			
			
			System.out.println(orthsOneToOne.size() + " mouse genes with a single "+specs[ind].getName()+" ortholog");
			System.out.println(orthsOneToMany.size() +" mouse genes with multiple "+specs[ind].getName()+" orthologs");
			
			
			Set<String>  ovConsMouse01NonCons =  CollectionUtil.getOverlap(mouseOneToOneNonConsTargets, mouseCons01);
			Set<String>  ovConsMouse05NonCons =  CollectionUtil.getOverlap(mouseOneToOneNonConsTargets, mouseCons05);
			Set<String>  ovConsMouse09NonCons =  CollectionUtil.getOverlap(mouseOneToOneNonConsTargets, mouseCons09);
			Set<String>  ovNonConsMouseNonCons =  CollectionUtil.getOverlap(mouseOneToOneNonConsTargets, mouseNonCons);
			
			
			// Baseline: percentage of one-to-one orthologous mouse genes whose ortholog is a
			// non-conserved target. Example: 500 of 5000 gives 10%; if 60 of 200 Pct 0.1 targets
			// with orthologs qualify, 30% is written beside it.
			float exp = 100f*mouseOneToOneNonConsTargets.size()/orthsOneToOne.size();
			
			if(!otherNonCons.isEmpty()){
				// Each percentage counts, among mouse targets of a class that have a one-to-one
				// ortholog, those whose ortholog is a non-conserved target in the other species.
				bw.write("\t" + 100f*ovNonConsMouseNonCons.size()/CollectionUtil.sizeOverlap(mouseNonCons, orthsOneToOne.keySet()));
				bw.write("\t" + 100f*ovConsMouse01NonCons.size()/CollectionUtil.sizeOverlap(mouseCons01, orthsOneToOne.keySet()));
				bw.write("\t" + 100f*ovConsMouse05NonCons.size()/CollectionUtil.sizeOverlap(mouseCons05, orthsOneToOne.keySet()));
				bw.write("\t" + 100f*ovConsMouse09NonCons.size()/CollectionUtil.sizeOverlap(mouseCons09, orthsOneToOne.keySet()));
				bw.write("\t" + exp);
			}else{
				bw.write("\t\t\t\t\t");
			}
			
			
			CollectionUtil.getOverlap(mouseOneToManyConsTargets, mouseCons01);
			Set<String> one2manyMir124ConsMouse01NonCons = CollectionUtil.getOverlap(mouseOneToManyNonConsTargets, mouseCons01);
			Set<String> one2manyMir124ConsMouse05NonCons = CollectionUtil.getOverlap(mouseOneToManyNonConsTargets, mouseCons05);
			Set<String> one2manyMir124ConsMouse09NonCons = CollectionUtil.getOverlap(mouseOneToManyNonConsTargets, mouseCons09);
			Set<String> one2manyMir124nonConsMouseNonCons = CollectionUtil.getOverlap(mouseOneToManyNonConsTargets, mouseNonCons);
			
			
			// The two overlap factors are the same count and cancel, leaving 100 times the
			// one-to-many genes with target orthologs over all one-to-many genes; a zero overlap
			// gives NaN.
			exp = 100f*CollectionUtil.sizeOverlap(orthsOneToMany.keySet(), mouseNonCons)* mouseOneToManyNonConsTargets.size()/
					(orthsOneToMany.size() * CollectionUtil.sizeOverlap(mouseNonCons, orthsOneToMany.keySet()));
			if(!otherNonCons.isEmpty()){
				
				bw.write("\t" + 100f*one2manyMir124nonConsMouseNonCons.size()/CollectionUtil.sizeOverlap(mouseNonCons, orthsOneToMany.keySet()));
				bw.write("\t" + 100f*one2manyMir124ConsMouse01NonCons.size()/CollectionUtil.sizeOverlap(mouseCons01, orthsOneToMany.keySet()));
				bw.write("\t" + 100f*one2manyMir124ConsMouse05NonCons.size()/CollectionUtil.sizeOverlap(mouseCons05, orthsOneToMany.keySet()));
				bw.write("\t" + 100f*one2manyMir124ConsMouse09NonCons.size()/CollectionUtil.sizeOverlap(mouseCons09, orthsOneToMany.keySet()));
				
				bw.write("\t" + exp);
				
				bw.write("\t" + CollectionUtil.sizeUnion(one2manyMir124ConsMouse01NonCons, ovConsMouse01NonCons));
				bw.write("\t" + getNames(CollectionUtil.getUnion(one2manyMir124ConsMouse01NonCons, ovConsMouse01NonCons),mouseDomain));
			}else{
				bw.write("\t\t\t\t\t\t\t");
			}
			
			// Pct 0.1 mouse targets whose one-to-one or one-to-many ortholog is a non-conserved
			// target in this species.
			consSets[ind+1] = CollectionUtil.getUnion(one2manyMir124ConsMouse01NonCons, ovConsMouse01NonCons);
			
		}
		
		// Intersection across mouse and each other species, reported as sorted gene names.
		Set<String> univCons = getNames(CollectionUtil.getOverlap(consSets),mouseDomain);
		System.out.println("Universally conserved targets: "+univCons);
		bw.write("\t"+univCons.size()+"\t"+univCons);

	}
	
	
	/**
	 * Computes the overlap between two collections within a background
	 * @param set1
	 * @param set2
	 * @param bg
	 * @return the overlap size, the expected overlap and the hypergeometric p-value
	 */
	public double[] computeOverlap(Collection<String> set1, Collection<String> set2, Collection<String> bg){
		// The overlap counts ids in all three collections, and both set sizes are limited to the
		// background first.
		int overlap = CollectionUtil.getOverlap(new Collection[]{set1, set2, bg}).size();
		int n1 = CollectionUtil.sizeOverlap(set1, bg);
		int n2 = CollectionUtil.sizeOverlap(set2, bg);
		
		double p = TailProbs.probHyperGeometric(bg.size(), n1, n2, overlap);
		// Example: background 1000, sizes 100 and 50 and an overlap of 12 give expected 5 and
		// ratio 2.4 in reportOverlap.
		float exp = ((float)n1)*n2/bg.size();
		
		return new double[]{overlap, exp, p};
	}
	
	
	/**
	 * Prints observed overlap, title, expected overlap, hypergeometric p and observed/expected; an
	 * expected count of 0 gives an infinite or NaN ratio.
	 */
	public void reportOverlap(Collection<String> set1, Collection<String> set2, Set<String> bg, String title){
		double[] stats = computeOverlap(set1, set2, bg);
		System.out.println((int)(stats[0])+"\t"+title+"\t"+stats[1]+"\texpected\tp=\t"+stats[2]+"\tratio=\t"+stats[0]/stats[1]);
	}
	
	
	
	public void identifyConservedCircuitsInZF() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method loadMouseSetsInZF(String[], String[], Set<String>, boolean, boolean) in the type NeurodAnalysis is not applicable for the arguments (String[], String[], Set<String>)\n");
	}

	/**
	 * Compares mouse NeuroD1 targets with zebrafish NeuroD targets and morphant regulation in the
	 * mouse id space, printing overlap tests against the ortholog background and then against
	 * zebrafish expressed genes.
	 */
	public void identifyConservedCircuitsInMouse() throws IOException{
		
		Species mouseSpecies = TaxonomyUniverse.getMouse();
		NCBIGeneDB mouseGeneDB = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(mouseSpecies);
		
		
		Map<String, String> mouseTranscript2Gene = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/mm9.ens60.enst2ensg.txt" , "\t", 1, 2);
		// Mouse lists go from transcripts to Ensembl genes, the id space of the ortholog table,
		// since the zebrafish sets below are not converted to gene ids.
		Set<String> mNeurodCore = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeuroD1 E13.core.txt"), mouseTranscript2Gene);
		Set<String> mNeurodClose = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeuroD1 E13.close.txt"), mouseTranscript2Gene);

		Set<String> mNeurodNotE2f1Core = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod-E2f1.core.txt"), mouseTranscript2Gene);
		Set<String> mNeurodE2f1Core = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod+E2f1.core.txt"), mouseTranscript2Gene);

		Set<String> mNeurodNotE2f1Close = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod-E2f1.close.txt"), mouseTranscript2Gene);
		Set<String> mNeurodE2f1Close = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod+E2f1.close.txt"), mouseTranscript2Gene);

		
		// Identify zf targets that have homologs in mouse
		Set<String> zfOrthologsBG = new HashSet<String>();
		// Indices follow the file order: 0 up, 1 down, 2 high, 3 expressed, 4 core, 5 extended, 6
		// close.
		Set[] zfSets = loadZFSetsInMouse(new String[]{}, new String[]{
				"W:\\labuser\\zf\\datasets\\reports\\" + "dr.up_genes.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "dr.down_genes.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "dr." + "high_exp.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "dr." + "exp.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.core.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.extended.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.close.txt"
				}, zfOrthologsBG, false, false);

		// Which of the mouse targets have zf orthologs?
		mNeurodCore.retainAll(zfOrthologsBG);
		// Only the core sets are limited to genes with zebrafish orthologs; the close sets keep
		// every target.
		mNeurodNotE2f1Core.retainAll(zfOrthologsBG);
		mNeurodE2f1Core.retainAll(zfOrthologsBG);
		
		Set<String> zfUp = zfSets[0];
		Set<String> zfDown = zfSets[1];
		Set<String> zfExpressed = zfSets[3];
		Set<String> zfCore = zfSets[4];
		Set<String> zfClose = zfSets[6];
		// Conserved targets are mouse targets whose zebrafish ortholog is also a zebrafish target
		// of the same class.
		Set<String> conservedCore = CollectionUtil.getOverlap(mNeurodCore, zfCore);
		Set<String> conservedClose = CollectionUtil.getOverlap(mNeurodClose, zfClose);
		Set<String> conservedAndUp = CollectionUtil.getOverlap(zfUp, conservedCore);
		Set<String> conservedAndDown = CollectionUtil.getOverlap(zfDown, conservedCore);
		
		System.out.println(CollectionUtil.sizeOverlap(mNeurodCore, zfOrthologsBG) + "\tmouse core targets with an ortholog in zf");
		System.out.println(CollectionUtil.sizeOverlap(zfCore, zfOrthologsBG) + "\tzf core targets with an ortholog in mouse");
		System.out.println(CollectionUtil.sizeOverlap(mNeurodClose, zfOrthologsBG) + " mouse close targets with an ortholog in zf");
		System.out.println(CollectionUtil.sizeOverlap(zfClose, zfOrthologsBG) + " zf close targets with an ortholog in mouse");
		// Background is every mouse gene with a zebrafish ortholog.
		reportOverlap(mNeurodCore, zfCore, zfOrthologsBG, "conserved core targets between ZF and mouse");
		reportOverlap(mNeurodClose, zfClose, zfOrthologsBG, "conserved close targets between ZF and mouse");
		reportOverlap(mNeurodE2f1Core, zfCore, zfOrthologsBG, "conserved +E2f1 core targets between ZF and mouse");
		reportOverlap(mNeurodE2f1Close, zfClose, zfOrthologsBG, "conserved +E2f1 close targets between ZF and mouse");
		reportOverlap(mNeurodNotE2f1Core, zfCore, zfOrthologsBG, "conserved -E2f1 core targets between ZF and mouse");
		reportOverlap(mNeurodNotE2f1Close, zfClose, zfOrthologsBG, "conserved -E2f1 close targets between ZF and mouse");

		System.out.println("****** ZF sorting");
		reportOverlap(zfUp, conservedCore, zfOrthologsBG, "conserved core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedCore, zfOrthologsBG, "conserved core targets are down-regulated in ZF NeuroD MO");
		reportOverlap(zfUp, conservedClose, zfOrthologsBG, "conserved close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedClose, zfOrthologsBG, "conserved close targets are down-regulated in ZF NeuroD MO");

		reportOverlap(zfUp, mNeurodCore, zfOrthologsBG, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodCore, zfOrthologsBG, "mouse core targets are down-regulated in ZF NeuroD MO");
		reportOverlap(zfUp, mNeurodClose, zfOrthologsBG, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodClose, zfOrthologsBG, "mouse core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfCore, zfUp, zfOrthologsBG, "ZF core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, zfOrthologsBG, "ZF core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfClose, zfUp, zfOrthologsBG, "ZF close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfClose, zfDown, zfOrthologsBG, "ZF close targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodNotE2f1Core, zfOrthologsBG, "mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodNotE2f1Core, zfOrthologsBG, "mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, CollectionUtil.getOverlap(mNeurodNotE2f1Core, conservedCore), zfOrthologsBG, "Conserved and mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, CollectionUtil.getOverlap(mNeurodNotE2f1Core, conservedCore), zfOrthologsBG, "Conserved and mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		System.out.println("****** ZF sorting, out of expressed genes");
		// The same tests repeated with zebrafish expressed genes, mapped to mouse, as the
		// background.
		reportOverlap(zfUp, conservedCore, zfExpressed, "conserved core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedCore, zfExpressed, "conserved core targets are down-regulated in ZF NeuroD MO");
		reportOverlap(zfUp, conservedClose, zfExpressed, "conserved close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedClose, zfExpressed, "conserved close targets are down-regulated in ZF NeuroD MO");

		reportOverlap(zfUp, mNeurodCore, zfExpressed, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodCore, zfExpressed, "mouse core targets are down-regulated in ZF NeuroD MO");
		reportOverlap(zfUp, mNeurodClose, zfExpressed, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodClose, zfExpressed, "mouse core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfCore, zfUp, zfExpressed, "ZF core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, zfExpressed, "ZF core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfClose, zfUp, zfExpressed, "ZF close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfClose, zfDown, zfExpressed, "ZF close targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodNotE2f1Core, zfExpressed, "mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodNotE2f1Core, zfExpressed, "mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		// Ask the mouse dataset
		
		reportOverlap(mNeurodE2f1Core, conservedCore, mNeurodCore, "conserved targets are E2f1 targets");
		// Within mouse core targets, tests whether the conserved ones are enriched among
		// E2f1-associated or non-associated targets.
		reportOverlap(mNeurodNotE2f1Core, conservedCore, mNeurodCore, "conserved targets are not E2f1");

		reportOverlap(mNeurodE2f1Core, conservedAndUp, mNeurodCore, "conserved+up targets are E2f1 targets");
		reportOverlap(mNeurodE2f1Core, conservedAndDown, mNeurodCore, "conserved+down targets are E2f1 targets");

	}

	/**
	 * Mirror of identifyConservedCircuitsInMouse in the zebrafish id space: mouse target lists are
	 * mapped to zebrafish orthologs and compared with zebrafish targets and regulation.
	 */
	public void identifyConservedCircuitsUsingZF() throws IOException{
		
		Species zebrafishSpecies = TaxonomyUniverse.getZebrafish();
		
		// Identify mm targets that have homologs in zf
		Set<String> mmOrthologsBG = new HashSet<String>();
		// Indices follow the file order: 0 core, 1 close, 2 not-E2f1 core, 3 E2f1 core, 4 not-E2f1
		// close, 5 E2f1 close.
		Set[] zfSets = loadMouseSetsInZF(new String[]{}, new String[]{
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeuroD1 E13.core.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeuroD1 E13.close.txt",
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod-E2f1.core.txt",
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod+E2f1.core.txt",
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod-E2f1.close.txt",
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod+E2f1.close.txt"
				}, mmOrthologsBG, false, false);
		
		
		Set<String> mNeurodCore = zfSets[0];
		Set<String> mNeurodClose = zfSets[1];

		Set<String> mNeurodNotE2f1Core = zfSets[2];
		Set<String> mNeurodE2f1Core = zfSets[3];

		Set<String> mNeurodNotE2f1Close = zfSets[4];
		Set<String> mNeurodE2f1Close = zfSets[5];

		// Which of the mouse targets have zf orthologs?
	
		mNeurodCore.retainAll(mmOrthologsBG);
		mNeurodNotE2f1Core.retainAll(mmOrthologsBG);
		mNeurodE2f1Core.retainAll(mmOrthologsBG);
		
		Map<String, String> zfTranscript2GeneMapping = TranslationUtilities.loadMapping(getRoot() + "annotation/dre/ens60.enst2ensg.txt", "\t", 1, 2);
		
		// Zebrafish lists are translated from transcripts to Ensembl genes so they share ids with
		// the mapped mouse sets.
		Set<String> zfUp = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "dr.up_genes.txt"), zfTranscript2GeneMapping);
		Set<String> zfDown = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "dr.down_genes.txt"), zfTranscript2GeneMapping);
		Set<String> zfExpressed = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "dr." + "exp.txt"), zfTranscript2GeneMapping);
		Set<String> zfCore = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.core.txt"), zfTranscript2GeneMapping);
		Set<String> zfClose = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.close.txt"), zfTranscript2GeneMapping);
		// Every zebrafish gene in the mapping, used as background for one pair of tests.
		Set<String> allZFBG = new HashSet<String>(zfTranscript2GeneMapping.values());

		Set<String> conservedCore = CollectionUtil.getOverlap(mNeurodCore, zfCore);
		Set<String> conservedClose = CollectionUtil.getOverlap(mNeurodClose, zfClose);
		Set<String> conservedAndUp = CollectionUtil.getOverlap(zfUp, conservedCore);
		Set<String> conservedAndDown = CollectionUtil.getOverlap(zfDown, conservedCore);
		
		System.out.println(CollectionUtil.sizeOverlap(mNeurodCore, mmOrthologsBG) + "\tmouse core targets with an ortholog in zf");
		System.out.println(CollectionUtil.sizeOverlap(zfCore, mmOrthologsBG) + "\tzf core targets with an ortholog in mouse");
		System.out.println(CollectionUtil.sizeOverlap(mNeurodClose, mmOrthologsBG) + " mouse close targets with an ortholog in zf");
		System.out.println(CollectionUtil.sizeOverlap(zfClose, mmOrthologsBG) + " zf close targets with an ortholog in mouse");
		reportOverlap(mNeurodCore, zfCore, mmOrthologsBG, "conserved core targets between ZF and mouse");
		reportOverlap(mNeurodE2f1Core, zfCore, mmOrthologsBG, "conserved +E2f1 core targets between ZF and mouse");
		reportOverlap(mNeurodNotE2f1Core, zfCore, mmOrthologsBG, "conserved -E2f1 core targets between ZF and mouse");

		System.out.println("****** ZF sorting");
		reportOverlap(zfUp, conservedCore, mmOrthologsBG, "conserved core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedCore, mmOrthologsBG, "conserved core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodCore, mmOrthologsBG, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodCore, mmOrthologsBG, "mouse core targets are down-regulated in ZF NeuroD MO");

		
		
		reportOverlap(zfCore, zfUp, mmOrthologsBG, "ZF core targets that are conserved in mouse are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, mmOrthologsBG, "ZF core targets that are conserved in mouse are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfCore, zfUp, allZFBG, "ZF core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, allZFBG, "ZF core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodNotE2f1Core, mmOrthologsBG, "mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodNotE2f1Core, mmOrthologsBG, "mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, CollectionUtil.getOverlap(mNeurodNotE2f1Core, conservedCore), mmOrthologsBG, "Conserved and mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, CollectionUtil.getOverlap(mNeurodNotE2f1Core, conservedCore), mmOrthologsBG, "Conserved and mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		System.out.println("****** ZF sorting, out of expressed genes");
		reportOverlap(zfUp, conservedCore, zfExpressed, "conserved core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedCore, zfExpressed, "conserved core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, conservedClose, zfExpressed, "conserved close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedClose, zfExpressed, "conserved close targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodCore, zfExpressed, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodCore, zfExpressed, "mouse core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodClose, zfExpressed, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodClose, zfExpressed, "mouse core targets are down-regulated in ZF NeuroD MO");

		reportOverlap(zfCore, zfUp, zfExpressed, "ZF core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, zfExpressed, "ZF core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfClose, zfUp, zfExpressed, "ZF close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfClose, zfDown, zfExpressed, "ZF close targets are down-regulated in ZF NeuroD MO");

		
		reportOverlap(zfUp, mNeurodNotE2f1Core, zfExpressed, "mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodNotE2f1Core, zfExpressed, "mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		// Ask the mouse dataset
		
		reportOverlap(mNeurodE2f1Core, conservedCore, mNeurodCore, "conserved targets are E2f1 targets");
		reportOverlap(mNeurodNotE2f1Core, conservedCore, mNeurodCore, "conserved targets are not E2f1");

		reportOverlap(mNeurodE2f1Core, conservedAndUp, mNeurodCore, "conserved+up targets are E2f1 targets");
		reportOverlap(mNeurodE2f1Core, conservedAndDown, mNeurodCore, "conserved+down targets are E2f1 targets");

	}

	
	/**
	 * Prints, per database, a histogram of 3' UTR lengths of coding genes: bin 0 for genes without
	 * a UTR, then binSize-wide bins, with the last bin holding lengths at or beyond the cap.
	 */
	public void compareUTRLengths(LocatedGeneDb[] dbs, int bins, int binSize) throws IOException{
		// Lengths are capped at bins*binSize, and the cap maps to index bins+1, the last slot.
		int maxSize = binSize * bins;
		for(LocatedGeneDb db : dbs){
			// bin 0 holds genes without a 3' UTR, the last bin holds capped lengths
			int[] counts = new int[bins+2];
			for(String chr : db.getChrNames()){
				for(LocatedGene gene : db.getGenesByChr(chr)){
					if(gene.getCdsStart()==gene.getCdsEnd()){
						continue;
					}
					int len = -1;
					if(gene.getOrientation()=='+'){
						len = (int)(gene.getEnd() - gene.getCdsEnd());
					} else{
						len = (int)(gene.getCdsStart() - gene.getStart());
					}
					if(len > maxSize){
						len = maxSize;
					}
					// Example with 8 bins of 500: length 0 goes to bin 0, 1-499 to 1, 500 to 2,
					// 3999 to 8, and 4000 or more to 9.
					int bin = 0;
					if(len>0){
						bin = 1+(len/binSize);
					}
					counts[bin] = counts[bin] + 1;
				}
			}
			for(int count : counts){
				System.out.print("\t" + count);
			}
			System.out.println();
		}
		
	}

	/**
	 * Compares UTR length distributions before and after reannotateWithRNASeq, in 8 bins of 500
	 * bp.
	 */
	public void compareUTRLengths() throws IOException{
		Species species = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb ensOrig = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.txt");
		LocatedGeneDb ensNew = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		
		compareUTRLengths(new LocatedGeneDb[]{ensOrig, ensNew}, 8, 500);
	}	
	public static final void main(String[] args) throws IOException{
		NeurodAnalysis script = new NeurodAnalysis();
		// compareMousePeaks writes the division files for its peak collections, which operateMouse
		// then loads by the same names.
		script.compareMousePeaks();
		script.operateMouse();
	}	
}
