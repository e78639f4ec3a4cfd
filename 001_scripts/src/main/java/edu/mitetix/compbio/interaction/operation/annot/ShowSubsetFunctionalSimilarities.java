/*
 * Computes pairwise functional similarity between the annotated genes of the selected module,
 * using the BP ontology mapping, then clusters and displays the matrix. The click handler checks
 * that the mapping exists before starting a worker thread and showing a progress dialog. The
 * worker limits the module's node ids to genes in the mapping. It scores each gene pair by best
 * term similarity under the chosen correlation type and reorders the genes with similarity
 * clustering. It then looks up common ancestor terms in that order and hands everything to the
 * main window's matrix view.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.annot.go.GOSimilarityAnalysis;
import edu.mitetix.compbio.annot.go.SemanticSimilarity;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowSubsetFunctionalSimilarities extends AbstractAction
{
  SubsetAnalyzer  _applic;
  CorrelationType _corrType;
  SimilaityClustering _simClust = new SimilaityClustering(2);
  
  public ShowSubsetFunctionalSimilarities(SubsetAnalyzer sa, CorrelationType corrType)
  {
    super("Compute functional " + corrType, new ImageIcon(ShowSubsetFunctionalSimilarities.class.getResource("/images/simMat16.png")));
    _applic = sa;
    _corrType = corrType;
    super.putValue(Action.SHORT_DESCRIPTION, "Show the functional similarities between the subsets in the active module set");
  }

  public void actionPerformed(ActionEvent e)
  {  
    // This check runs on the event thread, so no worker thread or progress dialog is started when
    // there is no mapping.
    if (_applic.getBPOntMapping()==null)
    {
      JOptionPane.showMessageDialog(_applic.getMainWindow(), "No ontology to work on");
      return;
    }

    Thread t = new MyOperation();
    t.start();         

    _applic.getMainWindow().showProgressDialog("Computing functional similarities...", new ProgressManager());
  }    
  
  private class MyOperation extends Thread
  { 
 	 public void run() 
     {
 		 Module m = _applic.getMainWindow().getSelectedIPFrame().getModule();
	     // The mapping's gene collection is passed in so that the id list only covers genes the
	     // mapping knows. An empty result is handled just below.
	     AbstractList<String> ids = m.getNodeIdentifiers(_applic.getBPOntMapping().getGenes());
	
	     // The progress dialog must be hidden on this early path as well, because the click
	     // handler opened it before the worker ran.
	     if (ids.isEmpty())
	     {
	        JOptionPane.showMessageDialog(_applic.getMainWindow(), "No genes with annotations in the module");
	        _applic.getMainWindow().hideProgressDialog();
	        return;
	     }
	     
	     GOSimilarityAnalysis sa = new GOSimilarityAnalysis(_applic.getBPOntMapping().getOntologyDAG(), _applic.getBPOntMapping(), 
	    		                                            _corrType, SemanticSimilarity.GeneSimilarityStrategy.BEST_TERM_SIMILARITY);

	     SimilarityMatrix simMat = sa.getSimilarityMatrix(ids);
	
	     // order[k] is the index into ids of the item placed at position k. For example, order
	     // {2,0,1} over ids {a,b,c} gives orderedIds {c,a,b}.
	     int[] order = _simClust.cluster(simMat);
	
	     ArrayList<String> orderedIds = new ArrayList<String>();
	     ArrayList<Interactor> orderedNodes = new ArrayList<Interactor>();
	     
	     for(int k = 0; k < order.length; k++)
	     {
	       orderedIds.add(ids.get(order[k]));
	       String id = ids.get(k);
	       orderedNodes.add(m.getInteractionMap().getInteractor(id));
	     }
	     
	     simMat.setObjects(orderedNodes);
	     // Common ancestors are computed from the reordered ids, so the ancestor table follows the
	     // clustered order rather than the module's own order.
	     OntologyTerm[][] ancs = sa.getCommonAncestors(orderedIds);	     	     
	
	     _applic.getMainWindow().showSimilarityMatrix("Subset Functional similarities", simMat, order, ancs, m.getNodePropertyMap());
	     _applic.getMainWindow().hideProgressDialog();
     }
  }
}
