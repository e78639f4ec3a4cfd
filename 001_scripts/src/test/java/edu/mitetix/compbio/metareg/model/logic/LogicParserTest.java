/*
 * Counts the model's logics after a validate and a parse made with adding off, then after a parse
 * with setAddToModel(true). Only the last one must put its table logic into the model's logic map.
 */
package edu.mitetix.compbio.metareg.model.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import org.junit.Test;

public class LogicParserTest
{
  @Test
  public void onlyTheFinalParseAddsItsLogicToTheModel()
  {
    Model model = new Model("logic");
    model.addVariable(new Variable(model, 1, "A", "mRNA", 3, ""));
    model.addVariable(new Variable(model, 2, "B", "mRNA", 3, ""));
    LogicParser parser = new LogicParser(model, model.getVariable("B"));

    assertNull(parser.validate("Table[0 1 2](A)", true));
    parser.parse("Max(A,1)", null, true);
    assertEquals(1, model.NLogics()); // the shared constant 1

    parser.setAddToModel(true);
    Logic table = parser.parse("Table[0 1 2](A)", null, true);
    // Turned off again right away, so any later parse by this parser does not add to the model.
    parser.setAddToModel(false);
    assertEquals(2, model.NLogics());
    assertTrue(model.getLogicMap().containsValue(table));
  }
}
