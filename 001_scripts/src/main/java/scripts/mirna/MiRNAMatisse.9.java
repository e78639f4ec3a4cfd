package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.gui.display.SimpleMatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MDVInterface;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.gui.display.expTable.SimpleMDVInterface;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import scripts.ScriptBase;

public class MiRNAMatisse extends ScriptBase {
  public enum DataSet {
    SCD, BRAIN, LANDGRAF, ABI_TISSUE, LU, HUMAN_BRAIN, NCI60, MYELOMA;
  };

  NCBIGeneDB domain = null;

  ExtendedDataMatrix miRNA = null;

  InteractionMap targetIM = null;

  SubsetAnalyzer applic = null;

  Set<String> bgSet = null;

  AnnotationDBManager paths = null;

  /**
   * Draws only the module's nodes marked "Nodes with data" as a heatmap PNG of 1000 by 1000.
   * Adjacent conditions with the same series name form one column group.
   */
  public void saveExpressionImage(ExtendedDataMatrix expData, Module module, String filename) throws IOException {
    ExtendedDataMatrix expFiltered = this.filterData(expData, module
        .getNodeIdentifiersWithProperty("Nodes with data"));
    SeriesData serData = new SeriesData(expData.getConditionSeries(0), 0, 0, 0, 1);
    AbstractList<SeriesData> sers = new ArrayList<SeriesData>();
    sers.add(serData);
    AbstractList<PropertyData> props = new ArrayList<PropertyData>();
    int sCount = 1;
    int curAdded = 0;
    for (int k = 0; k < expFiltered.sizeConditions(); k++) {
      String serName = expFiltered.getConditionSeries(k);
      // A new series starts only when the name changes from the previous condition. Conditions
      // with the same name that are not adjacent therefore form separate groups, so the series
      // have to be set up as contiguous runs.
      if (!serName.equals(serData.getName())) {
        serData.setNumberOfProperties(curAdded);
        curAdded = 0;
        serData = new SeriesData(serName, sCount, sCount++, 0, 0);
        sers.add(serData);
      }
      props.add(new PropertyData(expFiltered.getConditionTitle(k), k, k, expFiltered.getConditionTitle(k),
          null, serData));
      curAdded++;
    }
    // Closes the last series, which the loop never reaches a name change for.
    serData.setNumberOfProperties(curAdded);
    AbstractList<GeneData> genes = new ArrayList<GeneData>();
    for (int k = 0; k < expFiltered.sizeProbes(); k++) {
      genes.add(new GeneData(expFiltered.getProbeId(k), k, k, expFiltered.getSymbol(k), null));
    }
    MDVColorLookUpTable col = new MDVColorLookUpTable();
    // Values outside -2 to 2 get the end colours of the yellow-blue gradient.
    col.addGradientColor("Expression", SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex(),
        -2.0f, 2.0f, GradientColorMethod.YELLOW_BLUE);
    Vector<MatVecData> mat_data = new Vector<MatVecData>();
    int rows = genes.size();
    int cols = props.size();
    for (int k = 0; k < rows; k++) {
      float[] prof = expFiltered.getDataRow(k);
      MatVecData vec_data = new MatVecData(k, props.size());
      for (int p = 0; p < cols; p++) {
        PropertyData prop = props.get(p);
        int condColumn = prop.getOrderInd();
        ColorRange colRange = col.getColorByType(SimpleMatrixDataViewer.DefaultColorType.EXPRESSION
            .getIndex());
        Color cell_color = Color.GRAY;
        float f = Float.NaN;
        // NaN or infinite cells are drawn grey and stored as NaN rather than coloured.
        if (!Float.isInfinite(prof[condColumn]) && !Float.isNaN(prof[condColumn])) {
          f = prof[condColumn];
          cell_color = colRange.getColor(f);
        }
        vec_data.setValue(p, f);
        vec_data.set(p, cell_color);
      }
      mat_data.add(vec_data);
    }
    MDVInterface mdvi = new SimpleMDVInterface(genes, props, sers, mat_data, new HashSet<Integer>());
    MatrixDataViewer mdv = new MatrixDataViewer(mdvi, col, null);
    mdv.savePNGExternal(filename, 1, 1, 1, 1000, 1000);
  }

