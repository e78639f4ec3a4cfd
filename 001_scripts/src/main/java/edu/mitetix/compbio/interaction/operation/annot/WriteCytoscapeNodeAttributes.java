/*
 * Writes a table with one column per annotation set of the active database, marking whether each
 * gene belongs to that set, as tab-separated text with a .noa extension. The header row is "ID"
 * followed by the set titles. Each following row holds a gene symbol, then T or F for each set, in
 * the same set order as the header. Everything runs on the event thread, and I/O errors are
 * reported in a message box.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.OperationType;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class WriteCytoscapeNodeAttributes extends AbstractAction
{
  SubsetAnalyzer  _applic;
  Module.EnrichmentType  _enrichType;
  private ProgressManager _progMan = new ProgressManager();

  public WriteCytoscapeNodeAttributes(SubsetAnalyzer sa, ImageIcon icon)
  {
    super("Cytoscape node attributes", icon);
    _applic = sa;
    super.putValue(Action.SHORT_DESCRIPTION, "Writes the annotations in Cytoscape node attribute format");
  }
  
  public void actionPerformed(ActionEvent e)
  { 
	InteractionMap im = _applic.getInteractionMap();
    String filename = SubsetAnalyzer.getFilename(OperationType.SAVE, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "annot.noa", "Cytoscape node attributes", new String[] {"noa"});
    if (filename == null)
      return;
  
    AnnotationDB annot = _applic.getAnnotationDBs().getActiveDB(); 
    BufferedWriter bw = null;
    try
    {
	  bw = OutputUtilities.openOutput(filename);
	  if (bw == null)
		  return;
	  bw.write("ID");
	  
	  // Union of gene ids over all sets. The hash set merges ids shared by several sets and gives
	  // no fixed row order.
	  HashSet<String> geneNames = new HashSet<String>();
	  
	  for(AnnotationSet as : annot.getAnnotationSets())
	  {
		  bw.write("\t" + as.getTitle());
		  geneNames.addAll(as.getGeneIds());
	  }
	  
	  bw.write("\n");
	  
	  for(String gene : geneNames)
	  {
		  // Genes absent from the current interaction map get no row. Rows are labelled by the
		  // interactor's symbol rather than the raw gene id.
		  Interactor n = im.getInteractor(gene);
		  if(n == null)
			  continue;
		  bw.write(n.getSymbol());
		  
		  // For example, with sets A and B where the gene belongs only to B, the row reads the
		  // symbol, then a tab and F, then a tab and T.
		  for(AnnotationSet as : annot.getAnnotationSets())
			  if(as.containsGene(gene))
				  bw.write("\tT");
			  else
				  bw.write("\tF");
		  
		  bw.write("\n");
	  }
    
	  // Closing here flushes the buffered rows before returning. The finally block then closes
	  // quietly, which also runs on the exception path.
	  bw.close();
    }
    catch (IOException exp)
    {
      JOptionPane.showMessageDialog(_applic.getMainWindow(), "Error writing cytoscape file: " + exp.getMessage());
      exp.printStackTrace();
    }
    finally
    {
      OutputUtilities.closeQuietly(bw);
    }
  }    
}
