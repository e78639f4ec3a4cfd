/*
 * Reads a prediction config text for condition id 7. The variable listed as observed (id 1, A) and
 * the one listed as inferred (id 2, B) must come back as that condition's observed and predicted
 * sets.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Set;

import org.junit.Test;

public class PredictionConfigParserTest
{
  @Test
  public void readKeepsThePredictedPairs()
  {
    Model model = new Model("predicted");
    Variable a = new Variable(model, 1, "A", "mRNA", 3, "");
    Variable b = new Variable(model, 2, "B", "mRNA", 3, "");
    model.addVariable(a);
    model.addVariable(b);
    Condition cond = new Condition(model, 7, "heat", false);
    // Registered with the model's conditions manager so that id 7 in the text refers to this
    // condition.
    model.getConditionsManager().addCondition(cond, "s");

    String text = "@INFERENCE_CONDITIONS\n7\t\n\n@INFERENCE_OBSERVED\n7\t1\t\n\n"
        + "@INFERENCE_INFERED\n7\t2\t\n";
    PredictionConfig ic =
        new PredictionConfigParser(model).read(new BufferedReader(new StringReader(text)));

    assertEquals(Set.of(a), ic.getObserved(cond));
    assertEquals(Set.of(b), ic.getPredicted(cond));
  }
}
