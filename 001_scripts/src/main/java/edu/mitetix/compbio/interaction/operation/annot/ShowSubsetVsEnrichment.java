/*
 * Builds a category-by-module matrix of enrichment significance for the active module set and
 * shows it with rows and columns each clustered. The click handler starts a worker thread and
 * opens a progress dialog. If there is no active module set, the worker hides the dialog and
 * returns. Otherwise it calls buildMatrix, clusters both axes separately and passes both orders to
 * the matrix view. buildMatrix collects the enriched categories for the chosen type and keeps as
 * columns only the modules enriched in at least one of them. Each filled cell holds the negative
 * base-2 log of the p-value.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ShowSubsetVsEnrichment extends AbstractAction
{
  SubsetAnalyzer  _applic;
  SimilaityClustering _simClust = new SimilaityClustering(2);
  
  private Module.EnrichmentType _enrichType;
  private ProgressManager _progMan = new ProgressManager();
  
  public ShowSubsetVsEnrichment(SubsetAnalyzer sa, Module.EnrichmentType enrichType)
  {
    super(enrichType.toString());
    _applic = sa;
    _enrichType = enrichType;
    super.putValue(Action.SHORT_DESCRIPTION, "Show a summary of subsets vs. their enrichments");
  }

  public void actionPerformed(ActionEvent e)
  {    
	 Thread t = new MyOperation();
	 t.start();    
	
	 _applic.getMainWindow().showProgressDialog("Building enrichment matrix...", _progMan);
  }
  
  private class MyOperation extends Thread
  {
 	 public void run() 
   {
      ModuleSet sm = _applic.getActiveModuleSet();
      if(sm == null)
      {
    	  _applic.getMainWindow().hideProgressDialog();
    	  return;
      }
      NonSymmetricSimilarityMatrix<String, Module> mat = buildMatrix(sm);
      int[] rowOrder = _simClust.clusterRows(mat);
      int[] colOrder = _simClust.clusterColumns(mat);
      _applic.getMainWindow().showSimilarityMatrix("Modules Vs Enriched categories", mat, rowOrder, colOrder);
      _applic.getMainWindow().hideProgressDialog();
    }
  }    
  
  public NonSymmetricSimilarityMatrix<String, Module> buildMatrix(ModuleSet sm)
  {
	  // Categories are fetched from the module set with 0.05f passed as the cutoff, then copied
	  // into a new list that becomes the matrix row keys.
	  List<String> paths = new LinkedList<String>(sm.getAllEnrichedCategories(_enrichType, 0.05f));	  
	  AbstractList<Module> enrichedModules = new ArrayList<Module>();
	  
	  for (Module m : sm.getModules())
	  {
		  // A module becomes a column as soon as it is enriched in any one listed category. The
		  // inner loop stops at the first hit.
		  boolean enriched = false;
		  for (String prop : paths)
		  {
			  if (m.isEnriched(prop, _enrichType))
			  {
				  enriched = true;
				  break;
			  }
		  }
		  
		  if (enriched)
			  enrichedModules.add(m);
	  }
	  
	  NonSymmetricSimilarityMatrix<String, Module> mat = new NonSymmetricSimilarityMatrix<String, Module>(paths, enrichedModules);

	  // A cell is set only where a module has enrichment data of this type and is enriched in that
	  // category; other cells are left unset. The score is -log2(p). For example, p = 0.05 gives
	  // about 4.32 and p = 0.001 about 9.97, so smaller p-values give larger values.
	  for (String prop : paths)
	  {
		  for (Module m : sm.getModules())
		  {
			  // Calculate only for enriched items
			  if(m.getEnrichmentData(_enrichType) != null)
				  if(m.getEnrichmentData(_enrichType).isEnriched(prop))
						  mat.setSimilarity(prop, m, (float) (-(Math.log(m.getEnrichmentData(_enrichType).getPValue(prop))/Math.log(2))));
			  }
		  }
    
	  return mat;
  }
}
