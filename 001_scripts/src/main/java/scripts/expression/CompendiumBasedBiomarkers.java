/*
 * Finds candidate blood biomarkers for one study and checks how specific they are against a pool
 * of other blood studies. operate labels the study's samples as case or control, ranks probes by a
 * case-versus-control score and scores each top probe in every other study through scoreMarker,
 * which splits that study's unlabeled samples by value alone. It writes one tab-separated table
 * per study, test and direction. analyzeResultingGenes reads that table back, so operate must run
 * first with the same study, test and direction, and sorts the genes into modules that are tested
 * for enrichment and opened in a viewer. testCrossValidation hides a random share of the labeled
 * samples.
 */
package scripts.expression;

import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor.CollapsingMethod;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis.Direction;
import edu.mitetix.compbio.expression.algo.TTestAnalysis.StatisticalTest;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.matisse.ConfidenceMatisse;
import scripts.matisse.ConfidenceMatisse.BloodExpressionStudy;

public class CompendiumBasedBiomarkers extends ScriptBase {

  /**
   * Gives each condition the series "Case", "Control" or "" taken from one column of the study's
   * characteristics table, whose first row names the columns and whose first column names the
   * conditions. Only the studies in the switch pick a column; for any other study no column
   * matches and the method throws.
   */
  public ExtendedDataMatrix loadAnnotatedExpression(BloodExpressionStudy exp)
      throws IOException {
    ExtendedDataMatrix expData = ConfidenceMatisse.loadMatrix(exp, false);
    String serList = "";
    String caseSer = "";
    String controlSer = "";
    switch (exp) {
    case PD:
      serList = "Group";
      caseSer = "PD";
      controlSer = "control";
      break;
    case CROHN:
      serList = "Disease";
      caseSer = "Crohn's Disease subject";
      controlSer = "Normal subject";
      break;
    case MALARIA:
      serList = "Description";
      caseSer = "experimental malaria-infected";
      controlSer = "baseline uninfected";
      break;
    case HIES:
      serList = "Status";
      caseSer = "Job's patient";
      controlSer = "healthy subject";
      break;
    case ALI:
      serList = "Disease";
      caseSer = "Acute Lung Injury";
      controlSer = "sepsis only";
      break;
    default:
      break;
    }
    MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
    String[][] chars = ConfidenceMatisse.loadCharacteristics(exp);
    String[][] params = ConfidenceMatisse.loadParameters(exp);
    
    // Without both the characteristics and the parameters table no series is set, and the method
    // falls through to the exception.
    if (chars != null && params != null) {
      // incorporate the characteristics file into the data matrix
      for (int k = 1; k < chars[0].length; k++) {
        String paramName = chars[0][k];
        // Only the first column whose header equals serList is used, because the method returns
        // from inside this loop.
        if (!paramName.equals(serList))
          continue;
        int serCount = 0;
        String sers[] = new String[expData.sizeConditions()];
        Arrays.fill(sers, "");
        TreeSet<String> serSet = new TreeSet<String>();
        // Row 0 is the header row, so condition rows start at index 1.
        for (int l = 0; l < chars.length - 1; l++) {
          String cond = chars[l + 1][0];
          int condInd = expData.getConditionIndex(cond);
          // Conditions listed in the table but absent from the matrix are skipped, and matrix
          // conditions missing from the table keep the empty series.
          if (condInd != -1) {
            // this condition exists in the data
            String ser = chars[l + 1][k].trim();
            if (ser.equals(caseSer))
              sers[condInd] = "Case";
            else if (ser.equals(controlSer))
              sers[condInd] = "Control";
            // A value matching neither label leaves "" in place, so that condition belongs to
            // neither group.
            if (sers[condInd].equals("NA") || sers[condInd].equals(""))
              continue;
            serCount++;
            serSet.add(sers[condInd]);
          }
        }
        // Later calls select the groups by these exact strings, "Case" and "Control".
        expData.setConditionSeries(sers);
        
        return expData;
      }
    }
    throw new IllegalStateException("Shouldn't be here");
  }
  