  /**
   * Reads modules from subset manager 0 and requires targetIM to be loaded. Each miRNA gets a
   * "Targets of" node property from its module targets.
   */
  public void annotateRegulatedBy(ModuleSet sm) {
    for (Module m : this.applic.getSubsetManager(0).getModules()) {
      Set<Interactor> targets = m.getNodesWithProperty("Optimized1");
      for (String mir1 : m.getNodeIdentifiersWithProperty("Optimized0")) {
        Interactor mN1 = this.targetIM.getInteractor(mir1);
        Set<Interactor> direct = new HashSet<Interactor>();
        for (Interactor n : targets) {
          if (this.targetIM.edgeExists(mN1, n)) {
            direct.add(n);
          }
        }
        m.setNodeProperty(direct, "Targets of " + mir1);
        for (String mir2 : m.getNodeIdentifiersWithProperty("Optimized0")) {
          // Visits each unordered pair of different miRNAs once, only in the order where mir1
          // sorts after mir2.
          if (mir1.compareTo(mir2) <= 0) {
            continue;
          }
          Interactor mN2 = this.targetIM.getInteractor(mir2);
          Set<Interactor> both = new HashSet<Interactor>();
          for (Interactor n : direct) {
            if (this.targetIM.edgeExists(mN2, n)) {
              both.add(n);
            }
            // Both names are cut to 15 characters to keep the property title short.
            m.setNodeProperty(both, "Common targets of " + (mir1.length() > 15 ? mir1.substring(0, 15) : mir1)
                + " and " + (mir2.length() > 15 ? mir2.substring(0, 15) : mir2));
          }
        }
      }
    }
  }

  /**
   * The returned list holds the OE sets, then the single KO set, then the Baek sets. Callers key
   * each set by its title up to the first "|", lowercased. The Baek titles contain no "|", so the
   * whole header is the key.
   */
  public static AbstractList<SimpleAnnotationSet> loadSelbachSets() throws IOException {
    String[][] oetable = OutputUtilities.readStringTable(getRoot()
        + "expression/hsa/BaekSelbachMiRNA2/Selbach.protein.OE.txt", true);
    String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
    AbstractList<SimpleAnnotationSet> outList = new ArrayList<SimpleAnnotationSet>();
    // Columns from 6 on hold one fold change per miRNA. Set k-6 belongs to column k.
    for (int k = 6; k < headerToks.length; k++) {
      outList.add(new SimpleAnnotationSet(headerToks[k] + "|OE", headerToks[k] + "|Selbach OE"));
    }
    Map<String, String> ensp2gene = TranslationUtilities.loadMapping(getRoot()
        + "conversion/hsa/ENSP2Gene.txt");
    for (String[] row : oetable) {
      if (row.length < 7) {
        continue;
      }
      // Column 3 can list several ids joined by ";". Each mapped id adds the gene, and unmapped
      // ids are skipped.
      for (String ensp : row[3].split(";")) {
        String geneid = ensp2gene.get(ensp);
        if (geneid == null) {
          continue;
        }
        for (int k = 6; k < row.length; k++) {
          if (row[k].trim().equals("")) {
            continue;
          }
          float fold = Float.parseFloat(row[k]);
          // Proteins with fold below -0.4 after overexpression count as repressed.
          if (fold < -0.4) {
            outList.get(k - 6).addGene(geneid);
          }
        }
      }
    }
    Map<String, String> ensg2gene = TranslationUtilities.loadMapping(getRoot()
        + "conversion/hsa/Ens45s2Gene.txt");
    String[][] kotable = OutputUtilities.readStringTable(getRoot()
        + "expression/hsa/BaekSelbachMiRNA2/Selbach.protein.KO.txt", true);
    SimpleAnnotationSet koset = new SimpleAnnotationSet("hsa-let-7b|KO", "hsa-let-7b|Selbach KO");
    for (String[] row : kotable) {
      if (row.length < 7) {
        continue;
      }
      for (String ensg : row[3].split(";")) {
        String geneid = ensg2gene.get(ensg);
        if (geneid == null) {
          continue;
        }
        if (row[6].trim().equals("")) {
          continue;
        }
        float fold = Float.parseFloat(row[6]);
        // For the knockout the sign flips: fold above 0.4 counts as de-repressed. Only column 6 is
        // read.
        if (fold > 0.4) {
          koset.addGene(geneid);
        }
      }
    }
    outList.add(koset);
    Map<String, String> refseq2gene = TranslationUtilities.loadMapping(getRoot()
        + "conversion/hsa/RefSeq2Gene.txt");
    String[][] baektable = OutputUtilities.readStringTable(getRoot()
        + "expression/hsa/BaekSelbachMiRNA2/Baek.human.txt", true);
    AbstractList<SimpleAnnotationSet> baekSets = new ArrayList<SimpleAnnotationSet>();
    String[] baekHeader = OutputUtilities.getLatestTableHeader().split("\t");
    for (int k = 2; k < baekHeader.length; k++) {
      baekSets.add(new SimpleAnnotationSet(baekHeader[k], baekHeader[k]));
    }
    for (String[] row : baektable) {
      if (row.length < 2) {
        continue;
      }
      String refseq = row[0];
      String geneid = refseq2gene.get(refseq);
      for (int k = 2; k < row.length; k++) {
        // "-" marks a missing value. Any other non-numeric cell makes parseFloat throw.
        if (row[k].trim().equals("-")) {
          continue;
        }
        float fold = Float.parseFloat(row[k]);
        if (fold < -0.4) {
          baekSets.get(k - 2).addGene(geneid);
        }
      }
    }
    outList.addAll(baekSets);
    return outList;
  }

