/*
 * Internal window that shows one model's graph on a scrollable canvas, with a toolbar, popup menus
 * and a tree of node painters whose layers can be switched on and off. The constructor wires
 * everything in a fixed order: it fetches the model by ID, builds the canvas and all painters,
 * then registers the frame, the toolbar and the painters as listeners on the model's conditions,
 * prediction-results and simulation managers. Mouse input arrives two ways: through a
 * GraphController, which forwards node and edge events to a ModelFrameController, and through a
 * direct listener for right clicks on empty canvas and double clicks on nodes. Layer and highlight
 * state lives in the painter objects. The toggle methods add or remove painters from the two
 * containers, and the listener callbacks mostly repaint or enable toolbar options.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.gui.graph.NodePaintingFrame;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.io.ExampleFileFilter;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.EdgeListener;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphController;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodeListener;
import edu.mitetix.compbio.med.graph.NodePainter;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelEvent;
import edu.mitetix.compbio.metareg.model.ModelID;
import edu.mitetix.compbio.metareg.model.ModelListener;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.prediction.config.PredictionPanel;
import edu.mitetix.compbio.metareg.prediction.results.PredictionEvent;
import edu.mitetix.compbio.metareg.prediction.results.PredictionListener;
import edu.mitetix.compbio.metareg.simulation.SimulationEvent;
import edu.mitetix.compbio.metareg.simulation.SimulationListener;
import edu.mitetix.compbio.metareg.view.dialog.EditVariableDialog;
import edu.mitetix.compbio.metareg.view.painter.AppHorizontalNodePaintersContainer;
import edu.mitetix.compbio.metareg.view.painter.AppNodePainter;
import edu.mitetix.compbio.metareg.view.painter.AppVerticalNodePaintersContainer;
import edu.mitetix.compbio.metareg.view.painter.AssociationsSpotNodePainter;
import edu.mitetix.compbio.metareg.view.painter.BendedDirectedLineEdgePainter;
import edu.mitetix.compbio.metareg.view.painter.ConditionNodePainter;
import edu.mitetix.compbio.metareg.view.painter.DiscrepancyNodePainter;
import edu.mitetix.compbio.metareg.view.painter.NameNodePainter;
import edu.mitetix.compbio.metareg.view.painter.PredictedModeNodePainter;
import edu.mitetix.compbio.metareg.view.painter.PredictedNodePainter;
import edu.mitetix.compbio.metareg.view.painter.RegulationsSpotNodePainter;
import edu.mitetix.compbio.metareg.view.painter.SimulationNodePainter;
import edu.mitetix.compbio.metareg.view.toolbar.ModelFrameToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ModelFrame extends JInternalFrame implements ModelListener, ConditionsListener, PredictionListener, SimulationListener, NodePaintingFrame {

    /**
     * Shared by all frames. It is the frame's preferred and initial size, and the lower bound the
     * canvas uses for its own preferred size.
     */
    private final static Dimension DEFAULT_SIZE=new Dimension(900,750);
    private static int _ModelCounter=1; 
    
    private Application _applic;
    private ModelID _id;
    
    private ModelNodePopupMenu _nodePopupMenu;
    private ModelEdgePopupMenu _edgePopupMenu;
    private ModelCanvasPopupMenu _canvasPopupMenu;
    
    /**
     * Top of the node painter tree. setGraphView sets it to the same object as _vNodePainter, so
     * layers added to _vNodePainter are drawn through it.
     */
    private AppNodePainter _nodePainter;
    private BendedDirectedLineEdgePainter _edgePainter;
    private NodePainter _regNodePainter,_assNodePainter;
    private AppVerticalNodePaintersContainer _vMarksPainter;
    private NameNodePainter _nameNodePainter;
    private AppHorizontalNodePaintersContainer _hNodePainter;
    
    /**
     * These painters stay null until setGraphView runs. They are only drawn once their view toggle
     * adds them to a container.
     */
    private ConditionNodePainter _conditionNodePainter=null;
    private SimulationNodePainter _simNodePainter=null;
    private PredictedModeNodePainter _predModeNodePainter=null;
    private PredictedNodePainter _predNodePainter=null;
    private DiscrepancyNodePainter _discrepancyNodePainter=null;
    private NodePainter _clusteringNodePainter=null;
    private AppVerticalNodePaintersContainer _vNodePainter;
    
    private boolean _isExpressionViewEnabled=false;
    /**
     * The flags from here down mirror whether the matching painter is currently in its container.
     * Each setter returns early when the state is unchanged, so a painter is never added twice or
     * removed when absent.
     */
    private boolean _isConditionsViewEnabled=false;
    private boolean _isPredictedViewEnabled=false;
	private boolean _isDiscrepancyViewEnabled=false;
    private boolean _isSimulationViewEnabled=false;
    private boolean _isPredictedModeViewEnabled=false;
    
    private ModelCanvas _graphView;
    private GraphController _graphController;
    private HiddenComponentsListView _hcListView;
    
    private PredictionPanel _inferPanel;
	private ModelFrameToolBar _toolBar;
	private Model _model;
	private ActionsHandler _ah;

    /**
     * _model must be fetched before setGraphView, because the painters built there take it.
     * setGraphView must also run before the listener registrations below, or the still-null
     * painter fields would be registered.
     */
    public ModelFrame(ModelID id, Application a, ActionsHandler ah) {
        super("MetaReg Model", true, true, true, true);
        super.setFrameIcon(new ImageIcon("images/Model.png"));
        _id=id;        
        _applic=a;
        _ah=ah;
        _toolBar = new ModelFrameToolBar(this);
        _toolBar.setAlignmentX(LEFT_ALIGNMENT);
        getContentPane().add(_toolBar,BorderLayout.NORTH);
        _model = _applic.getGraphManager().getModel(_id);
        _model.addModelListener(this);
        
        _nodePopupMenu = new ModelNodePopupMenu(_applic,_model);
        _edgePopupMenu = new ModelEdgePopupMenu(_applic);
        _canvasPopupMenu = new ModelCanvasPopupMenu(_applic);
        
        Graph graphModel=_model.getGraphModel();
        // This check runs after the popup menus are built. A model with no graph aborts
        // construction, with the ID in the message.
        if (graphModel==null) {
            throw new IllegalArgumentException("Cannot get ModelGraph for ModelID "+_id);
        }
        setGraphView(graphModel);
        setGraphController(graphModel);
        _hcListView = new HiddenComponentsListView(_model.getHiddenPathwayComponents(),_applic, _id);
        
        // The frame and each painter listen separately to the same managers, so each gets the
        // events directly. The toolbar also listens to simulation events.
        _model.getConditionsManager().addConditionsListener(this);
        _model.getConditionsManager().addConditionsListener(_conditionNodePainter);
        _model.getConditionsManager().addConditionsListener(_predNodePainter);
        _model.getConditionsManager().addConditionsListener(_discrepancyNodePainter);
        _model.getResultsManager().addPredictionListener(this);
        _model.getResultsManager().addPredictionListener(_predNodePainter);
        _model.getResultsManager().addPredictionListener(_discrepancyNodePainter);
        _model.getResultsManager().addPredictionListener(_predModeNodePainter);
        
        _model.getSimulationManager().addSimulationListener(this);
        _model.getSimulationManager().addSimulationListener(_toolBar);
        _model.getSimulationManager().addSimulationListener(_simNodePainter);
        
        _inferPanel = new PredictionPanel(_model, _applic);
        
        refreshTitle();
        // Closing is handled by ModelFrameListener, which hands it to the system manager instead
        // of letting Swing dispose of the frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addInternalFrameListener(new ModelFrameListener());
        
        // This listener works alongside the GraphController's node and edge listeners and only
        // handles clicks.
        _graphView.addMouseListener(new MyMouseListener());
        
        
        // The size is set before maximizing. If setMaximum throws, for example a
        // PropertyVetoException, the exception is ignored and the frame keeps DEFAULT_SIZE.
        setSize(DEFAULT_SIZE);
        
        try {
            setMaximum(true);
            updateUI();
        }
        catch (Exception e) {}
    }
    
    private void setGraphView(Graph graphModel) {
        // The canvas reports at least DEFAULT_SIZE less a margin. A natural size of 600x500 gives
        // 890x720; one of 1200x1000 gives 1190x970.
        _graphView = new ModelCanvas(graphModel) {
            @Override
			public Dimension getPreferredSize() {
                Dimension superPreferredSize = super.getPreferredSize();
                return new Dimension(Math.max(superPreferredSize.width, DEFAULT_SIZE.width)-10,Math.max(superPreferredSize.height,DEFAULT_SIZE.height)-30);
            }
        };
        _graphView.updateUI();
        ModelPaintersChangeListener pcl = new ModelPaintersChangeListener();
        
        // The tree built below is: _vNodePainter holds _hNodePainter, _hNodePainter holds
        // _vMarksPainter and _nameNodePainter, and _vMarksPainter holds the regulations and
        // associations painters. The view toggles later insert more painters into _vNodePainter
        // and _hNodePainter.
        _regNodePainter = new RegulationsSpotNodePainter(_applic);
        _assNodePainter = new AssociationsSpotNodePainter(_applic);
        _vMarksPainter = new AppVerticalNodePaintersContainer(false,_applic);
        _vMarksPainter.addNodePainter(_regNodePainter, Integer.MIN_VALUE);
        _vMarksPainter.addNodePainter(_assNodePainter, Integer.MAX_VALUE);
        
        _nameNodePainter = new NameNodePainter(false,_applic,_model);
        _hNodePainter = new AppHorizontalNodePaintersContainer(false,_applic);
        _hNodePainter.addNodePainter(_vMarksPainter, Integer.MIN_VALUE);
        _hNodePainter.addNodePainter(_nameNodePainter, 0);
        
        // These painters are built now but not added to any container. The set...ViewEnabled
        // methods insert and remove them.
        _conditionNodePainter = new ConditionNodePainter(_model);
        _predNodePainter	= new PredictedNodePainter(_model);
        _discrepancyNodePainter 	= new DiscrepancyNodePainter(_model);
        _simNodePainter 			= new SimulationNodePainter(_model);
        _predModeNodePainter = new PredictedModeNodePainter(_model);
        
        
        _vNodePainter = new AppVerticalNodePaintersContainer(true,_applic);
        _vNodePainter.addNodePainter(_hNodePainter, Integer.MAX_VALUE);
        
        _nodePainter = _vNodePainter;
        
        // One change listener, attached to the top of the node tree and to the edge painter,
        // repaints the whole frame whenever either reports a change.
        _nodePainter.addChangeListener(pcl);
        _graphView.setNodePainter(_nodePainter);
        
        _edgePainter = new BendedDirectedLineEdgePainter(_applic);
        _edgePainter.addChangeListener(pcl);
        _graphView.setEdgePainter(_edgePainter);        
        
        // The scroll pane is pinned to 700x700 for pack(). The constructor's later setSize and
        // setMaximum decide the frame's real size.
        JScrollPane _scrollPane = new JScrollPane(_graphView);
        _scrollPane.setBackground(Color.WHITE);
        Dimension screenSize = new Dimension(700, 700);
        _scrollPane.setMinimumSize(screenSize); 
        _scrollPane.setPreferredSize(screenSize); 
        _scrollPane.setMaximumSize(screenSize);
        getContentPane().add(_scrollPane);
        pack();
    }
    
    public void setBGColor(Color col) {
    		_graphView.setBGColor(col);
    }
    
    /**
     * Applies the value to the condition, predicted and discrepancy painters whether or not their
     * views are currently enabled.
     */
    public void setColorIntensity(int val) {
    		_conditionNodePainter.setColorIntensity(val);
    		_predNodePainter.setColorIntensity(val);
    		_discrepancyNodePainter.setColorIntensity(val);
    		
    		updateUI();
    }
    
    /**
     * Looks the model up through the graph manager by ID on each call, rather than returning the
     * _model cached in the constructor.
     */
    public Model getModel()
    {
    	return _applic.getGraphManager().getModel(_id);
    }
    
    
    /**
     * The controller is bound to the canvas built in setGraphView, so that method must run first.
     * ModelFrameController receives both node and edge events from it.
     */
    private void setGraphController(Graph graphModel) {
        _graphController = new GraphController(graphModel,_graphView);
        ModelFrameController pfc = new ModelFrameController(_applic,this);
        _graphController.addNodeListener(pfc);
        _graphController.addEdgeListener(pfc);
    }
    
    public AppNodePainter getNodePainter() {
    		return _nodePainter;
    }
    
    public void addNodeListener(NodeListener nl) {
        _graphController.addNodeListener(nl);
    }

    public void removeNodeListener(NodeListener nl) {
        _graphController.removeNodeListener(nl);
    }

    /**
     * Adds the specified edge listener to the graph controller.
     *
     * @param   el   the edge listener.
     */
    public void addEdgeListener(EdgeListener el) {
        _graphController.addEdgeListener(el);
    }

    /**
     * Removes the specified edge listener from the graph controller.
     *
     * @param   el   the edge listener.
     */
    public void removeEdgeListener(EdgeListener el) {
        _graphController.removeEdgeListener(el);
    }
    
    @Override
	public Dimension getPreferredSize() {
        return DEFAULT_SIZE;
    }
    
    public ModelID getID() {
        return _id;
    }
    
    /**
     * Scrolls the graph view so that the variable's node is in sight, then repaints the frame so
     * the active variable's highlight shows. A variable with no node is only repainted.
     */
    public void scrollVisible(Variable var) {
        // The 100x100 rectangle is centred on the node's view location. A node at (300,200) asks
        // the canvas to show the area from (250,150) to (350,250).
        Node n = _model.getNodeByPathwayComponent(var);
        if (n != null) {
            Point p = _graphView.getNodeViewLocation(n);
            _graphView.scrollRectToVisible(new Rectangle(p.x - 50, p.y - 50, 100, 100));
        }
        updateUI();
    }
    
    /**
     * Title rules: with no file, the title is the model name. With a file but a null name, it is
     * 'New Model'. If the trimmed name appears in the file name, the file name alone is used; name
     * ' Glyco ' with file '/tmp/Glyco.xml' gives '/tmp/Glyco.xml'. Otherwise the name and file are
     * joined by a dash, as in 'Glyco-/tmp/net.xml'.
     */
    public void refreshTitle() {
        String filename = _applic.getSystemManager().getFilename(_id);
        if (filename != null) {            
            if (_model.getName()==null) {
                setTitle("New Model");
            }
            else {
                if (filename.indexOf(_model.getName().trim())!= -1) {
                    setTitle(filename);
                }
                else {
                    setTitle(_model.getName()+"-"+filename);
                }
            }
        }
        else {
            setTitle(_model.getName());
        }
    }
    
    /**
     * The node menu opens 20 pixels right of the node's view location. The edge menu opens at the
     * edge location and the canvas menu at the click point. Each of these methods does nothing for
     * null input.
     */
    public void popupNodeMenu(Node n) {
    		if (n!=null) {
                _nodePopupMenu.adjustForNode(n);
                Point loc = _graphView.getNodeViewLocation(n);
                _nodePopupMenu.show(_graphView,loc.x+20,loc.y);
    		}
    }
    
    public void popupEdgeMenu(Edge e) {
        if (e!=null) {    		
            // adjustForEdge must come before show, since it records the edge and sets the
            // Highlight check item from the edge's current state.
            _edgePopupMenu.adjustForEdge(e);
            Point loc = _graphView.getEdgeViewLocation(e);
            _edgePopupMenu.show(_graphView,loc.x,loc.y);
       }
    }
    
    public void popupCanvasMenu(Point p) {
        if (p!=null) {    		
            _canvasPopupMenu.adjustForPoint(p);
            _canvasPopupMenu.show(_graphView,p.x,p.y);
       }
    }
    /**
     * The editor is one dialog owned by the main window and reused for every variable. It is
     * adjusted for var, un-maximized, then shown. A veto on un-maximizing is printed, and the
     * dialog is still shown.
     */
    public void popupVariableEditor(Variable var) {
        
        EditVariableDialog ve = _applic.getViewManager().getMainWindow().getEditVariableDialog();
        ve.adjustForVariable(var);
        
        try {
            ve.setMaximum(false);
            ve.updateUI();
        } catch (PropertyVetoException exp) {
            exp.printStackTrace();
        }
        _applic.getViewManager().getMainWindow().showEditVariableFrame();
        
    }
    
    /**
     * Runs when the user closes the frame. Because the default close operation does nothing,
     * closing the file through the system manager is the only action taken.
     */
    class ModelFrameListener extends InternalFrameAdapter {

        @Override
		public void internalFrameClosing(InternalFrameEvent e) {
            _applic.getSystemManager().closeFile(_id);
        }
        
    }
    
    /**
     * Attached to the node painter tree and to the edge painter, so any change they report
     * repaints the whole frame.
     */
    class ModelPaintersChangeListener implements ChangeListener {

        public void changeOccurred(ChangeEvent e) {
            repaint();
        }        
    }
    
    
    
    public boolean isConditionsViewEnabled() {
		return _isConditionsViewEnabled;
	}

    public void setConditionsViewEnabled(boolean state) {
    		if (state==_isConditionsViewEnabled) {
    			return;
    		}
    		_isConditionsViewEnabled = state;
    		
    		if (_isConditionsViewEnabled){
    			// The condition layer goes into the outer vertical container with key
    			// Integer.MIN_VALUE. The predicted and discrepancy layers use MIN_VALUE+2 and
    			// MIN_VALUE+3, and _hNodePainter was added there with MAX_VALUE.
    			_vNodePainter.addNodePainter(_conditionNodePainter, Integer.MIN_VALUE);
    		}
    		else {
    			_vNodePainter.removeNodePainter(_conditionNodePainter);
    		}
    		repaint();
    }

    public void setPredictedViewEnabled(boolean state) {
		if (state==_isPredictedViewEnabled) {
			return;
		}
		_isPredictedViewEnabled = state;
		
		if (_isPredictedViewEnabled){
			_vNodePainter.addNodePainter(_predNodePainter, Integer.MIN_VALUE+2);
		}
		else {
			_vNodePainter.removeNodePainter(_predNodePainter);
		}
		repaint();
	}

	public void setDiscrepancyViewEnabled(boolean state) {
		if (state==_isDiscrepancyViewEnabled) {
			return;
		}
		_isDiscrepancyViewEnabled = state;
		
		if (_isDiscrepancyViewEnabled){
			_vNodePainter.addNodePainter(_discrepancyNodePainter, Integer.MIN_VALUE+3);
		}
		else {
			_vNodePainter.removeNodePainter(_discrepancyNodePainter);
		}
		repaint();
	}
	
	public void setSimulationViewEnabled(boolean state) {
		if (state==_isSimulationViewEnabled) {
			return;
		}
		_isSimulationViewEnabled = state;
		
		if (_isSimulationViewEnabled){
			// The simulation and predicted-mode layers go into the inner horizontal container,
			// beside the marks and name painters, not into _vNodePainter.
			_hNodePainter.addNodePainter(_simNodePainter, Integer.MIN_VALUE);
		}
		else {
			_hNodePainter.removeNodePainter(_simNodePainter);
		}
		repaint();
	}

	public void setPredictedModeViewEnabled(boolean state) {
    		if (state==_isPredictedModeViewEnabled) {
    			return;
    		}
    		_isPredictedModeViewEnabled = state;
    		
    		if (_isPredictedModeViewEnabled){
    			_hNodePainter.addNodePainter(_predModeNodePainter, Integer.MAX_VALUE);
    		}
    		else {
    			_hNodePainter.removeNodePainter(_predModeNodePainter);
    		}
    }
	    
    /**
     * The highlight flags below are passed straight to the name painter. This frame keeps no copy
     * of them.
     */
    public void setCyclesHighlighted(boolean state) {
        	_nameNodePainter.setHighlightCycles(state);
    }
    
    public void setFeedbackHighlighted(boolean state) {
   	 _nameNodePainter.setHighlightFeedback(state);
   }
    
    public void setPerturbedHighlighted(boolean state) {
    	_nameNodePainter.setHighlightPerturbed(state);
    }
    
    public void setSimPerturbedHighlighted(boolean state) {
    	_nameNodePainter.setHighlightSimPerturbed(state);
    }
    
    public void setBogusLogicsHighlighted(boolean state) {
    	_nameNodePainter.setBogusLogicsHighlighted(state);
    }
    
    public void setVarTypeHighlighted(String type, boolean state) {
    		_nameNodePainter.setHighlightVarType(type, state);
    }
    
    /**
     * The edge painter holds the highlight state for each edge. isEdgeHighlighed reads it back,
     * and the edge popup menu uses that to set its check item.
     */
    public void setEdgeHighlighted(Edge e, boolean state) {
    		_edgePainter.setEdgeHighlighted(e, state);
    		repaint();
    }

    public boolean isEdgeHighlighed(Edge e) {
        return _edgePainter.isEdgeHighlighed(e);
    }
    
    private class MyMouseListener implements MouseListener {

		public void mouseClicked(MouseEvent e) {
			// A right click on empty canvas opens the canvas menu. Right clicks that land on a
			// node or edge are not handled here.
			if (e.getButton() == MouseEvent.BUTTON3) {
				 if (_graphView.getGraphComponentInViewLocation(e.getPoint())==null) {
					 popupCanvasMenu(e.getPoint());				
				 }
			}
			// A double left click on a node opens the variable editor. The node's user data must
			// be a Variable, or the cast throws ClassCastException.
			if (e.getClickCount()>1 && e.getButton()==MouseEvent.BUTTON1 && _graphView.getGraphComponentInViewLocation(e.getPoint()) instanceof Node) {
	    			Node n = (Node) _graphView.getGraphComponentInViewLocation(e.getPoint());
	    			Variable var = (Variable) n.getUserData();
	        		popupVariableEditor(var);
			}
			System.out.println(e.getPoint());
		}

		public void mouseEntered(MouseEvent e) {
			
		}

		public void mouseExited(MouseEvent e) {
			
		}

		public void mousePressed(MouseEvent e) {
			
		}

		public void mouseReleased(MouseEvent e) {
			
		}
    	
    }
    
	public void setAdded(PredictionEvent ce) {

	}

	public void setRemoved(PredictionEvent ce) {

	}

	/**
	 * The predicted and discrepancy options are enabled only while the event carries a set, so
	 * selecting no set turns both off.
	 */
	public void setSelected(PredictionEvent ce) {
		_model.getResultsManager().getActiveSet();
		_toolBar.setPredictedOptionEnabled(ce.getSet()!=null);
		_toolBar.setDiscrepancyOptionEnabled(ce.getSet()!=null);
	}

	public void modeAdded(PredictionEvent ce) {

	}

	public void modeRemoved(PredictionEvent ce) {

	}

	public void modeSelected(PredictionEvent ce) {

	}

	/**
	 * Simulation recalculations and mode changes both repaint the whole frame.
	 */
	public void valuesRecalculated(SimulationEvent ce) {
		repaint();
	}

	public void simModeSelected(SimulationEvent ce) {
		repaint();
	}

	public void conditionAdded(ConditionsEvent ce) {
	}

	public void conditionLoadingSessionFinished(ConditionsEvent ce) {
		
	}

	/**
	 * Removing the last condition disables the data option. Removing one of several leaves the
	 * option as it was.
	 */
	public void conditionRemoved(ConditionsEvent ce) {
		if (_model.getConditionsManager().sizeConditions()==0) {
			_toolBar.setDataOptionEnabled(false);
		}
	}

	/**
	 * Repaints only the canvas, and enables the data option exactly when a condition is selected.
	 */
	public void conditionSelected(ConditionsEvent ce) {
		_graphView.repaint();
		_toolBar.setDataOptionEnabled(ce.getCondition()!=null);
	}

	public void observationAdded(ConditionsEvent ce) {
		
	}

	public void observationRemoved(ConditionsEvent ce) {
		
	}

	public HiddenComponentsListView getHiddenComponentsListView() {
		return _hcListView;
	}

	public void variableAdded(ModelEvent me) {

	}

	public void variableRemoved(ModelEvent me) {

	}

	public void variablePropertiesUpdated(ModelEvent me) {

	}

	public void variableLogicUpdated(ModelEvent me) {

	}

	public void feedbackSetUpdated(ModelEvent me) {
		repaint();
	}
	
	public PredictionPanel getPredictionPanel() {
		return _inferPanel;
	}
	
	/**
	 * Returns the model's graph data, not the canvas component.
	 */
	public Graph getGraphView() {
		return _model.getGraphModel();
	}
	    
    /**
	 * Asks the user for a target file and saves the graph image to it.
	 */
	public void saveImage() {
	    JFileChooser jfc = new JFileChooser();
	    // The dialog starts at model.png inside the output folder stored in the settings.
	    File def = new File(_applic.getSettings().getProperty(AnalyzerSettings.OUTPUT_FOLDER,"")+"/model.png");
	    jfc.setSelectedFile(def);
	    
	    
	    ExampleFileFilter filter = new ExampleFileFilter();
	    filter.addExtension("png");
	    filter.addExtension("eps");
	    filter.addExtension("jpg");
	    filter.setDescription("Image files");
	    jfc.setFileFilter(filter);
		
	    File f= null;
	    int returnVal = jfc.showSaveDialog(this);
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	        f = jfc.getSelectedFile();
	    	// The chosen folder is saved back to the settings so the next save dialog starts
	    	// there. Cancelling leaves the settings unchanged.
	    	_applic.getSettings().setProperty(AnalyzerSettings.OUTPUT_FOLDER, f.getParent());
	        saveImage(f);
	    } else {
	      return;
	    }
	}

	
	
	
	/**
	 *  Saves an image of the network to the given file, in the format
	 *  given by its extension (PNG by default).
	 * @param f the target file
	 */
	public void saveImage(File f) {
	    
	    // -1 survives only for an extension outside png, eps and jpg, such as 'gif' or 'jpeg', and
	    // is then passed on as it is.
	    int type = -1;
	    String filename = f.getPath();
	    
	    // The filter is used here only for its getExtension helper. A file with no extension, such
	    // as 'net', is saved as PNG.
	    ExampleFileFilter filter = new ExampleFileFilter();
	    filter.addExtension("png");
	    filter.addExtension("eps");
	    filter.addExtension("jpg");
	    filter.setDescription("Image files");

	    // image type codes: 1 = PNG, 2 = EPS, 0 = JPG
	    if (filter.getExtension(f) == null || filter.getExtension(f).equalsIgnoreCase("PNG")) {
	        type = 1;
	    }
	    else if (filter.getExtension(f).equalsIgnoreCase("EPS")) {
	        type = 2;
	    }
	    else if (filter.getExtension(f).equalsIgnoreCase("JPG")) {
	        type = 0;
	    }

	    if (filename != null)
	    {
	        try
	        {
	            // saveImageToFile prints its own errors and reports them by returning false; the
	            // user is told, but the caller is not.
	            if (!_graphView.saveImageToFile(filename,100, type))
	                JOptionPane.showMessageDialog(this, "Could not save the image to " + filename, "Error saving image", JOptionPane.ERROR_MESSAGE);
	        }
	        catch(Exception exp)
	        {
	            System.err.println("Error saving...");
	            exp.printStackTrace();
	        }
	    }
	}

}
