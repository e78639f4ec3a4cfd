package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Saves all loaded information into one session .zip on a worker thread while a progress dialog is
 * shown.
 */
public class SaveSession extends AbstractAction
  {
  private SubsetAnalyzer _applic;
  
  ProgressManager _progMan=new ProgressManager();  
  
  /** The file chosen on the event thread; null when the chooser was cancelled. */
  String _filename=null;
  
  public SaveSession(SubsetAnalyzer sa,ImageIcon icon)
    {
    super("Save session",icon);
      
    _applic=sa;
    super.putValue(SHORT_DESCRIPTION,"Save all the loaded information into a sinle session .zip file");
    }
  
  public void actionPerformed(ActionEvent event)
    {
    // As in LoadSession, the file chooser opens on the event thread, before the worker starts.
    _filename=SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"this.zip","MATISSE sessions",new String[] {"zip"});
    Thread thread=new MyOperation();
    thread.start();
    
    _applic.getMainWindow().showProgressDialog("Saving session...",_progMan);
    }
  
  private class MyOperation extends Thread
    {
    @Override
    public void run()
      {
      
      String filename=_filename;
      
      if(filename!=null) 
        {
        try                                                   
          {
          _applic.saveSession(filename,_progMan);
          }
        catch(final Exception exp)
          {
          // Any exception, not only an IOException, is caught, so the progress dialog below is
          // always hidden. The message is shown on the event thread.
          SwingUtilities.invokeLater(new Runnable()
            {
            public void run()
              {
              JOptionPane.showMessageDialog(_applic.getMainWindow(),
                "Can't save session! "+exp.getMessage());
              }
            });
          exp.printStackTrace();
          }
        }
      
      // Hidden also when the chooser was cancelled.
      _applic.getMainWindow().hideProgressDialog();
      
      }
    }
  }