  /**
   * Writes the top markerCount probes of mainStudy and their scores in every other study of the
   * pool; markerCount must not exceed the number of probes, or the loop below reads past the ends
   * of ranks and scores.
   */
  public void operate(BloodExpressionStudy mainStudy,
      StatisticalTest test, Direction dir, int markerCount) throws IOException {
    BloodExpressionStudy[] aidPool = new BloodExpressionStudy[] {
        BloodExpressionStudy.PD,
        BloodExpressionStudy.ALI,
        BloodExpressionStudy.DIABETES,
        BloodExpressionStudy.BOROVECKI,
        BloodExpressionStudy.HCV,
        BloodExpressionStudy.HIES,
        BloodExpressionStudy.MALARIA,
        BloodExpressionStudy.MIND,
        BloodExpressionStudy.PLASMALIPID,
        BloodExpressionStudy.SOJIA,
        BloodExpressionStudy.CROHN
    };
    Species species = TaxonomyUniverse.getHuman();
    NCBIGeneDB domain = loadHSADomain(species);
    AbstractList<BloodExpressionStudy> aidList = new ArrayList<BloodExpressionStudy>();
    for (BloodExpressionStudy aid : aidPool) {
      // The main study is dropped from its own comparison pool, leaving ten aid studies when it is
      // one of the eleven listed.
      if (!aid.equals(mainStudy))
        aidList.add(aid);
    }
    BloodExpressionStudy[] aidStudies = new BloodExpressionStudy[aidList.size()];
    aidList.toArray(aidStudies);

    ExtendedDataMatrix mainData = loadAnnotatedExpression(mainStudy);

    MatrixDataNormalizer mdn = new MatrixDataNormalizer(mainData);
    // Both the main and the aid matrices are rank-transformed within each condition, so scores
    // compare ranks rather than raw intensities across platforms.
    mdn.transformIntoRankedConditions();

    MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mainData);
    int caseSize = mda.getIndices(new String[]{"Case"}).length;
    int controlSize = mda.getIndices(new String[]{"Control"}).length;
    System.out.println(caseSize + " case samples");
    System.out.println(controlSize + " control samples");
    // The control share of the main study sets the group sizes used in every aid study. With 10
    // controls and 30 cases it is 0.25.
    float controlFrac = (float) controlSize / (caseSize + controlSize);
    ExtendedDataMatrix aidMatrices[] = new ExtendedDataMatrix[aidStudies.length];
    for (int k = 0; k < aidStudies.length; k++) {
      aidMatrices[k] = ConfidenceMatisse.loadMatrix(aidStudies[k], false);
      // Matches the split in scoreMarker: a 41-sample aid study gets (int)(0.25*41)+1 = 11
      // controls and 30 cases. These counts are only printed.
      int aidControlSize = ((int) (controlFrac * aidMatrices[k].sizeConditions()) + 1);
      int aidCaseSize = aidMatrices[k].sizeConditions() - aidControlSize;
      System.out.println(aidCaseSize + " case samples in  aid " + aidStudies[k]);
      System.out.println(aidControlSize + " control samples in aid " + aidStudies[k]);
      MatrixDataNormalizer mdnAid = new MatrixDataNormalizer(aidMatrices[k]);
      mdnAid.transformIntoRankedConditions();
    }

    TTestAnalysis ttaUp = new TTestAnalysis(StatisticalTest.RATIO,
        MultipleTestingCorrection.NO_CORRECTION, dir);

    BufferedWriter bw;

