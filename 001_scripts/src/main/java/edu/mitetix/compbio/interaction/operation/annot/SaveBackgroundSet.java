/*
 * Saves the active background gene set as a plain list of identifiers. The file name is asked for
 * first. If there is no background set, a message is shown; if the file choice is cancelled, the
 * action ends quietly. Otherwise the ids are written through OutputUtilities.writeIds, and any
 * exception is reported in a dialog that includes its message.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.OperationType;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SaveBackgroundSet extends AbstractAction
{
  private SubsetAnalyzer  _applic;
  
  public SaveBackgroundSet(SubsetAnalyzer sa, ImageIcon icon)
  {
    super("Save background set", icon);
    _applic = sa;
    super.putValue(Action.SHORT_DESCRIPTION, "Saves the background set to a file");
  }

  public void actionPerformed(ActionEvent e)
  { 
    String filename = SubsetAnalyzer.getFilename(OperationType.SAVE, _applic.getMainWindow(), 
		                                             _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "bg.txt", "Gene list", new String[] {"txt"});
    
    Set<String> bgSet = _applic.getActiveBGSet();
    
    if (bgSet==null)
    {
      JOptionPane.showMessageDialog(_applic.getMainWindow(), "No background set is provided!");
      return;
    }
    
    if (filename==null)
      return;

    try 
    {
      // The write runs directly on the event thread, with no worker thread or progress dialog. A
      // large set therefore holds the interface until writing finishes.
      OutputUtilities.writeIds(bgSet, filename);
  	} 
  	catch (Exception exp) 
  	{
  	  JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save background set! " + exp.getMessage());
  	  exp.printStackTrace();
  	}
  }    
}
