/*
 * Vertical counterpart of the horizontal container: node colours are taken from the
 * GraphColorsController registered for the model of the current graph, with superclass colours
 * used while no graph is set. Each setGraph unhooks the listener from the old controller before
 * hooking it to the new one, and colour changes are passed on through the inherited change source
 * so this painter's observers are told.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphColorsController;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.VerticalNodePaintersContainer;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;

import java.awt.Color;

public class AppVerticalNodePaintersContainer
	extends VerticalNodePaintersContainer
	implements AppNodePainter
	{
	private Application _applic;
	
	public AppVerticalNodePaintersContainer(boolean fakePainting, Application applic){
		super(fakePainting);
		_applic = applic;
		}
	
	private GraphColorsController _colorsController = null;
	private GraphColorsControllerChangeListener _colorsControllerListener = 
		new GraphColorsControllerChangeListener();
	
	/**
	 * The old controller loses the listener before the switch; a null graph leaves no controller,
	 * and a non-null one must resolve to a model through the graph manager.
	 */
	public void setGraph(Graph gm){
		if(_colorsController != null)
			_colorsController.removeChangeListener(_colorsControllerListener);
		super.setGraph(gm);
		if(gm != null){
			Model pathway = _applic.getGraphManager().getModel(gm);
			_colorsController = 
					_applic.getViewManager().getGraphColorsController(pathway.getID());
			_colorsController.addChangeListener(_colorsControllerListener);
			}
		else
			_colorsController = null;
		}
	
	protected Color calcFgColor(Node n){
		if(_colorsController == null)
			return super.calcFgColor(n);
		return _colorsController.getFgColor(n);
		}

	protected Color calcBgColor(Node n){
		if(_colorsController == null)
			return super.calcBgColor(n);
		return _colorsController.getBgColor(n);
		}
	

	/**
	 * Kept in one field for the painter's lifetime, so removal in setGraph finds the same listener
	 * that was added.
	 */
	private class GraphColorsControllerChangeListener
		implements ChangeListener
		{
		public void changeOccurred(ChangeEvent e){
			_changeSourceImpl.fireChangeEvent(e);
			}
		}
	
	
	}
