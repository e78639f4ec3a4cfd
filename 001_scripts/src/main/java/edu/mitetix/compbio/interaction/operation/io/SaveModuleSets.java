/*
 * Saves all of the analyzer's module sets into one file through SubsetAnalyzer.saveModuleSets. The
 * chooser suggests "this.sets" and offers the "sets" extension. The work runs on the event thread,
 * with no worker or progress dialog, so the window waits until the save returns.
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

public class SaveModuleSets extends AbstractAction
  {
  private SubsetAnalyzer _applic;
  
  public SaveModuleSets(SubsetAnalyzer sa,ImageIcon icon)
    {
    super("Save all module sets",icon);
      
    _applic=sa;
    
    super.putValue(SHORT_DESCRIPTION,"Save all the available module sets in a single MATISSE format text file");
    }
  
  public void actionPerformed(ActionEvent event)
    {
    String filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"this.sets","MATISSE module sets",new String[] {"sets"});
    
    // A null name means the chooser was cancelled; an IOException from saving shows a message and
    // prints the stack trace.
    if(filename!=null) 
      {
      try                                                   
        {
        _applic.saveModuleSets(filename);
        }
      catch(IOException exp)
        {
        JOptionPane.showMessageDialog(_applic.getMainWindow(),
          "Can't save modules");
        exp.printStackTrace();
        }
      }
    }
  }
