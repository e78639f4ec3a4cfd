/*
 * Builds each prediction panel with an empty list and null for its other two arguments, and checks
 * that it can be made displayable inside a host panel.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.metareg.conditions.ConditionsCheckList;

import java.util.HashMap;

import javax.swing.JPanel;

import org.junit.Test;

public class PredictionPredictedPanelTest
{
  @Test
  public void emptyPanelCanBeRealized()
  {
    PredictionPredictedPanel panel = new PredictionPredictedPanel(new VariableCheckList(), null, null);
    JPanel host = new JPanel();
    host.add(panel);
    // addNotify makes the host and its children displayable without showing a window, so the
    // panel's realization runs with no items.
    host.addNotify();
    assertTrue(panel.isDisplayable());
  }

  @Test
  public void conditionsPanelWithoutConditionsCanBeRealized()
  {
    PredictionConditionsPanel panel = new PredictionConditionsPanel(new ConditionsCheckList(new HashMap()), null, null);
    JPanel host = new JPanel();
    host.add(panel);
    host.addNotify();
    assertTrue(panel.isDisplayable());
  }
}
