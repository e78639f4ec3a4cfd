/*
 * Loads a saved session archive into the analyzer on a background thread while a progress dialog
 * is shown. actionPerformed asks for a zip file on the event thread and passes any chosen name to
 * loadSession, which can also be called directly. loadSession resets loadingSuccessful and stores
 * the name in the filename field before it starts the worker, which reads both. The worker reports
 * progress through the shared ProgressManager and sets the flag only when the analyzer's load
 * returns without an exception; it hides the dialog on success and on failure.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class LoadSession extends AbstractAction
  {
  private SubsetAnalyzer _applic;
  
  ProgressManager _progMan=new ProgressManager();  
  
  protected String filename=null;
 
  /**
   * Stays false while a load runs and after a failed one; only the worker sets it to true, once
   * the load has finished.
   */
  protected boolean loadingSuccessful=false;

    public boolean isLoadingSuccessful() {
        return loadingSuccessful;
    }

    public void setLoadingSuccessful(boolean loadingSuccessful) {
        this.loadingSuccessful = loadingSuccessful;
    }

    
  
  public LoadSession(SubsetAnalyzer sa,ImageIcon icon)
    {
    super("Load session",icon);
      
    _applic=sa;
    super.putValue(SHORT_DESCRIPTION,"Loads information from a sinle session .zip file");
    }
  
  public void actionPerformed(ActionEvent event)
    {
    String filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"this.zip","MATISSE sessions",new String[] {"zip"});
    
    // A null name means the chooser was cancelled, so no worker starts and no dialog is shown.
    if(filename!=null) 
      {
      loadSession(filename);
          }
    }
  
  public void loadSession(String filename) {
      loadingSuccessful=false;
      // The worker reads this field, not a parameter, so it must be set before start() is called.
      this.filename=filename;
       Thread thread=new MyOperation();
      thread.start();
      
      // The dialog reads progress from the same _progMan that the worker passes to the analyzer.
      _applic.getMainWindow().showProgressDialog("Loading session...",_progMan);
     
  }
  
  private class MyOperation extends Thread
    {
    public void run()
      {
      try                                                   
        {
        _applic.loadSession(filename,_progMan,false);
        loadingSuccessful=true;
        }
      catch(Exception exp)
        {
        JOptionPane.showMessageDialog(_applic.getMainWindow(),
          "Can't load session! "+exp.getMessage());
        exp.printStackTrace();
	}
      _applic.getMainWindow().hideProgressDialog();
      }
    }
  }
