/*
 * Exports a user-chosen group of sets from one annotation database to a file in binary,
 * tab-delimited or gzipped tab-delimited form. Clicking the action opens a selection dialog on the
 * event thread and stores the chosen database and sets in fields. It then starts a worker thread
 * and shows a progress dialog tied to the shared progress manager. The worker asks for a target
 * file whose extension matches the format, turns the selection into a list of sets to leave out,
 * and passes that list to the database writer for the format. IOException and
 * IllegalStateException end in an error message box.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.annot.AnnotationSetSelectionDialog;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.OperationType;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SaveAnnotationSets extends AbstractAction
{
  /**
   * Export formats. Each constant's label becomes the action's menu name through toString, because
   * the constructor passes format.toString() to the superclass.
   */
  public enum AnnotationFileFormat
  {
		BINARY ("Binary format"),
		TAB_DELIMITED ("Tab delimited file"),
		GZIPPED_TAB_DELIMITED ("GZipped tab delimited file");
		 
		private String str;
		AnnotationFileFormat(String str)
		{
	    this.str = str;
		}
			 
		public String toString()
		{
	    return this.str;
		}
  }

  SubsetAnalyzer  _applic;
  
  ProgressManager _progMan = new ProgressManager();  
  /**
   * Set once by the constructor. The worker switches on this value twice: first to choose the file
   * extension, then to choose the writer.
   */
  AnnotationFileFormat _format = AnnotationFileFormat.BINARY; 
  /**
   * Both selection fields are written in actionPerformed on the event thread before the worker
   * thread is started, and are then read only by that thread.
   */
  AnnotationDB _selectedDB = null;
  AbstractList<AnnotationSet> _selectedSets = null;
  
  public SaveAnnotationSets(SubsetAnalyzer sa, AnnotationFileFormat format, ImageIcon icon)
  {
    super(format.toString(), icon);
    _applic = sa;
    _format = format;
    super.putValue(Action.SHORT_DESCRIPTION, "Export annotation sets to an external file");
  }

  public void actionPerformed(ActionEvent e)
  { 
    AnnotationSetSelectionDialog setDialog = new AnnotationSetSelectionDialog(_applic.getMainWindow(), _applic.getAnnotationDBs(), _applic.getActiveBGSet());      
    setDialog.setVisible(true);
    _selectedDB = setDialog.getSelectedDB();
    
    // With no database chosen, the action ends here, before any worker thread or progress dialog
    // is created.
    if (_selectedDB==null)
      return;

    _selectedSets = setDialog.getSelectedSets();
    
    // The worker is started before the progress dialog is shown. The worker closes that dialog
    // through hideProgressDialog when it finishes.
    Thread t = new MyOperation();
    t.start();    

    _applic.getMainWindow().showProgressDialog("Saving Annotation Data...", _progMan);    
  }  

  private class MyOperation extends Thread
  { 
 	  public void run() 
     {      
 		   String filename = null;
 			 
 			 // Ask for the target file according to the export format
 			 switch(_format)
 			 {
 			   case BINARY:
 	         filename = 
 	           SubsetAnalyzer.getFilename(OperationType.SAVE, _applic.getMainWindow(), 
           		                            _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "sets", "Binary", new String[] {"bin"});
 			       break;
 			   case TAB_DELIMITED:
 	         filename = 
 	           SubsetAnalyzer.getFilename(OperationType.SAVE, _applic.getMainWindow(), 
 	               		                  _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "sets", "Tab-delimited", new String[] {"txt"});
 			       break;
 			   case GZIPPED_TAB_DELIMITED: 
 			   	 filename = 
 	         SubsetAnalyzer.getFilename(OperationType.SAVE, _applic.getMainWindow(), 
             	                      _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "sets", "GZipped Tab-delimited", new String[] {"txt.gz"});
 			       break;
 			 }
              
       BufferedOutputStream bos; 
       DataOutputStream dos; 
       
       // A null filename skips all writing but still falls through to hide the progress dialog.
       if(filename != null)
       {
    	   try
      		{
          	 // The writers take the sets to leave out: every set of the database that was not chosen
          	 ArrayList<AnnotationSet> excluded = new ArrayList<AnnotationSet>(_selectedDB.getAnnotationSets());
          	 // removeAll drops every set equal to a selected one. For example, a database holding
          	 // A, B and C with A and C selected leaves excluded = [B].
          	 excluded.removeAll(_selectedSets);

          	 // Write the annotation sets in the selected format
          	 switch(_format)
          	 {
          	   case TAB_DELIMITED:
          	        BufferedWriter bw = OutputUtilities.openOutput(filename);
          	   	
          	   	    if (bw == null)
          	               return;

          	        try {
          	          _selectedDB.writeTabDelimited(bw, excluded);
          	        } finally {
          	          bw.close();
          	        }
          		      break;
          	   case GZIPPED_TAB_DELIMITED:
          	              
           	        // The gzip stream wraps the file and the writer wraps the gzip stream, so text
           	        // is compressed as it is written. Closing the writer in the finally block
           	        // flushes buffered text through to the gzip stream.
           	        GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(filename));                	   	 
           	        bw = new BufferedWriter(new OutputStreamWriter(gos));
           	   	 
          	   	    if (bw == null)
          	                return;

          	        try {
          	          _selectedDB.writeTabDelimited(bw, excluded);
          	        } finally {
          	          bw.close();
          	          gos.close();
          	        }
          		      break;          	   	
          	   case BINARY:
           	        
           	        bos = new BufferedOutputStream(new FileOutputStream(filename));
           	        dos = new DataOutputStream(bos);

           	        System.out.println("Writing the expression data in binary format to "+filename+"...");
           	                                    
           	        try {
           	          // The byte layout is decided entirely by the database's writeBinary. This
           	          // class only supplies a DataOutputStream over a buffered file stream.
           	          _selectedDB.writeBinary(dos, excluded);
           	        } finally {
          	   	
           	          bos.close();
           	          dos.close();
           	        }
           	        
          	        break;
          	 }

      		}
      		catch (IOException | IllegalStateException exp)
      		{
      		   // Any failure while opening or writing gets the same generic message, with the
      		   // stack trace printed to standard error. Execution then continues to hide the
      		   // progress dialog.
      		   JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save annotation sets");
      		   exp.printStackTrace();
      		}
       }
       _applic.getMainWindow().hideProgressDialog();
    }
  }
}
