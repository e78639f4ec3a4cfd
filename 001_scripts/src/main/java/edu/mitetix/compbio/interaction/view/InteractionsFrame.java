/*
 * Wraps a module's graph view in a closable, resizable internal window that delegates drawing,
 * listeners, popups and scrolling to an InteractionsPanel. With an analyzer present, the
 * constructor wires attribute and colour handlers, popup menus and pair weights from the
 * analyzer's main window; without one it builds a bare panel. The attribute painter can be added
 * to or removed from the panel's painter stack afterwards. Images of the canvas can be saved as
 * PNG, EPS or JPG, chosen by file extension.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.gui.graph.GraphPanel;
import edu.mitetix.compbio.gui.graph.NodePaintingFrame;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.graph.InteractionColorHandler;
import edu.mitetix.compbio.interaction.view.graph.InteractionEdgePopupMenu;
import edu.mitetix.compbio.interaction.view.graph.InteractionVerticalNodePaintersContainer;
import edu.mitetix.compbio.interaction.view.graph.InteractionsPanel;
import edu.mitetix.compbio.interaction.view.graph.InteractorColorHandler;
import edu.mitetix.compbio.interaction.view.painter.AttributeNodePainter;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractionColorHandler;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractorColorHandler;
import edu.mitetix.compbio.interaction.view.richgraph.InteractionCanvasPopupMenu;
import edu.mitetix.compbio.io.ExampleFileFilter;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.EdgeListener;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodeListener;
import edu.mitetix.compbio.med.graph.NodePainter;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

public class InteractionsFrame extends JInternalFrame implements NodePaintingFrame {
	
	public static final String FRAME_CLOSED = "FRAME_CLOSED";
	
	private static int _ModelCounter = 1;
	private Module _is = null;
	private InteractionsPanel _intPanel = null;
	private SubsetAnalyzer _applic = null;
	//which views are active?
	private boolean _isAttributeViewEnabled = false;
	//the attribute painter
	protected AttributeNodePainter _anp= null;
	
	/**
	 * The module feeds both the colour handlers and the popup menus and is kept for getModule and
	 * getInvisibleEdges.
	 */
	public InteractionsFrame(SubsetAnalyzer a, InteractionPerspectiveView graph, Module is) {
		super(graph.getName(), true,true,true,true);
		
		_applic = a;
		
		_is = is;
		
		if(_applic != null) {
			_anp = new AttributeNodePainter(_applic.getMainWindow().getAttributeColorHandler());
			InteractorColorHandler nodeColors = new ExtendedInteractorColorHandler(is,graph);
			InteractionColorHandler edgeColors = new ExtendedInteractionColorHandler(is);
			_intPanel = new InteractionsPanel(_applic.getMainWindow(),is,graph,a.getGeneDB(),nodeColors,edgeColors);
			// The node menu is built from the module and species, so its actions and web links act
			// on that module.
			_intPanel.setPopUps(new InteractorPopupMenu(is,a.getSpecies()),
					new InteractionEdgePopupMenu(),
					new InteractionCanvasPopupMenu(a.getMainWindow(),is,_intPanel));
			
			((ExtendedInteractionColorHandler)_intPanel.getInteractionColorHandler()).setPairWeights(_applic.getActiveCustomWeightsMatrix());
			
			// The attribute painter starts active only if attribute colouring is already on in the
			// main window; index 0 puts it first in the painter container.
			_isAttributeViewEnabled = _applic.getMainWindow().getAttributeColorHandler().isColoringEnabled();
			if(_isAttributeViewEnabled)
				((InteractionVerticalNodePaintersContainer)_intPanel.getNodePainter()).addNodePainter(_anp,0);
		} else {
			// Without an analyzer no gene database, colour handlers or popups are supplied and
			// _anp stays null, so attribute view toggling must not be turned on for such a frame.
			_intPanel = new InteractionsPanel(null,is,graph,null,null,null);
		}
		
		_is = is;
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.PAGE_AXIS));
		
		_intPanel.setBackground( Color.BLUE );
		getContentPane().add(_intPanel, BorderLayout.CENTER);
		
		setSize(new Dimension(250,250));
	}
	
	public void setConditionsViewEnabled(boolean state) {
		// Returning on an unchanged state keeps the painter from being added twice or removed when
		// absent; the cast requires the panel's painter to be an
		// InteractionVerticalNodePaintersContainer.
		if(state==_isAttributeViewEnabled) return;
		_isAttributeViewEnabled = state;
		if(_isAttributeViewEnabled)
			((InteractionVerticalNodePaintersContainer)_intPanel.getNodePainter()).addNodePainter(_anp,0);
		else
			((InteractionVerticalNodePaintersContainer)_intPanel.getNodePainter()).removeNodePainter(_anp);
		
		// Repainting makes the added or removed painter take effect at once.
		repaint();
	}
	
	public GraphPanel getGraphPanel() {
		return _intPanel;
	}
	
	public Module getModule() {
		return _is;
	}
	
	public void setColorIntensity(int val) {
		updateUI();
	}
	public InteractionPerspectiveView getGraph() {
		return (InteractionPerspectiveView)_intPanel.getGraph();
	}
	
	public NodePainter getNodePainter() {
		return _intPanel.getNodePainter();
	}
	
	public void addNodeListener(NodeListener nl) {
		_intPanel.addNodeListener(nl);
	}
	public void removeNodeListener(NodeListener nl) {
		_intPanel.removeNodeListener(nl);
	}
	public void addEdgeListener(EdgeListener el) {
		_intPanel.addEdgeListener(el);
	}
	public void removeEdgeListener(EdgeListener el) {
		_intPanel.removeEdgeListener(el);
	}
	
	
	/**
	 * Get preferred size
	 */
	@Override
	public Dimension getPreferredSize() {
		return _intPanel.getPreferredSize();
	}
	
	/**
	 * The popup and scroll methods below pass straight to the panel, which holds the menus and the
	 * canvas.
	 */
	public void popupNodeMenu(Node n) {
		_intPanel.popupNodeMenu(n);
	}
	
	public void popupEdgeMenu(Edge e) {
		_intPanel.popupEdgeMenu(e);
	}
	
	public void popupCanvasMenu(Point p) {
		_intPanel.popupCanvasMenu(p);
	}
	
	public void scrollVisible(Node node) {
		_intPanel.scrollVisible(node);
	}
	
	public void scrollToCenter() {
		_intPanel.scrollToCenter();
	}
	
	/**
	 * @return edges whose interactions are not visible in the module
	 */
	public Set getInvisibleEdges() {
		// Every edge's user data must be an Interaction; edges whose interaction the module marks
		// invisible are collected, and an empty set means all are visible.
		Set outSet = new HashSet();
		
		Iterator i = _intPanel.getGraph().getEdges().iterator();
		while(i.hasNext()) {
			Edge e= (Edge)i.next();
			Interaction inter = (Interaction)e.getUserData();
			if(!_is.isVisible(inter))
				outSet.add(e);
		}
		
		return outSet;
	}
	
	public void saveImage() {
		// Only a non-null file name leads to a save; the suggested default name is subnet.png.
		String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,_applic.getMainWindow(),_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,"subnet.png");
		if(filename!=null)
			saveImage(new File(filename));
	}
	
	public void saveImage(File f) {
		// The format code comes from the extension: "net.eps" gives 2, "net.jpg" gives 0, and
		// "net.png" or a null extension gives 1; any other extension leaves -1.
		int type = -1;
		String filename = f.getPath();
		
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("png");
		filter.addExtension("eps");
		filter.addExtension("jpg");
		filter.setDescription("Image files");
		
		// image format codes: 0 = JPG, 1 = PNG (default), 2 = EPS
		if(filter.getExtension(f)==null || filter.getExtension(f).equalsIgnoreCase("PNG"))
			type = 1;
		else if(filter.getExtension(f).equalsIgnoreCase("EPS"))
			type = 2;
		else if(filter.getExtension(f).equalsIgnoreCase("JPG"))
			type = 0;
		
		
		// A false result from the canvas is shown to the user as an error dialog, while an
		// exception thrown past it is only printed to standard error.
		if(filename != null) {
			try {
				// The canvas catches its own errors and reports a failed save by returning false.
				if (!_intPanel.getGraphCanvas().saveImageToFile(filename,100, type))
					JOptionPane.showMessageDialog(this, "Could not save image to " + filename, "Error saving image", JOptionPane.ERROR_MESSAGE);
			} catch(Exception exp) {
				System.err.println("Error saving...");
				exp.printStackTrace();  
			}
		}
	}
	
	public Graph getGraphView() {
		return _intPanel.getGraph();
	}
	
	
}
