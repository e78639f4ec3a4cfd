/*
 * Loads a human microarray expression matrix with its probe-to-gene map and per-sample
 * characteristics, then opens an interactive module viewer or runs a one-off step on the shared
 * matrix. The load2472 and operate methods fill the shared fields (species, gene DB, probe map,
 * translator, interaction map, data) that most other methods read, so one of them must run first.
 * prepareFilteredData drops probes and writes the filtered matrix and a background gene list to
 * disk, and operate reads that list back. normalizeWithZZZMock replaces the shared matrix with
 * per-group log2 ratios against mock samples.
 */
package scripts.c21;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.expression.MatrixDataAbsoluteValueFilter;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.PowTransformation;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class C21Analysis extends ScriptBase {
  /**
   * Probe-to-gene map; analyzeGenesWithoutMapping and prepareFilteredData read it, so it must be
   * loaded before them.
   */
  Map<String, String> affy2Gene = null;
  /**
   * Sample table read with its header skipped; normalizeWithZZZMock reads row k as condition k,
   * column 2 as series and column 4 as group.
   */
  String[][] characteristics = null;
  /**
   * Translator over affy2Gene that turns probe-ID collections into gene IDs for background sets
   * and module members.
   */
  PreloadIDTranslator trans = null;

  /**
   * Shared expression matrix; several methods replace this reference, so later calls see the
   * reduced or normalized data.
   */
  ExtendedDataMatrix c21Data = new ExtendedDataMatrix(
      ExperimentalDataType.GENE_EXPRESSION);
  
  Species species;
  NCBIGeneDB domain;
  AnnotationDBManager paths;
  
  /**
   * Interaction map that modules and SAMBA biclusters are bound to; load2472 and operate create
   * it.
   */
  InteractionMap im = null;
  
  /**
   * Fills the shared fields, reads the binary matrix, then starts a viewer over module sets
   * restored from a saved session.
   */
  public void load2472() throws IOException {
    species = TaxonomyUniverse.getHuman();
    domain = new NCBIGeneDB(species, getRoot() + "annotation/hsa/Human.gene_info.gz");
    
    affy2Gene = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/C21/HG-U133_Plus_2_2Gene.txt");
    trans = new PreloadIDTranslator(affy2Gene);
    characteristics = OutputUtilities.readStringTable(getRoot() + "expression/hsa/C21/2472/characteristics.txt", true);
    im = new InteractionMap("Dummy");

    readData(getRoot() + "expression/hsa/C21/2472/all.bin", c21Data);

    // Background is the set of gene IDs the matrix probes translate to, so probes mapping to one
    // gene count once.
    Set<String> bgSet = new HashSet<String>(trans.translate(c21Data.getProbeIds()).values());
    
    paths = initHumanAnnotations(domain);
    
    ModuleSet sm = new ModuleSet("TFs");
    sm.readTabDelimited(im, OutputUtilities.openInput(getRoot() + "expression/hsa/C21/2472/diff.sm"));
    SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet [] {}, im, c21Data, species, domain, paths, null, null, bgSet);

    applic.loadModuleSets("E:/MetaRegMove/moredata/C21/c21_3.session", true, false);
    applic.setBPOntMapping(_bpmapping);
    
    applic.startViewer();
  }
  
  public void analyzeNew() throws IOException {
    throw new Error("Unresolved compilation problems: \n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n\tThe method readUCSCFeatures(String, String, String, OutputUtilities.CompressionType, boolean) in the type SysbioAnnotatedGenome is not applicable for the arguments (String, String, String, OutputUtilities.CompressionType)\n");
  }
  
  /**
   * Sets up the same fields as load2472 but reads the text matrix, filling missing values with
   * gene averages, and shows SAMBA biclusters instead of session modules.
   */
  public void operate() throws IOException {
    species = TaxonomyUniverse.getHuman();
    domain = new NCBIGeneDB(species, getRoot() + "annotation/hsa/Human.gene_info.gz");
    
    affy2Gene = TranslationUtilities.loadMapping("E:/MetaRegMove/moredata/C21/HG-U133_Plus_2_2Gene.txt");
    trans = new PreloadIDTranslator(affy2Gene);
    characteristics = OutputUtilities.readStringTable("E:/MetaRegMove/moredata/C21/characteristics.txt", true);
    im = new InteractionMap("Dummy");

    loadDataSimple("E:/MetaRegMove/moredata/C21/gcrma_normalized_with_mock_grouped.txt", c21Data, true, MissingValueEstimator.EstimationMethod.GENE_AVERAGE);
    c21Data.setName("C21Data");
    ModuleSet sm = new ModuleSet("C21");

    im.obtainSymbols(domain);
    // Reads the background gene list written by prepareFilteredData.
    Set<String> bgSet = new HashSet<String>(
       OutputUtilities.readIds("E:/MetaRegMove/moredata/C21/gcrma_bgset.txt"));
    
    paths = initHumanAnnotations(domain);
    sm.computeEnrichments(paths, bgSet, null);
    
    ModuleSet smSAMBA = loadSAMBA();
    smSAMBA.computeEnrichments(paths, bgSet, null);

    SubsetAnalyzer app2 = new SubsetAnalyzer(new ModuleSet [] {smSAMBA}, im, c21Data, species, domain, paths, null, null, bgSet);
    app2.setBPOntMapping(_bpmapping);
    app2.startViewer();
  }

  /**
   * Reads biclusters into a new module set bound to im, so im must already exist.
   */
  public ModuleSet loadSAMBA() throws IOException {
    ModuleSet samba = new ModuleSet("SAMBA");
    samba.readBics("E:/MetaRegMove/moredata/C21/bics.txt", im, null);
    return samba;
  }
  
  /**
   * Drops probes with no gene mapping or with fewer than four present calls, then applies a power
   * transform with base 2.0 and an absolute-value filter of 60. It writes the result as text and
   * binary plus a background gene list. It works on a local matrix that hides the field, so the
   * shared c21Data is left as it was. It also needs affy2Gene and trans already loaded.
   */
  public void prepareFilteredData() throws IOException {
    ExtendedDataMatrix c21Data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    loadDataSimple("E:/MetaRegMove/moredata/C21/gcrma_normalized_data.txt", c21Data, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);    
    c21Data.getConditionTitles();
    Set<String> toremove = new HashSet<String>();
    toremove.addAll(analyzeGenesWithoutMapping());
    toremove.addAll(analyzeCalls(4));
    System.out.println("Total probes to be removed: " + toremove.size());
    c21Data = filterData(c21Data, CollectionUtil.getSubtraction(c21Data.getProbeIdsSet(), toremove));
    // Background genes are taken before the value filter, so genes whose probes fail the 60
    // threshold still count as background.
    Set<String> bgSet = new HashSet<String>(trans.translate(c21Data.getProbeIdsSet()).values());

    c21Data.applyTransformation(new PowTransformation(2.0f));
    ExtendedDataMatrix tempMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    MatrixDataAbsoluteValueFilter mdavf = new MatrixDataAbsoluteValueFilter(60.0f);
    mdavf.filter(c21Data, tempMat);

    c21Data = tempMat;
    
    c21Data.obtainSymbols(affy2Gene);
    writeDataTextFile("E:/MetaRegMove/moredata/C21/gcrma_filtered.txt", c21Data);
    writeData("E:/MetaRegMove/moredata/C21/gcrma_filtered.bin", c21Data);
    OutputUtilities.writeIds(bgSet, "E:/MetaRegMove/moredata/C21/gcrma_bgset.txt");
  }

  /**
   * Clusters conditions on their pairwise correlation and shows the similarity matrix with rows
   * and columns in the tree's leaf order, with the tree drawn beside it.
   */
  public void analyzeConditionCorrelations(CorrelationType corrType) {
    MatrixDataAnalyzer mda = new MatrixDataAnalyzer(c21Data);
    SimilarityMatrix simMat = mda.getConditionSimilarity(corrType);
    SimilarityHierarchical simH = new SimilarityHierarchical(simMat, 2);
    simH.operate();
    TreeNode corrTree = simH.getResTree();
    int[] order = simH.getLeafsOrder();
    SimilarityMatrixDataViewer smdv = new SimilarityMatrixDataViewer(null, null);
    smdv.adjustToMatrix("Correlations viewer", simMat, order, null, null);
    smdv.adjustToHierarchicalTree(corrTree);
    smdv.setVisible(true);
  }
  
  /**
   * First tests all ten factors together against the three mock series and removes the union of
   * their probes from c21Data. It then tests each factor alone on the reduced matrix, so the
   * single-factor results exclude probes that the joint test already found.
   */
  public void identifySingleTFDiff(ModuleSet sm) throws IOException {
    String[] zzmock = new String [] {"ZZZMOCK1", "ZZZMOCK2", "ZZZMOCK3"};
    String[] allTfs = new String [] {"BACH1", "C21ORF66", "ETS2", "GABPA", "NRIP1", "OLIG1", "OLIG2", "PKNOX1", "RUNX1", "SIM2"};
    
    Set<String> allDiff = identifySingleTFDiff(sm, allTfs, zzmock);
    c21Data = filterData(c21Data, CollectionUtil.getSubtraction(c21Data.getProbeIds(), allDiff));
    
    identifySingleTFDiff(sm, new String [] {"BACH1"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"C21ORF66"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"ETS2"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"GABPA"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"NRIP1"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"OLIG1"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"OLIG2"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"PKNOX1"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"RUNX1"}, zzmock);
    identifySingleTFDiff(sm, new String [] {"SIM2"}, zzmock);
  }

  /**
   * Union of the probe sets returned for each siRNA type code "e", "q" and "s".
   */
  public Set<String> identifySIRNATypeSpecific(ModuleSet sm) throws IOException {
    Set<String> outSet = new HashSet<String>();
    
    outSet.addAll(identifySingleSIRNATypeDiff(sm, "e"));
    outSet.addAll(identifySingleSIRNATypeDiff(sm, "q"));
    outSet.addAll(identifySingleSIRNATypeDiff(sm, "s"));
    
    return outSet;
  }

  /**
   * Joins with commas, e.g. {"A","B","C"} gives "A,B,C"; an empty array throws
   * ArrayIndexOutOfBoundsException because element 0 is read first.
   */
  public String array2string (String [] arr) {
    String out = arr[0];
    for (int k = 1; k < arr.length; k++) {
      out += "," + arr[k];
    }
    return out;
  }
  
  public Set<String> identifySingleTFDiff(ModuleSet set, String [] genes, String [] mocks) throws IOException {
    throw new Error("Unresolved compilation problems: \n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method setRatioThreshold(float) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method setRatioThreshold(float) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n");
  }

  
  public void uniteReplicates() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
  }

  /**
   * Turns each non-mock, non-NT sample into a log2 ratio against the average of the mock series
   * for that sample's group, and drops the mock and NT columns. For example, 30 conditions with 12
   * of them mock or NT leave 18 output columns.
   */
  public void normalizeWithZZZMock() throws IOException {
    System.out.println("Normalizing with mock...");
    String [] series = new String [c21Data.sizeConditions()];
    int zzzmockCount = 0;
    int ntCount = 0;
    int[] groups = new int [c21Data.sizeConditions()];
    for (int k = 0; k < c21Data.sizeConditions(); k++) {
      series[k] = characteristics[k][2];
      // The group number is the text after the first five characters of column 4 and must parse as
      // an integer; group 1 selects the ZZZMOCK1 average, group 2 ZZZMOCK2, and so on.
      groups[k] = Integer.parseInt(characteristics[k][4].substring(5));
      if (series[k].equals("ZZZMOCK1") || series[k].equals("ZZZMOCK2") || series[k].equals("ZZZMOCK3")) {
        zzzmockCount++;
      } else if (series[k].equals("NT")) {
        zzzmockCount++;
      }
    }
    // Series are assigned before the analyzer is built, since the mock averages below are
    // requested by series name.
    c21Data.setConditionSeries(series);
    int newCondSize = c21Data.sizeConditions() - zzzmockCount - ntCount;
    String [] newConds = new String [newCondSize];
    int count = 0;
    // Output titles are collected in the same order and with the same filter as the value loop
    // below, so column j of every new row matches title j.
    for (int k = 0; k < c21Data.sizeConditions(); k++) {
      if (!series[k].equals("ZZZMOCK1") && !series[k].equals("ZZZMOCK2") && !series[k].equals("ZZZMOCK3") && !series[k].equals("NT")) {
        newConds[count++] = c21Data.getConditionTitle(k);
      }
      if (series[k].equals("ZZZMOCK")) {
        series[k] += groups[k];
      }
    }
    
    System.out.println("Obtaining average profile...");
    MatrixDataAnalyzer mda = new MatrixDataAnalyzer(c21Data);
    float [][] zzzmock = new float [][] {mda.getAverageColumn("ZZZMOCK1"), mda.getAverageColumn("ZZZMOCK2"), mda.getAverageColumn("ZZZMOCK3")};
    
    ExtendedDataMatrix newDataMatrix = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    newDataMatrix.setConditionTitles(newConds);
    // A ratio of 4 between sample and mock yields 2; a zero mock value gives an infinite ratio.
    for (int i = 0; i < c21Data.sizeProbes(); i++) {
      float [] oldProf = c21Data.getDataRow(i);
      float [] newProf = new float [newCondSize];
      count = 0;
      for (int k = 0; k < c21Data.sizeConditions(); k++) {
        if (!series[k].equals("ZZZMOCK1") && !series[k].equals("ZZZMOCK2") && !series[k].equals("ZZZMOCK3") && !series[k].equals("NT")) {
          // log2 ratio against the mock average of the sample's group
          newProf[count++] = (float) (Math.log(oldProf[k] / zzzmock[groups[k] - 1][i]) / Math.log(2));
        }
      }
      // Probe IDs and symbols carry over unchanged, so rows stay aligned with the original probes.
      newDataMatrix.addRow(c21Data.getProbeId(i),c21Data.getSymbol(i), newProf);
    }
    c21Data = newDataMatrix;
    writeDataTextFile("E:/MetaRegMove/moredata/C21/gcrma_normalized_with_mock.txt", c21Data);
  }

  
  public Set<String> identifySingleSIRNATypeDiff(ModuleSet set, String type) {
    throw new Error("Unresolved compilation problems: \n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method setRatioThreshold(float) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method setRatioThreshold(float) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n");
  }

  /**
   * Collects probe IDs from the calls file that have no entry in affy2Gene. The first line is read
   * as a header and skipped, and the first column of each later line is the probe ID.
   */
  public Set<String> analyzeGenesWithoutMapping() throws IOException {
    Set<String> without = new HashSet<String>();
    BufferedReader br = OutputUtilities.openInput("E:/MetaRegMove/moredata/C21/calls.txt");
    String line = br.readLine();
    String [] toks = line.split("\t");
    line = br.readLine();
    while (line != null) {
      // Later lines are split into the buffer sized by the header line.
      Strings.splitIntoBuffer(line, "\t", toks);
      
      if (affy2Gene.get(toks[0]) == null) {
        without.add(toks[0]);
      }
      
      line = br.readLine();
    }
    System.out.println("Genes without mapping: " + without.size());
    br.close();
    return without;
  }
  
  /**
   * Returns probes whose count of 'P' calls across the sample columns is below minCalls, and
   * prints how many probes have each count. For example, with minCalls 4, a probe with calls
   * P,P,A,P,M has 3 and is returned.
   */
  public Set<String> analyzeCalls(int minCalls) throws IOException {
    Set<String> filtered = new HashSet<String>();
    BufferedReader br = OutputUtilities.openInput(getRoot() + "expression/hsa/C21/2472/All24_72h_calls.txt.gz", OutputUtilities.CompressionType.GZIP);
    try {
    String line = br.readLine();
    String [] toks = line.split("\t");
    // Sized by the header's column count, which bounds the highest possible P-call count, so the
    // index below stays in range.
    int [] pCallCount = new int [toks.length];
    line = br.readLine();
    while (line != null) {
      Strings.splitIntoBuffer(line, "\t", toks);
      int Pcalls = 0;
      for (int k = 1; k < toks.length; k++) {
        if (toks[k].charAt(0) == 'P') {
          Pcalls++;
        }
      }
      if (Pcalls < minCalls) {
        filtered.add(toks[0]);
      }
      pCallCount[Pcalls]++;
      line = br.readLine();
    }
    for (int k  = 0; k < pCallCount.length; k++) {
      System.out.println(k + "\t" + pCallCount[k]);
    }
    return filtered;
    } finally {
      br.close();
    }
  }

  /**
   * Builds a probe-to-gene map from columns 1 and 19 of the array annotation file and writes it to
   * the mapping file that load2472 and operate read.
   */
  public void prepareMapping() throws IOException {
    Map<String,String> conv = TranslationUtilities.loadMapping(getRoot() + "annotation/Affymetrix/HG-U133_Plus_2.na21.annot.txt", "\t", 1, 19, null, new StringManipulator () {

      @Override
      public String manipulate(String inStr) {
        // The annotation uses "---" for no gene; returning null leaves the probe without a
        // mapping.
        if (inStr.equals("---")) {
          return null;
        }
        // Only the first of several genes is kept, e.g. "1234 /// 5678" becomes "1234".
        return inStr.split(" /// ")[0];
      }});
    OutputUtilities.writeConversionMap(conv, "E:/MetaRegMove/moredata/C21/HG-U133_Plus_2_2Gene.txt");
  }
  
  public static final void main(String[] args) throws IOException {
    C21Analysis script = new C21Analysis();
    script.analyzeNew();
  }
  
  /**
   * For each condition, ranks all probe values and sums the ranks of BACH1 targets with and
   * without the motif, then gets a one-sided Wilcoxon rank-sum p-value for each group. Both groups
   * are then added to sm as modules.
   */
  public void analyzeBACH1Targets(ModuleSet sm) throws IOException {
    AbstractList<String> affyNonTargets = TranslationUtilities.loadColumn("Y:/someuser/c21/BACH1_targets_no_motif_affy.txt", 3);
    Set<String> goodNonTargets = new HashSet<String>();
    AbstractList<String> affyMotifTargets = TranslationUtilities.loadColumn("Y:/someuser/c21/BACH1_targets_with_motif_affy.txt", 3);
    Set<String> goodMotifTargets = new HashSet<String>();
    for (String id: affyNonTargets) {
      // Target IDs are lower-cased before lookup and storage, so they match the matrix's probe IDs
      // only if those are lower case.
      if (c21Data.getProbeIndex(id.toLowerCase()) != -1) {
        goodNonTargets.add(id.toLowerCase());
      }
    }
    for (String id: affyMotifTargets) {
      if (c21Data.getProbeIndex(id.toLowerCase()) != -1) {
        goodMotifTargets.add(id.toLowerCase());
      }
    }
    for (int j = 0; j < c21Data.sizeConditions(); j++) {
      float [] bach1vals = c21Data.getDataColumn(j);
      int [] ranks = VecCalc.sortWithRanks(bach1vals);
      int allRankSum = 0, motifRankSum = 0;
      double allSum = 0, motifSum = 0;
      for (int k = ranks.length - 1; k>= 0; k--) {
        String id = c21Data.getProbeId(ranks[k]);
        if (goodMotifTargets.contains(id)) {
          // Ranks are 1-based, so position k in the sorted order contributes k + 1.
          motifRankSum += (k + 1);
          motifSum += bach1vals[k];
        } else if (goodNonTargets.contains(id)) {
          allRankSum += (k + 1);
          allSum += bach1vals[k];
        }
      }
      double allPval = NonParamTests.wilcoxonRankSumTest(ranks.length, goodNonTargets.size(), allRankSum, 1);
      double motifPval = NonParamTests.wilcoxonRankSumTest(ranks.length, goodMotifTargets.size(), motifRankSum, 1);
      // An empty target group divides zero by zero and prints NaN as its average.
      double motifAverage = motifSum / goodMotifTargets.size();
      double allAverage = allSum / goodNonTargets.size();
      
      System.out.println(c21Data.getConditionTitle(j) + "\t" + allAverage + "\t" + allPval + "\t" + motifAverage + "\t" + motifPval);
    }
    sm.addModule(new Module("No motif targets", im, im.getOrAddInteractors(trans.translate(goodNonTargets).values()), "all", goodNonTargets));
    sm.addModule(new Module("With motif targets", im, im.getOrAddInteractors(trans.translate(goodMotifTargets).values()), "all", goodMotifTargets));
  }
  
  /**
   * Makes one module per file in the directory, named after the file, with the file's IDs as
   * members. The first ID of each file is dropped as a header. A path that is not a directory
   * makes listFiles return null, and the loop then throws NullPointerException.
   */
  public void loadExternalFiles(ModuleSet sm, String path) throws IOException {
    File dir = new File(path);
    File [] files = dir.listFiles();
    for (int k = 0; k < files.length; k++) {
      AbstractList<String> ids = OutputUtilities.readIds(files[k].getPath());
      ids.remove(0);
      Module newIS = new Module(files[k].getName(), im, im.getOrAddInteractors(trans.translate(ids).values()), "C21Data", new HashSet(ids));
      sm.addModule(newIS);
    }
  }
}