    // Runs the main comparison once. The test argument then chooses which of the computed score
    // arrays ranks the probes.
    ttaUp.getDifferentiallyExpressed(mainData, "Case", "Control", 1.1f);
    float scores[] = null;
    switch (test) {
    case RATIO:
      scores = ttaUp.getRatios();
      break;
    case DIFFERENCE:
      scores = ttaUp.getDifferences();
      break;
    case TTEST:
      scores = ttaUp.getScores();
      break;
    default:
      break;
    }
    float[] ratios = ttaUp.getRatios();
    // scores and ranks are read at the same position below, treating both as ordered from lowest
    // to highest score, with ranks giving the original row.
    int[] ranks = VecCalc.sortWithRanks(scores);
    // Columns are probe, gene, symbol, main score, one score per aid study and, last, the count of
    // aid studies that beat the main score; analyzeResultingGenes relies on this layout.
    bw = OutputUtilities.openOutput("blood/" + mainStudy.toString() + "_" + test + "_" + dir + "_top_markers.txt");
    bw.write("Probe\tGene\tSymbol");
    bw.write("\t" + mainStudy);
    for (BloodExpressionStudy aid : aidStudies)
      bw.write("\t" + aid.toString());
    bw.write("\n");

    for (int k = 0; k < markerCount; k++) {
      String probe = mainData.getProbeId(ranks[scores.length - k - 1]);
      String geneid = mainData.getSymbol(ranks[scores.length - k - 1]);
      float thisScore = scores[scores.length-1-k];
      // Up-regulated markers come from the high end of the ordering and down-regulated ones from
      // the low end.
      if (dir.equals(Direction.DOWN_REGULATED)) {
        probe = mainData.getProbeId(ranks[k]);
        geneid = mainData.getSymbol(ranks[k]);
        thisScore = scores[k];
      }
      String symbol = "";
      // The gene column may be empty, and then no symbol lookup is done.
      if (!geneid.equals("") && domain.getEntry(geneid) != null)
        symbol = domain.getEntry(geneid).getName();
      bw.write(probe + "\t" + geneid + "\t" + symbol + "\t" + thisScore);

      int above = 0;
      for (ExtendedDataMatrix aid : aidMatrices) {
        float[] aidScore = scoreMarker(aid, probe, controlFrac, test, dir);
        // A NaN from a study lacking the probe fails this comparison, so such studies never add to
        // the count.
        if (aidScore[0] > thisScore)
          above++;
        bw.write("\t" + aidScore[0]);
      }
      bw.write("\t" + above);
      bw.write("\n");
    }

