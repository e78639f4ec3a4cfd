/*
 * Saves the active module set as one file per module, either as plain node lists or, when built
 * with html true, as a website through SubsetManagerHTML. The chosen filename works as a prefix,
 * suggested as "module". In plain mode each module's title is appended to it to form that module's
 * file name. The work runs on the event thread, and an IOException ends the loop and shows a
 * message while the files already written stay in place.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.html.SubsetManagerHTML;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

  public class SaveModulesMultipleFiles extends AbstractAction
  {
  private SubsetAnalyzer _applic;
  private boolean _html=false;
  
  public SaveModulesMultipleFiles(SubsetAnalyzer sa,boolean html,ImageIcon icon)
    {
    // The html flag also picks the menu label.
    super( html? "HTML website":"Multiple single column files",icon);
      
    _applic=sa;
    
    _html=html;
    
    super.putValue(SHORT_DESCRIPTION,"Save the active module set into multiple files - one file per module");
    }
  
  public void actionPerformed(ActionEvent event)
    {
    String filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"module");
    
    if(filename!=null) try
      {
      if(!_html)
        {
        for(int k=0;k<_applic.getActiveModuleSet().size();k++)
          {
          Module subsetModule=_applic.getActiveModuleSet().getSubset(k);
          // For example, the prefix "/out/module" and the title "A" give "/out/moduleA"; no
          // separator is added. If two modules have the same title, they write to the same file
          // and the later one replaces the earlier.
          String sfilename=filename+subsetModule.getTitle();
          if(_html) sfilename+=".html";
          BufferedWriter bw=new BufferedWriter(new FileWriter(sfilename));
          try
            {
            // The nodes are written with gene database lookups, and the writer is closed in
            // finally even if writing fails.
            _applic.getActiveModuleSet().getSubset(k).writeNodesTabDelimited(bw,_applic.getGeneDB());
            }
          finally
            {
            bw.close();
            }
          }
        }
      else
        {
        SubsetManagerHTML html=new SubsetManagerHTML();
        html.writeHTML(_applic.getActiveModuleSet(),filename,_applic.getGeneDB(),_applic.getMainMatrixData(),Module.EnrichmentType.ANNOTATION,"-","",null);
        }
      }
    catch(IOException exp)
      {
      JOptionPane.showMessageDialog(_applic.getMainWindow(),
        "Can't save subsets");
      exp.printStackTrace();
      }
    }
  }
