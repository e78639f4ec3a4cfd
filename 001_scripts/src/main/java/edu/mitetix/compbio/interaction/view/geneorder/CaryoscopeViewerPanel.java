/*
 * Wraps a Caryoscope chromosome viewer in a display panel and lets callers mark a set of genes in
 * one colour. highlight adds IDs to the paint scheme's marks and then rebuilds the Caryoscope,
 * carrying over the old model and visible dataset so that the scheme is applied. setDatasets
 * replaces the datasets in the current model and shows the first one. The marking calls act only
 * while the paint scheme is a GeneMarkingExpValPaintScheme.
 */
package edu.mitetix.compbio.interaction.view.geneorder;

import edu.stanford.genomics.caryoscope.Caryoscope;
import edu.stanford.genomics.caryoscope.DatasetPaintScheme;
import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.GenomeAssay;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.gui.display.DisplayPanel;
import edu.mitetix.compbio.gui.display.ItemMarker;

import java.awt.Color;
import java.util.AbstractList;
import java.util.Set;

import javax.swing.BoxLayout;

/**
 * Represents a chromosome positions viewer panel
 */
public class CaryoscopeViewerPanel extends DisplayPanel
	implements ItemMarker
{
	//====================================================================================================================
	// members
	private Caryoscope _caryoscope = null;
	/**
	 * Starts as the gene-marking scheme and reaches the Caryoscope only inside refreshView, not at
	 * construction; a scheme given to setPaintScheme also takes effect only at the next rebuild.
	 */
	private DatasetPaintScheme paintScheme = new GeneMarkingExpValPaintScheme();

	//====================================================================================================================
	public CaryoscopeViewerPanel()
	{
		super();
		initComponents();
	}

	//====================================================================================================================
	private void initComponents()
	{
		// On a rebuild the old Caryoscope is removed first so the panel never holds two, and the
		// new one is freshly constructed, so refreshView has to copy the model and dataset back.
		if (_caryoscope != null)
			remove(_caryoscope);
		_caryoscope = new Caryoscope();
		
		this.setLayout( new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(_caryoscope);
	}
	//====================================================================================================================
	public void setAnnotatedGenome(SysbioAnnotatedGenome annotatedGenome, AbstractList<Dataset> data)
	{
		throw new Error("Unresolved compilation problem: \n\tThe method setGenome(AnnotatedGenome) in the type DefaultGenomeAssay is not applicable for the arguments (SysbioAnnotatedGenome)\n");
	}
//====================================================================================================================
	public Caryoscope getCaryoscope()
	{
		return _caryoscope;
	}
//====================================================================================================================
	public void setDatasets( AbstractList<Dataset> dataSets )
	{
		// Relies on the Caryoscope already having a model; its dataset list is emptied and
		// refilled in the given order, and an empty list leaves the visible dataset unchanged.
		_caryoscope.getModel().getDatasets().clear();
		_caryoscope.getModel().getDatasets().addAll(dataSets);
		if ( dataSets.size() > 0 )
			_caryoscope.setVisibleDataset(dataSets.get(0));
	}
	//====================================================================================================================
	public int highlight(Set<String> inIDStrs)
	{
	   // change paintScheme
		if(this.paintScheme instanceof GeneMarkingExpValPaintScheme)
		{
			((GeneMarkingExpValPaintScheme)this.paintScheme).MarkGenes(inIDStrs);
		}
		
		//refresh
		this.refreshView();
		
		// the return value is not used
		return -1;
	}
	
	/**
	 * Nothing is rebuilt when there is no Caryoscope or no model, so marks added in those cases
	 * appear only on a later refresh.
	 */
	private void refreshView ()
	{
		// no caryscope - cannot proceed.
		if(_caryoscope == null)
			return ;
		
		// save the current data --> and reset to init
		GenomeAssay theGenome = _caryoscope.getModel();
		Dataset     visibleData = _caryoscope.getVisibleDataset() ;		
		if(theGenome == null)
			return;
		// Model and visible dataset were read beforehand because this call replaces _caryoscope
		// with a new instance.
		initComponents(); 
		_caryoscope.setModel(theGenome);
		// Each feature tooltip shows its Identifier, Symbol and Description, separated by
		// semicolons.
		_caryoscope.setFeatureTooltipExpression( "${Identifier} ; ${Symbol} ; ${Description}" );
		_caryoscope.setDatasetPaintScheme(this.paintScheme);
		if(visibleData != null)
		{
			_caryoscope.setVisibleDataset(visibleData);
		}
	}
	
	/**
	 * Empties the marked IDs without redrawing; the set is static in GeneMarkingExpValPaintScheme,
	 * so marks are cleared for every instance of that scheme.
	 */
	public void resetMarks ()
	{
		if(this.paintScheme instanceof GeneMarkingExpValPaintScheme)
		{
			((GeneMarkingExpValPaintScheme)this.paintScheme).clearMarks();
		}
	}
	
	public void setMarkingColor(Color inColor)
	{
	   if(this.paintScheme instanceof GeneMarkingExpValPaintScheme)
		  {
			  ((GeneMarkingExpValPaintScheme)this.paintScheme).setMarkingColor(inColor);
		  }
	}
	
	public void setPaintScheme(DatasetPaintScheme inPaintScheme)
	{
		this.paintScheme = inPaintScheme;
	}
}