    bw.close();
  }

  /**
   * Returns a one-element array. The probe's values in an unlabeled study are split by value: for
   * up-regulation the highest values form the case group. For down-regulation the order is
   * reversed first, so the lowest values become the case group. This makes the score the one that
   * the split of the given size favouring the marker would give.
   */
  public float[] scoreMarker(ExtendedDataMatrix exp, String probe, float controlFrac, StatisticalTest test, Direction dir) {
    // A probe missing from the study scores NaN.
    if (!exp.getProbeIdsSet().contains(probe))
      return new float[]{Float.NaN};
    // Sorting a copy keeps the matrix row in its own order.
    float[] prof = exp.getDataRow(exp.getProbeIndex(probe)).clone();
    Arrays.sort(prof);
    // Reverses the ascending sort. With [1,2,3,4] and controlFrac 0.5, maxInd is 2, the controls
    // are 4, 3 and 2, the case is 1, and RATIO gives 1/3.
    if (dir.equals(Direction.DOWN_REGULATED)) {
      for (int k = 0 ; k < prof.length/2 ; k++) {
        float temp = prof[k];
        prof[k] = prof[prof.length-1-k];
        prof[prof.length-1-k] = temp;
      }
    }
    // The lowest maxInd + 1 values form the control group and the rest the case group; with
    // controlFrac 0.4 and 10 values maxInd is 4, so 5 case and 5 control values.
    int maxInd = (int) (controlFrac * prof.length);
    float sumCase = 0;
    float sumControl = 0;
    for (int k = 0; k < prof.length; k++) {
      if (k < prof.length - 1 - maxInd)
        sumCase += prof[prof.length - 1 - k];
      else
        sumControl += prof[prof.length - 1 - k];
    }
    float avCase = sumCase / (prof.length - maxInd - 1);
    // When maxInd is the last index the divisor above is zero, and float division then yields
    // Infinity or NaN.
    float avControl = sumControl / (1 + maxInd);
    switch (test) {
    case RATIO:
      return new float[] {avCase / avControl};
    case DIFFERENCE:
      return new float[] {avCase - avControl};
    case TTEST:
      // vec1 holds the control values and vec2 the case values, and they are passed as case first,
      // then control.
      float vec1[] = new float[maxInd+1];
      for (int k = 0 ; k < vec1.length ; k++)
        vec1[k] = prof[k];
      float vec2[] = new float[prof.length-1-maxInd];
      for (int k = 0 ; k < vec2.length ; k++)
        vec2[k] = prof[maxInd+1+k];
      return new float[] {(float) TTestAnalysis.computeTStatistic(vec2, vec1, dir)};
    default:
      break;
    }
    throw new IllegalStateException("Shouldn't be here");
  }

  /**
   * Sorts each study's top-marker genes into Good, Bad, Not good and All modules per direction,
   * runs enrichment against every gene seen, and opens a viewer over the modules and the collapsed
   * matrices.
   */
  public void analyzeResultingGenes(BloodExpressionStudy[] mainStudies,
      StatisticalTest test, Direction[] dirs) throws IOException {
    Species species = TaxonomyUniverse.getHuman();
    NCBIGeneDB domain = loadHSADomain(species);
    AnnotationDBManager paths = initHumanAnnotations(domain);
    
    InteractionMap im = new InteractionMap("-");
    ModuleSet sm = new ModuleSet("-");
    Set<String> bgSet = new HashSet<String>();
    
    AbstractList<ExtendedDataMatrix> mats = new ArrayList<ExtendedDataMatrix>();
    
    for (BloodExpressionStudy mainStudy : mainStudies) {
      ExtendedDataMatrix mainData = loadAnnotatedExpression(mainStudy);
      
      Map<String, String> conv133 = StandardIdentifierConversions.getConversion(
          TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2,
          IdentifierType.ENTREZ_GENE);
      mainData.obtainSymbols(conv133);
      MatrixCollapsor collapsor = new MatrixCollapsor(CollapsingMethod.PROFILE_AVERAGE);
      // Probes are mapped to gene identifiers and rows with the same symbol are averaged.
      mainData = collapsor.collapseBySymbol(mainData);
      
      mats.add(mainData);
      // The background set holds the row identifiers of every collapsed study matrix.
      bgSet.addAll(mainData.getProbeIdsSet());
      
      for (Direction dir : dirs) {
        // create the modules
        Set<String> good = new HashSet<String>();
        Set<String> notGood = new HashSet<String>();
        Set<String> bad = new HashSet<String>();
        Set<String> all = new HashSet<String>();

        String[][] table = OutputUtilities.readStringTable("blood/" + mainStudy.toString() + "_" + test + "_" + dir + "_top_markers.txt", true);
        int otherStudies = 0;
        for (int k = 0 ; k < table.length ; k++) {
          String geneid = table[k][1];
          if (geneid.equals(""))
            continue;
          float mainVal = Float.parseFloat(table[k][3]);
          int above = 0;
          // Subtracts the probe, gene, symbol, main score and the trailing count, leaving the
          // number of aid columns; the count is recomputed below with >= rather than read from the
          // file.
          otherStudies = table[k].length-5;
          for (int j = 4; j < table[k].length - 1; j++) {
            if (Float.parseFloat(table[k][j]) >= mainVal)
              above++;
          }
          // Good means at most one aid study matches or beats the main score. The Bad cut uses
          // integer division, so with 10 aid studies it is 5; a gene can be both Not good and Bad.
          if (above <= 1) {
            good.add(geneid);
          } else {
            notGood.add(geneid);
          }

          if (above >= otherStudies/2)
            bad.add(geneid);

          all.add(geneid);
        }
        
        sm.addModule(new Module(mainStudy + " " + dir + " Good", im, im.getOrAddInteractors(good)));
        sm.addModule(new Module(mainStudy + " " + dir + " Bad", im, im.getOrAddInteractors(bad)));
        sm.addModule(new Module(mainStudy + " " + dir + " Not good", im, im.getOrAddInteractors(notGood)));
        sm.addModule(new Module(mainStudy + " " + dir + " All", im, im.getOrAddInteractors(all)));
      }
      // Runs after the modules are built and changes the same object already held in mats, so the
      // viewer sees the standardized data.
      standardize(mainData);
      mainData.obtainSymbols(domain);
    }
    
    im.obtainSymbols(domain);
    sm.computeEnrichments(paths, bgSet);
    
    // The matrices are added in study order.
    SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, null, species, domain, paths, null, null, bgSet);
    for (ExtendedDataMatrix mat : mats)
      applic.addMatrixData(mat);
    applic.startViewer();
  }
  
  /**
   * Removes (int)(hideFrac*count) randomly chosen cases and as many controls by that rule: 20
   * cases with 0.25 hide 5. It then prints the group sizes that remain.
   */
  public void testCrossValidation(ExtendedDataMatrix expData, float hideFrac) {
    
    MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
    int caseInds[] = mda.getIndices(new String[]{"Case"});
    int controlInds[] = mda.getIndices(new String[]{"Control"});
    int caseCount = caseInds.length;
    int controlCount = controlInds.length;
    System.out.println("Started with " + caseCount + " cases and " + controlCount + " controls");
    int hideCase = (int) (hideFrac * caseCount);
    int hideControl = (int) (hideFrac * controlCount);
    
    int hiddenCase[] = new int[hideCase];
    int hiddenControl[] = new int[hideControl];
    // The drawn numbers are used as positions in caseInds and controlInds, not as condition
    // indices.
    RandomSampler.drawRandomIndices(caseInds.length, hiddenCase);
    RandomSampler.drawRandomIndices(controlInds.length, hiddenControl);
    
    // hide the subsets
    Set<String> passConds = new HashSet<String>(Arrays.asList(expData.getConditionTitles()));
    // Conditions are removed by title, so hiding one of two conditions that share a title drops
    // both.
    for (int h : hiddenCase)
      passConds.remove(expData.getConditionTitle(caseInds[h]));
    for (int h : hiddenControl)
      passConds.remove(expData.getConditionTitle(controlInds[h]));

    MatrixDataFilter mdf = new MatrixDataFilter();
    mdf.setConditionFilter(passConds);
    ExtendedDataMatrix filteredData = mdf.filter(expData);
    mda = new MatrixDataAnalyzer(filteredData);
    caseInds = mda.getIndices(new String[]{"Case"});
    controlInds = mda.getIndices(new String[]{"Control"});
    System.out.println("Remained with " + caseInds.length + " cases and " + controlInds.length + " controls");
  }
  
  public void analyzeWithCrossValidation(BloodExpressionStudy mainStudy) throws IOException {
    ExtendedDataMatrix mainData = loadAnnotatedExpression(mainStudy);
    
    MatrixDataNormalizer mdn = new MatrixDataNormalizer(mainData);
    // Ranks are computed before hiding, so the hidden samples leave the values of the others
    // unchanged.
    mdn.transformIntoRankedConditions();

    testCrossValidation(mainData, .25f);
  }
  
  public static final void main(String[] args) throws IOException {
    CompendiumBasedBiomarkers script;
    script = new CompendiumBasedBiomarkers();
    // Only the cross-validation step on the ALI study runs from the command line.
    script.analyzeWithCrossValidation(BloodExpressionStudy.ALI);
  }
  
}
