/*
 * Finds the check box among the panel's direct components, ticks it, and checks that applySettings
 * copies the choice into the LBPParameters as cross-validation on.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import static org.junit.Assert.assertTrue;

import javax.swing.JCheckBox;

import org.junit.Test;

public class LBPParametersPanelTest
{
  @Test
  public void checkingTheShownBoxTurnsCrossValidationOn()
  {
    LBPParameters params = new LBPParameters();
    LBPParametersPanel panel = new LBPParametersPanel(params);
    JCheckBox box = null;
    for (int k = 0; k < panel.getComponentCount(); k++)
      if (panel.getComponent(k) instanceof JCheckBox) box = (JCheckBox) panel.getComponent(k);
    box.setSelected(true);
    panel.applySettings();
    assertTrue(params.getCrossValidate());
  }
}