  public AbstractList<SimpleAnnotationSet> loadLinsleySets() throws IOException {
    ExtendedDataMatrix linsley = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    // Missing values become 0, so they never pass the -0.3 cutoff.
    loadDataSimple(getRoot() + "expression/hsa/LinsleyMir/GSE6838.llid2.txt", linsley, true,
        MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
    // Only conditions whose title starts with "hsa" get a set. Other slots stay null and remain in
    // the returned list, and the quality analysis skips them. A title shorter than 3 characters
    // makes substring throw.
    SimpleAnnotationSet[] setArr = new SimpleAnnotationSet[linsley.sizeConditions()];
    for (int k = 0; k < linsley.sizeConditions(); k++) {
      String cond = linsley.getConditionTitle(k);
      if (cond.substring(0, 3).equals("hsa")) {
        SimpleAnnotationSet sas = new SimpleAnnotationSet(cond, cond);
        setArr[k] = sas;
      }
    }
    for (int k = 0; k < linsley.sizeProbes(); k++) {
      float[] prof = linsley.getDataRow(k);
      String id = linsley.getProbeId(k);
      for (int j = 0; j < linsley.sizeConditions(); j++) {
        if (setArr[j] != null) {
          if (prof[j] < -0.3) {
            setArr[j].addGene(id);
          }
        }
      }
    }
    return new ArrayList<SimpleAnnotationSet>(Arrays.asList(setArr));
  }

  /**
   * Each miRNA module node with at least 10 targets inside the module is compared with every
   * measured set named after that miRNA. Several sets can share a name, for example the OE and KO
   * sets.
   */
  public void analyzeTargetPredictionQuality(MiRNAUtilities.PredictionType pred,
      AbstractList<SimpleAnnotationSet> setList) throws IOException {
    Map<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();
    for (int k = 0; k < setList.size(); k++) {
      if (setList.get(k) != null) {
        System.out.println(setList.get(k).getTitle() + ": " + setList.get(k).size());
        // Maps the lowercased name before "|" to the list indexes of all sets with that name.
        CollectionUtil.addToMultiMap(setList.get(k).getTitle().split("\\|")[0].toLowerCase(), k, map);
      }
    }
    MiRNATargetDB targetScan = MiRNAUtilities.loadTargetsForGenes(pred, this.domain);
    Set<String> bgSet = this.applic.getBGSet("Provided set");
    System.out
        .println("Module\tTargets in module\tmiRNA\tSet\tSet size\tSize in network\tPredicted Targets\tPredicted biological targets\tBiological targets in module\tp1 (TargetScan success)\tp2 (TargetScan success in module)\tp3 (Our success)");
    for (Module m : this.applic.getSubsetManager(0).getModules()) {
      Set<Interactor> targets = m.getNodesWithProperty("Optimized1");
      for (String mir : m.getNodeIdentifiersWithProperty("Optimized0")) {
        Interactor mN = this.targetIM.getInteractor(mir);
        // A miRNA node id can join several names with ";". Each name is looked up separately, but
        // all of them share the node's module targets.
        for (String id : mir.split(";")) {
          if (!map.containsKey(id)) {
            continue;
          }
          Set<String> relTargets = new HashSet<String>();
          for (Interactor n : targets) {
            if (this.targetIM.edgeExists(mN, n)) {
              relTargets.add(n.getIdentifier());
            }
          }
          if (relTargets.size() >= 10) {
            Set<String> predTargets = targetScan.getTargets(id);
            for (int ind : map.get(id)) {
              // Restricts the measured set to the background, so all three tests count within the
              // same universe.
              Set<String> diff = CollectionUtil.getOverlap(bgSet, setList.get(ind).getGenes());
              int diffTargets = CollectionUtil.sizeOverlap(diff, predTargets);
              int diffTargetsInModule = CollectionUtil.sizeOverlap(diff, relTargets);
              // filP tests the prediction's overlap with the measured set, and genP tests the
              // module targets' overlap with it. specP tests whether module targets are enriched
              // among the predicted targets that also respond.
              double filP = TailProbs.probHyperGeometric(bgSet.size(), diff.size(), predTargets.size(),
                  diffTargets);
              double genP = TailProbs.probHyperGeometric(bgSet.size(), diff.size(), relTargets.size(),
                  diffTargetsInModule);
              Set<String> predDiff = CollectionUtil.getOverlap(predTargets, diff);
              double specP = TailProbs.probHyperGeometric(predTargets.size(), relTargets.size(), predDiff
                  .size(), CollectionUtil.sizeOverlap(relTargets, predDiff));
              System.out.println(m.getTitle() + "\t" + relTargets.size() + "\t" + id + "\t"
                  + setList.get(ind).getTitle() + "\t" + setList.get(ind).size() + "\t" + diff.size() + "\t"
                  + predTargets.size() + "\t" + diffTargets + "\t" + diffTargetsInModule + "\t" + filP + "\t"
                  + genP + "\t" + specP);
            }
          }
        }
      }
    }
  }

  public void analyzeWithSelbach(MiRNAUtilities.PredictionType pred) throws IOException {
    AbstractList<SimpleAnnotationSet> setList = loadSelbachSets();
    this.applic = new SubsetAnalyzer(false);
    this.applic.loadSession("sessions/PRMs.MSB1.zip", new ProgressManager(false), true);
    this.targetIM = this.applic.getInteractionMap();
    analyzeTargetPredictionQuality(pred, setList);
  }

  public void analyzeWithLinsley(MiRNAUtilities.PredictionType pred) throws IOException {
    AbstractList<SimpleAnnotationSet> setList = loadLinsleySets();
    this.applic = new SubsetAnalyzer(false);
    this.applic.loadSession("sessions/PRMs.MSB1.zip", new ProgressManager(false), true);
    this.targetIM = this.applic.getInteractionMap();
    analyzeTargetPredictionQuality(pred, setList);
  }

  /**
   * The file must start with a module line before any member line, or m is still null. A module
   * line starts with '"' and needs at least 12 characters. Its title is characters 2 to 11,
   * trimmed.
   */
  public ModuleSet loadTranModules(InteractionMap im, GeneDB domain, Set<String> bgSet)
      throws IOException {
    BufferedReader br = OutputUtilities.openInput("tran_modules");
    Module m = null;
    ModuleSet sm = new ModuleSet("Tran");
    String line = br.readLine();
    while (line != null) {
      if (!line.trim().equals("")) {
        if (line.charAt(0) == '"') {
          m = new Module(line.substring(2, 12).trim(), im);
          sm.addModule(m);
        } else {
          String id = line.split("\t")[0];
          // The first field is a miRNA if it starts with "hsa" and is longer than 3 characters.
          // Other ids are genes, kept only when found in the domain and in bgSet. A null bgSet
          // keeps every found gene.
          if (id.length() > 3 && id.substring(0, 3).equals("hsa")) {
            m.addNode(im.getOrAddInteractor(id.toLowerCase()), "Optimized0");
          } else {
            GeneDBEntry vue = domain.getEntry(id);
            if (vue != null) {
              if (bgSet == null || bgSet.contains(vue.getIdentifier())) {
                m.addNode(im.getOrAddInteractor(vue.getIdentifier()), "Optimized1");
              }
            }
          }
        }
      }
      line = br.readLine();
    }
    return sm;
  }

  public void viewTranModules() throws IOException {
    this.applic = new SubsetAnalyzer(false);
    this.applic.loadSession("sessions/PRMs.MSB1.zip", new ProgressManager(false), true);

    for (Interaction e : this.applic.getInteractionMap().getEdges()) {
      for (InteractionSource source : e.getSources()) {
        // Every source that is not a miRNA target is retyped as protein-protein and its edge made
        // undirected. Only miRNA-target edges keep their direction in the viewer.
        if (!source.getType().equals(InteractionType.MIRNA_TARGET)) {
          e.setDirected(false);
          source.setType(InteractionType.PROTEIN_PROTEIN);
        }
      }
    }

    ModuleSet sm = this.applic.getSubsetManager(0);
    for (Module m : sm.getModules()) {
      for (Interactor n : m.getNodesWithProperty("Optimized0")) {
        // Builds a display label from the joined names. For example
        // "hsa-mir-29a;hsa-mir-29b;hsa-mir-30" becomes "hsa-mir-29a,b;hsa-mir-30". Each name is
        // compared with the previous raw name, so a run a,b,c collapses fully.
        String[] mirs = n.getIdentifier().split(";");
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < mirs.length; k++) {
          String name = mirs[k];
          // Collapse consecutive names that differ only in a trailing letter (e.g. "x-1a;x-1b" -> "x-1a,b")
          if (k > 0 && mirs[k].length() == mirs[k - 1].length()
              && mirs[k].substring(0, mirs[k].length() - 1).equals(
                  mirs[k - 1].substring(0, mirs[k - 1].length() - 1))
              && mirs[k].charAt(mirs[k].length() - 1) >= 'a' && mirs[k].charAt(mirs[k].length() - 1) <= 'z') {
            name = "," + mirs[k].charAt(mirs[k].length() - 1);
          } else if (k > 0) {
            name = ";" + mirs[k];
          }
          sb.append(name);
        }
        n.setSymbol(sb.toString());
      }
    }
    this.paths = this.applic.getAnnotationDBs();
    this.bgSet = this.applic.getActiveBGSet();
    this.applic.getMainMatrixData();
    this.miRNA = this.applic.getMatrixData("miRNA correlations");
    // Each range starts where the previous one ends, so the series run back to back through 26.
    // saveExpressionImage starts a new group whenever this name changes.
    this.miRNA.setConditionSeries(0, 5, "ESC");
    this.miRNA.setConditionSeries(5, 10, "fNSC");
    this.miRNA.setConditionSeries(10, 14, "aNSC");
    this.miRNA.setConditionSeries(14, 16, "Glia");
    this.miRNA.setConditionSeries(16, 22, "Fib./MSC");
    this.miRNA.setConditionSeries(22, 24, "UVC");
    this.miRNA.setConditionSeries(24, 26, "Cancer");
    this.applic.startViewer();
  }

}
