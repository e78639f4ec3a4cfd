/*
 * Writes the expression matrix to a file in one of three formats, and the constructor fixes which
 * one for each action instance. actionPerformed starts a worker and shows a progress dialog that
 * shares _progMan with the writers. The worker first asks for a filename whose filter and
 * extension match the format, then writes with the matching writer. A cancelled chooser writes
 * nothing, an IOException brings up a message box, and the outer finally hides the progress dialog
 * on every path, including runtime exceptions.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SaveExpressionData extends AbstractAction
  {
  SubsetAnalyzer _applic;
  
  /**
   * Each constant carries the label that toString returns, and the constructor uses it as the
   * action's menu name; for example, GZIPPED_TAB_DELIMITED shows as "GZipped tab delimited file".
   */
  public static enum ExpressionFileFormat {
      BINARY("Binary format"),
      TAB_DELIMITED ("Tab delimited file"),
      GZIPPED_TAB_DELIMITED("GZipped tab delimited file");

      private String label;
      
      private ExpressionFileFormat(String label)
          {
        this.label = label;   
          }
      
      public String toString() {
            return label;
        }
  }
  
  
  ProgressManager _progMan=new ProgressManager();
  /**
   * This is only a default, because the constructor always replaces it with its format argument.
   */
  ExpressionFileFormat _format=ExpressionFileFormat.BINARY;
  
  public SaveExpressionData(SubsetAnalyzer sa,ExpressionFileFormat format,ImageIcon icon)
    {
    super(format.toString(),icon);
      
    _applic=sa;
    _format=format;
    
    super.putValue(SHORT_DESCRIPTION,"Save the active expression dataset");
    }
  
  public void actionPerformed(ActionEvent event)
    {
    // The file chooser and the write both run on this worker, and the progress dialog opens as
    // soon as it starts.
    Thread thread=new MyOperation();
    thread.start();

    _applic.getMainWindow().showProgressDialog("Saving Expression Data...",_progMan);
    }
  
  private class MyOperation extends Thread
    {
    public void run()
      {
      try
      {
      String filename=null;
      
      // The cases differ only in filter description and extension; each suggests the name
      // "expData".
      switch(_format)
        {
        case BINARY:
          
          filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"expData","MATISSE Binary",new String[]{"bin"});
          break;
        
        case TAB_DELIMITED:
          filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"expData","Tab-delimited",new String[]{"txt"});
          break;
          
        case GZIPPED_TAB_DELIMITED:
          filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"expData","GZipped Tab-delimited",new String[]{"txt.gz"});
          break;
        }
            
      
      // A null name means the chooser was cancelled; nothing is written, but the outer finally
      // still hides the dialog.
      if(filename!=null) try
        {
        switch(_format)
          {
          case BINARY:
            {
            BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(filename));
            DataOutputStream dos=new DataOutputStream(bos);
            try
              {
            System.out.println("Writing the expression data in binary format to "+filename+"...");
            // The binary and plain tab-delimited branches look up the window's active dataset
            // through getMatrixData.
            _applic.getMatrixData(_applic.getMainWindow().getActiveData()).writeBinary(dos,_progMan);
            
              }
            finally
              {
            bos.close();
            dos.close();
              }
            
            }   
          break;
          
          case TAB_DELIMITED:
            
            // This writer takes the file name and opens the file itself, so no stream is managed
            // here.
            _applic.getMatrixData(_applic.getMainWindow().getActiveData()).writeTabDelimited(filename,_progMan);
          break;
          
          case GZIPPED_TAB_DELIMITED:
              GZIPOutputStream gos=new GZIPOutputStream(new FileOutputStream(filename));
              // OutputStreamWriter without a charset encodes the text with the platform default
              // charset.
              BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(gos));
              try
              {
              ExpressionFileWriter efw=new ExpressionFileWriter();
              
              // This branch writes the main matrix data through ExpressionFileWriter; with several
              // datasets that is the window's active one.
              efw.writeData(bw, _applic.getMainMatrixData(), 0);
              
              // the writer must flush into the gzip stream before it is finished
              }
              finally
              {
              bw.close();
              gos.close();
              }
              break;
          
          }
        }
      catch(IOException exp)
        {
        JOptionPane.showMessageDialog(_applic.getMainWindow(),
          "Can't save expression file");
        exp.printStackTrace();
        }
      
      }
      finally
      {
      _applic.getMainWindow().hideProgressDialog();
      }
      }
    }
  }
