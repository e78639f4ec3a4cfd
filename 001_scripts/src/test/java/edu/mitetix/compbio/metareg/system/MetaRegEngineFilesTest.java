package edu.mitetix.compbio.metareg.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelParser;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.prediction.config.PredictionGeneralPanel;
import edu.mitetix.compbio.metareg.prediction.results.PredictionMode;
import edu.mitetix.compbio.metareg.prediction.results.PredictionPosterior;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsSet;
import edu.mitetix.compbio.metareg.prediction.results.ResultsParser;
import edu.mitetix.compbio.metareg.view.forms.ConditionAttribEditor;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine input of a small model, written by the code's own writers, and an engine result file
 * read back by ResultsParser. The engine itself (csh inference.csh) is not run.
 */
public class MetaRegEngineFilesTest
{
  /** Three mRNA variables of cardinality 3; B and C regulated by A; condition 1 perturbs A to 2. */
  private static final String MODEL =
      "@MODEL\nsmall model\n@AUTHOR\ntester\n@SPECIES\n4932\n\n" +
      "@VARIABLE\n0\tA\tmRNA\t3\t100\t100\t\n1\tB\tmRNA\t3\t300\t100\t\n2\tC\tmRNA\t3\t200\t250\t\n\n" +
      "@VARIABLE_ATTRIB\n0\tin_logic\t0\n1\tin_logic\t1\n2\tin_logic\t2\n\n" +
      "@LOGIC\n0\ttable\t0\t3\ta_const\n1\ttable\t1\t3\tb_logic\n2\ttable\t1\t3\tc_logic\n\n" +
      "@LOGIC_ATTRIB\n0\ttable\t1\n1\ttable\t0 1 2\n1\tinput0\t1\t0\n2\ttable\t2 1 0\n2\tinput0\t1\t1\n\n" +
      "@FEEDBACK_SET\n\n@SUBNET\nfocus\t \n\n" +
      "@CONDITIONS\n0\tcond_a\tS1\t-1.0\t1.0\n1\tcond_b\tS1\t-1.0\t1.0\n\n" +
      "@CONDATTRIB\n1\t0\t2\n\n" +
      "@CONDDATA\n0\t0\t0.8\t\n0\t1\t-0.9\t\n1\t2\t0.5\t\n";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private Model _model;
  private String _dir;

  @Before
  public void readModel() throws Exception
  {
    _model = readModelText("small.model", MODEL);
    _dir = _tmp.newFolder("engine").getPath() + "/";
  }

  private List<String> lines(String name) throws Exception
  {
    return Files.readAllLines(new File(_dir + name).toPath(), StandardCharsets.UTF_8);
  }

