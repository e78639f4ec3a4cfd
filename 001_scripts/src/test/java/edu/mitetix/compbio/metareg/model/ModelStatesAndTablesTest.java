package edu.mitetix.compbio.metareg.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.metareg.model.logic.TableLogic;

import java.util.AbstractList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Value combinations of variables with different cardinalities, and a table logic that loses an
 * input.
 */
public class ModelStatesAndTablesTest
{
  private final Model _model = new Model("states");
  private final Variable _a = new Variable(_model, 0, "A", "mRNA", 2, "");
  private final Variable _b = new Variable(_model, 1, "B", "mRNA", 3, "");

  @Test
  public void allStatesBoundEachVariableByItsOwnCardinality()
  {
    Set<Variable> vars = new LinkedHashSet<Variable>(List.of(_a, _b));
    AbstractList states = ModelUtilities.getAllStates(vars);

    int[][] expected = { {0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 2}, {1, 2} };
    assertEquals(expected.length, states.size());
    for (int k = 0; k < expected.length; k++)
      assertArrayEquals(expected[k], (int[]) states.get(k));
  }

  @Test
  public void removingAnInputFromAShortTableCountsMissingEntriesAsOne()
  {
    // Six combinations of A and B, but only the first two values are stored; evaluate takes the
    // others as 1.
    TableLogic table = new TableLogic(_model);
    table.addInput(_a);
    table.addInput(_b);
    table.addTableValue(0);
    table.addTableValue(2);

    assertTrue(table.removeInput(_b));
    // A=0: (0 + 1 + 1) / 3 = 0; A=1: (2 + 1 + 1) / 3 = 1.
    assertEquals(List.of(0, 1), table.getTable());
  }
}
