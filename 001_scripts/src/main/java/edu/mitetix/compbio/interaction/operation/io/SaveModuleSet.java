/*
 * Writes the active module set as a tab-delimited text file, after a save dialog that suggests the
 * name "modules.txt". It runs on the event thread with no progress dialog. A cancelled chooser
 * writes nothing, and an IOException is reported in a message box.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SaveModuleSet extends AbstractAction
  {
  private SubsetAnalyzer _applic;
  
  public SaveModuleSet(SubsetAnalyzer sa,ImageIcon icon)
    {
    super("MATISSE format",icon);
      
    _applic=sa;
    
    super.putValue(SHORT_DESCRIPTION,"Save in a special MATISSE format");
    }
  
  public void actionPerformed(ActionEvent event)
    {
    // Unlike the other save actions here, this call passes no filter description or extension
    // list.
    String filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"modules.txt");
    
    if(filename!=null) try
      {
      _applic.getActiveModuleSet().writeTabDelimited(filename);
      }
    catch(IOException exp)
      {
      JOptionPane.showMessageDialog(_applic.getMainWindow(),
        "Can't save subsets");
      exp.printStackTrace();
      }
    }
  }
