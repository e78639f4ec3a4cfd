/*
 * Saves the analyzer's interaction network to a file in one of three formats chosen at
 * construction. actionPerformed starts a worker thread and shows a progress dialog tied to
 * _progMan. The worker asks for a filename whose filter and extension match the format. It then
 * hands the network to its own binary or tab-delimited writer, or to a new SIF writer. A null
 * filename skips the write, and an IOException shows a message box; after either, the worker hides
 * the dialog.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SaveInteractionMap extends AbstractAction
  {
    /**
     * Each constant's toString gives the menu label; TAB_FORMAT is labelled as zipped, and its
     * chooser offers a .zip extension.
     */
    public enum NetworkOutputFormat
        {
        TAB_FORMAT,
        BINARY_FORMAT,
        SIF_FORMAT;
        
        @Override
        public String toString()
           {
            // One branch covers each constant, so "-" is reached only by a constant added without
            // its own label.
            if(this.equals(TAB_FORMAT))
                return "Zipped tab-delimited format";
            else if(this.equals(BINARY_FORMAT))
                return "Binary format";
            else if(this.equals(SIF_FORMAT))
                return "SIF format";
            else return "-";
        }
        
    }
    
    
  SubsetAnalyzer _applic;
  
 
  ProgressManager _progMan=new ProgressManager();
  /**
   * Null until the constructor assigns it; the constructor calls format.toString first, so a null
   * format fails there.
   */
  NetworkOutputFormat _format=null;
  
  public SaveInteractionMap(SubsetAnalyzer sa, NetworkOutputFormat format,ImageIcon icon)
    {
    super(format.toString(),icon);
      
    _applic=sa;
    _format=format;
    
    super.putValue(SHORT_DESCRIPTION,"Save the active interaction network");
    }
  
  public void actionPerformed(ActionEvent event)
    {
    Thread thread=new MyOperation();
    thread.start();

    _applic.getMainWindow().showProgressDialog("Saving Interaction Map...",_progMan);
    }
  
  private class MyOperation extends Thread
    {
    @Override
    public void run()
      {
      String filename=null;
      
      // All three formats suggest the name "im"; only the filter description and extension change.
      if(_format.equals(NetworkOutputFormat.BINARY_FORMAT))
        filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"im","MATISSE Binary",new String[]{"bin"});
      else if(_format.equals(NetworkOutputFormat.TAB_FORMAT))
        filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"im","MATISSE Zipped Tab-Delimited",new String[]{"zip"});
      else if(_format.equals(NetworkOutputFormat.SIF_FORMAT))
        filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"im","SIF",new String[]{"sif"});

             
      if(filename!=null) try
        {
        if(_format.equals(NetworkOutputFormat.BINARY_FORMAT))
          {
          // OutputUtilities opens the stream, and the finally block closes it even when
          // writeBinary throws.
          DataOutputStream os=OutputUtilities.openBinaryOutput(filename);
          try
            {
            _applic.getInteractionMap().writeBinary(os,_progMan);
            }
          finally
            {
            os.close();
            }
          }
        else if(_format.equals(NetworkOutputFormat.TAB_FORMAT))
          {
            _applic.getInteractionMap().writeTabDelimited(filename,_progMan);

        }
        else if(_format.equals(NetworkOutputFormat.SIF_FORMAT)) 
          {
            SIFParser sifParse=new SIFParser();
            // A new SIFParser is made for each save and given the same network and progress
            // manager as the other branches.
            sifParse.writeInteractionFile(filename,_applic.getInteractionMap(),_progMan);
          }
        }
      catch(IOException exp)
        {
        JOptionPane.showMessageDialog(_applic.getMainWindow(),
          "Can't save network");
        exp.printStackTrace();
        }
      
      // Reached after a successful write, a cancelled chooser or a caught IOException.
      _applic.getMainWindow().hideProgressDialog();
      }
    }
  }
