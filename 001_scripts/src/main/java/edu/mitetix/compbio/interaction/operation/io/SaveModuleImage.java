/*
 * Saves an image of the interaction frame that is currently selected in the main window, and
 * leaves the saving to that frame's saveImage. The label is empty, so the action shows only its
 * icon.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.InteractionsFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SaveModuleImage extends AbstractAction
  {
  SubsetAnalyzer _applic=null;

  
  public SaveModuleImage(SubsetAnalyzer applic, ImageIcon icon)
    {
    super("",icon);
      
    _applic=applic;
    
    super.putValue(SHORT_DESCRIPTION,"Save the active module image");
    }
  
  public void actionPerformed(ActionEvent event)
    {
    InteractionsFrame intf=_applic.getMainWindow().getSelectedIPFrame();
    
    // With no frame selected, the user gets a message and nothing is saved.
    if(intf==null)
      {
      JOptionPane.showMessageDialog(_applic.getMainWindow(),"No frame selected");
      return;
      }
    
    intf.saveImage();
    }
  }
