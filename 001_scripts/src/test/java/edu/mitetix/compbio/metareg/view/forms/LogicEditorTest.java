/*
 * Checks that LogicEditor, once adjusted to a model with variables A and B, colours the text typed
 * into its text pane. In "Max(A,B)", index 0 is the M of Max and index 4 is the variable A. The
 * assertions read the foreground attribute stored in the pane's styled document.
 */
package edu.mitetix.compbio.metareg.view.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

public class LogicEditorTest
{
  /**
   * Depth-first search through nested containers that returns the first JTextPane it meets, or
   * null if there is none.
   */
  private static JTextPane findTextPane(Container c)
  {
    for (Component child : c.getComponents())
    {
      if (child instanceof JTextPane) return (JTextPane) child;
      if (child instanceof Container)
      {
        JTextPane found = findTextPane((Container) child);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void scriptShownInTheEditorIsColoured()
  {
    Model model = new Model("logic");
    model.addVariable(new Variable(model, 1, "A", "mRNA", 3, ""));
    model.addVariable(new Variable(model, 2, "B", "mRNA", 3, ""));
    LogicEditor editor = new LogicEditor(null);
    editor.adjustForModel(model);

    JTextPane pane = findTextPane(editor);
    assertNotNull(pane);
    pane.setText("Max(A,B)");

    StyledDocument doc = pane.getStyledDocument();
    assertEquals(Color.BLUE, StyleConstants.getForeground(doc.getCharacterElement(0).getAttributes()));
    assertEquals(new Color(200, 0, 0),
        StyleConstants.getForeground(doc.getCharacterElement(4).getAttributes()));
  }
}
