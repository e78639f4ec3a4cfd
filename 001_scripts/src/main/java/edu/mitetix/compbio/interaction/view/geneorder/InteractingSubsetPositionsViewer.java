/*
 * Dialog that shows where a selected module's genes lie on the chromosomes, using a
 * CaryoscopeViewerPanel. It listens for subset events: a selected subset is treated as a Module
 * and turned into two datasets, the module's genes and all genes, which replace the panel's
 * datasets. The genome must be stored through adjustToAnnotatedGenome before any module can be
 * shown; until then module updates return without effect.
 */
package edu.mitetix.compbio.interaction.view.geneorder;

import edu.stanford.genomics.domain.Dataset;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.geneorder.TrivialDataset;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.InteractionsFrame;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

public class InteractingSubsetPositionsViewer extends JDialog
								  implements SubsetListener
{
		CaryoscopeViewerPanel _cvf = null;
		SysbioAnnotatedGenome _annotatedGenome = null;
		/**
		 * The module last shown; it is compared by reference to skip rebuilding for the same
		 * Module object.
		 */
		Module  		  _is = null;
		SubsetAnalyzer _applic;
	
	public InteractingSubsetPositionsViewer(Frame owner, SubsetAnalyzer applic)
	{
		super(owner,"Genome positions viewer");
		_applic = applic;
		_cvf = new CaryoscopeViewerPanel();
		// _annotatedGenome is not set here, so hasDataToShow stays false until
		// adjustToAnnotatedGenome runs.
		if(_applic.getAnnotatedGenome() != null)
		{
			this._cvf.setAnnotatedGenome(_applic.getAnnotatedGenome(), new ArrayList<Dataset>() );
		}
		this.getContentPane(). setLayout( new BoxLayout(this.getContentPane(), 
				BoxLayout.PAGE_AXIS));
		getContentPane().add(_cvf);
		this.setSize( 700, 400 );
	}
	
	public void adjustToAnnotatedGenome( SysbioAnnotatedGenome annotatedGenome )
	{
		_annotatedGenome = annotatedGenome;
		_cvf.setAnnotatedGenome( _annotatedGenome, new ArrayList<Dataset>() );
		validate();
		repaint();
	}
	
	public void adjustToInteractingSubset( Module is )
	{
		// A null module, no stored genome, or the same Module object as last time leaves the
		// display as it is.
		if( is == null || this._annotatedGenome == null || 
			is == _is )
				return;
		this._is = is;
		AbstractList<Dataset> allDatasets = new ArrayList<Dataset>();
		// Module genes go first, so setDatasets makes them the visible dataset, and all genes
		// stays available as the second entry.
		allDatasets.add(new TrivialDataset( "Module genes", this._annotatedGenome,is.getNodeIdentifiers()));
		allDatasets.add(new TrivialDataset( "All genes", this._annotatedGenome));
		_cvf.setDatasets(allDatasets);
		this.validate();
		this.repaint();
	}
	
	void updatePanel()
	{
		if( this._is == null )
			return;
	}
	
	public boolean hasDataToShow()
	{
		if( this._annotatedGenome != null ) 
			return true;
		return false;
	}
		
	public void adjustToInteractionPerspectiveFrame (InteractionsFrame ipf)
	{
		if(ipf != null )
			adjustToInteractingSubset(ipf.getModule());
	}
	
	@Override
	public void setVisible (boolean b)
	{
		super.setVisible(b);
		
		if( b )
			updatePanel();
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension scrSize = toolkit.getScreenSize();
		// The dialog is moved to screen position (20, 30) on every call, whether it is being shown
		// or hidden.
		setLocation(20,30);

	}
	
	public void subsetSelected(SubsetEvent se) {
		// The subset is cast to Module, so a subset of any other type throws ClassCastException
		// here.
		adjustToInteractingSubset((Module)(Object)se.getSubset());
	}
	
	public void subsetAdded(SubsetEvent se)
	{
	}
	
	public void subsetRemoved(SubsetEvent se) 
	{
	}
	
	public void interactorSelected(SubsetEvent se) {
	}
	
	public void interactionSelected(SubsetEvent se){
	}
	
	public void functionSelected(SubsetEvent se)
	{		
	}
	public void functionsUpdated(SubsetEvent se){
		
	}
	
	public void tfSelected(SubsetEvent se){
		
	}
	
	public void tfsUpdated(SubsetEvent se){
		
	}
	
	/**
	 * Pathway and domain selections only repaint; the datasets stay as they were.
	 */
	public void pathwaySelected(SubsetEvent se){
		repaint();
	}
	
	public void domainSelected(SubsetEvent se){
		repaint();
	}
	
	public void interactionSourceSelected(SubsetEvent se){
	}
	
	public void interactorAdded(SubsetEvent se)
	{
		updatePanel();
	}
	
	public void interactorRemoved(SubsetEvent se)
	{
		updatePanel();
	}
	
	public void interactorsUpdated(SubsetEvent se) {
		updatePanel();
	}
	
	public void interactionAdded(SubsetEvent se) {
	}
	
	public void interactionRemoved(SubsetEvent se) {
	}
	
	public void interactionsUpdated(SubsetEvent se){}
}
