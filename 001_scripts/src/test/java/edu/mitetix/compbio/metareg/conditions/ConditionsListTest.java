/*
 * Checks that addCondition on one ConditionsList passes the added condition to a registered
 * listener, here a second ConditionsList that then holds exactly that one condition.
 */
package edu.mitetix.compbio.metareg.conditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.metareg.model.Model;

import org.junit.Test;

public class ConditionsListTest
{
  @Test
  public void addConditionTellsConditionListeners()
  {
    Condition cond = new Condition(new Model("conds"), 1, "heat", false);
    ConditionsList list = new ConditionsList();
    ConditionsList mirror = new ConditionsList();
    list.addConditionsListener(mirror);

    assertTrue(list.addCondition(cond));
    assertEquals(1, mirror.size());
    assertTrue(mirror.contains(cond));
  }
}
