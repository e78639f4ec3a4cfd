/*
 * Parses a two-variable model from text and shows it so its regulation edge exists. It then hides
 * that edge and checks that stopHidingPathwayComponent leaves the model reporting it as showing
 * and not hidden.
 */
package edu.mitetix.compbio.metareg.graph;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.med.biology.PathwayComponent;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelParser;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

/**
 * Restoring a hidden regulation, as the hidden components list does.
 */
public class TopologyHandlerTest
{
  /** B is regulated by A. */
  private static final String MODEL =
      "@MODEL\nm\n@AUTHOR\nt\n@SPECIES\n4932\n\n" +
      "@VARIABLE\n0\tA\tmRNA\t3\t100\t100\t\n1\tB\tmRNA\t3\t300\t100\t\n\n" +
      "@VARIABLE_ATTRIB\n0\tin_logic\t0\n1\tin_logic\t1\n\n" +
      "@LOGIC\n0\ttable\t0\t3\ta_const\n1\ttable\t1\t3\tb_logic\n\n" +
      "@LOGIC_ATTRIB\n0\ttable\t1\n1\ttable\t0 1 2\n1\tinput0\t1\t0\n\n" +
      "@FEEDBACK_SET\n\n@SUBNET\nfocus\t \n\n";

  /**
   * The timeout turns a hang in the show, hide or restore calls into a failed test instead of a
   * blocked run.
   */
  @Test(timeout = 20000)
  public void restoringAHiddenRegulationShowsItAgain() throws Exception
  {
    Model model = new ModelParser(null).read(new BufferedReader(new StringReader(MODEL)));
    // The regulation edges are built when the model is shown, as the import does.
    model.showModel();
    // Guards the next() below, which would throw on an empty edge set instead of failing this
    // assertion.
    assertFalse(model.getAllPathwayEdges().isEmpty());
    PathwayComponent edge = (PathwayComponent) model.getAllPathwayEdges().iterator().next();

    model.hidePathwayComponent(edge);
    assertTrue(model.isHidden(edge));

    new TopologyHandler(null).stopHidingPathwayComponent(edge, model, false);
    // The restore must both clear the hidden mark and make the edge showing again, so each is
    // asserted on its own.
    assertFalse(model.isHidden(edge));
    assertTrue(model.isShowing(edge));
  }
}