  @Test
  public void writesEngineInputAndReadsResultsBack() throws Exception
  {
    assertEquals(3, _model.getVariables().size());
    assertEquals(2, _model.getConditionsManager().sizeConditions());

    // The writing step of PredictionExecuter.executePrediction, without the engine run.
    _model.organizeIdsAndGarbageCollect();
    _model.getConditionsManager().organizeIds();
    String out = _dir + "inf_out_" + _model.getName() + "_MODEL.txt";
    assertTrue(_model.getConditionsManager().writeCondData(_dir + "conddata.txt", true, null));
    assertTrue(new MetaRegEngineFileWriter().writeEnginePredictionFile(null, _dir, "bmetareg_MODEL.opt", _model, out));

    for (String f : new String[] {"logickMODEL.txt", "logicattrMODEL.txt", "varobMODEL.txt", "nodesMODEL.txt",
        "varattrMODEL.txt", "condkMODEL.txt", "condattrMODEL.txt", "conddata.txt", "bmetareg_MODEL.opt"})
      assertTrue(f + " written", new File(_dir + f).isFile());

    List<String> opt = lines("bmetareg_MODEL.opt");
    assertTrue(opt.contains("mode = 0"));
    assertTrue(opt.contains("nodes = " + _dir + "nodesMODEL.txt"));
    assertTrue(opt.contains("conddata = " + _dir + "conddata.txt"));
    assertTrue(opt.contains("output_file = " + out));
    assertTrue(opt.contains("only_logic_improve = 0 "));

    // One node row "id id cardinality" per variable.
    List<String> nodes = lines("nodesMODEL.txt");
    nodes.removeIf(String::isEmpty);
    assertEquals(3, nodes.size());
    for (String row : nodes)
      assertEquals("3", row.split("\t")[2]);
    // Condition 1 perturbs variable 0 to state 2.
    assertTrue(lines("condattrMODEL.txt").stream().anyMatch(l -> l.startsWith("1\t0\t2")));
    assertEquals(2, lines("condkMODEL.txt").stream().filter(l -> !l.isEmpty()).count());
    // Header "count ids...", then one row per observed variable; -1000 marks a missing value and
    // A's perturbed state in cond_b is written as its transformed value 1.0.
    assertEquals(List.of("2\t0\t1", "0\t0.8\t1.0", "1\t-0.9\t-1000", "2\t-1000\t0.5"), lines("conddata.txt"));

    // A result file in the format the engine writes and ResultsParser reads. Condition 7 and
    // variable 9 are unknown to the model: their rows are reported and dropped.
    StringBuilder res = new StringBuilder("@INFERENCE_MODES\n0\t0\t-1.5\t1\n1\t1\t-2.25\t3\n7\t7\t-1.0\t1\n");
    res.append("@INFERENCE_MODE_VALUES\n");
    for (int m = 0; m < 2; m++)
      for (int v = 0; v < 3; v++)
        res.append(m).append('\t').append(v).append('\t').append((m + v) % 3).append('\n');
    res.append("1\t9\t0\n");
    res.append("@INFERENCE_POSTERIOR\n");
    for (int c = 0; c < 2; c++)
      for (int v = 0; v < 3; v++)
        res.append(c).append('\t').append(v).append("\t-\t0.1\t0.2\t0.7\t-0.5\t0.25\t0.0\t0.25\t0.5\t0.25\n");
    res.append("0\t9\t-\t1\t0\t0\t0\t1\t0\t1\t0\t1\n");
    Files.write(new File(out).toPath(), res.toString().getBytes(StandardCharsets.UTF_8));

    PredictionResultsSet rs = new ResultsParser(_model).read(new File(out));
    assertNotNull(rs);
    for (Condition cond : _model.getConditionsManager().getConditions())
    {
      Set<PredictionMode> modes = rs.getModes(cond);
      assertEquals(1, modes.size());
      PredictionMode mode = modes.iterator().next();
      int m = mode.getId().intValue();
      assertEquals(cond.getId().intValue(), m);
      assertEquals(m == 0 ? -1.5f : -2.25f, mode.getLikelihood(), 0f);
      assertEquals(m == 0 ? 1 : 3, mode.getCount());
      for (Variable var : _model.getVariables())
      {
        int v = Integer.parseInt(var.getID());
        assertEquals(Integer.valueOf((m + v) % 3), mode.getPrediction(var).getPredicted());
        PredictionPosterior post = rs.getPosterior(cond, var);
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.7f}, post.getDistribution(), 0f);
        assertArrayEquals(new float[] {-0.5f, 0.0f, 0.5f}, post.getMeans(), 0f);
        assertArrayEquals(new float[] {0.25f, 0.25f, 0.25f}, post.getVariances(), 0f);
      }
    }
    assertNull(rs.getMode(Integer.valueOf(7)));

    // The results manager loads the same file as a named set.
    assertTrue(_model.getResultsManager().loadResults(new File(out), "test set"));
    assertEquals(1, _model.getResultsManager().size());
    assertEquals("test set", _model.getResultsManager().getSets().iterator().next().getName());
  }

  @Test
  public void useDataWritesObservedValuesAndFourStateResultsAreRead() throws Exception
  {
    // "Use data" turned on in the prediction dialog's panel, as a user does.
    PredictionGeneralPanel panel = new PredictionGeneralPanel(null, _model);
    for (Component c : panel.getComponents())
      if (c instanceof JCheckBox)
        ((JCheckBox) c).setSelected(true);
    panel.applySettings();
    _model.organizeIdsAndGarbageCollect();
    _model.getConditionsManager().organizeIds();
    assertTrue(_model.getConditionsManager().writeCondData(_dir + "conddata.txt", _model.getPredictionConfig().getWriteData(), null));
    assertEquals(List.of("2\t0\t1", "0\t0.8\t1.0", "1\t-0.9\t-1000", "2\t-1000\t0.5"), lines("conddata.txt"));

    // C given four states, as the variable editor allows: its posterior row holds 4 + 4 * 2 values.
    Variable c = _model.getVariable(2);
    c.setCardinality(4);
    File out = new File(_dir + "inf_out.txt");
    Files.write(out.toPath(), ("@INFERENCE_MODES\n0\t0\t-1.0\t1\n@INFERENCE_MODE_VALUES\n0\t2\t3\n@INFERENCE_POSTERIOR\n" +
        "0\t2\t-\t0.1\t0.2\t0.3\t0.4\t-0.75\t0.1\t-0.25\t0.1\t0.25\t0.1\t0.75\t0.1\n").getBytes(StandardCharsets.UTF_8));
    PredictionPosterior post = new ResultsParser(_model).read(out).getPosterior(_model.getConditionsManager().getCondition(0), c);
    assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.4f}, post.getDistribution(), 0f);
    assertArrayEquals(new float[] {-0.75f, -0.25f, 0.25f, 0.75f}, post.getMeans(), 0f);
  }

  @Test
  public void missingResultFileIsReportedAsNoResults() throws Exception
  {
    File missing = new File(_dir + "inf_out_none_MODEL.txt");
    assertNull(new ResultsParser(_model).read(missing));
    assertFalse(_model.getResultsManager().loadResults(missing, "none"));
    assertTrue(_model.getResultsManager().isEmpty());
  }

  // ---- Model file save and reload (ModelParser) ----

  /** C has a template logic whose groups name A a repressor and B an activator; C is the focus. */
  private static final String GROUPS_MODEL =
      "@MODEL\ngroups model\n@AUTHOR\ntester\n@SPECIES\n4932\n\n" +
      "@VARIABLE\n0\tA\tmRNA\t3\t100\t100\t\n1\tB\tmRNA\t3\t300\t100\t\n2\tC\tmRNA\t3\t200\t250\t\n\n" +
      "@VARIABLE_ATTRIB\n0\tin_logic\t0\n1\tin_logic\t1\n2\tin_logic\t2\n\n" +
      "@LOGIC\n0\ttable\t0\t3\ta_const\n1\ttable\t0\t3\tb_const\n2\ttemplate\t2\t3\tc_logic\n\n" +
      "@LOGIC_ATTRIB\n0\ttable\t1\n1\ttable\t2\n2\tgroup\trepressors\t0\n2\tgroup\tactivators\t1\n\n" +
      "@FEEDBACK_SET\n\n@SUBNET\nfocus\t2\n\n";

  private Model readModelText(String name, String text) throws Exception
  {
    File f = _tmp.newFile(name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return new ModelParser(null).read(f);
  }

  @Test
  public void savedModelKeepsFocusAndTemplateGroups() throws Exception
  {
    Model model = readModelText("groups.model", GROUPS_MODEL);
    assertEquals("C", model.getFocusSubset().getComment());

    File saved = _tmp.newFile("groups_saved.model");
    new ModelParser(null).write(saved, model, true);
    Model back = new ModelParser(null).read(saved);

    // A focus variable with a one-digit id is restored, not replaced by the lowest id.
    assertEquals("C", back.getFocusSubset().getComment());
    edu.mitetix.compbio.metareg.model.logic.TemplateLogic logic =
        (edu.mitetix.compbio.metareg.model.logic.TemplateLogic) back.getVariable(2).getLogic();
    assertTrue(logic.isInGroup("repressors", back.getVariable(0)));
    assertTrue(logic.isInGroup("activators", back.getVariable(1)));
    // The group members are read once as inputs, in their saved order.
    assertEquals(List.of(back.getVariable(0), back.getVariable(1)), logic.getInputs());
  }

  @Test
  public void modelWithATableLogicWithoutValuesIsSavedWhole() throws Exception
  {
    // a_const is a table logic whose values line is missing, so its table is empty.
    Model model = readModelText("empty_table.model", GROUPS_MODEL.replace("0\ttable\t1\n", ""));
    assertTrue(((edu.mitetix.compbio.metareg.model.logic.TableLogic) model.getVariable(0).getLogic()).getTable().isEmpty());

    java.io.StringWriter text = new java.io.StringWriter();
    java.io.BufferedWriter out = new java.io.BufferedWriter(text);
    new ModelParser(null).write(out, model, true);
    out.close();

    assertTrue(text.toString().contains("@CONDITIONS"));
    Model back = new ModelParser(null).read(new java.io.BufferedReader(new java.io.StringReader(text.toString())));
    assertEquals(3, back.getVariables().size());
    assertTrue(((edu.mitetix.compbio.metareg.model.logic.TableLogic) back.getVariable(0).getLogic()).getTable().isEmpty());
  }

  // ---- Saving results with several modes; adding condition attributes ----

  @Test
  public void savedResultsKeepEveryModeOfACondition() throws Exception
  {
    // Condition 0 has two modes, as the engine may write them; all three variables get a value in
    // each mode.
    File in = new File(_dir + "inf_two_modes.txt");
    StringBuilder res = new StringBuilder("@INFERENCE_MODES\n0\t0\t-1.5\t2\n1\t0\t-2.5\t1\n@INFERENCE_MODE_VALUES\n");
    for (int m = 0; m < 2; m++)
      for (int v = 0; v < 3; v++)
        res.append(m).append('\t').append(v).append('\t').append((m + v) % 3).append('\n');
    res.append("@INFERENCE_POSTERIOR\n");
    Files.write(in.toPath(), res.toString().getBytes(StandardCharsets.UTF_8));
    PredictionResultsSet rs = new ResultsParser(_model).read(in);
    Condition cond0 = _model.getConditionsManager().getCondition(0);
    assertEquals(2, rs.getModes(cond0).size());

    // Saving the set and reading the saved file back keeps both modes and their values.
    File saved = new File(_dir + "saved.results");
    _model.getResultsManager().saveResults(saved, rs);
    PredictionResultsSet back = new ResultsParser(_model).read(saved);
    assertEquals(2, back.getModes(cond0).size());
    for (int m = 0; m < 2; m++)
    {
      PredictionMode mode = back.getMode(Integer.valueOf(m));
      assertNotNull("mode " + m, mode);
      assertEquals(m == 0 ? -1.5f : -2.5f, mode.getLikelihood(), 0f);
      for (Variable var : _model.getVariables())
        assertEquals(Integer.valueOf((m + Integer.parseInt(var.getID())) % 3), mode.getPrediction(var).getPredicted());
    }
  }

  @Test
  public void addingAnAttributeKeepsTheExistingOnes() throws Exception
  {
    // cond_b perturbs A to state 2. The Add button of its attribute editor, pressed as a user does,
    // adds a row for another variable and leaves A's state as it is.
    Condition condB = _model.getConditionsManager().getCondition(1);
    Variable a = _model.getVariable(0);
    ConditionAttribEditor editor = new ConditionAttribEditor(_model, new Condition[] {condB});
    JButton add = null;
    for (Component c : ((Container) editor.getComponent(0)).getComponents())
      if (c instanceof JButton && "Add an attribute".equals(((JButton) c).getToolTipText()))
        add = (JButton) c;
    add.doClick(0);
    assertEquals(2, condB.getAttributes().size());
    assertEquals(2, condB.getAttribute(a).intValue());
  }

}
